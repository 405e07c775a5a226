/*
 * Binds one file path in ThemisSettings, addressed by a key, to File objects. Reads resolve the
 * stored text, or a fallback file, and report only files that exist, while writes store an
 * absolute path or raw text in the settings element.
 */
package at.grid.themis.ontology.settings;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;

public class ThemisSettingsFileElement {
    
    ThemisSettings settings;
    String xpath;
    /**
     * Null unless the three-argument constructor is used. Its %user% is replaced by the user.name
     * system property once, at construction.
     */
    File defaultFile = null;
    
    public ThemisSettingsFileElement(ThemisSettings s, String xpath) {
        settings = s;
        this.xpath = xpath;
    }

    public ThemisSettingsFileElement(ThemisSettings s, String xpath, String defaultFileName) {
        settings = s;
        this.xpath = xpath;
        defaultFile = new File(defaultFileName.replaceAll("%user%", System.getProperty("user.name")));
    }
    
    /**
     * With no stored element, the default file is used. Stored text gets %user% replaced only when
     * replaceUser is true. The result is null when the file does not exist by either File.exists
     * or Files.exists, or when anything throws.
     */
    public File getValue(boolean replaceUser) {
        File result;
        try {
          Element element = settings.getXmlElement(xpath, false);
          if (element != null) {
              String txt = element.getText();
              if (replaceUser) txt = txt.replaceAll("%user%", System.getProperty("user.name"));
              result = new File(txt);
          } else {
              result = defaultFile;
          }
          if (result != null) {
              boolean exists = result.exists();
              boolean existsNio =  Files.exists(result.toPath());
              if (!exists || !existsNio) {
                  result = null;
              }
          }
          
      } catch (Exception e) {
          result = null;
      }
      return result;
    }

    public String getValueAsPath(boolean replaceUser) {
        File f = getValue(replaceUser);
        return (f == null) ? "" : f.getAbsolutePath();
    }
    
    /**
     * Checks without %user% replacement, so a stored path containing the placeholder counts as
     * having no value unless a file literally named that way exists.
     */
    public boolean hasValue() {
      return (getValue(false) != null);
    } 
    
    
    public void setValue(File v) {
        settings.getXmlElement(xpath, true)
            .setText(v == null ? null : v.getAbsolutePath());
    }
    
    public void setValue(String v) {
        settings.getXmlElement(xpath, true)
            .setText(v == null ? null : (String)v);
    }    
    
    /**
     * Stores empty text, which getValue resolves to an empty path that File.exists reports as
     * missing. That gives null, not the default file, since the element now exists.
     */
    public void clear() {
        setValue("");
    }
    
    @Override
    public String toString() {
        // Returns the stored text as is, without substitution or an existence check.
        Element element = settings.getXmlElement(xpath, false);
        if (element != null) {
            return element.getText();
        } else {
            return "";
        }
    }     
}
