/*
 * Loads the file named by the first argument as a ThemisFile of content type CONTENT and logs any
 * load error. With the archive option, it copies the file to a destination and deletes the source
 * once the copy matches it. Every exception is caught and logged, with a stack trace added in
 * debug mode.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisFile;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class ImportAction extends ThemisAbstractAction {

  public ImportAction(CLIApplication app) {
    super(app);
  }

  protected String execute(Command cmd) {
    String error = null;
    
    try { 
      String fn = cmd.getArgument(0);
      File f = getFile(fn);
      boolean moveToArchive = cmd.hasOption("archive");
      
      ThemisFile tf = new ThemisFile()
        .setContentType(ThemisFile.ContentType.CONTENT);
      // The load result's error text is only logged. Since error is never assigned, execute
      // returns null whether or not the load failed.
      String importresult = tf.loadFromFile(f, true).getError();
      
      if (importresult != null) {
        project.getLogger().severe(importresult);
      }
      
      if (moveToArchive) {
        File fDest = new File("");
        Util.copy(f, fDest);
        
        // The source is deleted only if the copy is a regular file whose length equals the
        // source's, so a failed or short copy leaves the original in place.
        if (fDest.isFile() && fDest.length() == f.length()) {
          if (f.isFile()) {
            f.delete();
          }
        }
      }        
      
    } catch (Exception e) {
      project.getLogger().severe(e.getMessage());
      if (themis.isDebugMode()) {
         e.printStackTrace();
      }
    }
    
    return error;
  }

  @Override
  protected String validate(Command cmd) {
    String result = super.validate(cmd);
    // A missing file argument wins over any message from the base check. Otherwise the base result
    // is returned unchanged.
    if (cmd.countArgs() < 1) {
      return "Es muss eine Datei angegeben werden";
    }
    return result;
  }

  @Override
  protected boolean isOpenProjectRequired() {
    return true;
  }
  
  protected String getUsage() {
    return "IMPORT <datei> -archive - Importiert die Datei in das geladene Projekt\n  -arcive - Die Importdatei wird in das Projektarchiv verschoben";
  }

  protected String getDescription() {
    StringBuffer s = new StringBuffer();
    s.append("Importiert Daten in ein Projekt");
    return s.toString();
  }

  protected String getCommand() {
    return "import";
  }

  protected String getCommandAlt() {
    return "i";
  }




   
}
