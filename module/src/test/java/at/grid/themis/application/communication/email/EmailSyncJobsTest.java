/*
 * Runs two e-mail jobs against a GreenMail server with SMTP and IMAPS on loopback. start puts
 * scripted dialogs in both the static Dialogs slot and the application, points the IMAP settings
 * at GreenMail, and injects the IMAP login into the MailAuthenticator singleton so no prompt
 * appears. It also creates one event, one location and two observations whose ids are kept in
 * creation order. The sync test sends replies over SMTP and clicks EmailSyncPanel's buttons on the
 * event thread; the send test runs SendEmailAction first without and then with SMTP settings. stop
 * undoes every global change so later tests start from defaults.
 */
package at.grid.themis.application.communication.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestMail;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.email.action.SendEmailAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.util.EmailSendThread;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E-mail jobs against GreenMail on loopback: replies linked to observations by the sync window, observations sent by SendEmailAction. */
class EmailSyncJobsTest {

    /**
     * JUnit gives each test a fresh directory, which holds the data folder and the project p1.
     */
    @TempDir
    File tmp;

    GreenMail mail;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    /** What the user types into the recipient prompt. */
    String recipient;
    /**
     * Index 0 is the observation titled Riss and index 1 is Fleck; subjects, descriptions and PDF
     * names are checked against this order.
     */
    final List<Long> ids = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // MailAuthenticator and the sync window are Swing: needs a display, e.g. Xvfb
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        // The data folder must point into tmp before the licence is set and the project is
        // created.
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p1");
        // The override reads the recipient field when the prompt appears, so a test sets recipient
        // before calling sendSelected. Every prompt text is appended to shown, which the tests
        // compare later.
        dialogs = new ScriptedDialogs() {
            @Override
            public String showInputDialogFilled(String message, String initialValue) {
                shown.add(message);
                return recipient;
            }
        };
        Field d = at.grid.themis.application.api.Dialogs.class.getDeclaredField("instance");
        d.setAccessible(true);
        d.set(null, dialogs);
        app.setThemisDialog(dialogs);
        mail = TestMail.start(ServerSetupTest.SMTP, ServerSetupTest.IMAPS);
        // pruefer is the mailbox the sync job reads over IMAPS; firma sends the replies and
        // receives the observation mails.
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        mail.setUser("firma@localhost", "firma", "geheim");
        app.setConfiguration("system.email.imap", "localhost", false);
        // The port comes from the running GreenMail IMAPS server, so the sync connects to it and
        // not to a configured default.
        app.setConfiguration("system.email.imap.port", mail.getImaps().getPort() + "", false);
        app.setConfiguration("system.email.imap.encrypt", "2", true);
        // GreenMail's certificate is self-signed: trusted for loopback only
        System.setProperty("mail.imaps.ssl.trust", "localhost");
        // the login the user would type into SecureEmailAuthenticationPanel
        Field f = MailAuthenticator.class.getDeclaredField("passwordAuthentication");
        f.setAccessible(true);
        // With a login already held, MailAuthenticator does not open its login panel; stop resets
        // it so the next test is not logged in.
        f.set(MailAuthenticator.getInstance(), new PasswordAuthentication("pruefer", "geheim"));

        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür 1");
        loc.save();
        // Two observations are created under the same location, and their ids go into ids in the
        // order Riss, Fleck.
        for (String title : new String[]{"Riss", "Fleck"}) {
            CmsObservation obs = project.createObservation(loc);
            obs.setAttributeValue("title", title);
            obs.save();
            ids.add(obs.getId());
        }
        loc.save();
    }

    @AfterEach
    void stop() throws Exception {
        // mail is still null when the headless assumption or an early step aborted start, and then
        // there is nothing to undo.
        if (mail == null) {
            return;
        }
        System.clearProperty("mail.imaps.ssl.trust");
        // These four SMTP keys are written only by smtp() in the send test. Clearing them in both
        // the configuration and the settings stops the next test from finding an SMTP server and
        // skipping the draft path.
        for (String key : new String[]{"system.email.smtp", "system.email.port", "system.email.encrypt", "system.email.from"}) {
            app.setConfiguration(key, null, false);
            app.getSettings().removeProperty(key);
        }
        MailAuthenticator.getInstance().resetAuthentication();
        TestMail.stop(mail);
        // A plain ScriptedDialogs replaces the anonymous subclass from start, so its recipient
        // field does not outlive this test.
        ScriptedDialogs.install();
        TestProjects.closeProject();
    }

    /**
     * The observation is loaded again from the project, so the assertions see what the apply step
     * stored and not the object built in start.
     */
    private String description(long id) {
        return ((CmsObservation) project.loadElement(id, project.getUser())).getAttributeValue("description");
    }

    /**
     * Searches depth first and collects every component of the given type into all, without
     * looking inside a match. It returns the first hit or null. Because all keeps growing, polling
     * callers clear it before each search.
     */
    private static <T extends Component> T find(Container c, Class<T> type, List<T> all) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                all.add(type.cast(child));
            } else if (child instanceof Container) {
                find((Container) child, type, all);
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The panel's buttons are private fields, read by name through reflection; a wrong name throws
     * NoSuchFieldException.
     */
    private static JButton button(EmailSyncPanel panel, String name) throws Exception {
        Field f = EmailSyncPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JButton) f.get(panel);
    }

    /** The reply a contractor's mail program sends: its text above the quoted observation mail. */
    private void reply(String subject, String text, String projectUUID, long obsId) {
        // The HTML paragraph stands for the contractor's answer. The text from
        // ImapHelper.generateMessageBody carries the project UUID and observation id that the sync
        // window uses to link the reply. send(true) returns whether the mail went out, so a failed
        // send stops the test here.
        EmailSendThread m = new EmailSendThread(subject, "<p>" + text + "</p>" + ImapHelper.generateMessageBody(projectUUID, obsId + ""))
                .setMessageTypeHtml().setServer("localhost", mail.getSmtp().getPort(), -1)
                .setFrom("firma@localhost").addRecipient("pruefer@localhost");
        assertTrue(m.send(true));
    }

    @Test
    void syncWindowLinksRepliesToTheirObservations() throws Exception {
        // The first two replies carry this project's UUID; the third carries a random one.
        String uuid = project.getProjectElement().getUUID().toString();
        reply("AW: THEMIS - [1.1] Riss", "Riss verspachtelt.", uuid, ids.get(0));
        reply("AW: THEMIS - [1.2] Fleck", "Fleck entfernt.", uuid, ids.get(1));
        // a reply from another project with the same observation id: listed, but not linked
        reply("AW: THEMIS - [1.1] Fremd", "Anderes Projekt.", UUID.randomUUID().toString(), ids.get(0));

        List<EmailSyncPanel> found = new ArrayList<>();
        // The top component is built on the event thread, and the EmailSyncPanel inside it is
        // taken from the search result.
        SwingUtilities.invokeAndWait(() -> find(new EmailSyncTopComponent(), EmailSyncPanel.class, found));
        EmailSyncPanel panel = found.get(0);
        // doClick runs inside a Runnable that cannot throw checked exceptions, so reflection
        // failures are wrapped.
        SwingUtilities.invokeAndWait(() -> {
            try {
                button(panel, "btnRefresh").doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<EmailPanel> listed = new ArrayList<>();
        // The listed mails appear only after the refresh click returns. The loop therefore polls
        // every 100 ms, up to 200 times (20 s), until three EmailPanels exist, searching afresh on
        // the event thread each time.
        for (int i = 0; i < 200 && listed.size() < 3; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                listed.clear();
                find(panel, EmailPanel.class, listed);
            });
        }
        // All three replies are listed, including the one from the other project.
        assertEquals(3, listed.size());
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Every listed mail is selected before applying, so the foreign reply reaches the
                // apply step and must be refused there.
                listed.forEach(p -> p.setSelectCheckbox(true));
                button(panel, "btnApply").doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The reply text and the sender end up in the description of the observation whose id the
        // reply quoted.
        String riss = description(ids.get(0));
        String fleck = description(ids.get(1));
        assertTrue(riss.contains("firma@localhost") && riss.contains("Riss verspachtelt."), riss);
        assertFalse(riss.contains("Fleck entfernt.") || riss.contains("Anderes Projekt."), riss);
        assertTrue(fleck.contains("Fleck entfernt."), fleck);
        assertFalse(fleck.contains("Riss verspachtelt.") || fleck.contains("Anderes Projekt."), fleck);
        // Exactly two messages, in this order: the warning about a mail from another project, then
        // the count of updated observations as the code reports it.
        assertEquals(List.of("Mindestens eine E-Mail gehört nicht zu diesem Projekt und wurde nicht übernommen.",
                "Aktualisierte Feststellungen: 3"), dialogs.shown);
    }

    /**
     * Writes the four SMTP keys the system settings panel would store; only the last call passes
     * true.
     */
    private void smtp(String server, String port, String encrypt, String from) {
        app.setConfiguration("system.email.smtp", server, false);
        app.setConfiguration("system.email.port", port, false);
        app.setConfiguration("system.email.encrypt", encrypt, false);
        app.setConfiguration("system.email.from", from, true);
    }

    /**
     * Selects both observations, then runs the action on the event thread with a null event.
     */
    private void sendSelected() throws Exception {
        project.getSelectionManager().setSelectedObservations(ids, false, null);
        SwingUtilities.invokeAndWait(() -> new SendEmailAction().actionPerformed(null));
    }

    @Test
    void sendEmailActionMailsOnePdfPerObservationOrWritesADraft() throws Exception {
        // no SMTP server: a draft for the mail program (X-Unsent) with the PDF of the selection
        sendSelected();
        // With no SMTP server set, the action writes one .eml draft covering the whole selection
        // into the project's temp folder.
        File[] drafts = project.getTempfileLocation().listFiles((dir, name) -> name.endsWith(".eml"));
        assertEquals(1, drafts.length);
        try (InputStream in = new FileInputStream(drafts[0])) {
            // A Session with empty properties is enough to parse the saved file.
            MimeMessage draft = new MimeMessage(Session.getInstance(new Properties()), in);
            assertEquals("1", draft.getHeader("X-Unsent", null));
            assertTrue(draft.getSubject().startsWith("THEMIS - "), draft.getSubject());
            Multipart parts = (Multipart) draft.getContent();
            // Part 0 is the text and part 1 the PDF of the selection.
            assertTrue(parts.getBodyPart(1).getFileName().endsWith(".pdf"));
        }
        // The draft path sends nothing, so GreenMail has no mail yet.
        assertEquals(0, mail.getReceivedMessages().length);

        // SMTP configured as the system settings panel stores it, "no" to the mail program: one mail with its PDF per observation
        smtp("localhost", mail.getSmtp().getPort() + "", "0", "pruefer@localhost");
        dialogs.confirm = false;
        recipient = "firma@localhost";
        sendSelected();

        // The test reads firma's inbox with its own Session, so the SSL trust property must be in
        // that session's properties.
        Properties trust = new Properties();
        trust.setProperty("mail.imaps.ssl.trust", "localhost");
        Store store = Session.getInstance(trust).getStore("imaps");
        store.connect("localhost", mail.getImaps().getPort(), "firma", "geheim");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] received = inbox.getMessages();
        // Two mails arrive, one per observation, in the same order as ids.
        assertEquals(2, received.length);
        String uuid = project.getProjectElement().getUUID().toString();
        for (int i = 0; i < 2; i++) {
            Message m = received[i];
            assertTrue(m.getSubject().matches("THEMIS - \\[.*\\] " + (i == 0 ? "Riss" : "Fleck")), m.getSubject());
            assertEquals("firma@localhost", m.getAllRecipients()[0].toString());
            assertEquals("pruefer@localhost", m.getFrom()[0].toString());
            Multipart parts = (Multipart) m.getContent();
            // The text part carries the "[uuid:id]" reference that a reply quotes back to the sync
            // job.
            assertTrue(parts.getBodyPart(0).getContent().toString().contains("[" + uuid + ":" + ids.get(i) + "]"));
            assertTrue(parts.getBodyPart(1).getFileName().endsWith("_" + ids.get(i) + ".pdf"));
            // More than 1000 bytes shows that the attachment holds a real PDF and not an empty
            // file.
            assertTrue(parts.getBodyPart(1).getSize() > 1000);
        }
        store.close();

        // empty recipient: the mail is refused with a warning, nothing is sent
        dialogs.shown.clear();
        // The recipient prompt is answered with an empty string.
        recipient = "";
        sendSelected();
        // getReceivedMessages counts every mailbox on the server, so staying at 2 shows that
        // nothing new was sent.
        assertEquals(2, mail.getReceivedMessages().length);
        assertTrue(dialogs.shown.stream().anyMatch(s -> s.startsWith("Fehler beim Erstellen der E-Mails")), dialogs.shown.toString());
    }
}
