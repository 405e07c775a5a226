package at.grid.themis.application.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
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
import org.openide.windows.TopComponent;

/** Location list window: toggle selection, copy several locations with their observations, delete the selection. */
class LocationListPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        for (int i = 1; i <= 2; i++) {
            CmsLocation loc = project.createLocation(-1L);
            loc.setAttributeValue("title", "Tür " + i);
            loc.save();
            CmsObservation obs = project.createObservation(loc);
            obs.setAttributeValue("title", "Riss " + i);
            obs.save();
            loc.save();
        }
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    static void click(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        ((AbstractButton) f.get(o)).doClick();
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
        SwingUtilities.invokeAndWait(() -> { });
    }

    interface Step {
        void run() throws Exception;
    }

    @Test
    void toggledLocationsAreCopiedWithObservationsAndDeleted() throws Exception {
        LocationListPanel[] p = new LocationListPanel[1];
        step(() -> {
            p[0] = new LocationListPanel(new TopComponent(), false);
            p[0].updateLocationList();
        });
        step(() -> click(p[0], "btnToggleSelection"));
        assertEquals(2, project.getSelectionManager().getSelectedLocationIds().size());

        step(() -> click(p[0], "btnCopy"));
        assertEquals(4, project.getLocations().size());
        assertEquals(4, project.getObservations().size());

        step(() -> click(p[0], "btnToggleSelection"));
        assertEquals(4, project.getSelectionManager().getSelectedLocationIds().size());
        step(() -> click(p[0], "btnDelete"));
        assertEquals(0, project.getLocations().size());
        ScriptedDialogs.unregister(p[0]);
    }
}
