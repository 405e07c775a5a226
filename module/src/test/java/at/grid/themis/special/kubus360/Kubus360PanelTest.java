/*
 * Covers the CAD CSV export and ImportAnalysisPanel's column-to-attribute mapping. The export test
 * saves one location with two observations and answers the export button's file dialog with a file
 * that already exists, with ScriptedDialogs confirming the overwrite. It splits the written data
 * row to check its fields, then calls exportToCad directly with confirmation refused and checks
 * the file still holds the old title. The mapping test drives the three lists and two buttons of
 * ImportAnalysisPanel on the event thread and reads the lists back through items.
 */
package at.grid.themis.special.kubus360;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** KUBUS360 client: locations with their floor/wall/ceiling findings as CAD CSV; the column-to-attribute mapping panel. */
class Kubus360PanelTest extends PanelTestSupport {

    ScriptedDialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(32030);
        // Installed fresh before each test, so shown messages and the confirm answer do not carry
        // over between tests.
        dialogs = ScriptedDialogs.install();
    }

    @Test
    void locationsAreExportedWithTheirFindingsAndAnExistingFileIsOnlyOverwrittenWhenConfirmed() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "k360");
        project.getProjectElement().setAttributeValue("projectnumber", "Haus A");
        project.getProjectElement().save();
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Büro");
        loc.setAttributeValue("description", "Raum 1.02");
        loc.save();
        CmsObservation boden = project.createObservation(loc);
        boden.setAttributeValue("title", "Boden Parkett");
        boden.setAttributeValue("description", "Kratzer");
        boden.save();
        CmsObservation wand = project.createObservation(loc);
        wand.setAttributeValue("title", "Wand Putz");
        wand.setAttributeValue("description", "Risse");
        wand.save();
        loc.save();

        Kubus360Panel panel = panel(Kubus360Panel.class);
        // "Export to CAD", its (open) file dialog answered with a file that is there, its overwriting confirmed
        File csv = new File(tmp, "cad.csv");
        // The file exists beforehand, so the export has to ask before overwriting. The question is
        // confirmed here and declined later by setting confirm to false.
        Files.writeString(csv.toPath(), "alt");
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        JButton export = (JButton) field(panel, "btnExportToCAD");
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(export::doClick);
            return null;
        }, csv), "file dialog not answered");

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith(",Gebaeude,Geschoss,Bezeichnung,Nutzung,Boden"), lines.get(0));
        // Splitting on the quote-comma-quote separator with limit -1 keeps trailing empty fields,
        // so an empty last column still counts toward the 19. The first and last fields keep their
        // outer quote, and neither of them is compared.
        String[] row = lines.get(1).split("\",\"", -1);
        assertEquals(19, row.length, lines.get(1));
        assertEquals("Haus A", row[1]);
        assertEquals("Raum 1.02", row[3]);
        assertEquals("Büro", row[4]);
        // The floor finding's description lands in column 16 and the wall finding's in column 17.
        assertEquals("Kratzer", row[16]);
        assertEquals("Risse", row[17]);
        // The chosen path is stored on the application as well as written to.
        assertEquals(csv, app.getPathExportKubus360());

        // the same file again, overwriting declined (what follows the file dialog)
        dialogs.confirm = false;
        loc.setAttributeValue("title", "Lager");
        loc.save();
        // Called directly with the same file, skipping the file dialog. Had the file been
        // overwritten, the new title Lager would replace Büro, so finding Büro shows the refusal
        // left the file untouched.
        SwingUtilities.invokeAndWait(() -> panel.exportToCad(csv));
        assertTrue(Files.readString(csv.toPath()).contains("Büro"));
        // The overwrite prompt is looked up in the panel's resource bundle, so the check follows
        // whatever text the bundle holds.
        assertTrue(dialogs.shown.contains(java.util.ResourceBundle.getBundle("at/grid/themis/special/kubus360/Bundle").getString("Kubus360Panel.overwriteFile.text")), dialogs.shown.toString());
    }

    @Test
    void columnsAreMappedToAttributesAndTheMappingIsRemovedAgain() throws Exception {
        ImportAnalysisPanel[] panel = new ImportAnalysisPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Two columns and two attributes. Index 1 selects Fläche, and jButton1 is pressed
                // while no attribute is selected yet.
                panel[0] = new ImportAnalysisPanel(new String[]{"Raum", "Fläche"}, new String[]{"title", "quantity"});
                ((JList<?>) field(panel[0], "lstColumns")).setSelectedIndex(1);
                ((JButton) field(panel[0], "jButton1")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // "add" with no attribute chosen pairs nothing
        assertEquals(Map.of(), panel[0].getMapping());
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JList<?>) field(panel[0], "lstAttributes")).setSelectedIndex(1);
                ((JButton) field(panel[0], "jButton1")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // After pairing, both chosen entries leave their source lists and the pair appears in
        // lstMapping as "column -> attribute".
        assertEquals(Map.of("Fläche", "quantity"), panel[0].getMapping());
        assertEquals(List.of("Raum"), items((JList<?>) field(panel[0], "lstColumns")));
        assertEquals(List.of("title"), items((JList<?>) field(panel[0], "lstAttributes")));
        assertEquals(List.of("Fläche -> quantity"), items((JList<?>) field(panel[0], "lstMapping")));

        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JList<?>) field(panel[0], "lstMapping")).setSelectedIndex(0);
                ((JButton) field(panel[0], "jButton2")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Removing the only pair empties the mapping and puts Fläche back at the end of the column
        // list, after Raum.
        assertEquals(new HashMap<>(), panel[0].getMapping());
        assertEquals(List.of("Raum", "Fläche"), items((JList<?>) field(panel[0], "lstColumns")));
    }

    /**
     * Copies a list model's entries in index order, so whole list contents can be compared with
     * List.of.
     */
    static List<Object> items(JList<?> list) {
        ListModel<?> m = list.getModel();
        List<Object> result = new java.util.ArrayList<>();
        for (int i = 0; i < m.getSize(); i++) {
            result.add(m.getElementAt(i));
        }
        return result;
    }
}
