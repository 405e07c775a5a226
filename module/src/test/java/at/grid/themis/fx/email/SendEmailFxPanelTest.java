/*
 * Sends templated observation mails through SendEmailFxPanel against an in-process GreenMail
 * server and reads them back over IMAP. The before-each hook creates a project, starts SMTP and
 * IMAP on test ports with two mailboxes, stores the SMTP host and sender in the settings, plants
 * the login in the MailAuthenticator singleton and starts the JavaFX toolkit. send then builds and
 * applies the panel on the FX thread through onFx. The after-each hook resets the authenticator
 * and stops the server, so the next test starts with no stored login and no old mail.
 */
package at.grid.themis.fx.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestMail;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.communication.email.MailAuthenticator;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Templated observation mail (SendEmailFxPanel): one mail with its PDF per observation over SMTP, read back over IMAP from GreenMail on loopback. */
class SendEmailFxPanelTest {

    @TempDir
    File tmp;

    /**
     * Stays null when the headless assumption ends start early, which is what stop checks before
     * cleaning up.
     */
    GreenMail mail;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;

    @BeforeEach
    void start() throws Exception {
        // Without a display the test is skipped, not failed, since it creates JavaFX panels.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p1");
        dialogs = ScriptedDialogs.install();
        mail = TestMail.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        mail.setUser("firma@localhost", "firma", "geheim");
        // mail settings as the system settings store them; the login as typed into SecureEmailAuthenticationPanel
        app.getSettings().setEmail("localhost", mail.getSmtp().getPort() + "", -1, "pruefer@localhost", "");
        Field f = MailAuthenticator.class.getDeclaredField("passwordAuthentication");
        f.setAccessible(true);
        // passwordAuthentication is private; setting it directly supplies the login without
        // showing the authentication panel.
        f.set(MailAuthenticator.getInstance(), new PasswordAuthentication("pruefer", "geheim"));
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, hence the catch.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        // Otherwise closing the last FX window would end the toolkit, and later runLater tasks
        // would never run.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void stop() {
        if (mail == null) {
            return;
        }
        MailAuthenticator.getInstance().resetAuthentication();
        TestMail.stop(mail);
        TestProjects.closeProject();
    }

    /**
     * Runs c on the FX thread and blocks the test thread for up to 60 seconds; a failure on the FX
     * thread completes the future exceptionally, so get rethrows it wrapped in ExecutionException,
     * and a hang ends in TimeoutException.
     */
    private static <T> T onFx(Callable<T> c) throws Exception {
        CompletableFuture<T> r = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                r.complete(c.call());
            } catch (Throwable ex) {
                r.completeExceptionally(ex);
            }
        });
        return r.get(60, TimeUnit.SECONDS);
    }

    /** The panel for the selected observations as the user fills it in, then "E-Mail senden". */
    private boolean send(String recipient, String subject) throws Exception {
        return onFx(() -> {
            SendEmailFxPanel p = new SendEmailFxPanel();
            p.initialise();
            p.populate(null);
            p.fldRecipient.setText(recipient);
            p.fldAbout.setText(subject);
            // The body carries the same placeholder as the subject, so each mail's text must name
            // its own observation.
            p.editText.setHtmlText("<p>Bitte #!#B.Titel#!# beheben.</p>");
            // The returned flag is true when the panel sent, false when it refused.
            return p.apply(null);
        });
    }

    @Test
    void eachSelectedObservationGoesOutWithTemplatedSubjectAndItsPdf() throws Exception {
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür 1");
        loc.save();
        List<Long> ids = new ArrayList<>();
        for (String title : new String[]{"Riss", "Fleck"}) {
            CmsObservation obs = project.createObservation(loc);
            obs.setAttributeValue("title", title);
            obs.save();
            ids.add(obs.getId());
        }
        loc.save();
        // Both observations are selected, and the panel sends one mail for each.
        project.getSelectionManager().setSelectedObservations(ids, false, null);

        assertTrue(send("firma@localhost", "Mangel #!#B.Titel#!#"));
        // Success shows no dialog and leaves the selection as it was.
        assertEquals(List.of(), dialogs.shown);
        assertEquals(ids, project.getSelectionManager().getSelectedObservationIds());

        // Empty session properties are enough because host, port and login are passed to connect.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", mail.getImap().getPort(), "firma", "geheim");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] received = inbox.getMessages();
        assertEquals(2, received.length);
        List<String> subjects = new ArrayList<>();
        for (Message m : received) {
            subjects.add(m.getSubject());
            assertEquals("firma@localhost", m.getAllRecipients()[0].toString());
            assertEquals("pruefer@localhost", m.getFrom()[0].toString());
            Multipart parts = (Multipart) m.getContent();
            assertEquals(2, parts.getCount());
            String text = (String) parts.getBodyPart(0).getContent();
            // substring(7) cuts "Mangel " (six letters plus a space) from a subject such as
            // "Mangel Riss", leaving "Riss", the name the body's placeholder must have produced.
            assertTrue(text.contains("Bitte " + m.getSubject().substring(7) + " beheben."), text);
            String pdf = parts.getBodyPart(1).getFileName();
            // The attachment name starts with the project name p1 and an underscore; a size above
            // 1000 bytes rules out an empty part.
            assertTrue(pdf.startsWith("p1_") && pdf.endsWith(".pdf"), pdf);
            assertTrue(parts.getBodyPart(1).getSize() > 1000);
        }
        // The mails arrive in selection order, Riss before Fleck.
        assertEquals(List.of("Mangel Riss", "Mangel Fleck"), subjects);
        store.close();

        // no recipient: the panel says so and stays open, nothing is sent
        assertFalse(send("", "Mangel #!#B.Titel#!#"));
        assertEquals(List.of("Keinen oder ungültigen Empfänger angegeben"), dialogs.shown);
        // Still two on the server: the refused send added nothing.
        assertEquals(2, mail.getReceivedMessages().length);
    }
}
