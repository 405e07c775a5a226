/*
 * Opens the export window through its ribbon action for a project whose current event has a
 * location with one photo observation, then checks each export target. A test picks a target by
 * clicking its button, fills fields by reflection on the event thread and presses save. It then
 * inspects the written .themis archive, the .eml draft in the project's temp folder, or the file
 * that reached a local WebDAV server. openWindow polls for the window from the test thread, and
 * export windows still open are disposed after each test.
 */
package at.grid.themis.application.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ExportZipAction;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.Util;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The "Exportieren" window (ExportZipAction → ExportThemisFilePanel): .themis file to a folder and as e-mail draft. */
class ExportThemisFilePanelTest {

    @TempDir
    File tmp;
    ThemisProject project;
    ScriptedDialogs dialogs;
    File out;

    @BeforeEach
    void open() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();

        // The title of the current event becomes part of the default export file name,
        // "p_Begehung_…".
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung");
        event.setAttributeValue("date", Util.formatDate(new Date(), Util.DATE_READ, app.getTimeZone()));
        event.save();
        project.setCurrentEvent(event);

        File photo = new File(tmp, "foto.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        CmsLocation loc = project.createLocation(0);
        loc.setAttributeValue("title", "Raum 1");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", "Riss");
        // The uploaded photo must reappear in the archive as an entry ending in foto.jpg.
        obs.getUploadAttribute("files").addUpload(photo);
        obs.save();
        loc.save();
        // out does not exist yet when a test sets it as the target folder.
        out = new File(tmp, "export");
    }

    @AfterEach
    void close() throws Exception {
        // Disposes any export window still open, for example after a failed assertion, so the next
        // test's search does not find it.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && ((JDialog) w).getContentPane() instanceof ExportThemisFilePanel) {
                    w.dispose();
                }
            }
        });
        TestProjects.closeProject();
    }

    /** Opens the window as the ribbon action does and returns its panel once shown. */
    private ExportThemisFilePanel openWindow() throws Exception {
        // invokeLater returns at once, so the test thread can keep polling even if actionPerformed
        // does not return until the window closes.
        SwingUtilities.invokeLater(() -> new ExportZipAction().actionPerformed(null));
        // Checks up to 200 times, 50 ms apart (about 10 s), before giving up.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane() instanceof ExportThemisFilePanel) {
                    return (ExportThemisFilePanel) ((JDialog) w).getContentPane();
                }
            }
        }
        throw new AssertionError("export window not shown");
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks fields up on ExportThemisFilePanel itself rather than on the runtime class of the
        // argument.
        Field f = ExportThemisFilePanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void click(ExportThemisFilePanel p, String button) throws Exception {
        AbstractButton b = (AbstractButton) field(p, button);
        // invokeAndWait returns only after the click's listeners have run, so the result of a save
        // can be asserted right after.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    @Test
    @Timeout(60)
    void fileTargetWritesTheCurrentEventAsThemisFileAndRefusesAMissingName() throws Exception {
        ExportThemisFilePanel p = openWindow();
        assertEquals("THEMIS Export", ((JDialog) SwingUtilities.getWindowAncestor(p)).getTitle());
        JTextField name = (JTextField) field(p, "fldExportFile");
        // The default name starts with the project name and the event title.
        assertTrue(name.getText().startsWith("p_Begehung_"), name.getText());
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(p, "fldFolder")).setText(out.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            name.setText("");
        });

        click(p, "btnSave");
        // An empty name is refused with this single message, and the window stays open.
        assertEquals(List.of("Es ist kein Dateiname angegeben."), dialogs.shown);
        assertTrue(p.isShowing());

        SwingUtilities.invokeAndWait(() -> name.setText("begehung"));
        click(p, "btnSave");
        File f = new File(out, "begehung.themis");
        // The file is named after the field plus ".themis"; if it is missing, the recorded
        // messages explain why.
        assertTrue(f.isFile(), dialogs.shown.toString());
        // A successful save closes the window.
        assertTrue(!p.isShowing());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(f)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        assertTrue(names.stream().anyMatch(n -> n.endsWith("foto.jpg")), names.toString());
        // The archive holds the event's single observation.
        assertEquals(1, new ThemisFile().analyseThemisFile(f).getCountObservation());
    }

    @Test
    @Timeout(60)
    void projectTargetWritesTheWholeProjectWithALocationWithoutPlan() throws Exception {
        CmsLocationgroup haus = (CmsLocationgroup) project.createElement("locationgroup");
        haus.setAttributeValue("title", "Haus");
        haus.save();
        CmsLocation planless = project.createLocation(-1L);
        planless.setAttributeValue("title", "Stiege 1");
        planless.getRelationAttribute("locationgroup").set(haus);
        planless.save();
        ExportThemisFilePanel p = openWindow();
        // Switches the target from the current event to the whole project.
        click(p, "btnExportProject");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(p, "fldFolder")).setText(out.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        click(p, "btnSave");

        File[] files = out.listFiles((d, n) -> n.endsWith(".themis"));
        assertTrue(files != null && files.length == 1, dialogs.shown.toString());
        // Both Raum 1 and the planless Stiege 1 are exported.
        assertEquals(2, new ThemisFile().analyseThemisFile(files[0]).getCountLocation());
        try (ZipFile zip = new ZipFile(files[0])) {
            // The planless location is written as its own XML entry keyed by its id, holding its
            // number and the title of its group.
            String xml = new String(zip.getInputStream(zip.getEntry("location_" + planless.getId() + "_element.xml")).readAllBytes(), "UTF-8");
            assertTrue(xml.contains("<number>" + planless.getAttributeValue("number") + "</number>"), xml);
            assertTrue(xml.contains("<title>Haus</title>"), xml);
        }
    }

    @Test
    @Timeout(60)
    void emailTargetWritesAMailDraftWithTheThemisFileAttached() throws Exception {
        ExportThemisFilePanel p = openWindow();
        // No folder is set: the e-mail target writes its draft into the project's temp file
        // location.
        click(p, "btnSendEmail");
        click(p, "btnSave");

        File[] mails = project.getTempfileLocation().listFiles((d, n) -> n.endsWith(".eml"));
        assertNotNull(mails);
        assertEquals(1, mails.length, dialogs.shown.toString());
        try (InputStream in = new FileInputStream(mails[0])) {
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), in);
            assertEquals("THEMIS " + project.getProjectElement().getTitle(), m.getSubject());
            Multipart parts = (Multipart) m.getContent();
            // The message has two parts, and the second is the attached .themis file.
            assertEquals(2, parts.getCount());
            assertTrue(parts.getBodyPart(1).getFileName().startsWith("p_Begehung_"), parts.getBodyPart(1).getFileName());
            assertTrue(parts.getBodyPart(1).getFileName().endsWith(".themis"));
        }
    }

    @Test
    @Timeout(60)
    void cloudTargetUploadsTheThemisFileToTheShareLink() throws Exception {
        // a Nextcloud share link http://host/index.php/s/<token> is uploaded to /public.php/webdav (Tomcat's WebDAV here)
        File share = new File(tmp, "share");
        share.mkdirs();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(tmp, "tomcat").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("/public.php/webdav", share.getAbsolutePath());
        ctx.setResources(new StandardRoot(ctx));
        // With readonly set to false the servlet accepts uploads, and it writes them into the
        // share folder that backs this context.
        Tomcat.addServlet(ctx, "webdav", new WebdavServlet()).addInitParameter("readonly", "false");
        ctx.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
        try {
            // The link uses the server's actual port, and the upload is expected under
            // /public.php/webdav, which this context maps onto share.
            String link = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/index.php/s/Xy12";
            ExportThemisFilePanel p = openWindow();
            click(p, "btnUploadCloud");
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) field(p, "fldFolder")).setText(out.getAbsolutePath());
                    ((JTextField) field(p, "fldExportFile")).setText("begehung");
                    ((JTextField) field(p, "fldCloud1")).setText(link);
                    ((JTextField) field(p, "fldPassword1")).setText("geheim");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            click(p, "btnSave");

            // The uploaded file keeps the name typed into fldExportFile.
            File uploaded = new File(share, "begehung.themis");
            assertTrue(uploaded.isFile(), dialogs.shown.toString());
            assertEquals(1, new ThemisFile().analyseThemisFile(uploaded).getCountObservation());
            // The link is kept in the settings as the export cloud URL.
            assertEquals(link, ThemisApplication.getInstance().getSettings().getExportCloudUrl());
        } finally {
            // Stopped in finally so that a failing test does not leave the server running.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
