/*
 * Reads statistics.properties from a folder when ThemisProject.isProjectFolder accepts it.
 * Otherwise projectfolder stays null and every lookup returns its default. Read errors are
 * swallowed and leave the properties empty.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class ThemisProjectProperties {
  
  File projectfolder = null;
  private boolean isproject = false;
  private Properties props = new Properties();
  
  public ThemisProjectProperties(ThemisFolder themis){
    this(themis.getProjectFolder());
  }
  
  public ThemisProjectProperties(File f){
    if (ThemisProject.isProjectFolder(f)){
      this.projectfolder = f;
      try {
        this.isproject = true;
        FileReader fr = new FileReader(new File(f, "statistics.properties"));
        this.props.load(fr);
        fr.close();
      } catch (IOException e) {  
      } 
    }
  }
  
  public File getProjectFolder(){
    return this.projectfolder;
  }
  
  /**
   * A missing "themisbuild" entry gives the 0 fallback.
   */
  public int getThemisBuildNr(){
    return Util.parseInt(this.props.getProperty("themisbuild"),0);
  }
  
  public String getProperty(String key, String def){
    return this.props.getProperty(key, def);
  }
}
