/*
 * Checks that LocationListOptionPanel stores the location list columns and sort attribute in the
 * settings and shows them again. The test creates a project, builds the panel on the event thread
 * and checks that every sort choice is a used attribute that is not excluded. It then fills the
 * four text fields, selects the last sort attribute and calls apply. The stored settings are read
 * back, and a second panel must show the same values, which proves that the panel loads from
 * settings and not from its own state.
 */
package at.grid.themis.application.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import java.io.File;
import java.lang.reflect.Field;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Location list column options: titles, contents and sort attribute are stored in the project settings. */
class LocationListOptionPanelTest {

    @AfterEach
    void tearDown() {
        TestProjects.closeProject();
    }

    /**
     * Reads a private field of LocationListOptionPanel by name; the panel widgets are not
     * reachable otherwise.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = LocationListOptionPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void columnsAndSortAreStoredAndShownAgain(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs.install();
        TestProjects.createProject(tmp, "p1");
        // The one-element array lets the event-thread lambda hand the new panel back to the test
        // thread.
        LocationListOptionPanel[] p = new LocationListOptionPanel[1];
        SwingUtilities.invokeAndWait(() -> p[0] = new LocationListOptionPanel());
        JComboBox<?> sort = (JComboBox<?>) field(p[0], "fldSort");
        // More than one choice makes selecting the last item a real change of the sort attribute.
        assertTrue(sort.getItemCount() > 1);
        // Every item offered for sorting must be a used attribute and not on the panel's exclude
        // list.
        for (int i = 0; i < sort.getItemCount(); i++) {
            ThemisAttribute ta = (ThemisAttribute) sort.getItemAt(i);
            assertTrue(ta.isUsed());
            assertFalse(LocationListOptionPanel.getExcludeSortAttributes().contains(ta.getId()), ta.getId());
        }
        // The last item is kept so its id can be compared with the stored setting and the reloaded
        // selection.
        ThemisAttribute last = (ThemisAttribute) sort.getItemAt(sort.getItemCount() - 1);
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) fieldQuiet(p[0], "fldTitleLeft")).setText("Raum");
            ((JTextField) fieldQuiet(p[0], "fldContentLeft")).setText("{title}");
            ((JTextField) fieldQuiet(p[0], "fldTitleRight")).setText("Status");
            ((JTextField) fieldQuiet(p[0], "fldContentRight")).setText("{status}");
            sort.setSelectedItem(last);
            // apply writes the four texts and the sort attribute's id into the application
            // settings.
            p[0].apply();
        });
        assertEquals("Raum", app.getSettings().getLocationListTitleLeft());
        assertEquals("{title}", app.getSettings().getLocationListContentLeft());
        assertEquals("Status", app.getSettings().getLocationListTitleRight());
        assertEquals("{status}", app.getSettings().getLocationListContentRight());
        assertEquals(last.getId(), app.getSettings().getLocationListSortAttribute());

        // A fresh panel has no state from the first one, so matching values must come from the
        // stored settings.
        SwingUtilities.invokeAndWait(() -> p[0] = new LocationListOptionPanel());
        assertEquals("Raum", ((JTextField) field(p[0], "fldTitleLeft")).getText());
        assertEquals("{status}", ((JTextField) field(p[0], "fldContentRight")).getText());
        assertEquals(last.getId(), ((ThemisAttribute) ((JComboBox<?>) field(p[0], "fldSort")).getSelectedItem()).getId());
    }

    /**
     * Wraps the checked reflection exceptions so that field can be called inside an event-thread
     * lambda.
     */
    private static Object fieldQuiet(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
