package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.themis.ontology.util.RollbackActions;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Manages the data of a single project and provides methods for creating and
 * opening projects.
 */
public final class ThemisProject extends CmsApplication {

    /**
     * Options for the due-task reminder dialog, indexed by the response: 0 applies the due-date
     * filter, 2 disables further reminders.
     */
    public static Object[] OPTIONS_YES_NO_DONTSHOW;

    ThemisApplication app = ThemisApplication.getInstance();

    private File projectFolder;
    private ThemisFolder projectThemisFolder;

    private Properties themisProperties;

    private boolean isOpening = false;
    private boolean usingNewOpenMethod = false;
    
    /**
     * Shared by all instances; a project's folder path is removed once it opens successfully.
     */
    private static ArrayList<String> notAccessableFiles = new ArrayList<>();
    
    /**
     * File used for direct access to a project, null if there is none.
     */
    private File themisFileDirectAccess = null;

    public boolean isThemisFileDirectAccess() {
        return themisFileDirectAccess != null;
    }

    public void setThemisFileDirectAccess(File f) {
        themisFileDirectAccess = f;
    }

    public File getThemisFileDirectAccess() {
        return themisFileDirectAccess;
    }
    
    ThemisCloudServer server = null;

    /**
     * Creates a new project in the given folder, initialises the core
     * ontology database and opens the project.
     *
     * @param themisFile
     * @param ph
     * @return Null if creating project was successful, error key
     * otherwise.
     */
    public String createProject(ThemisFolder themisFile, ProgressHandler ph) {
        // Both fields are set before the checks below, so they keep these values even when an
        // error key is returned.
        projectFolder = themisFile.getProjectFolder();
        projectThemisFolder = themisFile;

        // check whether parent folder is already project
        if (ThemisProject.isProjectFolder(projectFolder.getParentFile())) {
            return "error.createproject.parent-is-project";
        }

        boolean projectfolderAvailable = getFileAccess().mkdirs(projectFolder);
        if (projectfolderAvailable) {
            getFileAccess().mkdirs(new File(projectFolder, "db"));
            getFileAccess().setHidden(new File(projectFolder, "db"), true);
            getFileAccess().mkdirs(new File(projectFolder, "dbbackup"));
            getFileAccess().setHidden(new File(projectFolder, "dbbackup"), true);
            getFileAccess().mkdirs(new File(projectFolder, "data"));
            getFileAccess().setHidden(new File(projectFolder, "data"), true);
            getFileAccess().mkdirs(new File(projectFolder, "temp"));
            getFileAccess().setHidden(new File(projectFolder, "temp"), true);
            // ProjectPlanSnippet
            getFileAccess().mkdirs(new File(projectFolder, "plansnippet"));
            getFileAccess().setHidden(new File(projectFolder, "plansnippet"), true);

            getLogger().info("creating system properties ...");
            themisProperties = createProperties();

            // trace file 
            File traceFile = null;

            File dbFile = getDatabaseFile();
            boolean dbOk = initialiseProjectDatabase(dbFile, traceFile, ph, 0);

            if (dbOk) {
                writeStatistics(getProjectStatisticsFile(themisFile));
                try {
                    // The freshly created database is closed after writing statistics, and open()
                    // then reopens the project.
                    getDatastorage().close();
                } catch (Exception ex) {
                    ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
                }
                getDatastorage().closeTraceFile();
            }

            themisFile.isProject();
            
            open(themisFile, null, null, true, ThemisUtil.isOnNetworkDrive(themisFile.getProjectFolder()), false, false, false, ph);
            return null;
        }
        // Returned only when the project folder cannot be created.
        return "error.createproject.cannot-create-folder";
    }

    /**
     * Opens a project. If there are errors, an error message will be added
     * via {@link #addError(String)}.
     *
     * @param tf Themis project folder to open
     * @param quiet run in quiet mode if quiet = true
     * @param ph
     */
    public void openProject(ThemisFolder tf, boolean quiet, ProgressHandler ph) {
        clearError();
        if (isOpen()) {
            addError("error.project-already-open");
            return;
        }

        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();

        // Each step that changes files or state registers its undo action here. Every early return
        // and the final catch call rollback, so the registered steps are undone.
        RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        try {
            if (ph == null) {
                ph = new DefaultProgressHandler();
            }
            if (quiet) {
                // In quiet mode actions stay inactive until they are enabled again at the end of
                // the open.
                app.getActionProvider().setActive(false);               
            }
            // before open project reset ProjectUpdater (local variables for update purpose)
            isOpening = true;
            ThemisProjectUpdater.getInstance().reset();
            tf.reload();
            File folder = tf.getProjectFolder();
            
            // Read before reset() and set again near the end of a successful open, so the
            // direct-access file survives the reopen.
            File directAccessFile = getThemisFileDirectAccess();
            
            // reset storage (from before)
            reset();

            // look for database
            boolean useLocalDatabase = false;

            File origLocalFolder = null;
            if (tf.hasLocalLock()) {
                origLocalFolder = tf.getLocalLock().getProjectFolder();
            }
             
            File dbfile_project = getDatabaseFile(folder);
            File dbfile = tf.getDatabaseFile();
            // The project database path with "_orig" appended. It is null when
            // getDatabaseFile(folder) returns null.
            File dbfile_renamed = dbfile_project != null
                    ? new File(dbfile_project.getAbsolutePath() + "_orig")
                    : null;

            rollback.add((ph2) -> {
                reset();
            }, "reset project");

            if (!getFileAccess().checkWriteAccess(tf.getLocalProjectFolder())) {
                rollback.rollback(ph);
                addError("error.local-folder-writeprotected");
                return;
            }
            // A local lock must belong to this same project folder; otherwise opening is refused.
            if (origLocalFolder != null && !origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                rollback.rollback(ph);
                addError("error.local-and-remote-different");
                return;
            }

            // if database version too high, don't open project (update not possible)
            int dbversion = Util.parseInt(tf.getProperties().getProperty("project.dbversion", "0"), 0);
            if (dbversion > ThemisProjectUpdater.getLastDatabaseVersion()) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
                        
            // A local database file takes precedence. In that case none of the remote-folder, lock
            // or backup checks below are run.
            if (tf.getLocalDatabaseFile().isFile()) {
                // Use local database file
                useLocalDatabase = true;
                if (!tf.hasLocalLock()) {
                    tf.createLocalLock();
                }
            } else {
                // Check network drive
                if (!tf.getProjectFolder().isDirectory()) {
                    rollback.rollback(ph);
                    addError("error.remote-folder-missing");
                    return;
                }
                if (!getFileAccess().checkWriteAccess(tf.getProjectFolder())) {
                    rollback.rollback(ph);
                    addError("error.remote-folder-writeprotected");
                    return;
                }
                if (tf.getDatabaseFile().isFile()) {
                    if (tf.hasProjectDatabaseLock()) {
                        rollback.rollback(ph);
                        addError("error.database-locked");
                        return;
                    } 
                } else {
                    if (tf.hasProjectLock()) {
                        if (!tf.getProjectLock().isUsedOnSameComputer()) {
                            rollback.rollback(ph);
                            addError("error.project-used-on-different-computer");
                            return;
                        } else if (!tf.getProjectLock().isUsedBySameUser() && getFileAccess().isUsingUserHome()) {
                            rollback.rollback(ph);
                            addError("error.project-used-by-different-user");
                            return;
                        }
                    }

                    // An "_orig" file with no project database beside it is put back under the
                    // project database name. Only when there is none is the latest backup copied
                    // in.
                    if (dbfile_renamed != null && dbfile_renamed.isFile()) {
                        getFileAccess().rename(dbfile_renamed, dbfile_project);
                    } else {
                        File fileDbBackup = tf.getLatestDatabaseBackup();
                        if (fileDbBackup == null || !fileDbBackup.isFile()) {
                            rollback.rollback(ph);
                            addError("error.no-database-and-no-backup");
                            return;
                        }
                        try {
                            Util.copy(fileDbBackup, tf.getDatabaseFile());
                        } catch (IOException ex) {
                            rollback.rollback(ph);
                            addError("error.cannot-copy-backup-database");
                            return;
                        }
                    }
                }
            }
            // If an "_orig" copy is still present, it is moved aside under its own name plus the
            // current millisecond time. The loop sleeps 100 ms and takes a new time until no file
            // has that name, so no earlier copy is overwritten.
            if (dbfile_renamed != null && dbfile_renamed.isFile()) {
                // move an existing renamed copy aside, using a unique timestamp suffix
                long now = (new Date()).getTime();
                String renamebase = dbfile_renamed.getName();
                File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + Long.toString(now)); 
                while (dbfile_renamed_bak.isFile()) {
                    Util.sleep(100);
                    now = (new Date()).getTime();
                    dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + Long.toString(now)); 
                }
                boolean renameSuccess = getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
                if (!renameSuccess) {
                    rollback.rollback(ph);
                    addError("error.cannot-rename-existing-database-copy");
                    return;
                }
            }
            
            tracker.checkpoint("preparations and checks finished");
            dbfile = tf.getLocalDatabaseFile();
            if (!useLocalDatabase) {
                // Renaming the shared database to "_orig" comes before the local copy, and the
                // rollback renames it back. A later open that finds only the "_orig" file restores
                // it in the branch above.
                boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
                if (!renameSuccess) {
                    rollback.rollback(ph);
                    addError("error.cannot-rename-database");
                    return;
                }
                rollback.add((ph2) -> {
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                }, "renaming database file");
                // The result of the copy is not checked here; the isFile() test below catches a
                // missing local database.
                getFileAccess().copy(dbfile_renamed, dbfile);
                rollback.add((ph2) -> {
                    getFileAccess().delete(tf.getLocalProjectFolder());
                }, "deleting local folder");
                tracker.checkpoint("copy database to local folder finished");
            }
            if (!dbfile.isFile()) {
                rollback.rollback(ph);
                addError("error.local-database-not-available");
                return;
            }

            File dbFileBackup;
            if (!useLocalDatabase) {
                if (!useLocalDatabase && !dbfile_renamed.isFile()) {
                    rollback.rollback(ph);
                    addError("error.renamed-database-not-available");
                    return;
                }
                Date dbFileLastModified = new Date(dbfile_renamed.lastModified());
                String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
                // The backup name starts with the database's last-modified time in DATETIME_FILE
                // format, followed by "_themis.h2.bak". The fallback below takes everything before
                // the last underscore and parses it as a date, so the time part must come first.
                dbFileBackup = new File(tf.getDatabaseBackupFolder(), dbFileLastModifiedString + "_themis.h2.bak");
                Util.move(dbfile_renamed, dbFileBackup);
                rollback.add((ph2) -> {
                    Util.move(dbFileBackup, dbfile_renamed);
                }, "restoring database");
                tracker.checkpoint("database moved to backup");

                // Locks are created only when working from a fresh local copy, and the rollback
                // removes the local folder state again.
                tf.createLocalLock();
                tf.createProjectLock();
                rollback.add((ph2) -> {
                    tf.deleteLocal();
                }, "removing lock");
            } else {
                dbFileBackup = null;
            }

            projectFolder = folder;
            projectThemisFolder = tf;
            usingNewOpenMethod = true;
            
            // load properties of database and project
            themisProperties = createProperties();
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            // Points H2 at the "themis" database in the local database folder. Backslashes are
            // turned into forward slashes for the JDBC URL. MV_STORE=FALSE makes H2 use the
            // PageStore format instead of MVStore.
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");

            // init database
            ArrayList<File> backupFiles = tf.getDatabaseBackupFileList();
            boolean dbOk = openProjectDatabase(dbfile, null, false, ph);

            if (!dbOk) {
                // fall back to the newest readable backup database
                for (int ii = backupFiles.size() - 1; ii >= 0; ii--) {
                    File f = backupFiles.get(ii);
                    // Skips the backup just made from the database that failed to open, because it
                    // holds the same content. Zip backups are not copied, so dbOk stays false and
                    // the loop moves on to the next entry.
                    if (!f.equals(dbFileBackup)) {
                        if(f.getName().toLowerCase().endsWith(".zip")==false){
                            getFileAccess().copy(f, dbfile);
                            dbOk = openProjectDatabase(dbfile, null, false, ph);                        
                        }
                        if (dbOk) {
                            String dtStr = f.getName().substring(0, f.getName().lastIndexOf("_"));
                            Date dtFile = Util.parseDate(dtStr, Util.DATETIME_FILE, app.getTimeZone());
                            app.getDialog().showWarningDialog("Die ursprüngliche Datenbank kann nicht gelesen werden, es wird eine Sicherungs-Datenbank vom " + Util.formatDate(dtFile, Util.DATETIME_READ, app.getTimeZone()) + " verwendet.");
                            break;
                        }
                    }
                }
            }

            if (!dbOk) {
                rollback.rollback(ph);
                addError("error.cannot-initialise-database");
                return;
            }

            // Registered only after a database has opened, so failures from here on also close it
            // without export.
            rollback.add((ph2) -> {
                close(new ThemisProject.Closing().withoutExport(), ph2);
            }, "close project database");

            tracker.checkpoint("database initialised and opened");

            // check project version
            int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
            // An insufficient license only shows a dialog and writes an action log entry; the open
            // continues.
            if (getLicenseLevel() > appLicenseLevel) {
                app.getDialog().showErrorDialog("license.insufficient-for-project");
                createActionLog("project_open", 0, "failed, insufficient license");
            }
            int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();

            // A stored application version of 53 is written back to the database as 52 before the
            // version check.
            if (dbVersionApp == 53) {
                dbVersionApp = 52;
                getDatastorage().setDatabaseApplicationVersion("themis", dbVersionApp);
            }

            int dbVersionOnt = getDatastorage().getDatabaseVersion();

            // The ontology database version may not exceed 21.
            if (dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion() || dbVersionOnt > 21) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
            tracker.checkpoint("license and version checked");

            setProjectProperty("project.version", Integer.toString(ThemisProject.getSoftwareVersion()));

            app.getSettings().initialiseAttributes(app);
            app.getSettings().applyProjectSettings();

            ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);

            ThemisUtil.setProjectIcon(folder);
            app.getGUImanager().setTitle();

            isOpening = false;
            
            // project folder is accessible again
            notAccessableFiles.remove(tf.getProjectFolder().getAbsolutePath());
            
            app.updateRecentProjectList();
            app.getSettings().saveToFile();
            app.getSettings().getFolderOpenProject().setValue(folder.getParentFile()); 
            tf.logStatus();
            
            if(directAccessFile!=null){
                setThemisFileDirectAccess(directAccessFile);
            }
                    
            tracker.checkpoint("project initialised, attributes loaded");

            ph.progress(getResourceText("ThemisProject.open.done"));

            // The server check and the reminders run only when not quiet. An IOException from the
            // server is ignored so the open still completes.
            if (!quiet) {
                try {
                    ph.progress("Prüfe Server Verbindung");
                    ThemisCloudServer server = getThemisServer();
                    if (server != null && server.isServerAvailable()) {
                        ph.progress("Prüfe Server auf abgeschlossene Aufträge");
                        ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());
                        Collections.sort(doneJobs);
                        if (!doneJobs.isEmpty()) {
                            ArrayList<String> doneJobTitles = new ArrayList<>();
                            for (ThemisJob j : doneJobs) {
                                doneJobTitles.add(j.toString());
                            }
                            if (app.getDialog().showConfirmDialog("server.autoimport.text", "server.autoimport.title", new String[]{"\n- " + String.join("\n- ", doneJobTitles)})) {
                                ph.progress("Lade abgeschlossene Aufträge vom Server");
                                importDoneJobs(server, doneJobs, ph);
                            }
                        }
                    }
                } catch (IOException e) {
                }

                getLogger().info("triggering opened project ...");
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));

                if (app.getSettings().getNotificationDueTasks())
                {
                    if (ph != null) {
                        ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
                    }
                    getLogger().info("checking dates for reminders ...");
                    ThemisFilter tempFilter = new ThemisFilter(app);
                    tempFilter.setTriggerEnabled(false);

                    String[] appointmentInfo = app.getAppointmentInfo();
                    // appointmentInfo[1] and [0] go through Integer.parseInt. A non-numeric value
                    // throws, and the outer catch then rolls back the whole open.
                    Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));
                    tempFilter.setDuedate(appointment, this);
                    tempFilter.setStatus(3, this);
                    List<DataRecord> recs = tempFilter.getFilteredObservations();
                    getLogger().info("found " + recs.size() + " records for reminder ...");
                    if (!recs.isEmpty()) {
                        int response = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"), ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"), OPTIONS_YES_NO_DONTSHOW);
                        // Option 0 replaces the main filter. Triggers are off while the due-date
                        // and status are set, so the filter only fires once it is re-enabled.
                        switch (response) {
                            case 0:
                                app.getFilter().setTriggerEnabled(false);
                                app.getFilter().setDuedateFilter();
                                app.getFilter().setStatus(3, this);
                                app.getFilter().setTriggerEnabled(true);
                                break;
                            default:
                                break;
                        }
                        //DIALOG: Dont show
                        if (response == 2) {
                            app.getSettings().setNotificationDueTasks(false);
                        }
                    }
                }
            }

            app.getActionProvider().setActive(true);
            tracker.checkpoint("project opened, user interface updated");
            tracker.stop();
        } catch (Exception ex) {
            rollback.rollback(ph);
        }
    }
}
