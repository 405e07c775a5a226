/*
 * Runs the create and print QR-code jobs on a fresh project with a full licence and scripted
 * dialogs. Each test builds its locations, selects them through the selection manager, opens the
 * job's panel, and then checks the saved barcode attributes. It also checks the texts the dialogs
 * recorded. The project is closed after every test, so each one starts from an empty project in
 * its own temp folder.
 */
package at.grid.themis.application.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QR codes for the selected locations: new unique codes, existing ones kept unless replaced; label sheet only for locations with codes. */
class BarcodeJobsTest {

    @TempDir
    File tmp;
    ThemisProject project;
    ScriptedDialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        // The data folder and licence are set before the project is created, and the dialogs are
        // swapped last, over the new project's application.
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    CmsLocation location(String title, String code) {
        // Creates the location with the argument -1L, saves it with the given title and barcode,
        // and returns it.
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", title);
        loc.setAttributeValue("barcode", code);
        loc.save();
        return loc;
    }

    String code(CmsLocation loc) {
        // Reloads the element from the project instead of reading loc, so the check sees what the
        // job actually saved.
        return project.loadElement(loc.getId(), project.getUser()).getAttributeValue("barcode");
    }

    @Test
    void selectedLocationsWithoutCodeGetNewUniqueCodes() {
        CmsLocation a = location("Tür", "");
        CmsLocation b = location("Fenster", "");
        CmsLocation c = location("Löscher", "ALT1");
        // The panels act on the current selection, so all three locations are selected first.
        project.getSelectionManager().setSelectedLocations(List.of(a.getId(), b.getId(), c.getId()), false, null);

        // Answers the create panel's option dialog with its first choice.
        dialogs.option = 0;
        new CreateBarcodePanel().showDialog();
        assertEquals(10, code(a).length());
        assertNotEquals(code(a), code(b));
        // A location that already has a code keeps it, because the panel was not told to replace
        // codes.
        assertEquals("ALT1", code(c));
        // Only a and b got codes, hence 2; the last recorded text is the job's summary.
        assertEquals("2 QR-Codes wurden erstellt.", dialogs.shown.get(dialogs.shown.size() - 1));
    }

    @Test
    void printingIsOfferedOnlyForSelectedLocationsWithCodes() {
        CmsLocation a = location("Tür", "");
        project.getSelectionManager().setSelectedLocations(List.of(a.getId()), false, null);
        new PrintBarcodePanel().showDialog();
        // With only code-less locations selected, the job stops after this one message and shows
        // no settings dialog.
        assertEquals(List.of("Die gewählten Gegenstände haben keinen QR-Code."), dialogs.shown);

        CmsLocation b = location("Fenster", "QR0000001");
        project.getSelectionManager().setSelectedLocations(List.of(a.getId(), b.getId()), false, null);
        dialogs.option = 1; // the label settings are cancelled: no file is asked for
        new PrintBarcodePanel().showDialog();
        // Entry 0 is the earlier "no QR code" message; entry 1 is the title of the label settings
        // panel, recorded by showDialog.
        assertEquals("user-action.loc.print-barcode", dialogs.shown.get(1));
        // Nothing is recorded after the settings are cancelled, which proves no file dialog
        // followed.
        assertEquals(2, dialogs.shown.size());
    }
}
