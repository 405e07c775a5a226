/*
 * Models a plan that owns a list of uploaded planfile images, tracks which one is current, and
 * georeferences the locations placed on it. Most getters resolve the current planfile through
 * getCurrentPlanfileElement. That method falls back to the last planfile or creates one, and
 * backfills missing pixel dimensions. Each planfile holds its own calibration, while the plan
 * records the method and the base planfile. The first calibration fixes both and rewrites the
 * stored location geometries through calculateGeoreference, with the cached geo field as the
 * transform currently applied to them. Lifecycle hooks keep sort order, building title, the
 * locations relation and the current event in step on create, load and save.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.PlanCreator1;
import at.grid.util.Dimension;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class CmsPlan extends ThemisElement {

    /**
     * Calibration method codes, stored in the calibmethod attribute and in each
     * CmsPlanCalibration; CALIB_NONE (0) means uncalibrated.
     */
    public final static int CALIB_NONE = 0;
    public final static int CALIB_POINTS = 1;
    public final static int CALIB_COORDINATES = 2;
    public final static int CALIB_WORLDFILE = 3;

    /**
     * Resolution used in getPaperWidth and getPaperHeight to turn stored pixel sizes into
     * millimetres.
     */
    public static final int DPI = 300;
    public static final float INCH_MM = 25.4f;
    
    public final static List<String> VALID_EXTENSIONS = Arrays.asList("pdf","jpg","jpeg","png");
    
    
    /**
     * Paper formats with sizes in millimetres; PDF carries 0×0 and Custom -1×-1 instead of a real
     * size, and toString gives the label shown to users.
     */
    public static enum Papersize {

        PDF("Wie in PDF", 0, 0),
        A4("DIN A4", 210, 297),
        A3("DIN A3", 297, 420),
        A2("DIN A2", 420, 594),
        A1("DIN A1", 594, 840),
        A0("DIN A0", 840, 1188),
        Custom("Frei", -1, -1);

        private String lbl;
        private int width;
        private int height;

        Papersize(String lbl, int width, int height) {
            this.lbl = lbl;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return lbl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getWidthAndHeight() {
            return width * height;
        }

        public static boolean isLandscape(int w, int h) {
            return w > h;
        }
    }
    /**
     * Transform currently applied to this plan's stored location geometries. It is set in postLoad
     * from the current planfile's calibration and replaced by calculateGeoreference; when it is
     * null, positions are not undone before a new transform is applied.
     */
    GridGeometry geo = null;
    /**
     * Lazily cached building element, filled on the first getBuilding call and not refreshed
     * afterwards.
     */
    CmsLocation building = null;

    @Override
    public String getSummary() {
        // Picks the singular resource key for exactly one location and the plural key otherwise,
        // zero included.
        int countloc = getRelationAttribute("locations").size();

        String res = "text.plan.location" + (countloc == 1 ? "" : "s");
        return app.getResourceText(res, themis.getLocale());
    }

    @Override
    public String getTitle() {
        return getAttributeValue("title");
    }

    /**
     * Builds "<building>_<title>" when a building is related, otherwise just the title, and
     * replaces both slash kinds with hyphens; e.g. building "B1" and title "EG/Nord" give
     * "B1_EG-Nord".
     */
    public String getFilename() {
        String buildingtitle = getRelationAttribute("building").getFirstElementTitle();
        String plantitle = getTitle();
        if (buildingtitle != null) {
            plantitle = buildingtitle + "_" + plantitle;
        }
        plantitle = plantitle.replaceAll("\\\\", "-");
        plantitle = plantitle.replaceAll("/", "-");
        return plantitle;
    }

    public long getBuildingId() {
        return getRelationAttribute("building").getFirstElementId();
    }

    public CmsLocation getBuilding() {
        if (getRelationAttribute("building").isEmpty()) {
            return null;
        }
        if (building == null) {
            building = (CmsLocation) getRelationAttribute("building").getFirstElement().getElement();
        }
        return building;
    }

    /**
     * Compares width times height of the current planfile in millimetres with the enum's products,
     * so orientation does not matter: 210×297 and 297×210 both give 62370 and A4. A near size such
     * as 211×297 falls to Custom, and PDF is never returned.
     */
    public Papersize getPapersize() {
        int w = getPaperWidth();
        int h = getPaperHeight();
        int wxh = w * h;
        switch (wxh) {
            case 62370:
                return Papersize.A4;
            case 124740:
                return Papersize.A3;
            case 249480:
                return Papersize.A2;
            case 498960:
                return Papersize.A1;
            case 997920:
                return Papersize.A0;
            default:
                return Papersize.Custom;
        }
    }

    /**
     * Converts pixels at 300 DPI to whole millimetres: 2480 px × 25.4 / 300 = 209.97, rounded to
     * 210; a height of 3508 px likewise gives 297.
     */
    public int getPaperWidth() {
        return Math.round(INCH_MM * getCurrentPlanfileElement().getIntegerAttribute("imagewidth").getIntValue() / (float) DPI);
    }

    public int getPaperHeight() {
        return Math.round(INCH_MM * getCurrentPlanfileElement().getIntegerAttribute("imageheight").getIntValue() / (float) DPI);
    }

    public long getCurrentPlanfileId() {
        return getLongAttribute("currentplanfile").getLong();
    }

    public String getCurrentPlanfileName() {
        CmsPlanfile currentPlanfileElement = getCurrentPlanfileElement();
        if (currentPlanfileElement != null) {
            return currentPlanfileElement.getUploadAttribute("image").getFirstUploadItemName();
        }
        return null;
    }

    /**
     * Resolves the current planfile by id and falls back to the last related planfile when that id
     * does not resolve. When there are no planfiles it creates one, links it and makes it current.
     * A planfile with an uploaded image but a stored width of 0 gets its size read from the image
     * and saved before it is returned.
     */
    public CmsPlanfile getCurrentPlanfileElement() {
        long currentPlanfileId = getCurrentPlanfileId();
        CmsPlanfile planfile = (CmsPlanfile) getRelationAttribute("planfiles").getFullElement(currentPlanfileId);
        if (planfile == null) {
            CmsElementSummary lastElement = getRelationAttribute("planfiles").getLastElement();
            if (lastElement != null) {
                planfile = (CmsPlanfile) getRelationAttribute("planfiles").getFullElement(lastElement.getId());
            }

        }
        if (planfile == null) {
            planfile = (CmsPlanfile) getProject().createElement("planfile");
            getRelationAttribute("planfiles").add(planfile);
            setCurrentPlanfile(planfile.getId());
        }
        if (planfile.getIntegerAttribute("imagewidth").getIntValue() == 0 && planfile.getUploadAttribute("image").size() > 0) {
            updatePlanfileImageDimensions(planfile);
        }
        return planfile;
    }

    public void setCurrentPlanfile(long id) {
        getLongAttribute("currentplanfile").setValue(id);
    }

    /**
     * Keeps at least one planfile: with fewer than two it does nothing, and after the delete the
     * first remaining planfile becomes current.
     */
    public void deleteCurrentPlanfile() {
        if (getPlanfiles().size() < 2) {
            return;
        }
        long currentPlanfileId = getCurrentPlanfileId();
        // Checked before the delete, because afterwards the current id points to a different
        // planfile.
        boolean wasCalibrationBase = isCurrentPlanfileCalibrationBase();
        getRelationAttribute("planfiles").delete(currentPlanfileId);
        setCurrentPlanfile(getRelationAttribute("planfiles").getFirstElementId());

        // The calibration base is repointed to the new current planfile only when the deleted
        // planfile was the base.
        if (wasCalibrationBase) {
            setCalibPlanfile();
        }
    }

    public List<CmsElementSummary> getPlanfiles() {
        return getRelationAttribute("planfiles").getElements();
    }

    public File getPlanFile() {
        CmsElement planfile = getCurrentPlanfileElement();
        if (planfile == null) {
            return null;
        }

        return planfile.getUploadAttribute("image").getFirstUploadItemFile();
    }

    public String getPlanFileName() {
        CmsElement planfile = getCurrentPlanfileElement();
        return planfile == null ? "" : planfile.getUploadAttribute("image").getFirstUploadItemName();
    }

    /**
     * Returns the longer pixel side of the current image. When width or height is 0, it reads the
     * size from the file with the JPEG reader and stores it, saving only planfiles that are not
     * new.
     */
    public long getPlanLongside() {
        CmsElement planfile = getCurrentPlanfileElement();
        if (planfile == null) {
            return 0;
        }

        int w = planfile.getIntegerAttribute("imagewidth").getIntValue();
        int h = planfile.getIntegerAttribute("imageheight").getIntValue();
        if (w * h == 0) {
            UploadItem item = planfile.getUploadAttribute("image").getFirstUploadItem();
            if (item != null) {
                Dimension d = Util.getJPEGDimension(item.getFile());
                if (d != null) {
                    w = d.width;
                    h = d.height;

                    planfile.getIntegerAttribute("imagewidth").setValue(w);
                    planfile.getIntegerAttribute("imageheight").setValue(h);
                    if (!planfile.isNew()) {
                        planfile.save();
                    }
                }
            }
        }
        return Math.max(w, h);
    }

    /**
     * A calibrated planfile gives its georeferenced grid; otherwise the extent is the image in
     * pixels, with its corner at 0,0 and a cell size of 1.
     */
    public GridGeometry getPlanExtent() {
        CmsPlanfile planfile = getCurrentPlanfileElement();
        if (isCurrentPlanfileCalibrated()) {
            return planfile.getCalibration().toGeometry();
        }

        return new GridGeometry(
                planfile.getIntegerAttribute("imagewidth").getIntValue(),
                planfile.getIntegerAttribute("imageheight").getIntValue(),
                new Coordinates2D(0, 0),
                1.0);
    }

    /**
     * Plan-level check on calibmethod, unlike isCurrentPlanfileCalibrated, which looks only at the
     * current planfile's own calibration.
     */
    public boolean isCalibrated() {
        return getCalibMethod() != CALIB_NONE;
    }

    public boolean isCurrentPlanfileCalibrated() {
        CmsPlanCalibration calib = getCurrentPlanfileElement().getCalibration();
        return calib != null && calib.getMethod() != CALIB_NONE;
    }

    public int getCalibMethod() {
        if (hasAttribute("calibmethod")) {
            return getIntegerAttribute("calibmethod").getIntValue();
        }
        return CALIB_NONE;
    }

    /**
     * Once calibrated, a switch from one real method to another throws; setting CALIB_NONE or the
     * same method passes.
     */
    public void setCalibMethod(int method) {
        if (isCalibrated() && method != CALIB_NONE && method != getCalibMethod()) {
            throw new IllegalStateException("Plan is already calibrated");
        }
        getIntegerAttribute("calibmethod").setValue(method);
    }

    /**
     * -1 when no calibration base is recorded.
     */
    public long getCalibPlanfileId() {
        if (hasAttribute("calibplanfile")) {
            return getLongAttribute("calibplanfile").getLong();
        }
        return -1;
    }

    private void setCalibPlanfile() {
        getLongAttribute("calibplanfile").setValue(getCurrentPlanfileId());
    }

    /**
     * True only when the plan is calibrated and the current planfile is the recorded calibration
     * base.
     */
    public boolean isCurrentPlanfileCalibrationBase() {
        return isCalibrated() && getCurrentPlanfileId() == getCalibPlanfileId();
    }

    /**
     * Returns the base planfile only when the stored id is positive and the datastorage reports it
     * as a planfile. Otherwise it sets the attribute to -1 and returns null, so even this read can
     * change the plan's state.
     */
    public CmsPlanfile getCalibPlanfileElement() {
        long id = getLongAttribute("calibplanfile").getLong();
        if (id > 0 && "planfile".equals(app.getDatastorage().getElementtypeById(id))) {
            return (CmsPlanfile) getRelationAttribute("planfiles").getFullElement(id);
        } else {
            //reset invalid value
            getLongAttribute("calibplanfile").setValue(-1);
        }
        return null;
    }

    /**
     * The image size falls back to reading the file as JPEG, then to a default Dimension; the new
     * planfile is saved, linked and made current.
     */
    public void addPlanFile(File f, File pdf, Dimension d, Date dt) {
        if (d == null) {
            d = Util.getJPEGDimension(f);
        }

        if (d == null) {
            d = new Dimension();
        }

        CmsElement planfile = getProject().createElement("planfile");
        planfile.getUploadAttribute("image").addUpload(f);
        if (pdf != null) {
            planfile.getUploadAttribute("pdf").addUpload(pdf);
        }
        planfile.getDateAttribute("uploaddate").setDate(dt);
        planfile.getIntegerAttribute("imagewidth").setValue(d.width);
        planfile.getIntegerAttribute("imageheight").setValue(d.height);
        // The relation keeps only the link, so the new planfile is stored here.
        planfile.save();
        getRelationAttribute("planfiles").add(planfile);
        setCurrentPlanfile(planfile.getId());
    }

    public boolean hasGeometry() {
        CmsPlanCalibration calib = getCurrentPlanfileElement().getCalibration();
        return calib != null && calib.toGeometry() != null;
    }

    /**
     * Returns the cached geo field without recomputing it; hasGeometry instead asks the current
     * planfile's calibration.
     */
    public GridGeometry getGeometry() {
        return geo;
    }

    /**
     * Builds both the grid and the stored calibration from worldfile text and the current image
     * size; a parse failure is logged and nothing is changed.
     */
    public void updateCalibration(String worldfile) {
        try {
            CmsPlanfile planfile = getCurrentPlanfileElement();
            GridGeometry newGeo = new GridGeometry(worldfile,
                    planfile.getIntegerAttribute("imagewidth").getIntValue(),
                    planfile.getIntegerAttribute("imageheight").getIntValue());
            CmsPlanCalibration calib = new CmsPlanCalibration(worldfile,
                    planfile.getIntegerAttribute("imagewidth").getIntValue(),
                    planfile.getIntegerAttribute("imageheight").getIntValue());

            updateCalibration(CALIB_WORLDFILE, planfile, calib, newGeo);
        } catch (IOException ex) {
            Logger.getLogger(CmsPlan.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Two plan points and their geo counterparts define the calibration. Dimensions are backfilled
     * first because toGeometry needs the image height.
     */
    public void updateCalibration(int method, double planX1, double planY1, double planX2, double planY2, double geoX1, double geoY1, double geoX2, double geoY2) {
        CmsPlanfile planfile = getCurrentPlanfileElement();
        if (planfile.getIntegerAttribute("imageheight").getIntValue() == 0) { //entries without dimension
            updatePlanfileImageDimensions(planfile);
        }
        CmsPlanCalibration calib = new CmsPlanCalibration(planX1, planY1, planX2, planY2, geoX1, geoY1, geoX2, geoY2,
                planfile.getIntegerAttribute("imagewidth").getIntValue(),
                planfile.getIntegerAttribute("imageheight").getIntValue());

        // Needed because the point constructor leaves the method at -1.
        calib.setMethod(method);
        GridGeometry newGeo = calib.toGeometry();

        updateCalibration(method, planfile, calib, newGeo);
    }

    /**
     * The first calibration records the method and the current planfile as the base, then rewrites
     * location geometries with newGeo. Later calls must use the same method or they throw
     * IllegalArgumentException. They only store the calibration on the planfile and leave the
     * locations in the base calibration.
     */
    public void updateCalibration(int method, CmsPlanfile planfile, CmsPlanCalibration calib, GridGeometry newGeo) {
        boolean updateLocations = false;
        if (!isCalibrated()) {
            setCalibMethod(method);
            updateLocations = true;
            setCalibPlanfile();
        } else if (getCalibMethod() != method) {
            throw new IllegalArgumentException("Calibration method mismatch");
        }

        if (updateLocations) {
            calculateGeoreference(newGeo);
        }

        planfile.setCalibration(calib);
        planfile.save();
    }

    /**
     * Locations are transformed back with the still-cached geo before the method is cleared; then
     * every planfile's calibration is removed and saved.
     */
    public void removeCalibration() {
        calculateGeoreference(null);
        setCalibMethod(CALIB_NONE);
        getLongAttribute("calibplanfile").clear();
        for (CmsElement planfile : getRelationAttribute("planfiles").getFullElements()) {
            ((CmsPlanfile) planfile).removeCalibration();
            planfile.save();
        }
    }

    /**
     * Does nothing, geo included, when the project is not open. For each location on this plan,
     * position and label position are first undone with the old geo and then mapped with newGeo,
     * and a null transform skips its step. Finally geo becomes newGeo and the plan is saved.
     */
    private void calculateGeoreference(GridGeometry newGeo) {
        if (!getProject().isOpen()) {
            return;
        }
        if (geo == null && isCalibrated() && getCalibPlanfileElement() != null && getCalibPlanfileElement().getCalibration() != null) {
            // geo is null after a load when the current planfile has no calibration, so the base
            // planfile's calibration is taken as the transform to undo.
            geo = getCalibPlanfileElement().getCalibration().toGeometry(); // reloaded plan: locations are in the base calibration
        }
        //recalculate georeference of existing locations
        CmsElement loc = getProject().getDefaultElement("location");

        // Selects title, position and label position of the locations whose plan relation holds
        // this plan's id; the columns come back with the location prefix read below.
        CmsSqlSearch s = new CmsSqlSearch(getProject(), getProject().getUser(), false);
        s.setElementtypes("location");
        s.addSelectTitle("meta_title");
        s.addSelectAttribute(loc.getAttribute("position"));
        s.addSelectAttribute(loc.getAttribute("labelposition"));
        s.addWhereRelationId(loc.getAttribute("plan"), "=", Long.toString(this.getId()));
        s.setIgnoreTrash();
        SearchResult result = s.search();
        for (DataRecord rec : result.getResult()) {
            SimpleGeometry geom = SimpleGeometry.fromWKT(rec.getString("locationposition"));
            SimpleGeometry geomlabel = null;
            String labelpos = rec.getString("locationlabelposition");
            // Empty label text means no label, so only the position is rewritten for that record.
            if (labelpos != null && !"".equals(labelpos)) {
                geomlabel = SimpleGeometry.fromWKT(labelpos);
            }
            if (geo != null) {
                geom = geom.retransform(0, geo);
                if (geomlabel != null) {
                    geomlabel = geomlabel.retransform(0, geo);
                }
            }
            if (newGeo != null) {
                geom = geom.transform(0, newGeo);
                if (geomlabel != null) {
                    geomlabel = geomlabel.transform(0, newGeo);
                }
            }

            // Writes the WKT straight to the location table by element id, without going through
            // the location elements.
            getProject().getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET position = '" + geom.toWKT() + "' WHERE idElement = " + rec.getLong("meta_id"), true);
            if (geomlabel != null) {
                getProject().getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET labelposition = '" + geomlabel.toWKT() + "' WHERE idElement = " + rec.getLong("meta_id"), true);
            }
        }
        geo = newGeo;
        save();

    }

    public void reloadLocations() {
        app.getDatastorage().loadElementRelation(this, getRelationAttribute("locations"));
    }

    /**
     * When ids are remapped, the two long attributes holding planfile ids are updated here because
     * they are plain values, not relations.
     */
    @Override
    public void applyIdMappingForElementtype(long oldId, long newId) {
        if (getLongAttribute("calibplanfile").getLong() == oldId) {
            getLongAttribute("calibplanfile").setValue(newId);
        }
        if (getLongAttribute("currentplanfile").getLong() == oldId) {
            getLongAttribute("currentplanfile").setValue(newId);
        }
    }

    @Override
    public ArrayList<CmsAttribute> getElementReferenceAttributes() {
        ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
        atts.add(getAttribute("calibplanfile"));
        atts.add(getAttribute("currentplanfile"));
        return atts;
    }

    @Override
    protected void postCopy() {
        super.postCopy();
        // Sort order starts as the element id, cast to int.
        getIntegerAttribute("sort").setValue((int) getId());
    }

    @Override
    protected void postCreate() {
        super.postCreate();
        getIntegerAttribute("sort").setValue((int) getId());
    }

    /**
     * Caches the current planfile's calibration as geo and clears geo when it has none, so
     * calculateGeoreference later falls back to the base planfile.
     */
    @Override
    protected void postLoad() {
        CmsPlanfile planfile = getCurrentPlanfileElement();
        if (planfile != null) {
            CmsPlanCalibration calib = planfile.getCalibration();
            if (calib != null) {
                geo = calib.toGeometry();
            } else {
                geo = null;
            }
        }
    }

    /**
     * Copies the building title into buildingtitle, clearing it when there is no building. It then
     * reloads the locations relation and links the project's current event, which also records
     * this plan as modified.
     */
    @Override
    protected void preSave() {
        super.preSave();
        String buildingtitle = getRelationAttribute("building").getFirstElementTitle();
        if (buildingtitle == null) {
            getAttribute("buildingtitle").clear();
        } else {
            setAttributeValue("buildingtitle", buildingtitle);
        }

        reloadLocations();

        //add the current event
        CmsEvent currentEvent = themis.getProject().getCurrentEvent();
        if (currentEvent != null) {
            getRelationAttribute("event").add(currentEvent);
            currentEvent.addModifiedElement(this);
        }

    }

    @Override
    public void remove() {
        boolean doremove = true;
        // If any location is still on the plan, it shows a warning and keeps the plan; otherwise
        // removal proceeds.
        if (!getRelationAttribute("locations").isEmpty()) {
            ThemisApplication.getInstance().getDialog().showWarningDialog("Es sind noch " + getRelationAttribute("locations").size() + " Gegenstände in diesem Plan definiert, der Plan kann nicht gelöscht werden!");
        } else {
            super.remove();
        }
    }

    @Override
    public String moveToTrash() {
        boolean doremove = true;
        // Returns empty text when remaining locations block the move; otherwise it returns the
        // result of the inherited move.
        if (!getRelationAttribute("locations").isEmpty()) {
            ThemisApplication.getInstance().getDialog().showWarningDialog("Es sind noch " + getRelationAttribute("locations").size() + " Gegenstände in diesem Plan definiert, der Plan kann nicht gelöscht werden!");
            return "";
        }
        return super.moveToTrash();
    }

    /**
     * Reads the size of the first uploaded image; when the handler returns null, nothing is set or
     * saved.
     */
    private void updatePlanfileImageDimensions(CmsPlanfile planfile) {
        //update dimensions if they are not set
        File f = planfile.getUploadAttribute("image").getFirstUploadItemFile();
        Dimension dim = themis.getImageHandler().getImageDimension(f);
        if (dim != null) {
            planfile.getIntegerAttribute("imagewidth").setValue(dim.getWidth());
            planfile.getIntegerAttribute("imageheight").setValue(dim.getHeight());
            planfile.save();
        }
    }
    
    public boolean containsLocation(long idLoc) {
        List<Long> elementIds = getRelationAttribute("locations").getElementIds();
        if(!getRelationAttribute("locations").contains(idLoc)) {
            return false;
        }else {
            return true;
        }
    }
    
    /**
     * True as soon as any id is on the plan; an empty list gives false.
     */
    public boolean containsLocation(List<Long> idLocs) {
        
        for(long id: idLocs) {
            if(containsLocation(id)) return true;
        }
        return false;
    }

    /**
     * Renders the plan image at quarter scale with a half-transparent background and this plan's
     * filtered location symbols. It writes the result as JPEG to f, then restores the location
     * selection that was cleared before drawing.
     */
    public void exportAsJpg(File f) throws IOException {
        ImagePanel img;
        ArrayList<Long> selLocIds = themis.getProject().getSelectionManager().getSelectedLocationIds();
        themis.getProject().getSelectionManager().clearSelection(false, this);
        // Transparency
        float trans = 0.5f;
        img = ImagePanel.getInstance(ThemisApplication.getInstance().getProject().getLogger());

        img.setIconMinimumSize(15);

        img.setDisplayScale(0.25);
        img.setBackgroundImage(getPlanFile());
        
        img.setBackgroundTransparency(trans);
        img.setScaleIcons(true);
        ArrayList<Long> locationIds = new ArrayList<>();
        locationIds.addAll(getRelationAttribute("locations").getElementIds());
        ThemisFilter filter = new ThemisFilter(themis, false);
        filter.setLocationIds(locationIds, this);

        List<DataRecord> recs = filter.getFilteredLocations();
        PlanCreator1.loadGeometries(themis, img, this, themis.getProject(), 1, locationIds, false, recs);
        ImageIO.write(img.getAsBufferedImage(), "jpg", f);
        themis.getProject().getSelectionManager().setSelectedLocations(selLocIds, false, this);

    }

}
