/*
 * Models a floor plan made of several uploaded plan-file images, one of which is current, plus an
 * optional georeference calibration shared by the whole plan. Most reads go through
 * getCurrentPlanfileElement, which picks a plan file, creating one when none exists, and fills in
 * missing pixel dimensions. The first calibration sets the plan's method and base plan file and
 * moves every location on the plan into the new coordinate system via calculateGeoreference. The
 * geo field holds the reference geometry that the stored location positions are currently
 * expressed in. Lifecycle hooks keep derived attributes, sort order and event registration up to
 * date.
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
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Dimension;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CmsPlan extends ThemisElement {

	/**
	 * Reference geometry that stored location positions are currently in; null means they are in
	 * plain plan (pixel) coordinates. It is set in postLoad and replaced only by
	 * calculateGeoreference.
	 */
	GridGeometry geo = null;
	/**
	 * Lazily cached building element, filled on the first getBuilding call that finds a related
	 * building.
	 */
	CmsLocation building = null;


//******************************************************************

	public String getSummary() {
		// One location picks the singular key "text.plan.location"; zero or several append "s",
		// e.g. 3 gives "text.plan.locations".
		int countloc = getRelationAttribute("locations").size();
		String res = "text.plan.location" + (countloc == 1 ? "" : "s");
		
		return app.getResourceText(res, themis.getLocale());
	}
	public String getTitle() {
		return getAttributeValue("title");
	}
	public String getFilename() {
		// With building "B1" and title "EG/Nord" the result is "B1_EG-Nord"; without a building
		// only the title is used.
		String buildingtitle = getRelationAttribute("building").getFirstElementTitle();
		String plantitle = getTitle();
		if (buildingtitle != null)
			plantitle = buildingtitle + "_" + plantitle;
		// Replace all \ or / in filename string
		plantitle = plantitle.replaceAll("\\\\", "-");
		plantitle = plantitle.replaceAll("/", "-");
		return plantitle;
	}
	public long getBuildingId() {
		return getRelationAttribute("building").getFirstElementId();
	}
	public CmsLocation getBuilding() {
		if (getRelationAttribute("building").isEmpty())
			return null;
		// The cache is not cleared here, so a building changed after the first call is not picked
		// up by this method.
		if (building == null)
			building = (CmsLocation) getRelationAttribute("building").getFirstElement().getElement();
		return building;
	}
	
	public Papersize getPapersize() {
		int w = getPaperWidth();
		int h = getPaperHeight();
		// Matches the product of the rounded millimetre sizes against each format's width times
		// height, e.g. 210 x 297 = 62370 for A4; orientation does not matter and any other product
		// is Custom.
		switch(w*h) {
			case 62370: return Papersize.A4;
			case 124740: return Papersize.A3;
			case 249480: return Papersize.A2;
			case 498960: return Papersize.A1;
			case 997920: return Papersize.A0;
			default: return Papersize.Custom;
		}
	}
	public int getPaperWidth() {
		// Converts pixels at 300 DPI to millimetres: 2480 px gives 25.4 * 2480 / 300 = 209.97,
		// rounded to 210.
		return Math.round(CmsPlan.INCH_MM * getCurrentPlanfileElement().getIntegerAttribute("imagewidth").getIntValue() / DPI);
	}
	public int getPaperHeight() {
		return Math.round(CmsPlan.INCH_MM * getCurrentPlanfileElement().getIntegerAttribute("imageheight").getIntValue() / DPI);
	}
	

	
//****** Plan files
	
	public long getCurrentPlanfileId() {
		return getLongAttribute("currentplanfile").getLong();
	}
	
	public String getCurrentPlanfileName() {
		CmsPlanfile currentPlanfileElement = getCurrentPlanfileElement();
		if (currentPlanfileElement != null)
			return currentPlanfileElement.getUploadAttribute("image").getFirstUploadItemName();
		else
			return null;
	}
	
	/**
	 * Falls back to the last related plan file when the stored id is not found, and creates and
	 * selects a new one when there are none; a zero image width with an uploaded image triggers a
	 * dimension lookup before returning.
	 */
	public CmsPlanfile getCurrentPlanfileElement() {
		// get the current planfile based on "currentplanfile" id
		long currentPlanfileId = getCurrentPlanfileId();
		CmsPlanfile planfile = (CmsPlanfile) getRelationAttribute("planfiles").getFullElement(currentPlanfileId);
		if (planfile == null) {
			// if no current planfile can be found, change to last found plan file
			CmsElementSummary lastElement = getRelationAttribute("planfiles").getLastElement();
			if (lastElement != null) 
				planfile = (CmsPlanfile) getRelationAttribute("planfiles").getFullElement(lastElement.getId());
		}
		if (planfile == null) {
			// We have no planfiles, so create one
			planfile = (CmsPlanfile) getProject().createElement("planfile");
			getRelationAttribute("planfiles").add(planfile);
			// Making the new plan file current means later calls find it directly by id.
			setCurrentPlanfile(planfile.getId());
		}

		// fill in missing image dimensions
		if (planfile.getIntegerAttribute("imagewidth").getIntValue() == 0)
			if (planfile.getUploadAttribute("image").size() > 0)
				updatePlanfileImageDimensions(planfile);
		
		return planfile;
	}
	
	public void setCurrentPlanfile(long id) {
		getLongAttribute("currentplanfile").setValue(id);
	}

	public void deleteCurrentPlanfile() {
		// Returns without deleting when fewer than two plan files exist, so the plan keeps at
		// least one.
		if (getPlanfiles().size() < 2)
			return;
		long currentPlanfileId = getCurrentPlanfileId();
		getRelationAttribute("planfiles").delete(currentPlanfileId);
		// The first remaining plan file becomes current.
		setCurrentPlanfile(getRelationAttribute("planfiles").getFirstElementId());

		// if the now deleted planfile was the one calibrated, 
		// set calibration base to be the remaining one that is the new current
		if (isCalibrated() && currentPlanfileId == getCalibPlanfileId())
			setCalibPlanfile();
	}
	
	public List<CmsElementSummary> getPlanfiles() {
		return getRelationAttribute("planfiles").getElements();
	}

	public File getPlanFile() {
		CmsElement planfile = getCurrentPlanfileElement();
		return ( planfile == null ) ? null : planfile.getUploadAttribute("image").getFirstUploadItemFile();
	}
	
	public String getPlanFileName() {
		CmsElement planfile = getCurrentPlanfileElement();
		return ( planfile==null ? "" : planfile.getUploadAttribute("image").getFirstUploadItemName() );
	}
	
	public long getPlanLongside() {
		CmsElement planfile = getCurrentPlanfileElement();
		// Get Image dimensions in getIntegerAttribute("imagewidth").getIntValue() x getIntegerAttribute("imageheight").getIntValue() 
		if (planfile == null) return 0;
		int w = planfile.getIntegerAttribute("imagewidth").getIntValue();
		int h = planfile.getIntegerAttribute("imageheight").getIntValue();
		// A zero product means width or height was never stored, so the JPEG header of the first
		// upload is read and the result written back.
		if (w*h == 0) {
			// check if the dimensions have been written, otherwise, calculate
			UploadItem item = planfile.getUploadAttribute("image").getFirstUploadItem();
			if (item != null) {
				Dimension d = Util.getJPEGDimension(item.getFile());
				if (d != null) {
					w = d.width;
					h = d.height;
					planfile.getIntegerAttribute("imagewidth").setValue(w);
					planfile.getIntegerAttribute("imageheight").setValue(h);
					// Only plan files already persisted are saved here; a new one keeps the values
					// until it is saved elsewhere.
					if (!planfile.isNew()) planfile.save();
				}
			}
		}
		return Math.max(w, h);
	}
	
	public GridGeometry getPlanExtent() {
		CmsPlanfile planfile = getCurrentPlanfileElement();
		// Uses the current plan file's calibration only while the plan itself has a method;
		// otherwise the extent is the raw pixel size with origin 0,0 and cell size 1.0.
		if (isCalibrated() && planfile.getCalibration() != null) {
			return planfile.getCalibration().toGeometry();
		}
		else {
			return new GridGeometry(planfile.getIntegerAttribute("imagewidth").getIntValue(), 
					planfile.getIntegerAttribute("imageheight").getIntValue(), new Coordinates2D(0, 0), 1.0);
		}
	}

	public void addPlanFile(File f, File pdf, Dimension d, Date dt) {
		// determine image dimensions if not given
		if (d == null)
			d = Util.getJPEGDimension(f);
		// If the JPEG dimensions cannot be read either, a default-constructed Dimension is used.
		if (d == null)
			d = new Dimension();
		CmsElement planfile = getProject().createElement("planfile");
		planfile.getUploadAttribute("image").addUpload(f);
		if (pdf != null)
			planfile.getUploadAttribute("pdf").addUpload(pdf);
		planfile.getDateAttribute("uploaddate").setDate(dt);
		planfile.getIntegerAttribute("imagewidth").setValue(d.width);
		planfile.getIntegerAttribute("imageheight").setValue(d.height);
		getRelationAttribute("planfiles").add(planfile);
		// The newly added plan file becomes the current one.
		setCurrentPlanfile(planfile.getId());
	}


	
//****** Planfile calibration
	
	public static final int CALIB_NONE = 0;
	/**
	 * Calibration methods stored in "calibmethod"; the plan holds a single method that all its
	 * plan files share.
	 */
	public static final int CALIB_POINTS = 1;
	public static final int CALIB_COORDINATES = 2;
	public static final int CALIB_WORLDFILE = 3;

	public boolean isCalibrated() {
		return getCalibMethod() != CALIB_NONE;
	}

	public boolean isCurrentPlanfileCalibrated() {
		CmsPlanCalibration calib = getCurrentPlanfileElement().getCalibration();
		return calib != null && calib.getMethod() != CALIB_NONE;
	}

	/**
	 * A plan without the "calibmethod" attribute counts as uncalibrated.
	 */
	public int getCalibMethod() {
		if (hasAttribute("calibmethod"))
			return getIntegerAttribute("calibmethod").getIntValue();
		else
			return CALIB_NONE;
	}

	public void setCalibMethod(int method) {
		// Once calibrated, only the same method or CALIB_NONE may be set; switching to another
		// method throws.
		if (isCalibrated() && method != CALIB_NONE && method != getCalibMethod())
			throw new IllegalStateException("Plan is already calibrated");
		getIntegerAttribute("calibmethod").setValue(method);
	}

	/**
	 * -1 stands for no calibration base plan file.
	 */
	public long getCalibPlanfileId() {
		if (hasAttribute("calibplanfile"))
			return getLongAttribute("calibplanfile").getLong();
		else
			return -1;
	}
	
	private void setCalibPlanfile() {
		getLongAttribute("calibplanfile").setValue(getCurrentPlanfileId());
	}

	public boolean isCurrentPlanfileCalibrationBase() {
		return isCalibrated() && getCurrentPlanfileId() == getCalibPlanfileId();
	}

	public CmsPlanfile getCalibPlanfileElement() {
		long id = getLongAttribute("calibplanfile").getLong();
		// An id that is not positive or not of type planfile resets the stored base to -1 and
		// yields null.
		if (id > 0 && "planfile".equals(app.getDatastorage().getElementtypeById(id))) {
			return (CmsPlanfile) getRelationAttribute("planfiles").getFullElement(id);
		} 
		else {
			getLongAttribute("calibplanfile").setValue(-1);
			return null;
		}
	}

	public void updateCalibration(int method, double planX1, double planY1, double planX2, double planY2, double geoX1, double geoY1, double geoX2, double geoY2) {
		// Dimensions must be known before the calibration is built, because the calibration takes
		// image width and height.
		CmsPlanfile planfile = (CmsPlanfile) getCurrentPlanfileElement();
		// Set the planfile image dimensions if they are missing
		if (planfile.getIntegerAttribute("imageheight").getIntValue() == 0) {
			updatePlanfileImageDimensions(planfile);
		}
		
		// create planfile calibration object
		CmsPlanCalibration calib = new CmsPlanCalibration(planX1, planY1, planX2, planY2, geoX1, geoY1, geoX2, geoY2,
				planfile.getIntegerAttribute("imagewidth").getIntValue(), planfile.getIntegerAttribute("imageheight").getIntValue());
		// The method is stored on the calibration itself, which isCurrentPlanfileCalibrated reads.
		calib.setMethod(method);
		GridGeometry newGeo = calib.toGeometry();
		
		updateCalibration(method, planfile, calib, newGeo);
	}
	
	public void updateCalibration(String worldfile) {
		try {
			CmsPlanfile planfile = getCurrentPlanfileElement();
			// Parses world-file text into both the geometry and the calibration using the current
			// plan file's pixel size.
			GridGeometry newGeo = new GridGeometry(worldfile, planfile.getIntegerAttribute("imagewidth").getIntValue(), planfile.getIntegerAttribute("imageheight").getIntValue());
			CmsPlanCalibration calib = new CmsPlanCalibration(worldfile, planfile.getIntegerAttribute("imagewidth").getIntValue(), planfile.getIntegerAttribute("imageheight").getIntValue());
			updateCalibration(CALIB_WORLDFILE, planfile, calib, newGeo);
		} catch (IOException ex) {
			// A failing parse is only logged, leaving the existing calibration and locations
			// unchanged.
			Logger.getLogger(CmsPlan.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Only the first calibration of a plan moves the locations; later calls with the same method
	 * just attach the calibration to the given plan file, and a different method throws.
	 */
	public void updateCalibration(int method, CmsPlanfile planfile, CmsPlanCalibration calib, GridGeometry newGeo) {
		boolean updateLocations = false;
		
		// update the current planfile 
		if (! isCalibrated()) {
			setCalibMethod(method);
			updateLocations = true;
			// The plan file calibrated first becomes the calibration base, used when plan files
			// are deleted.
			setCalibPlanfile(); // set calibration base to current planfile
		}
		else {
			if (getCalibMethod() != method)
				throw new IllegalArgumentException("Calibration method mismatch");
		}

		if (updateLocations) {
			calculateGeoreference(newGeo);
		}
		
		// set calibration (after updating, because updating uses the old calibration)
		planfile.setCalibration(calib);
	}
	
	public void removeCalibration() {
		// Locations are transformed back to plan coordinates first, while geo still holds the old
		// reference; then the method, base and every plan file's calibration are cleared.
		calculateGeoreference(null);
		setCalibMethod(CALIB_NONE);
		getLongAttribute("calibplanfile").clear();

		// remove all calibrations from all planfiles 
		for (CmsElement el : getRelationAttribute("planfiles").getFullElements()) {
			CmsPlanfile planf = (CmsPlanfile) el;
			planf.removeCalibration();
		}
	}


	
//****** Georeference calculation
	
	public boolean hasGeometry() {
		// Looks at the current plan file only, independent of the plan-level method.
		CmsPlanCalibration calib = getCurrentPlanfileElement().getCalibration();
		return calib != null && calib.toGeometry() != null;
	}
	
	public GridGeometry getGeometry() {
		return geo;
	}

	/**
	 * Recalculates all spatial attributes of locations in this plan
	 * @param newGeo the new reference geometry (can be null for unreferenced plan)
	 */
	private void calculateGeoreference(GridGeometry newGeo) {
		// With a closed project nothing is transformed and geo keeps its old value.
		if (! getProject().isOpen()) return;
		CmsElement loc = getProject().getDefaultElement("location");
		CmsSqlSearch s = new CmsSqlSearch(getProject(), getProject().getUser(), false);
		s.setElementtypes("location");
		s.addSelectTitle("meta_title");
		s.addSelectAttribute(loc.getAttribute("position"));
		s.addSelectAttribute(loc.getAttribute("labelposition"));
		// Selects locations whose "plan" relation points to this plan, including those in the
		// trash.
		s.addWhereRelationId(loc.getAttribute("plan"), "=", Long.toString(getId()));
		s.setIgnoreTrash();
		SearchResult result = s.search();
		for (DataRecord rec : result.getResult()) {
			// Positions come back as WKT text and are parsed into geometries for transformation.
			SimpleGeometry geom = SimpleGeometry.fromWKT(rec.getString("position"));
			SimpleGeometry geomlabel = null;
			String labelpos = rec.getString("labelposition");
			if (labelpos != null && !"".equals(labelpos)) 
				geomlabel = SimpleGeometry.fromWKT(labelpos);
			// first transform back from former reference geometry (null: already plan coordinates)
			if (geo != null) {
				geom = geom.retransform(0, geo);
				if (geomlabel != null) geomlabel = geomlabel.retransform(0, geo);
			}
			// then transform to new reference geometry (null: stay as plan coordinate)
			if (newGeo != null) {
				geom = geom.transform(0, newGeo);
				if (geomlabel != null) geomlabel = geomlabel.transform(0, newGeo);
			}
			// Writes the transformed WKT straight to the location table, not through the location
			// elements.
			getProject().getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET position = '" + geom.toWKT() + "' WHERE idElement = " + rec.getLong("meta_id"), true);
			if (geomlabel != null) {
				getProject().getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET labelposition = '" + geomlabel.toWKT() + "' WHERE idElement = " + rec.getLong("meta_id"), true);
			}
		}
		// After all rows are rewritten, geo and the stored positions agree again.
		geo = newGeo;
		save();
	}

	public void reloadLocations() {
		// Reloads the "locations" relation from storage, replacing the in-memory list.
		app.getDatastorage().loadElementRelation(this, getRelationAttribute("locations"));
	}
	
//****** Implement ThemisElement New elementtype methods
	
	public void applyIdMappingForElementtype(long oldId, long newId) {
		// Keeps the two plain id attributes pointing at plan files when element ids are remapped,
		// e.g. on copy.
		if (getLongAttribute("calibplanfile").getLong() == oldId) getLongAttribute("calibplanfile").setValue(newId);
		if (getLongAttribute("currentplanfile").getLong() == oldId) getLongAttribute("currentplanfile").setValue(newId);
	}

	public ArrayList<CmsAttribute> getElementReferenceAttributes() {
		ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
		// Adds the two id attributes so they are treated like element references.
		atts.add(getAttribute("calibplanfile"));
		atts.add(getAttribute("currentplanfile"));
		return atts;
	}

	protected void postCopy() {
		super.postCopy();
		// Sort order defaults to the element id, truncated to int.
		getIntegerAttribute("sort").setValue( (int)getId() );
	}

	protected void postCreate() {
		super.postCreate();
		getIntegerAttribute("sort").setValue( (int)getId() );
	}

	protected void postLoad() {
		// load calibration of current planfile to be used by locations on this plan, too
		CmsPlanfile planfile = getCurrentPlanfileElement();
		if (planfile != null) {
			CmsPlanCalibration calib = planfile.getCalibration();
			if (calib != null) geo = calib.toGeometry();
			else geo = null;
		}
	}

	protected void preSave() {
		super.preSave();
		// duplicate buildingtitle
		String buildingtitle = getRelationAttribute("building").getFirstElementTitle();
		// Copies the building title into a plain attribute, or clears it when no building is
		// related.
		if (buildingtitle == null) getAttribute("buildingtitle").clear();
		else                       setAttributeValue("buildingtitle", buildingtitle);

		// reload all locations to get their stored order
		reloadLocations();
		// register modification and creation of plan in current event
		CmsEvent currentEvent = themis.getProject().getCurrentEvent();
		// Without a current event the plan is saved without event registration.
		if (currentEvent != null) {
			getRelationAttribute("event").add(currentEvent);
			currentEvent.addModifiedElement(this);
		}
	}
	
	public void remove() {
		// removal of plans blocks when they contain locations that still need to be on the plan
		boolean doremove = true;
		if (!getRelationAttribute("locations").isEmpty()) {
			// Removal is refused with a warning showing the location count while any location is
			// on the plan.
			ThemisApplication.getInstance().getDialog().showWarningDialog("Es sind noch " + getRelationAttribute("locations").size() + " Gegenstände in diesem Plan definiert, der Plan kann nicht gelöscht werden!");
		}
		else super.remove();
	}
	
	public String moveToTrash() {
		// removal of plans blocks when they contain locations that still need to be on the plan
		boolean doremove = true;
		if (!getRelationAttribute("locations").isEmpty()) {
			ThemisApplication.getInstance().getDialog().showWarningDialog("Es sind noch " + getRelationAttribute("locations").size() + " Gegenstände in diesem Plan definiert, der Plan kann nicht gelöscht werden!");
			// The empty string signals that nothing was moved to the trash.
			return "";
		}
		
		return super.moveToTrash();
	}

	private void updatePlanfileImageDimensions(CmsPlanfile planfile) {
		File f = planfile.getUploadAttribute("image").getFirstUploadItemFile();
		// Dimensions come from the image handler rather than the JPEG reader; on null nothing is
		// stored or saved.
		Dimension dim = themis.getImageHandler().getImageDimension(f);
		if (dim != null) {
			planfile.getIntegerAttribute("imagewidth").setValue(dim.getWidth());
			planfile.getIntegerAttribute("imageheight").setValue(dim.getHeight());
			planfile.save();
		}
	}

	public boolean containsLocation(long idLoc) {
		getRelationAttribute("locations").getElementIds();
		// Checks the relation ids directly for the given location id.
		return getRelationAttribute("locations").contains(idLoc);
	}
	public boolean containsLocation(List<Long> idLocs) {
		// True as soon as any of the ids is on this plan; an empty list gives false.
		for (long id : idLocs)
			if (containsLocation(id))
				return true;
		return false;
	}

	
//******** Statics and enums
	public static final int DPI = 300;
	/**
	 * Millimetres per inch, used with DPI to convert pixel sizes to paper sizes.
	 */
	public static final float INCH_MM = 25.4f;
	
	/**
	 * Paper formats in millimetres, portrait orientation, each with a German display label.
	 */
	public enum Papersize {
		/**
		 * Zero size means the size is taken from the PDF rather than fixed.
		 */
		PDF("Wie in PDF", 			0, 0),
		A4("DIN A4", 				210, 297),
		A3("DIN A3", 				297, 420),
		A2("DIN A2", 				420, 594),
		A1("DIN A1", 				594, 840),
		A0("DIN A0", 				840, 1188),
		/**
		 * -1 marks a free size that matches no standard format.
		 */
		Custom("Frei", 				-1, -1);

		private String lbl;
		private int width;
		private int height;
		
		Papersize(String lbl, int width, int height) {
			this.lbl = lbl;
			this.width = width;
			this.height = height;
		}
		public String toString() {
			return lbl;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		/**
		 * Gives the same products that getPapersize compares against, e.g. 594 x 840 = 498960 for
		 * A1.
		 */
		public int getWidthAndHeight() {
			return width * height;
		}
		/**
		 * A square size counts as not landscape.
		 */
		public static boolean isLandscape(int w, int h) {
			return w > h;
		}
	}
}
