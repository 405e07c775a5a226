/*
 * Tests the yearly control-table PDF. The project gets one event, made current, and a location
 * with one control observation that repeats monthly. The test fills the panel's year and
 * first-column fields, clicks "Tabelle erstellen" with its save dialog answered and reads the PDF
 * back with PDFBox. After the project is closed, the same button must do nothing.
 */
package at.grid.themis.special.securitas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** SECURITAS client: the yearly control table (PdfControlTableExporter) with the values of the panel, read back with PDFBox. */
class SecuritasPanelTest extends PanelTestSupport {

    @Test
    void controlTableMarksTheMonthsOfTheYearsEvents() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(73113);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Kontrolle März");
        // Calendar months count from 0, so index 2 is March, the only month expected to carry an
        // X.
        event.getDateAttribute("date").setDate(new GregorianCalendar(2025, 2, 10).getTime());
        event.save();
        project.setCurrentEvent(event);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Brandschutztür");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("description", "Schließer prüfen");
        obs.getKeyAttribute("type").setValue(2); // Kontrolle
        // With a repeat count of 1, this key makes the row show the interval "1 M".
        obs.getKeyAttribute("repeat").setValue(3); // Monate
        obs.setAttributeValue("repeatcount", "1");
        obs.save();
        loc.save();
        // Clearing here keeps the setup's message out of the count checked after the export.
        dialogs.shown.clear(); // the question about working in a past event

        SecuritasPanel panel = panel(SecuritasPanel.class);
        assertNotNull(panel);
        // The fields are set on the Swing thread. Reflection errors are wrapped because a Runnable
        // cannot throw checked exceptions.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(panel, "fldYear")).setText("2025");
                ((JTextField) field(panel, "fldCol1")).setText("g.titel");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        // "Tabelle erstellen", its save dialog answered with the file
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        JButton create = (JButton) field(panel, "btnCreateTable");
        File f = new File(tmp, "kontrolle.pdf");
        // choose runs the click and answers the save dialog with f; the assertion fails when no
        // dialog was answered.
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(create::doClick);
            return null;
        }, f), "save dialog not answered");
        try (PDDocument d = PDDocument.load(f)) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Thema") && text.contains("Intervall"), text);
            // the group heading, then the row: location title, interval "1 M(onat)", an X only under March
            assertTrue(text.contains("] Brandschutztür"), text);
            assertTrue(text.contains("Brandschutztür 1 M X"), text);
        }
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString()); // the result dialog offering the file

        // "Tabelle erstellen" while no project is open does nothing (no save dialog, no message)
        TestProjects.closeProject();
        dialogs.shown.clear();
        // The click happens on the Swing thread, so the panel has finished handling it before
        // dialogs.shown is checked.
        SwingUtilities.invokeAndWait(create::doClick);
        assertEquals(List.of(), dialogs.shown);
    }
}
