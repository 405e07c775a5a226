package at.grid.themis.ontology;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;

/**
 * Class used by the Themis settings to show a path to a file.
 */
public class ThemisSettingsFileElement {
	
	ThemisSettings settings;
	String xpath;
	
	File defaultFile = null;

	/**
	 * Main constructor.
	 * @param s the {@link ThemisSettings} object
	 * @param xpath the xpath of the setting
	 */
	public ThemisSettingsFileElement(ThemisSettings s, String xpath) {
		super();
		this.settings = s;
		this.xpath = xpath;
	}

	/**
	 * Constructor with a default file.
	 * @param s the {@link ThemisSettings} object
	 * @param xpath the xpath of the setting
	 * @param defaultFileName the default file name, %user% is replaced with the OS user name
	 */
	public ThemisSettingsFileElement(ThemisSettings s, String xpath, String defaultFileName) {
		super();
		this.settings = s;
		this.xpath = xpath;
		// The default is resolved once, at construction. A null defaultFileName throws here.
		defaultFile = new File(defaultFileName.replaceAll("%user%", System.getProperty("user.name")));
	}

    /**
     * Returns the value of the XML element as File.
     * @param replaceUser replaces %user% with the OS user name, if found
     * @return the {@link File}, or null if file does not exist
     */
    public File getValue(boolean replaceUser) {
    	File result = null;
    	try {
    		// Passes false here, unlike the setters, which pass true.
    		Element element = settings.getXmlElement(xpath, false);
    		if (element != null) {
    			String txt = element.getText();
    			if (replaceUser) {
    				txt = txt.replaceAll("%user%", System.getProperty("user.name"));
    			}
    			result = new File(txt);
    		}
    		else {
    			// The default applies only when the element is absent. Present but empty text
    			// gives a File for "", which does not exist, so null is returned.
    			result = defaultFile;
    		}
    		if (result != null) {
            	boolean exists = result.exists();
            	boolean existsNio = Files.exists(result.toPath());
    			// Both the java.io and the NIO existence checks must succeed, otherwise null is
    			// returned.
    			if (!exists || !existsNio) {
    				result = null;
    			}
    		}
    	}
    	catch (Exception e) {
    		// Any failure reads the same as a missing file.
    		result = null;
    	}
    	return result;
    }

    /**
     * @return the file as string path, or empty string
     */
    public String getValueAsPath(boolean replaceUser) {
		File f = getValue(replaceUser);
		return f == null ? "" : f.getAbsolutePath();
    }
    
    /**
     * Stores the file as path string into the XML node.
     * @param f the file
     */
    public void setValue(File f) {
    	settings.getXmlElement(xpath, true).setText(f == null ? null : f.getAbsolutePath());
    }

    /**
     * Stores this value in the XML path.
     * @param v
     */
    public void setValue(String v) {
    	settings.getXmlElement(xpath, true).setText(v == null ? null : v);
    }
    
    @Override
    public String toString() {
    	File f = getValue(false);
    	// %user% is not replaced here, so a stored path containing it is checked literally.
    	return f == null ? "" : f.getAbsolutePath();
    }
    

}
