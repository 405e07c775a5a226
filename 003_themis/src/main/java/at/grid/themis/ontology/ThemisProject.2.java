package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.cli.LoggerTerminal;
import at.grid.themis.ontology.cli.ThemisCommand;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import at.grid.util.cli.Command;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.JDOMException;

/**
 * A project handler.
 */
public final class ThemisProject extends CmsApplication {

    private boolean localProjectCopyRenamed = false;

    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * Represents the displayed project element
     */
    private CmsProject project = null;
    /**
     * If set, an error occured while opening the project
     */
    private String projectError = null;

    /**
     * The configuration of the application
     */
    private Properties themisProperties;

    /**
     * If set, the project element gets this UUID when the project is closed
     */
    UUID newUUIDtoChangeOnCLose = null;

    /**
     * The opened server for this project
     */
    ThemisCloudServer server = null;

    /**
     * Opens the database of an opened project.
     */
    protected boolean openProjectDatabase(File dbfile, File traceFile, boolean create, ProgressHandler ph) {
        // Returns false without setting projectError.
        if (dbfile == null || !dbfile.isFile()) {
            return false;
        }

        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        ph.progress(getResourceText("ThemisProject.open.openDatabase"));
        // The previous project and key tables are cleared first, so a failed open leaves no stale
        // project behind.
        project = null;
        getKeytables().clear();

        boolean dbOk = false;
        try {
            // An exception is kept in projectError and the method returns false.
            dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, 0);
        } catch (Exception ex) {
            projectError = ex.getLocalizedMessage();
        }

        if (!dbOk) {
            return false;
        }
        getDatastorage().removeConfig("db.uri");

        if (create) { //only when create new project
            getLogger().info("creating project element ...");
            project = (CmsProject) createElement("project");
            // The project id is the creation time in milliseconds. The element is then loaded
            // again through the search below like any existing project.
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.setAttributeValue("projecttitle", getProjectProperty("project.title", "(kein Titel)"));
            project.setAttributeValue("projectlocation", getProjectProperty("project.location", ""));
            project.setAttributeValue("customer", getProjectProperty("project.client", ""));
            project.setAttributeValue("projectnumber", getProjectProperty("project.number", ""));
            project.setAttributeValue("info", getProjectProperty("project.info", ""));
            project.save();
        }
        /**
         * load project element
         */
        getLogger().info("loading project element ...");
        ph.progress(getResourceText("ThemisProject.open.loadElement"));
        final CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "project");
        // Sorting by element id makes the lowest-id loadable element win when there are several.
        s.setSort("e.idelement");
        final List<DataRecord> recs = s.search().getResult();
        switch (recs.size()) {
            case 0:
                projectError = "error.noProjectElement";
                return false;
            case 1:
                // If this load fails, project stays null and the abort dialog below is shown.
                project = (CmsProject) loadElement(recs.get(0).getLong("meta_id"), getUser());
                break;
            default:
                //several project elements: take the first loadable one
                app.getDialog().showErrorDialog("warning.corrupt-project");
                for (DataRecord rec : recs) {
                    CmsElement e = loadElement(rec.getLong("meta_id"), getUser());
                    if (e != null && e.getElementcode().equals("project")) {
                        project = (CmsProject) e;
                        break;
                    }
                }

        }
        if (project == null) {
            app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            return false;
        }

        // A project id of 0 is replaced with the current time in milliseconds.
        if (project.getLongAttribute("projectid").getLong() == 0) {
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.save();
        }

        /**
         * execute post open scripts
         */
        ThemisCommand command = new ThemisCommand(new LoggerTerminal());
        List<String> postOpenCommands = getProjectElement().getPostOpenCommands();
        // The first failing command stops the remaining ones silently; opening still succeeds.
        try {
            for (String cmd : postOpenCommands) {
                command.execute(new Command(null, cmd));
            }
        } catch (Exception e) {
            //failing scripts are ignored
        }

        return true;
    }

    /**
     * Always returns a Properties object, empty when the file is missing or unreadable.
     */
    protected Properties readProjectLockFile(File f) {
        final Properties p = new Properties();
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            p.load(is);
        } catch (Exception e) {
            // lock file missing or unreadable
        } finally {
            Util.closeStream(is);
        }
        return p;
    }

    /**
     * Close a themis project, save to cloud if cloud is enabled
     *
     * @param ph may be null
     */
    public boolean closeProject(Closing closing, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // Eleven steps; the progress values used below run from 1 to 10.
        ph.switchToDeterminate(11);
        // real work
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        // Nothing open counts as closed; a cancelled close returns false before anything is
        // changed.
        if (!isOpen()) {
            getLogger().warning("trying to close project, but no project open");
            return true;
        }
        if (closing.dontClose) {
            getLogger().warning("closing cancelled by user");
            return false;
        }
        //local variables
        File currentProjectFolder = new File(getProjectFolder().getAbsolutePath());
        ThemisFolder folder = ThemisFolder.fromProject(this);
        File tempFolder = getTempfileLocationBase();
        boolean fullLicense = app.getLicense().hasLicenseFull();

        //starting
        ThemisApplication.getLogger().info("----------------------------------------------------");
        ThemisApplication.getLogger().info("Closing project '" + folder.getFolderName() + "' (" + folder.getProjectTitle() + ")");
        ThemisApplication.getLogger().info("----------------------------------------------------");

        //save settings   ======================================================================
        ph.progress("Speichere Einstellungen ...", 1);
        if (fullLicense) {
            app.getSettings().save();
        } else {
            app.getSettings().saveToFile();
        }
        tracker.checkpoint("ThemisProject.closeProject() - settings saved");

        //file project   ======================================================================
        if (isThemisFileDirectAccess()) {
            // A direct-access .themis project returns from this block. It skips server export, the
            // UUID change, scripts, statistics and the write-back.
            if (closing.withSave) {
                //write themis file
                ph.progress("*.themis Datei wird gespeichert ...", 2);

                ThemisFile tf = new ThemisFile(ph).setAsFullProject();
                tf.setEvent(getSelectionManager().getCurrentEvent());

                try {
                    tf.saveToFile(getThemisFileDirectAccess(), true);
                    tracker.checkpoint("ThemisProject.closeProject() - themis file saved");
                } catch (IOException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                    app.getDialog().showErrorDialog("Fehler beim Schreiben der *.themis Datei", ex);
                    tracker.stop();
                    // The database is still open here, so the project stays usable after a failed
                    // save.
                    return false;
                }
            }
            //delete temporary folder
            ph.switchToDeterminate(11);
            ph.progress("Datenbank wird geschlossen ...", 8);
            closeDatabase();
            reset();
            ph.progress("Temporäre Dateien werden entfernt ...", 9);
            boolean deleteProjectSuccess = Util.delete(currentProjectFolder);
            boolean deleteLocalSuccess = Util.delete(folder.getLocalProjectFolder());
            if (!deleteProjectSuccess || !deleteLocalSuccess) {
                app.getDialog().showErrorDialog("warning.cannot-delete-temp-project");
            }
            app.updateRecentProjectList(folder.getProjectFolder(), true);

            tracker.checkpoint("ThemisProject.closeProject() - temporary project closed");
            tracker.stop();
            ph.progressDone();
            if (closing.withTrigger) {
                app.getGUImanager().setTitle();
            }
            return true;
        }

        // only when full themis is licensed, perform server actions
        if (fullLicense) {
            //export to the server if one is configured and available
            if (closing.withExport && server != null) {
                String servercode = server.getServerCode();
                // Export runs only for an enabled, reachable server. An upload failure is logged
                // and closing continues.
                if (ThemisApplication.isServerEnabled(servercode) && server.isServerAvailable()) {
                    getLogger().info("Auto-Export of jobs to THEMIS server");
                    ph.progress("progress.close-project.export-project", 2);
                    try {
                        server.uploadProject(this, false, tracker, ph);
                        // The upload uses the same progress handler, so the eleven-step range is
                        // restored afterwards.
                        ph.switchToDeterminate(11);
                        tracker.checkpoint("ThemisProject.closeProject() - server upload complete");
                    } catch (IOException | JDOMException ex) {
                        ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                    }
                }
            }
        }

        /**
         * changes on close if necessary
         */
        if (newUUIDtoChangeOnCLose != null) {
            // Applied only on this path; the direct-access path returned earlier.
            getProjectElement().setUUID(newUUIDtoChangeOnCLose.toString());
            getProjectElement().save();
        }
        /**
         * execute pre-close scripts
         */
        List<String> postCloseCommands = getProjectElement().getPostCloseCommands();
        // Both lists are read while the database is still open. The post-close commands run after
        // reset() from this list.
        List<String> preCloseCommands = getProjectElement().getPreCloseCommands();
        final boolean hasCommands = (!postCloseCommands.isEmpty() || !preCloseCommands.isEmpty());
        ThemisCommand command = new ThemisCommand(new LoggerTerminal());
        // Without a full license no pre- or post-close command runs. The warning is logged only
        // when either list is non-empty.
        if (fullLicense) {
            // The first failing command stops the rest, but closing continues.
            try {
                for (String cmd : preCloseCommands) {
                    ph.progress("Skript-Befehle vor dem Schließen werden ausgeführt ...", 3);
                    command.execute(new Command(null, cmd));
                }
            } catch (Exception e) {
                ThemisApplication.getLogger().severe("Closing-Script throws an exception: " + e.getMessage());
                app.getDialog().showErrorDialog("error.closing-script-exception");
            }
        } else if (hasCommands) {
            ThemisApplication.getLogger().warning("Pre-Close-Commands not executed, no sufficient license");
        }

        /**
         * create project statistics
         */
        ph.progress("Statistik wird erstellt ...", 4);
        createStatistics();

        /**
         * close the database
         */
        ph.progress("Datenbank wird geschlossen ...", 5);
        // The UUID change, pre-close scripts and statistics all run above this point while the
        // project is open; the copy back to the project folder follows it.
        closeDatabase();
        tracker.checkpoint("ThemisProject.closeProject() - database closed");

        /**
         * check if database has to be copied back
         */
        boolean localCopyIsDifferentProject = false;
        boolean doWriteToRemote = true;
        if (folder.getLocalLock().isCheckout()) {
            //don't write back the database
            app.getDialog().showInfoDialog("Das ausgecheckte Projekt bleibt weiterhin ausgecheckt. Zum Zurückspeichern wählen Sie die entsprechende Funktion im Startbildschirm unter der Projektliste.");
            doWriteToRemote = false;

        } else if (!folder.getProjectFolder().exists()) {
            // the project directory is no longer there
            if (getFileAccess().mkdirs(folder.getProjectFolder())) {
                // if succesful
                int idx = app.getDialog().showConfirmDialogWithOptions("Das Projekt ist am ursprünglichem Speicherhort ("
                        + folder.getProjectFolder().getAbsolutePath() + ") nicht mehr vorhanden. Wollen Sie es suchen oder soll THEMIS das Projekt an der ursprünglichen Stelle neu anlegen?",
                        "Projekt zurückspeichern", new String[]{"Suchen", "Speichern", "Abbrechen"});

                // Any index other than 0 and 2, including "Speichern", keeps the recreated folder
                // and writes back into it.
                switch (idx) {
                    case 0: // let the user select the project folder, then write back as normal
                        // The folder was only just created by mkdirs, so it is removed again
                        // before the user picks the real location.
                        folder.getProjectFolder().delete();
                        File f = getFileAccess().getDirectorySelection(getResourceText("dialog.select-folder.title"), folder.getProjectFolder().getParentFile());
                        if (f != null) {
                            app.updateRecentProjectList(folder.getProjectFolder(), true);
                            folder.setProjectFolder(f);
                            app.updateRecentProjectList(folder.getProjectFolder(), false);
                        } else {
                            doWriteToRemote = false;
                        }
                        break;
                    case 2: // cancel editing and clean up
                        doWriteToRemote = false;
                        folder.getProjectFolder().delete();
                        break;
                }
            } else {
                app.getDialog().showErrorDialog("error.network.cannot-save-back", folder.getFolderName());
                doWriteToRemote = false;
            }

        }//there is a project database in the project folder
        else if (folder.hasProjectDatabase()) {
            File dbFile = folder.getProjectDatabaseFile();
            Date dbFileLastModified = new Date(dbFile.lastModified());
            int idx = app.getDialog().showConfirmDialogWithOptions("Es gibt eine Datenbank, zuletzt bearbeitet am "
                    + Util.formatDate(dbFileLastModified, Util.DATETIME_READ, app.getTimeZone())
                    + "\nSoll die Datenbank überschrieben werden oder wollen Sie das Projekt lokal behalten, um das Projekt später zurückzuspeichern? "
                    + "Möglicherweise wurde das Projekt in der Zwischenzeit von jemand anderem bearbeitet.",
                    "Projekt zurückspeichern", new String[]{"Überschreiben", "Lokal belassen"});
            switch (idx) {
                // Any index other than 1 goes ahead with the write-back. The old database is kept
                // in the hidden error folder under its last-modified time, for example
                // "<datetime>_themis.h2.bak".
                case 0: // overwrite: move the existing database to the error folder, then write back as normal
                    String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
                    File dbFileError = new File(folder.getDatabaseErrorFolder(), dbFileLastModifiedString + "_themis.h2.bak");
                    folder.getDatabaseErrorFolder().mkdirs();
                    getFileAccess().setHidden(folder.getDatabaseErrorFolder(), true);
                    Util.move(dbFile, dbFileError);
                    break;
                case 1: //leave the local project as it is, doWriteToRemote = false
                    doWriteToRemote = false;
                    break;
            }
        } else if (folder.hasProjectLock() && !getUser().getUsername().equals(folder.getProjectLock().getUserName())) {
            app.getDialog().showErrorDialog("error.network.currently-edited-remain", folder.getProjectLock().getUserName());
            doWriteToRemote = false;
        }

        // Stays false whenever the write-back is skipped, so the local copy is then never renamed
        // back.
        boolean writeToRemoteSuccess = false;
        if (doWriteToRemote) {
            ph.progress("Daten werden zurückgeschrieben ...", 6);
            getLogger().finer("Copying database back to project folder");

            writeToRemoteSuccess = restoreFromLocalToProject(folder, ph);
            tracker.checkpoint("ThemisProject.closeProject() - project restored to project folder");

            if (writeToRemoteSuccess) {
                // On success the project lock is always removed. Keeping local data deletes only
                // the local database; otherwise the whole local folder and its lock go. On failure
                // nothing local is deleted.
                if (app.doKeepLocalData()) {
                    folder.deleteProjectLock();
                    // removes project database
                    folder.deleteLocalDatabase();
                    tracker.checkpoint("ThemisProject.closeProject() - local project folder kept");
                } else {
                    folder.deleteLock();
                    folder.deleteLocal();
                    tracker.checkpoint("ThemisProject.closeProject() - local project folder deleted");
                }
            } else {
                app.getDialog().showErrorDialog("error.network.cannot-save-back", folder.getFolderName());
            }
        }

        /**
         * rename the renamed local copy back to the local project folder
         */
        if (writeToRemoteSuccess && localProjectCopyRenamed && !localCopyIsDifferentProject) {
            ph.progress("Zieldate wird umbenannt ...", 7);
            // The renamed copy sits next to the local project folder as "<name>_copy".
            getFileAccess().rename(new File(folder.getLocalProjectFolder().getParentFile(), folder.getLocalProjectFolder().getName() + "_copy"), folder.getLocalProjectFolder());
        }

        ph.progress("Temporäre Verzeichnisse werden gelöscht ...", 8);
        //then delete temporary folder
        if (tempFolder != null && tempFolder.canWrite()) {
            getFileAccess().delete(tempFolder);
            tracker.checkpoint("ThemisProject.closeProject() - temporary foder deleted");
        }

        ph.progress("Anwendung wird zurückgesetzt ...", 8);
        reset();

        /**
         * trigger project closed trigger
         */
        if (closing.withTrigger) {
            if (closing.waitForTrigger) {
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_CLOSED.from(this, "project closed").setWaitForExecution(), true);
            } else {
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_CLOSED.from(this, "project closed"), true);
            }
            tracker.checkpoint("ThemisProject.closeProject() - trigger invoked");
        }

        if (fullLicense) {
            /**
             * execute post close scripts
             */
            if (!postCloseCommands.isEmpty()) {
                ph.progress("Skriptbefehle werden ausgeführt ...", 9);
            }

            try {
                for (String cmd : postCloseCommands) {
                    command.execute(new Command(null, cmd));
                }
            } catch (Exception e) {
                ThemisApplication.getLogger().severe("Closing-Script throws an exception: " + e.getMessage());
                app.getDialog().showErrorDialog("error.closing-script-exception");
            }
        }

        ph.progress("Sicherungen werden aufgeräumt ...", 10);
        //keep only the six newest backups
        ArrayList<File> fileList = folder.getDatabaseBackupFileList();
        // Entries are removed from the front of the list until six remain; with nine backups the
        // first three are deleted.
        while (fileList.size() > 6) {
            getFileAccess().delete(fileList.remove(0));
        }

        if (closing.withTrigger) {
            app.getGUImanager().setTitle();
        }

        app.getActionProvider().setActive(true);
        tracker.stop();
        ph.progressDone();

        ThemisApplication.getLogger().info("Closing project '" + folder.getFolderName() + "' SUCCESS");
        return true;
    }

    /**
     * Closes the database connection.
     */
    public void closeDatabase() {
        if (!isOpen()) {
            return;
        }
        // The close is logged while the storage is still open.
        createActionLog("project_close", 0, "");
        try {
            //close the database
            getLogger().info("closing database connection");
            getDatastorage().close();

        } catch (final Exception ex) {
            ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
        }

        //close database trace file
        getLogger().info("closing database trace file");
        // The trace file is closed even if closing the storage failed.
        getDatastorage().closeTraceFile();

    }

    /**
     * Creates a themis file containing all locations and observations of the project
     */
    public ThemisFile getProjectAsThemisFile(ProgressHandler ph) {
        ThemisFile tf = new ThemisFile(ph);
        tf.setAsFullProject();

        ThemisFilter currentFilter = app.getFilter().getCopy();
        // The filter is cleared so that every location and observation is included. The user's
        // filter is put back afterwards.
        app.getFilter().clearAll(false, this);

        List<DataRecord> recs = app.getFilter().getFilteredLocations();
        recs.forEach((rec) -> {
            tf.addContent(rec.getLong("meta_id"), rec);
        });

        recs = app.getFilter().getFilteredObservations();
        recs.stream()
                .filter((rec) -> (rec.getLong("observationid") > 0))
                .forEach((rec) -> {
                    tf.addContent(rec.getLong("observationid"), rec);
                });

        app.getFilter().setFilter(currentFilter);
        return tf;
    }

    /**
     * this function restores a database from dump
     *
     */
    public boolean restoreDatabase(File dumpFile, File projectfolder) {
        // Returns false without touching any file if the dump is missing, a project is open, or
        // the target is not a project folder.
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
            try {
                File folder = new File(app.getApplicationDataTempFolder(), Util.getFileNameWithoutExtension(dumpFile));
                folder.mkdirs();
                Util.unzip(dumpFile, folder);
                // The zip must unpack to exactly one entry, and that entry is used as the dump. An
                // empty archive or one with several entries returns false.
                if (folder.listFiles().length != 1) {
                    return false;
                }
                dumpFile = folder.listFiles()[0];
            } catch (final IOException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                return false;
            }
        }

        File dbFile = new File(projectfolder, "db/themis.h2.db");
        File dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup");
        // Backup names go "themis.h2.db_backup", then "_backup2", "_backup3" and so on; the first
        // free name is taken, so older backups are never overwritten.
        int count = 2;
        while (dbFileBackup.isFile()) {
            dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup" + count);
            count += 1;
        }
        // The existing database is moved aside first, so the connection below creates a fresh
        // database instead of running the dump over old content.
        dbFile.renameTo(dbFileBackup);

        String dbfileuri = dbFile.getAbsolutePath();
        // H2 adds ".h2.db" to the name in the URL, so the URL must end at the bare base name; for
        // example ".../db/themis.h2.db" becomes ".../db/themis". MV_STORE=FALSE keeps H2 on the
        // page-store format that uses this ".h2.db" file.
        dbfileuri = dbfileuri.replaceAll(".h2.db", "");  //strip the file extension for the JDBC URL
        String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", "themis");
        connectionProperties.setProperty("password", "<db-password>");
        try {
            Connection conn = DriverManager.getConnection(dburi, connectionProperties);
            Statement stmt = conn.createStatement();
            // Single quotes in the path are doubled so that a folder name with an apostrophe stays
            // inside the SQL string literal. The dump is run into the empty database just created
            // at dbFile.
            stmt.executeUpdate("runscript from '" + dumpFile.getAbsolutePath().replace("'", "''") + "'");
            conn.close();
            return true;
        } catch (final SQLException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Mark an information as changed
     */
    public void setChangedUploadItem(final UploadItem item) {
        if (item != null) {
            setChangedFile(item.getFile());
        }
    }

    /**
     * Mark an information as changed
     */
    public void setChangedFile(File f) {
        ThemisFolder tf = getThemisFolder();
        if (f != null && tf != null) {
            // The marker keeps only the file name, so equally named files from different folders
            // share one marker. Nothing is done when there is no ThemisFolder.
            final File fTouch = new File(tf.getLocalFileChangedFolder(), f.getName());
            if (!fTouch.exists()) {
                Util.touch(fTouch);
            }
        }
    }

}
