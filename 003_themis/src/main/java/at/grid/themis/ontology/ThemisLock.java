package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Simple class wrapping the THEMIS lock file.
 *
 */
public class ThemisLock
{
   private File file = null;
   private Properties props = new Properties();
   


   private ThemisLock()
   {}
   

   /**
    * Loads the properties from file (if possible). 
    * 
    * <p>If it is not possible to read the properties (file does not exist or 
    * is not accessable), this object will be empty.</p>
    * 
    * @param f  Properties file of the lock
    */
   public ThemisLock(File f)
   {
      loadProperties(f);
   }
   
   
   
   /**
    * Computes the file reference for the lock file.
    * 
    * @param folder  THEMIS project folder (which may be a folder in the local projects dir)
    * @return file reference for lock file (null if argument is null)
    */
   public static File getLockFileFromFolder(File folder)
   {
      if (folder == null) return null;
      // Project folders and local folders use the same relative path, db/themis.lock.
      return new File(folder, "db/themis.lock");
   }
   
   
   
   /**
    * Creates a new Lock object.
    * 
    * @param lockFile  lock file
    * @param projectFolder  corresponding project folder
    * @return new lock file object
    */
   public static ThemisLock create(File lockFile, File projectFolder)
   {
      return create(lockFile, projectFolder, false);
   }


   
   /**
    * Creates a new Lock object with checkout flag.
    * 
    * @param lockFile  lock file
    * @param projectFolder  corresponding project folder
    * @return new lock file object
    */
   public static ThemisLock createWithCheckout(File lockFile, File projectFolder)
   {
      return create(lockFile, projectFolder, true);
   }


   
   /**
    * Creates a new Lock object. 
    * 
    * @param lockFile  lock file
    * @param projectFolder  corresponding project folder
    * @param withCheckout   flag indicating if the lock originates from a check-out action
    * @return new lock file object or null if the lock file could not be written
    */
   private static ThemisLock create(File lockFile, File projectFolder,
           boolean withCheckout)
   {
      // The db folder must already exist. A null lock file or a missing parent yields null and no
      // file is written. projectFolder must be non-null because its absolute path is stored.
      if (lockFile == null || !lockFile.getParentFile().isDirectory()) 
         return null;

      ThemisLock lock = new ThemisLock();
      lock.file = lockFile;
      Properties props = new Properties();
      // isUsedBySameUser falls back to the same "admin" default, so both sides compare alike when
      // user.name is unset.
      props.setProperty("user", System.getProperty("user.name", "admin"));
      // getLockTime parses this value with the same pattern and time zone.
      props.setProperty("locktime", Util.formatDate(Calendar.getInstance().getTime(),
                    Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()));
      props.setProperty("computer", ThemisApplication.getInstance().getLicense().getHostname());
      // add project path
      props.setProperty("source", projectFolder.getAbsolutePath());
      if (withCheckout) {
         // The key is written only for checkouts, so isCheckout is false for every other lock.
         props.setProperty("checkout", "true");
      }
      lock.props = props;
      
      try (OutputStream os = new FileOutputStream(lockFile)) {
         lock.props.store(os, null);
      } 
      catch (IOException ex) {
         // A write failure returns null even though the object was already built.
         ThemisApplication.getLogger().severe("Failed to write lock file: " + ex.getMessage());
         ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
         return null;
      }
      
      try {
         // adjust properties
         File parent = lockFile.getParentFile();
         // Permissions are copied from the db folder. A failure here is only logged, and the lock
         // is still returned.
         lockFile.setReadable(parent.canRead());
         lockFile.setWritable(parent.canWrite());
         lockFile.setExecutable(parent.canExecute());
      }
      catch (Exception ex) {
         ThemisApplication.getLogger().warning("Cannot set file properties for project lock file.");
      }
      
      return lock;
   }
   
   
   
   public boolean isFileExisting() {
      return file != null && file.isFile();
   }
   

   /**
    * Returns true if ThemisLock object was initialised with properties in file or
    * explicitly from the create method.
    * 
    * @return true if lock object is a valid object
    */
   public boolean isValid()
   {
      // Only the loaded properties count here. Unlike isLocked, the file need not still exist.
      return (!props.isEmpty());
   }
   

   
   /**
    * Returns TRUE if the lock is used by another user or on another computer.
    * 
    * @see #isCheckout()
    * 
    * @return true if lock is used by another user
    */
   public boolean isInUse()
   {
      // A lock held by the same user on the same computer is not reported as in use.
      return isLocked() && !isUsedOnSameComputerAndUser();
   }



   /**
    * Checks if the lock originates from a check-out action.
    * 
    * @see #isInUse()
    * 
    * @return true if the checkout flag is set
    */
   public boolean isCheckout()
   {
      return "true".equals(props.getProperty("checkout"));
   }
   
   
   
   /**
    * Does the lock object exist?
    * 
    * @return true if lock has a file and properties were accepted in constructor
    */
   public boolean isLocked()
   {
      return file != null && file.isFile() && !props.isEmpty();
   }
   
   

   /**
    * Checks if the lock was created on the same computer.
    * 
    * @return true if the lock was created on this computer
    */
   public boolean isUsedOnSameComputer()
   {
      String c = getUserComputer();
      // getUserComputer returns "(unknown)" rather than null for a lock without a computer entry.
      boolean sameComputer = c != null && c.equals(ThemisApplication.getInstance().getLicense().getHostname());
      return sameComputer;
   }
   
   
   
   /**
    * Check if the lock is from the same user.
    * 
    * @return true if the lock was created by the current user
    */
   public boolean isUsedBySameUser()
   {
      String u = getUserName();
      boolean sameUser = u != null && u.equals(System.getProperty("user.name", "admin"));
      return sameUser;
   }
   

   
   /**
    * Checks if the lock was created on the same computer by the same user.
    * 
    * @return true if computer and user are the same
    */
   public boolean isUsedOnSameComputerAndUser()
   {
      return isUsedBySameUser() && isUsedOnSameComputer();      
   }
   
   
   
   /**
    * Removes the lock file from the file system.
    */
   public void deleteLockFile()
   {
      if (file == null) return;
      // Delete lock file if it exists; retry once if it is still present.
      try {
         ThemisApplication.getInstance().getProject().getFileAccess().delete(file);
      }
      catch (Exception e) {
         // in case of Exception, just check if deletion was successful
      }
      // A second attempt runs after 100 ms. If it also fails, that is only logged and the file may
      // remain.
      if (file.exists()) {
         try {
            // wait a short moment
            Thread.sleep(100);
            ThemisApplication.getInstance().getProject().getFileAccess().delete(file);
         }
         catch (Exception e) {
            ThemisLogger.logger.warning("Could not delete lock file '" + this.file.getAbsolutePath() + "'");
         }
      }
   }
   
   
   
   /**
    * Gets the user name who is using the project.
    */
   public String getUserName()
   {
      return props.getProperty("user", "(unknown)");
   }
   
   
   
   /**
    * Gets the name of the computer on which the project is used.
    */
   public String getUserComputer()
   {
      return props.getProperty("computer", "(unknown)");
   }
   
   
   
   /**
    * Gets the project folder which was used during creation of the lock file.
    * 
    * @return folder from lock file
    */
   public File getProjectFolder()
   {
      // "source" is the absolute project path written by create.
      String fn = props.getProperty("source");
      return (fn == null ? null : new File(fn));
   }
   
   
   
   /**
    * Gets the date/time when the lock was created.
    */
   public Date getLockTime()
   {
      String dt = props.getProperty("locktime");
      try {
         // The result is null when locktime is missing or cannot be parsed.
         return (dt == null ? null : Util.parseDate(dt, Util.DATETIME_READ, 
                 ThemisApplication.getInstance().getTimeZone()));
      }
      catch (ParseException ex) {
         ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
         ex.printStackTrace();
      }
      return null;
   }
   
   
   
   /**
    * Returns a formatted string showing the lock time.
    * 
    * @return formatted lock time
    */
   public String getLockTimeAsString() 
   {
      // This is the raw stored text, with a German placeholder when it is missing.
      return props.getProperty("locktime", "<unbekannt>");
   }
   
   
   
   /**
    * Appropriate representation if lock information is displayed to a user.
    * 
    * @return description of the lock as a string
    */
   @Override
   public String toString()
   {
      if (isLocked()) {
         return MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText("error.project-locked"),
                 getUserName(), getLockTimeAsString(), getUserComputer());
      }
      else {
         return ThemisApplication.getInstance().getProject().getResourceText("info.project-not-locked");
      }
   }

   
   
   /**
    * Loads the properties from the given file.
    * 
    * <p>Method never raises an exception if arguments are wrong. In the case of an error, the object 
    * remains to be not locked.</p>
    * 
    * @param f  Properties file of the lock
    */
   private void loadProperties(File f)
   {
      // props is replaced before reading, so a missing or unreadable file leaves an empty lock
      // that is neither valid nor locked. The file reference is kept so isFileExisting can check
      // it later.
      props = new Properties();
      file = f;
      if (file != null && file.isFile()) {
         try {
            FileReader reader = new FileReader(f);
            props.load(reader);
            reader.close();
         }
         catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
            ex.printStackTrace();
         }
      }
   }

}
