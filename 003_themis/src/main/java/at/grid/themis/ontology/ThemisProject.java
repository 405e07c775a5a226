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

public final class ThemisProject extends CmsApplication{
	UUID newUUIDtoChangeOnCLose  = null;
	
	/**
	 * Static, so both icon caches are shared by all instances; reset() empties both.
	 */
	public static HashMap<String,Image> icons = new HashMap<String,Image>();
	private static HashMap<String,BufferedImage> icons35px = new HashMap<String,BufferedImage>();
	ThemisCloudServer server = null;

	public static final int BUILD_NUMBER = 2219;
	public static final String VERSIONDATE = "09.04.2026";
	public static final String VERSION_SUBNUMBER = "5";
	public static final String VERSION_BETA = "";
	/**
	 * Built from the number, an optional sub number, an optional beta tag, then the build. With
	 * the values here, 6.3 + ".5" + "-" + 2219 gives "6.3.5-2219". An empty sub number or beta tag
	 * drops its dot as well.
	 */
	public static final String VERSION = ThemisProject.VERSIONNUMBER
			+ (VERSION_SUBNUMBER.equals("") ? "" : ("." + VERSION_SUBNUMBER))
			+ ((VERSION_BETA.equals("") ? "" : "." + VERSION_BETA))			
			+ "-"
			+ BUILD_NUMBER;
	public static final int STATISTICS_VERSION = 3;
		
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

	public static Object[] OPTIONS_YES_NO_DONTSHOW;
	public static Object[] OPTIONS_OK_DONTSHOW;
	private boolean localProjectCopyRenamed = false;
	
	public static final String CONF_DB_PWD_3 = "<db-password-3>";
	public static final String CONF_DB_PWD_42 = "<db-password-42>";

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
	/**
	 * Scope for location numbering: 0 per project, 1 per building, 2 per plan.
	 */
	public static final int LOCATION_NUMBER_PROJECT = 0;
	public static final int LOCATION_NUMBER_BUILDING = 1;
	public static final int LOCATION_NUMBER_PLAN = 2;
	
	/**
	 * The codes are the same strings as the CMS_PLAN, CMS_PLANFILE and CMS_ICON constants above.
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
		
	ThemisApplication app = ThemisApplication.getInstance();

	boolean useLocalDatabaseCopy = false;
	
	public static final float VERSIONNUMBER = 6.3f;	// Version of THEMIS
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
	 * MV_STORE=FALSE keeps H2 on its page store format, which writes the .h2.db file named by
	 * PROJECT_DATABASE_FILE.
	 */
	public static final String DB_OPTIONS = ";MV_STORE=FALSE;MVCC=FALSE";
	
	public static final String PROJECT_LOCK_FILE = DB_NAME + ".lock";
	public static final String PROJECT_PROPERTIES_FILE = DB_NAME + ".properties";
	public static final String PROJECT_DATABASE_FILE = DB_NAME + ".h2.db";
	public static final String PROJECT_DATABASE_SERVER_FILE = DB_NAME_SERVER + ".h2.db";
	public static final String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = DB_NAME + ".h2.db.android";

	private File projectFolder;
	private ThemisFolder projectThemisFolder;
	private File themisFileDirectAccess = null;
    private Properties themisProperties;
    
	private CmsProject project = null;
	private String projectError = null; 

	private CmsUser currentUser = null;	
	private ThemisProject masterProject = null;
	
	public ThemisProject(ThemisApplication app){
		setLogger(ThemisLogger.logger);
		getLogger().info("==================================================");
		getLogger().info("Initialising THEMIS Version "+getVersion());
		getLogger().info("==================================================");
		
			// Replaces the instance taken from ThemisApplication.getInstance() in the field
			// initializer with the one passed in.
			this.app = app;
			// These option arrays are static, so each new instance rebuilds them in the
			// application locale and overwrites the previous texts.
			OPTIONS_YES_NO_DONTSHOW = new Object[]{getResourceText("app.core.text.yes", this.app.getLocale()), 
	    		getResourceText("app.core.text.no", this.app.getLocale()),
	    		getResourceText("app.core.text.dontshow", this.app.getLocale())};
			OPTIONS_OK_DONTSHOW = new Object[]{getResourceText("app.core.text.ok", this.app.getLocale()), 
	        	getResourceText("app.core.text.dontshow", this.app.getLocale())};
			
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
			
			// Java runs field initializers before this body wherever they appear in the file, so
			// the fields declared below the constructor are ready here. The manager fields have no
			// initializer, so they keep these assignments.
			templateManager = new TemplateManager(app, this);
			selectionManager = new SelectionManager(app, this);
			planManager = new PlanManager(app, this);
			// reset() calls getSelectionManager(), so it must run after the managers above are
			// created.
			reset();
	}

	ArrayList<Long> recentLocTemplates = new ArrayList<Long>();
	final int maxCountRecentLocTemplates = 10;
	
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
	private String tempSubfolderName = null;
	
	public Element getElementtypesRoot(){
		SAXBuilder builder = new SAXBuilder();
		try {
			// Any parse or read error yields null, so callers must handle a missing root.
			return builder.build(getConfigurationInputStream("/at/grid/themis/ontology/elementtypes.xml")).getRootElement();
		} catch (JDOMException e1) {
		} catch (IOException e1) {
		}
		return null;
	}

	@Override
	protected Properties createProperties() {
    	Properties props = new Properties();
    	// Database-connection
		props.setProperty("db.user", "themis");
		props.setProperty("db.password", CONF_DB_PWD_42);
		// The JDBC URL is set only once the project folder is known. Backslashes become forward
		// slashes, so a folder C:\p\x yields jdbc:h2:C:/p/x/db/themis followed by DB_OPTIONS.
		if (getProjectFolder() != null)
			props.setProperty("db.uri", "jdbc:h2:" + getProjectFolder().getAbsolutePath().replaceAll("\\\\", "/") + "/" + FOLDER_DB + "/" + DB_NAME + DB_OPTIONS);
		props.setProperty("db.storageclass", "at.grid.cms.storage.H2Datastorage");
		
		props.setProperty("conf.elementtypes", "/at/grid/themis/ontology/elementtypes.xml");
		props.setProperty("conf.projectcode", "themis");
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
	
	@Override
	public TimeZone getTimeZone(){
		// An open project uses its own conf.timezone, falling back to CET. Without an open project
		// the application's time zone applies.
		if (isOpen())
			return TimeZone.getTimeZone(getProperty("conf.timezone", "CET"));
		return app.getTimeZone();
	}
	public Date getVersionDate(){
		try {
			// Returns null if VERSIONDATE does not match Util.DATE_READ.
			return Util.parseDate(ThemisProject.VERSIONDATE, Util.DATE_READ, app.getTimeZone());
		} catch (ParseException ex){
			return null;
		}
	}
	
	@Override
	protected ResourceBundle getApplicationResourceBundle(Locale loc) {
		String name = "at.grid.themis.ontology.BundleThemis";
		return ResourceBundle.getBundle(name, loc);
	}
	
	public void reset(){
		getSelectionManager().reset(false, this);
		// -1 marks no copied location, no geometry being edited and no map reference.
		copiedLocationId=-1;
		editLocGeometryId=-1;
		mapRefToLocId=-1;
		recentLocTemplates.clear();
		icons.clear();
		icons35px.clear();
		getCache().clear();
		if (app.getFilter()!=null)
			app.getFilter().clearAll(false, this);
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

		newUUIDtoChangeOnCLose  = null;
		
	}

	/**
	 * Opens the project database, or creates it when dbfile is missing, then makes sure one
	 * project element is loaded into project. Returns false only when no initialise attempt
	 * succeeds; projectError then holds the message of the last failed attempt.
	 */
	protected boolean initialiseProjectDatabase(File dbfile, File traceFile, ProgressHandler ph, int progress) {
		String licenseLevel = Integer.toString(app.getLicense().getLicenseDetails().getLicenseLevelValue());

		getKeytables().clear();

		boolean dbOk = false;
		boolean changePassword = false;
		if (dbfile.isFile()){
			// File exists, read out settings from existing project
			try{
				// progress is reset to 3 before every attempt, so each retry reports from the same
				// starting point.
				progress = 3;
				dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
			} catch (SQLException ex){
				projectError = ex.getLocalizedMessage();
			}
			
			// try with old password (version 3)
			if (!dbOk){ 
				themisProperties.setProperty("db.password", CONF_DB_PWD_3);
				// Set on either fallback so that, once the database is open, the account is moved
				// to the current password and the next open succeeds on the first attempt.
				changePassword = true;
				try{
					progress = 3;
					dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
				} catch (SQLException ex){
					projectError = ex.getLocalizedMessage();
				}
		
				// try without password
				if (!dbOk){ 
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
			
		if (!dbOk){
			return dbOk;
		}
		getDatastorage().removeConfig("db.uri");
					
		// Runs only after a successful open, because the ALTER USER statement needs the connection
		// made with the older credentials.
		if (changePassword){
			// Set the database password to the current one
            getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '"+CONF_DB_PWD_42+"'", true);
		}
		
		if (ph!=null)
			ph.progress(getResourceText("ThemisProject.open.loadElement", app.getLocale()), 8);
	
		// Set licence level in project properties if missing
		if (getProjectProperty(CONF_LICENSE, null)==null)
			setProjectProperty(CONF_LICENSE, licenseLevel);
		
		// Check whether Project-element exists
		CmsBasicSearch s = new CmsBasicSearch(this, getUser(), CMS_PROJECT);
		// Sorting by element id gives the multi-record loop below a fixed order.
		s.setSort("e.idelement");
		
		List<DataRecord> recs = s.search().getResult();
		s.getSql();
		
		DataRecord rec = null;
		if (recs.size() == 1) rec = recs.get(0);
		// Several project records mean a damaged project. The loop stops at the first record whose
		// element loads with the project code. If none does, rec is left at the last record and
		// loading continues after the dialog.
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

		if (rec != null) {
			// Project already exists
			getLogger().info("loading project element ...");
			project = (CmsProject)loadElement(rec.getLong("meta_id"), getUser());
			// A negative id shows the abort dialog, but the method still goes on and returns true.
			if (project.getId()<0){
				// No correct project-Element found
				app.getDialog().showErrorDialog("warning.corrupt-project-abort");
			}

			// A projectid of 0 means unset. It is filled with the current time in milliseconds
			// since the epoch and saved at once.
			if (project.getLongAttribute("projectid").getLong()==0){
				project.getLongAttribute("projectid").setValue(new Date().getTime());
				project.save();
			}
			
		} else {
			// Project does not yet exist
			// Create new element of type Project
			getLogger().info("creating project element ...");
			// A new project element copies its fields from the project properties, so those
			// properties must be readable at this point. The title falls back to "(kein Titel)".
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
	
}
