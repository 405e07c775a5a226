/*
 * Hooks the application into the NetBeans module lifecycle: startup wiring, the shutdown veto,
 * one-time setup values and clearing cached module configuration. restored() defers its setup to
 * the event thread and attaches Listener to the main window. Listener finishes the setup once the
 * window opens, and it calls readSetupConfig, the background update check and the local-project
 * prompt. closing() saves settings and may ask the user or close the open project. It returns
 * false to keep the application running, or stops the database server and clears module
 * configuration. deleteModuleConfig runs both at startup and after an approved close.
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
import at.grid.themis.ontology.ThemisProjectUpdater;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisDatabaseServer;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.util.Util;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.imageio.spi.IIORegistry;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.modules.ModuleInstall;
import org.openide.windows.WindowManager;

public class Installer extends ModuleInstall {

    /**
     * When false, closing() skips both the close-project feedback and the confirm dialog, so
     * shutdown proceeds directly to stopping the server.
     */
    public static boolean ask = true;
    
    @Override
    public void restored() {
        // Publishes the build label through the netbeans.buildnumber property; it is made of the
        // project version plus fixed values.
        System.setProperty("netbeans.buildnumber", ThemisProject.VERSION + " [" + 2167 + "] - " + "26.03.2025");

        // Deferred to the event thread so the window manager's main window exists when the
        // listener is attached.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // Removes cached module configuration before the rest of the startup work.
                deleteModuleConfig();

                // Listener to recognise Open/Close of Application
                Frame f = WindowManager.getDefault().getMainWindow();
                f.addWindowListener(new Listener());

                // Init Themis Application
                ThemisApplication.getInstance(null);
                if(OntologyFileAccessImpl.doForceDebug()) {
                    ThemisApplication.getInstance().setDebug(true);
                }
                // Set Action Provider for Ontology
                ThemisApplication.getInstance().setActionProvider(ThemisActionProvider.getInstance());

                // Passes the main frame to THEMIS.setAssistantMoveListener.
                THEMIS.setAssistantMoveListener(f);

                ViewHelper.showStartScreen();
            }
        });
    }

    @Override
    public boolean closing() {
        // Returning false from this method vetoes the platform shutdown; returning true lets it
        // continue.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        boolean doClose = true;

        // find the opened welcome tc
        ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent) WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
        // The welcome component may not be open, so its split layout is saved only when it is
        // found.
        if(null != tc) {
            tc.saveSplitSettings();
        }
        // Settings are written before any prompt, so they are saved even when the user then
        // cancels the close.
        ThemisApplication.getInstance().getSettings().saveToFile();
        if(ask) {
            // With an open project the user chooses between saving, discarding and staying; with
            // no project a plain close-or-cancel dialog decides.
            if(project.isOpen()) {
                Closing closing = THEMIS.getCloseProjectFeedback(new Closing());

                // The user chose not to close, so shutdown is vetoed without touching the project.
                if(closing.dontClose) {
                    return false;
                }
                // Closes the project under a progress dialog, using the choices collected in
                // closing.
                ThemisTaskWithDialog.createTask("progress.saving-project", ph -> {
                    ProjectHelper.closeProject(closing, ph);
                });

                // The project state is checked again after the close task; if it is still open,
                // shutdown is vetoed.
                if(!project.isOpen()) {
                    doClose = true;
                } else {
                    return false;
                }
            } else {
                // The result is true only when the first button, the close label, is chosen; the
                // cancel label leaves doClose false.
                doClose = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.reallyCloseTHEMISNotif.text"), //$NON-NLS-1$
                        ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.closeTHEMIS.text"), //$NON-NLS-1$
                        new String[] { ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.close.text"), //$NON-NLS-1$
                                ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.cancel.text") }); //$NON-NLS-1$
            }
        }
        if(doClose) {
            // The start screen is shown before the server stops and the configuration is deleted.
            ViewHelper.showStartScreen();
            // stop server
            BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
             
                @Override
                public void run() {

                    ThemisDatabaseServer server = ThemisDatabaseServer.getInstance();
                    // A failing stopServer jumps straight to the catch, so the floating license is
                    // not released in that case.
                    try {
                        server.stopServer();

                        // Release floating license
                        ThemisLicense license = ThemisApplication.getInstance().getLicense();
                        // Only a floating license is handed back to its server; other license
                        // types need no release.
                        if(license.isFloatingLicense()) {
                            license.releaseFloatingLicense();
                        }

                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }, ThemisApplication.getInstance().getProject().getResourceText("progress.closing-project"));
            // Clears module configuration again so that none of it is left for the next start.
            deleteModuleConfig();
        }
        return doClose;
    }

    /**
     * Listener to handle the opened event of the main window
     */
    public class Listener extends WindowAdapter {

        @Override
        public void windowOpened(WindowEvent event) {
            ThemisApplication app = ThemisApplication.getInstance();

            // do inits, which need to be done after the initial installation
            app.setThemisDialog(Dialogs.getInstance());
            
            // The dialog, image handler, project file access and GUI manager are set before
            // setTitle, which reads from the GUI manager just created.
            app.setImageHandler(new OntologyImageHandlerImpl());

            app.getProject().setFileAccess(new ThemisFileAccess());
            app.setGUImanager(new ThemisGUImanager(app));
            app.getGUImanager().setTitle();

            // check system times
            boolean lastSystemStartError = app.checkLastSystemStartTime(new BigInteger("" + System.currentTimeMillis()));
            if(lastSystemStartError == false) {
                THEMIS.getLicense().removeLicense();
            }

            // check for floating server installed
            if(THEMIS.getLicense().checkServerConnection()) {
                THEMIS.getLicense().activateLicense();
            }


            System.setProperty("java.library.path", "./javafx/bin");

            // Setup values are applied before the SYSTEM phase update, so that update sees changes
            // such as a new project root or update source.
            Installer.readSetupConfig();
            ThemisProjectUpdater.getInstance().update(ThemisProjectUpdater.Phase.SYSTEM, null);

            ViewHelper.showStartScreen();

            // DPI scaling is applied unless the user setting turns automatic scaling off.
            if(!app.getSettings().getNoAutoDPIscaling()) {
                THEMIS.setDPIscaling();
            }

            // check for update
            if(THEMIS.getLicense().hasMaintenance()) {
                SwingWorker sw2 = new SwingWorker() {

                    @Override
                    protected Integer doInBackground() throws Exception {
                        ThemisApplication.getInstance().getProject().getLogger().info("checking for updates ...");
                        UpdateManager um = new UpdateManager();

                        // check for java update
                        boolean jreChanged = false;
                        // The JRE is checked first unless the file-access setting skips it; if a
                        // JRE update happened, the module update is skipped in this run.
                        if(!OntologyFileAccessImpl.skipJavaCheck()) {
                            jreChanged = um.checkAndUpdateJRE(false);
                        }
                        if(! jreChanged) {
                            ThemisApplication.getInstance().setUpdateRunning(true);
                            // The exception is logged inside the try, so setUpdateRunning(false)
                            // is still reached when execute fails.
                            try {
                                um.execute(false, true, null);
                            } catch (Exception e) {
                                ThemisApplication.getInstance().getProject().getLogger().severe(e.getMessage());
                            }
                            ThemisApplication.getInstance().setUpdateRunning(false);
                        }
                        return 0;
                    }
                };

                sw2.execute();
            }

            // look for additional templates
            DemoPackManager demo = DemoPackManager.getInstance();
            // When newer templates exist, the user is asked whether to download them. A refusal
            // records the version as ignored, while agreeing downloads it under a cancellable
            // progress dialog.
            if(demo.isNewVersionAvailable()) {
                if(app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. Sollen diese heruntergeladen werden?")) {

                    ThemisTaskWithDialog.createTaskWithCounterAndCancel("Vorlagen werden heruntergeladen", ph -> demo.downloadTemplates(ph));
                } else {
                    demo.setIgnoreNewVersion();
                }
            }

            // Registers JPEG 2000 and JBIG2 readers with the default ImageIO registry so that
            // images in those formats can be decoded.
            IIORegistry registry = IIORegistry.getDefaultInstance();
            registry.registerServiceProvider(new J2KImageReaderSpi());
            registry.registerServiceProvider(new JBIG2ImageReaderSpi());

            // check for local projects
            ArrayList<ThemisFolder> localProjects = app.getProject().checkLocalProjects();
            // A project is opened only when the user confirms in the panel and has also selected
            // one.
            if(!localProjects.isEmpty()) {
                ThemisLocalProjectsPanel panel = new ThemisLocalProjectsPanel();
                panel.showDialog();
                if(panel.doOpenProject()) {
                    if(panel.getSelectedProject() != null ) {
                        ThemisFolder f = panel.getSelectedProject();
                        ProjectHelper.openProject(f);
                    }
                }
            }

            // find the opened welcome tc
            ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent) WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
            // Restores the split layout that closing() saved, when the welcome component is
            // present.
            if(null != tc) {
                tc.applySplitSettings();
            }

        }
    }

    /**
     * Parse the setup.properties file and apply the values
     */
    public static void readSetupConfig() {
        // check for setup file
        // parameter:
        // license.floating=host
        // license.key=keyOnSecondeLicenseServer
        // folder.root=c:\temp
        // system.ram=16384
        // update.source=themis
        // update.source=c:/lib/themis/update

        File f = new File("setup.properties");
        // With no setup.properties in the working directory, the set stays empty and the loop
        // below does nothing.
        Properties p = new Properties();
        if(f.isFile()) {
                FileReader fr;
                // A read failure is swallowed, and processing continues with whatever the
                // Properties object already holds.
                try {
                    fr = new FileReader(f);
                    p.load(fr);
                    fr.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
        }

        // process all found parameters
        for(String k : p.stringPropertyNames()) {
            String v = p.getProperty(k);
            switch(k) {
                case "license.floating":
                    ThemisApplication.getInstance().getLicense().setFloatingServer(v);
                    // The floating server host is set first because activateLicense is called
                    // right after it.
                    ThemisApplication.getInstance().getLicense().activateLicense();
                    break;
                case "license.key":
                    ThemisApplication.getInstance().getLicense().activateLicenseOnServer(v);
                    break;
                case "folder.root":
                    // set the root folder (folder.root = c:\lib\temp)
                    File fRoot = new File(v);
                    // A missing root folder is created. The setting changes only if the path is a
                    // directory afterwards, so a failed mkdirs leaves the old root in place.
                    if(!fRoot.isDirectory()) {
                        fRoot.mkdirs();
                    }
                    if(fRoot.isDirectory()) {
                        ThemisApplication.getInstance().getSettings().getFolderProjectRoot().setValue(fRoot);
                    }
                    break;
                case "system.ram":
                    // Only a value that parses to more than zero is stored. For example, "16384"
                    // gives 16384, so system.system.ram is set to "16384" and the configuration is
                    // rewritten.
                    int ram = Util.parseInt(v, 0);
                    if(ram > 0) {
                        Properties prop = new Properties();
                        prop.setProperty("system.system.ram", v);
                        ThemisApplication.getInstance().setConfiguration(prop);
                        THEMIS.updateThemisConf();
                    }
                    break;
                case "update.source":
                    // "themis", in any letter case, selects source 0; an existing directory
                    // selects source 1 and becomes the update folder, and any other value changes
                    // nothing.
                    if("themis".equalsIgnoreCase(v)) {
                        ThemisApplication.getInstance().getSettings().setProperty("system.update.source.selection", "0");

                    } else {
                        File updateFolder = new File(v);
                        if(updateFolder.isDirectory()) {
                            ThemisApplication.getInstance().getSettings().setProperty("system.update.source.selection", "1");
                            ThemisApplication.getInstance().setPathUpdateFolder(updateFolder);
                        }
                    }

                    break;
            }
        }
        // Renames the file with a timestamp so the same values are not applied again at the next
        // start. If no file exists, the rename simply fails.
        f.renameTo(new File(f.getParentFile(), "setup" + Util.formatDate(new Date(), Util.DATETIME_FILE, TimeZone.getDefault()) + ".properties"));
    }

    /**
     * Delete the user configuration of that module
     */
    public static void deleteModuleConfig() {
        Logger.getAnonymousLogger().info("Deleting module configuration");
        // Two locations are cleared, one under AppData/Roaming and one directly under the home
        // folder.
        File file = new File(System.getProperty("user.home"), "AppData/Roaming/.themis/dev/config/Modules");
        Util.delete(file);
        file = new File(System.getProperty("user.home"), ".themis/dev/config/Modules");
        Util.delete(file);
    }
}
