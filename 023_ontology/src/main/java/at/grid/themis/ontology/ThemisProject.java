/*
 * Manages one project at a time: a project folder that holds an H2 database, data subfolders, lock
 * files and a statistics file, on top of the CmsApplication base that stores typed elements. The
 * constructor registers the element types and creates the template, selection and plan managers.
 * open, or openProject when the settings select the newer method, resolves the ThemisFolder,
 * checks locks, copies the database to a local working folder when needed, backs it up,
 * initialises the datastorage and applies updates and settings; close or closeProject reverses
 * this, copying the local database back and removing locks. Fields such as projectFolder,
 * projectThemisFolder, isOpening and usingNewOpenMethod are shared state that isOpen and the close
 * paths read and that reset clears. Once a project is open, query helpers build searches or raw
 * SQL over the element tables for events, plans, locations, observations, reports, icons and
 * statistics.
 */
package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.element.CmsAction;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsJobTemplate;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.settings.ThemisSettingsFileElement;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import org.apache.commons.io.FileUtils;
import org.openide.util.Exceptions;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.SearchResult;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.compat.MapCompat;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import org.geotools.util.LRULinkedHashMap;
import at.grid.cms.content.ElementCache;
import at.grid.cms.content.UploadItem;
import at.grid.gui.ImagePanel;
import at.grid.themis.ontology.element.ThemisElementCache;
import at.grid.util.ImageHelper;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import at.grid.themis.ontology.util.RollbackActions;

public final class ThemisProject extends CmsApplication {

	// back-up for UUID for local folder -- will be changed on close to avoid conflicts of
	// unsynced projects and projects from the target folder, when opened at same time
	UUID	newUUIDtoChangeOnClose = null;

	/**
	 * Static cache of icon images keyed by file name, shared by all instances. getIconImage looks
	 * here before reading the icon file, and both reset and the legacy open clear it, so icons of
	 * a previous project are not reused.
	 */
	public static HashMap<String, Image> icons = new HashMap<String, Image>();
	/**
	 * Static cache of icons already scaled to 35x35 pixels by getIconImage35px, keyed by the name
	 * passed in. It is cleared by reset, by the legacy open and by the legacy close, so a new
	 * project reloads and rescales its icons.
	 */
	private static HashMap<String, BufferedImage> icons35px = new HashMap<String, BufferedImage>();

	/**
	 * When set, the open project was unpacked from a single file. close and closeProject write the
	 * project back into that file if withSave is set, then delete the temporary project folder.
	 * The open methods read this value before calling reset, which clears it, and set it again at
	 * the end.
	 */
	private File themisFileDirectAccess = null;

	/**
	 * Maps three element kinds to the same codes that the CMS_PLAN, CMS_PLANFILE and CMS_ICON
	 * string constants hold; getCode returns that lower-case code.
	 */
	public enum Elementtype {
		CMS_PLAN("plan"),
		CMS_PLANFILE("planfile"),
		CMS_ICON("icon"),
		;
		private final String code;

		private Elementtype(final String c) {
			code = c;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * Levels of plan inclusion declared as plain constants; this class gives them no behaviour of
	 * its own.
	 */
	public enum PlanExport {
		NONE,
		RELEVANT,
		BUILDING,
		ALL
	}


	/**
	 * Cloud server connection, created lazily by getThemisServer from the server code stored in
	 * the settings. reset, removeThemisServer and setThemisServer(null) clear it, so the next
	 * getThemisServer call rebuilds it from the settings.
	 */
	ThemisCloudServer server = null;

	/** Version of the application **/
	public static final int BUILD_NUMBER = 2167;
	/** Date of version **/
	public static final String VERSIONDATE = "26.03.2025";
	/** Subversion of the application **/
	public static final String VERSION_SUBNUMBER = "1";
	/** Subversion of the application **/
	public static final String VERSION_BETA = "";
	/** Version of the application **/
	public static final String VERSION = (6.2f) + ("".equals(VERSION_SUBNUMBER) ? "" : ("." + VERSION_SUBNUMBER)) + (VERSION_BETA.equals("") ? "" : (".beta")) + "-" + BUILD_NUMBER;
	/** Version of the application statistics **/
	public static final String STATISTICS_VERSION = "2";

	/**
	 * Element type codes. Every constant in this block except CMS_LOG is registered with a
	 * prototype element in the constructor, and the same literal strings are used as the type
	 * argument of searches and createElement calls throughout the class.
	 */
	public static final String CMS_REPORT = "report";
	public static final String CMS_REPORTTABLE = "reporttable";
	public static final String CMS_JOBTEMPLATE = "jobtemplate";
	public static final String CMS_PLAN = "plan";
	public static final String CMS_PLANFILE = "planfile";
	public static final String CMS_ICON = "icon";
	public static final String CMS_INFO = "info";
	public static final String CMS_ACTION = "action";
	public static final String CMS_COMPANY = "company";
	public static final String CMS_EVENT = "event";
	public static final String CMS_LOCATION = "location";
	public static final String CMS_LOCATIONGROUP = "locationgroup";
	public static final String CMS_OBSERVATION = "observation";
	public static final String CMS_LOG = "log";
	public static final String CMS_HISTORY = "history";
	public static final String CMS_LOCATIONTEMPLATE = "locationtemplate";
	public static final String CMS_PROJECT = "project";
	public static final String CMS_FILTER = "filter";
	public static final String CMS_OBSERVATIONTEMPLATE = "observationtemplate";
	public static final String CMS_MEASURETEMPLATE = "measuretemplate";
	/**
	 * The stored code is "form", not the constant's name; searches such as getFormByAlias use the
	 * literal "form", so changing the value here would not change those searches.
	 */
	public static final String CMS_FORMULAR = "form";
	public static final String CMS_FORMULARHISTORY="formhistory";


	/**
	 * Localised button labels for option dialogs, filled by the constructor in the application
	 * locale. The due-date reminder in the open methods checks the chosen index: 0 applies the
	 * filter, 2 switches the reminder setting off.
	 */
	public static Object[] OPTIONS_YES_NO_DONTSHOW;
	public static Object[] OPTIONS_OK_DONTSHOW;

	/**
	 * Set when the user chose to open the remote copy and the existing local project folder was
	 * renamed with a "_copy" suffix. Both close paths then ask whether to rename that folder back
	 * or delete it; the legacy close resets the flag afterwards.
	 */
	private boolean localProjectCopyRenamed = false;

	// passwords
	public final static String CONF_DB_PWD_3 = "<DB_PASSWORD_3>";
	/**
	 * Used by createProperties as the default db.password. initialiseProjectDatabase falls back to
	 * other credentials when a connection with this one fails, and then changes the stored
	 * password.
	 */
	public final static String CONF_DB_PWD_42 = "<DB_PASSWORD_42>";

	// logging
	public final static String ACTION_PROJECT_CREATE = "project_create";
	/**
	 * Action codes stored in "action" elements by createActionLog; the open and close methods
	 * write the same values as string literals (project_create, project_open, project_close).
	 */
	public final static String ACTION_PROJECT_OPEN = "project_open";
	public final static String ACTION_PROJECT_CLOSE = "project_close";
	public final static String ACTION_LICENSE_REDUCED = "license_reduced";

	/**
	 * Codes for settings-related actions; they are plain strings with no behaviour attached in
	 * this class.
	 */
	public final static String ACTION_SYSTEMSETTING_APPLY = "systemsetting_save";
	public final static String ACTION_PROJECTSETTING_APPLY = "projectsetting_apply";
	public final static String ACTION_PROJECTSETTING_EXPORT = "projectsetting_export";
	public final static String ACTION_PROJECTSETTING_LOAD = "projectsetting_load";

	public final static String ACTION_PROJECT_SAVE = "project_save";
	public final static String ACTION_PROJECT_SYNC = "project_sync";

	// event
	public final static String ACTION_EVENT_CREATE = "event_create";
	public final static String ACTION_EVENT_EDIT = "event_edit";
	public final static String ACTION_EVENT_DELETE = "event_delete";
	public final static String ACTION_EVENT_LOCK = "event_lock";
	public final static String ACTION_EVENT_UNLOCK = "event_unlock";
	public final static String ACTION_EVENT_SIGN= "event_sign";
	public final static String ACTION_EVENT_PLAN = "event_plan";
	public final static String ACTION_EVENT_UNPLAN = "event_unplan";
	public final static String ACTION_EVENT_SETACTIVE = "event_setactive";
	public final static String ACTION_EVENT_SETINACTIVE = "event_setinactive";

	// building
	public final static String ACTION_PLAN_CREATE = "plan_create";
	public final static String ACTION_PLAN_EDIT = "plan_edit";
	public final static String ACTION_PLAN_DELETE = "plan_delete";
	public final static String ACTION_PLAN_SORT = "plan_sort";
	public final static String ACTION_PLAN_ROTATE = "plan_rotate";
	public final static String ACTION_PLAN_NEWVERSION = "plan_newversion";
	public final static String ACTION_PLAN_CALIBRATED = "plan_calibrated";
	public final static String ACTION_PLAN_CALIBRATIONREMOVED = "plan_calibrationremoved";
	
	public final static String ACTION_BUILDING_CREATE = "building_create";
	public final static String ACTION_BUILDING_EDIT = "building_edit";

	// contacts
	public final static String ACTION_CONTACT_CREATE = "contact_create";
	public final static String ACTION_CONTACT_EDIT = "contact_edit";
	public final static String ACTION_CONTACT_DELETE = "contact_delete";

	public final static String ACTION_DOCUMENT_CREATE = "document_create";
	public final static String ACTION_DOCUMENT_EDIT = "document_edit";
	public final static String ACTION_DOCUMENT_DELETE = "document_delete";

	// location
	public final static String ACTION_LOCATION_CREATE = "location_create";
	public final static String ACTION_LOCATION_EDIT = "location_edit";
	public final static String ACTION_LOCATION_MULTIEDIT = "location_multiedit";
	public final static String ACTION_LOCATION_DELETE = "location_delete";
	public final static String ACTION_LOCATION_MOVE = "location_move";
	public final static String ACTION_LOCATION_MOVELABEL = "location_movelabel";

	// observation
	public final static String ACTION_OBSERVATION_CREATE = "observation_create";
	public final static String ACTION_OBSERVATION_EDIT = "observation_edit";
	public final static String ACTION_OBSERVATION_MULTIEDIT = "observation_multiedit";
	public final static String ACTION_OBSERVATION_DELETE = "observation_delete";
	public final static String ACTION_OBSERVATION_CONTROLLED = "observation_controlled";
	public final static String ACTION_OBSERVATION_DONE = "observation_done";
	public final static String ACTION_OBSERVATION_NOTCONTROLLED = "observation_notcontrolled";

	// photos
	public final static String ACTION_PHOTO_IMPORT = "photo_import";	
	public final static String ACTION_PHOTO_INTERN = "photo_intern";
	public final static String ACTION_PHOTO_ROTATE = "photo_rotate";
	public final static String ACTION_PHOTO_DRAW = "photo_draw";
	public final static String ACTION_PHOTO_TITLE = "photo_title";

	public final static String ACTION_IMPORT_CSV = "import_csv";	

	public final static String ACTION_EMAIL_OBSERVATION = "email_observation";
	public final static String ACTION_EXPORT_REPORT = "export_report";

	// deletion
	public final static String ACTION_FILE_DELETE = "file_delete";	
	public final static String ACTION_FILE_MOVED = "file_moved";

	// conf options
	// project - infos
	public final static String CONF_LAST_LOCATIONTEMPLATE_ID = "lastlocationtemplateid";

	/**
	 * Project property keys for descriptive data. When a project element is created, its title,
	 * location, customer, number and info attributes are copied from these properties.
	 */
	public final static String CONF_CLIENT = "project.client";
	public final static String CONF_TITLE = "project.title";
	public final static String CONF_NUMBER = "project.number";
	public final static String CONF_INFO = "project.info";
	// project - settings
	public final static String CONF_PLAN = "project.plan";
	public final static String CONF_PLAN_LABEL = "project.plan.label";
	public final static String CONF_PLAN_LABELNUMBER = "project.plan.label-number";
	public final static String CONF_LOCATION = "project.location";
	/**
	 * Project-level settings keys; values are kept in the database config and read through
	 * getProjectProperty, so they are only available while a project is open.
	 */
	public final static String CONF_PLAN_LOADED = "project.plan.loaded";
	// settings
	public final static String CONF_COLOR_DEFAULT = "display.color.default";
	public final static String CONF_COLOR_SEL = "display.color.sel";
	public final static String CONF_DISPLAY_POINTSIZE = "display.point.size";
	public final static String CONF_MAPSNIPPET_SIZE = "export.plansize";
	public final static String CONF_MAPSNIPPET_WITH_LABEL = "export.mapsnippet.withlabel";
	public final static String CONF_EXPORT_ALL_IMAGES = "export.allimages";
	public final static String CONF_EXPORT_FILE_TYPE = "export.filetype";
	public final static String CONF_EXPORT_PDF_COMPRESSION = "export.pdf.compression";
	/**
	 * Prefix key ending in a dot: a panel name is appended to form the full property key for that
	 * panel's visibility.
	 */
	public final static String CONF_SHOW_PANEL = "display.loc-obs-dialog.panel.";
	public final static String CONF_LOCOBS_PANEL_DIVIDER = "display.loc-obs-dialog.divider";
	public final static String CONF_FILTER_OPENED = "display.filter";
	/**
	 * Key read by getLicenseLevel and written by setLicenseLevel; a missing value is replaced by
	 * level 10 on first read.
	 */
	public final static String CONF_LICENSE = "license.level";
	public final static String CONF_AVOID_MOVING_LABEL = "display.avoid-moving-of-label";
	/**
	 * Holds getSoftwareVersion() after each successful open; getProjectVersion reads it back and
	 * scales large values down.
	 */
	public final static String CONF_PROJECTVERSION = "project.version";

	// Location attributes
	public final static String CONF_ATT_LOCNUMBERINDIVIDUAL = "attribute.locnumber.individual";
	/**
	 * Keys for the location numbering scheme; this class declares them but reads none of them
	 * itself.
	 */
	public final static String CONF_ATT_LOCNUMBERSCHEME = "attribute.locnumber.scheme";
	public final static String CONF_ATT_LOCNUMBERSCHEME_CONSECUTIVE = "attribute.locnumber.consecutive";

	final public static int PHOTO_INTERNAL = 2;

	/**
	 * Location numbering scope codes as named: project, building and plan; the class only declares
	 * them.
	 */
	public final static int LOCATION_NUMBER_PROJECT = 0;
	public final static int LOCATION_NUMBER_BUILDING = 1;
	public final static int LOCATION_NUMBER_PLAN = 2;

	/**
	 * Starts as the singleton instance; the constructor replaces it with the application passed in
	 * before any locale text is looked up through it.
	 */
	ThemisApplication app = ThemisApplication.getInstance();

	/**
	 * True while the open project works on a local copy of the database. The legacy open sets it
	 * from openLocal and from the result of copying the network database, and the legacy close
	 * uses it to decide whether the local database must be copied back.
	 */
	boolean useLocalDatabaseCopy = false;

	// version
	public final static float VERSIONNUMBER = 6.2f;
	/**
	 * Subfolder names under the project folder. open and createProject create db, dbbackup, data,
	 * temp and plansnippet and mark each hidden; images, emails and plansnippet are also created
	 * on demand by their getters.
	 */
	public final static String FOLDER_DATA = "data";
	public final static String FOLDER_DB = "db";
	public final static String FOLDER_DB_BACKUP = "dbbackup";
	public final static String FOLDER_TEMP = "temp";
	public final static String FOLDER_CONF = "conf";
	public final static String FOLDER_IMAGES = "images";
	public final static String FOLDER_EMAILS = "emails";
	public final static String FOLDER_PLANSNIPPET = "plansnippet";
	public final static String DB_NAME = "themis";
	public final static String DB_NAME_SERVER = "themisserver";
	/**
	 * Appended to each H2 JDBC URL built in this class, selecting the page store (MV_STORE=FALSE)
	 * and disabling MVCC; open and openProject repeat the same literal inline instead of referring
	 * to the constant.
	 */
	public final static String DB_OPTIONS = ";MV_STORE=FALSE;MVCC=FALSE";
	/**
	 * Lock file in the db subfolder; when a locked project is opened as a copy, the copied
	 * db/themis.lock is deleted so the copy does not appear locked.
	 */
	public final static String PROJECT_LOCK_FILE = "themis.lock";
	public final static String PROJECT_PROPERTIES_FILE = "themis.properties";
	public final static String PROJECT_DATABASE_FILE = "themis.h2.db";
	public final static String PROJECT_DATABASE_SERVER_FILE = "themisserver.h2.db";
	/**
	 * Alternative database file name that isProjectFolderAndroidReplacement looks for and
	 * renameAndroidReplacementFile renames to themis.h2.db.
	 */
	public final static String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = "themis.h2.db.android";

	private File projectFolder;
	/**
	 * Non-null only after an open has assigned it; isOpen requires it, and reset sets it back to
	 * null.
	 */
	private ThemisFolder projectThemisFolder;
	private Properties themisProperties;
	private CmsProject project = null;
	/**
	 * Last error of an open. The legacy methods store either a resource key or an exception
	 * message; the new methods store keys through addError. getErrorMessage resolves the value as
	 * a resource key.
	 */
	private String projectError = null;
	private CmsUser currentUser = null;
	private ThemisProject masterProject = null;
	/**
	 * -1 means no copied location; hasCopiedLocationId treats only positive ids as set.
	 */
	private long copiedLocationId;
	/**
	 * Id of the location whose geometry is being edited; -1 means none, and hasEditLocGeometryId
	 * treats only positive ids as set.
	 */
	private long editLocGeometryId;

	private long mapRefToLocId; // id of the location to be set as map reference
	private CmsLocation mapRefToLoc; // location to be set as map reference

	/**
	 * Recently used location template ids, newest first, kept to at most ten entries and mirrored
	 * into the project properties lastlocationtemplateid.0 to lastlocationtemplateid.9.
	 */
	ArrayList<Long> recentLocTemplates = new ArrayList<Long>(); // for recently
	// used location templates - IDs
	final int maxCountRecentLocTemplates = 10;
	/**
	 * The three managers are created once in the constructor and kept across open and close; reset
	 * only resets the selection manager.
	 */
	private TemplateManager templateManager;
	private SelectionManager selectionManager;
	private PlanManager planManager;

	/**
	 * isOpen returns false while this is true. The open methods set it at their start, and reset
	 * clears it.
	 */
	private boolean isOpening = false;
	/**
	 * Set by openProject and openProjectDatabaseServer; the legacy close then hands over to
	 * closeProject.
	 */
	private boolean usingNewOpenMethod = false;
	private ArrayList<String> zipEntries = new ArrayList<String>();
	private ArrayList<String> zipErrors = new ArrayList<String>();

	/**
	 * Years for which getProjectStatistics writes per-year counts when forceAllYears is false;
	 * this class only clears it (in reset) and reads it.
	 */
	public ArrayList<Integer> yearsForStatistics = new ArrayList<Integer>();

	/**
	 * Name of the per-process temp subfolder: a millisecond timestamp chosen by
	 * createTempFolderProcess on the first getTempfileLocation call. reset does not clear it, so
	 * later projects reuse the same name.
	 */
	private String tempSubfolderName = null;

	/**
	 * The logger is set first so the version banner lands in the project log. The option labels
	 * need the application's locale, the prototypes are registered next, and the managers are
	 * created before reset, whose first step calls the selection manager and whose later steps
	 * clear the element cache.
	 */
	public ThemisProject(final ThemisApplication app) {
		super();

		// first line in the protocol
		setLogger(ThemisLogger.logger); // set logger here, so that info below is
		// used in logging
		getLogger().info("==================================================");
		getLogger().info("Initialising THEMIS Version " + getVersion());
		getLogger().info("==================================================");

		this.app = app; // important to set the app here!

		// These static arrays are rebuilt by each constructed instance, so the labels follow the
		// locale of the most recently created project.
		OPTIONS_YES_NO_DONTSHOW = new Object[] {
				getResourceText("app.core.text.yes", this.app.getLocale()),
				getResourceText("app.core.text.no", this.app.getLocale()),
				getResourceText("app.core.text.dontshow", this.app.getLocale()) };

		OPTIONS_OK_DONTSHOW = new Object[] {
				getResourceText("app.core.text.ok", this.app.getLocale()),
				getResourceText("app.core.text.dontshow", this.app.getLocale()) };

		// Each type code is paired with a new instance of its element class; these prototypes back
		// later calls such as getDefaultElement(code) in this class.
		addElementtype(CMS_COMPANY, new CmsCompany());
		addElementtype(CMS_EVENT, new CmsEvent());
		addElementtype(CMS_LOCATION, new CmsLocation());
		addElementtype(CMS_OBSERVATION, new CmsObservation()); 
		addElementtype(CMS_PLAN, new CmsPlan());
		addElementtype(CMS_PLANFILE, new CmsPlanfile());
		addElementtype(CMS_INFO, new CmsInfo());
		addElementtype(CMS_ICON, new CmsIcon());
		addElementtype(CMS_HISTORY, new CmsHistory());
		addElementtype(CMS_LOCATIONTEMPLATE, new CmsLocationTemplate());
		addElementtype(CMS_OBSERVATIONTEMPLATE, new CmsObservationTemplate());
		addElementtype(CMS_LOCATIONGROUP, new CmsLocationgroup());
		addElementtype(CMS_MEASURETEMPLATE, new CmsMeasureTemplate());
		addElementtype(CMS_PROJECT, new CmsProject());
		addElementtype(CMS_ACTION, new CmsAction());
		addElementtype(CMS_FILTER, new CmsFilter());
		addElementtype(CMS_JOBTEMPLATE, new CmsJobTemplate());
		// The report prototype is built with the flag false, and the reporttable code is
		// registered with ReportTableLayout rather than a Cms element class.
		addElementtype(CMS_REPORT, new CmsReport(false));
		addElementtype(CMS_REPORTTABLE, new ReportTableLayout());
		addElementtype(CMS_FORMULAR, new CmsFormular());
		addElementtype(CMS_FORMULARHISTORY,new CmsFormularHistory());

		ThemisLogger.logger.info("Elementtypes registered");

		// ---- Single Managers / Caches ------------------
		templateManager = new TemplateManager(app, this);
		selectionManager = new SelectionManager(app, this);
		planManager = new PlanManager(app, this);
		reset();

	}

	/**
	 * Parses elementtypes.xml from the configuration stream with JDOM and returns the root
	 * element. Parse and read errors are swallowed and produce null, so callers must handle a null
	 * root.
	 */
	public Element getElementtypesRoot() {

		SAXBuilder builder = new SAXBuilder();
		InputStream conf;

		try {

			conf = getConfigurationInputStream("/at/grid/themis/ontology/elementtypes.xml");

			final Document doc = builder.build(conf);
			return doc.getRootElement();

		} catch (final JDOMException e) {
		} catch (final IOException e) {
		}

		return null;
	}



	/**
	 * Builds the default configuration for a new connection. db.uri is set only when a project
	 * folder is known, with backslashes turned into slashes: folder C:\p\proj gives
	 * jdbc:h2:C:/p/proj/db/themis;MV_STORE=FALSE;MVCC=FALSE. The open methods overwrite db.uri and
	 * cms.upload.1.location afterwards to point at the local or server database.
	 */
	@Override
	protected Properties createProperties() {

		Properties props = new Properties();
		props.setProperty("db.user", "themis");
		props.setProperty("db.password", CONF_DB_PWD_42);

		// projectFolder must be assigned before this is called; the open methods set it
		// beforehand, so the URI points into the project being opened.
		if(getProjectFolder()!=null){
			props.setProperty("db.uri", "jdbc:h2:"+getProjectFolder().getAbsolutePath().replaceAll("\\\\", "/")+"/"+FOLDER_DB+"/"+DB_NAME+DB_OPTIONS);
		}

		props.setProperty("db.storageclass", "at.grid.cms.storage.H2Datastorage");
		props.setProperty("conf.elementtypes", "/at/grid/themis/ontology/elementtypes.xml");
		props.setProperty("conf.projectcode", "themis");
		// Application and database versions are taken from ThemisProjectUpdater rather than fixed
		// here, so they move with the updater's last known versions.
		props.setProperty("conf.applicationversion", Integer.toString(ThemisProjectUpdater.getLastVersion()));
		props.setProperty("conf.databaseversion", Integer.toString(ThemisProjectUpdater.getLastDatabaseVersion()));
		props.setProperty("conf.primarylang", "de");
		props.setProperty("conf.multilingual", "false");
		props.setProperty("conf.workflow", "false");
		props.setProperty("conf.showmeta", "false");
		props.setProperty("conf.timezone", "CET");
		props.setProperty("conf.elementhistory", "true");
		props.setProperty("conf.default.writeaccess", "owner");
		props.setProperty("conf.default.readaccess", "owner");
		props.setProperty("conf.bundle", "at.grid.themis.ontology.resourcebundle");
		props.setProperty("user.language", "DE");
		props.setProperty("user.country", "AT");
		props.setProperty("user.dateformat", "dd.MM.yyyy");
		props.setProperty("mail.smtp", "smtp.mail.example");
		props.setProperty("geo.srs", "");

		return props;

	}



	/**
	 * Metadata display is off regardless of state, matching conf.showmeta=false in
	 * createProperties.
	 */
	public boolean isShowMetadata() {
		return false;
	}

	/**
	 * With a project open, the zone comes from the conf.timezone property with CET as default;
	 * otherwise from the application. Dates formatted before a project is open therefore use the
	 * application zone.
	 */
	@Override
	public TimeZone getTimeZone() {
		if (isOpen()) {

			return TimeZone.getTimeZone(getProperty("conf.timezone", "CET"));

		} else {
			return app.getTimeZone();
		}
	}


	/**
	 * Parses VERSIONDATE with Util.DATE_READ in the application zone; a ParseException is
	 * swallowed and null is returned.
	 */
	public Date getVersionDate() {
		try {
			return Util.parseDate(VERSIONDATE, Util.DATE_READ, app.getTimeZone());
		} catch (ParseException ex) {
		}
		return null;
	}

	/**
	 * Loads the BundleThemis bundle for the given locale; ResourceBundle.getBundle throws
	 * MissingResourceException when no bundle matches.
	 */
	@Override
	protected ResourceBundle getApplicationResourceBundle(Locale loc) {
		final String name = "at.grid.themis.ontology.BundleThemis";
		return ResourceBundle.getBundle(name, loc);
	}

	/**
	 *
	 * Reset
	 */
	public void reset() {

		// Returns the object to the closed state without closing the database connection:
		// selection is reset without triggering, the id markers go back to -1, caches and the
		// filter are cleared, and folder, user, project element, server and all open-related flags
		// are dropped.
		getSelectionManager().reset(false, this);
		copiedLocationId = -1;
		editLocGeometryId = -1;

		this.mapRefToLocId = -1;

		recentLocTemplates.clear();
		icons.clear();
		icons35px.clear();
		// Clears the element cache so elements of the previous project are not served from memory.
		getCache().clear();
		if (app.getFilter() != null) {
			app.getFilter().clearAll(false, this);
		}
		// Once projectThemisFolder is null, isOpen reports false even if the datastorage is still
		// connected; callers that must release the database call close or closeDatabase as well.
		projectFolder = null;
		projectThemisFolder = null;
		yearsForStatistics.clear();
		currentUser = null;
		project = null;
		server = null;
		themisFileDirectAccess = null;
		isOpening = false;
		usingNewOpenMethod = false;
		localProjectCopyRenamed = false;
		newUUIDtoChangeOnClose = null;

	}

	/**
	 * These shorter overloads pass create=true, so the legacy path initialises the database in the
	 * folder before the normal open, with no Android root, no network drive, no local or checkout
	 * mode and jobs auto-loaded.
	 */
	public void open(File folder, Properties props, boolean trigger) {
		open(folder, null, props, trigger, false, true, null);
	}

	public void open(File folder, String androidRoot) {
		open(folder, androidRoot, null, false, false, true, null);
	}

	public void open(File folder, String androidRoot, Properties props, boolean trigger, ProgressHandler ph) {
		open(folder, androidRoot, props, trigger, false, true, ph);
	}

	/**
	 * Fills openLocal and checkout with false and keeps the caller's create flag.
	 */
	public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, ProgressHandler ph) {
		open(folder, androidRoot, props, trigger, networkDrive, create, false, false, ph);
	}

	/**
	 * autoLoadJobs defaults to true here, so done server jobs are offered for import after the
	 * open.
	 */
	public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
		open(folder, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, true, ph);
	}

	/**
	 * Wraps the plain folder in a new ThemisFolder, which provides lock, local-copy and backup
	 * paths for it.
	 */
	public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, boolean autoLoadJobs, ProgressHandler ph) {
		ThemisFolder themisFile = new ThemisFolder(folder);
		open(themisFile, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, autoLoadJobs, ph);
	}

	/**
	 * ThemisFolder form with autoLoadJobs defaulting to true.
	 */
	public void open(ThemisFolder tf, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
		open(tf, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, true, ph);
	}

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

        // When the settings select the newer method, everything is delegated to openProject with
        // quiet = !trigger; androidRoot, props, networkDrive, create, openLocal, checkout and
        // autoLoadJobs are then ignored.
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

        // Read before reset below, which clears themisFileDirectAccess; it is set again near the
        // end of a successful open.
        File directAccessFile = getThemisFileDirectAccess();

        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // Server settings come from the folder's server config; host, port and path stay null when
        // there is none.
        Properties serverConfig = tf.getServerConfig();
        String serverHost = serverConfig == null ? null : serverConfig.getProperty("host");
        String serverPort = serverConfig == null ? null : serverConfig.getProperty("port");
        String serverPath = serverConfig == null ? null : serverConfig.getProperty("path");
        boolean serverAccess = tf.isServerAccess() && serverConfig != null;

        // Server access forces networkDrive, create, openLocal and checkout off, so the database
        // is reached by an H2 TCP URL instead of being copied or created.
        if (serverAccess) {
            networkDrive = false;
            create = false;
            openLocal = false;
            checkout = false;
        }

        // Any error from an earlier attempt is cleared so dialogs below only show this open's
        // error.
        projectError = null;

        // Without triggering, actions stay inactive for the whole open; several early returns
        // below and the final step reactivate them.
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

        // newProject was decided just above through isProjectFolder, which caches negative answers
        // in notAccessibleFiles, so a folder rejected earlier counts as new until that entry is
        // removed.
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

        // Only reports here; the folder is created by mkdirs below. In openLocal or checkout mode
        // a missing folder is taken to mean the network drive is unavailable, and the user is told
        // that only locally cached data is used.
        if (!projectFolder.exists()) {
            if (openLocal || checkout) {
                app.getDialog().showInfoDialog("Das Netzwerk-Laufwerk ist zur Zeit nicht verfügbar, es wird nur mit den lokal zwischengespeicherten Daten gearbeitet.");
            } else {
            getLogger().info("creating project folder '" + projectFolder.getAbsolutePath() + "' ...");
            }
        }
        
        // create a folder/check access rights
        boolean projectfolderAvailable = getFileAccess().mkdirs(projectFolder);
        // The subfolders are created when the project folder could be made or create is set, and
        // each is marked hidden.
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
        
        // A project folder without write access aborts the open with an error, except in openLocal
        // mode, where this check is skipped.
        if (!openLocal && !getFileAccess().checkWriteAccess(projectFolder)) {
            getLogger().severe("No WRITE permission in project folder " + projectFolder.getAbsolutePath());
            app.getDialog().showErrorDialog("error.no-write-permission", projectFolder.getAbsolutePath());
            reset();
            return;
        }

        //= == create project properties ===============================================================
        getLogger().info("creating system properties ...");
        // Properties are rebuilt on each open; projectFolder was assigned above, so db.uri points
        // into this project.
        themisProperties = createProperties();

        File traceFile = null;

        //= == set the database folder ================================================================
        // create database for new projects
        if (create) {
            // With create, the database is initialised once to create the project element, the
            // project's UUID is stored in the folder, and the connection is closed again; the
            // regular initialisation further down reopens it.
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
            // openLocal requires the local lock to name this same project folder; a missing lock
            // or one for another folder means the local copy belongs elsewhere, so opening stops
            // with an error.
            File origLocalFolder = tf.hasLocalLock()?tf.getLocalLock().getProjectFolder():null;
            if (origLocalFolder==null||!origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                app.getDialog().showErrorDialog("error.project-mismatch-local-remote");
                reset();
                return;
            }
        }

        // Missing lock details are shown as "keine Angabe" in the locked-project dialog rather
        // than as null.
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
                // The lock belongs to another user or computer: the user either cancels, which
                // restores the actions and resets, or chooses to work on a copy created next to
                // the original folder.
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
                    // Picks the first free sibling name: for folder P it tries "P Kopie 1", then
                    // "P Kopie 2", and so on until a name does not exist.
                    int copyCount = 1;
                    File newFolder = null;
                    while (newFolder == null || newFolder.exists()) {
                        newFolder = new File(tf.getProjectFolder().getAbsoluteFile().getParentFile(), fn + " Kopie " + copyCount);
                        copyCount++;
                    }

                    // A copy failure is only printed; the open below still runs on whatever was
                    // copied.
                    try {
                        newFolder.mkdirs();
                        FileUtils.copyDirectory(tf.getProjectFolder(), newFolder);
                        // delete the copied lock file
                        File delFile = new File(newFolder, "db/themis.lock");
                        delFile.delete();
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }

                    // The copy is opened recursively with the same flags through the nine-argument
                    // overload, which sets autoLoadJobs to true; the copied lock file was deleted,
                    // so this open does not meet the lock again.
                    open(newFolder, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, null);
                    return;
                }
            } else {
                // Same computer and user: the stale remote lock is only acted on inside the
                // network-drive branch below.
                deleteRemoteLock = true;
            }

            tracker.checkpoint("ThemisProject.open() - copy created");

        }

        // While a local copy is checked out, the project database is kept under this _orig name in
        // the db folder, and several branches below rename between the two names.
        File dbfile_project = getDatabaseFile();
        File dbfile_renamed = dbfile_project == null ? null : new File(dbfile_project.getAbsolutePath() + "_orig");

        tracker.checkpoint("ThemisProject.open() - folder checked/created");

        // openLocal means working on an existing local copy; the network-drive branch below can
        // also switch this on.
        useLocalDatabaseCopy = openLocal;

        // if the project shall be opened from a network drive, create a local duplicate
        // and copy the database and files to that folder; if a project is already
        // locked, offer the option to use the local copy, or the networked copy
        File localProjectFolder = null;

        // These flags decide which master-file folders are pulled into the local data folder after
        // the database step.
        boolean copyPlanFiles = false;
        boolean copyFotoFiles = false;
        boolean copyIconsFiles = false;
        boolean copyDocumentFiles = false;

        if (networkDrive && !openLocal && !serverAccess) {
            boolean copyDatabase = true;

            // if a local copy exists, offer the option to continue work on this local copy of the project

            if (tf.hasLocalLock()) {
                // The error text is pre-set so that a later failure reports the existing local
                // copy as the cause.
                projectError = getResourceText("project-error-existing-tempdb");
                ThemisLock info = tf.getLocalLock();
                String details = info.toString();
                // Answer indices: 0 cancels, 1 keeps the local copy and skips copying the
                // database, 2 deletes the local copy and restores the _orig name, 3 moves the
                // local folder aside as "<name>_copy" and restores the _orig name so the remote
                // database is copied fresh.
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
                // The remote lock is deleted, and if the database is still under its _orig name it
                // is renamed back before the local copy is made.
                tf.deleteLock();
                // restore the database file name if it is still renamed
                if (!dbfile_project.isFile()) {
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                }
            }

            // get the local data folder as a project folder
            localProjectFolder = tf.getLocalProjectFolder();
            // The local working folder is created if missing before any database file is copied
            // into it.
            localProjectFolder.mkdirs();

            // An older _orig file is rotated out first: it becomes _orig1, or the first free of
            // _orig2 to _orig10; if all ten exist, _orig0 is deleted and reused.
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
            // A failed rename of the network database aborts the open, but is tolerated when
            // create is set.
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

                // The local copy is made from the renamed _orig file, and its success decides
                // whether the project works locally. With checkout on an existing project, every
                // master-file folder is also marked for copying.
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
                // Keeping an existing local copy also means working on the local database.
                useLocalDatabaseCopy = true;
            }

            // mark the project as checked out locally
            if (useLocalDatabaseCopy) {
                // A local lock marks the folder as checked out; without a local copy the _orig
                // rename is undone so the network database is used in place.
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
            // A project lock is written for each open except openLocal and server access.
            tf.createProjectLock();
        }
        File dbfile = getDatabaseFile();

        //= == set the database folder ===============================================================
        if (useLocalDatabaseCopy) {
            // set data folder to local user data folder
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            // set database folder to local user data folder
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
            // Uploads and the database both point to the local user data folder. The H2 URL names
            // the db folder plus "themis"; with the page store H2 adds the .h2.db suffix to that
            // name itself.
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
        // Folder and file for the backup made on each open, chosen per mode below.
        File backupFolderOnServer;
        boolean moveForBackup = false;

        // On a network drive the _orig file, if present, is moved into the backup folder, since
        // the local copy now carries the data; otherwise the local database is copied into a temp
        // folder. Outside network mode the project database is copied into its backup folder.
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
        // Backup names carry the database file's last-modified time in Util.DATETIME_FILE format
        // followed by _themis.h2.bak, so repeated opens of an unchanged database produce the same
        // backup name.
        String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());

        File dbFileBackup = new File(backupFolderOnServer, dbFileLastModifiedString + "_themis.h2.bak");
        if (dbFileOnServer.isFile()) {

            // copy database file to backup location
            try {
                // Moving empties the _orig slot; copying leaves the live database file in place.
                // Errors are only printed and the open continues.
                if (moveForBackup) {
                    Util.move(dbFileOnServer, dbFileBackup);
                } else {
                    Util.copy(dbFileOnServer, dbFileBackup);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            tracker.checkpoint("ThemisProject.open() - database moved to backup");

            // A zipped monthly backup is written once per month of the database's modification
            // time, and skipped for new projects and server access.
            if (app.getSettings().getDoMonthlyDatabaseBackup()) {
                // create a monthly backup of the database if not yet present
                String dbFileLastModifiedMonthString = Util.formatDate(dbFileLastModified, Util.DATE_FILE_YEAR_MONTH, getTimeZone());
                File dbFileBackupMonth = new File(backupFolderOnServer, dbFileLastModifiedMonthString + "_themis-monthly.h2.zip");

                // The month-named zip is only created if it does not exist yet, so the first open
                // in a month fixes that month's backup.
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

        // In checkout mode the database is not opened; only the file copies below run.
        if (!checkout) {
            // = == open database now ====================================================================
            boolean dbOk = initialiseProjectDatabase(dbfile, traceFile, ph, progress);

            tracker.checkpoint("ThemisProject.open() - database initialised");

            // On failure the local copy is discarded and the _orig database renamed back. The
            // dialog shows the stored projectError, or a general key when none was set.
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
                    // isOpen is false here when the storage is not connected, the folder is unset
                    // or isOpening is set; this is handled like a failed initialisation.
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

                // A new project takes the application's license level; an existing one keeps its
                // stored level, and getLicenseLevel stores 10 when none was set.
                projectLicenseLevel = getLicenseLevel();
                if (newProject) {
                    setLicenseLevel(appLicenseLevel);
                    projectLicenseLevel = appLicenseLevel;
                }

                // A project above the application license only shows an error and logs a failed
                // open; opening continues after that.
                if (projectLicenseLevel > appLicenseLevel) {
                    // show dialog => cannot open project
                    app.getDialog().showErrorDialog("license.insufficient-for-project");
                    createActionLog("project_open", 0, "failed, insufficient license");
                }

                // test for correct database version
                int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();

                if (dbVersionApp == 53) {
                    // this is wrong - a database SW should never be this high => replace with last known SW version
                    dbVersionApp = 52;
                    getDatastorage().setDatabaseApplicationVersion(
                            "themis",
                            dbVersionApp);
                }

                // Databases with a newer application version than the updater knows, or an
                // ontology version above 21, are closed again without export; the backup made for
                // this open is deleted and the lock removed.
                int dbVersionOnt = getDatastorage().getDatabaseVersion();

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

                // A new project gets the default settings; an existing one has its stored settings
                // applied.
                if (newProject) {
                    // init with default values
                    app.getSettings().applyProjectDefaultSettings();
                } else {
                    app.getSettings().applyProjectSettings();
                }

                // The updater's OPEN phase runs after the settings are in place; its INIT phase
                // runs from updateApplicationDatabase.
                ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);

                tracker.checkpoint("ThemisProject.open() - updates applied");

                // The action log records whether this open created the project or opened an
                // existing one.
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
                // Any exception in these steps shows the error, closes the database without
                // export, reactivates actions if needed and drops this open's backup file.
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
                // Deletes from the front of the list returned by getDatabaseBackupFileList until
                // three files remain; five backups lose the first two.
                File file = fileList.remove(0);
                getFileAccess().delete(file);
            }

            // set the database properties
            getLogger().info("updating database properties ...");

            // Values read from the database config overwrite the defaults held in
            // themisProperties.
            Properties dbProps = getDatastorage().getConfig();
            for (String k : dbProps.stringPropertyNames()) {
                themisProperties.setProperty(k, dbProps.getProperty(k));
            }

            // Caller-supplied properties go into the project config, except the project code key
            // and ontologyversion, which setProjectProperties skips.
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

        // Checkout or a fresh local copy pulls master files into the local data folder. With the
        // database open each plan element is loaded by id; otherwise the remote planfile folder is
        // copied into the local data folder as a whole.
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

            if (isOpen()) {
                // get filepath and corresponding historyelement plus observation for each
                // PHOTO => result must be sorted by observation id!
                String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n"
                        + "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n"
                        + "order by idobservation,eventdate desc, timehours desc";

                // Rows are ordered by observation, then newest history first, so the first row of
                // each observation belongs to its latest history.
                List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();

                ArrayList<String> filenames = new ArrayList<>();

                long prevObs = -1;
                long prevHist = -1;

                // For observation 7 with rows (hist 20, a.jpg), (hist 20, b.jpg), (hist 15,
                // c.jpg): a.jpg starts the group, b.jpg shares hist 20 and is kept, and c.jpg from
                // the older history is skipped.
                for (DataRecord rec : recs) {
                    long idobs = rec.getLong("idobservation");
                    long idhist = rec.getLong("idhistory");
                    String filename = rec.getString("path");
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
                // Without an open database, every history file is copied.
                getFileAccess().copy(new File(tf.getProjectDataFolder(), "history"), targetFolder);
            }
        }

        // The folder icon is set on each open, including projects opened in checkout mode.
        ThemisUtil.setProjectIcon(folder);

        isOpening = false;
        // Only when the project's level is below the application's is the title refreshed at this
        // point.
        if (projectLicenseLevel < appLicenseLevel) {
            // update the title bar for the license level after opening
            app.getGUImanager().setTitle();
        }

        tracker.checkpoint("ThemisProject.open() - license checked");

        // import thsrv jobs?
        if (autoLoadJobs && app.getSettings().hasThemisServerCode()) {
            // Done jobs for this project's UUID are listed from the server, sorted and imported
            // only after the user confirms the list; an IOException is ignored so the open
            // continues.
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
            // With triggering on, the save and selection actions fire after the import attempt
            // whether or not jobs were imported, so views reload their data.
            if (trigger) {
                app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.from(this, "after import of a job as *.themis"));
            }
        }

        // Every .themis file under the configured import folder (searched recursively, as the true
        // flag requests) is loaded; a failure is printed and recorded for that file, and the
        // remaining files are still loaded.
        ThemisSettingsFileElement autoImportFolder = app.getSettings().getAutoImportFolder();
        if (autoImportFolder.hasValue()) {
            File importFolder = autoImportFolder.getValue(true);
            ArrayList<File> files = Util.getFiles(importFolder, "themis", true);
            int counter = 1;
            ArrayList<File> errors = new ArrayList<>();
            ThemisFile tfImport = new ThemisFile();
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
            // ph was defaulted at the start, so this check only guards against later reassignment.
            if (ph != null) {
                ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
            }

            getLogger().info("checking dates for reminders ...");

            // make a temporary filter
            ThemisFilter tempFilter = new ThemisFilter(app);
            tempFilter.setTriggerEnabled(false);

            // getAppointmentInfo supplies a period as two strings; indices 1 and 0 are parsed and
            // passed to applyPeriodToDate to get the reminder horizon counted from now.
            String[] appointmentInfo = app.getAppointmentInfo();

            Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));

            // The temporary filter has triggering off, so probing due dates does not change the
            // visible filter; status 3 is combined with the due date.
            tempFilter.setDuedate(appointment,this);
            tempFilter.setStatus(3,this);

            List<DataRecord> recs = tempFilter.getFilteredObservations();
            getLogger().info("found " + recs.size() + " records for reminder ...");

            if (!recs.isEmpty()) {
                getLogger().info("showing reminder dialog ...");
                int n = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"), ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"), OPTIONS_YES_NO_DONTSHOW);
                // Choice 0 copies the same due date and status into the real filter with
                // triggering paused, so it refreshes once when re-enabled; choice 2 turns the
                // reminder setting off.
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
        notAccessibleFiles.remove(tf.getProjectFolder().getAbsolutePath());

        // The folder's status is logged, and the direct-access file cleared by reset is restored
        // below.
        tf.logStatus();

        if (directAccessFile != null) {
            setThemisFileDirectAccess(directAccessFile);
        }

        // The recent-project list and the window title are refreshed after the project is in
        // place.
        app.updateRecentProjectList();
        app.getGUImanager().setTitle();

        if (!trigger) {
            app.getActionProvider().setActive(true);
        }

        tracker.stop();

    }



    /**
     * Static cache of absolute paths already found not to be project folders, so isProjectFolder
     * can answer without touching the disk. It holds at most 100 entries, dropping the oldest
     * first, and an entry is removed when that folder opens or is written back.
     */
    private static ArrayList<String> notAccessibleFiles = new ArrayList<>();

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
        // For an existing database file it tries three credential sets in turn: the configured
        // password, a legacy password, then none. Any fallback marks the password for change once
        // a connection works. A missing file gets a single initialise call.
        getKeytables().clear();
        boolean dbOk = false;
        boolean changePassword = false;
        if (dbfile.isFile()) {
            // 1. trial: using preset password and user
            try {
                progress = 3;
                // The incoming progress value is overwritten with 3 before each attempt.
                dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
            } catch (SQLException ex) {
                projectError = ex.getLocalizedMessage();
            }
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
                    // Removing the key leaves the connection attempt without any password.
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
            try {
                progress = 3;
                dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
            } catch (SQLException ex) {
                projectError = ex.getLocalizedMessage();
            }
        }

        // All attempts failed: the last SQLException message, if any, is left in projectError.
        if (!dbOk) {
            return false;
        }
        // After connecting, db.uri is dropped from the stored database config, and if a fallback
        // credential worked, the themis user's password is reset to the current one.
        getDatastorage().removeConfig("db.uri");
        if (changePassword) {
            getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '<db-password>'", true);
        }

        if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.loadElement", app.getLocale()), 8);
        }


        // Exactly one project record is the normal case; none means a new project element is
        // created below.
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "project");
        s.setSort("e.idelement"); // use lowest id, if more than one
        List<DataRecord> recs = s.search().getResult();
        s.getSql();
        DataRecord rec = null;

        if (recs.size() == 1) {
            rec = recs.get(0);
        }
        // With several records, each is loaded in id order until one has the element code project;
        // rec is left on that record, or on the last one after the abort warning if none matches.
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
            // A negative id only shows a warning; the method still returns true.
            if (project.getId() < 0) {
                app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            }
            // projectid 0 means unset; it is filled with the current time in milliseconds and
            // saved, giving the project a number for later identification.
            if (project.getLongAttribute("projectid").getLong() == 0) {
                project.getLongAttribute("projectid").setValue(new Date().getTime());
                project.save();
            }

            // no: create project
        } else {
            // A new project element copies title, location, client, number and info from the
            // project properties, with "(kein Titel)" as the default title.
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
        // Unlike initialiseProjectDatabase, it refuses a missing file and tries only the
        // configured credentials. With create, a new project element is saved first and then found
        // by the search below.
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

        // The project element is created before the search so that the search below finds it like
        // an existing one.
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
        // No record fails with the code noProjectElement; one record is loaded directly; more show
        // a corruption warning and take the first record, in id order, whose loaded element has
        // the code project.
        switch (recs.size()) {
            case 0:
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

        if (project == null) {
            app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            return false;
        }
        // projectid 0 means unset and is filled with the current time in milliseconds.
        if (project.getLongAttribute("projectid").getLong() == 0) {
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.save();
        }
        return true;
    }

    /**
     * Reads a lock file as Java properties; any failure returns whatever was loaded so far,
     * possibly an empty object, and never null.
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

    /**
     * Legacy close; returns true when nothing is open and false when the Closing object says not
     * to close. Settings and the optional upload run while the database is open, statistics are
     * written, then reset and the connection close follow, and only after that is the local
     * database copied back.
     */
    public boolean close(Closing closing, ProgressHandler ph) {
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

        // Projects opened by openProject or openProjectDatabaseServer are closed by closeProject
        // instead.
        if (usingNewOpenMethod) {
            return closeProject(closing, ph);
        }

        // The path is copied now because reset below clears projectFolder.
        File currentProjectFolder = new File(getProjectFolder().getAbsolutePath());
        boolean doDeleteTempProject = false;
        // A direct-access project is written back into its file when withSave is set; a write
        // error aborts the close and leaves the project open.
        if (isThemisFileDirectAccess()) {

            if (closing.withSave) {
                ThemisFile tf = getProjectAsThemisFile();
                tf.setEvent(getSelectionManager().getCurrentEvent());
                try {
                    tf.saveToFile(getThemisFileDirectAccess(), true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    app.getDialog().showErrorDialog("Fehler beim Schreiben der *.themis Datei", ex);
                    return false;
                }
            }
            doDeleteTempProject = true;
        }

        // Settings are saved whatever the Closing options say; the error dialog only appears when
        // askUser is set.
        String result = app.getSettings().save(); // always save settings
        if (result != null && closing.askUser) {
            app.getDialog().showErrorDialog("warning.cannot-save-settings", app.getSettings().getSettingsFile().getParent(), result);
        }


        // The temp folder is resolved before reset, while getThemisFile still returns the
        // project's folder.
        File tempFolder = getTempfileLocationBase();

        // The full project is uploaded only when withExport is set, the auto-export setting is on
        // and the server is reachable; upload errors are printed and closing goes on.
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

        // The username is read before reset clears currentUser; it is compared with the lock owner
        // further down.
        String localUser = getUser().getUsername();

        app.getFilter().clearAll(false, this);
        // A new ThemisFolder for the same path is kept for the lock and copy-back work that
        // happens after reset.
        ThemisFolder tf = new ThemisFolder(getProjectFolder());
        // Statistics are written while the database is still open, since getProjectStatistics
        // needs an open project.
        writeStatistics(getProjectStaticsFile());

        getLogger().info("resetting project");
        reset();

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
            // The local copy is written back only if the local lock names this project folder, the
            // folder exists or can be created, the remote lock is still held and it is held by the
            // local user; otherwise the local copy is kept and, with askUser, the reason is shown.
            File origLocalFolder = tf.hasLocalLock() ? tf.getLocalLock().getProjectFolder() : null;
            if (origLocalFolder == null || !origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                keepLocal = true;
                localCopyIsDifferentProject = true;
            }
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
                // The lock and local folder are removed only when the local copy belongs to this
                // project and nothing asked to keep it.
                if (!localCopyIsDifferentProject) {
                    tf.deleteLock();
                    tf.deleteLocal();
                }
            }

            // Choice 0 renames "<local>_copy" back to the local folder name, choice 1 deletes it;
            // other answers leave it as it is.
            if (localProjectCopyRenamed && !localCopyIsDifferentProject) {
                int choice = app.getDialog().showConfirmDialogWithOptions("dialog.network.local-copy-backup-action", "dialog.network.title", new Object[0],
                        new String[]{getResourceText("dialog.network.local-copy-backup-action.rename"), getResourceText("dialog.network.local-copy-backup-action.delete")});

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
            // The rename flag is cleared whatever the user chose.
            localProjectCopyRenamed = false;
        } else {
            // Without a local copy only the project lock is removed.
            tf.deleteLock();
        }

        // clean up if temp folder exists
        if (tempFolder != null && tempFolder.canWrite()) {
            getFileAccess().delete(tempFolder);
        }

        // Selection is reset with the caller's trigger flag, so listeners are notified only when
        // the Closing asks for it.
        getSelectionManager().reset(closing.withTrigger, this);
        icons35px.clear();

        // The temporary folder of a direct-access project is deleted last, after the database is
        // closed.
        if (doDeleteTempProject) {
            Util.delete(currentProjectFolder);
        }

        // waitForTrigger makes the PROJECT_CLOSED action wait for execution before the title and
        // actions are restored.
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
        // Close for projects opened by the newer methods. Direct-access projects are saved to
        // their file if requested, closed and their temporary folder deleted, with no copy-back.
        // Other projects optionally upload to the server, apply a pending UUID change, write local
        // statistics and close the database before the local database is copied back and locks
        // removed.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();

        File currentProjectFolder = new File(getProjectFolder().getAbsolutePath());
        ThemisFolder folder = ThemisFolder.fromProject(this);

        File tempFolder = getTempfileLocationBase();
        // Called for its side effect: it creates the server from the stored code so that the
        // export check below can see it.
        getThemisServer();

        app.getSettings().save(); // always save settings
        tracker.checkpoint("ThemisProject.closeProject() - settings saved");


        // For a direct-access project, a failed file write aborts the close with the project still
        // open.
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

            // A failed delete of the temporary project folder only produces a warning; the close
            // still counts as done.
            boolean deleteSuccess = Util.delete(currentProjectFolder);
            if (!deleteSuccess) {
                app.getDialog().showErrorDialog("warning.cannot-delete-temp-project");
            }
            tracker.checkpoint("ThemisProject.closeProject() - temporary project closed");
            return true;
        } else {
            // Upload runs only when withExport is set and the server is reachable; errors are
            // printed and closing continues.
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
        // A UUID queued by changeProjectUUIDonClose is written into the project element while the
        // database is still open.
        if (newUUIDtoChangeOnClose != null) {
            getProjectElement().setUUID(newUUIDtoChangeOnClose.toString());
            getProjectElement().save();
        }

        // Statistics go to the local project folder; restoreFromLocalToProject copies them into
        // the project folder.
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
            // Reached only when the folder exists or could be created, a project lock is present
            // and its user matches the current user.
            getLogger().finer("Copying database back to project folder");
            boolean success = restoreFromLocalToProject(folder);
            tracker.checkpoint("ThemisProject.closeProject() - project restored to project folder");

            // On success the locks and the local folder are removed; on failure the local copy
            // stays in place and an error is shown.
            if (success) {

                folder.deleteLock();
                folder.deleteLocal();
                tracker.checkpoint("ThemisProject.closeProject() - local project folder deleted");
            } else {
                app.getDialog().showErrorDialog("error.network.cannot-save-back");
            }
        }



        // Same rename-back or delete choice for the "_copy" folder as in the legacy close.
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
        // reset comes after all folder work here, because it clears the folder references used
        // above.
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

    /**
     * Logs project_close while still connected, then closes the connection and the trace file;
     * returns at once if no project is open. Close errors are logged, not rethrown.
     */
    public void closeDatabase() {
        if (!isOpen()) {
            return;
        }
        createActionLog("project_close", 0, "");

        try {
            getLogger().info("closing database connection");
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
        // Builds a full-project file holding every observation id: the current filter is copied,
        // cleared so it returns all observations, and then restored.
        ThemisFile tf = new ThemisFile();
        tf.setAsFullProject();
        ThemisFilter currentFilter = app.getFilter().getCopy();
        // Clearing without triggering keeps views from reacting to the temporary filter change.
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
        // Refuses when the dump file is missing, a project is open or the target is not a project
        // folder.
        if (!dumpFile.isFile()) {
            return false;
        }
        if (isOpen()) {
            return false;
        }
        if (!isProjectFolder(projectfolder)) {
            return false;
        }
        // A .zip dump is unpacked into a temp folder named after the zip and must contain exactly
        // one file, which is then used as the dump.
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
        // The restore always targets db/themis.h2.db of the given folder.
        File dbFile = new File(projectfolder, "db/themis.h2.db");

        // The current database is renamed aside first: to themis.h2.db_backup, or _backup2,
        // _backup3 and so on if that name is taken.
        File dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup");
        int counter = 2;
        while (dbFileBackup.isFile()) {
            dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup" + counter);
            counter++;
        }
        // backup current database
        dbFile.renameTo(dbFileBackup);
        String dbfileuri = dbFile.getAbsolutePath();
        // Strips the file suffix to get the H2 database name, e.g. .../db/themis.h2.db becomes
        // .../db/themis.
        dbfileuri = dbfileuri.replaceAll(".h2.db", "");

        String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";

        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", "themis");
        connectionProperties.setProperty("password", "<db-password>");

        try {
            // H2 creates an empty database at the original path, and RUNSCRIPT executes the dump
            // into it.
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

	/**
	 * Copies the local working database back over the project database, first moving an existing
	 * project database into the backup folder. On success it also copies the statistics file and
	 * changed data files back, deletes the _orig file and, if every file copied, removes the local
	 * folder.
	 */
	public boolean restoreFromLocalToProject(ThemisFolder tf) {
		File dbfile_project = tf.getDatabaseFile();
		File dbfile_local = tf.getLocalDatabaseFile();
		// The old project database is archived rather than overwritten, so the last network
		// version remains in dbbackup.
		if (dbfile_project.isFile()) {
			this.moveDatabaseToBackup(tf, dbfile_project);
		}
		// If the database copy fails, the method returns false without touching any data file.
		boolean success = getFileAccess().copy(dbfile_local, dbfile_project);
		if (success) {
			ThemisProject.removeNotAccessableFile(tf.getProjectFolder());
			getLogger().info("... database file successfully copied back to network project folder");
			// The _orig file is no longer needed once the database is back under its normal name.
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
								// An existing target is skipped when the local file's modification
								// time is within one second of its creation time, which counts as
								// unchanged: created at t+200 ms and modified at t+900 ms gives
								// 700 ms, so no copy.
								if (targetFile.exists()) {
									// check if local file has been modified since creation
									try {
										BasicFileAttributes atts = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
										long lastModified = atts.lastModifiedTime().toMillis();
										long created = atts.creationTime().toMillis();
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
									// Any failed file copy makes the overall result false, which
									// keeps the local folder.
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

			// The local folder is removed only when the database and every copied file succeeded.
			if (success) {
				tf.deleteLocal();
			}

		}
		return success;
	}

	/**
	 * Moves the database into the backup folder under its last-modified timestamp. If a backup
	 * with that name exists, it is taken as the same state and the file is only deleted.
	 */
	public void moveDatabaseToBackup(ThemisFolder tf, File dbfile) {
		File backupFolder = tf.getDatabaseBackupFolder();
		Date dbFileLastModified = new Date(dbfile.lastModified());
		String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
		File dbFileBackup = new File(backupFolder, dbFileLastModifiedString + "_themis.h2.bak");
		if (!dbFileBackup.isFile()) {
			Util.move(dbfile, dbFileBackup);
		} else {
			dbfile.delete(); // backup already exists, only delete
		}
	}

	/**
	 * Copies a local working folder into a new project folder under the chosen parent, named like
	 * the original, and then deletes the local folder. Returns null on success, or a German
	 * message for a missing local folder, an existing target or a copy error.
	 */
	public String saveLocalAsNewProject(ThemisFolder themisFile, File folder) {
		String fn = themisFile.getFolderName();
		File localFolder = themisFile.getLocalProjectFolder();
		if (!localFolder.isDirectory()) {
			return "Das lokale Verzeichnis existiert nicht: '" + localFolder.getAbsolutePath() + "'";
		}

		folder.mkdirs();
		File projectFolder = new File(folder, fn);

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

	/**
	 * A project counts as open only when a folder is set, the storage is connected and no open is
	 * in progress.
	 */
	public boolean isOpen() {
		boolean folderSet = projectThemisFolder != null;
		boolean connected = getDatastorage() != null && getDatastorage().isConnected();
		return folderSet && connected && !isOpening;
	}

	/**
	 * Scans the application's local projects folder: entries ending in _null are deleted, and
	 * directories containing db/themis.h2.db become ThemisFolder entries when fromLocalProject
	 * returns one.
	 */
	public ArrayList<ThemisFolder> checkLocalProjects() {
		ArrayList<ThemisFolder> folders = new ArrayList<ThemisFolder>();
		File fld = app.getApplicationDataLocalProjectsFolder();
		File[] files = fld.listFiles();
		if (files != null) {
			for (File f : files) {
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

	/**
	 * Only stores the UUID; closeProject writes it into the project element before the database is
	 * closed.
	 */
	public void changeProjectUUIDonClose(UUID newUUID) {
		newUUIDtoChangeOnClose = newUUID;
	}

	/**
	 * Null while no project element has been loaded or created; reset sets it back to null.
	 */
	public CmsProject getProjectElement() {
		return project;
	}

	/**
	 * Returns -1 when closed, the highest element id when open, or 0 if the query yields no row.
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
	 * Same pattern for file uploads: -1 when closed, 0 without a row.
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
	 * Latest edit time across all element language rows in the project zone; null when closed or
	 * without a row.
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

	/**
	 * Earliest edit time across all element language rows, used as the first access date.
	 */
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

	/**
	 * Builds the WHERE clause from optional filters starting with " true ": type event plus a date
	 * gives " true  AND elementtype=<quoted type> AND el.metacreated > <date>". Null arguments
	 * drop their clause, so null and null count every element row.
	 */
	public int countElementsSince(Date dt, String elementtype) {
		if (!isOpen()) {
			return 0;
		}
		String where = " true ";
		where += elementtype == null ? "" : " AND elementtype=" + Util.toSqlString(elementtype);
		where += dt == null ? "" : " AND el.metacreated > " + Util.toSqlString(dt, getTimeZone());
		DataRecord rec = getDatastorage().executeQuery("SELECT count(e.idelement) AS count FROM tdtaElement AS e INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement) WHERE " + where, true).firstRow();
		if (rec != null) {
			return rec.getInt("count");
		}
		return 0;
	}

	/**
	 * Serialises the database config in Properties text form with an empty comment; a write error
	 * is swallowed and whatever was written is returned.
	 */
	public String getProjectPropertiesAsString() {
		StringWriter writer = new StringWriter();
		try {
			getDatastorage().getConfig().store(writer, "");
		} catch (IOException e) {
		}
		return writer.getBuffer().toString();
	}

	/**
	 * Reads from the database config only while open and returns null otherwise, so the
	 * two-argument form yields its default when no project is open.
	 */
	public final String getProjectProperty(String key) {
		if (isOpen()) {
			return getDatastorage().getConfig(key);
		}
		return null;
	}

	/**
	 * A stored null and a closed project both give the default value.
	 */
	public final String getProjectProperty(String key, String defaultvalue) {
		String result = getProjectProperty(key);
		return result == null ? defaultvalue : result;
	}

	/**
	 * Copies every key except the project code key and ontologyversion, so imported properties
	 * cannot overwrite those two.
	 */
	public final void setProjectProperties(Properties props) {
		for (String k : props.stringPropertyNames()) {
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
	 * Writes to the database config when open; when closed, an error dialog is shown and nothing
	 * is stored.
	 */
	public final void setProjectProperty(String key, String value, boolean save) {
		if (isOpen()) {
			getDatastorage().setConfig(key, value);
		} else {
			app.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
		}
	}

	/**
	 * Lists "observation.<code>" and then "location.<code>" for each visible data attribute of the
	 * prototype elements, skipping attribute types 17 and 18.
	 */
	public ArrayList<String> getAttributes() {
		ArrayList<String> atts = new ArrayList<String>();
		for (CmsAttribute att : getDefaultElement("observation").getDataAttributes()) {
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
	 * Saves an action element with user, action code, text, element id and the license's hardware
	 * id and edition; nothing is logged while no project is open.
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
	 * Returns <folder>/db/themis.h2.db for an existing directory and null otherwise; the database
	 * file itself need not exist.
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

	/**
	 * The local data folder of the ThemisFolder, or null when no folder is set.
	 */
	public File getFileLocation() {
		ThemisFolder tf = getThemisFile();
		if (tf == null) {
			return null;
		}
		return tf.getLocalDataFolder();
	}

	/**
	 * Resolves an upload file, preferring the local data copy. Without a ThemisFolder it returns
	 * the path under the project's data folder; with one, a remote-only file is copied down first,
	 * and the local path is returned even when neither file exists.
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

	/**
	 * Remote data folder of the project; null projectFolder makes a relative "data" path.
	 */
	public File getFileRemoteLocation() {
		return new File(getProjectFolder(), "data");
	}

	/**
	 * Uses the folder's local temp folder, creating it, or the application temp folder when no
	 * project folder is set.
	 */
	public File getTempfileLocationBase() {
		ThemisFolder tf = getThemisFile();
		if (tf == null) {
			return app.getApplicationDataTempFolder();
		}
		tf.getLocalTempFolder().mkdirs();
		return tf.getLocalTempFolder();
	}

	/**
	 * Returns a per-process subfolder of the temp base, named by the timestamp chosen on the first
	 * call and created if missing.
	 */
	@Override
	public File getTempfileLocation() {
		File f = getTempfileLocationBase();
		if (tempSubfolderName == null) {
			createTempFolderProcess();
		}
		File fTemp = new File(f, tempSubfolderName);
		fTemp.mkdirs();
		return fTemp;
	}

	/**
	 * Names the file from the formatted current time followed by the raw epoch milliseconds and
	 * the extension, so two calls in the same second still differ.
	 */
	public File getTempfile(String ext) {
		Date dt = new Date();
		String filename = Util.formatDate(dt, Util.DATETIME_FILE, getTimeZone()) + dt.getTime();
		File f = new File(getTempfileLocation(), filename + "." + ext);
		return f;
	}

	/**
	 * The subfolder name is the current time in milliseconds; calling this again starts a new temp
	 * subfolder for later calls.
	 */
	public void createTempFolderProcess() {
		tempSubfolderName = Long.toString(new Date().getTime());
	}

	/**
	 * Deletes everything in the temp base, including the per-process subfolders.
	 */
	public void clearTempfileLocation() {
		File[] files = getTempfileLocationBase().listFiles();
		if (files != null) {
			for (File f : files) {
				getFileAccess().delete(f);
			}
		}
	}

	/**
	 * These folder getters create their folder on demand under the project folder.
	 */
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
		// The user is cached per project. Without a system user name the admin user is used;
		// otherwise the user is created or loaded only while a project is open, so before opening
		// this can return null.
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

	/**
	 * Replaces the cached user with one loaded or created for this name.
	 */
	public void setUser(String username) {
		currentUser = createUser(username);
	}

	/**
	 * Loads an existing user by name, or creates it in the group "themis", creating that group
	 * first if needed, with placeholder email and surname. The admin user performs the creation,
	 * and both paths mark the user authenticated.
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

	/**
	 * These deprecated methods forward to the selection manager, which holds the current event and
	 * plan.
	 */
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

	/**
	 * Returns false without a current event and, if showInfo is set, shows a warning first.
	 */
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
		// Returns true at once if an event is current. Otherwise it asks the user unless
		// auto-generation is on, then creates an event titled from the resource text with today's
		// date and time, fires EVENT_SAVED and makes it current.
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

		CmsEvent event = (CmsEvent) createElement("event");
		event.setAttributeValue("title", app.getProject().getResourceText("app.core.text.event.auto", app.getLocale()));
		event.getDateAttribute("date").setDate(new Date());
		event.setAttributeValue("time", Util.formatDate(new Date(), "HH:mm:ss", app.getTimeZone()));
		event.save();

		app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.setId(event.getId()));

		setCurrentEvent(event);

		return true;
	}

	/**
	 * Setting the event triggers listeners by default.
	 */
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

	/**
	 * Id setters store the value as given; only positive ids count as set in the has... methods,
	 * and the clear methods write -1.
	 */
	public void setCopiedLocationId(long id) {
		this.copiedLocationId = id;
	}

	public long getCopiedLocationId() {
		return this.copiedLocationId;
	}

	public boolean hasCopiedLocationId() {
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

	/**
	 * A map reference target can be given by id or by element; hasAddMapRefToLocId accepts either,
	 * and clearAddMapRefToLocId clears both.
	 */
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

	/**
	 * True for a positive id or a non-null location.
	 */
	public boolean hasAddMapRefToLocId() {
		return this.mapRefToLocId > 0 || this.mapRefToLoc != null;
	}

	public void clearAddMapRefToLocId() {
		this.mapRefToLocId = -1;
		this.mapRefToLoc = null;
	}

	/**
	 * Moves the id to the front, or only removes it when remove is true, trims to ten entries and
	 * writes them to lastlocationtemplateid.0 onward. With [5, 3] and 3 added the list becomes [3,
	 * 5].
	 */
	public void updateRecentLocTemplatesList(Long metaid, boolean remove) {
		// remove(Object) is used because metaid is a Long, so the id is removed by value, not by
		// index.
		this.recentLocTemplates.remove(metaid);
		if (!remove) {
			this.recentLocTemplates.add(0, metaid);
		}
		if (this.recentLocTemplates.size() > 10) {
			this.recentLocTemplates.remove(this.recentLocTemplates.size()-1);
		}
		for (int ii = 0; ii < this.recentLocTemplates.size(); ii++) {
			this.setProjectProperty("lastlocationtemplateid." + ii, this.recentLocTemplates.get(ii).toString());
		}
		
	}

	public ArrayList<Long> getRecentLocTemplatesList() {
		return recentLocTemplates;
	}

	/**
	 * Reloads up to ten ids from lastlocationtemplateid.0 to .9, skipping empty values; a
	 * non-numeric value throws NumberFormatException.
	 */
	public void loadRecentLocTemplates() {
		//load list
		if(isOpen()) {
			recentLocTemplates.clear();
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
		// Creates as the current user; getUser can be null before a project is open.
		return createElement(elementtype, getUser());
	}

	/**
	 * Finds the history element that links this event and observation and loads the first match;
	 * otherwise returns a new, unsaved history already linked to both.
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

	/**
	 * The returned history is not saved here.
	 */
	public CmsHistory createHistoryElement(CmsEvent event, CmsObservation obs) {
		CmsHistory hist = (CmsHistory) createElement("history");
		hist.setEventAndObservation(event, obs);
		return hist;
	}

	/**
	 * Loads the observation and marks it with triggering on.
	 */
	public void setObservationAsDoneNotDone(long observationId, boolean done) {
		setObservationAsDoneNotDone((CmsObservation) loadElement(observationId, getUser()), done, true);
	}

	public void setObservationAsDoneNotDone(CmsObservation obs, boolean done) {
		setObservationAsDoneNotDone(obs, done, true);
	}

	public void setObservationAsDoneNotDone(long observationId, boolean done, boolean trigger) {
		setObservationAsDoneNotDone((CmsObservation) loadElement(observationId, getUser()), done, trigger);
	}

    //observations
    public void setObservationAsDoneNotDone(CmsObservation obs, boolean done, boolean trigger) {
        // Does nothing without a current event; only observations of type 1 or 4 take the done
        // flag, others are left unchanged.
        if (getCurrentEvent() == null) {
            return;
        }
        if (obs.isOfType(1) || obs.isOfType(4)) {
            obs.setDone(done);
            obs.save();
            if (trigger) {
                app.getFilter().resetSearchResult();
                //execute action
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(obs.getId()).from(this, "observation set as " + (done ? "DONE" : "NOT DONE")));
            }
        }
    }

    public void setObservationAsReviewed(long observationId, boolean trigger) {
        setObservationAsReviewed((CmsObservation) loadElement(observationId, getUser()), trigger);
    }

    /**
     * Without a current event nothing happens. Type 2 observations have their repeat period
     * applied before saving; other types are saved unchanged.
     */
    public void setObservationAsReviewed(CmsObservation obs, boolean trigger) {
        if (getCurrentEvent() == null) {
            return;
        }
        if (obs.isOfType(2)) {
            obs.applyRepeatPeriod();
        }
        obs.save();
        if (trigger) {
            app.getFilter().resetSearchResult();
            //execute action
            app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as reviewd"));
        }
    }

    public boolean setObservationAsNotReviewed(long observationId) {
        return setObservationAsNotReviewed((CmsObservation) loadElement(observationId, getUser()));
    }

    public boolean setObservationAsNotReviewed(long observationId, boolean trigger) {
        return setObservationAsNotReviewed((CmsObservation) loadElement(observationId, getUser()), trigger);
    }

    public boolean setObservationAsNotReviewed(CmsObservation obs) {
        return setObservationAsNotReviewed(obs, true);
    }

    /**
     * Removes the current event's history from the observation only if that history is already
     * saved and the observation has more than one history, so the last history stays. Returns
     * whether a removal happened.
     */
    public boolean setObservationAsNotReviewed(CmsObservation obs, boolean trigger) {
        if (getCurrentEvent() == null) {
            return false;
        }
        CmsHistory hist = getHistoryElement(getSelectionManager().getCurrentEvent(), obs);
        // getHistoryElement returns an unsaved history when none exists, which isNew rejects here.
        if (!hist.isNew() && obs.getRelationAttribute("histories").size() > 1) {
            obs.removeHistory(hist.getId());
            if (trigger) {
                app.getFilter().resetSearchResult();
                //execute action
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as NOT_REVIEWD"));
            }
            return true;
        }
        return false;
    }

    /**
     * All events, newest first, as element summaries.
     */
    public ArrayList<CmsElementSummary> getEvents() {
        return getEventSearchResult().getResultAsElementSummary();
    }

    public ArrayList<CmsElementSummary> getEventsSigned() {
        return getEventSearchResult(-1, -1, true).getResultAsElementSummary();
    }

    /**
     * Follows observation to history (historyobservation), history to event (historyevent), and
     * checks for a "signature" upload on the event; any row means the observation appears in a
     * signed event.
     */
    public boolean isObservationInSignedEvent(long observationId) {
        String sql = "SELECT e.idelement FROM tdtaEleEvent AS e "
                + "INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') "
                + "INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') "
                + "INNER JOIN tdtaFileUpload AS f ON (f.idelement=r1.elementto AND f.code='signature') "
                + "WHERE r2.elementto=" + observationId;

        return !getDatastorage().executeQuery(sql, true).isEmpty();
    }

    /**
     * A signed event is one with an upload whose code is "signature".
     */
    public boolean isEventSigned(long idElement) {
        String sql = "SELECT idfileupload FROM tdtaFileUpload WHERE code='signature' AND idelement=" + idElement;
        DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
        return rec != null;
    }

    /**
     * An event counts as started once any non-deleted history links to it.
     */
    public boolean isEventStarted(long idElement) {
        String sql = "SELECT idelement FROM tdtaElement AS h INNER JOIN tdtaRelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyevent') "
                + "WHERE NOT h.deleted AND r.elementto=" + idElement;
        return getDatastorage().executeQuery(sql, true).size() > 0;
    }

    /**
     * The date is read in the JVM default zone, unlike getEventDateRange, which uses the project
     * zone.
     */
    public Date getEventDate(long idElement) {
        String sql = "SELECT date AS dt FROM tdtaEleEvent AS e WHERE e.idelement=" + idElement;
        DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
        return rec == null ? null : rec.getDate("dt", TimeZone.getDefault());
    }

    public SearchResult getEventSearchResult() {
        return getEventSearchResult(-1, -1, false);
    }

    public SearchResult getEventSearchResult(int year) {
        return getEventSearchResult(year, false);
    }

    public SearchResult getEventSearchResult(int year, boolean locked) {
        return getEventSearchResult(year, -1, locked);
    }

    /**
     * Events newest first with date, time and place columns and the signature upload. Year and
     * month filters apply only when positive, and locked keeps only events that have a signature
     * upload.
     */
    public SearchResult getEventSearchResult(int year, int month, boolean locked) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("event");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("time"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("place"));
        s.addSelectUploadItem(getDefaultElement("event").getAttribute("signature"));
        if (year > 0) {
            s.addWhere("year(ele.date)=" + year);
        }
        if (month > 0) {
            s.addWhere("month(ele.date)=" + month);
        }
        if (locked) {
            s.addWhere("signaturetbl.idfileupload IS NOT NULL");
        }
        s.setSort("ele.date desc,ele.timehours desc,e.idelement desc");
        SearchResult search = s.search();
        return search;
    }

    /**
     * Date-bounded variant sorted oldest first; a null bound leaves that side open.
     */
    public SearchResult getEventSearchResult(Date fromDate, Date untilDate) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("event");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("time"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("place"));
        s.addSelectUploadItem(getDefaultElement("event").getAttribute("signature"));
        if (fromDate != null) {
            s.addWhere("ele.date >= " + Util.toSqlString(fromDate, app.getTimeZone()));
        }
        if (untilDate != null) {
            s.addWhere("ele.date <= " + Util.toSqlString(untilDate, app.getTimeZone()));
        }
        s.setSort("ele.date,ele.timehours,e.idelement");
        SearchResult r = s.search();
        r.getSql();
        return r;
    }

    /**
     * Compares each event date, cast to a day, with today's date formatted in the project zone.
     */
    public ArrayList<CmsBasicElement> getEventsForToday() {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("event");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
        s.addWhere("cast(ele.date as date)=" + Util.toSqlString(Util.formatDate(new Date(), Util.DATE_SQL, getTimeZone())));
        s.setSort("ele.timehours desc,e.idelement desc");
        return s.search().getResultAsBasicElements();
    }

    /**
     * Earliest and latest date over non-deleted events; both values are null when the query
     * returns no row.
     */
    public Pair<Date, Date> getEventDateRange() {
        DataRecord rec = getDatastorage().executeQuery("SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate FROM tdtaEleEvent AS ev INNER JOIN tdtaElement AS e ON (ev.idelement=e.idelement) WHERE NOT e.deleted", true).firstRow();
        Date dt1 = null;
        Date dt2 = null;
        if (rec != null) {
            dt1 = rec.getDate("mindate", getTimeZone());
            dt2 = rec.getDate("maxdate", getTimeZone());
        }
        return new Pair<Date, Date>(dt1, dt2);

    }

    //contacts
    public ArrayList<CmsBasicElement> getContacts() {
        // Companies are the contact elements; an empty list is returned while closed.
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
        s.addSelectMeta();
        return s.search().getResultAsBasicElements();
    }

    /**
     * Matches the title with ILIKE, so case is ignored, loads the first row's element and returns
     * it only if it is a CmsCompany.
     */
    public CmsCompany getContactByName(String name) {
        if (!isOpen()) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
        s.addSelectMeta();
        s.addWhere("el.title", "ILIKE", Util.toSqlString(name));
        DataRecord rec = s.search().firstRow();
        if (rec != null) {
            long id = rec.getLong("meta_id");
            if (id > 0) {
                CmsElement e = loadElement(id, getUser());
                if (e instanceof CmsCompany) {
                    return (CmsCompany) e;
                }
            }
        }
        return null;
    }

    //forms (formulars)
    public CmsFormular getFormByAlias(String name) {
        // Matches the alias attribute exactly and loads the first id found.
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "form");
        s.addWhereAttribute(getDefaultElement("form").getAttribute("alias"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFormular) loadElement(ids.get(0).longValue(), getUser());
    }

    /**
     * Returns null when the id loads nothing or an element of another type.
     */
    public CmsFormular getFormById(long id) {
        CmsElement e = loadElement(id, getUser());
        if (e != null && e instanceof CmsFormular) {
            return (CmsFormular) e;
        } else {
            return null;
        }
    }

    //report layout
    public ArrayList<CmsBasicElement> getReportTemplates() {
        // Only a FULL license lists report layouts. When none exist, the default report stored
        // under DEFAULT_UUID is restored from the trash, or created from the settings' default XML
        // as "Standard-Tabelle", so the list is not empty under FULL.
        if (!isOpen()) {
            return new ArrayList<>();
        }
        ArrayList<CmsBasicElement> layouts = new ArrayList<>();

        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "report");
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            layouts.addAll(s.search().getResultAsBasicElements());

            // The fallback report is added to the returned list after saving or restoring it.
            if (layouts.isEmpty()) {
                CmsReport rep = (CmsReport) loadElement(CmsReport.DEFAULT_UUID, getUser());
                if (rep == null) {
                    rep = (CmsReport) createElement("report");
                    rep.setReportFromXml(app.getSettings().getDefaultReportLayout());
                    rep.setLayoutName("Standard-Tabelle");
                    rep.save();

                } else {
                    rep.restoreFromTrash();
                }
                layouts.add(new CmsBasicElement(rep));
            }
        }
        return layouts;
    }

    public String getNewReportTemplateName(String name) {
        ArrayList<CmsBasicElement> templates = getReportTemplates();
        ArrayList<String> usedNames = new ArrayList<>();
        for (CmsBasicElement be : templates) {
            // Titles are compared case-insensitively, without the six-character format prefix
            // such as "[PDF] " that CmsReport.getTitle puts before the name.
            String title = be.getTitle();
            usedNames.add((title.matches("\\[\\w{3}\\] .*") ? title.substring(6) : title).toLowerCase());
        }
        // Numbering starts at (2): for "Plan" with "plan" and "Plan (2)" taken, it returns "Plan
        // (3)".
        int counter = 1;
        String newName = name;
        while (usedNames.contains(newName.toLowerCase())) {
            counter++;
            newName = name + " (" + counter + ")";
        }
        return newName;
    }

    /**
     * Deletes the element rows of all report table layouts with a single raw SQL statement.
     */
    public void clearReportTableLayouts() {
        getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE idElement IN (SELECT idElement FROM tdtaEleReporttable)", true);
    }

    //report table layout
    public ReportTableLayout getReportTableLayout(String name) {
        // Exact title match; the first id in title order is loaded, or null when none matches.
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        s.addWhere("el.title", "=", Util.toSqlString(name));
        ArrayList<Long> ids = s.search().getResultIds();
        return ids.isEmpty() ? null : (ReportTableLayout) loadElement(ids.get(0).longValue(), getUser());
    }

    /**
     * Same search as getReportTableLayout, but only tests for a match without loading it.
     */
    public boolean hasReportTableLayout(String name) {
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        s.addWhere("el.title", "=", Util.toSqlString(name));
        ArrayList<Long> ids = s.search().getResultIds();
        return !ids.isEmpty();
    }

    /**
     * FULL license only; each id is loaded as a full ReportTableLayout.
     */
    public ArrayList<ReportTableLayout> getReportTableLayouts() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        ArrayList<ReportTableLayout> layouts = new ArrayList<>();

        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            for (long id : s.search().getResultIds()) {
                layouts.add((ReportTableLayout) loadElement(id, getUser()));
            }
        }
        return layouts;
    }

    /**
     * Ids of all report table layouts, with no license check.
     */
    public ArrayList<Long> getReportTableLayoutIds() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
        return s.search().getResultIds();
    }

    /**
     * Saves a new element that copies the XML and name of the given layout; the given layout
     * itself is not saved.
     */
    public void addReportTableLayout(ReportTableLayout rtl) {
        ReportTableLayout rtlNew = (ReportTableLayout) createElement("reporttable");
        rtlNew.fromXML(rtl.getXml());
        rtlNew.setName(rtl.getName());
        rtlNew.save();
    }

    /**
     * Titles of all report table layouts in upper-case title order.
     */
    public ArrayList<String> getReportTableNames() {
        ArrayList<String> usedNames = new ArrayList<>();
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        for (CmsBasicElement be : s.search().getResultAsBasicElements()) {
            usedNames.add(be.getTitle());
        }
        return usedNames;
    }

    /**
     * Case-sensitive, unlike getNewReportTemplateName: "A" with "A" taken gives "A (2)".
     */
    public String getNewReportTableName(String name) {
        ArrayList<String> usedNames = getReportTableNames();
        int counter = 1;
        String newName = name;
        while (usedNames.contains(newName)) {
            counter++;
            newName = name + " (" + counter + ")";
        }
        return newName;
    }

    //documents, plans and locations
    public ArrayList<CmsElementSummary> getDocuments() {
        // Documents are the info elements; an empty list is returned while closed.
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "info");
        s.addSelectMeta();
        return s.search().getResultAsElementSummary();
    }

    /**
     * Plans ordered by their sort column, also selecting the current plan file id.
     */
    public ArrayList<CmsElementSummary> getPlans() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
        s.addSelectMeta();
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.setSort("plan.sort");
        s.addSelect("plan.currentplanfile", "currentplanfile");
        return s.search().getResultAsElementSummary();
    }

    /**
     * Titles get the building prefix in brackets: building "Haus A" and plan "EG" become "[Haus A]
     * EG"; plans without a building keep their title. The list is sorted by building, then sort.
     */
    public ArrayList<CmsBasicElement> getPlansWithBuildings() {
        ArrayList<CmsBasicElement> result = new ArrayList<>();
        if (!isOpen()) {
            return result;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
        s.addSelectMeta();
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.addSelect("plan.currentplanfile", "currentplanfile");
        CmsAttribute att = getDefaultElement("plan").getAttribute("building");
        s.addSelectRelationTerm(att);
        s.setSort("planbuilding,sort");

        ArrayList<DataRecord> rs = s.search().getResult();
        for (DataRecord rec : rs) {
            CmsBasicElement be = new CmsBasicElement(rec);
            String b = rec.getString("planbuilding");
            if (b == null) {
                b = "";
            }
            if (!"".equals(b)) {
                b = "[" + b + "] ";
            }
            be.setTitle(b + be.getTitle());
            result.add(be);
        }
        return result;
    }

    /**
     * Single-plan form of the list variant.
     */
    public ArrayList<Long> getBuildingForPlan(long idPlan) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(idPlan);
        return getBuildingForPlan(ids);
    }

    /**
     * Returns ids of locations flagged as buildings whose buildingplans relation contains any of
     * the given plan ids.
     */
    public ArrayList<Long> getBuildingForPlan(ArrayList<Long> idPlans) {
        CmsElement building = getApplication().getDefaultElement("location");
        CmsAttribute attBuilding = building.getAttribute("building");
        CmsAttribute attPlan = building.getAttribute("buildingplans");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(attBuilding);
        s.addWhereRelationId(attPlan, "IN", Util.toSqlString(idPlans, false));
        s.addWhereBoolean("ele." + attBuilding.getField(), true);
        return s.search().getResultIds();
    }

    /**
     * A negative id selects plans with no building; 0 or more matches that building id.
     */
    public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
        CmsElement plan = getApplication().getDefaultElement("plan");
        CmsAttribute att = plan.getAttribute("building");
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
        s.addSelectMeta();
        s.addSelectAttribute(plan.getAttribute("sort"));
        s.addSelectRelationId(att);
        if (idBuilding >= 0) {
            s.addWhereRelationId(att, "=", Long.toString(idBuilding));
        } else {
            s.addWhereRelationNone(att);
        }
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.setSort("plan.sort");
        return s.search().getResultAsElementSummary();
    }

    /**
     * Returns null without a license, or below FULL once 15 plans exist; otherwise an unsaved
     * plan, linked to the building when the id is positive.
     */
    public CmsPlan createPlan(long idBuilding) {
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)
                || (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) && getPlans().size() >= 15)) {
            return null;
        }

        CmsPlan ele = (CmsPlan) createElement("plan");
        if (idBuilding > 0) {
            ele.getRelationAttribute("building").add(idBuilding);
        }
        return ele;
    }

    /**
     * A positive template id copies the template's data into the new, unsaved location and records
     * the id on it, in the lastlocationtemplateid property and in the recent-template list.
     */
    public CmsLocation createLocation(long templateId) {
        CmsLocation location = (CmsLocation) createElement("location");

        //apply template data
        if (templateId > 0) {
            CmsLocationTemplate template = (CmsLocationTemplate) loadElement(templateId, getUser());
            template.applyTo(location);
            location.getLongAttribute("templateid").setValue(template.getId());

            //save as last location template id
            setProjectProperty("lastlocationtemplateid", template.getId() + "");
            updateRecentLocTemplatesList(template.getId(), false);
        }
        return location;
    }

    /**
     * Numbers the new observation from the location's next number and updates the location's MD5;
     * neither element is saved here.
     */
    public CmsObservation createObservation(CmsLocation location) {
        CmsObservation obs = (CmsObservation) createElement("observation");
        obs.setLocation(location);

        obs.setNumber(location.getNextObservationNumber());
        location.updateMD5();
        return obs;
    }

    public ArrayList<CmsElementSummary> getLocations() {
        // All locations ordered by number.
        CmsElement loc = getApplication().getDefaultElement("location");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.setSort(loc.getAttribute("number"));
        return s.search().getResultAsElementSummary();
    }

    /**
     * Finds the location whose observations relation contains the id; null when none.
     */
    public CmsLocation getLocationForObservation(long obsId) {
        CmsElement loc = getApplication().getDefaultElement("location");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addWhereRelationId(loc.getAttribute("observations"), "=", Long.toString(obsId));
        ArrayList<Long> ids = s.search().getResultIds();
        return ids.isEmpty() ? null : (CmsLocation) loadElement(ids.get(0).longValue(), getUser());
    }

    public ArrayList<CmsElementSummary> getLocationsInPlan(long idPlan) {
        // Locations whose plan attribute equals the plan id, ordered by number.
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsAttribute att = loc.getAttribute("plan");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.addSelectRelationId(att);

        s.addWhereAttribute(att, "=", Long.toString(idPlan));

        CmsLocation l = new CmsLocation();
        l.getRelationAttribute("observation").getElements();

        s.setSort(loc.getAttribute("number"));
        return s.search().getResultAsElementSummary();
    }

    /**
     * Renumbers every location in the given SQL sort order, by default building title, plan sort,
     * then id. All numbers are first set to startnumber-1 so new numbers do not collide with old
     * ones; trashed locations get -1, others createNewNumber. startnumber 1 first sets all numbers
     * to 0.
     */
    public void updateAllLocationNumbers(int startnumber, String sort, ProgressHandler ph) {
        if (sort == null) {
            sort = "p.buildingtitle,p.sort,l.idelement";
        }
        String sql = "SELECT l.idelement AS meta_id, l.number AS number, p.buildingtitle AS building, p.sort AS plansort "
                + "FROM tdtaelelocation AS l "
                + "LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan') "
                + "LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement) "
                + "LEFT JOIN tdtaRelation as r2 on (r2.elementfrom=p.idelement AND r2.relationcode='planbuilding') "
                + "LEFT JOIN tdtaElementLng AS b ON (l.idelement=b.idelement) "
                + "ORDER BY " + sort;
        // Ids come from the meta_id column of the raw query.
        ArrayList<Long> locationids = getDatastorage().executeQuery(sql, true).getResultIds();
        ph.switchToDeterminate(locationids.size());
        ph.progress(getResourceText("project.reset-location-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
        
        // Set all numbers to startnumber-1 so that they don't interfere with their newly assigned numbers
        getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startnumber-1), true);
        
        // Each location is loaded and saved one by one, with one progress step per location.
        for (long id : locationids) {
            CmsLocation l = (CmsLocation) loadElement(id, getUser());
            if (l.isTrash()) {
                l.setAttributeValue("number", "-1");
            }
            else {
                l.createNewNumber();
            }
            l.save();
            ph.progress(progressCounter++);
        }
        // After renumbering the filter result is reset and LOCATION_OBSERVATION_SAVED is fired so
        // views reload.
        ph.progressDone();
        app.getFilter().resetSearchResult();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
    }
    
    /**
     * Loads every location as admin and renumbers its observations, reporting one progress step
     * per location.
     */
    public void updateObservationNumbers(ProgressHandler ph) {
    	CmsBasicSearch s = new CmsBasicSearch(this, getAdminUser(), "location");
    	
    	List<DataRecord> recs = s.search().getResult();
        ph.switchToDeterminate(recs.size());
        ph.progress(getResourceText("project.reset-observation-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
    	
    	for(DataRecord rec : recs) {
    		CmsLocation loc = (CmsLocation) loadElement(rec.getLong("meta_id"), getAdminUser());
    		loc.updateObservationNumbers();
    		
            ph.progress(progressCounter++);
    	}
    	
        ph.progressDone();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation"));
    }


    /**
     * Returns a list of all drawings contained in the file with the given id.
     *
     * @param idupload id of the uploaded file
     * @return	ArrayList	List of all drawings.
     */
    public ArrayList<SimpleGeometry> getDrawings(long idupload) {
        // Reads the drawings of one upload, skipping "LINESTRING EMPTY" rows and rows whose WKT
        // fails to parse, which are logged.
        ArrayList<SimpleGeometry> result = new ArrayList<SimpleGeometry>();
        List<DataRecord> recs = getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + idupload, true).getResult();
        long lastGeometryId = 0;
        for (DataRecord rec : recs) {
            String wkt = rec.getString("geometry");
            if (!"LINESTRING EMPTY".equalsIgnoreCase(wkt)) {
                try {
                    SimpleGeometry g = SimpleGeometry.fromWKT(rec.getString("geometry"));
                    g.setType(rec.getInt("geometrytype"));
                    g.setId(rec.getLong("idgeometry"));

                    g.getDisplay().setColor(rec.getInt("color"), true);
                    g.getDisplay().setLinewidth(rec.getInt("linewidth"), true);
                    result.add(g);
                } catch (IllegalArgumentException ex) {
                    ThemisLogger.logger.warning("Cannot create geometry with String '" + rec.getString("geometry"));
                }
            }
        }
        return result;
    }


    /**
     * Replaces the default title column with the location's titel field and keeps only locations
     * flagged as buildings.
     */
    public ArrayList<CmsElementSummary> getBuildings() {
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.removeSelect("el.title");
        s.addSelect("ele.titel", "meta_title");
        s.addSelectAttribute(loc.getAttribute("building"));
        s.addWhereBoolean("ele.building", true);
        s.setSort("ele.titel");
        return s.search().getResultAsElementSummary();
    }


    /**
     * Saved filters by title; an empty list while closed.
     */
    public ArrayList<CmsBasicElement> getFilters() {
        if (!isOpen()) {
            return new ArrayList<CmsBasicElement>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "filter");
        s.addSelectMeta();
        s.setSort("el.title");
        return s.search().getResultAsBasicElements();
    }

    /**
     * Matches the filter's name attribute exactly and loads the first match.
     */
    public CmsFilter getFilterByName(String name) {
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "filter");
        s.addWhereAttribute(getDefaultElement("filter").getAttribute("name"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFilter) loadElement(ids.get(0), getUser());
    }

    /**
     * Case-insensitive; the first collision yields " (2)" because the counter is pre-incremented.
     * A null name is returned unchanged.
     */
    public String getNewFilterName(String name) {
        ArrayList<CmsBasicElement> filters = getFilters();
        ArrayList<String> usedNames = new ArrayList<String>();
        for (CmsBasicElement be : filters) {
            usedNames.add(be.getTitle().toLowerCase());
        }
        int counter = 1;
        String newName = name;
        while (newName != null && usedNames.contains(newName.toLowerCase())) {
            newName = name + " (" + ++counter + ")";
        }
        return newName;
    }


    /**
     * The autoexecute attribute is copied as "true" or "false" from jobtemplateautoexecute.
     */
    public ArrayList<CmsBasicElement> getJobTemplates() {
        ArrayList<CmsBasicElement> result = new ArrayList<CmsBasicElement>();
        if (!isOpen()) {
            return result;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "jobtemplate");
        s.addSelectMeta();
        s.addSelectAllAttributes("jobtemplate");
        s.setSort("el.title");
        for (DataRecord rec : s.search().getResult()) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            ele.setAttribute("autoexecute", (rec.getBoolean("jobtemplateautoexecute") ? "true" : "false"));
            result.add(ele);
        }
        return result;
    }


    /**
     * Looks up an icon by its upload file name and returns its title, or null.
     */
    public String getIconName(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        }
        return recs.get(0).getString("icontitle");
    }

    /**
     * Same lookup as getIconName, returning the loaded element instead of the title.
     */
    public CmsElement getIconByFile(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        }
        return loadElement(recs.get(0).getLong("meta_id"), getUser());
    }

    /**
     * Matches the icon's title exactly and loads the first row.
     */
    public CmsElement getIcon(String iconname) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addWhere("ele.title", "=", Util.toSqlString(iconname));
        DataRecord rec = s.search().firstRow();
        if (rec == null) {
            return null;
        }
        return loadElement(rec.getLong("meta_id"), getUser());
    }


    /**
     * Uses the application's current project for the search, and returns an empty map while
     * closed; icons are keyed by element id.
     */
    public Map<Long, CmsIcon> loadIcons() {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        Map<Long, CmsIcon> icons = new HashMap<Long, CmsIcon>();
        if (isOpen()) {
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
            s.setElementtypes("icon");
            s.setSort("el.title");
            s.addSelectMeta();
            List<CmsElementSummary> result = s.search().getResultAsElementSummary();
            for (CmsElementSummary sum : result) {
                icons.put(sum.getId(), (CmsIcon) sum.getElement());
            }
        }
        return icons;
    }

    /**
     * Each basic element gets a "file" attribute from the filepath column.
     */
    public ArrayList<CmsBasicElement> getIcons() {
        ArrayList<CmsBasicElement> icons = new ArrayList<CmsBasicElement>();
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("icon");
        s.setSort("el.title");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("icon").getUploadAttribute("file"));
        SearchResult result = s.search();
        for (DataRecord rec : result.getResult()) {
            CmsBasicElement item = new CmsBasicElement(rec);
            item.setAttribute("file", rec.getString("filepath"));
            icons.add(item);
        }
        return icons;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------

    public String getVersion() {
        // VERSION joins 6.2, the sub number and the build: "6.2.1-2167".
        return VERSION;
    }

    public String getVersionNumber() {
        // Yields "6.2.1": the float prints as 6.2 and the fixed sub number is appended after a
        // dot.
        return 6.2F+("".equals("1")? "" : ".")+"1";
    }

    /**
     * Returns this project, which is itself the application object for the CMS layer.
     */
    public CmsApplication getApplication() {
        return this;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    public PlanManager getPlanManager() {
        return planManager;
    }

    // -------------------------------------------------------------------------------------------------------------------

    public void postCreateTables() throws SQLException {

        // Create drawing table
        if (!getDatastorage().hasTable("tdtaDrawing")) {
            // The drawing table is created only if missing; its column types come from the
            // datastorage for type codes 13 and 7, and rows are keyed by upload and geometry id.
            String fieldTypeTextarea = getDatastorage().getFieldType(13, 0);
            String fieldTypeInteger = getDatastorage().getFieldType(7, 0);
            getDatastorage().executeUpdate("CREATE TABLE tdtaDrawing"
                    + " (idfileupload BIGINT, idgeometry BIGINT"
                    + ", geometry " + fieldTypeTextarea
                    + ", geometrytype " + fieldTypeInteger
                    + ", color " + fieldTypeInteger
                    + ", linewidth " + fieldTypeInteger
                    + ", PRIMARY KEY (idfileupload,idgeometry));", true);
        }

        // Create eventelement table
        if (!getDatastorage().hasTable("trelEventElement")) {
            // Links events to elements; ON DELETE CASCADE removes a row when either side is
            // deleted.
            getDatastorage().executeUpdate("CREATE TABLE trelEventElement"
                    + " (idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade"
                    + ", idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade"
                    + ", PRIMARY KEY (idevent,idelement));", true);
        }

    }

    /**
     * Updates the database.
     */
    protected synchronized void updateApplicationDatabase(ProgressHandler ph, int progressStep) {
        // progressStep is ignored; only the updater's INIT phase runs. synchronized keeps
        // concurrent calls on this object from running at the same time.
        ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.INIT, ph);
    }

    /**
     * Forgets all cached negative project-folder answers.
     */
    public static void clearProjectFolderAnalysis() {
        notAccessibleFiles.clear();
    }

    /**
     * Returns false so isProjectFolder can return its result directly; keeps at most 100 paths by
     * dropping the oldest.
     */
    private static boolean addNotAccessableFile(File f) {
        notAccessibleFiles.add(f.getAbsolutePath());
        if (notAccessibleFiles.size() > 100) {
            notAccessibleFiles.remove(0);
        }
        return false;
    }

    /**
     * Returns false for the same reason as addNotAccessableFile.
     */
    private static boolean removeNotAccessableFile(File f) {
        notAccessibleFiles.remove(f.getAbsolutePath());
        return false;
    }


    /**
     * A project folder is an existing directory that contains statistics.properties. Negative
     * answers are cached, so a folder that later gains that file still counts as no project until
     * clearProjectFolderAnalysis runs or an open removes the entry.
     */
    public static boolean isProjectFolder(File folder) {
        if (folder == null) {
            return false;
        }
        if (notAccessibleFiles.contains(folder.getAbsolutePath())) {
            return false;
        }
        if (!folder.isDirectory()) {
            return addNotAccessableFile(folder);
        }
        if (!new File(folder, "statistics.properties").isFile()) {
            return addNotAccessableFile(folder);
        }
        return true;
    }

    //  Android can store the db replacement for other systems
    public static boolean isProjectFolderAndroidReplacement(File folder) {
        // Only checks for the file; the folder itself is not validated.
        File f_android = new File(folder, "db/themis.h2.db.android");
        return f_android.isFile();
    }

    /**
     * The replacement file takes the standard database name through File.renameTo.
     */
    public void renameAndroidReplacementFile(File folder) {
        File f = new File(folder, "db/themis.h2.db");
        File f_android = new File(folder, "db/themis.h2.db.android");
        f_android.renameTo(f);
    }

    // ---------------------------------------------------------------------------------------------------
    
    public int getObservationCount() {
    	// Counts non-deleted observation elements; 0 while closed.
    	if(isOpen()) {
    		DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='observation' AND not deleted", true).firstRow();
	        if (rec != null) {
	            return rec.getInt("count");
	        }
    	}
        return 0;
    }
    
    /**
     * Retuns a HashMap with all the new observations (First observation created between date 0 and date 1)
     * @param dt0
     * @param dt1
     * @return HashMap < idObservationType, ArrayList LongObservationTypes>
     */
    public HashMap<Long, ArrayList<Long>> getNewObservations(Date dt0, Date dt1){
    	// Finds observations whose first history falls in the period: map1 lists observations with
    	// a history up to one day before dt0, map2 up to dt1, and each type's list in map2 keeps
    	// only ids absent from map1. dt0 is moved back one day on the passed Date object itself.
    	dt0.setTime(dt0.getTime() - (long)24*3600000);
    	HashMap<Long, ArrayList<Long>> map1 = getEditedObservations(null, dt0);
    	HashMap<Long, ArrayList<Long>> map2 = getEditedObservations(null, dt1);
    	for(long idtype : map2.keySet()) {
    		ArrayList<Long> newIds = new ArrayList<Long>();
    		for(long idelement: MapCompat.getOrDefault(map2, idtype, new ArrayList<Long>())) {
    			if(!MapCompat.getOrDefault(map1, idtype, new ArrayList<Long>()).contains(idelement)) {
    				newIds.add(idelement);
    			}
    		}
    		map2.put(idtype, newIds);
    	}
    	return map2;
    }
    
    /**
     * Retuns a HashMap with all observations which history entries exist
     * @param dt0
     * @param dt1
     * @return HashMap < idObservationType, ArrayList LongObservationTypes>
     */
    public HashMap<Long, ArrayList<Long>> getEditedObservations(Date dt0, Date dt1){
    	// Groups distinct observations that have at least one history under their idtype; a null
    	// bound drops that date condition.
    	HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
        String sql = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h " + 
        		"INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') " + 
        		"INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) " + 
        		"INNER JOIN tdtaelement as e on (e.idelement=o.idelement) " + 
        		"WHERE NOT e.deleted ";
    	if(dt0!=null)        
        	sql += "AND eventdate >= " + Util.toSqlString(dt0, app.getTimeZone());
        if(dt1!=null)
        	sql += "AND eventdate <= " + Util.toSqlString(dt1, app.getTimeZone());
        List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();
        for(DataRecord rec : recs) {
        	long idtype = rec.getLong("idtype");
        	long idelement = rec.getLong("idelement");
        	ArrayList<Long> lst = MapCompat.getOrDefault(map, idtype, new ArrayList<Long>());
        	if(!lst.contains(idelement)) lst.add(idelement);
        	map.put(idtype, lst);
        }
    	return map;
    }
    /**
     * Counts non-deleted location elements; 0 while closed.
     */
    public int getLocationCount() {
    	if(isOpen()) {
    		DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='location' AND not deleted", true).firstRow();
	        if (rec != null) {
	            return rec.getInt("count");
	        }
    	}
        return 0;
    }
    
    
    public int getHistoryCount() {
    	if(isOpen()) {
    		DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='history' AND not deleted", true).firstRow();
	        if (rec != null) {
	            return rec.getInt("count");
	        }
    	}
        return 0;
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    
    @Override
    public String toString() {
    	// Multi-line summary of title, folder, last access and one line per getProjectInfo entry;
    	// it needs an open project, since the project element and folder are dereferenced.
    	CmsProject p = getProjectElement();
        StringBuilder sb = new StringBuilder();
		sb.append(getResourceText("ThemisProject.project2.text", app.getLocale())).append(p.getTitle());
		sb.append(getResourceText("ThemisProject.directory.text", app.getLocale())).append(getProjectFolder().getAbsolutePath());
		sb.append(getResourceText("ThemisProject.lastEntry.text", app.getLocale())).append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
		LinkedHashMap<String,String> projectInfo = getProjectInfo();
		for(String k : projectInfo.keySet()) {
			sb.append("\n  ").append(k).append(": ").append(projectInfo.get(k));
		}
		return sb.toString();
    }
    
    /**
     * Shortcut using the application locale.
     */
    public String getResourceText(String code) {
        return getResourceText(code, app.getLocale());
    }

    /**
     * Formats the localised text with MessageFormat: text "Folder {0}" with "x" gives "Folder x".
     */
    public String getResourceText(String code, String...params) {
        String s = getResourceText(code, app.getLocale());
        return MessageFormat.format(s, (Object[])params);
    }
   
    public LinkedHashMap<String,String> getProjectInfo() {
    	// Returns counts per element type as count<type>, the deleted count, first and last
    	// access, highest ids, the project UUID and the build number; the map stays empty while
    	// closed.
    	LRULinkedHashMap<String,String> m = new LRULinkedHashMap<String,String>();
    	if(isOpen()) {
	        List<DataRecord> recs = getDatastorage().executeQuery("SELECT e.elementtype AS elementtype, count(e.idelement) AS count FROM tdtaElement AS e WHERE NOT e.deleted GROUP BY e.elementtype ORDER BY e.elementtype ", true).getResult();
	        for(DataRecord rec : recs) {
	        	m.put("count" + rec.getString("elementtype"), rec.getString("count"));
	        }
	
	        DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaElement WHERE deleted", true).firstRow();
	        m.put("countdeleted", rec.getString("count"));
	        
	        m.put("datefirstaccess", Util.formatDate(getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
	        m.put("datelastaccess", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
	        m.put("maxidelement", Long.toString(getLastElementId()));
	        m.put("maxidupload", Long.toString(getLastUploadId()));
	        m.put("projectuuid", getProjectElement().getUUID().toString());
	        m.put("themisbuild", Integer.toString(2167));
    	}
        return m;
    }

    /**
     * True when the stored license level is exactly 5.
     */
    public boolean isSpecialApp() {
        return getLicenseLevel() == 5;
    }

    
    // LICENSING
    public int getLicenseLevel() {
        // A missing level is written as 10 and returned; negative stored values count as 0; a
        // non-numeric value throws NumberFormatException.
        String l = getProjectProperty("license.level", null);
        if (l == null) {
            setLicenseLevel(10);
            return 10;
        }
        int result = Integer.parseInt(l);
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Stored as text in the project config; only possible while a project is open.
     */
    void setLicenseLevel(int licenseLevel) {
        setProjectProperty("license.level", Integer.toString(licenseLevel));
    }

    /**
     * Editing of future data is disabled regardless of project.
     */
    public boolean isEditFutureData() {
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // STATISTICS
    // ------------------------------------------------------------------------------------------

    public File getProjectStaticsFile() {
        // An open project keeps statistics in the local project folder, a closed one in the
        // project folder.
        if (isOpen()) {
            return new File(getThemisFile().getLocalProjectFolder(), "statistics.properties");
        }
        return new File(getProjectFolder(), "statistics.properties");
    }

    /**
     * Statistics file inside the folder's local copy.
     */
    public File getLocalStatisticsFile(ThemisFolder tf ) {
    	return new File(tf.getLocalProjectFolder(), "statistics.properties");
    }
    
    public File getProjectStatisticsFile(ThemisFolder tf) {
    	return  new File(tf.getProjectFolder(), "statistics.properties");        
    }
    /**
     * Replaces the file with the current statistics and marks it hidden; a write error is only
     * logged.
     */
    public void writeStatistics(File f) {
    	getFileAccess().delete(f);
        try {
        	try(OutputStream os = getFileAccess().outputStream(f)){
        		getProjectStatistics().store(os, "");
        	}
        } catch (IOException e) {
            getLogger().severe("Cannot write statistics to project folder");
        }
        getFileAccess().setHidden(f, true);
    }



    
    /**
     * Uses the stored per-year list and does not force all years.
     */
    public Properties getProjectStatistics() {
        return getProjectStatistics(false, false);
    }

    /**
     * Collects the project statistics, starting from the values stored in the statistics file.
     *
     * @param forceAllYears
     * @param dosave
     * @return
     */
    public Properties getProjectStatistics(boolean forceAllYears, boolean dosave) {
        // Starts from the existing statistics file, so per-year keys not recomputed this time keep
        // their old values, then overwrites the current totals. Returns null while closed; dosave
        // is not read here.
        if (!isOpen()) {
            return null;
        }

        getLogger().info("updating project statistics");

        Properties stats = new Properties();
        File propsfile = getProjectStaticsFile();

        // load old values if available
        if (propsfile.isFile()) {
            try (FileReader reader = new FileReader(propsfile)) {
                stats.load(reader);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ThemisFolder.class.getName()).log(Level.SEVERE, null, ex);
            }
            getFileAccess().setHidden(propsfile, true);
        }

        // The statistics format version is written with each update.
        stats.setProperty("version", "2");
        stats.setProperty("project.dbversion", Integer.toString(getDatastorage().getDatabaseApplicationVersion()));
        stats.setProperty("count.plans", Integer.toString(getDatastorage().getElementtypeCount("plan")));
        stats.setProperty("count.buildings", Integer.toString(getDatastorage().getElementtypeCount("location", "tdtaelelocation", "building")));
        stats.setProperty("count.locations", Integer.toString(getDatastorage().getElementtypeCount("location")));

        // The newest event's title, or "-" when there are no events.
        DataRecord rec = getEventSearchResult().firstRow();
        stats.setProperty("last.event", rec != null ? rec.getString("meta_title") : "-");

        if (getProjectElement() != null) {
            stats.setProperty("access.creator", getProjectElement().getAttributeValue("meta_iduser_name"));
        }
        stats.setProperty("access.last-user", getUser().getUsername());
        stats.setProperty("access.last", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
        stats.setProperty("access.first", Util.formatDate(getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
        if (getProjectElement() != null) {
            stats.setProperty("project.id", getProjectElement().getAttributeValue("projectid"));
            stats.setProperty("project.title", getProjectElement().getAttributeValue("projecttitle"));
            stats.setProperty("project.number", getProjectElement().getAttributeValue("projectnumber"));
            File projectimagefile = getProjectElement().getUploadAttribute("projectimage").getFirstUploadItemFile();
            stats.setProperty("project.image", projectimagefile == null ? "" : projectimagefile.getName());
            stats.setProperty("project.uuid", getProjectElement().getUUID().toString());
        }
        // Observation counts cover types 1 and 2 only, taken from observations with at least one
        // history; the total is their sum.
        int count = 0;
        HashMap<Long, ArrayList<Long>> observations = getEditedObservations(null, null);
        for (int idtype : new Integer[]{1, 2}) {
            int typecount = 0;
            if (observations.containsKey((long) idtype)) {
                typecount = observations.get((long) idtype).size();
            }
            count += typecount;
            stats.setProperty("count.observations.type" + idtype, Integer.toString(typecount));
        }
        stats.setProperty("count.observations", Integer.toString(count));
        stats.setProperty("count.events", Integer.toString(getDatastorage().getElementtypeCount("event")));
        // Open tasks: observations with status 1 and real type 4 or 1, counted by id.
        ThemisFilter f = new ThemisFilter(app, false);
        f.setStatus(1, this);
        f.getObsRealType().addListOr(4L, 1L);
        stats.setProperty("count.opentasks", Integer.toString(f.getFilteredObservationIds().size()));

        // Next due date: the earliest due date of observations that are not done and not deleted,
        // or "-" without a row.
        rec = getDatastorage().executeQuery("SELECT min(duedate) AS nextduedate FROM tdtaeleobservation WHERE duedate IS NOT null AND (NOT done OR done IS NULL) AND NOT idelement IN (select idelement from tdtaelement where deleted) ", true).firstRow();
        String dt = rec != null ? Util.formatDate(rec.getDate("nextduedate", getTimeZone()), Util.DATE_READ, getTimeZone()) : "-";
        stats.setProperty("next.duedate", dt);
        // event count, check count, observation count, new observation count per year
        ArrayList<Integer> yearsToProcess = new ArrayList<>();
        // With forceAllYears every year from the first to the last event is processed, so events
        // spanning two years give those two years; otherwise yearsForStatistics is used.
        if (forceAllYears) {
            Pair<Date, Date> range = getEventDateRange();
            Calendar cal = new GregorianCalendar();

            if (range.value1 != null && range.value2 != null) {
                cal.setTime(range.value1);
                int year1 = cal.get(Calendar.YEAR);
                cal.setTime(range.value2);
                int year2 = cal.get(Calendar.YEAR);
                for (int yy = year1; yy <= year2; yy++) {
                    yearsToProcess.add(yy);
                }
            }
        } else {
            yearsToProcess.addAll(yearsForStatistics);
        }
        // Event and check counts per year compare the date columns against the year's first and
        // last day as text.
        for (int year : yearsToProcess) {
            stats.setProperty("count.events." + year,
                    Integer.toString(getDatastorage().getElementtypeCount("event",
                            getDefaultElement("event").getTablename(),
                            "date >= '" + year + "-01-01' AND " + "date <= '" + year + "-12-31'")));
            stats.setProperty("count.checks." + year,
                    Integer.toString(getDatastorage().getElementtypeCount("history", getDefaultElement("history").getTablename(),
                            "eventdate >= '" + year + "-01-01' AND " + "eventdate <= '" + year + "-12-31'")));
            // Per year: observations with a history up to the year's last day, counted
            // cumulatively and not only that year, and new observations whose first history lies
            // in the year.
            Date dt1 = new GregorianCalendar(year, 0, 1).getTime();
            Date dt2 = new GregorianCalendar(year, 11, 31).getTime();
            observations = getEditedObservations(null, dt2);

            count = 0;
            for (long idtype : observations.keySet()) {
                count += observations.get(idtype).size();
                stats.setProperty("count.observations.type" + idtype + "." + year, Integer.toString(observations.get(idtype).size()));
            }
            stats.setProperty("count.observations." + year, Integer.toString(count));
            // getNewObservations moves dt1 back one day itself, which is why the year start is
            // passed unchanged.
            observations = getNewObservations(dt1, dt2);
            count = 0;
            for (long idtype : observations.keySet()) {
                count += observations.get(idtype).size();
                stats.setProperty("count.newobservations.type" + idtype + "." + year, Integer.toString(observations.get(idtype).size()));
            }
            stats.setProperty("count.newobservations." + year, Integer.toString(count));
        }

        return stats;
    }

    /**
     * Parses an XML zip entry with external general and parameter entities disabled.
     */
    public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException { // load the document
        InputStream inputStream = zip.getInputStream(entry);
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(inputStream);
        Util.closeStream(inputStream);
        return doc;
    }

    public static int getSoftwareVersion() {
        // "6.2.1-2167" splits into "6.2.1", then into 6, 2 and 1; the result is 6*100+2 = 602, and
        // the sub number is ignored.
        String[] v1 = VERSION.split("-"); // VERSION-BUILD
        String[] v2 = v1[0].split("\\."); // major.minor...

        // major * 100 + minor, so that v1.22 < v2.4
        int v = Integer.parseInt(v2[0]) * 100;
        if (v2.length > 1) {
            v += Integer.parseInt(v2[1]);
        }
        return v;
    }

    public int getProjectVersion () {
        // A missing property gives 403; values above 9999 are divided by 100, so 60201 gives 602.
        String v = getProjectProperty("project.version");
        if (v == null) return 403;
        int vInt = Integer.parseInt(v);
        if (vInt > 9999) {
            vInt = vInt/100;
        }
        return vInt;
    }
    public String getProjectError() {
        return projectError;
    }

    @Deprecated
    public boolean showAttribute(String col) {
        // columns that are hidden unless explicitly shown
        String[] defaultFalse = {"title", " control", "measure", "quantity", "locDimension", "freetext1", "freetext2", "freetext3", "risk"};
        // Listed columns default to hidden and all others to shown; the stored value "show"
        // decides either way.
        for (String c : defaultFalse) {
            if (c.equals(col)) {
                return "show".equals(getProjectProperty("observationtable.column." + col, "hide"));
            }
        }
        return "show".equals(getProjectProperty("observationtable.column." + col, "show"));
    }

    /**
     * Stores "show" or "hide" per column.
     */
    public void setAttributeVisibility(String col, boolean v) {
        setProjectProperty("observationtable.column." + col, v ? "show" : "hide", true);
    }

    public ArrayList<String> getObservationListAttributes() {
        // Defaults to the standard column list; an empty stored value gives an empty list.
        String atts = getProjectProperty("observationtable.display", "fullnumber,location,observationtitle,plan,duedate,done,control");
        if (atts != null && !"".equals(atts)) {
            return new ArrayList<>(Arrays.asList(atts.split(",")));
        }
        return new ArrayList<>();
    }

    /**
     * Stored as one comma-separated property.
     */
    public void setObservationListAttributes(List<String> atts) {
        setProjectProperty("observationtable.display", String.join(",", atts), true);
    }

    /**
     * Moves an attribute of the observation list; both indexes start at 1.
     */
    public void moveObservationListAttribute(int fromIndex, int toIndex) {
        // With [a, b, c], moving 1 to 3 removes a and inserts it at index 2, giving [b, c, a];
        // indexes outside 1 to size leave the list unchanged.
        List<String> atts = getObservationListAttributes();
        if (fromIndex >= 1 && fromIndex <= atts.size() && toIndex >= 1 && toIndex <= atts.size()) {
            String item = atts.get(fromIndex - 1);
            atts.remove(fromIndex - 1);
            atts.add(toIndex - 1, item);
            setObservationListAttributes(atts);
        }
    }

    public String getTableAttribute(String col) {
        // Returns the string "null" rather than null when unset.
        return getProjectProperty("observationtable.attribute." + col, "null");
    }

    public void setTableAttribute(String tableColumn, String v) {
        setProjectProperty("observationtable.attribute." + tableColumn, v, true);
    }

    public ArrayList<String> getLocationTableColumns() {
        // Each entry has the form code:width:type.
        String attstr = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
        return new ArrayList<>(Arrays.asList(attstr.split(",")));
    }

    public ArrayList<String> getLocationTableColumnCodes() {
        // "locnumber:30:integer,plan:70:string" gives [locnumber, plan].
        String attstr = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
        ArrayList<String> codes = new ArrayList<>();
        // each column is code:width:type
        for (String c : Arrays.asList(attstr.split(","))) {
            codes.add(c.split(":")[0]);
        }
        return codes;
    }

    public void setLocationTableColumnCodes(ArrayList<String> cols) {
        getLocationTableColumns();
        String atts = String.join(",", cols);
        setProjectProperty("table.location.columns", atts);
    }

    /**
     * Stores the entries as one comma-separated property.
     */
    public void setLocationTableColumns(ArrayList<String> cols) {
        String atts = String.join(",", cols);
        setProjectProperty("table.location.columns", atts);
    }

    @Deprecated
    public ArrayList<String> getObservationTableColumns() {
        // An empty property gives a list with one empty string, since splitting "" yields [""].
        String attstr = getProjectProperty("table.observation.columns", "");
        return new ArrayList<>(Arrays.asList(attstr.split(",")));
    }

    /**
     * The error helpers work on projectError, which the open methods set.
     */
    public void clearError() {
        projectError = null;
    }

    public void addError(String s) {
        projectError = s;
    }

    public String getErrorMessage() {
        // Treats projectError as a resource key; exception messages stored by the open methods are
        // looked up as keys too.
        return getResourceText(projectError);
    }

    /**
     * Empty strings do not count as errors.
     */
    public boolean hasError() {
        return projectError != null && !projectError.isEmpty();
    }

    public static Image getIconImage(String fn) {
        // Looks in the icons cache first, else reads the icon through getUploadFile("icon", fn);
        // failures are logged or printed and give null.
        Image img = icons.get(fn);
        if (img == null) {
            try {
                File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
                if (iconFile != null && iconFile.isFile()) {
                    img = ImagePanel.readIcon(iconFile);
                } else {
                    ThemisApplication.getInstance().getProject().getLogger().warning("Cannot load icon: " + (iconFile == null ? "NULL" : iconFile.getName()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return img;
    }

    public static BufferedImage getIconImage35px(String fn) {
        // Falls back to a class-path resource of that name when no upload file exists; scaled
        // images are cached by name, and failures return null.
        BufferedImage img = icons35px.get(fn);
        if (img == null) {
            try {
                File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
                if (iconFile != null && iconFile.exists() && iconFile.isFile()) {
                    img = ImageHelper.loadImage(iconFile);
                } else {
                    // fall back to a bundled resource
                    img = ImageHelper.loadImage(ThemisProject.class.getResource(fn));
                }
                if (img != null) {
                    img = Util.resizeImage(img, 35, 35);
                    icons35px.put(fn, img);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return img;
    }

    public ArrayList<File> getProjects(File folder, boolean includeSub) {
        // Starts at level 0 with the current time as millis.
        return getProjects(folder, includeSub, 0, new Date().getTime());
    }

    /**
     * Recursive scan down to level 5, i.e. six levels counting the start; project folders are not
     * searched inside.
     */
    public ArrayList<File> getProjects(File folder, boolean includeSub, int level, long millis) {
        ArrayList<File> projects = new ArrayList<>();
        // search at most 5 levels deep
        if (level > 5) {
            return projects;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return projects;
        }
        for (File f : files) {
            if (isProjectFolder(f)) {
                projects.add(f);
            } else if (f.isDirectory() && includeSub) {
                projects.addAll(getProjects(f, includeSub, level + 1, millis));
            }
        }
        return projects;
    }

    /**
     * Needs a current event. Unsaved uploads, with a negative element id, are editable; saved ones
     * only when their history has no event or the first related event is not signed.
     */
    public boolean isUploadImageEditable(UploadItem item) {
        if (item == null) {
            return false;
        }
        CmsEvent ev = getSelectionManager().getCurrentEvent();
        if (ev == null) {
            return false;
        }
        long idHistory = item.getIdelement();
        // not saved yet
        if (idHistory < 0L) {
            return true;
        }
        ArrayList<Long> eventIds = getDatastorage().getRelationIds(idHistory, "historyevent", true);
        return eventIds.isEmpty() || !isEventSigned(eventIds.get(0).longValue());
    }

    /**
     * Element cache of this project; reset and the legacy open clear it.
     */
    ThemisElementCache themiscache = new ThemisElementCache(this);

    public ElementCache getCache() {
        return themiscache;
    }

    /**
     * checkout project to a local copy.
     *
     * @param themisFile
     * @param ph
     * @return null if no error, else an error code
     */
    public String checkoutProject(ThemisFolder themisFile, ProgressHandler ph) {
        // Copies a network project into the local working folder without opening it: checks the
        // folder, handles an existing local copy as open does, renames the remote database to
        // _orig, copies it locally, writes local and project locks, then copies statistics and
        // master files. Returns null or an error key.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ph.switchToDeterminate(6);
        // The checks return an error key for a non-project, an existing local copy, a project
        // lock, server access or an already open project.
        if ( !themisFile.isProject()) {
            return "error.checkoutproject.not-a-project";
        }
        if (themisFile.isLocal()) {
            return "error.checkoutproject.already-checkedout";
        }
        
        if (themisFile.hasProjectLock()) {
            return "error.checkoutproject.project-in-use";
        }
        
        if (themisFile.isServerAccess()) {
            return "error.checkoutproject.server-project-no-checkout";
        }
        
        if (this.isOpen()) {
            return "error.checkoutproject.a-project-is-open";
        }
        
        // Same _orig naming as the legacy open.
        File dbfile_project = themisFile.getDatabaseFile();
        File dbfile_renamed = new File(dbfile_project.getAbsolutePath() + "_orig");
        
        ThemisProjectProperties props = new ThemisProjectProperties(themisFile);
        // Folders from builds before 1905 without data/history are opened and closed once, quietly
        // and without export, before checkout.
        if (props.getThemisBuildNr() < 1905) {
            File history = new File (props.getProjectFolder(), "data/history");
            if (!history.isDirectory()) {
                open(themisFile, null, null, false, false, false, false, false, null);
                close(new Closing().withoutTrigger().withoutExport().withoutAsking(),null);
            }
        }

        ph.increaseProgress(1);
        
        // An existing local lock offers the same four choices as open; cancel resets and returns
        // null, and keeping the local copy also returns null without copying.
        if (themisFile.hasLocalLock() && themisFile.getLocalLock().isLocked()) {
            themisFile.getLocalLock().toString();
            int result = app.getDialog().showInfoOptionDialog("dialog.network.use-local-copy-ask", "dialog.network.title",
                    new Object[]{getResourceText("text.cancel"), getResourceText("dialog.network.use-local-copy"),
                        getResourceText("dialog.network.delete-local-copy"), getResourceText("dialog.network.use-remote")});
            switch (result) {
                case 0: // CANCEL
                    reset();
                    return null;
                case 1: // USE LOCAL
                    return null;
                case 2: // DELETE
                    themisFile.deleteLocal();
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                    break;
                case 3: // RENAME COPY
                    getFileAccess().rename(themisFile.getLocalProjectFolder(), new File(themisFile.getLocalProjectFolder().getParentFile(), themisFile.getLocalProjectFolder().getName() + "_copy"));
                    localProjectCopyRenamed = true;
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                    break;
            }
        } else {
            getFileAccess().rename(dbfile_renamed, dbfile_project);
        }

        // The local working folder is created before the database is copied into it.
        File localProjectFolder = themisFile.getLocalProjectFolder();
        localProjectFolder.mkdirs();
        
        if (dbfile_renamed.isFile()) { // rename db_orig to db_orig1 .. db_orig10, else to db_orig0
            int renamecounter = 1;
            String renamebase = dbfile_renamed.getName();
            File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
            while (dbfile_renamed_bak.isFile() && renamecounter < 10) {
                renamecounter++;
                dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
            }
            if (dbfile_renamed_bak.isFile()) {
                dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + 0);
                dbfile_renamed_bak.delete();
            }
            getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
        }
        // The rename must succeed; otherwise the state is reset and an error key returned.
        boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
        if (!renameSuccess) {
            reset();
            return "error.network.cannot-rename-db-orig";
        }
        
        ph.increaseProgress(1);
        getLogger().finer("Copying database to a local folder: '" + localProjectFolder.getAbsolutePath() + "'");
        if (!getFileAccess().copy(dbfile_renamed, themisFile.getLocalDatabaseFile())) {
            return "error.checkoutproject.cannot-copy-database";
        }
        
        // Both locks are written only after the local database copy exists.
        themisFile.createLocalLock();
        themisFile.createProjectLock();

        // Errors copying the statistics file are ignored.
        try { // also copy statistics file
            File projectStatFile = new File(themisFile.getProjectFolder(), "statistics.properties");
            File localStatFile = new File(themisFile.getLocalProjectFolder(), "statistics.properties");
            Util.copy(projectStatFile, localStatFile);
        } catch (IOException ex) {
        }
        // No project is open here, since an open project is rejected at the start, so the
        // folder-copy branches are the ones that run.
        if (this.isOpen()) {
            for (CmsElementSummary plan : getPlans()) {
                CmsPlan p = ((CmsPlan) this.loadElement(plan.getId(), this.getUser()));
            }
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), "planfile");
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "planfile");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);

        if (this.isOpen()) {
            for (CmsBasicElement icon : getIcons()) {
                CmsIcon ic = (CmsIcon) this.loadElement(icon.getId(), this.getUser());
            }
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), "icon");
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "icon");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);
        
        if (this.isOpen()) {
            for (CmsElementSummary doc : getDocuments()) {
                CmsInfo info = (CmsInfo) this.loadElement(doc.getId(), this.getUser());
            }
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), "info");
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "info");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);
        
        // The history files follow the same newest-history rule as in open when a database is
        // available.
        File targetFolder = new File(themisFile.getLocalDataFolder(), "history");
        if (this.isOpen()) {
            // only the files of the latest history entry of each observation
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
                if (idobs != prevObs) {
                    filenames.add(filename);
                    prevObs = idobs;
                    prevHist = idhist;
                } else if (idhist == prevHist) {
                    filenames.add(filename);
                }
            }

            for (String fn : filenames) {
                getFileAccess().copy(new File(themisFile.getProjectDataFolder(), "history/" + fn), new File(targetFolder, fn));
            }
        } else {
            File sourceFolder = new File(themisFile.getProjectDataFolder(), "history");
            getFileAccess().copy(sourceFolder, targetFolder);
        }
        ph.increaseProgress(1);
        return null;
    }

    /**
     * A direct-access project was unpacked from a file into a temporary project folder.
     */
    public boolean isThemisFileDirectAccess() {
        return themisFileDirectAccess != null;
    }

    public void setThemisFileDirectAccess(File f) {
        themisFileDirectAccess = f;
    }

    public File getThemisFileDirectAccess() {
        return themisFileDirectAccess;
    }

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
        // Sets the folder fields, refuses a folder whose parent is already a project, creates the
        // hidden subfolders, initialises the database to create the project element, writes
        // statistics so isProjectFolder accepts the folder, closes the connection and reopens the
        // project through open.
        projectFolder = themisFile.getProjectFolder();
        projectThemisFolder = themisFile;

        // check whether parent folder is already project
        if (ThemisProject.isProjectFolder(projectFolder.getParentFile())) {
            return "error.createproject.parent-is-project";
        }

        // When the folder cannot be created the error key is returned and the folder fields stay
        // set.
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
            // Properties are built after projectFolder is set, so db.uri points into the new
            // folder.
            themisProperties = createProperties();

            // trace file 
            File traceFile = null;

            File dbFile = getDatabaseFile();
            // Statistics are written while the new database is still connected, because
            // getProjectStatistics needs an open project.
            boolean dbOk = initialiseProjectDatabase(dbFile, traceFile, ph, 0);

            if (dbOk) {
                writeStatistics(getProjectStatisticsFile(themisFile));
                try {
                    getDatastorage().close();
                } catch (Exception ex) {
                    ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
                }
                getDatastorage().closeTraceFile();
            }

            themisFile.isProject();
            
            // Opened with triggering on and create off, with network-drive mode detected from the
            // folder path.
            open(themisFile, null, null, true, ThemisUtil.isOnNetworkDrive(themisFile.getProjectFolder()), false, false, false, ph);
            return null;
        }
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
        // Newer open: each step that changes files registers an undo in RollbackActions, and a
        // failure runs the registered steps and records an error key through addError. The
        // database is worked on in the local project folder.
        clearError();
        if (isOpen()) {
            addError("error.project-already-open");
            return;
        }

        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();

        // Rollback steps are logged with the application logger.
        RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        try {
            if (ph == null) {
                ph = new DefaultProgressHandler();
            }
            if (quiet) {
                // In quiet mode actions stay inactive until they are enabled again at the end of
                // the open, or by the rollback.
                app.getActionProvider().setActive(false);               
                rollback.add((ph2) -> {
                    app.getActionProvider().setActive(true);
                }, "reactivate actions");
            }
            // before open project reset ProjectUpdater (local variables for update purpose)
            isOpening = true;
            // Clears the updater's record of earlier runs before this project's updates.
            ThemisProjectUpdater.getInstance().reset();
            tf.reload();
            File folder = tf.getProjectFolder();
            
            // Read before reset below, which clears themisFileDirectAccess.
            File directAccessFile = getThemisFileDirectAccess();
            
            // reset storage (from before)
            reset();

            // look for database
            boolean useLocalDatabase = false;

            File origLocalFolder = null;
            if (tf.hasLocalLock()) {
                origLocalFolder = tf.getLocalLock().getProjectFolder();
            }
             
            // dbfile_project is null when the folder is not an existing directory, so
            // dbfile_renamed is null too.
            File dbfile_project = getDatabaseFile(folder);
            File dbfile = tf.getDatabaseFile();
            File dbfile_renamed = dbfile_project != null
                    ? new File(dbfile_project.getAbsolutePath() + "_orig")
                    : null;

            // First rollback step: return to the closed state.
            rollback.add((ph2) -> {
                reset();
            }, "reset project");

            // The local folder must be writable, and a local lock that names another project
            // folder aborts.
            if (!getFileAccess().checkWriteAccess(tf.getLocalProjectFolder())) {
                rollback.rollback(ph);
                addError("error.local-folder-writeprotected");
                return;
            }
            // The comparison uses absolute paths of the lock's folder and this folder.
            if (origLocalFolder != null && !origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                rollback.rollback(ph);
                addError("error.local-and-remote-different");
                return;
            }

            // if database version too high, don't open project (update not possible)
            int dbversion = Util.parseInt(tf.getProperties().getProperty("project.dbversion", "0"), 0);
            // The database version comes from the folder properties; a missing or unparsable value
            // counts as 0. A version above what the updater knows aborts before any file is
            // touched.
            if (dbversion > ThemisProjectUpdater.getLastDatabaseVersion()) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
                        
            // An existing local database is used as is. Otherwise the project folder must exist
            // and be writable, and the database must either be present without a database lock, or
            // be restored from _orig or the latest backup.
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
                // A read-only project folder aborts, since the database will be renamed there.
                if (!getFileAccess().checkWriteAccess(tf.getProjectFolder())) {
                    rollback.rollback(ph);
                    addError("error.remote-folder-writeprotected");
                    return;
                }
                // A present database with a database lock is in use and aborts.
                if (tf.getDatabaseFile().isFile()) {
                    if (tf.hasProjectDatabaseLock()) {
                        rollback.rollback(ph);
                        addError("error.database-locked");
                        return;
                    } 
                } else {
                    if (tf.hasProjectLock()) {
                        // With no database file but a project lock, only the same computer may
                        // continue, and also only the same user when
                        // getFileAccess().isUsingUserHome() is true.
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

                    // A leftover _orig file is renamed back; otherwise the latest backup is copied
                    // in as the database.
                    if (dbfile_renamed != null && dbfile_renamed.isFile()) {
                        getFileAccess().rename(dbfile_renamed, dbfile_project);
                    } else {
                        // Without an _orig file or any backup there is no database to open.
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
            // A leftover _orig is moved aside to _orig<millis>, waiting 100 ms and taking a new
            // time while the name is taken, so the next rename has a free target.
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
            // From here dbfile names the local copy, whichever branch was taken.
            dbfile = tf.getLocalDatabaseFile();
            if (!useLocalDatabase) {
                // The remote database goes to _orig and is copied to the local file; the rollback
                // steps rename it back and delete the local folder.
                boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
                if (!renameSuccess) {
                    rollback.rollback(ph);
                    addError("error.cannot-rename-database");
                    return;
                }
                rollback.add((ph2) -> {
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                }, "renaming database file");
                // The copy result is checked below through dbfile.isFile.
                getFileAccess().copy(dbfile_renamed, dbfile);
                rollback.add((ph2) -> {
                    getFileAccess().delete(tf.getLocalProjectFolder());
                }, "deleting local folder");
                tracker.checkpoint("copy database to local folder finished");
            }
            // Without a local database file nothing can be opened.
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
                // The _orig file is moved to the backup folder under its modification time, and
                // the rollback moves it back.
                Date dbFileLastModified = new Date(dbfile_renamed.lastModified());
                String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
                dbFileBackup = new File(tf.getDatabaseBackupFolder(), dbFileLastModifiedString + "_themis.h2.bak");
                Util.move(dbfile_renamed, dbFileBackup);
                rollback.add((ph2) -> {
                    Util.move(dbFileBackup, dbfile_renamed);
                }, "restoring database");
                tracker.checkpoint("database moved to backup");

                // Both locks are written once the backup exists; rollback deletes the local state.
                tf.createLocalLock();
                tf.createProjectLock();
                rollback.add((ph2) -> {
                    tf.deleteLocal();
                }, "removing lock");
            } else {
                dbFileBackup = null;
            }

            // Folder fields are set only now, after every file step succeeded.
            projectFolder = folder;
            projectThemisFolder = tf;
            // Marks the project for closeProject.
            usingNewOpenMethod = true;
            
            // load properties of database and project
            themisProperties = createProperties();
            // Uploads and the database both point at the local copy.
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");

            // init database
            ArrayList<File> backupFiles = tf.getDatabaseBackupFileList();
            // The backup list is taken before opening, so it can include the backup just made,
            // which the fallback skips.
            boolean dbOk = openProjectDatabase(dbfile, null, false, ph);

            if (!dbOk) {
                // fall back to the newest readable backup database
                for (int ii = backupFiles.size() - 1; ii >= 0; ii--) {
                    // Tries backups from the end of the list, skipping zip files and the backup
                    // made for this open; the first that opens is kept, and the user is told its
                    // date, parsed from the name before the last underscore.
                    File f = backupFiles.get(ii);
                    if (!f.equals(dbFileBackup)) {
                        if(f.getName().toLowerCase().endsWith(".zip")==false){
                            getFileAccess().copy(f, dbfile);
                            dbOk = openProjectDatabase(dbfile, null, false, ph);                        
                        }
                        if (dbOk) {
                            // "<timestamp>_themis.h2.bak" yields "<timestamp>", parsed with
                            // Util.DATETIME_FILE.
                            String dtStr = f.getName().substring(0, f.getName().lastIndexOf("_"));
                            Date dtFile = Util.parseDate(dtStr, Util.DATETIME_FILE, app.getTimeZone());
                            app.getDialog().showWarningDialog("Die ursprüngliche Datenbank kann nicht gelesen werden, es wird eine Sicherungs-Datenbank vom " + Util.formatDate(dtFile, Util.DATETIME_READ, app.getTimeZone()) + " verwendet.");
                            break;
                        }
                    }
                }
            }

            // Neither the database nor any backup opened.
            if (!dbOk) {
                rollback.rollback(ph);
                addError("error.cannot-initialise-database");
                return;
            }

            // From here a rollback also closes the project database without export.
            rollback.add((ph2) -> {
                close(new ThemisProject.Closing().withoutExport(), ph2);
            }, "close project database");

            tracker.checkpoint("database initialised and opened");

            // check project version
            int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
            // An insufficient license only shows an error and logs the attempt; opening continues.
            if (getLicenseLevel() > appLicenseLevel) {
                app.getDialog().showErrorDialog("license.insufficient-for-project");
                createActionLog("project_open", 0, "failed, insufficient license");
            }
            int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();

            if (dbVersionApp == 53) {
                dbVersionApp = 52;
                getDatastorage().setDatabaseApplicationVersion("themis", dbVersionApp);
            }

            int dbVersionOnt = getDatastorage().getDatabaseVersion();

            // Versions beyond what the updater knows abort through the rollback.
            if (dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion() || dbVersionOnt > 21) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
            tracker.checkpoint("license and version checked");

            setProjectProperty("project.version", Integer.toString(ThemisProject.getSoftwareVersion()));

            // Settings are initialised and the project's stored settings applied before the
            // updater runs.
            app.getSettings().initialiseAttributes(app);
            app.getSettings().applyProjectSettings();

            ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);

            ThemisUtil.setProjectIcon(folder);
            app.getGUImanager().setTitle();

            // The folder is removed from the negative cache, since it opened successfully.
            isOpening = false;
            
            // project folder is accessible again
            notAccessibleFiles.remove(tf.getProjectFolder().getAbsolutePath());
            
            app.updateRecentProjectList();
            app.getSettings().saveToFile();
            // The parent of the project folder is stored as the open-project folder setting.
            app.getSettings().getFolderOpenProject().setValue(folder.getParentFile()); 
            tf.logStatus();
            
            if(directAccessFile!=null){
                setThemisFileDirectAccess(directAccessFile);
            }
                    
            tracker.checkpoint("project initialised, attributes loaded");

            ph.progress(getResourceText("ThemisProject.open.done"));

            // Server import, PROJECT_OPENED and the due-date reminder run only when quiet is
            // false.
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
                    // The temporary filter probes due dates without triggering.
                    ThemisFilter tempFilter = new ThemisFilter(app);
                    tempFilter.setTriggerEnabled(false);

                    String[] appointmentInfo = app.getAppointmentInfo();
                    Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));
                    tempFilter.setDuedate(appointment, this);
                    tempFilter.setStatus(3, this);
                    List<DataRecord> recs = tempFilter.getFilteredObservations();
                    getLogger().info("found " + recs.size() + " records for reminder ...");
                    if (!recs.isEmpty()) {
                        int response = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"), ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"), OPTIONS_YES_NO_DONTSHOW);
                        switch (response) {
                            case 0:
                                app.getFilter().setTriggerEnabled(false);
                                // Unlike the legacy open, the real filter is set through
                                // setDuedateFilter instead of the computed appointment date.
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

            // Actions are reactivated at the end in both quiet and normal mode.
            app.getActionProvider().setActive(true);
            tracker.checkpoint("project opened, user interface updated");
            tracker.stop();
        } catch (Exception ex) {
            // Any exception runs the registered rollback steps.
            rollback.rollback(ph);
        }
    }
  
  //#region DATABASE MANIPULATION METHODS  
  // ----------------------------------------------------------------------------------

  /**
   * open a remote project
   * @param tf
   * @param quiet
   * @param ph 
   */
  public void openProjectDatabaseServer(ThemisFolder tf, boolean quiet, ProgressHandler ph)
  {
    // Opens a project whose database is reached through the server URI of the folder, with uploads
    // read straight from the project data folder; there is no local copy, lock or backup. An empty
    // server config or an unopenable database returns early.
    clearError();    
    if (isOpen()) {
      addError("error.project-already-open");
      return;
    }
    
    // Rollback is only used for the version check below.
    PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
    RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
    
    if (ph == null) {
      ph = new DefaultProgressHandler();
    }
    
    // In quiet mode actions stay inactive until the end of a successful open.
    if (quiet) {
      app.getActionProvider().setActive(false);
    }
    
    try { 
      isOpening = true;
      ThemisProjectUpdater.getInstance().reset();
      
      // pull current information from server
      tf.reload();  

      //====================================================================
      // PROJECT DIRECTORY FOR ASSMENT DATA FILES
      //====================================================================
      File folder = tf.getProjectFolder();
      this.reset();

      // if server or user data is missing ...
      Properties serverConfig = tf.getServerConfig();
      // Without server settings there is nothing to connect to.
      if (serverConfig == null || serverConfig.isEmpty()) {
        return;
      }

      // set state to "opened" (with internal code)
      this.projectFolder = folder;
      // Folder fields and the new-method flag are set before the database opens, so close later
      // takes the closeProject path.
      this.projectThemisFolder = tf;
      this.usingNewOpenMethod = true;
      
      //====================================================================
      // INITIALISE PROJECT AND INTERNAL SETTINGS
      //====================================================================
      themisProperties = createProperties();      
      // Uploads come from the project data folder and db.uri from the folder's server database
      // URI.
      themisProperties.setProperty("cms.upload.1.location", tf.getProjectDataFolder().getAbsolutePath());
      themisProperties.setProperty("db.uri", tf.getServerDatabaseUri());

      tf.getDatabaseBackupFileList();

      // OPEN the project database
      boolean dbOk = openProjectDatabase(tf.getServerDatabaseFile(), null, false, ph);
      // openProjectDatabase requires getServerDatabaseFile to exist as a file; otherwise a warning
      // is shown.
      if (!dbOk) {
        app.getDialog().showWarningDialog("Die Datenbank kann nicht geöffnet werden.");
        return;
      }
      tracker.checkpoint("database initialised and opened");
      
      // check license limitation      
      int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
      // An insufficient license only shows an error; opening continues.
      if (getLicenseLevel() > appLicenseLevel) {
        app.getDialog().showErrorDialog("license.insufficient-for-project");
        createActionLog("project_open", 0, "failed, insufficient license");
      }

      // check database version
      int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();
      if (dbVersionApp == 53) {
         dbVersionApp = 52;
         getDatastorage().setDatabaseApplicationVersion("themis", 52);
      }   
      
      int dbVersionOnt = getDatastorage().getDatabaseVersion();
      
      // A database newer than the updater knows, or an ontology version above 21, rolls back and
      // records an error key.
      if (dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion() || dbVersionOnt > 21) {
        // cancel open
        rollback.rollback(ph);
        addError("error.project-database-version-mismatch");
        return;
      }
      
      tracker.checkpoint("license and version checked");
      
      // finish opening of project section: update the relevant application attributes
      setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));

      // initialise other attributes
      app.getSettings().initialiseAttributes(app);
      app.getSettings().applyProjectSettings();
      
      // update database if needed
      ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);
          
      // update project icon if possible
      ThemisUtil.setProjectIcon(folder);

      // set application title
      app.getGUImanager().setTitle();

      // The opening flag is cleared once updates and settings are applied.
      isOpening = false;

      // clear application flags
      ThemisProject.notAccessibleFiles.remove(tf.getProjectFolder().getAbsolutePath());
  
      // update list of known projects
      app.updateRecentProjectList();

      // SAVE the current settings
      app.getSettings().saveToFile();
      // The parent folder is stored as the open-project folder setting.
      app.getSettings().getFolderOpenProject().setValue(folder.getParentFile());

      // log status           
      tf.logStatus();
      tracker.checkpoint("project initialised, attributes loaded");

      ph.progress(getResourceText("ThemisProject.open.done"));

      // check if we should not be quiet - update everything and check for reminders
      if ( ! quiet) {
        // A server connection failure is ignored so the open continues.
        try
        {
          ph.progress("Prüfe Server Verbindung");
          ThemisCloudServer server = getThemisServer();
          if (server != null && server.isServerAvailable()) {
            ph.progress("Prüfe Server auf abgeschlossene Aufträge");
            // get ThemisJobs (done jobs) from server
            ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());
            Collections.sort(doneJobs);
            
            // import what we have got from the server
            if (!doneJobs.isEmpty()) {
              ArrayList<String> doneJobTitles = new ArrayList<>();
              for (ThemisJob j : doneJobs) {
                doneJobTitles.add(j.toString());
              }
              
              // ask user if he really wants to ...
              if (app.getDialog().showConfirmDialog("server.autoimport.text", 
                "server.autoimport.title",  
                new String[] { "\n- " + String.join("\n- ", doneJobTitles)})
              ){
                ph.progress("Lade abgeschlossene Aufträge vom Server");
                importDoneJobs(server, doneJobs, ph);
              }
            }
          }
        }
        catch (IOException e) {
        }
        
        // trigger - ProjectOpened
        getLogger().info("triggering opened project ...");
        app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));

        // trigger - check filter for reminder for due dates
        if (app.getSettings().getNotificationDueTasks()) {
          if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
          }
          getLogger().info("checking dates for reminders ...");
          ThemisFilter tempFilter = new ThemisFilter(app);
          tempFilter.setTriggerEnabled(false);
          String[] appointmentInfo = app.getAppointmentInfo();
          Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));
          tempFilter.setDuedate(appointment, this);
          tempFilter.setStatus(3, this);
          List<DataRecord> recs = tempFilter.getFilteredObservations();
          getLogger().info("found " + recs.size() + " records for reminder ...");
          if (!recs.isEmpty()) {
            int response = app.getDialog().showInfoOptionDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                    ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"),
                    OPTIONS_YES_NO_DONTSHOW);
            // Choice 0 applies the due-date filter with triggering paused; choice 2 turns the
            // reminder off.
            switch (response) {
              case 0:
                app.getFilter().setTriggerEnabled(false);
                app.getFilter().setDuedateFilter();
                app.getFilter().setStatus(3, this);
                app.getFilter().setTriggerEnabled(true);
                break;
              case 2:
                app.getSettings().setNotificationDueTasks(false);
                break;
            }
          }
        }
      }

      // Actions are reactivated after a successful open in both modes.
      app.getActionProvider().setActive(true);  
      tracker.checkpoint("project opened, user interface updated");
      tracker.stop();
    } 
    catch (Exception ex) {
      // Any exception runs the rollback and ends the open.
      rollback.rollback(ph);
      return;
    }
  }
    
  /**
   * Handles preparation for opening a themis file.
   */
  public String openProjectQuietly(ThemisFolder themisFile, boolean openLocal, ProgressHandler ph) {
    
    // Legacy open without trigger and without create, detecting network-drive mode from the path;
    // returns null regardless of outcome.
    open(themisFile, null, null, false, ThemisUtil.isOnNetworkDrive(themisFile.getProjectFolder()), false, openLocal, false, ph);
    return null;
  }
  
  /**
   * Copies the project data files to the local data folder of the given folder.
   * @param tf 
   */
  private void copyFilesToProgramData(ThemisFolder tf) {
    
    // copy plan files
    if (isOpen()) {
      // get project plans
      for(CmsElementSummary plan: getPlans()) {
        // With the database open, each plan element is loaded by id.
        CmsPlan plan1 = (CmsPlan) loadElement(plan.getId(), getUser());
      }
    }
    else {
      // Without an open database the whole folder is copied; the same rule follows for icons and
      // documents.
      File targetFolder = new File(tf.getLocalDataFolder(), "planfile");
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "planfile"), targetFolder);
    }
    
    //  copy icon files
    if (isOpen()) {
      // get project icons
      for(CmsBasicElement icon: getIcons()) {
        CmsIcon icon1 = (CmsIcon) loadElement(icon.getId(), getUser());
      }
    }
    else {
      File targetFolder = new File(tf.getLocalDataFolder(), "icon");
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "icon"), targetFolder);
    }
    
    // copy documents
    if (isOpen()) {
      // get project documents
      for(CmsElementSummary doc: getDocuments()) {
        // Document elements are loaded by id while open.
        loadElement(doc.getId(), getUser());
      }
    }
    else {
      File targetFolder = new File(tf.getLocalDataFolder(), "info");
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "info"), targetFolder);
    }
    
    // copy latest photo per observation
    // an observation may have more than one image assigned - only the most
    // current ones are copied
    File targetFolder = new File(tf.getLocalDataFolder(), "history");
    // project is open
    if (isOpen()) {
      // raw sql approach      
      String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n" +
      "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n" +
      "order by idobservation,eventdate desc, timehours desc"; 
      // Rows are ordered by observation, newest history first.
      List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();
      
      // get most current uploads - one per observation.
      ArrayList<String> filenames = new ArrayList<>();
      // prevObs and prevHist track the current observation and its newest history, as in open.
      long prevObs = -1, prevHist = -1, idobs, idhist;
      String filename;
      for(DataRecord rec: recs) {
        idobs = rec.getLong("idobservation");
        idhist = rec.getLong("idhistory");
          
        filename = rec.getString("path");
        if (idobs != prevObs) {
          filenames.add(filename);
          prevObs = idobs;
          prevHist = idhist;
          
        // further uploads of the newest history item in the same observation
        } else {
          if (idhist == prevHist) {
            filenames.add(filename);
          }
        }
      }      
      
      // copy latest images
      for(String fn: filenames){        
        // Only the selected files are copied, each into the local history folder under its own
        // name.
        getFileAccess().copy(new File(tf.getProjectDataFolder(), "history/" + fn), new File(targetFolder, fn));
      }
    }
    // project is not open
    else {
      // copy original folder / this might take some time, depending on the number of pictures
      getFileAccess().copy(new File(tf.getProjectDataFolder(), "history"), targetFolder);
    }

  }
  

  public void open2(ThemisFolder tf, ProgressHandler ph)
  {
    // Post-open housekeeping: prunes backups to three, merges the database config into
    // themisProperties, sets a default title and optionally imports server jobs and .themis files.
    // It needs an open database, because getDatastorage().getConfig() is read.
    ArrayList<File> fileList = tf.getDatabaseBackupFileList();
    // delete oldest database files if more than 3 give
    while (fileList.size() > 3) {
      getFileAccess().delete(fileList.remove(0));
    }

    // merge original properties with database connection settings
    Properties dbProps = getDatastorage().getConfig();
    // Database config values overwrite the defaults in themisProperties.
    for (String k : dbProps.stringPropertyNames()) {
      themisProperties.setProperty(k, dbProps.getProperty(k));
    }

    // is there a default title? otherwise set it to project
    if (getProjectProperty("project.title") == null) {
      setProjectProperty("project.title", getResourceText("ThemisProject.Project.text", app.getLocale()));
    }
    // generate AUTO IMPORT for done Jobs from ThemisServer
    if (app.getSettings().getAutoImportFromServer() && app.getSettings().hasThemisServerCode()) {
      // Runs only when auto-import from the server is on and a server code exists; IOException is
      // ignored.
      try
      {
        ph.progress("Prüfe Server Verbindung");
        ThemisCloudServer server = getThemisServer();
        if (server != null && server.isServerAvailable()) {
          ph.progress("Prüfe Server auf abgeschlossene Aufträge");
          // get ThemisJobs (done jobs) from server
          ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());

          // import what we have got from the server
          if (!doneJobs.isEmpty()) {
            ArrayList<String> doneJobTitles = new ArrayList<>();
            for (ThemisJob j : doneJobs) {
              doneJobTitles.add(j.toString());
            }

            // ask user if he really wants to ...
            if (app.getDialog().showConfirmDialog("server.autoimport.text", 
              "server.autoimport.title",  
              new String[] { "\n- " + String.join("\n- ", doneJobTitles)})
            ){
              ph.progress("Lade abgeschlossene Aufträge vom Server");
              importDoneJobs(server, doneJobs, ph);
            }
          }
        }
      }
      catch (IOException e) {
      }
    } 

    // generate AUTO IMPORT for themis files from change directory
    ThemisSettingsFileElement autoImportFolder = app.getSettings().getAutoImportFolder();
    // Each .themis file in the import folder is loaded, and failures are printed and recorded per
    // file.
    if (autoImportFolder.hasValue()) {
      File importFolder = autoImportFolder.getValue(true);
      ArrayList<File> files = Util.getFiles(importFolder, "themis", true);
      int counter = 1;

      ArrayList<File> errors = new ArrayList<>();
      ThemisFile tfImport = new ThemisFile();
      for (File fAuto : files) {
        // load and import file
        ph.progress("Lade abgeschlossene Aufträge aus Verzeichnis - " + counter++ + " von " + files.size());
        try
        {
          tfImport.loadFromFile(fAuto, false);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          errors.add(fAuto);
        }
      }
    }

  }
  public void removeThemisServer()
  {
    // Also clears the stored code, so getThemisServer does not rebuild the server.
    this.server = null;
    app.getSettings().setThemisServerCode(null);
  }
  
  public ThemisCloudServer getThemisServer() throws IllegalArgumentException
  {
    // Created lazily from the stored code; a parse failure leaves server null, so the next call
    // tries again.
    if (server == null  && app.getSettings().hasThemisServerCode()) {      
      String servercode = app.getSettings().getThemisServerCode();
      try
      {
        server = ThemisCloudServer.fromCode(servercode);
      }
      catch (Exception ex) {
      }
      
    }
    return server;
  }

  public void setThemisServer(ThemisCloudServer s)
  {
    // Setting null also clears the stored server code.
    this.server = s;
    if (s == null) {
      app.getSettings().setThemisServerCode(null);
    }
  }
  
  public boolean hasThemisServer()
  {
    // May create the server as a side effect of the check.
    return getThemisServer() != null;
  }
  
  public ArrayList<Long> importDoneJobs(ThemisCloudServer server, List<ThemisJob> jobs, ProgressHandler ph)
  {
    // The progress bound is three steps per job, while each job advances it twice. For each job:
    // download and import it as a file, record its event id once, move the job to imported and
    // delete its data on the server.
    if (ph == null) {
      ph = new DefaultProgressHandler();
    }

    ArrayList<Long> eventIds = new ArrayList<>();
    ArrayList<String> errors = new ArrayList<>();
    int counter = 0;
    int jobcount = 0;
    // The bound is set before the empty check, so an empty job list leaves a zero-length progress.
    ph.switchToDeterminate(jobs.size() * 3);
    if (jobs.isEmpty()) {
      return eventIds;
    }
    getLogger().info("importing " + jobs.size() + " jobs ...");
    for (ThemisJob job : jobs) {
      jobcount++;
      // import data
      ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden importiert", counter++);
      getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Downloading ...");
      try
      {
        ThemisFile tf = server.importJob(this, job);
        getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Importing into project ...");
        CmsEvent ev = tf.getEvent();
        if (ev != null) {
          // An event shared by several jobs appears once in the result.
          if (!eventIds.contains(ev.getId())) {
            eventIds.add(ev.getId());
          }
        }
        // move job and import folder / data to imported
        getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Moving to archive on server ...");
        ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden vom Server gelöscht", counter++);
        // The job is moved only after a successful import; an exception skips the move and the
        // deletion.
        server.moveJobFromDoneToImported(this, job);

        // delete job data on server
        server.deleteJobData(this, job);
      }
      catch (Exception ex)
      {
        // Per-job errors are collected so the remaining jobs still run.
        errors.add(job.toString() + ": " + ex.getLocalizedMessage());
      }

      
    }
    // All collected errors are shown in one dialog at the end.
    if (!errors.isEmpty()) {
      app.getDialog().showErrorDialog("Fehler beim Lesen der Aufträge:\n- " + String.join("\n- ", errors));
    }
    return eventIds;
  }
  
  public boolean hasEmail(String messageId)
  {
    // True when the storage has an observation for the message id; it returns a negative id
    // otherwise.
    return getDatastorage().getObservationForEmail(messageId) >= 0;
  }
}
