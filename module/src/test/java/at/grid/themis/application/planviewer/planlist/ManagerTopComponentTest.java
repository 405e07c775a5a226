package at.grid.themis.application.planviewer.planlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Buildings and plans manager: move a plan up in the order, rotate a plan together with its locations, add a building, plan versions. */
class ManagerTopComponentTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    CmsPlan eg;
    CmsPlan og;
    ScriptedDialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        PlanManager pm = new PlanManager(app, project);
        eg = pm.createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
        og = pm.createNewPlanElement("OG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "og.png", null);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    List<String> planOrder() {
        List<String> l = new ArrayList<>();
        for (CmsElementSummary s : project.getPlans()) {
            l.add(s.getTitle());
        }
        return l;
    }

    ManagerTopComponent managerWithSelected(CmsPlan plan) throws Exception {
        ManagerTopComponent[] m = new ManagerTopComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            m[0] = new ManagerTopComponent();
            m[0].reloadPlans(plan.getId());
        });
        SwingUtilities.invokeAndWait(() -> { });
        return m[0];
    }

    @Test
    void selectedPlanIsMovedUp() throws Exception {
        assertEquals(List.of("EG", "OG"), planOrder());
        ManagerTopComponent m = managerWithSelected(og);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((AbstractButton) field(m, "btnMoveUp")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(List.of("OG", "EG"), planOrder());
        ScriptedDialogs.unregister(m);
    }

    @Test
    void planRotatedWithLocationsTurnsImageAndPositions() throws Exception {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.setAttributeValue("position", "POINT(100 50)");
        loc.getRelationAttribute("plan").set(og.getId());
        loc.save();
        ManagerTopComponent m = managerWithSelected(og);
        SwingUtilities.invokeAndWait(() -> {
            try {
                Method r = ManagerTopComponent.class.getDeclaredMethod("rotatePlan", int.class, boolean.class);
                r.setAccessible(true);
                r.invoke(m, 90, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String pos = null;
        for (int i = 0; i < 100; i++) {
            pos = project.loadElement(loc.getId(), project.getUser()).getAttributeValue("position").replace(".0", "").replace(" ", "");
            if (!"POINT(10050)".equals(pos)) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals("POINT(250100)", pos);
        CmsPlan p = (CmsPlan) project.loadElement(og.getId(), project.getUser());
        BufferedImage img = ImageIO.read(p.getPlanFile());
        assertEquals(300, img.getWidth());
        assertEquals(400, img.getHeight());
        ScriptedDialogs.unregister(m);
    }

    interface Step<T> {
        void run(T panel) throws Exception;
    }

    /** Runs the step on the panel of this type once its modal dialog shows (the dialog holds the event thread meanwhile). */
    static <T> Timer onDialog(Class<T> type, Step<T> step) {
        Timer t = new Timer(200, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                T panel = w instanceof JDialog && w.isShowing() ? find((JDialog) w, type) : null;
                if (panel != null) {
                    t.stop();
                    try {
                        step.run(panel);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        });
        t.start();
        return t;
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T found = find((Container) k, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Object o, String name) throws Exception {
        ((AbstractButton) field(o, name)).doClick();
    }

    @Test
    void buildingIsAddedOnlyWithATitleAndShownInTheManager() throws Exception {
        ManagerTopComponent m = managerWithSelected(eg);
        CreateBuildingPanel[] p = new CreateBuildingPanel[1];
        // the building dialog is not modal: the manager learns of the new building from the saved-location action
        SwingUtilities.invokeAndWait(() -> {
            try {
                click(m, "btnAddBuilding");
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && find((JDialog) w, CreateBuildingPanel.class) != null) {
                        p[0] = find((JDialog) w, CreateBuildingPanel.class);
                    }
                }
                ((JTextField) field(p[0], "fieldBuildingTitle")).setText("");
                click(p[0], "btnSaveAndClsoe"); // refused, the dialog stays open
                ((JTextField) field(p[0], "fieldBuildingTitle")).setText("Haus A");
                click(p[0], "btnSaveAndClsoe");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(dialogs.shown.contains("Bitte einen Gebäudetitel eingeben."), dialogs.shown.toString());
        assertTrue(!p[0].isShowing());
        List<String> buildings = new ArrayList<>();
        for (CmsElementSummary b : project.getBuildings()) {
            buildings.add(b.getTitle());
        }
        assertEquals(List.of("Haus A"), buildings);
        javax.swing.JTree tree = (javax.swing.JTree) field(m, "tree");
        assertTrue(treeText(tree).contains("Haus A"), treeText(tree));
        ScriptedDialogs.unregister(m);
    }

    static String treeText(javax.swing.JTree tree) {
        StringBuilder b = new StringBuilder();
        javax.swing.tree.TreeModel model = tree.getModel();
        Object root = model.getRoot();
        for (int i = 0; i < model.getChildCount(root); i++) {
            b.append(model.getChild(root, i)).append(';');
        }
        return b.toString();
    }

    @Test
    void newPlanVersionBecomesCurrentAndTheCurrentVersionIsDeleted() throws Exception {
        File v2 = new File(tmp, "og-v2.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", v2);
        // "Neue Version" opens the plan dialog for a new version; the file is given as when dropped on it
        Timer t = onDialog(at.grid.themis.application.PlanPanel.class, p -> click(p, "btnSaveAndClsoe"));
        SwingUtilities.invokeAndWait(() -> ThemisActions.editPlan(og, v2, true));
        t.stop();
        CmsPlan p = (CmsPlan) project.loadElement(og.getId(), project.getUser());
        assertEquals(2, p.getPlanfiles().size());
        assertEquals(p.getPlanfiles().get(1).getId(), p.getCurrentPlanfileId());

        ManagerTopComponent m = managerWithSelected(og);
        SwingUtilities.invokeAndWait(() -> {
            try {
                click(m, "btnDeleteVersion");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        p = (CmsPlan) project.loadElement(og.getId(), project.getUser());
        assertEquals(1, p.getPlanfiles().size());
        assertEquals(400, ImageIO.read(p.getPlanFile()).getWidth());
        ScriptedDialogs.unregister(m);
    }

    @Test
    void portraitPlanWithAFreeLongSideGetsTheWidthOfThatSheet() throws Exception {
        File hoch = new File(tmp, "hoch.png");
        ImageIO.write(new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB), "png", hoch);
        // paper size "Frei" with a long side of 20 mm: a 1:2 portrait page is 10 mm wide, 118 px at 300 dpi
        List<Long> ids = new PlanManager(app, project).createNewPlanElements(hoch, null, "Hoch", -1, CmsPlan.Papersize.Custom, 20, null);
        CmsPlan p = (CmsPlan) project.loadElement(ids.get(0), project.getUser());
        assertEquals(118, ImageIO.read(p.getPlanFile()).getWidth());
    }

    @Test
    void twoUploadedPlanFilesBecomeTwoPlansAndAnEditedPlanKeepsItsNewTitle() throws Exception {
        File keller = new File(tmp, "keller.png");
        File dach = new File(tmp, "dach.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", keller);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", dach);
        // the manager's "add plan files" with two files chosen: one dialog for both
        CmsPlan fresh = project.createPlan(-1);
        int[] count = new int[1];
        Timer t = onDialog(at.grid.themis.application.PlanPanel.class, p -> click(p, "btnSaveAndClsoe"));
        SwingUtilities.invokeAndWait(() -> count[0] = ThemisActions.editPlan(fresh, List.of(keller, dach)));
        t.stop();
        assertEquals(2, count[0]);
        List<String> titles = new ArrayList<>();
        for (CmsElementSummary e : project.getPlans()) {
            titles.add(e.getTitle());
        }
        assertEquals(4, titles.size(), titles.toString());

        t = onDialog(at.grid.themis.application.PlanPanel.class, p -> {
            ((JTextField) field(p, "fldPlanName")).setText("Erdgeschoss");
            click(p, "btnSaveAndClsoe");
        });
        SwingUtilities.invokeAndWait(() -> ThemisActions.editPlan(eg, false));
        t.stop();
        assertEquals("Erdgeschoss", project.loadElement(eg.getId(), project.getUser()).getTitle());
    }

    @Test
    void aSingleFileChosenAfterSeveralReplacesThemAndOnlyItBecomesAPlan() throws Exception {
        File keller = new File(tmp, "keller.png");
        File dach = new File(tmp, "dach.png");
        File garage = new File(tmp, "garage.png");
        for (File f : new File[] {keller, dach, garage}) {
            ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", f);
        }
        CmsPlan fresh = project.createPlan(-1);
        int[] count = new int[1];
        // two files are dropped first, then the user drops a single other file instead
        Timer t = onDialog(at.grid.themis.application.PlanPanel.class, p -> {
            Method m = at.grid.themis.application.PlanPanel.class.getDeclaredMethod("planFilesSelected", List.class);
            m.setAccessible(true);
            m.invoke(p, List.of(garage));
            click(p, "btnSaveAndClsoe");
        });
        SwingUtilities.invokeAndWait(() -> count[0] = ThemisActions.editPlan(fresh, List.of(keller, dach)));
        t.stop();
        assertEquals(1, count[0]);
        List<String> titles = planOrder();
        assertEquals(3, titles.size(), titles.toString());
        assertTrue(titles.contains("garage"), titles.toString());
    }

    @Test
    void planCalibrationIsNotSavedBeforeBothPointsArePicked() throws Exception {
        // the plan's panel with its calibration part opened, "save calibration" pressed with no point picked
        SwingUtilities.invokeAndWait(() -> {
            try {
                PlanPanel p = new PlanPanel(new CmsElementSummary(eg));
                click(p, "btnToggleCalib");
                click(p, "btnCalibSave");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse(((CmsPlan) project.loadElement(eg.getId(), project.getUser())).isCalibrated());
    }
}
