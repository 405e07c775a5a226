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

import org.openide.util.Exceptions;

/**
 * An empty folder has a valid reference to a specific folder, but with no files
 * in it. File references exist always in context to the root folder of the
 * project.
 *
 * When a folder contains significant content, it can be handled as a project.
 *
 * @see ThemisProject
 */
public class ThemisFolder implements Comparable<ThemisFolder> {

    private String title;

    public enum Column {

        SELECT("Auswahl", 20),
        TITLE("Projekttitel", 300),
        FILENAME("Dateiname", 300),
        LASTACCESS("Letzter Zugriff", 120),
        LASTUSER("Anwender", 80),
        DEFECTS("Offen", 80),
        NEXTDATE("Termin", 120);

        Column(String title, int width) {
            this.title = title;
            this.width = width;
        }
        String title;
        int width;

        public int getWidth() {
            return width;
        }

        public String getTitle() {
            return title;
        }
    };
    /**
     * UUID of the project. The UUID of a project is stored in the
     * statistics.properties file, or in the related THEMIS project.
     */
    private String uuidString = null;
    /**
     * Technical URI of the related folder with all files. The folder holds the
     * statistics.properties file and the data subfolder with the project data.
     */
    private File projectfolder;
    /**
     * Folder on the local machine for local project storage.
     */
    private File localfolder;
    private boolean isProject;
    private Properties props = null;
    private boolean showTitleWithDate = false;
    /**
     * Lock on the local folder.
     */
    private ThemisLock localLock = null;
    /**
     * Last known lock on the project folder.
     */
    private ThemisLock projectLock = null;

    /**
     * Standard constructor for empty folders without any reference to a project
     * folder.
     */
    private ThemisFolder() {
    }

    /**
     * Constructor when a folder is connected with a project file.
     *
     * @param folder
     */
    public ThemisFolder(File folder) {
        // The folder name is only the starting title; initialiseFromProperties replaces it with
        // project.title when statistics.properties exists.
        this(folder, folder.getName());
    }

    /**
     * Constructor when a folder is connected with a project, using the given
     * project title.
     *
     * @param folder
     * @param title
     */
    public ThemisFolder(File folder, String title) {
        projectfolder = folder;
        this.title = title;
        initialiseFromProperties();
    }

    /**
     * Reset object and force reload of all object values.
     */
    private void reset() {
        uuidString = null;
        localfolder = null;
        localLock = null;
    }

    /**
     * Initialise this object based on the corresponding properties file.
     */
    private void initialiseFromProperties() {
        // The order matters. reset clears the old UUID, local folder and local lock, and
        // loadProperties may set a new UUID. setLocalReference needs that UUID to build the local
        // folder. checkLockFiles needs the local folder, and setIsProjectFlag reads the final
        // UUID.
        reset();
        loadProperties();
        setLocalReference();
        checkLockFiles();
        setIsProjectFlag();
    }

    /**
     * Initialise this object based on an open project.
     *
     * @param p
     */
    private void initialiseFromProject(ThemisProject p) {
        reset();
        // Without a project folder nothing else is set, so the UUID stays null and isProject stays
        // false.
        projectfolder = p.getProjectFolder();
        if (projectfolder == null) {
            return;
        }
        if (p.isOpen()) {
            CmsProject ele = p.getProjectElement();
            this.title = ele.getTitle();

            // An open project supplies title and UUID directly, so statistics.properties is not
            // read and props is not assigned on this path.
            this.uuidString = ele.getUUIDasString();
            setLocalReference();
            checkLockFiles();
            setIsProjectFlag();
        } else {
            initialiseFromProperties();
        }
    }

    /**
     * projectfolder is still unset when the properties are loaded here. The real project folder is
     * taken afterwards from the "source" entry of the local lock file.
     */
    private void initialiseFromLocalFolder(File folder) {
        initialiseFromProperties();
        localLock = new ThemisLock(ThemisLock.getLockFileFromFolder(folder));
        projectfolder = localLock.getProjectFolder();
        // The local folder name has the form "<folder name>_<uuid>", as built by
        // setLocalReference. For example, "Plant_123e4567-e89b-12d3-a456-426614174000" gives the
        // title "Plant" and the last 36 characters as the UUID, since a UUID string is 36
        // characters long. A name with no underscore, or only a leading one, is kept whole as the
        // title.
        if (props.isEmpty()) {
            String fn = folder.getName();
            int idx = fn.lastIndexOf("_");
            this.title = idx > 0 ? fn.substring(0, idx) : fn;
            // A "_null" suffix carries no UUID, so uuidString stays null.
            if (!fn.toLowerCase().endsWith("_null") && fn.length() > 36) {
                this.uuidString = fn.substring(fn.length() - 36);
            }
            localfolder = folder;
            this.projectLock = new ThemisLock(ThemisLock.getLockFileFromFolder(projectfolder));
            setIsProjectFlag();
        }
    }

    /**
     * Set the folder with the local files.
     */
    private void setLocalReference() {
        if (uuidString != null) {
            // The name "<project folder name>_<uuid>" is what fromLocalProject parses back into
            // title and UUID.
            localfolder = new File(ThemisApplication.getInstance().getApplicationDataLocalProjectsFolder(), getFolderName() + "_" + getUUID());
        }
    }

    /**
     * Check if local and project lock files exist. If yes, set variables for
     * localLock & projectLock.
     */
    private void checkLockFiles() {
        // A lock object is kept only when the lock file exists; otherwise the field is null, so
        // hasLocalLock and hasProjectLock report false.
        if (ThemisLock.getLockFileFromFolder(localfolder).isFile()) {
            localLock = new ThemisLock(ThemisLock.getLockFileFromFolder(localfolder));
        } else {
            localLock = null;
        }
        if (ThemisLock.getLockFileFromFolder(projectfolder).isFile()) {
            projectLock = new ThemisLock(ThemisLock.getLockFileFromFolder(projectfolder));
        } else {
            projectLock = null;
        }
    }

    /**
     * If the file is missing, props is empty but never null, and title and UUID keep their current
     * values.
     */
    private void loadProperties() {
        File propsfile = new File(projectfolder, "statistics.properties");
        props = new Properties();
        if (propsfile.isFile()) {
            try {
                FileReader reader = new FileReader(propsfile);
                props.load(reader);
                reader.close();
                // An empty project.title also falls back to the folder name.
                this.title = props.getProperty("project.title", projectfolder.getName());
                if ("".equals(title)) {
                    title = projectfolder.getName();
                }
                this.uuidString = props.getProperty("project.uuid", null);
                // The generated UUID is written back, so later loads keep it, and with it the
                // local folder.
                if (this.uuidString == null) {
                    this.uuidString = UUID.randomUUID().toString();
                    props.setProperty("project.uuid", uuidString);
                    FileWriter writer = new FileWriter(propsfile);
                    props.store(writer, null);
                    writer.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Unlike initialiseFromProperties, this does not call reset. UUID, local folder and local lock
     * from earlier remain when no properties file is found.
     */
    public void reload() {
        loadProperties();
        setLocalReference();
        checkLockFiles();
        setIsProjectFlag();
    }

    private void setIsProjectFlag() {
        // loadProperties always sets a UUID when statistics.properties exists, so any folder
        // holding that file counts as a project.
        this.isProject = uuidString != null || ThemisProject.isProjectFolder(projectfolder);
    }

    /**
     * Get folder info object for the given project.
     *
     * @param p
     * @return
     */
    public static ThemisFolder fromProject(ThemisProject p) {
        ThemisFolder tf = new ThemisFolder();
        tf.initialiseFromProject(p);
        return tf;
    }

    public static ThemisFolder fromFolder(File folder) {
        ThemisFolder tf = new ThemisFolder(folder);
        return tf;
    }

    public static ThemisFolder fromLocalProject(File folder) {
        ThemisFolder tf = new ThemisFolder();
        tf.initialiseFromLocalFolder(folder);
        return tf;
    }

    public boolean isProjectFolderAvailable() {
        return projectfolder == null || !projectfolder.isDirectory() ? false : true;
    }

    public boolean isLocal() {
        File fld = getLocalProjectFolder();
        return fld == null || !fld.isDirectory() ? false : true;
    }

    public boolean isOnNetwork() {
        return ThemisUtil.isOnNetworkDrive(getProjectFolder());
    }

    public void setUUID(String uuid) {
        this.uuidString = uuid;
    }

    public ThemisFolder withDateInTitle() {
        showTitleWithDate = true;
        return this;
    }

    public boolean isProject() {
        return isProject;
    }

    public boolean isThemisFile() {
        // projectfolder may point to a single ".themis" file instead of a directory.
        return (projectfolder.isFile() && projectfolder.getName().toLowerCase().endsWith(".themis"));
    }

    public File getProjectFolder() {
        return projectfolder;
    }

    public String getFolderName() {
        return projectfolder.getName();
    }

    public File getLocalProjectFolder() {
        return localfolder;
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

    public File getDatabaseFile() {
        return new File(getProjectFolder(), "db/themis.h2.db");
    }

    public File getLocalDatabaseFile() {
        // Side effect: creates the local "db" folder so the database file can be created there.
        new File(getLocalProjectFolder(), "db").mkdirs();
        return new File(getLocalProjectFolder(), "db/themis.h2.db");
    }

    public File getDatabaseBackupFolder() {
        return new File(getProjectFolder(), "dbbackup");
    }

    public ArrayList<File> getDatabaseBackupFileList() {
        File folder = getDatabaseBackupFolder();
        // Side effect: creates the backup folder. listFiles returns null if the path is not a
        // readable directory.
        folder.mkdirs();
        File[] listFiles = folder.listFiles();
        ArrayList<File> files = new ArrayList<File>();
        if (listFiles != null) {
            for (File f : listFiles) {
                if (f.getName().endsWith("themis.h2.zip") || f.getName().endsWith("themis.h2.bak")) {
                    files.add(f);
                }
            }
        }
        // Files are sorted by path name. getLatestDatabaseBackup takes the last entry as the
        // newest, so backup names must sort in time order.
        Collections.sort(files);
        return files;
    }

    public ThemisLock createProjectLock() {
        projectLock = ThemisLock.create(ThemisLock.getLockFileFromFolder(projectfolder), projectfolder);
        return projectLock;
    }

    public ThemisLock getProjectLock() {
        return projectLock;
    }

    public boolean hasProjectLock() {
        // No lock means false. If the project folder is unreachable, a known lock counts as held.
        // Otherwise the lock counts only if it carries properties.
        return projectLock == null ? false : !isProjectFolderAvailable() ? true : projectLock.isValid();
    }

    public ThemisLock createLocalLock() {
        // The "source" entry records the project folder; fromLocalProject reads it back from this
        // file.
        localLock = ThemisLock.create(ThemisLock.getLockFileFromFolder(localfolder), projectfolder);
        return localLock;
    }

    public boolean hasLocalLock() {
        return localLock == null ? false : localLock.isValid();
    }

    public ThemisLock getLocalLock() {
        if (localLock == null) {
            // This resolves to the same "db/themis.lock" path as
            // getLockFileFromFolder(localfolder) and also creates the local "db" folder. The
            // object is cached and never null, but it is valid only if the file has content.
            localLock = new ThemisLock(new File(getLocalDatabaseFile().getParentFile(), "themis.lock"));
        }
        return localLock;
    }

    public void deleteLock() {
        if (projectLock != null) {
            projectLock.deleteLockFile();
        }
        if (localLock != null) {
            localLock.deleteLockFile();
        }
    }

    public void deleteLocal() {
        // Deletion goes through the file access of the application's current project, so a project
        // must be available there.
        ThemisApplication.getInstance().getProject().getFileAccess().delete(getLocalProjectFolder());
    }

    /**
     * @return THEMIS project title. Empty string for THEMIS project files.
     */
    public String getProjectTitle() {
        if (isThemisFile()) {
            return "";
        } else {
            return title;
        }
    }

    public String getProjectImageName() {
        return props == null ? null : props.getProperty("project.image");
    }

    public File getProjectImageFile() {
        File dataFolder = new File(projectfolder, "data");
        return new File(dataFolder, getProjectImageName());
    }

    public String getUUID() {
        return uuidString;
    }

    public Properties getStatistics() {
        return props;
    }

    public Properties getProperties() {
        return props;
    }

    public void logStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("THEMIS project status:")
                .append("\nProject folder: " + getProjectFolder().getAbsolutePath())
                .append(isProject() ? "" : " (NOT A PROJECT)");
    }

    public File getServerConfigFile() {
        return new File(getDatabaseFile().getParentFile(), "server.properties");
    }

    public Properties getServerConfig() {
        File f = getServerConfigFile();
        if (!f.isFile()) {
            return null;
        }
        try {
            Properties p = new Properties();
            p.load(new FileReader(getServerConfigFile()));
            return p;
        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return null;
    }

    public boolean isServerAccess() {
        return getServerConfigFile().isFile();
    }

    public File getServerDatabaseFile() {
        new File(getProjectFolder(), "db").mkdirs();
        return new File(getProjectFolder(), "db/themisserver.h2.db");
    }

    public String getServerDatabaseUri() {
        Properties conf = getServerConfig();
        if (conf == null) {
            return null;
        }
        return new StringBuilder()
                .append("jdbc:h2:tcp://").append(conf.getProperty("host"))
                .append(":").append(conf.getProperty("port"))
                .append("/").append(conf.getProperty("path"))
                .append("/").append("themisserver").append(";AUTO_SERVER=TRUE")
                .toString();
    }

    /**
     * The config file lives in the "db" folder next to the database. If that folder is missing,
     * FileWriter fails, the error is printed and no rename happens.
     */
    public void createServerConfig(String host, String port, String pathToProject) {
        try {
            Properties p = new Properties();
            p.setProperty("host", host);
            p.setProperty("port", port);
            p.setProperty("path", pathToProject);
            FileWriter fw = new FileWriter(getServerConfigFile());
            p.store(fw, port);
            fw.close();
            // rename database files
            File dbfile = getDatabaseFile();
            File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
            // The rename makes the database match getServerDatabaseFile. If an existing database
            // cannot be moved, the config file is removed again.
            if (dbfile.isFile() && !dbfile.renameTo(dbfileServer)) {
                getServerConfigFile().delete();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverses createServerConfig.
     */
    public void deleteServerConfig() {
        if (!getServerConfigFile().isFile()) {
            return;
        }
        File dbfile = getDatabaseFile();
        File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
        // The config is deleted only after the server database has been renamed back. If the
        // rename fails, isServerAccess stays true.
        boolean success = dbfileServer.renameTo(dbfile);
        if (success) {
            getServerConfigFile().delete();
        }
    }

    @Override
    public String toString() {
        String t = title;
        if (isServerAccess()) {
            t += " [S]";
        }
        if (showTitleWithDate) {
            String dt = "";
            // getLocalLock never returns null and may create the local "db" folder as a side
            // effect. The date comes from the local lock file.
            ThemisLock localLock = getLocalLock();
            if (localLock != null) {
                dt = Util.formatDate(localLock.getLockTime(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
            }
            return t + " [" + dt + "]";
        }
        return t;
    }

    @Override
    public int compareTo(ThemisFolder o) {
        // Compares paths as given, whereas equals compares absolute paths. A relative and an
        // absolute path to the same folder are equal but do not compare as zero.
        return projectfolder.compareTo(o.projectfolder);
    }

    /**
     * Implements null safe object equality of folders based on the related
     * project folder.
     *
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) // same object - true
        {
            return true;
        }
        if (o == null || o.getClass() != this.getClass()) // other object is
        // null or of other
        // class - false
        {
            return false;
        }
        ThemisFolder tf = (ThemisFolder) o;
        if (projectfolder == tf.projectfolder) // same project references - true
        {
            return true;
        }
        if (projectfolder == null || tf.projectfolder == null) // one of the two project folders is null - false
        {
            return false;
        }
        // Absolute paths are not canonicalised, so paths through links or ".." segments count as
        // different folders.
        return projectfolder.getAbsolutePath().equals(tf.projectfolder.getAbsolutePath());
    }

    /**
     * Determines if there is no project folder or the project folder is an
     * empty directory.
     *
     * @return
     */
    public boolean isEmpty() {
        // list is only called on a directory, where it does not return null. An existing file,
        // such as a ".themis" file, counts as not empty.
        return (projectfolder == null || (projectfolder.isDirectory() && projectfolder.list().length == 0));
    }

    public boolean hasProjectDatabaseLock() {
        // This is the H2 engine's own lock file, not the ThemisLock file "db/themis.lock".
        return new File(getProjectFolder(), "db/themis.lock.db").isFile();
    }

    public boolean hasLocalDatabaseLock() {
        return new File(getLocalProjectFolder(), "db/themis.lock.db").isFile();
    }

    public File getLatestDatabaseBackup() {
        // An "_orig" copy next to the database takes precedence over the backup folder.
        File f = new File(getProjectFolder(), "db/themis.h2.db_orig");
        if (f.isFile()) {
            return f;
        }
        ArrayList<File> backupFiles = getDatabaseBackupFileList();
        if (!backupFiles.isEmpty()) {
            return backupFiles.get(backupFiles.size() - 1);
        }
        return null;
    }
}
