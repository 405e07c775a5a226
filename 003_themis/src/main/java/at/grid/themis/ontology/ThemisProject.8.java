package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.fx.dialogs.InvalidJreFxPanel;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsProject;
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
import javax.swing.JOptionPane;

/**
 * Holds the state of the one open project. It is opened either from a local copy of a file
 * database (openProject) or from a database server (openProjectDatabaseServer).
 */
public final class ThemisProject extends CmsApplication {

    /**
     * own ThemisApplication instance
     */
    ThemisApplication app = ThemisApplication.getInstance();
    private File projectFolder;
    private ThemisFolder projectThemisFolder;
    private Properties themisProperties;
    private String projectError = null;
    private boolean isOpening = false;
    private boolean usingNewOpenMethod = false;

    /**
     * Options for the due-task reminder dialog. The switch in the open methods matches the answer
     * against the JOptionPane constants: YES_OPTION applies the due-date filter and CANCEL_OPTION
     * turns reminders off. The order of the entries has to match those constants.
     */
    public static Object[] OPTIONS_YES_NO_DONTSHOW;

    /**
     * the current server connection
     */
    ThemisCloudServer server = null;

    /**
     * opens the project in the specified folder: moves the database to the
     * local folder, opens it and initialises the project
     *
     * @param tf The project folder
     * @param quiet no title, recent list and user interaction updates
     * @param ph progress handler, may be null
     */
    public void openProject(ThemisFolder tf, boolean quiet, ProgressHandler ph) {
        // Earlier errors are cleared first, so the error list afterwards describes only this call.
        // An already open project is left untouched.
        clearError();
        if (isOpen()) {
            addError("error.project-already-open");
            return;
        }
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        // Collects undo steps as the open proceeds. Every early exit below calls rollback before
        // adding its error key.
        RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        try {
            if (ph == null) ph = new DefaultProgressHandler();
            // In quiet mode actions stay inactive until 444 switches them back on.
            if (quiet) app.getActionProvider().setActive(false);
            ThemisApplication.getLogger().info("----------------------------------------------------");
            ThemisApplication.getLogger().info("Opening project '" + tf.getFolderName() + "' (" + tf.getProjectTitle() + ")");
            ThemisApplication.getLogger().info("----------------------------------------------------");
            isOpening = true;
            ThemisProjectUpdater.getInstance().reset();
            tf.reload();
            File folder = tf.getProjectFolder();
            // Read before reset() and applied again at 356 once the project is open.
            File directAccessFile = getThemisFileDirectAccess();
            reset();
            boolean useLocalDatabase = false;
            // check if there is a local database from before
            File origLocalFolder = null;
            if (tf.hasLocalLock()) origLocalFolder = tf.getLocalLock().getProjectFolder();
            File dbfile_project = getDatabaseFile(folder);
            tf.getProjectDatabaseFile();
            // The database path with "_orig" appended, for example "/p/db" becomes "/p/db_orig".
            // It marks a database that has been taken from the project folder. This is null when
            // getDatabaseFile returns null.
            File dbfile_renamed = ((dbfile_project != null) ? new File(dbfile_project.getAbsolutePath() + "_orig") : null);
            //------------------------------------------------------------------
            rollback.add(
                    rb_ph -> reset(),
                    "reset project");
            // test if current folder is connectable
            if (!getFileAccess().checkWriteAccess(tf.getLocalProjectFolder())) {
                rollback.rollback(ph);
                addError("error.local-folder-writeprotected");
                return;
            }
            // test if local and remote project folder are different
            if (origLocalFolder != null) {
                // A local lock that points to a different project folder stops the open before any
                // file is moved.
                if (!origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                    rollback.rollback(ph);
                    addError("error.local-and-remote-different");
                    return;
                }
            }
            // test if the version of the database is accepted
            int dbversion = Util.parseInt(tf.getProperties().getProperty("project.dbversion", "0"), 0);
            if (dbversion > ThemisProjectUpdater.getLastDatabaseVersion()) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
            // A database already in the local folder is the newest one. A project database still
            // in the remote folder is moved into the backup folder under its modification time, so
            // only the local copy remains current.
            if (tf.getLocalDatabaseFile().isFile()) {
                // logged and newest database is in local folder
                useLocalDatabase = true;

                // create locks if necessary
                if (!tf.hasLocalLock()) tf.createLocalLock();
                // handle intermediate opening with different computer or
                // remote database exists (old situation, should be fixed here)
                if (tf.getProjectDatabaseFile().isFile()) {
                    Date dbFileLastModified = new Date(tf.getProjectDatabaseFile().lastModified());
                    String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
                    Util.move(tf.getProjectDatabaseFile(), new File(tf.getDatabaseBackupFolder(), dbFileLastModifiedString + "_themis.h2.bak"));
                }
                if (!tf.hasProjectLock()) tf.createProjectLock();
            } // logged and newest database en not in local proejkt folder,
            // but in currnet folder
            else {
                // test if current folder is connectable
                if (!tf.getProjectFolder().isDirectory()) {

                    rollback.rollback(ph);
                    addError("error.remote-folder-missing");
                    return;
                }
                // test if current folder is connectable
                if (!getFileAccess().checkWriteAccess(tf.getProjectFolder())) {
                    rollback.rollback(ph);
                    addError("error.remote-folder-writeprotected");
                    return;
                }
                // database is in current folder, copy it to local
                if (tf.getProjectDatabaseFile().isFile()) {
                    // A remote database that is present but locked by another open refuses the
                    // open.
                    if (tf.hasProjectDatabaseLock()) {

                        rollback.rollback(ph);
                        addError("error.database-locked");
                        return;
                    }
                } // database is in current folder
                else {// check to other PC or different user account
                    // A project lock from another computer always refuses the open. A lock from
                    // another user refuses it only when file access uses the user home.
                    if (tf.hasProjectLock()) {
                        if (!tf.getProjectLock().isUsedOnSameComputer()) {
                            rollback.rollback(ph);
                            addError("error.project-used-on-different-computer");
                            return;
                        }
                        if (!tf.getProjectLock().isUsedBySameUser()) {
                            if (getFileAccess().isUsingUserHome()) {
                                rollback.rollback(ph);
                                addError("error.project-used-by-different-user");
                                return;
                            }
                        }
                    }
                    // check if there is still a renamed file
                    if ((dbfile_renamed != null) && (dbfile_renamed.isFile())) {
                        getFileAccess().rename(dbfile_renamed, dbfile_project);
                    } else { // there is neither dbs_orig nor db
                        File fileDbBackup = tf.getLatestDatabaseBackup();
                        if ((fileDbBackup == null) || (!fileDbBackup.isFile())) {
                            rollback.rollback(ph);
                            addError("error.no-database-and-no-backup");
                            return;
                        } else {
                            try {
                                // use backup copy
                                Util.copy(fileDbBackup, tf.getProjectDatabaseFile());
                            } catch (IOException ex) {
                                rollback.rollback(ph);
                                addError("error.cannot-copy-backup-database");
                                return;
                            }
                        }
                    }
                }
            }

            // rename existing dbs_orig to dbs_orig_<timestamp>
            if ((dbfile_renamed != null) && (dbfile_renamed.isFile())) {
                long now = new Date().getTime();
                String renamebase = dbfile_renamed.getName();
                File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + Long.toString(now));
                while (dbfile_renamed_bak.isFile()) {
                    Util.sleep(100L); // wait 1/10 seconds
                    now = new Date().getTime();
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
            // move remote or already available database copy to local folder
            File dbfile = tf.getLocalDatabaseFile();
            // The remote database is renamed first, so no one else finds it under its normal name
            // while it is being copied. The reverse rename is registered before the copy, and
            // removing the local folder is registered after it.
            if (!useLocalDatabase) {// there must be a dbs file somewhere now, rename it
                boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
                if (!renameSuccess) {
                    rollback.rollback(ph);
                    addError("error.cannot-rename-database");
                    return;
                }
                rollback.add(
                        rb_ph -> getFileAccess().rename(dbfile_renamed, dbfile_project),
                        "renaming database file");
                getFileAccess().copy(dbfile_renamed, dbfile);
                rollback.add(
                        rb_ph -> getFileAccess().delete(tf.getLocalProjectFolder()),
                        "deleting local folder");
                tracker.checkpoint("copy database to local folder finished");
            }
            // Both branches must end with a database file in the local folder.
            if (!dbfile.isFile()) {
                rollback.rollback(ph);
                addError("error.local-database-not-available");
                return;
            }

            // prepare a backup for the database file
            File dbFileBackup = null;
            // The renamed remote copy is moved into the backup folder, named by its modification
            // time. While the project is open, the project folder holds only the backup and the
            // locks. Rollback moves the file back to its "_orig" name.
            if (!useLocalDatabase) {
                if (!dbfile_renamed.isFile()) {
                    rollback.rollback(ph);
                    addError("error.renamed-database-not-available");
                    return;
                }
                Date dbFileLastModified = new Date(dbfile_renamed.lastModified());
                String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
                dbFileBackup = new File(tf.getDatabaseBackupFolder(), dbFileLastModifiedString + "_themis.h2.bak");
                Util.move(dbfile_renamed, dbFileBackup);
                final File fDbFileBackup = dbFileBackup;
                rollback.add(
                        (rb_ph) -> Util.move(fDbFileBackup, dbfile_renamed),
                        "restoring database");
                tracker.checkpoint("database moved to backup");
                // create locks in current folder
                tf.createLocalLock();
                tf.createProjectLock();
                rollback.add(
                        (rb_ph) -> tf.deleteLocal(),
                        "removing lock");
            }
            projectFolder = folder;
            projectThemisFolder = tf;
            usingNewOpenMethod = true;
            themisProperties = createProperties();
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            // Backslashes become forward slashes for the JDBC URL; the regex "\\\\" matches a
            // single backslash. For example, a local database folder C:\p\l gives
            // "jdbc:h2:C:/p/l/themis;MV_STORE=FALSE;MVCC=FALSE". MV_STORE=FALSE keeps H2 on its
            // page-store format.
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");

            boolean dbOk = openProjectDatabase(dbfile, null, false, ph);
            if (!dbOk) {
                ThemisApplication.getLogger().severe("Error while initialising database: " + projectError);
                closeDatabase();
                // go through backup database files
                if (dbFileBackup != null) {
                    // The backup made from this open is moved into the hidden error folder, so it
                    // is not tried again below and stays available for inspection.
                    tf.getDatabaseErrorFolder().mkdirs();
                    getFileAccess().setHidden(tf.getDatabaseErrorFolder(), true);
                    Util.move(dbFileBackup, new File(tf.getDatabaseErrorFolder(), dbFileBackup.getName()));
                }
                ArrayList<File> backupFiles = tf.getDatabaseBackupFileList();
                // Walks the backup list from its last entry back to the first. Zip entries are
                // skipped without being opened, and dbOk stays false for them, so the loop goes
                // on. Every attempt first deletes the local database and then copies the backup
                // over it.
                for (int ii = backupFiles.size() - 1; ii >= 0; --ii) {
                    File f = backupFiles.get(ii);
                    if (!f.equals(dbFileBackup)) {
                        if (!f.getName().toLowerCase().endsWith(".zip")) {
                            getFileAccess().delete(dbfile);
                            getFileAccess().copy(f, dbfile);
                            dbOk = openProjectDatabase(dbfile, null, false, ph);
                        }
                        if (dbOk) {
                            // Drops the error from the failed first attempt, so a successful
                            // fallback does not report it.
                            clearError();
                            // Backup names end in "_themis.h2.bak", and that suffix has no
                            // underscore, so cutting at the last "_" leaves the timestamp prefix.
                            // For example, "X_themis.h2.bak" gives "X", which is parsed with the
                            // same DATETIME_FILE pattern it was written with at 236.
                            String dtStr = f.getName().substring(0, f.getName().lastIndexOf("_"));
                            Date dtFile = Util.parseDate(dtStr, Util.DATETIME_FILE, app.getTimeZone());

                            app.getDialog().showWarningDialog(
                                    "Die ursprüngliche Datenbank kann nicht gelesen werden, es wird eine Sicherungs-Datenbank vom "
                                    + Util.formatDate(dtFile, Util.DATETIME_READ, app.getTimeZone()) + " verwendet.");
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
            // From this point on, rollback closes the opened project without export.
            rollback.add(
                    rb_ph -> closeProject(new Closing().withoutExport(), rb_ph),
                    "close project database");
            tracker.checkpoint("database initialised and opened");
            // guid check: do we maybe have duplicated projects?
            CmsProject p = getProjectElement();
            String tfUUID = tf.getUUID();
            // When the UUIDs differ, the value from the project folder's properties wins and is
            // written into the database. The server job lookup at 373 then uses the corrected
            // UUID.
            if ((p != null) && (tfUUID != null) && !tfUUID.equals(p.getUUIDasString())) {
                // problems with uuid
                // project has a different uuid?
                // fix it, because we can assume the project.properties is correct!
                getProjectElement().setUUID(tfUUID);
                getLogger().severe("ATTENTION - project uuid has changed!");
            }
            boolean hasFullLicense = true;

            // An insufficient license only shows an error and writes an action log entry. The
            // project still opens, and hasFullLicense only suppresses the server job import at
            // 362.
            int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
            int prjLicenseLevel = getLicenseLevel();

            if (prjLicenseLevel > appLicenseLevel) {
                hasFullLicense = false;
                app.getDialog().showErrorDialog("license.insufficient-for-project");
                createActionLog("project_open", 0, "failed, insufficient license");
            }

            // check application and ontology database version
            int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();
            // A stored application version of 53 is treated as 52 and written back as 52 before
            // the comparison below.
            if (dbVersionApp == 53) {
                dbVersionApp = 52;
                getDatastorage().setDatabaseApplicationVersion("themis", 52);
            }
            int dbVersionOnt = getDatastorage().getDatabaseVersion();
            // This rejects databases newer than the updater supports, or with an ontology version
            // above 21. It runs after the database has been opened, so rollback closes it again.
            if ((dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion()) || (dbVersionOnt > 21)) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
            tracker.checkpoint("license and version checked");
            setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));
            app.getSettings().initialiseAttributes(app);
            app.getSettings().applyProjectSettings();
            // updates as necessary
            ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);
            // update statistics if possible
            Properties stats = getProjectStatistics();
            int statVersion = Util.parseInt(stats.getProperty("version", "0"), 0);
            // Statistics are rebuilt when the stored version is below 3 or missing.
            if (statVersion < 3) {
                createStatistics();
            }
            ThemisUtil.setProjectIcon(folder);
            if (!quiet) {
                app.getGUImanager().setTitle();
            }
            isOpening = false;
            // The list is keyed by absolute path, so the removal must use the same form.
            notAccessableFiles.remove(tf.getProjectFolder().getAbsolutePath());
            if (!quiet) {
                app.updateRecentProjectList();
            }
            app.getSettings().saveToFile();
            app.getSettings().getFolderOpenProject().setValue(folder.getParentFile());
            tf.logStatus();
            if (directAccessFile != null) setThemisFileDirectAccess(directAccessFile);
            tracker.checkpoint("project initialised, attributes loaded");
            if (ph != null) ph.progress(getResourceText("ThemisProject.open.done"));

            // Server import, the PROJECT_OPENED event and the due-task reminder run only when not
            // quiet.
            if (!quiet) {

                if (hasFullLicense) {
                    // check if jobs from server need to be imported
                    try {
                        ph.progress("Prüfe Server Verbindung");
                        ThemisCloudServer server = getThemisServer();
                        if (server != null) {

                            String servercode = server.getServerCode();
                            // For a server code that is not enabled, the InvalidJreFxPanel is
                            // shown instead of contacting the server.
                            if( ThemisApplication.isServerEnabled(servercode) ){
                                if (server.isServerAvailable()) {
                                    ph.progress("Prüfe Server auf abgeschlossene Aufträge");
                                    ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());
                                    Collections.sort(doneJobs);
                                    if (!doneJobs.isEmpty()) {
                                        ArrayList<String> doneJobTitles = new ArrayList<>();
                                        for (ThemisJob j : doneJobs) doneJobTitles.add(j.toString());
                                        if (app.getDialog().showConfirmDialog(
                                                "server.autoimport.text",
                                                "server.autoimport.title",
                                                new String[]{"\n- " + String.join("\n- ", doneJobTitles)}
                                        )) {
                                            ph.progress("Lade abgeschlossene Aufträge vom Server");
                                            importDoneJobs(server, doneJobs, ph);
                                        }
                                    }
                                }
                            } else {
                                app.showFxPanel(new InvalidJreFxPanel());
                            }

                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // trigger event for project open after end of progress bar
                getLogger().info("triggering opened project ...");
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));

                // remind of due tasks
                if (app.getSettings().getNotificationDueTasks()) {
                    if (ph != null) ph.progress(getResourceText(
                            "ThemisProject.open.checkNotification", app.getLocale()), 10);

                    getLogger().info("checking dates for reminders ...");
                    ThemisFilter tempFilter = new ThemisFilter(app, false);
                    tempFilter.setTriggerEnabled(false);
                    // appointmentInfo[1] is passed before appointmentInfo[0]. Both must be integer
                    // strings, because a parse failure reaches the outer catch and undoes the
                    // whole open.
                    String[] appointmentInfo = app.getAppointmentInfo();
                    Date appointment = ThemisApplication.applyPeriodToDate(
                            new Date(),
                            Integer.parseInt(appointmentInfo[1]),
                            Integer.parseInt(appointmentInfo[0]));
                    tempFilter.setDuedate(appointment, this);
                    tempFilter.setStatus(3, this);
                    List<DataRecord> recs = tempFilter.getFilteredObservations();
                    getLogger().info("found " + recs.size() + " records for reminder ...");
                    if (!recs.isEmpty()) {
                        int response = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle(
                                "at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                                ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis"
                                ).getString("ThemisProject.duedatenotif.text"), OPTIONS_YES_NO_DONTSHOW);
                        switch (response) {
                            case JOptionPane.YES_OPTION:
                                // Triggers stay off while due date and status are set and are
                                // switched back on afterwards. Status 3 is the same status used by
                                // the reminder filter at 416.
                                app.getFilter().setTriggerEnabled(false);
                                app.getFilter().setDuedateFilter();
                                app.getFilter().setStatus(3, this);
                                app.getFilter().setTriggerEnabled(true);
                                break;
                            case JOptionPane.CANCEL_OPTION:
                                app.getSettings().setNotificationDueTasks(false);
                                break;
                            case JOptionPane.NO_OPTION:
                            case JOptionPane.CLOSED_OPTION:;
                            default:
                                break;
                        }
                    }

                }
            }

            // Reactivates actions that quiet mode switched off at 65.
            app.getActionProvider().setActive(true);
            ThemisApplication.getLogger().info("Opening project '" + tf.getFolderName() + "' SUCCESS");
            tracker.checkpoint("project opened, user interface updated");
            tracker.stop();
        } catch (Exception ex) {
            rollback.rollback(ph);
        }
    }

    /**
     * opens a project whose database is on a database server
     *
     * @param tf The project folder
     * @param quiet no user interaction after opening
     * @param ph progress handler, may be null
     */
    public void openProjectDatabaseServer(ThemisFolder tf, boolean quiet, ProgressHandler ph) {
        // Opens the project on a database server. No database file is moved and no locks are
        // created, so the rollback list stays empty.
        clearError();
        if (isOpen()) {
            addError("error.project-already-open");
            return;
        }
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        if (ph == null) ph = new DefaultProgressHandler();
        if (quiet) app.getActionProvider().setActive(false);
        try {
            isOpening = true;
            ThemisProjectUpdater.getInstance().reset();
            tf.reload();
            File folder = tf.getProjectFolder();
            reset();
            Properties serverConfig = tf.getServerConfig();
            // A missing or empty server configuration returns without an error key.
            if ((serverConfig == null) || (serverConfig.isEmpty())) return;
            projectFolder = folder;
            projectThemisFolder = tf;
            usingNewOpenMethod = true;
            themisProperties = createProperties();
            // Uploads go to the project data folder, not a local copy.
            themisProperties.setProperty("cms.upload.1.location", tf.getProjectDataFolder().getAbsolutePath());
            themisProperties.setProperty("db.uri", tf.getServerDatabaseUri());
            // On failure only a warning is shown. The fields set above keep their values and
            // actions stay inactive in quiet mode.
            boolean dbOk = openProjectDatabase(folder, null, false, ph);
            if (!dbOk) {
                app.getDialog().showWarningDialog("Die Datenbank kann nicht geöffnet werden.");
            } else {
                tracker.checkpoint("database initialised and opened");
                int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
                int prjLicenseLevel = getLicenseLevel();
                // As in openProject, an insufficient license does not stop the open.
                if (prjLicenseLevel > appLicenseLevel) {
                    app.getDialog().showErrorDialog("license.insufficient-for-project");
                    createActionLog("project_open", 0, "failed, insufficient license");
                }
                // check application and ontology database version
                int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();
                if (dbVersionApp == 53) {
                    dbVersionApp = 52;
                    getDatastorage().setDatabaseApplicationVersion("themis", 52);
                }
                int dbVersionOnt = getDatastorage().getDatabaseVersion();
                if ((dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion()) || (dbVersionOnt > 21)) {

                    rollback.rollback(ph);
                    addError("error.project-database-version-mismatch");
                    return;
                }
                tracker.checkpoint("license and version checked");
                setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));
                app.getSettings().initialiseAttributes(app);
                app.getSettings().applyProjectSettings();
                // updates as necessary
                ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);
                ThemisUtil.setProjectIcon(folder);
                // Unlike openProject, the title and the recent list are updated even in quiet
                // mode.
                app.getGUImanager().setTitle();
                isOpening = false;
                notAccessableFiles.remove(tf.getProjectFolder().getAbsolutePath());
                app.updateRecentProjectList();
                app.getSettings().saveToFile();
                app.getSettings().getFolderOpenProject().setValue(folder.getParentFile());
                tf.logStatus();
                tracker.checkpoint("project initialised, attributes loaded");
                if (ph != null) ph.progress(getResourceText("ThemisProject.open.done"));
                if (!quiet) {
                    // check if jobs from server need to be imported
                    try {
                        ph.progress("Prüfe Server Verbindung");
                        ThemisCloudServer server = getThemisServer();
                        if (server != null) {
                            if (server.isServerAvailable()) {
                                ph.progress("Prüfe Server auf abgeschlossene Aufträge");
                                ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());
                                Collections.sort(doneJobs);
                                if (!doneJobs.isEmpty()) {
                                    ArrayList<String> doneJobTitles = new ArrayList<>();
                                    for (ThemisJob j : doneJobs) doneJobTitles.add(j.toString());
                                    if (app.getDialog().showConfirmDialog(
                                            "server.autoimport.text",
                                            "server.autoimport.title",
                                            new String[]{"\n- " + String.join("\n- ", doneJobTitles)}
                                    )) {
                                        ph.progress("Lade abgeschlossene Aufträge vom Server");
                                        importDoneJobs(server, doneJobs, ph);
                                    }
                                }
                            }
                        }
                    } catch (IOException ex) {
                    }
                    getLogger().info("triggering opened project ...");
                    app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));
                    // remind of due tasks
                    if (app.getSettings().getNotificationDueTasks()) {
                        if (ph != null)
                            ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
                        getLogger().info("checking dates for reminders ...");
                        ThemisFilter tempFilter = new ThemisFilter(app, false);
                        tempFilter.setTriggerEnabled(false);
                        String[] appointmentInfo = app.getAppointmentInfo();
                        Date appointment = ThemisApplication.applyPeriodToDate(
                                new Date(),
                                Integer.parseInt(appointmentInfo[1]),
                                Integer.parseInt(appointmentInfo[0]));
                        tempFilter.setDuedate(appointment, this);
                        tempFilter.setStatus(3, this);
                        List<DataRecord> recs = tempFilter.getFilteredObservations();
                        getLogger().info("found " + recs.size() + " records for reminder ...");
                        if (!recs.isEmpty()) {
                            int response = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle(
                                    "at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                                    ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis"
                                    ).getString("ThemisProject.duedatenotif.text"), OPTIONS_YES_NO_DONTSHOW);
                            switch (response) {
                                case JOptionPane.YES_OPTION:
                                    app.getFilter().setTriggerEnabled(false);
                                    app.getFilter().setDuedateFilter();
                                    app.getFilter().setStatus(3, this);
                                    app.getFilter().setTriggerEnabled(true);
                                    break;
                                case JOptionPane.CANCEL_OPTION:
                                    app.getSettings().setNotificationDueTasks(false);
                                    break;
                                case JOptionPane.NO_OPTION:
                                case JOptionPane.CLOSED_OPTION:;
                                default:
                                    break;
                            }
                        }
                    }
                }
                app.getActionProvider().setActive(true);
                tracker.checkpoint("project opened, user interface updated");
                tracker.stop();
            }
        } catch (Exception ex) {
            rollback.rollback(ph);
        }
    }

    /**
     * Shared by all instances and keyed by absolute folder path.
     */
    private static ArrayList<String> notAccessableFiles = new ArrayList<>();

}
