/*
 * Hooks into the NetBeans module lifecycle to start up and shut down the THEMIS desktop
 * application. restored() runs on the event thread: it clears a cached module folder, attaches a
 * Listener to the main window, wires the application singleton and shows the start screen. When
 * the main window opens, Listener finishes setup: UI services, licence handling, a startup script,
 * background updates, template downloads, image readers and recovery of local projects. closing()
 * saves settings, asks the user how to close any open project and stops the database server;
 * returning false vetoes the exit.
 */
package at.grid.themis.application;

import at.grid.cms.OntologyFileAccessImpl;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileAccess;
import at.grid.themis.application.api.ThemisGUImanager;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.application.welcome.ThemisWelcomeTopComponent;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.server.ThemisDatabaseServer;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.util.Util;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.imageio.spi.IIORegistry;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.modules.ModuleInstall;
import org.openide.windows.WindowManager;

public class Installer extends ModuleInstall {
        /**
         * When false, closing() skips both the project-close feedback and the confirmation dialog
         * and goes straight to shutdown with doClose still true.
         */
        public static boolean ask = true;
        @Override
        public void restored() {
                System.setProperty("netbeans.buildnumber", ThemisProject.VERSION+" ["+2061+"] - "+"28.07.2023");
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                                // clear the config/modules folder
                                File file = new File(System.getProperty("user.home"), "AppData/Roaming/.themis/dev/config/Modules");
                                // Removes the Modules folder under the user's roaming THEMIS
                                // config on every start.
                                Util.delete(file);
                                // listen for the main window being opened
                                Frame f = WindowManager.getDefault().getMainWindow();
                                // Attached before the window is shown, so Listener.windowOpened
                                // can run the rest of the startup sequence.
                                f.addWindowListener(new Listener());
                                
                                // prepare the ontology and place the start experience
                                ThemisApplication.getInstance();
                                if(OntologyFileAccessImpl.doForceDebug()) {
                                	ThemisApplication.getInstance().setDebug(true);
                                }
                                // The action provider must be in place before the start screen is
                                // shown, because the screen's actions go through it.
                                ThemisApplication.getInstance().setActionProvider(ThemisActionProvider.getInstance());
                                THEMIS.setAssistantMoveListener(f);
                                ViewHelper.showStartScreen();
                        }
                });
        }

        @Override
        public boolean closing() {
            ThemisApplication app = ThemisApplication.getInstance();
            ThemisProject project = app.getProject();
            boolean doClose = true;
            // The welcome component may not exist, so the null check guards the save of its
            // split-pane layout.
            ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent)WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
            if(tc!=null) {
                tc.saveSplitSettings();
            }
            // Settings are written before any dialog, so they persist even when the exit is vetoed
            // below.
            ThemisApplication.getInstance().getSettings().saveToFile();
    		if(ask) {
    			if(project.isOpen()) {
    				// Asks the user how to close the open project; dontClose cancels the whole
    				// exit by returning false.
    				Closing closing = THEMIS.getCloseProjectFeedback(new Closing());
    				if(closing.dontClose) {
    					return false;
    				}
    				// Closes the project inside a task with a progress dialog, passing the user's
    				// choices and the progress handle.
    				ThemisTaskWithDialog.createTask("progress.saving-project", (ph) -> {
    					ProjectHelper.closeProject(closing, ph);
    				});
    				// Rechecks after the task: a project that is still open means closing failed
    				// or was incomplete, so the exit is vetoed.
    				if(project.isOpen()) {
    					return false;  // we are not allowed to close because the project was not correctly and completely closed
    				}
    				doClose = true;
    			} else {
    				// With no open project, the user's answer to the close/cancel dialog alone
    				// decides whether to exit.
    				doClose = Dialogs.getInstance().showConfirmDialog(
                                            ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.reallyCloseTHEMISNotif.text"), 
                                            ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.closeTHEMIS.text"), 
                                            new String[] {ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.close.text"), ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.cancel.text")});
                    			 
    			}
    		}
    	    if(doClose) {
    	    	// switch to welcome screen
    	    	ViewHelper.showStartScreen();
    	    	
    	    	//close database connection
    	    	BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
    				// Stops the database server under a progress dialog titled from the project's
    				// resource text. An SQLException is only printed, and true is still returned,
    				// so the application exits anyway.
    				public void run() {
    					ThemisDatabaseServer server = ThemisDatabaseServer.getInstance();
    					try {
    						server.stopServer();
    					} catch (SQLException e) {
    						e.printStackTrace();
    					}
    				}
    	    	}, ThemisApplication.getInstance().getProject().getResourceText("progress.closing-project"));    	    	
    	    }
    	    return doClose;
        }
        
	/**
	 * Inner class, so each instance belongs to an Installer; it is registered only on the main
	 * window.
	 */
	public class Listener extends WindowAdapter
	{
		@Override
		public void windowOpened(WindowEvent event)
		{
			ThemisApplication app = ThemisApplication.getInstance();
			// The dialog, image handler, file access and GUI manager are set first, because the
			// steps below (title, confirm dialogs, project checks) use them.
			app.setThemisDialog(Dialogs.getInstance());
			app.setImageHandler(new OntologyImageHandlerImpl());
			app.getProject().setFileAccess(new ThemisFileAccess());
	    	app.setGUImanager(new ThemisGUImanager(app));
			app.getGUImanager().setTitle();
			// Passes the current time in milliseconds as a BigInteger. When the check returns
			// false, the locally stored licence is deleted.
			boolean lastSystemStartError = app.checkLastSystemStartTime(new BigInteger(System.currentTimeMillis()+""));
			if(!lastSystemStartError) {
				THEMIS.getLicense().deleteL4jLicense();
			}
			// Activation is attempted only when the licence server is reachable.
			if(THEMIS.getLicense().checkServerConnection()) {
    			THEMIS.getLicense().activateLicense();
    		}
			System.setProperty("java.library.path", "./javafx/bin");
			// check for configuration script
			File fScript = new File("bin/themis_konfiguration.cmd");
			// The script is written only if it is missing, so a copy edited by the user is kept.
			if(!fScript.exists()) {
				// create script and write a config file
				fScript.getParentFile().mkdirs();
				try {
					FileWriter fw = new FileWriter(fScript);
					fw.write("@echo off\r\n");
					fw.write("\r\n");
					fw.write("echo Konfiguration von THEMIS\r\n");
					fw.write("set /p v_ram=1. Eingabe RAM in MB (Enter=1650):\r\n");
					fw.write("set /p v_jdk=2. Sie haben Java 1.8 bereits installiert ('x'=ja, Enter=nein):\r\n");
					fw.write("\r\n");
					// An empty RAM answer falls back to 1350 MB, which then becomes the -Xmx value
					// in the generated themis.conf.
					fw.write("if \"%v_ram%\"==\"\" set v_ram=1350\r\n");
					fw.write(":feedback\r\n");
					fw.write("echo .\r\n");
					fw.write("echo Sie haben folgende Einstellung definiert:\r\n");
					fw.write("echo 1. RAM ist gesetzt auf %v_ram% MB\r\n");
					fw.write("\r\n");
					fw.write("if \"%v_jdk%\"==\"\" goto echo2\r\n");
					fw.write("echo 2. THEMIS verwendet ein bereits installierte Java\r\n");
					fw.write("goto writefile\r\n");
					fw.write(":echo2\r\n");
					fw.write("echo 2. THEMIS verwendet das mitgelieferte Java\r\n");
					fw.write("\r\n");
					fw.write(":writefile\r\n");
					fw.write("echo # THEMIS Konfiguraitons-Datei  /  THEMIS configuration file > ../etc/themis.conf\r\n");
					fw.write("echo default_userdir=\"${HOME}/.${APPNAME}/dev\" >> ../etc/themis.conf\r\n");
					fw.write("echo default_options=\"--branding themis -J-Xms1024m -J-Xmx%v_ram%m\" >> ../etc/themis.conf\r\n");
					fw.write("\r\n");
					// jdkhome points to the bundled ./jre/ only when the Java question was left
					// blank; answering 'x' keeps the system Java.
					fw.write("if \"%v_jdk%\"==\"\" echo jdkhome=\"./jre/\" >> ../etc/themis.conf\r\n");
					fw.write("\r\n");
					fw.write(":ende\r\n");
					fw.write("pause");
					fw.close();
				} catch (IOException ex) {
					// A write failure is only logged; startup carries on without the script.
					ThemisApplication.getInstance().getProject().getLogger().severe("Cannot create configuration script in /bin");
				}
			}
			ViewHelper.showStartScreen();
			// check maintenance time run update
			if(THEMIS.getLicense().hasMaintenance()) {
				// The update check runs off the event thread. The catch swallows every exception,
				// so updateRunning is always reset to false afterwards, and the returned 0 is
				// never read.
				SwingWorker sw2 = new SwingWorker(){

					@Override
					protected Integer doInBackground() throws Exception {
						ThemisApplication.getInstance().getProject().getLogger().info("checking for updates ...");
				        UpdateManager2 um = new UpdateManager2();
                        ThemisApplication.getInstance().setUpdateRunning(true);
				        try {
				        	um.execute(null);
						} catch (Exception e) {
							ThemisApplication.getInstance().getProject().getLogger().severe(e.getMessage());
							e.printStackTrace();
						}
                        ThemisApplication.getInstance().setUpdateRunning(false);
						return 0;
					}
				};
		 		sw2.execute();
			}
			// update the local THEMIS configuration file
			THEMIS.updateThemisConf();
			
			// automatic check for new paket versions
			DemoPackManager demo = DemoPackManager.getInstance();
			if(demo.isNewVersionAvailable()) {
                            // Accepting downloads the templates in a cancellable task with a
                            // counter; declining calls setIgnoreNewVersion.
                            if(app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. Sollen diese heruntergeladen werden?")) {
				    	ThemisTaskWithDialog.createTaskWithCounterAndCancel("Vorlagen werden heruntergeladen", (ph) -> {
				    		demo.downloadTemplates(ph);
				    	});
                            } else {
                                demo.setIgnoreNewVersion();
                            }
			}
			// register image readers for JPEG2000 and JBIG2
			IIORegistry registry = IIORegistry.getDefaultInstance();
			// Registering these providers with the default ImageIO registry lets ImageIO read
			// JPEG2000 and JBIG2 images.
			registry.registerServiceProvider(new J2KImageReaderSpi());
			registry.registerServiceProvider(new JBIG2ImageReaderSpi());
			// check for local recovery files
			ArrayList<ThemisFolder> localProjects = app.getProject().checkLocalProjects();
			// Local recovery projects trigger a selection dialog. A project opens only if the user
			// confirms and a folder is actually selected.
			if(!localProjects.isEmpty()) {
		        	ThemisLocalProjectsPanel panel = new ThemisLocalProjectsPanel();
		            panel.showDialog();
	        	    if (panel.doOpenProject()) {
	        	    	if(panel.getSelectedThemisFile()!=null) {
	        	    		ThemisFolder f = panel.getSelectedThemisFile();
	        	    		ProjectHelper.openProject(f);
	        	    	}
	        	    }
			}
			// apply GUI settings
			ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent)WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
			// Restores the split layout that closing() saved through saveSplitSettings.
			if(tc != null) {
				tc.applySplitSettings();
			} 
		}
	}
}
