/*
 * Runs KybernaPanel's mail features against a GreenMail server started on loopback for each test,
 * with SMTP, IMAP and IMAPS. The sending test checks the order of the panel's dialogs through
 * ScriptedDialogs: a warning when nothing is selected, a cancelled login that sends nothing, then
 * an accepted login that sends one mail. That mail is read back over IMAP to check its subject,
 * sender and body. The reading test points the panel at IMAPS, captures exceptions logged to the
 * root logger, and checks that a good login lists the one mail while a wrong password shows only
 * the login dialog.
 */
package at.grid.themis.special.kyberna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestMail;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** KYBERNA client: one mail per selected observation over SMTP to GreenMail on loopback, read back over IMAP; the mailbox read over IMAPS. */
class KybernaPanelTest extends PanelTestSupport {

    /**
     * The static password and the mail.store.protocol system property are process-wide, so their
     * values are saved here and put back in close.
     */
    String savedPassword;
    String savedProtocol;
    GreenMail mail;

    @BeforeEach
    void open() throws Exception {
        savedPassword = ThemisApplication.emailAuthenticationPassword;
        savedProtocol = System.getProperty("mail.store.protocol");
        mail = TestMail.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.IMAPS);
        // Two mailbox users: the sender named in the settings and the recipient typed into the
        // panel. The second argument is the login name.
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        mail.setUser("kyberna@localhost", "kyberna", "geheim");
    }

    @AfterEach
    void close() throws Exception {
        TestMail.stop(mail);
        ThemisApplication.emailAuthenticationPassword = savedPassword;
        // A property that was absent has to be cleared rather than set, because System.setProperty
        // rejects a null value.
        if (savedProtocol == null) {
            System.clearProperty("mail.store.protocol");
        } else {
            System.setProperty("mail.store.protocol", savedProtocol);
        }
    }

    @Test
    void eachSelectedObservationIsMailedWithItsIdsInTheSubject() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(66168);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        app.getSettings().setEmail("localhost", mail.getSmtp().getPort() + "", -1, "pruefer@localhost", "");
        // the login as typed into the authentication dialog, which is answered with "OK"
        project.setProjectProperty("emailtemplate.emailauthuser", "pruefer");
        ThemisApplication.emailAuthenticationPassword = "geheim";

        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Serverraum");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("description", "Kabel lose");
        obs.save();
        loc.save();

        KybernaPanel panel = panel(KybernaPanel.class);
        assertNotNull(panel);

        // nothing selected: the panel only warns, no login is asked for
        click(panel, "btnCreateEmails");
        // Only the warning was shown: with no selection, the panel stops before opening the login
        // dialog.
        assertEquals(List.of("Keine Beobachtungen ausgewählt"), dialogs.shown);

        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(panel, "fldEmailAddress")).setText("kyberna@localhost");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // the login dialog cancelled: nothing is sent and nothing is claimed
        dialogs.option = 1;
        click(panel, "btnCreateEmails");
        assertEquals(List.of("Keine Beobachtungen ausgewählt", "E-Mail Server"), dialogs.shown);
        dialogs.option = 0;
        click(panel, "btnCreateEmails");
        assertEquals(List.of("Keine Beobachtungen ausgewählt", "E-Mail Server", "E-Mail Server", "E-Mails versendet!"), dialogs.shown);

        // A plain IMAP store on GreenMail's IMAP port reads the recipient's inbox. Exactly one
        // message there means one mail went out for the one selected observation.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", mail.getImap().getPort(), "kyberna", "geheim");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] received = inbox.getMessages();
        assertEquals(1, received.length);
        // The expected subject is the word themis, the project UUID and the observation UUID, then
        // the location's full number and the observation's number joined by a dot inside brackets.
        assertEquals("themis " + project.getProjectElement().getUUID() + " " + obs.getUUID() + " [" + loc.getFullNumber() + "."
                + obs.getAttributeValue("number") + "]", received[0].getSubject());
        assertEquals("pruefer@localhost", received[0].getFrom()[0].toString());
        // The body can be plain text or multipart. For multipart, the first part is taken as the
        // text.
        String text = String.valueOf(received[0].getContent() instanceof javax.mail.Multipart
                ? ((javax.mail.Multipart) received[0].getContent()).getBodyPart(0).getContent() : received[0].getContent());
        assertTrue(text.contains("Serverraum") && text.contains("Kabel lose"), text);
        store.close();
    }

    @Test
    void readButtonListsTheInboxOfTheImapsServerAndPrintsAWrongLogin() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(66168);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        dialogs.option = 0;
        app.getSettings().setEmailImap("localhost", mail.getImaps().getPort() + "", 2);
        project.setProjectProperty("emailtemplate.emailauthuser", "kyberna");
        ThemisApplication.emailAuthenticationPassword = "geheim";
        // Puts one mail in the reader's mailbox over SMTP and waits up to 5000 ms for it to arrive
        // before the panel reads.
        GreenMailUtil.sendTextEmail("kyberna@localhost", "firma@localhost", "Mangel behoben", "Erledigt.", mail.getSmtp().getServerSetup());
        assertTrue(mail.waitForIncomingEmail(5000, 1));

        // the panel's default session reads the system properties: a fresh one, GreenMail's self-signed certificate trusted for loopback
        Field def = Session.class.getDeclaredField("defaultSession");
        def.setAccessible(true);
        Object savedSession = def.get(null);
        def.set(null, null);
        System.setProperty("mail.imaps.ssl.trust", "localhost");
        List<Throwable> printed = new ArrayList<>();
        // Collects every logged throwable so the refused login's exception can be found
        // afterwards. The handler sits on the root logger and is removed in finally.
        Handler log = new Handler() {
            public void publish(LogRecord r) {
                if (r.getThrown() != null) printed.add(r.getThrown());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(log);
        try {
            KybernaPanel panel = panel(KybernaPanel.class);
            click(panel, "btnReadEmails");
            // A successful read shows the login dialog, then the count of mails followed by each
            // subject on its own line.
            assertEquals(List.of("E-Mail Server", "1 E-Mails gelesen:\nMangel behoben"), dialogs.shown);

            // wrong password: the login is refused, the exception printed, nothing more shown
            ThemisApplication.emailAuthenticationPassword = "falsch";
            click(panel, "btnReadEmails");
            assertEquals(List.of("E-Mail Server", "1 E-Mails gelesen:\nMangel behoben", "E-Mail Server"), dialogs.shown);
            // The refused login shows up only as a logged AuthenticationFailedException, not as a
            // dialog.
            assertTrue(printed.stream().anyMatch(t -> t instanceof AuthenticationFailedException), printed.toString());
        } finally {
            Logger.getLogger("").removeHandler(log);
            System.clearProperty("mail.imaps.ssl.trust");
            def.set(null, savedSession);
        }
    }
}
