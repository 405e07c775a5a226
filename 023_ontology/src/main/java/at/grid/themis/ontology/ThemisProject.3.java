package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import org.jdom.JDOMException;
import org.openide.util.Exceptions;

public final class ThemisProject extends CmsApplication {

    private boolean localProjectCopyRenamed = false;

    ThemisApplication app = ThemisApplication.getInstance();

    boolean useLocalDatabaseCopy = false;

    private Properties themisProperties;

    /** Project element */
    private CmsProject project = null;

    private String projectError = null;

    private boolean usingNewOpenMethod = false;

    /**
     * UUID to change when project is closed. null if no UUID change required
     */
    UUID newUUIDtoChangeOnCLose = null;

    private static HashMap<String, BufferedImage> icons35px = new HashMap<String, BufferedImage>();

    ThemisCloudServer server = null;

    /**
     * Make database, make project element
     *
     * @param dbfile
     * @param traceFile
     * @param ph
     * @param progress
     * @return
     */
    protected boolean initialiseProjectDatabase(File dbfile, File traceFile, ProgressHandler ph, int progress) {
        getKeytables().clear();
        boolean dbOk = false;
        boolean changePassword = false;
        if (dbfile.isFile()) {
            // 1. trial: using preset password and user
            try {
                // The progress argument is always overridden with 3 before each attempt.
                progress = 3;
                dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
            } catch (SQLException ex) {
                projectError = ex.getLocalizedMessage();
            }
            // Fallback order matters: configured password, then the older fixed password, then no
            // password. Each failed attempt leaves its message in projectError, so after three
            // failures it holds only the last one.
            if (!dbOk) {
                // 2. trial, old credentials
                themisProperties.setProperty("db.password", "<legacy-db-password>");
                changePassword = true;
                try {
                    progress = 3;
                    dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
                } catch (SQLException ex) {
                    projectError = ex.getLocalizedMessage();
                }
                if (!dbOk) {
                    // Removing the property changes themisProperties itself, so it stays without a
                    // password after this method returns.
                    themisProperties.remove("db.password");
                    changePassword = true;
                    // no password at all:
                    try {
                        progress = 3;
                        dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
                    } catch (SQLException ex) {
                        projectError = ex.getLocalizedMessage();
                    }
                }
            }
        } else {
            // If the file does not exist yet, only one attempt is made with the configured
            // properties, and changePassword stays false.
            try {
                progress = 3;
                dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
            } catch (SQLException ex) {
                projectError = ex.getLocalizedMessage();
            }
        }

        if (!dbOk) {
            return false;
        }
        getDatastorage().removeConfig("db.uri");
        // After a fallback succeeds, the user's password is reset to the current one so that the
        // next open succeeds on the first attempt.
        if (changePassword) {
            getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '<db-password>'", true);
        }

        if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.loadElement", app.getLocale()), 8);
        }


        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "project");
        s.setSort("e.idelement"); // use lowest id, if more than one
        List<DataRecord> recs = s.search().getResult();
        s.getSql();
        DataRecord rec = null;

        if (recs.size() == 1) {
            rec = recs.get(0);
        }
        // With several project records, the first one whose loaded element code is "project" is
        // used. The abort warning does not return, so if none matches, rec holds the last record
        // and that one is loaded below.
        if (recs.size() > 1) {
            // find correct record
            app.getDialog().showErrorDialog("warning.corrupt-project");
            CmsElement e = null;
            for (int ii = 0; ii < recs.size(); ii++) {
                rec = recs.get(ii);
                e = loadElement(rec.getLong("meta_id"), getUser());
                if (e != null && e.getElementcode().equals("project")) {
                    break;
                }
            }
            if (e == null || !e.getElementcode().equals("project")) {
                app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            }
        }

        // existing project?
        if (rec != null) {
            getLogger().info("loading project element ...");
            project = (CmsProject) loadElement(rec.getLong("meta_id"), getUser());
            if (project.getId() < 0) {
                app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            }
            // A projectid of 0 means none has been assigned yet. It is then set to the current
            // time in milliseconds since the epoch and saved at once.
            if (project.getLongAttribute("projectid").getLong() == 0) {
                project.getLongAttribute("projectid").setValue(new Date().getTime());
                project.save();
            }

            // no: create project
        } else {
            getLogger().info("creating project element ...");
            project = (CmsProject) createElement("project");
            project.getLongAttribute("projectid").setValue(new Date().getTime()); // unique number for identifying the
            // project later
            project.setAttributeValue("projecttitle", getProjectProperty("project.title", "(kein Titel)"));
            project.setAttributeValue("projectlocation", getProjectProperty("project.location", ""));
            project.setAttributeValue("customer", getProjectProperty("project.client", ""));
            project.setAttributeValue("projectnumber", getProjectProperty("project.number", ""));
            project.setAttributeValue("info", getProjectProperty("project.info", ""));
            project.save();
        }
        return true;
    }

    /**
     * Open the project database and load the project element. Returns false
     * if the database could not be opened or no project element was found.
     *
     * @param ph
     * @param dbfile
     * @param traceFile
     * @return
     */
    protected boolean openProjectDatabase(File dbfile, File traceFile, boolean create, ProgressHandler ph) {
        // A missing database file is never created here; the method only opens existing databases.
        if (dbfile == null || !dbfile.isFile()) {
            return false;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ph.progress(getResourceText("ThemisProject.open.openDatabase"));
        project = null;
        getKeytables().clear();

        boolean dbOk = false;
        try {
            dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, 0);
        } catch (Exception ex) {
            projectError = ex.getLocalizedMessage();
        }
        if (!dbOk) {
            return false;
        }
        getDatastorage().removeConfig("db.uri");

        // With create set, the new element is saved before the search, so the search finds it. If
        // the database already had a project element, it finds two and shows the corrupt-project
        // warning.
        if (create) {
            getLogger().info("creating project element ...");
            project = (CmsProject) createElement("project");
            project.getLongAttribute("projectid").setValue(new Date().getTime()); // unique number for identifying the
            // project later
            project.setAttributeValue("projecttitle", getProjectProperty("project.title", "(kein Titel)"));
            project.setAttributeValue("projectlocation", getProjectProperty("project.location", ""));
            project.setAttributeValue("customer", getProjectProperty("project.client", ""));
            project.setAttributeValue("projectnumber", getProjectProperty("project.number", ""));
            project.setAttributeValue("info", getProjectProperty("project.info", ""));
            project.save();
        }
        getLogger().info("loading project element ...");
        ph.progress(getResourceText("ThemisProject.open.loadElement"));
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "project");
        s.setSort("e.idelement"); // use lowest id, if more than one
        List<DataRecord> recs = s.search().getResult();
        switch (recs.size()) {
            case 0:
                // projectError holds a key here, not a localized message as in the other failure
                // paths.
                projectError = "noProjectElement";
                return false;
            case 1:
                project = (CmsProject) loadElement(recs.get(0).getLong("meta_id"), getUser());
                break;
            default:
                // find correct record
                app.getDialog().showErrorDialog("warning.corrupt-project");
                for (DataRecord rec : recs) {
                    CmsElement e = loadElement(rec.getLong("meta_id"), getUser());
                    if (e != null && e.getElementcode().equals("project")) {
                        project = (CmsProject) e;
                        break;
                    }
                }
        }

        // Reached when the element could not be loaded or none of several records carried the
        // "project" code.
        if (project == null) {
            app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            return false;
        }
        if (project.getLongAttribute("projectid").getLong() == 0) {
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.save();
        }
        return true;
    }

    /**
     * Never returns null: if the file cannot be read, the result is empty or partly filled, and
     * the stream is closed in every case.
     */
    protected Properties readProjectLockFile(File f) {
        Properties p = new Properties();
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            p.load(is);
        } catch (Exception e) {
            return p;
        } finally {
            Util.closeStream(is);
        }
        return p;
    }

    public boolean close(Closing closing, ProgressHandler ph) {
        // Closing when nothing is open counts as success; a cancel by the user returns false and
        // leaves the project open.
        if (!isOpen()) {
            getLogger().warning("trying to close project, but no project open");
            return true;
        }
        if (closing.dontClose) {
            getLogger().warning("closing cancelled by user");
            return false;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // Projects opened through the new method are closed by closeProject; everything below is
        // the older close path.
        if (usingNewOpenMethod) {
            return closeProject(closing, ph);
        }

        // The folder path and, below, the user name are taken before reset() so that the final
        // cleanup refers to the project being closed.
        File currentProjectFolder = new File(getProjectFolder().getAbsolutePath());
        boolean doDeleteTempProject = false;
        if (isThemisFileDirectAccess()) {

            if (closing.withSave) {
                ThemisFile tf = getProjectAsThemisFile();
                tf.setEvent(getSelectionManager().getCurrentEvent());
                try {
                    tf.saveToFile(getThemisFileDirectAccess(), true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    app.getDialog().showErrorDialog("Fehler beim Schreiben der *.themis Datei", ex);
                    // A failed save of the .themis file aborts the close, and the project remains
                    // open.
                    return false;
                }
            }
            doDeleteTempProject = true;
        }

        String result = app.getSettings().save(); // always save settings
        // A failed settings save is only reported when askUser is set; closing continues either
        // way.
        if (result != null && closing.askUser) {
            app.getDialog().showErrorDialog("warning.cannot-save-settings", app.getSettings().getSettingsFile().getParent(), result);
        }


        File tempFolder = getTempfileLocationBase();

        if (closing.withExport && app.getSettings().getAutoExportFullProject()) {
            getLogger().info("Auto-Export of jobs to THEMIS server");
            ph.progress("progress.close-project.connect-server");
            server = getThemisServer();
            if (server != null && server.isServerAvailable()) {
                ph.progress("progress.close-project.export-project");
                try {
                    server.uploadProject(this, ph);
                } catch (IOException | JDOMException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }

        getLogger().info("clearing cache and other settings");
        getCache().clear();

        String localUser = getUser().getUsername();

        app.getFilter().clearAll(false, this);
        ThemisFolder tf = new ThemisFolder(getProjectFolder());
        writeStatistics(getProjectStaticsFile());

        getLogger().info("resetting project");
        reset();

        // The action log entry is written before the database connection is closed.
        createActionLog("project_close", 0, "");

        try {
            getLogger().info("closing database connection");
            getDatastorage().close();
        } catch (Exception ex) {
            ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
        }

        getLogger().info("closing database trace file");
        getDatastorage().closeTraceFile();

        // catch unsaved projects from server and database copy
        if (useLocalDatabaseCopy) {
            ThemisLock projectLock = tf.getProjectLock();
            boolean keepLocal = false;
            boolean localCopyIsDifferentProject = false;
            File origLocalFolder = tf.hasLocalLock() ? tf.getLocalLock().getProjectFolder() : null;
            // A local lock pointing at another folder means the local copy belongs to a different
            // project. It is then kept and not deleted.
            if (origLocalFolder == null || !origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                keepLocal = true;
                localCopyIsDifferentProject = true;
            }
            // The local copy is written back only if the network folder exists or can be created,
            // the lock is still held, and it belongs to the local user. In any other case the
            // local copy is kept.
            if (!localCopyIsDifferentProject && projectLock != null) {
                String remoteUser = projectLock.getUserName();
                if (!tf.getProjectFolder().exists() && !getFileAccess().mkdirs(tf.getProjectFolder())) {
                    if (closing.askUser) {
                        app.getDialog().showErrorDialog("error.network.cannot-save-back");
                    }
                    keepLocal = true;
                } else if (!projectLock.isLocked()) {
                    if (closing.askUser) {
                        app.getDialog().showErrorDialog("error.network.already-edited-remain");
                    }
                    keepLocal = true;
                } else if (!localUser.equals(remoteUser)) {
                    if (closing.askUser) {
                        app.getDialog().showErrorDialog("error.network.currently-edited-remain", projectLock.getUserName());
                    }
                    keepLocal = true;
                } else {
                    getLogger().finer("Copying database back to project folder");
                    boolean success = restoreFromLocalToProject(tf);

                    if (!success) {
                        if (closing.askUser) {
                            app.getDialog().showErrorDialog("error.network.cannot-save-back");
                        }
                        keepLocal = true;
                    }
                }
            }

            // cleanup
            if (!keepLocal || localCopyIsDifferentProject) {
                if (!localCopyIsDifferentProject) {
                    tf.deleteLock();
                    tf.deleteLocal();
                }
            }

            if (localProjectCopyRenamed && !localCopyIsDifferentProject) {
                int choice = app.getDialog().showConfirmDialogWithOptions("dialog.network.local-copy-backup-action", "dialog.network.title", new Object[0],
                        new String[]{getResourceText("dialog.network.local-copy-backup-action.rename"), getResourceText("dialog.network.local-copy-backup-action.delete")});

                // Choice 0 renames the "_copy" backup back to the local project folder name, 1
                // deletes it, and any other result, such as closing the dialog, leaves it as it
                // is.
                switch (choice) {
                    case 0:
                        getFileAccess().rename(new File(tf.getLocalProjectFolder().getParentFile(), tf.getLocalProjectFolder().getName() + "_copy"), tf.getLocalProjectFolder());
                        break;
                    case 1:
                        getFileAccess().delete(new File(tf.getLocalProjectFolder().getParentFile(), tf.getLocalProjectFolder().getName() + "_copy"));
                        break;
                    default:
                        break;
                }
            }
            localProjectCopyRenamed = false;
        } else {
            tf.deleteLock();
        }

        // clean up if temp folder exists
        if (tempFolder != null && tempFolder.canWrite()) {
            getFileAccess().delete(tempFolder);
        }

        getSelectionManager().reset(closing.withTrigger, this);
        // icons35px is static and shared by all instances, so it is emptied on every close.
        icons35px.clear();

        // The temporary project folder used for direct .themis access is deleted last, after the
        // database is closed and the selection reset.
        if (doDeleteTempProject) {
            Util.delete(currentProjectFolder);
        }

        if (closing.withTrigger) {
            if (closing.waitForTrigger) {
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_CLOSED.from(this, "project closed").setWaitForExecution(), true);
            } else {
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_CLOSED.from(this, "project closed"), true);
            }
        }

        app.getGUImanager().setTitle();
        app.getActionProvider().setActive(true);
        return true;
    }

    /**
     * Close (the current) project and reset the data cache. If the project is a
     * Themis-File project, it is saved back. If an export is requested and the
     * server is available, the project is uploaded
     *
     * @param closing
     * @param ph
     * @return
     */
    public boolean closeProject(Closing closing, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();

        File currentProjectFolder = new File(getProjectFolder().getAbsolutePath());
        ThemisFolder folder = ThemisFolder.fromProject(this);

        File tempFolder = getTempfileLocationBase();
        // Only the call's side effects are used; the upload below checks the server field, not
        // this return value.
        getThemisServer();

        app.getSettings().save(); // always save settings
        tracker.checkpoint("ThemisProject.closeProject() - settings saved");


        // Direct .themis access returns early, so the UUID change, statistics and network
        // write-back below never run for it.
        if (isThemisFileDirectAccess()) {
            if (closing.withSave) {
                ThemisFile tf = new ThemisFile(ph).setAsFullProject();
                tf.setEvent(getSelectionManager().getCurrentEvent());
                try {
                    tf.saveToFile(getThemisFileDirectAccess(), true);
                    tracker.checkpoint("ThemisProject.closeProject() - themis file saved");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    app.getDialog().showErrorDialog("Fehler beim Schreiben der *.themis Datei", ex);
                    return false;
                }
            }
            closeDatabase();
            reset();

            // A failed delete of the temporary folder only shows a warning; the close still
            // returns true.
            boolean deleteSuccess = Util.delete(currentProjectFolder);
            if (!deleteSuccess) {
                app.getDialog().showErrorDialog("warning.cannot-delete-temp-project");
            }
            tracker.checkpoint("ThemisProject.closeProject() - temporary project closed");
            return true;
        } else {
            if (closing.withExport && server != null && server.isServerAvailable()) {
                getLogger().info("Auto-Export of jobs to THEMIS server");
                ph.progress("progress.close-project.export-project");
                try {
                    server.uploadProject(this, ph);
                    tracker.checkpoint("ThemisProject.closeProject() - server upload complete");
                } catch (IOException | JDOMException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
        // The UUID change is saved while the database is still open, that is, before closeDatabase
        // below.
        if (newUUIDtoChangeOnCLose != null) {
            getProjectElement().setUUID(newUUIDtoChangeOnCLose.toString());
            getProjectElement().save();
        }

        writeStatistics(getLocalStatisticsFile(folder));
        closeDatabase();
        tracker.checkpoint("ThemisProject.closeProject() - database closed");

        // catch unsaved projects from server and database copy

        boolean localCopyIsDifferentProject = false;

        folder.getProjectLock();
        int debug = 1;
        File origLocalFolder = folder.getProjectFolder();
        if (origLocalFolder == null || !origLocalFolder.getAbsolutePath().equals(folder.getProjectFolder().getAbsolutePath())) {
            localCopyIsDifferentProject = true; // erroneous status: project uses files from a different network folder
        } else if (!folder.getProjectFolder().exists() && !getFileAccess().mkdirs(folder.getProjectFolder())) {
            app.getDialog().showErrorDialog("error.network.cannot-save-back");
        } else if (!folder.hasProjectLock()) {
            app.getDialog().showErrorDialog("error.network.already-edited-remain");
        } else if (!getUser().getUsername().equals(folder.getProjectLock().getUserName())) {
            app.getDialog().showErrorDialog("error.network.currently-edited-remain", folder.getProjectLock().getUserName());
        } else {
            getLogger().finer("Copying database back to project folder");
            boolean success = restoreFromLocalToProject(folder);
            tracker.checkpoint("ThemisProject.closeProject() - project restored to project folder");

            // Lock and local copy are deleted only after the database has been written back; on
            // failure both stay for a later attempt.
            if (success) {

                folder.deleteLock();
                folder.deleteLocal();
                tracker.checkpoint("ThemisProject.closeProject() - local project folder deleted");
            } else {
                app.getDialog().showErrorDialog("error.network.cannot-save-back");
            }
        }



        if (localProjectCopyRenamed && !localCopyIsDifferentProject) {
            int choice = app.getDialog().showConfirmDialogWithOptions("dialog.network.local-copy-backup-action", "dialog.network.title", new Object[0],
                    new String[]{getResourceText("dialog.network.local-copy-backup-action.rename"), getResourceText("dialog.network.local-copy-backup-action.delete")});

            switch (choice) {
                case 0:
                    getFileAccess().rename(new File(folder.getLocalProjectFolder().getParentFile(), folder.getLocalProjectFolder().getName() + "_copy"), folder.getLocalProjectFolder());
                    break;
                case 1:
                    getFileAccess().delete(new File(folder.getLocalProjectFolder().getParentFile(), folder.getLocalProjectFolder().getName() + "_copy"));
                    break;
                default:
                    break;
            }
        }


        // clean up if temp folder exists
        if (tempFolder != null && tempFolder.canWrite()) {
            getFileAccess().delete(tempFolder);
            tracker.checkpoint("ThemisProject.closeProject() - temporary foder deleted");
        }
        // reset() comes after the database is closed and the temporary folder is removed, just
        // before the close trigger fires.
        reset();

        if (closing.withTrigger) {
            if (closing.waitForTrigger) {
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_CLOSED.from(this, "project closed").setWaitForExecution(), true);
            } else {
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_CLOSED.from(this, "project closed"), true);
            }
            tracker.checkpoint("ThemisProject.closeProject() - trigger invoked");
        }

        app.getGUImanager().setTitle();
        app.getActionProvider().setActive(true);
        tracker.stop();
        return true;
    }

    public void closeDatabase() {
        // Does nothing when no project is open; otherwise it logs the close action first, while
        // the database is still usable.
        if (!isOpen()) {
            return;
        }
        createActionLog("project_close", 0, "");

        try {
            getLogger().info("closing database connection");
            // A failure to close is logged and not rethrown, so the trace file is closed in every
            // case.
            getDatastorage().close();
        } catch (Exception ex) {
            ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
        }

        getLogger().info("closing database trace file");
        getDatastorage().closeTraceFile();
    }

    /**
     * Create a ThemisFile
     *
     * @return
     */
    public ThemisFile getProjectAsThemisFile() {
        ThemisFile tf = new ThemisFile();
        tf.setAsFullProject();
        // The filter is copied before clearAll so that the user's selection can be put back
        // afterwards. While this runs, the shared filter briefly selects all observations.
        ThemisFilter currentFilter = app.getFilter().getCopy();
        app.getFilter().clearAll(false, this);
        // now all observations are selected
        tf.addContent(app.getFilter().getFilteredObservationIds());
        app.getFilter().setFilter(currentFilter);
        return tf;
    }

    /**
     * Restore a database dump prior to opening a project. Restored file is
     * possible zipped
     *
     * @param dumpFile
     * @param projectfolder
     * @return true if successful
     */
    public boolean restoreDatabase(File dumpFile, File projectfolder) {
        // Preconditions: the dump must be an existing file, no project may be open, and the target
        // must be a project folder. If any check fails, false is returned and nothing on disk is
        // touched.
        if (!dumpFile.isFile()) {
            return false;
        }
        if (isOpen()) {
            return false;
        }
        if (!isProjectFolder(projectfolder)) {
            return false;
        }
        if (dumpFile.getName().toLowerCase().endsWith(".zip")) {
            //unzip
            try {
                File folder = new File(app.getApplicationDataTempFolder(), Util.getFileNameWithoutExtension(dumpFile));
                folder.mkdirs();
                Util.unzip(dumpFile, folder);
                // check if only one dump file is in the folder
                if (folder.listFiles().length != 1) {
                    return false;
                }
                dumpFile = folder.listFiles()[0];
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        }
        File dbFile = new File(projectfolder, "db/themis.h2.db");

        File dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup");
        // Picks the first free backup name so earlier backups are never overwritten:
        // themis.h2.db_backup, then themis.h2.db_backup2, themis.h2.db_backup3 and so on.
        int counter = 2;
        while (dbFileBackup.isFile()) {
            dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup" + counter);
            counter++;
        }
        // backup current database
        dbFile.renameTo(dbFileBackup);
        String dbfileuri = dbFile.getAbsolutePath();
        // Strips the H2 file suffix so the JDBC URL names the database base path, because H2 adds
        // the suffix itself; for example /p/db/themis.h2.db becomes /p/db/themis.
        dbfileuri = dbfileuri.replaceAll(".h2.db", "");

        // MV_STORE=FALSE selects H2's PageStore format, the one that keeps data in a *.h2.db file,
        // so the connection refers to the same file name as dbFile.
        String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";

        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", "themis");
        connectionProperties.setProperty("password", "<db-password>");

        try {
            // The old file has been renamed away, so this connection opens an empty database at
            // that path, and the user and password set above become its credentials.
            Connection conn = DriverManager.getConnection(dburi, connectionProperties);
            Statement stmt = conn.createStatement();
            // quotes in the path are doubled for the SQL string literal
            String sql = "runscript from '" + dumpFile.getAbsolutePath().replace("'", "''") + "'";
            stmt.executeUpdate(sql); // create a fresh database
            conn.close();
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }

        return true;
    }


}
