/*
 * Hooks the application into the NetBeans platform module lifecycle. At startup, restored() runs
 * on the Swing event thread: it clears a cached modules folder, attaches a window listener to the
 * main frame, and wires the shared ThemisApplication singleton before showing the start screen.
 * When the main window opens, the nested Listener finishes setup: GUI services, license checks, a
 * generated configuration script, a background update check, a demo template offer, extra image
 * readers and an offer to reopen a local project. The platform calls closing() on exit; it saves
 * settings, asks how to handle an open project, then stops the database server and releases a
 * floating license before returning whether exit may proceed.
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
import at.grid.themis.ontology.license.ThemisLicense;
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

public class Installer
    extends ModuleInstall
{
    /**
     * Public static switch read only by closing(); when false, every confirmation and
     * project-close prompt is skipped, doClose stays true and the shutdown steps run straight
     * away.
     */
    public static boolean ask = true;

    @Override
    public void restored()
    {
        // Sets the build string the platform displays, combining the project version constant with
        // fixed build text.
        System.setProperty("netbeans.buildnumber", ThemisProject.VERSION + " [" + 2079 + "] - " + "09.02.2024");

        // Deferred with invokeLater so the main window, window listener and start screen are
        // touched on the event dispatch thread.
        SwingUtilities.invokeLater( new Runnable() 
                        {
                            public void run() 
                            {
                                // clean up the module configuration directory
                                File file = new File(System.getProperty("user.home"), "AppData/Roaming/.themis/dev/config/Modules");
                                Util.delete(file);
                                
                                Frame f = WindowManager.getDefault().getMainWindow();
                                // The rest of the startup runs in Listener.windowOpened, so it
                                // depends on this registration happening before the main window's
                                // open event fires.
                                f.addWindowListener(new Listener());
                                
                                // The singleton is obtained here first so it exists before the
                                // debug flag and action provider are set on it.
                                ThemisApplication.getInstance();
                                
                                // Debug mode is switched on only when the ontology file access
                                // reports forced debugging; otherwise the application's own
                                // setting is left alone.
                                if (OntologyFileAccessImpl.doForceDebug())
                                    ThemisApplication.getInstance().setDebug(true);
                                
                                ThemisApplication.getInstance().setActionProvider(ThemisActionProvider.getInstance());
                                THEMIS.setAssistantMoveListener(f);
                                ViewHelper.showStartScreen();
                            }
                        });
    }
    
    @Override
    public boolean closing() 
    {
        // Returning false vetoes the platform shutdown: this happens when the user cancels the
        // project dialog or the project is still open after the save task, and otherwise doClose
        // is returned.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        boolean doClose = true;
        // The welcome component may not be present, so its split layout is saved only when found;
        // settings are written to file before any dialog, so they persist even if exit is then
        // cancelled.
        ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent) WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
        if (tc != null)
            tc.saveSplitSettings();
        
        ThemisApplication.getInstance().getSettings().saveToFile();
        
        if (ask)
        {
            // a project is open => ask, how to close
            if (project.isOpen() )
            {
                // The returned Closing object carries the user's choices, and dontClose means exit
                // is abandoned entirely.
                Closing closing= THEMIS.getCloseProjectFeedback(new Closing());

                if (closing.dontClose)
                    return false;
                // project was closed - close application
                else
                {
                    // Closes the project inside a task with a progress dialog, passing the user's
                    // Closing choices and the progress handle to ProjectHelper.
                    ThemisTaskWithDialog.createTask("progress.saving-project", (ph) -> 
                    {
                        ProjectHelper.closeProject(closing,ph);
                    });
                    // Project state is checked again after the task; if it is still open, closing
                    // did not complete and exit is vetoed so the application stays up.
                    if (project.isOpen())
                        return false;
                    // project is closed => do close THEMIS
                    else
                        doClose= true;
                }
            }
            // no project is open => ask, if THEMIS should be closed
            else
            {
                // With no open project the user only confirms exit; the dialog gets a message, a
                // title and two button labels from the module Bundle, and its boolean result
                // becomes doClose.
                doClose = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.reallyCloseTHEMISNotif.text"), 
                                            ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.closeTHEMIS.text"), 
                                            new String[]{ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.close.text"),ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("Installer.cancel.text")});
            }
        }

        if (doClose)
        {
            ViewHelper.showStartScreen();
                            
            // Server stop and license release run inside a platform progress dialog titled from
            // the project's resource text; if stopServer throws SQLException, the trace is printed
            // and the license step after it in the try block is skipped.
            BaseProgressUtils.showProgressDialogAndRun(new Runnable()
            {
                @Override
                public void run()
                {
                    ThemisDatabaseServer server = ThemisDatabaseServer.getInstance();
                    try
                    {
                        // shutting down the server
                        server.stopServer();
                        
                        // close floating license
                        ThemisLicense license = ThemisApplication.getInstance().getLicense();
                        // Only floating licenses are released here; other license kinds are left
                        // as they are.
                        if (license.isFloatingLicense())
                            license.releaseFloatingLicense();
                        
                    }
                    catch (SQLException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }, ThemisApplication.getInstance().getProject().getResourceText("progress.closing-project"));
        }

        // Tells the platform whether to exit; when true, the server shutdown step has already run.
        return doClose;
    }
    
    /**
     * Inner listener registered on the main frame in restored(); windowOpened performs startup
     * steps that need the main window, in a fixed order: GUI services, licensing, script file,
     * background update, templates, image readers and the start project.
     */
    public class Listener extends WindowAdapter
    {
        @Override
        public void windowOpened(WindowEvent event)
        {
            ThemisApplication app= ThemisApplication.getInstance();
            
            app.setThemisDialog(Dialogs.getInstance());
            app.setImageHandler(new OntologyImageHandlerImpl());
            app.getProject().setFileAccess(new ThemisFileAccess());
            // setTitle is reached through getGUImanager(), so it must come after the GUI manager
            // has been set.
            app.setGUImanager(new ThemisGUImanager(app));
            app.getGUImanager().setTitle();
            
            // check the time of the last start of THEMIS
            boolean lastSystemStartError = app.checkLastSystemStartTime(new BigInteger(""+System.currentTimeMillis()));
            
            // remove the current license, if the start time check returned false
            if (!lastSystemStartError)
            {
                THEMIS.getLicense().removeLicense();
            }
            
            // activate the license, if the license server is reachable
            if (THEMIS.getLicense().checkServerConnection())
            {
                THEMIS.getLicense().activateLicense();
            }

            // native library path for JavaFX
            System.setProperty("java.library.path","./javafx/bin");

            // write configuration script if doesn't exist
            File fScript = new File("bin/themis_konfiguration.cmd");
            // The script is written only when bin/themis_konfiguration.cmd, relative to the
            // working directory, is missing, so an existing script is never overwritten; mkdirs
            // creates bin first.
            if (!fScript.exists())
            {
                fScript.getParentFile().mkdirs();
                FileWriter fw;
                try
                {
                    fw = new FileWriter(fScript);
                    // Lines end in CRLF for the Windows command interpreter; the script prompts
                    // for RAM and whether an installed Java is used, then writes etc/themis.conf
                    // one level above bin with the user dir, heap options and, unless an installed
                    // Java was chosen, a jdkhome pointing at the bundled jre folder.
                    fw.write("@echo off\r\n");
                    fw.write("\r\n");
                    fw.write("echo Konfiguration von THEMIS\r\n");
                    fw.write("set /p v_ram=1. Eingabe RAM in MB (Enter=1650):\r\n");
                    fw.write("set /p v_jdk=2. Sie haben Java 1.8 bereits installiert ('x'=ja, Enter=nein):\r\n");
                    fw.write("\r\n");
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
                    // The entered RAM becomes the maximum heap while the initial heap is fixed,
                    // e.g. entering 2048 yields -J-Xms1024m -J-Xmx2048m.
                    fw.write("echo default_options=\"--branding themis -J-Xms1024m -J-Xmx%v_ram%m\" >> ../etc/themis.conf\r\n");
                    fw.write("\r\n");
                    fw.write("if \"%v_jdk%\"==\"\" echo jdkhome=\"./jre/\" >> ../etc/themis.conf\r\n");
                    fw.write("\r\n");
                    fw.write(":ende\r\n");
                    fw.write("pause");
                    fw.close();
                }
                catch (IOException ex)
                {
                    // Failure is only logged, and startup continues without the script.
                    ThemisApplication.getInstance().getProject().getLogger().severe("Cannot create configuration script in /bin");
                }
            }

            // initialize controls
            ViewHelper.showStartScreen();

            // The update check runs only for licenses with maintenance, on a SwingWorker
            // background thread; updateRunning brackets the run and is reset even when execute
            // throws, because the exception is caught inside.
            if (THEMIS.getLicense().hasMaintenance())
            {
                final SwingWorker sw2 = new SwingWorker()
                {
                    @Override
                    protected Integer doInBackground() throws Exception
                    {
                        ThemisApplication.getInstance().getProject().getLogger().info("checking for updates ...");
                        UpdateManager2 um = new UpdateManager2();
                        ThemisApplication.getInstance().setUpdateRunning(true);
                        try
                        {
                            um.execute(null);
                        }
                        catch (Exception e)
                        {
                            ThemisApplication.getInstance().getProject().getLogger().severe(e.getMessage());
                            e.printStackTrace();
                        }

                        ThemisApplication.getInstance().setUpdateRunning(false);
                        return 0;
                    }
                };
                sw2.execute();
            }

            THEMIS.updateThemisConf();

            // check for new version of demo pack
            DemoPackManager demo = DemoPackManager.getInstance();
        
            // When a newer demo pack exists the user is asked; accepting downloads templates in a
            // cancellable task with a counter, while refusing calls setIgnoreNewVersion.
            if (demo.isNewVersionAvailable())
            {
                if (app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. "
                                                    + "Sollen diese heruntergeladen werden?"))
                {
                    ThemisTaskWithDialog.createTaskWithCounterAndCancel("Vorlagen werden heruntergeladen", (ph) ->
                    {
                        demo.downloadTemplates(ph);
                    });
                }
                else demo.setIgnoreNewVersion();
            }
            
            // Registers JPEG 2000 and JBIG2 readers with the default ImageIO registry, so ImageIO
            // can decode those formats for the rest of the session.
            IIORegistry registry = IIORegistry.getDefaultInstance();
            registry.registerServiceProvider(new J2KImageReaderSpi());
            registry.registerServiceProvider(new JBIG2ImageReaderSpi());

            // check available local projects
            ArrayList<ThemisFolder> localProjects = app.getProject().checkLocalProjects();
            // A project is opened only when the dialog reports open and a file was selected, so
            // cancelling leaves the start screen showing.
            if (!localProjects.isEmpty())
            {
                ThemisLocalProjectsPanel panel = new ThemisLocalProjectsPanel();
                panel.showDialog();

                // have a valid project to open?
                if (panel.doOpenProject() && panel.getSelectedThemisFile() != null)
                {
                    ThemisFolder f = panel.getSelectedThemisFile();

                    ProjectHelper.openProject(f);
                }
            }
            
            //reactivate split panes
            ThemisWelcomeTopComponent tc = (ThemisWelcomeTopComponent) WindowManager.getDefault().findTopComponent("ThemisWelcomeTopComponent");
            // Split settings saved in closing() are reapplied last, after the start screen and any
            // opened project; if the component is not found, nothing is restored.
            if (tc != null)
            {
               tc.applySplitSettings();
            }
        }
    }
}
