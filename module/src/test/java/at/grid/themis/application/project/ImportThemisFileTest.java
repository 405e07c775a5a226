package at.grid.themis.application.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.util.WebDavFileList;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.DefaultProgressHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importing a .themis file into the open project: from a file (ImportZipAction's panel) and from a WebDAV share on loopback. */
class ImportThemisFileTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    File exported;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        // a first project whose two locations with observations are exported like "Export > .themis (Filter)"
        project = TestProjects.createProject(tmp, "quelle");
        for (String t : new String[]{"Stiege 1", "Stiege 2"}) {
            CmsLocation l = project.createLocation(-1L);
            l.setAttributeValue("title", t);
            l.save();
            CmsObservation o = (CmsObservation) project.createElement("observation");
            o.setLocation(l);
            o.setNumber(1);
            o.setAttributeValue("title", "Geländer locker");
            o.save();
        }
        exported = new File(tmp, "stiegen.themis");
        ThemisFile tf = new ThemisFile().setWithPlans().setWithTemplates();
        tf.addContent(app.getFilter().getFilteredLocationIds());
        tf.addContent(app.getFilter().getFilteredObservationIds());
        assertTrue(tf.saveToFile(exported, true));
        TestProjects.closeProject();
        project = TestProjects.createProject(tmp, "ziel");
        dialogs = ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    void themisFileIsAnalysedAndImportedIntoTheOpenProject() throws Exception {
        ImportThemisFilePanel panel = new ImportThemisFilePanel(exported);
        assertEquals("2", ((JTextField) field(panel, "fldCountLocation")).getText());
        assertEquals("2", ((JTextField) field(panel, "fldCountObservation")).getText());
        JDialog dlg = new JDialog();
        dlg.add(panel);

        ((JButton) field(panel, "btnImport")).doClick();
        app.getFilter().resetSearchResult();
        assertEquals(2, project.getLocations().size());
        assertEquals(2, app.getFilter().getFilteredObservationIds().size());
        assertTrue(!dlg.isDisplayable());
    }

    @Test
    void cancelledExportKeepsTheFileItWasToOverwrite() throws Exception {
        byte[] before = Files.readAllBytes(exported.toPath());
        DefaultProgressHandler cancelled = new DefaultProgressHandler() {
            @Override
            public boolean isCancelled() {
                return true;
            }
        };
        assertFalse(new ThemisFile(cancelled).saveToFile(exported, true));
        assertArrayEquals(before, Files.readAllBytes(exported.toPath()));
    }

    @Test
    void fileRemovedBeforeImportIsReported() throws Exception {
        File copy = new File(tmp, "kopie.themis");
        Files.copy(exported.toPath(), copy.toPath());
        ImportThemisFilePanel panel = new ImportThemisFilePanel(copy);
        new JDialog().add(panel);
        copy.delete();
        ((JButton) field(panel, "btnImport")).doClick();
        assertEquals(1, dialogs.shown.size());
        assertEquals(0, project.getLocations().size());
    }

    @Test
    void malformedEntryIsReportedAndKeepsTheDialogOpen() throws Exception {
        File broken = new File(tmp, "kaputt.themis");
        try (ZipFile in = new ZipFile(exported); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(e.getName().startsWith("location_") ? "<element".getBytes() : in.getInputStream(e).readAllBytes());
            }
        }
        ImportThemisFilePanel panel = new ImportThemisFilePanel(broken);
        JDialog dlg = new JDialog();
        dlg.add(panel);
        dlg.pack();
        ((JButton) field(panel, "btnImport")).doClick();
        assertTrue(dialogs.shown.contains("error.zip.read"));
        assertTrue(dlg.isDisplayable());

        File brokenProject = new File(tmp, "kaputtes-projekt.themis");
        try (ZipFile in = new ZipFile(exported); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(brokenProject))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(e.getName().equals("project.xml") ? "<element".getBytes() : in.getInputStream(e).readAllBytes());
            }
        }
        dialogs.shown.clear();
        new ImportThemisFilePanel(brokenProject);
        assertEquals(List.of("error.zip.read"), dialogs.shown);
    }

    @Test
    void ignoredEventOfTheFileIsNotImported() throws Exception {
        TestProjects.closeProject();
        project = TestProjects.createProject(tmp, "mit-begehung");
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung Mai");
        ev.save();
        File withEvent = new File(tmp, "begehung.themis");
        assertTrue(new ThemisFile().setEvent(ev).saveToFile(withEvent, true));
        TestProjects.closeProject();
        project = TestProjects.createProject(tmp, "ziel2");

        ImportThemisFilePanel panel = new ImportThemisFilePanel(withEvent);
        assertEquals("Ja", ((JTextField) field(panel, "fldWithEvent")).getText());
        ((JCheckBox) field(panel, "chkIgnoreEvent")).setSelected(true);
        new JDialog().add(panel);
        ((JButton) field(panel, "btnImport")).doClick();
        assertTrue(project.getEvents().stream().noneMatch(e -> e.getTitle().startsWith("Begehung Mai")));
    }

    @Test
    void themisFileIsFetchedFromWebDavShare() throws Exception {
        File share = new File(tmp, "share");
        share.mkdirs();
        Files.copy(exported.toPath(), new File(share, "stiegen.themis").toPath());
        Files.writeString(new File(share, "liesmich.txt").toPath(), "kein Import");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(tmp, "tomcat").getAbsolutePath());
        tomcat.setHostname("localhost");
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("/dav", share.getAbsolutePath());
        StandardRoot files = new StandardRoot(ctx);
        files.setCachingAllowed(false);
        ctx.setResources(files);
        Wrapper dav = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
        dav.addInitParameter("listings", "true");
        ctx.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
        try {
            WebDavFileList list = new WebDavFileList("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/dav", null);
            JList<String> names = field(list, "lstFiles");
            assertEquals(1, names.getModel().getSize());
            names.setSelectedIndex(0);
            new JDialog().add(list);
            ((JButton) field(list, "btnOk")).doClick();
            File fetched = list.getTargetfile();
            assertNotNull(fetched);
            assertEquals(exported.length(), fetched.length());

            ImportThemisFilePanel panel = new ImportThemisFilePanel(null);
            panel.setImportFile(fetched, false);
            new JDialog().add(panel);
            ((JButton) field(panel, "btnImport")).doClick();
            assertEquals(2, project.getLocations().size());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
