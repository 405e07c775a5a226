/*
 * Manages one project at a time: it registers the content element types, opens a project folder
 * whose embedded H2 database is used directly, through a local working copy of a network folder,
 * or over a TCP database server, and closes it again, copying local work back. The main path runs
 * through open() and initialiseProjectDatabase(), then the settings, updates and imports, and ends
 * in close(). Those steps share instance fields such as projectFolder, themisProperties, project,
 * useLocalDatabaseCopy and the remembered ids, and reset() clears them all. While a project is
 * open, many small query methods read events, plans, locations, observations, icons, reports,
 * filters and statistics through the inherited datastorage and search classes. Project settings
 * live in the database config, which is reachable only while isOpen() holds. Static maps cache
 * icon images and folders found not to be projects.
 */
package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.ElementCache;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.compat.MapCompat;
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
import at.grid.themis.ontology.element.ThemisElementCache;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.settings.ThemisSettingsFileElement;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ImageHelper;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.geotools.util.LRULinkedHashMap;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.util.Exceptions;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Extends the CMS application base class. The datastorage, element loading and creation, file
 * access, keytables, config access and logger used throughout are not defined here and come from
 * that base class.
 */
public final class ThemisProject extends CmsApplication {

    /**
     * Reported as themisbuild by getProjectInfo and placed after the dash in VERSION.
     */
    public static final int BUILD_NUMBER = 2146;
    public static final String VERSIONDATE = "18.06.2024";
    public static final String VERSION_SUBNUMBER = "2";
    public static final String VERSION_BETA = "";
    /**
     * Built from the version number, an optional subnumber part, an optional beta part, a dash and
     * the build number. getSoftwareVersion splits this at the dash and then at the dots, so the
     * text before the dash must stay a dotted list of integers.
     */
    public static final String VERSION = new StringBuilder().append(ThemisProject.VERSIONNUMBER).append("".equals(ThemisProject.VERSION_SUBNUMBER) ? "" : ".2").append("".equals("") ? "" : ".beta").append("-").append(2146).toString();
    /**
     * Written as the version key of statistics.properties by getProjectStatistics.
     */
    public static final String STATISTICS_VERSION = "2";
    /**
     * Element type codes. The constructor registers a prototype element under each code, and
     * searches, createElement and the SQL in this class refer to element types by these strings.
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
     * Static labels that each constructor run fills from the resource bundle in the application
     * locale. Callers read the chosen index: in open(), 0 applies the due-date filter and 2 stops
     * asking again.
     */
    public static Object[] OPTIONS_YES_NO_DONTSHOW;
    /**
     * Two-option variant built the same way, with OK at index 0 and don't-show at index 1.
     */
    public static Object[] OPTIONS_OK_DONTSHOW;

    /**
     * Set by open() and checkoutProject() when an existing local working folder was renamed with
     * the suffix _copy. close() then asks whether to rename it back or delete it, and clears the
     * flag.
     */
    private boolean localProjectCopyRenamed = false;

    /**
     * Fallback database password. initialiseProjectDatabase tries it when the primary password
     * fails, and after such a login it switches the account to CONF_DB_PWD_42.
     */
    public static final String CONF_DB_PWD_3 = "CHANGE_ME_DB_PASSWORD_3";
    /**
     * Primary database password, used by createProperties and restoreDatabase, and set again by
     * ALTER USER after a fallback login.
     */
    public static final String CONF_DB_PWD_42 = "CHANGE_ME_DB_PASSWORD_42";
    /**
     * Action codes for audit logging. open() and close() pass the same project codes as literal
     * strings to createActionLog.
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
     * Project config key. createLocation stores the last template id under the bare key, and the
     * recent-template list uses it as a prefix followed by .0, .1 and so on.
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
     * Ends with a dot because it is a prefix; a panel name is appended to form the full key.
     */
    public static final String CONF_SHOW_PANEL = "display.loc-obs-dialog.panel.";
    public static final String CONF_LOCOBS_PANEL_DIVIDER = "display.loc-obs-dialog.divider";
    public static final String CONF_FILTER_OPENED = "display.filter";
    public static final String CONF_LICENSE = "license.level";
    public static final String CONF_AVOID_MOVING_LABEL = "display.avoid-moving-of-label";
    /**
     * Read by getProjectVersion. open() stores getSoftwareVersion() under the same literal key.
     */
    public static final String CONF_PROJECTVERSION = "project.version";
    public static final String CONF_ATT_LOCNUMBERINDIVIDUAL = "attribute.locnumber.individual";
    public static final String CONF_ATT_LOCNUMBERSCHEME = "attribute.locnumber.scheme";
    public static final String CONF_ATT_LOCNUMBERSCHEME_CONSECUTIVE = "attribute.locnumber.consecutive";
    public static final int PHOTO_INTERNAL = 2;
    public static final int LOCATION_NUMBER_PROJECT = 0;
    public static final int LOCATION_NUMBER_BUILDING = 1;
    public static final int LOCATION_NUMBER_PLAN = 2;

    /**
     * Each code equals the matching CMS_ constant. open() and checkoutProject() use these codes as
     * subfolder names below the data folder when they copy plan files and icons to the local
     * working copy.
     */
    public static enum Elementtype {
        CMS_PLAN("plan"), 
        CMS_PLANFILE("planfile"), 
        CMS_ICON("icon");
        private final String code;
        Elementtype(String c) { code = c; }
        public String getCode() { return code; }
    }
    public enum PlanExport {NONE, RELEVANT, BUILDING, ALL}
    /**
     * Starts as the application singleton, and the constructor replaces it with the instance
     * passed in.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * True while the database and uploads come from the local working folder instead of the
     * project folder. It decides the database URI, the upload and temp locations, and whether
     * close() copies data back.
     */
    boolean useLocalDatabaseCopy = false;
    /**
     * Float.toString always prints a dot, which VERSION and getVersionNumber rely on when they
     * join the number with its subnumber.
     */
    public static final float VERSIONNUMBER = 6.1f;
    /**
     * open() and createProject() create the data, db, dbbackup, temp and plansnippet folders as
     * hidden subfolders. The images and emails folders are created on demand by their getters.
     */
    public static final String FOLDER_DATA = "data";
    public static final String FOLDER_DB = "db";
    public static final String FOLDER_DB_BACKUP = "dbbackup";
    public static final String FOLDER_TEMP = "temp";
    public static final String FOLDER_CONF = "conf";
    public static final String FOLDER_IMAGES = "images";
    public static final String FOLDER_EMAILS = "emails";
    public static final String FOLDER_PLANSNIPPET = "plansnippet";
    /**
     * Base name of the H2 database. JDBC URLs name it without an extension, while the file on disk
     * carries .h2.db.
     */
    public static final String DB_NAME = "themis";
    public static final String DB_NAME_SERVER = "themisserver";
    /**
     * Appended to every H2 URL built here. It turns off the MVStore and MVCC, which matches the
     * .h2.db page-store files this class works with.
     */
    public static final String DB_OPTIONS = ";MV_STORE=FALSE;MVCC=FALSE";
    /**
     * When open() copies a folder locked by someone else, it deletes db/ plus this name inside the
     * copy.
     */
    public static final String PROJECT_LOCK_FILE = DB_NAME + ".lock";
    public static final String PROJECT_PROPERTIES_FILE = DB_NAME + ".properties";
    /**
     * Name checked by restoreDatabase and renameAndroidReplacementFile. getDatabaseFile builds the
     * same name from DB_NAME.
     */
    public static final String PROJECT_DATABASE_FILE = DB_NAME + ".h2.db";
    public static final String PROJECT_DATABASE_SERVER_FILE = DB_NAME_SERVER + ".h2.db";
    /**
     * A file with this name in db/ is detected by isProjectFolderAndroidReplacement and moved over
     * the regular database file by renameAndroidReplacementFile.
     */
    public static final String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = DB_NAME + ".h2.db.android";    
    /**
     * Root of the open project. It is null after reset(), and isOpen() requires it to be set.
     */
    private File projectFolder;
    /**
     * Created by createProperties() at each open, then overlaid with the stored database config
     * and used for the connection.
     */
    private Properties themisProperties;
    /**
     * The single project element, loaded or created by initialiseProjectDatabase.
     */
    private CmsProject project = null;
    /**
     * Error text shown when opening fails. open() clears it at its start, and SQL errors and lock
     * conflicts fill it.
     */
    private String projectError = null;
    /**
     * Filled lazily by getUser() and cleared by reset().
     */
    private CmsUser currentUser = null;
    private ThemisProject masterProject = null;
    /**
     * Ids of a location copied for pasting, a location whose geometry is being edited, and a
     * location receiving a map reference. The value -1 means none, and the has... methods test for
     * a positive id.
     */
    private long copiedLocationId;
    private long editLocGeometryId;
    private long mapRefToLocId;
    /**
     * Object form of the map-reference target. hasAddMapRefToLocId accepts either this or the id.
     */
    private CmsLocation mapRefToLoc;
    /**
     * Location template ids, newest first, capped at maxCountRecentLocTemplates and mirrored in
     * the project config.
     */
    ArrayList<Long> recentLocTemplates = new ArrayList<Long>();
    final int maxCountRecentLocTemplates = 10;
    private TemplateManager templateManager;
    private SelectionManager selectionManager;
    private PlanManager planManager;
    /**
     * isOpen() reports false while this flag is set.
     */
    private boolean isOpening = false;
    private ArrayList<String> zipEntries = new ArrayList<String>();
    private ArrayList<String> zipErrors = new ArrayList<String>();
    /**
     * Years for which getProjectStatistics writes per-year counts when it is not forced to cover
     * the whole event date range.
     */
    public ArrayList<Integer> yearsForStatistics = new ArrayList<>();
    /**
     * Per-process temp subfolder name, a millisecond timestamp made on first use.
     */
    private String tempSubfolderName = null;
    
    /**
     * Sets up logging and the localized dialog options, registers every element type, creates the
     * template, selection and plan managers, and finally clears the per-project state, so no
     * project is open afterwards.
     */
    public ThemisProject(ThemisApplication app) {
        setLogger(ThemisLogger.logger);
        ThemisLogger.logger.setLevel(Level.FINE);
        getLogger().info("==================================================");
        getLogger().info("Initialising THEMIS Version " + getVersion());
        getLogger().info("==================================================");
        this.app = app;
        // These arrays are static, so each new instance overwrites the labels with its own locale.
        OPTIONS_YES_NO_DONTSHOW = new Object[] {
            getResourceText("app.core.text.yes", this.app.getLocale()),
            getResourceText("app.core.text.no", this.app.getLocale()),
            getResourceText("app.core.text.dontshow", this.app.getLocale())
        };
        OPTIONS_OK_DONTSHOW = new Object[] {
            getResourceText("app.core.text.ok", this.app.getLocale()),
            getResourceText("app.core.text.dontshow", this.app.getLocale())
        };
        // Casts elsewhere, such as (CmsPlan) createElement(CMS_PLAN), depend on these
        // registrations pairing each code with its element class.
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
        // The managers must exist before reset(), which calls getSelectionManager().reset.
        templateManager = new TemplateManager(app, this);
        selectionManager = new SelectionManager(app, this);
        planManager = new PlanManager(app, this);
        reset();
    }            
            
    /**
     * Parses the element type definitions from the classpath on every call. Any JDOM or IO error
     * returns null, so callers must cope with a missing root.
     */
    public Element getElementtypesRoot() {
        SAXBuilder builder = new SAXBuilder();
        try {
            return builder.build(getConfigurationInputStream("/at/grid/themis/ontology/elementtypes.xml")).getRootElement();
        } catch (JDOMException ex) {           
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Default configuration: database user, password and storage class, element type file, project
     * code, application and database versions from ThemisProjectUpdater, language and locale, time
     * zone, history and access defaults. open() later overlays these values with the stored
     * database config.
     */
    @Override
    protected Properties createProperties() {
        Properties props = new Properties();
        props.setProperty("db.user", "themis");
        props.setProperty("db.password", CONF_DB_PWD_42);
        if (getProjectFolder() != null) {
            // db.uri is only set when a folder is known. Backslashes become slashes, so a folder
            // C:\p gives jdbc:h2:C:/p/db/themis followed by DB_OPTIONS.
            props.setProperty("db.uri", "jdbc:h2:" + getProjectFolder().getAbsolutePath().replaceAll("\\\\", "/") + "/" + FOLDER_DB + "/" + DB_NAME + DB_OPTIONS);
        }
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
     * Metadata display is off, whatever conf.showmeta says.
     */
    @Override
    public boolean isShowMetadata() {
        return false;
    }
   
    /**
     * With a project open, the conf.timezone property is used, defaulting to CET; otherwise the
     * application's zone applies.
     */
    @Override
    public TimeZone getTimeZone() {
        if (isOpen()) {
            return TimeZone.getTimeZone(getProperty("conf.timezone", "CET"));
        }
        return app.getTimeZone();
    }
    
    /**
     * Parses VERSIONDATE with the read format in the application zone, and returns null if it does
     * not parse.
     */
    public Date getVersionDate() {
        try {
            return Util.parseDate(ThemisProject.VERSIONDATE, Util.DATE_READ, app.getTimeZone());
        } catch (ParseException ex) {
            return null;
        }
    }
    
    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle exists under this
     * name.
     */
    @Override
    protected ResourceBundle getApplicationResourceBundle(Locale loc) {
        final String name = "at.grid.themis.ontology.BundleThemis";
        return ResourceBundle.getBundle(name, loc);
    }
    
    /**
     * Clears the selection, remembered ids, recent templates, static icon caches, element cache,
     * filter, folder, statistics years, user, project element, server and direct-access file.
     * open() calls it first and on failure paths, and close() calls it after writing statistics.
     */
    public void reset() {
        getSelectionManager().reset(false, this);
        copiedLocationId = -1;
        editLocGeometryId = -1;
        mapRefToLocId = -1;
        recentLocTemplates.clear();
        // Icon caches are keyed by file name only, so they must be emptied between projects.
        ThemisProject.icons.clear();
        ThemisProject.icons35px.clear();
        getCache().clear();
        // The application filter may not exist yet during start-up.
        if (app.getFilter() != null) {
            app.getFilter().clearAll();
        }
        projectFolder = null;
        this.yearsForStatistics.clear();
        currentUser = null;
        project = null;
        // A null server makes getThemisServer rebuild it from the settings code on next use.
        server = null;
        themisFileDirectAccess = null;
        isOpening = false;
    }
    
    /**
     * The overloads all lead to open(ThemisFolder, ...). This one passes no Android root,
     * networkDrive false and create true.
     */
    public void open(File folder, Properties props, boolean trigger) {
        open(folder, null, props, trigger, false, true, null);
    }
    
    /**
     * Opens without triggering actions and with a default progress handler; create stays true.
     */
    public void open(File folder, String androidRoot) {
        open(folder, androidRoot, (Properties)null, false, false, true, (ProgressHandler)null);
    }

    public void open(File folder, String androidRoot, Properties props, boolean trigger, ProgressHandler ph) {
        open(folder, androidRoot, props, trigger, false, true, ph);
    }        
    
    /**
     * openLocal and checkout default to false here.
     */
    public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, ProgressHandler ph) {
        open(folder, androidRoot, props, trigger, networkDrive, create, false, false, ph);
    }
    
    /**
     * ThemisFolder supplies the lock files, local working paths, backup folder and server settings
     * for the folder.
     */
    public void open(File folder, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
        ThemisFolder themisFile = new ThemisFolder(folder);
        open(themisFile, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, ph);
    }
    
    /**
     * Opens in stages: prepare the folder and properties, resolve locks, move a network database
     * into a local working copy if needed, back up the database file, initialise the database and
     * project element, check license and versions, apply settings and updates, merge the config,
     * copy files for a checkout, then run server or folder imports and due-date reminders. trigger
     * decides whether actions fire; without it the action provider is paused for the whole call.
     */
    public void open(ThemisFolder tf, String androidRoot, Properties props, boolean trigger, boolean networkDrive, boolean create, boolean openLocal, boolean checkout, ProgressHandler ph) {
        isOpening = true;
        // The updater is reset so the OPEN phase below runs for this project.
        ThemisProjectUpdater.getInstance().reset();
        File folder = tf.getProjectFolder();
        // Read before reset() clears the field, then restored at the end, so a project opened from
        // a .themis file keeps its direct-access target.
        File directAccessFile = getThemisFileDirectAccess();

        // Later steps call ph without null checks, so a default handler replaces null.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        
        Properties serverConfig = tf.getServerConfig();
        String serverHost = serverConfig == null ? null : serverConfig.getProperty("host");
        String serverPort = serverConfig == null ? null : serverConfig.getProperty("port");
        String serverPath = serverConfig == null ? null : serverConfig.getProperty("path");
        // Server access needs both the folder flag and a server config. It disables the network
        // copy, creation, local opening and checkout, because the database is reached over TCP.
        boolean serverAccess = tf.isServerAccess() && serverConfig != null;
        if (serverAccess) {
            networkDrive = false;
            create = false;
            openLocal = false;
            checkout = false;
        }
        
        this.projectError = null;
        // The action provider stays inactive while opening without trigger. Early exits such as a
        // declined lock or a database failure switch it back on, as does the end of the method.
        if (!trigger) {
            app.getActionProvider().setActive(false);
        }
        
        // dt0 marks the start for the OPENPROJECT timing logs. interaction collects the time spent
        // in dialogs so that time can be subtracted.
        Date dt0 = new Date();
        Date dtInteraction;
        long interaction = 0;
        
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Start of open project");
        
        // ------------ prepare project folder ----------------
        
        int progress = 2;
        ph.progress(app.getProject().getResourceText("ThemisProject.prepareProject.text", app.getLocale()), progress++);
        // Clears any previous project before the new folder is assigned.
        reset();
        // A folder counts as new when it is reached directly and isProjectFolder rejects it, which
        // means it has no statistics.properties yet. New projects get default settings and the
        // application's license level.
        boolean newProject = !serverAccess && !openLocal && !isProjectFolder(folder);

        copiedLocationId = -1;
        editLocGeometryId = -1;
        mapRefToLocId = -1;

        projectFolder = folder;
        ThemisProject.icons.clear();
        ThemisProject.icons35px.clear();
        getCache().clear();

        if (!projectFolder.exists()) {
            if (openLocal || checkout) {
                app.getDialog().showInfoDialog("Das Netzwerk-Laufwerk ist zur Zeit nicht verfügbar, es wird nur mit den lokal zwischengespeicherten Daten gearbeitet.");
            } else {
                getLogger().info("creating project folder '" + projectFolder.getAbsolutePath() + "' ...");
            }
        }
        // The hidden subfolders are created when the folder is available, or whenever create is
        // requested.
        boolean projectfolderAvailable = getFileAccess().mkdirs(projectFolder);
        if (projectfolderAvailable || create) {
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_DB));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_DB), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_DB_BACKUP));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_DB_BACKUP), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_DATA));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_DATA), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_TEMP));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_TEMP), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_PLANSNIPPET));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_PLANSNIPPET), true);
        }
        // Locks, backups and the database need a writable folder, so a read-only one aborts unless
        // only the local copy is used.
        if (!openLocal && !getFileAccess().checkWriteAccess(projectFolder)) {
            getLogger().severe("No WRITE permission in project folder " + projectFolder.getAbsolutePath());
            app.getDialog().showErrorDialog("error.no-write-permission", projectFolder.getAbsolutePath());
            reset();
            return;
        }
        
        // --------------- standard settings ------------------------------------
        getLogger().info("creating system properties ...");
        themisProperties = createProperties();
        File traceFile = null;
        // dbfile_project is the database file in the project folder; dbfile_renamed is the same
        // path with _orig appended.
        File dbfile_project = getDatabaseFile();
        // While a network project is worked on locally, its database is parked under the _orig
        // suffix so the stale file cannot be opened by mistake. The renames below move it back and
        // forth.
        File dbfile_renamed = new File(dbfile_project.getAbsolutePath() + "_orig");
        
        // A new database is created once here, its UUID is recorded in the folder, and the
        // connection is closed. The regular initialisation further down then reopens it.
        if (create) {
            getLogger().info("creating and initialising database ...");
            initialiseProjectDatabase(getDatabaseFile(), null, ph, progress);
            tf.setUUID(project.getUUIDasString());
            try {
                getDatastorage().close();
            } catch (Exception ex) {
                ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
            }
            getDatastorage().closeTraceFile();
        }
        
        // --------------- check locks ------------------
        boolean deleteRemoteLock = false; // set if the project lock is our own
        // The project lock decides below whether another user holds the folder.
        ThemisLock themisProjectLock = tf.getProjectLock();

        getLogger().info("checking locally stored data ...");
        if (openLocal) {
            // Opening the local copy is only allowed when the local lock names this same project
            // folder.
            File origLocalFolder = tf.getLocalLock().getProjectFolder();
            if (origLocalFolder == null || !origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                app.getDialog().showErrorDialog("error.project-mismatch-local-remote");
                reset();
                return;
            }
        }
        
        String lockUsername = themisProjectLock.getUserName();
        // Missing lock details are replaced by a placeholder text for the dialog.
        lockUsername = lockUsername != null ? lockUsername : "keine Angabe";
        String lockComputer = themisProjectLock.getUserComputer();
        lockComputer = lockComputer != null ? lockComputer : "keine Angabe";
        
        // A lock held by another user or computer leads to an offer to open a copy. A lock from
        // this same user and computer is taken over and removed later.
        if (!openLocal && themisProjectLock.isLocked() && !serverAccess) {
            if (!themisProjectLock.isUsedOnSameComputerAndUser()) {
                this.projectError = getResourceText("project-error-other-user");
                
                boolean result = app.getDialog().showOpenLockedProjectDialog(lockUsername, themisProjectLock.getLockTimeAsString(), lockComputer);
                if (!result) {
                    if (!trigger) {
                        app.getActionProvider().setActive(true);
                    }
                    reset();
                    return;
                } else {
                    // The copy goes next to the original as '<name> Kopie N' with the first free
                    // N. For a folder Bau where 'Bau Kopie 1' exists, the loop tries 1, then 2,
                    // and uses 'Bau Kopie 2'.
                    String fn = tf.getFolderName();
                    File newFolder = null;
                    int copyCount = 1;
                    while (newFolder == null || newFolder.exists()) {
                        newFolder = new File(tf.getProjectFolder().getAbsoluteFile().getParentFile(), fn + " Kopie " + copyCount);
                        copyCount++;
                    }
                    try {
                        newFolder.mkdirs();
                        FileUtils.copyDirectory(tf.getProjectFolder(), newFolder);
                        // Deleting the copied lock file keeps the copy from carrying the other
                        // user's lock.
                        File delFile = new File(newFolder, "db/" + PROJECT_LOCK_FILE);
                        delFile.delete();
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    // Opens the copy with the same options and a fresh default progress handler;
                    // this call then returns without touching the original.
                    open(newFolder, androidRoot, props, trigger, networkDrive, create, openLocal, checkout, null);
                    return;
                }
            } else {
                // the lock is my own
                deleteRemoteLock = true;
            }
        }        

        // Opening the local copy always means working on it. The network branch below may also
        // switch this on.
        useLocalDatabaseCopy = openLocal;
        
        File localProjectFolder = null;

        // flags to show if project files need copying to local projekt folder
        boolean copyPlanFiles = false;
        // Set only by a checkout that made a fresh database copy. They select which upload folders
        // are copied after initialisation.
        boolean copyFotoFiles = false;
        boolean copyIconsFiles = false;
        boolean copyDocumentFiles = false;
            
        // --------------- checkout network database and / or copy files to local project folder ------------------------------------
        if (networkDrive && !openLocal && !serverAccess) { 
            // The network folder is worked on through a local copy: the remote database is parked
            // as _orig, copied to the local folder, and a local lock is created. close() later
            // copies it back.
            ThemisLock themisLocalLock = tf.getLocalLock();
            
            boolean copyDatabase = true;
            // An existing local lock means an earlier session left a working copy. The dialog
            // offers cancel (0), keep using the local copy (1), discard it and use the remote
            // database (2), or rename the old local folder to _copy and start fresh (3).
            if (themisLocalLock.isLocked()) {
                this.projectError = getResourceText("project-error-existing-tempdb");
                themisLocalLock.toString();
                int result = app.getDialog().showInfoOptionDialog("dialog.network.use-local-copy-ask", "dialog.network.title",
                    new Object[]{
                        getResourceText("text.cancel"),
                        getResourceText("dialog.network.use-local-copy"),
                        getResourceText("dialog.network.delete-local-copy"),
                        getResourceText("dialog.network.use-remote")
                    }
                );
                switch (result) {
                    case 0:
                        if (!trigger) {
                            app.getActionProvider().setActive(true);
                        }
                        reset();
                        return;
                    case 1:
                        tf.deleteLocalLock(); // use local copy
                        copyDatabase = false;
                        break; // use local copy
                    case 2: 
                        tf.deleteLocal(); // delete local and use remote database
                        getFileAccess().rename(dbfile_renamed, dbfile_project);
                        break;
                    case 3: // keep remote locked project for later use, copy to separate local project and create, use remote database
                        getFileAccess().rename(tf.getLocalProjectFolder(), new File(tf.getLocalProjectFolder().getParentFile(), tf.getLocalProjectFolder().getName() + "_copy")); 
                        localProjectCopyRenamed = true;
                        getFileAccess().rename(dbfile_renamed, dbfile_project);  // move back local database
                        break;
                }
            } else {
               // Without a leftover local copy, any parked _orig database is moved back into place
               // first.
               getFileAccess().rename(dbfile_renamed, dbfile_project);  // rename saved database if available
            }
            
            if (deleteRemoteLock) {
                // Our own remote lock is dropped. If only the parked copy remains, it becomes the
                // project database again.
                tf.deleteProjectLock();
                if (!dbfile_project.isFile()) {
                   getFileAccess().rename(dbfile_renamed, dbfile_project);  // restore project database if it is missing
                }
            } 
            
            // create local project folder
            localProjectFolder = tf.getLocalProjectFolder();
            // Makes sure the local working folder exists before the database copy is written into
            // it.
            localProjectFolder.mkdirs();
            // save network database to dbbackup
            if (dbfile_renamed.isFile()) {
                // An existing _orig file is moved aside to the first free name from _orig1 to
                // _orig10. If all ten exist, _orig0 is deleted and reused. For example, with
                // _orig1 and _orig2 present the old file becomes _orig3.
                int renamecounter = 1;
                String renamebase = dbfile_renamed.getName();
                File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
                while (dbfile_renamed_bak.isFile()  && renamecounter < 10) {
                   renamecounter++;
                   dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
                }
                if (dbfile_renamed_bak.isFile()) {
                    dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + "0");
                    dbfile_renamed_bak.delete();
                }
                getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
            }
            // rename project database so that it does not get accidentially used
            boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
            // Failure to park the current database aborts the open, unless the project was just
            // created.
            if (!renameSuccess && !create) {
               app.getDialog().showErrorDialog("error.network.cannot-rename-db");
               if (!trigger) {
                   app.getActionProvider().setActive(true);
               }
               reset();
               return;
            }
            
            // After choice 1 above the existing local database is kept; otherwise the parked
            // remote file becomes the local working database.
            if (copyDatabase) {
                getLogger().fine("Copying database to a local folder: '" + localProjectFolder.getAbsolutePath() + "'");
                useLocalDatabaseCopy = getFileAccess().copy(dbfile_renamed, tf.getLocalDatabaseFile());  // add full copy of database as working database
                // Only a checkout of an existing project also copies the plan, photo, icon and
                // document files.
                if (useLocalDatabaseCopy && !create && (checkout)) {
                    copyPlanFiles = true;
                    copyFotoFiles = true;
                    copyIconsFiles = true;
                    copyDocumentFiles = true;
                }
            } else {
                useLocalDatabaseCopy = true;
            }
            // A local lock marks the working copy. If the copy failed, the parked database is
            // renamed back so the project still works from the network.
            if (useLocalDatabaseCopy) {
                themisLocalLock.create();
            } else {
               getFileAccess().rename(dbfile_renamed, dbfile_project);   // if database copy failed, rename back
            }
        }

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished variable init and project folder creation");
        
        // ---------------------------------------------------------------
        
        if (!openLocal && !serverAccess) {
            themisProjectLock.create(); // always create themis.lock in project folder to allow locking access from other computers
        }
        
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished "+PROJECT_LOCK_FILE+ " creation for locking access");
        
        // Starts as the project database; the branches below may point it to the local copy or the
        // server file.
        File dbfile = getDatabaseFile();
         
        // Points the upload location and the database URI at the local working folder, at the
        // project folder, or at the TCP server.
        if (useLocalDatabaseCopy) {
            // working with local copy of project itself and attached data
            themisProperties.setProperty("cms.upload.1.location", tf.getLocalDataFolder().getAbsolutePath());
            themisProperties.setProperty("db.uri", "jdbc:h2:" + tf.getLocalDatabaseFile().getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + DB_NAME + DB_OPTIONS);
            dbfile = tf.getLocalDatabaseFile();
        } else {
            // working with project database and project data
            themisProperties.setProperty("cms.upload.1.location", new File(projectFolder, "data").getAbsolutePath());
            if (serverAccess) {
                dbfile = tf.getServerDatabaseFile();
                themisProperties.setProperty("db.uri", "jdbc:h2:tcp://" + serverHost + ":" + serverPort + "/" + serverPath.replaceAll("\\\\", "/") + "/" + FOLDER_DB + "/" + DB_NAME_SERVER + DB_OPTIONS);
            } else {
                themisProperties.setProperty("db.uri", "jdbc:h2:" + dbfile.getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/" + DB_NAME + DB_OPTIONS);
            }
        }

        // Progress step 9 precedes the backup; initialisation reports its own steps.
        ph.progress(getResourceText("ThemisProject.open.createDump", app.getLocale()), 9);
        
        // On a network folder the parked _orig file is moved into the backup folder, or the local
        // copy is copied to the temp location when nothing is parked. Otherwise the project
        // database is copied into its backup folder.
        boolean moveForBackup = false;
        File backupFolder;
        File dbFile;
        if (networkDrive && !serverAccess) {
            if (dbfile_renamed != null && dbfile_renamed.isFile()) {
                backupFolder = tf.getDatabaseBackupFolder();
                dbFile = dbfile_renamed;
                moveForBackup = true;
            } else {
                backupFolder = getTempfileLocation();
                dbFile = tf.getLocalDatabaseFile();
            }
        } else {
            backupFolder = tf.getDatabaseBackupFolder();
            dbFile = tf.getDatabaseFile();
        }
        
        Date dbFileLastModified = new Date(dbFile.lastModified());
        String dbFileLastModifiedString = Util.formatDate(dbFileLastModified, Util.DATETIME_FILE, getTimeZone());

        // Named after the file's last-modified time, so reopening an unchanged database maps to
        // the same backup name.
        File dbFileBackup = new File(backupFolder, dbFileLastModifiedString + "_" + DB_NAME + ".h2.bak");
        try {
            if (moveForBackup) {
                Util.move(dbFile, dbFileBackup);
            } else {
                Util.copy(dbFile, dbFileBackup);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        // save monthly backup
        if (app.getSettings().getDoMonthlyDatabaseBackup()) {
            // At most one monthly zip per month, named by the year and month of the last change.
            // It is skipped for new projects, for server access and when that month's zip already
            // exists.
            String dbFileLastModifiedMonthString = Util.formatDate(dbFileLastModified, Util.DATE_FILE_YEAR_MONTH, getTimeZone());
            File dbFileBackupMonth = new File(backupFolder, dbFileLastModifiedMonthString + "_" + DB_NAME + "-monthly" + ".h2.zip");
            if (!newProject && !serverAccess && !dbFileBackupMonth.exists()) {
                try {
                    Util.copyToZip(dbFile, dbFileBackupMonth, true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished db dump");
        
        // Compared once the database is open. A project above the application's level shows an
        // error but keeps opening; a project below it updates the window title at the end.
        int appLicenseLevel = app.getLicense().getLicenseDetails().getApplicationLicenseLevelValue();
        int projectLicenseLevel = 0;
        
        // A checkout skips database initialisation and only copies files below.
        if (!checkout) {
        
            boolean dbOk = initialiseProjectDatabase(dbfile, traceFile, ph, progress);
            
            // On failure the local copy is removed, the parked database is returned if possible,
            // the collected error is shown and the fresh backup deleted.
            if (!dbOk) {
                tf.deleteLocal();
                if (useLocalDatabaseCopy) {
                    boolean success = getFileAccess().rename(dbfile_renamed, dbfile_project); // rename back old database
                    if (!success) {
                        tf.deleteLocal();
                        app.getDialog().showErrorDialog("error.network.cannot-save-back");
                    }
                }
                if (this.projectError == null) {
                    this.projectError = getResourceText("project.error-general");
                }
                app.getDialog().showErrorDialog(this.projectError);
                if (!trigger) {
                    app.getActionProvider().setActive(true);
                }
                dbFileBackup.delete();
                reset();
                return;
            }
        
            try {
                // A connection that is not usable after initialisation is treated like a failed
                // initialisation.
                if (!isOpen()) {
                    tf.deleteLocal();
                    if (useLocalDatabaseCopy) {
                        boolean success = getFileAccess().rename(dbfile_renamed, dbfile_project); // rename back old database
                        if (!success) {
                            app.getDialog().showErrorDialog("error.network.cannot-save-back");
                        }
                    }
                    createActionLog("project_open", 0, "failed");
                    this.projectError = getResourceText("project.error-general");
                    if (!trigger) {
                        app.getActionProvider().setActive(true);
                    }
                    dbFileBackup.delete();
                    reset();
                    return;
                }

                // getLicenseLevel stores 10 when no level is set yet. A new project instead takes
                // the application's level.
                projectLicenseLevel = getLicenseLevel();
                if (newProject) {
                    setLicenseLevel(appLicenseLevel);
                    projectLicenseLevel = appLicenseLevel;
                }
                
                if (projectLicenseLevel > appLicenseLevel) {
                    app.getDialog().showErrorDialog("license.insufficient-for-project");
                    createActionLog("project_open", 0, "failed, insufficient license");
                }
                
                int dbVersionApp = getDatastorage().getDatabaseApplicationVersion(DB_NAME);
                if (dbVersionApp == 53) { // fix wrong database version store in application
                    dbVersionApp = 52;
                    getDatastorage().setDatabaseApplicationVersion(DB_NAME, 52);
                }
                // Version of the ontology stored in the database, checked in the next statement.
                int dbVersionOnt = getDatastorage().getDatabaseVersion();

                // A database written by newer software (application version above the updater's
                // last version, or ontology version above 21) is closed without export, and its
                // project lock file is deleted.
                if (dbVersionApp > ThemisProjectUpdater.getLastVersion() || dbVersionOnt > 21) {
                    app.getDialog().showInfoDialog("project.error-version");
                    close(new Closing().withoutExport(), ph);
                    this.projectError = getResourceText("project.error-version");
                    if (!trigger) {
                        app.getActionProvider().setActive(true);
                    }
                    dbFileBackup.delete();
                    reset();
                    themisProjectLock.deleteLockFile();
                    return;
                }

                // Records the running software version in the project config after the version
                // check passes.
                setProjectProperty("project.version", Integer.toString(getSoftwareVersion())); // update version in database config

                getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Begin init themis attributes");

                // Attributes are set up before settings are applied, and the OPEN update phase
                // runs after both.
                app.getSettings().initialiseAttributes(app); // update generic attributes

                getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished init themis attributes");

                if (newProject) {
                    app.getSettings().applyProjectDefaultSettings(); // apply default settings
                } else {
                    app.getSettings().applyProjectSettings(); // apply project settings
                }
                            
                ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.OPEN, ph);

                getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished apply settings");

                // Logs the creation or the opening of the project through createActionLog.
                if (newProject) {
                    createActionLog("project_create", 0, "");
                } else {
                    createActionLog("project_open", 0, "");
                }
                // PROJECT_OPENED fires only when trigger is set.
                if (trigger) {
                    getLogger().info("triggering opened project ...");
                    app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED.from(this, "project loaded"));
                }
            } catch (Exception e) {
                app.getDialog().showErrorDialog(getResourceText("ThemisProject.errorInitialisingProject.text", app.getLocale()), e);
                close(new Closing().withoutExport(), ph);
                if (!trigger) {
                    app.getActionProvider().setActive(true);
                }
                dbFileBackup.delete();
                reset();
                return;
            }

            // Entries are removed from the head of the backup list until three remain.
            ArrayList<File> fileList = tf.getDatabaseBackupFileList();
            while (fileList.size() > 3) {
                getFileAccess().delete(fileList.remove(0));
            }
        
            getLogger().info("updating database properties ...");
            // The stored database config overrides the defaults from createProperties.
            Properties dbProps = getDatastorage().getConfig();

            for (String k : dbProps.stringPropertyNames()) {
                themisProperties.setProperty(k, dbProps.getProperty(k));
            }
            
            // allow external settings
            if (props != null) {
                // setProjectProperties writes these into the database config, skipping the
                // project-code key and ontologyversion.
                setProjectProperties(props);
            }

            if (getProjectProperty(CONF_TITLE) == null) {
                // A project without a title gets the localized default title.
                setProjectProperty(CONF_TITLE, getResourceText("ThemisProject.Project.text", app.getLocale()));
            }

            getLogger().info("clearing filter ...");

            // The filter may still hold criteria from the previous project.
            app.getFilter().clearAll();

            getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished clear filter");

        }
        
        // copy project files to the local folder
        if ((copyPlanFiles) || (checkout)) {
            // With a project open, each plan is loaded through loadElement. Otherwise the whole
            // planfile data folder is copied to the local data folder.
            if (isOpen()) {
                for (CmsElementSummary plan : getPlans()) {
                    CmsPlan plan1 = (CmsPlan) loadElement(plan.getId(), getUser());
                }
            } else {
                File targetFolder = new File(tf.getLocalDataFolder(), Elementtype.CMS_PLANFILE.getCode());
                getFileAccess().copy(new File(tf.getProjectDataFolder(), Elementtype.CMS_PLANFILE.getCode()), targetFolder);
            }
        }

        if ((copyIconsFiles) || (checkout)) {
            // Same approach for icons: load each element, or copy the icon folder.
            if (isOpen()) {
                for (CmsBasicElement icon : getIcons()) {
                    CmsIcon icon1 = (CmsIcon) loadElement(icon.getId(), getUser());
                }
            } else {    
                File targetFolder = new File(tf.getLocalDataFolder(), Elementtype.CMS_ICON.getCode());
                getFileAccess().copy(new File(tf.getProjectDataFolder(), Elementtype.CMS_ICON.getCode()), targetFolder);
            }
        }

        if ((copyDocumentFiles) || (checkout)) {
            // Same approach for documents stored under the info element type.
            if (isOpen()) {
                for (CmsElementSummary doc : getDocuments()) {
                    CmsInfo info = (CmsInfo) loadElement(doc.getId(), getUser());
                }
            } else {
                File targetFolder = new File(tf.getLocalDataFolder(), CMS_INFO);
                getFileAccess().copy(new File(tf.getProjectDataFolder(), CMS_INFO), targetFolder);
            }
        }

        if ((copyFotoFiles) || (checkout)) {
            // With a project open, only the photos of each observation's latest history are
            // copied. Rows come sorted by observation and newest event first; the first row of an
            // observation fixes its history, and later rows are kept only for that history. For
            // example, rows (obs 5, hist 9), (5, 9), (5, 7) keep the first two files.
            File targetFolder = new File(tf.getLocalDataFolder(), CMS_HISTORY);
            if (isOpen()) {
                String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n" +
                             "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n" +
                             "order by idobservation,eventdate desc, timehours desc";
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
                    } else {
                        if (idhist == prevHist) {
                           filenames.add(filename);
                        }
                    }
                }
                for (String fn : filenames) {
                        getFileAccess().copy(new File(tf.getProjectDataFolder(), CMS_HISTORY + "/" + fn), new File(targetFolder, fn));
                }
            } else {
                // Without an open project the whole history folder is copied.
                getFileAccess().copy(new File(tf.getProjectDataFolder(), CMS_HISTORY), targetFolder);
            }
        }
        
        // Updates the folder icon once the project is usable.
        ThemisUtil.setProjectIcon(folder);
        // Ends the opening state that isOpen() checks.
        isOpening = false;
        
        if (projectLicenseLevel < appLicenseLevel) {
            // The title is refreshed when the project's license level is below the application's.
            app.getGUImanager().setTitle();
        }

        // process server imports
        if (app.getSettings().getAutoImportFromServer() && app.getSettings().hasThemisServerCode()) {            
            // Done jobs are listed for this project's UUID, and the user confirms before
            // importDoneJobs downloads and imports them. IO errors while contacting the server are
            // ignored.
            try {
                ph.progress("Prüfe Server Verbindung");
                ThemisCloudServer server = getThemisServer();
                if (server != null && server.isServerAvailable()) {
                    ph.progress("Prüfe Server auf abgeschlossene Aufträge");
                    ArrayList<ThemisJob> doneJobs = server.getDoneJobs(getProjectElement().getUUIDasString());
                    if (!doneJobs.isEmpty()) {
                        ArrayList<String> doneJobTitles = new ArrayList<String>();
                        for (ThemisJob j : doneJobs) {
                            doneJobTitles.add(j.toString());
                        }
                        if (app.getDialog().showConfirmDialog("server.autoimport.text", "server.autoimport.title", new String[]{"\n- " + String.join("\n- ", doneJobTitles)})) {
                            ph.progress("Lade abgeschlossene Aufträge vom Server");
                            importDoneJobs(server, doneJobs, ph);
                        }
                    }
                }
            } catch (IOException ex) {
            }
            // These refresh actions fire whenever auto-import is enabled and trigger is set,
            // whether or not any job was imported.
            if (trigger) {
                app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(this, "after import of a job as *.themis"));
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.from(this, "after import of a job as *.themis"));
            }
        }
        ThemisSettingsFileElement autoImportFolder = app.getSettings().getAutoImportFolder();
        // Each .themis file that Util.getFiles returns for the configured import folder is loaded
        // into the project. Files that throw are collected in errors, and the loop moves on.
        if (autoImportFolder.hasValue()) {
            File importFolder = autoImportFolder.getValue(true);
            ArrayList<File> files = Util.getFiles(importFolder, "themis", true);
            int counter = 1;
            ArrayList<File> errors = new ArrayList<>();
            ThemisFile tfImport = new ThemisFile();
            for (File f : files) {
                ph.progress("Lade abgeschlossene Aufträge aus Verzeichnis - " + counter++ + " von " + files.size());
                try {
                    tfImport.loadFromFile(f, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errors.add(f);
                }
            }
        }        
        
        if (!checkout && trigger && app.getSettings().getNotificationDueTasks()) {
            // Reminder check: a separate filter with triggers off counts observations due up to a
            // date from the appointment settings with status 3. The user can then apply the same
            // criteria to the application filter.
            if (ph != null) {
                ph.progress(getResourceText("ThemisProject.open.checkNotification", app.getLocale()), 10);
            }
            getLogger().info("checking dates for reminders ...");
            // check observations with duedates and set as current filter
            ThemisFilter tempFilter = new ThemisFilter(app);
            tempFilter.setTriggerEnabled(false);
            String[] appointmentInfo = app.getAppointmentInfo();
            // Both appointmentInfo entries are parsed as integers and combined with the current
            // time by applyPeriodToDate. A non-numeric entry throws NumberFormatException.
            Date appointment = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(appointmentInfo[1]), Integer.parseInt(appointmentInfo[0]));
            tempFilter.setDuedate(appointment, this);
            tempFilter.setStatus(3, this);
            List<DataRecord> recs = tempFilter.getFilteredObservations();
            getLogger().info("found " + recs.size() + " records for reminder ...");
            if (!recs.isEmpty()) {
                getLogger().info("showing reminder dialog ...");
                dtInteraction = new Date();
                int response = app.getDialog().showInfoOptionDialog(
                    ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                    ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"),
                    OPTIONS_YES_NO_DONTSHOW
                );
                // Dialog time is added to interaction so it drops out of the timing logs.
                interaction += new Date().getTime() - dtInteraction.getTime();
                // Answer 0 applies the criteria, 2 turns the reminder off in the settings, and any
                // other answer does nothing.
                switch (response) {
                    case 0:
                        getLogger().info("Applying filter ...");
                        // Ja - Filter anwenden
                        app.getFilter().setTriggerEnabled(false);
                        // Triggers stay off while both criteria are set and are switched on
                        // afterwards.
                        app.getFilter().setDuedate(appointment, this);
                        app.getFilter().setStatus(3, this);
                        app.getFilter().setTriggerEnabled(true);
                        break;
                    case 2:
                        // Beim Start von Themis in diesem Projekt nicht mehr nachfragen
                        app.getSettings().setNotificationDueTasks(false);
                        break;
                }
            }
            getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished checking duedate");
        }

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime() - interaction) + " ms, Finished open project");       
        
        if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.done", app.getLocale()), 11);
        }

        // Removing the folder from the negative cache lets isProjectFolder examine it again.
        notAccessibleFiles.remove(tf.getProjectFolder().getAbsolutePath());
        tf.logStatus();

        if (directAccessFile != null) {
            // Restores the direct-access file read before reset().
            setThemisFileDirectAccess(directAccessFile);
        }

        app.updateRecentProjectList();
        app.getGUImanager().setTitle();

        if (!trigger) {
            // Reactivates the action provider that was paused at the start when trigger was false.
            app.getActionProvider().setActive(true);
        }
    }
      
    
    /**
     * Initialise database of project and project general settings
     */
    protected boolean initialiseProjectDatabase(File dbfile, File traceFile, ProgressHandler ph, int progress) {

        // Connects with the current properties. For an existing file, a failed login is retried
        // with CONF_DB_PWD_3 and then with no password, and success on either fallback resets the
        // password to CONF_DB_PWD_42. SQL errors go to projectError, and the method returns false
        // when no attempt connects. It then finds or creates the single project element. The
        // progress argument is overwritten with 3 before each attempt.
        getKeytables().clear();

        boolean dbOk = false;
        boolean changePassword = false;
        // Only an existing file can hold other credentials; a new database is created with the
        // configured password.
        if (dbfile.isFile()) {
            try {
                progress = 3;
                dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
            } catch (SQLException ex) {
                this.projectError = ex.getLocalizedMessage();
            }
            if (!dbOk) {
                themisProperties.setProperty("db.password", CONF_DB_PWD_3);
                changePassword = true;
                try {
                    progress = 3;
                    dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
                } catch (SQLException ex) {
                    this.projectError = ex.getLocalizedMessage();
                }
                if (!dbOk) {
                    themisProperties.remove("db.password");
                    changePassword = true;
                    try {
                        progress = 3;
                        dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
                    } catch (SQLException ex) {
                        this.projectError = ex.getLocalizedMessage();
                    }
                }
            }
        } else {
            try {
                progress = 3;
                dbOk = initialise(themisProperties, getConfigurationInputStream(themisProperties), true, traceFile, ph, progress);
            } catch (SQLException ex) {
                this.projectError = ex.getLocalizedMessage();
            }            
        }
        if (!dbOk) {
            return false;
        }
        getDatastorage().removeConfig("db.uri"); // do not keep the connection uri in the database config
        if (changePassword) {
            // Runs only after a fallback login, so later opens succeed on the first attempt.
            getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '" + CONF_DB_PWD_42 + "'", true);
        }
        
        if (ph != null) {
            ph.progress(getResourceText("ThemisProject.open.loadElement", app.getLocale()), 8);
        }
        
        // search for project element
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), CMS_PROJECT);
        // Sorting by id makes the fallback loop below try the oldest records first.
        s.setSort("e.idelement");
        List<DataRecord> recs = s.search().getResult();
        s.getSql();
        DataRecord rec = null;
        if (recs.size() == 1) {
            rec = recs.get(0);
        }
        // Several project rows mean a damaged database. A warning is shown, and records are loaded
        // in id order until one carries the project element code; if none does, an abort warning
        // follows.
        if (recs.size() > 1) {
            app.getDialog().showErrorDialog("warning.corrupt-project");
            CmsElement e = null;
            for (int ii=0; ii < recs.size(); ii++) {
                rec = recs.get(ii);
                e = this.loadElement(rec.getLong("meta_id"), getUser());
                if (e != null && e.getElementcode().equals(CMS_PROJECT)) {
                    break;
                }
            }
            if (e == null || !e.getElementcode().equals(CMS_PROJECT)) {
               app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            }
        }
        if (rec != null) {
            getLogger().info("loading project element ...");
            project = (CmsProject)loadElement(rec.getLong("meta_id"), getUser());
            if (project.getId() < 0) {
                app.getDialog().showErrorDialog("warning.corrupt-project-abort");
            }
            // A zero projectid is set to the current time in milliseconds and saved, as for a new
            // element.
            if (project.getLongAttribute("projectid").getLong() == 0) {
                project.getLongAttribute("projectid").setValue(new Date().getTime());
                project.save();
            }
        } else {
            getLogger().info("creating project element ...");
            // The new element takes its title, location, client, number and info from the project
            // properties, with (kein Titel) as the default title.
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
     * Any error while loading returns the Properties read so far instead of throwing; the stream
     * is closed in every case.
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
     * Saves a direct-access .themis file, the settings and an optional server upload, writes
     * statistics, resets state and closes the database. It then copies a local working copy back
     * when allowed and removes locks and temp files. Returns true when nothing is open or closing
     * completed, and false when the caller cancelled or the .themis save failed.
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
        
        File exportFolder = null;
        // The path is copied because reset() below clears projectFolder; it is needed to delete a
        // temporary direct-access project.
        final File currentProjectFolder = new File(getProjectFolder().getAbsolutePath());
        if (closing.withExport && app.getSettings().hasThemisServerCode()) {
            getLogger().info("checking THEMIS server for auto export");
            ph.progress("progress.close-project.load-jobs");
        }
        
        boolean doDeleteTempProject = false;
        // A project opened from a .themis file lives in a temporary folder. With withSave, the
        // whole project and the current event are written back to that file, and the folder is
        // deleted at the end.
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
        
        getSelectionManager().getCurrentEvent();
        
        // save() returns an error text or null. The warning appears only when the closing asks the
        // user.
        String result = app.getSettings().save();
        if (result != null && closing.askUser) {
            app.getDialog().showErrorDialog("warning.cannot-save-settings", app.getSettings().getSettingsFile().getParent(), result);
        }
       
        // Read before reset(), after which getTempfileLocationBase would return null.
        File tempFolder = getTempfileLocationBase();

        // The full-project upload runs only when export is requested and the settings enable it,
        // and only if the server answers.
        if (closing.withExport && app.getSettings().getAutoExportFullProject()) {
            getLogger().info("Auto-export of jobs to THEMIS server");
            ph.progress("progress.close-project.connect-server");
            server = getThemisServer();
            exportFolder = null;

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
        
        // The user name and ThemisFolder are captured before reset() clears currentUser and
        // projectFolder.
        String localUser = getUser().getUsername();
        app.getFilter().clearAll(false, this);
        ThemisFolder tf = new ThemisFolder(this.getProjectFolder());
        
        getProjectStatistics(false, true); // writes statistics to the project folder, project needs to be open
        
        getLogger().info("resetting project");
        reset();
        createActionLog("project_close", 0, "");
        
        try {
            getLogger().info("closing database connection");
            // The database is closed after reset(), so nothing below can query it.
            getDatastorage().close();
        } catch (Exception ex) {
            ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
        }

        getLogger().info("closing database trace file");
        getDatastorage().closeTraceFile();

        // Data is copied back only if the local lock refers to this project, the network folder
        // exists or can be created, the remote lock still exists and belongs to the same user.
        // Otherwise the local copy is kept for a later attempt.
        if (useLocalDatabaseCopy) {
            boolean keepLocal = false;
            boolean localCopyIsDifferentProject = false;
            // check if local copy was a different project
            File origLocalFolder = tf.getLocalLock().getProjectFolder();
            // A local lock pointing to another folder means this copy belongs to another project,
            // which is left alone.
            if (origLocalFolder == null || !origLocalFolder.getAbsolutePath().equals(tf.getProjectFolder().getAbsolutePath())) {
                keepLocal = true;
                localCopyIsDifferentProject = true;
            } 
            
            if (!localCopyIsDifferentProject) {
            
                String remoteUser = tf.getProjectLock().getUserName();
            
                if (!tf.getProjectFolder().exists() && !getFileAccess().mkdirs(tf.getProjectFolder())) {
                    app.getDialog().showErrorDialog("error.network.cannot-save-back");
                    keepLocal = true;
                } else if (!tf.getProjectLock().isLocked()) {
                    app.getDialog().showErrorDialog("error.network.already-edited-remain");
                    keepLocal = true;
                } else if (!localUser.equals(remoteUser)) {
                    app.getDialog().showErrorDialog("error.network.currently-edited-remain", tf.getProjectLock().getUserName());
                    keepLocal = true;
                } else {
                    // copy content
                    getLogger().fine("Copying database back to project folder");
                    boolean success = restoreFromLocalToProject(tf);
                    if (!success) {
                        app.getDialog().showErrorDialog("error.network.cannot-save-back");
                        keepLocal = true;
                    }
                }
            }
            
            // Locks and the local copy are removed only after a successful write-back.
            if (!keepLocal && !localCopyIsDifferentProject) {
                tf.deleteProjectLock();
                tf.deleteLocal();
            }
            
            // check backup of locally renamed project
            if (localProjectCopyRenamed && !localCopyIsDifferentProject) {
                // Choice 0 renames the _copy folder back, 1 deletes it, and 2 or any other answer
                // leaves it in place.
                int choice = app.getDialog().showConfirmDialogWithOptions("dialog.network.local-copy-backup-action", "dialog.network.title", new Object[] {}, new String[] {getResourceText("dialog.network.local-copy-backup-action.rename"), getResourceText("dialog.network.local-copy-backup-action.delete") });
                switch (choice) {
                    case 0:
                        // undo renaming, keep backup
                        getFileAccess().rename(new File(tf.getLocalProjectFolder().getParentFile(), tf.getLocalProjectFolder().getName() + "_copy"), tf.getLocalProjectFolder());
                        break;
                    case 1:
                        // delete backup
                        getFileAccess().delete(new File(tf.getLocalProjectFolder().getParentFile(), tf.getLocalProjectFolder().getName() + "_copy"));
                        break;
                    case 2:
                        // keep backup preemptively, keep renaming
                        break;
                }
            }
            localProjectCopyRenamed = false;
            
        } else {
            // Direct work on the project folder only needs its lock removed.
            tf.deleteProjectLock();
        }
        
        // remove processing files
        if (tempFolder != null && tempFolder.canWrite()) {
            // Deletes the temp base folder, including every process subfolder.
            getFileAccess().delete(tempFolder);
        }
        
        getSelectionManager().reset(closing.withTrigger, this);
        ThemisProject.icons35px.clear();
        
        if (doDeleteTempProject) {
            Util.delete(currentProjectFolder);
        }
        
        // waitForTrigger makes the PROJECT_CLOSED action wait for its execution.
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
     * Builds a full-project ThemisFile holding every observation id. The current filter is copied,
     * cleared to reach all ids, and then restored, so the user's filter is unchanged.
     */
    public ThemisFile getProjectAsThemisFile() {
        ThemisFile tf = new ThemisFile();
        tf.setAsFullProject();
        ThemisFilter currentFilter = app.getFilter().getCopy();
        app.getFilter().clearAll(false, this);
        tf.addContent(app.getFilter().getFilteredObservationIds());
        app.getFilter().setFilter(currentFilter);
        return tf;
    }
    
    /**
     * Replaces a project's database by running an SQL script dump. Requires an existing dump file,
     * no open project and a folder that isProjectFolder accepts. Returns false on any failure.
     */
    public boolean restoreDatabase(File dumpFile, File projectfolder) {
        if (!dumpFile.isFile()) {
            return false;
        }
        if (isOpen()) {
            return false;
        }
        if (!isProjectFolder(projectfolder)) {
            return false;
        }
        // A .zip dump is unpacked into the application temp folder and must contain exactly one
        // file, which becomes the script.
        if (dumpFile.getName().toLowerCase().endsWith(".zip")) {
            try {
                File folder = new File(app.getApplicationDataTempFolder(), Util.getFileNameWithoutExtension(dumpFile));
                folder.mkdirs();
                Util.unzip(dumpFile, folder);
                if (folder.listFiles().length != 1) {
                    return false;
                }
                dumpFile = folder.listFiles()[0];
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
                return false;                
            }
        }
        
        File dbFile = new File(projectfolder, "db/" + PROJECT_DATABASE_FILE);
        // The current database is renamed to _backup, or to _backup2, _backup3 and so on when that
        // name is taken, so the script runs into a fresh database file.
        File dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup");
        int counter = 2;
        while (dbFileBackup.isFile()) {
            dbFileBackup = new File(dbFile.getParentFile(), dbFile.getName() + "_backup" + counter);
            counter++;
        }
        dbFile.renameTo(dbFileBackup);
        
        String dbfileuri = dbFile.getAbsolutePath();
        // Drops the extension for the JDBC URL, so .../db/themis.h2.db becomes
        // jdbc:h2:.../db/themis.
        dbfileuri = dbfileuri.replaceAll(".h2.db", "");
        String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", "themis");
        connectionProperties.setProperty("password", CONF_DB_PWD_42); 
        try {
            Connection conn = DriverManager.getConnection(dburi, connectionProperties);
            Statement stmt = conn.createStatement();
            // quotes in the path are doubled for the SQL string literal
            stmt.executeUpdate("runscript from '" + dumpFile.getAbsolutePath().replace("'", "''") + "'");
            // The connection is closed only on the success path; an SQLException returns false.
            conn.close();
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }
        return true;
    }
    
    /**
     * Copies the local working database over the project database, then copies each file of every
     * local data subfolder into the same subfolder of the project data folder. The local folder is
     * deleted only when every copy succeeded.
     */
    public boolean restoreFromLocalToProject(ThemisFolder themisFile) {
        // copy content
        boolean success;
        File dbfile_project = themisFile.getDatabaseFile();
        File dbfile_local = themisFile.getLocalDatabaseFile();
        success = getFileAccess().copy(dbfile_local, dbfile_project);
        if (success) {
            // Once the database is back, the folder may be examined again by isProjectFolder.
            removeNotAccessableFile(themisFile.getProjectFolder());
            getLogger().info("... database file successfully copied back to network project folder");
            // The parked _orig file is no longer needed once the database has been copied back.
            getFileAccess().delete(new File(dbfile_project.getAbsolutePath() + "_orig"));
            File[] folders = themisFile.getLocalDataFolder().listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    if (folder.isDirectory()) {
                        File targetFolder = new File(themisFile.getProjectDataFolder(), folder.getName());
                        targetFolder.mkdirs();
                        File[] files = folder.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                File targetFile = new File(targetFolder, f.getName());
                                boolean doWriteBack = true;
                                if (targetFile.exists()) {
                                    try {
                                        BasicFileAttributes atts = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                                        long lastModified = atts.lastModifiedTime().toMillis();
                                        long created = atts.creationTime().toMillis();
                                        // A file that already exists remotely is skipped when its
                                        // local copy was last modified less than a second after
                                        // its creation time, so it counts as unchanged. For
                                        // example, created at 10:00:00.000 and modified at
                                        // 10:00:00.400 means it is skipped.
                                        if (lastModified - created < 1000) {
                                            doWriteBack = false;
                                        }
                                    } catch (IOException ex) {
                                        Exceptions.printStackTrace(ex);
                                    }
                                }
                                if (doWriteBack) {
                                    boolean fileSuccess = getFileAccess().copy(f, targetFile);
                                    // A single failed file makes the whole result false and keeps
                                    // the local copy.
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
            if (success) {
                themisFile.deleteLocal();
            }
        }
        return success;
    }
    
    /**
     * Moves the local working folder to folder/<project folder name> as a separate project.
     * Returns an error text when the local folder is missing, the target exists or copying fails,
     * and null otherwise. The local folder is deleted only after a successful copy.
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
     * Requires a project folder, a connected datastorage and no opening in progress.
     */
    @Override
    public boolean isOpen() {
        boolean b1 = projectFolder != null;
        boolean b2 = getDatastorage() != null && getDatastorage().isConnected();
        return b1 && b2 && !isOpening;
    }
    
    // returns list of local projects, leftover "_null" folders are deleted
    public ArrayList<ThemisFolder> checkLocalProjects() {
        // Folders that ThemisFolder.fromLocalProject cannot read, reported as null, are skipped.
        ArrayList<ThemisFolder> themisfiles = new ArrayList<>();
        File fld = app.getApplicationDataLocalProjectsFolder();
        File[] files = fld.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith("_null")) {
                    getFileAccess().delete(f);
                } else {
                    ThemisFolder tf = ThemisFolder.fromLocalProject(f);
                    if (tf != null) {
                        themisfiles.add(tf);
                    }
                }
            }
        }
        return themisfiles;
    }
    
    public CmsProject getProjectElement() {
        return project;
    }
    
    /**
     * Returns -1 when closed, 0 when the query gives no row, and otherwise the highest element id.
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
     * Same contract for upload ids: -1 when closed, 0 without a row.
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
     * Latest edit time over all element language rows; null when closed or when there is no row.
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
     * Earliest edit time over the same rows, with the same null cases.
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
     * Builds the WHERE clause from the optional filters. A type and a date give true AND
     * elementtype=<quoted type> AND el.metacreated > <date>; a null argument drops its condition.
     * Returns 0 when closed.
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
     * Serialises the database config in Properties text format. A write error leaves whatever was
     * written so far.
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
     * Reads from the database config, so it returns null while no project is open.
     */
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
            // The project-code key and ontologyversion are protected from external overrides.
            if (!getProjectCode().equals(k) && !"ontologyversion".equals(k)) {
                setProjectProperty(k, props.getProperty(k));
            }
        }
    }
    
    public final void setProjectProperty(String key, String value) {
        setProjectProperty(key, value, true);
    }
    
    /**
     * Writes directly to the database config, which keeps the value; with no project open it shows
     * an error instead.
     */
    public final void setProjectProperty(String key, String value, boolean save) {
        if (isOpen()) {
            getDatastorage().setConfig(key, value);
        } else {
            app.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
        }
    }
    
    /**
     * Lists the visible observation and location data attributes as type.code, leaving out
     * attribute types 17 and 18.
     */
    public ArrayList<String> getAttributes() {
        ArrayList<String> atts = new ArrayList<String>();
        for (CmsAttribute att : getDefaultElement(ThemisProject.CMS_OBSERVATION).getDataAttributes()) {
            if (!att.isOfType(18)
                    && !att.isOfType(17) 
                    && !att.isHidden()) {
                atts.add(ThemisProject.CMS_OBSERVATION + "." + att.getCode());
            }
        }
        for (CmsAttribute att : getDefaultElement(ThemisProject.CMS_LOCATION).getDataAttributes()) {
            if (!att.isOfType(18) 
                    && !att.isOfType(17) 
                    && !att.isHidden()) {
                atts.add(ThemisProject.CMS_LOCATION + "." + att.getCode());
            }
        }
        return atts;
    }
        
    /**
     * Stores an action element holding the user, action, text, element id, hardware id and product
     * edition. Does nothing when no project is open.
     */
    public void createActionLog(String action, long idelement, String actiontext) {
        if (isOpen()) {
            CmsElement ele = createElement(ThemisProject.CMS_ACTION);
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
    
    /**
     * Needs both a folder and a loaded project element, otherwise null. The title and UUID come
     * from the project element.
     */
    public ThemisFolder getThemisFile() {
        ThemisFolder tf = null;
        CmsProject ele = getProjectElement();
        if (projectFolder != null && ele != null) {
            tf = new ThemisFolder(getProjectFolder(), getProjectElement().getAttributeValue("title"), getProjectElement().getUUIDasString());
        }
        return tf;
    }
    
    /**
     * Always points into the project folder, even in local-copy mode; it throws if no folder is
     * set.
     */
    public File getDatabaseFile() {
        return new File(getProjectFolder().getAbsolutePath() + "/" + FOLDER_DB + "/" + DB_NAME + ".h2.db");
    }
    
    /**
     * Local-copy mode returns the local data folder, or null before the project element exists.
     * Otherwise it returns data inside the project folder, or null with no folder.
     */
    public File getFileLocation() {
        if (useLocalDatabaseCopy) {
            ThemisFolder tf = getThemisFile();
            if (tf == null) {
                return null;
            }
            return tf.getLocalDataFolder();
        } 
        if (getProjectFolder() == null) return null;
        return new File(getProjectFolder(), "data");
    }

    /**
     * Resolves an upload as data/<elementtype>/<filename>. In local-copy mode the local file is
     * preferred, a remote file is copied over on first access, and the local path is returned even
     * when neither file exists. Before the project element is loaded, the project data folder is
     * used.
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
        if (useLocalDatabaseCopy) {
            if (fLocal.isFile()) {
                return fLocal;
            }
            if (fRemote.isFile()) {
                getFileAccess().copy(fRemote, fLocal);
            }
            return fLocal;
        }
        return fRemote;
    }    
    
    public File getFileRemoteLocation() {
        return new File(getProjectFolder(), "data");
    }
    
    /**
     * Returns the local or the project temp folder depending on the mode, creating it if needed;
     * falls back to the application temp folder before the project element exists.
     */
    public File getTempfileLocationBase() {
        File fld = getProjectFolder();
        if (fld == null) {
            return null;
        }
        ThemisFolder tf = getThemisFile();
        if (tf == null) {
            return app.getApplicationDataTempFolder();
        }
        if (useLocalDatabaseCopy) {
            tf.getLocalTempFolder().mkdirs();
            return tf.getLocalTempFolder();
        }
        tf.getProjectTempFolder().mkdirs();
        return tf.getProjectTempFolder();
    }

    /**
     * Each process gets its own subfolder, named after the millisecond time of first use, so
     * concurrent users of a shared folder do not collide.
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
     * Later getTempfileLocation calls then use a fresh subfolder; older ones stay until
     * clearTempfileLocation.
     */
    public void createTempFolderProcess() {
        this.tempSubfolderName = Long.toString(new Date().getTime());
    }
    
    /**
     * Deletes every entry below the temp base, including all process subfolders.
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
     * Created on demand, unlike the folders made when the project opens.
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
        File f = new File(getProjectFolder(), FOLDER_PLANSNIPPET);
        getFileAccess().mkdirs(f);
        return f;
    }
    
    /**
     * returns the logged in user, or the admin user if no system user name is set.
     */
    public CmsUser getUser() {
        // While closed and with a system user name present, no user is created and null is
        // returned. When the name is missing or empty, the admin user is cached instead.
        if (currentUser != null) {
            return currentUser;
        }
        
        String username = System.getProperty("user.name");
        if (username != null && !"".equals(username)) {
            if (isOpen()) {
                setUser(username);
            }
        } else {
            currentUser = this.getAdminUser();
        }
        return currentUser;
    }
    
    /**
     * allows setting a different username and log in this user (creates user if necessary)
     * @param username 
     */
    public void setUser(String username) {
        currentUser = createUser(username);
    }
    
    /**
     * Finds or creates the user. A new user joins the group themis, which is created on first
     * need, and gets placeholder e-mail and surname values. Either way the user is marked
     * authenticated, and all elements involved are handled as the admin user.
     */
    public CmsUser createUser(String username) {
        CmsUser newUser = null;
        long iduser = getDatastorage().checkUser(username);
        if (iduser < 0) {
            long idgroup = getDatastorage().checkGroup("themis");
            if (idgroup < 0) {
                CmsGroup g = (CmsGroup)createElement("group", getAdminUser());
                g.setAttributeValue("groupname", "themis");
                g.save();
                idgroup = g.getId();
            }
            newUser = (CmsUser)createElement("user", getAdminUser());
            newUser.setAttributeValue("username", username);
            newUser.setAttributeValue("email", "no-email");
            newUser.setAttributeValue("sirname", "THEMIS");
            newUser.setMainGroup(idgroup, getAdminUser());
            newUser.addGroup(idgroup, 4L);
            newUser.save();
            newUser.setAuthenticated(true);
        } else {
            newUser = (CmsUser)loadElement(iduser, getAdminUser());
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
    
    /**
     * showInfo controls whether a warning is shown when no event is current.
     */
    public boolean checkForCurrentEvent(boolean showInfo) {
        if ((getSelectionManager().getCurrentEvent() == null)) {
            if (showInfo) {
                app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when a current event exists. Otherwise it creates one with today's date, time
     * and a resource title, unless auto-generation is off and the user cancels. The new event is
     * saved, announced by EVENT_SAVED and made current.
     */
    public boolean checkAndCreateEvent() {
        if (getCurrentEventId() > 0) {
            return true;
        }
        boolean autoGenerate = app.getSettings().getDoAutoGenerateEvent();
        if (!autoGenerate && !app.getDialog().showOptionDialog(app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale()), "", 
            new Object[]{
                app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()), 
                app.getProject().getResourceText("core.text.cancel", app.getLocale()) }
            )) {
            return false;
        }
        CmsEvent event = (CmsEvent)createElement(CMS_EVENT);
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
    
    /**
     * Delegates to the selection manager; trigger decides whether listeners are notified.
     */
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
        copiedLocationId = id;
    }
    
    public long getCopiedLocationId() {
        return copiedLocationId;
    }
    
    /**
     * Ids are positive when set; -1 is the cleared state.
     */
    public boolean hasCopiedLocationId() {
        return copiedLocationId > 0;
    }
    
    public void clearCopiedLocationId() {
        copiedLocationId = -1;
    }
    
    public void setEditLocGeometryId(long id) {
        editLocGeometryId = id;
    }
    
    public long getEditLocGeometryId() {
        return editLocGeometryId;
    }
    
    public boolean hasEditLocGeometryId() {
        return editLocGeometryId > 0;
    }

    public void clearEditLocGeometryId() {
        editLocGeometryId = -1;
    }
    
    public void setAddMapRefToLocId(long id) {
        mapRefToLocId = id;
    }
    
    public void setAddMapRefToLoc(CmsLocation loc) {
        mapRefToLoc = loc;
    }
    
    public long getAddMapRefToLocId() {
        return mapRefToLocId;
    }
    
    public CmsLocation getAddMapRefToLoc() {
        return mapRefToLoc;
    }
    
    /**
     * True when either the id or the location object is set.
     */
    public boolean hasAddMapRefToLocId() {
        return mapRefToLocId > 0 || mapRefToLoc != null;
    }
    
    public void clearAddMapRefToLocId() {
        mapRefToLocId = -1;
        mapRefToLoc = null;
    }    
    
    /**
     * Moves metaid to the front, or only removes it when remove is set, trims the list to ten
     * entries and writes them as lastlocationtemplateid.0 onward. For example, [7,3] with 3 added
     * gives [3,7], and removing 7 afterwards gives [3].
     */
    public void updateRecentLocTemplatesList(Long metaid, boolean remove) {
        recentLocTemplates.remove(metaid);
        if (!remove) {
            recentLocTemplates.add(0, metaid);
        }
        if (recentLocTemplates.size() > maxCountRecentLocTemplates) {
            recentLocTemplates.remove(recentLocTemplates.size() - 1);
        }
        for (int ii = 0; ii < recentLocTemplates.size(); ii++) {
            setProjectProperty(CONF_LAST_LOCATIONTEMPLATE_ID + "." + ii, recentLocTemplates.get(ii).toString());
        }
    }
    
    public ArrayList<Long> getRecentLocTemplatesList() {
        return recentLocTemplates;
    }
    
    /**
     * Reads the keys .0 to .9 in order and skips empty ones. A non-numeric value throws
     * NumberFormatException.
     */
    public void loadRecentLocTemplates() {
        if (isOpen()) {
            recentLocTemplates.clear();
            for (int ii = 0; ii < maxCountRecentLocTemplates; ii++) {
                String metaid = getProjectProperty(CONF_LAST_LOCATIONTEMPLATE_ID + "." + ii, "");
                if (metaid != null && !"".equals(metaid)) {
                    recentLocTemplates.add(Long.parseLong(metaid));
                }
            }
        }
    }
   
    /**
     * Creates the element as the current user.
     */
    public CmsElement createElement(String elementtype) {
        return super.createElement(elementtype, getUser());
    }
    
    /**
     * Searches for the history that joins this event and observation. If there is none, a new
     * unsaved history is returned, which callers detect with isNew().
     */
    public CmsHistory getHistoryElement(CmsEvent event, CmsObservation obs) {
        CmsHistory hist = (CmsHistory)getDefaultElement(CMS_HISTORY);
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes(CMS_HISTORY);
        s.addWhereRelationId(hist.getAttribute("event"), "=", Long.toString(event.getId()));
        s.addWhereRelationId(hist.getAttribute("observation"), "=", Long.toString(obs.getId()));
        SearchResult result = s.search();
        if (!result.isEmpty()) {
            return (CmsHistory)loadElement((Long) result.getResultIds().get(0), getUser());
        }
        return createHistoryElement(event, obs);
    }
    
    public CmsHistory createHistoryElement(CmsEvent event, CmsObservation obs) {
        CmsHistory hist = (CmsHistory)createElement(CMS_HISTORY);
        hist.setEventAndObservation(event, obs);
        return hist;
    }
    
    public void setObservationAsDoneNotDone(long observationId, boolean done) {
    	setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), done, true);
    }

    public void setObservationAsDoneNotDone(CmsObservation obs, boolean done) {
        setObservationAsDoneNotDone(obs, done, true);
    }
    
    public void setObservationAsDoneNotDone(long observationId, boolean done, boolean trigger) {
    	setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), done, trigger);
    }
        
    /**
     * Requires a current event, and only observations of type 1 or 4 are changed. trigger resets
     * the search result and announces the save.
     */
    public void setObservationAsDoneNotDone(CmsObservation obs, boolean done, boolean trigger) {
        if (getCurrentEvent() == null) {
            return;
        }
        if (obs.isOfType(1) || obs.isOfType(4)) {
            obs.setDone(done);
            obs.save();
            if (trigger) {
                app.getFilter().resetSearchResult();
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(obs.getId()).from(this, "observation set as " + (done ? "DONE" : "NOT DONE")));
            }
        }
    }        
            
    public void setObservationAsReviewed(long observationId, boolean trigger) {
    	setObservationAsReviewed((CmsObservation)loadElement(observationId, getUser()), trigger);
    }

    /**
     * Requires a current event. For type 2, applyRepeatPeriod runs before the save.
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
            app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype(CMS_OBSERVATION).setId(obs.getId()).from(this, "observation set as reviewd"));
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
    
    /**
     * Removes the current event's history only when it is saved and the observation has more than
     * one history, so the last history always remains. Returns whether anything was removed.
     */
    public boolean setObservationAsNotReviewed(CmsObservation obs, boolean trigger) {
        if (getCurrentEvent() == null) {
            return false;
        }
        CmsHistory hist = getHistoryElement(getSelectionManager().getCurrentEvent(), obs);
        if (!hist.isNew() && obs.getRelationAttribute("histories").size() > 1) {
            obs.removeHistory(hist.getId());
            if (trigger) {
                app.getFilter().resetSearchResult();
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype(CMS_OBSERVATION).setId(obs.getId()).from(this, "observation set as NOT_REVIEWD"));
            }
            return true;
        }
        return false;
    }
    
    public ArrayList<CmsElementSummary> getEvents() {
        return getEventSearchResult().getResultAsElementSummary();
    }
    
    public ArrayList<CmsElementSummary> getEventsSigned() {
        return getEventSearchResult(-1, -1, true).getResultAsElementSummary();
    }
    
    /**
     * Follows observation, history and event through the two relation codes, and succeeds when
     * that event has an upload with code signature.
     */
    public boolean isObservationInSignedEvent(long observationId) {
        String sql = "SELECT e.idelement FROM tdtaEleEvent AS e INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') INNER JOIN tdtaFileUpload AS f ON (f.idelement=r1.elementto AND f.code='signature') WHERE r2.elementto=" + observationId;
        return !getDatastorage().executeQuery(sql, true).isEmpty();
    }
    
    public boolean isEventSigned(long idElement) {
        // An event counts as signed when it owns an upload with code signature.
        String sql = "SELECT idfileupload FROM tdtaFileUpload WHERE code='signature' AND idelement=" + idElement;
        DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
        return rec != null;
    }
    
    /**
     * True when any undeleted history points to the event.
     */
    public boolean isEventStarted(long idElement) {
        String sql = "SELECT idelement FROM tdtaElement AS h INNER JOIN tdtaRelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyevent') "
                  + "WHERE NOT h.deleted AND r.elementto=" + idElement;
        return getDatastorage().executeQuery(sql, true).size() > 0;
    }

    /**
     * Converts in the JVM default zone, unlike most date reads here, which use getTimeZone().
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
     * A year or month of zero or less means no restriction; locked keeps only events with a
     * signature upload. Sorted newest first by date, time and id.
     */
    public SearchResult getEventSearchResult(int year, int month, boolean locked) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes(ThemisProject.CMS_EVENT);
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("date"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("timehours"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("time"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("place"));            
        s.addSelectUploadItem(getDefaultElement(CMS_EVENT).getAttribute("signature"));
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
     * Inclusive bounds in the application zone, sorted oldest first.
     */
    public SearchResult getEventSearchResult(Date fromDate, Date untilDate) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes(ThemisProject.CMS_EVENT);
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("date"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("timehours"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("time"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("place"));            
        s.addSelectUploadItem(getDefaultElement(CMS_EVENT).getAttribute("signature"));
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
     * Matches events whose date equals today's date in the project zone, latest time first.
     */
    public ArrayList<CmsBasicElement> getEventsForToday() {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes(ThemisProject.CMS_EVENT);
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("date"));
        s.addSelectAttribute(getDefaultElement(CMS_EVENT).getAttribute("timehours"));
        s.addWhere("cast(ele.date as date)=" + Util.toSqlString(Util.formatDate(new Date(), Util.DATE_SQL, getTimeZone())));
        s.setSort("ele.timehours desc,e.idelement desc");
        return s.search().getResultAsBasicElements();
    }
    
    /**
     * Both ends are null when no undeleted event exists.
     */
    public Pair<Date, Date> getEventDateRange() {
        DataRecord rec = getDatastorage().executeQuery("SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate FROM tdtaEleEvent AS ev INNER JOIN tdtaElement AS e ON (ev.idelement=e.idelement) WHERE NOT e.deleted", true).firstRow();
        Date dt1 = null;
        Date dt2 = null;
        if (rec != null) {
            dt1 = rec.getDate("mindate", getTimeZone());
            dt2 = rec.getDate("maxdate", getTimeZone());
        }
        return new Pair(dt1, dt2);
    }
    
    public ArrayList<CmsBasicElement> getContacts() {
        if (!isOpen()) {
            return new ArrayList<CmsBasicElement>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_COMPANY);
        s.addSelectMeta();
        return s.search().getResultAsBasicElements();
    }
    
    /**
     * Returns the first form with this alias, or null for a null name or no match.
     */
    public CmsFormular getFormByAlias(String name) {
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_FORMULAR);
        s.addWhereAttribute(getDefaultElement(ThemisProject.CMS_FORMULAR).getAttribute("alias"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFormular)(CmsFormular)loadElement(ids.get(0), getUser());
    };
    
    public CmsFormular getFormById(long id) {
        CmsElement e = loadElement(id, getUser());
        if (e != null && e instanceof CmsFormular) {
            return (CmsFormular)e;
        }
        return null;
    };    
       
    /**
     * Only a FULL license returns layouts. If none exist, the element with CmsReport.DEFAULT_UUID
     * is restored from the trash, or a default layout is created from the settings' XML.
     */
    public ArrayList<CmsBasicElement>  getReportTemplates() {
        if (!isOpen()) {
            return new ArrayList<CmsBasicElement>();
        }
        ArrayList<CmsBasicElement> layouts = new ArrayList<CmsBasicElement>();
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_REPORT);
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            layouts.addAll(s.search().getResultAsBasicElements());   
            if (layouts.isEmpty()) {
                // create default layout if none exists
                CmsReport rep = (CmsReport)loadElement(CmsReport.DEFAULT_UUID, getUser());
                if (rep == null) {
                    rep = (CmsReport)createElement(ThemisProject.CMS_REPORT);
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
    
    /**
     * Compares case-insensitively against each title from character 6 on. The counter starts at 2,
     * so with Name taken the result is Name (2).
     */
    public String getNewReportTemplateName(String name) {
        ArrayList<CmsBasicElement> templates = getReportTemplates();
        ArrayList<String> usedNames = new ArrayList<String>();
        for (CmsBasicElement be : templates) {
            usedNames.add(be.getTitle().substring(6).toLowerCase());
        }
        int counter = 1;
        String newName = name;
        while (usedNames.contains(newName.toLowerCase())) {
            newName = name + " (" + (++counter) + ")";
        }
        return newName;
    }
    
    /**
     * Deletes every report table layout element directly in SQL.
     */
    public void clearReportTableLayouts() {
        getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE idElement IN (SELECT idElement FROM tdtaEleReporttable)", true);
    } 
    
    /**
     * Matches the title exactly and returns the first match in title order, or null.
     */
    public ReportTableLayout getReportTableLayout(String name) {
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_REPORTTABLE);
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        s.addWhere("el.title", "=", Util.toSqlString(name));
        ArrayList<Long> ids = s.search().getResultIds();
        return ids.isEmpty() ? null : (ReportTableLayout)loadElement(ids.get(0), getUser());
    }
    
    public boolean hasReportTableLayout(String name) {
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_REPORTTABLE);
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        s.addWhere("el.title", "=", Util.toSqlString(name));
        ArrayList<Long> ids = s.search().getResultIds();
        return !ids.isEmpty();
    }
    
    /**
     * Only a FULL license returns layouts; each is loaded completely.
     */
    public ArrayList<ReportTableLayout> getReportTableLayouts() {
        if (!isOpen()) {
            return new ArrayList<ReportTableLayout>();
        }
        ArrayList<ReportTableLayout> layouts = new ArrayList<ReportTableLayout>();
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_REPORTTABLE);
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            ArrayList<Long> ids = s.search().getResultIds();
            for (long id : ids) {
                ReportTableLayout layout = (ReportTableLayout)loadElement(id, getUser());
                layouts.add(layout);
            }
        }
        return layouts;
    } 

    public ArrayList<Long> getReportTableLayoutIds() {
        if (!isOpen()) {
            return new ArrayList<Long>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_REPORTTABLE);
        return s.search().getResultIds();
    }

    /**
     * Copies the layout into a new element through its XML and name, so the argument itself is not
     * stored.
     */
    public void addReportTableLayout(ReportTableLayout rtl) {
        ReportTableLayout rtlNew = (ReportTableLayout)createElement(CMS_REPORTTABLE);
        rtlNew.fromXML(rtl.getXml());
        rtlNew.setName(rtl.getName());
        rtlNew.save();
    }  
    
    public ArrayList<String> getReportTableNames() {
        ArrayList<String> usedNames = new ArrayList<String>();
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_REPORTTABLE);
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        for (CmsBasicElement be : s.search().getResultAsBasicElements()) {
            usedNames.add(be.getTitle());
        }
        return usedNames;
    }
    
    /**
     * Case-sensitive, unlike getNewFilterName. With A and A (2) already used, the result is A (3).
     */
    public String getNewReportTableName(String name) {
        ArrayList<String> usedNames = getReportTableNames();
        int counter = 1;
        String newName = name;
        while (usedNames.contains(newName)) {
            newName = name + " (" + (++counter) + ")";
        }
        return newName;
    }
    
    public ArrayList<CmsElementSummary> getDocuments() {
        if (!isOpen()) {
            return new ArrayList<CmsElementSummary>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_INFO);
        s.addSelectMeta();
        return s.search().getResultAsElementSummary(); 
    }
         
    /** 
     * returns all plans
     * @return sorted by plan sort order
     */
    public ArrayList<CmsElementSummary> getPlans() {
        // Joins the plan table to select and sort by its sort column, and also returns the current
        // plan file.
        if (!isOpen()) {
            return new ArrayList<CmsElementSummary>();
        }        
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_PLAN);
        s.addSelectMeta();
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.setSort("plan.sort");
        s.addSelect("plan.currentplanfile", "currentplanfile");
        return s.search().getResultAsElementSummary();
    }
    
    /**
     * Sorted by building title, then plan order. A non-empty building title is prefixed to the
     * plan title, so plan EG of building Haus becomes [Haus] EG.
     */
    public ArrayList<CmsBasicElement> getPlansWithBuildings() {
        ArrayList<CmsBasicElement> result = new ArrayList<>();
        if (!isOpen()) {
            return result;
        }   
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_PLAN);
        s.addSelectMeta();
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.addSelect("plan.currentplanfile", "currentplanfile");
        CmsAttribute att = getDefaultElement(ThemisProject.CMS_PLAN).getAttribute("building");
        s.addSelectRelationTerm(att);  
        s.setSort("planbuilding,sort");
        for (DataRecord rec : s.search().getResult()) {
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
    
    public ArrayList<Long> getBuildingForPlan(long idPlan) {
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(idPlan);
        return getBuildingForPlan(ids);
    }
    
    /**
     * Returns locations flagged as buildings whose buildingplans relation contains any of the
     * given plan ids.
     */
    public ArrayList<Long> getBuildingForPlan(ArrayList<Long> idPlans) {
        CmsElement building = this.getApplication().getDefaultElement(ThemisProject.CMS_LOCATION);
        CmsAttribute attBuilding = building.getAttribute("building");
        CmsAttribute attPlan = building.getAttribute("buildingplans");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), ThemisProject.CMS_LOCATION);
        s.addSelectMeta();
        s.addSelectAttribute(attBuilding);
        s.addWhereRelationId(attPlan, "IN", Util.toSqlString(idPlans, false));         
        s.addWhereBoolean("ele." + attBuilding.getField(), true);
        return s.search().getResultIds();
    }
    
    /**
     * A building id of 0 or more filters by that building; a negative id returns plans with no
     * building.
     */
    public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
        CmsElement plan = this.getApplication().getDefaultElement(ThemisProject.CMS_PLAN);
        CmsAttribute att = plan.getAttribute("building");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), ThemisProject.CMS_PLAN);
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
     * Returns null with no license, or when the license is below FULL and 15 plans already exist.
     * The building relation is added only for a positive id.
     */
    public CmsPlan createPlan(long idBuilding) {
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE) || 
            ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) && getPlans().size() >= 15) {
            return null;
        }
        CmsPlan ele = (CmsPlan)createElement(CMS_PLAN);
        if (idBuilding > 0) {
            ele.getRelationAttribute("building").add(idBuilding);
        }
        return ele;
    }
    
    /**
     * A positive template id applies that template, records it as the last template and moves it
     * to the front of the recent list.
     */
    public CmsLocation createLocation(long templateId) {
        CmsLocation location = (CmsLocation)createElement(CMS_LOCATION);
        if (templateId > 0) {
            CmsLocationTemplate template = (CmsLocationTemplate)loadElement(templateId, getUser());
            template.applyTo(location);
            location.getLongAttribute("templateid").setValue(template.getId());
            setProjectProperty(CONF_LAST_LOCATIONTEMPLATE_ID, template.getId() + "");
            updateRecentLocTemplatesList(template.getId(), false);
        }
        return location;
    }
    
    /**
     * The observation takes the location's next number, and the location's MD5 is updated.
     */
    public CmsObservation createObservation(CmsLocation location) {
        CmsObservation obs = (CmsObservation)createElement(CMS_OBSERVATION);
        obs.setLocation(location);
        obs.setNumber(location.getNextObservationNumber());
        location.updateMD5();
        return obs;
    }
    
    /**
     * All locations, sorted by number.
     */
    public ArrayList<CmsElementSummary> getLocations() {
        CmsElement loc = this.getApplication().getDefaultElement(ThemisProject.CMS_LOCATION);
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), ThemisProject.CMS_LOCATION);
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.setSort(loc.getAttribute("number"));
        return s.search().getResultAsElementSummary();
    }
    
    /**
     * Finds the location whose observations relation contains the id, or returns null.
     */
    public CmsLocation getLocationForObservation(long obsId) {
        CmsElement loc = this.getApplication().getDefaultElement(ThemisProject.CMS_LOCATION);
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), ThemisProject.CMS_LOCATION);
        s.addSelectMeta();
        s.addWhereRelationId(loc.getAttribute("observations"), "=", Long.toString(obsId));
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsLocation)this.loadElement(ids.get(0), getUser());
    }
    
    /**
     * Restricts to locations whose plan attribute equals the given plan id, sorted by number.
     */
    public ArrayList<CmsElementSummary> getLocationsInPlan(long idPlan) {
        CmsElement loc = this.getApplication().getDefaultElement(ThemisProject.CMS_LOCATION);
        CmsAttribute att = loc.getAttribute("plan");
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), ThemisProject.CMS_LOCATION);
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
     * Renumbers every location in the given SQL order, which defaults to building title, plan
     * order and id. Every stored number is first set to startnumber-1; each location then gets
     * createNewNumber in that order, and trashed ones get -1.
     */
    public void updateAllLocationNumbers(int startnumber, String sort, ProgressHandler ph) {
        if (sort == null) {
            sort = "p.buildingtitle,p.sort,l.idelement";
        }
        ArrayList<Long> locationids;
        locationids = getDatastorage().executeQuery("SELECT l.idelement AS meta_id, l.number AS number, p.buildingtitle AS building, p.sort AS plansort"
            + " FROM tdtaelelocation AS l"
            + " LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan')"
            + " LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement)"
            + " LEFT JOIN tdtaRelation as r2 on (r2.elementfrom=p.idelement AND r2.relationcode='planbuilding')"
            + " LEFT JOIN tdtaElementLng AS b ON (r2.elementto=b.idelement)"
            + " ORDER BY " + sort, true).getResultIds();
        
        ph.switchToDeterminate(locationids.size());
        ph.progress(getResourceText("project.reset-location-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
        
        getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startnumber-1), true);

        for (long id : locationids) {
            CmsLocation l = (CmsLocation)loadElement(id, getUser());
            if (l.isTrash()) {
               l.setAttributeValue("number", "-1"); 
            } else {
                l.createNewNumber();
            }
            l.save();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        
        // recreate search if it existed to show updated names in gui
        app.getFilter().resetSearchResult();
        // The reset search result and the action make the views show the new numbers.
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
        
    }
    
    /**
     * Loads each location as admin and renumbers its observations, reporting progress per
     * location.
     */
    public void updateObservationNumbers(ProgressHandler ph) {
        CmsBasicSearch s = new CmsBasicSearch(this, this.getAdminUser(), CMS_LOCATION);
        List<DataRecord> recs = s.search().getResult();
        ph.switchToDeterminate(recs.size());
        ph.progress(getResourceText("project.reset-observation-numbers.progress", app.getLocale()), 1);
        int progressCounter = 1;
        for (DataRecord rec : recs) {
            CmsLocation loc = (CmsLocation)loadElement(rec.getLong("meta_id"), this.getAdminUser());
            loc.updateObservationNumbers();
            ph.progress(progressCounter++);
        }
        ph.progressDone();
        app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype(CMS_OBSERVATION));
    }
    
    /**
     * Rows holding LINESTRING EMPTY are skipped. Unparsable WKT is logged and skipped, so the list
     * holds only valid geometries with type, id, colour and line width.
     */
    public ArrayList<SimpleGeometry> getDrawings(long idupload) {
        ArrayList<SimpleGeometry> result = new ArrayList<SimpleGeometry>(); 
        List<DataRecord> recs = getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + idupload, true).getResult();
        long lastGeometryId =  0;
        for (DataRecord rec : recs) {
            String wkt = rec.getString("geometry");
            if ("LINESTRING EMPTY".equalsIgnoreCase(wkt)) {
            } else {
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
     * Buildings are locations with the building flag; their titel column replaces the element
     * title and sets the order.
     */
    public ArrayList<CmsElementSummary> getBuildings() {
        CmsElement loc = this.getApplication().getDefaultElement(ThemisProject.CMS_LOCATION);
        CmsBasicSearch s = new CmsBasicSearch(this, this.getUser(), ThemisProject.CMS_LOCATION);
        s.addSelectMeta();
        s.removeSelect("el.title");
        s.addSelect("ele.titel", "meta_title");
        s.addSelectAttribute(loc.getAttribute("building"));
        s.addWhereBoolean("ele.building", true);
        s.setSort("ele.titel");
        return s.search().getResultAsElementSummary();
    }
    
    public ArrayList<CmsBasicElement> getFilters() {
        if (!isOpen()) {
            return new ArrayList<CmsBasicElement>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_FILTER);
        s.addSelectMeta();
        s.setSort("el.title");
        return s.search().getResultAsBasicElements();
    }    
        
    /**
     * Returns the first filter with this name, or null.
     */
    public CmsFilter getFilterByName(String name) {
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_FILTER);
        s.addWhereAttribute(getDefaultElement(ThemisProject.CMS_FILTER).getAttribute("name"), "=", name);
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFilter)(CmsFilter)loadElement(ids.get(0), getUser());
    }
    
    /**
     * Case-insensitive. With Filter and filter (2) used, the result is Filter (3).
     */
    public String getNewFilterName(String name) {
        ArrayList<CmsBasicElement> filters = getFilters();
        ArrayList<String> usedNames = new ArrayList<String>();
        for (CmsBasicElement be : filters) {
            usedNames.add(be.getTitle().toLowerCase());
        }
        int counter = 1;
        String newName = name;
        while (usedNames.contains(newName.toLowerCase())) {
            newName = name + " (" + (++counter) + ")";
        }
        return newName;
    }

    /**
     * Copies the autoexecute flag into a string attribute, true or false.
     */
    public ArrayList<CmsBasicElement> getJobTemplates() {
        ArrayList<CmsBasicElement> result = new ArrayList<>();
        if (!isOpen()) {
            return result;
        }        
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), ThemisProject.CMS_JOBTEMPLATE);
        s.addSelectMeta();
        s.addSelectAllAttributes(ThemisProject.CMS_JOBTEMPLATE);
        s.setSort("el.title");
        for (DataRecord rec : s.search().getResult()) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            ele.setAttribute("autoexecute", rec.getBoolean("jobtemplateautoexecute") ? "true" : "false");
            result.add(ele);
        }
        return result;
    }
    
    /**
     * Matches the uploaded file name and returns the icon title, or null.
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
     * Same match, returning the loaded icon element.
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
     * Matches on the icon title instead of the file name.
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
     * Returns the icons keyed by id, or an empty map when closed. The search runs against the
     * application's current project.
     */
    public Map<Long, CmsIcon> loadIcons() {
    	ThemisProject project = ThemisApplication.getInstance().getProject();
    	Map<Long, CmsIcon> icons = new HashMap<Long, CmsIcon>();
    	if (isOpen()) {
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
            s.setElementtypes(ThemisProject.CMS_ICON);
            s.setSort("el.title");
            s.addSelectMeta();
    	
            List<CmsElementSummary> result = s.search().getResultAsElementSummary();
            for (CmsElementSummary sum : result) {
                icons.put(sum.getId(), (CmsIcon)sum.getElement());
            }
            
        }
        return icons;
    }
    
        
    /**
     * Each entry carries the upload path as its file attribute.
     */
    public ArrayList<CmsBasicElement> getIcons() {
        ArrayList<CmsBasicElement> icons = new ArrayList<CmsBasicElement>();
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes(ThemisProject.CMS_ICON);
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

    @Override
    public String getVersion() {
        return VERSION;
    }
    
    /**
     * For 6.1 and subnumber 2 this gives 6.1.2; an empty subnumber gives just the number.
     */
    public String getVersionNumber() {
        return VERSIONNUMBER + ("".equals(VERSION_SUBNUMBER) ? "" : ".") + VERSION_SUBNUMBER;
    }
    
    @Override
    public CmsApplication getApplication() {
        return this;
    }

    public TemplateManager getTemplateManager() {
        return this.templateManager;
    }
    
    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    public PlanManager getPlanManager() {
        return planManager;
    }
    
    /**
     * Adds the drawing table, keyed by upload and geometry, and the event-element link table,
     * whose rows follow deletes and updates by cascade. Each table is created only if missing.
     */
    @Override
    public void postCreateTables() throws SQLException {
        if (!getDatastorage().hasTable("tdtaDrawing")) {
            String fieldTypeTextarea = getDatastorage().getFieldType(13, 0);
            String fieldTypeInteger = getDatastorage().getFieldType(7, 0);
            getDatastorage().executeUpdate("CREATE TABLE tdtaDrawing "
                    + "(idfileupload BIGINT, "
                    + "idgeometry BIGINT, "
                    + "geometry " + fieldTypeTextarea + ", "
                    + "geometrytype " + fieldTypeInteger + ", "
                    + "color " + fieldTypeInteger + ", "
                    + "linewidth " + fieldTypeInteger + ", "
                    + "PRIMARY KEY (idfileupload,idgeometry)"
                    + ");", true);
        }
        if (!getDatastorage().hasTable("trelEventElement")) {
            getDatastorage().executeUpdate("CREATE TABLE trelEventElement "
                    + "(idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade, "
                    + "idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade, "
                    + "PRIMARY KEY (idevent,idelement)"
                    + ");", true);
        }
    }
    
    /**
     * Runs the INIT update phase of ThemisProjectUpdater.
     */
    protected synchronized void updateApplicationDatabase(ProgressHandler ph, int progressStep) { 
        ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.INIT, ph);
    }

    /**
     * Folders found not to be projects, kept to spare disk checks.
     */
    private static ArrayList<String> notAccessibleFiles = new ArrayList<>();
    public static void clearProjectFolderAnalysis() { notAccessibleFiles.clear(); }
    
    /**
     * Keeps at most 100 entries by dropping the oldest. Returns false so isProjectFolder can
     * return its result directly.
     */
    private static boolean addNotAccessableFile(File f) {
        notAccessibleFiles.add(f.getAbsolutePath());
        if (notAccessibleFiles.size() > 100) {
            notAccessibleFiles.remove(0);
        }
        return false;
    }

    private static boolean removeNotAccessableFile(File f) {
        notAccessibleFiles.remove(f.getAbsolutePath());
        return false;
    }
    
    /**
     * A folder counts as a project only when it is a directory holding statistics.properties.
     * Negative results are kept in notAccessibleFiles, so later calls return false without
     * touching the disk until the entry is removed or clearProjectFolderAnalysis runs.
     */
    public static boolean isProjectFolder(File folder) {
        if (folder == null) {
            return false;
        }
        if (ThemisProject.notAccessibleFiles.contains(folder.getAbsolutePath())) {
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

    /**
     * True when the replacement database file exists in db/.
     */
    public static boolean isProjectFolderAndroidReplacement(File folder) {
        File f_android = new File(folder, "db/" + ThemisProject.PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT);
        return f_android.isFile();
    }
    
    /**
     * Moves the replacement over the regular database file; the result of the rename is ignored.
     */
    public void renameAndroidReplacementFile(File folder) {
        File f = new File(folder, "db/" + ThemisProject.PROJECT_DATABASE_FILE);
        File f_android = new File(folder, "db/" + ThemisProject.PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT);
        f_android.renameTo(f);
    }
    
    /**
     * Counts undeleted observations; 0 when closed.
     */
    public int getObservationCount() {
        if (!isOpen()) 
            return 0;
        DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='" + ThemisProject.CMS_OBSERVATION + "' AND not deleted", true).firstRow();
        if (rec != null) {
            return rec.getInt("count");
        }
        return 0;
    }
    
    /**
     * New means edited up to dt2 but not up to one day before dt1, grouped by type. dt1 is moved
     * back one day in place, so the caller's Date object changes. For a year, dt1 = 1 January and
     * dt2 = 31 December give observations first touched in that year.
     */
    public HashMap<Long, ArrayList<Long>> getNewObservations(Date dt1, Date dt2) {
        dt1.setTime(dt1.getTime() - 86400*1000l);
        HashMap<Long, ArrayList<Long>> map1 = getEditedObservations(null, dt1);
        HashMap<Long, ArrayList<Long>> map2 = getEditedObservations(null, dt2);
        for (long idtype : map2.keySet()) {
            ArrayList<Long> newIds = new ArrayList<Long>();
            for (long idelement : MapCompat.getOrDefault(map2, idtype, new ArrayList<Long>())) {
                if (!MapCompat.getOrDefault(map1, idtype, new ArrayList<Long>()).contains(idelement)) {
                    newIds.add(idelement);
                }
            }
            map2.put(idtype, newIds);
        }
        return map2;
    }
    
    /**
     * Groups distinct observation ids by type, taken from undeleted observations with histories in
     * the optional inclusive date range.
     */
    public HashMap<Long, ArrayList<Long>> getEditedObservations(Date dt0, Date dt1) {
        HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
        String sql = "SELECT distinct r.elementto as idelement, o.idtype as idtype "
            + "FROM tdtaelehistory as h "
            + "INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') "
            + "INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) "
            + "INNER JOIN tdtaelement as e on (e.idelement=o.idelement) "
            + "WHERE NOT e.deleted ";
        if (dt0 != null) {
            sql += "AND eventdate >= " + Util.toSqlString(dt0, app.getTimeZone());
        }
        if (dt1 != null) {
            sql += "AND eventdate <= " + Util.toSqlString(dt1, app.getTimeZone());
        }
        List<DataRecord> recs = getDatastorage().executeQuery(sql, true).getResult();
        for (DataRecord rec : recs) {
            long idtype = rec.getLong("idtype");
            long idelement = rec.getLong("idelement");
            ArrayList<Long> lst = MapCompat.getOrDefault(map, idtype, new ArrayList<Long>());
            if (!lst.contains(idelement)) {
                lst.add(idelement);
            }
            map.put(idtype, lst);
        }
        return map;
    }
    
    /**
     * Counts undeleted locations; 0 when closed.
     */
    public int getLocationCount() {
        if (!isOpen()) 
            return 0;
        DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='" + ThemisProject.CMS_LOCATION + "' AND not deleted", true).firstRow();
        if (rec != null) {
            return rec.getInt("count");
        }
        return 0;
    }
        
    /**
     * Counts undeleted histories; 0 when closed.
     */
    public int getHistoryCount() {
        if (!isOpen()) 
            return 0;
        DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='" + ThemisProject.CMS_HISTORY + "' AND not deleted", true).firstRow();
        if (rec != null) {
            return rec.getInt("count");
        }
        return 0;
    }
    
    /**
     * Needs an open project, because it reads the project element, the folder and the access
     * dates.
     */
    @Override
    public String toString() {
        CmsProject p = getProjectElement();
        StringBuffer sb = new StringBuffer();
        sb.append(getResourceText("ThemisProject.project2.text", app.getLocale())).append(p.getTitle());
        sb.append(getResourceText("ThemisProject.directory.text", app.getLocale())).append(getProjectFolder().getAbsolutePath());
        sb.append(getResourceText("ThemisProject.lastEntry.text", app.getLocale())).append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
        LinkedHashMap<String, String> projectInfo = getProjectInfo();
        for (String k : projectInfo.keySet()) {
            sb.append("\n  ").append(k).append(": ").append(projectInfo.get(k));
        }
        return sb.toString();
    }

    public String getResourceText(String code) {
        return getResourceText(code, app.getLocale());
    }

    /**
     * Formats the text with MessageFormat, so {0} and later placeholders take the params.
     */
    public String getResourceText(String code, String... params) {
        String s = getResourceText(code, app.getLocale());
        return MessageFormat.format(s, params);
    }

    /**
     * Empty when closed. Otherwise it holds count<type> per element type, countdeleted, the access
     * dates, the highest ids, the project UUID and the build number.
     */
    public LinkedHashMap<String, String> getProjectInfo() {
        LRULinkedHashMap map = new LRULinkedHashMap();
        if (isOpen()) {
            List<DataRecord> recs = getDatastorage().executeQuery("SELECT e.elementtype AS elementtype, count(e.idelement) AS count FROM tdtaElement AS e WHERE NOT e.deleted GROUP BY e.elementtype ORDER BY e.elementtype ", true).getResult();
            for (DataRecord rec : recs) {
               map.put("count" + rec.getString("elementtype"), rec.getString("count")); 
            }
            DataRecord rec = getDatastorage().executeQuery("SELECT count(idelement) AS count FROM tdtaElement WHERE deleted", true).firstRow();
            map.put("countdeleted", rec.getString("count"));
            map.put("datefirstaccess", Util.formatDate(getFirstAccessDate(), Util.DATETIME_READ, getTimeZone()));
            map.put("datelastaccess", Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
            map.put("maxidelement", Long.toString(getLastElementId()));
            map.put("maxidupload", Long.toString(getLastUploadId()));
            map.put("projectuuid", getProjectElement().getUUID().toString());
            map.put("themisbuild", Integer.toString(ThemisProject.BUILD_NUMBER));
        }
        return map;
    }
    
    public boolean isSpecialApp() {
        return getLicenseLevel() == 5;
    }
    
    /**
     * A missing level is stored and returned as 10, and a negative one returns 0. A non-numeric
     * value throws NumberFormatException.
     */
    public int getLicenseLevel() {
        String l = getProjectProperty(CONF_LICENSE, null);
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
    
    void setLicenseLevel(int licenseLevel) {
        setProjectProperty(CONF_LICENSE, Integer.toString(licenseLevel));
    }
    
    public boolean isEditFutureData() {
        return false;
    }
    
    /**
     * Its presence is what isProjectFolder checks for.
     */
    public File getProjectStaticsFile() {
        return new File(getProjectFolder(), "statistics.properties");
    }
    
    public Properties getProjectStatistics() {
        return getProjectStatistics(false, false);
    }
    
    /**
     * Returns null when closed. Loads the existing file, overwrites the general keys, adds
     * per-year keys for either the whole event date range or yearsForStatistics, and with dosave
     * replaces the file and hides it.
     */
    public Properties getProjectStatistics(boolean forceAllYears, boolean dosave) {    
        if (!isOpen()) {
            return null;
        }
        getLogger().info("updating project statistics");
        Properties stats = new Properties();
        File propsfile = getProjectStaticsFile();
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
        stats.setProperty("version", STATISTICS_VERSION);
        stats.setProperty("projectversion", Integer.toString(getDatastorage().getDatabaseApplicationVersion(getProjectCode() + "db")));
        stats.setProperty("count.plans", Integer.toString(getDatastorage().getElementtypeCount(ThemisProject.CMS_PLAN)));
        stats.setProperty("count.buildings", Integer.toString(getDatastorage().getElementtypeCount(ThemisProject.CMS_LOCATION, "tdtaelelocation", "building")));
        stats.setProperty("count.locations", Integer.toString(getDatastorage().getElementtypeCount(ThemisProject.CMS_LOCATION)));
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
        int count = 0;
        HashMap<Long, ArrayList<Long>> observations = getEditedObservations(null, null);
        // Only types 1 and 2 are summed into count.observations.
        for (int idtype : new int[] {1, 2}) {
            int typecount = 0;
            // the map is keyed by Long
            if (observations.containsKey((long) idtype)) {
                typecount = observations.get((long) idtype).size();
            }
            count += typecount;
            stats.setProperty("count.observations.type" + idtype, Integer.toString(typecount));
        }
        stats.setProperty("count.observations", Integer.toString(count));
        stats.setProperty("count.events", Integer.toString(getDatastorage().getElementtypeCount(ThemisProject.CMS_EVENT)));
        ThemisFilter f = new ThemisFilter(app, false);
        f.setMangelFilter();
        stats.setProperty("count.opentasks", Integer.toString(f.getFilteredObservationIds().size()));
        String sqlDueDate = "SELECT min(duedate) AS nextduedate FROM tdtaeleobservation WHERE duedate IS NOT null AND (NOT done OR done IS NULL) AND NOT idelement IN (select idelement from tdtaelement where deleted) ";
        rec = getDatastorage().executeQuery(sqlDueDate, true).firstRow();
        String dt = rec != null ? Util.formatDate(rec.getDate("nextduedate", getTimeZone()), Util.DATE_READ, getTimeZone()) : "-";
        stats.setProperty("next.duedate", dt);

        ArrayList<Integer> yearsToProcess = new ArrayList<Integer>();
        // With forceAllYears, every year from the first to the last event is processed; without
        // events no year is processed.
        if (forceAllYears) {
            Pair<Date, Date> eventDateRange = getEventDateRange();
            Calendar cal = new GregorianCalendar();
            if (eventDateRange.value1 == null || eventDateRange.value2 == null) {
            } else {
                cal.setTime(eventDateRange.value1);
                int year1 = cal.get(Calendar.YEAR);
                cal.setTime(eventDateRange.value2);
                int year2 = cal.get(Calendar.YEAR);
                for (int yy=year1; yy<=year2;yy++) {
                    yearsToProcess.add(yy);
                }
            }
        } else {
            yearsToProcess.addAll(yearsForStatistics);
        }

        // For each year: events by date, checks by history date, edited observations up to 31
        // December, and new observations of that year, all split by type.
        for (int year : yearsToProcess) {
            stats.setProperty("count.events."+year, Integer.toString(getDatastorage().getElementtypeCount(ThemisProject.CMS_EVENT, getDefaultElement(ThemisProject.CMS_EVENT).getTablename(), "date >= '" + year + "-01-01' AND date <= '" + year + "-12-31'")));
            stats.setProperty("count.checks."+year, Integer.toString(getDatastorage().getElementtypeCount(ThemisProject.CMS_HISTORY, getDefaultElement(ThemisProject.CMS_HISTORY).getTablename(), "eventdate >= '" + year + "-01-01' AND eventdate <= '" + year + "-12-31'")));

            Date dt1 = new GregorianCalendar(year, 0, 1).getTime();
            Date dt2 = new GregorianCalendar(year, 11, 31).getTime();

            observations = getEditedObservations(null, dt2);
            count = 0;
            for (long idtype : observations.keySet()) {
                count += observations.get(idtype).size();
                stats.setProperty("count.observations.type" + idtype + "." + year, Integer.toString(observations.get(idtype).size()));
            }
            stats.setProperty("count.observations."+year, Integer.toString(count));

            observations = getNewObservations(dt1, dt2);
            count = 0;
            for (long idtype : observations.keySet()) {
                count += observations.get(idtype).size();
                stats.setProperty("count.newobservations.type" + idtype + "." + year, Integer.toString(observations.get(idtype).size()));
            }
            stats.setProperty("count.newobservations."+year, Integer.toString(count));
        }
        // The old file is deleted first, so the output stream writes a fresh file.
        if (dosave) {
            getFileAccess().delete(propsfile);
            try (OutputStream os = getFileAccess().outputStream(propsfile)) {
                stats.store(os, "");
            } catch (IOException e) {
                getLogger().severe("Cannot write statistics to project folder");
            }
            getFileAccess().setHidden(propsfile, true);
        }
        return stats;
    }
    
    /**
     * External entities are disabled, and any resolver call gets an empty input. The stream is
     * closed only after a successful parse.
     */
    public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
        InputStream inputStream = zip.getInputStream(entry);
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = builder.build(inputStream);
        Util.closeStream(inputStream);
        return doc;
    }
        
    /**
     * For 6.1.2-2146 the part 6.1.2 gives 6*100+1 = 601. Parts after the second are ignored.
     */
    public static int getSoftwareVersion() {
        String[] v1 = VERSION.split("-");
        String[] v2 = v1[0].split("\\.");
        int v = Integer.parseInt(v2[0]) * 100;
        if (v2.length > 1) {
            v += Integer.parseInt(v2[1]);
        }    
        return v;
    }
    
    /**
     * Returns 403 when unset. Values above 9999 are divided by 100, so 60102 becomes 601.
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
    
    public String getProjectError() {
      return projectError;
    }
            
    @Deprecated
    public boolean showAttribute(String col) {
        // These columns default to hidden; all others default to shown.
        String[] defaultFalse = {"title", " control", "measure", "quantity", "locDimension", "freetext1", "freetext2", "freetext3", "risk"};
        for (String c : defaultFalse) {
            if (c.equals(col))      
                return "show".equals(getProjectProperty("observationtable.column." + col, "hide"));
        }
        return "show".equals(getProjectProperty("observationtable.column." + col, "show"));
    }
    
    public void setAttributeVisibility(String col, boolean v) {
        setProjectProperty("observationtable.column." + col, v ? "show" : "hide", true);
    }
    
    public ArrayList<String> getObservationListAttributes() {
        // Default column order used when the project has none; an empty setting gives an empty
        // list.
        String atts = getProjectProperty("observationtable.display", "fullnumber,location,observationtitle,plan,duedate,done,control");
        if (atts == null || "".equals(atts)) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(atts.split(",")));
    }
    
    public void setObservationListAttributes(List<String> atts) {
        setProjectProperty("observationtable.display", String.join(",", atts), true);
    }
    
    /**
     * Indices are 1-based. Moving from 1 to 3 in [a,b,c] gives [b,c,a]; out-of-range indices do
     * nothing.
     */
    public void moveObservationListAttribute(int fromIndex, int toIndex) {
        List<String> atts = getObservationListAttributes();
        if (fromIndex < 1 || fromIndex > atts.size() || toIndex < 1 || toIndex > atts.size())
            return;
        
        String item = atts.get(fromIndex - 1);
        atts.remove(fromIndex - 1);
        atts.add(toIndex - 1, item);
        this.setObservationListAttributes(atts);
    }

    public String getTableAttribute(String col) {
        // The default is the text null, not a null reference.
        return getProjectProperty("observationtable.attribute." + col, "null");
    }
    
    public void setTableAttribute(String tableColumn, String v) {
        setProjectProperty("observationtable.attribute." + tableColumn, v, true);
    }
    
    /**
     * Entries have the form code:...:..., for example locnumber:30:integer.
     */
    public ArrayList<String> getLocationTableColumns() {
        String attstr = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
        return new ArrayList<String>(Arrays.asList(attstr.split(",")));
    }

    /**
     * Keeps only the part before the first colon, so locnumber:30:integer gives locnumber.
     */
    public ArrayList<String> getLocationTableColumnCodes() {
        String attstr = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
        ArrayList<String> codes = new ArrayList<String>();
        for (String c : Arrays.asList(attstr.split(","))) {
            codes.add(c.split(":")[0]);
        }
        return codes;
    }
        
    public void setLocationTableColumnCodes(ArrayList<String> cols) {
        this.getLocationTableColumns();
        String atts = String.join(",", cols);
        setProjectProperty("table.location.columns", atts);
    }

    /**
     * Stores the entries joined by commas in the same format that getLocationTableColumns reads.
     */
    public void setLocationTableColumns(ArrayList<String> cols) {
        String atts = String.join(",", cols);
        setProjectProperty("table.location.columns", atts);
    }

    @Deprecated
    public ArrayList<String> getObservationTableColumns() {
        String attstr = getProjectProperty("table.observation.columns", "");
        return new ArrayList<String>(Arrays.asList(attstr.split(",")));
    }
    
    /**
     * Static image caches keyed by file name, cleared by reset().
     */
    public static HashMap<String, Image> icons = new HashMap<String, Image>();
    private static HashMap<String, BufferedImage> icons35px = new HashMap<String, BufferedImage>();
    
    /**
     * Returns the cached image if present, otherwise reads the project's icon upload. Errors are
     * printed and give null.
     */
    public static Image getIconImage(String fn) {
        Image img = icons.get(fn);
        if (img == null) {
            try {
                File iconFile = ThemisApplication.getInstance().getProject().getUploadFile(CMS_ICON, fn);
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
    
    /**
     * Falls back to a classpath resource of the same name, scales the image to 35x35 and caches
     * it.
     */
    public static BufferedImage getIconImage35px(String fn) {
        BufferedImage img = icons35px.get(fn);
        if (img == null) {
            try {
                File iconFile = ThemisApplication.getInstance().getProject().getUploadFile(CMS_ICON, fn);
                if (iconFile != null && iconFile.exists() && iconFile.isFile()) {
                    img = ImageHelper.loadImage(iconFile);
                } else {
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
        return getProjects(folder, includeSub, 0, (new Date().getTime()));
    }
    
    /**
     * Collects project folders, recursing into other directories when includeSub is set, to at
     * most five levels below the start.
     */
    public ArrayList<File> getProjects(File folder, boolean includeSub, int level, long millis) {
        ArrayList<File> projects = new ArrayList<File>();
        if (level > 5) {
            return projects;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return projects;
        }
        for (File f : files) {
            if (ThemisProject.isProjectFolder(f)) {
                projects.add(f);
            } else if (f.isDirectory() && includeSub) {
               projects.addAll(getProjects(f, includeSub, level+1, millis)); 
            }
        }
        return projects;
    }
    
    /**
     * Null without an item or a current event. Items of unsaved observations (negative id) are
     * editable; others are editable unless their history's event is signed.
     */
    public boolean isUploadImageEditable(UploadItem item) {
        if (item == null) return false;
        CmsEvent ev = getSelectionManager().getCurrentEvent();
        if (ev == null) return false; // no current event
        long idHistory = item.getIdelement();
        if (idHistory < 0) return true; // new image in unsaved observation
        ArrayList<Long> eventIds = getDatastorage().getRelationIds(idHistory, "historyevent", true);
        return eventIds.isEmpty() || !isEventSigned(eventIds.get(0).longValue());
    }
    
    /**
     * Created with this instance and returned by getCache().
     */
    ThemisElementCache themiscache = new ThemisElementCache(this);
    public ElementCache getCache() {
      return themiscache;
    }
    
    /**
     * Copies a network project into the local working folder without opening it. Returns an error
     * resource key, or null on success or when the user cancels or keeps an existing local copy.
     */
    public String checkoutProject(ThemisFolder themisFile, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ph.switchToDeterminate(6);

        if (!themisFile.isProject()) return "error.checkoutproject.not-a-project";
        if (themisFile.isLocal()) return "error.checkoutproject.already-checkedout";
        if (themisFile.getProjectLock().isLocked()) return "error.checkoutproject.project-in-use";
        if (themisFile.isServerAccess()) return "error.checkoutproject.server-project-no-checkout";

        if (isOpen()) return "error.checkoutproject.a-project-is-open";
            
        File dbfile_project = themisFile.getDatabaseFile();
        File dbfile_renamed = new File(dbfile_project.getAbsolutePath() + "_orig");
        
        ThemisProjectProperties props = new ThemisProjectProperties(themisFile);

        // projects of older builds without history data folder are opened and closed once before checkout
        if (props.getThemisBuildNr() < 1905) {
           // getThemisBuildNr gives the build that last wrote the project.
           File history = new File(props.getProjectFolder(), "data/" + CMS_HISTORY);
           if (!history.isDirectory()) {
               open(themisFile, null, null, false, false, false, false, false, null);
               close(new Closing().withoutTrigger().withoutExport().withoutAsking(), null);
           }
        }
        
        ph.increaseProgress(1);
        
        // The same four-way choice as in open(): cancel, keep the local copy, discard it, or
        // rename it to _copy.
        ThemisLock themisLocalLock = themisFile.getLocalLock();
        ThemisLock themisRemoteLock = themisFile.getProjectLock();
        if (themisLocalLock.isLocked()) {
            themisLocalLock.toString();
            int result = app.getDialog().showInfoOptionDialog("dialog.network.use-local-copy-ask", "dialog.network.title",
                new Object[]{
                    getResourceText("text.cancel"),
                    getResourceText("dialog.network.use-local-copy"),
                    getResourceText("dialog.network.delete-local-copy"),
                    getResourceText("dialog.network.use-remote")
                }
            );
            switch (result) {
                case 0:
                    reset();
                    return null;
                case 1:
                    themisFile.deleteLocalLock(); // use local copy
                    return null;
                case 2: 
                    themisFile.deleteLocal(); // delete local and use remote database
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                    break;
                case 3: // keep remote locked project for later use, copy to separate local project and create, use remote database
                    getFileAccess().rename(themisFile.getLocalProjectFolder(), new File(themisFile.getLocalProjectFolder().getParentFile(), themisFile.getLocalProjectFolder().getName() + "_copy")); 
                    localProjectCopyRenamed = true;
                    getFileAccess().rename(dbfile_renamed, dbfile_project);
                    break;
            }
        } else {
           getFileAccess().rename(dbfile_renamed, dbfile_project); 
        }
           
        // create local project folder
        File localProjectFolder = themisFile.getLocalProjectFolder();
        // Creates the local working folder before the database is copied into it.
        localProjectFolder.mkdirs();
                
        // save network database to dbbackup
        if (dbfile_renamed.isFile()) {
            // An existing _orig file is moved to the first free name from _orig1 to _orig10, or to
            // _orig0 when all are taken.
            int renamecounter = 1;
            String renamebase = dbfile_renamed.getName();
            File dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
            while (dbfile_renamed_bak.isFile()  && renamecounter < 10) {
               renamecounter++;
               dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + renamecounter);
            }
            if (dbfile_renamed_bak.isFile()) {
                dbfile_renamed_bak = new File(dbfile_renamed.getParentFile(), renamebase + "0");
                dbfile_renamed_bak.delete();
            }
            getFileAccess().rename(dbfile_renamed, dbfile_renamed_bak);
        }

        // rename project database so that it does not get accidentially used
        boolean renameSuccess = getFileAccess().rename(dbfile_project, dbfile_renamed);
        // The project database is parked as _orig; failing that aborts the checkout.
        if (!renameSuccess) {
           reset();
           return "error.network.cannot-rename-db-orig";
        }

        ph.increaseProgress(1);
        
        getLogger().fine("Copying database to a local folder: '" + localProjectFolder.getAbsolutePath() + "'");
        // If the copy fails, the parked file is renamed back so the project stays usable.
        boolean copyOk = getFileAccess().copy(dbfile_renamed, themisFile.getLocalDatabaseFile());  // add full copy of database as working database
        if (!copyOk) {
            getFileAccess().rename(dbfile_renamed, dbfile_project);   // if database copy failed, rename back
            return "error.checkoutproject.cannot-copy-database";
        }
        
        // Both locks mark the checkout: the local lock for the working copy and the remote lock
        // for other users.
        themisLocalLock.create();
        themisRemoteLock.create();

        // With no project open, each data folder is copied as a whole.
        if (isOpen()) {
           for (CmsElementSummary plan : getPlans()) {
                CmsPlan plan1 = (CmsPlan)loadElement(plan.getId(), getUser());
            } 
        } else {
           File targetFolder = new File(themisFile.getLocalDataFolder(), Elementtype.CMS_PLANFILE.getCode());
           getFileAccess().copy(new File(themisFile.getProjectDataFolder(), Elementtype.CMS_PLANFILE.getCode()), targetFolder);
        }
        ph.increaseProgress(1);
            
        if (isOpen()) {
            for (CmsBasicElement icon : getIcons()) {
                CmsIcon icon1 = (CmsIcon)loadElement(icon.getId(), getUser());
            }    
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), Elementtype.CMS_ICON.getCode());
            getFileAccess().copy(new File(themisFile.getProjectDataFolder(), Elementtype.CMS_ICON.getCode()), targetFolder);
        }    
        ph.increaseProgress(1);
 
        if (isOpen()) {
            for (CmsElementSummary doc : getDocuments()) {
                CmsInfo info = (CmsInfo)loadElement(doc.getId(), getUser());
            }    
        } else {
            File targetFolder = new File(themisFile.getLocalDataFolder(), CMS_INFO);
            getFileAccess().copy(new File(themisFile.getProjectDataFolder(), CMS_INFO), targetFolder);
        }    
        ph.increaseProgress(1);
    
        // Same photo selection as in open(): only files of each observation's latest history when
        // a project is open, otherwise the whole folder.
        File targetFolder = new File(themisFile.getLocalDataFolder(), CMS_HISTORY);
        if (isOpen()) {
            String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n" +
                         "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n" +
                         "order by idobservation,eventdate desc, timehours desc";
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
                } else {
                    if (idhist == prevHist) {
                       filenames.add(filename);
                    }
                }
            }
            for (String fn : filenames) {
                getFileAccess().copy(new File(themisFile.getProjectDataFolder(), CMS_HISTORY + "/" + fn), new File(targetFolder, fn));
            }
        } else {
            getFileAccess().copy(new File(themisFile.getProjectDataFolder(), CMS_HISTORY), targetFolder);
        }        
        ph.increaseProgress(1);

        return null;
    }
    
    /**
     * Set while the project was opened from a .themis file; close() writes back to it and deletes
     * the temporary folder.
     */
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
     * Creates the hidden subfolders and a new database, writes statistics.properties so
     * isProjectFolder accepts the folder, closes the connection, then opens the project with
     * triggers. Returns an error key when the folder cannot be created.
     */
    public String createProject(ThemisFolder themisFile, ProgressHandler ph) {
        this.projectFolder = themisFile.getProjectFolder();
        boolean projectfolderAvailable = getFileAccess().mkdirs(projectFolder);
        if (projectfolderAvailable) {    
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_DB));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_DB), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_DB_BACKUP));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_DB_BACKUP), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_DATA));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_DATA), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_TEMP));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_TEMP), true);
            getFileAccess().mkdirs(new File(projectFolder, FOLDER_PLANSNIPPET));
            getFileAccess().setHidden(new File(projectFolder, FOLDER_PLANSNIPPET), true);
            getLogger().info("creating system properties ...");
            themisProperties = createProperties();
            File traceFile = null;
            File dbFile = getDatabaseFile();
            boolean dbOk = initialiseProjectDatabase(dbFile, traceFile, ph, 0);
            if (dbOk) {
                getProjectStatistics(false, true); 
                try {
                    getDatastorage().close();
                } catch (Exception ex) {
                    ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + ex.getLocalizedMessage(), ex);
                }
                getDatastorage().closeTraceFile();
            }
            themisFile.isProject();
            return openProject(themisFile, false, ph);
        }        
        return "error.createproject.cannot-create-folder";
    }
    
    /**
     * Detects a network drive from the folder, opens with triggers and always returns null.
     */
    public String openProject(ThemisFolder themisFile, boolean openLocal, ProgressHandler ph) {
        this.open(themisFile, null, null, true, ThemisUtil.isOnNetworkDrive(themisFile.getProjectFolder()), false, openLocal, false, ph);
        return null;
    }
    
    /**
     * Same as openProject, but no actions fire.
     */
    public String openProjectQuietly(ThemisFolder themisFile, boolean openLocal, ProgressHandler ph) {
        this.open(themisFile, null, null, false, ThemisUtil.isOnNetworkDrive(themisFile.getProjectFolder()), false, openLocal, false, ph);
        return null;
    }    

    /**
     * Built lazily from the settings code by getThemisServer.
     */
    ThemisCloudServer server = null;
    /**
     * Also clears the stored server code.
     */
    public void removeThemisServer() {
        this.server = null;
        app.getSettings().setThemisServerCode(null);
    }

    /**
     * Exceptions while building from the code are swallowed, so the result stays null.
     */
    public ThemisCloudServer getThemisServer() throws IllegalArgumentException {
        if (server == null && app.getSettings().hasThemisServerCode()) {
            String servercode = app.getSettings().getThemisServerCode();
            try {
                server = ThemisCloudServer.fromCode(servercode);
            } catch (Exception ex) { 
            }
        }
        return server;
    }
    
    /**
     * Setting null also clears the stored server code.
     */
    public void setThemisServer(ThemisCloudServer s) {
        this.server = s;
        if (server == null) {
            app.getSettings().setThemisServerCode(null);
        }
    }
    
    public boolean hasThemisServer() {
        return this.getThemisServer() != null;
    }
    
    /**
     * For each job: download and import it, collect its event id once, move it to imported and
     * delete its data on the server. Failures are collected per job and shown together, so one bad
     * job does not stop the others.
     */
    public ArrayList<Long> importDoneJobs(ThemisCloudServer server, List<ThemisJob> jobs, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        
        ArrayList<Long> eventIds = new ArrayList<Long>();
        ArrayList<String> errors = new ArrayList<>();
        int counter = 0;
        int jobcount = 0;
        ph.switchToDeterminate(jobs.size() * 3);
        if (jobs.isEmpty()) 
            return eventIds;
        getLogger().info("importing " + jobs.size() + " jobs ...");
        for (ThemisJob job : jobs) {
            jobcount++;
            ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden importiert", counter++);
            getLogger().info("job '" + jobs.toString() + "' [" + job.getUuid() + "]: Downloading ...");
            try {
                ThemisFile tf = server.importJob(this, job);
                getLogger().info("job '" + jobs.toString() + "' [" + job.getUuid() + "]: Importing into project ...");
                CmsEvent ev = tf.getEvent();
                if (ev != null && !eventIds.contains(ev.getId())) {
                    eventIds.add(ev.getId());
                }
                // move to archive and delete on server
                getLogger().info("job '" + jobs.toString() + "' [" + job.getUuid() + "]: Moving to archive on server ...");
                ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden vom Server gelöscht", counter++);
                server.moveJobFromDoneToImported(this, job);
                server.deleteJobData(this, job);
            } catch (Exception ex) {
                errors.add(job.toString() + ": " + ex.getLocalizedMessage());
            }
        }
        if (!errors.isEmpty()) {
            app.getDialog().showErrorDialog("Fehler beim Lesen der Aufträge:\n- " + String.join("\n- ", errors));
        }
        return eventIds;
    }
    
}
