/*
 * Steps the observation control panel through a project's observations on the Swing event thread.
 * Setup creates an event, detaches the listeners left by earlier tests, and installs the shared
 * ThemisActionProvider as the application's action provider. It restores the previous provider
 * after the test. Each step waits until the actions it fired have been handled. Assertions read
 * the panel's private current observation and the reloaded observations.
 */
package at.grid.themis.application.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checklist / observation control: step through the filtered observations, set done and checked. */
class ObservationEditPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    CmsEvent event;
    ActionProvider provider;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
        event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        // as the installer does at start; windows of earlier tests no longer listen
        for (Object l : ThemisActionProvider.getInstance().getListeners()) {
            ScriptedDialogs.unregister(l);
        }
        ThemisActionProvider.enable();
        provider = app.getActionProvider();
        // The previous provider is kept and put back in close, so later tests are unaffected.
        app.setActionProvider(ThemisActionProvider.getInstance());
    }

    @AfterEach
    void close() {
        app.setActionProvider(provider);
        TestProjects.closeProject();
    }

    long observation(String title, long type) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür " + title);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        // Type 1 is a defect and type 2 a check; the test relies on a check not being allowed to
        // be set done.
        obs.getKeyAttribute("type").setValue(type);
        obs.setAttributeValue("title", title);
        obs.save();
        // The location is saved again after its observation is created, so it is stored with the
        // observation added.
        loc.save();
        return obs.getId();
    }

    CmsObservation load(long id) {
        return (CmsObservation) project.loadElement(id, project.getUser());
    }

    static AbstractButton button(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (AbstractButton) f.get(o);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** One user step on the event thread; the actions it fires are handled before the next step. */
    static void step(Step r) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Events queue first in, first out, so this empty task waits for everything the step
        // queued.
        SwingUtilities.invokeAndWait(() -> { });
    }

    interface Step {
        void run() throws Exception;
    }

    @Test
    void defectIsSetDoneNextOneCheckedAndACheckCannotBeSetDone() throws Exception {
        long riss = observation("Riss", 1);
        long fleck = observation("Fleck", 1);
        long pruefung = observation("Prüfung", 2);
        ObservationEditPanel[] p = new ObservationEditPanel[1];
        step(() -> {
            p[0] = new ObservationEditPanel();
            // Selecting riss makes it the panel's current observation.
            project.getSelectionManager().setSelectedObservation(riss, true, null);
        });
        step(() -> button(p[0], "btnDone").doClick());
        assertTrue(load(riss).isDone());

        step(() -> {
            // Next is pressed only if the panel still shows riss, so the test holds whether or not
            // setting done already moved it on.
            if (((CmsObservation) field(p[0], "observation")).getId() == riss) {
                button(p[0], "btnNext").doClick();
            }
        });
        // Fleck comes after Riss in the order the panel steps through.
        assertEquals(fleck, ((CmsObservation) field(p[0], "observation")).getId());
        step(() -> button(p[0], "btnChecked").doClick());
        // Checked is recorded per event, so it is tested for the current event.
        assertTrue(load(fleck).isControlledInEvent(event.getId()));

        step(() -> project.getSelectionManager().setSelectedObservation(pruefung, true, null));
        assertEquals(pruefung, ((CmsObservation) field(p[0], "observation")).getId());
        // For a check, the panel disables the done button.
        assertFalse(button(p[0], "btnDone").isEnabled());
        ScriptedDialogs.unregister(p[0]);
    }
}
