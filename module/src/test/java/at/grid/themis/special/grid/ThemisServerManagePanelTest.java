package at.grid.themis.special.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.util.CryptoUtilites;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Manage server projects (list by code, details, create a local project from one, delete) against a WebDAV share on loopback. */
class ThemisServerManagePanelTest {

    @TempDir
    File tmp;

    Tomcat tomcat;
    String code;
    /** Share folder whose files the server refuses to hand out, as on a server fault; none when null. */
    String refused;

    @BeforeEach
    void start() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        File share = new File(tmp, "share");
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
        Wrapper dav = Tomcat.addServlet(ctx, "webdav", new WebdavServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                if (refused != null && req.getPathInfo().startsWith(refused)) {
                    resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                } else {
                    super.doGet(req, resp);
                }
            }
        });
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        ctx.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
        // the code as ServerCreateCodePanel makes it for an Apache/WebDAV server
        JSONObject o = new JSONObject();
        o.put("url", "http://localhost:" + tomcat.getConnector().getLocalPort() + "/dav");
        o.put("pwd", "geheim");
        o.put("user", "themis");
        o.put("type", "apache");
        code = CryptoUtilites.encryptAes(o.toString());
    }

    @AfterEach
    void stop() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
            TestProjects.closeProject();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(ThemisServerManagePanel p, String name) throws Exception {
        Field f = ThemisServerManagePanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(p);
    }

    @Test
    void serverProjectIsListedTurnedIntoALocalProjectAndDeleted() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "Schule Nord");
        String uuid = project.getProjectElement().getUUIDasString();
        ThemisCloudServer.fromCode(code).uploadProject(project, null);
        TestProjects.closeProject();

        ThemisServerManagePanel[] panel = new ThemisServerManagePanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ThemisServerManagePanel(code, true));
        ThemisServerManagePanel p = panel[0];
        JList<ThemisCloudProjectInfo> list = field(p, "lstProjects");
        assertEquals(1, list.getModel().getSize());
        ThemisCloudProjectInfo info = list.getModel().getElementAt(0);
        assertEquals(uuid, info.getUuid());
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        assertEquals(info.getTitle(), ((JTextField) field(p, "fldTitel")).getText());

        // "Projekt erstellen" for the selected project, into the folder the user picks
        File local = new File(tmp, "local");
        local.mkdirs();
        Method create = ThemisServerManagePanel.class.getDeclaredMethod("createProject", ThemisCloudProjectInfo.class, File.class, ProgressHandler.class);
        create.setAccessible(true);
        create.invoke(p, info, local, new DefaultProgressHandler());
        File[] made = local.listFiles();
        assertEquals(1, made.length);
        assertTrue(new File(made[0], "temp/project.themis").isFile());
        assertFalse(ThemisApplication.getInstance().getProject().isOpen());

        // delete after confirming
        dialogs.confirm = true;
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(p, "btnDelete")).doClick();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals(0, list.getModel().getSize());
        assertTrue(ThemisCloudServer.fromCode(code).getProjectsOnServer(null).isEmpty());
    }

    @Test
    void serverProjectIsImportedIntoTheOpenProject() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "Schule Nord");
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Heizraum");
        loc.save();
        ThemisCloudServer.fromCode(code).uploadProject(project, null);
        TestProjects.closeProject();
        ThemisProject target = TestProjects.createProject(tmp, "Schule West");
        File folder = target.getProjectFolder();

        // "In Projekt laden" for the selected server project
        ThemisServerManagePanel[] panel = new ThemisServerManagePanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ThemisServerManagePanel(code, true));
        JList<ThemisCloudProjectInfo> list = field(panel[0], "lstProjects");
        JButton load = field(panel[0], "btnDownload1");
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(0);
            load.doClick();
        });
        assertTrue(target.isOpen());
        assertEquals(folder, target.getProjectFolder());
        assertEquals(1, target.getDatastorage().query("select idelement from tdtaEleLocation where titel=?", "Heizraum").getResult().size());
    }

    @Test
    void serverProjectThatCannotBeDownloadedInFullIsNeitherImportedNorMadeAProject() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "Schule Nord");
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Heizraum");
        loc.save();
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        server.uploadProject(project, null);
        ThemisJob job = new ThemisJob();
        job.setTitle("Begehung");
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        // the server lists the inspection data but fails to hand it out
        refused = "/projects/" + project.getProjectElement().getUUIDasString() + "/" + ThemisCloudServer.FOLDER_DATA + "/";
        TestProjects.closeProject();
        ThemisProject target = TestProjects.createProject(tmp, "Schule West");

        // "In Projekt laden": nothing of the incomplete download is imported, and the user is told
        ThemisServerManagePanel[] panel = new ThemisServerManagePanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ThemisServerManagePanel(code, true));
        JList<ThemisCloudProjectInfo> list = field(panel[0], "lstProjects");
        JButton load = field(panel[0], "btnDownload1");
        String told = "Das Projekt " + list.getModel().getElementAt(0).getTitle() + " konnte nicht vollständig vom Server geladen werden.";
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(0);
            load.doClick();
        });
        assertEquals(List.of(told), dialogs.shown);
        assertTrue(target.getDatastorage().query("select idelement from tdtaEleLocation where titel=?", "Heizraum").getResult().isEmpty());

        // "Projekt erstellen": the user is told and the new project is not left open
        TestProjects.closeProject();
        dialogs.shown.clear();
        File local = new File(tmp, "local");
        local.mkdirs();
        Method create = ThemisServerManagePanel.class.getDeclaredMethod("createProject", ThemisCloudProjectInfo.class, File.class, ProgressHandler.class);
        create.setAccessible(true);
        create.invoke(panel[0], list.getModel().getElementAt(0), local, new DefaultProgressHandler());
        assertEquals(List.of(told), dialogs.shown);
        assertFalse(ThemisApplication.getInstance().getProject().isOpen());
    }
}
