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

/**
 * Holds the state of one opened project on top of CmsApplication: it registers the element types,
 * supplies the H2 storage properties and keeps per-project selections and caches. reset() returns
 * all of this to the closed state.
 */
public final class ThemisProject extends CmsApplication {

	// back-up for UUID for local folder -- will be changed on close to avoid conflicts of
	// unsynced projects and projects from the target folder, when opened at same time
	UUID	newUUIDtoChangeOnCLose = null;

	/**
	 * Static, so these icons are shared by every ThemisProject instance, and reset() on any
	 * instance clears them for all.
	 */
	public static HashMap<String, Image> icons = new HashMap<String, Image>();
	private static HashMap<String, BufferedImage> icons35px = new HashMap<String, BufferedImage>();

	private File themisFileDirectAccess = null;

	/**
	 * The codes match the CMS_PLAN, CMS_PLANFILE and CMS_ICON string constants below, so either
	 * form names the same element type.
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

	public enum PlanExport {
		NONE,
		RELEVANT,
		BUILDING,
		ALL
	}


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
	public static final String CMS_FORMULAR = "form";
	public static final String CMS_FORMULARHISTORY="formhistory";


	/**
	 * Static and only filled by the constructor, so both stay null until the first ThemisProject
	 * is built. Each new instance overwrites them with texts in its application's locale.
	 */
	public static Object[] OPTIONS_YES_NO_DONTSHOW;
	public static Object[] OPTIONS_OK_DONTSHOW;

	private boolean localProjectCopyRenamed = false;

	// passwords
	public final static String CONF_DB_PWD_3 = "<DB_PASSWORD_3>";
	public final static String CONF_DB_PWD_42 = "<DB_PASSWORD_42>";

	// logging
	public final static String ACTION_PROJECT_CREATE = "project_create";
	public final static String ACTION_PROJECT_OPEN = "project_open";
	public final static String ACTION_PROJECT_CLOSE = "project_close";
	public final static String ACTION_LICENSE_REDUCED = "license_reduced";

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

	public final static String CONF_CLIENT = "project.client";
	public final static String CONF_TITLE = "project.title";
	public final static String CONF_NUMBER = "project.number";
	public final static String CONF_INFO = "project.info";
	// project - settings
	public final static String CONF_PLAN = "project.plan";
	public final static String CONF_PLAN_LABEL = "project.plan.label";
	public final static String CONF_PLAN_LABELNUMBER = "project.plan.label-number";
	public final static String CONF_LOCATION = "project.location";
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
	 * This is a key prefix that ends in a dot; a panel name is appended to form the full property
	 * key.
	 */
	public final static String CONF_SHOW_PANEL = "display.loc-obs-dialog.panel.";
	public final static String CONF_LOCOBS_PANEL_DIVIDER = "display.loc-obs-dialog.divider";
	public final static String CONF_FILTER_OPENED = "display.filter";
	public final static String CONF_LICENSE = "license.level";
	public final static String CONF_AVOID_MOVING_LABEL = "display.avoid-moving-of-label";
	public final static String CONF_PROJECTVERSION = "project.version";

	// Location attributes
	public final static String CONF_ATT_LOCNUMBERINDIVIDUAL = "attribute.locnumber.individual";
	public final static String CONF_ATT_LOCNUMBERSCHEME = "attribute.locnumber.scheme";
	public final static String CONF_ATT_LOCNUMBERSCHEME_CONSECUTIVE = "attribute.locnumber.consecutive";

	final public static int PHOTO_INTERNAL = 2;

	public final static int LOCATION_NUMBER_PROJECT = 0;
	public final static int LOCATION_NUMBER_BUILDING = 1;
	public final static int LOCATION_NUMBER_PLAN = 2;

	ThemisApplication app = ThemisApplication.getInstance();

	boolean useLocalDatabaseCopy = false;

	// version
	public final static float VERSIONNUMBER = 6.2f;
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
	 * Starts with ';' because it is appended straight after the database name to form the H2 URL
	 * settings.
	 */
	public final static String DB_OPTIONS = ";MV_STORE=FALSE;MVCC=FALSE";
	public final static String PROJECT_LOCK_FILE = "themis.lock";
	public final static String PROJECT_PROPERTIES_FILE = "themis.properties";
	public final static String PROJECT_DATABASE_FILE = "themis.h2.db";
	public final static String PROJECT_DATABASE_SERVER_FILE = "themisserver.h2.db";
	public final static String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = "themis.h2.db.android";

	private File projectFolder;
	private ThemisFolder projectThemisFolder;
	private Properties themisProperties;
	private CmsProject project = null;
	private String projectError = null;
	private CmsUser currentUser = null;
	private ThemisProject masterProject = null;
	/**
	 * -1 means no location; reset() restores that value.
	 */
	private long copiedLocationId;
	private long editLocGeometryId;

	/**
	 * -1 means no map reference is pending; reset() restores that value.
	 */
	private long mapRefToLocId; // id of the location to be set as map reference
	private CmsLocation mapRefToLoc; // location to be set as map reference

	ArrayList<Long> recentLocTemplates = new ArrayList<Long>(); // for recently
	// used location templates - IDs
	final int maxCountRecentLocTemplates = 10;
	private TemplateManager templateManager;
	private SelectionManager selectionManager;
	private PlanManager planManager;

	private boolean isOpening = false;
	private boolean usingNewOpenMethod = false;
	private ArrayList<String> zipEntries = new ArrayList<String>();
	private ArrayList<String> zipErrors = new ArrayList<String>();

	public ArrayList<Integer> yearsForStatistics = new ArrayList<Integer>();

	private String tempSubfolderName = null;

	public ThemisProject(final ThemisApplication app) {
		super();

		// first line in the protocol
		setLogger(ThemisLogger.logger); // set logger here, so that info below is
		// used in logging
		getLogger().info("==================================================");
		getLogger().info("Initialising THEMIS Version " + getVersion());
		getLogger().info("==================================================");

		// Replaces the value from the field initializer. It has to come before the option texts,
		// the managers and reset(), because all of them read app.
		this.app = app; // important to set the app here!

		OPTIONS_YES_NO_DONTSHOW = new Object[] {
				getResourceText("app.core.text.yes", this.app.getLocale()),
				getResourceText("app.core.text.no", this.app.getLocale()),
				getResourceText("app.core.text.dontshow", this.app.getLocale()) };

		OPTIONS_OK_DONTSHOW = new Object[] {
				getResourceText("app.core.text.ok", this.app.getLocale()),
				getResourceText("app.core.text.dontshow", this.app.getLocale()) };

		// Each element type is registered under the same string constant used elsewhere to look it
		// up, so a key must not be changed on one side only.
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
		// The report type is registered with a CmsReport built with false; other instances may be
		// built differently.
		addElementtype(CMS_REPORT, new CmsReport(false));
		addElementtype(CMS_REPORTTABLE, new ReportTableLayout());
		addElementtype(CMS_FORMULAR, new CmsFormular());
		addElementtype(CMS_FORMULARHISTORY,new CmsFormularHistory());

		ThemisLogger.logger.info("Elementtypes registered");

		// ---- Single Managers / Caches ------------------
		templateManager = new TemplateManager(app, this);
		selectionManager = new SelectionManager(app, this);
		planManager = new PlanManager(app, this);
		// Must run after the managers are created, because reset() calls
		// getSelectionManager().reset(...).
		reset();

	}

	/**
	 * Parses the element-type configuration anew on every call. Returns null if the file cannot be
	 * read or parsed, so callers must handle null.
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



	@Override
	protected Properties createProperties() {

		Properties props = new Properties();
		props.setProperty("db.user", "themis");
		props.setProperty("db.password", CONF_DB_PWD_42);

		// Without a project folder no db.uri is set at all.
		if(getProjectFolder()!=null){
			// Backslashes become forward slashes for the JDBC URL (the regex "\\\\" matches one
			// backslash). For example, C:\p\x gives
			// jdbc:h2:C:/p/x/db/themis;MV_STORE=FALSE;MVCC=FALSE.
			props.setProperty("db.uri", "jdbc:h2:"+getProjectFolder().getAbsolutePath().replaceAll("\\\\", "/")+"/"+FOLDER_DB+"/"+DB_NAME+DB_OPTIONS);
		}

		props.setProperty("db.storageclass", "at.grid.cms.storage.H2Datastorage");
		props.setProperty("conf.elementtypes", "/at/grid/themis/ontology/elementtypes.xml");
		props.setProperty("conf.projectcode", "themis");
		// Both version numbers come from the updater's latest known versions, so a new project
		// starts at the current schema.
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



	public boolean isShowMetadata() {
		return false;
	}

	@Override
	public TimeZone getTimeZone() {
		// While a project is open, the project's conf.timezone applies, with "CET" if it is unset.
		// Otherwise the application's time zone is used.
		if (isOpen()) {

			return TimeZone.getTimeZone(getProperty("conf.timezone", "CET"));

		} else {
			return app.getTimeZone();
		}
	}


	public Date getVersionDate() {
		try {
			// Parsed in the application's time zone. Returns null if VERSIONDATE does not match
			// Util.DATE_READ.
			return Util.parseDate(VERSIONDATE, Util.DATE_READ, app.getTimeZone());
		} catch (ParseException ex) {
		}
		return null;
	}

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

		// Needs selectionManager to be set, which is why the constructor calls reset() last.
		getSelectionManager().reset(false, this);
		copiedLocationId = -1;
		editLocGeometryId = -1;

		this.mapRefToLocId = -1;

		recentLocTemplates.clear();
		// These maps are static, so icons loaded by other instances are cleared too.
		icons.clear();
		icons35px.clear();
		getCache().clear();
		// The application filter may not exist yet, for example during start-up.
		if (app.getFilter() != null) {
			app.getFilter().clearAll(false, this);
		}
		// After this, getProjectFolder() is null, so createProperties() no longer emits a db.uri.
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
		newUUIDtoChangeOnCLose = null;

	}

	/**
	 * Every open overload fills in defaults and ends in the ThemisFolder overload that takes
	 * autoLoadJobs. The defaults are: androidRoot null, networkDrive false, create true, openLocal
	 * false, checkout false, autoLoadJobs true.
	 */
	public void open(File folder, Properties props, boolean trigger) {
		open(folder, null, props, trigger, false, true, null);
	}

	/**
	 * Opens with no properties and with trigger false.
	 */
	public void open(File folder, String androidRoot) {
		open(folder, androidRoot, null, false, false, true, null);
	}

	public void open(File folder, String androidRoot, Properties props, boolean trigger, ProgressHandler ph) {
		open(folder, androidRoot, props, trigger, false, true, ph);
	}

	public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, ProgressHandler ph) {
		open(folder, androidRoot, props, trigger, networkDrive, create, false, false, ph);
	}

	public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
		open(folder, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, true, ph);
	}

	public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, boolean autoLoadJobs, ProgressHandler ph) {
		// Wraps the plain folder so that the File and ThemisFolder variants share one code path.
		ThemisFolder themisFile = new ThemisFolder(folder);
		open(themisFile, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, autoLoadJobs, ph);
	}

	/**
	 * Same as the File variant, with autoLoadJobs defaulting to true.
	 */
	public void open(ThemisFolder tf, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
		open(tf, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, true, ph);
	}
}
