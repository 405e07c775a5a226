package at.grid.themis.ontology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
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
        app.setThemisDialog(new ThemisDefaultDialog());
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
        // the list the start-up prompt, the welcome list "Ausgecheckte Projekte" and the local projects dialog show
        assertEquals(List.of(folder), project.checkLocalProjects().stream().map(ThemisFolder::getProjectFolder).toList());

        assertTrue(project.restoreFromLocalToProject(tf, null));
        tf.deleteLock();
        tf.deleteLocal();
        assertTrue(tf.getProjectDatabaseFile().isFile());
        assertFalse(tf.isLocal());
        assertTrue(project.checkLocalProjects().isEmpty());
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
    void openAndCloseScriptsRunThroughCommandLineActions() throws Exception {
        File opened = new File(tmp, "opened.themis");
        File closing = new File(tmp, "closing.themis");
        File closed = new File(tmp, "closed.txt");
        File script = new File(tmp, "nachher.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\necho geschlossen > " + closed.getAbsolutePath() + "\n");
        script.setExecutable(true);
        project.getProjectElement().setAttributeValue("postopen", "export template " + opened.getAbsolutePath());
        project.getProjectElement().setAttributeValue("preclose", "export project " + closing.getAbsolutePath());
        project.getProjectElement().setAttributeValue("postclose", "call " + script.getAbsolutePath());
        project.getProjectElement().save();
        TestProjects.closeProject();
        assertTrue(closing.isFile());
        assertTrue(closed.isFile());
        project.openProject(new ThemisFolder(folder), true, null);
        assertTrue(opened.isFile());
    }

    @Test
    void closeScriptInAFolderWithASpaceRuns() throws Exception {
        File dir = new File(tmp, "Skripte Projekt");
        dir.mkdirs();
        File closed = new File(tmp, "closed.txt");
        File script = new File(dir, "nachher.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\necho geschlossen > '" + closed.getAbsolutePath() + "'\n");
        script.setExecutable(true);
        project.getProjectElement().setAttributeValue("postclose", "call \"" + script.getAbsolutePath() + "\"");
        project.getProjectElement().save();
        TestProjects.closeProject();
        assertTrue(closed.isFile());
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

    @Test
    void projectSettingsOfVersion16Or17AreMigratedTo18() {
        ThemisProjectUpdater updater = new ThemisProjectUpdater();
        assertEquals(ThemisProjectUpdater.PROJECT_SETTINGS_VERSION, updater.updateProjectSettings(16));
        assertEquals(ThemisProjectUpdater.PROJECT_SETTINGS_VERSION, updater.updateProjectSettings(17));
        assertEquals(ThemisProjectUpdater.PROJECT_SETTINGS_VERSION, updater.updateProjectSettings(18));
    }

    @Test
    void refusedQuietOpenLeavesActionsActive() {
        TestProjects.closeProject();
        assertTrue(folder.renameTo(new File(tmp, "p1 verschoben")));
        project.openProject(new ThemisFolder(folder), true, null);
        assertFalse(project.isOpen());
        assertTrue(app.getActionProvider().isActive());
    }

    @Test
    void restoreDatabaseFromDumpKeepsEarlierDatabasesAsBackups() throws Exception {
        File dump = new File(tmp, "dump.sql");
        Files.writeString(dump.toPath(), "CREATE TABLE T(A INT);\nINSERT INTO T VALUES(1);\n");
        assertFalse(project.restoreDatabase(dump, folder));
        TestProjects.closeProject();
        assertFalse(project.restoreDatabase(new File(tmp, "fehlt.sql"), folder));
        assertFalse(project.restoreDatabase(dump, tmp));

        assertTrue(project.restoreDatabase(dump, folder));
        assertTrue(project.restoreDatabase(dump, folder));
        assertTrue(new File(folder, "db/themis.h2.db").isFile());
        assertTrue(new File(folder, "db/themis.h2.db_backup").isFile());
        assertTrue(new File(folder, "db/themis.h2.db_backup2").isFile());
    }

    @Test
    void restoredDatabaseOpensAsProject() throws Exception {
        CmsLocation l1 = project.createLocation(-1L);
        l1.setAttributeValue("title", "Stiege 1");
        l1.save();
        File dump = new File(tmp, "sicherung.sql");
        project.getDatastorage().executeQuery("SCRIPT TO '" + dump.getAbsolutePath().replace("'", "''") + "'", false);
        CmsLocation l2 = project.createLocation(-1L);
        l2.setAttributeValue("title", "Stiege 2");
        l2.save();
        TestProjects.closeProject();

        assertTrue(project.restoreDatabase(dump, folder));
        project.openProject(new ThemisFolder(folder), true, null);
        assertTrue(project.isOpen(), () -> project.getErrorMessage());
        assertEquals(1, project.getLocations().size());
    }

    @Test
    void themisFileLoadsAsProjectAndIsWrittenBackOnClose() throws Exception {
        project.getProjectElement().setAttributeValue("customer", "Gemeinde");
        project.getProjectElement().save();
        TestProjects.closeProject();
        File file = new File(tmp, "p1.themis");
        assertTrue(ThemisUtil.exportProjectAsThemisFile(new ThemisFolder(folder), file, true, null));
        long exported = file.lastModified();

        // the new project gets its own UUID, so the user is asked whether to take the file's project data: yes
        app.setThemisDialog(new ThemisDefaultDialog() {
            @Override
            public boolean showConfirmDialog(String message) {
                return true;
            }
        });
        ThemisFileImportSummary result = new ThemisFile().setAsFullProject().loadFromFile(file, true);

        assertNull(result.getError());
        assertTrue(project.isOpen() && project.isThemisFileDirectAccess());
        assertEquals("Gemeinde", project.getProjectElement().getAttributeValue("customer"));
        project.getProjectElement().setAttributeValue("customer", "Land");
        project.getProjectElement().save();
        Thread.sleep(1100);
        assertTrue(project.closeProject(new Closing().withoutAsking(), null));
        assertTrue(file.lastModified() > exported);
        new ThemisFile().setAsFullProject().loadFromFile(file, true);
        assertEquals("Land", project.getProjectElement().getAttributeValue("customer"));
    }
}
