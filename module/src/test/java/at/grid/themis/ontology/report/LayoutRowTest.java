package at.grid.themis.ontology.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rows of a report table layout, as the table layout editor changes them. */
class LayoutRowTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void widenedCellTakesInTheTextOfTheCellItAbsorbs() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setRowCol(1, 3);
        LayoutRow row = t.getRow(0);
        row.getCellByIndex(0).setContent("Ort");
        row.getCellByIndex(1).setContent("#!#obs.location-title#!#");

        row.getCellByIndex(0).span();

        assertEquals(2, row.getCells().size());
        assertEquals("Ort\n#!#obs.location-title#!#", row.getCellByIndex(0).getContent());
    }
}
