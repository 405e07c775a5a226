/*
 * Checks ImapMessageLoader against GreenMail over IMAPS. start creates a project, sets the IMAP
 * host, port and encryption keys, and injects the pruefer login into the MailAuthenticator
 * singleton; stop undoes this. The first test sends three mails over SMTP, two of them with an
 * observation reference. It checks that only those two are listed by UID and that saving one
 * copies the sender, the body and the attachment. The second test replaces the login with a wrong
 * password and expects no message map and a cleared login.
 */
package at.grid.themis.application.communication.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestMail;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.util.Email;
import at.grid.themis.ontology.util.EmailSendThread;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E-mail sync: replies sent to the mailbox are read back over IMAPS (GreenMail on loopback) and saved for the observation. */
class ImapMessageLoaderTest {

    @TempDir
    File tmp;

    GreenMail mail;
    ThemisApplication app;

    @BeforeEach
    void start() throws Exception {
        // MailAuthenticator builds its login panel (Swing): needs a display, e.g. Xvfb
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        // An open project is needed because the reference in the replies is built from its UUID.
        TestProjects.createProject(tmp, "p1");
        mail = TestMail.start(ServerSetupTest.SMTP, ServerSetupTest.IMAPS);
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        app.setConfiguration("system.email.imap", "localhost", false);
        app.setConfiguration("system.email.imap.port", mail.getImaps().getPort() + "", false);
        app.setConfiguration("system.email.imap.encrypt", "2", true);
        // GreenMail's certificate is self-signed: JavaMail trusts it for loopback only (the loader's session uses the system properties)
        System.setProperty("mail.imaps.ssl.trust", "localhost");
        // the login the user would type into SecureEmailAuthenticationPanel
        Field f = MailAuthenticator.class.getDeclaredField("passwordAuthentication");
        f.setAccessible(true);
        f.set(MailAuthenticator.getInstance(), new PasswordAuthentication("pruefer", "geheim"));
    }

    @AfterEach
    void stop() {
        // mail is null when start was aborted before the server started, and then nothing needs
        // undoing.
        if (mail == null) {
            return;
        }
        System.clearProperty("mail.imaps.ssl.trust");
        MailAuthenticator.getInstance().resetAuthentication();
        TestMail.stop(mail);
        TestProjects.closeProject();
    }

    /**
     * Sends a plain-text mail from firma to pruefer, with an attachment only when one is given.
     */
    private void reply(String subject, String body, File attachment) {
        EmailSendThread m = new EmailSendThread(subject, body).setServer("localhost", mail.getSmtp().getPort(), -1)
                .setFrom("firma@localhost").addRecipient("pruefer@localhost");
        if (attachment != null) {
            m.addAttachment(attachment);
        }
        assertTrue(m.send(true));
    }

    @Test
    void repliesAreListedAndSavedWithObservationReferenceAndAttachment() throws Exception {
        ThemisProject project = app.getProject();
        // 4711 is not an observation of the new project, yet both replies are listed, so listing
        // depends on the reference text alone.
        String ref = "[" + project.getProjectElement().getUUID() + ":4711]";
        File photo = new File(tmp, "foto.jpg");
        // The three bytes only need to exist as a file; their content is never checked.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        reply("AW: THEMIS - [1.1] Riss", "Erledigt. " + ref, photo);
        reply("AW: THEMIS - [1.2] Tuer", "Folgt. " + ref, null);
        // The newsletter has no reference and must not appear in the listing.
        reply("Newsletter", "kein Bezug", null);

        ImapMessageLoader loader = new ImapMessageLoader();
        assertTrue(loader.isConnected());
        // The map is keyed by the message's UID, which saveMessage takes later.
        Map<Long, Message> messages = loader.getMessages();
        assertEquals(2, messages.size());
        // getSubject throws a checked MessagingException, so the filter treats such a message as
        // no match.
        long uid = messages.entrySet().stream().filter(e -> {
            try {
                return e.getValue().getSubject().contains("Riss");
            } catch (Exception ex) {
                return false;
            }
        }).findFirst().get().getKey();

        // Saving copies the attachment to a file whose path is reported in email.attachments; the
        // test checks that the file exists.
        Email email = loader.saveMessage(uid);
        assertEquals("firma@localhost", email.from);
        assertTrue(email.body.contains(ref));
        assertEquals(1, email.attachments.size());
        assertEquals("foto.jpg", email.attachments.get(0).name);
        assertTrue(new File(email.attachments.get(0).path).isFile());
        loader.disconnect();
    }

    @Test
    void wrongPasswordGivesNoMessages() throws Exception {
        // The valid login from start is dropped before the wrong one is injected, so only the
        // wrong password is offered.
        MailAuthenticator.getInstance().resetAuthentication();
        Field f = MailAuthenticator.class.getDeclaredField("passwordAuthentication");
        f.setAccessible(true);
        f.set(MailAuthenticator.getInstance(), new PasswordAuthentication("pruefer", "falsch"));
        ImapMessageLoader loader = new ImapMessageLoader();
        // A failed login gives null, not an empty map.
        assertNull(loader.getMessages());
        // the rejected login is forgotten so the user is asked again
        assertTrue(!MailAuthenticator.getInstance().isAuthenticated());
    }
}
