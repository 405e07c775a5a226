package at.grid.themis.ontology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Project jobs of the welcome window on the ontology level: check out/write back, ZIP, scripts, DB upgrade. */
class ProjectJobsTest {

    @TempDir
    File tmp;

    ThemisApplication app;
    ThemisProject project;
    File folder;

    @BeforeEach
    void create() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p1");
        folder = new File(tmp, "p1");
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void checkOutWriteBackAndDeleteLocalCopy() {
        TestProjects.closeProject();
        ThemisFolder tf = new ThemisFolder(folder);

        assertNull(project.checkoutProject(tf, null));
        assertTrue(tf.hasLocalDatabase());
        assertFalse(tf.getProjectDatabaseFile().isFile());
        assertEquals("error.checkoutproject.already-checkedout", project.checkoutProject(new ThemisFolder(folder), null));

        assertTrue(project.restoreFromLocalToProject(tf, null));
        tf.deleteLock();
        tf.deleteLocal();
        assertTrue(tf.getProjectDatabaseFile().isFile());
        assertFalse(tf.isLocal());
        project.openProject(new ThemisFolder(folder), true, null);
        assertTrue(project.isOpen(), () -> project.getErrorMessage());
    }

    @Test
    void savesClosedProjectAsZipWithDatabase() throws Exception {
        TestProjects.closeProject();
        File dest = new File(tmp, "p1.themis");
        assertTrue(ThemisUtil.exportProjectAsZip(new ThemisFolder(folder), dest, false, null));
        try (ZipFile zip = new ZipFile(new File(tmp, "p1.zip"))) {
            assertTrue(zip.getEntry("p1/db/themis.h2.db") != null);
            assertTrue(zip.getEntry("p1/statistics.properties") != null);
        }
    }

    @Test
    void openAndCloseScriptsRunThroughCommandLineActions() {
        File opened = new File(tmp, "opened.themis");
        File closing = new File(tmp, "closing.themis");
        project.getProjectElement().setAttributeValue("postopen", "export template " + opened.getAbsolutePath());
        project.getProjectElement().setAttributeValue("preclose", "export project " + closing.getAbsolutePath());
        project.getProjectElement().save();
        TestProjects.closeProject();
        assertTrue(closing.isFile());
        project.openProject(new ThemisFolder(folder), true, null);
        assertTrue(opened.isFile());
    }

    @Test
    void openUpgradesOldDatabaseAndRefusesNewerOne() throws Exception {
        project.getDatastorage().setDatabaseApplicationVersion("themisupdate", 60);
        TestProjects.closeProject();
        project.openProject(new ThemisFolder(folder), true, null);
        assertEquals(ThemisProjectUpdater.getLastVersion(), project.getDatastorage().getDatabaseApplicationVersion("themisupdate"));
        TestProjects.closeProject();

        ThemisFolder tf = new ThemisFolder(folder);
        tf.getProperties().setProperty("project.dbversion", Integer.toString(ThemisProjectUpdater.getLastDatabaseVersion() + 1));
        try (FileOutputStream out = new FileOutputStream(new File(folder, "statistics.properties"))) {
            tf.getProperties().store(out, null);
        }
        project.openProject(new ThemisFolder(folder), true, null);
        assertFalse(project.isOpen());
        assertEquals(project.getResourceText("error.project-database-version-mismatch"), project.getErrorMessage());
    }
}
