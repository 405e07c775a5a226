package at.grid.themis.ontology;

import at.grid.cms.OntologyFileAccess;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsUser;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.interfaces.ColorManager;
import at.grid.themis.ontology.api.OntologyGUImanager;
import at.grid.themis.ontology.api.OntologyImageHandler;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.interfaces.AwtColorManager;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.task.ThemisBackgroundTask;
import at.grid.themis.ontology.task.ThemisTask;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.themis.ontology.util.FileInfo;
import at.grid.util.LoggerProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Frame;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.tools.Recover;
import org.h2.tools.RunScript;
import org.jdom.JDOMException;

/**
 * Central class for the THEMIS application.
 *
 * This class holds the reference to the ThemisProject to be edited and
 * bookkeeps the Themis main program folder and its configuration.
 */
public class ThemisApplication {
	// Tagging name for configuration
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
	public static final String CONF_SYSTEM_RAM = "system.system.ram";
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

	public static final String CONF_CERT_KEYSTORE = "cert.keystore";
	public static final String CONF_CERT_KEYSTORE_TYPE = "cert.keystore.type";
	public static final String CONF_CERT_KEYSTORE_PASSWORD = "cert.keystore.password";
	
	// every Themis installation (main program folder) has exactly
	// one open project at a point in time
    ThemisProject project;              // open project
	ThemisFilter filter;				// project filter being used
	ArrayList<File> recentProjects = new ArrayList<File>(); // list of recently used Themis projects
	final int maxCountRecentProjects=10;
	List<ThemisFolder> selectedProjects = null; // list of selected projects. 
	ThemisLicense license;				// The Themis license
	File currentFolder;					// Current folder for Themis file import

	// Current application settings
	private Properties conf = new Properties();
    private boolean adminMode = false;
	private boolean debugMode = false;
	private boolean locationEdit = false;

	private static ThemisApplication app;
	private boolean firstStart = false;
	private ThemisSettings settings;
	
	// This actionProvider needs to be persistent across projects!
	private ActionProvider actionProvider = new ActionProvider();

	// Performance test mode
	private boolean performancetest = false;
	public static String emailAuthenticationPassword = "";

	public OntologyImageHandler getImageHandler() {
		return imageHandler;
	}
	public void setImageHandler(OntologyImageHandler h) {
		imageHandler = h;
	}
	private OntologyImageHandler imageHandler;

	private ThemisDialog dialog = new ThemisDefaultDialog();
	public void setThemisDialog(ThemisDialog dlg) {
		dialog = dlg;
	}
	public ThemisDialog getDialog() {
		return dialog;
	}

	private ColorManager colorManager = new AwtColorManager();
	public void setColorManager(ColorManager m) {
		colorManager = m;
	}
	public ColorManager getColorManager() {
		return colorManager;
	}

	private Frame mainWindow = null;
	public Frame getMainWindow() {
		return mainWindow;
	}
	public void setMainWindow(Frame w) {
		mainWindow = w;
	}

	private OntologyGUImanager guiManager = new OntologyGUImanager(this);
	public void setGUImanager(OntologyGUImanager m) {
		guiManager = m;
	}
	public OntologyGUImanager getGUImanager() {
		return guiManager;
	}

	/**
     * Creates an empty Themis instance.
     */
    private ThemisApplication() {
		// set a browser user agent for license4j requests
		System.setProperty("license4j-user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:86.0) Gecko/20100101 Firefox/86.0");		
	}

	public static ThemisApplication getInstance() {
		return getInstance(null);
	}
	
	/**
	 * Creates the singleton on the first call only. On later calls fileaccess is ignored. The
	 * order of the steps below matters, because the data folders, the logger and the settings all
	 * depend on the project.
	 */
	public static ThemisApplication getInstance(OntologyFileAccess fileaccess) {
		if (app==null) {
			// app is assigned before initialisation finishes. Calls that reach getInstance during
			// the steps below, such as the static getLogger, get this partly built instance back
			// instead of creating a second one.
			app = new ThemisApplication();
			
			// create a new empty project, if not already open
			app.project = new ThemisProject(app);
			app.getActionProvider().setLogger(app.project.getLogger());
			// The file access must be set before the first-start check, because the application
			// data folder comes from the project's file access.
			if (fileaccess!=null)
				app.project.setFileAccess(fileaccess);

			// This check must come before loadConfiguration, because
			// getApplicationDataConfigFolder creates the conf folder and would make every start
			// look like a repeat start.
			app.firstStart = ! new File(app.getApplicationDataFolder(), "conf").exists();
			app.filter = new ThemisFilter(app);

			// load default settings from local file
			app.settings = new ThemisSettings(app, app.project);
			app.settings.initialiseAttributes(app);
			// A missing or unreadable settings file is only logged. Startup continues with the
			// attributes initialised above.
			try {
				app.settings.loadFromFile();
			} catch (JDOMException ex) {
				Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
			}
			
			app.loadConfiguration();
			// read recent used files
			for (int ii=0; ii<app.maxCountRecentProjects;ii++) {
				String f = app.getConfiguration(CONF_RECENTPROJECT+"."+ii);
				if (f!=null) {
					File file = new File(f);
					if (file.exists()) {
						if (!app.recentProjects.contains(file)) {
							app.recentProjects.add(file);
						}
					}
					else {
						app.updateRecentProjectList(file, true);
					}
				}
			}
			app.setSystemLanguage();

			// make client keystore information available for the Java SSL handshake
			try {
				// cert.properties takes precedence and hab.properties is the fallback. The JVM
				// reads the javax.net.ssl keystore properties when it builds its default SSL
				// context, so they must be set before the first TLS connection.
				File propertiesFile = new File(app.getApplicationDataConfigFolder(), "cert.properties");
				if (!propertiesFile.isFile()) {
					propertiesFile = new File(app.getApplicationDataConfigFolder(), "hab.properties");
				}
				if (propertiesFile.isFile()) {
					Properties props = new Properties();
					props.load(new FileReader(propertiesFile));
					String keystoreFileName = props.getProperty(CONF_CERT_KEYSTORE, "");
					String keystorePassword = props.getProperty(CONF_CERT_KEYSTORE_PASSWORD, "");
					String keystoreType = props.getProperty(CONF_CERT_KEYSTORE_TYPE, "");
					// The system properties are set only when the named keystore file exists. A
					// missing password or type is passed on as an empty string.
					if (!"".equals(keystoreFileName) && new File(keystoreFileName).isFile()) {
						System.setProperty("javax.net.ssl.keyStore", keystoreFileName);
						System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
						System.setProperty("javax.net.ssl.keyStoreType", keystoreType);
					}
				}
			}
			catch(FileNotFoundException ex) {
				Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
			}
			catch(IOException ex) {
				Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
			}

			// let application know if initialisation is done
			app.getActionProvider().invokeAction(ThemisAction.THEMIS_INITIALISATION_DONE);
		}
		
		return app;
	}
	
	public boolean isFirstStart() {
		return firstStart;
	}

	public boolean doKeepLocalData() {
		return getSettings().doKeepLocal();
	}
	public void setKeepLocalData(boolean flg) {
		getSettings().setKeepLocal(flg);
	}

	public void setThemisLicense(ThemisLicense license) {
		this.license = license;
	}

	public ThemisSettings getSettings() {
		return settings;
	}
	public ThemisSettings getSystemSettings() {
		return settings;
	}
	public void setActionProvider(ActionProvider ap) {
		// Listeners registered on the old provider are moved to the new one, so registrations
		// survive when the provider is replaced.
		if (actionProvider!=null) {
			ArrayList<ThemisActionListener> listeners = actionProvider.getListeners();
			for (ThemisActionListener l : listeners) {
				ap.register(l);
			}
		}
		actionProvider = ap;
	}

	public ActionProvider getActionProvider() {
		return actionProvider;
	}
	
	public ThemisFilter getFilter() {
		return filter;
	}
	
	/**
	 * Methode to get used Themis-License.
	 * 
	 * Creates the ThemisLicense object on first access and
	 * notifies the listeners about the license change.
	 * Otherwise simply returns previously created
	 * ThemisLicense object.
	 * 
	 * @return Object of class ThemisLicense.
	 * 
	 */
	public ThemisLicense getLicense() {
		// Only this lazy creation fires LICENSE_CHANGED. setThemisLicense fires nothing, and
		// getLicenseOrNull neither creates a license nor fires an event.
		if (license == null) {
			license = new ThemisLicense(this);
			getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
		}
		return license;
	}
	
	public ThemisLicense getLicenseOrNull() {
		return license;
	}

	/**
	 * Project template synchronisation:
	 * General handling of background tasks
	 **/
	private HashMap<Integer, ThemisBackgroundTask> backgroundTasks = new HashMap<Integer, ThemisBackgroundTask>();
	
	/**
	 * Starts a background task that mirrors the template source into templates_custom. Each file
	 * copied is followed by a 500 ms pause, and each local file checked for removal is also
	 * followed by a 500 ms pause. If the source folder is missing, the task tries 3 times and
	 * sleeps 30 minutes after each failure. In the worst case it sleeps 3 × 30 = 90 minutes and
	 * then ends without copying anything.
	 */
	public void synchronizeProjectTemplates() {
		// synchronize the project templates from settings folder
		ThemisBackgroundTask t = ThemisTask.createBackgroundTask("Synchronisiere Projektvorlagen", (ph0) -> {
			int counter = 0;
			boolean syncComplete = false;
			int countFileCopy = 0;
			while (counter < 3 && !syncComplete) {
				if (getSystemSettings().getFolderTemplates().exists()) {
					getLogger().info("Reading project template directory: "+getSystemSettings().getFolderTemplates().getValueAsPath(true));
					ArrayList<FileInfo> templates = getSystemSettings().getProjectTemplates();
					ArrayList<String> templateNames = new ArrayList<String>(); // names of all source templates
					
					// copy project templates from synchronisation source to application folder (replacing old ones)
					File target = app.getApplicationDataTemplatesCustomFolder();
					for (FileInfo fi : templates) {
						templateNames.add(fi.getFile().getName());
						if (fi.getFile().isFile()) {
							fi.copyTo(target);
							countFileCopy++;
							getLogger().info("Copying template to local folder: "+fi.getFile().getName()+" DONE");
						}
						else {
							getLogger().info("Template file not found: "+fi.getFile().getName());
						}
						// Cancelling here leaves templateNames incomplete. The removal loop below
						// then also deletes local copies of source templates that were not reached
						// yet.
						if (ph0.isCancelled()) {
							break;
						}
						try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException ex) {
							// Only the interrupt flag is restored. Every later sleep in this task
							// then throws at once, so the remaining pauses are skipped but the
							// copying goes on.
							Thread.currentThread().interrupt();
						}
					}

					// remove old custom templates from application folder
					for (File f : target.listFiles()) {
						// Files are matched by name only. Any local file without a same-named
						// source template is deleted.
						if (!templateNames.contains(f.getName())) f.delete();
						try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
					}

					// The counts differ when source entries are not regular files or when the copy
					// loop was cancelled.
					if (countFileCopy == templates.size()) {
						getLogger().info("Copied "+countFileCopy+" project templates");
					}
					else {
						getLogger().severe("Copied only "+countFileCopy+" of "+templates.size()+" project templates");
					}

					// the current synchronisation was completed
					syncComplete = true;
				}
				else {
					getLogger().warning("Project template directory not accessable "+(counter+1)+", trying again: "
							+getSystemSettings().getFolderTemplates().getValueAsPath(true));
					// wait 30 minutes until next trial
					counter++;
					try {
						TimeUnit.MINUTES.sleep(30);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		getLogger().info(t+" gestartet");
		// The task is tracked by id so that cancelBackgroundTasks can reach it. Removal is left to
		// removeBackgroundTask.
		backgroundTasks.put(t.getId(), t);
	}

	public void removeBackgroundTask(ThemisBackgroundTask t) {
		backgroundTasks.remove(t.getId());
	}

	/**
	 * This only requests cancellation. The tasks stay in the map until removeBackgroundTask is
	 * called.
	 */
	public void cancelBackgroundTasks() {
		for (ThemisBackgroundTask t : backgroundTasks.values()) {
			t.cancel();
		}
	}

	/**
	 * Handling of recently used THEMIS projects
	 **/
	public void updateRecentProjectList(File fOld, File fNew) {
		// Replaces fOld in place, keeping its position. Nothing is written to the configuration
		// here.
		int idx = recentProjects.indexOf(fOld);
		if (idx>=0) {
			recentProjects.add(idx, fNew);
			recentProjects.remove(fOld);
		}
	}
	
	/**
	 * Only an open project that is not accessed directly as a Themis file is recorded.
	 */
	public void updateRecentProjectList() {
		if (getProject().isOpen()) {
			if (!getProject().isThemisFileDirectAccess()) {
				updateRecentProjectList(getProject().getProjectFolder(), false);
			}
		}
	}

	/**
	 * Write list of recently opened projects to the settings file.
	 * This will always set system properties, not project properties!
	 * 
	 * @param f  File to add to the list of recent projects
	 * @param remove  Flag to indicate if the file should be removed from the project list
	 */
	public void updateRecentProjectList(File f, boolean remove) {
		// Moves f to the front, or only removes it when remove is true, and caps the list at 10.
		// For example, adding an 11th project drops the oldest one at index 10. Slots 0 to size-1
		// are rewritten and then saved once.
		recentProjects.remove(f);
		if (!remove) recentProjects.add(0, f);
		if (recentProjects.size()>maxCountRecentProjects) {
			recentProjects.remove(recentProjects.size()-1);
		}
		for (int ii=0; ii<recentProjects.size(); ii++) {
			setConfiguration(CONF_RECENTPROJECT+"."+ii, recentProjects.get(ii).getAbsolutePath(), false);
		}
		saveConfiguration();
	}
	
	/**
	 * Get a copy of the list of recently opened projects.
	 * 
	 * @return list of recently opened project folders
	 */
	public synchronized ArrayList<File> getRecentProjectList() {
		// Returns a copy, so callers cannot change the internal list.
		ArrayList<File> result = new ArrayList<File>();
		if (recentProjects==null) return result;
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
	 * Closes any open project without waiting. With license level NONE, the closed project is
	 * returned and nothing is created. ph is used only for the close.
	 */
	public ThemisProject createProject(File folder, Properties props, boolean trigger, boolean networkDrive, ProgressHandler ph) {
		// is another project still open?
		if (project.isOpen()) getProject().closeProject(new Closing().withoutWaiting(), ph);
		
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
			return project;
		
		ThemisFolder tf0 = new ThemisFolder(folder);
		project.createProject(tf0, null);			// create the project
		project.openProject(tf0, false, null);		// open the newly created project (just an empty project)

		// At exactly the APP level, an edition-specific bundled template is loaded into the new
		// project. The ZIP-TEST edition loads directly from a bundled zip and sets no url.
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {// after creation of the new project, try to load some predefined objects
			String productEdition = license.getProductEdition();
			URL url = null;
			switch(productEdition) {
			case ("Brandschutzbuch"):
				url = this.getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis");
				break;
			case ("VdS-Arbeitssicherheit"):
				url = this.getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_vds_arbeitssicherheit.xlsx");
				break;
			case ("ZIP-TEST"):
				project.getTemplateManager().loadTemplatesFromZIP("/at/grid/themis/ontology/media/vorlagen/test_vorlage.zip");
				break;
			default: break;
			}
			// The resource is copied to one fixed file name in the temp folder, loaded as a
			// template, and then deleted.
			if (url!=null) {
				try {
					// creates a temporary file
					File f = new File(app.getApplicationDataTempFolder(), "projektvorlage_brandschutzbuch.themis");
					Util.copy(url.openStream(), new FileOutputStream(f));
					
					// load just the template information
					try {
						ThemisFile tf = new ThemisFile().setAsProjectTemplate();
						tf.loadFromFile(f, true).getError();
					}
					catch (JDOMException ex) {
						getLogger().severe(ExceptionUtils.getStackTrace(ex));
					}

					// clean up by removing the temporary file
					f.delete();
				} catch (IOException ex) {
					Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			
		}
		ThemisLogger.logger.info("Project created at "+folder.getAbsolutePath());
		return project;
	}

	public ThemisProject loadProject(File folder, boolean lastOpened, boolean trigger, boolean networkDrive, ProgressHandler ph, File themisZipFile) {
		return loadProject(new ThemisFolder(folder), lastOpened, trigger, networkDrive, ph, themisZipFile);
	}
	
	/**
	 * Opens a project folder, closing the current project first without export. If the folder is
	 * not a project, the method returns the current project when lastOpened is false and null when
	 * it is true, so callers must handle both. If opening fails, the error is shown and the
	 * project is returned still closed.
	 */
	public ThemisProject loadProject(ThemisFolder themisFile, boolean lastOpened, boolean trigger, boolean networkDrive, ProgressHandler ph, File themisZipFile) {
		File folder = themisFile.getProjectFolder();
		if (ph==null) {
            ph = new LoggerProgressHandler(project.getLogger(), 
                    MessageFormat.format(project.getResourceText("ThemisApplication.loadProject.text", getLocale()), folder.getAbsolutePath()));
		}
		if (!themisFile.isProject()) {
			getProject().getLogger().finer("folder '"+folder.getAbsolutePath()+"' is not a project folder");
			if (!lastOpened) {
				dialog.showErrorDialog(MessageFormat.format(
						project.getResourceText("ThemisApplication.notAProjectDirectory.text", getLocale()),
						folder.getAbsolutePath()));
				return project;
			}
			else {
				dialog.showErrorDialog(MessageFormat.format(
						project.getResourceText("ThemisApplication.projectDirectory.text", getLocale()),
						folder.getAbsolutePath()));
				return null;
			}
		}

		// check if there is still another project open
		if (project.isOpen()) getProject().closeProject(new Closing().withoutExport().withoutWaiting(), ph);
		
		getProject().getLogger().finer("calling the project.open() method");
		themisFile.isLocal();
		// The second argument is the inverse of trigger.
		project.openProject(themisFile, !trigger, ph);
		
		if (!project.isOpen()) {
			app.getDialog().showErrorDialog(project.getErrorMessage());
			return project;
		}

		// Outside the APP license level, a .themis archive also refreshes the project template.
		// Any failure there is ignored.
		if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)
			&& themisZipFile!=null
			&& themisZipFile.getName().endsWith(".themis")) {
			try{
				// try to update the project template
				ThemisFile tf = new ThemisFile().setAsProjectTemplate();
				tf.loadFromFile(themisZipFile, true).getError();
			}
			catch (Exception ex) {} // not important
		}
		
		// everything went fine: write project information to log file
		ThemisLogger.logger.info("Project opened from "+folder.getAbsolutePath());

		// Add the current project to the list of recent files, if the project file is synchronized to local file system
		if (!project.isThemisFileDirectAccess()) {
			updateRecentProjectList(folder, false);
		}
		
		// Fill the locations templates Files-Tree with imported files
		project.loadRecentLocTemplates();
		
		// progressDone is reached only on the successful path. The early returns leave the handler
		// unfinished.
		ph.progressDone();
		return project;
	}

	public boolean isProjectOpen() {
		return project!=null && project.isOpen();
	}

	public ThemisProject getProject() {
		return project;
	}
	
	/**
	 * Without an open project, the configured zone is used, defaulting to CET.
	 */
	public TimeZone getTimeZone() {
		if (project.isOpen()) return project.getTimeZone();
		return TimeZone.getTimeZone(getConfiguration(CONF_TIME_ZONE, "CET"));
	}

	public void setTimeZone(String tz) {
		setConfiguration(CONF_TIME_ZONE, tz, true);
	}
		
	public void setAppointmentInfo(String count, String repeat) {
		setConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT, count, true);
		setConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT, repeat, true);
	}

	public String[] getAppointmentInfo() {
		return new String[]{
			getConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT, "14"),
			getConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT, "1")
		};
	}

	/**
	 * Adds the configured period to the current event's date, or to now if there is no event. With
	 * the defaults "14" and "1", the result is 14 days later. A non-numeric stored value throws
	 * NumberFormatException.
	 */
	public Date getAppointmentInfoDate() {
		CmsEvent ev = project.getCurrentEvent();
		Date refdate = (ev==null ? new Date() : ev.getDateAttribute("date").getDate());
		String[] appointment = getAppointmentInfo();
		int count = Integer.parseInt(appointment[0]);
		int unit = Integer.parseInt(appointment[1]);
		return applyPeriodToDate(refdate, unit, count);
	}


	public static File getUserHomeFolder() {
		return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile();
	}
	
	/**
	 * The result of mkdirs is ignored, so the returned path may not exist if creation failed.
	 */
	private File getAndCreateFolder(File f) {
		f.mkdirs();
		return f;
	}

	/**
	 * Get the root data folder for Themis application data
	 * 
	 * @return File with path to the root data folder for Themis application data
	 */
	public File getApplicationDataFolder() {
		// Every data folder is derived from the project's file access, so the project must already
		// exist.
		return getProject().getFileAccess().getApplicationDataFolder();
	}

	/**
	 * Get the folder with configuration files for Themis
	 * 
	 * @return File with path to the folder with configuration files for Themis
	 */
	public File getApplicationDataConfigFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "conf"));
	}

	/**
	 * Get folder for updating Themis software
	 * 
	 * @return File with path to folder for updating Themis software
	 */
	public File getApplicationDataUpdateFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "update"));
	}

	/**
	 * Get the local document folder for Themis
	 * 
	 * @return File with path to the local document folder for Themis
	 */
	public File getApplicationDataDocumentsFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "docs"));
	}

	/**
	 * Get the template folder for Themis
	 * 
	 * @return File with path to the template folder for Themis
	 */
	public File getApplicationDataTemplatesFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "templates_v6.3")); //keeps v6.3 name
	}

	/**
	 * Get the local folder for custom project templates
	 * 
	 * @return File with path to the local project template folder for Themis
	 */
	public File getApplicationDataTemplatesCustomFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "templates_custom"));
	}

	/**
	 * Get the temporary folder for Themis
	 * 
	 * @return File with path to the temporary folder for Themis
	 */
	public File getApplicationDataTempFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "temp"));
	}

	/**
	 * Get the folder with log (rolling) files for Themis
	 * 
	 * @return File with path to the folder with log (rolling) files for Themis
	 */
	public File getApplicationDataLogFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "logs"));
	}

	/**
	 * Get the folder with license files for Themis
	 * 
	 * @return File with path to the folder with license files for Themis
	 */
	public File getApplicationDataLicenseFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "license"));
	}

	/**
	 * Get the license key file of Themis
	 * 
	 * @return File with path to the license key file of Themis
	 */
	public File getApplicationDataLicenseKeyFile() {
		return new File(getApplicationDataLicenseFolder(), "themis.key");
	}

	/**
	 * Get the license text file of Themis
	 * 
	 * @return File with path to the license text file of Themis
	 */
	public File getApplicationDataLicenseTextFile() {
		return new File(getApplicationDataLicenseFolder(), "themis.lic");
	}

	/**
	 * Get the license file of Themis
	 * 
	 * @return File with path to the license file of Themis
	 */
	public File getApplicationDataLicenseFile() {
		return new File(getApplicationDataLicenseFolder(), "themislicense.lic");
	}

	/**
	 * Get the folder with local Themis projects
	 * 
	 * @return File with path to the folder with local Themis projects
	 */
	public File getApplicationDataLocalProjectsFolder() {
		return getAndCreateFolder(new File(getApplicationDataFolder(), "projects"));
	}
	
	// Application properties are saved locally, for every Themis installation
	protected File getPropertiesFile() {
		return new File(getApplicationDataConfigFolder(), "themis.properties");
	}

	public static File getThemisProgramFolder() {
		return (new File(".").getAbsoluteFile());
	}
	
	/**
	 * A missing file leaves conf empty. A read error is logged and startup continues.
	 */
	private void loadConfiguration() {
		File propfile = getPropertiesFile();
		try {
			if (propfile.isFile()) conf.load(new FileReader(propfile));
		} catch (IOException ex) {
			ThemisLogger.logger.warning("Error while loading application configuration properties from "+propfile.getAbsolutePath());
		}
	}

	// set or remove (value null) an application property, optionally saving the configuration
	public void setConfiguration(String key, String value, boolean save) {
		if (value == null) {
			conf.remove(key);
			getSettings().removeProperty(key);
		} else {
			conf.setProperty(key, value);
		}
		if (save) saveConfiguration();
	}

	// set several application properties and save the configuration
	public void setConfiguration(Properties props) {
		for (String key : props.stringPropertyNames()) {
			conf.setProperty(key, props.getProperty(key));
		}
		saveConfiguration();
	}

	/**
	 * Rewrites the whole properties file from conf and then copies every entry into the settings.
	 * getConfiguration reads from the settings, so a value set with save=false is not returned by
	 * getConfiguration until a save happens.
	 */
	public void saveConfiguration() {
		File propfile = getPropertiesFile();
		propfile.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(propfile)) {
			conf.store(writer, null);
		} catch (IOException ex) {
			ThemisLogger.logger.warning("Error while saving application configuration properties to "+propfile.getAbsolutePath());
		}
		
		for (String p : conf.stringPropertyNames()) {
			getSettings().setProperty(p, conf.getProperty(p));
		}
	}

	public String getConfiguration(String key) {
		return getConfiguration(key, null);
	}
	
	/**
	 * This is a central place to get the properties for project configuration
	 * It looks in the open project's properties first, then in the application settings
	 */
	public String getConfiguration(String key, String defaultValue) {
		String result = null;
		//first look in the project properties ->
		if (project!=null && project.isOpen()) result = project.getProjectProperty(key, null);
		// ... return directly, if property was found
		if (result!=null) return result;
		
		// ... continue with local properties, even if project is not activated
		// will return null or defaultValue, if key is not present in settings
		return getSettings().getProperty(key, defaultValue);
	}
	
	public Locale getLocale() {
		return Locale.getDefault();
	}

	/**
	 * The listed columns are hidden unless explicitly set to "show". All other columns are shown
	 * unless set to something other than "show".
	 */
	@Deprecated
	public boolean showAttribute(String col) {
		String[] defaultFalse = new String[] {
			"title",
			" control",
			SHOW_OBS_MEASURE,
			SHOW_OBS_QUANTITY,
			SHOW_LOC_DIMENSION,
			SHOW_OBS_FREETEXT1,
			SHOW_OBS_FREETEXT2,
			SHOW_OBS_FREETEXT3,
			SHOW_OBS_LANGTEXT1,
			SHOW_OBS_LANGTEXT2,
			SHOW_OBS_RISK,
			SHOW_OBS_TOPIC
		};
		for (String c: defaultFalse) {
			if (c.equals(col))
				return "show".equals(getConfiguration(CONF_ATTRIBUTE_VISIBILITY+"."+col, "hide"));
		}
		return "show".equals(getConfiguration(CONF_ATTRIBUTE_VISIBILITY+"."+col, "show"));
	}

	public void setLoadTemplateFile(boolean v) {
		setConfiguration(CONF_TEMPLATE_CHK_BOX, (v? "show": "hide"), true);
	}
	public boolean getLoadTemplateFile() {
		// The default "null" is a literal string, so the check box counts as off until "show" is
		// stored.
		return "show".equals(getConfiguration(CONF_TEMPLATE_CHK_BOX, "null"));
	}

	/**
	 * The folder is cached on first use and falls back in this order: the project root from
	 * settings, then user.home/Documents, then user.home itself.
	 */
	public File getCurrentFolder() {
		if (currentFolder == null) {
			currentFolder = getSettings().getFolderProjectRoot().getValue(true);
		}
		String userHome = System.getProperty("user.home");
		if (!currentFolder.isDirectory()) {
			currentFolder = new File(userHome, "Documents");
		}
		if (!currentFolder.isDirectory()) {
			currentFolder = new File(userHome);
		}
		return currentFolder;
	}

	public void setCurrentFolder(File currentFolder) {
		this.currentFolder = currentFolder;
	}
	
	/**
	 * An unset folder gives File(""), an empty relative path, not null.
	 */
	public File getPathExportFolder() {
		return (new File(getConfiguration(CONF_EXPORT_FOLDER, "")));
	}

	public void setPathExportFolder(File pathExportFolder) {
		setConfiguration(CONF_EXPORT_FOLDER, pathExportFolder.getAbsolutePath(), true);
	}

	public File getPathUnpackFolder() {
		return (new File(getConfiguration(CONF_UNPACK_FOLDER, "")));
	}

	public void setPathUnpackFolder(File pathExportFolder) {
		setConfiguration(CONF_UNPACK_FOLDER, pathExportFolder.getAbsolutePath(), true);
	}
	
	public File getPathUpdateFolder() {
		return (new File(getConfiguration(CONF_UPDATE_SOURCE, "")));
	}

	public void setPathUpdateFolder(File pathExportFolder) {
		setConfiguration(CONF_UPDATE_SOURCE, pathExportFolder.getAbsolutePath(), true);
	}

	public File getPathExportKubus360() {
		return (new File(getConfiguration(CONF_EXPORT_FOLDER_KUBUS360, "")));
	}

	public void setPathExportKubus360(File pathExportFolder) {
		setConfiguration(CONF_EXPORT_FOLDER_KUBUS360, pathExportFolder.getAbsolutePath(), true);
	}
	
	public File getPathTemplateLocationObservation() {
		return (new File(getConfiguration(CONF_TEMPLATE_LOCATION_OBSERVATION, "")));
	}

	public void setPathTemplateLocationObservation(File pathTemplateLocationObservation) {
		setConfiguration(CONF_TEMPLATE_LOCATION_OBSERVATION, pathTemplateLocationObservation.getAbsolutePath(), true);
	}

	/**
	 * The project property is set only while a project is open. The application setting is always
	 * changed in memory, but saved to file only in admin mode.
	 */
	public void setPlanLongside(String longside) {
		if(project.isOpen()) {
			project.setProjectProperty(CONF_PLAN_LONGSIDE, longside);
		}
		setConfiguration(CONF_PLAN_LONGSIDE, longside, adminMode);
	}

	public String getPlanLongside() {
		if(project.isOpen()) {
			return project.getProjectProperty(CONF_PLAN_LONGSIDE, "5000");
		}
		return getConfiguration(CONF_PLAN_LONGSIDE, "5000");
	}

	public void setPictureImportFolder(File pathPictureImportFolder) {
		setConfiguration(CONF_PICTURE_IMPORT_FOLDER, pathPictureImportFolder.getAbsolutePath(), true);
	}

	public File getPictureImportFolder() {
		return (new File(getConfiguration(CONF_PICTURE_IMPORT_FOLDER, "")));
	}

	public void setIconImportFolder(File pathIconImportFolder) {
		setConfiguration(CONF_ICON_IMPORT_FOLDER, pathIconImportFolder.getAbsolutePath(), true);
	}

	public File getIconImportFolder() {
		return (new File(getConfiguration(CONF_ICON_IMPORT_FOLDER, "")));
	}
	
	public void setDocumentImportFolder(File pathDocumentImportFolder) {
		setConfiguration(CONF_DOCUMENT_IMPORT_FOLDER, pathDocumentImportFolder.getAbsolutePath(), true);
	}

	public File getDocumentImportFolder() {
		return (new File(getConfiguration(CONF_DOCUMENT_IMPORT_FOLDER, "")));
	}

	public File getFileFolder() {
		return (new File(getConfiguration(CONF_FILEFOLDER, "")));
	}

	public void setFileFolder(File fileFolder) {
		setConfiguration(CONF_FILEFOLDER, fileFolder.getAbsolutePath(), true);
	}
	
	public void setSystemLanguage() {
		String lang = getConfiguration(CONF_LANGUAGE, "Deutsch");
		// Any value other than these two leaves the JVM default locale unchanged.
		if ("Deutsch".equals(lang)) Locale.setDefault(new Locale("de","DE"));
		else if ("English".equals(lang)) Locale.setDefault(new Locale("en","UK"));
	}
	public String getSystemLanguage() {
		return "de";
	}
	
	public void setLastSystemStart() {
		setConfiguration(CONF_LAST_SYSTEM_START, System.currentTimeMillis() + "", true);
	}
	/**
	 * Returns -1 when the key is missing or cannot be parsed as an integer.
	 */
	public BigInteger getLastSystemStart() {
		String lastSystemStart = getConfiguration(CONF_LAST_SYSTEM_START, "-1");
		try {
			return new BigInteger(lastSystemStart);
		}
		catch (Exception ex) {
			return new BigInteger("-1");
		}
	}
	
	/**
	 * Returns false when currentTime is before the recorded last start. In that case the stored
	 * value is kept, so every later check also fails until the clock passes it. For example,
	 * stored 1000 and current 900 gives false. With no valid stored value (-1), the current time
	 * is recorded and the check passes. The value stored on success comes from
	 * System.currentTimeMillis(), not from currentTime.
	 */
	public boolean checkLastSystemStartTime(BigInteger currentTime) {
		BigInteger lastSystemStart = getLastSystemStart();
		getLogger().fine("last THEMIS use: "+Util.formatDate(new Date(lastSystemStart.longValue()), Util.DATETIME_XML, getTimeZone()));
		if(lastSystemStart.compareTo(new BigInteger("-1")) == 0) {
			setLastSystemStart();
			return true;
		}
		// the current time must not be before the last recorded start
		if(currentTime.compareTo(lastSystemStart) == -1) {
			return false;
		}
		setLastSystemStart();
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
		setDebug(mode, Level.FINER);
	}
	
	/**
	 * null and unknown values switch debug mode off. "ja", "true" and "yes" switch it on but log
	 * at SEVERE only.
	 */
	public void setDebug(String debugLevel) {
		if (debugLevel == null) debugLevel = "";
		switch(debugLevel.toLowerCase()) {
		case "ja": case "true": case "yes":
			setDebug(true, Level.SEVERE);
			break;
		case "performance": case "fine":
			setDebug(true, Level.FINE);
			break;
		case "detail": case "finer":
			setDebug(true, Level.FINER);
			break;
		case "database": case "finest":
			setDebug(true, Level.FINEST);
			break;
		default:
			setDebug(false);
			break;
		}
	}
	
	/**
	 * The project logger and all its handlers get level when mode is true and INFO when it is
	 * false. While a project is open, switching on starts a new timestamped trace file in the
	 * project's db folder, and switching off closes it.
	 */
	public void setDebug(boolean mode, Level level) {
		debugMode = mode;

		project.getLogger().setLevel(mode ? level : Level.INFO);
		for (Handler handler : project.getLogger().getHandlers()) {
			handler.setLevel(mode ? level : Level.INFO);
		}
		if (project.isOpen()) {
			try {
				if (mode) {
					File traceFile = new File(new File(project.getProjectFolder(), "db"), "trace_"+Util.formatDate(new Date(), Util.DATETIME_FILE, getTimeZone())+".sql");
					getProject().getDatastorage().setTraceFile(traceFile, getProject().getFileAccess());
				}
				else {
					getProject().getDatastorage().closeTraceFile();
				}
			}
			catch (IOException ex) {
				getProject().getLogger().severe("Cannot create database trace file");
			}
		}
		project.getLogger().info("Debug mode "+(mode?"":"de")+"activated with level "+level);
		
		// notify all listening callbacks
		getActionProvider().invokeAction(ThemisAction.DEBUG_CHANGED);
	}

	public boolean isLocationEdit() {
		return locationEdit;
	}

	public void setLocationEdit(boolean locationEdit) {
		this.locationEdit = locationEdit;
	}
	
	/**
	 * Unit codes are 1 for days, 2 for weeks, 3 for months and 4 for years; any other code counts
	 * as days. Any null argument returns null. Calendar clamps at month ends, so 31 January plus 1
	 * month gives the last day of February. A negative count moves the date back.
	 */
	public static Date applyPeriodToDate(Date dt, Integer idUnit, Integer count) {
		if (dt==null || idUnit==null || count==null) {
			return null;
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		int field;
		switch(idUnit) {
			case (1): field = Calendar.DAY_OF_YEAR; break;
			case (2): field = Calendar.WEEK_OF_YEAR; break;
			case (3): field = Calendar.MONTH; break;
			case (4): field = Calendar.YEAR; break;
			default : field = Calendar.DAY_OF_YEAR; break;
		}
		cal.add(field, count);
		return cal.getTime();
	}
    
    /**
     * Extracts the valid images from an upload attribute
     * @return the image upload items without upload detail 2
     */
    public static ArrayList<UploadItem> getExportImages(UploadAttribute att) {
        return getExportImages(att.getImageUploadItems());
    }
    /**
     * Items whose upload detail is 2 are left out; all others are kept in their original order.
     */
    public static ArrayList<UploadItem> getExportImages(ArrayList<UploadItem> items) {
        ArrayList<UploadItem> imageitems = new ArrayList<UploadItem>();
        for (UploadItem item: items) {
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

	/**
	 * Only the system administrator and the application user who creates the respective project
	 * are allowed to edit templates
	 * 
	 * @return  The result of the permission logic should return if edit of templates is allowed
	 */
	@Deprecated
	public boolean isEditTemplateAllowed() {
		return isUserAdministrator();
	}

	/**
	 * Only the system administrator and the application user who creates the respective project
	 * are allowed to edit templates
	 * 
	 * @return  Returns if the current user has administrator permission
	 */
	public boolean isUserAdministrator() {
		// Only the exact FULL license level can grant permission. "*" allows every user. Otherwise
		// the setting is a comma-separated list, compared without case after trimming both sides.
		// A null username never matches.
		if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
			// editing templates is offered only for the full version
			return false;
		}
		CmsUser u = project.getUser();
		if (u == null) return false;

		// check if the administrator was set in system or project settings
		String username = u.getUsername();
		String usernames = app.getSettings().getPermissionEditTemplates();
		getProject().getLogger().info("Checking Admin permission for username '"+username+"', allowed are: "+usernames);

		// trim the username before comparing
		if (username!=null) username = username.trim();

		if ("*".equals(usernames)) {
			// allow editing for all users
			return true;
		}
	
		String[] names = usernames.split(",");
		for (String n : names) {
			if (n.trim().equalsIgnoreCase(username)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Repairs the H2 database of a project folder in these steps: back it up to
	 * repair/<timestamp>/, recover a SQL script, rebuild themis.h2.db from that script, and move
	 * the script next to the backup. On any exception the broken file is renamed themis_fail.h2.db
	 * and the backup is restored.
	 */
	public void repairDatabase(File projectDir) {
		File dir = new File(projectDir, "db");
		String db = "themis";
		File dbFile = new File(dir, db+".h2.db");
		File dbFileBackup = new File(projectDir, "repair/"+Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone())+"/themis.h2.db");

		boolean success = false;
		boolean dbReplaced = false;
		String errorMessage = null;
		
		// if the project that is to be repaired is opened directly, close it beforehand
		if (getProject().isOpen() && getProject().getProjectFolder().equals(projectDir)) {
			// An open project holds the database file, so the project being repaired is closed
			// first, without export and without waiting.
			getProject().closeProject(new Closing().withoutExport().withoutWaiting(), null);
		}
		
		try {
			// copy the database to backup location, because the database file will be changed during repair
			dbFileBackup.getParentFile().mkdirs();
			// The copy must finish before Recover runs. It is the only copy left once dbFile is
			// deleted, and the failure branch moves it back into place.
			Util.copy(dbFile, dbFileBackup);

			// actually analyse the current database file
			Recover r = new Recover();
			RunScript script = new RunScript();
			// Recover reads the database in dir and writes a SQL script, themis.h2.sql, next to
			// it. Nothing is changed until the backup has been checked below.
			r.runTool(new String[] {"-dir", dir.getAbsolutePath(), "-db", db});
			
			// make sure the backup of the database is available before changing anything
			if (dbFileBackup.isFile()) {
				// now replace the existing database file by the repaired one
				dbReplaced = true;
				dbFile.delete();
				// MV_STORE=FALSE makes H2 rebuild the older page-store file themis.h2.db, the same
				// name that dbFile and the backup use. The database file is deleted just before
				// this call, so the rebuild starts from the recovered script alone.
				script.runTool(new String[] {"-url", "jdbc:h2:"+dir.getAbsolutePath()+"/themis;MV_STORE=FALSE",
					"-script", dir.getAbsolutePath()+"/themis.h2.sql",
					"-checkResults"});

				File sqlFile = new File(dir, "themis.h2.sql");
				sqlFile.renameTo(new File(dbFileBackup.getParentFile(), "themis.h2.sql"));
				success = true;
				app.getDialog().showInfoDialog("Datenbank repariert");
			}
		}
		catch (IOException ex) {
			errorMessage = ex.getMessage();
		}
		catch (SQLException ex) {
			errorMessage = ex.getMessage();
		}
		catch (Exception ex) {
			errorMessage = ex.getMessage();
		}

		// if something failed: reinstall the database from backup
		if (!success) {
			// This runs only when success was never set, whether an exception was thrown or the
			// backup was missing.
			if (dbReplaced) {
				if (dbFile.isFile()) dbFile.renameTo(new File(dir, "themis_fail.h2.db"));
				dbFileBackup.renameTo(new File(dir, "themis.h2.db"));
			}
			app.getDialog().showErrorDialog("Fehler beim Reparieren: "+errorMessage+"<br>Die alte Datenbank-Version wird wiederhergestellt");
		}
	}

	// flag to indicate that an update process is in progress
	private boolean updateRunning;
	
	public void setUpdateRunning(boolean b) {
		updateRunning = b;
		getProject().getLogger().info("Update process set to '"+(b?"TRUE":"FALSE")+"'");
	}
	
	public boolean isUpdateRunning() {
		return updateRunning;
	}
	
	/**
	 * Calling this creates the singleton if it does not exist yet. With no project, an anonymous
	 * logger is returned.
	 */
	public static Logger getLogger() {
		ThemisProject p = getInstance().getProject();
		return p==null ? Logger.getAnonymousLogger() : p.getLogger();
	}
	
	/**
	 * Server codes that fail the first check are always enabled. For the others, a Java 8 runtime
	 * needs update 202 or later: "1.8.0_191" gives false, and "1.8.0" with no update part also
	 * gives false. Any version not starting with "1.8" is enabled.
	 */
	public static boolean isServerEnabled(String servercode) {
		if (!ThemisCloudServer.isHetznerServer(servercode)) return true;

		// Hetzner servers need at least Java 8 Update 202
		String jvmversion = System.getProperty("java.version");
		if (jvmversion.startsWith("1.8")) {
			if (jvmversion.split("_").length>1) {
				String subversion = jvmversion.split("_")[1];
				if (Util.parseInt(subversion, 0) >= 202) return true;
			}
		}
		else return true;
		
		return false;
	}

	/**
	 * Without a main window the panel is not shown, and an empty result is returned.
	 */
	public ThemisTaskResult showFxPanel(ThemisFxPanel fx) {
		ThemisTaskResult result = new ThemisTaskResult();
		if (getMainWindow()!=null) {
			fx.showAsSwingDialog(getMainWindow());
			result = fx.getResult();
		}
		return result;
	}
	
}
