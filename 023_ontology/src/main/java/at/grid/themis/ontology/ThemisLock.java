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

/**
 * Locking mechanism for a THEMIS working project.
 *
 * After ending work on a project, the lock file is deleted.
 *
 */
public class ThemisLock {

    /**
     * props is never null; empty means no lock data was read or written.
     */
    private File file = null;
    private Properties props = new Properties();

    /**
     * Constructor with neutral values.
     *
     */
    private ThemisLock() {
    }

    public ThemisLock(File lockFile) {
        loadProperties(lockFile);
    }

    public static File getLockFileFromFolder(File folder) {
        // The lock file always lives in the "db" subfolder of the given folder.
        return new File(folder, "db/themis.lock");
    }

    /**
     * Create lock for the respective project.
     *
     * @param lockFile
     * @param projectFolder
     */
    public static ThemisLock create(File lockFile, File projectFolder) {
        // Returns null when there is no file or its parent "db" folder is missing, since folders
        // are not created here.
        if (lockFile == null) {
            return null;
        }
        ThemisLock lock = new ThemisLock();
        lock.file = lockFile;
        if (!lockFile.getParentFile().isDirectory()) {
            return null;
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(lockFile);
            lock.props = new Properties();
            // The "admin" default matches isUsedBySameUser, so the comparison stays consistent
            // when user.name is unset.
            lock.props.setProperty("user", System.getProperty("user.name", "admin"));
            // Format and time zone must stay the same as in getLockTime, which parses this value
            // back.
            lock.props.setProperty("locktime", Util.formatDate(Calendar.getInstance().getTime(), Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()));
            lock.props.setProperty("computer", ThemisApplication.getInstance().getLicense().getHostname());
            lock.props.setProperty("source", projectFolder.getAbsolutePath());
            lock.props.store(os, null);
            Util.closeStream(os);
        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
            // Runs even after a write failure. If the file could not be opened, props is still
            // empty and the returned lock is not valid.
            File fParent = lock.file.getParentFile();
            lock.file.setReadable(fParent.canRead());
            lock.file.setWritable(fParent.canWrite());
            lock.file.setExecutable(fParent.canExecute());
        }
        return lock;
    }

    public boolean isFileExisting() {
        return file != null && file.isFile();
    }

    public boolean isValid() {
        return !props.isEmpty();
    }

    public boolean isInUse() {
        // In use means locked by a different user or from a different computer.
        return isLocked() && !isUsedOnSameComputerAndUser();
    }

    /**
     * Exists a valid concurrent lock for this project?
     *
     * @return true if a concurrent lock is existing.
     */
    public boolean isLocked() {
        // Stricter than isValid, because the file must also still exist. A lock whose file was
        // removed after loading stays valid but is not locked.
        return file != null && file.isFile() && !props.isEmpty();
    }

    /**
     * Check if current computer is using project.
     *
     * @return
     */
    public boolean isUsedOnSameComputer() {
        String c = getUserComputer();
        // getUserComputer never returns null; a missing entry compares as "(unknown)".
        boolean sameComputer = c != null && c.equals(ThemisApplication.getInstance().getLicense().getHostname());
        return sameComputer;
    }

    /**
     * Check if project is accessed from same user.
     *
     * @return
     */
    public boolean isUsedBySameUser() {
        String u = getUserName();
        boolean sameUser = u != null && u.equals(System.getProperty("user.name", "admin"));
        return sameUser;
    }

    /**
     * Check if the project is accessed by the same user from the same computer.
     *
     * @return
     */
    public boolean isUsedOnSameComputerAndUser() {
        return isUsedBySameUser() && isUsedOnSameComputer();
    }

    public void deleteLockFile() {
        if (file == null) {
            return;
        }
        try {
            // Errors on the first attempt are ignored. If the file still exists, one retry follows
            // after 100 ms, and only a failure there is logged.
            ThemisApplication.getInstance().getProject().getFileAccess().delete(file);
        } catch (Exception e) {
        }
        if (file.exists()) {
            try {
                Thread.sleep(100);
                ThemisApplication.getInstance().getProject().getFileAccess().delete(file);
            } catch (Exception e) {
                ThemisLogger.logger.warning("Could not delete lock file '" + file.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Get user which locked this project.
     *
     * @return
     */
    public String getUserName() {
        return props.getProperty("user", "(unknown)");
    }

    /**
     * Get computer which locked this project.
     *
     * @return
     */
    public String getUserComputer() {
        return props.getProperty("computer", "(unknown)");
    }

    public File getProjectFolder() {
        String fn = props.getProperty("source");
        return fn == null ? null : new File(fn);
    }

    /**
     * Get time when the lock was initiated.
     *
     * @return
     */
    public Date getLockTime() {
        String dt = props.getProperty("locktime");
        try {
            // Returns null when the entry is missing or cannot be parsed.
            return dt == null ? null : Util.parseDate(dt, Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone());
        } catch (ParseException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Get time of the lock as a text.
     *
     * @return
     */
    public String getLockTimeAsString() {
        return props.getProperty("locktime", "<unbekannt>");
    }

    /**
     * Describe the lock state of the project as a message.
     *
     * @return the equivalent message
     */
    @Override
    public String toString() {
        if (isLocked()) {
            // The message arguments are {0} user, {1} lock time and {2} computer.
            return MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText("error.project-locked"), getUserName(), getLockTimeAsString(), getUserComputer());
        } else {
            return ThemisApplication.getInstance().getProject().getResourceText("info.project-not-locked");
        }
    }

    /**
     * Load lock properties from the given file.
     *
     * @param lockFile The lock file with the lock properties.
     */
    private void loadProperties(File lockFile) {
        // file is kept even when it does not exist yet, so isFileExisting reflects a file created
        // later.
        file = lockFile;
        props = new Properties();
        if (file.isFile()) {
            try {
                FileReader reader = new FileReader(lockFile);
                props.load(reader);
                reader.close();
            } catch (IOException ex) {
                ThemisApplication.getInstance().getProject().getLogger().severe(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
