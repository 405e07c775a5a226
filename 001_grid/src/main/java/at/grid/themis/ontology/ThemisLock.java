/*
 * Models a project lock kept as a properties file, normally at db/themis.lock under a project
 * folder, that records the user, lock time, host name and project source path. Each constructor
 * reads that file if it exists, and a null props means no lock was read. create() writes a fresh
 * lock for the current user and host. isInUse() compares the recorded user and host with the
 * current ones. deleteLockFile() removes the file, and toString() builds a localized status
 * message from the stored values.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.openide.util.Exceptions;

public class ThemisLock {

  /**
   * Null when the lock file did not exist at load time; the getters then return null, or a
   * placeholder for the lock time string.
   */
  private Properties props = null;
  private ThemisFolder themisfile = null;
  private File file = null;

  /**
   * Uses the given file exactly as passed instead of deriving the db/themis.lock path.
   */
  public ThemisLock(File f, ThemisFolder tf){
    this.file = f;
    this.themisfile = tf;
    this.loadProperties(f);
  }
  
  public ThemisLock(ThemisFolder f){
    this.themisfile = f;
    this.loadProperties(new File(f.getProjectFolder(), "db/themis.lock"));
  }
  
  /**
   * Here f is the project folder; with no ThemisFolder, create() derives the "source" entry from
   * the lock file's grandparent directory.
   */
  public ThemisLock(File f){
    this.themisfile = null;
    this.loadProperties(new File(f, "db/themis.lock"));
  }
  
  /**
   * @return the file
   */
  public File getLockFile() {
    return file;
  }

  /**
   * Overwrites any existing lock and replaces props, so isLocked() is true afterwards when the
   * write succeeded; a write failure is only printed.
   */
  public void create(){
    if (this.file == null && this.themisfile != null){
      this.file = new File(this.themisfile.getProjectFolder(),"db/themis.lock");
    }
    if (this.file != null){
      // The parent directory is created first because opening a FileOutputStream fails when db
      // does not exist yet.
      ThemisApplication.getInstance().getProject().getFileAccess().mkdirs(this.file.getParentFile());
      OutputStream os = null;
      try{
        os = new FileOutputStream(this.file);
        this.props = new Properties();
        this.props.setProperty("user", System.getProperty("user.name", "admin"));
        this.props.setProperty("locktime", Util.formatDate(Calendar.getInstance().getTime(), 
            Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()));
        this.props.setProperty("computer", ThemisApplication.getInstance().getLicense().getHostname());
        // Without a ThemisFolder the lock file's grandparent is the source, e.g.
        // /data/proj/db/themis.lock gives /data/proj.
        this.props.setProperty("source", this.themisfile != null
            ? this.themisfile.getProjectFolder().getAbsolutePath()
            : this.file.getAbsoluteFile().getParentFile().getParentFile().getAbsolutePath());
        this.props.store(os, null);
        Util.closeStream(os);
      }catch (FileNotFoundException ex) {
        Exceptions.printStackTrace(ex);
      }catch (IOException ex) {
        Exceptions.printStackTrace(ex);
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
          }
        }
      }
      // Gives the lock file the same read, write and execute permissions as its db directory.
      File fParent = this.file.getParentFile();
      this.file.setReadable(fParent.canRead());
      this.file.setWritable(fParent.canWrite());
      this.file.setExecutable(fParent.canExecute());
    }
  }

  public boolean isValid(){
    return this.props != null;
  }
  
  /**
   * True only when a lock file exists, was read, and its user or host differs from the current
   * ones; your own lock does not count as in use.
   */
  public boolean isInUse(){
    return this.isLocked() && !this.isUsedOnSameComputerAndUser();
  }
  
  /**
   * Checks the file on disk each time, so after deleteLockFile() this turns false even though the
   * loaded props are kept.
   */
  public boolean isLocked(){
    return (this.file != null && this.file.isFile() && this.props != null);
  }
  
  public boolean isUsedOnSameComputerAndUser(){
    String u = this.getUserName();
    String c = this.getUserComputer();
    // Both sides fall back to "admin" when user.name is unset; a missing key reads as "(unknown)"
    // and is compared like any other value.
    boolean sameUserAndComputer = u != null && u.equals(System.getProperty("user.name", "admin"))
        && c != null && c.equals(ThemisApplication.getInstance().getLicense().getHostname());
    return sameUserAndComputer;
  }
  
  public void deleteLockFile(){
    if (this.file != null){
      ThemisApplication.getInstance().getProject().getFileAccess().delete(this.file);
    }
  }
  
  public String getUserName(){
    return this.props == null ? null : this.props.getProperty("user","(unknown)");
  }
  public String getUserComputer(){
    return this.props == null ? null : this.props.getProperty("computer","(unknown)");
  }
  public File getProjectFolder(){
    String fn = this.props == null ? null : this.props.getProperty("source");
    return fn == null ? null : new File(fn);
  }
  
  /**
   * Parses with the same format and time zone that create() writes with; a missing or unparseable
   * value gives null.
   */
  public Date getLockTime(){
    String dt = this.props == null ? null : this.props.getProperty("locktime");
    try {
      return dt == null ? null : Util.parseDate(dt, Util.DATETIME_READ, 
        ThemisApplication.getInstance().getTimeZone());
    }  catch (ParseException ex) {
      ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }
  
  /**
   * Returns the stored text unparsed, so it works even when getLockTime() would fail.
   */
  public String getLockTimeAsString(){
    return this.props == null ? "<unbekannt>" : this.props.getProperty("locktime","<unbekannt>");
  }
  
  @Override
  public String toString(){
    if (this.isLocked())
      return MessageFormat.format(ThemisApplication.getInstance().getProject().
          getResourceText("error.project-locked"), this.getUserName(), this.getLockTimeAsString(), this.getUserComputer());
    else
      return ThemisApplication.getInstance().getProject().getResourceText("info.project-not-locked");
  }
  
  /**
   * Sets the file even when it is missing, so a later create() writes to the same path. If reading
   * fails, props stays a non-null and possibly partly filled object, so isValid() still reports
   * true.
   */
  private void loadProperties(File f){
    this.file = f;
    if (f.isFile()){
      this.props = new Properties();
      try {
        try (FileReader reader = new FileReader(f)) {
          this.props.load(reader);
          reader.close();
        }
      } catch (FileNotFoundException ex) {
        ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
        ex.printStackTrace();
      } catch (IOException ex) {
        ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
        ex.printStackTrace();
      }
    }else{
      this.props = null;
    }
  }
}
