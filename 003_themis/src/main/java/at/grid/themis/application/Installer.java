/*
 * Hooks the application into the NetBeans module lifecycle across startup and shutdown. validate
 * refuses a second running instance, clears the platform's cached module configuration and deletes
 * outdated module JARs. restored then queues configuration on the event thread and attaches
 * Listener to the main window, whose windowOpened does the rest of startup once the window
 * appears. closing decides whether the application may exit and releases resources if so. The
 * static startupTracker is shared by these phases: started in validate, given checkpoints along
 * the way, and stopped near the end of windowOpened.
 */
package at.grid.themis.application;

import at.grid.cms.OntologyFileAccessImpl;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.RibbonActionStateListener;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileAccess;
import at.grid.themis.application.api.ThemisGUImanager;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.util.SingleInstanceGuard;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.application.welcome.ThemisWelcomeTopComponent;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisLoggerOutputStream;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisProjectUpdater;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.javafx.JavaFxUtilities;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.task.ThemisTask;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.Util;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.spi.IIORegistry;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.openide.modules.ModuleInstall;
import org.openide.windows.WindowManager;

/**
 * The platform calls validate, then restored, and later closing on exit; Listener runs in between,
 * once the main window opens.
 */
public class Installer extends ModuleInstall {

	/**
	 * When false, closing skips every confirmation and project-save dialog and goes straight to
	 * shutdown.
	 */
	public static boolean ask = true;

	/**
	 * Static so that validate, restored and the Listener all add checkpoints to the same
	 * measurement; it logs only after windowOpened hands it the application logger.
	 */
	static PerformanceTracker startupTracker = new PerformanceTracker();

	/**
	 * Ensures that only a single instance of the application is running.
	 *
	 * If THEMIS is already running, a message dialog is shown and the application exits.
	 */
	@Override
	public void validate() throws IllegalStateException {

		// check to ensure only one instance of the application is running
		if(!SingleInstanceGuard.lockInstance()) {
			// The message is modal, so exit with status 0 happens only after the user dismisses
			// it; nothing further of this module runs for the second instance.
			JOptionPane.showMessageDialog(null, "THEMIS läuft bereits.");
			System.exit(0);
		}

		// Started only after the lock succeeds, so a rejected second instance never begins a
		// measurement.
		startupTracker.start();
		startupTracker.checkpoint("Tracker created");

		// Also called in restored and closing, so stale cached module state is cleared at each of
		// these points.
		deleteModuleConfig();

		// Delete "old" JAR files from "themis/modules" if present.
		String moduleFilenames[] = new String[]{
				"at-grid-cms.jar",
				"at-grid-themis-libs.jar",
				"at-grid-themis-ontology.jar",
				"at-grid-themis-special.jar",
				"at-grid-themis-templatematching.jar",
				"javafx.jar",
				"org-pushingpixels-flamingo.jar"
		};

		boolean foundOldJars = false;
		// Each JAR is looked up relative to the working directory; missing files are skipped and a
		// failed delete only prints its stack trace, so startup continues either way.
		for(String fn : moduleFilenames) {
			File f = new File("./themis/modules/"+fn);
			if( f.exists() ) {
				try {
					f.delete();
					foundOldJars = true;
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	@Override
	public void restored() {

		// Composes the netbeans.buildnumber system property from ThemisProject.VERSION and a fixed
		// bracketed build suffix.
		System.setProperty("netbeans.buildnumber", ThemisProject.VERSION + " ["+2219+"] - "+"09.04.2026");
		// The remaining setup touches Swing and the window system, so it is queued on the event
		// dispatch thread instead of running in the platform's startup thread.
		SwingUtilities.invokeLater(() -> {
			JavaFxUtilities.ensureInitialized();
			deleteModuleConfig();

			Frame f = WindowManager.getDefault().getMainWindow();
			f.addWindowListener(new Listener());

			// Called with null before any of the no-argument getInstance calls below, and before
			// the debug mode and keep-local flag are read from OntologyFileAccessImpl.
			ThemisApplication.getInstance( null );
			ThemisApplication.getInstance().setDebug( OntologyFileAccessImpl.getDebugMode().toLowerCase() );
			if( OntologyFileAccessImpl.doKeepLocalData() ) ThemisApplication.getInstance().getSettings().setKeepLocal(true);

			startupTracker.checkpoint("Startup configuration applied");

			// Runs before the action provider and start screen are set up, so license, folder and
			// update settings from setup.properties are in place for them.
			readSetupConfig();

			startupTracker.checkpoint("Setup read");

			ThemisApplication.getInstance().setActionProvider(ThemisActionProvider.getInstance());
			RibbonActionStateListener.install();

			THEMIS.setAssistantMoveListener(f);

			ViewHelper.showStartScreen();
			startupTracker.checkpoint("Welcome screen initialised");
		});
	}

	@Override
	public boolean closing() {
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		boolean doClose = true;

		// Split settings and system settings are saved before any dialog, so they persist even
		// when the user then cancels the exit.
		ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent) WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
		if (tc != null) {
			tc.saveSplitSettings();
		}
		ThemisApplication.getInstance().getSystemSettings().saveToFile();

		// Returning false from closing vetoes the platform shutdown; both early returns below keep
		// the application running.
		if( ask ) {
			if( project.isOpen() ) {
				// The feedback object carries the user's choice; dontClose means the user aborted,
				// otherwise it is passed on to closeProject to decide how the project is saved.
				Closing closing = THEMIS.getCloseProjectFeedback(new Closing());
				if( closing.dontClose ) {
					return false;
				}
				// Project closing runs through a task with a progress counter; the open state is
				// re-checked afterwards and a project that is still open vetoes the exit.
				ThemisTaskWithDialog.createTaskWithCounter("progress.saving-project", (ph)-> ProjectHelper.closeProject(closing, ph));
				// project is still open if closing did not succeed
				if( project.isOpen() ) {
					return false;
				}
				doClose = true;
			} else {
				// With no open project, the user confirms via a two-button dialog whose texts come
				// from the module Bundle; its result becomes doClose.
				doClose = Dialogs.getInstance().showConfirmDialog(
						ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.reallyCloseTHEMISNotif.text"),
						ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.closeTHEMIS.text"),
						new String[]{
								ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.close.text"),
								ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.cancel.text")
						});
			}
		}

		// Cleanup runs only when exit is allowed: background tasks are cancelled first, then a
		// floating license is handed back before temp data, cached module config and the instance
		// lock go.
		if( doClose ) {
			app.cancelBackgroundTasks();
			if( app.getLicense().isFloatingLicense() ) {
				app.getLicense().releaseFloatingLicense();
			}
			ViewHelper.showStartScreen();
			File f = app.getApplicationDataTempFolder();
			Util.deleteContent(f);
			deleteModuleConfig();
			// Releasing the lock last lets a new instance start only after this one has cleaned
			// up.
			SingleInstanceGuard.release();
		}
		return doClose;
	}

	/**
	 * Inner, non-static class registered on the main frame in restored; only windowOpened is
	 * overridden.
	 */
	public class Listener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent event) {
			ThemisApplication app = ThemisApplication.getInstance();

			// The tracker is given the logger here, so checkpoints from this point on go to the
			// application log.
			startupTracker.setLogger(ThemisApplication.getLogger());
			startupTracker.checkpoint("Window opened");

			ThemisApplication.getLogger().fine("executing Installer startup ...");

			// Dialog, image handler and project file access are set before anything below that may
			// show dialogs or read files.
			app.setThemisDialog( Dialogs.getInstance());
			app.setImageHandler( new OntologyImageHandlerImpl());
			app.getProject().setFileAccess(new ThemisFileAccess());

			ThemisLogger.addFileHandler(app.getApplicationDataLogFolder());
			// delete log files older than 10 days in the background
			Thread delLogThread = new Thread(()-> {
				File fld = app.getApplicationDataLogFolder();
				ThemisApplication.getLogger().fine("Checking logs in "+fld.getAbsolutePath());

				// Reference time is now minus 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, i.e. ten
				// days; log files dated before it are deleted.
				Date dtRef = new Date();
				dtRef.setTime(dtRef.getTime() - 10L*24*60*60*1000);
				// A file named logs.zip is deleted on every start regardless of age.
				for(File f : fld.listFiles() ) {
					String fn = f.getName();

					if( "logs.zip".equals(fn) ) {
						f.delete();
					}

					if( fn.startsWith("themis_") ) {
						// Takes the ten characters right after the seven-character prefix
						// "themis_" as the file's date; names shorter than 17 characters would
						// throw here.
						String dtStr = fn.substring(7, 17);

						Date dt = Util.parseDate(dtStr, Util.DATE_ISO, app.getTimeZone(), new Date() );
						if( dt.before(dtRef) ) {
							ThemisApplication.getLogger().fine("Deleting LOG "+f.getAbsolutePath());
							f.delete();
						}
					}
					// A 5 ms pause per file keeps the background cleanup from competing hard with
					// startup for disk access.
					try {
						Thread.sleep(5);
					}catch(InterruptedException e) {}

				}

			});
			// As a daemon thread, the cleanup does not keep the JVM alive if the application exits
			// first.
			delLogThread.setDaemon(true);
			delLogThread.start();


			// Anything written to standard error from now on becomes SEVERE log records; the true
			// argument enables auto-flush so lines are not held in the buffer.
			System.setErr(new PrintStream(new ThemisLoggerOutputStream(ThemisApplication.getLogger(), Level.SEVERE), true));

			app.setGUImanager(new ThemisGUImanager(app));
			app.getGUImanager().setTitle();
			app.setMainWindow(THEMIS.getMainWindow());

			app.synchronizeProjectTemplates();
			// The current time is passed as a BigInteger; when the check returns false, the stored
			// license is removed before the background activation below runs.
			boolean lastSystemStartError = app.checkLastSystemStartTime(new BigInteger(""+System.currentTimeMillis()));
			if(!lastSystemStartError) {
				THEMIS.getLicense().removeLicense();
			}

			startupTracker.checkpoint("Application primary initialisation done");

			// Activation is attempted only when the license server is reachable; otherwise the
			// task returns without changes.
			ThemisTask.createBackgroundTask("activating license",
					(ph)-> { if( !THEMIS.getLicense().checkServerConnection() ) return;
					THEMIS.getLicense().activateLicense();
			});

			System.setProperty("java.library.path", "./javafx/bin");

			// The SYSTEM-phase update runs with no project argument, before the start screen is
			// shown again.
			ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.SYSTEM, null);
			startupTracker.checkpoint("THEMIS internal update done");

			ViewHelper.showStartScreen();

			startupTracker.checkpoint("Start screen loaded");

			// DPI scaling is applied unless either the startup flag or the system setting disables
			// it.
			if( !OntologyFileAccessImpl.skipDpiScaling() ) {
				if(!app.getSystemSettings().getNoAutoDPIscaling()) THEMIS.setDPIscaling();
			}

			// Bundled templates are imported when no template folder is configured, and on a first
			// start, where the first-start wizard has already stored the default folder.
			if (!app.getSystemSettings().getFolderTemplates().hasValue() || app.isFirstStart()) {
				// import templates if no template folder is set
				ArrayList<TemplateDescription> templates = DemoPackManager.getInstance().getProjectTemplates();
				// The bundled templates are imported into the project template folder; the true
				// flag is passed through to importProjectTemplates.
				DemoPackManager.getInstance().importProjectTemplates(templates,
						app.getSystemSettings().getFolderTemplateProject(), true);
			}

			// The update check runs only with maintenance and off the event thread, so a slow
			// server does not block the user interface.
			if( THEMIS.getLicense().hasMaintenance() ) {
				SwingWorker sw2 = new SwingWorker<Integer, String>() {

					@Override
					protected Integer doInBackground() throws Exception {
						ThemisApplication.getInstance().getProject().getLogger().info("checking for THEMIS software updates ...");
						UpdateManager um = new UpdateManager();
						boolean jreChanged = false;
						if( !OntologyFileAccessImpl.skipJavaCheck() ) {
							jreChanged = um.checkAndUpdateJRE(false);
						}

						// When the JRE check reports a change, the application update is skipped
						// in this run.
						if( !jreChanged ) {
							ThemisApplication.getInstance().setUpdateRunning(true);
							try {
								um.execute(false, true, null);
							}catch(Exception e) {
								ThemisApplication.getInstance().getProject().getLogger().severe(e.getMessage());
							}
							// Reached even if execute throws, because the exception is caught and
							// logged above, so the running flag is always reset.
							ThemisApplication.getInstance().setUpdateRunning(false);
						}
						return 0;
					}
				};
				sw2.execute();
			}

			// Check for download if new templates are available
			DemoPackManager demo = DemoPackManager.getInstance();
			// Runs in the background; if a newer template version exists, the user is asked
			// whether to download it; on refusal that version is marked ignored via
			// setIgnoreNewVersion.
			ThemisTask.createBackgroundTask("Checking templates on server",
					(ph)->{
						if(demo.isNewVersionAvailable()) {
							if(app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. Sollen diese heruntergeladen werden?"))
								ThemisTaskWithDialog.createTaskWithCounterAndCancel("Vorlagen werden heruntergeladen", (ph2)-> demo.downloadTemplates(ph2));
							else
								demo.setIgnoreNewVersion();
						}
			});

			// initialize stuff to make tooltips appear as wanted
			UIManager.put("ToolTip.background", Color.BLACK);
			// Black tooltips with white text and border, and zero initial delay, so tooltips
			// appear as soon as the pointer rests.
			UIManager.put("ToolTip.foreground", Color.WHITE);
			UIManager.put("ToolTip.border", BorderFactory.createLineBorder(Color.WHITE));
			ToolTipManager.sharedInstance().setInitialDelay(0);

			// register JPEG2000 and JBIG2 Spi
			final IIORegistry registry = IIORegistry.getDefaultInstance();
			// Registering these reader providers lets ImageIO decode JPEG 2000 and JBIG2 images,
			// which the default registry cannot read alone.
			registry.registerServiceProvider(new J2KImageReaderSpi());
			registry.registerServiceProvider(new JBIG2ImageReaderSpi());


			// Check Projekte, die noch ausgecheckt oder lokal abgespeichert sind
			ArrayList<ThemisFolder> localProjects = app.getProject().checkLocalProjects();

			// The dialog is shown only when checked-out or locally cached projects exist; the
			// count appears in the message.
			if(!localProjects.isEmpty()) {
				int result = app.getDialog().showInfoOptionDialog("<html>Es sind noch <b>"+localProjects.size()+" Projekte</b> ausgecheckt bzw. lokal zwischengespeichert. Sollen diese Projekte zurückgespeichert werden? <br><br>"
						+ "Wenn Sie weiterhin unterwegs arbeiten wollen, wählen Sie 'Nein', ansonsten können Sie die Projekte zurückspeichern.</html>", "Lokal gespeicherte Projekte", new String[]{"Zurückspeichern", "Nein"});
				// Index 0 is the first button, the restore option; any other result leaves the
				// projects local.
				if(result == 0) {
					// Zurückspeichern
					ThemisUtil.restoreCheckedOutProjects(localProjects);
					app.getActionProvider().invokeAction(ThemisAction.PROJECT_WRITTEN_BACK.from(this, "project restored to remote"), false);
				}
			}
			startupTracker.stop();

			// Split settings are applied only after the start screen and dialogs above, matching
			// the save in closing.
			ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent) WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
			if (tc != null) {
				tc.applySplitSettings();
			}
		}
	}

	/**
	 * Applies settings from setup.properties in the working directory, then renames it with a
	 * timestamp so the next start does not apply it again. A missing or unreadable file leaves the
	 * properties empty, so no key is applied; the rename of a missing file does nothing. Because
	 * the path is relative, getParentFile is null and the new name is resolved in the working
	 * directory. The settings are saved at the end.
	 */
	public static void readSetupConfig() {
		File f = new File("setup.properties");
		Properties p = new Properties();

		if( f.isFile() ) {
			try {
				FileReader fr = new FileReader(f);
				p.load(fr);
				fr.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		for( String k : p.stringPropertyNames() ) {
			// Keys are lowercased so matching ignores case, while values keep their case;
			// unrecognised keys are ignored.
			String key = k.toLowerCase();
			String v = p.getProperty(k);

			switch( key ) {
			case "license.floating" : // local floating server
				ThemisApplication.getInstance().getLicense().setFloatingServer( v );
				ThemisApplication.getInstance().getLicense().activateLicense();
				break;
			case "license.key" :
				ThemisApplication.getInstance().getLicense().activateLicenseOnServer( v );
				break;
			// For both folder keys, a missing directory is created first and the setting changes
			// only if the path is a directory afterwards, so a failed mkdirs leaves it untouched.
			case "folder.template" : {
				File fTemplate = new File(v);
				if( !fTemplate.isDirectory() ) {
					fTemplate.mkdirs();  // create TEMPLATE folder if not exists
				}
				if( fTemplate.isDirectory() ) {
					ThemisApplication.getInstance().getSystemSettings().getFolderTemplates().setValue( fTemplate );
				}
				break;
			}
			case "folder.root" :  {
				File fRoot = new File(v);
				if( !fRoot.isDirectory() ) {
					fRoot.mkdirs(); // create ROOT folder if not exists
				}
				if( fRoot.isDirectory() ) {
					ThemisApplication.getInstance().getSystemSettings().getFolderProjectRoot().setValue( fRoot );
				}
				break;
			}
			case "system.ram" :
				// Non-numeric values parse to 0 and, with any value of 0 or less, are ignored;
				// otherwise the value is stored as system.system.ram and the configuration is
				// updated.
				int ram = Util.parseInt(v, 0);
				if( ram > 0 ) {
					Properties prop = new Properties();
					prop.setProperty("system.system.ram", v);
					ThemisApplication.getInstance().setConfiguration( prop );
					THEMIS.updateThemisConf();
				}
				break;
			case "system.logo" : {
				File fLogo = new File(v);
				if( fLogo.isFile() ) {
					ThemisApplication.getInstance().setConfiguration("system.project.logo", fLogo.getAbsolutePath(), true);
				}
				break;
			}
			// The value picks the update source: the keyword themis (any case), an http or https
			// URL stored as a custom update server, or an existing directory stored as selection
			// 1; anything else is only logged.
			case "update.source" :
				if( "themis".equalsIgnoreCase( v ) ) {
					ThemisApplication.getInstance().getSystemSettings().setProperty( "system.update.source.selection", "0" );
				} else if( v.startsWith("http://") || v.startsWith("https://") ) {
					// an update server of one's own (see UpdateManager.getUpdateUrls)
					ThemisApplication.getInstance().setConfiguration("system.update.source.selection", "0", false);
					ThemisApplication.getInstance().setConfiguration("system.update.server", v, true);
				} else {
					File updateFolder = new File( v );
					if( updateFolder.isDirectory() ) {
						ThemisApplication.getInstance().setConfiguration("system.update.source.selection", "1", false);
						ThemisApplication.getInstance().setConfiguration("system.update.source", updateFolder.getAbsolutePath(), false);
						ThemisApplication.getInstance().saveConfiguration();
					} else {
						ThemisApplication.getLogger().severe("Update folder in seupt.properties is not a directory: "+v);
					}
				}
				break;
			// The server code is stored only if checkServerCode accepts it; otherwise it is logged
			// and the setting left unchanged.
			case "server.code" :
				if( ThemisCloudServer.checkServerCode(v) ) {
					ThemisApplication.getInstance().getSettings().setThemisServerCode(v);
				} else {
					ThemisApplication.getLogger().severe( "THEMIS Server code is inavlid: "+v );
				}
				break;
			}
		}

		// Rename the processed configuration file with a timestamp
		f.renameTo( new File( f.getParentFile(), "setup"+Util.formatDate(new Date(), Util.DATETIME_FILE, TimeZone.getDefault())+".properties") );

		ThemisApplication.getInstance().getSettings().saveToFile();
	}

	/**
	 * Deletes the cached module configuration of the platform in the user directory.
	 */
	public static void deleteModuleConfig() {
		// Removes the Modules config and var/cache folders under both the
		// AppData/Roaming/.themis/dev layout and the .themis/dev layout in the home directory,
		// whichever exists.
		Logger.getAnonymousLogger().info("Deleting module configuration");
		File file = new File(System.getProperty("user.home"), "AppData/Roaming/.themis/dev/config/Modules");
		Util.delete(file);
		file = new File(System.getProperty("user.home"), "AppData/Roaming/.themis/dev/var/cache");
		Util.delete(file);
		file = new File(System.getProperty("user.home"), ".themis/dev/config/Modules");
		Util.delete(file);
		file = new File(System.getProperty("user.home"), ".themis/dev/var/cache");
		Util.delete(file);
	}

}
