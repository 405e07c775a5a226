/*
 * Creates one project and closes it, then writes a project list CSV with directory, project file,
 * title and customer columns. ProjectImportTarget reads it with automatic column mapping. Both
 * rows count as imported: one names a new project, the other the existing one. Each project is
 * then reopened from its folder to check its customer attribute.
 */
package at.grid.themis.application.io.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.importer.ThemisReaderCsv;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creating projects from a project list file (welcome window, ImportWizard2 with ProjectImportTarget). */
class ProjectImportTargetTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void listRowsBecomeNewProjectsAndUpdateExistingOnes() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        // Closed before the import, so the import runs with no project open and must open the
        // existing one itself.
        TestProjects.createProject(tmp, "alt");
        TestProjects.closeProject();
        File csv = new File(tmp, "liste.csv");
        String dir = tmp.getAbsolutePath();
        Files.write(csv.toPath(), ("Verzeichnis;Projekt-Datei;Projekttitel;Auftraggeber\n"
                + dir + ";neu;Neubau;Stadt\n"
                + dir + ";alt;Altbau;Land\n").getBytes(StandardCharsets.UTF_8));
        ThemisReaderCsv reader = new ThemisReaderCsv();
        reader.readFile(csv);
        ProjectImportTarget target = new ProjectImportTarget();
        target.setReader(reader);
        target.autoMap();

        // Both rows count: the new project created and the existing one updated.
        assertEquals(2, target.runImport(null));

        ThemisProject project = app.getProject();
        for (String[] row : new String[][] {{"neu", "Stadt"}, {"alt", "Land"}}) {
            // Each project is opened from the folder named by its project-file column under the
            // directory column, and is closed again before the next one opens.
            project.openProject(new ThemisFolder(new File(tmp, row[0])), true, null);
            assertTrue(project.isOpen(), row[0]);
            assertEquals(row[1], project.getProjectElement().getAttributeValue("customer"));
            TestProjects.closeProject();
        }
    }
}
