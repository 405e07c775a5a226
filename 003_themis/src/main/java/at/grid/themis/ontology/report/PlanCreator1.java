/*
 * Draws a plan's locations into an ImagePanel as SimpleGeometry objects. loadGeometries clears the
 * panel, optionally adds two calibration markers, and reads the display settings, scaling sizes by
 * 300/254. It then builds one geometry per record on the plan, taking the records from the
 * application filter when none are passed. Label and point colors and the label offset are kept in
 * static fields that loadGeometries overwrites and createGeometry reads, so every call changes
 * them for all later drawing. Labels combine the number parts with an optional attribute value.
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

/**
 * Zeichnet die THEMIS-Elemente eines Plans (Punkte, Beschriftungen, Symbole) in ein
 * ImagePanel. Die Darstellung kann über `sizeFactor` skaliert werden.
 *
 */
public class PlanCreator1 {

	/**
	 * Defaults only; each loadGeometries call replaces these from the settings.
	 */
	private static      Color  colorLabel     = ThemisColors.red;
	private static      Color  colorLabelText = ThemisColors.white;

	private static      Color  colorPoint     = ThemisColors.orange;
	private static      Color  colorPointSel  = ThemisColors.white;
	/**
	 * Null means no label offset is applied to geometries.
	 */
	private static      Point  labeloffset    = null;
	private static      boolean nolabelbackground = false;

	/**
	 * Lädt alle THEMIS-Elemente und zeichnet diese in den Plan bzw. das imagePanel.
	 *
	 * @param app
	 * @param imagePanel
	 * @param plan
	 * @param project
	 * @param sizeFactor
	 * @param locationIds
	 * @param showCalibPoints
	 * @param recs
	 * @return Anzahl der geladenen Standorte.
	 */
	public static int loadGeometries (ThemisApplication app, ImagePanel imagePanel, CmsPlan plan, ThemisProject project,
										   float sizeFactor, ArrayList <Long> locationIds, boolean showCalibPoints,
										   List <DataRecord> recs)
	{
		// No plan means nothing is drawn and the panel is left unchanged.
		if (plan == null) {
			return 0;
		}

		// Removes all earlier geometries, including calibration markers, before redrawing.
		imagePanel.removeGeometries();

		// Kalibrierungs-Punkte einfügen
		if (plan.isCurrentPlanfileCalibrated()) {
			CmsPlanCalibration calib = plan.getCurrentPlanfileElement().getCalibration();
			// Markers are drawn only for calibration method 1 or 2, using the calibration's two
			// plan points.
			if (showCalibPoints && (calib.getMethod() == 1 || calib.getMethod() == 2)) {
				ArrayList <Point> points = new ArrayList <> ();
				points.add (new Point(calib.getPlanX1(), calib.getPlanY1()));
				points.add (new Point(calib.getPlanX2(), calib.getPlanY2()));
				showCalibrationPoints(imagePanel, points, true);
			}
		}

		String labelAttStr  = app.getSettings().getDisplayLabelAttribute();
		ThemisAttribute labelAtt = labelAttStr == null ? null : app.getSettings().getLocationAttribute(labelAttStr);

		boolean labelWithNumber        = app.getSettings().getDisplayLabelNumber();
		boolean moveIconsWithLabel     = app.getSettings().getDisplayMoveIconWithLabel();
		            labeloffset        = app.getSettings().getDisplayLabelOffset();
		// The offset is scaled by the same 300/254 factor as the sizes below but stays fractional.
		if (labeloffset != null) { labeloffset.setX(labeloffset.getX() * 300. / 254.); labeloffset.setY(labeloffset.getY() * 300. / 254.); }

		boolean useIcons        = app.getSettings().getLocationAttribute("icon").isUsed(); // Icons sollen verwendet werden?
		// Sizes are scaled and then truncated; a setting of 20 gives 20 * 300 / 254 = 23.62, which
		// becomes 23.
		int     iconSize        = (int) (app.getSettings().getDisplayIconSize()  * 300. / 254.);
		int     pointSize       = (int) (app.getSettings().getDisplayPointSize() * 300. / 254.);
		int     fontSize        = (int) (app.getSettings().getDisplayFontSize()  * 300. / 254.);
		int     lineSize        = (int) (app.getSettings().getDisplayLineSize()  * 300. / 254.);

		ColorOption co = app.getSettings().getDisplayColorOption();
		colorPoint     = ThemisUtil.getColorFromString(app.getSettings().getDisplayColorPoint());
		colorPointSel  = ThemisUtil.getColorFromString(app.getSettings().getDisplayColorPointSelected());
		// The label background defaults to blue and the text to white unless the color option
		// supplies static colors; the NOCOLOR method turns the background off.
		colorLabel     = Color.BLUE;
		if (co.getStaticColor() != null)
			colorLabel     = new Color (co.getStaticColor());
		colorLabelText = Color.WHITE;
		if (co.getStaticForegroundColor() != null)
			colorLabelText = new Color (co.getStaticForegroundColor());
		nolabelbackground = co.getMethod() == ColorOption.Method.NOCOLOR;
		imagePanel.setIconSize(iconSize);

		boolean errorFound = false;
		int counter = 0;
		// Without passed records, only the filtered locations whose planid equals this plan's id
		// are used.
		if (recs == null) {
			recs = new ArrayList <> ();
			List <DataRecord> filteredLocations = app.getFilter().getFilteredLocations();
			for (DataRecord rec : filteredLocations) {
				if (rec.getLong("planid") == plan.getId())
					recs.add(rec);
			}
			project.getLogger().finer("Locations loaded for display in plan " + plan.getTitle() + ", count = " + recs.size());

		}

		// Records are checked against the plan again, so a passed list may contain records from
		// other plans.
		for (DataRecord rec : recs) {

			// Filter anwenden
			if (rec.getLong("planid") != plan.getId()) continue; // Plan ist festgelegt

			// Standort-Punkt holen ...
			try {
				long   metaid  = rec.getLong("meta_id");
				// Empty when no label attribute is configured or the record has no value in that
				// attribute's SQL column.
				String att = labelAtt == null || rec.isEmpty(labelAtt.getSqlCode()) ? "" : rec.get(labelAtt.getSqlCode());
				String label = getLabel(labelWithNumber, rec.get("prenumber"), rec.get("number"), rec.get("postnumber"), att);
				createGeometry(app, project, imagePanel, plan, metaid, rec, label, 1, sizeFactor, useIcons, pointSize, fontSize, lineSize, moveIconsWithLabel, co);
				// Counts every record processed without an exception, including those for which
				// createGeometry adds nothing.
				counter++;
			} catch (Exception e) {
				// Only the first failure opens a dialog; every failure is printed.
				if (! errorFound) {
					app.getDialog().showErrorDialog("ERROR: " + e.getMessage(), e);
					errorFound = true;
				}
				e.printStackTrace();

			}
		}

		return counter;
	}


	/**
	 * Erzeugt die Beschriftung eines Standorts aus Nummer und Attributwert, je nach
	 * Einstellung.
	 *
	 * @param labelWithNumber
	 * @param fullnumber
	 * @param att
	 * @return
	 */
	public static String getLabel(boolean labelWithNumber, String fullnumber, String att) {
		// Example: number "12" and attribute " Room A " give "12 Room A"; without a number the
		// result is " Room A", with a leading space.
		String label = "";

		if (labelWithNumber && fullnumber != null) label = fullnumber;
		if (att != null && ! att.isEmpty()) label += " " + att.trim();

		return label;
	}


	/**
	 * When labelWithNumber is false, fullnumber stays null, so only the attribute text is used.
	 */
	public static String getLabel(boolean labelWithNumber, String prefix, String number, String suffix, String att) {
		String          fullnumber = null;
		ThemisApplication app      = ThemisApplication.getInstance();

		if (prefix == null) prefix = "";
		if (suffix == null) suffix = "";

		if (labelWithNumber) {
			boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
			boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();

			// Example: prefix "A-", number "7", suffix "b", with only the prefix attribute used,
			// gives "A-7".
			fullnumber = (usePrefix ? prefix : "") + number + (useSuffix ? suffix : "");
		}
		return getLabel(labelWithNumber, fullnumber, att);
	}


	/**
	 * Erzeugt einen neuen Standort im übergebenen ImagePanel und setzt alle Einstellungen
	 * entsprechend.
	 *
	 * @param project
	 * @param imagePanel
	 * @param plan
	 * @param metaid
	 * @param label
	 * @param status
	 * @param sizeFactor
	 */
	private static void createGeometry (ThemisApplication app, ThemisProject project, ImagePanel imagePanel, CmsPlan plan, long metaid, DataRecord rec, String label, int status, float sizeFactor,
			boolean useIcons, int pointSize, int fontSize, int lineSize, boolean moveIcon, ColorOption co)
	{
		// No geometry is added for a null record or an empty position.
		if (rec == null) return;
		Color color = null;

		try {
			String position = rec.getString("position");
			if (position == null || "".equals(position)) return;

			SimpleGeometry geom = SimpleGeometry.fromWKT(position);
			float fontsize = geom.getDisplay().fontsize;
			geom.setSizeFactor(sizeFactor);

			// Selected locations get status 3, all others get status 1.
			if (project.getSelectionManager().getSelectedLocationIds().contains(metaid))
				 geom.setStatus(3);
			else geom.setStatus(1);

			if (label == null) label = "";
			geom.setLabel(label);

			// Generelle Einstellungen (für normale / ausgewählte Standorte)
			geom.getDisplay   ().setLinewidth(lineSize, true);
			geom.getDisplay   ().setFontSize(fontSize, true);
			geom.getDisplay   ().setLabelColor(colorLabel, true);
			geom.getDisplay   ().setLabelTextColor(colorLabelText, true);
			geom.getDisplay   ().setLabelWithBackground(! nolabelbackground, true);

			// A stored label position is applied only when the label is non-empty; the configured
			// offset is applied only in that case.
			if (! rec.isEmpty("labelposition") && ! "".equals(label)) {
				geom.setLabelpoint(SimpleGeometry.fromWKT(rec.getString("labelposition")).getFirstPoint());
				geom.setMoveIconWithLabel(moveIcon);
				if (labeloffset != null) geom.setLabelOffset(labeloffset.getX(), labeloffset.getY());
			}

			// Farben nach Farboption setzen
			if (co.getMethod() != ColorOption.Method.STATIC && co.getMethod() != ColorOption.Method.NOCOLOR) {
				// The per-record color falls back to the static color and then to blue, and the
				// text color is derived from that background.
				Integer bgcolor = co.getColor(rec);
				if (bgcolor == null) bgcolor = co.getStaticColor();
				if (bgcolor == null) bgcolor = Color.BLUE.getRGB();		// TODO : use default color for location

				geom.getDisplay().setLabelColor(new Color(bgcolor), true);
				geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)), true);

			}

			// Icon setzen
			String   iconFilename = rec.getString("iconfile");
			File   iconFile     = null;
			if (useIcons && iconFilename != null && ! "".equals(iconFilename)) {
				// If the icon cannot be loaded, a warning is logged and the point keeps its
				// default marker.
				Image iconImage = ThemisProject.getIconImage(iconFilename);

				if (iconImage != null)
					 geom.getDisplay().setPointmarker(iconImage, true);
				else {
						String m = project.getResourceText("error.plan-cannot-load-icon", app.getLocale());
						project.getLogger().warning(m + " (" + iconFilename + ")");
				}
			}

			// Punktdefinitionen (Standard)
			geom.getDisplay   ().setDisplay(4, pointSize, colorPoint, true);
			// The selected state uses the same point size in the selected color, with black text
			// on a yellow label.
			geom.getDisplaySel().setDisplay(4, pointSize, colorPointSel, false);

			geom.getDisplaySel().setLabelColor(Color.YELLOW);
			geom.getDisplaySel().setLabelTextColor(Color.BLACK);

			// Farben
			color = geom.getDisplay().color;

			geom.setId(metaid);

			SimpleGeometry geompanel = geom;
			// Calibrated plans are transformed into panel coordinates, using the plan geometry
			// when the current plan file is calibrated and otherwise the calibration plan file's
			// calibration; uncalibrated positions are used as stored.
			if (plan.isCalibrated() && plan.getCalibPlanfileElement().getCalibration() != null) {
				if (plan.isCurrentPlanfileCalibrated()) {
					geompanel = geom.retransform (imagePanel.getImageHeight(), plan.getGeometry());
				} else {
					geompanel = geom.retransform (imagePanel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
				}
			}

			if (app.isDebugMode())
				project.getLogger().finer("Adding geometry '" + label + "' geom=" + geom.toString() + " -> panel=" + geompanel.toString());
			imagePanel.addGeometry(geompanel);

		} catch (Exception ex) {
			// Any failure, such as invalid WKT, is logged with position and meta_id and is not
			// rethrown, so the record is skipped.
			String pos = rec.getString("position");
			String id  = rec.getString("meta_id");

			String msg         = java.util.ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("error.invalid_wkt");
			ThemisLogger.logger.warning (MessageFormat.format (msg, pos, id));
		}
	}

	/**
	 * Adds two red markers with the fixed ids -1000 and -1001, so that they can be removed by id
	 * later; showing requires at least two points, while null points or doShow false removes the
	 * markers.
	 */
	public static void showCalibrationPoints (ImagePanel imagePanel, ArrayList <Point> points, boolean doShow) {
		if (points != null && doShow) {
			// Punkt P1
			SimpleGeometry pt1 = new SimpleGeometry (1);
			SimpleGeometry pt2 = new SimpleGeometry (1);

			pt1.add (points.get(0));
			pt1.getDisplay().setDisplay (2, 15, Color.RED);

			pt1.setLabel("Kalib (1)");
			pt1.setId (-1000L);

			// Punkt P2
			pt2.add (points.get(1));
			pt2.getDisplay().setDisplay (2, 15, Color.RED);
			pt2.setId (-1001L);

			pt2.setLabel("Kalib (2)");

			imagePanel.addGeometry(pt1);
			imagePanel.addGeometry(pt2);

		} else {
			imagePanel.removeGeometry(-1000L);
			imagePanel.removeGeometry(-1001L);
		}
	}
}
