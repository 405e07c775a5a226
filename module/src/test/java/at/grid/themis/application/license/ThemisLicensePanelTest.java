package at.grid.themis.application.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.grid.themis.TestProjects;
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
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        lic = TestProjects.setLicence(LicenseLevel.NONE); // as on a computer without a licence
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisLicensePanel[] p = new ThemisLicensePanel[1];
        SwingUtilities.invokeAndWait(() -> p[0] = new ThemisLicensePanel());
        JButton activate = field(p[0], "btnActivate");

        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(p[0], "fldKey")).setText("ABCDE-12345");
                activate.doClick();
            } catch (Exception ex) {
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
        assertEquals(List.of("license.error.floating-server-no-connection"), dialogs.shown);
        assertFalse(app.getLicense().hasLicense());
        assertEquals("Die Lizenz ist nicht aktiviert.", ((JTextField) field(p[0], "fldStatus")).getText());
    }
}
