/*
 * Checks that SystemSettingsPanel writes the values it showed when it was built back into the
 * settings file and configuration when applySettings runs. The first test changes the settings
 * after the panel is built, then reloads the file from disk to see what the panel wrote. The
 * second test empties the private SMTP field by reflection and checks that the key is then absent.
 * Panel construction and applySettings always run on the event thread through invokeAndWait. The
 * second test saves every key in KEYS first and writes them back at the end.
 */
package at.grid.themis.application.config;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The system settings panel writes what it shows into the settings file, and it is read back from there. */
class SystemSettingsPanelTest {

    /** configuration keys the panel writes, restored after the test */
    private static final String[] KEYS = {"system.email.smtp", "system.email.port", "system.email.encrypt", "system.email.from",
        "system.email.imap", "system.email.imap.port", "system.email.imap.encrypt", "system.update.source.selection",
        "system.update.source", "system.update.server"};

    @Test
    void panelValuesAreSavedAndReadBack(@TempDir File tmp) throws Exception {
        // Settings and configuration are read from and written through this application object for
        // the rest of the test.
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisSettings settings = app.getSettings();
        settings.setDisplayTextareaSize(12);
        settings.setNotificationDueTasks(false);
        // These values are in place before the panel is built, so the panel shows them. The port
        // is passed as the text "3025" and is read back as the number 3025.
        settings.setEmail("127.0.0.1", "3025", 0, "pruefer@example.test", "");
        app.setConfiguration("system.update.server", "http://127.0.0.1:18765/", true);

        // on the event thread, as the action runs it (the template list loads in a task dialog)
        SystemSettingsPanel[] panel = new SystemSettingsPanel[1];
        // The one-element array lets the lambda hand the panel out of the event-thread block.
        SwingUtilities.invokeAndWait(() -> panel[0] = new SystemSettingsPanel());
        // changed behind the panel's back: applying the panel writes its own values again
        settings.setDisplayTextareaSize(3);
        settings.setNotificationDueTasks(true);
        settings.setEmail("other", "25", 1, "x@example.test", "");
        app.setConfiguration("system.update.server", "", true);
        SwingUtilities.invokeAndWait(() -> panel[0].applySettings());

        // Reloading from the file makes the assertions check what applySettings stored, not values
        // still held in memory.
        settings.loadFromFile();
        assertEquals(12, settings.getDisplayTextareaSize());
        assertFalse(settings.getNotificationDueTasks());
        assertEquals("127.0.0.1", settings.getEmailSmtp());
        assertEquals(3025, settings.getEmailPort());
        assertEquals("http://127.0.0.1:18765/", settings.getProperty("system.update.server", null));
        // Empties the update server setting again so the loopback URL is not left behind.
        app.setConfiguration("system.update.server", "", true);
    }

    @Test
    void smtpServerClearedInPanelIsGoneFromConfiguration(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        // The snapshot is taken before anything in this test changes the keys, so the loop at the
        // end can put back exactly these values.
        String[] before = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            before[i] = app.getConfiguration(KEYS[i]);
        }
        app.getSettings().setEmail("127.0.0.1", "3025", 0, "pruefer@example.test", "");
        SystemSettingsPanel[] panel = new SystemSettingsPanel[1];
        // The first applySettings runs straight after construction, so it stores the SMTP host the
        // panel picked up from the settings.
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new SystemSettingsPanel();
            panel[0].applySettings();
        });
        assertEquals("127.0.0.1", app.getConfiguration("system.email.smtp"));

        // the user empties the SMTP server field and applies again
        java.lang.reflect.Field f = SystemSettingsPanel.class.getDeclaredField("fldSmtp");
        f.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) f.get(panel[0])).setText("");
            } catch (IllegalAccessException e) {
                // IllegalAccessException is checked and cannot leave the Runnable, so it is
                // wrapped in an unchecked exception.
                throw new IllegalStateException(e);
            }
            panel[0].applySettings();
        });
        // A null result shows that the key was removed, not stored as an empty string. The next
        // line confirms this because the default "-" comes back.
        assertNull(app.getConfiguration("system.email.smtp"));
        assertEquals("-", app.getConfiguration("system.email.smtp", "-"));
        for (int i = 0; i < KEYS.length; i++) {
            // The third argument is true only for the last key, so only the final call passes
            // true.
            app.setConfiguration(KEYS[i], before[i], i == KEYS.length - 1);
        }
    }
}
