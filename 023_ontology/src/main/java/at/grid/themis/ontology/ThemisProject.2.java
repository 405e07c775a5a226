package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.settings.ThemisSettingsFileElement;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.openide.util.Exceptions;

/**
 * Serves as an interface to the underlying database filesystem
 */
public final class ThemisProject extends CmsApplication {

    /**
     * The switch at 836 reads index 0 as apply and index 2 as don't show again, so the order of
     * these options matters.
     */
    public static Object[] OPTIONS_YES_NO_DONTSHOW;

    /**
     * Set only when option 3 renames the existing local copy to "<name>_copy".
     */
    private boolean localProjectCopyRenamed = false;

    // private/storage members

    ThemisApplication app = ThemisApplication.getInstance();
    boolean useLocalDatabaseCopy = false;

    private File projectFolder;
    private ThemisFolder projectThemisFolder;

    private Properties themisProperties;


    // CMS content project for storing variables and cms objects
    private CmsProject project = null;

    private String projectError = null;

    private long copiedLocationId;
    private long editLocGeometryId;
    private long mapRefToLocId;

    private boolean isOpening = false;

    ThemisCloudServer server = null;

    /**
     * Opens an existing project or creates a new one
     *
     * @param tf           - folder to store database and local configuration
     * @param props        - project properties to set
     * @param trigger      - fire event PROJECT_OPENED if set to true
     * @param networkDrive - the project is located on a network drive, work on a local copy
     * @param create       - create the project when opening
     * @param checkout     - check out all master files (hist, plans, icons, docs)
     * @param ph           - progress handler
     */
    public void open(ThemisFolder tf, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, boolean autoLoadJobs, ProgressHandler ph) {

        // The new open path returns at once. It uses only tf, the inverted trigger and ph, and
        // ignores every other argument.
        if (app.getSettings().useNewOpenMethod()) {
            openProject(tf, !trigger, ph);
            return;
        }

        // = == performance measuring ===============================================================
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();

        // flag set while the project is being opened
        isOpening = true;

        // remove all last execution history of the updates
        ThemisProjectUpdater.getInstance().reset();

        // retrieve/set folder info
        File folder = tf.getProjectFolder();

        // Read before reset() and the rest of the open sequence, and set again at the end only
        // when it was non-null.
        File directAccessFile = getThemisFileDirectAccess();

        // After this ph is never null, so the later null checks on ph always pass.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        Properties serverConfig = tf.getServerConfig();
        String serverHost = serverConfig == null ? null : serverConfig.getProperty("host");
        String serverPort = serverConfig == null ? null : serverConfig.getProperty("port");
        String serverPath = serverConfig == null ? null : serverConfig.getProperty("path");
        // Server access needs both the folder flag and a server config. The forced flags below
        // keep server projects out of the network-copy, local-open and checkout paths.
        boolean serverAccess = tf.isServerAccess() && serverConfig != null;

        if (serverAccess) {
            networkDrive = false;
            create = false;
            openLocal = false;
            checkout = false;
        }

        projectError = null;

        // Without trigger, actions stay inactive during the open. The setActive(true) calls on the
        // later exits and at the end undo this.
        if (!trigger) {
            app.getActionProvider().setActive(false);
        }

        // keep track of project interaction
        long interaction = 0;

        // = == performance measuring done ===========================================================

        tracker.checkpoint("ThemisProject.open() - preparations done");

        // = == prepare for opening ==================================================================
        int progress = 2;
        ph.progress(app.getProject().getResourceText("ThemisProject.prepareProject.text", app.getLocale()), progress++);

        // if exist close open project
        reset();

        //= == check if new project must be created ===================================================
        boolean newProject = !serverAccess && !openLocal && !isProjectFolder(folder);

        // -1 is the unset value for these three ids at the start of every open.
        copiedLocationId = -1;
        editLocGeometryId = -1;
        mapRefToLocId = -1;

        // remember the project folder
        projectFolder = folder;
        projectThemisFolder = tf;

        // reset the icon store
        icons.clear();
        icons35px.clear();
        getCache().clear();

        if (!projectFolder.exists()) {
            if (openLocal || checkout) {
                app.getDialog().showInfoDialog("Das Netzwerk-Laufwerk ist zur Zeit nicht verfügbar, es wird nur mit den lokal zwischengespeicherten Daten gearbeitet.");
            } else {
            getLogger().info("creating project folder '" + projectFolder.getAbsolutePath() + "' ...");
            }
        }
        
        // create a folder/check access rights
        boolean projectfolderAvailable = getFileAccess().mkdirs(projectFolder);
        // The five subfolders are created and hidden when the folder is available or creation was
        // requested.
        if (projectfolderAvailable || create) {
            // create db subfolder
            getFileAccess().mkdirs(new File(projectFolder,"db"));
            getFileAccess().setHidden(new File(projectFolder,"db"), true);
            // create dbbackup subfolder
            getFileAccess().mkdirs(new File(projectFolder,"dbbackup"));
            getFileAccess().setHidden(new File(projectFolder,"dbbackup"), true);
            // create data subfolder
            getFileAccess().mkdirs(new File(projectFolder,"data"));
            getFileAccess().setHidden(new File(projectFolder,"data"), true);
            // create temp subfolder
            getFileAccess().mkdirs(new File(projectFolder,"temp"));
            getFileAccess().setHidden(new File(projectFolder,"temp"), true);
            // create plansnippet subfolder
            getFileAccess().mkdirs(new File(projectFolder,"plansnippet"));
            getFileAccess().setHidden(new File(projectFolder,"plansnippet"), true);
        }
        
        // Opening a local copy skips the write check on the project folder.
        if (!openLocal && !getFileAccess().checkWriteAccess(projectFolder)) {
            getLogger().severe("No WRITE permission in project folder " + projectFolder.getAbsolutePath());
            app.getDialog().showErrorDialog("error.no-write-permission", projectFolder.getAbsolutePath());
            reset();
            return;
        }

        //= == create project properties ===============================================================
        getLogger().info("creating system properties ...");
        themisProperties = createProperties();

        File traceFile = null;

        //= == set the database folder ================================================================
        // create database for new projects
        if (create) {
            getLogger().info("creating and initialising database ...");
            initialiseProjectDatabase(getDatabaseFile(), null, ph, progress);
            // store project identification
            tf.setUUID(project.getUUIDasString());
            try {
                getDatastorage().close();
            } catch(Exception ex) {
                ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
            }
            getDatastorage().closeTraceFile();

            tracker.checkpoint("ThemisProject.open() - database created");

        }

        // check if the project is locked by another user

        boolean deleteRemoteLock = false;

        // open, if project is located in a folder and not on a network drive
        getLogger().info("checking locally stored data ...");

        if (openLocal) {
            // Local opening needs a local lock whose folder matches this project folder by
            // absolute path string. A missing lock counts as a mismatch.
            File origLocalFolder = tf.hasLocalLock()?tf.getLocalLock().getProjectFolder():null;
            if (origLocalFolder==null||!origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                app.getDialog().showErrorDialog("error.project-mismatch-local-remote");
                reset();
                return;
            }
        }

        // The lock may be null, so the dialog falls back to a fixed placeholder for user name and
        // computer.
        ThemisLock lock = tf.getProjectLock();
        String lockUsername = lock == null ? null : lock.getUserName();
        if (lockUsername == null) {
            lockUsername = "keine Angabe";
        }
        String lockComputer = lock == null ? null : lock.getUserComputer();
        if (lockComputer == null) {
            lockComputer = "keine Angabe";
        }

        if (!openLocal && tf.hasProjectLock() && !serverAccess) {

            // check if the same user opened the project locally last time
            if (!lock.isUsedOnSameComputerAndUser()) {
                projectError = getResourceText("project-error-other-user");
                boolean result = app.getDialog().showOpenLockedProjectDialog(
                        lockUsername,
                        lock.getLockTimeAsString(),
                        lockComputer);
                if (!result) {
                    if (!trigger) {
                        app.getActionProvider().setActive(true);
                    }
                    reset();
                    return;
                } else {
                    // create a copy of the project
                    String fn = tf.getFolderName();
                    // The copy goes to the first free "<name> Kopie N" next to the project, with N
                    // starting at 1. For example, if "Kopie 1" exists, "Kopie 2" is used.
                    int copyCount = 1;
                    File newFolder = null;
                    while (newFolder == null || newFolder.exists()) {
                        newFolder = new File(tf.getProjectFolder().getAbsoluteFile().getParentFile(), fn + " Kopie " + copyCount);
                        copyCount++;
                    }

                    try {
                        newFolder.mkdirs();
                        FileUtils.copyDirectory(tf.getProjectFolder(), newFolder);
                        // delete the copied lock file
                        File delFile = new File(newFolder, "db/themis.lock");
                        delFile.delete();
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }

                    open(newFolder, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, null);
                    return;
                }
            } else {
                deleteRemoteLock = true;
            }

            tracker.checkpoint("ThemisProject.open() - copy created");

        }

        File dbfile_project = getDatabaseFile();
        // While a network project is worked on locally, its database file carries the "_orig"
        // suffix. Renaming it back to dbfile_project is how each exit path hands the project back
        // to the network.
        File dbfile_renamed = dbfile_project == null ? null : new File(dbfile_project.getAbsolutePath() + "_orig");

        tracker.checkpoint("ThemisProject.open() - folder checked/created");

        useLocalDatabaseCopy = openLocal;

        // if the project shall be opened from a network drive, create a local duplicate
        // and copy the database and files to that folder; if a project is already
        // locked, offer the option to use the local copy, or the networked copy
        File localProjectFolder = null;

        boolean copyPlanFiles = false;
        boolean copyFotoFiles = false;
        boolean copyIconsFiles = false;
        boolean copyDocumentFiles = false;

        if (networkDrive && !openLocal && !serverAccess) {
            boolean copyDatabase = true;

            // if a local copy exists, offer the option to continue work on this local copy of the project

            if (tf.hasLocalLock()) {
                projectError = getResourceText("project-error-existing-tempdb");
                ThemisLock info = tf.getLocalLock();
                String details = info.toString();
                // The returned index follows the order of the option array: cancel, use local
                // copy, delete local copy, use remote.
                int result = app.getDialog().showInfoOptionDialog("dialog.network.use-local-copy-ask",
                        "dialog.network.title", new Object[]{getResourceText("text.cancel"), getResourceText("dialog.network.use-local-copy"), getResourceText("dialog.network.delete-local-copy"), getResourceText("dialog.network.use-remote")});
                switch (result) {
                    // do not open the file
                    case 0:
                        if (!trigger) {
                            app.getActionProvider().setActive(true);
                        }
                        reset();
                        return;
                    // open the local copy
                    case 1:
                        copyDatabase = false;
                        break;
                    // delete the local copy
                    case 2:
                        tf.deleteLocal();
                        // Cases 2 and 3 give the network database its original name back first.
                        // The rename at 379 then moves it aside again for the new local copy.
                        getFileAccess().rename(dbfile_renamed, dbfile_project);
                        break;
                    // overwrite the local copy and open the protected remote copy
                    case 3:
                        getFileAccess().rename(tf.getLocalProjectFolder(), new File(tf.getLocalProjectFolder().getParentFile(), tf.getLocalProjectFolder().getName() + "_copy"));
                        localProjectCopyRenamed = true;
                        getFileAccess().rename(dbfile_renamed, dbfile_project);
                        break;
                    default:
                        break;
                }
            } else {
                // restore the database file name on the network drive
                getFileAccess().rename(dbfile_renamed, dbfile_project);
            }

            // delete the remote lock if the project was last used by the same user on this computer
            if (deleteRemoteLock) {
                tf.deleteLock();
                // restore the database file name if it is still renamed
                if (!dbfile_project.isFile()) {
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                }
            }

            // get the local data folder as a project folder
            localProjectFolder = tf.getLocalProjectFolder();
            localProjectFolder.mkdirs();

            // An existing "<db>_orig" file is moved to the first free "<db>_orig1" to
            // "<db>_orig10". When all ten exist, "<db>_orig0" is deleted and reused, so that name
            // is the one slot that gets replaced on every later open.
            if (dbfile_renamed.isFile()) {
                // rename orig db: check if backup exists
                int renamecounter = 1;
                String renamebase = dbfile_renamed.getName();
                File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
                while (dbfile_renamed_bak.isFile() && renamecounter < 10) {
                    renamecounter++;
                    dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
                }
                if (dbfile_renamed_bak.isFile()) {
                    dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + "0");
                    dbfile_renamed_bak.delete();
                }

                getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
            }

            tracker.checkpoint("ThemisProject.open() - database copied to local");

            // rename the database file on the network drive
            boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
            if (!renameSuccess && !create) {
                app.getDialog().showErrorDialog("error.network.cannot-rename-db");
                if (!trigger) {
                    app.getActionProvider().setActive(true);
                }
                reset();
                return;
            }

            if (copyDatabase) {
                // copy the database
                getLogger().finer("Copying database to a local folder: '" + localProjectFolder.getAbsolutePath() + "'");

                // The copy result decides local mode. Checkout of an existing project also marks
                // all four file groups for copying.
                useLocalDatabaseCopy = getFileAccess().copy(dbfile_renamed, tf.getLocalDatabaseFile());

                if (useLocalDatabaseCopy) {
                    if (!create && checkout) {
                        copyPlanFiles = true;
                        copyFotoFiles = true;
                        copyIconsFiles = true;
                        copyDocumentFiles = true;
                    }
                }
            } else {
                useLocalDatabaseCopy = true;
            }

            // mark the project as checked out locally
            if (useLocalDatabaseCopy) {
                tf.createLocalLock();
            } else {
                // if the creation of a local copy failed, re-rename network db file
                getFileAccess().rename(dbfile_renamed, dbfile_project);
            }

            tracker.checkpoint("ThemisProject.open() - network database preparation done");

        }

        tracker.checkpoint("ThemisProject.open() - Finished variable init and project folder creation");
        // now it is time to create a lock in the database folder
        if (!openLocal && !serverAccess) {
            tf.createProjectLock();
        }
        File dbfile = getDatabaseFile();

        //= == set the database folder ===============================================================
        if (useLocalDatabaseCopy) {
            // set data folder to local user data folder
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            // set database folder to local user data folder
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
            dbfile = tf.getLocalDatabaseFile();
        } else {
            // set data folder to network based data folder
            themisProperties.setProperty("cms.upload.1.location", new File(projectFolder, "data").getAbsolutePath());
            if (serverAccess) {
                dbfile = tf.getServerDatabaseFile();
                themisProperties.setProperty("db.uri", "jdbc:h2:tcp://" + serverHost + ":" + serverPort + "/" + serverPath.replaceAll("\\\\", "/") + "/db/" + "themisserver" + ";MV_STORE=FALSE;MVCC=FALSE");
            } else {
            // set database folder to network based data folder
            themisProperties.setProperty("db.uri", "jdbc:h2:" + dbfile.getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
            }
        }

        //= == create a database dump *.h2 into the network folder ===================================
        File dbFileOnServer;
        File backupFolderOnServer;
        boolean moveForBackup = false;

        // In network mode, an existing "_orig" file is moved, not copied, into the backup folder.
        // Without it, the local database is copied to the temp location instead.
        if (networkDrive && !serverAccess) {
            ph.progress(getResourceText("ThemisProject.open.createDump", app.getLocale()), 9);
            if (dbfile_renamed != null && dbfile_renamed.isFile()) {
                backupFolderOnServer = tf.getDatabaseBackupFolder();
                dbFileOnServer = dbfile_renamed;
                moveForBackup = true;
            } else {
                backupFolderOnServer = getTempfileLocation();
                dbFileOnServer = tf.getLocalDatabaseFile();
            }
        } else {
            backupFolderOnServer = tf.getDatabaseBackupFolder();
            dbFileOnServer = tf.getDatabaseFile();
        }

        // store a copy of the .h2 database file
        Date dbFileLastModified = new Date(dbFileOnServer.lastModified());
        // The backup name comes from the file's last-modified time, so reopening an unchanged
        // database yields the same backup name.
        String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());

        File dbFileBackup = new File(backupFolderOnServer, dbFileLastModifiedString + "_themis.h2.bak");
        if (dbFileOnServer.isFile()) {

            // copy database file to backup location
            try {
                if (moveForBackup) {
                    Util.move(dbFileOnServer, dbFileBackup);
                } else {
                    Util.copy(dbFileOnServer, dbFileBackup);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            tracker.checkpoint("ThemisProject.open() - database moved to backup");

            if (app.getSettings().getDoMonthlyDatabaseBackup()) {
                // create a monthly backup of the database if not yet present
                String dbFileLastModifiedMonthString = Util.formatDate(dbFileLastModified, Util.DATE_FILE_YEAR_MONTH, getTimeZone());
                // At most one monthly zip per month of last modification. New projects and server
                // access never get one, and an existing zip is not replaced.
                File dbFileBackupMonth = new File(backupFolderOnServer, dbFileLastModifiedMonthString + "_themis-monthly.h2.zip");

                if (!newProject && !serverAccess && !dbFileBackupMonth.exists()) {
                    try {
                        Util.copyToZip(dbFileOnServer, dbFileBackupMonth, true);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                tracker.checkpoint("ThemisProject.open() - monthly backup done");

            }
        }

        //= == get current application license ======================================================
        int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();

        // set the current license level of the project to the highest possible if it is a new one
        // get the license level
        int projectLicenseLevel = 0;

        if (!checkout) {
            // = == open database now ====================================================================
            boolean dbOk = initialiseProjectDatabase(dbfile, traceFile, ph, progress);

            tracker.checkpoint("ThemisProject.open() - database initialised");

            // On failure the local copy is removed and the network database is renamed back, then
            // the stored or general error is shown.
            if (!dbOk) {
                tf.deleteLocal();
                if (useLocalDatabaseCopy) {
                    boolean success = getFileAccess().rename(dbfile_renamed, dbfile_project);
                    if (!success) {
                        tf.deleteLocal();
                        app.getDialog().showErrorDialog("error.network.cannot-save-back");
                    }
                }
                if (projectError == null) {
                    projectError = getResourceText("project.error-general");
                }
                app.getDialog().showErrorDialog(projectError);
                if (!trigger) {
                    app.getActionProvider().setActive(true);
                }
                reset();
                return;
            }

            try {
                // if the project is no longer open, => some exception occured, delete the local file
                if (!isOpen()) {
                    tf.deleteLocal();
                    if (useLocalDatabaseCopy) {
                        boolean success = getFileAccess().rename(dbfile_renamed, dbfile_project);
                        if (!success) {
                            app.getDialog().showErrorDialog("error.network.cannot-save-back");
                        }
                    }
                    createActionLog("project_open", 0, "failed");
                    projectError = getResourceText("project.error-general");
                    if (!trigger) {
                        app.getActionProvider().setActive(true);
                    }
                    reset();
                    return;
                }

                projectLicenseLevel = getLicenseLevel();
                // A new project takes the application's license level.
                if (newProject) {
                    setLicenseLevel(appLicenseLevel);
                    projectLicenseLevel = appLicenseLevel;
                }

                if (projectLicenseLevel > appLicenseLevel) {
                    // show dialog => cannot open project
                    app.getDialog().showErrorDialog("license.insufficient-for-project");
                    createActionLog("project_open", 0, "failed, insufficient license");
                }

                // test for correct database version
                int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();

                // Version 53 is rewritten to 52 and stored before the version check below.
                if (dbVersionApp == 53) {
                    // this is wrong - a database SW should never be this high => replace with last known SW version
                    dbVersionApp = 52;
                    getDatastorage().setDatabaseApplicationVersion(
                            "themis",
                            dbVersionApp);
                }

                int dbVersionOnt = getDatastorage().getDatabaseVersion();

                // A database newer than the updater knows, or an ontology version above the fixed
                // limit, closes the project. The fresh backup and the project lock are removed.
                if (dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion()
                        || dbVersionOnt > 21) {
                    app.getDialog().showInfoDialog("project.error-version");
                    close(new Closing().withoutExport(), ph);
                    projectError = getResourceText("project.error-version");
                    if (!trigger) {
                        app.getActionProvider().setActive(true);
                    }
                    dbFileBackup.delete();
                    reset();
                    tf.deleteLock();
                    return;
                }

                // set the project's software version
                setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));

                // init project settings
                app.getSettings().initialiseAttributes(app);

                if (newProject) {
                    // init with default values
                    app.getSettings().applyProjectDefaultSettings();
                } else {
                    app.getSettings().applyProjectSettings();
                }

                ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);

                tracker.checkpoint("ThemisProject.open() - updates applied");

                if (newProject) {

                    createActionLog("project_create", 0, "");

                } else {

                    createActionLog("project_open", 0, "");

                }

                //= == notify listeners that the project has been opened
                if (trigger) {
                    getLogger().info("triggering opened project ...");
                    app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));
                }
            } catch (Exception e) {
                app.getDialog().showErrorDialog(getResourceText("ThemisProject.errorInitialisingProject.text", app.getLocale()), e);
                // close the current project
                close(new Closing().withoutExport(), ph);
                if (!trigger) {
                    app.getActionProvider().setActive(true);
                }
                dbFileBackup.delete();
                reset();
                return;
            } // try/catch

            // removed backups
            ArrayList<File> fileList = tf.getDatabaseBackupFileList();
            // only store last 3 backup-files
            while (fileList.size() > 3) {
                File file = fileList.remove(0);
                getFileAccess().delete(file);
            }

            // set the database properties
            getLogger().info("updating database properties ...");

            // Database config keys overwrite same-named system properties. Caller properties are
            // applied after that.
            Properties dbProps = getDatastorage().getConfig();
            for (String k : dbProps.stringPropertyNames()) {
                themisProperties.setProperty(k, dbProps.getProperty(k));
            }

            if (props != null) {
                setProjectProperties(props);
            }

            // set name if not already existing
            if (getProjectProperty("project.title") == null) {
                setProjectProperty("project.title", getResourceText("ThemisProject.Project.text", app.getLocale()));
            }

            getLogger().info("clearing filter ...");
            // clear the filter
            app.getFilter().clearAll(false,this);
            tracker.checkpoint("ThemisProject.open() - filter cleared");

        } // if(!checkout)

        if (copyPlanFiles || checkout) {
            if (isOpen()) {
                for (CmsElementSummary plan : getPlans()) {
                    CmsPlan plan1 = (CmsPlan) loadElement(plan.getId(), getUser());
                }
            } else {
                File targetFolder = new File(tf.getLocalDataFolder(), "planfile");
                getFileAccess().copy(new File(tf.getProjectDataFolder(), "planfile"), targetFolder);
            }
        }

        if (copyIconsFiles || checkout) {
            if (isOpen()) {
                for (CmsBasicElement icon : getIcons()) {
                    CmsIcon icon1 = (CmsIcon) loadElement(icon.getId(), getUser());
                }
            } else {
                File targetFolder = new File(tf.getLocalDataFolder(), "icon");
                getFileAccess().copy(new File(tf.getProjectDataFolder(), "icon"), targetFolder);
            }
        }

        if (copyDocumentFiles || checkout) {
            if (isOpen()) {
                for (CmsElementSummary doc : getDocuments()) {
                    CmsInfo info = (CmsInfo) loadElement(doc.getId(), getUser());
                }
            } else {
                File targetFolder = new File(tf.getLocalDataFolder(), "info");
                getFileAccess().copy(new File(tf.getProjectDataFolder(), "info"), targetFolder);
            }
        }

        if (copyFotoFiles || checkout) {

            File targetFolder = new File(tf.getLocalDataFolder(), "history");

            // Rows come sorted by observation and then newest event first, so the first row of
            // each observation fixes its newest history, and only that history's files are copied.
            // For example, observation 7 with history 12 (newest, two photos) and history 9 (one
            // photo) copies both photos of 12 and skips 9.
            if (isOpen()) {
                // get filepath and corresponding historyelement plus observation for each
                // PHOTO => result must be sorted by observation id!
                String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n"
                        + "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n"
                        + "order by idobservation,eventdate desc, timehours desc";

                List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();

                ArrayList<String> filenames = new ArrayList<>();

                long prevObs = -1;
                long prevHist = -1;

                for (DataRecord rec : recs) {
                    long idobs = rec.getLong("idobservation");
                    long idhist = rec.getLong("idhistory");
                    String filename = rec.getString("path");
                    // A new observation id resets the tracked history. Later rows of the same
                    // observation are kept only while they belong to that first history.
                    if (idobs != prevObs) {
                        // always copy the first file of the history
                        filenames.add(filename);
                        prevObs = idobs;
                        prevHist = idhist;
                    } else if (idhist == prevHist) {
                        // always copy all files of the most recent masterdata
                        filenames.add(filename);
                    }
                }

                for (String fn : filenames) {
                    getFileAccess().copy(new File(tf.getProjectDataFolder(), "history/" + fn), new File(targetFolder, fn));
                }

            } else {
                getFileAccess().copy(new File(tf.getProjectDataFolder(), "history"), targetFolder);
            }
        }

        ThemisUtil.setProjectIcon(folder);

        isOpening = false;
        // The title bar is refreshed only when the project's license level is below the
        // application's.
        if (projectLicenseLevel < appLicenseLevel) {
            // update the title bar for the license level after opening
            app.getGUImanager().setTitle();
        }

        tracker.checkpoint("ThemisProject.open() - license checked");

        // import thsrv jobs?
        if (autoLoadJobs && app.getSettings().hasThemisServerCode()) {
            try {
                ph.progress("Prüfe Server Verbindung");
                // only load if a server is present and available
                ThemisCloudServer server = getThemisServer();
                if (server != null) {
                    if (server.isServerAvailable()) {
                        ph.progress("Prüfe Server auf abgeschlossene Aufträge");
                        ArrayList<ThemisJob> doneJobs = server.getDoneJobs(this.getProjectElement().getUUIDasString());
                        Collections.sort(doneJobs);
                        if (!doneJobs.isEmpty()) {

                            ArrayList<String> doneJobTitles = new ArrayList<>();
                            for (ThemisJob j : doneJobs) {
                                doneJobTitles.add(j.toString());
                            }
                            if (app.getDialog().showConfirmDialog("server.autoimport.text",
                                    "server.autoimport.title", new String[]{"\n- " + String.join("\n- ", doneJobTitles)})) {
                                ph.progress("Lade abgeschlossene Aufträge vom Server");
                                importDoneJobs(server, doneJobs, ph);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
            }
            if (trigger) {
                app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.from(this, "after import of a job as *.themis"));
            }
        }

        ThemisSettingsFileElement autoImportFolder = app.getSettings().getAutoImportFolder();
        if (autoImportFolder.hasValue()) {
            File importFolder = autoImportFolder.getValue(true);
            ArrayList<File> files = Util.getFiles(importFolder, "themis", true);
            int counter = 1;
            ArrayList<File> errors = new ArrayList<>();
            ThemisFile tfImport = new ThemisFile();
            // Each file is loaded on its own, and a failing file is recorded in errors without
            // stopping the loop.
            for (File f : files) {
                ph.progress("Lade abgeschlossene Aufträge aus Verzeichnis - "+counter+" von "+files.size());
                counter++;
                try {
                    tfImport.loadFromFile(f, false);
                    
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    errors.add(f);
                }
            }          
        }
        
        //= == show dialog if dates are due ========================================================
        if (!checkout && trigger && app.getSettings().getNotificationDueTasks()) {
            if (ph != null) {
                ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
            }

            getLogger().info("checking dates for reminders ...");

            // make a temporary filter
            ThemisFilter tempFilter = new ThemisFilter(app);
            tempFilter.setTriggerEnabled(false);

            String[] appointmentInfo = app.getAppointmentInfo();

            // Both appointment entries must be integers, or parseInt throws here. The period is
            // applied to the current time.
            Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));

            tempFilter.setDuedate(appointment,this);
            tempFilter.setStatus(3,this);

            List<DataRecord> recs = tempFilter.getFilteredObservations();
            getLogger().info("found " + recs.size() + " records for reminder ...");

            if (!recs.isEmpty()) {
                getLogger().info("showing reminder dialog ...");
                int n = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"), ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"), OPTIONS_YES_NO_DONTSHOW);
                // Option 0 copies the reminder filter onto the main filter, with triggers off
                // while it is set up. Option 2 turns reminders off in the settings.
                switch (n) {
                    case 0:
                        getLogger().info("Applying filter ...");
                        app.getFilter().setTriggerEnabled(false);
                        app.getFilter().setDuedate(appointment,this);
                        app.getFilter().setStatus(3,this);
                        app.getFilter().setTriggerEnabled(true);
                        break;
                    case 2:
                        app.getSettings().setNotificationDueTasks(false);
                        break;
                    default:
                        break;
                }
            }
        }
        tracker.checkpoint("ThemisProject.open() - duedate open");

        if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.done", app.getLocale()), 11);
        }

        //= == refresh list of not accessable files ================================================
        notAccessableFiles.remove(tf.getProjectFolder().getAbsolutePath());

        tf.logStatus();

        if (directAccessFile != null) {
            setThemisFileDirectAccess(directAccessFile);
        }

        app.updateRecentProjectList();
        app.getGUImanager().setTitle();

        if (!trigger) {
            app.getActionProvider().setActive(true);
        }

        tracker.stop();

    }



    /**
     * Static and shared by all instances. Paths are stored as absolute path strings.
     */
    private static ArrayList<String> notAccessableFiles = new ArrayList<>();

    // id used to match icons used in layers with color and shape of icons
    public static HashMap<String, Image> icons = new HashMap<>();

    private static HashMap<String, BufferedImage> icons35px = new HashMap<>();

}
