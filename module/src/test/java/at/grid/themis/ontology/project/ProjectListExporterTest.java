/*
 * Builds two projects with a customer each, files them in a named project list of the system
 * settings and exports that list to an XLSX sheet that is read back. The list operations are
 * checked along the way: a rename to a name already in use is refused, and three adds and one
 * removal leave two entries. The sheet has a header row and one row per project, with the project
 * file in column 1 and the customer in column 6.
 */
package at.grid.themis.ontology.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;

import java.io.File;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Project lists of the welcome window (create, rename, add, remove) and their export to XLSX. */
class ProjectListExporterTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void listOfTwoProjectsIsExportedAsOneRowEach() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        // Each project is open after creation, gets its customer saved and is closed again, so
        // none is open when the list is exported.
        for (String name : new String[] {"p1", "p2"}) {
            TestProjects.createProject(tmp, name).getProjectElement().setAttributeValue("customer", "Kunde " + name);
            app.getProject().getProjectElement().save();
            TestProjects.closeProject();
        }
        ThemisSettings settings = app.getSystemSettings();
        settings.addProjectList("Schulen");
        settings.addProjectList("Bestand");
        // Renaming to a name already in use returns false; renaming to a new name returns true.
        assertFalse(settings.renameProjectList("Bestand", "Schulen"));
        assertTrue(settings.renameProjectList("Bestand", "Archiv"));
        // Adds p1, p2 and p2 again, then removes p2 once; two entries remain, and the export below
        // still shows p2.
        settings.addProjectToList("Schulen", new ThemisFolder(new File(tmp, "p1")));
        settings.addProjectToList("Schulen", new ThemisFolder(new File(tmp, "p2")));
        settings.addProjectToList("Schulen", new ThemisFolder(new File(tmp, "p2")));
        settings.removeProjectFromList("Schulen", new ThemisFolder(new File(tmp, "p2")));
        assertEquals(2, settings.getProjectsForList("Schulen").size());

        // The out folder is not created beforehand, so the export has to make it.
        File xlsx = new File(tmp, "out/liste.xlsx");
        new ProjectListExporter(settings.getProjectsForList("Schulen")).export(xlsx, new DefaultProgressHandler());

        // The export reads each listed project's data, the customer included, without leaving a
        // project open.
        assertFalse(app.getProject().isOpen());
        try (Workbook wb = WorkbookFactory.create(xlsx)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            // One header row plus one row per listed project.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            Row head = sheet.getRow(0);
            assertEquals("Projekt-Datei", fmt.formatCellValue(head.getCell(1)));
            assertEquals("Auftraggeber", fmt.formatCellValue(head.getCell(6)));
            assertEquals("p1", fmt.formatCellValue(sheet.getRow(1).getCell(1)));
            assertEquals("Kunde p2", fmt.formatCellValue(sheet.getRow(2).getCell(6)));
        }
    }
}
