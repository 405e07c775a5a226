package at.grid.themis.ontology;

/**
 * Class used by the Themis settings to show a String value of an xpath within the XML tree.
 * If not set, the default string is returned.
 */
public class ThemisSettingsStringElement {
	
	ThemisSettings settings;
	String xpath;
	String def;
	
	/**
	 * Main constructor.
	 * @param s the {@link ThemisSettings} object
	 * @param xpath the xpath of the setting
	 * @param defaultValue the value returned if the setting is not present
	 */
	public ThemisSettingsStringElement(ThemisSettings s, String xpath, String defaultValue) {
		super();
		this.settings = s;
		this.xpath = xpath;
		this.def = defaultValue;
	}


    /**
     * Returns the value of the XML element as String.
     * @return the {@link String}
     */
    public String getValue() {
    	// The default handling is left to getXmlElementText.
    	return settings.getXmlElementText(xpath, def);
    }

    /**
     * Stores this value in the XML path.
     * @param v
     */
    public void setValue(String v) {
    	// Passing true creates the element when it is absent.
    	settings.getXmlElement(xpath, true).setText(v == null ? null : v);
    }
    

}
