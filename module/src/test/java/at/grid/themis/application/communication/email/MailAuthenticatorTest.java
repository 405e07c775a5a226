/*
 * Checks how MailAuthenticator asks for the mail login through scripted dialogs. start puts an
 * anonymous ScriptedDialogs in the static Dialogs slot and in the application. It fills the login
 * panel's fields from the user and password fields, records the title and label texts, and answers
 * with button. The test then checks the first prompt and its stored user, then that a second
 * authenticate does not prompt again, and finally that cancelling after a reset gives no login.
 * Resets before and after keep the singleton's in-memory login from leaking between tests.
 */
package at.grid.themis.application.communication.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.mail.PasswordAuthentication;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E-mail login: MailAuthenticator asks through SecureEmailAuthenticationPanel, keeps the login in memory, stores only the user. */
class MailAuthenticatorTest {

    @TempDir
    File tmp;

    /** Dialog answers: the panel as the user fills it in, then the button pressed (0 = OK). */
    String user;
    String password;
    int button;
    /**
     * Receives the dialog title and every label text, so the test can check what the user was
     * shown.
     */
    final List<String> labels = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        // JPasswordField is tested before JTextField because it is a subclass; in the other order
        // the password field would get the user name. Only direct children of the panel are
        // visited.
        ScriptedDialogs d = new ScriptedDialogs() {
            @Override
            public int showDialog(JPanel panel, String title, String[] options) {
                labels.add(title);
                for (Component c : panel.getComponents()) {
                    if (c instanceof JLabel) {
                        labels.add(((JLabel) c).getText());
                    } else if (c instanceof JPasswordField) {
                        ((JPasswordField) c).setText(password);
                    } else if (c instanceof JTextField) {
                        ((JTextField) c).setText(user);
                    }
                }
                return button;
            }
        };
        // Code that calls Dialogs statically reaches this scripted instance through the replaced
        // static field.
        Field f = Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, d);
        ThemisApplication.getInstance().setThemisDialog(d);
        // Resetting here keeps a login held by an earlier test from suppressing the prompt.
        MailAuthenticator.getInstance().resetAuthentication();
    }

    @AfterEach
    void stop() throws Exception {
        MailAuthenticator.getInstance().resetAuthentication();
        ScriptedDialogs.install();
        TestProjects.closeProject();
    }

    @Test
    void loginIsAskedOnceAndOnlyTheUserIsStored() {
        MailAuthenticator auth = MailAuthenticator.getInstance();
        user = "pruefer";
        password = "geheim";
        button = 0;
        // No login is held yet, so this call opens the dialog and returns what the scripted panel
        // typed.
        PasswordAuthentication pa = auth.getPasswordAuthentication();
        assertEquals("pruefer", pa.getUserName());
        assertEquals("geheim", pa.getPassword());
        assertTrue(labels.contains("Anmeldung Benutzer:") && labels.contains("Anmeldung Passwort:"), labels.toString());
        assertTrue(labels.contains("E-Mail Anmeldung"), labels.toString());
        assertEquals("Die Anmeldung am E-Mail-Server ist fehlgeschlagen.",
                ThemisApplication.getInstance().getProject().getResourceText("MailAuthenticator.failed.text"));
        // Only the user name is written as a project property; the password stays in the
        // singleton.
        assertEquals("pruefer", ThemisApplication.getInstance().getProject().getProjectProperty("emailtemplate.emailauthuser", ""));

        // held in memory: no second prompt
        labels.clear();
        // The login is already held, so authenticate succeeds and shows no dialog, which leaves
        // labels empty.
        assertTrue(auth.authenticate());
        assertTrue(labels.isEmpty());

        // cancel after a reset: no login, JavaMail gets null
        auth.resetAuthentication();
        // Any answer other than 0 is taken as cancel here, so no login is kept and JavaMail
        // receives null.
        button = 1;
        assertFalse(auth.authenticate());
        assertNull(auth.getPasswordAuthentication());
    }
}
