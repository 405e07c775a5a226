package at.grid.themis.special.grid;

import static at.grid.themis.special.PanelTestSupport.panel;
import static at.grid.themis.special.PanelTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.content.UploadItem;
import at.grid.cms.storage.DataStorage;
import at.grid.themis.CountingStorage;
import at.grid.themis.TestMail;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.support.SQLQueryPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.SpecialFeatureTopComponent;
import at.grid.themis.special.sql.HistoryPanel;
import at.grid.util.CryptoUtilites;
import at.grid.util.Util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.windows.WindowManager;

/** GRID_IT tools panel as the special-feature window builds it for client GRID-IT (needs a display). */
class GridItPanelTest {

    @TempDir
    File tmp;

    ThemisProject project;
    ScriptedDialogs dialogs;
    GridItPanel panel;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        ThemisLicense lic = TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        lic.getLicenseDetails().setClientID(1097);
        panel = panel(GridItPanel.class);
        assertNotNull(panel);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (find(w, HistoryPanel.class) != null || find(w, SQLQueryPanel.class) != null
                        || find(w, ImportWizard2.class) != null) {
                    w.dispose();
                }
            }
        });
        TestProjects.closeProject();
        TestProjects.setLicence(LicenseLevel.FULL);
    }

    static Window window(Class<?> content) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && find(w, content) != null) return w;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        Field f = GridItPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(panel);
    }

    /** Sets text fields of the panel (name, text, name, text …) on the event thread. */
    void type(String... nameAndText) throws Exception {
        for (int i = 0; i < nameAndText.length; i += 2) {
            JTextComponent fld = field(nameAndText[i]);
            String text = nameAndText[i + 1];
            SwingUtilities.invokeAndWait(() -> fld.setText(text));
        }
    }

    /** Sets a text field of the panel and presses a button of it, on the event thread. */
    void press(String button, String textField, String text) throws Exception {
        if (textField != null) type(textField, text);
        AbstractButton btn = field(button);
        SwingUtilities.invokeAndWait(btn::doClick);
    }

    CmsLocation location(String title) {
        CmsLocation l = project.createLocation(-1L);
        l.setAttributeValue("title", title);
        l.save();
        return l;
    }

    String titleInDatabase(long id) {
        return project.getDatastorage().query("select titel from tdtaEleLocation where idelement=?", id)
                .getResult().get(0).getString("titel");
    }

    @Test
    void sqlConsoleElementHistoryAndElementXmlShowTheProjectsData() throws Exception {
        CmsLocation loc = location("Keller");
        Thread.sleep(5);
        loc.setAttributeValue("title", "Dachboden");
        loc.save();

        press("btnShowSQL", null, null);
        SQLQueryPanel sql = find(window(SQLQueryPanel.class), SQLQueryPanel.class);
        sql.displayQueryResults("select titel from tdtaEleLocation where idelement=" + loc.getId());
        SwingUtilities.invokeAndWait(() -> { });
        JTable table = find(sql, JTable.class);
        assertEquals(1, table.getRowCount());
        assertEquals("Dachboden", String.valueOf(table.getValueAt(0, 0)));

        // element history: both saved versions, newest first and shown
        press("btnElementHistory", null, null);
        HistoryPanel history = find(window(HistoryPanel.class), HistoryPanel.class);
        SwingUtilities.invokeAndWait(() -> {
            find(history, JTextField.class).setText(Long.toString(loc.getId()));
            find(history, AbstractButton.class).doClick();
        });
        assertEquals(2, find(history, JList.class).getModel().getSize());
        String xml = find(history, JTextArea.class).getText();
        assertTrue(xml.contains("Dachboden") && !xml.contains("Keller"), xml);

        // element by id: its XML in an info dialog
        press("jButton11", "fldElementId", Long.toString(loc.getId()));
        assertTrue(dialogs.shown.get(0).contains("Dachboden"), dialogs.shown.toString());
    }

    @Test
    void recoverIdsWritesTheLastSavedVersionBackAndSkipsWhatIsNoId() throws Exception {
        CmsLocation loc = location("Heizraum");
        project.getDatastorage().executeUpdate("update tdtaEleLocation set titel='kaputt' where idelement=" + loc.getId(), false);
        assertEquals("kaputt", titleInDatabase(loc.getId()));

        press("btnRecoverIds", "fldRecoverIds", "keine-id," + loc.getId());
        assertEquals("Heizraum", titleInDatabase(loc.getId()));
    }

    @Test
    void recoverIdsGivesBackTheConnectionOfEachId() throws Exception {
        CmsLocation loc = location("Heizraum");
        CountingStorage storage = CountingStorage.install(project);
        press("btnRecoverIds", "fldRecoverIds", loc.getId() + "," + (loc.getId() + 1000));
        assertEquals(0, storage.open);
    }

    @Test
    void dummyDataCreatesElementsAndUploadToolsRestoreAndClean() throws Exception {
        DataStorage ds = project.getDatastorage();
        int plans = ds.getElementtypeCount("plan");
        int locations = ds.getElementtypeCount("location");
        int observations = ds.getElementtypeCount("observation");
        int events = ds.getElementtypeCount("event");
        type("fldCountBuilding", "0", "fldCountPlan", "1", "fldCountLocation", "2", "fldCountObservation", "1", "fldCountEvent", "1");
        AbstractButton foto = field("chkCreateWithFoto");
        SwingUtilities.invokeAndWait(() -> foto.setSelected(true));
        // off the event thread: without the platform's progress UI the job runs on the caller's thread
        ((AbstractButton) field("jButton7")).doClick();
        assertEquals(plans + 1, ds.getElementtypeCount("plan"));
        assertEquals(locations + 2, ds.getElementtypeCount("location"));
        assertEquals(observations + 2, ds.getElementtypeCount("observation"));
        assertEquals(events + 1, ds.getElementtypeCount("event"));

        ArrayList<File> photos = new ArrayList<>();
        for (UploadItem item : ds.getAllUploadItems()) {
            // the photo goes with the observation's entry of the event
            if ("history".equals(ds.getElementtypeById(item.getIdelement()))) photos.add(item.getFile());
        }
        assertEquals(2, photos.size());
        assertTrue(photos.get(0).isFile());

        // create uploads: a missing upload file is written again from the dummy photo
        long size = photos.get(0).length();
        assertTrue(photos.get(0).delete());
        ((AbstractButton) field("btnCreateUploads")).doClick();
        assertEquals(size, photos.get(0).length());

        // check uploads: in the project folder's data (the copy written back on closing) a file that no
        // upload names is removed, an upload's file stays
        File remote = new File(project.getProjectFolder(), "data/history");
        remote.mkdirs();
        File orphan = new File(remote, "waise.txt");
        try (FileWriter w = new FileWriter(orphan)) {
            w.write("x");
        }
        File used = new File(remote, photos.get(1).getName());
        Files.copy(photos.get(1).toPath(), used.toPath());
        press("btnCheckUploads", null, null);
        assertFalse(orphan.exists());
        assertTrue(used.isFile() && photos.get(0).isFile());

        // command console: the output shows in the panel, the field is cleared
        press("btnCommandExe", "fldCommand", "list event");
        String out = ((JTextArea) field("fldCommandOutput")).getText();
        assertTrue(out.contains("Liste der Ereignisse") && out.contains("Ereignis 1"), out);
        assertEquals("", ((JTextField) field("fldCommand")).getText());
    }

    @Test
    void projectExportByDateWritesTheProjectsFilesAndSkipsAWrongDate() throws Exception {
        File export = new File("c:/temp/export"); // the folder the button writes to
        File root = new File("c:");
        boolean existed = root.exists();
        File fld = new File(export, project.getThemisFolder().getFolderName());
        try {
            press("btnProjectExport", "fldProjectExportDate", "kein Datum");
            assertFalse(fld.exists());

            String today = Util.formatDate(new Date(), Util.DATE_READ, TimeZone.getDefault());
            press("btnProjectExport", "fldProjectExportDate", today);
            assertTrue(new File(fld, "plans.themis").isFile());
            assertTrue(new File(fld, "templates.themis").isFile());
            String iso = Util.formatDate(new Date(), Util.DATE_ISO, TimeZone.getDefault());
            assertTrue(new File(fld, "project_" + iso + ".themis").length() > 0, String.join(",", fld.list()));
        } finally {
            File del = existed ? fld : root;
            if (del.exists()) {
                Files.walk(del.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
            }
        }
    }

    @Test
    void projectExportShowsAnErrorWhenAFileCannotBeWritten() throws Exception {
        File root = new File("c:");
        boolean existed = root.exists();
        File fld = new File("c:/temp/export", project.getThemisFolder().getFolderName());
        try {
            // a folder with content stands where plans.themis would be written
            assertTrue(new File(fld, "plans.themis/alt").mkdirs());
            press("btnProjectExport", "fldProjectExportDate", Util.formatDate(new Date(), Util.DATE_READ, TimeZone.getDefault()));
            assertTrue(new File(fld, "templates.themis").isFile());
            assertEquals(List.of("Nicht alle Dateien des Projekts konnten exportiert werden"), dialogs.shown);
        } finally {
            File del = existed ? fld : root;
            if (del.exists()) {
                Files.walk(del.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
            }
        }
    }

    @Test
    void userNameBsBuchServerCodeTemplateWizardAndSwitchOff() throws Exception {
        // a blank name is ignored, a new one is created and becomes the project's user
        String before = project.getUser().getUsername();
        press("btnSetUsernameNeu", "fldUsernameNeu", "   ");
        assertEquals(before, project.getUser().getUsername());
        press("btnSetUsernameNeu", "fldUsernameNeu", "Prüferin Neu");
        assertEquals("Prüferin Neu", project.getUser().getUsername());
        press("jButton9", null, null);
        assertTrue(dialogs.shown.get(0).contains("Prüferin Neu"), dialogs.shown.toString());

        // "Nach BS Buch ändern" stores licence level 5 in the project
        press("btnChangeToBsBuch", null, null);
        assertEquals("5", project.getProjectProperty("license.level"));

        // server code: URL and password of the decrypted code
        press("btnShowServerUrl", "fldServerCode",
                CryptoUtilites.encryptAes("{\"url\":\"https://127.0.0.1:8443/themis\",\"pwd\":\"geheim\"}"));
        assertEquals("URL = https://127.0.0.1:8443/themis\nPWD = geheim", dialogs.shown.get(1));

        // template import opens the import wizard (the file comes from the native chooser or a drop)
        SwingUtilities.invokeLater(() -> {
            try {
                ((AbstractButton) field("btnImportTemplates")).doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Window wizard = null;
        for (int i = 0; i < 100 && wizard == null; i++) {
            Thread.sleep(50);
            wizard = window(ImportWizard2.class);
        }
        assertNotNull(wizard);
        Window w = wizard;
        SwingUtilities.invokeAndWait(w::dispose);

        // special features off: the licence's client no longer counts
        Field off = LicenseUtils.class.getDeclaredField("noSpecificClient");
        off.setAccessible(true);
        try {
            assertTrue(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT));
            press("btnDisableSpecialFeatures", null, null);
            assertFalse(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT));
        } finally {
            off.set(null, false);
        }
    }

    @Test
    void createEmailsSendsOneMailPerSelectedObservation() throws Exception {
        GreenMail mail = TestMail.start(ServerSetupTest.SMTP);
        // the login the panel sends with
        mail.setUser("user@mail.example", "user@mail.example", "SMTP_PASSWORD");
        try {
            project.setProjectProperty("system.email.smtp", "127.0.0.1");
            project.setProjectProperty("system.email.port", Integer.toString(mail.getSmtp().getPort()));
            CmsEvent event = (CmsEvent) project.createElement("event");
            event.setAttributeValue("title", "Begehung");
            event.save();
            project.setCurrentEvent(event);
            CmsLocation loc = location("Serverraum");
            CmsObservation obs = project.createObservation(loc);
            obs.setAttributeValue("description", "Kabel lose");
            obs.save();
            loc.save();
            project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);

            press("btnCreateEmails", "fldEmailAddress", "pruefer@example.test");
            assertEquals(List.of("E-Mails versendet!"), dialogs.shown);
            jakarta.mail.internet.MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals(obs.getUUID() + " [" + loc.getFullNumber() + "." + obs.getAttributeValue("number") + "]", received[0].getSubject());
            assertEquals("pruefer@example.test", received[0].getAllRecipients()[0].toString());
        } finally {
            TestMail.stop(mail);
        }
    }

    @Test
    void withoutOpenProjectTheToolsSayNoProject() throws Exception {
        TestProjects.closeProject();
        press("btnShowSQL", null, null);
        press("btnElementHistory", null, null);
        type("fldCountBuilding", "1", "fldCountPlan", "1", "fldCountLocation", "1", "fldCountObservation", "1");
        press("jButton7", "fldCountEvent", "1");
        assertEquals("[no project open, no project open, Kein Projekt]", dialogs.shown.toString());

        // no observation selected: no mail goes out
        TestProjects.createProject(tmp, "p2");
        press("btnCreateEmails", "fldEmailAddress", "pruefer@example.test");
        assertEquals("Keine Beobachtungen ausgewählt", dialogs.shown.get(3));
    }

    /** Runs xdotool in the test's display and returns its output. */
    static String xdotool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("xdotool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Ids of answered choosers: GTK may leave a closed one mapped for a while. */
    static final List<String> answered = new ArrayList<>();

    /** The newest shown chooser window with this title that was not answered yet, or "". */
    static String chooser(String title) throws Exception {
        String ids = xdotool("search", "--onlyvisible", "--name", "^" + title + "$");
        String id = "";
        for (String s : ids.split("\n")) {
            if (s.matches("\\d+") && !answered.contains(s)) id = s;
        }
        return id;
    }

    /**
     * Clicks the panel's button off the test thread and answers the native (GTK) choosers it opens, in order:
     * (title, file) pairs; file null cancels. The path goes into GTK's location field (Ctrl+L).
     */
    void clickAndAnswer(String button, Object... titleAndFile) throws Exception {
        new File(System.getProperty("user.home"), "Documents").mkdirs(); // where the choosers start
        AbstractButton btn = field(button);
        Thread click = new Thread(() -> {
            try {
                SwingUtilities.invokeAndWait(btn::doClick);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        click.start();
        for (int i = 0; i < titleAndFile.length; i += 2) {
            String id = "";
            for (int n = 0; n < 300 && id.isEmpty(); n++) {
                Thread.sleep(100);
                id = chooser((String) titleAndFile[i]);
            }
            assertFalse(id.isEmpty(), "no chooser " + titleAndFile[i]);
            answered.add(id);
            Thread.sleep(700);
            String[] g = xdotool("getwindowgeometry", "--shell", id).split("\n");
            int x = Integer.parseInt(g[1].substring(2)), y = Integer.parseInt(g[2].substring(2));
            int w = Integer.parseInt(g[3].substring(6)), h = Integer.parseInt(g[4].substring(7));
            xdotool("mousemove", Integer.toString(x + w / 2), Integer.toString(y + h / 2));
            xdotool("windowfocus", "--sync", id);
            File f = (File) titleAndFile[i + 1];
            if (f == null) {
                xdotool("key", "Escape");
            } else {
                xdotool("key", "ctrl+l");
                Thread.sleep(300);
                xdotool("type", "--delay", "20", f.getAbsolutePath());
                Thread.sleep(500);
                xdotool("key", "Return");
            }
            // answered when the click is done or the next chooser shows; a folder's completion list may hold the
            // Return back: then press "Open" (a first click closes the list)
            String next = i + 2 < titleAndFile.length ? (String) titleAndFile[i + 2] : null;
            String open = Integer.toString(x + w - 50), bottom = Integer.toString(y + h - 24);
            for (int n = 1; n < 60; n++) {
                Thread.sleep(250);
                if (!click.isAlive() || next != null && !chooser(next).isEmpty()) break;
                if (n % 8 == 0 && f != null) xdotool("mousemove", open, bottom, "click", "1");
            }
        }
        click.join(20000);
        for (int i = 0; i < titleAndFile.length && click.isAlive(); i += 2) { // never leave a chooser open
            String id = xdotool("search", "--onlyvisible", "--name", "^" + titleAndFile[i] + "$");
            if (!id.isEmpty()) xdotool("windowfocus", id.substring(id.lastIndexOf('\n') + 1), "key", "Escape");
        }
        click.join(5000);
        assertFalse(click.isAlive(), "click still running");
    }

    String locationTitles() {
        return project.getDatastorage().query("select titel from tdtaEleLocation order by titel").getResult().stream()
                .map(r -> r.getString("titel")).collect(Collectors.joining(","));
    }

    @Test
    void databaseBackupAndRestoreThroughTheNativeChoosers() throws Exception {
        location("Keller");
        File folder = project.getProjectFolder();
        File zip = new File(tmp, "sicherung/db.zip");
        zip.getParentFile().mkdirs();
        project.getDatastorage().executeQuery("SCRIPT TO '" + zip.getAbsolutePath() + "' COMPRESSION ZIP", false);
        location("Stiege 2");
        TestProjects.closeProject();

        // backup: every table of the chosen database file as a script next to it, foreign keys apart
        File db = new File(folder, "db/themis.h2.db");
        clickAndAnswer("jButton8", "Datenbankdatei auswählen", db);
        String table = Files.readString(new File(db.getParentFile(), "tables2/tdtaelelocation.sql").toPath());
        assertTrue(table.contains("'Keller'") && table.contains("'Stiege 2'") && table.contains("IF NOT EXISTS"), table);
        assertTrue(Files.readString(new File(db.getParentFile(), "tables2/fk.sql").toPath()).contains("FOREIGN KEY"));

        // restore cancelled at the chooser: the database stays
        clickAndAnswer("jButton16", "Datenbank-Sicherung auswählen", null);
        assertFalse(new File(db.getParentFile(), "themis.h2.db_backup").exists());

        // restore the zipped dump into the project folder: the location added later is gone
        clickAndAnswer("jButton16", "Datenbank-Sicherung auswählen", zip, "Projektordner wählen", folder);
        assertTrue(new File(db.getParentFile(), "themis.h2.db_backup").isFile());
        project.openProject(new ThemisFolder(folder), true, null);
        assertTrue(project.isOpen(), () -> project.getErrorMessage());
        assertTrue(locationTitles().contains("Keller") && !locationTitles().contains("Stiege 2"), locationTitles());
    }

    @Test
    void projectImportLoadsTheExportedFolderIntoANewProject() throws Exception {
        location("Kellerabteil 7");
        File root = new File("c:"), root2 = new File("C:"); // the folders the buttons write to
        boolean existed = root.exists() || root2.exists();
        try {
            String today = Util.formatDate(new Date(), Util.DATE_READ, TimeZone.getDefault());
            press("btnProjectExport", "fldProjectExportDate", today);
            File export = new File("c:/temp/export", project.getThemisFolder().getFolderName());
            type("fldProjectImportName", "importiert");
            clickAndAnswer("btnImportProject", "Export-Ordner auswählen", export);
            ThemisProject imported = ThemisApplication.getInstance().getProject();
            assertTrue(imported.isOpen());
            assertEquals(new File("C:/THEMIS/Projekte/TESTS/TestImportFromFile/importiert").getAbsoluteFile(),
                    imported.getProjectFolder().getAbsoluteFile());
            project = imported;
            assertTrue(locationTitles().contains("Kellerabteil 7"), locationTitles());
        } finally {
            TestProjects.closeProject();
            for (File del : existed ? new File[0] : new File[]{root, root2}) {
                if (del.exists()) {
                    Files.walk(del.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
                }
            }
        }
    }

    // btnChangeWindowMode is not tried: the test JVM's DummyWindowManager finds no "SpecialFeatureTopComponent"
    // (findTopComponent gives null even with the window open), so the handler stops at window.open()
    @Test
    void windowSizeSpansTheScreenWidth() throws Exception {
        Frame main = WindowManager.getDefault().getMainWindow();
        Rectangle before = main.getBounds();
        SwingUtilities.invokeAndWait(() -> main.setVisible(true));
        try {
            // the first placing of the shown frame: a late answer of the X server would move it back after the press
            Thread.sleep(500);
            new java.awt.Robot().waitForIdle();
            press("btnSetWindowSize", null, null);
            int w = Toolkit.getDefaultToolkit().getScreenSize().width + 16;
            // the X server's answers to the frame's placings may still come in out of order: give them up to 3 s
            for (int i = 0; i < 30 && !new Point(-8, 0).equals(main.getLocation()); i++) {
                Thread.sleep(100);
            }
            assertEquals(new Dimension(w, 1080 * w / 1920), main.getSize());
            assertEquals(new Point(-8, 0), main.getLocation());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                main.setVisible(false);
                main.setBounds(before);
            });
        }
    }
}
