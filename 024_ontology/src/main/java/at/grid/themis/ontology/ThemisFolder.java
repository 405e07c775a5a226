/*
 * Describes one project folder and derives the paths around it: the server-side folder given at
 * construction, and a local copy under the application's local projects folder named from the
 * folder name plus the project UUID. Project title, image name and UUID come from
 * statistics.properties, which is loaded lazily and cached in props; a UUID set directly is never
 * reread from disk. Lock files and server.properties sit beside the database file in the db
 * subfolder. The presence of server.properties marks server access, which createServerConfig and
 * deleteServerConfig switch on and off while renaming the database file. Equality and hashing use
 * the absolute project folder path.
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

public class ThemisFolder implements Comparable<ThemisFolder> {

    /**
     * Display title used by toString; it can differ from the project.title property returned by
     * getProjectTitle.
     */
    private String title;
    private File projectfolder;
    private boolean project; //true only if a project folder (do not create empty project folders), false if not existent or not a project
    /**
     * Cache for statistics.properties; stays null until loadProperties or a getter that calls it
     * runs.
     */
    private Properties props = null;
    private boolean showTitleWithDate = false;

    /**
     * Cached project UUID; once non-null it is returned without touching the properties file.
     */
    private String uuidString = null;

    public void setUUID(String uuid) {
        this.uuidString = uuid;
    }

    /**
     * Constructor for empty projects
     *
     * @param f
     */
    public ThemisFolder(File f) {
        this.projectfolder = f;
        this.title = f.getName();

        // Only this constructor and the two-argument one check the disk; the others take the
        // project flag from their arguments.
        project = ThemisProject.isProjectFolder(f);
    }

    /**
     * Constructor for empty projects
     *
     * @param f
     * @param title
     * @param uuid
     */
    public ThemisFolder(File f, String title, String uuid) {
        this.projectfolder = f;
        this.title = title;
        // A UUID marks the folder as a project without checking the disk.
        project = uuid != null;

        this.uuidString = uuid;
    }

    /**
     * Constructor for empty projects
     *
     * @param f
     * @param title
     */
    public ThemisFolder(File f, String title) {
        this.projectfolder = f;
        this.title = title;

        project = ThemisProject.isProjectFolder(f);
    }

    public ThemisFolder(File f, String title, boolean isProject) {
        this.projectfolder = f;
        this.title = title;

        project = isProject;
    }

    public static ThemisFolder fromLockFile(File f) {
        ThemisLock lock = new ThemisLock(f);
        // The lock names its project folder, and the one-argument constructor then decides from
        // the disk whether it is a project.
        return new ThemisFolder(lock.getProjectFolder());
    }

    public static ThemisFolder fromLocalProject(File f) {
        ThemisLock lock = new ThemisLock(f);
        if (lock.isValid()) {
            String title = f.getName();

            // Local folder names are built as folder name, underscore, UUID, so cutting at the
            // last underscore recovers the folder name; a UUID string contains only hyphens, not
            // underscores.
            title = title.substring(0, title.lastIndexOf("_"));
            ThemisFolder tf = new ThemisFolder(lock.getProjectFolder(), title, true);

            String fn = f.getName();
            // A null UUID was appended as the text null, so only other names carry a UUID, taken
            // as the last 36 characters. For demo_ followed by a 36-character UUID, the title is
            // demo and uuidString is that UUID.
            if (!fn.toLowerCase().endsWith("_null")) {
                tf.uuidString = fn.substring(fn.length() - 36);
            }
            return tf;
        } else {
            // An invalid lock means the local copy is unusable, so the whole given path is deleted
            // and the caller receives null.
            ThemisApplication.getInstance().getProject().getFileAccess().delete(f);
            return null;
        }
    }

    public boolean isLocal() {
        // True only when the local copy has been created as a directory.
        return getLocalProjectFolder().isDirectory();
    }

    public ThemisFolder withDateInTitle() {
        // Returns this so the call can be chained onto a constructor.
        showTitleWithDate = true;
        return this;
    }

    public boolean isProject() {
        return project;
    }

    /**
     * getProjectFolder instead
     *
     * @return
     */
    @Deprecated
    public File getFile() {
        return getProjectFolder();
    }

    /**
     * Returns the folder relative to the server project folder
     *
     * @return
     */
    public File getProjectFolder() {
        return projectfolder;
    }

    /**
     * Returns the absolute path to the local project folder
     *
     * @return
     */
    public File getLocalProjectFolder() {
        // Calls getUUID, which may load the properties file; with no UUID the name ends in _null,
        // the case fromLocalProject detects.
        return new File(ThemisApplication.getInstance().getApplicationDataLocalProjectsFolder(), getFolderName() + "_" + getUUID());
    }

    /**
     * Returns the local data folder containing images, reference lists etc.
     *
     * @return
     */
    public File getLocalDataFolder() {
        return new File(getLocalProjectFolder(), "data");
    }

    public File getProjectDataFolder() {
        return new File(getProjectFolder(), "data");
    }

    /**
     * Returns the local temp folder e.g. used for zipping files
     *
     * @return
     */
    public File getLocalTempFolder() {
        return new File(getLocalProjectFolder(), "temp");
    }

    public File getProjectTempFolder() {
        return new File(getProjectFolder(), "temp");
    }

    /**
     * Gets the name of the folder
     *
     * @return
     */
    public String getFolderName() {
        return this.projectfolder.getName();
    }

    public ThemisLock getProjectLock() {
        // The lock file sits in the same db folder as the database file.
        return new ThemisLock(new File(getDatabaseFile().getParentFile(), "themis.lock"), this);
    }

    public ThemisLock getLocalLock() {
        return new ThemisLock(new File(getLocalDatabaseFile().getParentFile(), "themis.lock"), this);
    }

    public File getDatabaseFile() {
        return new File(getFile(), "db/themis.h2.db");
    }

    public File getLocalDatabaseFile() {
        (new File(getLocalProjectFolder(), "db")).mkdirs();
        return new File(getLocalProjectFolder(), "db/themis.h2.db");
    }

    public File getDatabaseBackupFolder() {
        return new File(getProjectFolder(), "dbbackup");
    }

    public ArrayList<File> getDatabaseBackupFileList() {
        File folder = getDatabaseBackupFolder();
        // The folder is created first so that listing it returns an empty list rather than failing
        // on a missing folder.
        folder.mkdirs();
        File[] listFiles = folder.listFiles();
        ArrayList<File> files = new ArrayList<>();
        for (File f : listFiles) {
            if (f.getName().endsWith(".h2.db")) {
                files.add(f);
            }
        }
        // Sorting uses File ordering, which compares path names lexicographically.
        Collections.sort(files);
        return files;
    }

    /**
     * Deletes a lock on server folder; do not use, unless it is the own lock
     * (e.g. broken project)
     */
    public void deleteProjectLock() {
        deleteLockFile(getProjectLock().getLockFile());
    }

    /**
     * Deletes a local lock on given folder; should only be used on failed
     * project close
     */
    public void deleteLocalLock() {
        deleteLockFile(getLocalLock().getLockFile());
    }

    private void deleteLockFile(File f) {
        // A first failure is ignored on purpose; the existence check below decides whether to
        // retry.
        try {
            ThemisApplication.getInstance().getProject().getFileAccess().delete(f);
        } catch (Exception e) {
        }
        if (f.exists()) {
            try {
                // Waits 100 ms before a single retry; a warning is logged only if that retry
                // throws.
                Thread.sleep(100);
                ThemisApplication.getInstance().getProject().getFileAccess().delete(f);
            } catch (Exception e) {
                ThemisLogger.logger.warning("Could not delete lock file '" + f.getAbsolutePath() + "'");
            }
        }
    }

    public void deleteLocal() {
        ThemisApplication.getInstance().getProject().getFileAccess().delete(getLocalProjectFolder());
    }

    /**
     * Loads project properties and returns the project.title.
     *
     * @return
     */
    @Deprecated
    public String loadTitle() {
        return getProjectTitle();
    }

    /**
     * Loads project properties and returns the project.title.
     *
     * @return
     */
    public String getProjectTitle() {
        loadProperties();
        // A missing key and an empty value both fall back to the folder name.
        String t = props.getProperty("project.title", projectfolder.getName());
        if ("".equals(t)) {
            t = projectfolder.getName();
        }
        return t;
    }

    public String getProjectImageName() {
        loadProperties();
        return props == null ? null : props.getProperty("project.image");
    }

    public File getProjectImageFile() {
        File dataFolder = new File(projectfolder, "data");
        return new File(dataFolder, getProjectImageName());
    }

    /**
     * Getter for project UUID.
     *
     * @return
     */
    public String getUUID() {
        if (uuidString == null) {
            loadProperties();
            // If the key is absent uuidString stays null, so the next call reads the properties
            // again.
            uuidString = props.getProperty("project.uuid", null);
        }
        return uuidString;
    }

    public Properties getStatistics() {
        // Unlike loadProperties, this reads the file afresh on each call and does not touch the
        // props cache.
        File propsfile = new File(projectfolder, "statistics.properties");
        Properties p = new Properties();
        if (propsfile.isFile()) {
            try (FileReader reader = new FileReader(propsfile)) {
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
     * Loads project properties (statistics.properties).
     *
     * @return
     */
    public Properties loadProperties() {
        // An empty result is not treated as cached, so a missing or empty file is read again on
        // the next call.
        if (props != null && !props.isEmpty()) {
            return props;
        }

        File propsfile = new File(projectfolder, "statistics.properties");
        props = new Properties();
        if (propsfile.isFile()) {
            try (FileReader reader = new FileReader(propsfile)) {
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
        // Returns the cached object as is, which is null before the first load.
        return props;
    }

    /**
     * Builds a status summary of the project folder.
     */
    public void logStatus() {
        StringBuilder sb = new StringBuilder();

        sb.append("THEMIS project status:")
                .append("\nProject folder: " + getProjectFolder().getAbsolutePath())
                .append(isProject() ? "" : " (NOT A PROJECT)")
                .append("\nProject folder: " + getProjectFolder().getAbsolutePath());

    }

    public File getServerConfigFile() {
        // server.properties lives in the db folder next to the database file.
        return new File(getDatabaseFile().getParentFile(), "server.properties");
    }

    public Properties getServerConfig() {
        File f = getServerConfigFile();
        if (!f.isFile()) {
            // Null means either that server access is not configured or that the file could not be
            // read.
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
        // Only the existence of server.properties decides this; toString shows it as the [S]
        // suffix.
        return getServerConfigFile().isFile();
    }

    public File getServerDatabaseFile() {
        (new File(getLocalProjectFolder(), "db")).mkdirs();
        // Sits in the local copy's db folder, which is created first.
        return new File(getLocalProjectFolder(), "db/themisserver.h2.db");
    }

    /**
     * Writes the server configuration and renames the database file to the
     * server database file.
     *
     * @param host
     * @param port
     * @param pathToProject
     */
    public void createServerConfig(String host, String port, String pathToProject) {
        try {
            Properties p = new Properties();
            p.setProperty("host", host);
            p.setProperty("port", port);
            p.setProperty("path", pathToProject);

            FileWriter fw = new FileWriter(getServerConfigFile());
            // The port value is passed as the header comment of the stored properties file.
            p.store(fw, port);
            fw.close();

            File dbfile = getDatabaseFile();
            File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");
            // The server database file sits in the same db folder. If an existing database cannot
            // be moved, the config file is removed again.
            if (dbfile.isFile() && !dbfile.renameTo(dbfileServer)) {
                getServerConfigFile().delete();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void deleteServerConfig() {
        if (!getServerConfigFile().isFile()) {
            return;
        }
        File dbfile = getDatabaseFile();
        File dbfileServer = new File(dbfile.getParentFile(), "themisserver.h2.db");

        // The reverse of the rename in createServerConfig: the server database takes the normal
        // database name back.
        boolean success = dbfileServer.renameTo(dbfile);
        
        if (success) {
            // The config is removed only after a successful rename, so a failed rename leaves
            // server access switched on.
            getServerConfigFile().delete();
        }
        
    }

    @Override
    public String toString() {
        String t = title;
        if (isServerAccess()) {
            t = t + " [S]";
        }
        if (showTitleWithDate) {
            String dt = "";

            ThemisLock localLock = getLocalLock();
            if (localLock != null) {
                // The date shown is the lock time of the local lock, formatted in the
                // application's time zone.
                dt = Util.formatDate(localLock.getLockTime(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
            }
            return t + " [" + dt + "]";
        }
        return t;
    }

    @Override
    public int compareTo(ThemisFolder o) {
        // Orders folders by abstract path name, not by display title.
        return this.projectfolder.compareTo(o.projectfolder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        ThemisFolder tf = (ThemisFolder) o;
        // Covers the case where both sides hold the same File object or both hold null.
        if (this.projectfolder == tf.projectfolder) {
            return true;
        }
        if (this.projectfolder != null && tf.projectfolder != null) {
            return this.projectfolder.getAbsolutePath().equals(tf.projectfolder.getAbsolutePath());
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Uses the same absolute path as equals, so equal folders get equal hash codes.
        return projectfolder == null ? 0 : projectfolder.getAbsolutePath().hashCode();
    }

    public boolean isEmpty() {
        // True when there is no folder or when the folder exists with no entries; a path that does
        // not exist gives false.
        return projectfolder == null || (projectfolder.isDirectory() && projectfolder.list().length == 0);
    }

}
