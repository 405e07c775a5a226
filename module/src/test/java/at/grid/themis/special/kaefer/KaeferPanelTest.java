package at.grid.themis.special.kaefer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Käfer's special panel: the PDF report of the open project (KaeferExporter). */
class KaeferPanelTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void pdfReportListsTheProjectsLocationsAndObservations() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        project.getProjectElement().setAttributeValue("projecttitle", "Neubau Halle 3");
        project.getProjectElement().save();
        CmsLocation loc = project.createLocation(0);
        loc.setAttributeValue("title", "Lager Ost");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("description", "Rost am Stahlträger");
        obs.save();
        loc.save();

        KaeferPanel[] panel = new KaeferPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new KaeferPanel());
        File f = new File(tmp, "kaefer.pdf");
        panel[0].exportPdf(f);

        try (PDDocument d = PDDocument.load(f)) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Projekt: Neubau Halle 3"), text);
            assertTrue(text.contains("Lager Ost") && text.contains("Rost am Stahlträger"), text);
        }
        // the result dialog offering the file
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }
}
