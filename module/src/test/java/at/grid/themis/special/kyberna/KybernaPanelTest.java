package at.grid.themis.special.kyberna;

import static at.grid.themis.special.PanelTestSupport.instance;
import static at.grid.themis.special.PanelTestSupport.find;
import static at.grid.themis.special.PanelTestSupport.field;
import static at.grid.themis.special.PanelTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.SpecialFeatureTopComponent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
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
import org.junit.jupiter.api.io.TempDir;

/** KYBERNA client: one mail per selected observation over SMTP to GreenMail on loopback, read back over IMAP; the mailbox read over IMAPS. */
class KybernaPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    Object savedDialogs;
    ThemisDialog savedAppDialog;
    String savedPassword;
    String savedProtocol;
    GreenMail mail;
    jakarta.activation.CommandMap greenMailHandlers;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        savedDialogs = instance().get(null);
        savedAppDialog = app.getDialog();
        savedPassword = ThemisApplication.emailAuthenticationPassword;
        savedProtocol = System.getProperty("mail.store.protocol");
        // GreenMail (Jakarta Mail) shares this JVM with the program's javax.mail: give it its own content handlers
        jakarta.activation.MailcapCommandMap handlers = new jakarta.activation.MailcapCommandMap();
        for (String type : new String[]{"text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain",
            "multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed; x-java-fallback-entry=true",
            "message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822"}) {
            handlers.addMailcap(type);
        }
        greenMailHandlers = jakarta.activation.CommandMap.getDefaultCommandMap();
        jakarta.activation.CommandMap.setDefaultCommandMap(handlers);
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.IMAPS}));
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        mail.setUser("kyberna@localhost", "kyberna", "geheim");
        mail.start();
    }

    @AfterEach
    void close() throws Exception {
        mail.stop();
        jakarta.activation.CommandMap.setDefaultCommandMap(greenMailHandlers);
        TestProjects.closeProject();
        instance().set(null, savedDialogs);
        app.setThemisDialog(savedAppDialog);
        ThemisApplication.emailAuthenticationPassword = savedPassword;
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

        SpecialFeatureTopComponent[] tc = new SpecialFeatureTopComponent[1];
        SwingUtilities.invokeAndWait(() -> tc[0] = new SpecialFeatureTopComponent());
        KybernaPanel panel = find(tc[0], KybernaPanel.class);
        assertNotNull(panel);

        // nothing selected: the panel only warns, no login is asked for
        click(panel, "btnCreateEmails");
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

        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", mail.getImap().getPort(), "kyberna", "geheim");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] received = inbox.getMessages();
        assertEquals(1, received.length);
        assertEquals("themis " + project.getProjectElement().getUUID() + " " + obs.getUUID() + " [" + loc.getFullNumber() + "."
                + obs.getAttributeValue("number") + "]", received[0].getSubject());
        assertEquals("pruefer@localhost", received[0].getFrom()[0].toString());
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
        GreenMailUtil.sendTextEmail("kyberna@localhost", "firma@localhost", "Mangel behoben", "Erledigt.", mail.getSmtp().getServerSetup());
        assertTrue(mail.waitForIncomingEmail(5000, 1));

        // the panel's default session reads the system properties: a fresh one, GreenMail's self-signed certificate trusted for loopback
        Field def = Session.class.getDeclaredField("defaultSession");
        def.setAccessible(true);
        Object savedSession = def.get(null);
        def.set(null, null);
        System.setProperty("mail.imaps.ssl.trust", "localhost");
        List<Throwable> printed = new ArrayList<>();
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
            SpecialFeatureTopComponent[] tc = new SpecialFeatureTopComponent[1];
            SwingUtilities.invokeAndWait(() -> tc[0] = new SpecialFeatureTopComponent());
            KybernaPanel panel = find(tc[0], KybernaPanel.class);
            click(panel, "btnReadEmails");
            assertEquals(List.of("E-Mail Server", "1 E-Mails gelesen:\nMangel behoben"), dialogs.shown);

            // wrong password: the login is refused, the exception printed, nothing more shown
            ThemisApplication.emailAuthenticationPassword = "falsch";
            click(panel, "btnReadEmails");
            assertEquals(List.of("E-Mail Server", "1 E-Mails gelesen:\nMangel behoben", "E-Mail Server"), dialogs.shown);
            assertTrue(printed.stream().anyMatch(t -> t instanceof AuthenticationFailedException), printed.toString());
        } finally {
            Logger.getLogger("").removeHandler(log);
            System.clearProperty("mail.imaps.ssl.trust");
            def.set(null, savedSession);
        }
    }
}
