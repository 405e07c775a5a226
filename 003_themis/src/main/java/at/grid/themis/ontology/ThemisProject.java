/*
 * Acts as the application's project object: it registers the element types, opens a project folder
 * by moving its database into a local working copy guarded by lock files, a renamed "_orig" file,
 * dated backups and rollback steps (or connects to a server database), and on close writes the
 * database and marked files back, rebuilds the statistics and runs the project's scripts. Between
 * open and close it answers searches and counts over events, locations, observations, plans,
 * reports, filters and icons, and keeps per-project settings as entries of the database config.
 * Most calls need an open project, meaning a folder object is set and the datastorage is
 * connected. reset clears the per-project fields and caches on every open and close, so values
 * that must survive it are read into local variables before it runs.
 */
package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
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
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.cli.LoggerTerminal;
import at.grid.themis.ontology.cli.ThemisCommand;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.cli.Command;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.logging.Level;
import org.apache.commons.lang3.exception.ExceptionUtils;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsGroup;
import java.io.StringWriter;
import java.util.Arrays;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.compat.MapCompat;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import org.geotools.util.LRULinkedHashMap;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisListAttribute;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import at.grid.cms.content.ElementCache;
import at.grid.gui.ImagePanel;
import at.grid.themis.ontology.element.ThemisElementCache;
import at.grid.themis.ontology.util.RollbackActions;
import at.grid.util.ImageHelper;
import at.grid.themis.fx.dialogs.InvalidJreFxPanel;
import at.grid.themis.ontology.server.ThemisJob;
import java.util.Collections;
import javax.swing.JOptionPane;

/**
 * One instance is reused for project after project: openProject and closeProject reset its fields
 * instead of building a new object. The static icon helpers further down reach the current
 * instance through ThemisApplication.getInstance().getProject(), so they read the files of
 * whichever project is open there, not necessarily of the object they are declared in.
 */
public final class ThemisProject extends CmsApplication{
	/**
	 * UUID queued by changeProjectUUIDonClose. closeProject writes it into the project element and
	 * saves it while the database is still open, before the statistics are built, so the
	 * statistics already carry the new UUID; reset sets it back to null.
	 */
	UUID newUUIDtoChangeOnClose  = null;
	
	/**
	 * Static image cache keyed by icon file name. getIconImage reads from it, and reset empties it
	 * on every open and close, so entries never carry over from one project to the next.
	 */
	public static HashMap<String,Image> icons = new HashMap<String,Image>();
	/**
	 * Static cache of icons scaled to 35 by 35 pixels, keyed by the bare file name and filled by
	 * getIconImage35px. Because the key has no project part, reset must clear it on every open and
	 * close, or two projects with equal icon names would share an image.
	 */
	private static HashMap<String,BufferedImage> icons35px = new HashMap<String,BufferedImage>();
	/**
	 * Cloud server handle, created lazily by getThemisServer from the server code stored in the
	 * settings and set to null by reset and removeThemisServer. closeProject reads this field
	 * directly, so an upload on close only happens when the server was already created during the
	 * session.
	 */
	ThemisCloudServer server = null;

	/**
	 * Build number appended to VERSION and also written as "themisbuild" by getProjectInfo, where
	 * it appears as the literal 2219, so both must change together.
	 */
	public static final int BUILD_NUMBER = 2219;
	public static final String VERSIONDATE = "09.04.2026";
	public static final String VERSION_SUBNUMBER = "5";
	public static final String VERSION_BETA = "";
	/**
	 * Concatenates major.minor, an optional sub number, an optional beta tag and the build: 6.3,
	 * "5", "" and 2219 give "6.3.5-2219". getSoftwareVersion splits this string at the dash and
	 * the dots, so its shape must stay. The reference to VERSIONNUMBER, which is declared further
	 * down, compiles because it is qualified with the class name and the field is a compile-time
	 * constant.
	 */
	public static final String VERSION = ThemisProject.VERSIONNUMBER
			+ (VERSION_SUBNUMBER.equals("") ? "" : ("." + VERSION_SUBNUMBER))
			+ ((VERSION_BETA.equals("") ? "" : "." + VERSION_BETA))			
			+ "-"
			+ BUILD_NUMBER;
	/**
	 * Format version of the statistics file. createStatistics writes the literal 3 as "version"
	 * and openProject rebuilds the statistics when the stored value is below the literal 3, so
	 * this constant and both literals must be changed together.
	 */
	public static final int STATISTICS_VERSION = 3;
		
	/**
	 * Element type codes. The constructor registers one prototype per code, while searches pass
	 * the same strings as literals, e.g. CmsBasicSearch(this, user, "plan"), so renaming a code
	 * means changing those literals too.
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
	public static final String CMS_FORMULAR = "form";
	public static final String CMS_FORMULARHISTORY = "formhistory";

	/**
	 * Dialog button texts filled by the constructor in the application's locale. Being static,
	 * they hold the texts of the most recently built project object. The due-task reminder maps
	 * the answer by index: 0 is yes, 1 is no and 2 is the do-not-show-again button.
	 */
	public static Object[] OPTIONS_YES_NO_DONTSHOW;
	public static Object[] OPTIONS_OK_DONTSHOW;
	/**
	 * Set by checkoutProject when the user chooses the remote database and the existing local
	 * folder is renamed with a "_copy" suffix. closeProject renames that folder back only after a
	 * successful write-back, and reset clears the flag.
	 */
	private boolean localProjectCopyRenamed = false;
	
	/**
	 * The two database passwords. CONF_DB_PWD_42 is used for every connection and is the one set
	 * by ALTER USER; initialiseProjectDatabase falls back to CONF_DB_PWD_3 and then to no password
	 * only when a login with the first one fails.
	 */
	public static final String CONF_DB_PWD_3 = "<db-password-3>";
	public static final String CONF_DB_PWD_42 = "<db-password-42>";

	/**
	 * Action codes stored by createActionLog in action elements. closeDatabase logs
	 * "project_close" as a literal that equals ACTION_PROJECT_CLOSE, so renaming the constant
	 * alone does not change what is logged.
	 */
	public static final String ACTION_PROJECT_CREATE = "project_create";
	public static final String ACTION_PROJECT_OPEN = "project_open";
	public static final String ACTION_PROJECT_CLOSE = "project_close";
	public static final String ACTION_LICENSE_REDUCED = "license_reduced";
	public static final String ACTION_SYSTEMSETTING_APPLY = "systemsetting_save";
	public static final String ACTION_PROJECTSETTING_APPLY = "projectsetting_apply";
	public static final String ACTION_PROJECTSETTING_EXPORT = "projectsetting_export";
	public static final String ACTION_PROJECTSETTING_LOAD = "projectsetting_load";
	public static final String ACTION_PROJECT_SAVE = "project_save";
	public static final String ACTION_PROJECT_SYNC = "project_sync";

	public static final String ACTION_EVENT_CREATE = "event_create";
	public static final String ACTION_EVENT_EDIT = "event_edit";
	public static final String ACTION_EVENT_DELETE = "event_delete";
	public static final String ACTION_EVENT_LOCK = "event_lock";
	public static final String ACTION_EVENT_UNLOCK = "event_unlock";
	public static final String ACTION_EVENT_SIGN = "event_sign";
	public static final String ACTION_EVENT_PLAN = "event_plan";
	public static final String ACTION_EVENT_UNPLAN = "event_unplan";
	public static final String ACTION_EVENT_SETACTIVE = "event_setactive";
	public static final String ACTION_EVENT_SETINACTIVE = "event_setinactive";

	public static final String ACTION_PLAN_CREATE = "plan_create";
	public static final String ACTION_PLAN_EDIT = "plan_edit";
	public static final String ACTION_PLAN_DELETE = "plan_delete";
	public static final String ACTION_PLAN_SORT = "plan_sort";
	public static final String ACTION_PLAN_ROTATE = "plan_rotate";
	public static final String ACTION_PLAN_NEWVERSION = "plan_newversion";
	public static final String ACTION_PLAN_CALIBRATED = "plan_calibrated";
	public static final String ACTION_PLAN_CALIBRATIONREMOVED = "plan_calibrationremoved";

	public static final String ACTION_BUILDING_CREATE = "building_create";
	public static final String ACTION_BUILDING_EDIT = "building_edit";
	public static final String ACTION_CONTACT_CREATE = "contact_create";
	public static final String ACTION_CONTACT_EDIT = "contact_edit";
	public static final String ACTION_CONTACT_DELETE = "contact_delete";
	public static final String ACTION_DOCUMENT_CREATE = "document_create";
	public static final String ACTION_DOCUMENT_EDIT = "document_edit";
	public static final String ACTION_DOCUMENT_DELETE = "document_delete";
	public static final String ACTION_LOCATION_CREATE = "location_create";
	public static final String ACTION_LOCATION_EDIT = "location_edit";
	public static final String ACTION_LOCATION_MULTIEDIT = "location_multiedit";
	public static final String ACTION_LOCATION_DELETE = "location_delete";
	public static final String ACTION_LOCATION_MOVE = "location_move";
	public static final String ACTION_LOCATION_MOVELABEL = "location_movelabel";
	public static final String ACTION_OBSERVATION_CREATE = "observation_create";
	public static final String ACTION_OBSERVATION_EDIT = "observation_edit";
	public static final String ACTION_OBSERVATION_MULTIEDIT = "observation_multiedit";
	public static final String ACTION_OBSERVATION_DELETE = "observation_delete";
	public static final String ACTION_OBSERVATION_CONTROLLED = "observation_controlled";
	public static final String ACTION_OBSERVATION_DONE = "observation_done";
	public static final String ACTION_OBSERVATION_NOTCONTROLLED = "observation_notcontrolled";

	public static final String ACTION_PHOTO_IMPORT = "photo_import";
	public static final String ACTION_PHOTO_INTERN = "photo_intern";
	public static final String ACTION_PHOTO_ROTATE = "photo_rotate";
	public static final String ACTION_PHOTO_DRAW = "photo_draw";
	public static final String ACTION_PHOTO_TITLE = "photo_title";

	public static final String ACTION_IMPORT_CSV = "import_csv";
	public static final String ACTION_EMAIL_OBSERVATION = "email_observation";

	public static final String ACTION_EXPORT_REPORT = "export_report";
	public static final String ACTION_FILE_DELETE = "file_delete";
	public static final String ACTION_FILE_MOVED = "file_moved";

	/**
	 * Keys of project properties, kept in the database config through getProjectProperty and
	 * setProjectProperty. CONF_TITLE, CONF_LOCATION, CONF_CLIENT, CONF_NUMBER and CONF_INFO seed
	 * the attributes of a newly created project element; CONF_LICENSE is written when the project
	 * has no level yet.
	 */
	public static final String CONF_LAST_LOCATIONTEMPLATE_ID = "lastlocationtemplateid";
	public static final String CONF_CLIENT = "project.client";
	public static final String CONF_TITLE = "project.title";
	public static final String CONF_NUMBER = "project.number";
	public static final String CONF_INFO = "project.info";
	public static final String CONF_PLAN = "project.plan";
	public static final String CONF_PLAN_LABEL = "project.plan.label";
	public static final String CONF_PLAN_LABELNUMBER = "project.plan.label-number";
	public static final String CONF_LOCATION = "project.location";
	public static final String CONF_PLAN_LOADED = "project.plan.loaded";
	public static final String CONF_COLOR_DEFAULT = "display.color.default";
	public static final String CONF_COLOR_SEL = "display.color.sel";
	public static final String CONF_DISPLAY_POINTSIZE = "display.point.size";
	public static final String CONF_MAPSNIPPET_SIZE = "export.plansize";
	public static final String CONF_MAPSNIPPET_WITH_LABEL = "export.mapsnippet.withlabel";
	public static final String CONF_EXPORT_ALL_IMAGES = "export.allimages";
	public static final String CONF_EXPORT_FILE_TYPE = "export.filetype";
	public static final String CONF_EXPORT_PDF_COMPRESSION = "export.pdf.compression";
	/**
	 * Key prefix only: the trailing dot shows that a panel name is appended to form the full
	 * property key.
	 */
	public static final String CONF_SHOW_PANEL = "display.loc-obs-dialog.panel.";
	public static final String CONF_LOCOBS_PANEL_DIVIDER = "display.loc-obs-dialog.divider";
	public static final String CONF_FILTER_OPENED = "display.filter";
	public static final String CONF_LICENSE = "license.level";
	public static final String CONF_AVOID_MOVING_LABEL = "display.avoid-moving-of-label";
	public static final String CONF_PROJECTVERSION="project.version";
	
	public static final String CONF_ATT_LOCNUMBERINDIVIDUAL="attribute.locnumber.individual";
    public static final String CONF_ATT_LOCNUMBERSCHEME="attribute.locnumber.scheme";
    public static final String CONF_ATT_LOCNUMBERSCHEME_CONSECUTIVE="attribute.locnumber.consecutive";
	
	public static final int PHOTO_INTERNAL = 2;
	public static final int LOCATION_NUMBER_PROJECT = 0;
	public static final int LOCATION_NUMBER_BUILDING = 1;
	public static final int LOCATION_NUMBER_PLAN = 2;
	
	/**
	 * Pairs three element type constants with their codes; each code equals the string constant of
	 * the same name, e.g. CMS_PLAN.getCode() returns "plan".
	 */
	public enum Elementtype{
		CMS_PLAN("plan"),
		CMS_PLANFILE("planfile"),
		CMS_ICON("icon");
	
		private final String code;
		 
		Elementtype(String c)
	    {
			code = c;        
	    }
		
		public String getCode(){
	    	return code;
	    }
	}
	
	public enum PlanExport{
		NONE,
		RELEVANT,
		BUILDING,
		ALL
	}
		
	/**
	 * Set from the singleton by the field initialiser and then replaced by the constructor
	 * argument, so all methods work with the application that was passed in.
	 */
	ThemisApplication app = ThemisApplication.getInstance();

	boolean useLocalDatabaseCopy = false;
	
	/**
	 * Major.minor number used in VERSION and getVersionNumber. As a float it is printed by
	 * Float.toString, so 6.3f prints "6.3", but a value like 6.10f would print "6.1" and change
	 * the version string.
	 */
	public static final float VERSIONNUMBER = 6.3f;	// Version of THEMIS
	/**
	 * Folder names inside a project folder; createProject creates db, dbbackup, data, temp and
	 * plansnippet and marks each one hidden.
	 */
	public static final String FOLDER_DATA = "data";
	public static final String FOLDER_FILECHANGED = "changedfiles";
	public static final String FOLDER_DB= "db";
	public static final String FOLDER_DB_BACKUP= "dbbackup";
	public static final String FOLDER_DB_ERROR= "dberror";
	public static final String FOLDER_TEMP= "temp";
	public static final String FOLDER_CONF = "conf";
	public static final String FOLDER_IMAGES = "images";
	public static final String FOLDER_EMAILS = "emails";
	public static final String FOLDER_PLANSNIPPET = "plansnippet";
	public static final String DB_NAME = "themis";
	public static final String DB_NAME_SERVER = "themisserver";
	/**
	 * H2 URL suffix. MV_STORE=FALSE makes H2 use its page store, whose file ends in ".h2.db", the
	 * name that PROJECT_DATABASE_FILE and getDatabaseFile expect. restoreDatabase and openProject
	 * repeat the same options as literals.
	 */
	public static final String DB_OPTIONS = ";MV_STORE=FALSE;MVCC=FALSE";
	
	/**
	 * File names derived from DB_NAME, e.g. "themis.lock", "themis.properties" and "themis.h2.db".
	 */
	public static final String PROJECT_LOCK_FILE = DB_NAME + ".lock";
	public static final String PROJECT_PROPERTIES_FILE = DB_NAME + ".properties";
	public static final String PROJECT_DATABASE_FILE = DB_NAME + ".h2.db";
	public static final String PROJECT_DATABASE_SERVER_FILE = DB_NAME_SERVER + ".h2.db";
	public static final String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = DB_NAME + ".h2.db.android";

	/**
	 * Folder of the open project. openProject, openProjectDatabaseServer and createProject set it
	 * together with projectThemisFolder, and reset sets both to null.
	 */
	private File projectFolder;
	/**
	 * Folder object of the open project. Its being non-null is one of the two conditions of
	 * isOpen, and the local copy, backup, error, temp and changed-file folders are all derived
	 * from it.
	 */
	private ThemisFolder projectThemisFolder;
	/**
	 * When set, the project is edited straight from a *.themis file: closeProject then saves to
	 * this file and deletes both working folders instead of writing back to a project folder.
	 */
	private File themisFileDirectAccess = null;
    /**
     * Connection and configuration properties handed to initialise. createProperties rebuilds them
     * before each open or create, and openProject then adds the local db.uri and upload location.
     */
    private Properties themisProperties;
    
	/**
	 * The project element of the open database, loaded or created while the database is opened and
	 * null while no project is open.
	 */
	private CmsProject project = null;
	/**
	 * Either a resource key such as "error.database-locked" or a localized exception message from
	 * the last failed step; getErrorMessage looks it up as a resource key and hasError tests it.
	 */
	private String projectError = null; 

	/**
	 * Resolved lazily by getUser and cleared by reset, so each project resolves its user against
	 * its own user table.
	 */
	private CmsUser currentUser = null;	
	private ThemisProject masterProject = null;
	
	/**
	 * Order matters: the selection, plan and template managers are created before reset, which
	 * calls getSelectionManager().reset, and the themiscache field already exists when reset
	 * clears the cache because field initialisers run before this constructor body.
	 */
	public ThemisProject(ThemisApplication app){
		setLogger(ThemisLogger.logger);
		getLogger().info("==================================================");
		getLogger().info("Initialising THEMIS Version "+getVersion());
		getLogger().info("==================================================");
		
			this.app = app;
			// this.app is assigned first because the button texts are looked up in the locale of
			// the application passed in, not of the singleton.
			OPTIONS_YES_NO_DONTSHOW = new Object[]{getResourceText("app.core.text.yes", this.app.getLocale()), 
	    		getResourceText("app.core.text.no", this.app.getLocale()),
	    		getResourceText("app.core.text.dontshow", this.app.getLocale())};
			OPTIONS_OK_DONTSHOW = new Object[]{getResourceText("app.core.text.ok", this.app.getLocale()), 
	        	getResourceText("app.core.text.dontshow", this.app.getLocale())};
			
			// Each element type code is registered with a prototype instance of its element class
			// before any database is opened.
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
			addElementtype(CMS_REPORT, new CmsReport(false));
			addElementtype(CMS_REPORTTABLE, new ReportTableLayout());
			addElementtype(CMS_FORMULAR, new CmsFormular());
			addElementtype(CMS_FORMULARHISTORY, new CmsFormularHistory());
			ThemisLogger.logger.info("Elementtypes registered");
			
			// The managers receive this object; reset, called right after, already calls into the
			// selection manager.
			templateManager = new TemplateManager(app, this);
			selectionManager = new SelectionManager(app, this);
			planManager = new PlanManager(app, this);
			reset();
	}

	/**
	 * Recent location template ids, newest first; updateRecentLocTemplatesList caps the list at
	 * ten and mirrors it to the lastlocationtemplateid.N project properties.
	 */
	ArrayList<Long> recentLocTemplates = new ArrayList<Long>();
	final int maxCountRecentLocTemplates = 10;
	
	/**
	 * Ids of pending location operations; -1 means none, reset sets all three to -1 and the has
	 * methods count only positive ids.
	 */
	private long copiedLocationId;
	private long editLocGeometryId;
	private long mapRefToLocId;
	private CmsLocation mapRefToLoc;
	
	private TemplateManager templateManager;
	private SelectionManager selectionManager;
	private PlanManager planManager;
	
	private boolean isOpening = false;
	private boolean usingNewOpenMethod = false;
	private ArrayList<String> zipEntries = new ArrayList<String>();
	private ArrayList<String> zipErrors = new ArrayList<String>();
	public ArrayList<Integer> yearsForStatistics = new ArrayList<Integer>();
	/**
	 * Name of the temp subfolder, taken once from the clock by createTempFolderProcess; reset does
	 * not clear it, so later projects reuse the same subfolder name.
	 */
	private String tempSubfolderName = null;
	
	/**
	 * Parses the element type XML from the classpath and returns its root element; a parse or read
	 * error gives null rather than an exception.
	 */
	public Element getElementtypesRoot(){
		SAXBuilder builder = new SAXBuilder();
		try {
			return builder.build(getConfigurationInputStream("/at/grid/themis/ontology/elementtypes.xml")).getRootElement();
		} catch (JDOMException e1) {
		} catch (IOException e1) {
		}
		return null;
	}

	/**
	 * Builds a fresh property set for each open or create. db.uri is only filled when a project
	 * folder is set and points at the database inside that folder; openProject and
	 * openProjectDatabaseServer replace it afterwards with the local copy or the server URI.
	 */
	@Override
	protected Properties createProperties() {
    	Properties props = new Properties();
    	// Database-connection
		props.setProperty("db.user", "themis");
		props.setProperty("db.password", CONF_DB_PWD_42);
		// The regex "\\\\" matches one backslash, so a folder C:\p\x gives
		// jdbc:h2:C:/p/x/db/themis;MV_STORE=FALSE;MVCC=FALSE, without the file extension.
		if (getProjectFolder() != null)
			props.setProperty("db.uri", "jdbc:h2:" + getProjectFolder().getAbsolutePath().replaceAll("\\\\", "/") + "/" + FOLDER_DB + "/" + DB_NAME + DB_OPTIONS);
		props.setProperty("db.storageclass", "at.grid.cms.storage.H2Datastorage");
		
		props.setProperty("conf.elementtypes", "/at/grid/themis/ontology/elementtypes.xml");
		props.setProperty("conf.projectcode", "themis");
		// The application and database versions handed to the storage are the latest ones the
		// project updater knows.
		props.setProperty("conf.applicationversion", Integer.toString(ThemisProjectUpdater.getLastVersion()));
		props.setProperty("conf.databaseversion", Integer.toString(ThemisProjectUpdater.getLastDatabaseVersion()));
		props.setProperty("conf.primarylang", "de");
		props.setProperty("conf.multilingual", "false");
		props.setProperty("conf.workflow", "false");
		props.setProperty("conf.showmeta", "false");
		props.setProperty("conf.timezone", "CET");
		props.setProperty("conf.elementhistory", "true");
		
		// Standard team-settings for new elements
		props.setProperty("conf.default.writeaccess", "owner");
		props.setProperty("conf.default.readaccess", "owner");
		
		// language settings
		props.setProperty("conf.bundle", "at.grid.themis.ontology.resourcebundle");
		
		props.setProperty("user.language", "DE");
		props.setProperty("user.country", "AT");
		props.setProperty("user.dateformat", "dd.MM.yyyy");
		
		props.setProperty("mail.smtp", "smtp.mailhost.example");
		props.setProperty("geo.srs", "");
		
    	return props;
    }
	
	@Override
	public boolean isShowMetadata(){
		return false;
	}
	
	/**
	 * Uses the project's conf.timezone, defaulting to CET, while a project is open, else the
	 * application's zone; dates formatted during open or close therefore depend on whether isOpen
	 * holds at that moment.
	 */
	@Override
	public TimeZone getTimeZone(){
		if (isOpen())
			return TimeZone.getTimeZone(getProperty("conf.timezone", "CET"));
		return app.getTimeZone();
	}
	/**
	 * Parses the fixed version date with Util.DATE_READ in the application's time zone; a string
	 * that does not match gives null.
	 */
	public Date getVersionDate(){
		try {
			return Util.parseDate(ThemisProject.VERSIONDATE, Util.DATE_READ, app.getTimeZone());
		} catch (ParseException ex){
			return null;
		}
	}
	
	/**
	 * Loads at.grid.themis.ontology.BundleThemis for the locale; ResourceBundle.getBundle throws
	 * MissingResourceException when no bundle is found.
	 */
	@Override
	protected ResourceBundle getApplicationResourceBundle(Locale loc) {
		String name = "at.grid.themis.ontology.BundleThemis";
		return ResourceBundle.getBundle(name, loc);
	}
	
	/**
	 * Clears everything tied to one project: pending location ids, recent templates, both icon
	 * caches, the element cache, the filter, folders, user, project element, server, direct-access
	 * file and the open flags. It does not close the database, so callers close it first.
	 * tempSubfolderName, themisProperties and the managers survive a reset.
	 */
	public void reset(){
		getSelectionManager().reset(false, this);
		copiedLocationId=-1;
		editLocGeometryId=-1;
		mapRefToLocId=-1;
		recentLocTemplates.clear();
		icons.clear();
		icons35px.clear();
		// The element cache is cleared so elements of the previous project are not served by id in
		// the next one.
		getCache().clear();
		if (app.getFilter()!=null)
			app.getFilter().clearAll(false, this);
    	// Nulling the folder fields makes isOpen false from here on, whatever the connection
    	// state.
    	projectFolder=null;
    	projectThemisFolder=null;
    	yearsForStatistics.clear();
		currentUser = null;
		project = null;
		server = null;
		themisFileDirectAccess = null;
		isOpening = false;
		usingNewOpenMethod = false;
		localProjectCopyRenamed = false;

		newUUIDtoChangeOnClose  = null;
		
	}

	/**
	 * Opens or creates the database of createProject. An existing file is tried with the current
	 * password, then the old one, then none; a successful fallback changes the password to the
	 * current one afterwards. It then settles on one project element: a single record is loaded,
	 * several show a warning and the first that loads as a project is taken, and none leads to a
	 * new element filled from the project properties. Returns false when no login works.
	 */
	protected boolean initialiseProjectDatabase(File dbfile, File traceFile, ProgressHandler ph, int progress) {
		String licenseLevel = Integer.toString(app.getLicense().getLicenseDetails().getLicenseLevelValue());

		// Key tables cached from a previous database are dropped before initialise reads the new
		// one.
		getKeytables().clear();

		boolean dbOk = false;
		boolean changePassword = false;
		if (dbfile.isFile()){
			// File exists, read out settings from existing project
			try{
				progress = 3;
				dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
			} catch (SQLException ex){
				projectError = ex.getLocalizedMessage();
			}
			
			// try with old password (version 3)
			if (!dbOk){ 
				// The fallbacks edit themisProperties in place; createProperties builds a fresh
				// set on the next open, so the edits do not outlive this call's open.
				themisProperties.setProperty("db.password", CONF_DB_PWD_3);
				changePassword = true;
				try{
					progress = 3;
					dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
				} catch (SQLException ex){
					projectError = ex.getLocalizedMessage();
				}
		
				// try without password
				if (!dbOk){ 
					// Third attempt: the password key is removed from the properties before
					// initialise is called again.
					themisProperties.remove("db.password");
					changePassword = true;
					try{
						progress = 3;
						dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
					} catch (SQLException ex){
						projectError = ex.getLocalizedMessage();
					}
				}
			}
		} else {
			// File does not exist: Create new
			try{
				progress = 3;
				dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
			} catch (SQLException ex){
				projectError = ex.getLocalizedMessage();
			}
		}
			
		// projectError now holds the message of the last failed attempt.
		if (!dbOk){
			return dbOk;
		}
		// The connection URI entry is removed from the datastorage configuration once the
		// connection is up.
		getDatastorage().removeConfig("db.uri");
					
		// Only reached after a fallback login succeeded; the ALTER USER sets the current password
		// so the next open succeeds on its first try.
		if (changePassword){
			// Set the database password to the current one
            getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '"+CONF_DB_PWD_42+"'", true);
		}
		
		// ph may be null here, unlike in openProjectDatabase, which substitutes a default handler.
		if (ph!=null)
			ph.progress(getResourceText("ThemisProject.open.loadElement", app.getLocale()), 8);
	
		// Set licence level in project properties if missing
		if (getProjectProperty(CONF_LICENSE, null)==null)
			setProjectProperty(CONF_LICENSE, licenseLevel);
		
		// Check whether Project-element exists
		CmsBasicSearch s = new CmsBasicSearch(this, getUser(), CMS_PROJECT);
		// Sorting by element id makes the "first" project record below the one with the lowest id.
		s.setSort("e.idelement");
		
		List<DataRecord> recs = s.search().getResult();
		s.getSql();
		
		DataRecord rec = null;
		if (recs.size() == 1) rec = recs.get(0);
		// With several project records a warning is shown and the records are tried in id order
		// until one loads with element code "project": e.g. if id 4 does not load and id 9 does,
		// id 9 is used.
		if (recs.size() > 1) {
			// Get correct element
			app.getDialog().showErrorDialog("warning.corrupt-project");
			// More than one project record exists, take the first one that loads as project element
			CmsElement e = null;
			for (int ii = 0; ii < recs.size(); ii++){
				rec = recs.get(ii);
				e = loadElement(rec.getLong("meta_id"), getUser());
				if (e != null && e.getElementcode().equals(CMS_PROJECT))
					break;
			}
			if (e == null || !e.getElementcode().equals(CMS_PROJECT)){
				// No correct project-Element found
				app.getDialog().showErrorDialog("warning.corrupt-project-abort");
			}
		}

		// rec is non-null whenever at least one project record exists.
		if (rec != null) {
			// Project already exists
			getLogger().info("loading project element ...");
			project = (CmsProject)loadElement(rec.getLong("meta_id"), getUser());
			if (project.getId()<0){
				// No correct project-Element found
				app.getDialog().showErrorDialog("warning.corrupt-project-abort");
			}

			// A projectid of 0 is replaced by the current time in milliseconds and saved, so every
			// opened project carries a non-zero id.
			if (project.getLongAttribute("projectid").getLong()==0){
				project.getLongAttribute("projectid").setValue(new Date().getTime());
				project.save();
			}
			
		} else {
			// Project does not yet exist
			// Create new element of type Project
			getLogger().info("creating project element ...");
			// New project: the element takes its id from the clock and its texts from the project
			// properties, with "(kein Titel)" as the title default.
			project = (CmsProject)createElement(CMS_PROJECT);		
			project.getLongAttribute("projectid").setValue(new Date().getTime());
			project.setAttributeValue("projecttitle", getProjectProperty(CONF_TITLE, "(kein Titel)"));
			project.setAttributeValue("projectlocation", getProjectProperty(CONF_LOCATION, ""));
			project.setAttributeValue("customer", getProjectProperty(CONF_CLIENT, ""));
			project.setAttributeValue("projectnumber", getProjectProperty(CONF_NUMBER, ""));
			project.setAttributeValue("info", getProjectProperty(CONF_INFO, ""));
			project.save();
		}
		
		return true;
	}

    /**
     * Opens the database of an opened project.
     */
    protected boolean openProjectDatabase(File dbfile, File traceFile, boolean create, ProgressHandler ph) {
        // Precondition: themisProperties already holds the connection settings, as openProject and
        // openProjectDatabaseServer set them just before the call. A missing file returns false
        // without setting projectError.
        if (dbfile == null || !dbfile.isFile()) {
            return false;
        }

        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        ph.progress(getResourceText("ThemisProject.open.openDatabase"));
        // The old element is dropped first, so a failed open leaves project null rather than
        // pointing at the previous project.
        project = null;
        getKeytables().clear();

        // Any exception from initialise is caught and its message kept in projectError; the method
        // then returns false.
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

        // With create set, a new project element is saved before the search below, which then
        // finds it as the only record.
        if (create) { //only when create new project
            getLogger().info("creating project element ...");
            project = (CmsProject) createElement("project");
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
        s.setSort("e.idelement");
        final List<DataRecord> recs = s.search().getResult();
        // Zero records set "error.noProjectElement" and fail; several records show a warning and
        // the first, by element id, that loads as a project wins; if none does, project stays null
        // and the abort warning below ends the open with false.
        switch (recs.size()) {
            case 0:
                projectError = "error.noProjectElement";
                return false;
            case 1:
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

        // Same rule as in initialiseProjectDatabase: a zero projectid is set from the clock and
        // saved.
        if (project.getLongAttribute("projectid").getLong() == 0) {
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.save();
        }

        /**
         * execute post open scripts
         */
        ThemisCommand command = new ThemisCommand(new LoggerTerminal());
        // Post-open commands of the project element run through a terminal that writes to the
        // logger. As the loop sits inside the try, the first failing command stops the remaining
        // ones and nothing is reported.
        List<String> postOpenCommands = getProjectElement().getPostOpenCommands();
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
     * Reads a lock file as properties; a missing or unreadable file yields an empty set, so
     * callers cannot tell the two cases apart.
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
     * Name of closeProject before 6.3, still used by older callers.
     */
    public boolean close(Closing closing, ProgressHandler ph) {
        // Pass-through, so callers of the old name get exactly the result of closeProject.
        return closeProject(closing, ph);
    }

    /**
     * Close a themis project, save to cloud if cloud is enabled
     *
     * @param ph may be null
     */
    public boolean closeProject(Closing closing, ProgressHandler ph) {
        // Runs as a chain: save settings, then either save a *.themis file or upload to the
        // server, apply a queued UUID, run pre-close scripts, build statistics, close the
        // database, decide whether and where to write back, write back, clean up, reset, fire the
        // closed action, run post-close scripts and prune backups. Returns true when nothing is
        // open, and false only when the closing object asks not to close or the *.themis file
        // cannot be written.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // Eleven progress steps; the step numbers passed below go up to 10.
        ph.switchToDeterminate(11);
        // real work
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        // Nothing open counts as a successful close.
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
        // The folder path, folder object and temp folder are captured before reset nulls
        // projectFolder and projectThemisFolder; after reset, getTempfileLocationBase would return
        // the application temp folder instead of the project's local one.
        ThemisFolder folder = ThemisFolder.fromProject(this);
        File tempFolder = getTempfileLocationBase();
        // The license decides whether settings go through save() or only to a file, and whether
        // the server upload and the scripts run.
        boolean fullLicense = app.getLicense().hasLicenseFull();

        //starting
        ThemisApplication.getLogger().info("----------------------------------------------------");
        ThemisApplication.getLogger().info("Closing project '" + folder.getFolderName() + "' (" + folder.getProjectTitle() + ")");
        ThemisApplication.getLogger().info("----------------------------------------------------");

        //save settings   ======================================================================
        ph.progress("Speichere Einstellungen ...", 1);
        // With a full license the settings are saved through save(), otherwise only written to the
        // settings file.
        if (fullLicense) {
            app.getSettings().save();
        } else {
            app.getSettings().saveToFile();
        }
        tracker.checkpoint("ThemisProject.closeProject() - settings saved");

        //file project   ======================================================================
        if (isThemisFileDirectAccess()) {
            // A failed write of the *.themis file aborts with false while the project stays open,
            // so no edits are lost and the user can retry.
            if (closing.withSave) {
                //write themis file
                ph.progress("*.themis Datei wird gespeichert ...", 2);

                // The file is built as a full project and remembers the current event.
                ThemisFile tf = new ThemisFile(ph).setAsFullProject();
                tf.setEvent(getSelectionManager().getCurrentEvent());

                try {
                    tf.saveToFile(getThemisFileDirectAccess(), true);
                    tracker.checkpoint("ThemisProject.closeProject() - themis file saved");
                } catch (IOException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                    app.getDialog().showErrorDialog("Fehler beim Schreiben der *.themis Datei", ex);
                    tracker.stop();
                    return false;
                }
            }
            //delete temporary folder
            ph.switchToDeterminate(11);
            ph.progress("Datenbank wird geschlossen ...", 8);
            // The database is closed and the state reset before the working folders are deleted,
            // because the database file being removed lives inside them.
            closeDatabase();
            reset();
            ph.progress("Temporäre Dateien werden entfernt ...", 9);
            // In this mode both the project folder and the local copy are temporary, so both are
            // deleted; a failed delete only shows a warning and the method still returns true.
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
                // The upload runs only if the server code is enabled and the server answers;
                // upload errors are logged and closing continues.
                String servercode = server.getServerCode();
                if (ThemisApplication.isServerEnabled(servercode) && server.isServerAvailable()) {
                    getLogger().info("Auto-Export of jobs to THEMIS server");
                    ph.progress("progress.close-project.export-project", 2);
                    try {
                        // The upload may change the progress range, so it is set back to eleven
                        // steps afterwards.
                        server.uploadProject(this, false, tracker, ph);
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
        if (newUUIDtoChangeOnClose != null) {
            // The queued UUID is saved while the database is still open and before
            // createStatistics, which writes the element's UUID into the statistics.
            getProjectElement().setUUID(newUUIDtoChangeOnClose.toString());
            getProjectElement().save();
        }
        /**
         * execute pre-close scripts
         */
        List<String> postCloseCommands = getProjectElement().getPostCloseCommands();
        // Both command lists are read now because after reset the project element is null, yet the
        // post-close commands only run after reset.
        List<String> preCloseCommands = getProjectElement().getPreCloseCommands();
        // hasCommands only serves the warning logged when the license does not allow scripts.
        final boolean hasCommands = (!postCloseCommands.isEmpty() || !preCloseCommands.isEmpty());
        ThemisCommand command = new ThemisCommand(new LoggerTerminal());
        // A failing pre-close command stops the rest, logs its message and shows a dialog; closing
        // goes on regardless.
        if (fullLicense) {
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
        // Statistics need the open database, so they are built before closeDatabase; they go to
        // the local statistics file, which the write-back then copies to the project folder.
        createStatistics();

        /**
         * close the database
         */
        ph.progress("Datenbank wird geschlossen ...", 5);
        // From here the connection is closed: getProjectProperty returns null and createActionLog
        // does nothing, so the remaining steps work on files only.
        closeDatabase();
        tracker.checkpoint("ThemisProject.closeProject() - database closed");

        /**
         * check if database has to be copied back
         */
        boolean localCopyIsDifferentProject = false;
        // doWriteToRemote starts true and each branch below may veto the copy back: a server
        // project, a checked-out project, a missing project folder the user neither relocates nor
        // recreates, a database in the project folder the user keeps, or a project lock held by
        // another user.
        boolean doWriteToRemote = true;
        if (folder.isServerAccess()) {
            // the database stays on the server; there is no local copy to write back
            doWriteToRemote = false;
        } else if (folder.getLocalLock().isCheckout()) {
            //don't write back the database
            app.getDialog().showInfoDialog("Das ausgecheckte Projekt bleibt weiterhin ausgecheckt. Zum Zurückspeichern wählen Sie die entsprechende Funktion im Startbildschirm unter der Projektliste.");
            // A checked-out project keeps its local copy and locks when closed; the dialog points
            // the user to the start screen for saving it back.
            doWriteToRemote = false;

        } else if (!folder.getProjectFolder().exists()) {
            // the project directory is no longer there
            if (getFileAccess().mkdirs(folder.getProjectFolder())) {
                // if succesful
                int idx = app.getDialog().showConfirmDialogWithOptions("Das Projekt ist am ursprünglichem Speicherhort ("
                        + folder.getProjectFolder().getAbsolutePath() + ") nicht mehr vorhanden. Wollen Sie es suchen oder soll THEMIS das Projekt an der ursprünglichen Stelle neu anlegen?",
                        "Projekt zurückspeichern", new String[]{"Suchen", "Speichern", "Abbrechen"});

                // The folder was just recreated, so answer 1 ("Speichern") matches no case and
                // writes back into it; 0 lets the user pick another folder, and 2 gives up and
                // removes the empty folder again.
                switch (idx) {
                    case 0: // let the user select the project folder, then write back as normal
                        // The empty folder made above is removed first, so nothing is left behind
                        // if the user picks another place.
                        folder.getProjectFolder().delete();
                        // A chosen folder replaces the remembered project folder and its
                        // recent-list entries; cancelling the chooser means no write-back.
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
            // Any answer other than 0 or 1, such as a closed dialog, leaves doWriteToRemote true
            // and the write-back proceeds.
            switch (idx) {
                // Overwrite keeps the other file: it moves into the hidden error folder under its
                // formatted modification time plus "_themis.h2.bak" before the local database
                // replaces it.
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
            // A project lock under another user name keeps the local copy and writes nothing back.
            app.getDialog().showErrorDialog("error.network.currently-edited-remain", folder.getProjectLock().getUserName());
            doWriteToRemote = false;
        }

        boolean writeToRemoteSuccess = false;
        if (doWriteToRemote) {
            ph.progress("Daten werden zurückgeschrieben ...", 6);
            getLogger().finer("Copying database back to project folder");

            // Copies database and marked files back; on success restoreFromLocalToProject already
            // removes locks and local data, and the deletes below repeat that.
            writeToRemoteSuccess = restoreFromLocalToProject(folder, ph);
            tracker.checkpoint("ThemisProject.closeProject() - project restored to project folder");

            if (writeToRemoteSuccess) {
                // With keep-local-data only the project lock and the local database are removed,
                // so downloaded files stay for the next open; otherwise the whole local copy and
                // both locks go.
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
                // On failure the local copy and locks remain, so the next open finds the local
                // database and uses it again.
                app.getDialog().showErrorDialog("error.network.cannot-save-back", folder.getFolderName());
            }
        }

        /**
         * rename the renamed local copy back to the local project folder
         */
        if (writeToRemoteSuccess && localProjectCopyRenamed && !localCopyIsDifferentProject) {
            ph.progress("Zieldate wird umbenannt ...", 7);
            // The "_copy" folder is the earlier local copy renamed by checkoutProject; it is only
            // put back after a successful write-back.
            getFileAccess().rename(new File(folder.getLocalProjectFolder().getParentFile(), folder.getLocalProjectFolder().getName() + "_copy"), folder.getLocalProjectFolder());
        }

        ph.progress("Temporäre Verzeichnisse werden gelöscht ...", 8);
        //then delete temporary folder
        if (tempFolder != null && tempFolder.canWrite()) {
            // Deleted only when writable; it is the project's local temp folder captured before
            // reset, not the application's.
            getFileAccess().delete(tempFolder);
            tracker.checkpoint("ThemisProject.closeProject() - temporary foder deleted");
        }

        ph.progress("Anwendung wird zurückgesetzt ...", 8);
        // From here getProjectElement is null and isOpen false; the remaining steps use local
        // variables only.
        reset();

        /**
         * trigger project closed trigger
         */
        if (closing.withTrigger) {
            // With waitForTrigger the PROJECT_CLOSED action is marked with setWaitForExecution
            // before it is invoked; otherwise it is invoked as it is.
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
                // The progress message appears only when commands exist, but the loop and its
                // error handling run either way; a failing command stops the rest.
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
        // Backups are removed from the front of the list until six remain, e.g. nine files lose
        // the first three; which files those are depends on the order getDatabaseBackupFileList
        // returns.
        while (fileList.size() > 6) {
            getFileAccess().delete(fileList.remove(0));
        }

        if (closing.withTrigger) {
            app.getGUImanager().setTitle();
        }

        // Actions are switched on at the end of every completed close, whatever state earlier
        // steps left them in.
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
        // Guarded by isOpen, so a second call after a close does nothing.
        if (!isOpen()) {
            return;
        }
        // The close is logged as an action element first, because creating it needs the open
        // database.
        createActionLog("project_close", 0, "");
        try {
            //close the database
            getLogger().info("closing database connection");
            // A failing close is only logged; the trace file is still closed below.
            getDatastorage().close();

        } catch (final Exception ex) {
            ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
        }

        //close database trace file
        getLogger().info("closing database trace file");
        getDatastorage().closeTraceFile();

    }

    /**
     * Creates a themis file containing all locations and observations of the project
     */
    public ThemisFile getProjectAsThemisFile(ProgressHandler ph) {
        ThemisFile tf = new ThemisFile(ph);
        tf.setAsFullProject();

        // The user's filter is copied and cleared so the location and observation lists below are
        // unfiltered; setFilter at the end puts the copy back.
        ThemisFilter currentFilter = app.getFilter().getCopy();
        app.getFilter().clearAll(false, this);

        List<DataRecord> recs = app.getFilter().getFilteredLocations();
        recs.forEach((rec) -> {
            tf.addContent(rec.getLong("meta_id"), rec);
        });

        // Observation records with observationid 0 or less are skipped; locations are added by
        // their meta_id, observations by their observationid.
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
        // Restores only into a closed project, from an existing file, into a folder that
        // isProjectFolder accepts; every failed precondition returns false.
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
                // A zip is unpacked into a temp folder named after it and must hold exactly one
                // file, which then becomes the dump.
                File folder = new File(app.getApplicationDataTempFolder(), Util.getFileNameWithoutExtension(dumpFile));
                folder.mkdirs();
                Util.unzip(dumpFile, folder);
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
        // An existing database is renamed, never overwritten, to the first free name among
        // "_backup", "_backup2", "_backup3" and so on: with "_backup" and "_backup2" present it
        // becomes "themis.h2.db_backup3".
        int count = 2;
        while (dbFileBackup.isFile()) {
            dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup" + count);
            count += 1;
        }
        // When there is no database yet, the rename has nothing to move and the script starts from
        // an empty file.
        dbFile.renameTo(dbFileBackup);

        String dbfileuri = dbFile.getAbsolutePath();
        // The URL names the database without its extension, because H2 adds ".h2.db" to the base
        // name itself in page-store mode.
        dbfileuri = dbfileuri.replaceAll(".h2.db", "");  //strip the file extension for the JDBC URL
        String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", "themis");
        // Connects with the current password; as the old file was renamed away, H2 creates a new
        // database that the script then fills.
        connectionProperties.setProperty("password", CONF_DB_PWD_42);
        try {
            Connection conn = DriverManager.getConnection(dburi, connectionProperties);
            Statement stmt = conn.createStatement();
            // RUNSCRIPT executes the SQL dump; single quotes in the path are doubled so it stays
            // one SQL string literal, e.g. a'b becomes a''b.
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
        // Marks the file of an upload item as changed; a null item does nothing.
        if (item != null) {
            setChangedFile(item.getFile());
        }
    }

    /**
     * Mark an information as changed
     */
    public void setChangedFile(File f) {
        // Touches an empty marker with the same name in the local changed-files folder. Write-back
        // then copies a marked file even when the project folder already has one, and deletes the
        // marker afterwards. Markers go by name only, so equal names in different data subfolders
        // share one marker. Nothing happens without a file or folder object.
        ThemisFolder tf = getThemisFolder();
        if (f != null && tf != null) {
            final File fTouch = new File(tf.getLocalFileChangedFolder(), f.getName());
            if (!fTouch.exists()) {
                Util.touch(fTouch);
            }
        }
    }
    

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
        if (dbfile_project.isFile()) {
            ph.progress("Verschiebe Datenbank in Backup...");
            // The current project database is moved aside as a dated backup before it is replaced.
            moveDatabaseToBackup(tf, dbfile_project);
            tracker.checkpoint("Moved database to backup");
        }
        ph.progress("Schreibe Datenbank zurück...");
        boolean success = getFileAccess().copy(dbfile_local, dbfile_project);
        tracker.checkpoint("Copied database from local to project");
        if (success) {
            // The project folder leaves the list of inaccessible folders now that it has a
            // database again.
            removeNotAccessableFile(tf.getProjectFolder());
            getLogger().info("... database file successfully copied back to network project folder");
            // A leftover "_orig" copy beside the project database is removed.
            getFileAccess().delete(new File(dbfile_project.getAbsolutePath() + "_orig"));
            ph.progress("Schreibe Statistik zurück ...");
            // Each statistics file is copied only when the local one exists; the project's file is
            // deleted before the copy.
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
            // Names of changed-file markers; they decide which files are copied although the
            // project folder has a file of that name.
            File folderChangedFiles = tf.getLocalFileChangedFolder();
            ArrayList<String> changedFiles = Util.getFileNames(folderChangedFiles);
            for (File localFolder : folders) {
                if (localFolder.isDirectory()) {
                    String txt = "Kopiere Dateien (" + localFolder.getName() + ") ...";
                    ph.progress(txt);
                    // Each local data subfolder goes to the subfolder of the same name under the
                    // project data folder, created first because restoreFileFromLocalToProject
                    // lists the target without a null check.
                    File targetFolder = new File(tf.getProjectDataFolder(), localFolder.getName());

                    targetFolder.mkdirs();
                    boolean folderSuccess = restoreFileFromLocalToProject(localFolder, targetFolder, changedFiles, folderChangedFiles, ph, txt);
                    if (!folderSuccess) {
                        ThemisApplication.getLogger().severe("Error while writing back from " + localFolder.getAbsolutePath());
                    }
                    // One failed folder makes the overall result false, but the other folders are
                    // still copied.
                    success = success && folderSuccess;
                }

                tracker.checkpoint("Copied folder '" + localFolder.getName() + "' to project");
            }
            // Plan snippets are copied without markers, so snippets already in the project are not
            // replaced, and their result does not change success.
            File localFolder = getLocalPlansnippetLocation(tf);
            if (localFolder != null) {
                String txt = "Kopiere Planausschnitte ...";
                ph.progress(txt);
                File targetFolder = getPlansnippetLocation();
                if (targetFolder != null) {
                    restoreFileFromLocalToProject(localFolder, targetFolder, null, null, ph, txt);
                }

                tracker.checkpoint("Copied plan snippets to project");
            }

            // Only a complete write-back releases the locks and removes local data; with
            // keep-local-data just the project lock and the local database are removed.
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

    /**
     * Copies each file of localFolder whose name is missing in targetFolder or listed in
     * changedFiles. E.g. local a.jpg and b.jpg, target holding a.jpg, no markers: only b.jpg is
     * copied; with a marker for a.jpg both are. Copied names leave changedFiles and their marker
     * is deleted. Returns false if a folder is null or any file failed, but the other files are
     * still tried.
     */
    private boolean restoreFileFromLocalToProject(File localFolder, File targetFolder, ArrayList<String> changedFiles, File folderChangedFiles, ProgressHandler ph, String progressText) {
        boolean success = true;
        if (localFolder == null || targetFolder == null) {
            return false;
        }
        ArrayList<String> filesWrittenBack = new ArrayList<>();

        File[] files = localFolder.listFiles();
        ArrayList<String> targetFilenames = new ArrayList<>();
        targetFilenames = Util.getFileNames(targetFolder);
        // Precondition: targetFolder exists, because its listing is iterated without a null check.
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
                    doWriteBack = !fileOnProject || fileChanged;
                    if (doWriteBack) {
                        ph.progress(progressText + " Kopiere " + counter + " / " + totalCount);
                        boolean fileSuccess = getFileAccess().copy(f, targetFile);
                        success = success && fileSuccess;
                        if (fileSuccess) {
                            // With null marker arguments, as for plan snippets, marker handling is
                            // skipped.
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
        // Logs the names written back, one per line, so a write-back can be traced in the log.
        if (filesWrittenBack.isEmpty()) {
            ThemisApplication.getLogger().info("No files written back to project folder");
        } else {
            ThemisApplication.getLogger().info("The following files were written back to project folder:\n- " + String.join("\n- ", filesWrittenBack));
        }
        return success;
    }

    /**
     * Moves a database file into the backup folder under its formatted modification time plus
     * "_themis.h2.bak". If a backup of that name exists, the file is deleted instead and the
     * backup already there is kept.
     */
    public void moveDatabaseToBackup(ThemisFolder tf, File dbfile) {
        File backupFolder = tf.getDatabaseBackupFolder();
        Date dbFileLastModified = new Date(dbfile.lastModified());

        String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
        File dbFileBackup = new File(backupFolder, dbFileLastModifiedString + "_themis.h2.bak");

        if (!dbFileBackup.isFile()) {
            Util.move(dbfile, dbFileBackup);
        } else {
            dbfile.delete();
        }
    }

    /**
     * Copies a local project copy into a new folder named like the project under the chosen parent
     * and deletes the local copy. Returns null on success or a German message for a missing local
     * folder, an existing target name or a copy error; in those cases the local copy stays.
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
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return "Fehler beim Kopieren: " + ex.getMessage();
        }
        Util.delete(localFolder);
        return null;

    }

    public boolean isOpen() {
        boolean b1 = projectThemisFolder != null;
        boolean b2 = getDatastorage() != null && getDatastorage().isConnected();
        // Open means a folder object is set, the datastorage is connected and isOpening is false.
        return b1 && b2 && !isOpening;
    }

    public ArrayList<ThemisFolder> checkLocalProjects() {
        ArrayList<ThemisFolder> folders = new ArrayList<>();

        // Scans the application's local projects folder: entries ending in "_null" are deleted; a
        // directory counts as a local copy when it holds db/themis.h2.db and db/themis.lock and
        // ThemisFolder reports a local lock.
        File fld = app.getApplicationDataLocalProjectsFolder();
        File[] files = fld.listFiles();

        if (files != null) {
            for (File f : files) {
                File fDb = new File(f, "db/themis.h2.db");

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

    /**
     * Only queues the UUID; closeProject writes and saves it.
     */
    public void changeProjectUUIDonClose(UUID newUUID) {
        newUUIDtoChangeOnClose = newUUID;
    }

    public CmsProject getProjectElement() {
        return project;
    }

    /**
     * -1 when no project is open, 0 when the query returns no row, otherwise the highest element
     * id, deleted elements included.
     */
    public long getLastElementId() {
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

    /**
     * Counts elements joined with their language rows, optionally of one type and created after
     * dt. The WHERE clause starts with "true" so each condition can be appended with AND: type
     * "event" without a date gives " true  AND elementtype=" plus the quoted type. Returns 0 when
     * closed or without a row.
     */
    public int countElementsSince(Date dt, String elementtype) {
        if (!isOpen()) {
            return 0;
        }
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
            // Properties.store writes a comment line and a date line before the entries; the
            // StringWriter collects them in memory.
            getDatastorage().getConfig().store(writer, "");
        } catch (IOException ex) {

        }
        return writer.getBuffer().toString();
    }

    // for client to change/read project properties
    public final String getProjectProperty(String key) {
        // Returns null while no project is open, because the values live in the database config.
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
            // The key equal to the project code and "ontologyversion" are skipped, so a bulk
            // import cannot overwrite them.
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
        // Written only while open; otherwise an error dialog is shown and the value is dropped.
        if (isOpen()) {
            getDatastorage().setConfig(key, value);
        } else {
            app.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
        }
    }

    public ArrayList<String> getAttributes() {
        ArrayList<String> atts = new ArrayList<>();

        for (CmsAttribute att : getDefaultElement("observation").getDataAttributes()) {
            // Buttons, sections and hidden attributes are left out; the rest come back as
            // "observation.<code>" entries followed by "location.<code>" entries.
            if (!(att.isOfType(CmsAttribute.BUTTON) || att.isOfType(CmsAttribute.SECTION)) && !att.isHidden()) {
                atts.add("observation." + att.getCode());
            }
        }
        for (CmsAttribute att : getDefaultElement("location").getDataAttributes()) {
            if (!(att.isOfType(CmsAttribute.BUTTON) || att.isOfType(CmsAttribute.SECTION)) && !att.isHidden()) {
                atts.add("location." + att.getCode());
            }
        }

        return atts;
    }

    public void createActionLog(String action, long idelement, String actiontext) {
        // Logs only while open; the action element records user name, action, text, element id and
        // the license's hardware id and edition, and is saved at once.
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
        if (projectFolder == null || !projectFolder.isDirectory()) {
            return null;
        }
        // Path of the database file inside a project folder, or null when the folder is null or
        // not a directory.
        return new File(projectFolder.getAbsolutePath() + "/" + "db" + "/" + "themis" + ".h2.db");
    }

    public File getDatabaseFile() {
        return getDatabaseFile(getProjectFolder());
    }

    /**
     * Uploads of the open project are stored in the local data folder; null without a folder
     * object.
     */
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
        // Resolves an upload to a path. Without a project folder null; without a folder object the
        // path inside the project's data folder. Otherwise the local file is refreshed from the
        // remote one when that is newer, or copied when only the remote exists; the local path is
        // returned even if neither file exists.
        File fld = getProjectFolder();
        if (fld == null) {
            return null;
        }

        ThemisFolder tf = getThemisFile();
        if (tf == null) {
            File folder = new File(getProjectFolder(), "data");
            return new File(folder, elementtype + "/" + filename);
        } else {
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
            // The local temp folder is created on every call.
            tf.getLocalTempFolder().mkdirs();
            return tf.getLocalTempFolder();
        }
    }

    @Override
    public File getTempfileLocation() {
        File f = getTempfileLocationBase();
        // The subfolder name is taken from the clock on first use and kept for the life of this
        // object.
        if (tempSubfolderName == null) {
            createTempFolderProcess();
        }
        File fTemp = new File(f, tempSubfolderName);
        fTemp.mkdirs();
        return fTemp;
    }

    public File getTempfile(String ext) {
        Date dt = new Date();
        // The name is the formatted time followed by the milliseconds, so two calls in the same
        // millisecond return the same file.
        String filename = Util.formatDate(dt, Util.DATETIME_FILE, getTimeZone()) + dt.getTime();

        return new File(getTempfileLocation(), filename + "." + ext);
    }

    public void createTempFolderProcess() {
        tempSubfolderName = Long.toString(new Date().getTime());
    }

    public void clearTempfileLocation() {
        // Deletes everything in the temp base, including every temp subfolder.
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
        // Without a folder object snippets live in the project's data folder, otherwise in its
        // plansnippet folder; the folder is created, and null is returned without a project
        // folder.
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

    /**
     * Null without a folder object; otherwise the local plansnippet folder, created if needed.
     */
    public File getLocalPlansnippetLocation(ThemisFolder tf) {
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

        // Unlike getUploadFile, an existing local snippet is returned without checking for a newer
        // remote one; the remote file is copied only when the local one is missing.
        ThemisFolder tf = getThemisFile();
        if (tf == null) {
            File folder = new File(getProjectFolder(), "data");
            return new File(folder, "plansnippet/" + fn);
        } else {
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
        // Resolution order: the cached user; else the operating-system user name, looked up or
        // created in the open project; else, when the system reports no name, the admin user. With
        // a name but no open project nothing is resolved and null is returned.
        if (currentUser != null) {
            return currentUser;
        }
        String username = System.getProperty("user.name");
        if (username != null && !"".equals(username)) {
            if (isOpen()) {
                setUser(username);
            }
        } else {
            currentUser = getAdminUser();
        }
        return currentUser;
    }

    public void setUser(String username) {
        currentUser = createUser(username);
    }

    /**
     * Looks up the user by name. An unknown user is created with placeholder email and surname in
     * group "themis", which is created first if missing. Either way the user is marked
     * authenticated. Group and user are created and loaded as the admin user.
     */
    public CmsUser createUser(String username) {
        CmsUser newUser = null;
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
        // Warns only when showInfo is set; the result depends only on whether the selection
        // manager has a current event.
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
        // A current event is enough; otherwise an event is created either at once, when the
        // setting asks for it, or after the user confirms the dialog. Declining returns false.
        if (getCurrentEventId() > 0L) {
            return true;
        }
        // no event selected: create one automatically or after asking the user
        boolean autoGenerate = app.getSettings().getDoAutoGenerateEvent();
        if (autoGenerate || app.getDialog().showOptionDialog(app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale()),
                "",
                new Object[]{app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()), app.getProject().getResourceText("core.text.cancel", app.getLocale())})) {
            // create new event
            CmsEvent event = (CmsEvent) this.createElement("event");
            // The new event gets a localized title, today's date and the current time as HH:mm:ss
            // in the application's zone.
            event.setAttributeValue("title", app.getProject().getResourceText("app.core.text.event.auto", app.getLocale()));
            event.getDateAttribute("date").setDate(new Date());
            event.setAttributeValue("time", Util.formatDate(new Date(), "HH:mm:ss", app.getTimeZone()));
            event.save();
            // The saved action fires before the event becomes current, and setting it current
            // triggers its own notification.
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

    /**
     * Ids count as set only when positive; the clear methods use -1.
     */
    public boolean hasCopiedLocationId() {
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

public boolean hasEditLocGeometryId () {
	return editLocGeometryId > 0;
}

public void clearEditLocGeometryId () {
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
/**
 * Either a pending id or a pending location object counts.
 */
public boolean hasAddMapRefToLocId() {
	return this.mapRefToLocId > 0 || this.mapRefToLoc!=null;
}
public void clearAddMapRefToLocId() {
	this.mapRefToLocId = -1;
	this.mapRefToLoc = null;
}

/**
 * Moves metaid to the front of the recent list, or drops it when remove is set, keeps at most ten
 * entries and writes them to lastlocationtemplateid.0, .1 and so on. E.g. [5, 7, 9] updated with 9
 * becomes [9, 5, 7].
 */
public void updateRecentLocTemplatesList(Long metaid, boolean remove) {
	// remove(Object) on a boxed Long removes by value, not by index.
	recentLocTemplates.remove(metaid);
	if (!remove) {
		recentLocTemplates.add(0, metaid);
	}
	// keep at most 10 recent templates
	if (recentLocTemplates.size()>10) {
		recentLocTemplates.remove(recentLocTemplates.size() - 1);
	}
	for (int ii=0; ii<recentLocTemplates.size(); ii++) {
		setProjectProperty("lastlocationtemplateid." + ii, recentLocTemplates.get(ii).toString());
	}
}
public ArrayList<Long> getRecentLocTemplatesList() {
	return this.recentLocTemplates;
}
/**
 * Reads lastlocationtemplateid.0 to .9 in order while open; empty keys are skipped and a
 * non-numeric value throws NumberFormatException.
 */
public void loadRecentLocTemplates() {
	if (this.isOpen()) {
		recentLocTemplates.clear();
		String metaid;
		for (int ii=0; ii<10; ii++) {
			metaid = getProjectProperty("lastlocationtemplateid." + ii, "");
			if (metaid!=null && !"".equals(metaid)) {
				recentLocTemplates.add(Long.parseLong(metaid));
			}
		}
	}
}

public CmsElement createElement(String elementtype) {
	return createElement(elementtype, getUser());
}

/**
 * True when any history element is related both to the event and to the observation.
 */
public boolean hasHistoryElement(long idEvent, long idObs) {
	CmsHistory hist = (CmsHistory)getDefaultElement("history");
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("history");
	s.addWhereRelationId(hist.getAttribute("event"), "=", Long.toString(idEvent));
	s.addWhereRelationId(hist.getAttribute("observation"), "=", Long.toString(idObs));	
	SearchResult result = s.search();
	return !result.isEmpty();
}
/**
 * Returns the saved history for the event and observation, or a new unsaved one from
 * createHistoryElement; callers tell the two apart with isNew.
 */
public CmsHistory getHistoryElement(CmsEvent event, CmsObservation obs) {
	CmsHistory hist = (CmsHistory)getDefaultElement("history");
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("history");
	s.addWhereRelationId(hist.getAttribute("event"), "=", Long.toString(event.getId()));
	s.addWhereRelationId(hist.getAttribute("observation"), "=", Long.toString(obs.getId()));	
	SearchResult result = s.search();
	
	if (!result.isEmpty()) {
		return (CmsHistory)loadElement(result.getResultIds().get(0), getUser());
	}
	else {
		return createHistoryElement(event, obs);
	}
}
public CmsHistory createHistoryElement(CmsEvent event, CmsObservation obs) {
	CmsHistory hist = (CmsHistory)createElement("history");
	hist.setEventAndObservation(event, obs);
	return hist;
}

/**
 * triggers LOCATION_OBSERVATION_SAVED
 * @param observationId
 * @param done
 */
public void setObservationAsDoneNotDone(long observationId, boolean done) {
	setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), done, true);
}
/**
 * triggers LOCATION_OBSERVATION_SAVED
 * @param obs
 * @param done
 */
public void setObservationAsDoneNotDone(CmsObservation obs, boolean done) {
	setObservationAsDoneNotDone(obs, done, true);
}

/**
 * @param observationId
 * @param done
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsDoneNotDone(long observationId, boolean done, boolean trigger) {
	setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), done, trigger);
}
/**
 * @param obs
 * @param done
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsDoneNotDone(CmsObservation obs, boolean done, boolean trigger) {
	// Without a current event nothing changes. Only defect and task observations take the done
	// flag; other types are not saved and no action fires.
	CmsEvent ev = getCurrentEvent();
	if (ev==null) {
		return;
	}
	if (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)) {
		obs.setDone(done);
		obs.save();
		if (trigger) {
			app.getFilter().resetSearchResult();
			app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(obs.getId()).from(this, "observation set as " + (done ? "DONE" : "NOT DONE")));
		}
	}
}

/**
 * @param observationId
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsReviewed(long observationId, boolean trigger) {
	setObservationAsReviewed((CmsObservation)loadElement(observationId, getUser()), trigger);
}
/**
 * @param obs
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsReviewed(CmsObservation obs, boolean trigger) {
	CmsEvent ev = getCurrentEvent();
	if (ev==null) {
		return;
	}
	// Check observations get their repeat period applied; every observation is then saved, and
	// with trigger the filter result is reset before the saved action fires.
	if (obs.isOfType(CmsObservation.TYPE_CHECK)) {
		obs.applyRepeatPeriod();
	}
	obs.save();
	if (trigger) {
		app.getFilter().resetSearchResult();
		app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as reviewd"));
	}
}


public boolean setObservationAsNotReviewed(long observationId) {
	return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()));
}
public boolean setObservationAsNotReviewed(long observationId, boolean trigger) {
	return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()), trigger);
}
public boolean setObservationAsNotReviewed(CmsObservation obs) {
	return setObservationAsNotReviewed(obs, true);
}

public boolean setObservationAsNotReviewed(CmsObservation obs, boolean trigger) {
	CmsEvent ev = getCurrentEvent();
	if (ev==null) {
		return false;
	}
	boolean success = false;
	// getHistoryElement returns an unsaved history when none exists, which isNew filters out. The
	// history is moved to the trash only if the observation has another one: with two histories
	// the current one goes and one remains; a single history is kept and false returned.
	CmsHistory hist = getHistoryElement(getSelectionManager().getCurrentEvent(), obs);
	if (!hist.isNew() && obs.getRelationAttribute("histories").size()>1) {//there has to be another (old) history!
		//move the history to trash
		CmsElement.moveToTrash(this, hist.getId(), getUser());
		success = true;
		if (trigger) {
			app.getFilter().resetSearchResult();
			app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as NOT_REVIEWD"));
		}
	}
	return success;
}


public ArrayList<CmsElementSummary> getEvents() {
	return getEventSearchResult().getResultAsElementSummary();
}
/**
 * alle Events, die bereits signiert sind
 * @return
 */
public ArrayList<CmsElementSummary> getEventsSigned() {
	return getEventSearchResult(-1, -1, true).getResultAsElementSummary();
}

public boolean isObservationInSignedEvent(long observationId) {
	// Joins the event to histories through relation historyevent, those to the observation through
	// historyobservation, and requires a signature upload on the event; any row means a signed
	// event covers the observation.
	String sql = "SELECT e.idelement " +
			"FROM tdtaEleEvent AS e " +
			"INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') " +
			"INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') " +
			"INNER JOIN tdtaFileUpload AS f ON (f.idelement=r1.elementto AND f.code='signature') " +
			"WHERE r2.elementto=" + observationId;
	return !getDatastorage().executeQuery(sql, true).isEmpty();
}
public boolean isEventSigned(long idElement) {
	String sql = "SELECT idfileupload " +
				 "FROM tdtaFileUpload " +
				 "WHERE code='signature' AND idelement=" + idElement;
	DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
	return rec!=null;
}
/**
 * checks if an event was started. This is the case if there is at least
 * one non-deleted history element in the db that is related to the given event
 * @param idElement
 * @return
 */
public boolean isEventStarted(long idElement) {
	// Counts non-deleted history elements related to the event.
	String sql = "SELECT idelement "+
				 "FROM tdtaElement AS h " +
				 "INNER JOIN tdtaRelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyevent') " +
				 "WHERE NOT h.deleted AND r.elementto=" + idElement;

	return getDatastorage().executeQuery(sql, true).size()>0;
}

public Date getEventDate(long idElement) {
	String sql = "SELECT date AS dt "+
				 "FROM tdtaEleEvent AS e " +
			 	 "WHERE e.idelement=" + idElement;
	DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
	// The date is read in the JVM's default time zone, not in the project's.
	return rec==null ? null :  rec.getDate("dt", TimeZone.getDefault());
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
 * Events with title, comment, date, times, place and signature; year and month filter only when
 * positive, locked keeps events with a signature, and results come newest first by date, hour and
 * id. E.g. (-1, 3, false) gives every March event of all years.
 */
public SearchResult getEventSearchResult(int year, int month, boolean locked) {
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("event");
	s.addSelectMeta();
	s.addSelectAttribute(getDefaultElement("event").getAttribute("title"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("comment"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("time"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("place"));
	
	s.addSelectUploadItem(getDefaultElement("event").getAttribute("signature"));
	if (year>0) {
		s.addWhere("year(ele.date)=" + year);
	}
	
	if (month>0) {
		s.addWhere("month(ele.date)=" + month);
	}
	if (locked) {
		s.addWhere("signaturetbl.idfileupload IS NOT NULL");
	}
	s.setSort("ele.date desc,ele.timehours desc,e.idelement desc");

	return s.search();
}

/**
 * Both bounds are optional and inclusive; results are sorted oldest first.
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

	if (fromDate!=null) {
		s.addWhere("ele.date >= " + Util.toSqlString(fromDate, app.getTimeZone()));
	}
	if (untilDate!=null) {
		s.addWhere("ele.date <= " + Util.toSqlString(untilDate, app.getTimeZone()));
	}
	
	s.setSort("ele.date,ele.timehours,e.idelement");
	SearchResult r = s.search();
	r.getSql();
	return r;
}

public ArrayList<CmsBasicElement> getEventsForToday () {
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("event");
	s.addSelectMeta();
	s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
	// Compares the date part with today's date formatted in the project zone.
	s.addWhere("cast(ele.date as date)=" + Util.toSqlString(Util.formatDate(new Date(), Util.DATE_SQL, getTimeZone())));
	s.setSort("ele.timehours desc,e.idelement desc");
	return s.search().getResultAsBasicElements();
}

/**
 * Earliest and latest date of non-deleted events; both null when no row returns.
 */
public Pair<Date, Date> getEventDateRange() {
	DataRecord rec= getDatastorage().executeQuery( "SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate " +
						  							"FROM tdtaEleEvent AS ev " +
						  							"INNER JOIN tdtaElement AS e ON (ev.idelement=e.idelement) " +
						  							"WHERE NOT e.deleted", true).firstRow();
	Date dt1 = null, dt2 = null;
	if (rec!=null) {
		dt1= rec.getDate("mindate", getTimeZone());
		dt2= rec.getDate("maxdate", getTimeZone());			
	}
	return new Pair<Date, Date>(dt1, dt2);
}


public ArrayList<CmsBasicElement> getContacts() {
	if (!isOpen()) {
		return new ArrayList<CmsBasicElement>();
	}
	
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
	s.addSelectMeta();
	SearchResult search = s.search();
	return search.getResultAsBasicElements();
}
/**
 * returns the contact with the given title. if none is found returns null
 * @param name
 * @return
 */
public CmsCompany getContactByName(String name) {
	if (!this.isOpen()) {
		return null;
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
	s.addSelectMeta();
	// ILIKE matches case-insensitively and treats % and _ in the name as wildcards; only the first
	// row is used, and it must load as a company.
	s.addWhere("el.title", "ILIKE", Util.toSqlString(name));
	
	DataRecord rec = s.search().firstRow();
	if (rec!=null) {
		long id = rec.getLong("meta_id");
		if (id>0) {
			CmsElement e = loadElement(id, getUser());
			if (e instanceof CmsCompany) {
				return (CmsCompany)e;
			}
		}
	}
	return null;
}

/**
 * returns the form with the given alias. if none is found returns null
 * @param name
 * @return
 */
public CmsFormular getFormByAlias(String name) {
	if (name==null) {
		return null;
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "form");
	// First form whose alias equals the name; null for a null name or no match.
	s.addWhereAttribute(getDefaultElement("form").getAttribute("alias"), "=", name);
	ArrayList<Long> ids = s.search().getResultIds();
	if (ids.isEmpty()) {
		return null;
	}
	else {
		return (CmsFormular)loadElement(ids.get(0), getUser());
	}
}
/**
 * Null when the id does not load as a form.
 */
public CmsFormular getFormById(long id) {
	CmsElement e = loadElement(id, getUser());
	if (e!=null && (e instanceof CmsFormular)) {
		return (CmsFormular)e;
	}
	else {
		return null;
	}
}


public ArrayList<CmsBasicElement> getReportTemplates() {
	if (!isOpen()) {
		return new ArrayList<CmsBasicElement>();
	}
	ArrayList<CmsBasicElement> layouts = new ArrayList<CmsBasicElement>();
	// Report templates exist only at exactly the FULL license level; every other level gets an
	// empty list.
	if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
		CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "report");
		s.addSelectMeta();
		s.setSort("upper(el.title)");
		layouts.addAll(s.search().getResultAsBasicElements());
		
		// Without any report element the default one is restored from the trash by its fixed UUID,
		// or created from the settings' default layout as "Standard-Tabelle", so at FULL level the
		// list is never empty.
		if (layouts.isEmpty()) {
			//there is no element "Standard-Tabelle" anymore
			CmsReport rep = (CmsReport)loadElement(CmsReport.DEFAULT_UUID, getUser());
			if (rep==null) {
				//create new standard-Table
				rep = (CmsReport)createElement("report");
				rep.setReportFromXml(app.getSettings().getDefaultReportLayout());
				rep.setLayoutName("Standard-Tabelle");
				rep.save();
			}
			else {
				//restore element from trash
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
		// The six-character format prefix such as "[PDF] " that CmsReport.getTitle puts before the
		// name is cut off before comparing, ignoring case. A title without it is compared whole.
		String title = be.getTitle();
		usedNames.add((title.matches("\\[\\w{3}\\] .*") ? title.substring(6) : title).toLowerCase());
	}

	// The counter is pre-incremented, so the first suffix tried is (2): "Plan" with "plan" and
	// "plan (2)" in use gives "Plan (3)".
	int counter = 1;
	String newName = name;
	while(usedNames.contains(newName.toLowerCase())) {
		newName = name + " (" + (++counter) + ")";
	}
	return newName;
}

public void clearReportTableLayouts() {
	// Deletes the element rows of all report table layouts directly by SQL, without the element
	// API.
	getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE idElement IN (SELECT idElement FROM tdtaEleReporttable)", true);
}

/**
 * Exact title match; the first id is loaded, or null.
 */
public ReportTableLayout getReportTableLayout(String name) {
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
	s.addSelectMeta();
	s.setSort("upper(el.title)");
	s.addWhere("el.title", "=", Util.toSqlString(name));
	ArrayList<Long> ids = s.search().getResultIds();	
	return ids.isEmpty() ? null : (ReportTableLayout) loadElement(ids.get(0), getUser());
}

public boolean hasReportTableLayout(String name) {
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
	s.addSelectMeta();
	s.setSort("upper(el.title)");
	s.addWhere("el.title", "=", Util.toSqlString(name));
	ArrayList<Long> ids = s.search().getResultIds();	
	return !ids.isEmpty();
}

public ArrayList<ReportTableLayout> getReportTableLayouts() {
	if (!isOpen()) {
		return new ArrayList<ReportTableLayout>();
	}
	ArrayList<ReportTableLayout> layouts = new ArrayList<ReportTableLayout>();
	if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
		CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
		s.addSelectMeta();
		s.setSort("upper(el.title)");
		for (long id : s.search().getResultIds()) {
			layouts.add((ReportTableLayout)loadElement(id, getUser()));	
		}
	}
	return layouts;
}
public ArrayList<Long> getReportTableLayoutIds() {
	if (!isOpen()) {
		return new ArrayList<Long>();
	}
	return new CmsBasicSearch(this, getUser(), "reporttable").search().getResultIds();
}

public void addReportTableLayout(ReportTableLayout rtl) {
	ReportTableLayout rtlNew = (ReportTableLayout)createElement("reporttable");
	// Copies layout XML and name into a new element and saves it; the argument itself is not
	// stored.
	rtlNew.fromXML(rtl.getXml());
	rtlNew.setName(rtl.getName());
	rtlNew.save();
}

public ArrayList<String> getReportTableNames() {
	ArrayList<String> usedNames = new ArrayList<String>();
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
	s.addSelectMeta();
	s.setSort("upper(el.title)");
	for (CmsBasicElement be : s.search().getResultAsBasicElements()) {
		usedNames.add(be.getTitle());
	}
	return usedNames;
}

public String getNewReportTableName(String name) {
	ArrayList<String> usedNames = getReportTableNames();
	int counter = 1;
	String newName = name;
	// Compared case-sensitively, unlike report templates and filters: with "Table" and "Table (2)"
	// in use, "Table" gives "Table (3)".
	while(usedNames.contains(newName)) {
		newName = name + " (" + (++counter) + ")";
	}
	return newName;
}


public ArrayList<CmsElementSummary> getDocuments() {
	if (!isOpen()) {
		return new ArrayList<CmsElementSummary>();
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "info");
	s.addSelectMeta();
	return s.search().getResultAsElementSummary();
}

public ArrayList<CmsElementSummary> getPlans() {
	if (!isOpen()) {
		return new ArrayList<CmsElementSummary>();
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
	s.addSelectMeta();
	// The plan table is joined to expose its sort and current plan file columns; results follow
	// the plan sort order.
	s.addElementJoin("plan", "plan");
	s.addSelect("plan.sort", "sort");
	s.setSort("plan.sort");
	s.addSelect("plan.currentplanfile", "currentplanfile");
	return s.search().getResultAsElementSummary();		
}

/**
 * Titles get the related building's title in brackets, e.g. "[Building A] Ground floor"; plans
 * without a building keep their title. Sorted by building title, then plan sort.
 */
public ArrayList<CmsBasicElement> getPlansWithBuildings() {
	ArrayList<CmsBasicElement> result = new ArrayList<CmsBasicElement>();
	if (!isOpen()) {
		return result;
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
	s.addSelectMeta();
	s.addElementJoin("plan", "plan");
	s.addSelect("plan.sort", "sort");
	s.addSelect("plan.currentplanfile", "currentplanfile");
	CmsAttribute att = getDefaultElement("plan").getAttribute("building");
	//add title of building element
	s.addSelectRelationTerm(att);
	s.setSort("planbuilding,sort");
	
	for (DataRecord rec : s.search().getResult()) {
		CmsBasicElement be = new CmsBasicElement(rec);
		String b = rec.getString("planbuilding");
		b = (b == null) ? "" : b; 
		b = "".equals(b) ? b : "[" + b + "] ";
		be.setTitle(b + be.getTitle());
		result.add(be);
	}
	return result;
}

public ArrayList<Long> getBuildingForPlan(long idPlan) {
	ArrayList<Long> ids = new ArrayList<>();
	ids.add(idPlan);
	return getBuildingForPlan(ids);
}
/**
 * Ids of locations flagged as building whose buildingplans relation holds any of the plan ids.
 */
public ArrayList<Long> getBuildingForPlan(ArrayList<Long> idPlans) {

	CmsElement building = this.getApplication().getDefaultElement("location");
	CmsAttribute attBuilding = building.getAttribute("building");
	CmsAttribute attPlan = building.getAttribute("buildingplans");

	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
	s.addSelectMeta();
	s.addSelectAttribute(attBuilding);
	s.addWhereRelationId(attPlan, "IN", Util.toSqlString(idPlans, false));
	s.addWhereBoolean("ele." + attBuilding.getField(), true);
	return s.search().getResultIds();		
}

public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
	CmsElement plan = this.getApplication().getDefaultElement("plan");
	CmsAttribute att = plan.getAttribute("building");
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
	s.addSelectMeta();
	s.addSelectAttribute(plan.getAttribute("sort"));
	s.addSelectRelationId(att);
	// A negative id selects plans with no building relation; zero or more selects plans related to
	// that id.
	if (idBuilding>=0) {
		s.addWhereRelationId(att, "=", Long.toString(idBuilding));
	}
	else {
		s.addWhereRelationNone(att);
	}
	s.addElementJoin("plan", "plan");
	s.addSelect("plan.sort", "sort");
	s.setSort("plan.sort");
	return s.search().getResultAsElementSummary();		
}

    /**
     * Returns a new unsaved plan, or null without a license or, below FULL, once 15 plans exist:
     * with 14 plans one more is allowed, at 15 null comes back.
     */
    public CmsPlan createPlan(long idBuilding) {
        // not possible without license, below full license at most 15 plans
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE) && (!ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) || this.getPlans().size() < 15)) {
            CmsPlan ele = (CmsPlan) createElement("plan");
            if (idBuilding > 0) {
                ele.getRelationAttribute("building").add(idBuilding);
            }
            return ele;
        } else {
            return null;
        }
    }

    public CmsLocation createLocation(long templateId) {
        CmsLocation location = (CmsLocation) createElement("location");
        // A positive template id is loaded and applied; its id is stored on the location, as
        // last-used template property and at the front of the recent list. The location itself is
        // not saved.
        if (templateId > 0) {
            CmsLocationTemplate template = (CmsLocationTemplate) loadElement(templateId, getUser());
            template.applyTo(location);
            location.getLongAttribute("templateid").setValue(template.getId());
            setProjectProperty("lastlocationtemplateid", template.getId() + "");
            updateRecentLocTemplatesList(template.getId(), false);
        }
        return location;
    }

    public CmsObservation createObservation(CmsLocation location) {
        CmsObservation obs = (CmsObservation) createElement("observation");
        obs.setLocation(location);
        // Numbers the observation after the location's existing ones and updates the location's
        // MD5; neither element is saved here.
        obs.setNumber(location.getNextObservationNumber());
        location.addObservation(obs);
        location.updateMD5();
        return obs;
    }

    public ArrayList<CmsElementSummary> getObservations() {
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "observation");
        s.addSelectMeta();
        return s.search().getResultAsElementSummary();
    }

    public ArrayList<CmsElementSummary> getLocations() {
        // create search for location element
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));

        // sort by number
        s.setSort(loc.getAttribute("number"));

        // search
        SearchResult result = s.search();
        return result.getResultAsElementSummary();
    }

    public CmsLocation getLocationForObservation(long obsId) {
        // create search for location element
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();
        s.addWhereRelationId(loc.getAttribute("observations"), "=", Long.toString(obsId));

        // search
        SearchResult result = s.search();
        // create CmsLocation object
        ArrayList<Long> ids = result.getResultIds();
        // First location whose observations relation holds the id, or null.
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsLocation) loadElement(ids.get(0), this.getUser());
    }

    public ArrayList<CmsElementSummary> getLocationsInPlan(long idPlan) {
        // create search for location element
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsAttribute att = loc.getAttribute("plan");

        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.addSelectRelationId(att);
        // Filters on the location's plan attribute; results are sorted by location number.
        s.addWhereAttribute(att, "=", Long.toString(idPlan));

        CmsLocation l = new CmsLocation();
        l.getRelationAttribute("observation").getElements();

        // sort by number
        s.setSort(loc.getAttribute("number"));

        // search
        SearchResult result = s.search();
        return result.getResultAsElementSummary();
    }

    /**
     * Renumbers all locations in the given SQL order, by default building title, plan sort and id.
     * ph must not be null, as it is used without a check.
     */
    public void updateAllLocationNumbers(int startnumber, String sort, ProgressHandler ph) {
        if (sort == null) {
            sort = "p.buildingtitle,p.sort,l.idelement";
        }
        String sql = "SELECT l.idelement AS meta_id, l.number AS number, p.buildingtitle AS building, p.sort AS plansort FROM tdtaelelocation AS l LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan') LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement) LEFT JOIN tdtaRelation as r2 on (r2.elementfrom=p.idelement AND r2.relationcode='planbuilding') LEFT JOIN tdtaElementLng AS b ON (l.idelement=b.idelement) ORDER BY " + sort;
        ArrayList<Long> locationids = this.getDatastorage().executeQuery(sql, true).getResultIds();
        ph.switchToDeterminate(locationids.size());
        ph.progress(getResourceText("project.reset-location-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;

        // Every stored number is first set to startnumber - 1 (0 for a start of 1); then each
        // location in query order is loaded, numbered by createNewNumber and saved, while those in
        // the trash get -1.
        this.getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startnumber - 1), true);
        for (long id : locationids) {
            CmsLocation l = (CmsLocation) loadElement(id, this.getUser());
            if (l.isTrash()) {
                // locations in the trash get the number -1
                l.setAttributeValue("number", "-1");
            } else {
                l.createNewNumber();
            }
            l.save();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        app.getFilter().resetSearchResult();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
    }

    public List<DataRecord> getLocationByQrCode(String qrcode, long excludeId) {
        CmsElement loc = getDefaultElement("location");
        CmsSqlSearch search = new CmsSqlSearch(this, this.getUser(), false);
        search.setElementtypes("location");
        search.addSelectMeta();
        search.addSelectAttribute(loc.getAttribute("barcode"));
        search.addSelectRelationId(loc.getAttribute("plan"));
        search.addWhere("ele.barcode=" + Util.toSqlString(qrcode));
        // A positive excludeId leaves one location out, e.g. the one being edited, so only other
        // locations with the same code are returned.
        if (excludeId > 0) {
            search.addWhere("e.idElement != " + excludeId);
        }
        SearchResult sr = search.search();
        return sr.getResult();
    }

    public void updateObservationNumbers(ProgressHandler ph) {
        // Runs as admin user over all locations; ph must not be null.
        CmsBasicSearch s = new CmsBasicSearch(this, this.getAdminUser(), "location");
        List<DataRecord> recs = s.search().getResult();
        ph.switchToDeterminate(recs.size());
        ph.progress(getResourceText("project.reset-observation-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
        for (DataRecord rec : recs) {
            CmsLocation loc = (CmsLocation) loadElement(rec.getLong("meta_id"), this.getAdminUser());
            loc.updateObservationNumbers();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation"));
    }

    public ArrayList<SimpleGeometry> getDrawings(long idupload) {
        ArrayList<SimpleGeometry> result = new ArrayList<SimpleGeometry>();
        List<DataRecord> recs = this.getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + idupload, true).getResult();
        SimpleGeometry g;
        long lastGeometryId = 0;
        for (DataRecord rec : recs) {
            String wkt = rec.getString("geometry");
            // Empty line strings are skipped silently and unparsable WKT is logged and skipped, so
            // one bad row does not drop the rest.
            if ("LINESTRING EMPTY".equalsIgnoreCase(wkt)) {
                // skip empty geometries
            } else {
                try {
                    g = SimpleGeometry.fromWKT(rec.getString("geometry"));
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

    public ArrayList<CmsElementSummary> getBuildings() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "location");
        s.addSelectMeta();

        // replace el.title by ele.titel
        s.removeSelect("el.title");
        // The title column is swapped for the location's titel column, so buildings are listed and
        // sorted by that field.
        s.addSelect("ele.titel", "meta_title");

        s.addSelectAttribute(loc.getAttribute("building"));
        s.addWhereBoolean("ele.building", true);
        s.setSort("ele.titel");

        SearchResult result = s.search();
        return result.getResultAsElementSummary();
    }

    public ArrayList<CmsBasicElement> getFilters() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "filter");
        s.addSelectMeta();

        s.setSort("el.title");

        SearchResult result = s.search();
        return result.getResultAsBasicElements();
    }

    public CmsFilter getFilterByName(String name) {
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "filter");
        s.addWhereAttribute(this.getDefaultElement("filter").getAttribute("name"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFilter) loadElement(ids.get(0), this.getUser());
    }

    public String getNewFilterName(String name) {
        ArrayList<CmsBasicElement> filters = getFilters();
        ArrayList<String> usedNames = new ArrayList<>();
        for (CmsBasicElement be : filters) {
            usedNames.add(be.getTitle().toLowerCase());
        }
        int counter = 1;
        String newName = name;
        // used names are stored in lower case
        while (newName != null && usedNames.contains(newName.toLowerCase())) {
            // A null name is returned as it is; otherwise the first free suffix from (2) up,
            // compared case-insensitively.
            counter++;
            newName = name + " (" + counter + ")";
        }
        return newName;
    }

    public ArrayList<CmsBasicElement> getJobTemplates() {
        ArrayList<CmsBasicElement> result = new ArrayList<>();
        if (!isOpen()) {
            return result;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), "jobtemplate");
        s.addSelectMeta();
        s.addSelectAllAttributes("jobtemplate");

        s.setSort("el.title");
        for (DataRecord rec : s.search().getResult()) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            // The autoexecute column is copied as the string "true" or "false".
            ele.setAttribute("autoexecute", rec.getBoolean("jobtemplateautoexecute") ? "true" : "false");
            result.add(ele);
        }

        return result;
    }

    public String getIconName(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        // Matches the uploaded file name and returns the title of the first hit, or null.
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        } else {
            return recs.get(0).getString("icontitle");
        }
    }

    public CmsElement getIconByFile(String filename) {
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addSelectUploadItem(getDefaultElement("icon").getUploadAttribute("file"));
        s.addWhere("iconfiletbl.name", "=", Util.toSqlString(filename));
        List<DataRecord> recs = s.search().getResult();
        if (recs.isEmpty()) {
            return null;
        } else {
            return loadElement(recs.get(0).getLong("meta_id"), this.getUser());
        }
    }

    public CmsElement getIcon(String iconname) {
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
        s.setElementtypes("icon");
        s.addSelectAttribute(getDefaultElement("icon").getAttribute("title"));
        s.addWhere("ele.title", "=", Util.toSqlString(iconname));
        DataRecord rec = s.search().firstRow();
        if (rec == null) {
            return null;
        }
        return (loadElement(rec.getLong("meta_id"), this.getUser()));
    }

    public Map<Long, CmsIcon> loadIcons() {
        // The search runs on the application's current project object, but only while this one is
        // open.
        ThemisProject project = ThemisApplication.getInstance().getProject();
        Map<Long, CmsIcon> icons = new HashMap<>();
        if (this.isOpen()) {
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

    public ArrayList<CmsBasicElement> getIcons() {
        ArrayList<CmsBasicElement> icons = new ArrayList<>();
        CmsSqlSearch s = new CmsSqlSearch(this, this.getUser(), false);
        s.setElementtypes("icon");
        s.setSort("el.title");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("icon").getUploadAttribute("file"));

        SearchResult result = s.search();
        for (DataRecord rec : result.getResult()) {
            CmsBasicElement item = new CmsBasicElement(rec);
            // The file attribute takes the upload's filepath column.
            item.setAttribute("file", rec.getString("filepath"));
            icons.add(item);
        }
        return icons;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Built like VERSION without the build: "6.3" plus "." plus "5" gives "6.3.5".
     */
    public String getVersionNumber() {
        return 6.3f + ("".equals("5") ? "" : ".") + "5";
    }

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

    @Override
    public void postCreateTables() throws SQLException {
        // a new database (no drawing table, no update level yet) is already at the current update level
        if (!getDatastorage().hasTable("tdtaDrawing") && getDatastorage().getDatabaseApplicationVersion("themisupdate") < 0) {
            // A database with neither the drawing table nor a themisupdate version is new, so it
            // is stamped with the last update version. This test must come before the table is
            // created below, since it looks for that table.
            getDatastorage().setDatabaseApplicationVersion("themisupdate", ThemisProjectUpdater.getLastVersion());
        }
        // create drawing table if it did not exist already
        if (!getDatastorage().hasTable("tdtaDrawing")) {
            // Column types come from the datastorage so the statement fits its SQL dialect.
            String fieldTypeTextarea = getDatastorage().getFieldType(13, 0);
            String fieldTypeInteger = getDatastorage().getFieldType(7, 0);
            getDatastorage().executeUpdate("CREATE TABLE tdtaDrawing (idfileupload BIGINT, idgeometry BIGINT, geometry " + fieldTypeTextarea + ", geometrytype " + fieldTypeInteger + ", color " + fieldTypeInteger + ", linewidth " + fieldTypeInteger + ", PRIMARY KEY (idfileupload,idgeometry));", true);
        }

        // create trelEventElement table if did not exist already
        if (!getDatastorage().hasTable("trelEventElement")) {
            // Rows follow their event and element on update and are removed with them on delete.
            getDatastorage().executeUpdate("CREATE TABLE trelEventElement (idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade, idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade, PRIMARY KEY (idevent,idelement));", true);
        }
    }

    // update the application database
    @Override
    synchronized protected void updateApplicationDatabase(ProgressHandler ph, int progressStep) {
        // run the init phase of the project updater
        ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.INIT, ph);
    }

    ///////////////////////////////
    private static ArrayList<String> notAccessibleFiles = new ArrayList<String>();

    /**
     * The list is static, so it spans all projects of the application.
     */
    public static void clearProjectFolderAnalysis() {
        notAccessibleFiles.clear();
    }

    private static boolean addNotAccessableFile(File f) {
        notAccessibleFiles.add(f.getAbsolutePath());
        // Capped at 100 absolute paths; the oldest is dropped first.
        if (notAccessibleFiles.size() > 100) {
            notAccessibleFiles.remove(0);
        }
        // Always false, so isProjectFolder can return its result directly.
        return false;
    }

    private static boolean removeNotAccessableFile(File f) {
        notAccessibleFiles.remove(f.getAbsolutePath());
        return false;
    }

    /**
     * A project folder is a directory holding statistics.properties; a directory without it is
     * recorded as not accessible, a null or plain file is rejected without recording.
     */
    public static boolean isProjectFolder(File folder) {
        if (folder == null) {
            return false;
        }
        if (!folder.isDirectory()) {
            return false;
        }
        File statfile = new File(folder, "statistics.properties");
        if (!statfile.isFile()) {
            return addNotAccessableFile(folder);
        }

        return true;
    }

    public int getObservationCount() {
        if (this.isOpen()) {
            // Counts non-deleted observations; 0 when closed or without a row.
            DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='observation' AND not deleted", true).firstRow();
            if (rec != null) {
                return rec.getInt("count");
            }
        }
        return 0;
    }

    /**
     *
     * get the ids of the observations, per observation type, that were first
     * edited between the given dates
     *
     * @param dt1
     * @param dt2
     * @return
     */
    public HashMap<Long, ArrayList<Long>> getNewObservations(Date dt1, Date dt2) {
        // subtract one day from dt1
        dt1.setTime(dt1.getTime() - 86400000);

        // get observations with edit events before dt1
        HashMap<Long, ArrayList<Long>> map1 = getEditedObservations(null, dt1);

        // get observations with edit events before dt2
        HashMap<Long, ArrayList<Long>> map2 = getEditedObservations(null, dt2);

        // get observations between dt1 and dt2
        for (long idtype : map2.keySet()) {
            // dt1 was moved back one day (86,400,000 ms) on the caller's own object. Per type, ids
            // edited up to dt2 but not up to that shifted dt1 remain: type 1 with {3, 5} before
            // and {3, 5, 8} at dt2 gives {8}.
            ArrayList<Long> newIds = new ArrayList<>();
            for (long idelement : MapCompat.getOrDefault(map2, idtype, new ArrayList<>())) {
                if (!MapCompat.getOrDefault(map1, idtype, new ArrayList<>()).contains(idelement)) {
                    newIds.add(idelement);
                }
            }
            // map2 is changed in place and returned.
            map2.put(idtype, newIds);
        }

        return map2;
    }

    /**
     * Collects distinct observation ids per observation type from histories of non-deleted
     * observations, optionally bounded on both sides by the history's event date, bounds included.
     */
    public HashMap<Long, ArrayList<Long>> getEditedObservations(Date dt0, Date dt1) {
        HashMap<Long, ArrayList<Long>> map = new HashMap<>();

        String sql = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) INNER JOIN tdtaelement as e on (e.idelement=o.idelement) WHERE NOT e.deleted ";
        if (dt0 != null) {
            sql += "AND eventdate >= " + Util.toSqlString(dt0, app.getTimeZone());
        }
        if (dt1 != null) {
            sql += "AND eventdate <= " + Util.toSqlString(dt1, app.getTimeZone());
        }

        List<DataRecord> recs = this.getDatastorage().executeQuery(sql, true).getResult();
        for (DataRecord rec : recs) {
            long idtype = rec.getLong("idtype");
            long idelement = rec.getLong("idelement");
            // Each id is added once per type.
            ArrayList<Long> lst = MapCompat.getOrDefault(map, idtype, new ArrayList<Long>());
            if (!lst.contains(idelement)) {
                lst.add(idelement);
            }
            map.put(idtype, lst);
        }
        // if no result is set for an idtype from 1 to 4, set an empty result
        for (long ii = 1; ii <= 4; ii++) {
            // Types 1 to 4 are always present, possibly empty, so callers can call get(1L).size()
            // without a null check.
            if (!map.containsKey(ii)) {
                map.put(ii, new ArrayList<Long>());
            }
        }
        return map;
    }

    public int getLocationCount() {
        return isOpen() ? getDatastorage().getElementtypeCount("location") : 0;
    }

    public int getHistoryCount() {
        return isOpen() ? getDatastorage().getElementtypeCount("history") : 0;
    }

    @Override
    public String toString() {
        // Expects an open project, since it reads the project element, folder and last access
        // date.
        CmsProject p = getProjectElement();
        StringBuilder sb = new StringBuilder();
        sb.append(this.getResourceText("ThemisProject.project2.text", app.getLocale()));
        sb.append(p.getTitle());
        sb.append(this.getResourceText("ThemisProject.directory.text", app.getLocale()));
        sb.append(getProjectFolder().getAbsolutePath());
        sb.append(this.getResourceText("ThemisProject.lastEntry.text", app.getLocale()));
        sb.append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
        LinkedHashMap<String, String> projectInfo = getProjectInfo();
        for (String k : projectInfo.keySet()) {
            sb.append("\n  ").append(k).append(": ").append(projectInfo.get(k));
        }
        return sb.toString();
    }

    public String getResourceText(String code) {
        return getResourceText(code, app.getLocale());
    }

    public String getResourceText(String code, String... params) {
        String s = getResourceText(code, app.getLocale());
        // Fills the {0}, {1} placeholders of the resource text: "{0} files" with "3" gives "3
        // files".
        return MessageFormat.format(s, params);
    }

    /**
     * @return a LinkedHashMap that holds key/value pairs describing the opened
     * project
     */
    public LinkedHashMap<String, String> getProjectInfo() {
        // Keys: count<elementtype> for each non-deleted type, countdeleted, first and last access,
        // highest element and upload id, project UUID and build number; empty while closed.
        LRULinkedHashMap map = new LRULinkedHashMap();
        if (this.isOpen()) {
            List<DataRecord> recs = this.getDatastorage().executeQuery("SELECT e.elementtype AS elementtype, count(e.idelement) AS count FROM tdtaElement AS e WHERE NOT e.deleted GROUP BY e.elementtype ORDER BY e.elementtype ", true).getResult();
            for (DataRecord rec : recs) {
                map.put("count" + rec.getString("elementtype"), rec.getString("count"));
            }
            DataRecord rec = this.getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaElement WHERE deleted", true).firstRow();
            map.put("countdeleted", rec.getString("count"));
            map.put("datefirstaccess", Util.formatDate(this.getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
            map.put("datelastaccess", Util.formatDate(this.getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
            map.put("maxidelement", Long.toString(this.getLastElementId()));
            map.put("maxidupload", Long.toString(this.getLastUploadId()));
            map.put("projectuuid", this.getProjectElement().getUUID().toString());
            map.put("themisbuild", Integer.toString(2219));
        }
        return map;
    }

    public boolean isSpecialApp() {
        return getLicenseLevel() == 5;
    }


    /**
     * A missing level writes and returns 10; while closed that write only shows the error dialog.
     * Negative values become 0, and a non-number throws NumberFormatException.
     */
    public int getLicenseLevel() {

        String level = getProjectProperty("license.level", null);
        if (level == null) {
            setLicenseLevel(10);
            return 10;
        }
        int result = Integer.parseInt(level);
        if (result < 0) {
            result = 0;
        }
        return result;

    }


    void setLicenseLevel(int licenseLevel) {
        setProjectProperty("license.level", Integer.toString(licenseLevel));
    }


    public boolean isEditFutureData() {
        return false;
    }


    /**
     * While open the local statistics file is used, copied from the project's one if missing (a
     * copy error is only logged); while closed the project file is returned.
     */
    public File getStatisticsFile() {

        ThemisFolder tf = getThemisFolder();
        File fLocal = getLocalStatisticsFile(tf);
        File fProject = getProjectStatisticsFile(tf);

        if (isOpen()) {
            if (fLocal == null || !fLocal.isFile()) {
                try {
                    Util.copy(fProject, fLocal);
                } catch (IOException ex) {
                    ThemisLogger.showStackTrace(ex);
                }
            }
            return fLocal;

        } else {
            return fProject;
        }

    }


    public File getLocalStatisticsFile(ThemisFolder tf) {
        if (tf == null) {
            return null;
        }
        return new File(tf.getLocalProjectFolder(), "statistics.properties");
    }


    public File getProjectStatisticsFile(ThemisFolder tf) {
        if (tf == null) {
            return null;
        }
        return new File(tf.getProjectFolder(), "statistics.properties");
    }


    /**
     * Empty properties when the file is missing or cannot be read.
     */
    public Properties getProjectStatistics() {
        Properties stats = new Properties();

        File propsfile = getStatisticsFile();
        if (propsfile.isFile()) {
            try (FileInputStream fis = new FileInputStream(propsfile)) {
                stats.load(fis);
            } catch (Exception ex) {
                ThemisApplication.getLogger().severe("Cannot read statistics");
            }
        }
        return stats;
    }


    public Properties createStatistics() {
        File fOut = getLocalStatisticsFile(getThemisFolder());
        return createStatistics(fOut);
    }


    /**
     * Rebuilds the statistics of the open project, writes them to fOut and statistics.xml beside
     * it, and returns them; null when closed or fOut is null. Yearly lists run from the year of
     * the earliest event to the current year, so an earliest event two years back gives three
     * entries per list.
     */
    public Properties createStatistics(File fOut) {

        if (!isOpen()) {
            return null;
        }

        if (fOut == null) {
            return null;
        }

        getLogger().info("updating project statistics...");

        // Earlier yearly values are taken from the last saved statistics.
        Properties statsOld = getProjectStatistics();
        Properties stats = new Properties();

        CmsProject prj = getProjectElement();
        if (prj == null) {
            ThemisApplication.getLogger().severe("Project element is NULL, aborting");
            return stats;
        }

        Pair<Date, Date> eventDateRange = getEventDateRange();
        Calendar cal = new GregorianCalendar();
        int year0 = 0;
        // Without any event the range is the current year only.
        if (eventDateRange.value1 != null) {
            cal.setTime(eventDateRange.value1);
            year0 = cal.get(Calendar.YEAR);
        }

        cal.setTime(new Date());
        int year1 = cal.get(Calendar.YEAR);
        if (year0 == 0) {
            year0 = year1;
        }

        // A filter of its own, separate from the user's, counts open items and lists defects
        // below.
        ThemisFilter filter = new ThemisFilter(app, false);
        stats.setProperty("version", Integer.toString(3));
        stats.setProperty("project.dbversion", Integer.toString(getDatastorage().getDatabaseApplicationVersion()));

        ThemisFolder tf = getThemisFolder();
        stats.setProperty("project.title", getProjectElement().getAttributeValue("projecttitle"));
        stats.setProperty("project.number", getProjectElement().getAttributeValue("projectnumber"));
        File projectimagefile = getProjectElement().getUploadAttribute("projectimage").getFirstUploadItemFile();
        stats.setProperty("project.image", projectimagefile==null ? "" : projectimagefile.getName());
        stats.setProperty("project.uuid", getProjectElement().getUUID().toString());
        // project.folder holds the parent folder, project.filename the folder's own name.
        stats.setProperty("project.folder", tf.getProjectFolder().getParentFile().getAbsolutePath());
        stats.setProperty("project.filename", tf.getProjectFolder().getName());

        DataRecord rec = getEventSearchResult().firstRow();
        // The first event is the newest, as getEventSearchResult sorts descending; "-" when there
        // are no events.
        String dt = (rec == null) ? "-" : Util.formatDate(rec.getDate("date", getTimeZone()), Util.DATE_READ, getTimeZone());
        stats.setProperty("history.lastevent", dt);
        stats.setProperty("history.creator", prj.getAttributeValue("meta_iduser_name"));
        stats.setProperty("history.creationdate", Util.formatDate(getFirstAccessDate(), Util.DATE_READ, getTimeZone()));
        stats.setProperty("history.lastuser", getUser().getUsername());
        stats.setProperty("history.lastaccess", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));


        // Earliest due date of non-deleted observations that are not done.
        String sql = "SELECT min(o.duedate) AS nextduedate "
                + "FROM tdtaeleobservation AS o "
                + "INNER JOIN tdtaElement AS e ON (e.idElement=o.idElement AND NOT e.deleted) "
                + "WHERE o.duedate IS NOT null AND (NOT o.done OR o.done IS NULL) ";
        rec = getDatastorage().executeQuery(sql, true).firstRow();
        dt = (rec == null) ? "-" : Util.formatDate(rec.getDate("nextduedate", getTimeZone()), Util.DATE_READ, getTimeZone());
        stats.setProperty("history.nextduedate", dt);


        int year0stats = Util.parseInt(stats.getProperty("annual.firstyear", Integer.toString(year0)), year0);

        // Each list starts with stored values for years before year0 and then gets one entry per
        // year of the loop.
        ArrayList<String> annualEvent = getAnnualDataFromStatistics(statsOld, "events", year0, year0stats);
        ArrayList<String> annualCheckedObservation = getAnnualDataFromStatistics(statsOld, "checkedobservations", year0, year0stats);
        ArrayList<String> annualObservation = getAnnualDataFromStatistics(statsOld, "observations", year0, year0stats);
        ArrayList<String> annualObservation1 = getAnnualDataFromStatistics(statsOld, "observations.1", year0, year0stats);
        ArrayList<String> annualObservation2 = getAnnualDataFromStatistics(statsOld, "observations.2", year0, year0stats);
        ArrayList<String> annualObservation3 = getAnnualDataFromStatistics(statsOld, "observations.3", year0, year0stats);
        ArrayList<String> annualObservation4 = getAnnualDataFromStatistics(statsOld, "observations.4", year0, year0stats);
        ArrayList<String> annualNewObservation = getAnnualDataFromStatistics(statsOld, "newobservations", year0, year0stats);
        ArrayList<String> annualNewObservation1 = getAnnualDataFromStatistics(statsOld, "newobservations.1", year0, year0stats);
        ArrayList<String> annualNewObservation2 = getAnnualDataFromStatistics(statsOld, "newobservations.2", year0, year0stats);
        ArrayList<String> annualNewObservation3 = getAnnualDataFromStatistics(statsOld, "newobservations.3", year0, year0stats);
        ArrayList<String> annualNewObservation4 = getAnnualDataFromStatistics(statsOld, "newobservations.4", year0, year0stats);

        // Bounds are the first and last day of each year, compared as date strings in the SQL.
        for (int year = year0; year <= year1; year++) {

            Date dt1 = new GregorianCalendar(year, 0, 1).getTime();
            Date dt2 = new GregorianCalendar(year, 11, 31).getTime();

            // events dated within the year
            int countEvents = getDatastorage().getElementtypeCount(
                    "event",
                    getDefaultElement("event").getTablename(),
                    "date >= '" + year + "-01-01' AND date <= '" + year + "-12-31'");
            annualEvent.add(Integer.toString(countEvents));

            // history entries with an event date within the year
            int countHistories = getDatastorage().getElementtypeCount(
                    "history",
                    getDefaultElement("history").getTablename(),
                    "eventdate >= '" + year + "-01-01' AND eventdate <= '" + year + "-12-31'");
            annualCheckedObservation.add(Integer.toString(countHistories));

            // observations edited up to the end of the year, per type
            HashMap<Long, ArrayList<Long>> observations = getEditedObservations(null, dt2);
            // Observations edited up to the year's end give cumulative counts per type; the total
            // is the sum of types 1 to 4.
            int countTotalObs = 0;
            countTotalObs += observations.get(1L).size();
            annualObservation1.add(Integer.toString(observations.get(1L).size()));
            countTotalObs += observations.get(2L).size();
            annualObservation2.add(Integer.toString(observations.get(2L).size()));
            countTotalObs += observations.get(3L).size();
            annualObservation3.add(Integer.toString(observations.get(3L).size()));
            countTotalObs += observations.get(4L).size();
            annualObservation4.add(Integer.toString(observations.get(4L).size()));
            annualObservation.add(Integer.toString(countTotalObs));

            // new observations within the year, per type
            observations = getNewObservations(dt1, dt2);
            // Observations first edited in that year, per type; getNewObservations moves dt1 back
            // one day.
            int countNewObs = 0;
            countNewObs += observations.get(1L).size();
            annualNewObservation1.add(Integer.toString(observations.get(1L).size()));
            countNewObs += observations.get(2L).size();
            annualNewObservation2.add(Integer.toString(observations.get(2L).size()));
            countNewObs += observations.get(3L).size();
            annualNewObservation3.add(Integer.toString(observations.get(3L).size()));
            countNewObs += observations.get(4L).size();
            annualNewObservation4.add(Integer.toString(observations.get(4L).size()));
            annualNewObservation.add(Integer.toString(countNewObs));

        }

        // Lists are stored comma-separated, oldest year first.
        stats.setProperty("annual.events", String.join(",", annualEvent));
        stats.setProperty("annual.checkedobservations", String.join(",", annualCheckedObservation));
        stats.setProperty("annual.observations", String.join(",", annualObservation));
        stats.setProperty("annual.observations.1", String.join(",", annualObservation1));
        stats.setProperty("annual.observations.2", String.join(",", annualObservation2));
        stats.setProperty("annual.observations.3", String.join(",", annualObservation3));
        stats.setProperty("annual.observations.4", String.join(",", annualObservation4));
        stats.setProperty("annual.newobservations", String.join(",", annualNewObservation));
        stats.setProperty("annual.newobservations.1", String.join(",", annualNewObservation1));
        stats.setProperty("annual.newobservations.2", String.join(",", annualNewObservation2));
        stats.setProperty("annual.newobservations.3", String.join(",", annualNewObservation3));
        stats.setProperty("annual.newobservations.4", String.join(",", annualNewObservation4));

        // The first year stored is the smaller start, so later runs know where the lists begin.
        stats.setProperty("annual.firstyear", Integer.toString(Math.min(year0, year0stats)));


        // Buildings are locations with the building column set; count.checks counts observations
        // with idtype 2.
        stats.setProperty("count.buildings", Integer.toString(getDatastorage().getElementtypeCount("location", "tdtaelelocation", "building")));
        stats.setProperty("count.plans", Integer.toString(getDatastorage().getElementtypeCount("plan")));
        stats.setProperty("count.events", Integer.toString(getDatastorage().getElementtypeCount("event")));
        stats.setProperty("count.locations", Integer.toString(getDatastorage().getElementtypeCount("location")));
        stats.setProperty("count.checks", Integer.toString(getDatastorage().getElementtypeCount("observation", "tdtaeleobservation", "idtype=2")));

        ArrayList<String> lists = new ArrayList<>();
        ArrayList<ThemisAttribute> tas = new ArrayList<>();

        app.getSettings().getObservationAttributes().stream()
                .filter(ta1 -> (ta1.isUsed() && ta1.getTypeId() == ThemisAttribute.Type.LIST))
                .forEach(ta1 -> tas.add(ta1));

        app.getSettings().getLocationAttributes().stream()
                .filter(ta1 -> (ta1.isUsed() && ta1.getTypeId() == ThemisAttribute.Type.LIST))
                .forEach(ta1 -> tas.add(ta1));

        // For each used list attribute of observations and locations except repeatunit, counts
        // non-deleted elements per list entry in the list's sort order. Keys are
        // list.<letter><id>.<entry>.count and .term, plus .ids and .term per list; "list" names
        // the lists that had rows.
        for (ThemisAttribute ta : tas) {

            if (!(ta instanceof ThemisListAttribute) || "repeatunit".equals(ta.getId())) {
                continue;
            }

            String listCode = "list." + ta.getTargetLetter(false) + ta.getId() + ".";
            String targettable = ta.getTargetCode();
            String keytable = ((ThemisListAttribute) ta).getTablename();
            KeyAttribute cmsatt = (KeyAttribute) ta.getCmsAttribute();
            String field = cmsatt.getField();

            sql = "SELECT t." + field + " AS id,ll." + keytable + "term AS term,count(t.idelement) AS count "
                    + "FROM tdtaEle" + targettable + " AS t "
                    + "INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement AND NOT e.deleted) "
                    + "INNER JOIN tkey" + keytable + " AS l ON (t." + field + "=l.id" + keytable + ") "
                    + "INNER JOIN tkey" + keytable + "lng AS ll ON (t." + field + "=ll.id" + keytable + ") "
                    + "GROUP BY t." + field + ",ll." + keytable + "term "
                    + "ORDER BY l." + keytable + "sort";

            List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();

            List<String> listIds = new ArrayList<>();
            for (DataRecord recList : recs) {
                listIds.add(recList.getString("id"));
                stats.setProperty(listCode + recList.getInt("id") + ".count", recList.getString("count"));
                stats.setProperty(listCode + recList.getInt("id") + ".term", recList.getString("term"));
            }
            if (!recs.isEmpty()) {
                lists.add(ta.getTargetLetter(false) + ta.getId());
                stats.setProperty(listCode + "ids", String.join(",", listIds));
                stats.setProperty(listCode + "term", ta.getLabel());
            }
        }
        stats.setProperty("list", String.join(",", lists));


        int countOpenIssues = 0;
        // Status 1 with real type 1 gives count.open.defects; then real type 4, after the search
        // result is reset so it is searched again, gives count.open.tasks.
        filter.setStatus(1, this);
        filter.getObsRealType().set(1L);
        int count = filter.getFilteredObservationIds().size();
        stats.setProperty("count.open.defects", Integer.toString(count));
        countOpenIssues += count;

        filter.getObsRealType().set(4L);
        filter.resetSearchResult();
        count = filter.getFilteredObservationIds().size();
        stats.setProperty("count.open.tasks", Integer.toString(count));
        countOpenIssues += count;


        File fImage = prj.getUploadAttribute("projectimage").getFirstUploadItemFile();
        if (fImage != null) {

            try {
                // Thumbnail 120 pixels wide with the aspect ratio kept: 480 by 360 scales by 0.25
                // to 120 by 90. It is stored as Base64 JPEG; any error is only logged.
                final int MAX_WIDTH = 120;

                BufferedImage original = ImageIO.read(fImage);
                int origW = original.getWidth();
                double scale = (double) MAX_WIDTH / origW;

                int newW = (int) Math.round(origW * scale);
                int newH = (int) Math.round(original.getHeight() * scale);

                // TYPE_INT_RGB has no alpha channel, which the JPEG writer of ImageIO requires.
                BufferedImage thumb = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = thumb.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.drawImage(original, 0, 0, newW, newH, null);
                g2d.dispose();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", baos);
                byte[] bytes = baos.toByteArray();
                String result = Base64.getEncoder().encodeToString(bytes);

                stats.setProperty("project.image.base64", result);
            } catch (Exception ex) {
                ThemisLogger.showStackTrace(ex);
            }
        }


        // the same values again under the older key names
        stats.setProperty("access.creator", stats.getProperty("history.creator"));
        stats.setProperty("access.last-user", stats.getProperty("history.lastuser"));
        stats.setProperty("access.last", stats.getProperty("history.lastaccess"));
        stats.setProperty("access.first", stats.getProperty("history.creationdate"));
        stats.setProperty("last.event", stats.getProperty("history.lastevent"));
        stats.setProperty("next.duedate", stats.getProperty("history.nextduedate"));
        // count.opentasks holds open defects plus open tasks.
        stats.setProperty("count.opentasks", Integer.toString(countOpenIssues));


        // The last yearly entry, the current year, is the overall count.
        int idx = annualObservation.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations", annualObservation.get(idx));
        }
        idx = annualObservation1.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type1", annualObservation1.get(idx));
        }
        idx = annualObservation2.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type2", annualObservation2.get(idx));
        }
        idx = annualObservation3.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type3", annualObservation3.get(idx));
        }
        idx = annualObservation4.size() - 1;
        if (idx >= 0) {
            stats.setProperty("count.observations.type4", annualObservation4.get(idx));
        }

        for (int year = year0; year <= year1; year++) {
            // idx0 maps a year to its list position: year0 is 0, year0 + 1 is 1, and so on.
            int idx0 = year - year0;
            stats.setProperty("count.events." + year, annualEvent.get(idx0));
            stats.setProperty("count.checks." + year, annualCheckedObservation.get(idx0));
            stats.setProperty("count.newobservations." + year, annualNewObservation.get(idx0));
            stats.setProperty("count.newobservations.type1." + year, annualNewObservation1.get(idx0));
            stats.setProperty("count.newobservations.type2." + year, annualNewObservation2.get(idx0));
            stats.setProperty("count.newobservations.type3." + year, annualNewObservation3.get(idx0));
            stats.setProperty("count.newobservations.type4." + year, annualNewObservation4.get(idx0));
            stats.setProperty("count.observations." + year, annualObservation.get(idx0));
            stats.setProperty("count.observations.type1." + year, annualObservation1.get(idx0));
            stats.setProperty("count.observations.type2." + year, annualObservation2.get(idx0));
            stats.setProperty("count.observations.type3." + year, annualObservation3.get(idx0));
            stats.setProperty("count.observations.type4." + year, annualObservation4.get(idx0));
        }


        // The comment line names time and user; a write error is only logged.
        try (FileWriter fw = new FileWriter(fOut)) {
            stats.store(fw, "Saved " + Util.formatDate(new Date(), Util.DATETIME_READ, getTimeZone()) + " by " + getUser().getUsername());

        } catch (Exception ex) {
            ThemisLogger.showStackTrace(ex);
        }


        // The folder object gets the new values as well.
        getThemisFolder().setStatistics(stats);


        // statistics.xml, written beside fOut, lists the project folder, all events and the
        // defects chosen by setMangelFilter.
        Element root = new Element("projectdata");
        Document doc = new Document(root);

        root.addContent(new Element("projectfolder").setText(getProjectFolder().getAbsolutePath()));

        Element events = new Element("events");
        List<DataRecord> recEvents = getEventSearchResult().getResult();
        for (DataRecord recEvent : recEvents) {
            events.addContent(new Element("event")
                    .setAttribute("title", recEvent.getString("title", "(kein Titel)"))
                    .setAttribute("place", recEvent.getString("place", ""))
                    .setAttribute("time", recEvent.getString("time", ""))
                    .setAttribute("date", recEvent.getDateAsString("date", getTimeZone(), Util.DATE_READ))
                    .setText(recEvent.getString("comment", ""))
            );
        }
        root.addContent(events);

        Element defects = new Element("defects");
        // The filter used for the counts above is cleared first.
        filter.clearAll(false, this);
        filter.setMangelFilter();
        List<DataRecord> recs = filter.getFilteredObservations();
        for (DataRecord recObs : recs) {
            defects.addContent(new Element("defect")
                    .setAttribute("number", recObs.getString("fullnumber", ""))
                    .setAttribute("title", recObs.getString("meta_title", ""))
                    .setAttribute("duedate", recObs.getDateAsString("duedate", TimeZone.getDefault(), Util.DATE_READ))
                    .setAttribute("contact", recObs.getString("contactname", ""))
                    .setText(recObs.getString("observationdescription"))
            );
        }
        root.addContent(defects);

        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        try (FileOutputStream fos = new FileOutputStream(new File(fOut.getParentFile(), "statistics.xml"))) {
            OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            output.output(doc, osw);
        } catch (IOException ex) {
            ThemisLogger.showStackTrace(ex);
        }


        return stats;

    }


    /**
     * Returns stored values for the years from year0InStats up to year0 - 1, with "0" for missing
     * positions: stored "4,7" and year0 three years after year0InStats give 4, 7, 0. Equal years
     * give an empty list.
     */
    private ArrayList<String> getAnnualDataFromStatistics(Properties stats, String key, int year0, int year0InStats) {
        String[] annualDataInStats = stats.getProperty("annual." + key, "0").split(",");
        ArrayList<String> annualData = new ArrayList<>();
        for (int year = year0InStats; year < year0; year++) {
            int idx = year - year0InStats;
            annualData.add(idx < annualDataInStats.length ? annualDataInStats[idx] : "0");
        }
        return annualData;
    }


    public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
        InputStream inputStream = zip.getInputStream(entry);
        SAXBuilder builder = new SAXBuilder();
        // External entities are switched off and any entity resolves to empty input, so XML from a
        // zip cannot pull in other files.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc = builder.build(inputStream);
        // The stream is closed after parsing; the zip file stays open for the caller.
        Util.closeStream(inputStream);
        return doc;
    }


    public static int getSoftwareVersion() {
        // Major times 100 plus minor: "6.3.5-2219" gives 6 * 100 + 3 = 603, ignoring sub number
        // and build.
        String parts[] = VERSION.split("-");
        String majorMinor[] = parts[0].split("\\.");
        int version = Integer.parseInt(majorMinor[0]) * 100;
        if (majorMinor.length>1) {
            version = version + Integer.parseInt(majorMinor[1]);
        }
        return version;
    }


    /**
     * A missing property gives 403; values above 9999 are divided by 100, e.g. 60305 becomes 603,
     * to match getSoftwareVersion's scale.
     */
    public int getProjectVersion() {
        String v = getProjectProperty("project.version");
        if (v == null) {
            return 403;
        }
        int vInt = Integer.parseInt(v);
        if (vInt > 9999) {
            vInt = vInt / 100;
        }
        return vInt;
    }


    /**
     * @return the projectError
     */
    public String getProjectError() {
        return projectError;
    }

    // ***********************
    // * getters and setters *
    // ***********************
    @Deprecated
    public boolean showAttribute(String col) {
	// Columns in this list default to hidden, all others to shown; only the value "show" counts as
	// visible.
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
	// Comma-separated column codes, with a default list when the property is missing.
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
	// Positions are 1-based and out-of-range values do nothing: [a, b, c] with 1 and 3 gives [b,
	// c, a].
	if (i < 1 || i > atts.size() || j < 1 || j > atts.size())
	    return;
	String item = atts.get(i - 1);
	atts.remove(i - 1);
	atts.add(j - 1, item);
	setObservationListAttributes(atts);
    }

    public String getTableAttribute(String col) {
	// The default is the string "null", not a null reference.
	return getProjectProperty("observationtable.attribute." + col, "null");
    }

    public void setTableAttribute(String tableColumn, String v) {
	setProjectProperty("observationtable.attribute." + tableColumn, v, true);
    }

    /**
     * Each entry reads code:width:type, e.g. "plan:70:string".
     */
    public ArrayList<String> getLocationTableColumns() {
	String attstr = getProjectProperty("table.location.columns",
		"locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
	return new ArrayList<String>(Arrays.asList(attstr.split(",")));
    }

    public ArrayList<String> getLocationTableColumnCodes() {
	String attstr = getProjectProperty("table.location.columns",
		"locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
	ArrayList<String> codes = new ArrayList<String>();
	// Keeps the part before the first colon, e.g. "plan".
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
	// An empty property gives a one-element list holding "", since "".split(",") returns one empty
	// string.
	String attstr = getProjectProperty("table.observation.columns", "");
	return new ArrayList<String>(Arrays.asList(attstr.split(",")));
    }

    public void clearError() {
	this.projectError = null;
    }

    public void addError(String s) {
	this.projectError = s;
    }

    /**
     * projectError is looked up as a resource key, also when it holds an exception message.
     */
    public String getErrorMessage() {
	return getResourceText(this.projectError);
    }

    /**
     * Both null and empty count as no error.
     */
    public boolean hasError() {
	return this.projectError != null && !this.projectError.isEmpty();
    }

    /**
     * Looks in the icon cache first; otherwise resolves the file through the current project's
     * getUploadFile, which may copy it from the project folder, and reads it. A missing file logs
     * a warning and an exception logs its stack trace; both return null.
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

    public static BufferedImage getIconImage35px(String fn) {
	BufferedImage img = icons35px.get(fn);
	if (img == null) {
	    try {
		// first try to load from project folder
		File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
		// Project icon first, else a classpath resource of that name; a loaded image is scaled to
		// 35 by 35 and cached, a failed load is tried again next call.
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
    public ArrayList<File> getProjects(File folder, boolean includeSub, int level, long millis) {
	ArrayList<File> projects = new ArrayList<File>();
	// Recursion stops after level 5, so at most six folder levels are scanned, and a folder that
	// is a project is not searched further.
	if (level <= 5) {
	    File[] files = folder.listFiles();
	    if (files == null)
		return projects;
	    for (File f : files) {
		if (isProjectFolder(f))
		    projects.add(f);
		else if (f.isDirectory() && includeSub)
		    projects.addAll(getProjects(f, includeSub, level + 1, millis));
	    }
	}
	return projects;
    }

    /**
     * Needs an item and a current event. An item without element (negative id) is editable;
     * otherwise it is editable unless the first event related to its history is signed.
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

    /**
     * Initialised as a field, so it exists when the constructor calls reset.
     */
    ThemisElementCache themiscache = new ThemisElementCache(this);

    @Override
    public ElementCache getCache() {
	return themiscache;
    }

    /**
     * Checks a project out to the local folder. Returns null when done or cancelled and a resource
     * key for a failed precondition or step; cancelling between steps runs the rollback actions
     * registered so far.
     */
    public String checkoutProject(ThemisFolder themisFile, ProgressHandler ph) {
	if (ph == null)
	    ph = new DefaultProgressHandler();
	PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger());
	RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());

	// Refused when not a project, already checked out, locked, on a server, without database, or
	// while a project is open.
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

	// Seven fixed steps plus one per file in the six data folders copied below.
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
	File dbfile_renamed = new File(dbfile_project.getAbsolutePath() + "_orig");

	ThemisProjectProperties props = new ThemisProjectProperties(themisFile);
	// Projects older than build 1905 without data/history are first opened and closed quietly, so
	// the open-time updates run before checkout.
	if (props.getThemisBuildNr() < 1905) {
	    ph.progress("Projekt wird aktualisiert ...");
	    File history = new File(props.getProjectFolder(), "data/history");
	    if (!history.isDirectory()) {
		openProject(themisFile, true, null);
		closeProject(new Closing().withoutTrigger().withoutExport().withoutAsking(), null);
	    }
	}
	ph.increaseProgress(1);

	if (themisFile.hasLocalLock() && themisFile.getLocalLock().isLocked()) {
	    themisFile.getLocalLock().toString();

	    // An existing local copy with lock: 0 cancels, 1 keeps using it and stops here, 2 deletes
	    // it, 3 renames it with "_copy" and continues from the remote database; cases 2 and 3 also
	    // rename a leftover "_orig" back.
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
	    // Without a locked local copy, a leftover "_orig" is renamed back to the database name
	    // first.
	    getFileAccess().rename(dbfile_renamed, dbfile_project);
	}

	tracker.start();
	tracker.checkpoint("Starting with checkout");

	// create folder of the local copy
	File localProjectFolder = themisFile.getLocalProjectFolder();
	localProjectFolder.mkdirs();
	if (app.doKeepLocalData()) {
	    // Rollback of the new local folder is registered only with keep-local-data.
	    rollback.add(it -> Util.delete(localProjectFolder), "deleting local folder");
	}

	ph.progress("Datenbank wird gesichert ...");
	// move a still existing renamed database file to a numbered backup
	if (dbfile_renamed.isFile()) {
	    int renamecounter = 1;
	    String renamebase = dbfile_renamed.getName();
	    File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
	    // A stale "_orig" moves to the first free name from "_orig1" to "_orig10"; if all are
	    // taken, "_orig0" is replaced. With _orig1 and _orig2 present it becomes _orig3.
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
	// The database is renamed to "_orig" before copying; if that fails, the checkout stops with an
	// error key.
	if (!renameSuccess) {
	    reset();
	    return "error.network.cannot-rename-db-orig";
	}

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
	// The local copy is made from the renamed file.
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
	// Both locks carry the checkout mark, which closeProject checks to keep the project checked
	// out.
	themisFile.createProjectLockWithCheckout();
	rollback.add(it -> themisFile.deleteLock(), "lock files created");
	tracker.checkpoint("Locks created");

	//move the database file to the database backup folder
	Date dbFileLastModified = new Date(dbfile_renamed.lastModified());
	String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());
	File dbFileBackup = new File(themisFile.getDatabaseBackupFolder(), dbFileLastModifiedString + "_themis.h2.bak");
	// The renamed file moves into the backups under its modification time, so the project folder
	// holds no live database while checked out.
	Util.move(dbfile_renamed, dbFileBackup);
	rollback.add(it -> Util.move(dbFileBackup, dbfile_renamed), "lock files created");


	if (ph.isCancelled()) {
	    rollback.rollback(ph);
	    return null;
	}
	// Errors while copying statistics are ignored.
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
	// Data folders are copied only when newer, in the order plans, icons, report templates,
	// documents, history photos and location photos; each step can be cancelled.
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
     * Creates a project folder and database: it sets the folder fields, refuses a folder whose
     * parent is a project, creates the hidden subfolders and initialises the database in the
     * project folder itself. Writing statistics.properties there makes isProjectFolder accept the
     * folder. The database is closed afterwards; returns null or an error key.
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

	    // No trace file is used and progress starts at 0.
	    boolean dbOk = initialiseProjectDatabase(dbFile, traceFile, ph, 0);
	    if (dbOk) {
		// Statistics go straight into the project folder, because no local copy exists.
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

    /**
     * The open overloads of the API before 6.3. Each fills in defaults and ends in openProject,
     * as 6.2 did with the new open method: only tf, trigger (quiet = !trigger) and ph are used.
     * The defaults are: androidRoot null, networkDrive false, create true, openLocal false,
     * checkout false, autoLoadJobs true.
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

    public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, ProgressHandler ph) {
        open(folder, androidRoot, props, trigger, networkDrive, create, false, false, ph);
    }

    public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
        open(folder, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, true, ph);
    }

    public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, boolean autoLoadJobs, ProgressHandler ph) {
        open(new ThemisFolder(folder), androidRoot, props, trigger, networkDrive, create, openLocal, checkout, autoLoadJobs, ph);
    }

    public void open(ThemisFolder tf, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
        open(tf, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, true, ph);
    }

    public void open(ThemisFolder tf, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, boolean autoLoadJobs, ProgressHandler ph) {
        openProject(tf, !trigger, ph);
    }

    /**
     * opens the project in the specified folder: moves the database to the
     * local folder, opens it and initialises the project
     *
     * @param tf The project folder
     * @param quiet no title, recent list and user interaction updates
     * @param ph progress handler, may be null
     */
    public void openProject(ThemisFolder tf, boolean quiet, ProgressHandler ph) {
        // A folder with a server configuration has its database on the database server.
        if (tf.isServerAccess()) {
            // A folder with a server configuration skips all file moves and locks.
            openProjectDatabaseServer(tf, quiet, ph);
            return;
        }
        // Errors are reported as keys through addError; the method returns nothing, so callers
        // check hasError.
        clearError();
        if (isOpen()) {
            addError("error.project-already-open");
            return;
        }
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        // Any exception runs the rollback and sets no error key.
        try {
            if (ph == null) ph = new DefaultProgressHandler();
            // In quiet mode actions stay inactive until 444 switches them back on, or the rollback.
            if (quiet) app.getActionProvider().setActive(false);
            if (quiet) rollback.add(rb_ph -> app.getActionProvider().setActive(true), "reactivate actions");
            ThemisApplication.getLogger().info("----------------------------------------------------");
            ThemisApplication.getLogger().info("Opening project '" + tf.getFolderName() + "' (" + tf.getProjectTitle() + ")");
            ThemisApplication.getLogger().info("----------------------------------------------------");
            isOpening = true;
            ThemisProjectUpdater.getInstance().reset();
            tf.reload();
            File folder = tf.getProjectFolder();
            // Read before reset clears it and restored near the end.
            File directAccessFile = getThemisFileDirectAccess();
            reset();
            boolean useLocalDatabase = false;
            // check if there is a local database from before
            File origLocalFolder = null;
            // A local lock remembers the project folder its copy came from.
            if (tf.hasLocalLock()) origLocalFolder = tf.getLocalLock().getProjectFolder();
            File dbfile_project = getDatabaseFile(folder);
            tf.getProjectDatabaseFile();
            // The "_orig" file is the project database renamed aside while opened; null when there
            // is no database path.
            File dbfile_renamed = ((dbfile_project != null) ? new File(dbfile_project.getAbsolutePath() + "_orig") : null);
            //------------------------------------------------------------------
            rollback.add(
                    rb_ph -> reset(),
                    "reset project");
            // test if current folder is connectable
            if (!getFileAccess().checkWriteAccess(tf.getLocalProjectFolder())) {
                // Each failed check rolls back what was registered so far and records an error
                // key.
                rollback.rollback(ph);
                addError("error.local-folder-writeprotected");
                return;
            }
            // test if local and remote project folder are different
            if (origLocalFolder != null) {
                // A local lock from another project folder means the local copy belongs elsewhere.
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
            // A local database holds the newest state: missing locks are created and a database
            // still in the project folder is moved to the backups.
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
                    // A remote database with a database lock is refused.
                    if (tf.hasProjectDatabaseLock()) {

                        rollback.rollback(ph);
                        addError("error.database-locked");
                        return;
                    }
                } // database is in current folder
                else {// check to other PC or different user account
                    // Without a remote database, a project lock from another computer refuses the
                    // open, and one from another user only when user home folders are used.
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
                        // The database is recovered from a leftover "_orig", else from the latest
                        // backup; with neither the open fails.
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
                // A remaining "_orig" is renamed to "_orig<millis>", waiting 100 ms while that
                // name is taken.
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
            if (!useLocalDatabase) {// there must be a dbs file somewhere now, rename it
                // The remote database is renamed to "_orig" and copied to the local folder; the
                // copy is checked below by the local file's existence.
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
            if (!dbfile.isFile()) {
                rollback.rollback(ph);
                addError("error.local-database-not-available");
                return;
            }

            // prepare a backup for the database file
            File dbFileBackup = null;
            if (!useLocalDatabase) {
                // "_orig" then moves into the backups under its modification time and both locks
                // are created, so the project folder holds no live database until closeProject
                // writes back.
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
            // Uploads point at the local data folder and the connection at the local database:
            // /x/db/themis.h2.db gives jdbc:h2:/x/db/themis;MV_STORE=FALSE;MVCC=FALSE.
            themisProperties = createProperties();
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");

            boolean dbOk = openProjectDatabase(dbfile, null, false, ph);
            if (!dbOk) {
                ThemisApplication.getLogger().severe("Error while initialising database: " + projectError);
                // On failure the new backup moves to the error folder and older backups are tried
                // from the end of the list, skipping zips; the first that opens is used, and its
                // date, read from the name before the last "_", is shown.
                closeDatabase();
                // go through backup database files
                if (dbFileBackup != null) {
                    tf.getDatabaseErrorFolder().mkdirs();
                    getFileAccess().setHidden(tf.getDatabaseErrorFolder(), true);
                    Util.move(dbFileBackup, new File(tf.getDatabaseErrorFolder(), dbFileBackup.getName()));
                }
                ArrayList<File> backupFiles = tf.getDatabaseBackupFileList();
                for (int ii = backupFiles.size() - 1; ii >= 0; --ii) {
                    File f = backupFiles.get(ii);
                    if (!f.equals(dbFileBackup)) {
                        if (!f.getName().toLowerCase().endsWith(".zip")) {
                            getFileAccess().delete(dbfile);
                            getFileAccess().copy(f, dbfile);
                            dbOk = openProjectDatabase(dbfile, null, false, ph);
                        }
                        if (dbOk) {
                            clearError();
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
            // From here a failure undoes the open by closing the project without export.
            rollback.add(
                    rb_ph -> closeProject(new Closing().withoutExport(), rb_ph),
                    "close project database");
            tracker.checkpoint("database initialised and opened");
            // guid check: do we maybe have duplicated projects?
            CmsProject p = getProjectElement();
            String tfUUID = tf.getUUID();
            // A UUID mismatch is settled in favour of the folder's properties; the change is
            // logged.
            if ((p != null) && (tfUUID != null) && !tfUUID.equals(p.getUUIDasString())) {
                // problems with uuid
                // project has a different uuid?
                // fix it, because we can assume the project.properties is correct!
                getProjectElement().setUUID(tfUUID);
                getLogger().severe("ATTENTION - project uuid has changed!");
            }
            boolean hasFullLicense = true;

            int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
            int prjLicenseLevel = getLicenseLevel();

            // An insufficient project license only warns and logs; the open continues, but the
            // server job check is skipped.
            if (prjLicenseLevel > appLicenseLevel) {
                hasFullLicense = false;
                app.getDialog().showErrorDialog("license.insufficient-for-project");
                createActionLog("project_open", 0, "failed, insufficient license");
            }

            // check application and ontology database version
            int dbVersionApp = getDatastorage().getDatabaseApplicationVersion();
            // A stored application version of 53 is rewritten to 52 in the database before the
            // check.
            if (dbVersionApp == 53) {
                dbVersionApp = 52;
                getDatastorage().setDatabaseApplicationVersion("themis", 52);
            }
            int dbVersionOnt = getDatastorage().getDatabaseVersion();
            // An application version newer than the updater's latest or an ontology version above
            // 21 is refused.
            if ((dbVersionApp > ThemisProjectUpdater.getLastDatabaseVersion()) || (dbVersionOnt > 21)) {
                rollback.rollback(ph);
                addError("error.project-database-version-mismatch");
                return;
            }
            tracker.checkpoint("license and version checked");
            // Stamps the project with the software version, e.g. 603.
            setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));
            app.getSettings().initialiseAttributes(app);
            app.getSettings().applyProjectSettings();
            // updates as necessary
            ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);
            // update statistics if possible
            Properties stats = getProjectStatistics();
            int statVersion = Util.parseInt(stats.getProperty("version", "0"), 0);
            // Statistics in a format below 3 are rebuilt.
            if (statVersion < 3) {
                createStatistics();
            }
            ThemisUtil.setProjectIcon(folder);
            if (!quiet) {
                app.getGUImanager().setTitle();
            }
            isOpening = false;
            notAccessibleFiles.remove(tf.getProjectFolder().getAbsolutePath());
            if (!quiet) {
                app.updateRecentProjectList();
            }
            // Settings are saved and the parent folder is remembered for the next open dialog.
            app.getSettings().saveToFile();
            app.getSettings().getFolderOpenProject().setValue(folder.getParentFile());
            tf.logStatus();
            if (directAccessFile != null) setThemisFileDirectAccess(directAccessFile);
            tracker.checkpoint("project initialised, attributes loaded");
            if (ph != null) ph.progress(getResourceText("ThemisProject.open.done"));

            if (!quiet) {

                // Quiet opens skip the server job check, the opened action and the due-task
                // reminder.
                if (hasFullLicense) {
                    // check if jobs from server need to be imported
                    try {
                        ph.progress("Prüfe Server Verbindung");
                        ThemisCloudServer server = getThemisServer();
                        if (server != null) {

                            String servercode = server.getServerCode();
                            // A server code that is not enabled shows InvalidJreFxPanel instead.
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
                // Fired after the progress steps and before the due-task check.
                app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));

                // remind of due tasks
                if (app.getSettings().getNotificationDueTasks()) {
                    if (ph != null) ph.progress(getResourceText(
                            "ThemisProject.open.checkNotification", app.getLocale()), 10);

                    getLogger().info("checking dates for reminders ...");
                    ThemisFilter tempFilter = new ThemisFilter(app, false);
                    tempFilter.setTriggerEnabled(false);
                    String[] appointmentInfo = app.getAppointmentInfo();
                    // The due date is now plus the period from getAppointmentInfo.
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
                        // The option index equals the JOptionPane constant: 0 YES sets the main
                        // filter to due items with status 3, 2 CANCEL (the do-not-show button)
                        // turns reminders off, and 1 NO or -1 for a closed dialog do nothing.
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

            // Actions are switched on after every completed open.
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
        // created, so the rollback list holds only the switching on of actions in quiet mode.
        clearError();
        if (isOpen()) {
            addError("error.project-already-open");
            return;
        }
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        RollbackActions rollback = new RollbackActions(ThemisApplication.getLogger());
        // Unlike openProject: no files or locks, uploads in the project data folder, no statistics
        // rebuild, and title and recent list are updated even in quiet mode.
        if (ph == null) ph = new DefaultProgressHandler();
        if (quiet) app.getActionProvider().setActive(false);
        if (quiet) rollback.add(rb_ph -> app.getActionProvider().setActive(true), "reactivate actions");
        try {
            isOpening = true;
            ThemisProjectUpdater.getInstance().reset();
            tf.reload();
            File folder = tf.getProjectFolder();
            reset();
            Properties serverConfig = tf.getServerConfig();
            // No server configuration ends the open without an error key.
            if ((serverConfig == null) || (serverConfig.isEmpty())) {
                rollback.rollback(ph);
                return;
            }
            projectFolder = folder;
            projectThemisFolder = tf;
            usingNewOpenMethod = true;
            themisProperties = createProperties();
            themisProperties.setProperty("cms.upload.1.location", tf.getProjectDataFolder().getAbsolutePath());
            // The connection URI comes from the folder's server settings.
            themisProperties.setProperty("db.uri", tf.getServerDatabaseUri());
            // On failure only a warning is shown. The fields set above keep their values and
            // the rollback switches actions on again in quiet mode.
            boolean dbOk = openProjectDatabase(tf.getServerDatabaseFile(), null, false, ph);
            if (!dbOk) {
                rollback.rollback(ph);
                app.getDialog().showWarningDialog("Die Datenbank kann nicht geöffnet werden.");
            } else {
                tracker.checkpoint("database initialised and opened");
                int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
                int prjLicenseLevel = getLicenseLevel();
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
                app.getGUImanager().setTitle();
                isOpening = false;
                notAccessibleFiles.remove(tf.getProjectFolder().getAbsolutePath());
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
                            // Unlike openProject, no license or enabled-code check guards the job
                            // import, and IO errors are ignored.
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
	 * Opens in quiet mode; openLocal is not passed on and the result is always null, so errors
	 * come from hasError.
	 */
	public String openProjectQuietly(final ThemisFolder themisFile,
			final boolean openLocal, ProgressHandler ph) {
		openProject(themisFile, true, ph);
		return null;
	}

	/**
	 * Makes project files available locally. While open, plans, icons and documents are only
	 * loaded as elements; otherwise whole folders are copied. For history, while open, only the
	 * files of each observation's newest history are copied.
	 */
	private void copyFilesToProgramData(final ThemisFolder tf) {


		if (isOpen()) {
			for (CmsElementSummary plan : getPlans()) {
				CmsPlan plan1 = (CmsPlan) loadElement(plan.getId(), getUser());
			}
		} else {

			File targetFolder = new File(tf.getLocalDataFolder(), "planfile");
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "planfile"),
					targetFolder);
		}

		// ICONS
		if (isOpen()) {
			for (CmsBasicElement icon : getIcons()) {
				CmsIcon icon1 = (CmsIcon) loadElement(icon.getId(), getUser());
			}
		} else {
			File targetFolder = new File(tf.getLocalDataFolder(), "icon");
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "icon"), targetFolder);
		}

		// Document
		if (isOpen()) {
			for (CmsElementSummary doc : getDocuments()) {
				loadElement(doc.getId(), getUser());
			}

		} else {
			// copy files
			File targetFolder = new File(tf.getLocalDataFolder(), "info");
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "info"), targetFolder);

		}

		// Historyfiles
		File targetFolder = new File(tf.getLocalDataFolder(), "history");
		if (isOpen()) {
			// nur die Dateien des jüngsten History-Eintrags je Observation
			String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n"
					+ "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n"
					+ "order by idobservation,eventdate desc, timehours desc";
			List<DataRecord> recs = getDatastorage().executeQuery(sql, true)
					.getResult();
			ArrayList<String> filenames = new ArrayList<>();
			long prevObs = -1;
			long prevHist = -1;
			// Rows come sorted by observation, then newest event: the first row of an observation
			// sets the history, later rows count only for that same history. Observation 7 with
			// history 20 (two files, newest) and 15: both files of 20 are copied, none of 15.
			for (DataRecord rec : recs) {
				long idobs = rec.getLong("idobservation");
				long idhist = rec.getLong("idhistory");
				String filename = rec.getString("path");

				if (idobs != prevObs) {
					// neue Observation
					filenames.add(filename);
					prevObs = idobs;
					prevHist = idhist;

				} else if (idhist == prevHist) {
					// weitere Datei desselben History-Eintrags
					filenames.add(filename);
				}
			}

			// copy files
			for (String fn : filenames) {
				getFileAccess().copy(
						new File(tf.getProjectDataFolder(), "history/" + fn),
						new File(targetFolder, fn));

			}
		} else {
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "history"),
					targetFolder);
		}

	}

	public void removeThemisServer() {
		server = null;
		app.getSettings().setThemisServerCode(null);
	}

	public ThemisCloudServer getThemisServer() throws IllegalArgumentException {

		// Created once from the settings' server code; a failure is swallowed and retried on the
		// next call.
		if (server == null && app.getSettings().hasThemisServerCode()) {
			String servercode = app.getSettings().getThemisServerCode();
			try {
				server = ThemisCloudServer.fromCode(servercode);
			} catch (Exception e) {
			}
		}
		return server;
	}

	public String getThemisServerCode() throws IllegalArgumentException {
		ThemisCloudServer s = getThemisServer();
		return s == null ? null : s.getServerCode();
	}

	public void setThemisServer(ThemisCloudServer s) {
		server = s;
		// Clearing the server also clears the stored code; setting one does not store its code.
		if (s == null) {
			app.getSettings().setThemisServerCode(null);
		}
	}

	public boolean hasThemisServer() {
		return getThemisServer() != null;
	}

	/**
	 * Downloads all job files first, then imports each in sorted order. A clean import records its
	 * event once, appends an import history entry, updates the job info, moves it to imported and
	 * deletes its data on the server. Cancelled or failed imports are logged; exceptions are
	 * collected and shown in one dialog. Returns the event ids.
	 */
	public ArrayList<Long> importDoneJobs(ThemisCloudServer server,
			List<ThemisJob> jobs, ProgressHandler ph) {
		if (ph == null)	ph = new DefaultProgressHandler();
		ArrayList<Long> eventIds = new ArrayList<>();
		ArrayList<String> errors = new ArrayList<>();

		int counter = 0;
		int jobcount = 0;

		// Three progress units per job; a successful job advances two.
		ph.switchToDeterminate(jobs.size() * 3);

		// An empty list returns before any server call.
		if (jobs.isEmpty())	return eventIds;

		getLogger().info("importing " + jobs.size() + " jobs ...");


		// Download all jobs first
		for (ThemisJob job : jobs)
		{
			job.setFile(server.downloadJobFile(this, job));
		}

		Collections.sort(jobs);

		for (ThemisJob job : jobs) {
			jobcount++;

			ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden importiert", counter++);

			getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Downloading ...");
			try {
				ThemisFileImportSummary result = server.importJob(this, job);

				if (result.isCancelled()) {
					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Cancelled");

				} else if (result.hasError()) {
					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: With error ... " + result.getError());

				} else {
					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Importing into project ...");

					CmsEvent ev = result.getEvent();
					if (ev != null && !eventIds.contains(ev.getId()))
						eventIds.add(ev.getId());


					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Moving to archive on server ...");
					ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden vom Server gelöscht", counter++);

					job.addHistoryImport(getUser().getUsername());
					server.updateJobInfo(this, "jobs-done", job);
					server.moveJobFromDoneToImported(this, job);
					server.deleteJobData(this, job);
				}

			} catch (Exception ex) {
				// Fehler sammeln
				errors.add(job.toString() + ": " + ex.getLocalizedMessage());
			}
		}


		if (!errors.isEmpty()) {
			app.getDialog().showErrorDialog("Fehler beim Lesen der Aufträge:\n- " + String.join("\n- ", errors));
		}


		return eventIds;
	}


	/**
	 * The datastorage gives a negative id when no observation carries the message id.
	 */
	public boolean hasEmail(String messageId) {
		return getDatastorage().getObservationForEmail(messageId) >= 0;
	}
	
}
