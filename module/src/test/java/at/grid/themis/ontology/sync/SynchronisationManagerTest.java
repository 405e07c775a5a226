/*
 * Creates a master project and copies its folder as a working copy. It adds an event and a linked
 * info element to the copy and a separate event to the master, so both sides gain a new event
 * independently. A SynchronisationManager built from both open projects and the copy's event id is
 * analysed; it must report no conflicts but some tasks, and is then executed. The test checks that
 * the master gained exactly one event, that events with both titles exist, and that the copy's
 * info still leads to its own event.
 */
package at.grid.themis.ontology.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.DefaultProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Synchronising a working copy with its master project (ProjectTopComponent: analyse, then execute). */
class SynchronisationManagerTest {

    @TempDir
    File tmp;

    /**
     * Kept in a field so that close can shut it down even if an assertion fails; the working copy
     * is the application's current project and is closed through TestProjects.
     */
    ThemisProject master;

    @AfterEach
    void close() {
        TestProjects.closeProject();
        if (master != null && master.isOpen()) {
            // The closing options skip prompts, export and triggers, so teardown cannot block on a
            // dialog.
            master.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        }
    }

    /**
     * Returns the new id so the caller can link other elements to the event; the event date is set
     * to the current time.
     */
    private static long newEvent(ThemisProject p, String title) {
        CmsEvent ev = (CmsEvent) p.createElement("event");
        ev.setAttributeValue("title", title);
        ev.getDateAttribute("date").setDate(new Date());
        ev.save();
        return ev.getId();
    }

    @Test
    void eventsOfWorkingCopyAndMasterAreBothKeptInMaster() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "master");
        TestProjects.closeProject();
        File masterFolder = new File(tmp, "master");
        File workFolder = new File(tmp, "arbeit");
        // Copying the closed master folder gives a working copy with the same content and the same
        // element ids.
        FileUtils.copyDirectory(masterFolder, workFolder);

        app.loadProject(workFolder, false, false, false, null, null);
        ThemisProject work = app.getProject();
        assertTrue(work.isOpen());
        long idEvent = newEvent(work, "Begehung Arbeitskopie");
        CmsElement info = work.createElement("info");
        info.setAttributeValue("title", "Notiz");
        // The info points to the new event by id, and that link has to survive when the event's id
        // changes during synchronisation.
        info.getRelationAttribute("event").set(idEvent);
        info.save();

        // The master is opened as a second, separate project object next to the application's
        // current project.
        master = new ThemisProject(app);
        master.open(masterFolder, null, null, false, false, false, null);
        assertTrue(master.isOpen());
        newEvent(master, "Begehung Master"); // both sides changed: the new events start with the same id
        int eventsBefore = master.getDatastorage().getElementtypeCount("event");

        SynchronisationManager sync = new SynchronisationManager(work, master, idEvent);
        sync.analyse(false);
        assertTrue(sync.getConflictTasks().isEmpty());
        assertTrue(!sync.getSynchronisationTasks().isEmpty());
        sync.execute(new DefaultProgressHandler());

        // Exactly one event is added, the copy's one, while the master's own new event stays.
        assertEquals(eventsBefore + 1, master.getDatastorage().getElementtypeCount("event"));
        List<String> titles = new ArrayList<>();
        for (CmsElementSummary ev : master.getEvents()) {
            titles.add(master.loadElement(ev.getId(), master.getUser()).getAttributeValue("title"));
        }
        assertTrue(titles.containsAll(List.of("Begehung Arbeitskopie", "Begehung Master")), titles.toString());
        // the working copy's new elements moved to ids after the master's and keep their links
        CmsElement info2 = work.loadElement(work.getDatastorage().getElementId("Notiz", "info"), work.getUser());
        // Following the relation from the moved info must still reach the copy's event, which
        // shows the links were rewritten together with the ids.
        assertEquals("Begehung Arbeitskopie", work.loadElement(info2.getRelationAttribute("event").getFirstElementId(), work.getUser()).getAttributeValue("title"));
    }
}
