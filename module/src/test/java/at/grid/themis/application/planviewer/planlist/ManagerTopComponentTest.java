package at.grid.themis.application.planviewer.planlist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Buildings and plans manager: move a plan up in the order, rotate a plan together with its locations. */
class ManagerTopComponentTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    CmsPlan eg;
    CmsPlan og;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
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
}
