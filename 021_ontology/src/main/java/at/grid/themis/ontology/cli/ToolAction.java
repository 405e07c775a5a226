/*
 * Runs the TOOL subcommands. updatedb sends each non-blank, non-# line of a text file as an update
 * to the open project's data storage and echoes the value returned for each line. correct rewrites
 * a .themis ZIP archive into a new file in three passes over its entries. The first pass finds the
 * highest element id, the second gives every observation element a fresh id above it, and the
 * third writes the output. In that last pass observations are renamed, observation references
 * inside location elements are rewritten, and all other entries are copied. An error in one entry
 * is displayed and that entry is skipped, while the rest are still written.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.openide.util.Exceptions;

public class ToolAction extends ThemisAbstractAction {

  public ToolAction(CLIApplication app) {
    super(app);
  }

  protected String execute(Command cmd) {
    String error = null;
    
    try { 
      String action = cmd.getArgument(0).toLowerCase();
      
      // Subcommand names match case-insensitively because of the lowercasing above. An unknown
      // name reaches the empty default, and the method returns null, the same value as after a
      // caught exception.
      switch (action) {
        case "correct":
          return exeCorrectThemisFile(cmd);
          
        case "updatedb":
          return exeUpdateDb(cmd);

        default:

      }
      
    } catch (Exception e) {
      project.getLogger().severe(e.getMessage());
      if (themis.isDebugMode()) {
         e.printStackTrace();
      }
    }
    
    return error;
  }

  private String exeUpdateDb(Command cmd) {
    // Argument 0 is the subcommand word itself, so the file name is argument 1 and at least two
    // arguments are needed.
    if (cmd.countArgs() < 2) {
      return "Es muss eine Datei angegeben wrden.";
    } 
    if (!project.isOpen()) {
      return "Es ist kein Projekt geöffnet";
    }
    
    String fn = cmd.getArgument(1);
    File f = getFile(fn);
    if (f == null || !f.isFile()) {
      return "Die angegeben Datei existiert nicht";
    }

    StringBuilder sb = new StringBuilder();
    
    try {
      FileReader fr = new FileReader(f);
      BufferedReader br = new BufferedReader(fr);
      String ln = br.readLine();
      while (ln != null) {
        // Blank lines and lines whose first character is # are skipped. The # test uses the
        // untrimmed line, so "  # note" is still sent as a statement.
        if (!"".equals(ln.trim()) && !ln.startsWith("#")) {
          sb.append(ln).append("\n  ");
          // Each statement is echoed, followed by an indented line with executeUpdate's return
          // value, e.g. "->3 Datensätze".
          sb.append("->" + project.getDatastorage().executeUpdate(ln, true)).append(" Datensätze\n");
        }
        ln = br.readLine();
      }
      br.close();
      fr.close();
    } catch (FileNotFoundException ex) {
      // A read error stops processing at the failing line. Output for earlier statements is kept,
      // and the message is appended.
      Exceptions.printStackTrace(ex);
      sb.append("Fehler: ").append(ex.getMessage()).append("\n");
    } catch (IOException ex) {
      Exceptions.printStackTrace(ex);
      sb.append("Fehler: ").append(ex.getMessage()).append("\n");
    }    

    
    
    return sb.toString();
    
  }

  private String exeCorrectThemisFile(Command cmd) {
    String fnIn = cmd.getOption("in");
    if (fnIn == null) {
      return "Keine Datei angegeben";
    }
    File f = getFile(fnIn);
    if (f == null || !f.isFile()) {
      return "Die angegeben Datei existiert nicht";
    }
    String fnOut = cmd.getOption("out");
    if (fnOut == null) {
      // Without out=, the name is built from the helper's name-without-extension, the suffix _corr
      // and the extension.
      fnOut = Util.getFileNameWithoutExtension(f) + "_corr." + Util.getFileExtension(f);
    } 
    
    // The output goes into the application's current directory, whereas the input was resolved
    // through getFile.
    File fOut = new File(app.getCurrentDir(),fnOut);
    
    ZipOutputStream out = null;
    ZipFile zip = null;
    
    try {
      out = new ZipOutputStream(new  FileOutputStream(fOut));
      zip = new ZipFile(f);
    }catch (Exception ex) {
       cmd.getSource().display("... FEHLER: " + ex.getMessage());
        ex.printStackTrace();
    }
    
    // If either open failed, both handles are passed to closeStream and nothing is written.
    if (zip == null || out == null) {
      Util.closeStream(zip);
      Util.closeStream(out);
      return "Kann die *.themis-Datei nicht öffnen";
    }
    
    cmd.getSource().display("Lese die ZIP-Date ein ...");   
    Enumeration<? extends  ZipEntry> entries = zip.entries();
    int countEntries = 0;
    // Starting at 10000 keeps every new id above 10000, even for archives that contain only small
    // ids.
    long maxId = 10000;
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      String entryName = entry.getName();
      if (entryName.toLowerCase().endsWith("_element.xml")) {
        // The id is the second underscore-separated part of the entry name, so
        // location_12000_element.xml gives 12000. Ids of all element types count, so new
        // observation ids collide with none of them. A name like x_element.xml yields the part
        // "element.xml", which is passed to parseLong with fallback 0.
        long id = Util.parseLong(entryName.split("_")[1],0);
        if (id > maxId) {
          maxId = id;
        }
      }
      countEntries++;
    }
    cmd.getSource().display("... " + countEntries + " Einträge gefunden");   
      
    long nextId = maxId + 1;
    
    // every observation gets a new id above the highest id found
    entries = zip.entries();
    HashMap<Long, Long> map = new HashMap<Long, Long>();
    cmd.getSource().display("Hole max. ID ...");
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      String entryName = entry.getName();
      if (entryName.toLowerCase().endsWith("_element.xml") && entryName.toLowerCase().startsWith("observation_")) {
        long id = Util.parseLong(entryName.split("_")[1],0);
        // Ids are assigned in archive order: with observation_500 and observation_700 and a
        // highest id of 12000, the map becomes 500→12001 and 700→12002.
        map.put(id, nextId);
        nextId++;
      }
    }
    // The value shown is the next free id, one above the last one assigned.
    cmd.getSource().display("... max. iD = " + nextId );
    
    cmd.getSource().display("Korrigiere Einträge ..." );
    entries = zip.entries();
    Document eledoc = null;
    int counter = 0;
    float percentage = 10;
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      String entryName = entry.getName();
      
      long id = 0;
      if (entryName.toLowerCase().endsWith("_element.xml")) {
        id = Util.parseLong(entryName.split("_")[1],0);
      } 
      // Entries that are not elements look up id 0, which has no mapping unless an observation's
      // id parsed as 0.
      Long newId = map.get(id);
      
      if (entryName.toLowerCase().endsWith("_element.xml") && entryName.toLowerCase().startsWith("observation_")) {
        cmd.getSource().display(entryName + " wird korrigiert und umbenannt ..." );
        if (newId == null) {
          continue;
        }
        try {
          eledoc =  ThemisProject.getXmlDocument(zip, entry);
          Element eleMeta = eledoc.getRootElement().getChild("meta");
          // Besides the entry name, the id in meta/meta_id is replaced, so name and content carry
          // the same new id. The old observation entry is not written to the output.
          eleMeta.getChild("meta_id").setText(Long.toString(newId));
          String content = Util.toXml(eledoc);
          ZipEntry e = new ZipEntry("observation_" + newId + "_element.xml");
          out.putNextEntry(e);
          byte[] data = content.getBytes(StandardCharsets.UTF_8);
          out.write(data, 0, data.length);
          out.closeEntry();
          cmd.getSource().display("... OK");
        } catch (Exception ex) {
          cmd.getSource().display("... FEHLER: " + ex.getMessage());
          ex.printStackTrace();
        }
      } else if (entryName.toLowerCase().endsWith("_element.xml") && entryName.toLowerCase().startsWith("location_")) {
        try {
          cmd.getSource().display(entryName + " wird überprüft ..." );
          boolean foundObs = false;
          eledoc = ThemisProject.getXmlDocument(zip, entry);
          Element eleData = eledoc.getRootElement().getChild("data");
          List<Element> observations = eleData.getChild("observations")
            .getChildren("observation");
          for (Element obs : observations) {
            long idObs =  Util.parseLong(obs.getAttributeValue("id"),0);
            if (map.containsKey(idObs)) {
              obs.setAttribute("id", Long.toString(map.get(idObs)));
              foundObs = true;
            }  
          }
          String content = Util.toXml(eledoc);
          ZipEntry e = new ZipEntry(entry.getName());
          out.putNextEntry(e);
          byte[] data = content.getBytes(StandardCharsets.UTF_8);
          out.write(data, 0, data.length);
          out.closeEntry();

          cmd.getSource().display("... OK " + (foundObs ? "mit" : "ohne") + " Korrektur");
          
        } catch (Exception ex) {
          cmd.getSource().display("... FEHLER: " + ex.getMessage());
          ex.printStackTrace();
        }
      } else {
        try {
          // The entry object comes from the input archive. Resetting its compressed size lets
          // ZipOutputStream compute the size while recompressing, instead of failing when the new
          // compressed size differs from the recorded one.
          entry.setCompressedSize(-1);
          out.putNextEntry(entry);
          // Directory entries get only their header, with no data.
          if (!entry.isDirectory()) {
              copy(zip.getInputStream(entry), out);
          }
        } catch (Exception ex) {
          cmd.getSource().display("... FEHLER: " + ex.getMessage());
          ex.printStackTrace();
        }
      }
      
      counter++;
      // Progress is shown each time the done share passes the next 10% step. With 25 entries,
      // entry 3 is 12%, so "10%" prints and the threshold moves to 20. An empty archive never
      // enters the loop, so the division by countEntries is never reached.
      if (100.0F*counter / countEntries > percentage) {
        cmd.getSource().display("... " + percentage + "% fertig ..." );
        percentage = percentage + 10;
      }
    }
    
    // Closing the output finishes the ZIP file; until then fOut is not a complete archive.
    Util.closeStream(zip);
    Util.closeStream(out);

    cmd.getSource().display("... 100% fertig!" );
    
    return null;
  }
  
  /**
   * One 4 MiB buffer is shared by every call to copy, which moves bytes until end of input and
   * closes neither stream.
   */
  private static final byte[] BUFFER = new byte[4*1024*1024];
  public static void copy(InputStream input, OutputStream output) throws IOException {
      int bytesRead;
      while ((bytesRead = input.read(BUFFER))!= -1) {
          output.write(BUFFER, 0, bytesRead);
      }
  }

  @Override
  protected String validate(Command cmd) {
    String result = super.validate(cmd);
    if (result != null) {
      return result;
    }

    // A failure from the base validation is returned first. At least one argument is needed
    // because execute reads the subcommand name from argument 0.
    if (cmd.countArgs() == 0) {
      return "Check usage";
    }

    return result;
  }

  protected String getUsage() {
    return "TOOL correct in=<filename> out=<filename>\n  ... *.themis Datei korrigieren"
      + "\nTOOL updatedb <filename>\n  ... Datenbank aktualisieren mit SQL";
  }

  protected String getDescription() {
    StringBuffer s = new StringBuffer();
    s.append("Diverse Werkzeuge, um Daten zu reparieren oder zu aktualisieren");
    return s.toString();
  }

  protected String getCommand() {
    return "tool";
  }

  protected String getCommandAlt() {
    return "t";
  }




   
}
