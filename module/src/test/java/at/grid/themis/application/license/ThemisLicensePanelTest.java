/*
 * Checks the two licence activation screens against a project opened under a full licence that is
 * then dropped to none. The Swing ThemisLicensePanel is driven on the event thread through its
 * private fields. The JavaFX LicenseActivationFxPanel is driven on the FX thread through
 * reflection, and its results come back through a future. Both tests compare the messages recorded
 * by ScriptedDialogs and check that no licence ends up active.
 */
package at.grid.themis.application.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.grid.themis.TestProjects;
import at.grid.themis.fx.license.LicenseActivationFxPanel;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licence panel: a malformed key is refused before anything is sent, a floating licence is refused by the licence library. */
class ThemisLicensePanelTest {

    /**
     * Kept so tearDown can clear the floating server the second activation sets. It stays null if
     * the test fails before assigning it.
     */
    private ThemisLicense lic;

    @AfterEach
    void tearDown() {
        if (lic != null) {
            lic.setFloatingServer(null);
        }
        TestProjects.closeProject();
    }

    private static <T> T field(Object o, String name) throws Exception {
        Field f = ThemisLicensePanel.class.getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked") T t = (T) f.get(o);
        return t;
    }

    @Test
    void malformedKeyAndRefusedFloatingLicenceAreShown(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        // The project is created while a full licence is set; the licence drops to NONE only
        // afterwards.
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        lic = TestProjects.setLicence(LicenseLevel.NONE); // as on a computer without a licence
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisLicensePanel[] p = new ThemisLicensePanel[1];
        // The panel is built on the event thread; the one-element array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> p[0] = new ThemisLicensePanel());
        JButton activate = field(p[0], "btnActivate");

        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(p[0], "fldKey")).setText("ABCDE-12345");
                activate.doClick();
            } catch (Exception ex) {
                // Wraps the checked reflection exceptions, since the Runnable cannot throw them;
                // invokeAndWait then reports the failure to the test.
                throw new IllegalStateException(ex);
            }
        });
        assertEquals(List.of(app.getProject().getResourceText("license.problem-with-key.text", app.getLocale())), dialogs.shown);

        dialogs.shown.clear();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JComboBox<?>) field(p[0], "fldLicenseType")).setSelectedIndex(1);
                ((JTextField) field(p[0], "fldFloatingServer")).setText("127.0.0.1");
                ((JTextField) field(p[0], "fldFloatingPort")).setText("16090");
                activate.doClick();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // This message is compared as the key string itself, while the first is compared with its
        // text resolved in the app's locale.
        assertEquals(List.of("license.error.floating-server-no-connection"), dialogs.shown);
        assertFalse(app.getLicense().hasLicense());
        // The status field still reads "not activated" after the refusal.
        assertEquals("Die Lizenz ist nicht aktiviert.", ((JTextField) field(p[0], "fldStatus")).getText());
    }

    @Test
    void activationDialogSendsAWellFormedKeyAndShowsTheRefusal(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        ThemisLicense before = TestProjects.setLicence(LicenseLevel.NONE);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        new javafx.embed.swing.JFXPanel(); // as at the program's start: FX panels and task dialogs need the toolkit
        // Keeps the FX toolkit running once its windows close, so later tests in the same JVM can
        // use it again.
        javafx.application.Platform.setImplicitExit(false);
        // Carries the status texts from the FX thread to the test thread, or the exception if a
        // step fails.
        java.util.concurrent.CompletableFuture<String[]> result = new java.util.concurrent.CompletableFuture<>();
        try {
            // Every panel call runs on the FX thread, which owns the FX controls.
            javafx.application.Platform.runLater(() -> {
                try {
                    LicenseActivationFxPanel p = new LicenseActivationFxPanel();
                    p.initialise();
                    Field status = LicenseActivationFxPanel.class.getDeclaredField("fldLicenseStatus");
                    status.setAccessible(true);
                    javafx.scene.control.TextField st = (javafx.scene.control.TextField) status.get(p);
                    TestProjects.setLicence(LicenseLevel.FULL); // a licence of another computer (no hardware ID)
                    p.populate(null);
                    String other = st.getText();
                    // Back to no licence before activating, so the status read at the end is that
                    // of an unlicensed computer.
                    TestProjects.setLicence(LicenseLevel.NONE);
                    p.populate(null);
                    Field key = LicenseActivationFxPanel.class.getDeclaredField("fldLicenseKey");
                    key.setAccessible(true);
                    // The private activate method is called directly, as the activate button would
                    // call it.
                    java.lang.reflect.Method activate = LicenseActivationFxPanel.class.getDeclaredMethod("activate");
                    activate.setAccessible(true);
                    ((javafx.scene.control.TextField) key.get(p)).setText("ABCDE-12345");
                    activate.invoke(p); // malformed: refused before anything is sent
                    ((javafx.scene.control.TextField) key.get(p)).setText("ABCDE-12345-FGHIJ-67890-KLMNO");
                    activate.invoke(p);
                    // Collects the final status text, its style and the text shown for the other
                    // computer's licence.
                    result.complete(new String[]{st.getText(), st.getStyle(), other});
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
            });
            // Waits at most 30 seconds; a timeout or a failure on the FX thread surfaces here as
            // an exception and fails the test.
            String[] shown = result.get(30, java.util.concurrent.TimeUnit.SECONDS);
            // the licence library (stand-in) gives no answer: the program says the server is not reachable
            assertEquals(List.of(app.getProject().getResourceText("license.problem-with-key.text", app.getLocale()),
                    "Lizenzserver momentan nicht erreichbar!"), dialogs.shown);
            assertFalse(app.getLicense().hasLicense());
            assertEquals("Die Lizenz ist nicht aktiviert.", shown[0]);
            org.junit.jupiter.api.Assertions.assertTrue(shown[2].startsWith("Die Lizenz gilt nicht f\u00fcr diesen Computer."), shown[2]);
            // The refused state is shown styled in red.
            org.junit.jupiter.api.Assertions.assertTrue(shown[1].contains("red"), shown[1]);
        } finally {
            // Restores the licence object held before the test, whether the assertions pass or
            // not.
            app.setThemisLicense(before);
        }
    }
}
