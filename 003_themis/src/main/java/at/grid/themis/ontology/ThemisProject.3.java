package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds the state of the open project. With a ThemisFolder, files live in a local working folder
 * and are synced with the project folder; without one, the project folder is used directly.
 */
public final class ThemisProject extends CmsApplication {
    
    ThemisApplication app = ThemisApplication.getInstance();
    
    private File projectFolder;
    private ThemisFolder projectThemisFolder;
    private CmsProject project = null;
    private CmsUser currentUser = null;

    private long copiedLocationId;
    private long editLocGeometryId;

    private boolean isOpening = false;
    
    private String tempSubfolderName = null;
    

    //<editor-fold defaultstate="collapsed" desc="PROJECT OPERATIONS">

    public boolean restoreFromLocalToProject(ThemisFolder tf, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        int count;
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger());
        tracker.start();
        tf.getLocalLock().getLockTime();
        File dbfile_project = tf.getProjectDatabaseFile();
        File dbfile_local = tf.getLocalDatabaseFile();
        // The current project database is moved aside before the local one is copied over it; if
        // that copy then fails, the project folder holds no database until a retry.
        if (dbfile_project.isFile()) {
            ph.progress("Verschiebe Datenbank in Backup...");
            moveDatabaseToBackup(tf, dbfile_project);
            tracker.checkpoint("Moved database to backup");
        }
        ph.progress("Schreibe Datenbank zurück...");
        boolean success = getFileAccess().copy(dbfile_local, dbfile_project);
        tracker.checkpoint("Copied database from local to project");
        // Everything below depends on the database copy; if it fails, no files are written back
        // and nothing is deleted.
        if (success) {
            removeNotAccessableFile(tf.getProjectFolder());
            getLogger().info("... database file successfully copied back to network project folder");
            // The "_orig" copy is removed only after the database was written back successfully.
            getFileAccess().delete(new File(dbfile_project.getAbsolutePath() + "_orig"));
            ph.progress("Schreibe Statistik zurück ...");
            // A project statistics file is replaced only when a local one exists; otherwise the
            // project copy is left alone.
            for (String fn : new String[]{"statistics.properties", "statistics.xml"}) {
                File localStatFile = new File(tf.getLocalProjectFolder(), fn);
                File projectStatFile = new File(tf.getProjectFolder(), fn);
                if (localStatFile.isFile()) {
                    projectStatFile.delete();
                    getFileAccess().copy(localStatFile, projectStatFile);
                }

            }
            tracker.checkpoint("Copied statistics to project");
            ArrayList<File> folders = new ArrayList<>();
            File[] folderList = tf.getLocalDataFolder().listFiles();
            if (folderList != null) {
                folders.addAll(Arrays.asList(folderList));
            }
            count = 0;
            for (File localFolder : folders) {
                if (localFolder.isDirectory()) {
                    count = count + localFolder.list().length;
                }
            }
            count = count + getLocalPlansnippetLocation(tf).list().length;
            int i = 0;
            tracker.checkpoint("Starting file copy ...");
            File folderChangedFiles = tf.getLocalFileChangedFolder();
            // Names of files changed locally; entries are removed from this list as they are
            // written back.
            ArrayList<String> changedFiles = Util.getFileNames(folderChangedFiles);
            for (File localFolder : folders) {
                if (localFolder.isDirectory()) {
                    String txt = "Kopiere Dateien (" + localFolder.getName() + ") ...";
                    ph.progress(txt);
                    File targetFolder = new File(tf.getProjectDataFolder(), localFolder.getName());

                    // The target folder is created first, so a folder missing on the project side
                    // is still filled.
                    targetFolder.mkdirs();
                    boolean folderSuccess = restoreFileFromLocalToProject(localFolder, targetFolder, changedFiles, folderChangedFiles, ph, txt);
                    if (!folderSuccess) {
                        ThemisApplication.getLogger().severe("Error while writing back from " + localFolder.getAbsolutePath());
                    }
                    // A failing folder makes the overall result false, but the remaining folders
                    // are still copied.
                    success = success && folderSuccess;
                }

                tracker.checkpoint("Copied folder '" + localFolder.getName() + "' to project");
            }
            File localFolder = getLocalPlansnippetLocation(tf);
            if (localFolder != null) {
                String txt = "Kopiere Planausschnitte ...";
                ph.progress(txt);
                File targetFolder = getPlansnippetLocation();
                if (targetFolder != null) {
                    // With no changed list, only plan snippets missing from the project folder are
                    // copied; existing ones are never replaced.
                    restoreFileFromLocalToProject(localFolder, targetFolder, null, null, ph, txt);
                }

                tracker.checkpoint("Copied plan snippets to project");
            }

            // Locks and local data are released only when the database, the statistics and every
            // data folder were written back; after any failure the local copy and locks stay, so
            // the write-back can be retried.
            if (success) {
                // release the locks and remove the local data
                if (app.doKeepLocalData()) {
                    tf.deleteProjectLock();
                    tf.deleteLocalDatabase();
                } else {
                    tf.deleteLocal();
                    tf.deleteLock();
                }
                tracker.checkpoint("Removed local data");
            }
        }
        tracker.stop();
        return success;
    }

    private boolean restoreFileFromLocalToProject(File localFolder, File targetFolder, ArrayList<String> changedFiles, File folderChangedFiles, ProgressHandler ph, String progressText) {
        boolean success = true;
        if (localFolder == null || targetFolder == null) {
            return false;
        }
        ArrayList<String> filesWrittenBack = new ArrayList<>();

        File[] files = localFolder.listFiles();
        ArrayList<String> targetFilenames = new ArrayList<>();
        targetFilenames = Util.getFileNames(targetFolder);
        for (File f : targetFolder.listFiles()) {
            targetFilenames.add(f.getName());
        }

        if (files != null) {
            int counter = 0;
            int totalCount = files.length;
            for (File f : files) {
                counter++;
                ph.progress(progressText + " Prüfe " + counter + " / " + totalCount);
                try {
                    boolean doWriteBack = true;
                    File targetFile = new File(targetFolder, f.getName());
                    // ...does the file also exist in the project folder??
                    boolean fileOnProject = targetFilenames.contains(f.getName());
                    boolean fileChanged = changedFiles != null && changedFiles.contains(f.getName());
                    // A file is copied only if the project folder lacks it or it is listed as
                    // changed. For example, photo.jpg already on the project and not in the
                    // changed list is skipped, so unchanged project files are never overwritten.
                    doWriteBack = !fileOnProject || fileChanged;
                    if (doWriteBack) {
                        ph.progress(progressText + " Kopiere " + counter + " / " + totalCount);
                        boolean fileSuccess = getFileAccess().copy(f, targetFile);
                        success = success && fileSuccess;
                        if (fileSuccess) {
                            // After a successful copy the name leaves the changed list and its
                            // marker file is deleted, so a later write-back does not copy it
                            // again. A failed copy keeps the marker for the next attempt.
                            if (changedFiles != null && folderChangedFiles != null) {
                                changedFiles.remove(f.getName());
                                new File(folderChangedFiles, f.getName()).delete();
                            }

                            filesWrittenBack.add(f.getName());
                        } else {
                            getLogger().severe("Error while copying file '" + f.getName() + "' to project folder");
                        }
                    } else {
                        int i = 1;
                    }
                } catch (Exception e) {
                    ThemisApplication.getLogger().severe("Error while restoring file '" + f.getName() + "': " + e.getMessage());
                    success = false;
                }
            }
        }
        if (filesWrittenBack.isEmpty()) {
            ThemisApplication.getLogger().info("No files written back to project folder");
        } else {
            ThemisApplication.getLogger().info("The following files were written back to project folder:\n- " + String.join("\n- ", filesWrittenBack));
        }
        return success;
    }

    public void moveDatabaseToBackup(ThemisFolder tf, File dbfile) {
        File backupFolder = tf.getDatabaseBackupFolder();
        Date dbFileLastModified = new Date(dbfile.lastModified());

        String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
        File dbFileBackup = new File(backupFolder, dbFileLastModifiedString + "_themis.h2.bak");

        // The backup name comes from the file's last-modified time, so two databases with the same
        // timestamp would collide. The earlier backup is kept and the current file is deleted
        // instead.
        if (!dbFileBackup.isFile()) {
            Util.move(dbfile, dbFileBackup);
        } else {
            dbfile.delete();
        }
    }

    public String saveLocalAsNewProject(ThemisFolder themisFile, File folder) {
        String fn = themisFile.getFolderName();
        File localFolder = themisFile.getLocalProjectFolder();
        if (!localFolder.isDirectory()) {
            return "Das lokale Verzeichnis existiert nicht: '" + localFolder.getAbsolutePath() + "'";
        }
        folder.mkdirs();
        File projectFolder = new File(folder, fn);
        // An existing entry with the same name is never overwritten.
        if (projectFolder.exists()) {
            return "In dem ausgewählten Ordner existiert bereits eine gleichnamige Datei: '" + fn + "'";
        }
        projectFolder.mkdirs();
        try {
            Util.copy(localFolder, projectFolder);
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return "Fehler beim Kopieren: " + ex.getMessage();
        }
        // The local folder is deleted only after the whole copy succeeded. Returns null on
        // success, otherwise a message for the user.
        Util.delete(localFolder);
        return null;

    }

    public boolean isOpen() {
        boolean b1 = projectThemisFolder != null;
        boolean b2 = getDatastorage() != null && getDatastorage().isConnected();
        // A connected datastorage still counts as closed while an open is in progress.
        return b1 && b2 && !isOpening;
    }

    public ArrayList<ThemisFolder> checkLocalProjects() {
        ArrayList<ThemisFolder> folders = new ArrayList<>();

        File fld = app.getApplicationDataLocalProjectsFolder();
        File[] files = fld.listFiles();

        if (files != null) {
            for (File f : files) {
                File fDb = new File(f, "db/themis.h2.db");

                // Local project folders whose names end in "_null" are deleted. Only directories
                // that have both db/themis.h2.db and db/themis.lock and report a local lock are
                // returned.
                if (f.getName().endsWith("_null")) {
                    getFileAccess().delete(f);
                } else if (!f.isFile()) {
                    if (fDb.isFile()) {
                        File fLock = new File(f, "db/themis.lock");
                        if (fLock.isFile()) {
                            ThemisFolder tf = ThemisFolder.fromLocalProject(f);
                            if (tf != null && tf.hasLocalLock()) {
                                folders.add(tf);
                            }
                        }
                    }
                }
            }
        }

        return folders;
    }

    UUID newUUIDtoChangeOnCLose = null;

    public void changeProjectUUIDonClose(UUID newUUID) {
        // Only stores the id; nothing is changed here.
        newUUIDtoChangeOnCLose = newUUID;
    }

    public CmsProject getProjectElement() {
        return project;
    }

    public long getLastElementId() {
        // -1 marks a closed project, separate from the 0 returned when the query gives no row.
        if (!isOpen()) {
            return -1L;
        }
        DataRecord rec = getDatastorage().executeQuery("SELECT max(idelement) AS maxid FROM tdtaElement", true).firstRow();
        if (rec != null) {
            return rec.getLong("maxid");
        }
        return 0L;
    }

    public long getLastUploadId() {
        if (!isOpen()) {
            return -1L;
        }
        DataRecord rec = getDatastorage().executeQuery("SELECT max(idfileupload) AS maxid FROM tdtaFileUpload", true).firstRow();
        if (rec != null) {
            return rec.getLong("maxid");
        }
        return 0L;
    }

    public Date getLastAccessDate() {
        if (!isOpen()) {
            return null;
        }
        DataRecord rec = getDatastorage().executeQuery("SELECT max(metalastedit) AS maxdate FROM tdtaElementLng", true).firstRow();
        if (rec != null) {
            return rec.getDate("maxdate", getTimeZone());
        }
        return null;
    }

    public Date getFirstAccessDate() {
        if (!isOpen()) {
            return null;
        }
        DataRecord rec = getDatastorage().executeQuery("SELECT min(metalastedit) AS mindate FROM tdtaElementLng", true).firstRow();
        if (rec != null) {
            return rec.getDate("mindate", getTimeZone());
        }
        return null;
    }

    public int countElementsSince(Date dt, String elementtype) {
        if (!isOpen()) {
            return 0;
        }
        // The base condition "true" lets each filter be appended with AND. A null type or date
        // drops that filter; the date test is strictly later than the given date.
        String where = " true ";
        where += (elementtype == null ? "" : " AND elementtype=" + Util.toSqlString(elementtype));
        where += (dt == null ? "" : " AND el.metacreated > " + Util.toSqlString(dt, getTimeZone()));
        DataRecord rec = getDatastorage().executeQuery("SELECT count(e.idelement) AS count FROM tdtaElement AS e INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement) WHERE " + where, true).firstRow();
        if (rec != null) {
            return rec.getInt("count");
        }
        return 0;
    }

    public String getProjectPropertiesAsString() {
        StringWriter writer = new StringWriter();
        try {
            // Any IOException is ignored and whatever was written so far is returned.
            getDatastorage().getConfig().store(writer, "");
        } catch (IOException ex) {

        }
        return writer.getBuffer().toString();
    }

    // for client to change/read project properties
    public final String getProjectProperty(String key) {
        if (isOpen()) {
            return getDatastorage().getConfig(key);
        }
        return null;
    }

    public final String getProjectProperty(String key, String defaultvalue) {
        String result = getProjectProperty(key);
        return result == null ? defaultvalue : result;
    }

    public final void setProjectProperties(Properties props) {
        for (String k : props.stringPropertyNames()) {
            // The project code key and "ontologyversion" are skipped, so imported properties
            // cannot overwrite them.
            if (getProjectCode().equals(k) || "ontologyversion".equals(k)) {
                continue;
            }
            setProjectProperty(k, props.getProperty(k));
        }
    }

    public final void setProjectProperty(String key, String value) {
        setProjectProperty(key, value, true);
    }

    public final void setProjectProperty(String key, String value, boolean save) {
        if (isOpen()) {
            getDatastorage().setConfig(key, value);
        } else {
            // Without an open project nothing is written; the user gets an error dialog instead.
            app.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
        }
    }

    public ArrayList<String> getAttributes() {
        ArrayList<String> atts = new ArrayList<>();

        for (CmsAttribute att : getDefaultElement("observation").getDataAttributes()) {
            // Attributes of types 17 and 18 and hidden attributes are left out; entries read like
            // "observation.<code>".
            if (!(att.isOfType(18) || att.isOfType(17)) && !att.isHidden()) {
                atts.add("observation." + att.getCode());
            }
        }
        for (CmsAttribute att : getDefaultElement("location").getDataAttributes()) {
            if (!(att.isOfType(18) || att.isOfType(17)) && !att.isHidden()) {
                atts.add("location." + att.getCode());
            }
        }

        return atts;
    }

    public void createActionLog(String action, long idelement, String actiontext) {
        // Does nothing while no project is open, so no action is logged then.
        if (isOpen()) {
            CmsElement ele = createElement("action");
            ele.setAttributeValue("username", getUser().getUsername());
            ele.setAttributeValue("action", action);
            ele.setAttributeValue("actiontext", actiontext);
            ele.getLongAttribute("elementid").setValue(idelement);
            ele.setAttributeValue("hardwareid", app.getLicense().getHardwareId());
            ele.setAttributeValue("product", app.getLicense().getProductEdition());

            ele.save();
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="FILE ACCESS">

    public File getProjectFolder() {
        return projectFolder;
    }

    public ThemisFolder getThemisFolder() {
        return projectThemisFolder;
    }

    public ThemisFolder getThemisFile() {
        return projectThemisFolder;
    }

    public static File getDatabaseFile(File projectFolder) {
        // Returns null unless the folder exists as a directory; the path is
        // <folder>/db/themis.h2.db.
        if (projectFolder == null || !projectFolder.isDirectory()) {
            return null;
        }
        return new File(projectFolder.getAbsolutePath() + "/" + "db" + "/" + "themis" + ".h2.db");
    }

    public File getDatabaseFile() {
        return getDatabaseFile(getProjectFolder());
    }

    @Override
    public File getFileLocation() {
        ThemisFolder tf = getThemisFile();
        if (tf == null) {
            return null;
        }

        return tf.getLocalDataFolder();

    }

    @Override
    public File getUploadFile(String elementtype, String filename) throws IOException {
        File fld = getProjectFolder();
        if (fld == null) {
            return null;
        }

        ThemisFolder tf = getThemisFile();
        // Without a ThemisFolder, files are addressed directly inside the project's data folder.
        if (tf == null) {
            File folder = new File(getProjectFolder(), "data");
            return new File(folder, elementtype + "/" + filename);
        } else {
            // With a ThemisFolder the local path is always returned. The local file is refreshed
            // from the project copy, or fetched when only the project has it; if neither exists,
            // the returned file does not exist.
            File fLocal = new File(tf.getLocalDataFolder(), elementtype + "/" + filename);
            File fRemote = new File(tf.getProjectDataFolder(), elementtype + "/" + filename);
            if (fLocal.isFile()) {
                Util.copyFileIfNewer(fRemote, fLocal, null);
            } else if (fRemote.isFile()) {
                getFileAccess().copy(fRemote, fLocal);
            }
            return fLocal;
        }
    }

    public File getFileRemoteLocation() {
        return new File(getProjectFolder(), "data");
    }

    public File getTempfileLocationBase() {
        ThemisFolder tf = getThemisFile();
        if (tf == null) {
            return app.getApplicationDataTempFolder();
        } else {
            tf.getLocalTempFolder().mkdirs();
            return tf.getLocalTempFolder();
        }
    }

    @Override
    public File getTempfileLocation() {
        File f = getTempfileLocationBase();
        // The subfolder name is fixed once and reused until createTempFolderProcess is called
        // again, so all temp files of this run share one folder.
        if (tempSubfolderName == null) {
            createTempFolderProcess();
        }
        File fTemp = new File(f, tempSubfolderName);
        fTemp.mkdirs();
        return fTemp;
    }

    public File getTempfile(String ext) {
        Date dt = new Date();
        // The name is the formatted time plus the epoch milliseconds; two calls within the same
        // millisecond return the same file.
        String filename = Util.formatDate(dt, Util.DATETIME_FILE, getTimeZone()) + dt.getTime();

        File f = new File(getTempfileLocation(), filename + "." + ext);
        return f;
    }

    public void createTempFolderProcess() {
        tempSubfolderName = Long.toString(new Date().getTime());
    }

    public void clearTempfileLocation() {
        // This clears the whole base folder, including every temp subfolder, not just the current
        // one.
        File[] files = getTempfileLocationBase().listFiles();
        if (files != null) {
            for (File f : files) {
                getFileAccess().delete(f);
            }
        }
    }

    public File getImagefileLocation() {
        File f = new File(getProjectFolder(), "images");
        getFileAccess().mkdirs(f);
        return f;
    }

    public File getEmailsfileLocation() {
        File f = new File(getProjectFolder(), "emails");
        getFileAccess().mkdirs(f);
        return f;
    }

    public File getPlansnippetLocation() {
        ThemisFolder tf = getThemisFolder();
        return getPlansnippetLocation(tf);
    }

    public File getPlansnippetLocation(ThemisFolder tf) {
        File fld = getProjectFolder();
        if (fld == null) {
            return null;
        }
        File folder;
        // Without a ThemisFolder the data folder itself is used. This call creates the folder as a
        // side effect.
        if (tf == null) {
            folder = new File(getProjectFolder(), "data");
        } else {
            folder = new File(fld, "plansnippet");
        }

        getFileAccess().mkdirs(folder);
        return folder;
    }

    public File getLocalPlansnippetLocation() {
        ThemisFolder tf = getThemisFile();
        return getLocalPlansnippetLocation(tf);
    }

    public File getLocalPlansnippetLocation(ThemisFolder tf) {
        // Null without a ThemisFolder; callers must handle that.
        if (tf == null) {
            return null;
        }
        File folder = new File(tf.getLocalProjectFolder(), "plansnippet");
        getFileAccess().mkdirs(folder);
        return folder;
    }

    public File getPlansnippetFile(String fn) {
        File fld = getProjectFolder();
        if (fld == null) {
            return null;
        }

        ThemisFolder tf = getThemisFile();
        if (tf == null) {
            File folder = new File(getProjectFolder(), "data");
            return new File(folder, "plansnippet/" + fn);
        } else {
            // Unlike getUploadFile, an existing local copy is never compared with the project
            // copy.
            File fLocal = new File(getLocalPlansnippetLocation(), fn);
            File fRemote = new File(getPlansnippetLocation(), fn);
            if (fLocal.isFile()) {
                // an existing local copy is used as it is
            } else if (fRemote.isFile()) {
                getFileAccess().copy(fRemote, fLocal);
            }
            return fLocal;
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="USER / EVENT CONTEXT">

    public CmsUser getUser() {
        // The user is cached after the first successful lookup. While the project is closed
        // nothing is cached and null is returned, so a later call retries.
        if (currentUser != null) {
            return currentUser;
        }
        String username = System.getProperty("user.name");
        if (username != null && !"".equals(username)) {
            if (isOpen()) {
                setUser(username);
            }
        } else {
            // An empty or missing system user name falls back to the admin user.
            currentUser = getAdminUser();
        }
        return currentUser;
    }

    public void setUser(String username) {
        currentUser = createUser(username);
    }

    public CmsUser createUser(String username) {
        CmsUser newUser = null;
        // A negative id means the user is unknown.
        long iduser = getDatastorage().checkUser(username);
        // unknown user: create it, together with the "themis" group if needed
        if (iduser < 0L) {
            long idgroup = getDatastorage().checkGroup("themis");
            if (idgroup < 0L) {
                CmsGroup g = (CmsGroup) createElement("group", getAdminUser());
                g.setAttributeValue("groupname", "themis");
                g.save();
                idgroup = g.getId();
            }

            newUser = (CmsUser) createElement("user", getAdminUser());
            newUser.setAttributeValue("username", username);
            newUser.setAttributeValue("email", "no-email");
            newUser.setAttributeValue("sirname", "THEMIS");
            newUser.setMainGroup(idgroup, getAdminUser());
            newUser.addGroup(idgroup, 4L);

            newUser.save();
            // The user is marked authenticated in both branches without any further check.
            newUser.setAuthenticated(true);
        } else {
            newUser = (CmsUser) loadElement(iduser, getAdminUser());
            newUser.setAuthenticated(true);
        }
        return newUser;
    }

    public ArrayList<String> getUsernames() {
        return getDatastorage().getUsernames();
    }

    @Deprecated
    public CmsEvent getCurrentEvent() {
        return getSelectionManager().getCurrentEvent();
    }

    @Deprecated
    public void updateCurrentEvent() {
        getSelectionManager().updateCurrentEvent();
    }

    @Deprecated
    public long getCurrentEventId() {
        return getSelectionManager().getCurrentEventId();
    }

    public boolean checkForCurrentEvent() {
        return checkForCurrentEvent(true);
    }

    public boolean checkForCurrentEvent(boolean showInfo) {
        // With showInfo false the check is silent and only the result is returned.
        if (getSelectionManager().getCurrentEvent() == null) {
            if (showInfo) {
                app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            }
            return false;
        } else {
            return true;
        }
    }

    public boolean checkAndCreateEvent() {
        if (getCurrentEventId() > 0L) {
            return true;
        }
        // no event selected: create one automatically or after asking the user
        boolean autoGenerate = app.getSettings().getDoAutoGenerateEvent();
        // With auto-generation on, the dialog is skipped and the event is created directly.
        if (autoGenerate || app.getDialog().showOptionDialog(app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale()),
                "",
                new Object[]{app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()), app.getProject().getResourceText("core.text.cancel", app.getLocale())})) {
            // create new event
            CmsEvent event = (CmsEvent) this.createElement("event");
            event.setAttributeValue("title", app.getProject().getResourceText("app.core.text.event.auto", app.getLocale()));
            event.getDateAttribute("date").setDate(new Date());
            event.setAttributeValue("time", Util.formatDate(new Date(), "HH:mm:ss", app.getTimeZone()));
            event.save();
            // Listeners learn of the new event before it becomes the current event.
            app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.setId(event.getId()));
            setCurrentEvent(event);
            return true;
        }
        return false;
    }

    public void setCurrentEvent(CmsEvent e) {
        setCurrentEvent(e, true);
    }

    public void setCurrentEvent(CmsEvent e, boolean trigger) {
        getSelectionManager().setCurrentEvent(e, trigger, null);
    }

    @Deprecated
    public long getCurrentPlanId() {
        return getSelectionManager().getCurrentPlanId();
    }

    @Deprecated
    public void setCurrentPlanId(long id) {
        getSelectionManager().setCurrentPlan(id, true, null);
    }

    @Deprecated
    public void clearCurrentPlanId() {
        getSelectionManager().clearCurrentPlan();
    }
    

    public void setCopiedLocationId(long id) {
        this.copiedLocationId = id;
    }

    public long getCopiedLocationId() {
        return this.copiedLocationId;
    }

    public boolean hasCopiedLocationId() {
        // Only positive ids count as copied; both the initial 0 and the -1 set by clear mean none.
        return this.copiedLocationId > 0L;
    }

    public void clearCopiedLocationId() {
        this.copiedLocationId = -1L;
    }
    
    public void setEditLocGeometryId(long id) {
        this.editLocGeometryId = id;
    }

    public long getEditLocGeometryId() {
        return this.editLocGeometryId;
    }

    //</editor-fold>
}
