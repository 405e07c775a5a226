/*
 * Runs observation and location jobs against a project with one current event, under the CET time
 * zone. The time zone and the H2 date calendar are set before each test and restored after it.
 * Each test creates locations with one observation of a given type, calls an action, a list panel,
 * a history window or a delete action, and then checks stored state by reloading. Events are
 * locked, sealed or switched to test which observations and locations survive. ScriptedDialogs
 * records the messages shown.
 */
package at.grid.themis.application.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.MultiObservationPanel;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.observation.action.DeleteObservationAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.h2.util.DateTimeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.windows.TopComponent;

/** Observations and locations: list select all and edit selected, done/controlled/remove from event, delete observations (sealed events kept), delete locations (locked events kept), planning, history window. */
class ObservationJobsTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    CmsEvent event;
    /**
     * Captured when the test instance is constructed, before open changes the default, so close
     * can restore it.
     */
    TimeZone zone = TimeZone.getDefault();

    @BeforeEach
    void open() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("CET"));
        // H2 caches a calendar based on the default time zone; resetting makes it pick up CET.
        DateTimeUtils.resetCalendar();
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
        TimeZone.setDefault(zone);
        DateTimeUtils.resetCalendar();
    }

    /** A location with one observation of the given type (1 defect, 2 check), recorded in the current event. */
    CmsObservation observation(String title, long type) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür " + title);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.getKeyAttribute("type").setValue(type);
        obs.setAttributeValue("title", title);
        obs.save();
        loc.save();
        return obs;
    }

    CmsObservation reload(CmsObservation obs) {
        return (CmsObservation) project.loadElement(obs.getId(), project.getUser());
    }

    @Test
    void observationListShowsTheFilteredObservationsOfTheOpenProject() throws Exception {
        CmsObservation a = observation("Riss", 1);
        CmsObservation b = observation("Prüfung", 2);
        ObservationListPanel list = new ObservationListPanel(new TopComponent(), false);
        // Waits for the project-opened action to finish, so the list is filled before it is read.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED.setWaitForExecution());
        // Listed in creation order, including the check.
        assertEquals(List.of(a.getId(), b.getId()), list.getObservationids());
        ScriptedDialogs.unregister(list);
    }

    @Test
    void selectedObservationsAreSetDoneAndControlled() {
        CmsObservation obs = observation("Riss", 1);
        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);

        // Code 2 sets the selected observations done, and code 4 marks them controlled in the
        // current event.
        ThemisActions.reviewObservation(2);
        assertTrue(reload(obs).isDone());
        ThemisActions.reviewObservation(4);
        assertTrue(reload(obs).isControlledInEvent(event.getId()));
    }

    @Test
    void checkCannotBeSetDone() {
        CmsObservation obs = observation("Prüfung", 2);
        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);

        ThemisActions.reviewObservation(2);
        // A check cannot be set done: the only message is this error key, and the observation
        // stays not done.
        assertEquals(List.of("error.statusDoneNotAllowedForCheckAndInfo"), dialogs.shown);
        assertFalse(reload(obs).isDone());
    }

    @Test
    void onlyObservationWithEarlierHistoryIsRemovedFromEvent() {
        CmsObservation obs = observation("Riss", 1);
        CmsEvent second = (CmsEvent) project.createElement("event");
        second.setAttributeValue("title", "Begehung 2");
        second.save();
        project.setCurrentEvent(second);
        // Saving under the second event gives the observation a history in that event too.
        reload(obs).save();
        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);

        // Code 3 removes the observation from the current event: its history in the second event
        // goes, and its earlier one stays.
        ThemisActions.reviewObservation(3);
        assertEquals(null, reload(obs).getHistory(second.getId()));
        assertTrue(reload(obs).getHistory(event.getId()) != null);

        project.setCurrentEvent(event);
        // In the first event there is no earlier history, so nothing is removed and the last
        // message names "Riss".
        ThemisActions.reviewObservation(3);
        assertTrue(reload(obs).getHistory(event.getId()) != null);
        assertTrue(dialogs.shown.get(dialogs.shown.size() - 1).contains("Riss"));
    }

    @Test
    void locationsWithObservationsOfALockedEventAreNotDeleted() {
        CmsObservation kept = observation("Riss", 1);
        // Locking the first event protects the location whose observation was recorded in it.
        event.getBooleanAttribute("locked").setValue(true);
        event.save();
        CmsEvent second = (CmsEvent) project.createElement("event");
        second.setAttributeValue("title", "Begehung 2");
        second.save();
        project.setCurrentEvent(second);
        CmsObservation gone = observation("Fleck", 1);

        // Returns true although one location is kept; only the one from the second event is
        // deleted.
        assertTrue(ThemisActions.deleteLocations(List.of(kept.getLocationId(), gone.getLocationId())));
        assertEquals(1, project.getLocations().size());
        assertEquals(kept.getLocationId(), project.getLocations().get(0).getId());
    }

    @Test
    void planningCodesAddAndRemoveSelectedObservations() throws Exception {
        // Created before the planning actions and detached at the end.
        ObservationListPanel list = new ObservationListPanel(new TopComponent(), false);
        CmsObservation obs = observation("Riss", 1);
        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);

        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_ADD_OBSERVATION_TO_PLANNING.setWaitForExecution());
        // Reloaded to read the planned ids as stored, not from the stale event object.
        event = (CmsEvent) project.loadElement(event.getId(), project.getUser());
        assertEquals(List.of(obs.getId()), event.getPlannedObservationIds());

        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_REMOVE_OBSERVATION_FROM_PLANNING.setWaitForExecution());
        event = (CmsEvent) project.loadElement(event.getId(), project.getUser());
        assertTrue(event.getPlannedObservationIds().isEmpty());
        ScriptedDialogs.unregister(list);
    }

    @Test
    void historyWindowShowsTheObservationsEventsNewestFirst() throws Exception {
        CmsObservation obs = observation("Riss", 1);
        CmsEvent second = (CmsEvent) project.createElement("event");
        second.setAttributeValue("title", "Begehung 2");
        second.save();
        project.setCurrentEvent(second);
        // Gives the observation history in both events, so the window has two entries to order.
        reload(obs).save();
        // Starts the FX toolkit, which the viewer needs, and keeps it running afterwards.
        new JFXPanel();
        Platform.setImplicitExit(false);
        ObservationViewerTopComponent[] tc = new ObservationViewerTopComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            tc[0] = new ObservationViewerTopComponent();
            // Action 651 with the observation id, the action this test uses to open the history
            // window.
            tc[0].onAction(new ThemisAction(651).setId(obs.getId()));
        });
        ScriptedDialogs.unregister(tc[0]);
        String text = "";
        // The WebView loads asynchronously, so the body text is polled up to 100 times at 100 ms
        // intervals until "Begehung 1" appears.
        for (int i = 0; i < 100 && !text.contains("Begehung 1"); i++) {
            Thread.sleep(100);
            CompletableFuture<String> shown = new CompletableFuture<>();
            Platform.runLater(() -> {
                // Read on the FX thread; an empty string is returned until the scene's root is a
                // WebView.
                Object root = tc[0].jfx.getScene() == null ? null : tc[0].jfx.getScene().getRoot();
                shown.complete(root instanceof WebView
                        ? String.valueOf(((WebView) root).getEngine().executeScript("document.body ? document.body.innerText : ''")) : "");
            });
            text = shown.get(10, TimeUnit.SECONDS);
        }
        // Newest first: "Begehung 2" must appear, and before "Begehung 1".
        assertTrue(text.indexOf("Begehung 2") >= 0 && text.indexOf("Begehung 2") < text.indexOf("Begehung 1"), text);
    }

    @Test
    void deleteActionRemovesTheSelectedObservationsButKeepsThoseOfASealedEvent() throws Exception {
        CmsObservation kept = observation("Riss", 1);
        // Signing seals the first event, so its observation must survive the delete.
        event.sign();
        CmsEvent second = (CmsEvent) project.createElement("event");
        second.setAttributeValue("title", "Begehung 2");
        second.save();
        project.setCurrentEvent(second);
        CmsObservation gone = observation("Fleck", 1);
        project.getSelectionManager().setSelectedObservations(List.of(kept.getId(), gone.getId()), false, null);

        // Run on the event thread with a null event; the action reads the current selection.
        SwingUtilities.invokeAndWait(() -> new DeleteObservationAction().actionPerformed(null));
        assertEquals(List.of(kept.getId()), project.getObservations().stream().map(o -> o.getId()).toList());
        // The first message names both observations, the deleted one and the kept one.
        assertTrue(dialogs.shown.get(0).contains("Fleck") && dialogs.shown.get(0).contains("Riss"), dialogs.shown::toString);
    }

    /**
     * Searches the whole component tree of c for a component of the given type.
     */
    static boolean holds(Container c, Class<?> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) || k instanceof Container && holds((Container) k, type)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void listSelectsAllAndEditsTheSelectedInTheMultiEditor() throws Exception {
        CmsObservation a = observation("Riss", 1);
        CmsObservation b = observation("Fleck", 1);
        ObservationListPanel list = new ObservationListPanel(new TopComponent(), false);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED.setWaitForExecution());
        boolean[] multi = new boolean[1];
        // Watches for a dialog holding a MultiObservationPanel, notes that it appeared and closes
        // it, which ends the modal wait.
        Timer t = new Timer(200, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && holds((JDialog) w, MultiObservationPanel.class)) {
                    t.stop();
                    multi[0] = true;
                    w.dispose();
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Both clicks run in one event-thread task. The timer starts just before the edit
                // click, because that click blocks in the modal dialog while the timer still
                // fires.
                for (String name : new String[]{"btnSelectAll", "btnEditObs"}) {
                    Field f = ObservationListPanel.class.getDeclaredField(name);
                    f.setAccessible(true);
                    if (name.equals("btnEditObs")) {
                        assertEquals(List.of(a.getId(), b.getId()), project.getSelectionManager().getSelectedObservationIds());
                        t.start();
                    }
                    ((AbstractButton) f.get(list)).doClick();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                // Stopped in every case, so the timer cannot keep firing into later tests.
                t.stop();
            }
        });
        assertTrue(multi[0], "multi editor shown");
        ScriptedDialogs.unregister(list);
    }
}
