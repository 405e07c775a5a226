/*
 * Wraps one file-path setting stored as the text of an XML element that an XPath locates in a
 * ThemisSettings object. Reads turn the text into a File, replacing %user% with the current user
 * name when asked, and fall back to a default file when the element is missing, empty or
 * unreadable. Writes store the path text and create the element if needed.
 */
package at.grid.themis.ontology.settings;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;

public class ThemisSettingsFileElement {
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
    // The %user% placeholder in the default is replaced once, here, with the user.name system
    // property.
    defaultFile = new File(defaultFileName.replaceAll("%user%", System.getProperty("user.name")));
  }

  public ThemisSettingsFileElement(ThemisSettings s, String xpath, File defaultFile) {
    settings = s;
    this.xpath = xpath;
    this.defaultFile = defaultFile;
  }

  /**
   * A missing element is created empty on the way, so even a read adds the setting to the
   * document; any exception yields the default.
   */
  public File getValue(boolean replaceUser) {
    File result;
    try {
      Element element = settings.getXmlElement(xpath, false);
      if (element != null) {
        final String txt = element.getText();
        if ("".equals(txt)) {
          result = defaultFile;
        } else {
          result = new File(replaceUser ? txt.replaceAll("%user%", System.getProperty("user.name")) : txt);
        }
      } else {
        result = defaultFile;
        settings.getXmlElement(xpath, true);
      }
    } catch (Exception e) {
      result = defaultFile;
    }

    return result;
  }

  public String getValueAsPath(boolean replaceUser) {
    final File f = getValue(replaceUser);
    return f == null ? "" : f.getAbsolutePath();
  }

  public boolean hasValue() {
    final Element element = settings.getXmlElement(xpath, false);
    return element != null && !"".equals(element.getText());
  }

  public boolean exists() {
    final File f = getValue(true);
    return f != null && Files.exists(f.toPath());
  }

  public ThemisSettingsFileElement setValue(File v) {
    settings.getXmlElement(xpath, true).setText(v == null ? null : v.getAbsolutePath());
    return this;
  }

  public ThemisSettingsFileElement setValue(String v) {
    settings.getXmlElement(xpath, true).setText(v == null ? null : v);
    return this;
  }

  /**
   * Clearing writes empty text instead of removing the element, so hasValue turns false and
   * getValue returns the default.
   */
  public void clear() {
    setValue("");
  }

  @Override
  public String toString() {
    final Element element = settings.getXmlElement(xpath, false);
    if (element != null) {
      return element.getText();
    }
    return "";
  }

}
