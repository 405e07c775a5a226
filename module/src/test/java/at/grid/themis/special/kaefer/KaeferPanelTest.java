/*
 * Drives the PDF export button of KaeferPanel from start to finish. A project with a title, one
 * location and one observation is saved first. The button is then clicked on the Swing event
 * thread while choose answers the JavaFX save dialog with a file, and PDFBox reads the written PDF
 * back. ScriptedDialogs records every message shown, so the click made after the project is closed
 * is judged twice: the file must be absent and the count of shown messages must be unchanged. The
 * data folder and the licence client ID are set before the project is created.
 */
package at.grid.themis.special.kaefer;

import static at.grid.themis.special.PanelTestSupport.panel;
import static at.grid.themis.special.PanelTestSupport.choose;
import static at.grid.themis.special.PanelTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Käfer's special panel: the PDF report of the open project (KaeferExporter), from its button and save dialog. */
class KaeferPanelTest {

    @TempDir
    File tmp;

    /**
     * Closes the project even when an assertion fails partway through, so the next test starts
     * with no project open.
     */
    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void pdfReportListsTheProjectsLocationsAndObservations() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(33140);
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

        // Building a JFXPanel on the event thread starts the JavaFX toolkit that the save dialog
        // needs. setImplicitExit(false) keeps the toolkit alive after its last window closes, so a
        // later dialog in the same test can still open.
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        JButton export = (JButton) field(panel(KaeferPanel.class), "btnExportPdf");
        // "PDF-Bericht erstellen", its save dialog answered with the file
        File f = new File(tmp, "kaefer.pdf");
        // choose returns whether the dialog was answered. The click runs inside its callable, so
        // the dialog opened by doClick is the one answered with f.
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(export::doClick);
            return null;
        }, f), "save dialog not answered");

        try (PDDocument d = PDDocument.load(f)) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Projekt: Neubau Halle 3"), text);
            assertTrue(text.contains("Lager Ost") && text.contains("Rost am Stahlträger"), text);
        }
        // the result dialog offering the file
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());

        // once the project is closed the button does nothing: no save dialog, no report
        TestProjects.closeProject();
        File none = new File(tmp, "ohne.pdf");
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(export::doClick);
            return null;
        }, none));
        // The missing file and the message count still at one together show that the click
        // produced neither a report nor a result dialog.
        assertFalse(none.exists());
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }
}
