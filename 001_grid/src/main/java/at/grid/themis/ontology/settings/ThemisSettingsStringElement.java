/*
 * Wraps one text setting in ThemisSettings under a fixed key, reading it with a default and
 * writing it by fetching the element with the second argument true.
 */
package at.grid.themis.ontology.settings;

public class ThemisSettingsStringElement {
    
    ThemisSettings settings;
    String xpath;
    String def;
    
    public ThemisSettingsStringElement(ThemisSettings s, String xpath, String defaultValue) {
        settings = s;
        this.xpath = xpath;
        def = defaultValue;
    }
    
    public String getValue() {
        return settings.getXmlElementText(xpath, def);
    }
    
    public void setValue(String v) {
        settings.getXmlElement(xpath, true)
            .setText(v);
    }   
}
