/*
 * Exercises plan work on a fresh temporary project whose setup creates a 400×300 plan "EG". Modal
 * dialogs are answered by press, a 200 ms Swing timer that finds a button by its exact text in any
 * showing JDialog and clicks it. Each press timer is started before the blocking call and stopped
 * after it. Viewer tests put a PlanTopComponent into a visible JFrame, reach private fields and
 * popup methods by reflection on the event thread, and must dispose the frame and unregister both
 * the viewer and its panel from the scripted dialogs. Results are always checked by loading
 * elements again from the project.
 */
package at.grid.themis.application.planviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestDrops;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.filter.action.FilterCurrentPlanAction;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerSetPlanReference;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plans: the plan viewer (zoom, full extent, previous/next, pick list, current-plan filter), the plan menu's select, copy, set done, reset label, move, new observation ("Neuer Mangel"), photo documentation, map reference, paste and recent template, dropping a .themis file on the plan, drawing a location (dialog needs a display), editing its geometry, locating in the plan, plan snippets, adding an observation to a location of the plan. */
class PlanJobsTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    /**
     * Created new in setup for every test; the drop test replaces it after switching to a second
     * project.
     */
    CmsPlan plan;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        // A blank 400×300 RGB image serves as the plan; all plan pixels used by the tests lie
        // inside it.
        plan = new PlanManager(app, project).createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /** Presses the button with this text in the next modal dialog that shows up. */
    static Timer press(String text) {
        // The timer keeps polling from the nested event loop of a modal dialog, which is what lets
        // it click while the caller is still blocked in that dialog.
        Timer t = new Timer(200, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    AbstractButton b = find((JDialog) w, text);
                    if (b != null) {
                        t.stop();
                        b.doClick();
                    }
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Depth-first search for the first showing button whose text equals the given text exactly; it
     * returns null when none is found, and press then retries on its next tick.
     */
    static AbstractButton find(java.awt.Container c, String text) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof AbstractButton && k.isShowing() && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            if (k instanceof java.awt.Container) {
                AbstractButton b = find((java.awt.Container) k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Arms the press timer, then runs the listener on the event thread, where it blocks in the
     * location dialog until the timer presses the button; stopping the timer afterwards keeps it
     * from clicking in a later step.
     */
    void draw(SimpleGeometry geo, String button) throws Exception {
        Timer t = press(button);
        SwingUtilities.invokeAndWait(() -> new LocationCreationActionListener(-1, geo, plan, false, false, false, false).actionPerformed(null));
        t.stop();
    }

    @Test
    void pointDrawnOnThePlanIsStoredAsLocationOfThatPlanOnlyWhenSaved() throws Exception {
        // The cancel label is read from the project's resources, so it matches the dialog's own
        // text; cancelling must store nothing.
        draw(SimpleGeometry.fromWKT("POINT(120 80)"), project.getResourceText("dialog.cancel"));
        assertTrue(project.getLocations().isEmpty());

        draw(SimpleGeometry.fromWKT("POINT(120 80)"), "Speichern");
        List<CmsElementSummary> locs = project.getLocations();
        assertEquals(1, locs.size());
        CmsLocation loc = (CmsLocation) project.loadElement(locs.get(0).getId(), project.getUser());
        assertEquals(plan.getId(), loc.getPlanId());
        // The location is linked to the drawn plan and keeps the drawn point, normalised by wkt.
        assertEquals("POINT(12080)", wkt(loc));
    }

    @Test
    void editedGeometryReplacesThePositionWithoutDialog() throws Exception {
        CmsLocation loc = location("Tür", "POINT(10 10)");
        // Called directly, off the event thread: in this mode the listener opens no dialog, as the
        // test name states, so no press timer is armed.
        new LocationCreationActionListener(loc.getId(), SimpleGeometry.fromWKT("POINT(50 60)"), plan, false, true, false, false).actionPerformed(null);
        loc = (CmsLocation) project.loadElement(loc.getId(), project.getUser());
        assertEquals("POINT(5060)", wkt(loc));
    }

    /**
     * Removes every ".0" and space, so a stored "POINT(120.0 80.0)" and "POINT(120 80)" both
     * become "POINT(12080)", whichever number format the position is stored in.
     */
    static String wkt(CmsLocation loc) {
        return loc.getAttributeValue("position").replace(".0", "").replace(" ", "");
    }

    /**
     * With a null wkt the location gets neither a position nor a plan relation; otherwise it is
     * linked to the setup plan.
     */
    CmsLocation location(String title, String wkt) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", title);
        if (wkt != null) {
            loc.setAttributeValue("position", wkt);
            loc.getRelationAttribute("plan").set(plan.getId());
        }
        loc.save();
        return loc;
    }

    @Test
    void observationIsLocatedInItsPlanAndOneWithoutPlanIsReported() {
        CmsLocation without = location("Keller", null);
        CmsObservation obs = project.createObservation(without);
        obs.setAttributeValue("title", "Riss");
        obs.save();
        project.getSelectionManager().setSelectedObservations(List.of(obs.getId()), false, null);
        // The observation's location has no plan, so the action shows one message dialog and
        // leaves the current plan unchanged.
        ThemisActions.showObservationInPlan();
        assertEquals(1, dialogs.shown.size());
        assertFalse(project.getCurrentPlanId() == plan.getId());

        CmsLocation on = location("Tür", "POINT(10 10)");
        CmsObservation obs2 = project.createObservation(on);
        obs2.setAttributeValue("title", "Kratzer");
        obs2.save();
        project.getSelectionManager().setSelectedObservations(List.of(obs2.getId()), false, null);
        // Here the location lies on the plan, so the action makes that plan the current one.
        ThemisActions.showObservationInPlan();
        assertEquals(plan.getId(), project.getCurrentPlanId());
    }

    @Test
    void planSnippetOfALocationIsAnImageOfItsPlan() throws Exception {
        CmsLocation loc = location("Tür", "POINT(100 100)");
        // ImageIO.read returns null for data it cannot decode, so the second assertion shows the
        // snippet is a readable image and not just a file.
        File snippet = loc.createPlanSnippetFile();
        assertNotNull(snippet);
        assertNotNull(ImageIO.read(snippet));
    }

    @Test
    void observationAddedToALocationOfThePlanIsStoredWhenSaved() throws Exception {
        CmsLocation loc = location("Tür", "POINT(10 10)");
        // the plan menu's "Beobachtung hinzufügen" on the selected location
        Timer t = press("Speichern");
        SwingUtilities.invokeAndWait(() -> {
            CmsLocation l = (CmsLocation) project.loadElement(loc.getId(), project.getUser());
            CmsObservation obs = (CmsObservation) project.createElement("observation");
            obs.setLocation(l);
            // Numbered from the location's next observation number, as the plan menu does before
            // opening the dialog.
            obs.setNumber(l.getNextObservationNumber());
            new LocationObservationDialog().editObservation(l, obs);
        });
        t.stop();
        List<CmsElementSummary> all = project.getObservations();
        assertEquals(1, all.size());
        CmsObservation obs = (CmsObservation) project.loadElement(all.get(0).getId(), project.getUser());
        // The saved observation points to its location and also carries the location's plan.
        assertEquals(loc.getId(), obs.getRelationAttribute("location").getFirstElementId());
        assertEquals(plan.getId(), obs.getRelationAttribute("plan").getFirstElementId());
        CmsLocation l = (CmsLocation) project.loadElement(loc.getId(), project.getUser());
        // The location holds the reverse link, which contains exactly the new observation.
        assertEquals(List.of(obs.getId()), l.getRelationAttribute("observations").getElementIds());
    }

    /**
     * Looks the field up on the given class rather than on the object's runtime class, so a
     * private field declared in that class can still be read from an instance of a subclass.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void viewerZoomsStepsThroughThePlansPicksOneFromTheListAndFiltersTheCurrentPlan() throws Exception {
        // A second plan, so the previous/next buttons and the pick list have something to move
        // between.
        CmsPlan og = new PlanManager(app, project).createNewPlanElement("OG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "og.png", null);
        location("Tür", "POINT(10 10)");
        // Built by hand because location() always links to the setup plan; this one belongs to OG
        // and is the only location the current-plan filter should keep.
        CmsLocation onOg = project.createLocation(-1L);
        onOg.setAttributeValue("title", "Fenster");
        onOg.setAttributeValue("position", "POINT(20 20)");
        onOg.getRelationAttribute("plan").set(og.getId());
        onOg.save();
        JFrame frame = new JFrame();
        // One-element array so the event-thread lambda can hand the component back to the test and
        // to the finally block.
        PlanTopComponent[] tc = new PlanTopComponent[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                tc[0] = new PlanTopComponent();
                frame.add(tc[0]);
                frame.setSize(900, 700);
                frame.setVisible(true);
            });
            // A second invokeAndWait runs only after the events queued by showing the frame, so
            // the panel is driven once it is visible.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    PlanPanel p = (PlanPanel) field(PlanTopComponent.class, tc[0], "panel");
                    // The action carrying the plan's id makes that plan the current one, as the
                    // next line asserts.
                    p.onAction(new ThemisAction(100, "plan").setId(plan.getId()));
                    assertEquals(plan.getId(), project.getCurrentPlanId());
                    ImagePanel img = (ImagePanel) field(PlanPanel.class, p, "imagePanel");
                    ((AbstractButton) field(PlanPanel.class, p, "btnZoomIn")).doClick();
                    // One zoom-in step gives 1.5, and full extent goes back to 1.0 for this image
                    // in this frame.
                    assertEquals(1.5, (double) field(ImagePanel.class, img, "zoom"), 1e-9);
                    ((AbstractButton) field(PlanPanel.class, p, "btnFullExt")).doClick();
                    assertEquals(1.0, (double) field(ImagePanel.class, img, "zoom"), 1e-9);

                    AbstractButton prev = (AbstractButton) field(PlanPanel.class, p, "btnPreviousPlan");
                    AbstractButton next = (AbstractButton) field(PlanPanel.class, p, "btnNextPlan");
                    // On the first of the two plans, previous is disabled; next moves to OG and is
                    // then disabled itself, and previous returns to EG.
                    assertFalse(prev.isEnabled());
                    next.doClick();
                    assertEquals(og.getId(), project.getCurrentPlanId());
                    assertFalse(next.isEnabled());
                    prev.doClick();
                    assertEquals(plan.getId(), project.getCurrentPlanId());

                    ((AbstractButton) field(PlanPanel.class, p, "btnPlanList")).doClick();
                    AbstractButton item = null;
                    for (Window w : Window.getWindows()) {
                        // Keeps the first match and ignores later windows.
                        item = item != null ? item : find(w, "OG");
                    }
                    assertNotNull(item, "plan pick list");
                    item.doClick();
                    assertEquals(og.getId(), project.getCurrentPlanId());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Run after the pick made OG current, so the filter keeps only the location on OG.
            new FilterCurrentPlanAction().actionPerformed(null);
            assertEquals(List.of(onOg.getId()), app.getFilter().getFilteredLocationIds());
        } finally {
            // Runs even after a failed assertion: clears the filter, disposes the frame, and
            // unregisters both the viewer and its panel.
            app.getFilter().clearAll(false, null);
            SwingUtilities.invokeAndWait(frame::dispose);
            ScriptedDialogs.unregister(tc[0]);
            ScriptedDialogs.unregister(field(PlanTopComponent.class, tc[0], "panel"));
        }
    }

    @Test
    void planMenuSetsMapReferencePastesACopyAndAppliesARecentTemplate() throws Exception {
        // "Planbezug setzen" for a location without a position
        CmsLocation keller = location("Keller", null);
        // A pending map reference must exist for the listener; after it sets the position, the
        // pending id is expected to be cleared.
        project.setAddMapRefToLocId(keller.getId());
        new PlanActionListenerSetPlanReference(SimpleGeometry.fromWKT("POINT(30 40)"), plan, keller.getId()).actionPerformed(null);
        keller = (CmsLocation) project.loadElement(keller.getId(), project.getUser());
        assertEquals("POINT(3040)", wkt(keller));
        assertEquals(plan.getId(), keller.getPlanId());
        assertFalse(project.hasAddMapRefToLocId());

        // "Einfügen" of the copied location at another point, saved in the dialog
        long copied = keller.getId();
        Timer t = press("Speichern");
        // The simpleeditor.plan listener is named in full because the same-named class of this
        // package is the one draw uses.
        SwingUtilities.invokeAndWait(() -> new at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener(
                copied, SimpleGeometry.fromWKT("POINT(60 70)"), plan, true, false, false, false).actionPerformed(null));
        t.stop();
        // The pasted copy is a second location beside the original.
        assertEquals(2, project.getLocations().size());

        // a location template of the bundled template as recent template
        long group = project.getTemplateManager().getLocationGroups(-99).get(0).getLong("meta_id");
        long template = project.getTemplateManager().getLocationTemplates(group).get(0).getLong("meta_id");
        // Recorded and restored in finally, so the setting change cannot leak into later tests
        // even if the dialog step fails.
        boolean withObservation = app.getSettings().getDoCreateNewObservationWithLocation();
        app.getSettings().setDoCreateNewObservationWithLocation(false);
        try {
            t = press("Speichern");
            SwingUtilities.invokeAndWait(() -> new at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener(
                    template, SimpleGeometry.fromWKT("POINT(90 90)"), plan, false, false, false, false).actionPerformed(null));
            t.stop();
        } finally {
            app.getSettings().setDoCreateNewObservationWithLocation(withObservation);
        }
        assertEquals(3, project.getLocations().size());
        // After the save, the recent-template list holds exactly this template.
        assertEquals(List.of(template), project.getRecentLocTemplatesList());
    }

    /**
     * Set by showViewer and read by closeViewer; a null viewer means no viewer was shown and there
     * is nothing to close.
     */
    JFrame frame;
    PlanTopComponent viewer;

    /** The plan viewer in a shown frame with the plan as current plan; its panel. */
    PlanPanel showViewer() throws Exception {
        // One-element array so the panel can leave the event-thread lambda.
        PlanPanel[] p = new PlanPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            viewer = new PlanTopComponent();
            frame.add(viewer);
            frame.setSize(900, 700);
            frame.setVisible(true);
            try {
                p[0] = (PlanPanel) field(PlanTopComponent.class, viewer, "panel");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            p[0].onAction(new ThemisAction(100, "plan").setId(plan.getId()));
        });
        return p[0];
    }

    /**
     * Skipped when showViewer never ran, so tests that fail early do not fail again in finally.
     */
    void closeViewer() throws Exception {
        if (viewer != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
            ScriptedDialogs.unregister(viewer);
            ScriptedDialogs.unregister(field(PlanTopComponent.class, viewer, "panel"));
        }
    }

    /** Opens one of the plan panel's popup menus (private method with these arguments) and clicks its item with this text, on the EDT. */
    static void menu(PlanPanel p, String text, String popup, Object... args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Invokes every declared method with this name using the given arguments. A null
                // popup matches no method, so only the menu already on screen is searched, as
                // after drawPoint.
                for (Method m : PlanPanel.class.getDeclaredMethods()) {
                    if (m.getName().equals(popup)) {
                        m.setAccessible(true);
                        m.invoke(p, args);
                    }
                }
                AbstractButton item = null;
                for (Window w : Window.getWindows()) {
                    // Menus open in their own windows, so all windows are searched and the first
                    // match is kept.
                    item = item != null ? item : find(w, text);
                }
                assertNotNull(item, text);
                item.doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void locationMenuSelectsCopiesSetsDoneAndResetsTheLabel() throws Exception {
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        CmsLocation tuer = location("Tür", "POINT(10 10)");
        CmsLocation fenster = location("Fenster", "POINT(12 12)");
        // A label position is stored so that resetting the label has something to clear.
        tuer.setAttributeValue("labelposition", "POINT(40 40)");
        tuer.save();
        CmsObservation obs = project.createObservation(tuer);
        obs.setAttributeValue("title", "Riss");
        obs.getKeyAttribute("type").setValue(1L);
        obs.save();
        try {
            PlanPanel p = showViewer();
            // two locations under the click: pick one
            menu(p, project.getDatastorage().getLocationNumberTitle(tuer.getId()), "showMultiSelectionPopup",
                    new ArrayList<>(List.of(fenster.getId(), tuer.getId())), 10, 10);
            assertEquals(List.of(tuer.getId()), project.getSelectionManager().getSelectedLocationIds());

            menu(p, "Kopieren", "showSelectionPopup", tuer.getId(), 10, 10);
            assertEquals(tuer.getId(), project.getCopiedLocationId());

            menu(p, "Erledigt", "showSelectionPopup", tuer.getId(), 10, 10);
            // "Erledigt" marks the location's observation as done in storage.
            assertTrue(((CmsObservation) project.loadElement(obs.getId(), project.getUser())).isDone());

            menu(p, "Beschriftung zurücksetzen", "showSelectionPopup", tuer.getId(), 10, 10);
            String label = ((CmsLocation) project.loadElement(tuer.getId(), project.getUser())).getAttributeValue("labelposition");
            // After the reset the label position is either null or empty.
            assertTrue(label == null || label.isEmpty(), label);
        } finally {
            closeViewer();
        }
    }

    @Test
    void editedLocationIsMovedToTheNewPointFromThePlanMenu() throws Exception {
        CmsLocation tuer = location("Tür", "POINT(10 10)");
        try {
            PlanPanel p = showViewer();
            // Putting the viewer into edit-geometry mode takes both the pending id and the
            // selected button; currentGeom is set directly as the point to move to.
            project.setEditLocGeometryId(tuer.getId());
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((AbstractButton) field(PlanPanel.class, p, "btnEditGeometry")).setSelected(true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                p.currentGeom = SimpleGeometry.fromWKT("POINT(50 60)");
            });
            // The cast makes the varargs array hold one null argument; without it, args itself
            // would be null.
            menu(p, "Gegenstand verschieben", "showActionPopup", (Object) null);
            assertEquals("POINT(5060)", wkt((CmsLocation) project.loadElement(tuer.getId(), project.getUser())));
            // After the move the pending edit id is cleared.
            assertFalse(project.hasEditLocGeometryId());
        } finally {
            closeViewer();
        }
    }

    @Test
    void planMenuCreatesANewDefectAndAPhotoDocumentationAtThePoint() throws Exception {
        project.clearAddMapRefToLocId(); // a map reference left pending would offer only "Planbezug setzen"
        try {
            PlanPanel p = showViewer();
            // drawPoint leaves the plan menu on screen, so the menu call with a null popup only
            // clicks the item.
            drawPoint(p, 50, 60);
            Timer t = press("Speichern");
            menu(p, "Neuer Mangel", null);
            t.stop();
            List<CmsElementSummary> obs = project.getObservations();
            assertEquals(1, obs.size());
            CmsObservation defect = (CmsObservation) project.loadElement(obs.get(0).getId(), project.getUser());
            assertTrue(defect.isOfType(1));
            CmsLocation loc = (CmsLocation) project.loadElement(defect.getRelationAttribute("location").getFirstElementId(), project.getUser());
            // Compared within one pixel, because the click went through screen coordinates.
            assertAt(loc, 50, 60);
            assertEquals(plan.getId(), loc.getPlanId());

            drawPoint(p, 80, 90);
            t = press("Speichern");
            menu(p, "Fotodokumentation", null);
            t.stop();
            assertEquals(2, project.getLocations().size());
            CmsLocation photo = null;
            for (CmsElementSummary sum : project.getLocations()) {
                CmsLocation l = (CmsLocation) project.loadElement(sum.getId(), project.getUser());
                // The photo location is whichever stored location is not the defect's location.
                photo = l.getId() != loc.getId() ? l : photo;
            }
            // The title comes from the project's resources, matching what the menu item stores.
            assertEquals(project.getResourceText("location.foto-doku-title"), photo.getAttributeValue("title"));
            assertAt(photo, 80, 90);
        } finally {
            closeViewer();
        }
    }

    /** Draws a point at this plan pixel as the user does: point button, click on the plan, accept; the plan menu shows. */
    static void drawPoint(PlanPanel p, double x, double y) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                ImagePanel img = (ImagePanel) field(PlanPanel.class, p, "imagePanel");
                ((AbstractButton) field(PlanPanel.class, p, "btnDrawPoint")).doClick();
                // Converts the plan pixel to screen coordinates. The int casts drop fractions,
                // which is why assertAt allows one pixel of difference.
                at.grid.gui.Point s = img.image2screen(x, y);
                // A single left click dispatched synchronously to the image panel, as the point
                // tool expects from a user.
                img.dispatchEvent(new MouseEvent(img, MouseEvent.MOUSE_CLICKED, 0, 0, (int) s.getX(), (int) s.getY(), 1, false, MouseEvent.BUTTON1));
                ((AbstractButton) field(PlanPanel.class, p, "btnAccept")).doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The location's position is this plan pixel (to a screen pixel). */
    static void assertAt(CmsLocation loc, double x, double y) {
        // Uses the geometry's last point, which for a point position is the point itself.
        at.grid.gui.Point pt = SimpleGeometry.fromWKT(loc.getAttributeValue("position")).getLastPoint();
        // The stored position is passed as the failure message so a mismatch shows the actual
        // value.
        assertEquals(x, pt.getX(), 1, loc.getAttributeValue("position"));
        assertEquals(y, pt.getY(), 1, loc.getAttributeValue("position"));
    }

    @Test
    void themisFileDroppedOnThePlanIsImported() throws Exception {
        // Exported from the first project and imported into a second one, so the import must
        // create the location there.
        CmsLocation tuer = location("Tür", null);
        File f = new File(tmp, "tuer.themis");
        new ThemisFile().addContent(tuer.getId()).saveToFile(f, true);
        TestProjects.closeProject();
        project = TestProjects.createProject(tmp, "q");
        // A new plan is needed because the setup plan belongs to the closed project.
        plan = new PlanManager(app, project).createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
        assertTrue(project.getLocations().isEmpty());
        try {
            PlanPanel p = showViewer();
            DropTarget target = ((ImagePanel) field(PlanPanel.class, p, "imagePanel")).getDropTarget();
            // TestDrops builds a file-drop event carrying the .themis file at (20, 20) on the
            // image panel.
            DropTargetDropEvent drop = TestDrops.fileDrop(target, f, new Point(20, 20));
            // The drop asks for confirmation in a modal dialog, answered by pressing
            // "Importieren".
            Timer t = press("Importieren");
            // Delivered on the event thread, where the drop handler blocks in that dialog until
            // the timer presses.
            SwingUtilities.invokeAndWait(() -> target.drop(drop));
            t.stop();
            List<CmsElementSummary> locs = project.getLocations();
            assertEquals(1, locs.size());
            assertEquals("Tür", project.loadElement(locs.get(0).getId(), project.getUser()).getAttributeValue("title"));
        } finally {
            closeViewer();
        }
    }
}
