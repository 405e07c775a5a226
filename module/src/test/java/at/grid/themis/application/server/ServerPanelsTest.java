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
import at.grid.themis.fx.jobmanager.EditJobFxPanel;
import at.grid.themis.fx.createproject.ProjectServerFxPanel;
import at.grid.themis.fx.firststart.ServerCodeFxPanel;
import at.grid.themis.fx.server.ConfigureServerFxPanel;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.util.DefaultProgressHandler;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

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

/** Server panels against a WebDAV share on loopback: a code made with the code-creation panel (and its QR code), the job list of ServerStatusPanel. */
class ServerPanelsTest {

    @TempDir
    File tmp;

    Tomcat tomcat;
    File share;
    ThemisProject project;

    @BeforeEach
    void start() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p1");
        share = new File(tmp, "share");
        share.mkdirs();
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(tmp, "tomcat").getAbsolutePath());
        tomcat.setHostname("localhost");
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("/dav", share.getAbsolutePath());
        StandardRoot files = new StandardRoot(ctx);
        files.setCachingAllowed(false);
        ctx.setResources(files);
        org.apache.catalina.Wrapper dav = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true"); // folders answer HEAD, as on Nextcloud
        ctx.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (tomcat != null) {
            ThemisApplication.getInstance().getSettings().setThemisServerCode("");
            tomcat.stop();
            tomcat.destroy();
            TestProjects.closeProject();
        }
    }

    private static void set(ServerCreateCodePanel p, String field, String text) throws Exception {
        Field f = ServerCreateCodePanel.class.getDeclaredField(field);
        f.setAccessible(true);
        ((JTextField) f.get(p)).setText(text);
    }

    /** The code-creation panel as the user fills it in for the test share (Apache/IIS type, with user) and closes it. */
    private ServerCreateCodePanel codePanel(String url) throws Exception {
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
                p.apply();
                panel[0] = p;
            } catch (Exception ex) {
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
        ServerCreateCodePanel[] panel = {codePanel(url())};
        String url = url();
        String code = panel[0].getCode();
        assertNotNull(code);
        assertEquals(url, ThemisCloudServer.getServerUrl(code));

        // the QR code shown by ServerCodePanel carries the same code for the mobile app
        BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(BarcodeGenerator.createQRcodeImage(code, 200, 1))));
        assertEquals(code, new QRCodeReader().decode(qr, java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());

        // the server the code describes takes the project's configuration; overwriting keeps one project
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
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
            panel[0].apply();
        });
        assertNull(panel[0].getCode());
    }

    @Test
    void statusPanelListsDoneJobsAndSaysWhenThereAreNone() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisCloudServer server = ThemisCloudServer.fromCode(codePanel(url()).getCode());
        ThemisApplication.getInstance().getSettings().setThemisServerCode(server.getServerCode());
        project.setThemisServer(server);
        String uuid = project.getProjectElement().getUUIDasString();
        server.uploadProjectInfo(project, false);

        // no done job yet: the standalone panel tells so
        assertEquals(0, statusPanelDoneJobs());
        assertTrue(dialogs.shown.contains("dialog.server.no-done-jobs"), dialogs.shown.toString());

        // the mobile app finishes a job: marked done, its file moves from the open to the done folder
        ThemisJob job = new ThemisJob();
        job.setTitle("Begehung");
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        job.setStatus(ThemisJob.Status.done);
        server.updateJobInfo(project, ThemisCloudServer.FOLDER_DONE_JOBS, job);
        File open = new File(share, "projects/" + uuid + "/" + ThemisCloudServer.FOLDER_OPEN_JOBS);
        for (File f : open.listFiles()) {
            assertTrue(f.delete());
        }
        assertEquals(1, statusPanelDoneJobs());
    }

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
        ThemisCloudServer server = ThemisCloudServer.fromCode(codePanel(url()).getCode());
        String uuid = project.getProjectElement().getUUIDasString();
        server.uploadProjectInfo(project, false);
        ThemisJob job = new ThemisJob();
        job.setTitle("Begehung");
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        ThemisJob onServer = server.getOpenJobs(uuid).get(0);
        ThemisCloudProjectInfo info = server.readProjectInfo(uuid);

        // the edit dialog as ServerStatusPanel opens it, filled in by the user and saved
        startFx();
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
                saved.complete(fx.apply(null));
            } catch (Throwable ex) {
                saved.completeExceptionally(ex);
            }
        });
        assertTrue(saved.get(10, TimeUnit.SECONDS));
        server.updateJobInfo(project, ThemisCloudServer.FOLDER_OPEN_JOBS, fx.getJob());

        ThemisJob back = server.getOpenJobs(uuid).get(0);
        assertEquals("Nachbegehung", back.getTitle());
        assertEquals("*", back.getAccessCode());
        assertEquals("01.03.2027", back.getDuedateAsString()); // as the job list shows it (project time zone)
    }

    private static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void selectedProjectsAreSetUpOnTheServerAndRemovedAgain() throws Exception {
        ScriptedDialogs.install();
        TestProjects.createProject(tmp, "p2");
        TestProjects.closeProject();
        List<ThemisFolder> selected = List.of(new ThemisFolder(new File(tmp, "p1")), new ThemisFolder(new File(tmp, "p2")));
        startFx();
        CompletableFuture<ConfigureServerFxPanel> made = new CompletableFuture<>();
        Platform.runLater(() -> made.complete(new ConfigureServerFxPanel(selected)));
        ConfigureServerFxPanel fx = made.get(10, TimeUnit.SECONDS);
        Field serverCode = ConfigureServerFxPanel.class.getDeclaredField("fldServerCode");
        serverCode.setAccessible(true);
        TextField fld = (TextField) serverCode.get(fx);

        // a wrong code is reported per project, nothing reaches the share
        fld.setText("falsch");
        assertEquals(2, fx.setup(new DefaultProgressHandler()).size());
        assertEquals(0, share.list().length);

        String code = codePanel(url()).getCode();
        fld.setText(code);
        assertEquals(new ArrayList<String>(), fx.setup(new DefaultProgressHandler()));
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        assertEquals(2, server.getProjectsOnServer(null).size());

        assertEquals(new ArrayList<String>(), fx.delete(new DefaultProgressHandler()));
        assertTrue(server.getProjectsOnServer(null).isEmpty());
    }

    @Test
    void defaultCodeFromFirstStartIsTakenForANewProject() throws Exception {
        ScriptedDialogs.install();
        String code = codePanel(url()).getCode();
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
                first.apply(null);
                // create-project wizard: "Standard übernehmen"
                ProjectServerFxPanel p = new ProjectServerFxPanel();
                p.initialise();
                ((Parent) p.getContent()).getChildrenUnmodifiable().stream()
                        .filter(n -> n instanceof Button && "Standard übernehmen".equals(((Button) n).getText()))
                        .forEach(n -> ((Button) n).fire());
                assertEquals(code, p.getServerCode());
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
