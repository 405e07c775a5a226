package at.grid.themis.application.planviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestProjects;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.gui.SimpleGeometry;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plans: drawing a location (dialog needs a display), editing its geometry, locating in the plan, plan snippets, adding an observation to a location of the plan. */
class PlanJobsTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    CmsPlan plan;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        plan = new PlanManager(app, project).createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /** Presses the button with this text in the next modal dialog that shows up. */
    static Timer press(String text) {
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

    void draw(SimpleGeometry geo, String button) throws Exception {
        Timer t = press(button);
        SwingUtilities.invokeAndWait(() -> new LocationCreationActionListener(-1, geo, plan, false, false, false, false).actionPerformed(null));
        t.stop();
    }

    @Test
    void pointDrawnOnThePlanIsStoredAsLocationOfThatPlanOnlyWhenSaved() throws Exception {
        draw(SimpleGeometry.fromWKT("POINT(120 80)"), project.getResourceText("dialog.cancel"));
        assertTrue(project.getLocations().isEmpty());

        draw(SimpleGeometry.fromWKT("POINT(120 80)"), "Speichern");
        List<CmsElementSummary> locs = project.getLocations();
        assertEquals(1, locs.size());
        CmsLocation loc = (CmsLocation) project.loadElement(locs.get(0).getId(), project.getUser());
        assertEquals(plan.getId(), loc.getPlanId());
        assertEquals("POINT(12080)", wkt(loc));
    }

    @Test
    void editedGeometryReplacesThePositionWithoutDialog() throws Exception {
        CmsLocation loc = location("Tür", "POINT(10 10)");
        new LocationCreationActionListener(loc.getId(), SimpleGeometry.fromWKT("POINT(50 60)"), plan, false, true, false, false).actionPerformed(null);
        loc = (CmsLocation) project.loadElement(loc.getId(), project.getUser());
        assertEquals("POINT(5060)", wkt(loc));
    }

    static String wkt(CmsLocation loc) {
        return loc.getAttributeValue("position").replace(".0", "").replace(" ", "");
    }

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
        ThemisActions.showObservationInPlan();
        assertEquals(1, dialogs.shown.size());
        assertFalse(project.getCurrentPlanId() == plan.getId());

        CmsLocation on = location("Tür", "POINT(10 10)");
        CmsObservation obs2 = project.createObservation(on);
        obs2.setAttributeValue("title", "Kratzer");
        obs2.save();
        project.getSelectionManager().setSelectedObservations(List.of(obs2.getId()), false, null);
        ThemisActions.showObservationInPlan();
        assertEquals(plan.getId(), project.getCurrentPlanId());
    }

    @Test
    void planSnippetOfALocationIsAnImageOfItsPlan() throws Exception {
        CmsLocation loc = location("Tür", "POINT(100 100)");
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
            obs.setNumber(l.getNextObservationNumber());
            new LocationObservationDialog().editObservation(l, obs);
        });
        t.stop();
        List<CmsElementSummary> all = project.getObservations();
        assertEquals(1, all.size());
        CmsObservation obs = (CmsObservation) project.loadElement(all.get(0).getId(), project.getUser());
        assertEquals(loc.getId(), obs.getRelationAttribute("location").getFirstElementId());
        assertEquals(plan.getId(), obs.getRelationAttribute("plan").getFirstElementId());
        CmsLocation l = (CmsLocation) project.loadElement(loc.getId(), project.getUser());
        assertEquals(List.of(obs.getId()), l.getRelationAttribute("observations").getElementIds());
    }
}
