/*
 * Drives the location list window on the Swing event thread against a project holding one event
 * and two locations, "Tür 1" and "Tür 2", each with one observation. Each user step runs through
 * step, which waits until the events the step fired have been handled. Buttons are private fields
 * clicked by reflection. Where an action opens a modal location dialog, a Swing timer started
 * beforehand presses its "Speichern" button. For the plan change, a scripted dialog replaces the
 * shared Dialogs instance and picks the target plan. Assertions read the project's stored
 * locations, observations and selection.
 */
package at.grid.themis.application.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.windows.TopComponent;

/** Location list window: toggle selection, copy several locations with their observations, delete the selection; add and copy one through the location dialog; change plan. */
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
            // The location is saved again after its observation is created, so it is stored with
            // that observation added.
            loc.save();
        }
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    static void click(Object o, String name) throws Exception {
        // Uses the runtime class of o, so the field must be declared by that exact class and not
        // by a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        ((AbstractButton) f.get(o)).doClick();
    }

    /** One user step on the event thread; the actions it fires are handled before the next step. */
    static void step(Step r) throws Exception {
        // Checked exceptions are wrapped, so invokeAndWait reports them to the test thread as an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The event queue is first in, first out, so this empty task runs only after everything
        // the step queued has run.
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
        // Toggling selects both existing locations.
        step(() -> click(p[0], "btnToggleSelection"));
        assertEquals(2, project.getSelectionManager().getSelectedLocationIds().size());

        // Copy duplicates each selected location with its observation: 2 locations and 2
        // observations become 4 and 4.
        step(() -> click(p[0], "btnCopy"));
        assertEquals(4, project.getLocations().size());
        assertEquals(4, project.getObservations().size());

        step(() -> click(p[0], "btnToggleSelection"));
        // After the copy, toggling once more selects all four.
        assertEquals(4, project.getSelectionManager().getSelectedLocationIds().size());
        step(() -> click(p[0], "btnDelete"));
        assertEquals(0, project.getLocations().size());
        // Detaches the panel so it does not react to the actions of later tests.
        ScriptedDialogs.unregister(p[0]);
    }

    /** Presses "Speichern" in the location dialog once it shows (the modal dialog holds the event thread meanwhile). */
    static Timer save() {
        // Fires every 200 ms on the event thread. A modal dialog runs its own event loop, so the
        // timer still fires while the dialog blocks the click that opened it.
        Timer t = new Timer(200, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                // Only dialogs on screen are searched, so closed or hidden ones are skipped.
                AbstractButton b = w instanceof JDialog && w.isShowing() ? find((JDialog) w) : null;
                if (b != null) {
                    // Stopped before the click, so the dialog is saved only once.
                    t.stop();
                    b.doClick();
                }
            }
        });
        // The caller must start the timer before the step that opens the dialog, because that step
        // returns only after the dialog closes.
        t.start();
        return t;
    }

    static AbstractButton find(Container c) {
        // Depth-first search that returns the first showing button labelled "Speichern", or null
        // if there is none.
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && k.isShowing() && "Speichern".equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            AbstractButton b = k instanceof Container ? find((Container) k) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** A single click on the list entry of this location. */
    static void clickEntry(LocationListPanel p, long id) throws Exception {
        // The entries are direct children of the container held in the field locationListPanel;
        // deeper components are not searched.
        Field f = LocationListPanel.class.getDeclaredField("locationListPanel");
        f.setAccessible(true);
        for (Component c : ((Container) f.get(p)).getComponents()) {
            if (c instanceof LocationListSingleEntryPanel && ((LocationListSingleEntryPanel) c).getId() == id) {
                ((LocationListSingleEntryPanel) c).setSingleSelection();
            }
        }
    }

    @Test
    void changePlanMovesTheSelectedLocationToThePlanChosenInTheDialog() throws Exception {
        PlanManager pm = new PlanManager(app, project);
        // Two plans with blank 400×300 images, enough to act as the target of a location.
        CmsPlan eg = pm.createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
        CmsPlan og = pm.createNewPlanElement("OG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "og.png", null);
        long first = project.getLocations().get(0).getId();
        CmsLocation loc = (CmsLocation) project.loadElement(first, project.getUser());
        // Places the first location on plan EG at a point, so the change of plan is visible in its
        // plan id.
        loc.setAttributeValue("position", "POINT(100 50)");
        loc.getRelationAttribute("plan").set(eg.getId());
        loc.save();
        // the change-plan dialog: "OG" picked, then OK
        ScriptedDialogs pick = new ScriptedDialogs() {
            @Override
            public int showDialog(javax.swing.JPanel panel, String title, String[] options) {
                // Relies on the combo box of plans being the second component of the dialog panel.
                JComboBox<?> plans = (JComboBox<?>) panel.getComponent(1);
                for (int i = 0; i < plans.getItemCount(); i++) {
                    if (((CmsElementSummary) plans.getItemAt(i)).getId() == og.getId()) {
                        plans.setSelectedIndex(i);
                    }
                }
                // Returns option 1, which here confirms the dialog with OK.
                return 1;
            }
        };
        // Sets both the static Dialogs instance and the application's dialog, so whichever one the
        // panel uses reaches pick.
        Field inst = Dialogs.class.getDeclaredField("instance");
        inst.setAccessible(true);
        inst.set(null, pick);
        app.setThemisDialog(pick);

        LocationListPanel[] p = new LocationListPanel[1];
        step(() -> {
            p[0] = new LocationListPanel(new TopComponent(), false);
            p[0].updateLocationList();
        });
        // Selects only this entry, so the plan change concerns this location alone.
        step(() -> clickEntry(p[0], first));
        step(() -> {
            // the action menu's "Plan ändern" with one entry checked
            Method m = LocationListPanel.class.getDeclaredMethod("changePlan", boolean.class);
            m.setAccessible(true);
            m.invoke(p[0], false);
        });
        loc = (CmsLocation) project.loadElement(first, project.getUser());
        // On failure, the message lists the dialogs pick recorded.
        assertEquals(og.getId(), loc.getPlanId(), pick.shown.toString());
        ScriptedDialogs.unregister(p[0]);
    }

    @Test
    void singleLocationIsAddedAndCopiedWithItsObservationThroughTheDialog() throws Exception {
        LocationListPanel[] p = new LocationListPanel[1];
        // Without updateLocationList; the add action alone has to bring the new location in.
        step(() -> p[0] = new LocationListPanel(new TopComponent(), false));
        Timer t = save();
        step(() -> click(p[0], "btnAddLocation"));
        // Stopped here as well, in case no dialog appeared and the timer is still polling.
        t.stop();
        List<CmsElementSummary> locs = project.getLocations();
        // The new location is last in the list and, afterwards, the only one selected.
        assertEquals(3, locs.size());
        long added = locs.get(2).getId();
        assertEquals(List.of(added), project.getSelectionManager().getSelectedLocationIds());

        long first = locs.get(0).getId();
        // With a single location selected, copy goes through the location dialog, which the timer
        // saves.
        step(() -> clickEntry(p[0], first));
        t = save();
        step(() -> click(p[0], "btnCopy"));
        t.stop();
        locs = project.getLocations();
        assertEquals(4, locs.size());
        CmsLocation copy = (CmsLocation) project.loadElement(locs.get(3).getId(), project.getUser());
        assertEquals("Tür 1", copy.getTitle());
        List<Long> obs = copy.getRelationAttribute("observations").getElementIds();
        assertEquals(1, obs.size());
        CmsObservation o = (CmsObservation) project.loadElement(obs.get(0), project.getUser());
        assertEquals("Riss 1", o.getTitle());
        // The copied observation points back to the copy, not to "Tür 1".
        assertEquals(copy.getId(), o.getRelationAttribute("location").getFirstElementId());
        // Two original observations plus the one copied, so adding the location created none.
        assertEquals(3, project.getObservations().size());
        ScriptedDialogs.unregister(p[0]);
    }
}
