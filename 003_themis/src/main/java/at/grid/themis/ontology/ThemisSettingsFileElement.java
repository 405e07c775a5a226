/*
 * Binds one XPath location in the ThemisSettings XML data to a file path. Reads turn the element's
 * text into a File and fall back to a default file when the element is absent. Writes fetch the
 * element with true instead of false as the second argument and store either an absolute path or a
 * raw string.
 */
package at.grid.themis.ontology;

import java.io.File;

import org.jdom.Element;

public class ThemisSettingsFileElement {
    
    // ist ein Ergebnis String / Pfad auf einen File (alles mit ximl)
    
    ThemisSettings settings;
    String xpath;
    File defaultFile = null;
    
    public ThemisSettingsFileElement(ThemisSettings s, String xpath) {
        settings = s;
        this.xpath = xpath;
    }
    
    public ThemisSettingsFileElement(ThemisSettings s, String xpath, String defaultFileName) {
        settings = s;
        this.xpath = xpath;
        // %user% is replaced with the JVM's user.name once, here; for example "/home/%user%/t.xml"
        // becomes "/home/u1/t.xml" for user u1.
        defaultFile = new File(defaultFileName.replaceAll("%user%", System.getProperty("user.name")));
    }
    
    /**
     * With the two-argument constructor defaultFile is null, so a missing element gives null here
     * and "" from getValueAsPath and toString.
     */
    public File getValue(boolean replaceUser) {
        Element element = settings.getXmlElement(xpath, false);
        if (element == null) return defaultFile; // wenn nicht in den XML Daten vorhanden diesen liefern
        else {
            String txt = element.getText();
            // Stored text keeps %user% unless replaceUser is true, while the default file was
            // already replaced whatever the flag says.
            if (replaceUser) txt = txt.replaceAll("%user%", System.getProperty("user.name"));
            return new File(txt);
        }
    }
    
    public String getValueAsPath(boolean replaceUser) {
        File f = getValue(replaceUser);
        return f == null ? "" : f.getAbsolutePath();
    }
    
    public void setValue(File v) {
        settings.getXmlElement(xpath, true).setText(v == null ? null : v.getAbsolutePath());
    }
    
    public void setValue(String v) {
        settings.getXmlElement(xpath, true).setText(v == null ? null : v);
    }
    
    @Override
    public String toString() {
        // Passes false, so any %user% in the stored text appears unreplaced.
        File f = getValue(false);
        return f == null ? "" : f.getAbsolutePath();           
    }
    
}
