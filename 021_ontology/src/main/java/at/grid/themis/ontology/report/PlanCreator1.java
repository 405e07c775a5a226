/*
 * Draws the location records of one plan onto an image panel as labelled geometries.
 * loadGeometries clears the panel and optionally marks two calibration points. It reads display
 * settings into locals and into the static fields, selects the records belonging to the plan and
 * builds a label for each. It then hands each record to createGeometry, which parses its WKT
 * position, styles it, transforms it into panel coordinates when the plan is calibrated, and adds
 * it. createGeometry reads the static fields, so it depends on loadGeometries having set them
 * first in the same call.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanCalibration;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class PlanCreator1 {

	/**
	 * These defaults are overwritten on each loadGeometries call and read later by createGeometry
	 * for every record.
	 */
	private static Color colorLabel = ThemisColors.red;
	private static Color colorLabelText = ThemisColors.white;
	private static Color colorPoint = ThemisColors.orange;
	private static Color colorPointSel = ThemisColors.white;
	/**
	 * Stays null when no label offset is configured, in which case createGeometry applies no
	 * offset.
	 */
	private static Point labeloffset = null;
	private static boolean nolabelbackground = false;

	/**
	 * Returns how many records reached createGeometry without throwing, or 0 for a null plan; when
	 * recs is null the records are taken from the application filter instead.
	 */
	public static int loadGeometries(ThemisApplication app, ImagePanel imagePanel, CmsPlan plan, ThemisProject project, float sizeFactor, ArrayList<Long> locationIds, boolean showCalibPoints, List<DataRecord> recs) {

		if (plan == null)
			return 0;

		// Clearing first keeps repeated calls from stacking old geometries on the panel.
		imagePanel.removeGeometries();

		//show calibration points
		if (plan.isCurrentPlanfileCalibrated()) {
			CmsPlanCalibration calib = plan.getCurrentPlanfileElement().getCalibration();
			// Methods 1 and 2 are handled as point calibration, marking the plan coordinates of
			// the two calibration points.
			if (showCalibPoints && (calib.getMethod() == 1 || calib.getMethod() == 2)) {  // Point Calibration
				ArrayList<at.grid.gui.Point> points = new ArrayList<at.grid.gui.Point> ();
				points.add(new at.grid.gui.Point(calib.getPlanX1(), calib.getPlanY1()));
				points.add(new at.grid.gui.Point(calib.getPlanX2(), calib.getPlanY2()));

				showCalibrationPoints(imagePanel, points, true);
			}
		}

		//location labels
		String labelAttStr = app.getSettings().getDisplayLabelAttribute();
		// Without a configured label attribute, labels carry only the number part.
		ThemisAttribute labelAtt = (labelAttStr==null ? null : app.getSettings().getLocationAttribute(labelAttStr));

		final boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
		final boolean moveIconsWithLabel = app.getSettings().getDisplayMoveIconWithLabel();
		labeloffset = app.getSettings().getDisplayLabelOffset();
		if (labeloffset != null) {
			// The offset object is scaled in place, so an offset of 254 becomes 300.
			labeloffset.setX(labeloffset.getX() * 300.0 / 254.0);
			labeloffset.setY(labeloffset.getY() * 300.0 / 254.0);
		}

		final boolean useIcons       = app.getSettings().getLocationAttribute("icon").isUsed();
		// Sizes are scaled and truncated, so an icon size of 20 gives (int) 23.62 = 23.
		final int iconSize  = (int) (app.getSettings().getDisplayIconSize() * 300.0 / 254.0);
		final int pointSize = (int) (app.getSettings().getDisplayPointSize() * 300.0 / 254.0);
		final int fontSize  = (int) (app.getSettings().getDisplayFontSize() * 300.0 / 254.0);
		final int lineSize  = (int) (app.getSettings().getDisplayLineSize() * 300.0 / 254.0);

		final ColorOption co = app.getSettings().getDisplayColorOption();
		colorPoint	 = ThemisUtil.getColorFromString(app.getSettings().getDisplayColorPoint());
		colorPointSel = ThemisUtil.getColorFromString(app.getSettings().getDisplayColorPointSelected());
		// Label colours fall back to blue on white each call unless the colour option supplies
		// static colours.
		colorLabel = Color.BLUE;
		if (co.getStaticColor() != null)
			colorLabel	 = new Color(co.getStaticColor());
		colorLabelText = Color.WHITE;
		if (co.getStaticForegroundColor() != null)
			colorLabelText = new Color(co.getStaticForegroundColor());
		
		nolabelbackground = (co.getMethod() == ColorOption.Method.NOCOLOR);
		
		imagePanel.setIconSize(iconSize);


		boolean errorFound = false;
		int counter = 0;
	
		// Only filtered locations whose planid equals this plan's id are kept.
		if (recs == null) { //get filtered records
			recs = new ArrayList<DataRecord>();
			final List<DataRecord> filteredLocations = app.getFilter().getFilteredLocations();
			for (DataRecord rec : filteredLocations) {
				if ( rec.getLong("planid").longValue() == plan.getId())
					recs.add(rec);
			}
			project.getLogger().fine("Locations loaded for display in plan " + plan.getTitle() + ", count = " + recs.size());
		}
		
		// The planid check is repeated because caller-supplied records may belong to other plans.
		for (DataRecord rec : recs) {
			
			//only draw points for plan:
			if (rec.getLong("planid").longValue() != plan.getId())
				continue;
			
			try {
				final long   metaid  = rec.getLong("meta_id");
				
				// The attribute part is empty when no attribute is configured or the record holds
				// no value for it.
				final String att = ((labelAtt == null || rec.isEmpty(labelAtt.getSqlCode())) ? 
						"" : rec.get(labelAtt.getSqlCode())
						);
				final String label = getLabel(labelWithNumber, rec.get("prenumber"), rec.get("number"), rec.get("postnumber"), att);
				
				PlanCreator1.createGeometry(app, project, imagePanel, plan, metaid, rec, label, 1, sizeFactor, useIcons, pointSize, fontSize, lineSize, moveIconsWithLabel, co);
				
				counter++;
				
			} catch (Exception e) {
				// Only the first failure opens an error dialog; later ones are just printed, and
				// the loop goes on with the next record.
				if (!errorFound) {
					app.getDialog().showErrorDialog("ERROR: " + e.getMessage(), e);
					errorFound = true;
				}
				e.printStackTrace();
			}
		}

		// createGeometry catches its own exceptions and returns early on an empty position, so
		// such records are still counted here.
		return counter;
	}

	/**
	 * With number "12" and att " Door " the label is "12 Door"; with labelWithNumber false it
	 * becomes " Door", keeping the leading space.
	 */
	public static String getLabel(boolean labelWithNumber, String fullnumber, String att) {
		String label = "";
		if (labelWithNumber && fullnumber !=null)
			label = fullnumber;
		if (att !=null && !att.isEmpty()) {
			label += " " + att.trim();
		}
		return label;
	}

	/**
	 * With prefix "A", number "5", suffix "b", the prefixsuffix attribute used and the suffix
	 * attribute unused, the full number is "A5". Settings come from the application singleton, not
	 * a passed-in instance.
	 */
	public static String getLabel(boolean labelWithNumber, String prefix, String number, String suffix, String att) {
		String fullnumber = null;
		ThemisApplication app = ThemisApplication.getInstance();
		if (prefix == null) prefix = "";
		if (suffix == null) suffix = "";
		if (labelWithNumber) {
			final boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
			final boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
			fullnumber = (usePrefix ? prefix : "") + number + (useSuffix ? suffix : "");
		}
		return getLabel(labelWithNumber, fullnumber, att);
	}

	private static void createGeometry(ThemisApplication app, ThemisProject project, ImagePanel imagePanel, CmsPlan plan, long metaid, DataRecord rec, String label, int status, float sizeFactor,
			boolean useIcons, int pointSize, int fontSize, int lineSize, boolean moveIcon, ColorOption co) {

		if (rec == null)
			return;
		try {
			String pos = rec.getString("position");
			// A record without a position is silently skipped and nothing is added.
			if (pos == null || "".equals(pos)) {
				return;
			}
			SimpleGeometry geom = SimpleGeometry.fromWKT(pos);
			geom.setSizeFactor(sizeFactor);
			// Selected locations get status 3 and all others status 1.
			if (project.getSelectionManager().getSelectedLocationIds().contains(metaid)) {
				geom.setStatus(3);
			} else {
				geom.setStatus(1);
			}
			if (label == null) label = "";
			geom.setLabel(label);
			// A separate label point is set only when the record has a label position and the
			// label is non-empty; only then is the scaled offset applied.
			if (!rec.isEmpty("labelposition") && !"".equals(label)) {
				geom.setLabelpoint(SimpleGeometry.fromWKT(rec.getString("labelposition")).getFirstPoint());
				geom.setMoveIconWithLabel(moveIcon);
				if (labeloffset != null) {
					geom.setLabelOffset(labeloffset.getX(), labeloffset.getY());
				}
			}
			geom.getDisplay().setLinewidth(Integer.valueOf(lineSize), true);
			geom.getDisplay().setFontSize(fontSize, true);
			geom.getDisplay().setLabelColor(colorLabel, true);
			geom.getDisplay().setLabelTextColor(colorLabelText, true);
			geom.getDisplay().setLabelWithBackground(!nolabelbackground, true);

			// STATIC and NOCOLOR keep the colours set above. Other methods take a per-record
			// colour, falling back to the static colour and then to blue, and derive the text
			// colour from that background.
			if (co.getMethod() == ColorOption.Method.STATIC || co.getMethod() == ColorOption.Method.NOCOLOR) 
			{
				// static color / use default
			} else {
				Integer bgcolor = co.getColor(rec);
				if (bgcolor == null) bgcolor = co.getStaticColor();
				if (bgcolor == null) bgcolor = Color.BLUE.getRGB();
				
				geom.getDisplay().setLabelColor(new Color(bgcolor), true);
				geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)), true);
			}

			String iconFilename = rec.getString("iconfile");
			File iconFile = null;
			// If the icon image cannot be loaded, a localized warning is logged and no icon marker
			// is set.
			if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
				Image iconImage = ThemisProject.getIconImage(iconFilename);
				if (iconImage != null) {
					geom.getDisplay().setPointmarker(iconImage, true);
				} else {
					String m = project.getResourceText("error.plan-cannot-load-icon", app.getLocale());
					project.getLogger().warning(m + " (" + iconFilename + ")");
				}
			}
			// The normal display uses the point colour and the selected display uses the
			// selected-point colour with black text on yellow.
			geom.getDisplay().setDisplay(4, pointSize, colorPoint, true);
			geom.getDisplaySel().setDisplay(4, pointSize, colorPointSel, false);
			geom.getDisplaySel().setLabelColor(Color.YELLOW);
			geom.getDisplaySel().setLabelTextColor(Color.BLACK);
			geom.setId(metaid);

			// transform GEOM (plan coordinates) to geompanel (px coordinates) - only for plans that are calibrated
			SimpleGeometry geompanel = geom;
			// Uncalibrated plans add the geometry in its plan coordinates unchanged. Otherwise the
			// current planfile's calibration is used when present, else that of the planfile
			// element returned by getCalibPlanfileElement.
			if (plan.isCalibrated()) {
				if (plan.isCurrentPlanfileCalibrated()) {
					geompanel = geom.retransform(imagePanel.getImageHeight(), plan.getGeometry());
				} else {
					geompanel = geom.retransform(imagePanel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
				}
			}

			if (app.isDebugMode()) {
				project.getLogger().fine("Adding geometry '" + label + "' geom=" + geom.toString() + " -> panel="+geompanel.toString());
			}
			imagePanel.addGeometry(geompanel);

		} catch (Exception ex) {
			// Any failure, such as unparsable WKT, is logged with the position and meta_id, and
			// the geometry is not added.
			String pos = rec.getString("position");
			String id  = rec.getString("meta_id");
			String msg = ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("error.invalid_wkt");
			ThemisLogger.logger.warning(MessageFormat.format(msg, pos, id));
		} 
	}

	/**
	 * Needs at least two points when showing. The fixed ids -1000 and -1001 let a later call with
	 * doShow false or null points remove exactly these two markers.
	 */
	public static void showCalibrationPoints(ImagePanel imagePanel, ArrayList<at.grid.gui.Point> points, boolean doShow) {
		if (points != null && doShow) {
			SimpleGeometry pt1 = new SimpleGeometry(1);
			SimpleGeometry pt2 = new SimpleGeometry(1);

			pt1.add(points.get(0)); //origin
			pt1.getDisplay().setDisplay(2, 15, java.awt.Color.RED);
			pt1.setId(-1000L);

			pt2.add(points.get(1)); //x-axis
			pt2.getDisplay().setDisplay(2, 15, java.awt.Color.RED);
			pt2.setId(-1001L);

			imagePanel.addGeometry(pt1);
			imagePanel.addGeometry(pt2);

		} else {
			imagePanel.removeGeometry(-1000L);
			imagePanel.removeGeometry(-1001L);
		}
	}

}
