/*
 * Draws the locations of one plan on an ImagePanel. loadGeometries clears the panel, may mark two
 * calibration points, reads display settings into the static colour and offset fields, selects the
 * plan's records and passes each one to createGeometry. createGeometry parses the WKT position and
 * applies selection status, label, sizes, colours and an optional icon. It maps the geometry into
 * panel coordinates when the plan is calibrated and then adds it. createGeometry relies on the
 * static fields set earlier in the same loadGeometries pass. A failing record is logged or
 * reported and skipped, and the rest are still drawn.
 */
package at.grid.themis.application.util;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanCalibration;

import java.awt.Color;
import java.awt.Image;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Unified geometry creator.
 */
public class PlanCreator1 {

	/**
	 * Defaults only: loadGeometries overwrites each of these static fields before it builds any
	 * geometry.
	 */
	private static Color colorLabel = ThemisColors.red;
	private static Color colorLabelText = ThemisColors.white;
	private static Color colorPoint = ThemisColors.orange;
	private static Color colorPointSel = ThemisColors.white;
	private static Point labeloffset = null;
	private static boolean nolabelbackground = false;

	/**
	 * Lädt die Locations und zeigt diese auf der Karte an. Tritt ein Fehler
	 * auf, wird einmalig ein Fehlerdialog angezeigt.
	 * 
	 * @return int Anzahl der geladenen Objekte
	 */
	public static int loadGeometries(ThemisApplication app,
			ImagePanel imagePanel, CmsPlan plan, ThemisProject project,
			float sizeFactor, ArrayList<Long> locationIds, boolean showCalibPoints,
			List<DataRecord> recs) {
		// Without a plan the panel is left untouched and the count is zero.
		if (plan == null) {
			return 0;
		}

		// Everything is removed first, so calibration markers and locations are rebuilt on every
		// load.
		imagePanel.removeGeometries();
		if (plan.isCurrentPlanfileCalibrated()) {
			CmsPlanCalibration calib = plan.getCurrentPlanfileElement()
					.getCalibration();
			// Markers are drawn only for calibration methods 1 and 2, from the first two plan
			// points of the current plan file's calibration.
			if (showCalibPoints && (calib.getMethod() == 1 || calib.getMethod() == 2)) {
				ArrayList<Point> points = new ArrayList<Point>();
				points.add(new Point(calib.getPlanX1(), calib.getPlanY1()));
				points.add(new Point(calib.getPlanX2(), calib.getPlanY2()));
				showCalibrationPoints(imagePanel, points, true);
			}
		}

		String labelAttStr = app.getSettings().getDisplayLabelAttribute();
		ThemisAttribute labelAtt = labelAttStr == null ? null : app
				.getSettings().getLocationAttribute(labelAttStr);
		boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
		boolean moveIconsWithLabel = app.getSettings()
				.getDisplayMoveIconWithLabel();
		labeloffset = app.getSettings().getDisplayLabelOffset();

		// Einstellungswerte mit Faktor 300/254 skalieren
		if (labeloffset != null){
			labeloffset.setX(labeloffset.getX() * 300.0 / 254.0);
			labeloffset.setY(labeloffset.getY() * 300.0 / 254.0);
		}
		boolean useIcons = app.getSettings().getLocationAttribute("icon")
				.isUsed();
		int iconSize = (int) (app.getSettings().getDisplayIconSize() * 300.0 / 254.0);
		int pointSize = (int) (app.getSettings().getDisplayPointSize() * 300.0 / 254.0);
		int fontSize = (int) (app.getSettings().getDisplayFontSize() * 300.0 / 254.0);
		int lineSize = (int) (app.getSettings().getDisplayLineSize() * 300.0 / 254.0);
		ColorOption co = app.getSettings().getDisplayColorOption();

		colorPoint = ThemisUtil.getColorFromString(app.getSettings()
				.getDisplayColorPoint());
		colorPointSel = ThemisUtil.getColorFromString(app.getSettings()
				.getDisplayColorPointSelected());
		// The label background falls back to blue and the text to white unless the colour option
		// has static colours; NOCOLOR turns the background off.
		colorLabel = Color.BLUE;
		if (co.getStaticColor() != null) {
			colorLabel = new Color(co.getStaticColor());
		}
		colorLabelText = Color.WHITE;
		if (co.getStaticForegroundColor() != null) {
			colorLabelText = new Color(co.getStaticForegroundColor());
		}
		nolabelbackground = (co.getMethod() == ColorOption.Method.NOCOLOR);

		imagePanel.setIconSize(iconSize);

		boolean errorFound = false;
		int counter = 0;
		// Without given records, the application's filtered locations are narrowed to this plan;
		// given records are still checked against the plan id in the loop.
		if (recs == null) {
			recs = new ArrayList<DataRecord>();
			List<DataRecord> filteredLocations = app.getFilter()
					.getFilteredLocations();
			for (DataRecord rec : filteredLocations) {
				if (rec.getLong("planid").longValue() == plan.getId()) {
					recs.add(rec);
				}
			}
			project.getLogger().fine(
					"Locations loaded for display in plan " + plan.getTitle()
							+ ", count = " + recs.size());
		}

		// Records of other plans are skipped and not counted.
		for (DataRecord rec : recs) {
			if (rec.getLong("planid").longValue() != plan.getId()) {
				continue;
			}
			try {
				long metaid = rec.getLong("meta_id");
				// The attribute part is empty when no label attribute is set or this record has no
				// value for it.
				String att = labelAtt == null
						|| rec.isEmpty(labelAtt.getSqlCode()) ? "" : rec
						.get(labelAtt.getSqlCode());
				String label = getLabel(labelWithNumber, rec.get("prenumber"),
						rec.get("number"), rec.get("postnumber"), att);
				createGeometry(app, project, imagePanel, plan, metaid, rec,
						label, 1, sizeFactor, useIcons, pointSize, fontSize,
						lineSize, moveIconsWithLabel, co);
				// Counts every record passed on, including ones createGeometry skips or drops,
				// because it catches its own errors.
				counter++;

			} catch (Exception e) {
				// Only the first failure opens an error dialog, so a load shows at most one.
				if (!errorFound) {
					app.getDialog().showErrorDialog(
							"ERROR: " + e.getMessage(), e);
					errorFound = true;
				}
			}
		}
		return counter;
	}

	/**
	 * Liefert ein Label aus der vollständigen Nummer und einem Attribut.
	 * 
	 * @param labelWithNumber
	 * @param fullnumber
	 * @param att
	 * @return String
	 */
	public static String getLabel(boolean labelWithNumber, String fullnumber,
			String att) {
		// Example: number "12" with attribute " Hall " gives "12 Hall"; without the number it
		// gives " Hall" with a leading space, and with neither it gives "".
		String label = "";
		if (labelWithNumber && fullnumber != null) {
			label = fullnumber;
		}
		if (att != null && !att.isEmpty()) {
			label += " " + att.trim();
		}
		return label;
	}

	/**
	 * Liefert ein Label basierend auf den Nummerfeldern (prefix,...) und einem
	 * Attribut zurück.
	 * 
	 * @param labelWithNumber
	 * @param prefix
	 * @param number
	 * @param suffix
	 * @param att
	 * @return String
	 */
	public static String getLabel(boolean labelWithNumber, String prefix,
			String number, String suffix, String att) {

		String fullnumber = null;
		ThemisApplication app = ThemisApplication.getInstance();

		// Prefix and suffix are added only when their attributes are in use: prefix "A", number
		// "7" and suffix "b", with both in use, give "A7b".
		if (labelWithNumber) {
			boolean usePrefix = app.getSettings()
					.getLocationAttribute("prefixsuffix").isUsed();
			boolean useSuffix = app.getSettings()
					.getLocationAttribute("suffix").isUsed();
			fullnumber = (usePrefix ? prefix : "") + number
					+ (useSuffix ? suffix : "");
		}
		return getLabel(labelWithNumber, fullnumber, att);
	}

	private static void createGeometry(ThemisApplication app,
			ThemisProject project, ImagePanel imagePanel, CmsPlan plan,
			long metaid, DataRecord rec, String label, int status,
			float sizeFactor, boolean useIcons, int pointSize, int fontSize,
			int lineSize, boolean moveIcon, ColorOption co) {

		if (rec == null) {
			return;
		}

		try {
			String position = rec.getString("position");
			// Records without a position are skipped with no log entry.
			if (position == null || "".equals(position)) {
				return;
			}

			SimpleGeometry geom = SimpleGeometry.fromWKT(position);
			geom.setSizeFactor(sizeFactor);

			// Status follows the project's current selection, so a reload shows selection changes.
			if (project.getSelectionManager().getSelectedLocationIds().contains(metaid)) {
				geom.setStatus(SimpleGeometry.STATUS_SELECTED);
			} else {
				geom.setStatus(SimpleGeometry.STATUS_STANDARD);
			}

			// Label setzen
			geom.setLabel(label);
			// A stored label position moves the label to its first point; the offset and the
			// icon-follow setting apply only in that case.
			if (!rec.isEmpty("labelposition")) {
				geom.setLabelpoint(SimpleGeometry.fromWKT(
						rec.getString("labelposition")).getFirstPoint());
				geom.setMoveIconWithLabel(moveIcon);
				if (labeloffset != null){
					geom.setLabelOffset(labeloffset.getX(), labeloffset.getY());
				}
			}
			geom.getDisplay().setLinewidth(Integer.valueOf(lineSize), true);
			geom.getDisplay().setFontSize(fontSize, true);
			geom.getDisplay().setLabelColor(colorLabel, true);
			geom.getDisplay().setLabelTextColor(colorLabelText, true);
			geom.getDisplay().setLabelWithBackground(!nolabelbackground, true);
			// For per-record colour options, the background comes from the record, then the static
			// colour, then blue. The text colour is derived from it, overriding the colours set
			// above.
			if(co.getMethod() != ColorOption.Method.STATIC && co.getMethod() != ColorOption.Method.NOCOLOR){ // not static and not no-color -> do assignments
				Integer bgcolor = co.getColor(rec);
				if(bgcolor == null){
					bgcolor = co.getStaticColor();
				}
				if(bgcolor == null){ // final attempt
					bgcolor = Color.BLUE.getRGB();
				}
				geom.getDisplay().setLabelColor(new Color(bgcolor), true);
				geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)), true);
			}

			// Icon and Symbol //
			String iconFilename = rec.getString("iconfile");
			// If the icon image cannot be loaded, a warning is logged and the geometry is still
			// added without it.
			if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
				Image iconImage = ThemisProject.getIconImage(iconFilename);
				if (iconImage != null) {
					geom.getDisplay().setPointmarker(iconImage, true);
				} else {
					String m = project.getResourceText(
							"error.plan-cannot-load-icon", app.getLocale());
					project.getLogger().warning(
							m + " (" + iconFilename + ")");
				}
			}
			geom.getDisplay().setDisplay(
					4, pointSize, colorPoint,
					true);
			// Selected geometries use the selected point colour and a fixed yellow label with
			// black text.
			geom.getDisplaySel().setDisplay(4,
					pointSize, colorPointSel, false);
			geom.getDisplaySel().setLabelColor(Color.YELLOW);
			geom.getDisplaySel().setLabelTextColor(Color.BLACK);
			geom.setId(metaid);

			// Geometrie in Panel-Koordinaten zurücktransformieren
			SimpleGeometry geompanel = geom;

			// Uncalibrated plans keep the geometry as is. Calibrated ones are transformed back
			// with the image height and either the current file's plan geometry or the calibration
			// of the plan's calibrated file.
			if (plan.isCalibrated()) {
				if (plan.isCurrentPlanfileCalibrated()) {
					geompanel = geom.retransform(imagePanel.getImageHeight(),
							plan.getGeometry());
				} else {
					geompanel = geom.retransform(imagePanel.getImageHeight(),
							plan.getCalibPlanfileElement().getCalibration()
									.toGeometry());
				}
			}
			if (app.isDebugMode()) {
				project.getLogger().fine(
						"Adding geometry '" + label + "' geom="
								+ geom.toString() + " -> "
								+ "panel=" + geompanel.toString());
			}
			imagePanel.addGeometry(geompanel);
		} catch (Exception ex) {
			String pos = rec.getString("position");
			String id = rec.getString("meta_id");
			ResourceBundle bundle = ResourceBundle
					.getBundle("at/grid/themis/application/util/Bundle");
			String msg = bundle.getString("error.invalid_wkt");
			ThemisLogger.logger.warning(MessageFormat.format(msg, pos, id));
		}
	}

	/**
	 * Zeichnet 2 Kalibrierungspunkte auf die Karte bzw. entfernt diese
	 */
	public static void showCalibrationPoints(ImagePanel imagePanel,
			ArrayList<Point> points, boolean doShow) {
		// Needs at least two points. Passing false or null removes the markers by their fixed ids
		// -1000 and -1001.
		if (points != null && doShow) {
			SimpleGeometry pt1 = new SimpleGeometry(1);
			SimpleGeometry pt2 = new SimpleGeometry(1);
			pt1.add(points.get(0));
			pt1.getDisplay().setDisplay(2, 15, Color.RED);
			pt1.setId(-1000L);
			pt2.add(points.get(1));
			pt2.getDisplay().setDisplay(2, 15, Color.RED);
			pt2.setId(-1001L);
			imagePanel.addGeometry(pt1);
			imagePanel.addGeometry(pt2);
		} else {
			imagePanel.removeGeometry(-1000L);
			imagePanel.removeGeometry(-1001L);
		}
	}
}
