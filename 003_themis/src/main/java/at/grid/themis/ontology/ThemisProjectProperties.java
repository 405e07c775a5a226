/*
 * Reads key/value settings from statistics.properties inside a project folder, once, in the
 * constructor, and answers later lookups from the loaded set. When the folder is not a project
 * folder or reading fails, the set stays empty, so getProperty returns its default.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Liest die Projekt-Eigenschaften aus statistics.properties
 * 
 */
public class ThemisProjectProperties {
    
    File projectfolder = null;
    private boolean isproject = false;
    
    private Properties props = new Properties();
    
    public ThemisProjectProperties(ThemisFolder themis) {
        this(themis.getProjectFolder());
    }
    
    public ThemisProjectProperties(File f) {
        if (ThemisProject.isProjectFolder(f)) {
            // The folder is kept only when it passes the project check; otherwise getProjectFolder
            // returns null.
            projectfolder = f;
            try {
                // isproject is set before the file is opened, so it stays true even when the read
                // throws and the exception is ignored.
                isproject = true;
                FileReader fr = new FileReader(new File(f, "statistics.properties"));
                props.load(fr);
                fr.close();
            } catch (IOException e) {
            }
        }
    }

    public File getProjectFolder() {
        return projectfolder;
    }
    
    public int getThemisBuildNr() {
        return Util.parseInt(props.getProperty("themisbuild"), 0);
    }
    
    public String getProperty(String key, String def) {
        return props.getProperty(key, def);
    }
    
}
