/*
 * Runs the observation filter against a project of two locations and five observations built in
 * open(); each test sets criteria and compares the set of shown titles. Criteria set one after
 * another combine, and clearAll empties them. shown() resets the search result before reading, so
 * each check sees the latest criteria. Besides the direct setters, the ribbon actions and saved
 * named filters are driven through the same application filter. ScriptedDialogs records the
 * messages the actions show, which the quick-filter test counts.
 */
package at.grid.themis.ontology.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.filter.action.FilterCurrentEventAction;
import at.grid.themis.application.filter.action.FilterCurrentPlanAction;
import at.grid.themis.application.filter.action.FilterDuedateAction;
import at.grid.themis.application.filter.action.FilterMangelAction;
import at.grid.themis.application.filter.action.FilterResetAction;
import at.grid.themis.application.filter.action.FilterTodoAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filter's rules (criteria, combinations, dates), the quick-filter actions and named filters on a real project. */
class ThemisFilterTest {

    /**
     * JUnit gives each test a fresh folder for the data and the project.
     */
    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    ThemisFilter filter;

    /**
     * Hiding done tasks is switched off so the done "Fleck" counts, which is why five observations
     * are visible with no criteria set.
     */
    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        app.getSettings().setDisplayHideDoneTask(0);
        // R1: defect open "Riss Wand" code A1 risk 3 due 2026-01-10; defect done "Fleck"; task open "Prüfen Tür" code B2 risk 8
        CmsLocation r1 = location("Raum 1");
        obs(r1, "Riss Wand", 1, false, "A1", "3", "2026-01-10");
        obs(r1, "Fleck", 1, true, "A2", "5", "2026-03-01");
        obs(r1, "Prüfen Tür", 4, false, "B2", "8", null);
        // R2: check "Feuerlöscher" (no code) risk 1 due 2026-02-01; info "Hinweis"
        CmsLocation r2 = location("Raum 2");
        obs(r2, "Feuerlöscher", 2, false, "", "1", "2026-02-01");
        obs(r2, "Hinweis", 3, false, "C3", null, null);
        // clearAll starts every test from an empty set of criteria, whatever the filter held
        // before.
        filter = app.getFilter();
        filter.clearAll(false, this);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Locations get only a title, without plan or position; the filter tests need nothing more.
     */
    private CmsLocation location(String title) {
        CmsLocation l = project.createLocation(-1L);
        l.setAttributeValue("title", title);
        l.save();
        return l;
    }

    /**
     * Builds and saves one observation. The location's next number, the type key, title, code and
     * done flag are always set. Risk and due date are set only when given, so null leaves them
     * empty for the "~" and due-date checks.
     */
    private CmsObservation obs(CmsLocation l, String title, long type, boolean done, String code, String risk, String due) {
        CmsObservation o = (CmsObservation) project.createElement("observation");
        o.setLocation(l);
        o.setNumber(l.getNextObservationNumber());
        o.getKeyAttribute("type").setValue(type);
        o.setAttributeValue("title", title);
        o.setAttributeValue("code", code);
        if (risk != null) {
            o.setAttributeValue("risk", risk);
        }
        if (due != null) {
            o.setAttributeValue("duedate", due);
        }
        o.getBooleanAttribute("done").setValue(done);
        o.save();
        return o;
    }

    /**
     * Resets the search result first so the list reflects the criteria just set, and collects
     * titles in a TreeSet so comparisons ignore order.
     */
    private Set<String> shown() {
        filter.resetSearchResult();
        Set<String> titles = new TreeSet<>();
        for (DataRecord r : filter.getFilteredObservations()) {
            titles.add(r.getString("observationtitle"));
        }
        return titles;
    }

    /**
     * Set.of throws on duplicate arguments, so each title may be passed once; with no arguments it
     * gives the empty set.
     */
    private static Set<String> set(String... t) {
        return new TreeSet<>(Set.of(t));
    }

    /**
     * Parses yyyy-mm-dd into a java.sql.Date, a Date at local midnight of that day.
     */
    private static Date day(String iso) {
        return java.sql.Date.valueOf(iso);
    }

    @Test
    void eachObservationCriterionNarrowsTheList() {
        assertEquals(5, shown().size());

        // Free text matches regardless of case: "RISS" finds "Riss Wand".
        filter.setObsFreeText("RISS", this);
        assertEquals(set("Riss Wand"), shown());
        filter.clearAll(false, this);

        // "~" selects observations with an empty code; only "Feuerlöscher" was saved with "".
        filter.setObsCode("~", this);
        assertEquals(set("Feuerlöscher"), shown());
        filter.clearAll(false, this);

        filter.setLocationTitle("raum 2", this);
        assertEquals(set("Feuerlöscher", "Hinweis"), shown());
        filter.clearAll(false, this);

        // STATUS_OPEN keeps the open defect and task and drops the open check and the info.
        // STATUS_OPEN_CHECK adds the open check "Feuerlöscher". Setting a status replaces the
        // previous one without clearAll.
        filter.setStatus(ThemisFilter.STATUS_OPEN, this);
        assertEquals(set("Riss Wand", "Prüfen Tür"), shown());
        filter.setStatus(ThemisFilter.STATUS_DONE, this);
        assertEquals(set("Fleck"), shown());
        filter.setStatus(ThemisFilter.STATUS_OPEN_CHECK, this);
        assertEquals(set("Riss Wand", "Prüfen Tür", "Feuerlöscher"), shown());
    }

    @Test
    void riskRangesAndUnreadableRiskValue() {
        // Risk values are 3, 5, 8 and 1, and "Hinweis" has none. ">=5" gives 5 and 8, "2-5" gives
        // 3 and 5 with both ends inclusive, "-3" gives 1 and 3, and "~" gives only the observation
        // without risk. An observation without risk passes none of the ranges.
        filter.setObsRisk(">=5", this);
        assertEquals(set("Fleck", "Prüfen Tür"), shown());
        filter.setObsRisk("2-5", this);
        assertEquals(set("Riss Wand", "Fleck"), shown());
        filter.setObsRisk("-3", this);
        assertEquals(set("Riss Wand", "Feuerlöscher"), shown());
        filter.setObsRisk("~", this);
        assertEquals(set("Hinweis"), shown());
        // an unreadable number adds no condition instead of breaking the SQL
        filter.setObsRisk("5' OR 1=1 --", this);
        assertEquals(5, shown().size());
    }

    @Test
    void criteriaCombineAndDueDateIsInclusive() {
        // Status open and code "b" both apply: only "Prüfen Tür" is open with a code containing b,
        // matched against "B2" regardless of case.
        filter.setStatus(ThemisFilter.STATUS_OPEN, this);
        filter.setObsCode("b", this);
        assertEquals(set("Prüfen Tür"), shown());
        filter.clearAll(false, this);

        // Due dates are 2026-01-10, 2026-03-01 and 2026-02-01. A limit of 2026-02-01 keeps the one
        // due on that very day, and a limit one day earlier drops it. Observations with no due
        // date never pass.
        filter.setDuedate(day("2026-02-01"), this);
        assertEquals(set("Riss Wand", "Feuerlöscher"), shown());
        filter.setDuedate(day("2026-01-31"), this);
        assertEquals(set("Riss Wand"), shown());

        filter.clearAll(false, this);
        // "2" as a location range keeps only the observations of "Raum 2", the second location
        // created.
        filter.setLocRangeAsString("2", this);
        assertEquals(set("Feuerlöscher", "Hinweis"), shown());
    }

    @Test
    void aLocationListThatIsNotRememberedLeavesTheRememberedListAsItWas() {
        // The third argument says whether the list is remembered. The call with the title
        // condition and false finds 1 location, and the next remembered call again finds both, 2.
        assertEquals(2, filter.getFilteredLocations(null, null, true).size());
        assertEquals(1, filter.getFilteredLocations(null, "ele.titel = 'Raum 2'", false).size());
        assertEquals(2, filter.getFilteredLocations(null, null, true).size());
    }

    @Test
    void quickFiltersFromTheRibbonActions() {
        // The defect quick filter keeps open defects: only "Riss Wand", since "Fleck" is done.
        new FilterMangelAction().actionPerformed(null);
        assertEquals(set("Riss Wand"), shown());

        new FilterResetAction().actionPerformed(null);
        assertEquals(5, shown().size());

        // no current event: the to-do and current-event filters warn and leave the list as it is
        new FilterTodoAction().actionPerformed(null);
        new FilterCurrentEventAction().actionPerformed(null);
        assertEquals(2, dialogs.shown.size());
        assertEquals(5, shown().size());

        // due soon: open or to-check observations due up to the appointment date (14 days from now)
        new FilterDuedateAction().actionPerformed(null);
        // "Fleck" is done, and "Prüfen Tür" and "Hinweis" have no due date, which leaves the two
        // open or to-check observations that have one.
        assertEquals(set("Riss Wand", "Feuerlöscher"), shown());
        assertTrue(app.getAppointmentInfoDate().after(new Date()));

        // The project has no plan, so only the flag is checked, not a result list.
        new FilterCurrentPlanAction().actionPerformed(null);
        assertTrue(filter.hasCurrentPlanFilter());
    }

    @Test
    void currentEventFilterShowsWhatWasRecordedInTheEvent() {
        // The event is dated 2026-05-04 and made current before the observation is created.
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung");
        ev.setAttributeValue("date", "2026-05-04");
        ev.save();
        project.setCurrentEvent(ev);
        CmsObservation o = obs(location("Raum 3"), "Neu in Begehung", 1, false, "N1", null, null);
        // The saved history element ties the new observation to the event; the five from open()
        // are not tied to it, so only the new one shows.
        project.getHistoryElement(ev, o).save();

        new FilterCurrentEventAction().actionPerformed(null);
        assertEquals(set("Neu in Begehung"), shown());

        filter.clearAll(false, this);
        // The May range contains the event date 2026-05-04. A from date of June 1 with null as the
        // end matches no event and gives the empty set.
        filter.setEventRange(day("2026-05-01"), day("2026-05-31"), this);
        assertEquals(set("Neu in Begehung"), shown());
        filter.setEventRange(day("2026-06-01"), null, this);
        assertEquals(set(), shown());
    }

    @Test
    void namedFilterIsSavedAndLoadedBack() {
        // Open, a code containing "a" and due by 2026-01-15 leaves "Riss Wand" (A1, due
        // 2026-01-10); "Fleck" is done and due later.
        filter.setStatus(ThemisFilter.STATUS_OPEN, this);
        filter.setObsCode("a", this);
        filter.setDuedate(day("2026-01-15"), this);
        // -1L creates a new named filter element; its id is what loadFilter takes later.
        CmsBasicElement saved = filter.saveFilter(-1L, "Offene A");
        assertNotNull(saved);
        assertTrue(project.getFilters().stream().anyMatch(f -> "Offene A".equals(f.getTitle())));

        filter.clearAll(false, this);
        assertEquals(5, shown().size());
        // Loading restores the criteria themselves: the code "a" and with it the same one-title
        // result.
        filter.loadFilter(saved.getId());
        assertEquals("a", filter.getObsCode());
        assertEquals(set("Riss Wand"), shown());
    }

    @Test
    void locationDateRangeOfANamedFilterIsLoadedBack() {
        // Both dates are parsed in the project's time zone, and after save and load the location
        // date criterion must return exactly these instants.
        Date from = at.grid.util.Util.parseDate("2026-01-10", at.grid.util.Util.DATE_ISO, project.getTimeZone(), null);
        Date until = at.grid.util.Util.parseDate("2026-02-20", at.grid.util.Util.DATE_ISO, project.getTimeZone(), null);
        filter.getLocDate1().setDates(from, until, this);
        CmsBasicElement saved = filter.saveFilter(-1L, "Zeitraum");
        assertNotNull(saved);

        filter.clearAll(false, this);
        filter.loadFilter(saved.getId());
        assertEquals(from, filter.getLocDate1().getFromDate());
        assertEquals(until, filter.getLocDate1().getUntilDate());
    }
}
