/*
 * Saves an event that has a date and a time of day, then loads it and checks that the attribute
 * text and the title show only the day. It then copies the loaded event with update and checks
 * that the copy keeps the full instant, minutes included.
 */
package at.grid.cms.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.Util;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Date values as reports and titles print them (dd.MM.yyyy), and XML copies that keep the time of day. */
class DateAttributeTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void valueTextIsTheShownDateWhileXmlCopiesKeepTheTime() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        // The instant is parsed in the project's own time zone, so the expected day strings below
        // are that zone's wall-clock day and not the JVM default zone's.
        Date when = Util.parseDate("15.12.2026 14:30", "dd.MM.yyyy HH:mm", project.getTimeZone());
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung");
        event.getDateAttribute("date").setDate(when);
        event.save();

        CmsEvent loaded = (CmsEvent) project.loadElement(event.getId(), project.getUser());
        assertEquals("15.12.2026", loaded.getAttributeValue("date"));
        assertEquals("Begehung (15.12.2026)", loaded.getTitle());

        CmsEvent copy = (CmsEvent) project.createElement("event");
        // update is called with null as its second argument. Date.equals compares milliseconds, so
        // the copy passes only if its date is still 14:30 and not cut down to the day.
        copy.update(loaded, null);
        assertEquals(when, copy.getDateAttribute("date").getDate());
    }
}
