/*
 * Checks two-point coordinate calibration of a plan on a freshly created project, reading location
 * positions back from the store as WKT to see where they ended up. Each test makes a 400 by 300
 * pixel plan and maps pixel (0,0) to (1000,2000) and (400,300) to (1800,2600). With that mapping a
 * pixel x of 100 becomes 1000 + 100·800/400 = 1200, and removing the calibration brings it back to
 * 100. Locations are moved either by the plan's save or explicitly by applyPlanCalibration, which
 * is told the calibration the position was recorded in. open() must run before location(), because
 * the helper ties each location to the plan it creates.
 */
package at.grid.themis.ontology.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plan calibration with two points: locations move into the new reference system and back when it is removed. */
class PlanCalibrationTest {

    /**
     * JUnit fills this with a fresh folder for each test, used both as data folder and as project
     * parent, so no stored state crosses tests.
     */
    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    CmsPlan plan;

    /**
     * The order matters: data folder, then the full licence, then the project, and only then the
     * plan. The plan is built from an empty in-memory image of 400 by 300 pixels, the pixel extent
     * the calibration below refers to.
     */
    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        plan = new PlanManager(app, project).createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Creates and saves a location on the current plan with its position given as WKT. It never
     * calls applyPlanCalibration, so the position is stored exactly as given.
     */
    CmsLocation location(String wkt) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.setAttributeValue("position", wkt);
        loc.getRelationAttribute("plan").set(plan.getId());
        loc.save();
        return loc;
    }

    /**
     * Reloads the location by id and parses its stored position, so moves the plan made on save
     * are seen rather than the fields of the object the test holds.
     */
    double[] xy(CmsLocation loc) {
        return xy(((CmsLocation) project.loadElement(loc.getId(), project.getUser())).getAttributeValue("position"));
    }

    /**
     * Every character other than digits, dots, spaces and minus signs becomes a space, so
     * "POINT(100 100)" leaves "100 100". Only the first two numbers are read, and a string with
     * fewer numbers throws.
     */
    static double[] xy(String wkt) {
        String[] p = wkt.replaceAll("[^0-9. -]", " ").trim().split("\\s+");
        return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    @Test
    void coordinateCalibrationMovesLocationsAndRemovingItMovesThemBack() {
        CmsLocation loc = location("POINT(100 100)");
        // Pixel (0,0) maps to (1000,2000) and (400,300) to (1800,2600), a factor of 2 on both
        // axes, so x 100 becomes 1000 + 100·2 = 1200.
        plan.updateCalibration(CmsPlan.CALIB_COORDINATES, 0, 0, 400, 300, 1000, 2000, 1800, 2600);
        plan.save();
        assertTrue(plan.isCalibrated() && plan.isCurrentPlanfileCalibrationBase());
        assertEquals(1200, xy(loc)[0], 1e-6);

        // as the plan manager does: the plan is loaded anew before the calibration is removed
        plan = (CmsPlan) project.loadElement(plan.getId(), project.getUser());
        // Removing the calibration converts positions back to pixels: (1200 − 1000) / 2 = 100 on
        // x.
        plan.removeCalibration();
        plan.save();
        assertFalse(plan.isCalibrated());
        assertEquals(100, xy(loc)[0], 1e-6);
        assertEquals(100, xy(loc)[1], 1e-6);
    }

    @Test
    void importedUncalibratedLocationIsMovedIntoTheCalibratedPlan() {
        plan.updateCalibration(CmsPlan.CALIB_COORDINATES, 0, 0, 400, 300, 1000, 2000, 1800, 2600);
        plan.save();
        // Created after the calibration with the helper, which skips applyPlanCalibration, so this
        // position stays at 50 and contrasts with the converted one.
        CmsLocation ref = location("POINT(50 50)");
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Fenster");
        loc.setAttributeValue("position", "POINT(50 50)");
        loc.getRelationAttribute("plan").set(plan.getId());
        // "none" says the position was recorded without calibration, so it is treated as pixels
        // and moved: 1000 + 50·2 = 1100.
        loc.applyPlanCalibration("none");
        loc.save();
        assertEquals(1100, xy(loc)[0], 1e-6);
        // a location already in this plan's reference system stays where it is
        String same = plan.getCurrentPlanfileElement().getCalibration().toString();
        CmsLocation again = (CmsLocation) project.loadElement(loc.getId(), project.getUser());
        again.applyPlanCalibration(same);
        assertEquals(1100, xy(again.getAttributeValue("position"))[0], 1e-6);
        assertEquals(50, xy(ref)[0], 1e-6);
    }

    @Test
    void importedCalibratedLocationGoesBackToPixelsInAnUncalibratedPlan() {
        plan.updateCalibration(CmsPlan.CALIB_COORDINATES, 0, 0, 400, 300, 1000, 2000, 1800, 2600);
        plan.save();
        // Kept as text before removal so it can later be passed as the reference system an
        // imported position came from.
        String calib = plan.getCurrentPlanfileElement().getCalibration().toString();
        plan = (CmsPlan) project.loadElement(plan.getId(), project.getUser());
        plan.removeCalibration();
        plan.save();
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Fenster");
        loc.setAttributeValue("position", "POINT(1100 2100)");
        loc.getRelationAttribute("plan").set(plan.getId());
        // The position is in the removed calibration, so it is converted back to pixels: (1100 −
        // 1000) / 2 = 50.
        loc.applyPlanCalibration(calib);
        loc.save();
        assertEquals(50, xy(loc)[0], 1e-6);
    }

    @Test
    void aNewPlanVersionWithoutCalibrationKeepsThePixelExtent() throws Exception {
        plan.updateCalibration(CmsPlan.CALIB_COORDINATES, 0, 0, 400, 300, 1000, 2000, 1800, 2600);
        plan.save();
        File og = new File(tmp, "og.png");
        javax.imageio.ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", og);
        // The new version gets a new image of the same size but no calibration of its own. The
        // plan still counts as calibrated while its current plan file does not, and the extent
        // corner stays at the pixel origin 0.
        plan = new PlanManager(app, project).addNewPlanVersion(plan, og, null, CmsPlan.Papersize.A3, 0);
        assertTrue(plan.isCalibrated());
        assertFalse(plan.isCurrentPlanfileCalibrated());
        assertEquals(0, plan.getPlanExtent().getCorner().x, 1e-6);
    }
}
