/*
 * Checks the fixture itself. With a full licence, a created project holds the template's content
 * right after creation and again after closing and reopening from disk. With licence level NONE,
 * createProject returns a project that is not open and leaves no folder behind.
 */
package at.grid.themis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Smoke test of the shared fixture: create from the bundled template, close, reopen; no project without licence. */
class TestProjectsTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void createdProjectKeepsTemplateContentAfterReopen() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        // The keytable lookup shows that the template's keytables arrived, and the location
        // template count shows that its elements did; both come from the import in createProject.
        assertTrue(project.getKeytable("priority").getIdByTerm("hoch", "de", true) >= 0);
        assertEquals(1, project.getDatastorage().getElementtypeCount("locationtemplate"));

        TestProjects.closeProject();
        // The old project object stays closed. The reopen goes through app.loadProject on the same
        // folder p1, and the count must still be 1.
        assertFalse(project.isOpen());
        app.loadProject(new File(tmp, "p1"), false, false, false, null, null);
        assertTrue(app.getProject().isOpen());
        assertEquals(1, app.getProject().getDatastorage().getElementtypeCount("locationtemplate"));
    }

    @Test
    void noProjectIsCreatedWithoutLicence() {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.NONE);
        assertFalse(app.createProject(new File(tmp, "p2"), null, false).isOpen());
        assertFalse(new File(tmp, "p2").exists());
    }
}
