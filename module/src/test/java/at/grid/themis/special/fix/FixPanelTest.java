/*
 * Tests FixPanel end to end on the project and licence prepared by PanelTestSupport, with dialogs
 * answered by ScriptedDialogs. The first test writes a semicolon-separated file with a header, two
 * full rows and one short line, and answers the panel's file dialog with it. It then reads the
 * file into the panel's location list and imports it into the current event. It checks the log
 * messages, the new location and observation counts, and the stored title, description and linked
 * observation. The second test presses the attribute-setup button and checks the labels and used
 * flags it writes to the application settings.
 */
package at.grid.themis.special.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.special.PanelTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FIX client: the CSV file of door inspections becomes locations with a maintenance observation each. */
class FixPanelTest extends PanelTestSupport {

    @BeforeEach
    void open() throws Exception {
        // Each test gets a full licence with this client id, set before any panel is built in the
        // test.
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(34366);
    }

    /**
     * Builds one 24-column row joined by semicolons, with every column empty except those filled
     * here: the number in column 5, the title in column 9 and the two rooms in columns 15 and 17.
     * The import turns the rooms into the description text checked near the end of the first test.
     */
    static String row(String number, String title) {
        String[] c = new String[24];
        // The fill is needed because new String[24] holds nulls, and String.join would write each
        // of them as the text null.
        java.util.Arrays.fill(c, "");
        c[2] = "T30";
        c[5] = number;
        c[6] = "Datum 01.02.2024 geprüft";
        c[9] = title;
        c[15] = "Flur";
        c[17] = "Büro";
        c[22] = "Max";
        c[23] = "Muster";
        return String.join(";", c);
    }

    @Test
    void csvRowsAreReadAndImportedAsLocationsWithObservation() throws Exception {
        ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        long locations = project.getDatastorage().getElementtypeCount("location");
        long observations = project.getDatastorage().getElementtypeCount("observation");
        File csv = new File(tmp, "tueren.csv");
        // The four lines are a header, two full rows and a two-column line. The short line is
        // reported as entry 3, so the header is not counted as an entry, and 2 items are read.
        Files.writeString(csv.toPath(), "Kopf\n" + row("T-1", "Tür Nord") + "\n" + row("T-2", "Tür Süd") + "\nzu;kurz\n");

        // The event is saved and made current so the project has a current event when the import
        // runs.
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Wartung");
        event.save();
        project.setCurrentEvent(event);

        FixPanel panel = panel(FixPanel.class);
        // "CSV Datei öffnen", its file dialog answered with the file; then "read" as the user clicks it.
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        JButton open = (JButton) field(panel, "jButton1");
        // choose runs the click and answers the dialog that opens with csv; it returns false when
        // no dialog was answered.
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(open::doClick);
            return null;
        }, csv), "file dialog not answered");
        click(panel, "btnReadFile");
        JTextArea log = (JTextArea) field(panel, "fldComments");
        assertTrue(log.getText().contains("Eintrag 3 konnte nicht gelesen werden."), log.getText());
        assertTrue(log.getText().contains("2 Gegenstände wurden erfolgreich eingelesen."), log.getText());

        click(panel, "btnStartImport");
        assertTrue(log.getText().endsWith("Die Daten wurden erfolgreich gespeichert"), log.getText());
        // The counts are compared with those taken before the import, since a new project may
        // already hold locations or observations.
        assertEquals(locations + 2, project.getDatastorage().getElementtypeCount("location"));
        assertEquals(observations + 2, project.getDatastorage().getElementtypeCount("observation"));
        @SuppressWarnings("unchecked")
        CmsLocation first = ((List<CmsLocation>) field(panel, "locations")).get(0);
        // The panel's own list holds the objects it read; the first one is loaded again by id so
        // the assertions check what was stored, not the in-memory object.
        CmsLocation stored = (CmsLocation) project.loadElement(first.getId(), project.getUser());
        assertEquals("Tür Nord", stored.getAttributeValue("title"));
        assertTrue(stored.getAttributeValue("description").contains("von Raum \"Flur\" zu Raum \"Büro\""), stored.getAttributeValue("description"));
        assertEquals("Wartungsinformation", stored.getRelationAttribute("observations").getElements().get(0).getTitle());
    }

    @Test
    void attributeSetupLabelsAndSwitchesTheLocationAndObservationFields() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        TestProjects.createProject(tmp, "p1");
        // jButton2 is the attribute-setup button; its only dialog is the success message recorded
        // by ScriptedDialogs.
        click(panel(FixPanel.class), "jButton2");
        assertEquals(List.of("Einstellungen erfolgreich gesetzt."), dialogs.shown);
        ThemisSettings settings = app.getSettings();
        assertEquals("Position", settings.getLocationAttribute("text1").getLabel());
        assertTrue(settings.getLocationAttribute("text1").isUsed());
        assertEquals("Hersteller", settings.getLocationAttribute("list2").getLabel());
        // The setup also turns fields off: group for locations and measure for observations become
        // unused, while responsible stays in use.
        assertFalse(settings.getLocationAttribute("group").isUsed());
        assertTrue(settings.getObservationAttribute("responsible").isUsed());
        assertFalse(settings.getObservationAttribute("measure").isUsed());
    }
}
