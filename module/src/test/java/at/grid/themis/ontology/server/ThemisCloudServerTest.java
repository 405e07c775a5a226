/*
 * Starts an embedded Tomcat on a free loopback port with two WebDAV contexts backed by temporary
 * folders. One acts as the cloud share that an encrypted server code points to, the other as the
 * public target for support uploads. Each test gets a fresh project, server and code from start,
 * and stop tears them down. The tests drive the cloud server through upload, listing, jobs,
 * download and deletion and check the results directly in the share folder on disk. They also
 * cover public-share uploads, an access-code flag persisted in the project info, and the rejection
 * of an invalid code.
 */
package at.grid.themis.ontology.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.CryptoUtilites;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server share jobs (upload project, create job, list/delete) against a WebDAV server (Tomcat's WebdavServlet) on loopback. */
class ThemisCloudServerTest {

    @TempDir
    File tmp;

    /**
     * Set anew by start for each test; code is the encrypted JSON that fromCode turns into a
     * server pointing at the /dav context.
     */
    Tomcat tomcat;
    File share;
    String code;
    ThemisProject project;

    @BeforeEach
    void start() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p1");
        share = new File(tmp, "share");
        share.mkdirs();
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(tmp, "tomcat").getAbsolutePath());
        tomcat.setHostname("localhost");
        // Port 0 lets the system pick a free port; the real port is read back from the connector
        // only after start, which is why the server code is built afterwards.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        addDav("/dav", share);
        // the public share of a Nextcloud link http://host/index.php/s/<token> is served at /public.php/webdav
        addDav("/public.php/webdav", new File(tmp, "support"));
        tomcat.start();
        // the server code as ServerCreateCodePanel makes it for an Apache/WebDAV server
        JSONObject o = new JSONObject();
        o.put("url", "http://localhost:" + tomcat.getConnector().getLocalPort() + "/dav");
        o.put("pwd", "geheim");
        o.put("user", "themis");
        o.put("type", "apache");
        // The JSON is encrypted with the same utility class the program uses, so that fromCode can
        // decrypt it back into the URL, user, password and type.
        code = CryptoUtilites.encryptAes(o.toString());
    }

    /**
     * Mounts folder as a WebDAV root at path; readonly set to false is what lets the servlet
     * accept writes such as PUT, MKCOL and DELETE from the upload and delete calls.
     */
    private void addDav(String path, File folder) {
        folder.mkdirs();
        Context ctx = tomcat.addContext(path, folder.getAbsolutePath());
        StandardRoot files = new StandardRoot(ctx);
        // Caching is off, so files written by one request, or directly on disk, are visible to the
        // next request at once.
        files.setCachingAllowed(false);
        ctx.setResources(files);
        Wrapper dav = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        ctx.addServletMappingDecoded("/*", "webdav");
    }

    @AfterEach
    void stop() throws Exception {
        // stop followed by destroy releases the connector and its port before the next test starts
        // a new instance.
        tomcat.stop();
        tomcat.destroy();
        TestProjects.closeProject();
    }

    @Test
    void uploadedProjectAndJobAreOnTheShare() throws Exception {
        // a location without a plan, as the location list creates it
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Stiege 1");
        loc.save();
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        assertNotNull(server);
        server.uploadProject(project, null);
        String uuid = project.getProjectElement().getUUIDasString();
        // The upload is checked on disk: the files land under projects/<project uuid> in the
        // folder served at /dav; list() gives null if that folder is missing, which makes this
        // line throw instead of failing the assertion.
        List<String> files = Arrays.asList(new File(share, "projects/" + uuid).list());
        assertTrue(files.containsAll(List.of("plans.themis", "templates.themis", "project.themis")), files.toString());
        ArrayList<ThemisCloudProjectInfo> onServer = server.getProjectsOnServer(null);
        assertEquals(1, onServer.size());
        assertEquals(uuid, onServer.get(0).getUuid());

        ThemisJob job = new ThemisJob();
        job.setTitle("Begehung");
        job.setAccessCode("*");
        job.setStatus(ThemisJob.Status.open);
        server.uploadJob(project, job);
        ArrayList<ThemisJob> open = server.getOpenJobs(uuid);
        assertEquals(1, open.size());
        assertEquals("Begehung", open.get(0).getTitle());
        // The same single entry turns up in the data folder of the download below.
        assertEquals(1, server.getDataCount(uuid));

        // manage server projects: download for a local project
        File download = new File(tmp, "download");
        server.downloadProject(uuid, download, null);
        assertEquals(1, new ThemisFile().analyseThemisFile(new File(download, "project.themis")).getCountLocation());
        // FOLDER_DATA is the subfolder of the download that receives the uploaded job data; its
        // one entry matches the data count checked above.
        assertEquals(1, new File(download, ThemisCloudServer.FOLDER_DATA).list().length);

        server.deleteJob(uuid, open.get(0));
        assertEquals(0, server.getOpenJobsCount(uuid));
        server.deleteProject(uuid);
        // Deleting the project removes it from the listing, so the server ends up empty.
        assertTrue(server.getProjectsOnServer(null).isEmpty());
    }

    @Test
    void projectInfoIsReadForTheRequestedProject() throws Exception {
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        server.uploadProject(project, null);
        String uuid = project.getProjectElement().getUUIDasString();
        TestProjects.closeProject();
        // Two projects are now on the share, so reading by uuid must return the first one and not
        // whichever was uploaded last.
        server.uploadProject(TestProjects.createProject(tmp, "p2"), null);
        assertEquals(uuid, server.readProjectInfo(uuid).getUuid());
    }

    @Test
    void supportFileGoesToPublicShare() throws Exception {
        File log = new File(tmp, "themis.log");
        Files.writeString(log.toPath(), "Protokoll");
        // The share URL has the /index.php/s/<token> form; the upload reaches /public.php/webdav
        // on the same host, which is the second context, so the file ends up in the support
        // folder.
        String shareUrl = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.php/s/Ab12Cd34";
        assertTrue(ThemisUtil.uploadFileToNextcloud(shareUrl, "geheim", log));
        assertEquals("Protokoll", Files.readString(new File(tmp, "support/themis.log").toPath()));
    }

    @Test
    void streamGoesToPublicShareAsZipWithItsContent() throws Exception {
        String shareUrl = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.php/s/Ab12Cd34";
        // The stream variant wraps the bytes in a zip: the file on the share is the zip, and its
        // entry named after the given name carries the original content.
        assertTrue(ThemisUtil.uploadFileToNextcloud(shareUrl, "geheim",
                new ByteArrayInputStream("Protokoll".getBytes(StandardCharsets.UTF_8)), "themis.log"));
        try (ZipFile zip = new ZipFile(new File(tmp, "support/themis.log"))) {
            ZipEntry entry = zip.getEntry("themis.log");
            assertNotNull(entry);
            assertEquals("Protokoll", new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void accessCodeWithoutProjectKeepsThatAfterReload() throws Exception {
        ThemisCloudServer server = ThemisCloudServer.fromCode(code);
        String uuid = project.getProjectElement().getUUIDasString();
        ThemisCloudProjectInfo info = server.uploadProjectInfo(project, false);
        info.addAccessCode(new ThemisCloudProjectInfo.ServerAccess("pruefer", "", false));
        server.updateProjectInfo(info);
        // Reading the info back from the server, rather than using the local object, shows that
        // the false flag survives the round trip through the share.
        assertFalse(server.getProjectInfo(uuid).getAccessCode("pruefer").isIncludeProject());
    }

    @Test
    void wrongServerCodeIsRejectedAndForgotten() {
        // An old code is stored first so the test can see fromCode clear it when decoding fails.
        ThemisApplication.getInstance().getSettings().setThemisServerCode("alt");
        assertNull(ThemisCloudServer.fromCode("kein-gueltiger-code"));
        // The stored setting is reset to the empty string and not left at the old value.
        assertEquals("", ThemisApplication.getInstance().getSettings().getThemisServerCode());
        assertNull(ThemisCloudServer.getServerUrl("kein-gueltiger-code"));
    }
}
