package at.grid.themis.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestProjects;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.util.TimeZone;

import org.h2.util.DateTimeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events: automatic event on edit, current event set/clear. */
class EventJobsTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    TimeZone zone = TimeZone.getDefault();

    @BeforeEach
    void open() throws Exception {
        // "today" is the project's time zone (CET), as on the users' machines
        TimeZone.setDefault(TimeZone.getTimeZone("CET"));
        DateTimeUtils.resetCalendar();
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
        TimeZone.setDefault(zone);
        DateTimeUtils.resetCalendar();
    }

    @Test
    void editWithoutEventCreatesTodaysEventOnceAndReusesIt() {
        app.getSettings().setDoAutoGenerateEvent(true);
        assertTrue(project.getCurrentEventId() <= 0);

        assertTrue(THEMIS.checkAndCreateEvent());
        long first = project.getCurrentEventId();
        assertTrue(first > 0);
        assertEquals(1, project.getEventsForToday().size());

        project.setCurrentEvent(null);
        assertTrue(THEMIS.checkAndCreateEvent());
        assertEquals(first, project.getCurrentEventId());
        assertEquals(1, project.getEvents().size());
    }

    @Test
    void currentEventIsSetAndClearedWithLogEntries() {
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung A");
        ev.save();

        ThemisActions.setCurrentEvent(new CmsElementSummary(ev));
        assertEquals(ev.getId(), project.getCurrentEventId());
        ThemisActions.setCurrentEvent(null);
        assertFalse(project.getCurrentEventId() > 0);
        assertEquals(1, project.getDatastorage().executeQuery(
                "SELECT * FROM tdtaEleAction WHERE action='event_setinactive'", true).size());
    }

    @Test
    void switchingTheCurrentEventLogsTheNewEvent() {
        CmsEvent a = (CmsEvent) project.createElement("event");
        a.setAttributeValue("title", "Begehung A");
        a.save();
        CmsEvent b = (CmsEvent) project.createElement("event");
        b.setAttributeValue("title", "Begehung B");
        b.save();

        String sqlA = "SELECT * FROM tdtaEleAction WHERE action='event_setactive' AND elementid=" + a.getId();
        ThemisActions.setCurrentEvent(new CmsElementSummary(a));
        int loggedForA = project.getDatastorage().executeQuery(sqlA, true).size();
        ThemisActions.setCurrentEvent(new CmsElementSummary(b));

        assertEquals(loggedForA, project.getDatastorage().executeQuery(sqlA, true).size());
    }
}
