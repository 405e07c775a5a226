/*
 * Represents one project workspace folder and derives every path the application needs from it:
 * the shared project folder with its data, temp, db and dbbackup subfolders, and a local cached
 * copy under the application's local-projects folder. Title and UUID come either from a
 * constructor or lazily from statistics.properties, which loadProperties caches in props. Lock
 * files are ThemisLock objects placed beside the database file. Server mode is marked by
 * server.properties in the db folder and is switched by renaming the database file between
 * themis.h2.db and themisserver.h2.db. Equality and hashing use only the project folder's absolute
 * path, and ordering uses File's path comparison.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Exceptions;

/**
 * Rückgabeobjekt eines Projektfolders
 * 
 */
public class ThemisFolder implements Comparable<ThemisFolder> {
    
    private String title;               // display name in frontend
    private File projectfolder;         // the workspace folder to be opened
    private boolean project = false;    // this is a project folder
    /**
     * Each constant carries the header text and the width of one column in a table listing
     * folders.
     */
    public enum Column{
        SELECT("Auswahl", 20),
        TITLE("Projekttitel", 300),
        FILENAME("Dateiname", 300),
        LASTACCESS("Letzter Zugriff", 120),
        LASTUSER("Anwender",80),
        DEFECTS("Offen",80),
        NEXTDATE("Termin",120);
        String title; // name for JTable
        int width;
        Column(String c, int w){
            title = c;
            width = w;
        }
        public  int getWidth() {
            return width;
        }
        public String getTitle() {
            return title;
        }
    };
    
    private Properties props = null;
    private boolean showTitleWithDate = false;
    private String uuidString = null;

    public void setUUID(String uuid){
        uuidString = uuid;
    }
    
    public ThemisFolder(File f){
        projectfolder = f;
        title = f.getName();
        // The project flag depends on what ThemisProject.isProjectFolder finds in the folder, so
        // the folder is inspected at construction time.
        project = ThemisProject.isProjectFolder(f);
    }
    
    public ThemisFolder(File f, String title, String uuid){
        projectfolder = f;
        this.title = title;
        // Here the project flag is derived only from the UUID: any non-null UUID marks a project,
        // and no folder check is made.
        project = uuid != null;
        uuidString = uuid;
    }
    
    public ThemisFolder(File f, String title){
        projectfolder = f;
        this.title = title;
        project = ThemisProject.isProjectFolder(f);
    }
    
    public ThemisFolder(File f, String title, boolean isProject) {
        projectfolder = f;
        this.title = title;
        project = isProject;
    }
    
   public static ThemisFolder fromLockFile(File f) {
        ThemisLock lock = new ThemisLock(f);
       return new ThemisFolder( lock.getProjectFolder() );
   }
   
   /**
    * Reads a local cache folder named "<title>_<uuid>" back into a ThemisFolder that points at the
    * project folder recorded in its lock. If the lock is not valid, the local folder is deleted
    * and null is returned, so callers must check for null.
    */
   public static ThemisFolder fromLocalProject(File f) {
        ThemisLock lock = new ThemisLock(f);
        if( lock.isValid() ){
            String title = f.getName();
            // The title is everything before the last underscore, so a title that contains
            // underscores itself stays whole; for "Werk_A_<uuid>" the title is "Werk_A".
            title = title.substring(0, title.lastIndexOf("_"));
            ThemisFolder tf = new ThemisFolder( lock.getProjectFolder(), title, true );
            String fn = f.getName();
            // A local folder whose UUID was null at creation ends in "_null", because string
            // concatenation turns null into "null". Otherwise the last 36 characters are taken as
            // the UUID, which is the length of the standard textual UUID form.
            if( !fn.toLowerCase().endsWith("_null") )
                tf.uuidString = fn.substring(fn.length()-36);
            return tf;
        }
        // lock nicht zuordenbar, Projekt entfernen
        ThemisApplication.getInstance().getProject().getFileAccess().delete(f);
        return null;
    }
    
   /**
    * Check if a local cached project folder exists for this project folder
    * @return 
    */
    public boolean isLocal() {
        // The result depends on getUUID, which may read statistics.properties if no UUID has been
        // set yet.
        File fld = getLocalProjectFolder();
        return fld.isDirectory();
    }    
    
    /**
     * Test if the project folder is located on a network drive
     * @return 
     */
    public boolean isOnNetwork() {
        return ThemisUtil.isOnNetworkDrive(getProjectFolder());
    }  
    
   public ThemisFolder withDateInTitle() {
        showTitleWithDate = true;
        return this;
    }
    
    public boolean isProject() {
        return project;
    }
    
    public boolean isThemisFile() {
        return projectfolder.isFile() && projectfolder.getName().toLowerCase().endsWith(".themis");
    }
    
    public File getProjectFolder() {
        return projectfolder;        
    }

    /**
     * Return the folder on the local workstation where this project is stored
     * @return 
     */
    public File getLocalProjectFolder() {
        // The local folder name is the project folder name, an underscore and the UUID. A missing
        // UUID gives the suffix "_null", which fromLocalProject recognises.
        return new File(ThemisApplication.getInstance().getApplicationDataLocalProjectsFolder(), getFolderName() + "_" + getUUID());
    }

    public File getLocalDataFolder() {
        return new File(getLocalProjectFolder(), "data");
    }

    public File getProjectDataFolder() {
        return new File(getProjectFolder(), "data");
    }

    public File getLocalTempFolder() {
        return new File(getLocalProjectFolder(), "temp");
    }

    public File getProjectTempFolder() {
        return new File(getProjectFolder(), "temp");
    }

    public String getFolderName() {
        return projectfolder.getName();
    }
    
    public ThemisLock getProjectLock() {
        // The lock file sits in the database file's parent folder, i.e. the project's db folder.
        return new ThemisLock(new File(getDatabaseFile().getParentFile(), "themis.lock"), this);
    }

    public ThemisLock getLocalLock() {
        return new ThemisLock(new File(getLocalDatabaseFile().getParentFile(), "themis.lock"), this);
    }
    
    public File getDatabaseFile() {
        return new File(getProjectFolder(), "db/themis.h2.db");
    }
    
    public File getLocalDatabaseFile() {
        // Asking for this path also creates the local db folder as a side effect.
        new File(getLocalProjectFolder(), "db").mkdirs();
        return new File(getLocalProjectFolder(), "db/themis.h2.db");
    }

    public File getDatabaseBackupFolder() {
        return new File(getProjectFolder(), "dbbackup");
    }

    public ArrayList<File> getDatabaseBackupFileList() {
        File folder = getDatabaseBackupFolder();
        // Creating the folder first means a missing backup folder yields an empty list. The null
        // check below still covers a listing that fails.
        folder.mkdirs();
        File[] listFiles = folder.listFiles();
        ArrayList<File> files = new ArrayList<>();
        if (listFiles != null) {
            for (File f : listFiles) {
                // Matching by suffix accepts backup names that carry a prefix before the database
                // name.
                if (f.getName().endsWith("themis.h2.db")
                        || f.getName().endsWith("themis.h2.zip")
                        || f.getName().endsWith("themis.h2.bak")) {
                    files.add(f);
                }
            }
        }
        // Files are sorted by their path names, so the order of backups follows their file names.
        Collections.sort(files);
        return files;
    }

    public void deleteProjectLock() {
        deleteLockFile(getProjectLock().getLockFile());
    }

    public void deleteLocalLock() {
        deleteLockFile(getLocalLock().getLockFile());
    }

    /**
     * Makes two attempts to delete the file. Any error on the first attempt is swallowed; if the
     * file still exists, the code waits 100 ms and tries once more, and only a failure on that
     * second attempt, including an interrupted sleep, is logged as a warning.
     */
    private void deleteLockFile(File f) {
        try {
            ThemisApplication.getInstance().getProject().getFileAccess().delete(f);
        }catch(Exception e) {
        }
        if( f.exists() ){
            try {
                Thread.sleep(100);
                ThemisApplication.getInstance().getProject().getFileAccess().delete(f);
            } catch (Exception ex) {
                ThemisLogger.logger.warning("Could not delete lock file '" + f.getAbsolutePath()+"'");
            }
        }
    }

    public void deleteLocal() {
        ThemisApplication.getInstance().getProject().getFileAccess().delete(getLocalProjectFolder());
    }

    @Deprecated
    public String loadTitle() {
        return getProjectTitle();
    }
    
    /**
     * Returns the title of the project, or the folder name if no title is set
     * @return 
     */
    public String getProjectTitle() {
        // A single .themis file has no properties file, so its title is empty.
        if (isThemisFile()) {
            return "";
        }
        loadProperties();
        // A missing key and an empty value both fall back to the folder name.
        String t = props.getProperty( "project.title", projectfolder.getName() );
        if( "".equals(t) )
            t = projectfolder.getName();
        return t;
    }
    
    public String getProjectImageName() {
        loadProperties();
        // Returns null when the properties have no project.image entry.
        return props == null ? null : props.getProperty("project.image");        
    }

    public File getProjectImageFile() {
        File dataFolder = new File(projectfolder, "data");
        return new File(dataFolder, getProjectImageName());
    }

    public String getUUID() {
        // A UUID already given by a constructor, setUUID or an earlier read is reused. A null
        // result is not cached, so the next call looks again.
        if( uuidString == null ){
            loadProperties();
            uuidString = props.getProperty("project.uuid", null);
        }
        return uuidString;
    }

    public Properties getStatistics() {
        // Reads the file fresh on every call into a new object and leaves the props cache
        // untouched. A missing file gives empty properties.
        File propsfile = new File(projectfolder, "statistics.properties");

        Properties p = new Properties();
        if( propsfile.isFile() ){
            try(FileReader reader = new FileReader(propsfile)) {
                p.load(reader);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return p;
    }

    /**
     * Reads in properties from the statistics.properties file of the project
     * folder. Already loaded, non-empty properties are returned as they are.
     * @return properties taken from the file or empty properties if
     *         file does not exist or an error occured
     */
    public Properties loadProperties() {
        // Non-empty properties are cached for good and never reloaded. Empty properties, from a
        // missing, empty or unreadable file, are read again on every call.
        if( props != null && !props.isEmpty() )
            return props;
        File propsfile = new File(projectfolder, "statistics.properties");
        
        props = new Properties();
        if( propsfile.isFile() ){
            try(FileReader reader = new FileReader(propsfile)) {
                props.load(reader);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return props;
    }
    
    public Properties getProperties() {
        // Stays null until loadProperties has run once.
        return props;
    }

    /**
     * Method for debugging: builds a status summary of the workspace
     */
    public void logStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("THEMIS project status:").
        append("\nProject folder: "+getProjectFolder().getAbsolutePath()).
                append( isProject() ? "" :" (NOT A PROJECT)"  ).
        append("\nProject folder: "+getProjectFolder().getAbsolutePath() );
    }
    
    // server handling

    public File getServerConfigFile() {
        // The server config lives next to the database, in the project's db folder.
        return new File( getDatabaseFile().getParentFile(), "server.properties");
    }
    
    /**
     * Get server parameters from server config file
     * @return 
     */
    public Properties getServerConfig() {
        File f = getServerConfigFile();
        // Returns null both when there is no config file and when reading it fails.
        if( !f.isFile() )
            return null;
        try {
            Properties p = new Properties();
            p.load( new FileReader(getServerConfigFile()));
            return p;
        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }
    
    public boolean isServerAccess(){
        // The existence of the config file alone decides whether the folder counts as
        // server-accessed.
        return getServerConfigFile().isFile();
    }

    public File getServerDatabaseFile() {
        new File(getLocalProjectFolder(), "db").mkdirs();
        // This path lies under the local project folder. The renames in createServerConfig and
        // deleteServerConfig work in the project's db folder instead.
        return new File(getLocalProjectFolder(), "db/themisserver.h2.db");
    }

    public void createServerConfig(String host, String port, String pathToProject) {
        try {
            Properties p = new Properties();
            p.setProperty("host", host);
            p.setProperty("port", port);
            p.setProperty("path", pathToProject);
                FileWriter fw = new FileWriter(getServerConfigFile());
                // The port value is also written as the file's header comment.
                p.store(fw, port);
                fw.close();
            // rename dbfile to server db file
            File dbfile = getDatabaseFile();
            File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
            // Moves the project database into the same "db" folder under the server name;
            // deleteServerConfig reverses this. If an existing database cannot be moved, the config
            // file is removed again.
            if (dbfile.isFile() && !dbfile.renameTo(dbfileServer)) {
                getServerConfigFile().delete();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The server database file is renamed back to the database file; if that
     * succeeds, the server config file is removed.
     */
    public void deleteServerConfig() {
        if (!getServerConfigFile().isFile()) {
            return;
        }
        File dbfile = getDatabaseFile();
        File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
        // If the server database file is missing or the rename fails, the config file stays, so
        // isServerAccess still reports true.
        boolean success = dbfileServer.renameTo(dbfile);
        if( success )
            getServerConfigFile().delete();
    }


    @Override
    public String toString() {
        String t = title;
        // Folders in server mode are marked with the suffix " [S]".
        if( isServerAccess())
            t = t+" [S]";
        if (showTitleWithDate) {
            String dt="";
            ThemisLock localLock = getLocalLock();
            if( localLock != null)
                dt = Util.formatDate(localLock.getLockTime(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
            return t + " [" + dt + "]";
        } 
        return t;
    }

    @Override
    public int compareTo(ThemisFolder o) {
        return projectfolder.compareTo(o.projectfolder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
           return true;
        if ((o == null) || (o.getClass() != this.getClass()))
            return false;
        ThemisFolder tf = (ThemisFolder)o;
        // The same File instance, or null on both sides, counts as equal before any paths are
        // compared.
        if( projectfolder == tf.projectfolder )
            return true;
        if( projectfolder == null || tf.projectfolder == null )
            return false;
        return projectfolder.getAbsolutePath().equals(tf.projectfolder.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return projectfolder == null ? 0 : projectfolder.getAbsolutePath().hashCode();
    }

    public boolean isEmpty() {
        // Only a null folder or an existing directory with no entries counts as empty. A missing
        // path or a regular file is not empty.
        return projectfolder == null || (projectfolder.isDirectory() && projectfolder.list().length==0);
    }
    
}
