package at.grid.themis.ontology.report.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Summary report over several projects (Exporter, summary option). */
class PdfSummaryExporterTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void collectingTheOpenTasksLeavesTheUsersFilterAsItWas() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p");
        app.getFilter().setControlFilter();

        new PdfSummaryExporter(new CmsReport()).addOpenTasks(new ArrayList<>());

        assertEquals(List.of(2L), app.getFilter().getObsRealType().getList());
        assertTrue(app.getFilter().isTriggerEnabled());
    }
}
