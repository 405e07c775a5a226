/*
 * Holds the single process-wide application object: it creates one project, filter, settings and
 * action provider and ties them together, and keeps application-level configuration in a
 * properties file under the application data folder. Configuration lookups check the open
 * project's properties first and then the settings object; saving writes the properties file and
 * copies every entry into the settings. Project creation and loading reuse the same project
 * object: they close it, reopen it on the chosen folder and keep a most-recent-first list of up to
 * five project folders in the configuration. It also provides data folder paths, date-period
 * arithmetic, the administrator check, a debug switch with SQL tracing, and an H2 database repair
 * that can roll back.
 */
package at.grid.themis.ontology;

import at.grid.cms.OntologyFileAccess;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.api.ColorManager;
import at.grid.themis.ontology.api.OntologyGUImanager;
import at.grid.themis.ontology.api.OntologyImageHandler;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.interfaces.AwtColorManager;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.LoggerProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.tools.Recover;
import org.h2.tools.RunScript;
import org.jdom.JDOMException;
import org.openide.util.Exceptions;

/**
 * Central Application Class
 */
public class ThemisApplication {

    /**
     * Keys for getConfiguration and setConfiguration; a key is looked up first in the open
     * project's properties and then in the settings.
     */
    public static final String CONF_LANGUAGE = "system.language";
    public static final String CONF_CURRENTFOLDER = "file.currentfolder";
    public static final String CONF_LASTPROJECT = "file.lastproject";
    public static final String CONF_FILEFOLDER = "file.filefolder";
    public static final String CONF_LAST_SYSTEM_START = "file.systemid";
    public static final String CONF_TEMPLATE_PROTOCOL = "file.templateprotocol";
    public static final String CONF_TEMPLATE_LOCATION_OBSERVATION = "file.templatelocationobservation";
    public static final String CONF_TEMPLATE_CHK_BOX = "file.templatechkbox";
    public static final String CONF_UNPACK_FOLDER = "file.unpackfolder";
    public static final String CONF_EXPORT_FOLDER = "file.exportfolder";
    public static final String CONF_EXPORT_FOLDER_KUBUS360 = "file.exportfolderkubus360";
    public static final String CONF_EMAIL_FOLDER_THYSSEN = "file.emailfolderthyssen";
    public static final String CONF_DOCUMENT_IMPORT_FOLDER = "file.documentimportfolder";
    public static final String CONF_PICTURE_IMPORT_FOLDER = "file.pictureimportfolder";
    public static final String CONF_ICON_IMPORT_FOLDER = "file.pictureimportfolder";
    public static final String CONF_PLAN_LONGSIDE = "file.planlongside";
    public static final String CONF_LOGOFILE = "company.logo";
    public static final String CONF_COMPANYNAME = "company.name";
    public static final String CONF_IMAGE_SYNC_DELTA = "image.sync.delta";
    public static final String CONF_ICON_POINT = "display.icon.point";
    public static final String CONF_ICON_POINTSEL = "display.icon.pointsel";
    public static final String CONF_ICON_POINTINACTIVE = "display.icon.pointinactive";
    public static final String CONF_ATTRIBUTE_VISIBILITY = "observationtable.column";
    public static final String CONF_CHECKLIST_ATTRIBUTES = "checklist.display";
    public static final String CONF_OBSERVATIONLIST_ATTRIBUTES = "observationtable.display";
    public static final String CONF_ATTRIBUTE_TABLE = "observationtable.attribute";
    public static final String CONF_DIALOG_SIZE = "dialog.#.size";
    public static final String CONF_DIALOG_LOCATION = "dialog.#.location";
    public static final String CONF_DISPLAY_LABEL = "display.label";
    public static final String CONF_DISPLAY_HIDEDONE = "display.hidedone";
    public static final String CONF_DISPLAY_TRANSPARENCY = "display.transparency";
    public static final String CONF_TIME_ZONE = "system.timezone";
    /**
     * Used as a prefix: the recent project folders are stored under this key plus ".0" up to ".4",
     * in list order.
     */
    public static final String CONF_RECENTPROJECT = "system.lastproject";

    public static final String CONF_FILE_SINGLECLICK = "file.singlecklick";
    public static final String CONF_SHOW_NOTIFICATION = "display.notification";
    public static final String CONF_SHOW_NOTIFICATION_EVENT = "display.notification.event";
    public static final String CONF_SHOW_NOTIFICATION_APPOINTMENT = "display.notification.appointment";
    public static final String CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT = "display.notification.count";
    public static final String CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT = "display.notification.repeat";
    public static final String CONF_LOC_TEMPLATE_ID = "loc.last.used.locationtemplate";
    public static final String CONF_EMAIL_SYNC_ENABLED = "system.email.sync.enabled";

    public static final String CONF_NOTIFICATION_DUEDATE = "duedate";
    public static final String CONF_NOTIFICATION_NOEVENT = "noevent";
    public static final String CONF_NOTIFICATION_NOSTARTSCREEN = "dontshowstartscreen";

    public static final String SHOW_LOC_QUANTITY = "locQuantity";
    public static final String SHOW_LOC_LIST1 = "locList1";
    public static final String SHOW_LOC_LIST2 = "locList2";
    public static final String SHOW_LOC_CODE1 = "locCode1";
    public static final String SHOW_LOC_CODE2 = "locCode2";
    public static final String SHOW_LOC_DOCUMENT = "locDocument";
    public static final String SHOW_LOC_ICON = "locIcon";
    public static final String SHOW_LOC_GROUP = "locGroup";
    public static final String SHOW_LOC_DIMENSION = "locDimension";
    public static final String SHOW_LOC_PREFIXSUFFIX = "locPrefixSuffix";
    public static final String SHOW_LOC_BARCODE = "locBarcode";

    public static final String SHOW_OBS_EDITOR = "editor";
    public static final String SHOW_OBS_REFERENCEDATE = "referencedate";
    public static final String SHOW_OBS_DUEDATE = "duedate";

    public static final String SHOW_OBS_STATUS = "done";
    public static final String SHOW_OBS_CONTACT = "contactname";
    public static final String SHOW_OBS_PRIORITY = "priority";
    public static final String SHOW_OBS_TOPIC = "topic";
    public static final String SHOW_OBS_OBSERVATIONTYPE = "observationtype";
    public static final String SHOW_OBS_CODE1 = "obsCode1";
    public static final String SHOW_OBS_FREETEXT1 = "freetext1";
    public static final String SHOW_OBS_FREETEXT2 = "freetext2";
    public static final String SHOW_OBS_FREETEXT3 = "freetext3";
    public static final String SHOW_OBS_LANGTEXT1 = "langtext1";
    public static final String SHOW_OBS_LANGTEXT2 = "langtext2";
    public static final String SHOW_OBS_QUANTITY = "quantity";
    public static final String SHOW_OBS_MEASURE = "measure";
    public static final String SHOW_OBS_DOCUMENT = "document";
    public static final String SHOW_OBS_RISK = "risk";

    public static final String VIEW_TREE_EXPLORER = "system.tree.explorer";
    public static final String VIEW_TREE_MAP = "system.tree.plan";
    public static final String VIEW_TREE_TEMPLATES = "system.tree.template";
    public static final String CONF_UPDATE_LASTCHECK = "system.update.lastcheck";
    public static final String CONF_UPDATE_SOURCE = "system.update.source";
    public static final String CONF_UPDATE_SOURCE_SELECTION = "system.update.source.selection";

    public static final String CONF_EMAIL_SMTP = "system.email.smtp";
    public static final String CONF_EMAIL_FROM = "system.email.from";
    public static final String CONF_EMAIL_PORT = "system.email.port";
    public static final String CONF_EMAIL_ENCRYPT = "system.email.encrypt";
    public static final String CONF_EMAIL_IMAP = "system.email.imap";
    public static final String CONF_EMAIL_IMAP_PORT = "system.email.imap.port";
    public static final String CONF_EMAIL_IMAP_ENCRYPT = "system.email.imap.encrypt";

    public static final String CONF_SYSTEM_RAM = "system.system.ram";
    public static final String CONF_SYSTEM_USE_INTEGRATED_JAVA = "system.system.useInegratedJava";

    public static final String CONF_PROJECT_LOGO = "system.project.logo";

    public static final String CONF_LAST_USED_CAMERA = "system.camera.lastused";

    public static final String CONF_OEHMKE_EXPORT_EDITOR = "oehmke.export.editor";
    public static final String CONF_OEHMKE_EXPORT_FILENAME = "oehmke.export.filename";
    public static final String CONF_OEHMKE_EXPORT_FOLDER = "oehmke.export.folder";
    public static final String CONF_OEHMKE_EXPORT_NR = "oehmke.export.nr";
    public static final String CONF_OEHMKE_EXPORT_OUTPUT = "oehmke.export.output";
    public static final String CONF_OEHMKE_EXPORT_TEMPLATE = "oehmke.export.template";

    public static final String CONF_CUSTOM_WRW_SOAP_ENDPOINT = "custom.wrw.soap.endpoint";
    public static final String CONF_CUSTOM_WRW_SOAP_OTFUSER = "custom.wrw.soap.otfuser";
    public static final String CONF_CUSTOM_WRW_SOAP_PARTNERID = "custom.wrw.soap.partnerid";
    public static final String CONF_CUSTOM_WRW_SOAP_OBJECTTYPE = "custom.wrw.soap.objecttype";
    public static final String CONF_CUSTOM_WRW_SOAP_PONUMBER = "custom.wrw.soap.ponumber";

    //client certificate keystore settings
    public static final String CONF_CERT_KEYSTORE = "cert.keystore";
    /**
     * These three keys are not read through getConfiguration; getInstance reads them from a
     * separate cert.properties or hab.properties file in the conf folder.
     */
    public static final String CONF_CERT_KEYSTORE_TYPE = "cert.keystore.type";
    public static final String CONF_CERT_KEYSTORE_PASSWORD = "cert.keystore.password";

    /**
     * Created once in getInstance and never replaced; createProject and loadProject close and
     * reopen this same object, so references to it stay valid across project switches.
     */
    ThemisProject project;
    ThemisFilter filter;
    /**
     * Most recent first and never longer than maxCountRecentProjects; each change through
     * updateRecentProjectList(File, boolean) is written back to the configuration.
     */
    ArrayList<File> recentProjects = new ArrayList<File>();
    final int maxCountRecentProjects = 5;
    List<ThemisFolder> selectedProjects = null;
    ThemisLicense license;
    File currentFolder;
    /**
     * Application-level configuration, loaded from and stored to conf/themis.properties; lookups
     * read the settings object, which saveConfiguration fills from these entries.
     */
    private Properties conf = new Properties();
    private boolean adminMode = false;
    private boolean debugMode = false;
    private boolean locationEdit = false;
    private static ThemisApplication app;
    private ThemisSettings settings;
    /**
     * Replaced through setActionProvider, which moves the registered listeners over to the new
     * provider.
     */
    private ActionProvider actionProvider = new ActionProvider();
    private boolean performancetest = false;
    public static String emailAuthenticationPassword = "";
    private boolean updateRunning;

    private OntologyImageHandler imageHandler;

    public OntologyImageHandler getImageHandler() {
        return imageHandler;
    }

    public void setImageHandler(OntologyImageHandler h) {
        this.imageHandler = h;
    }

    /**
     * Default dialog implementation; setThemisDialog swaps it, and every message shown by this
     * class goes through it.
     */
    private ThemisDialog dialog = new ThemisDefaultDialog();
    private ColorManager colorManager = new AwtColorManager();

    public void setColorManager(ColorManager m) {
        this.colorManager = m;
    }

    public ColorManager getColorManager() {
        return colorManager;
    }

    /**
     * Field initializers run before the constructor body, so the GUI manager receives this
     * instance before getInstance has set project, filter or settings.
     */
    private OntologyGUImanager guiManager = new OntologyGUImanager(this);

    public void setGUImanager(OntologyGUImanager m) {
        this.guiManager = m;
    }

    public OntologyGUImanager getGUImanager() {
        return guiManager;
    }

    private ThemisApplication() {
        // Sets a JVM-wide system property holding a browser-style user agent string; it runs
        // before any project or settings object exists.
        System.setProperty("license4j-user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:86.0) Gecko/20100101 Firefox/86.0");
    }

    public static ThemisApplication getInstance() {
        return getInstance(null);
    }

    /**
     * Builds the singleton on the first call only; later calls return the same instance and ignore
     * fileaccess. The order matters: every data folder getter goes through the project's file
     * access, so the project and its file access must exist before settings, configuration or
     * certificate files are read.
     */
    public static ThemisApplication getInstance(OntologyFileAccess fileaccess) {
        if (app == null) {
            app = new ThemisApplication();
            app.project = new ThemisProject(app);
            // The action provider's logger comes from the project, so the project must be created
            // first.
            app.getActionProvider().setLogger(app.project.getLogger());
            if (fileaccess != null) {
                app.project.setFileAccess(fileaccess);
            }
            app.filter = new ThemisFilter(app);
            // Settings attributes are initialised before loadFromFile so the loaded values have
            // attributes to fill; load errors are only logged, and start-up continues with the
            // defaults.
            app.settings = new ThemisSettings(app, app.project);
            app.settings.initialiseAttributes(app);
            try {
                app.settings.loadFromFile();
            } catch (JDOMException ex) {
                Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
            }
            app.loadConfiguration();
            // Rebuilds the recent list from the keys .0 to .4; duplicate paths are skipped and the
            // stored order is kept.
            for (int ii = 0; ii < app.maxCountRecentProjects; ii++) {
                String f = app.getConfiguration(CONF_RECENTPROJECT + "." + ii);
                if (f != null) {
                    File file = new File(f);
                    if (file.exists()) {
                        if (!app.recentProjects.contains(file)) {
                            app.recentProjects.add(file);
                        }
                    } else {
                        // A folder that no longer exists is dropped and the configuration is saved
                        // again at once.
                        app.updateRecentProjectList(file, true);
                    }
                }
            }
            app.setSystemLanguage();
            try {
                // cert.properties takes precedence; hab.properties is read only when
                // cert.properties is not a regular file.
                File propertiesFile = new File(app.getApplicationDataConfigFolder(), "cert.properties");
                if (!propertiesFile.isFile()) {
                    //fall back to the older properties file name
                    propertiesFile = new File(app.getApplicationDataConfigFolder(), "hab.properties");
                }
                if (propertiesFile.isFile()) {
                    Properties props = new Properties();
                    props.load(new FileReader(propertiesFile));
                    String keystoreFileName = props.getProperty(CONF_CERT_KEYSTORE, "");
                    String keystorePassword = props.getProperty(CONF_CERT_KEYSTORE_PASSWORD, "");
                    String keystoreType = props.getProperty(CONF_CERT_KEYSTORE_TYPE, "");
                    // The JVM-wide SSL keystore properties are set only when a keystore path is
                    // given and names an existing file; the password and type may be empty
                    // strings.
                    if (!"".equals(keystoreFileName) && new File(keystoreFileName).isFile()) {
                        System.setProperty("javax.net.ssl.keyStore", keystoreFileName);
                        System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
                        System.setProperty("javax.net.ssl.keyStoreType", keystoreType);
                    }
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Listeners are notified only after settings, configuration, language and keystore
            // setup are complete.
            app.getActionProvider().invokeAction(ThemisAction.THEMIS_INITIALISATION_DONE);
        }
        return app;
    }

    public void setThemisLicense(ThemisLicense l) {
        this.license = l;
    }

    public void setThemisDialog(ThemisDialog dlg) {
        this.dialog = dlg;
    }

    public ThemisDialog getDialog() {
        return this.dialog;
    }

    public ThemisSettings getSettings() {
        return this.settings;
    }

    public void setActionProvider(ActionProvider ap) {
        // Copies every listener of the current provider into the new one before replacing it, so
        // listeners registered earlier still receive actions.
        if (this.actionProvider != null) {
            ArrayList<ThemisActionListener> listeners = this.actionProvider.getListeners();
            for (ThemisActionListener l : listeners) {
                ap.register(l);
            }
        }
        this.actionProvider = ap;
    }

    public ActionProvider getActionProvider() {
        return this.actionProvider;
    }

    public ThemisFilter getFilter() {
        return filter;
    }

    public ThemisLicense getLicense() {
        // Created lazily on first access and reused afterwards.
        if (license == null) {
            license = new ThemisLicense(this);
        }
        return license;
    }

    public void updateRecentProjectList(File fOld, File fNew) {
        // Inserts the new file at the old file's index and then removes the old one, which keeps
        // the position. Example: [A, B, C] with B replaced by X becomes [A, X, B, C] and then [A,
        // X, C]. Nothing happens if fOld is not in the list, and the configuration is not saved
        // here.
        int idx = recentProjects.indexOf(fOld);
        if (idx >= 0) {
            recentProjects.add(idx, fNew);
            recentProjects.remove(fOld);
        }
    }

    public void updateRecentProjectList() {
        // Only a project opened from a folder is recorded; direct file access and a closed project
        // leave the list unchanged.
        if (getProject().isOpen() && !getProject().isThemisFileDirectAccess()) {
            updateRecentProjectList(getProject().getProjectFolder(), false);
        }
    }

    public void updateRecentProjectList(File f, boolean remove) {
        // Removing first turns a repeated open into a move to the front instead of a duplicate.
        // Example with five entries [A, B, C, D, E]: opening F gives [F, A, B, C, D, E], and the
        // trim below drops E.
        recentProjects.remove(f);
        if (!remove) {
            recentProjects.add(0, f);
        }
        // At most one entry is added per call, so removing a single trailing entry is enough to
        // restore the limit of five.
        if (recentProjects.size() > maxCountRecentProjects) {
            recentProjects.remove(recentProjects.size() - 1);
        }
        // Writes the keys .0 up to size-1 in list order and then saves the file.
        for (int ii = 0; ii < recentProjects.size(); ii++) {
            setConfiguration(CONF_RECENTPROJECT + "." + ii, recentProjects.get(ii).getAbsolutePath(), false);
        }
        saveConfiguration();
    }

    public synchronized ArrayList<File> getRecentProjectList() {
        // Returns a copy, so callers can iterate or change it without touching the stored list.
        ArrayList<File> result = new ArrayList<File>();
        result.addAll(recentProjects);
        return result;
    }

    public ThemisProject createProject(File folder, Properties props, boolean trigger) {
        return createProject(folder, props, trigger, false);
    }

    public ThemisProject createProject(File folder, Properties props, boolean trigger, boolean networkDrive) {
        return createProject(folder, props, trigger, networkDrive, null);
    }

    /**
     * create a new project, closes the current opened project and changes than
     * from that project to this one
     *
     * @param folder
     */
    public ThemisProject createProject(File folder, Properties props, boolean trigger, boolean networkDrive, ProgressHandler ph) {
        // The current project is closed without waiting for background work, and is then reopened
        // on the new folder by the same object.
        if (project.isOpen()) {
            getProject().close(new Closing().withoutWaiting(), ph);
        }
        // With license level exactly NONE, the just-closed project is returned and nothing is
        // created.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return project;
        }
        // The sixth argument true marks this open as the creation of a new project.
        project.open(folder, null, props, trigger, networkDrive, true, null);
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
            String productEdition = license.getProductEdition();
            URL url = null;
            // Only license level APP loads an edition-specific template here; an edition with no
            // matching case adds no template.
            switch (productEdition) {
                case "Brandschutzbuch":
                    url = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis");
                    break;
                case "VdS-Arbeitssicherheit":
                    url = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_vds_arbeitssicherheit.xlsx");
                    break;
                // A default label placed before another case does not change matching in Java; the
                // ZIP-TEST value still reaches its own case.
                default:
                    break;
                case "ZIP-TEST":
                    project.getTemplateManager().loadTemplatesFromZIP("/at/grid/themis/ontology/media/vorlagen/test_vorlage.zip");
                    break;
            }
            if (url != null) {
                try {
                    // The bundled resource is copied to a temporary file so it can be loaded like
                    // a user template file; the file is deleted afterwards whether or not loading
                    // reported an error.
                    File f = new File(app.getApplicationDataTempFolder(), "projektvorlage_brandschutzbuch.themis");
                    Util.copy(url.openStream(), new FileOutputStream(f));
                    try {
                        ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
                        // The returned error is read but not acted on; JDOM parse failures are
                        // printed, and an IOException skips the delete.
                        tf.loadFromFile(f, true).getError();
                    } catch (JDOMException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    f.delete();
                } catch (IOException ex) {
                    Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        ThemisLogger.logger.info("Project created at " + folder.getAbsolutePath());
        return project;
    }

    public ThemisProject loadProject(File folder, boolean lastOpened, boolean trigger, boolean networkDrive, ProgressHandler ph, File themisZipFile) {
        return loadProject(new ThemisFolder(folder), lastOpened, trigger, networkDrive, ph, themisZipFile);
    }

    /**
     * loads the project into the current project, closes the current project
     *
     * @param themisFile
     * @param networkDrive
     * @param lastOpened
     */
    public ThemisProject loadProject(ThemisFolder themisFile, boolean lastOpened, boolean trigger, boolean networkDrive, ProgressHandler ph, File themisZipFile) {
        File folder = themisFile.getProjectFolder();
        // Without a caller-supplied handler, progress is reported to the project logger with a
        // localized message containing the folder path.
        ph = ph == null ? new LoggerProgressHandler(this.project.getLogger(), MessageFormat.format(this.project.getResourceText("ThemisApplication.loadProject.text", getLocale()), folder.getAbsolutePath())) : ph;
        // The two failures differ: a folder chosen by the user shows one message and returns the
        // unchanged current project, while a last-opened folder shows another message and returns
        // null, so start-up callers must check for null.
        if (!themisFile.isProject()) {
            getProject().getLogger().fine("folder '" + folder.getAbsolutePath() + "' is not a project folder");
            if (!lastOpened) {
                dialog.showErrorDialog(MessageFormat.format(this.project.getResourceText("ThemisApplication.notAProjectDirectory.text", getLocale()), folder.getAbsolutePath()));
                return project;
            }
            dialog.showErrorDialog(MessageFormat.format(this.project.getResourceText("ThemisApplication.projectDirectory.text", getLocale()), folder.getAbsolutePath()));
            return null;
        }
        // If the user declines, the load stops before the current project is closed; otherwise the
        // replacement file is renamed before opening.
        if (ThemisProject.isProjectFolderAndroidReplacement(folder)) {
            if (!dialog.showConfirmDialog(project.getResourceText("project.project-in-use-android"))) {
                return project;
            }
            project.renameAndroidReplacementFile(folder);
        }
        if (project.isOpen()) {
            // The previous project is closed without export and without waiting, so the new folder
            // is opened through the same object right away.
            getProject().close(new Closing().withoutExport().withoutWaiting(), ph);
        }
        getProject().getLogger().fine("calling the project.open() method");
        // A local copy is only used for projects on a network drive; for any other location the
        // flag is forced to false.
        boolean hasLocalCopy = themisFile.isLocal();
        if (!networkDrive) {
            hasLocalCopy = false;
        }
        // An open can fail without throwing, so isOpen is checked afterwards and the project is
        // returned unopened with no recent-list update and no progressDone call.
        project.open(themisFile, null, null, trigger, networkDrive, false, hasLocalCopy, false, ph);
        if (!project.isOpen()) {
            return project;
        }

        //import a .themis template file given with the project
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP) && themisZipFile != null && themisZipFile.getName().endsWith(".themis")) {
            // Runs only when the license level is not exactly APP and the supplied file name ends
            // with .themis; any exception during the template import is swallowed, so the project
            // stays open.
            try {
                ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
                tf.loadFromFile(themisZipFile, true).getError();
            } catch (Exception e) {
            }
        }
        ThemisLogger.logger.info("Project opened from " + folder.getAbsolutePath());
        // Direct file access projects are kept out of the recent list, the same as in the
        // no-argument updateRecentProjectList.
        if (!project.isThemisFileDirectAccess()) {
            updateRecentProjectList(folder, false);
        }
        project.loadRecentLocTemplates();
        ph.progressDone();
        return project;
    }

    public boolean isProjectOpen() {
        // Also guards against a null project, which the other accessors here do not check.
        return project != null && project.isOpen();
    }

    public ThemisProject getProject() {
        return project;
    }

    public TimeZone getTimeZone() {
        // An open project's time zone wins; otherwise the configured zone is used, with CET when
        // nothing is stored.
        if (project.isOpen()) {
            return project.getTimeZone();
        }
        return TimeZone.getTimeZone(getConfiguration(CONF_TIME_ZONE, "CET"));
    }

    public void setTimeZone(String tz) {
        setConfiguration(CONF_TIME_ZONE, tz, true);
    }

    public void setAppointmentInfo(String count, String repeat) {
        setConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT, count, true);
        setConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT, repeat, true);
    }

    /**
     * Returns [count, unit] as strings, defaulting to "14" and "1", which applyPeriodToDate reads
     * as 14 days.
     */
    public String[] getAppointmentInfo() {
        return new String[]{getConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT, "14"), getConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT, "1")};
    }

    public Date getAppointmentInfoDate() {
        CmsEvent ev = this.project.getCurrentEvent();
        // Without a current event the period is measured from now; otherwise it is measured from
        // the event's date attribute.
        Date refdate = ev == null ? new Date() : ev.getDateAttribute("date").getDate();
        String[] appointment = getAppointmentInfo();
        // Both stored values must be integer strings; anything else makes parseInt throw. Example:
        // a count of "2" and a unit of "3" give the reference date plus two months.
        int count = Integer.parseInt(appointment[0]);
        int unit = Integer.parseInt(appointment[1]);
        return applyPeriodToDate(refdate, unit, count);

    }

    private File getAndCreateFolder(File f) {
        // The mkdirs result is ignored; the path is returned even if the folder could not be
        // created.
        f.mkdirs();
        return f;
    }

    public File getApplicationDataFolder() {
        // Every data folder getter depends on this call, so they all need the project and its file
        // access to be set.
        return this.getProject().getFileAccess().getApplicationDataFolder();
    }

    public File getApplicationDataConfigFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "conf")));
    }

    public File getApplicationDataUpdateFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "update")));
    }

    public File getApplicationDataDocumentsFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "docs")));
    }

    public File getApplicationDataTemplatesFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "templates61")));
    }

    public File getApplicationDataTempFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "temp")));
    }

    public File getApplicationDataLicenseFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "license")));
    }

    public File getApplicationDataLicenseKeyFile() {
        return new File(getApplicationDataLicenseFolder(), "themis.key");
    }
    public File getApplicationDataLicenseTextFile() {
        return new File(getApplicationDataLicenseFolder(), "themis.lic");
    }

    public File getApplicationDataLicenseFile() {
        return new File(getApplicationDataLicenseFolder(), "themislicense.lic");
    }

    public File getApplicationDataLocalProjectsFolder() {
        return (getAndCreateFolder(new File(getApplicationDataFolder(), "projects")));
    }

    /**
     * The configuration file lives in the conf folder, which is created on first access.
     */
    protected File getPropertiesFile() {
        return new File(getApplicationDataConfigFolder(), "themis.properties");
    }

    public static File getThemisProgramFolder() {
        // The process working directory as an absolute path, not necessarily where the program
        // files are installed.
        return new File(".").getAbsoluteFile();
    }

    private void loadConfiguration() {
        // A missing file leaves the configuration empty; a read error is only logged as a warning.
        File propfile = getPropertiesFile();
        try {
            if (propfile.isFile()) {
                conf.load(new FileReader(propfile));
            }
        } catch (IOException ex) {
            ThemisLogger.logger.warning("Error while loading application configuration properties from " + propfile.getAbsolutePath());
        }
    }

    public void setConfiguration(String key, String value, boolean save) {
        // A null value deletes the key from the in-memory configuration instead of storing it; the
        // file is written only when save is true.
        if (value == null) {
            conf.remove(key);
        } else {
            conf.setProperty(key, value);
        }
        if (save) {
            saveConfiguration();
        }
    }

    public void setConfiguration(Properties props) {
        // Merges the given entries over the existing ones, keeps keys that are not in props, and
        // always saves.
        for (String key : props.stringPropertyNames()) {
            conf.setProperty(key, props.getProperty(key));
        }
        saveConfiguration();
    }

    public void saveConfiguration() {
        File propfile = getPropertiesFile();
        // Creates the conf folder if needed so the writer can open the file.
        propfile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(propfile)) {
            conf.store(writer, null);
        } catch (IOException ex) {
            ThemisLogger.logger.warning("Error while saving application configuration properties to " + propfile.getAbsolutePath());
        }
        // After writing, every configuration entry is copied into the settings, which is where
        // getConfiguration reads values from; values set with save false reach lookups only after
        // a later save.
        for (String p : conf.stringPropertyNames()) {
            getSettings().setProperty(p, conf.getProperty(p));
        }
    }

    public String getConfiguration(String key) {
        return getConfiguration(key, null);
    }

    public String getConfiguration(String key, String defaultValue) {
        // The open project's property wins over the application value, even if both are set; with
        // no open project, only the settings are consulted.
        String result = null;
        if (project != null && project.isOpen()) {
            result = project.getProjectProperty(key, null);
        }
        if (result != null) {
            return result;
        }
        return getSettings().getProperty(key, defaultValue);
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * @param col
     * @return
     *
     * Frage, ob das Attribut in der table anzuzeigen ist.
     */
    @Deprecated
    public boolean showAttribute(String col) {
        // Columns in this list are hidden unless explicitly set to "show"; every other column is
        // shown unless set to something other than "show".
        String[] defaultFalse = new String[]{"title", " control", "measure", "quantity", "locDimension", "freetext1", "freetext2", "freetext3", "langtext1", "langtext2", "risk", "topic"};
        for (String c : defaultFalse) {
            if (c.equals(col)) {
                return "show".equals(getConfiguration(CONF_ATTRIBUTE_VISIBILITY + "." + col, "hide"));
            }
        }
        return "show".equals(getConfiguration(CONF_ATTRIBUTE_VISIBILITY + "." + col, "show"));
    }

    public void setLoadTemplateFile(boolean v) {
        setConfiguration(ThemisApplication.CONF_TEMPLATE_CHK_BOX, v ? "show" : "hide", true);
    }

    public boolean getLoadTemplateFile() {
        // The default "null" is not "show", so the answer is false until the flag has been set to
        // true once.
        return "show".equals(getConfiguration(ThemisApplication.CONF_TEMPLATE_CHK_BOX, "null"));
    }

    /**
     * @return the currentFolder
     */
    public File getCurrentFolder() {
        if (currentFolder == null) {
            // Falls back to the project root folder from the settings on first access and caches
            // it; setCurrentFolder does not persist anything.
            currentFolder = getSettings().getFolderProjectRoot().getValue(true);
        }
        return currentFolder;
    }

    /**
     * @param currentFolder the currentFolder to set
     */
    public void setCurrentFolder(File currentFolder) {
        this.currentFolder = currentFolder;
    }

    /**
     *
     * @return Export Folder in which a export will be created
     */
    public File getPathExportFolder() {
        // With no stored value the result is new File(""), an empty relative path rather than
        // null; the path getters below behave the same way.
        return new File(getConfiguration(CONF_EXPORT_FOLDER, ""));
    }

    /**
     *
     * @param pathExportFolder sets the export Folder for export actions
     */
    public void setPathExportFolder(File pathExportFolder) {
        setConfiguration(CONF_EXPORT_FOLDER, pathExportFolder.getAbsolutePath(), true);
    }

    public File getPathUnpackFolder() {
        return new File(getConfiguration(CONF_UNPACK_FOLDER, ""));
    }

    public void setPathUnpackFolder(File pathExportFolder) {
        setConfiguration(CONF_UNPACK_FOLDER, pathExportFolder.getAbsolutePath(), true);
    }

    public File getPathUpdateFolder() {
        return new File(getConfiguration(CONF_UPDATE_SOURCE, ""));
    }

    public void setPathUpdateFolder(File pathExportFolder) {
        setConfiguration(CONF_UPDATE_SOURCE, pathExportFolder.getAbsolutePath(), true);
    }

    /**
     * @return the export folder for Kubus360
     */
    public File getPathExportKubus360() {
        return new File(getConfiguration(CONF_EXPORT_FOLDER_KUBUS360, ""));
    }

    public void setPathExportKubus360(File pathExportFolder) {
        setConfiguration(CONF_EXPORT_FOLDER_KUBUS360, pathExportFolder.getAbsolutePath(), true);
    }

    public File getPathTemplateLocationObservation() {
        return new File(getConfiguration(CONF_TEMPLATE_LOCATION_OBSERVATION, ""));
    }

    public void setPathTemplateLocationObservation(File pathTemplateLocationObservation) {
        setConfiguration(CONF_TEMPLATE_LOCATION_OBSERVATION, pathTemplateLocationObservation.getAbsolutePath(), true);
    }

    public void setPlanLongside(String longside) {
        // The value is written to the open project and to the application configuration, but the
        // configuration file is saved only in admin mode.
        if (project.isOpen()) {
            project.setProjectProperty(CONF_PLAN_LONGSIDE, longside);
        }
        setConfiguration(CONF_PLAN_LONGSIDE, longside, adminMode);
    }

    public String getPlanLongside() {
        if (project.isOpen()) {
            // An open project's value or "5000" is used; otherwise the application configuration,
            // again with "5000" as the default.
            return project.getProjectProperty(CONF_PLAN_LONGSIDE, "5000");
        }
        return getConfiguration(CONF_PLAN_LONGSIDE, "5000");
    }

    /**
     * @param pathPictureImportFolder the pictureImportFolder to set
     */
    public void setPictureImportFolder(File pathPictureImportFolder) {
        setConfiguration(CONF_PICTURE_IMPORT_FOLDER, pathPictureImportFolder.getAbsolutePath(), true);
    }

    public File getPictureImportFolder() {
        return new File(getConfiguration(CONF_PICTURE_IMPORT_FOLDER, ""));
    }

    /**
     * @param pathIconImportFolder the iconImportFolder to set
     */
    public void setIconImportFolder(File pathIconImportFolder) {
        setConfiguration(CONF_PICTURE_IMPORT_FOLDER, pathIconImportFolder.getAbsolutePath(), true);
    }

    public File getIconImportFolder() {
        return new File(getConfiguration(CONF_PICTURE_IMPORT_FOLDER, ""));
    }

    /**
     * @param pathDocumentImportFolder the documentImportFolder to set
     */
    public void setDocumentImportFolder(File pathDocumentImportFolder) {
        setConfiguration(CONF_DOCUMENT_IMPORT_FOLDER, pathDocumentImportFolder.getAbsolutePath(), true);
    }

    public File getDocumentImportFolder() {
        return new File(getConfiguration(CONF_DOCUMENT_IMPORT_FOLDER, ""));
    }

    /**
     *
     * @return the configured file folder
     */
    public File getFileFolder() {
        return new File(getConfiguration(CONF_FILEFOLDER, ""));
    }

    /**
     *
     * @param fileFolder sets the file folder
     */
    public void setFileFolder(File fileFolder) {
        setConfiguration(CONF_FILEFOLDER, fileFolder.getAbsolutePath(), true);
    }

    public void setSystemLanguage() {
        // "Deutsch" is the default and selects de_DE, "English" selects en with country UK, and
        // any other value leaves the JVM default locale unchanged.
        String lang = getConfiguration(CONF_LANGUAGE, "Deutsch");
        if ("Deutsch".equals(lang)) {
            Locale.setDefault(new Locale("de", "DE"));
        } else if ("English".equals(lang)) {
            Locale.setDefault(new Locale("en", "UK"));
        }
    }

    public String getSystemLanguage() {
        return "de";
    }

    public void setLastSystemStart() {
        setConfiguration(CONF_LAST_SYSTEM_START, System.currentTimeMillis() + "", true);
    }

    public BigInteger getLastSystemStart() {
        // A missing or unparseable value gives -1, which checkLastSystemStartTime treats as a
        // first start.
        String lastSystemStart = getConfiguration(CONF_LAST_SYSTEM_START, "-1");
        try {
            return new BigInteger(lastSystemStart);
        } catch (Exception ex) {
            return new BigInteger("-1");
        }
    }

    public boolean checkLastSystemStartTime(BigInteger currentTime) {
        BigInteger lastSystemStart = getLastSystemStart();
        // On a first start the current time is recorded and the check passes.
        if (lastSystemStart.compareTo(new BigInteger("-1")) == 0) {
            setLastSystemStart();
            return true;
        }
        // A time earlier than the stored one fails without updating the stored value; otherwise
        // the stored value is set to System.currentTimeMillis, not to currentTime. Example: stored
        // 1000 and currentTime 900 gives false.
        if (currentTime.compareTo(lastSystemStart) == -1) {
            return false;
        } else {
            setLastSystemStart();
        }
        return true;
    }

    public File getIconPoint() {
        return new File(getConfiguration(CONF_ICON_POINT, ""));
    }

    public void setIconPoint(File icon) {
        setConfiguration(CONF_ICON_POINT, icon.getAbsolutePath(), true);
    }

    public File getIconPointSel() {
        return new File(getConfiguration(CONF_ICON_POINTSEL, ""));
    }

    public void setIconPointSel(File icon) {
        setConfiguration(CONF_ICON_POINTSEL, icon.getAbsolutePath(), true);
    }

    public File getIconPointInactive() {
        return new File(getConfiguration(CONF_ICON_POINTINACTIVE, ""));
    }

    public void setIconPointInactive(File icon) {
        setConfiguration(CONF_ICON_POINTINACTIVE, icon.getAbsolutePath(), true);
    }

    @Deprecated
    public boolean isAdminMode() {
        return adminMode;
    }

    @Deprecated
    public void setAdminMode(boolean mode) {
        this.adminMode = mode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebug(boolean mode) {
        this.debugMode = mode;
        // The project logger and each of its handlers are switched together; a handler left at
        // INFO would drop FINE records even if the logger allowed them.
        project.getLogger().setLevel(mode ? Level.FINE : Level.INFO);
        for (Handler handler : project.getLogger().getHandlers()) {
            handler.setLevel(mode ? Level.FINE : Level.INFO);
        }
        if (project.isOpen() == true) {
            try {
                if (mode) {
                    // With an open project, debug mode starts an SQL trace in the project's db
                    // folder named trace_ plus a timestamp, and switching it off closes that
                    // trace; a failure is only logged.
                    File traceFile = new File(new File(project.getProjectFolder(), "db"), "trace_" + Util.formatDate(new Date(), Util.DATETIME_FILE, getTimeZone()) + ".sql");
                    getProject().getDatastorage().setTraceFile(traceFile, getProject().getFileAccess());
                } else {
                    getProject().getDatastorage().closeTraceFile();
                }
            } catch (IOException ex) {
                getProject().getLogger().severe("Cannot create database trace file");
            }
        }
        project.getLogger().info("Debug mode " + (mode ? "" : "de") + "activated");
    }

    public boolean isLocationEdit() {
        return locationEdit;
    }

    public void setLocationEdit(boolean locationEdit) {
        this.locationEdit = locationEdit;
    }

    /**
     * Following values are expected for idunit: 1 "Days", 2 "Weeks",
     * 3 "Months", 4 "Years"; any other value is treated as "Days".
     *
     * @param dt date
     * @param idUnit unit
     * @param count count of units
     * @return new date, or null if any argument is null
     */
    public static Date applyPeriodToDate(Date dt, Integer idUnit, Integer count) {
        // Any null argument gives null; an unknown unit adds days.
        if (dt == null || idUnit == null || count == null) {
            return null;
        }
        Calendar cal = new GregorianCalendar();
        cal.setTime(dt);
        int field;
        // Example: idUnit 2 and count 3 add three weeks; a negative count moves the date back.
        switch (idUnit) {
            case 1:
                field = Calendar.DAY_OF_YEAR;
                break;
            case 2:
                field = Calendar.WEEK_OF_YEAR;
                break;
            case 3:
                field = Calendar.MONTH;
                break;
            case 4:
                field = Calendar.YEAR;
                break;
            default:
                field = Calendar.DAY_OF_YEAR;
                break;
        }
        // Calendar.add carries into larger fields, so adding one month to 31 January gives the
        // last day of February.
        cal.add(field, count);
        return cal.getTime();
    }

    public static ArrayList<UploadItem> getExportImages(UploadAttribute att) {
        return getExportImages(att.getImageUploadItems());
    }

    public static ArrayList<UploadItem> getExportImages(ArrayList<UploadItem> items) {
        ArrayList<UploadItem> imageitems = new ArrayList<UploadItem>();
        for (UploadItem item : items) {
            // Keeps every item whose upload detail is not 2, in input order; the result is a new
            // list.
            if (item.getUploadDetail() != 2L) {
                imageitems.add(item);
            }
        }
        return imageitems;
    }

    public boolean isPerformancetest() {
        return performancetest;
    }

    public void setPerformancetest(boolean performancetest) {
        this.performancetest = performancetest;
    }

    @Deprecated
    public boolean isEditTemplateAllowed() {
        return isUserAdministrator();
    }

    public boolean isUserAdministrator() {
        // Only license level exactly FULL can grant administrator rights, and only when a user is
        // logged in to the project.
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            return false;
        }
        CmsUser u = project.getUser();
        if (u == null) {
            return false;
        }
        String username = u.getUsername();
        // The permitted names are a comma-separated list from the settings, or "*" for any
        // logged-in user.
        String usernames = app.getSettings().getPermissionEditTemplates();
        getProject().getLogger().info("Checking Admin permission for username '" + username + "', allowed are: " + usernames);
        if (username != null) {
            username = username.trim();
        }
        if ("*".equals(usernames)) {
            return true;
        }
        // Names are compared trimmed and case-insensitively. Example: the list "admin, Editor"
        // matches the username "editor " after trimming. A null username never matches.
        String[] names = usernames.split(",");
        for (String n : names) {
            if (n.trim().equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    public void repairDatabase(File projectDir) {
        File dir = new File(projectDir, "db");
        String db = "themis";
        File dbFile = new File(dir, db + ".h2.db");
        // The backup path uses a timestamp in the project's time zone, read before the project is
        // closed below.
        File dbFileBackup = new File(projectDir, "repair/" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()) + "/themis.h2.db");
        boolean success = false;
        boolean dbReplaced = false;
        String errorMessage = null;
        //close project if that project is open
        if (getProject().isOpen() && getProject().getProjectFolder().equals(projectDir)) {
            // The database file cannot be replaced while the project holds it open, so only a
            // project in the same folder is closed, without export.
            getProject().close(new Closing().withoutExport().withoutWaiting(), null);
        }
        try {
            //copy old file to backup folder
            dbFileBackup.getParentFile().mkdirs();
            // The backup is taken before anything else, so every later failure can restore from
            // it.
            Util.copy(dbFile, dbFileBackup);

            //run recover & recreate script
            Recover r = new Recover();
            RunScript script = new RunScript();
            // The H2 recovery tool reads the database in dir and writes a SQL script,
            // themis.h2.sql, next to it.
            r.runTool(new String[]{"-dir", dir.getAbsolutePath(), "-db", db});

            //only continue if the backup copy exists
            if (dbFileBackup.isFile()) {
                //remove the old database file
                dbReplaced = true;
                // From here on the original file is gone, so dbReplaced tells the failure path
                // that the backup must be moved back.
                dbFile.delete();
                // The database is rebuilt from the recovery script with MV_STORE=FALSE, which
                // keeps the .h2.db file format; -checkResults makes a mismatch in the script fail
                // the run.
                script.runTool(new String[]{"-url", "jdbc:h2:" + dir.getAbsolutePath() + "/themis;MV_STORE=FALSE", "-script", dir.getAbsolutePath() + "/themis.h2.sql", "-checkResults"});
                //move the recover script next to the backup

                File sqlFile = new File(dir, "themis.h2.sql");
                // The script is kept beside the backup for inspection, and the rename result is
                // not checked.
                sqlFile.renameTo(new File(dbFileBackup.getParentFile(), "themis.h2.sql"));
                success = true;
                app.getDialog().showInfoDialog("Datenbank repariert");
            }
        } catch (IOException ex) {
            errorMessage = ex.getMessage();
        } catch (SQLException ex) {
            errorMessage = ex.getMessage();
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
        }
        if (!success) {
            //undo operation
            if (dbReplaced) {
                // On failure after deletion, any partly rebuilt database is set aside as
                // themis_fail.h2.db and the backup is renamed back into place; a failure before
                // deletion only shows the error.
                if (dbFile.isFile()) {
                    dbFile.renameTo(new File(dir, "themis_fail.h2.db"));
                }
                dbFileBackup.renameTo(new File(dir, "themis.h2.db"));
            }
            app.getDialog().showErrorDialog("Fehler beim Reparieren: " + errorMessage + "<br>Die alte Datenbank-Version wird wiederhergestellt");
        }
    }

    /**
     * sets the information if the Update of themis is running.
     *
     * @param b
     */
    public void setUpdateRunning(boolean b) {
        this.updateRunning = b;
        getProject().getLogger().info("Update process set to '" + (b ? "TRUE" : "FALSE") + "'");
    }

    /**
     * Returns the information if the Update of themis is running.
     *
     * @return
     */
    public boolean isUpdateRunning() {
        return this.updateRunning;
    }

    public static java.util.logging.Logger getLogger() {
        // Calling this can trigger the full singleton initialisation if it has not run yet.
        ThemisProject p = getInstance().getProject();
        return p == null ? Logger.getAnonymousLogger() : p.getLogger();
    }

}
