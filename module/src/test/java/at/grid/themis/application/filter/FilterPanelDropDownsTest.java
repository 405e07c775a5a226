/*
 * Checks the filter panel's status and visibility drop-downs and one date-range clear button
 * against the application's filter. Each test calls openPanel, which opens a fresh project,
 * installs scripted dialogs and builds the filter window. openPanel then lets one round of queued
 * events run, so delayed project actions don't overwrite what the test sets. The private widgets
 * are reached by reflection on FilterPanel and compared with the values the filter reports. A
 * drop-down's index and the filter's integer value must match one to one.
 */
package at.grid.themis.application.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The status and visibility drop-downs of the filter panel: one entry per filter value, chosen by index. */
class FilterPanelDropDownsTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Reflection on FilterPanel.class, not on the runtime class, so the named field must be
     * declared in FilterPanel itself.
     */
    private static Object field(FilterPanel p, String name) throws Exception {
        Field f = FilterPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(p);
    }

    private static JComboBox<?> combo(FilterPanel p, String name) throws Exception {
        return (JComboBox<?>) field(p, name);
    }

    /** The filter window's panel on a new open project, after the delayed project actions have reached it. */
    private FilterPanel openPanel() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p");
        app.setActionProvider(ThemisActionProvider.getInstance());
        ScriptedDialogs.install();
        // Only the panel of the new window is kept; the window itself is not shown or opened.
        FilterPanel panel = new FilterNewTopComponent().panel;
        // delayed project actions (ActionProvider.invokeActionDelayed) reach the panel first
        SwingUtilities.invokeAndWait(() -> { });
        return panel;
    }

    @Test
    void statusDropDownOffersEveryFilterStatusAndSetsTheChosenOne() throws Exception {
        FilterPanel panel = openPanel();
        ThemisApplication app = ThemisApplication.getInstance();
        JComboBox<?> status = combo(panel, "fldStatus");
        // Items are indexed from zero, so STATUS_DONE as the last index means STATUS_DONE + 1
        // entries. The same rule is applied to the visibility box with LOCATION_VISIBILITY_ALL.
        assertEquals(ThemisFilter.STATUS_DONE + 1, status.getItemCount());
        // Runs on the test thread, and the filter is read right after, so the assertion relies on
        // the panel passing the selection to the filter within this call.
        status.setSelectedIndex(ThemisFilter.STATUS_DONE);
        assertEquals("erledigt", status.getSelectedItem());
        assertEquals(ThemisFilter.STATUS_DONE, app.getFilter().getStatus());
        assertEquals(ThemisFilter.LOCATION_VISIBILITY_ALL + 1, combo(panel, "fldLocVisibility").getItemCount());
    }

    @Test
    void clearButtonOfTheFourthLocationDateRangeEmptiesThatRangeOnly() throws Exception {
        FilterPanel panel = openPanel();
        ThemisApplication app = ThemisApplication.getInstance();

        Date from = new GregorianCalendar(2024, 0, 1).getTime();
        Date until = new GregorianCalendar(2024, 11, 31).getTime();
        // All pickers are set and the button is clicked in one event-thread task. Reflection
        // exceptions are wrapped because a Runnable cannot throw checked exceptions, and
        // invokeAndWait rethrows them as InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Ranges 3 and 4 get the same dates, so a clear that emptied every range would
                // fail the checks on range 3 below.
                for (String range : new String[] {"3", "4"}) {
                    ((JXDatePicker) field(panel, "fldLocDate" + range + "From")).setDate(from);
                    ((JXDatePicker) field(panel, "fldLocDate" + range + "Until")).setDate(until);
                }
                ((AbstractButton) field(panel, "btnClearLocDates4")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNull(app.getFilter().getLocDate4().getFromDate());
        assertNull(app.getFilter().getLocDate4().getUntilDate());
        // Range 4 is checked on the filter and range 3 on the panel's pickers. Together they show
        // that the filter lost range 4 and that the panel kept range 3.
        assertNotNull(((JXDatePicker) field(panel, "fldLocDate3From")).getDate());
        assertNotNull(((JXDatePicker) field(panel, "fldLocDate3Until")).getDate());
    }
}
