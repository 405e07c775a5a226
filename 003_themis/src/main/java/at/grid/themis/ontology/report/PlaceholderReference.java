package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;

/**
 * Diese Klasse hält Informationen über einen Platzhalter und, falls vorhanden, das
 * zugehörige Attribut.
 *
 */
public class PlaceholderReference {

	String placeholder = null;
	String placeholderKey = null;
	String label = null;

	ThemisAttribute att   = null;

	/**
	 * Erzeugt eine Attribut-Referenz, die automatisch das Objekt Attribute vergibt und somit
	 * erfährt, ob das Attribut verwendet wird.
	 *
	 * @param txt
	 * @param key
	 */
	public PlaceholderReference (String txt, String key) {
		placeholder = txt;
		placeholderKey = key;
		// The attribute is looked up only with an open project and a non-null key. Otherwise the
		// label stays null and isAttribute() returns false.
		if (ThemisApplication.getInstance().getProject().isOpen() && key != null) {
			// For example, "obs.history-langtext1" splits into "obs" and "history-langtext1". That
			// yields element type "observation" and attribute code "longtext1". Only the first two
			// dot parts are read, and "prj" keys resolve nothing.
			String parts[] = key.split("\\.");

			String elementtype = null;
			String attcode   = null;

			if (parts.length > 1) switch (parts[0]) {
				case "prj":

					break;

				case "obs":
					String parts2[] = parts[1].split("-");
					if (parts2.length > 1) {
						elementtype = parts2[0];
						attcode     = parts2[1];
						if ("history".equals(elementtype)) {
							elementtype = "observation";
							if ("langtext1".equals(attcode)) attcode = "longtext1";
							if ("langtext2".equals(attcode)) attcode = "longtext2";
						}

						att = ThemisApplication.getInstance().getSettings().getAttribute(elementtype, attcode);
					}
					break;
			}

			// Without a matching attribute, a fixed label exists only for the code
			// "buildingtitle", compared case-insensitively.
			if (att != null) {
				label = att.getLabel();
			} else
			if (attcode != null) {
				switch (attcode.toLowerCase()) {
					case "buildingtitle":
						label = "Gebäude";
						break;
				}
			}
		}
	}

	/**
	 * Erzeugt eine einfache Referenz (ohne speziellem Wert).
	 *
	 * @param txt
	 * @param key
	 * @param lbl
	 */
	public PlaceholderReference (String txt, String key, String lbl) {
		placeholder = txt;
		placeholderKey = key;
		label = lbl;
	}

	public String getPlaceholderText() { return placeholder; }

	public String getPlaceholderKey() { return placeholderKey; }

	public String getLabel() { return label == null ? "" : label; }

	/**
	 * Gibt an, ob diese Referenz aus einem Attribut stammt.
	 *
	 * @return
	 */
	public boolean isAttribute() { return att != null; }

	/**
	 * Gibt an, ob der Platzhalter die Reference in Verwendung ist. Wenn
	 * keine Referenz auf ein Attribut besteht, wird `true` zurückgegeben.
	 */
	public boolean isAttributeUsed() { return att == null ? true : att.isUsed(); }

	public String toString() {
		if (label == null) return placeholder;
		return placeholder + " (" + label + ")";
	}
}
