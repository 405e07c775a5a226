/*
 * Builds the markers that show a plan's locations on an image panel. loadGeometries clears the
 * panel, may draw two calibration points, reads display settings into the static colour and
 * label-offset fields, and then, for each record that belongs to the plan, composes a label with
 * getLabel and passes it to createGeometry. createGeometry parses the WKT position, styles the
 * marker and transforms it into panel coordinates. It reads the static fields, so loadGeometries
 * must set them first. Sizes and the offset from the settings are scaled by 300/254.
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
	 * Shared drawing state: these initial values are replaced on every loadGeometries call and are
	 * then read by createGeometry.
	 */
	private static Color colorLabel = ThemisColors.red;
	private static Color colorLabelText = ThemisColors.white;
	private static Color colorPoint = ThemisColors.orange;
	private static Color colorPointSel = ThemisColors.white;

	/**
	 * Null until loadGeometries reads the setting; once read, its coordinates are scaled in place.
	 */
	private static Point labeloffset = null;
	private static boolean nolabelbackground = false;

	/**
	 * Returns how many records were passed to createGeometry, or 0 for a null plan. When recs is
	 * null, the plan's filtered locations are loaded instead. A failure on one record does not end
	 * the loop.
	 */
	public static int loadGeometries(final ThemisApplication app, final ImagePanel imagePanel, final CmsPlan plan, final ThemisProject project,
			final float sizeFactor, final ArrayList<Long> locationIds, final boolean showCalibPoints, List<DataRecord> recs) {
		if (plan == null)
			return 0;

		// Clearing first makes each call replace the earlier markers instead of adding to them.
		imagePanel.removeGeometries();

		if (plan.isCurrentPlanfileCalibrated()) {
			CmsPlanCalibration calib = plan.getCurrentPlanfileElement().getCalibration();

			// show calibration points
			if (showCalibPoints && (calib.getMethod() == 1 || calib.getMethod() == 2)) {
				// Only calibration methods 1 and 2 get their two plan-side points shown.
				ArrayList<Point> points = new ArrayList<Point>();
				points.add(new Point(calib.getPlanX1(), calib.getPlanY1()));
				points.add(new Point(calib.getPlanX2(), calib.getPlanY2()));
				showCalibrationPoints(imagePanel, points, true);
			}
		}

		String labelAttStr = app.getSettings().getDisplayLabelAttribute();
		ThemisAttribute labelAtt = (labelAttStr == null ? null : app.getSettings().getLocationAttribute(labelAttStr));

		boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
		boolean moveIconsWithLabel = app.getSettings().getDisplayMoveIconWithLabel();
		labeloffset = app.getSettings().getDisplayLabelOffset();
		// transform label offset to 300 ppi (which is our target):
		if (labeloffset != null) {
			// Example: an x offset of 127 becomes 127 * 300 / 254 = 150.
			labeloffset.setX(labeloffset.getX() * 300d / 254d);
			labeloffset.setY(labeloffset.getY() * 300d / 254d);
		}

		boolean useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
		// The int cast truncates: a setting of 10 gives 3000 / 254 = 11.8, which is stored as 11.
		int iconSize = (int)((double)app.getSettings().getDisplayIconSize() * 300d / 254d);
		int pointSize = (int)((double)app.getSettings().getDisplayPointSize() * 300d / 254d);
		int fontSize = (int)((double)app.getSettings().getDisplayFontSize() * 300d / 254d);
		int lineSize = (int)((double)app.getSettings().getDisplayLineSize() * 300d / 254d);

		ColorOption co = app.getSettings().getDisplayColorOption();
		colorPoint = ThemisUtil.getColorFromString(app.getSettings().getDisplayColorPoint());
		colorPointSel = ThemisUtil.getColorFromString(app.getSettings().getDisplayColorPointSelected());

		// Label colours fall back to white text on blue when the colour option has no static
		// colours.
		colorLabel = Color.BLUE;
		if (co.getStaticColor() != null)
			colorLabel = new Color(co.getStaticColor());
		colorLabelText = Color.WHITE;
		if (co.getStaticForegroundColor() != null)
			colorLabelText = new Color(co.getStaticForegroundColor());

		// With the NOCOLOR method, labels are drawn without a background box.
		nolabelbackground = (co.getMethod() == ColorOption.Method.NOCOLOR);

		imagePanel.setIconSize(iconSize);

		boolean errorFound = false;
		int counter = 0;

		if (recs == null) {
			// no dataset provided... load it from filter
			recs = new ArrayList<DataRecord>();
			List<DataRecord> filteredLocations = app.getFilter().getFilteredLocations();
			for (DataRecord rec : filteredLocations) {
				// Records that belong to other plans are left out of the loaded list.
				if (rec.getLong("planid") != plan.getId())
					continue;
				recs.add(rec);
			}
			project.getLogger().fine("Locations loaded for display in plan "+plan.getTitle()+", count = "+recs.size());
		}
		
		// add geometries as markers
		for (final DataRecord rec : recs) {
			// Checked again because a list passed in by the caller may hold records of other
			// plans.
			if (rec.getLong("planid") != plan.getId())
				continue;

			try {

				long metaid = rec.getLong("meta_id");

				// get label string
				String att = (labelAtt != null && !rec.isEmpty(labelAtt.getSqlCode()) ? rec.get(labelAtt.getSqlCode()) : "");
				// Example: prefix A, number 12, suffix b and attribute Wall, with prefix and
				// suffix in use, give the label A12b Wall.
				String label = PlanCreator1.getLabel(labelWithNumber, rec.get("prenumber"), rec.get("number"), rec.get("postnumber"), att);

				// create geometry marker
				PlanCreator1.createGeometry(app, project, imagePanel, plan, metaid, rec,
						label, 1, sizeFactor, useIcons, pointSize, fontSize, lineSize, moveIconsWithLabel, co);

				// Counted even when createGeometry returns early or logs a failure, because it
				// reports nothing back.
				counter++;

			} catch (Exception e) {
				// Only the first failure opens a dialog, so a broken dataset shows one dialog
				// rather than one for each record; later failures are only printed.
				if (!errorFound)
				{
					app.getDialog().showErrorDialog("ERROR: " + e.getMessage(), e);
					errorFound = true;
				}
				e.printStackTrace();
			}
		}

		return counter;
	}

	
	/**
	 * Create the label string for display in plan (from number and attribute)
	 * @param fullnumber = Standortnummer (eventually combined with Vorsatz und Nachsatz)
	 * @param att = Inhalt des Standardattributs (oder Anzeigenquelle)
	 * @return the label text
	 */
	public static String getLabel(boolean labelWithNumber, String fullnumber, String att) {

		// Starts empty, so with no number the label begins with a space, e.g. " Wall"; with
		// neither number nor attribute it stays empty.
		String label = "";

		// display number?
		if (labelWithNumber && fullnumber != null)
			label = fullnumber;

		// add further attribute
		if (att != null && !att.isEmpty())
			label += " "+ att.trim();

		return label;
	}
	
	/**
	 * The prefix and suffix are joined to the number only when the prefixsuffix and suffix
	 * location attributes are in use. When labelWithNumber is false, fullnumber stays null and
	 * only the attribute goes into the label.
	 */
	public static String getLabel (boolean labelWithNumber, String prefix, String number, String suffix, String att) {
		String fullnumber = null;
		final at.grid.themis.ontology.ThemisApplication app = ThemisApplication.getInstance();
		if (labelWithNumber) {
			boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
			boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
			fullnumber = (usePrefix ? prefix : "") + number + (useSuffix ? suffix : "");
		}
		
		return getLabel(labelWithNumber, fullnumber, att);
	}


	/**
	 * Adds one marker for a record, or none when the record is null or its position is null or
	 * empty. Any exception during parsing or styling is logged as an invalid WKT warning and is
	 * not thrown again.
	 */
	private static void createGeometry (final ThemisApplication app, final ThemisProject project, final ImagePanel imagePanel, final CmsPlan plan,
			final long metaid, final DataRecord rec, String label, int status,
			final float sizeFactor, final boolean useIcons, final int pointSize, final int fontSize, final int lineSize, final boolean moveIcon,
			final ColorOption co) {

		if (rec == null)
			return;

		try {
			// for display in imagepanel the position has to be transformed from the
			// geometry wkt - which is given in plan coordinates - to the coordinate system
			// used for displaying in the imagepanel

			String position = rec.getString("position");
			if (position == null || "".equals(position))
				return;

			SimpleGeometry geom = SimpleGeometry.fromWKT(position);
			geom.setSizeFactor(sizeFactor);

			// Selected locations get status 3, all others status 1.
			if (project.getSelectionManager().getSelectedLocationIds().contains(metaid))
				geom.setStatus(3);
			else
				geom.setStatus(1);

			if (label == null) label = "";
			geom.setLabel(label);
			// A stored label position, and with it the label offset, is used only when there is
			// label text to place.
			if (rec.isEmpty("labelposition") == false && "".equals(label) == false)
			{
				geom.setLabelpoint(SimpleGeometry.fromWKT(rec.getString("labelposition")).getFirstPoint());
				geom.setMoveIconWithLabel(moveIcon);
				if (labeloffset != null)
					geom.setLabelOffset(labeloffset.getX(), labeloffset.getY());
			}

			// set display properties
			geom.getDisplay().setLinewidth(lineSize, true);
			geom.getDisplay().setFontSize(fontSize, true);
			geom.getDisplay().setLabelColor(colorLabel, true);
			geom.getDisplay().setLabelTextColor(colorLabelText, true);
			geom.getDisplay().setLabelWithBackground(!nolabelbackground, true);

			// set label colors dynamically based on color option method
			if (co.getMethod() != ColorOption.Method.STATIC && co.getMethod() != ColorOption.Method.NOCOLOR)
			{
				// Colour fallback order: the option's colour for this record, then its static
				// colour, then blue. The text colour is then derived from the chosen background.
				Integer bgcolor = co.getColor(rec);
				if (bgcolor == null) bgcolor = co.getStaticColor();
				if (bgcolor == null) bgcolor = Color.BLUE.getRGB();
				geom.getDisplay().setLabelColor(new Color(bgcolor), true);
				geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)),true);
			}

			// set icon
			String iconFilename = rec.getString("iconfile");
			File iconFile = null;
			// An icon that cannot be loaded is only logged, and the marker still gets its point
			// display below.
			if (useIcons && iconFilename != null && "".equals(iconFilename) == false)
			{
				Image iconImage = ThemisProject.getIconImage(iconFilename);
				if (iconImage != null)
					geom.getDisplay().setPointmarker(iconImage, true);
				else
				{
					String m = project.getResourceText("error.plan-cannot-load-icon", app.getLocale());
					project.getLogger().warning(m + " (" + iconFilename + ")");
				}
			}
			geom.getDisplay().setDisplay(4, pointSize, colorPoint, true);

			// display properties for selected status
			geom.getDisplaySel().setDisplay(4, pointSize, colorPointSel, false);
			// Selected markers always get a yellow label with black text, whatever the colour
			// option.
			geom.getDisplaySel().setLabelColor(Color.YELLOW);
			geom.getDisplaySel().setLabelTextColor(Color.BLACK);
			geom.setId(metaid);

			// transform geom (from plan coordinates) into panel coordinates
			SimpleGeometry geompanel = geom;
			// An uncalibrated plan keeps its plan coordinates. Otherwise the current planfile's
			// calibration is used if it has one, and if not, the calibration of the planfile that
			// is calibrated.
			if (plan.isCalibrated()) {
				if (plan.isCurrentPlanfileCalibrated()) {
					geompanel = geom.retransform(imagePanel.getImageHeight(), plan.getGeometry());
				}
				else {
					// use the calibration of the calibrated planfile
					geompanel = geom.retransform(imagePanel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
				}
			}

			if (app.isDebugMode())
				project.getLogger().fine("Adding geometry '"+label+"' geom=" + geom.toString() + " -> panel=" +geompanel.toString() );

			imagePanel.addGeometry(geompanel);

		} catch (Exception ex)
		{
			// at least write warning to log
			String pos = rec.getString("position");
			String id = rec.getString("meta_id");
			// The position and meta id are passed as format arguments 0 and 1.
			String msg = ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("error.invalid_wkt");
			ThemisLogger.logger.warning(MessageFormat.format(msg, pos, id));
		}
	}


	/**
	 * Shows or removes the two calibration point markers
	 */
	public static void showCalibrationPoints(ImagePanel imagePanel, ArrayList<Point> points, boolean doShow)
	{
		// Draws markers only when doShow is true and points is not null, and reads only the first
		// two points. In every other case it removes the markers by their fixed ids.
		if (points != null && doShow)
		{
			SimpleGeometry pt1 = new SimpleGeometry(1);
			SimpleGeometry pt2 = new SimpleGeometry(1);
			pt1.add(points.get(0));
			pt1.getDisplay().setDisplay(2, 15, Color.RED);
			// The fixed negative ids let the removal branch find these markers without keeping
			// references to them.
			pt1.setId(-1000L);
			pt2.add(points.get(1));
			pt2.getDisplay().setDisplay(2, 15, Color.RED);
			pt2.setId(-1001L);
			imagePanel.addGeometry(pt1);
			imagePanel.addGeometry(pt2);
		} else
		{
			imagePanel.removeGeometry(-1000L);
			imagePanel.removeGeometry(-1001L);
		}
	}

}
