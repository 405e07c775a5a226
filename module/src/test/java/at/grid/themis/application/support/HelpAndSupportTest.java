/*
 * Exercises the help and support features end to end against a temporary data folder. Each test
 * points the application at the JUnit temp folder through TestProjects, often sets a FULL licence
 * and creates a project, and installs ScriptedDialogs, whose shown list collects the messages the
 * code shows. It then drives an action or Swing component and checks the files, mail drafts,
 * settings or labels it produces. Swing work goes through invokeAndWait on the event thread and
 * JavaFX work through Platform.runLater. Private widgets are read with the reflective field
 * helper. After every test, close resets the debug flag and the open project, because both live on
 * the shared application singleton.
 */
package at.grid.themis.application.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.HelpHandbuchAction;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.SendIDElogAction;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.support.action.ShowWelcomeScreenAction;
import at.grid.themis.application.system.StatusBarLine;
import at.grid.themis.application.system.StatusBarPanel;
import at.grid.themis.application.system.StatusBarSeparator;
import at.grid.themis.fx.libraries.LibrariesFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.tutorial.SupportTopComponent;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.ListView;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.awt.StatusLineElementProvider;
import org.openide.util.Lookup;

/** Help and support jobs: handbook and update notes, libraries, log mail, support window, welcome screen, status bar. */
class HelpAndSupportTest {

    /**
     * A fresh folder for each test, used both as the application's data folder and as the parent
     * of the created projects.
     */
    @TempDir
    File tmp;

    @AfterEach
    void close() throws Exception {
        // The support window test switches debug mode on and off. If it fails between the two
        // clicks, this reset keeps later tests from starting in debug mode.
        ThemisApplication.getInstance().setDebug(false);
        TestProjects.closeProject();
    }

    /**
     * Reads a private field by name from the object's own runtime class. getDeclaredField does not
     * search superclasses, so a field declared in a parent class throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** As at the program's start: the JavaFX toolkit is up before task dialogs and FX panels are built. */
    private static void startFx() {
        // Building a JFXPanel starts the JavaFX toolkit as a side effect.
        new JFXPanel();
        // Keeps the FX thread alive after the last FX window closes, so later tests in the same
        // JVM can still use Platform.runLater.
        Platform.setImplicitExit(false);
    }

    @Test
    void handbookAndUpdateNotesAreCopiedAsPdfsForTheViewer() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        startFx(); // the desktop viewer call must not be the first to load the GUI toolkit
        // The action ignores its event here, so null stands in for a menu click.
        new HelpHandbuchAction().actionPerformed(null);
        ThemisUtil.openHandbookWhatsNew(); // the button of the release notes ("Neuigkeiten")
        for (String name : new String[] {"THEMIS_Handbuch.pdf", "THEMIS_Update.pdf"}) {
            File pdf = new File(app.getApplicationDataDocumentsFolder(), name);
            // PDDocument.load throws if the copied file is missing or is not a PDF, and the page
            // count proves there is readable content.
            try (PDDocument doc = PDDocument.load(pdf)) {
                assertTrue(doc.getNumberOfPages() > 0, name);
            }
        }
        // without a PDF viewer on the desktop the program says so
        assertTrue(dialogs.shown.stream().allMatch("error.noWriteAccessInInstall"::equals), dialogs.shown.toString());
    }

    @Test
    void aboutListsTheBundledLibraries() throws Exception {
        TestProjects.useDataFolder(tmp);
        startFx();
        // Carries the names from the FX thread back to the test thread. Any exception, including a
        // failed assertion, is routed through completeExceptionally so it fails the test instead
        // of dying on the FX thread.
        CompletableFuture<List<String>> names = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                LibrariesFxPanel p = (LibrariesFxPanel) new LibrariesFxPanel().populate();
                ListView<?> list = (ListView<?>) field(p, "librariesList");
                List<String> n = new ArrayList<>();
                for (Object info : list.getItems()) {
                    // The list's element type is a wildcard, so each entry's name is read
                    // reflectively through its public getName method.
                    n.add((String) info.getClass().getMethod("getName").invoke(info));
                }
                // The first library is preselected when the panel opens.
                assertEquals(0, list.getSelectionModel().getSelectedIndex());
                // the dialog's title, looked up as ThemisFxSwingDialog does, is no raw key
                assertEquals("Bibliotheken", ThemisApplication.getInstance().getProject().getResourceText("dialog." + p.getDialogCode() + ".title"));
                names.complete(n);
            } catch (Throwable ex) {
                names.completeExceptionally(ex);
            }
        });
        // Blocks for at most 30 seconds. A timeout or an exception from the FX task surfaces here.
        List<String> n = names.get(30, TimeUnit.SECONDS);
        assertTrue(n.contains("H2 Database") && n.contains("ZXing"), n.toString());
    }

    /** The one mail draft (.eml) that a job writes to the project's temp folder, waited for up to the given seconds. */
    private static MimeMessage draft(ThemisProject project, int seconds) throws Exception {
        // Polls every 200 ms until an .eml file appears or the deadline passes; for example, 15
        // seconds gives a deadline 15000 ms ahead, about 75 polls.
        File[] eml = new File[0];
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (eml.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            eml = project.getTempfileLocation().listFiles((d, name) -> name.endsWith(".eml"));
        }
        // Exactly one draft is expected, so a leftover second .eml in the temp folder also fails.
        assertEquals(1, eml.length);
        try (InputStream in = new FileInputStream(eml[0])) {
            // The message is parsed without a mail session, which is enough to read its headers
            // and raw content.
            return new MimeMessage(null, in);
        }
    }

    @Test
    void sendLogZipsTheLogsIntoAMailDraft() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs.install();
        // A known log file, so the zip can be checked for a name this test wrote.
        File log = new File(app.getApplicationDataLogFolder(), "themis_test.log");
        Files.writeString(log.toPath(), "Zeile 1\n");
        startFx();
        // The action runs on the event thread. The draft may be written later, which is why
        // draft() polls.
        SwingUtilities.invokeAndWait(() -> new SendIDElogAction().actionPerformed(null));
        MimeMessage m = draft(project, 15);
        try (ZipFile zip = new ZipFile(new File(app.getApplicationDataLogFolder(), "logs.zip"))) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("themis_test.log")));
        }
        assertEquals("IDE log aus THEMIS", m.getSubject());
        // The raw content is re-parsed as a multipart with its own content type. The attachment is
        // expected as the second part, at index 1.
        MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(m.getRawInputStream(), m.getContentType()));
        assertEquals("logs.zip", parts.getBodyPart(1).getFileName());
    }

    @Test
    void projectInfoMailCarriesTheSettingsWorkbookAndTheProjectAndLicenceFiles() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs.install();
        startFx();
        // A one-element array lets the lambda hand the component built on the event thread back to
        // the test thread.
        SupportTopComponent[] s = new SupportTopComponent[1];
        SwingUtilities.invokeAndWait(() -> s[0] = new SupportTopComponent());
        JButton send = (JButton) field(s[0], "btnUpload1"); // "Projektinfo senden"
        SwingUtilities.invokeAndWait(send::doClick);
        MimeMultipart parts = (MimeMultipart) draft(project, 30).getContent();
        List<String> names = new ArrayList<>();
        // Starts at index 1, so the first part is skipped and only the attachment file names are
        // collected, in mail order.
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        assertEquals(List.of("system.properties", "projectsettings.xlsx", app.getSettings().getSettingsFile().getName(),
                "project.properties", "license.txt"), names);
        // Body part 2 is the second attachment, projectsettings.xlsx, in the order asserted above.
        try (Workbook wb = WorkbookFactory.create(parts.getBodyPart(2).getInputStream())) {
            // Row index 6 and cell index 2 are zero-based, so this is the seventh row, third
            // column. The numeric cell is cut to an int and compared with the project property,
            // which defaults to "0".
            assertEquals(project.getProjectProperty("attribute.locnumber.scheme", "0"),
                    Integer.toString((int) wb.getSheet("Einstellungen").getRow(6).getCell(2).getNumericCellValue()));
            assertEquals("Raum", wb.getSheet("Textvorlagen").getRow(13).getCell(1).getStringCellValue());
        }
    }

    @Test
    void supportWindowTogglesTheDetailLogAndUnlocksNothingWithoutProfessionalLicence() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        SupportTopComponent[] s = new SupportTopComponent[1];
        SwingUtilities.invokeAndWait(() -> s[0] = new SupportTopComponent());
        JButton debug = (JButton) field(s[0], "btnDebug");
        // The first click switches debug mode on and the second switches it off again.
        SwingUtilities.invokeAndWait(debug::doClick);
        assertTrue(ThemisApplication.getInstance().isDebugMode());
        assertEquals("AKTIVIERT", ((JLabel) field(s[0], "lblDebugStatus")).getText());
        SwingUtilities.invokeAndWait(debug::doClick);
        assertFalse(ThemisApplication.getInstance().isDebugMode());

        // a feature code (e.g. the SQL console) is only looked at with a professional licence
        JTextField random = (JTextField) field(s[0], "fldRandom");
        // Taken before the feature-code attempt, so the assertion below can see that the field was
        // regenerated.
        String before = random.getText();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(s[0], "fldFeatureCode")).setText("1234");
                ((JButton) field(s[0], "btnFeature")).doClick();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Without a professional licence the code is not checked, so no message of any kind
        // appears.
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());
        assertNotEquals(before, random.getText(), "a new random number after each try");
    }

    @Test
    void welcomeScreenAgainSwitchesTheStartScreenOn() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        // Switched off first, so the action's effect is observable.
        app.getSettings().setNotificationShowStartScreen(false);
        new ShowWelcomeScreenAction().actionPerformed(null);
        assertTrue(app.getSettings().getNotificationShowStartScreen());
    }

    @Test
    void statusBarIsRegisteredAndShowsTheOpenProject() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        List<Class<?>> providers = new ArrayList<>();
        // The status bar pieces must be registered as services in the platform's default lookup.
        for (StatusLineElementProvider p : Lookup.getDefault().lookupAll(StatusLineElementProvider.class)) {
            providers.add(p.getClass());
        }
        assertTrue(providers.contains(StatusBarLine.class) && providers.contains(StatusBarSeparator.class), providers.toString());
        // A new element built here, whose labels are filled once the project-opened action is
        // broadcast.
        Container bar = (Container) new StatusBarLine().getStatusLineElement();
        try {
            ThemisProject project = TestProjects.createProject(tmp, "p1");
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED); // as the program does after opening
            List<String> texts = new ArrayList<>();
            // The labels are read on the event thread so the updates queued by the action are
            // seen.
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : bar.getComponents()) {
                    if (c instanceof JLabel) {
                        texts.add(((JLabel) c).getText());
                    }
                }
            });
            assertTrue(texts.contains(project.getProjectElement().getTitle()) && texts.contains(project.getUser().getUsername())
                    && texts.contains("kein Filter"), texts.toString());
        } finally {
            // Removes the bar panel from the listeners that ScriptedDialogs keeps, so later tests'
            // actions do not reach it.
            ScriptedDialogs.unregister(StatusBarPanel.getInstance()); // the bar listens to the program's actions
        }
    }
}
