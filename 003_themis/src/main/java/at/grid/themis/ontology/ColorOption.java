/*
 * Describes how a displayed item gets its colors: no color, one fixed color, the done status, the
 * due-date urgency, or the key-table color of a chosen list attribute. The two getColor overloads
 * compute the background either from live location/observation elements or from a flat DataRecord.
 * For computed modes, getForegroundColor picks black or white from that background's brightness.
 * fromString and toStringDefinition convert to and from the text form
 * "method[:args]#background#foreground". The static default elements obs0 and loc0 are read from
 * the project when the class loads, and reset refreshes them; the record-based attribute lookup
 * depends on them.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.Util;

import java.util.Date;

public class ColorOption {

	/**
	 * These are read once at class initialization and refreshed by reset(). getColor(DataRecord)
	 * uses them only to find which key table an attribute code points to.
	 */
	public static CmsObservation obs0= (CmsObservation) ThemisApplication.getInstance().getProject().getDefaultElement("observation");
	public static CmsLocation loc0= (CmsLocation) ThemisApplication.getInstance().getProject().getDefaultElement("location");

	public enum Method {
		NOCOLOR, STATIC, STATUS, ATTRIBUTE, URGGENCY
	}

	/**
	 * Standard-Farben
	 */
	public static Integer BLUE= 0xff0000ff;
	/**
	 * All colors are ARGB ints with a full alpha byte.
	 */
	public static Integer LIGHT_GRAY= 0xffc0c0c0;


	/**
	 * System eigene Standardfarben
	 */
	public static Integer red= 0xffe6362c;
	public static Integer darkred= 0xffcd3027;
	public static Integer lightred= 0xffffaba9;
	public static Integer green= 0xff55db6c;
	public static Integer lightgreen= 0xffb9f0c2;
	public static Integer yellow= 0xffFFD631;
	public static Integer lightyellow= 0xffffeeaa;
	public static Integer orange= 0xffff9500;
	public static Integer lightorange= 0xffffdbaa;
	public static Integer brown= 0xffb48250;
	public static Integer lightbrown= 0xffd3b79a;
	public static Integer darkblue= 0xff007aff;
	public static Integer blue= 0xff319dff;
	public static Integer lightblue= 0xffaad2ff;
	public static Integer gray= 0xffa0a0a0;
	public static Integer lightgray= 0xffc8c8c8;
	public static Integer white= 0xffffffff;
	public static Integer black= 0xff0a0a0a;



	/**
	 * Chooses the branch that getColor and getForegroundColor take.
	 */
	Method method;

	Integer backgroundColor= null;

	Integer foregroundColor= null;

	/** display string */
	String display;

	/**
	 * Both are set only by the attribute constructor in its ATTRIBUTE branch and stay null for
	 * every other method.
	 */
	ThemisAttribute ta;
	Keytable tbl;

	public ColorOption(String lbl, ThemisAttribute ta) {
		// The attribute id picks the mode: "done" gives STATUS and "duedate" gives URGGENCY. In
		// these two cases ta is not stored, so getAttribute returns null.
		if ("done".equals(ta.getId())) {
			method= Method.STATUS;
		} else if ("duedate".equals(ta.getId())) {
			method= Method.URGGENCY;
		} else {
			method= Method.ATTRIBUTE;
			this.ta= ta;
			tbl= ThemisApplication.getInstance().getProject().getKeytable(ta.getCmsCode());
		}
		display= lbl;
	}


	public ColorOption(String lbl) {
		method= Method.NOCOLOR;
		display= lbl;
	}

	public ColorOption(String lbl, Integer color) {
		// A null color gives NOCOLOR instead of a STATIC option with no color.
		method= (color== null) ? Method.NOCOLOR : Method.STATIC;
		backgroundColor= color;
		display= lbl;
	}

	/**
	 * Copies every field by reference, including the attribute and key table, so both options
	 * share those objects.
	 */
	public void update(ColorOption co) {
		method= co.method;
		backgroundColor= co.backgroundColor;
		foregroundColor= co.foregroundColor;
		display= co.display;
		ta= co.ta;
		tbl= co.tbl;
	}
	public static void reset() {
		// When no project is open, the previous defaults are kept.
		if (ThemisApplication.getInstance().getProject().isOpen()) {
			obs0= (CmsObservation) ThemisApplication.getInstance().getProject().getDefaultElement("observation");
			loc0= (CmsLocation) ThemisApplication.getInstance().getProject().getDefaultElement("location");
		}
	}

	public void setColor(Integer c) {
		backgroundColor= c;
	}

	public void setForegroundColor(Integer c) {
		foregroundColor= c;
	}

	public Method getMethod() {
		return method;
	}

	public ThemisAttribute getAttribute() {
		return ta;
	}

	public Integer getStaticColor() {
		// Falls back to blue, so toStringDefinition always writes a number even when no background
		// was set.
		return (backgroundColor == null) ? blue : backgroundColor;
	}

	public Integer getStaticForegroundColor() {
		return (foregroundColor == null) ? white : foregroundColor;
	}


	/**
	 * get the color associated with the given object
	 */
	public Integer getColor(CmsLocation loc, CmsObservation obs) {
		switch (method) {
			case NOCOLOR:
				return null;
			case STATIC:
				return backgroundColor;
			case URGGENCY:
				if (obs == null) {
					return null;
				}
				// A missing due date counts as due but not overdue. Due means before the
				// appointment info date, and overdue means before the current time.
				Date dt= obs.getDateAttribute("duedate").getDate();
				Date refDate= ThemisApplication.getInstance().getAppointmentInfoDate();
				boolean isDue= (dt == null) ? true : dt.before(refDate);
				boolean isOverdue= (dt == null) ? false : dt.before(new Date());
				int colorlevel= ThemisColors.getObservationColorLevel((int) obs.getKeyAttribute("type").getId(),
						obs.isControlledInCurrentEvent(),
						obs.isDone(), isDue, isOverdue);
				// Levels 0, 1 and 2 map to green, yellow and lightred; any other level gives no
				// color.
				switch (colorlevel) {
					case 0:
						return green;
					case 1:
						return yellow;
					case 2:
						return lightred;
					default:
						return null;
				}
			case STATUS:
				if (obs == null) {
					return null;
				}
				long obsType= obs.getKeyAttribute("type").getId();
				// Check and info observations never get a status color, whether or not they are
				// done.
				if ((obsType == CmsObservation.TYPE_CHECK) || (obsType == CmsObservation.TYPE_INFO)) {
					return null;
				}
				if (obs.isDone()) {
					return lightgreen;
				} else {
					return lightred;
				}
			case ATTRIBUTE:
				KeyAttribute att= null;
				// Looks up the attribute on the observation or the location, as the attribute's
				// target says. The color comes from that attribute's own key table entry for its
				// selected id; if no attribute is found, the method returns null.
				switch (ta.getTarget()) {
					case OBSERVATION:
						att= (obs == null) ? null : obs.getKeyAttribute(ta.getCmsCode());
						break;
					case LOCATION:
						att= (loc == null) ? null : loc.getKeyAttribute(ta.getCmsCode());
						break;
					default:
						break;
				}
				if (att != null) {
					return att.getKeytable().getColor(att.getId());
				}
				break;
		}
		return null;
	}

	/**
	 * get the color of the table entry associated with the record attribute
	 * Color from record itself overwrites
	 */
	public Integer getColor(DataRecord rec) {
		// An explicit "colorbackground" value in the record overrides every method.
		Integer bg= rec.getInt("colorbackground");
		if (bg != null) {
			return bg;
		}

		switch (method) {
			case NOCOLOR:
				return null;
			case STATIC:
				return backgroundColor;
			case URGGENCY:
				// The record carries a precomputed level, and a missing level counts as 0. This
				// palette differs from the element-based one: 0 gives lightgray, 1 yellow and 2
				// red.
				int colorlevel= rec.getInt("colorlevel", 0);
				switch (colorlevel) {
					case 1:
						return ColorOption.yellow;
					case 2:
						return ColorOption.red;
					default:
						return ColorOption.lightgray;
				}
			case STATUS:
				// An empty "done" field gives lightgray instead of treating the item as not done.
				if (rec.isEmpty("done")) {
					return ColorOption.lightgray;
				}
				if (rec.getBoolean("done")) {
					return ColorOption.green;
				} else {
					return ColorOption.red;
				}
			case ATTRIBUTE:
				Keytable keytable= null;

				// Only LIST attributes have key tables with colors, so other types always get
				// lightgray.
				if (ta.getTypeId() != ThemisAttribute.Type.LIST) {
					return ColorOption.lightgray;
				}

				String cmscode= ta.getCmsCode();
				// The id column is the SQL code with "id" appended; for example, SQL code "cat"
				// reads column "catid". A missing value gives -1, which ends in lightgray.
				Long id= rec.getLong(ta.getSqlCode() + "id", -1L);

				switch (ta.getTarget()) {
					case OBSERVATION:
						// The table code comes from the default element, so obs0 or loc0 must have
						// been set from an open project.
						String tblcode= obs0.getKeyAttribute(cmscode).getTableCode();
						keytable= ThemisApplication.getInstance().getProject().getKeytable(tblcode);
						break;
					case LOCATION:
						tblcode= loc0.getKeyAttribute(cmscode).getTableCode();
						keytable= ThemisApplication.getInstance().getProject().getKeytable(tblcode);
						break;
					default:
						break;
				}
				if ((id != null) && (id >= 0) && (keytable != null)) {
					return keytable.getColor(id);
				}
				return ColorOption.lightgray;
			default:
				return null;
		}
	}

	/**
	 * Computed modes derive the text color from the background: bright gives black and dark gives
	 * white, and no background gives black. STATIC returns the stored foreground, which may be
	 * null.
	 */
	public Integer getForegroundColor(CmsLocation loc, CmsObservation obs) {
		switch (method) {
			case NOCOLOR:
				return black;
			case STATIC:
				return foregroundColor;
			case STATUS:
			case ATTRIBUTE:
			case URGGENCY:
				Integer cInt= getColor(loc, obs);
				if (cInt == null) {
					return black;
				}
				return ThemisApplication.getInstance().getColorManager().isBright(cInt) ? black : white;
			default:
				return black;
		}
	}

	public Integer getForegroundColor(DataRecord rec) {
		switch (method) {
			case NOCOLOR:
				return black;
			case STATIC:
				return foregroundColor;
			case STATUS:
			case ATTRIBUTE:
			case URGGENCY:
				Integer cInt= getColor(rec);
				if (cInt == null) {
					return black;
				}
				return ThemisApplication.getInstance().getColorManager().isBright(cInt) ? black : white;
			default:
				return black;
		}
	}

	public static Integer getForegroundColor(int bgcolor) {
		return ThemisApplication.getInstance().getColorManager().isBright(bgcolor) ? black : white;
	}

	@Override
	public String toString() {
		return display;
	}


	/**
	 * Tracing "attribute:location.xyz#B#F": splitting on "#" yields the spec plus the background B
	 * and foreground F. Splitting the spec on ":" yields "attribute" and "location.xyz", which
	 * selects location attribute xyz with the label prefix "G.". A null input gives a NOCOLOR
	 * option.
	 */
	public static ColorOption fromString(String co) {
		ThemisApplication app= ThemisApplication.getInstance();
		ThemisProject project= app.getProject();
		if (co == null) {
			return new ColorOption(project.getResourceText("ColorOption.none"));
		}

		String[] colors= co.split("#");
		Integer bgColor= null;
		Integer txtColor= null;
		if (colors.length >= 2) {
			// Each color text is parsed with -1 passed as the fallback value.
			bgColor= Util.parseInt(colors[1], -1);
		}
		if (colors.length >= 3) {
			txtColor= Util.parseInt(colors[2], -1);
		}

		String[] split= colors[0].split(":");

		ThemisAttribute ta= null;
		ColorOption coNew;
		switch (split[0].toLowerCase()) {
			case "static":
				// The second field is the background and an optional third field is the
				// foreground; the literal "null" gives null. This case returns at once, so the "#"
				// suffix colors are not applied to it.
				Integer c= "null".equals(split[1]) ? null : Util.parseInt(split[1], -1);
				ColorOption coNew1= new ColorOption(project.getResourceText("ColorOption.static"), c);
				if (split.length > 2) {
					c= "null".equals(split[2]) ? null : Util.parseInt(split[2], -1);
					coNew1.setForegroundColor(c);
				}
				return coNew1;
			case "status":
				ta= app.getSettings().getObservationAttribute("done");
				coNew= new ColorOption(project.getResourceText("ColorOption.status"), ta);
				break;
			case "urgency":
				ta= app.getSettings().getObservationAttribute("duedate");
				coNew= new ColorOption(project.getResourceText("ColorOption.urgency"), ta);
				break;
			case "attribute":
				ta= null;
				String preLabel= "?";
				// A missing attribute name, "null", an unknown target or an unknown attribute all
				// fall back to a none option.
				if ((split.length != 1) && (split[1].equalsIgnoreCase("null") == false)) {
					String[] att= split[1].split("\\.");
					switch (att[0]) {
						case "observation":
							ta= app.getSettings().getObservationAttribute(att[1]);
							preLabel= "B.";
							break;
						case "location":
							ta= app.getSettings().getLocationAttribute(att[1]);
							preLabel= "G.";
							break;
					}
					if (ta == null) {
						coNew= new ColorOption(project.getResourceText("ColorOption.none"));
					} else {
						coNew= new ColorOption(preLabel + ta.getLabel(), ta);
					}
				} else {
					coNew= new ColorOption(project.getResourceText("ColorOption.none"));
				}
				break;
			case "none":
				coNew= new ColorOption(project.getResourceText("ColorOption.none"));
				break;
			default:
				coNew= new ColorOption(project.getResourceText("ColorOption.none"));
		}

		// The suffix colors are stored after construction so that toStringDefinition writes them
		// out again.
		if (bgColor != null) {
			coNew.setColor(bgColor);
		}
		if (txtColor != null) {
			coNew.setForegroundColor(txtColor);
		}

		return coNew;
	}

	public String toStringDefinition() {
		// The static colors are appended in every mode, using blue and white when unset. For
		// example, STATIC with background B and foreground F gives "static:B:F#B#F".
		String staticColor= "#" + getStaticColor() + "#" + getStaticForegroundColor();

		if (getMethod() == Method.NOCOLOR) {
			return "none" + staticColor;
		}
		switch (getMethod()) {
			case STATIC:
				return "static:" + getStaticColor() + ":" + getStaticForegroundColor() + staticColor;
			case URGGENCY:
				return "urgency" + staticColor;
			case STATUS:
				return "status" + staticColor;
			case ATTRIBUTE:
				ThemisAttribute ta= getAttribute();
				return "attribute:" + ((ta == null) ? "null" : ta.getTargetCode() + "." + ta.getId()) + staticColor;
			case NOCOLOR:
			default:
				return "none" + staticColor;
		}
	}

	public static int getColorFromString(String c) {
		return ThemisApplication.getInstance().getColorManager().getColorFromString(c);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ColorOption) {
			// Two options are equal when their definition strings match, so options with the same
			// mode and colors but different display labels compare equal.
			return this.toStringDefinition().equals(((ColorOption) o).toStringDefinition());
		}
		return false;
	}

	public static String toHex(int c) {
		// Removes the first two hex digits; for 0xffc0c0c0, "ffc0c0c0" becomes "c0c0c0", which
		// drops the alpha byte.
		return Integer.toHexString(c).substring(2);
	}
}
