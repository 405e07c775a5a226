package at.grid.themis.ontology;

import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Class representing a THEMIS project folder.
 *
 */
public class ThemisFolder implements Comparable<ThemisFolder>
{

   private String title;
   public enum Column {
      SELECT("Auswahl", 20),
      TITLE("Projekttitel", 300),
      FILENAME("Dateiname", 300),
      LASTACCESS("Letzter Zugriff", 120),
      LASTUSER("Anwender", 80),
      DEFECTS("Offen", 80),
      NEXTDATE("Termin", 120);
      
      String title;
      int width;
      Column(String text, int columnWidth){title = text; width=columnWidth;}
      public int getWidth(){return width;}
      public String getTitle(){return title;}
   }

   /** UUID of the underlying project, up to now as string. */
   private String uuidString = null;
   /** folder in THEMIS projects folder that is related to the project */
   private File projectfolder;
   /** folder that is used for project-related local data */
   private File localfolder;
   /** flag indicating if this folder represents a THEMIS project */
   private boolean isProject;
   /** project properties and statistics loaded from statistics.properties file */
   private Properties props = null;
   /** display the latest date of changes at the end of title? */
   private boolean showTitleWithDate = false;
   /** lock file in local folder */
   private ThemisLock localLock = null;
   /** lock file in project folder */
   private ThemisLock projectLock = null;

   
   
   
   /** Constructor for internal use. */
   private ThemisFolder() 
   {}


   /**
    * Creates an object for a given folder.
    * 
    * @param f
    */
   public ThemisFolder(File f) 
   {
      // The folder name is only the default title. A project.title in statistics.properties
      // replaces it.
      this(f, f.getName());
   }



   /**
    * Creates an object for a given folder.
    * 
    * @param f
    */
   public ThemisFolder(File f, String title) 
   {
      this.projectfolder = f;
      this.title = title;
      initialiseFromProperties();
   }



   /**
    * Resets the current object.
    */
   private void reset()
   {
      uuidString = null;
      localfolder = null;
      localLock = null;
   }

   
   
   /**
    * Initialise object from statistics.properties file.
    */
   private void initialiseFromProperties()
   {
      // reset first so values from an earlier load cannot survive. loadProperties must run before
      // setLocalReference because it sets uuidString. The local folder must be known before
      // checkLockFiles looks for its lock. The project flag comes last because it reads
      // uuidString.
      reset();
      loadProperties();
      setLocalReference();
      checkLockFiles();
      setIsProjectFlag();
   }



   /**
    * If possible, initialise corresponding project from the information in the given local folder.
    * 
    * @param folder  folder under /local/configurations
    */
   private void initialiseFromLocalProperties(File folder)
   {
      localfolder = folder;
      loadProperties();
      checkLockFiles(true);
      setIsProjectFlag();
   }
   
   

   /**
    * Manually set the statistics properties from another source.
    * 
    * @param stats   properties that shall be used to get the information about this project
    */
   public void setStatistics(Properties stats)
   {
      props = stats;
   }



   /**
    * Initialises the ThemisFolder object from the given ThemisProject object.
    * 
    * @param p  synchronized project
    */
   private void initialiseFromProject(ThemisProject p)
   {
      reset();
      projectfolder = p.getProjectFolder();
      // Without a project folder the object stays in its reset state, with no title and no lock.
      if (projectfolder == null) {
         return;
      }

      // For an open project, title and UUID come from the project element and
      // statistics.properties is not read.
      if (p.isOpen()) {
         CmsProject ele = p.getProjectElement();
         title = ele.getTitle();
         uuidString = ele.getUUIDasString();
         // set local reference via UUID
         setLocalReference();
         checkLockFiles();
         setIsProjectFlag();
      }
      else {
         // load statistics to get all the necessary information
         initialiseFromProperties();
      }
   }



   /**
    * Initialises the ThemisFolder object from a local project folder (folder is not project folder).
    * 
    * @param folder Folder in ApplicationDataLocalProjects folder
    */
   private void initialiseFromLocalFolder(File folder)
   {
      // Order matters here. With projectfolder still null and localfolder set, loadProperties
      // reads statistics.properties from the local folder and may build projectfolder from it.
      // checkLockFiles(true) then leaves projectLock null.
      initialiseFromLocalProperties(folder);

      localLock = new ThemisLock(ThemisLock.getLockFileFromFolder(folder));
      // This overwrites any project folder taken from the statistics with the lock's "source"
      // path. It becomes null when the lock file is missing or has no source.
      projectfolder = localLock.getProjectFolder();
      
      // Fallback if there are no statistics: derive title and UUID from the folder name
      if (props.isEmpty()) {
         String fn = folder.getName();
         int idx = fn.lastIndexOf("_");
         // The folder name is expected as "<title>_<uuid>". For example,
         // "Bridge_123e4567-e89b-12d3-a456-426614174000" gives the title "Bridge". Without an
         // underscore, or with one only at index 0, the whole name is the title.
         title = (idx > 0 ? fn.substring(0, idx) : fn);
         // 36 is the length of a canonical UUID string. A name ending in "_null" comes from
         // setLocalReference with a null UUID, so no UUID is taken from it.
         if (!fn.toLowerCase().endsWith("_null") && fn.length() > 36) {
            uuidString = fn.substring(fn.length()-36);
         }
         localfolder = folder;
         // With a null project folder the lock file is null too, giving an empty, invalid lock.
         File f = ThemisLock.getLockFileFromFolder(projectfolder);
         projectLock = new ThemisLock(f);
         setIsProjectFlag();
      }
   }
   
   
   
   /**
    * Sets the reference to corresponding folder in the local projects folder.
    * 
    * <p>Links the projects according to its UUID.</p>
    * 
    */
   private void setLocalReference()
   {
      if (uuidString != null) {
         // The local folder is "<project folder name>_<UUID>", e.g. "Bridge" with UUID u gives
         // "Bridge_u". A known UUID therefore requires a non-null projectfolder.
         localfolder = new File(ThemisApplication.getInstance().getApplicationDataLocalProjectsFolder(), getFolderName() + "_" + getUUID());
      }
   }


   
   /**
    * Checks the lock files in the project and local folders.
    * 
    */
   private void checkLockFiles()
   {
      checkLockFiles(false);
   }


   
   /**
    * Checks the lock files in the project and local folders.
    * 
    * @param onlyLocal  lock file will be determined only for local folder
    */
   private void checkLockFiles(boolean onlyLocal)
   {
      File lockfile = ThemisLock.getLockFileFromFolder(this.localfolder);
      // A lock object is kept only when its file exists. Otherwise the field is null, not an empty
      // lock.
      if (lockfile != null && lockfile.isFile()) {
         localLock = new ThemisLock(lockfile);
      }
      else {
         localLock = null;
      }

      lockfile = ThemisLock.getLockFileFromFolder(this.projectfolder); 
      // onlyLocal always leaves projectLock null, even if a lock file exists in the project
      // folder.
      if (!onlyLocal && lockfile != null && lockfile.isFile()) {
         projectLock = new ThemisLock(lockfile);
      }
      else {
         projectLock = null;
      }
   }

   
   
   /**
    * Loads the statistics and further properties from statistics.properties file.
    * @return the loaded properties, empty when no file was found
    */
   public Properties loadProperties()
   {
      // props is replaced on every load, so after loading it is never null. It is empty when no
      // file was found.
      props = new Properties();
      File propsfile = null;
      // The project folder takes precedence. The local folder's statistics are read only when no
      // project folder is known.
      if (projectfolder != null) {
         propsfile = new File(projectfolder, "statistics.properties");
      }
      else if (localfolder != null) {
         propsfile = new File(localfolder, "statistics.properties");
      }
      if (propsfile != null && propsfile.isFile()) {
         try {
            FileReader reader = new FileReader(propsfile);
            props.load(reader);
            reader.close();

            // in this case we rely on the name of the project file in statistics.properties folder
            if (projectfolder == null) {
               // Both keys are needed. Together they give the path
               // project.folder/project.filename.
               String fld = props.getProperty("project.folder");
               String fn = props.getProperty("project.filename");
               if (fld != null && fn != null) {
                  projectfolder = new File(fld, fn);
               }
            }
            // get values from properties object
            final String fnFromFolder = (projectfolder == null ? "" : projectfolder.getName()); 
            title = props.getProperty("project.title", fnFromFolder);
            if ("".equals(title)) {
               title = fnFromFolder;
            }
            uuidString = props.getProperty("project.uuid", null);
            // A generated UUID is written back, so later loads keep it, and with it the local
            // folder from setLocalReference.
            if (uuidString == null) {
               // no UUID stored: generate a random one
               uuidString = UUID.randomUUID().toString();
               props.setProperty("project.uuid", uuidString);
               FileWriter writer = new FileWriter(propsfile);
               props.store(writer, null);
               writer.close();
            }
         }
         catch (IOException ex) {
            // On a read error, props may hold only the entries read before the failure.
            Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      return props;
   }

   
   
   /**
    * Reloads the statistics from the statistics.properties file.
    */
   public void reload() {
      // Unlike initialiseFromProperties there is no reset. If statistics.properties is missing,
      // props becomes empty but the previous title, UUID and local folder stay.
      loadProperties();
      setLocalReference();
      checkLockFiles();
      setIsProjectFlag();
   }
   
   

   /**
    * Sets the flag isProject.
    */
   private void setIsProjectFlag()
   {
      // Any UUID counts, including one generated in loadProperties.
      isProject = (uuidString != null || ThemisProject.isProjectFolder(projectfolder));
   }


   
   /**
    * Initialise the folder from a given ThemisProject object.
    * 
    * @param p  project
    * @return new ThemisFolder object for the given ThemisProject object
    */
   public static ThemisFolder fromProject(ThemisProject p)
   {
      ThemisFolder tf = new ThemisFolder();
      tf.initialiseFromProject(p);
      return tf;
   }



   /**
    * Reads the project from a folder for which there is no open project. This may be local folder or project folder.
    * 
    * @param folder  project folder (or local folder under /local/configurations)
    * @return new ThemisFolder object for the given folder
    */
   public static ThemisFolder fromFolder(File folder)
   {
      return new ThemisFolder(folder);
   }

   
   
   /**
    * Reads the project from a folder under /local/configurations, i.e. folder ends with "_[uuid_as_string]".
    * 
    * @param folder  local folder under /local/configurations
    * @return new ThemisFolder object for the given local folder
    */
   public static ThemisFolder fromLocalProject(File folder)
   {
      ThemisFolder tf = new ThemisFolder();
      tf.initialiseFromLocalFolder(folder);
      return tf;
   }
   
   
   
   /**
    * Checks if the project folder exists and is a folder.
    * 
    * @return true if project folder is available
    */
   public boolean isProjectFolderAvailable() 
   {
      return (projectfolder != null && projectfolder.isDirectory());
   }
   
   
   
   public boolean isLocal() 
   {
      File fld = getLocalProjectFolder();
      // true only if the local folder is set and exists as a directory.
      return (fld != null && fld.isDirectory());
   }
   
   
   
   /**
    * Returns <em>true</em> for project folders that are located on a network drive.
    * 
    * @return true if the project folder is on a network drive
    */
   public boolean isOnNetwork() 
   {
      return ThemisUtil.isOnNetworkDrive(getProjectFolder());
   }
   
   
   
   public void setUUID(String uuid)
   {
      uuidString = uuid;
   }



   /**
    * Sets the flag to indicate that title shall be formatted with a date (for sorted tree).
    * 
    * @return this object
    */
   public ThemisFolder withDateInTitle()
   {
      showTitleWithDate = true;
      return this;
   }
   
   

   /**
    * 
    * @return  flag if a UUID is known or the project folder is a THEMIS project folder
    * @see #isLocal()
    */
   public boolean isProject() 
   {
      return this.isProject; 
   }
   

   
   /**
    * 
    * @return   flag if the project folder is a .themis file
    */
   public boolean isThemisFile()
   {
      // projectfolder must be non-null. The suffix check ignores case and also requires a regular
      // file.
      return projectfolder.getName().toLowerCase().endsWith(".themis") && projectfolder.isFile();
   }
   
   
   
   public File getProjectFolder() 
   {
      return projectfolder;
   }

   
   
   public void setProjectFolder(File f)
   {
      projectfolder = f;
      // consistently: change project lock
      projectLock = new ThemisLock(ThemisLock.getLockFileFromFolder(projectfolder));
   }
   
   
   
   /**
    * The ThemisFolder object is attached to a folder (or .themis project archive) that holds a THEMIS project. 
    * This method returns the name of this folder.
    * 
    * @return name of the attached project folder (fully without a path)
    */
   public String getFolderName() 
   {
      return projectfolder.getName();
   }

   
   
   /**
    * The ThemisFolder object is connected to a project folder in /themis. This folder has a corresponding folder 
    * under /local/configurations. 
    * 
    * @return corresponding folder in local folder for picture backups and local database file  
    */
   public File getLocalProjectFolder() 
   {
      return localfolder;
   }



   /**
    * The ThemisFolder object is connected to a corresponding local project folder. This method returns the data
    * folder in this folder.
    * 
    * @return data folder in the local project folder
    */
   public File getLocalDataFolder() 
   {
      return new File(getLocalProjectFolder(), "data");
   }

   
   
   /**
    * Local folder where changes during last sychronisation are written. 
    * 
    * @return folder "changedfiles" relative to local THEMIS project folder
    */
   public File getLocalFileChangedFolder() 
   {
      return new File(getLocalProjectFolder(), "changedfiles");
   }

   
   
   /**
    * The ThemisFolder object is connected to a project folder in /themis. This method returns the data folder in 
    * this folder.
    * 
    * @return data folder in the project folder
    */
   public File getProjectDataFolder() 
   {
      return new File(getProjectFolder(), "data");
   }



   /**
    * The ThemisFolder object is connected to a project folder in /themis and to a corresponding folder in 
    * /local/configurations. This method returns the temp folder directly in.
    * 
    * @return temp folder in the local project folder
    */
   public File getLocalTempFolder() 
   {
      return new File(getLocalProjectFolder(), "temp");
   }



   /**
    * The ThemisFolder object is connected to a project folder in /themis. This method returns the temp folder directly in.
    * 
    * @return temp folder in the project folder
    */
   public File getProjectTempFolder() 
   {
      return new File(getProjectFolder(), "temp");
   }



   /**
    * The ThemisFolder object is connected to a project folder in /themis. This method returns the database file.
    * 
    * @return database file
    */
   public File getProjectDatabaseFile() 
   {
      return new File(getProjectFolder(), "db/themis.h2.db");
   }

   
   
   /**
    * The ThemisFolder object is connected to a project folder in /themis and to a corresponding folder in 
    * /local/configurations. This method returns the database file in this local folder.
    * 
    * @return database file in the local project folder
    */
   public File getLocalDatabaseFile() 
   {
      // Side effect: the local db folder is created whenever the database file is asked for.
      new File(getLocalProjectFolder(), "db").mkdirs();
      return new File(getLocalProjectFolder(), "db/themis.h2.db");
   }

   
   
   /**
    * The ThemisFolder object is connected to a project folder in /themis. This method returns the subfolder dbbackup.
    * 
    * @return backup folder in the project folder
    */
   public File getDatabaseBackupFolder() 
   {
      return new File(getProjectFolder(), "dbbackup");
   }

   
   
   /**
    * The ThemisFolder object is connected to a project folder in /themis. This method returns the subfolder dberror.
    * 
    * @return error folder in the project folder
    */
   public File getDatabaseErrorFolder() 
   {
      return new File(getProjectFolder(), "dberror");
   }

   
   
   /**
    * List of backup databases in backup folder.
    * 
    * @return sorted list of backup archives
    */
   public ArrayList<File> getDatabaseBackupFileList() 
   {
      File folder = getDatabaseBackupFolder();
      // The folder is created if absent, so listFiles on an existing directory normally returns an
      // array.
      folder.mkdirs();
      File[] listFiles = folder.listFiles();
      ArrayList<File> files = new ArrayList<File>();
      if (listFiles != null) {
         for (File f : listFiles) {
            if (f.getName().endsWith("themis.h2.zip") || f.getName().endsWith("themis.h2.bak")) 
               files.add(f);
         }
      }
      // This sorts by File's lexicographic path order. getLatestDatabaseBackup takes the last
      // entry as the latest.
      Collections.sort(files);
      return files;
   }



   /**
    * Try to create a lock in the given project.
    * 
    * @return created ThemisLock object
    */
   public ThemisLock createProjectLock()
   {
      projectLock = ThemisLock.create(ThemisLock.getLockFileFromFolder(projectfolder), projectfolder);
      return projectLock;
   }

   
   
   /**
    * Try to create a lock = checkout in the given project.
    * 
    * @return created ThemisLock object
    */
   public ThemisLock createProjectLockWithCheckout()
   {
      projectLock = ThemisLock.createWithCheckout(ThemisLock.getLockFileFromFolder(projectfolder), projectfolder);
      return projectLock;
   }
   
   
   
   /**
    * Returns the lock from the project folder.
    * 
    * @return ThemisLock object (= ThemisFolder::projectLock)
    */
   public ThemisLock getProjectLock() 
   {
      return projectLock;
   }

   
   
   /**
    * Detect if current object has a lock.
    * 
    * <p>If there is a project residing in a project folder, only return true if the lock is valid.</p>
    * 
    * @return true if current object has a project lock
    */
   public boolean hasProjectLock() 
   {
      // While the project folder is unavailable, any lock object counts, valid or not. Otherwise
      // the lock must have loaded properties.
      return (projectLock != null && (!isProjectFolderAvailable() || projectLock.isValid()));
   }



   /**
    * Try to create a lock in the given local folder.
    * 
    * @return created ThemisLock object
    */
   public ThemisLock createLocalLock()
   {
      localLock = ThemisLock.create(ThemisLock.getLockFileFromFolder(localfolder), projectfolder);
      return localLock;
   }

   
   
   /**
    * Try to create a lock = checkout in the given local folder.
    * 
    * <p>Only under very specific conditions this method should be used!</p>
    * 
    * @return created ThemisLock object
    */
   public ThemisLock createLocalLockWithCheckout()
   {
      localLock = ThemisLock.createWithCheckout(ThemisLock.getLockFileFromFolder(localfolder), projectfolder);
      return localLock;
   }
   

   
   /**
    * Detect if current object has a local lock.
    * 
    * <p>If there is a project residing in the local projects folder, only return true if the lock is valid.</p>
    * 
    * @return true if current object has a project lock
    */
   public boolean hasLocalLock() 
   {
      return (localLock != null && localLock.isValid());
   }



   /**
    * Get the current local ThemisLock object, or a lock object for the lock file in the local database folder
    * if there is none yet.
    * 
    * @return local lock object
    */
   public ThemisLock getLocalLock() 
   {
      if (localLock == null) {
         // This is the same path getLockFileFromFolder(localfolder) gives: <local
         // folder>/db/themis.lock.
         localLock = new ThemisLock(new File(getLocalDatabaseFile().getParentFile(), "themis.lock"));
      }
      return localLock;
   }



   /**
    * Deletes all locks from the project folder and the local folder if there is any.
    * 
    */
   public void deleteLock() 
   {
      // delete lock in project folder
      if (projectLock != null) {
         projectLock.deleteLockFile();
      }
      else if (projectfolder != null) {
         // Without a lock object the standard lock path is deleted directly. The result of delete
         // is ignored. The local lock is deleted only through an existing lock object.
         File f = new File(projectfolder, "db/themis.lock");
         f.delete();
      }

      if (localLock != null) {
         // delete lock in local folder
         localLock.deleteLockFile();
      }
   }

   
   
   /**
    * Deletes the project lock file from the project folder.
    * 
    */
   public void deleteProjectLock() 
   {
      // delete lock in project folder
      if (projectLock != null) {
         projectLock.deleteLockFile();
      }
      else if (projectfolder != null) {
         File f = new File(projectfolder, "db/themis.lock");
         f.delete();
      }
   }
   
   /**
    * Deletes the local THEMIS project folder.
    */
   public void deleteLocal()
   {
      ThemisApplication.getInstance().getProject().getFileAccess().delete(getLocalProjectFolder());
   }
   
   
   
   /**
    * Delete local database and all its backups.
    */
   public void deleteLocalDatabase()
   {
      ThemisApplication.getInstance().getProject().getFileAccess().delete(new File(getLocalProjectFolder(), "db"));
   }
   
   
   
   /**
    * Get the title of the project from properties. 
    * 
    * @return title for this project
    */
   public String getProjectTitle()
   {
      // .themis archives always get an empty title, whatever the statistics say.
      if (isThemisFile()) 
         return "";
      return (title == null ? "" : title);
   }
   

   
   /**
    * Get the name of the project master image.
    * 
    * @return file name of the image
    */
   public String getProjectImageName()
   {
      return props == null ? null : props.getProperty("project.image");
   }
   
   
   
   /**
    * Get the file object of project master image.
    * 
    * @return file object of project image
    */
   public File getProjectImageFile()
   {
      File dataFolder = new File(projectfolder, "data");
      return new File(dataFolder, getProjectImageName());
   }
   
   
   
   /**
    * Gets the UUID of the project (if possible).
    * 
    * @return UUID of the current project as String
    */
   public String getUUID()
   {
      return uuidString;
   }
   
   

   /**
    * Gets project statistics stored in statistics.properties file.
    * 
    * @return statistics properties
    */
   public Properties getStatistics()
   {
      return props;
   }
   
   
   
   /**
    * Gets properties of the project. Same as getStatistics.
    * 
    * @return properties of the project
    */
   public Properties getProperties()
   {
      return props;
   }
   
   

   /**
    * Builds a status message describing the project.
    * 
    */
   public void logStatus()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("THEMIS project status:")
              .append("\nProject folder: " + getProjectFolder().getAbsolutePath())
              .append(isProject() ? "" : " (NOT A PROJECT)")
              ;
   }
   
   
   
   /**
    * Reads the path of the configuration file from the database folder.
    * 
    * @return server.properties file (which may not exist)
    */
   public File getServerConfigFile()   
   {
      return new File(getProjectDatabaseFile().getParentFile(), "server.properties");
   }
   
   
   
   /**
    * Reads the server configuration.
    * 
    * @return server.properties file content or null if not available
    */
   public Properties getServerConfig()   
   {
      File f = getServerConfigFile();
      if (!f.isFile()) {
         return null;
      }
      try {
         Properties p = new Properties();
         try (FileReader reader = new FileReader(getServerConfigFile())) {
            p.load(reader);
         }
         return p;
      }
      catch (FileNotFoundException ex) {
         ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
      }
      catch (IOException ex) {
         ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
      }
      return null;
   }
   
   
   
   public boolean isServerAccess()
   {
      return getServerConfigFile().isFile();
   }
   
   

   /**
    * Gets the server database file in the db folder of the project.
    * 
    * @return server database file (which may not exist)
    */
   public File getServerDatabaseFile() 
   {
      new File(getProjectFolder(), "db").mkdirs();
      return new File(getProjectFolder(), "db/themisserver.h2.db");
   }
   
   
   
   /**
    * Reads the database URI as string from the server configuration.
    * 
    * @return JDBC database URI
    */
   public String getServerDatabaseUri() 
   {
      Properties conf = getServerConfig();
      if (conf == null) 
         return null;
      return "jdbc:h2:tcp://" + conf.getProperty("host") + ":" + conf.getProperty("port") +
            "/" + conf.getProperty("path") + "/db/" + "themisserver" +
            ";MV_STORE=FALSE;MVCC=FALSE;AUTO_SERVER=TRUE";
   }
   
   
   
   /**
    * Create the server config file.
    * 
    * @param host
    * @param port
    * @param pathToProject
    */
   public void createServerConfig(String host, String port, String pathToProject) {
      try {
         // write config file
         Properties p = new Properties();
         p.setProperty("host", host);
         p.setProperty("port", port);
         p.setProperty("path", pathToProject);
         FileWriter fw = new FileWriter(getServerConfigFile());
         p.store(fw, port);
         fw.close();
         
         // move the database file of current project
         File dbfile = getProjectDatabaseFile();
         File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
         // The database is moved to the server file name after the config is written. If an
         // existing database cannot be moved, the config file is removed again.
         if (dbfile.isFile() && !dbfile.renameTo(dbfileServer)) {
            getServerConfigFile().delete();
         }
      }
      catch (IOException ex) {
         ex.printStackTrace();
      }
   }
   
   
   
   /**
    * Deletes the server configuration.
    */
   public void deleteServerConfig()
   {
      if (!getServerConfigFile().isFile()) 
         return;
      
      // move database file to standard location
      File dbfile = getProjectDatabaseFile();
      File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
      boolean success = dbfileServer.renameTo(dbfile);
      
      // The config file is removed only after the database is back in place, so a failed rename
      // keeps the server setup.
      if (success) {
         getServerConfigFile().delete();
      }
   }
   
   

   /**
    * ToString method for the combo box.
    * 
    * <p>The string representation is the title of the project as given in statistics.properties file.</p>
    * 
    * @return project title and date of last modification if flag is set to display dates in title
    */
   @Override
   public String toString() {
      final String t = title;
      if (showTitleWithDate) {
         String dt = "";
         // getLocalLock never returns null, so the date part is always attempted. Calling it also
         // creates the local db folder. The result looks like "Title [date]".
         ThemisLock localLock = getLocalLock();
         if (localLock != null) {
            dt = Util.formatDate(localLock.getLockTime(), Util.DATE_READ, 
                    ThemisApplication.getInstance().getTimeZone());
         }
         return t + " [" + dt + "]";
      }
      return t;
   }
   

   
   /**
    * Compares the ThemisFolder with given argument based on the comparison of 'projectfolder' fields.
    * 
    * @param o
    * @return result of the comparison
    */
   @Override
   public int compareTo(ThemisFolder o) {
      // Ordering uses File.compareTo on the project folders. Both objects must have a non-null
      // project folder.
      return projectfolder.compareTo(o.projectfolder);
   }
   
   
   
   /**
    * Equals test.
    * 
    * @param o
    * @return true if both objects refer to the same project folder
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if ((o == null) || (o.getClass() != this.getClass())) {
         return false;
      }
      // object must be ThemisFolder at this point
      ThemisFolder tf = (ThemisFolder)o;
      // Reference equality also covers both folders being null.
      if (this.projectfolder == tf.projectfolder) {
         return true;
      }
      else if (this.projectfolder == null || tf.projectfolder == null) {
         return false;
      }
      else {
         // comparing path is sufficient for this application
         return this.projectfolder.getAbsolutePath().equals(tf.projectfolder.getAbsolutePath());
      }
   }

   @Override
   public int hashCode() {
      return projectfolder == null ? 0 : projectfolder.getAbsolutePath().hashCode();
   }


   
   /**
    * Returns TRUE if either there is no project available or the project folder is empty.
    * 
    * @return true if there is no project folder or it is empty
    */
   public boolean isEmpty()
   {
      // A project folder that is a regular file counts as not empty.
      return (projectfolder == null || (projectfolder.isDirectory() && projectfolder.list().length == 0));
   }
   
   
   
   public boolean hasProjectDatabaseLock()
   {
      return new File(getProjectFolder(), "db/themis.lock.db").isFile();
   }



   public boolean hasProjectDatabase()
   {
      return new File(getProjectFolder(), "db/themis.h2.db").isFile();
   }

   
   
   public boolean hasLocalDatabase()
   {
      return new File(getLocalProjectFolder(), "db/themis.h2.db").isFile();
   }
   
   
   
   public boolean hasLocalDatabaseLock()
   {
      return new File(getLocalProjectFolder(), "db/themis.lock.db").isFile();
   }

   
   /**
    * Get the latest database backup.
    * 
    * @return file containing backup to be restored or null if no backup available
    */
   public File getLatestDatabaseBackup()
   {
      // A themis.h2.db_orig next to the database takes precedence over any backup archive.
      File f = new File(getProjectFolder(), "db/themis.h2.db_orig");
      if (f.isFile()) {
         return f;
      }
      ArrayList<File> backupFiles = getDatabaseBackupFileList();
      if (!backupFiles.isEmpty()) {
         return backupFiles.get(backupFiles.size()-1);
      }
      return null;
   }
}
