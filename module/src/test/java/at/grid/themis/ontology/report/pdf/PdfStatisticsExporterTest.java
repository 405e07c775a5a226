/*
 * Builds two projects in the temporary data folder, each saved with its own project title. It
 * closes them and reopens them as plain folders so that their stored statistics can be read, and
 * sums their location counts into the map the exporter receives. The exported PDF is then read
 * back as plain text. The test checks that both titles appear and that the localized location
 * label is followed by a tab and the summed count.
 */
package at.grid.themis.ontology.report.pdf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Statistics PDF of selected projects, as the statistics panel of the welcome window exports it. */
class PdfStatisticsExporterTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void pdfOfTwoProjectsNamesBothAndShowsSummedCounts() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        List<ThemisFolder> projects = new ArrayList<>();
        HashMap<String, Object> stats = new HashMap<>();
        int locations = 0;
        for (String name : new String[] {"p1", "p2"}) {
            TestProjects.createProject(tmp, name).getProjectElement().setAttributeValue("projecttitle", "Schule " + name);
            // The title reaches the disk, and so the folder's statistics and the export, only once
            // the project element is saved before the project is closed.
            app.getProject().getProjectElement().save();
            TestProjects.closeProject();
            ThemisFolder tf = new ThemisFolder(new File(tmp, name));
            projects.add(tf);
            // Counts come back as string properties, so each one is parsed and added to the
            // running sum; parseInt throws if the key is missing.
            locations += Integer.parseInt(tf.getStatistics().getProperty("count.locations"));
        }
        stats.put("count.locations", locations);

        File pdf = new File(tmp, "statistik.pdf");
        PdfStatisticsExporter exporter = new PdfStatisticsExporter();
        exporter.setYears(new ArrayList<>());
        exporter.setStatistics(stats, projects);
        exporter.exportToPdf(pdf, new CmsReport(), app.getProject().getUser());

        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Schule p1") && text.contains("Schule p2"), text);
            // The expected text is the localized label, a tab, then the sum, so this check depends
            // on how the stripper renders the gap between label and value.
            assertTrue(text.contains(app.getProject().getResourceText("projectstat.count.locations") + "\t" + locations), text);
        }
    }
}
