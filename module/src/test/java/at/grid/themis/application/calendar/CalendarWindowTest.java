/*
 * Builds observations with and without a due date and then fills CalendarTopComponent as if a
 * project had just opened. The test reads its private table by reflection. A checks row carries
 * year and month in columns 0 and 1 and its count in column 2. The row without a due date shows
 * "-" and its count in column 3.
 */
package at.grid.themis.application.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calendar of due checks: one row per month with due checks, open defects without due date under "-". */
class CalendarWindowTest {

    @TempDir
    File tmp;
    ThemisProject project;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Each observation gets its own new location titled "Tür"; the location is saved once before
     * the observation is created and again after.
     */
    void observation(long type, GregorianCalendar due) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.getKeyAttribute("type").setValue(type);
        obs.setAttributeValue("title", "Prüfung");
        // With no due date the date attribute is left unset; that observation becomes the "-" row.
        if (due != null) {
            obs.getDateAttribute("duedate").setDate(due.getTime());
        }
        obs.save();
        loc.save();
    }

    @Test
    void dueChecksAreCountedPerMonth() throws Exception {
        // Using next year keeps 10 March ahead of today whenever the test runs.
        int year = new GregorianCalendar().get(Calendar.YEAR) + 1;
        observation(2, new GregorianCalendar(year, Calendar.MARCH, 10));
        observation(1, null);

        CalendarTopComponent cal = new CalendarTopComponent();
        // The component registers as an action listener; removing it keeps later project actions
        // in other tests from reaching it.
        ScriptedDialogs.unregister(cal);
        // Delivers the action directly, so the table is filled on this thread before it is read.
        cal.onAction(ThemisAction.PROJECT_OPENED);
        Field f = CalendarTopComponent.class.getDeclaredField("table");
        f.setAccessible(true);
        JTable table = (JTable) f.get(cal);
        assertEquals(2, table.getRowCount());
        // The "-" row comes first, before the dated month.
        assertEquals("-", table.getValueAt(0, 0));
        assertEquals("1", table.getValueAt(0, 3));
        assertEquals(Integer.toString(year), table.getValueAt(1, 0));
        // Month names are German, so March shows as "März".
        assertEquals("März", table.getValueAt(1, 1));
        assertEquals("1", table.getValueAt(1, 2));
    }
}
