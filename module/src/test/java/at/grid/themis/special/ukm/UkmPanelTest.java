/*
 * Drives the panel's two buttons that open modal windows: the project script editor and a JavaFX
 * command console. Because those clicks block, clickAndFind fires them with invokeLater and polls
 * the window list until a showing dialog holds the wanted component; button then finds a Swing
 * button by its label. The test stores a post-open script and checks that the editor shows it and
 * that saving writes the pre-close script without losing the other. It then types a command into
 * the console until the output names the event. Finally, with the project closed, it expects only
 * an error message. close disposes any such dialog left open.
 */
package at.grid.themis.special.ukm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.config.ConfProjectScripts;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** UKM client: editing the project scripts (ConfProjectScripts) and the command console (CommandFxPanel), each opened by its button. */
class UkmPanelTest extends PanelTestSupport {

    @AfterEach
    void close() throws Exception {
        // Runs on the event dispatch thread and disposes only dialogs that hold the script editor
        // or a JFXPanel, so that a failed test does not leave a modal window for the next one.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && (find(w, ConfProjectScripts.class) != null || find(w, JFXPanel.class) != null)) {
                    w.dispose();
                }
            }
        });
    }

    /**
     * Depth-first search of the container tree for a JButton whose text equals the given text; it
     * returns the first match in component order, or null. A JButton is itself a Container, so the
     * search also descends into buttons whose text differs.
     */
    static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
            if (child instanceof Container) {
                JButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Clicks the button without waiting (it opens a modal window) and returns the showing dialog holding a component of the type. */
    static <T> JDialog clickAndFind(Object panel, String button, Class<T> type) throws Exception {
        JButton b = (JButton) field(panel, button);
        // invokeLater, not invokeAndWait: doClick on a button that opens a modal dialog does not
        // return until the dialog closes, so waiting for it here would hang the test.
        SwingUtilities.invokeLater(b::doClick);
        // Up to 200 rounds with a 50 ms pause each, about 10 seconds, before the AssertionError.
        for (int i = 0; i < 200; i++) {
            JDialog[] found = new JDialog[1];
            // The window list is read on the event dispatch thread, and the one-element array
            // carries the result out of the lambda. If several showing dialogs match, the last one
            // listed wins.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && find(w, type) != null) found[0] = (JDialog) w;
                }
            });
            if (found[0] != null) return found[0];
            Thread.sleep(50);
        }
        throw new AssertionError("no window with " + type.getSimpleName());
    }

    @Test
    void scriptsAreEditedAndTheConsoleRunsACommand() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(82684);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // The stored post-open script is what the editor must show when it opens, and it must
        // survive saving the other script.
        project.getProjectElement().setAttributeValue("postopen", "PRINT status");
        project.getProjectElement().save();
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung Juni");
        event.save();
        // Creating a JFXPanel starts the JavaFX runtime, which the console needs.
        // setImplicitExit(false) keeps the runtime alive after the console window closes.
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);

        UkmPanel panel = panel(UkmPanel.class);
        assertNotNull(panel);

        // "Skripte bearbeiten": the editor shows the stored script; "Speichern" writes the edited one
        JDialog scripts = clickAndFind(panel, "btnEditScripts", ConfProjectScripts.class);
        ConfProjectScripts editor = find(scripts, ConfProjectScripts.class);
        // Reading one field, setting the other and clicking Speichern run as one event-thread
        // task, so the editor holds the edit before it saves.
        SwingUtilities.invokeAndWait(() -> {
            try {
                assertEquals("PRINT status", ((JTextArea) field(editor, "txtPostOpen")).getText());
                ((JTextArea) field(editor, "txtPreClose")).setText("LIST event");
                button(editor, "Speichern").doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Saving also closes the editor's dialog.
        assertTrue(!scripts.isShowing());
        // Reloading reads back the stored values, so the checks below test what was saved and not
        // the element held in memory.
        project.getProjectElement().reload();
        assertEquals("LIST event", project.getProjectElement().getAttributeValue("preclose"));
        assertEquals("PRINT status", project.getProjectElement().getAttributeValue("postopen"));

        // "Befehlskonsole": a typed command runs and its output shows in the console
        JDialog console = clickAndFind(panel, "btnCommand", JFXPanel.class);
        JFXPanel fx = find(console, JFXPanel.class);
        String out = "";
        // Polls up to 100 times, 50 ms apart, and stops as soon as the output contains the event's
        // title.
        for (int i = 0; i < 100 && !out.contains("Begehung Juni"); i++) {
            out = onFx(() -> {
                // The scene and its text field may not exist yet while the console is still being
                // built, so an empty string keeps the loop polling.
                if (fx.getScene() == null || fx.getScene().getRoot().lookup(".text-field") == null) return "";
                TextField input = (TextField) fx.getScene().getRoot().lookup(".text-field");
                TextArea output = (TextArea) fx.getScene().getRoot().lookup(".text-area");
                // The command is typed and fired only while the output is still empty, so it is no
                // longer sent again once any output has appeared.
                if (output.getText().isEmpty()) {
                    input.setText("LIST event");
                    // Firing an ActionEvent at the TextField runs its onAction handler, as
                    // pressing Enter would.
                    input.fireEvent(new javafx.event.ActionEvent());
                }
                return output.getText();
            });
            Thread.sleep(50);
        }
        assertTrue(out.contains("Begehung Juni"), out);
        SwingUtilities.invokeAndWait(console::dispose);

        // "Skripte bearbeiten" without an open project: only an error message
        TestProjects.closeProject();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(panel, "btnEditScripts")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The list must hold exactly this one message, which also proves that no earlier step of
        // this test showed a message.
        assertEquals(List.of("Kein Projekt geöffnet"), dialogs.shown);
    }
}
