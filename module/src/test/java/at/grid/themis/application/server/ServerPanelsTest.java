/*
 * Drives the server-related Swing and JavaFX panels end to end against an embedded Tomcat that
 * serves a WebDAV folder from the temp directory on loopback. Each test builds a server code
 * through the code-creation panel, reached by reflection, and turns it into a ThemisCloudServer.
 * It then uploads project info and creates, edits, finishes, imports or deletes jobs, and checks
 * the files that land under the share folder. start() runs before each test and creates the data
 * folder, licence, project p1 and the server; stop() clears the stored server code and shuts
 * Tomcat down. Swing work runs on the event thread and JavaFX work on the FX thread, with
 * CompletableFutures and timeouts carrying results or failures back to the test thread.
 */
package at.grid.themis.application.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.barcode.BarcodeGenerator;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.fx.jobmanager.CreateJobFxPanel;
import at.grid.themis.fx.jobmanager.EditJobFxPanel;
import at.grid.themis.fx.createproject.ProjectServerFxPanel;
import at.grid.themis.fx.firststart.ServerCodeFxPanel;
import at.grid.themis.fx.server.ConfigureServerFxPanel;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.Util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server panels against a WebDAV share on loopback: a code made with the code-creation panel (and its QR code), jobs created, listed, imported, edited and deleted. */
class ServerPanelsTest {

    /**
     * Fresh per test; holds the data folder, the projects p1 and p2, the WebDAV share and Tomcat's
     * base directory, so nothing survives between tests.
     */
    @TempDir
    File tmp;

    /**
     * Stays null when the headless assumption aborts start(), which is what lets stop() skip its
     * cleanup.
     */
    Tomcat tomcat;
    /**
     * Disk root of the WebDAV context; tests assert on paths such as
     * share/projects/<uuid>/<folder>/<uuid>.job.
     */
    File share;
    /**
     * Project p1, whose project element UUID names its folder on the share.
     */
    ThemisProject project;

    @BeforeEach
    void start() throws Exception {
        // The panels need a display, so on a headless machine every test is skipped rather than
        // failed.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p1");
        share = new File(tmp, "share");
        share.mkdirs();
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(tmp, "tomcat").getAbsolutePath());
        tomcat.setHostname("localhost");
        // Port 0 lets the OS pick a free port; url() reads the port actually bound once the server
        // has started.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("/dav", share.getAbsolutePath());
        StandardRoot files = new StandardRoot(ctx);
        // Caching is off because tests write and delete files in the share directly on disk, and
        // WebDAV answers must reflect that at once.
        files.setCachingAllowed(false);
        ctx.setResources(files);
        org.apache.catalina.Wrapper dav = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
        // Without readonly=false the servlet would refuse the writes, deletes and moves that
        // uploads, job updates and deletions need.
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true"); // folders answer HEAD, as on Nextcloud
        // Every path under /dav goes to the WebDAV servlet, including nested project folders.
        ctx.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (tomcat != null) {
            // Clears the server code that some tests store in the settings, so a later test does
            // not start with it already set.
            ThemisApplication.getInstance().getSettings().setThemisServerCode("");
            tomcat.stop();
            tomcat.destroy();
            TestProjects.closeProject();
        }
    }

    /**
     * Replaces the text of a private JTextField of the panel by reflection; callers invoke it on
     * the event thread.
     */
    private static void set(ServerCreateCodePanel p, String field, String text) throws Exception {
        Field f = ServerCreateCodePanel.class.getDeclaredField(field);
        f.setAccessible(true);
        ((JTextField) f.get(p)).setText(text);
    }

    /** The code-creation panel as the user fills it in for the test share (Apache/IIS type, with user) and closes it. */
    private ServerCreateCodePanel codePanel(String url) throws Exception {
        // A one-element array lets the lambda hand the panel back out of invokeAndWait.
        ServerCreateCodePanel[] panel = new ServerCreateCodePanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                ServerCreateCodePanel p = new ServerCreateCodePanel();
                Field type = ServerCreateCodePanel.class.getDeclaredField("fldThemisServerType");
                type.setAccessible(true);
                ((JComboBox<?>) type.get(p)).setSelectedIndex(1);
                set(p, "fldThemisServerUrl", url);
                set(p, "fldThemisServerUser", "themis");
                set(p, "fldThemisServerPassword", "geheim");
                // apply() builds the code from the fields; getCode() then returns it, or null when
                // the URL is empty, as the first test shows.
                p.apply();
                panel[0] = p;
            } catch (Exception ex) {
                // The checked exception is wrapped so invokeAndWait reports it to the test thread
                // as an InvocationTargetException.
                throw new RuntimeException(ex);
            }
        });
        return panel[0];
    }

    private String url() {
        return "http://localhost:" + tomcat.getConnector().getLocalPort() + "/dav";
    }

    @Test
    void createdCodeReachesTheShareAndSurvivesTheQrCode() throws Exception {
        // Kept in an array so the later event-thread lambda can reuse the same panel.
        ServerCreateCodePanel[] panel = {codePanel(url())};
        String url = url();
        String code = panel[0].getCode();
        assertNotNull(code);
        // The code carries the server URL, and getServerUrl recovers it exactly.
        assertEquals(url, ThemisCloudServer.getServerUrl(code));

        // the QR code shown by ServerCodePanel carries the same code for the mobile app
        BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(BarcodeGenerator.createQRcodeImage(code, 200, 1))));
        // The generated image is decoded again with a pure-barcode hint, and the decoded text must
        // equal the code character for character.
        assertEquals(code, new QRCodeReader().decode(qr, java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());

        // the server the code describes takes the project's configuration; overwriting keeps one project
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        // Uploading twice with the flag true must still leave one project on the server, as the
        // assertion two lines below checks.
        server.uploadProjectInfo(project, true);
        server.uploadProjectInfo(project, true);
        String uuid = project.getProjectElement().getUUIDasString();
        assertTrue(new File(share, "projects/" + uuid).isDirectory());
        assertEquals(1, server.getProjectsOnServer(null).size());

        // an empty URL gives no code (the caller keeps its field)
        SwingUtilities.invokeAndWait(() -> {
            try {
                set(panel[0], "fldThemisServerUrl", "");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // Re-applies the same panel with an empty URL, which must reset getCode() to null.
            panel[0].apply();
        });
        assertNull(panel[0].getCode());
    }

    @Test
    void statusPanelListsDoneJobsAndSaysWhenThereAreNone() throws Exception {
        // Installs the scripted dialogs; their shown list records each dialog key or text so the
        // test can assert on it.
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisCloudServer server = ThemisCloudServer.fromCode(codePanel(url()).getCode());
        // The code goes into the settings and the server onto the project before any
        // ServerStatusPanel is built.
        ThemisApplication.getInstance().getSettings().setThemisServerCode(server.getServerCode());
        project.setThemisServer(server);
        String uuid = project.getProjectElement().getUUIDasString();
        server.uploadProjectInfo(project, false);

        // no done job yet: the standalone panel tells so
        assertEquals(0, statusPanelDoneJobs());
        // With no done job, the empty list comes together with the "no done jobs" dialog.
        assertTrue(dialogs.shown.contains("dialog.server.no-done-jobs"), dialogs.shown.toString());

        // the mobile app finishes a job: marked done, its file moves from the open to the done folder
        ThemisJob job = new ThemisJob();
        job.setTitle("Begehung");
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        job.setStatus(ThemisJob.Status.done);
        // updateJobInfo writes the done copy, but the open copy stays, so the loop below deletes
        // it to leave the share as a finished job leaves it.
        server.updateJobInfo(project, ThemisCloudServer.FOLDER_DONE_JOBS, job);
        File open = new File(share, "projects/" + uuid + "/" + ThemisCloudServer.FOLDER_OPEN_JOBS);
        for (File f : open.listFiles()) {
            assertTrue(f.delete());
        }
        // A fresh panel is built, so the count reflects the share as it now is.
        assertEquals(1, statusPanelDoneJobs());
    }

    /** A job on the share as the mobile app leaves it when finished: its inspection with the observation, in the done folder. */
    private ThemisJob doneJob(ThemisCloudServer server, String title, CmsEvent event, long obsId) throws Exception {
        // Uploads an open job first, which creates its .job file in the open folder.
        ThemisJob job = new ThemisJob();
        job.setTitle(title);
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        File folder = new File(share, "projects/" + project.getProjectElement().getUUIDasString());
        // Packs the event and the single observation obsId into a .themis file named after the job
        // UUID, as the finished job's data.
        File data = new ThemisFile().setAsContentOnly().setWithProject().setWithKeytables().setEvent(event)
                .addContent(obsId).saveToTempFile(job.getUuid() + ".themis");
        // REPLACE_EXISTING overwrites a data file that may already exist under that name in the
        // data folder.
        Files.copy(data.toPath(), new File(folder, ThemisCloudServer.FOLDER_DATA + "/" + data.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Removing the open .job file, and asserting it existed, completes the move from open to
        // done.
        assertTrue(new File(folder, ThemisCloudServer.FOLDER_OPEN_JOBS + "/" + job.getUuid() + ".job").delete());
        job.setStatus(ThemisJob.Status.done);
        server.updateJobInfo(project, ThemisCloudServer.FOLDER_DONE_JOBS, job);
        return job;
    }

    @Test
    void doneJobsAreImportedIntoTheProjectAndAJobIsDeleted() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisCloudServer server = ThemisCloudServer.fromCode(codePanel(url()).getCode());
        ThemisApplication.getInstance().getSettings().setThemisServerCode(server.getServerCode());
        project.setThemisServer(server);
        String uuid = project.getProjectElement().getUUIDasString();
        server.uploadProjectInfo(project, false);
        // One event, one location and two observations are created locally, so each done job can
        // carry one observation.
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.setAttributeValue("date", Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone()));
        event.save();
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür 1");
        loc.save();
        CmsObservation[] obs = new CmsObservation[2];
        for (int i = 0; i < 2; i++) {
            obs[i] = project.createObservation(loc);
            obs[i].setAttributeValue("title", "Riss " + i);
            obs[i].save();
        }
        loc.save();
        doneJob(server, "Begehung A", event, obs[0].getId());
        doneJob(server, "Begehung B", event, obs[1].getId());
        // Job C reuses obs[1], so deleting C still leaves B to bring that observation back.
        ThemisJob deleted = doneJob(server, "Begehung C", event, obs[1].getId());
        // the observations come into the project only with the jobs
        for (CmsObservation o : obs) {
            // Removed locally so that finding them after the import proves the import brought them
            // back.
            o.remove();
        }

        ServerStatusPanel[] panel = new ServerStatusPanel[1];
        // The panel sits in a dialog so the test can check the dialog's state after the import.
        javax.swing.JDialog[] dlg = new javax.swing.JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new ServerStatusPanel();
            dlg[0] = new javax.swing.JDialog();
            dlg[0].add(panel[0]);
            // populate() reads the done jobs from the share into lstDoneJobs.
            panel[0].populate(new DefaultProgressHandler());
        });
        JList<?> done = (JList<?>) field("lstDoneJobs").get(panel[0]);
        // All three done jobs are listed.
        assertEquals(3, done.getModel().getSize());
        CompletableFuture<Void> clicked = new CompletableFuture<>();
        // invokeLater rather than invokeAndWait; the future carries completion or a failed
        // assertion back, and get with a 30-second timeout turns a hang into a failure.
        SwingUtilities.invokeLater(() -> {
            try {
                // delete one job, import the other two
                for (int i = 0; i < done.getModel().getSize(); i++) {
                    // Job C is selected by its title, since the list order is not assumed.
                    if ("Begehung C".equals(((ThemisJob) done.getModel().getElementAt(i)).getTitle())) {
                        done.setSelectedIndex(i);
                    }
                }
                // The status field shows the selected job's status text.
                assertEquals("erledigt", ((javax.swing.JTextField) field("fldStatus").get(panel[0])).getText());
                ((JButton) field("btnDeleteJob").get(panel[0])).doClick();
                // After the deletion only A and B remain, so indices 0 and 1 select both for the
                // import.
                done.setSelectionInterval(0, 1);
                ((JButton) field("btnLoadJob").get(panel[0])).doClick();
                clicked.complete(null);
            } catch (Throwable ex) {
                clicked.completeExceptionally(ex);
            }
        });
        clicked.get(30, TimeUnit.SECONDS);
        // The deletion showed this dialog and moved both the .job and the .themis file of C into
        // the deleted-jobs folder.
        assertTrue(dialogs.shown.contains("dialog.server.deletejob-notopen"), dialogs.shown.toString());
        assertEquals(java.util.Set.of(deleted.getUuid() + ".job", deleted.getUuid() + ".themis"), java.util.Set.of(
                new File(share, "projects/" + uuid + "/" + ThemisCloudServer.FOLDER_DELETED_JOBS).list()));
        // The import asks for confirmation with the number of jobs, here two.
        assertTrue(dialogs.shown.contains("Importiere 2 Begehungen vom Server?"), dialogs.shown.toString());
        // The import empties the done folder and puts both jobs in the imported folder.
        assertTrue(server.getDoneJobs(uuid).isEmpty());
        assertEquals(2, new File(share, "projects/" + uuid + "/" + ThemisCloudServer.FOLDER_IMPORTED_JOBS).list().length);
        for (int i = 0; i < 2; i++) {
            // Each observation reloads by UUID with its title, so its content came back with the
            // job.
            assertEquals("Riss " + i, project.loadElement(obs[i].getUUID(), project.getUser()).getAttributeValue("title"));
        }
        // The import also makes the jobs' event the current event.
        assertEquals(event.getId(), project.getSelectionManager().getCurrentEvent().getId());
        assertTrue(!dlg[0].isDisplayable());
    }

    /**
     * Reflection access to a private field of ServerStatusPanel, looked up by name.
     */
    private static Field field(String name) throws Exception {
        Field f = ServerStatusPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Builds a new panel on the event thread each time and returns the size of its done-jobs list.
     */
    private int statusPanelDoneJobs() throws Exception {
        int[] size = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                ServerStatusPanel p = new ServerStatusPanel();
                p.populate(new DefaultProgressHandler());
                Field f = ServerStatusPanel.class.getDeclaredField("lstDoneJobs");
                f.setAccessible(true);
                size[0] = ((JList<?>) f.get(p)).getModel().getSize();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return size[0];
    }

    @Test
    void editedJobGoesBackToTheServer() throws Exception {
        // No scripted dialogs and no stored server code here; the edit panel works only from the
        // job and the project info read from the share.
        ThemisCloudServer server = ThemisCloudServer.fromCode(codePanel(url()).getCode());
        String uuid = project.getProjectElement().getUUIDasString();
        server.uploadProjectInfo(project, false);
        ThemisJob job = new ThemisJob();
        job.setTitle("Begehung");
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        // The one open job as read back from the share, not the local object, so the edit starts
        // from what the server holds.
        ThemisJob onServer = server.getOpenJobs(uuid).get(0);
        ThemisCloudProjectInfo info = server.readProjectInfo(uuid);

        // the edit dialog as ServerStatusPanel opens it, filled in by the user and saved
        startFx();
        // Built on the test thread; initialise() and the field changes run on the FX thread.
        EditJobFxPanel fx = new EditJobFxPanel(onServer, info);
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                fx.initialise();
                Field title = EditJobFxPanel.class.getDeclaredField("fldJobTitle");
                title.setAccessible(true);
                ((TextField) title.get(fx)).setText(" Nachbegehung ");
                Field date = EditJobFxPanel.class.getDeclaredField("fldDate");
                date.setAccessible(true);
                ((DatePicker) date.get(fx)).setValue(LocalDate.of(2027, 3, 1));
                // apply(null) returns whether the input was accepted; the edited job stays in the
                // panel until getJob().
                saved.complete(fx.apply(null));
            } catch (Throwable ex) {
                saved.completeExceptionally(ex);
            }
        });
        assertTrue(saved.get(10, TimeUnit.SECONDS));
        // The panel does not write to the share itself; the test writes the edited job back into
        // the open folder.
        server.updateJobInfo(project, ThemisCloudServer.FOLDER_OPEN_JOBS, fx.getJob());

        ThemisJob back = server.getOpenJobs(uuid).get(0);
        assertEquals("Nachbegehung", back.getTitle());
        assertEquals("*", back.getAccessCode());
        // The date picked in the panel comes back as day.month.year, formatted in the project time
        // zone.
        assertEquals("01.03.2027", back.getDuedateAsString()); // as the job list shows it (project time zone)
    }

    @Test
    void jobCreatedInThePanelReachesTheShareWithTheSelection() throws Exception {
        ThemisCloudServer server = ThemisCloudServer.fromCode(codePanel(url()).getCode());
        String uuid = project.getProjectElement().getUUIDasString();
        server.uploadProjectInfo(project, false);
        CmsLocation loc = project.createLocation(-1L);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", "Riss");
        obs.save();
        CmsObservation other = project.createObservation(loc);
        other.save();
        loc.save();
        // Only obs is selected; other stays out, so the data file can show that just the selection
        // was packed.
        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);
        ThemisCloudProjectInfo info = server.readProjectInfo(uuid);

        // the dialog of CreateJobAction: selection as scope, a title, "Hochladen"
        startFx();
        CompletableFuture<ThemisJob> made = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                CreateJobFxPanel fx = new CreateJobFxPanel(info);
                fx.initialise();
                fx.populate(null);
                Field scope = CreateJobFxPanel.class.getDeclaredField("fldSelection");
                scope.setAccessible(true);
                ((javafx.scene.control.ComboBox<?>) scope.get(fx)).getSelectionModel().select(1);
                Field title = CreateJobFxPanel.class.getDeclaredField("fldJobTitle");
                title.setAccessible(true);
                ((TextField) title.get(fx)).setText(" Begehung Süd ");
                assertTrue(fx.apply(null));
                made.complete(fx.getJob());
            } catch (Throwable ex) {
                made.completeExceptionally(ex);
            }
        });
        ThemisJob job = made.get(10, TimeUnit.SECONDS);
        assertEquals(ThemisJob.Content.Selection, job.getContent());
        // uploadJob writes both the job file and a .themis data file named by the job UUID.
        server.uploadJob(project, job);

        ThemisJob back = server.getOpenJobs(uuid).get(0);
        assertEquals("Begehung Süd", back.getTitle());
        assertEquals("*", back.getAccessCode());
        File data = new File(share, "projects/" + uuid + "/" + ThemisCloudServer.FOLDER_DATA + "/" + back.getUuid() + ".themis");
        // The .themis file is a zip with one entry per element, named
        // observation_<id>_element.xml.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(data)) {
            assertNotNull(zip.getEntry("observation_" + obs.getId() + "_element.xml"));
            assertNull(zip.getEntry("observation_" + other.getId() + "_element.xml"));
        }
    }

    /**
     * Platform.startup may run only once per JVM and throws IllegalStateException on later calls,
     * which is swallowed so each test can call this.
     */
    private static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        // Keeps the FX toolkit alive when its windows close, so later tests in the same JVM can
        // still use it.
        Platform.setImplicitExit(false);
    }

    @Test
    void selectedProjectsAreSetUpOnTheServerAndRemovedAgain() throws Exception {
        ScriptedDialogs.install();
        // p2 is created and then closed, so setup works on two project folders of which neither is
        // left open.
        TestProjects.createProject(tmp, "p2");
        TestProjects.closeProject();
        List<ThemisFolder> selected = List.of(new ThemisFolder(new File(tmp, "p1")), new ThemisFolder(new File(tmp, "p2")));
        startFx();
        CompletableFuture<ConfigureServerFxPanel> made = new CompletableFuture<>();
        // The panel is constructed on the FX thread; later calls on it come from the test thread.
        Platform.runLater(() -> made.complete(new ConfigureServerFxPanel(selected)));
        ConfigureServerFxPanel fx = made.get(10, TimeUnit.SECONDS);
        Field serverCode = ConfigureServerFxPanel.class.getDeclaredField("fldServerCode");
        serverCode.setAccessible(true);
        TextField fld = (TextField) serverCode.get(fx);

        // a wrong code is reported per project, nothing reaches the share
        fld.setText("falsch");
        // setup returns one message per failing project; with a wrong code both fail and the share
        // stays empty.
        assertEquals(2, fx.setup(new DefaultProgressHandler()).size());
        assertEquals(0, share.list().length);

        String code = codePanel(url()).getCode();
        fld.setText(code);
        // An empty list means setup succeeded for both projects, and both then appear on the
        // server.
        assertEquals(new ArrayList<String>(), fx.setup(new DefaultProgressHandler()));
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        assertEquals(2, server.getProjectsOnServer(null).size());

        // delete also returns no messages and removes both projects from the server.
        assertEquals(new ArrayList<String>(), fx.delete(new DefaultProgressHandler()));
        assertTrue(server.getProjectsOnServer(null).isEmpty());
    }

    @Test
    void defaultCodeFromFirstStartIsTakenForANewProject() throws Exception {
        ScriptedDialogs.install();
        String code = codePanel(url()).getCode();
        // The default code in the system settings is saved so the finally block can restore it
        // whatever happens.
        String before = ThemisApplication.getInstance().getSystemSettings().getDefaultThemisServerCode();
        startFx();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // first start: the code is entered as default
                ServerCodeFxPanel first = new ServerCodeFxPanel();
                first.initialise();
                Field f = ServerCodeFxPanel.class.getDeclaredField("fldServerCode");
                f.setAccessible(true);
                ((TextField) f.get(first)).setText(code);
                // apply(null) stores the entered code as the default.
                first.apply(null);
                // create-project wizard: "Standard übernehmen"
                ProjectServerFxPanel p = new ProjectServerFxPanel();
                p.initialise();
                ((Parent) p.getContent()).getChildrenUnmodifiable().stream()
                        .filter(n -> n instanceof Button && "Standard übernehmen".equals(((Button) n).getText()))
                        .forEach(n -> ((Button) n).fire());
                assertEquals(code, p.getServerCode());
                // Applying the wizard sets up the open project p1 on the server, so one project
                // exists there and its folder is on the share.
                done.complete(p.apply(null));
            } catch (Throwable ex) {
                done.completeExceptionally(ex);
            } finally {
                ThemisApplication.getInstance().getSystemSettings().setDefaultThemisServerCode(before);
            }
        });
        assertTrue(done.get(20, TimeUnit.SECONDS));
        assertEquals(1, ThemisCloudServer.fromCode(code).getProjectsOnServer(null).size());
        assertTrue(new File(share, "projects/" + project.getProjectElement().getUUIDasString()).isDirectory());
    }
}
