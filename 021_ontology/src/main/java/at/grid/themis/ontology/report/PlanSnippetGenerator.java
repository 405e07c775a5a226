/*
 * Renders per-location plan excerpts ("Planausschnitte") as JPEG files for a report, drawing each
 * location's geometry over its plan image and cropping a square window around it. The static
 * generate methods and loadPlanSnippets walk every plan of the current project, keep only the
 * requested location ids, and return a map from location id to snippet file. Files are named by
 * location id and snippet size and reused when already on disk. A single ImagePanel is shared: its
 * background is set once per plan and its geometry is cleared and replaced for each location. The
 * icon cache and error counter persist across calls on the same instance.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.element.CmsElementSummary;
import at.grid.data.Box2D;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Prepares the Planausschnitte for reports...
 */
public class PlanSnippetGenerator {

    /**
     * Project and application are fetched once when the generator is created, so later calls keep
     * working on the project that was current at that time.
     */
    ThemisProject project = ThemisApplication.getInstance().getProject();

    private CmsReport rep;

    /**
     * Icons cached by their "iconfile" attribute value, so each icon file is read at most once per
     * generator instance.
     */
    private HashMap<String, Image> icons = new HashMap<String, Image>();
    private HashMap<String, CmsPlan> plans = new HashMap<String, CmsPlan>();

    /**
     * Edge length in pixels used for file naming and for scaling lines, fonts and points; the
     * constructor replaces the default with the report's value.
     */
    private int planSnippetSize = 400;
    /**
     * Icon size as a percentage of planSnippetSize, e.g. 10 of 400 gives 40 pixels; overwritten
     * from rep.planIconSize in the constructor.
     */
    private int iconSize = 10;
    private boolean useIcons;

    ImagePanel panel;
    /**
     * Plan whose image is currently the panel background in getPlanSnippetFile; -1 means no
     * background has been loaded yet, so the first call always loads one.
     */
    long currentPlanId = -1;

    /**
     * Zero until the first snippet error, which shows the single-error message; later errors show
     * the "many" message until resetErrorCounter is called.
     */
    int errorCounter = 0;

    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * Called after construction, this sets useIcons directly and skips the "icon" attribute check
     * that the constructor applies.
     */
    public PlanSnippetGenerator withIcon() {
        this.useIcons = true;
        return this;
    }

    public PlanSnippetGenerator withoutIcon() {
        this.useIcons = false;
        return this;
    }

    /**
     * Convenience overload with no progress handler; loadPlanSnippets substitutes a
     * DefaultProgressHandler.
     */
    public static HashMap<Long, File> generate(CmsReport rep, List<Long> locationIds) {
        return generate(rep, locationIds, null);
    }

    public static HashMap<Long, File> generate(CmsReport rep, List<Long> locationIds, ProgressHandler ph) {
        return new PlanSnippetGenerator(rep).loadPlanSnippets(ph, locationIds);
    }

    public static File generate(CmsReport rep, long locationId) {
        return generate(rep, locationId, null);
    }

    /**
     * Wraps the single id in a list and returns its file, or null when loading was cancelled or
     * the location lies on no plan with an image file.
     */
    public static File generate(CmsReport rep, long locationId, ProgressHandler ph) {
        PlanSnippetGenerator gen = new PlanSnippetGenerator(rep);
        HashMap<Long, File> map = gen.loadPlanSnippets(ph, Arrays.asList(locationId));
        return map == null ? null : map.get(locationId);
    }

    // constructor loads all plansnippets!
    public PlanSnippetGenerator(CmsReport rep, List<Long> locationIds) {
        this(rep, locationIds, null);
    }

    /**
     * Because useIcons is still false when this runs, icons end up enabled only if the report
     * shows snippet labels and the location attribute "icon" is in use.
     */
    public PlanSnippetGenerator(CmsReport rep, List<Long> locationIds, ProgressHandler ph) {
        this.rep = rep;
        this.useIcons = (this.useIcons || rep.planSnippetLabel) && app.getSettings().getLocationAttribute("icon").isUsed();
        this.planSnippetSize = rep.getPlanSnippetSize();
        this.iconSize = rep.planIconSize;
        if (locationIds != null && !locationIds.isEmpty()) {
            // Only the snippet files written to disk remain from this eager load, since the
            // returned map is not stored.
            loadPlanSnippets(ph, locationIds);
        }
    }

    public PlanSnippetGenerator(CmsReport rep) {
        this(rep, null, null);
    }

    /**
     * The result also lists files that already existed and were reused; ids on no plan with an
     * image get no entry. Returns null when the handler reports cancellation, discarding the map
     * built so far. locationIds is queried for every location of every plan with an image, so it
     * must not be null.
     */
    public HashMap<Long, File> loadPlanSnippets(ProgressHandler ph, List<Long> locationIds) {

        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        CmsLocation loc;
        File imagefile;
        CmsPlan plan;
        ArrayList<Long> planids = new ArrayList<Long>();
        HashMap<Long, File> result = new HashMap<Long, File>();

        // All sizes scale with the snippet size; at 400 pixels this gives line width 8, font size
        // 20, point size 20 and, with iconSize 10, a 40 pixel icon.
        int lineSize = (int) (planSnippetSize * 0.02);
        int fontSize = (int) (planSnippetSize * 0.05);
        int pointSize = (int) (planSnippetSize * 0.05);
        int iconSize = planSnippetSize * this.iconSize / 100;

        // Plan ids are collected first, and each plan is loaded in full inside the loop below.
        for (CmsElementSummary p : project.getPlans()) {
            planids.add(p.getId());
        }

        // create imagepanel
        this.panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());

        // create geometries for each plan
        for (long planid : planids) {
            // load plan
            plan = (CmsPlan) ThemisApplication.getInstance().getProject().loadElement(planid, ThemisApplication.getInstance().getProject().getUser());
            // Progress is reported once per plan, before its locations are processed.
            ph.progress("Planausschnitte werden erzeugt ... " + plan.getTitle());
            // check if there are points for this plan in our pointlist...
            List<Long> locsOnPlan = plan.getRelationAttribute("locations").getElementIds();

            // load plan file
            imagefile = plan.getPlanFile();
            // Plans without an image file are skipped, so their locations get no snippet.
            if (imagefile != null) {
                // A stored path that no longer exists falls back to a file of the same name in the
                // project's "data" folder.
                if (!imagefile.exists()) {
                    imagefile = new File(new File(project.getProjectFolder(), "data"),
                                         imagefile.getName());
                }
                loc = null;
                try {
                    // The background is set once per plan and shared by all of its locations
                    // below.
                    panel.setBackgroundImage(imagefile);
                    panel.setBackgroundTransparency(rep.getTransparency());
                    for (long id : locsOnPlan) {
                        // create file
                        if (!locationIds.contains(id)) {
                            continue;
                        }
                        // Name pattern is "<id>_<size>.jpg", e.g. 42_400.jpg, so snippets of
                        // different sizes do not overwrite each other.
                        File snippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(),
                                                    id + "_" + planSnippetSize + ".jpg");
                        // The entry is added before the existence check so that reused files are
                        // returned as well.
                        result.put(id, snippetfile);
                        // An existing file is reused without redrawing; this also skips the
                        // cancellation check further down.
                        if (snippetfile.isFile()) {
                            continue;
                        }
                        // add geometry
                        loc = (CmsLocation) project.loadElement(id, project.getUser());
                        try {
                            // The WKT position is converted into panel pixel coordinates, which
                            // needs the image height of the background just set.
                            SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
                            geom = transformGeometryToPanel(geom, plan, panel.getImageHeight());
                            String labelAttStr = app.getSettings().getDisplayLabelAttribute();
                            ThemisAttribute labelAtt = labelAttStr == null ? null : app.getSettings().getLocationAttribute(labelAttStr);
                            boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
                            String attString = "";
                            if (labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) {
                                attString = loc.getAttributeValue(labelAtt.getCmsCode());
                            }
                            // Label text is built from the display settings: the number flag, the
                            // location's full number and the value of the configured label
                            // attribute, which stays empty when no attribute code is set.
                            String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);

                            // Here labels always use the colour option's static colours, whatever
                            // its method; getPlanSnippetFile also handles per-location colours.
                            if (rep.planSnippetLabel) {
                                // set label
                                geom.setLabel(label);
                                ColorOption co = app.getSettings().getDisplayColorOption();
                                geom.getDisplay().setLabelColor(new Color(co.getStaticColor()));
                                geom.getDisplay().setLabelTextColor(new Color(co.getStaticForegroundColor()));
                            }

                            geom.getDisplay().setLinewidth(lineSize);
                            geom.getDisplay().setFontSize(fontSize);

                            String iconFilename = loc.getAttributeValue("iconfile");
                            File iconFile = null;

                            // The same icon is set on the standard, selected and off displays so
                            // it appears whatever state the geometry is drawn in.
                            if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
                                if (icons.containsKey(iconFilename)) {
                                    geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
                                    geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
                                    geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
                                } else {
                                    iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
                                    // A missing icon file only logs a warning; the geometry then
                                    // keeps its existing marker and no fallback point style is
                                    // applied.
                                    if (iconFile.isFile()) {
                                        Image icon = ImagePanel.readIcon(iconFile);
                                        geom.getDisplayStandard().setPointmarker(icon);
                                        geom.getDisplaySel().setPointmarker(icon);
                                        geom.getDisplayOff().setPointmarker(icon);
                                        // cache!
                                        icons.put(iconFilename, icon);
                                    } else {
                                        // icon file not found
                                        String m = project.getResourceText("error.plan-cannot-load-icon", ThemisApplication.getInstance().getLocale());
                                        project.getLogger().warning(m + " (" + iconFile.getName() + ")");
                                    }
                                }
                            } else {
                                // Without icons the point is drawn at pointSize in the point
                                // colour from the display settings.
                                geom.getDisplay().setDisplay(4, pointSize, new Color(app.getColorManager().getColorFromString(app.getSettings().getDisplayColorPoint())));
                            }
                            // Clearing first makes each snippet show only the current location,
                            // since the panel is shared across locations and plans.
                            panel.removeGeometries();
                            panel.setIconSize(iconSize);
                            panel.addGeometry(geom);

                            // check size
                            Box2D box = geom.getBox();
                            // Each side is raised to at least planSnippetSize before the window is
                            // enlarged below.
                            double w = box.getWidth();
                            if (w < planSnippetSize) {
                                w = planSnippetSize;
                            }
                            double h = box.getHeight();
                            if (h < planSnippetSize) {
                                h = planSnippetSize;
                            }
                            // These two lines always give a square of 1.5 times the larger side: a
                            // 50x30 box becomes 400x400 and then 600x600; an 800x100 box becomes
                            // 800x400 and then 1200x1200.
                            h = Math.max(h * 1.5, w * 1.5);
                            w = Math.max(h, w * 1.5);
                            Point centerPoint = geom.getCenterPoint();
                            double x0 = centerPoint.getX() - 0.5 * w;
                            int imageHeight = panel.getImageHeight();
                            int imageWidth = panel.getImageWidth();
                            // The window is shifted right to stay inside the image; if it is wider
                            // than the image, it becomes the whole width and its height is shrunk
                            // to match.
                            if (x0 < 0) {
                                x0 = 0;
                            }
                            if (x0 + w >= imageWidth) {
                                if (w > imageWidth) {
                                    w = imageWidth;
                                    h = w;
                                    x0 = 0;
                                } else {
                                    x0 = imageWidth - w - 1;
                                }
                            }
                            double y0 = centerPoint.getY() - 0.5 * h;
                            if (y0 < 0) {
                                y0 = 0;
                            }
                            // Vertical clamping mirrors the horizontal one; a window taller than
                            // the image becomes image-height square and is recentred horizontally.
                            // E.g. centre x 300, image 500x400, side 600: x0 0 and w 500 first,
                            // then h 400, w 400, x0 100.
                            if (y0 + h >= imageHeight) {
                                if (h > imageHeight) {
                                    h = imageHeight;
                                    y0 = 0;
                                    w = h;
                                    x0 = centerPoint.getX() - 0.5 * w;
                                    if (x0 < 0) {
                                        x0 = 0;
                                    } else if (x0 + w > imageWidth) {
                                        x0 = imageWidth - w - 1;
                                    }
                                } else {
                                    y0 = imageHeight - h - 1;
                                }
                            }

                            // The cropped region of the rendered panel is written as JPEG to the
                            // name already placed in the result map.
                            ImageIO.write(panel.getImageSubset((int) x0, (int) y0, (int) w, (int) h), "jpg", snippetfile);
                        } catch (Exception e) {
                            // A failure affects only this location; its map entry stays and the
                            // loop continues with the next id.
                            if (errorCounter == 0) {
                                app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create") + ": "
                                                                + e.getLocalizedMessage(), loc.getTitle());
                                errorCounter++;
                            } else {
                                app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": "
                                                                + e.getLocalizedMessage(), loc.getTitle());
                            }
                            e.printStackTrace();
                        }
                        // Cancellation is checked only after a location was actually drawn or
                        // failed.
                        if (ph.isCancelled()) {
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // Failure to load or prepare the plan image skips the rest of this plan's
                    // locations without touching errorCounter.
                    app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": "
                                                    + e.getLocalizedMessage(), plan.getTitle());
                }
            }
        }
        return result;
    }

    /**
     * Lets the next failure show the single-error message again instead of the "many" variant.
     */
    public void resetErrorCounter() {
        this.errorCounter = 0;
    }

    /**
     * Renders one location on demand, reusing the panel and only reloading the background when the
     * plan differs from the last call. Returns the snippet file, or null for a null location, a
     * location without plan, a missing plan image or any error.
     */
    @Deprecated
    public File getPlanSnippetFile(CmsLocation loc, ProgressHandler ph) {
        if (loc == null) {
            return null;
        }

        File imagefile;
        CmsPlan plan;

        int lineSize = (int) (planSnippetSize * 0.02);
        int fontSize = (int) (planSnippetSize * 0.05);
        int pointSize = (int) (planSnippetSize * 0.05);
        int iconSize = planSnippetSize * this.iconSize / 100;

        // The plan comes from the location itself instead of from a scan of all project plans.
        plan = loc.getPlan();
        if (plan == null) {
            return null;
        }

        // check if this file already exists...
        File snippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(),
                                    loc.getId() + "_" + this.planSnippetSize + ".jpg");
        // Already rendered snippets of this size are returned at once, without loading the plan.
        if (snippetfile.isFile()) {
            return snippetfile;
        }

        // load plan-file
        imagefile = plan.getPlanFile();
        // Unlike loadPlanSnippets there is no fallback to the project's "data" folder; a missing
        // image yields null.
        if (imagefile == null || !imagefile.isFile()) {
            return null;
        }

        try {
            // create panel
            if (this.panel == null) {
                this.panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
            }
            // Comparing with currentPlanId avoids reloading the background image when consecutive
            // calls use the same plan.
            if (currentPlanId != plan.getId()) {
                panel.setBackgroundImage(imagefile);
                panel.setBackgroundTransparency(rep.getTransparency());
                this.currentPlanId = plan.getId();
            }

            // add geometry
            try {
                SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
                geom = transformGeometryToPanel(geom, plan, panel.getImageHeight());

                // set label...
                ThemisApplication app = ThemisApplication.getInstance();
                String labelAttStr = app.getSettings().getDisplayLabelAttribute();
                ThemisAttribute labelAtt = labelAttStr == null ? null : app.getSettings().getLocationAttribute(labelAttStr);
                boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
                String attString = "";
                if (labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) {
                    attString = loc.getAttributeValue(labelAtt.getCmsCode());
                }
                String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);

                if (rep.planSnippetLabel) {
                    // set label
                    geom.setLabel(label);

                    ColorOption co = app.getSettings().getDisplayColorOption();
                    // STATIC and NOCOLOR use the fixed label colours; other methods take a colour
                    // per location.
                    if (co.getMethod() == ColorOption.Method.STATIC || co.getMethod() == ColorOption.Method.NOCOLOR) {
                        geom.getDisplay().setLabelColor(new Color(co.getStaticColor()));
                        geom.getDisplay().setLabelTextColor(new Color(co.getStaticForegroundColor()));
                    } else {
                        // Fallback order for the label background is the location's own colour,
                        // then the static colour, then blue; the text colour is derived from the
                        // chosen background.
                        Integer bgcolor = co.getColor(loc, null);
                        if (bgcolor == null) {
                            bgcolor = co.getStaticColor();
                        }
                        if (bgcolor == null) { // if still null => default static-color
                            bgcolor = Color.BLUE.getRGB();
                        }

                        geom.getDisplay().setLabelColor(new Color(bgcolor), true);
                        geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)), true);
                    }
                }

                // line width and font size
                geom.getDisplay().setLinewidth(lineSize);
                geom.getDisplay().setFontSize(fontSize);

                String iconFilename = loc.getAttributeValue("iconfile");
                File iconFile = null;

                if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
                    if (icons.containsKey(iconFilename)) {
                        geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
                        geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
                        geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
                    } else {
                        iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
                        if (iconFile.isFile()) {
                            Image icon = ImagePanel.readIcon(iconFile);
                            geom.getDisplayStandard().setPointmarker(icon);
                            geom.getDisplaySel().setPointmarker(icon);
                            geom.getDisplayOff().setPointmarker(icon);
                            // cache!
                            icons.put(iconFilename, icon);
                        } else {
                            // icon file not found
                            String m = project.getResourceText("error.plan-cannot-load-icon",
                                                               ThemisApplication.getInstance().getLocale());
                            project.getLogger().warning(m + " (" + iconFile.getName() + ")");
                        }
                    }
                } else {
                    geom.getDisplay().setDisplay(4, pointSize, new Color(app.getColorManager().getColorFromString(app.getSettings().getDisplayColorPoint())));
                }
                panel.removeGeometries();
                panel.setIconSize(iconSize);
                panel.addGeometry(geom);

                // check size
                Box2D box = geom.getBox();
                double w = box.getWidth();
                // Sizes are read from the report here rather than from the planSnippetSize field;
                // the crop window is then computed exactly as in loadPlanSnippets.
                if (w == 0 || w < rep.getPlanSnippetSize()) {
                    w = rep.getPlanSnippetSize();
                }
                double h = box.getHeight();
                if (h == 0 || h < rep.getPlanSnippetSize()) {
                    h = rep.getPlanSnippetSize();
                }
                h = Math.max(h * 1.5, w * 1.5);
                w = Math.max(h, w * 1.5);
                Point centerPoint = geom.getCenterPoint();
                double x0 = centerPoint.getX() - 0.5 * w;
                int imageHeight = panel.getImageHeight();
                int imageWidth = panel.getImageWidth();
                if (x0 < 0) {
                    x0 = 0;
                }
                if (x0 + w >= imageWidth) {
                    if (w > imageWidth) {
                        w = imageWidth;
                        h = w;
                        x0 = 0;
                    } else {
                        x0 = imageWidth - w - 1;
                    }
                }
                double y0 = centerPoint.getY() - 0.5 * h;
                if (y0 < 0) {
                    y0 = 0;
                }
                if (y0 + h >= imageHeight) {
                    if (h > imageHeight) {
                        h = imageHeight;
                        y0 = 0;
                        w = h;
                        x0 = centerPoint.getX() - 0.5 * w;
                        if (x0 < 0) {
                            x0 = 0;
                        } else if (x0 + w > imageWidth) {
                            x0 = imageWidth - w - 1;
                        }
                    } else {
                        y0 = imageHeight - h - 1;
                    }
                }

                // The file is returned only after it has been written successfully.
                ImageIO.write(panel.getImageSubset((int) x0, (int) y0, (int) w, (int) h), "jpg", snippetfile);
                return snippetfile;
            } catch (Exception e) {
                // Errors while drawing follow the same counter rule as in loadPlanSnippets and
                // return null.
                if (errorCounter == 0) {
                    this.app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create") + ": "
                                                         + e.getLocalizedMessage(), loc.getTitle());
                    errorCounter++;
                } else {
                    this.app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": "
                                                         + e.getLocalizedMessage(), loc.getTitle());
                }
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            // Background loading errors are shown only when no error has been reported yet, and do
            // not switch later messages to the "many" variant.
            if (errorCounter == 0) {
                this.app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": "
                                                     + e.getLocalizedMessage(), plan.getTitle());
                errorCounter++;
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts a geometry from plan coordinates to image pixels. Uncalibrated plans return the
     * geometry unchanged; otherwise the calibration of the current plan file is used, or else the
     * one stored on the calibrated plan file element.
     */
    public static SimpleGeometry transformGeometryToPanel(SimpleGeometry geom, CmsPlan plan, int imageHeight) {

        if (!plan.isCalibrated()) {
            return geom;
        } else {
            if (plan.isCurrentPlanfileCalibrated()) {
                return geom.retransform(imageHeight, plan.getGeometry());
            } else {
                return geom.retransform(imageHeight, plan.getCalibPlanfileElement().getCalibration().toGeometry());
            }
        }
    }

    /**
     * Uses the same choice of calibration as transformGeometryToPanel but calls transform instead
     * of retransform; uncalibrated plans again return the geometry unchanged.
     */
    public static SimpleGeometry transformGeometryToPlan(SimpleGeometry geom, CmsPlan plan, int imageHeight) {

        if (!plan.isCalibrated()) {
            return geom;
        } else {
            if (plan.isCurrentPlanfileCalibrated()) {
                return geom.transform(imageHeight, plan.getGeometry());
            } else {
                return geom.transform(imageHeight, plan.getCalibPlanfileElement().getCalibration().toGeometry());
            }
        }
    }

}
