package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.Util;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import org.openide.util.Exceptions;

public final class ThemisProject extends CmsApplication {

	//-----------------------------------------------------------
	//Attributes
	//------------------------------------------------------------
	ThemisApplication app = ThemisApplication.getInstance();
	private File projectFolder;
	private ThemisFolder projectThemisFolder;
	private CmsProject project = null;
	private CmsUser currentUser = null;
	private long copiedLocationId;
	private long editLocGeometryId;
	private long mapRefToLocId;
	private CmsLocation mapRefToLoc;
	ArrayList<Long> recentLocTemplates = new ArrayList<Long>();

	private boolean isOpening = false;

	private String tempSubfolderName = null;

	UUID newUUIDtoChangeOnCLose = null;

	public boolean restoreFromLocalToProject(ThemisFolder tf) {
		File dbfile_project = tf.getDatabaseFile();
		File dbfile_local = tf.getLocalDatabaseFile();
		if (dbfile_project.isFile()) {
			// The existing network database is moved to the backup folder before the local one
			// replaces it.
			this.moveDatabaseToBackup(tf, dbfile_project);
		}
		boolean success = getFileAccess().copy(dbfile_local, dbfile_project);
		if (success) {
			ThemisProject.removeNotAccessableFile(tf.getProjectFolder());
			getLogger().info("... database file successfully copied back to network project folder");
			getFileAccess().delete(new File(dbfile_project.getAbsolutePath() + "_orig"));

			// copy statistics file to project folder
			File localStatFile = new File(tf.getLocalProjectFolder(), "statistics.properties");
			File projectStatFile = new File(tf.getProjectFolder(), "statistics.properties");
			if (localStatFile.isFile()) {
				projectStatFile.delete();
				getFileAccess().copy(localStatFile, projectStatFile);
			}

			// copy local data folder back to project data folder
			File[] folders = tf.getLocalDataFolder().listFiles();
			if (folders != null) {
				for (File folder : folders) {
					if (folder.isDirectory()) {
						File targetFolder = new File(tf.getProjectDataFolder(), folder.getName());
						targetFolder.mkdirs();

						File[] files = folder.listFiles();
						if (files != null) {
							for (File f : files) {
								File targetFile = new File(targetFolder, f.getName());
								boolean doWriteBack = true;
								if (targetFile.exists()) {
									// check if local file has been modified since creation
									try {
										BasicFileAttributes atts = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
										long lastModified = atts.lastModifiedTime().toMillis();
										long created = atts.creationTime().toMillis();
										// A file whose modification time is within one second of
										// its creation time counts as unchanged and is skipped.
										// For example, created at 10:00:00.200 and modified at
										// 10:00:00.900 is 700 ms, so it is not copied. This check
										// applies only when the target already exists, and if the
										// attributes cannot be read the file is copied anyway.
										if (lastModified - created < 1000) { // difference smaller than 1 second
											// file has not been modified. don't write
											doWriteBack = false;
										}
									} catch (IOException ex) {
										Exceptions.printStackTrace(ex);
									}
								}

								if (doWriteBack) {
									boolean fileSuccess = getFileAccess().copy(f, targetFile);
									// Any failed file copy makes the whole restore report false,
									// so the local copy below is kept.
									success = success && fileSuccess;
									if (fileSuccess) {
										getLogger().info("... file '" + f.getName() + "' successfully copied back to network project folder");
									} else {
										getLogger().severe("Error while copying back file '" + f.getName() + "' to network project folder");
									}
								} else {
									getLogger().info("... file '" + f.getName() + "' does not need to be copied back to network project folder");
								}

							}
						}

					}
				}
			}

			// The local project is deleted only when the database and every file that needed
			// copying went back without error.
			if (success) {
				tf.deleteLocal();
			}

		}
		return success;
	}

	public void moveDatabaseToBackup(ThemisFolder tf, File dbfile) {
		File backupFolder = tf.getDatabaseBackupFolder();
		Date dbFileLastModified = new Date(dbfile.lastModified());
		String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
		File dbFileBackup = new File(backupFolder, dbFileLastModifiedString + "_themis.h2.bak");
		// The backup name comes from the file's last-modified time. If a backup with that name
		// already exists, the database file is deleted and the earlier backup is kept.
		if (!dbFileBackup.isFile()) {
			Util.move(dbfile, dbFileBackup);
		} else {
			dbfile.delete(); // backup already exists, only delete
		}
	}

	/**
	 * Returns null on success, otherwise a message for the user. The local folder is deleted only
	 * after the copy succeeded.
	 */
	public String saveLocalAsNewProject(ThemisFolder themisFile, File folder) {
		String fn = themisFile.getFolderName();
		File localFolder = themisFile.getLocalProjectFolder();
		if (!localFolder.isDirectory()) {
			return "Das lokale Verzeichnis existiert nicht: '" + localFolder.getAbsolutePath() + "'";
		}

		folder.mkdirs();
		File projectFolder = new File(folder, fn);

		// The target must not exist yet, so an existing project is never copied over.
		if (projectFolder.exists()) {
			return "In dem ausgewählten Ordner existiert bereits eine gleichnamige Datei: '" + fn + "'";
		}

		projectFolder.mkdirs();

		try {
			Util.copy(localFolder, projectFolder);
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
			return "Fehler beim Kopieren: " + ex.getMessage();
		}

		Util.delete(localFolder);

		return null;
	}

	public boolean isOpen() {
		boolean folderSet = projectThemisFolder != null;
		boolean connected = getDatastorage() != null && getDatastorage().isConnected();
		// The project does not count as open while it is still opening, even if storage is already
		// connected.
		return folderSet && connected && !isOpening;
	}

	public ArrayList<ThemisFolder> checkLocalProjects() {
		ArrayList<ThemisFolder> folders = new ArrayList<ThemisFolder>();
		File fld = app.getApplicationDataLocalProjectsFolder();
		File[] files = fld.listFiles();
		if (files != null) {
			for (File f : files) {
				// Folders ending in "_null" are deleted. Any other entry is listed only if it is a
				// directory containing db/themis.h2.db.
				if (f.getName().endsWith("_null")) {
					// delete folders ending with "_null"
					getFileAccess().delete(f);
				} else if (!f.isFile() && new File(f, "db/themis.h2.db").isFile()) {
					ThemisFolder tf = ThemisFolder.fromLocalProject(f);
					if (tf != null) {
						folders.add(tf);
					}
				}
			}
		}
		return folders;
	}

	public void changeProjectUUIDonClose(UUID newUUID) {
		newUUIDtoChangeOnCLose = newUUID;
	}

	public CmsProject getProjectElement() {
		return project;
	}

	/**
	 * Returns -1 when no project is open and 0 when the query gives no row.
	 */
	public long getLastElementId() {
		if (!isOpen()) {
			return -1;
		}
		DataRecord rec = getDatastorage().executeQuery("SELECT max(idelement) AS maxid FROM tdtaElement", true).firstRow();
		if (rec != null) {
			return rec.getLong("maxid");
		}
		return 0;
	}

	/**
	 * Returns -1 when no project is open and 0 when the query gives no row.
	 */
	public long getLastUploadId() {
		if (!isOpen()) {
			return -1;
		}
		DataRecord rec = getDatastorage().executeQuery("SELECT max(idfileupload) AS maxid FROM tdtaFileUpload", true).firstRow();
		if (rec != null) {
			return rec.getLong("maxid");
		}
		return 0;
	}

	/**
	 * Returns null when no project is open or no row is found.
	 */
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
		// The clause starts with "true" so each optional filter can be added with AND. A null type
		// or date leaves that filter out.
		String where = " true ";
		where += elementtype == null ? "" : " AND elementtype=" + Util.toSqlString(elementtype);
		where += dt == null ? "" : " AND el.metacreated > " + Util.toSqlString(dt, getTimeZone());
		DataRecord rec = getDatastorage().executeQuery("SELECT count(e.idelement) AS count FROM tdtaElement AS e INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement) WHERE " + where, true).firstRow();
		if (rec != null) {
			return rec.getInt("count");
		}
		return 0;
	}

	public String getProjectPropertiesAsString() {
		StringWriter writer = new StringWriter();
		try {
			getDatastorage().getConfig().store(writer, "");
		} catch (IOException e) {
		}
		return writer.getBuffer().toString();
	}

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
			// The project code key and ontologyversion are never overwritten from imported
			// properties.
			if (getProjectCode().equals(k) || "ontologyversion".equals(k)) {
				continue;
			}
			setProjectProperty(k, props.getProperty(k));
		}
	}

	public final void setProjectProperty(String key, String value) {
		setProjectProperty(key, value, true);
	}

	/**
	 * With no open project nothing is stored and an error dialog is shown instead.
	 */
	public final void setProjectProperty(String key, String value, boolean save) {
		if (isOpen()) {
			getDatastorage().setConfig(key, value);
		} else {
			app.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
		}
	}

	public ArrayList<String> getAttributes() {
		ArrayList<String> atts = new ArrayList<String>();
		for (CmsAttribute att : getDefaultElement("observation").getDataAttributes()) {
			// The result holds entries like "observation.<code>" and "location.<code>", leaving
			// out hidden attributes and types 17 and 18.
			if (att.isOfType(18) || att.isOfType(17)) {
				continue;
			}
			if (att.isHidden()) {
				continue;
			}

			atts.add("observation." + att.getCode());
		}
		for (CmsAttribute att : getDefaultElement("location").getDataAttributes()) {
			if (att.isOfType(18) || att.isOfType(17)) {
				continue;
			}
			if (att.isHidden()) {
				continue;
			}

			atts.add("location." + att.getCode());
		}
		return atts;
	}

	/**
	 * Nothing is logged while no project is open.
	 */
	public void createActionLog(String action, long idelement, String actiontext) {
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

	public File getProjectFolder() {
		return projectFolder;
	}

	public ThemisFolder getThemisFile() {
		return projectThemisFolder;
	}

	/**
	 * Returns null unless the folder exists as a directory. The path is <folder>/db/themis.h2.db.
	 */
	public static File getDatabaseFile(File projectFolder) {
		if (projectFolder != null && projectFolder.isDirectory()) {
			return new File(projectFolder.getAbsolutePath() + "/" + "db" + "/" + "themis" + ".h2.db");
		}
		return null;
	}

	public File getDatabaseFile() {
		return getDatabaseFile(getProjectFolder());
	}

	public File getFileLocation() {
		ThemisFolder tf = getThemisFile();
		if (tf == null) {
			return null;
		}
		return tf.getLocalDataFolder();
	}

	/**
	 * Returns null without a project folder. Otherwise the local copy is preferred, and a remote
	 * file is copied to the local data folder on first access. The local path is returned even if
	 * neither file exists.
	 */
	public File getUploadFile(String elementtype, String filename) throws IOException {
		File fld = getProjectFolder();
		if (fld == null) {
			return null;
		}
		ThemisFolder tf = getThemisFile();
		if (tf == null) {
			File folder = new File(getProjectFolder(), "data");
			return new File(folder, elementtype + "/" + filename);
		}
		File fLocal = new File(tf.getLocalDataFolder(), elementtype + "/" + filename);
		File fRemote = new File(tf.getProjectDataFolder(), elementtype + "/" + filename);
		if (fLocal.isFile()) {
			return fLocal;
		} else if (fRemote.isFile()) {
			getFileAccess().copy(fRemote, fLocal);
		}
		return fLocal;
	}

	public File getFileRemoteLocation() {
		return new File(getProjectFolder(), "data");
	}

	public File getTempfileLocationBase() {
		ThemisFolder tf = getThemisFile();
		// Without a project folder the application-wide temp folder is used.
		if (tf == null) {
			return app.getApplicationDataTempFolder();
		}
		tf.getLocalTempFolder().mkdirs();
		return tf.getLocalTempFolder();
	}

	@Override
	public File getTempfileLocation() {
		File f = getTempfileLocationBase();
		// The subfolder name is chosen once and reused until createTempFolderProcess picks a new
		// one.
		if (tempSubfolderName == null) {
			createTempFolderProcess();
		}
		File fTemp = new File(f, tempSubfolderName);
		fTemp.mkdirs();
		return fTemp;
	}

	public File getTempfile(String ext) {
		Date dt = new Date();
		// The name is the formatted date plus the epoch milliseconds, so two calls in the same
		// millisecond with the same extension give the same file.
		String filename = Util.formatDate(dt, Util.DATETIME_FILE, getTimeZone()) + dt.getTime();
		File f = new File(getTempfileLocation(), filename + "." + ext);
		return f;
	}

	public void createTempFolderProcess() {
		tempSubfolderName = Long.toString(new Date().getTime());
	}

	/**
	 * Deletes everything under the temp base, including subfolders other than the current one.
	 */
	public void clearTempfileLocation() {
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
		File f = new File(getProjectFolder(), "plansnippet");
		getFileAccess().mkdirs(f);
		return f;
	}

	//-------------------------------------------------------------
	//User
	//-------------------------------------------------------------
	public CmsUser getUser() {
		// The user is cached after the first successful lookup. An empty system user name falls
		// back to the admin user. With no open project this returns null and tries again on the
		// next call.
		if (currentUser != null) {
			return currentUser;
		}
		String username = System.getProperty("user.name");
		if (username == null || "".equals(username)) {
			currentUser = getAdminUser();
		} else {
			if (isOpen()) {
				setUser(username);
			}
		}
		return currentUser;
	}

	public void setUser(String username) {
		currentUser = createUser(username);
	}

	/**
	 * A new user gets the "themis" group, which is created first if missing, and that group
	 * becomes its main group. Both new and existing users are marked authenticated.
	 */
	public CmsUser createUser(String username) {
		CmsUser newUser = null;
		long iduser = getDatastorage().checkUser(username);
		if (iduser < 0) {
			long idgroup = getDatastorage().checkGroup("themis");
			if (idgroup < 0) {
				CmsGroup g = (CmsGroup) (Object) createElement("group", getAdminUser());
				g.setAttributeValue("groupname", "themis");
				g.save();
				idgroup = g.getId();
			}
			newUser = (CmsUser) (Object) createElement("user", getAdminUser());
			newUser.setAttributeValue("username", username);
			newUser.setAttributeValue("email", "no-email");
			newUser.setAttributeValue("sirname", "THEMIS");
			newUser.setMainGroup(idgroup, getAdminUser());
			newUser.addGroup(idgroup, 4L);
			newUser.save();
			newUser.setAuthenticated(true);
		} else {
			newUser = (CmsUser) (Object) loadElement(iduser, getAdminUser());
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
		if (getSelectionManager().getCurrentEvent() == null) {
			if (showInfo) {
				app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
			}
			return false;
		}
		return true;
	}

	/**
	 * If no event has been selected, ask user to create one, or create
	 * automatically
	 */
	public boolean checkAndCreateEvent() {
		// An id above zero means an event is already selected.
		if (getCurrentEventId() > 0) {
			return true;
		}

		boolean autoGenerate = app.getSettings().getDoAutoGenerateEvent();

		if (!autoGenerate) {
			if (!app.getDialog().showOptionDialog(app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale()), "", new Object[]{
				app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()),
				app.getProject().getResourceText("core.text.cancel", app.getLocale())})) {
				return false;
			}
		}

		// Without auto-generation the user must confirm first. The event is stamped with the
		// current date and time, announced through EVENT_SAVED, and then made current.
		CmsEvent event = (CmsEvent) createElement("event");
		event.setAttributeValue("title", app.getProject().getResourceText("app.core.text.event.auto", app.getLocale()));
		event.getDateAttribute("date").setDate(new Date());
		event.setAttributeValue("time", Util.formatDate(new Date(), "HH:mm:ss", app.getTimeZone()));
		event.save();

		app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.setId(event.getId()));

		setCurrentEvent(event);

		return true;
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
		// Ids above zero mean set. Clearing stores -1, and the initial 0 also reads as unset.
		return this.copiedLocationId > 0;
	}

	public void clearCopiedLocationId() {
		this.copiedLocationId = -1;
	}

	public void setEditLocGeometryId(long id) {
		this.editLocGeometryId = id;
	}

	public long getEditLocGeometryId() {
		return this.editLocGeometryId;
	}

	public boolean hasEditLocGeometryId() {
		return this.editLocGeometryId > 0;
	}

	public void clearEditLocGeometryId() {
		this.editLocGeometryId = -1;
	}

	public void setAddMapRefToLocId(long id) {
		this.mapRefToLocId = id;
	}

	public void setAddMapRefToLoc(CmsLocation loc) {
		this.mapRefToLoc = loc;
	}

	public long getAddMapRefToLocId() {
		return this.mapRefToLocId;
	}

	public CmsLocation getAddMapRefToLoc() {
		return this.mapRefToLoc;
	}

	public boolean hasAddMapRefToLocId() {
		// Either a location id or a location object marks a pending map reference, and clearing
		// resets both.
		return this.mapRefToLocId > 0 || this.mapRefToLoc != null;
	}

	public void clearAddMapRefToLocId() {
		this.mapRefToLocId = -1;
		this.mapRefToLoc = null;
	}

	public void updateRecentLocTemplatesList(Long metaid, boolean remove) {
		// The list is passed a Long, so remove drops the entry with that value rather than an
		// index. The entry then moves to the front, or is only dropped when remove is true.
		// Example: [5, 7, 9] with 7 added gives [7, 5, 9].
		this.recentLocTemplates.remove(metaid);
		if (!remove) {
			this.recentLocTemplates.add(0, metaid);
		}
		if (this.recentLocTemplates.size() > 10) {
			// A call adds at most one entry, so removing the last one keeps the list at ten.
			this.recentLocTemplates.remove(this.recentLocTemplates.size()-1);
		}
		// Each position is stored under lastlocationtemplateid.<index>, which
		// loadRecentLocTemplates reads back in the same order.
		for (int ii = 0; ii < this.recentLocTemplates.size(); ii++) {
			this.setProjectProperty("lastlocationtemplateid." + ii, this.recentLocTemplates.get(ii).toString());
		}
		
	}

	public ArrayList<Long> getRecentLocTemplatesList() {
		return recentLocTemplates;
	}

	public void loadRecentLocTemplates() {
		//load list
		if(isOpen()) {
			recentLocTemplates.clear();
			// Reads slots 0 to 9 and skips empty ones. A value that is not a number makes
			// Long.parseLong throw.
			for(int ii = 0; ii < 10; ii++) {
				String metaid = this.getProjectProperty("lastlocationtemplateid." + ii,"");
				if(metaid != null && !"".equals(metaid)) {
					recentLocTemplates.add(Long.parseLong(metaid));
				}
			}
		}
		
	}

	//-------------------------------------------------------------
	//Elements
	//-------------------------------------------------------------
	public CmsElement createElement(String elementtype) {
		return createElement(elementtype, getUser());
	}

	/**
	 * Returns the existing history for this event and observation pair, using the first match if
	 * there are several. Otherwise it returns a new one from createHistoryElement.
	 */
	public CmsHistory getHistoryElement(CmsEvent event, CmsObservation obs) {
		CmsHistory hist = (CmsHistory) this.getDefaultElement("history");
		CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
		s.setElementtypes("history");
		s.addWhereRelationId(hist.getAttribute("event"), "=", Long.toString(event.getId()));
		s.addWhereRelationId(hist.getAttribute("observation"), "=", Long.toString(obs.getId()));
		SearchResult result = s.search();
		if (!result.isEmpty()) {
			return (CmsHistory) loadElement(((Long) result.getResultIds().get(0)).longValue(), getUser());
		}

		return createHistoryElement(event, obs);
	}

	public CmsHistory createHistoryElement(CmsEvent event, CmsObservation obs) {
		CmsHistory hist = (CmsHistory) createElement("history");
		hist.setEventAndObservation(event, obs);
		return hist;
	}

	public void setObservationAsDoneNotDone(long observationId, boolean done) {
		setObservationAsDoneNotDone((CmsObservation) loadElement(observationId, getUser()), done, true);
	}

	public void setObservationAsDoneNotDone(CmsObservation obs, boolean done) {
		setObservationAsDoneNotDone(obs, done, true);
	}

	public void setObservationAsDoneNotDone(long observationId, boolean done, boolean trigger) {
		setObservationAsDoneNotDone((CmsObservation) loadElement(observationId, getUser()), done, trigger);
	}

}
