package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;

/**
 * Refers to a placeholder for report template
 * 
 * A placeholder is text in the template that should be replaced
 * e.g. ### with some report-specific data (e.g. date of the report)
 * 
 * Optionally a label might be attached to a placeholder, displaying the
 * "human-readable" type of the placeholder
 *
 */
public class PlaceholderReference {

	String placeholder;
	String placeholderKey;
	String label = null;
	
	/**
	 * Looks up a label only while a project is open and the key is set. A key like
	 * obs.history-state looks up attribute state of element type observation.
	 */
	public PlaceholderReference(final String txt, final String key) {
		placeholder = txt;
		placeholderKey = key;
		
		if (ThemisApplication.getInstance().getProject().isOpen() && key != null) {
			String[] parts = key.split("\\.");
			String elementtype = null;
			String attcode = null;
			ThemisAttribute att = null;
			// Keys without a dot, and eve or prj keys, leave the label null.
			if (parts.length > 1) {
				switch (parts[0]) {
				case "eve":
					break;
				case "prj":
					break;
				case "obs":
					String[] parts2 = parts[1].split("-");
					// Only the first two dash-separated pieces are used.
					if (parts2.length > 1) {
						elementtype = parts2[0];
						if ("history".equals(elementtype)) {
							elementtype = "observation";
						}
						attcode = parts2[1];
						att = ThemisApplication.getInstance().getSettings().getAttribute(elementtype, attcode);
					}
					break;
				}
			}
			if (att != null) {
				label = att.getLabel();
			}
		}
	}
	
	/**
	 * Takes the label as given, without a settings lookup.
	 */
	public PlaceholderReference(final String txt, final String key, final String lbl) {
		placeholder = txt;
		placeholderKey = key;
		label = lbl;
	}

	public String getPlaceholderText() {
		return this.placeholder;
	}
	
	public String getPlaceholderKey() {
		return this.placeholderKey;
	}
	
	public String getLabel() {
		return this.label == null ? "" : this.label;
	}
	
	/**
	 * Without a label only the placeholder text is shown.
	 */
	@Override
	public String toString() {
		if (this.label == null) {
			return this.placeholder;
		}
		return this.placeholder + " (" + this.label + ")";
	}
}
