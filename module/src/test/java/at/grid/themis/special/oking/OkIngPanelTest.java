/*
 * Tests the panel's PDF acceptance report and its contents-only export on a project with two
 * locations, only one of which has boolean1 set. open builds the project and a report table layout
 * named ok-inb_bauabnahme whose header row says "Ort" and whose second row holds the
 * location-title placeholder. It then starts JavaFX and builds the panel. The report test answers
 * the save dialog through choose and reads the PDF with PDFBox. The last test renames the layout
 * in the panel and catches the resulting modal error box while the export runs on another thread.
 */
package at.grid.themis.special.oking;

import static at.grid.themis.special.PanelTestSupport.panel;
import static at.grid.themis.special.PanelTestSupport.choose;
import static at.grid.themis.special.PanelTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.report.ReportTableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OK-ING's special panel: the acceptance report of the locations with flag 1 (OkIngPdfReport). */
class OkIngPanelTest {

    @TempDir
    File tmp;
    ThemisProject project;
    ScriptedDialogs dialogs;
    /**
     * The location with boolean1 set, which the report is expected to give its own section.
     */
    CmsLocation flagged;
    /**
     * The location with boolean1 cleared, which must get no section and no start page.
     */
    CmsLocation other;
    OkIngPanel panel;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(78842);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        flagged = location("Treppenhaus A", true);
        other = location("Keller", false);
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setName("ok-inb_bauabnahme");
        // Two rows and one column; one header row makes row 0 the header and row 1 the row
        // repeated per location.
        t.setRowCol(2, 1);
        t.setHeaderRowCount(1);
        t.getRow(0).getCellByIndex(0).setContent("Ort");
        t.getRow(1).getCellByIndex(0).setContent("#!#obs.location-title#!#");
        t.save();

        SwingUtilities.invokeAndWait(JFXPanel::new);
        // Keeps the JavaFX runtime alive after its last window closes, so later FX work in the
        // same JVM still runs.
        Platform.setImplicitExit(false);
        panel = panel(OkIngPanel.class);
    }

    /**
     * Creates a location from the "Raum" template with boolean1 set to flag and gives it one
     * observation. The location is saved again after the observation is created.
     */
    private CmsLocation location(String title, boolean flag) {
        CmsLocation loc = project.createLocation(project.getDatastorage().getElementId("Raum", "locationtemplate"));
        loc.setAttributeValue("title", title);
        loc.getBooleanAttribute("boolean1").setValue(flag);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("description", "Geländer fehlt");
        obs.save();
        loc.save();
        return loc;
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void reportHasContentsAndASectionPageForTheFlaggedLocation() throws Exception {
        // "Bauabnahme-Bericht erstellen", its save dialog answered with the file
        File f = new File(tmp, "abnahme.pdf");
        assertTrue(choose(() -> {
            click(panel, "btnCreateReport");
            return null;
        }, f), "save dialog not answered");

        try (PDDocument d = PDDocument.load(f)) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Inhalt") && text.contains("Ort"), text);
            // title and contents, then the flagged location's section page and a blank page
            assertEquals(4, d.getNumberOfPages());
            PDFTextStripper section = new PDFTextStripper();
            // Page numbers count from 1, so text is extracted from page 3 on. The title must
            // therefore appear on the section page, not only in the contents.
            section.setStartPage(3);
            assertTrue(section.getText(d).contains("Treppenhaus A"), text);
        }
        // the section's start page is kept at the location; the other one gets none
        flagged.reload();
        other.reload();
        assertEquals("3", flagged.getAttributeValue("text4"));
        // The default "" also covers a text4 attribute that was never set.
        assertEquals("", other.getAttributeValue("text4", ""));
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }

    @Test
    void contentsAloneGoIntoTheProjectsTemporaryFolder() throws Exception {
        // Writes content.pdf into the project's temporary folder without any save dialog.
        click(panel, "btnCreateContent");

        try (PDDocument d = PDDocument.load(new File(project.getTempfileLocation(), "content.pdf"))) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Inhalt") && text.contains("Treppenhaus A"), text);
        }
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }

    /**
     * Searches the component tree depth first and returns the first JOptionPane found, or null.
     */
    static JOptionPane optionPane(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) return (JOptionPane) child;
            if (child instanceof Container) {
                JOptionPane p = optionPane((Container) child);
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    void aMissingTableLayoutIsReportedAndNothingIsWritten() throws Exception {
        // The layout field is private, so it is reached by reflection and made accessible.
        java.lang.reflect.Field f = OkIngPanel.class.getDeclaredField("fldLayout");
        f.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) f.get(panel)).setText("bauabnahme-alt");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // the message box is modal: run the job aside, read the message, then press its OK
        Thread job = new Thread(panel::exportContent);
        job.start();
        String message = null;
        // Polls every 50 ms for up to 200 rounds, about 10 seconds. Setting OK on the option pane
        // and disposing its window releases the blocked job.
        for (int i = 0; i < 200 && message == null; i++) {
            Thread.sleep(50);
            // A one-element array lets the Swing-thread lambda hand the message out, since locals
            // it captures must be effectively final.
            String[] m = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane p = w.isShowing() && w instanceof JDialog ? optionPane((JDialog) w) : null;
                    if (p != null) {
                        m[0] = String.valueOf(p.getMessage());
                        p.setValue(JOptionPane.OK_OPTION);
                        w.dispose();
                    }
                }
            });
            message = m[0];
        }
        job.join(30000);
        assertEquals("Es ist kein Tabellenlayout mit dem Namen 'bauabnahme-alt' verfügbar", message);
        assertTrue(!new File(project.getTempfileLocation(), "content.pdf").exists());
        // The error arrived through a JOptionPane, not through the scripted dialogs, so
        // dialogs.shown stays empty.
        assertEquals(0, dialogs.shown.size(), dialogs.shown.toString());
    }
}
