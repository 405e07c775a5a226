package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.ElementCache;
import at.grid.cms.content.UploadItem;
import at.grid.gui.ImagePanel;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.ThemisElementCache;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.themis.ontology.util.RollbackActions;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ImageHelper;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Application object for one Themis project: table-view settings kept as project properties, icon
 * caches, checkout of a project database to a local folder, and creation of a new project folder.
 */
public final class ThemisProject extends CmsApplication {

	private boolean localProjectCopyRenamed = false;
	
	ThemisApplication app = ThemisApplication.getInstance();
	
    private File projectFolder;
    private ThemisFolder projectThemisFolder;
    private Properties themisProperties;

    private String projectError = null;

    // ***********************
    // * getters and setters *
    // ***********************
    @Deprecated
    public boolean showAttribute(String col) {
	String[] defaultFalse = new String[] { "title", " control", "measure", "quantity", "locDimension", "freetext1",
		"freetext2", "freetext3", "risk" };
	for (String c : defaultFalse)
	    if (c.equals(col))
		return "show".equals(getProjectProperty("observationtable.column." + col, "hide"));
	return "show".equals(getProjectProperty("observationtable.column." + col, "show"));
    }

    /**
     * toggles the global visibility of an observation attribute for the table view
     */
    public void setAttributeVisibility(String col, boolean v) {
	setProjectProperty("observationtable.column." + col, v ? "show" : "hide", true);
    }

    public ArrayList<String> getObservationListAttributes() {
	// Stored as comma-separated attribute codes. An empty stored value gives an empty list instead
	// of a list with one empty string.
	String atts = getProjectProperty("observationtable.display", "fullnumber,location,observationtitle,plan,duedate,done,control");
	if (atts != null && !"".equals(atts))
	    return new ArrayList<String>(Arrays.asList(atts.split(",")));
	return new ArrayList<String>();
    }

    public void setObservationListAttributes(List<String> atts) {
	setProjectProperty("observationtable.display", String.join(",", atts), true);
    }

    /**
     * moves a specific attribute within the list of visible attributes (1-based positions)
     */
    public void moveObservationListAttribute(int i, int j) {
	List<String> atts = getObservationListAttributes();
	if (i < 1 || i > atts.size() || j < 1 || j > atts.size())
	    return;
	String item = atts.get(i - 1);
	atts.remove(i - 1);
	atts.add(j - 1, item);
	setObservationListAttributes(atts);
    }

    public String getTableAttribute(String col) {
	// The default is the text "null", not a null reference.
	return getProjectProperty("observationtable.attribute." + col, "null");
    }

    public void setTableAttribute(String tableColumn, String v) {
	setProjectProperty("observationtable.attribute." + tableColumn, v, true);
    }

    public ArrayList<String> getLocationTableColumns() {
	// Each entry has the form code:width:type, for example "locnumber:30:integer".
	String attstr = getProjectProperty("table.location.columns",
		"locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
	return new ArrayList<String>(Arrays.asList(attstr.split(",")));
    }

    public ArrayList<String> getLocationTableColumnCodes() {
	String attstr = getProjectProperty("table.location.columns",
		"locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
	ArrayList<String> codes = new ArrayList<String>();
	// The code is the part before the first colon, so "plan:70:string" gives "plan".
	for (String c : Arrays.asList(attstr.split(",")))
	    codes.add(c.split(":")[0]);
	return codes;
    }

    public void setLocationTableColumnCodes(ArrayList<String> cols) {
	getLocationTableColumns();
	String atts = String.join(",", cols);
	setProjectProperty("table.location.columns", atts);
    }

    public void setLocationTableColumns(ArrayList<String> cols) {
	String atts = String.join(",", cols);
	setProjectProperty("table.location.columns", atts);
    }

    @Deprecated
    public ArrayList<String> getObservationTableColumns() {
	String attstr = getProjectProperty("table.observation.columns", "");
	return new ArrayList<String>(Arrays.asList(attstr.split(",")));
    }

    public void clearError() {
	this.projectError = null;
    }

    public void addError(String s) {
	this.projectError = s;
    }

    public String getErrorMessage() {
	return getResourceText(this.projectError);
    }

    /**
     * Both null and an empty string mean no error.
     */
    public boolean hasError() {
	return this.projectError != null && !this.projectError.isEmpty();
    }

    // ************************
    // * cache of icon images *
    // ************************
    public static HashMap<String, Image> icons = new HashMap<>();
    private static HashMap<String, BufferedImage> icons35px = new HashMap<String, BufferedImage>();

    /**
     * Looks up the given icon name in the cache, then in the project's "icon" upload folder. Logs
     * a warning when no file is found there and returns null in that case or on an exception.
     */
    public static Image getIconImage(String fn) {
	Image img = icons.get(fn);
	if (img == null) {
	    try {
		// load from project folder
		File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
		if (iconFile != null && iconFile.isFile())
		    img = ImagePanel.readIcon(iconFile);
		else
		    ThemisApplication.getInstance().getProject().getLogger()
			    .warning("Cannot load icon: " + ((iconFile == null) ? "NULL" : iconFile.getName()));

	    } catch (Exception ex) {
		ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
	    }
	}
	return img;
    }

    /**
     * Tries the project's "icon" upload folder first, then a class resource of the same name. A
     * loaded image is scaled to 35x35 and cached. Returns null when nothing loads.
     */
    public static BufferedImage getIconImage35px(String fn) {
	BufferedImage img = icons35px.get(fn);
	if (img == null) {
	    try {
		// first try to load from project folder
		File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
		if (iconFile != null && iconFile.exists() && iconFile.isFile())
		    img = ImageHelper.loadImage(iconFile);
		else// load from predefined icon library
		    img = ImageHelper.loadImage(ThemisProject.class.getResource(fn));
		if (img != null) {
		    img = Util.resizeImage(img, 35, 35);
		    icons35px.put(fn, img);
		}
	    } catch (Exception ex) {
		ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
	    }
	}
	return img;
    }

    public ArrayList<File> getProjects(File folder, boolean includeSub) {
	return getProjects(folder, includeSub, 0, new Date().getTime());
    }

    /**
     * collect a list of child folders to the selected folder which are themis projects
     */
    public ArrayList<File> getProjects(File folder, boolean includeSub, int level, long milis) {
	ArrayList<File> projects = new ArrayList<File>();
	if (level <= 5) {
	    File[] files = folder.listFiles();
	    if (files == null)
		return projects;
	    for (File f : files) {
		if (isProjectFolder(f))
		    projects.add(f);
		else if (f.isDirectory() && includeSub)
		    projects.addAll(getProjects(f, includeSub, level + 1, milis));
	    }
	}
	return projects;
    }

    /**
     * Returns false without an item or a current event. A negative element id is editable without
     * any lookup. Otherwise the image is editable unless the first related history event is
     * signed.
     */
    public boolean isUploadImageEditable(UploadItem item) {
	if (item == null)
	    return false;
	CmsEvent ev = getSelectionManager().getCurrentEvent();
	if (ev == null)
	    return false;

	long idHistory = item.getIdelement();
	if (idHistory < 0)
	    return true;
	ArrayList<Long> eventIds = getDatastorage().getRelationIds(idHistory, "historyevent", true);
	return eventIds.isEmpty() || !isEventSigned(eventIds.get(0));
    }

    ThemisElementCache themiscache = new ThemisElementCache(this);

    @Override
    public ElementCache getCache() {
	return themiscache;
    }

    public String checkoutProject(ThemisFolder themisFile, ProgressHandler ph) {
	if (ph == null)
	    ph = new DefaultProgressHandler();
	PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger());
	RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());

	// Preconditions are checked in this order and the first failing one returns its resource key.
	// The method returns null on success, on cancel and when the local copy is kept; otherwise it
	// returns an error resource key.
	if (!themisFile.isProject())
	    return "error.checkoutproject.not-a-project";
	if (themisFile.hasLocalDatabase())
	    return "error.checkoutproject.already-checkedout";
	if (themisFile.hasProjectLock())
	    return "error.checkoutproject.project-in-use";
	if (themisFile.isServerAccess())
	    return "error.checkoutproject.server-project-no-checkout";
	if (!themisFile.hasProjectDatabase()) {
	    return "error.no-database-and-no-backup";
	}
	if (isOpen())
	    return "error.checkoutproject.a-project-is-open";

	// Size of the determinate progress bar: a base of 7 plus the file count of each of the six
	// data folders. For example, 10 plans, 4 icons and empty other folders give 7 + 10 + 4 = 21.
	int countSteps = 7;
	File folderPlans = new File(themisFile.getProjectDataFolder(), "planfile");
	countSteps += Util.countFiles(folderPlans);
	File folderIcons = new File(themisFile.getProjectDataFolder(), "icon");
	countSteps += Util.countFiles(folderIcons);
	File folderInfos = new File(themisFile.getProjectDataFolder(), "info");
	countSteps += Util.countFiles(folderInfos);
	File folderHistory = new File(themisFile.getProjectDataFolder(), "history");
	countSteps += Util.countFiles(folderHistory);
	File folderLocation = new File(themisFile.getProjectDataFolder(), "location");
	countSteps += Util.countFiles(folderLocation);
	File folderReport = new File(themisFile.getProjectDataFolder(), "report");
	countSteps += Util.countFiles(folderReport);
	ph.switchToDeterminate(countSteps);

	File dbfile_project = themisFile.getProjectDatabaseFile();
	// The project database renamed with an "_orig" suffix stands for a checked-out project.
	// Renaming it back to the plain name restores the project database.
	File dbfile_renamed = new File(dbfile_project.getAbsolutePath() + "_orig");

	ThemisProjectProperties props = new ThemisProjectProperties(themisFile);
	// Projects written by builds before 1905 that lack data/history are opened and closed once,
	// without trigger, export or prompt, before the checkout goes on.
	if (props.getThemisBuildNr() < 1905) {
	    ph.progress("Projekt wird aktualisiert ...");
	    File history = new File(props.getProjectFolder(), "data/history");
	    if (!history.isDirectory()) {
		openProject(themisFile, true, null);
		closeProject(new Closing().withoutTrigger().withoutExport().withoutAsking(), null);
	    }
	}
	ph.increaseProgress(1);

	// A held local lock means a local copy exists. The option indices follow the order of the
	// button array: 0 cancel, 1 use local copy, 2 delete local copy, 3 use remote. Any other
	// result falls through and the checkout goes on.
	if (themisFile.hasLocalLock() && themisFile.getLocalLock().isLocked()) {
	    themisFile.getLocalLock().toString();

	    int result = app.getDialog().showInfoOptionDialog("dialog.network.use-local-copy-ask",
		    "dialog.network.title",
		    new Object[] { getResourceText("text.cancel"), getResourceText("dialog.network.use-local-copy"),
			    getResourceText("dialog.network.delete-local-copy"),
			    getResourceText("dialog.network.use-remote") });

	    switch (result) {
	    case 0: // cancel
		reset();
		return null;
	    case 1: // use local copy
		return null;
	    case 2: // delete local copy
		themisFile.deleteLocal();
		getFileAccess().rename(dbfile_renamed, dbfile_project);
		break;
	    // The local folder is kept as "<name>_copy" next to the original, and the flag records
	    // that it was moved aside.
	    case 3: // use remote, keep the local copy in a new folder
		this.getFileAccess().rename(themisFile.getLocalProjectFolder(),
			new File(themisFile.getLocalProjectFolder().getParentFile(),
				themisFile.getLocalProjectFolder().getName() + "_copy"));
		localProjectCopyRenamed = true;
		getFileAccess().rename(dbfile_renamed, dbfile_project);
		break;
	    default:
		break;
	    }
	} else {// restore a renamed copy of the database file, if there is one
	    getFileAccess().rename(dbfile_renamed, dbfile_project);
	}

	tracker.start();
	tracker.checkpoint("Starting with checkout");

	// create folder of the local copy
	File localProjectFolder = themisFile.getLocalProjectFolder();
	localProjectFolder.mkdirs();
	if (app.doKeepLocalData()) {
	    rollback.add(it -> Util.delete(localProjectFolder), "deleting local folder");
	}

	ph.progress("Datenbank wird gesichert ...");
	// move a still existing renamed database file to a numbered backup
	if (dbfile_renamed.isFile()) {
	    int renamecounter = 1;
	    String renamebase = dbfile_renamed.getName();
	    File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
	    while (dbfile_renamed_bak.isFile() && renamecounter < 10) { // find next empty copy
		renamecounter++;
		dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
	    }
	    if (dbfile_renamed_bak.isFile()) {
		// all backup slots are taken, reuse slot 0
		dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + "0");
		dbfile_renamed_bak.delete();
	    }
	    getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
	    tracker.checkpoint("Project database moved to backup");
	}

	// rename the project database file
	boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
	if (!renameSuccess) {
	    reset();
	    return "error.network.cannot-rename-db-orig";
	}

	// Each completed step registers its undo action right away, so a cancel at any later check
	// rolls back only the steps already done.
	rollback.add(it -> getFileAccess().rename(dbfile_renamed, dbfile_project), "renaming database file");
	tracker.checkpoint("Project database renamed");

	ph.increaseProgress(1);
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}
	
	//copy database from project to local folder
	getLogger().finer("Copying database to a local folder: '" + localProjectFolder.getAbsolutePath() + "'");
	ph.progress("Datenbank wird ausgecheckt ...");
	if (!getFileAccess().copy(dbfile_renamed, themisFile.getLocalDatabaseFile()))
	    return "error.checkoutproject.cannot-copy-database";

	rollback.add(it -> themisFile.getLocalDatabaseFile().delete(), "database file copied to local");
	tracker.checkpoint("Database copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	// create lock files
	themisFile.createLocalLockWithCheckout();
	themisFile.createProjectLockWithCheckout();
	rollback.add(it -> themisFile.deleteLock(), "lock files created");
	tracker.checkpoint("Locks created");

	//move the database file to the database backup folder
	Date dbFileLastModified = new Date(dbfile_renamed.lastModified());
	String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
	File dbFileBackup = new File(themisFile.getDatabaseBackupFolder(), dbFileLastModifiedString + "_themis.h2.bak");
	Util.move(dbfile_renamed, dbFileBackup);
	rollback.add(it -> Util.move(dbFileBackup, dbfile_renamed), "lock files created");


	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}
	// Copying the statistics files is best effort. An IOException here does not stop the checkout.
	try {
	    // copy latest statistics file to the checked out folder on the local drive
	    File projectStatFile = new File(themisFile.getProjectFolder(), "statistics.properties");
	    File localStatFile = new File(themisFile.getLocalProjectFolder(), "statistics.properties");
	    File projectStatFile2 = new File(themisFile.getProjectFolder(), "statistics.xml");
	    File localStatFile2 = new File(themisFile.getLocalProjectFolder(), "statistics.xml");
	    Util.copy(projectStatFile, localStatFile);
	    rollback.add(it -> localStatFile.delete(), "staticstics copied");
	    Util.copy(projectStatFile2, localStatFile2);
	    rollback.add(it -> localStatFile2.delete(), "staticstics copied");
	} catch (IOException e) {
	}

	tracker.checkpoint("Statistics copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}
	// copy folders to local machine
	ph.progress("Pläne werden kopiert ...");
	File targetFolder = new File(themisFile.getLocalDataFolder(), "planfile");
	Util.copyFilesIfNewer(folderPlans, targetFolder, ph);
	ph.increaseProgress(1);
	tracker.checkpoint("Plans copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	ph.progress("Icons werden kopiert ...");
	targetFolder = new File(themisFile.getLocalDataFolder(), "icon");
	Util.copyFilesIfNewer(folderIcons, targetFolder, ph);
	ph.increaseProgress(1);
	tracker.checkpoint("Icons copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	ph.progress("Protokollvorlagen werden kopiert ...");
	targetFolder = new File(themisFile.getLocalDataFolder(), "report");
	Util.copyFilesIfNewer(folderReport, targetFolder, ph);
	ph.increaseProgress(1);
	tracker.checkpoint("Report templates copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	ph.progress("Dokumente werden kopiert ...");
	targetFolder = new File(themisFile.getLocalDataFolder(), "info");
	Util.copyFilesIfNewer(folderInfos, targetFolder, ph);
	ph.increaseProgress(1);
	tracker.checkpoint("Documents copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	ph.progress("Fotos werden kopiert ...");
	targetFolder = new File(themisFile.getLocalDataFolder(), "history");
	Util.copyFilesIfNewer(folderHistory, targetFolder, ph);
	ph.increaseProgress(1);
	tracker.checkpoint("Observation images copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	ph.progress("Fotos werden kopiert ...");
	targetFolder = new File(themisFile.getLocalDataFolder(), "location");
	Util.copyFilesIfNewer(folderLocation, targetFolder, ph);
	ph.increaseProgress(1);
	tracker.checkpoint("Location images copied to local");
	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}

	tracker.stop();
	return null;
    }

    private File themisFileDirectAccess = null;

    public boolean isThemisFileDirectAccess() {
	return this.themisFileDirectAccess != null;
    }

    public void setThemisFileDirectAccess(File f) {
	this.themisFileDirectAccess = f;
    }

    public File getThemisFileDirectAccess() {
	return this.themisFileDirectAccess;
    }

    /**
     * Returns null on success or an error resource key. A project may not be created directly
     * inside another project folder.
     */
    public String createProject(ThemisFolder themisFile, ProgressHandler ph) {
	projectFolder = themisFile.getProjectFolder();
	projectThemisFolder = themisFile;

	if (isProjectFolder(projectFolder.getParentFile()))
	    return "error.createproject.parent-is-project";

	boolean projectfolderAvailable = getFileAccess().mkdirs(projectFolder);
	if (projectfolderAvailable) {
	    // create hidden subfolders
	    getFileAccess().mkdirs(new File(projectFolder, "db"));
	    getFileAccess().setHidden(new File(projectFolder, "db"), true);
	    getFileAccess().mkdirs(new File(projectFolder, "dbbackup"));
	    getFileAccess().setHidden(new File(projectFolder, "dbbackup"), true);
	    getFileAccess().mkdirs(new File(projectFolder, "data"));
	    getFileAccess().setHidden(new File(projectFolder, "data"), true);
	    getFileAccess().mkdirs(new File(projectFolder, "temp"));
	    getFileAccess().setHidden(new File(projectFolder, "temp"), true);
	    getFileAccess().mkdirs(new File(projectFolder, "plansnippet"));
	    getFileAccess().setHidden(new File(projectFolder, "plansnippet"), true);
	    // create local properties object ...
	    getLogger().info("creating system properties ...");
	    themisProperties = createProperties();

	    File traceFile = null;

	    File dbFile = getDatabaseFile();

	    // Statistics are written only when the new database was initialised.
	    boolean dbOk = initialiseProjectDatabase(dbFile, traceFile, ph, 0);
	    if (dbOk) {
		createStatistics(getProjectStatisticsFile(themisFile));
	    }

	    // disconnect database
	    try {
		getDatastorage().close();
	    } catch (Exception ex) {
		getLogger().severe("Cannot close project database: " + ex.getLocalizedMessage());
	    }
	    getDatastorage().closeTraceFile();

	    themisFile.isProject();

	    // done successfully
	    return null;
	} else {
	    return "error.createproject.cannot-create-folder";
	}
    }

}
