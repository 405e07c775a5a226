/*
 * Manages the life cycle of the application's current project: finding projects by UUID under the
 * root folder, creating one through a dialog panel, opening an existing project folder and closing
 * the open one. Creating and opening first close any open project through closeProject, which
 * stores the user's answer in the shared static closeProject flag; the caller reads that flag to
 * decide whether to go on. Long work runs in modal NetBeans progress dialogs. After that, except
 * under a viewer license, the event selection dialog opens and then the event, plan or location
 * list. isOnNetworkDrive decides the network flag handed to the application when it creates or
 * loads a project.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.CreateProjectPanel;
import at.grid.themis.application.EventSelectionPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.filechooser.FileSystemView;

import org.geotools.resources.SwingUtilities;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Notification;

public class ProjectHelper {

    /**
     * Shared view used only to ask for the type description of a drive or file system root.
     */
    private static FileSystemView fsv = FileSystemView.getFileSystemView();
    /**
     * Result of the last close dialog: true after a confirmed close, false after a cancel. It
     * starts true so openProject proceeds when no project was open, and it keeps its old value
     * when closeProject finds no open project.
     */
    private static boolean closeProject = true;
    /**
     * Set by createProject and openProject just before they call closeProject, so the dialog uses
     * the "other project opened" texts; closeProject resets it once that dialog has been shown.
     */
    private static boolean otherProjectOpened = false;

    /**
     * Loads the properties of every project found under the configured root folder and collects
     * those whose "project.uuid" equals the argument. A null UUID yields an empty list, and
     * several matching folders all appear. A malformed UUID string makes UUID.fromString throw,
     * which ends the scan.
     */
    public static List<ThemisFile> checkProjectUUID(UUID projectUUID) {
        List<ThemisFile> uuidProjects = new ArrayList<ThemisFile>();
        if (projectUUID != null) {
            File rootFolder = ThemisApplication.getInstance().getSettings().getFolderProjectRoot().getValue(true);
            List<ThemisFile> projects = THEMIS.findThemisProjects(rootFolder);
            for (ThemisFile project : projects) {
                // The properties must be loaded before getProperties can return their values.
                project.loadProperties();
                Properties props = project.getProperties();
                String uuidString = props.getProperty("project.uuid", null);
                if (uuidString != null) {
                    UUID uuid = UUID.fromString(uuidString);
                    if (uuid.equals(projectUUID)) {
                        uuidProjects.add(project);
                    }
                }
            }
        }
        return uuidProjects;
    }

    /**
     * Returns whatever initialiseDialog returns, or null when all floating licenses are in use, a
     * viewer may not create, the user cancels closing the open project, or the chosen folder is
     * already a project. The license checks come before closing, so a refused user keeps the open
     * project.
     */
    public static ThemisFile createProject(ThemisFile projectFolder, File rootFolder, CreateProjectPanel dlgPanel) {
        final ThemisApplication app = ThemisApplication.getInstance();

        if (app.getLicense().allLicensesInUse()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("license.floating-all-in-use", app.getLocale()));
            return null;
        }
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return null;
        }

        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            closeProject(true, null);
            // closeProject, called just above, set this flag; false means the user cancelled, so
            // the open project stays and nothing is created.
            if (!closeProject) {
                return null;
            }
        }

        // A caller may pass a prepared panel; otherwise a new one is used and preset with the
        // given folder or root folder.
        final CreateProjectPanel pnl = dlgPanel == null ? new CreateProjectPanel() : dlgPanel;
        if (projectFolder == null) {
            if (rootFolder != null) {
                pnl.setProjectFolder(rootFolder);
            }
        } else {
            if (projectFolder.isProject()) {
                return null;
            }
            pnl.setProjectFolder(projectFolder.getFile());
        }

        // The SimpleAction given to the panel holds all the creation work; its execute result
        // reports whether creation succeeded.
        return pnl.initialiseDialog(new SimpleAction() {

            // Written by the progress runnable inside run and read after the blocking progress
            // dialog returns, because the runnable's own Boolean result is discarded.
            boolean success = true;

            @Override
            public boolean execute() {
                boolean res;
                // Both a file name and a valid folder are required; otherwise the panel's folder
                // info is shown as a warning and false is returned.
                if (pnl.hasProjectFilename() && pnl.hasValidProjectFolder()) {
                    ProgressRunnable<Boolean> runner = new ProgressRunnable() {
                        @Override
                        public Boolean run(ProgressHandle ph) {
                            ThemisProgressHandler tph = new ThemisProgressHandler(ph);
                            // Computed before creation because createProject takes the network
                            // flag as an argument.
                            boolean networkDrive = ProjectHelper.isOnNetworkDrive(pnl.getProjectFolder());

                            ThemisUtil.setProjectIcon(pnl.getProjectFolder());
                            // Start time for the OPENPROJECT log lines, each of which prints the
                            // elapsed milliseconds, e.g. "1500 ms" when a step ends 1.5 s after
                            // this point.
                            Date dt0 = new Date();
                            ThemisProject project = app.createProject(pnl.getProjectFolder(), null, true, networkDrive, tph);
                            // If the new project did not open, the attribute, folder and template
                            // steps are skipped and success becomes false.
                            if (!project.isOpen()) {
                                project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, process failed");
                                success = false;
                                return false;
                            }

                            project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, begin project element update");

                            // Copies the panel fields into the project element and saves it once
                            // at the end. The logo path comes from the "system.project.logo"
                            // configuration and is uploaded only when that file exists. A forced
                            // UUID from the panel replaces the element's UUID.
                            CmsProject projectEle = project.getProjectElement();
                            projectEle.setAttributeValue("projecttitle", pnl.getProjectTitle());
                            projectEle.setAttributeValue("projectnumber", pnl.getProjectNumber());
                            projectEle.setAttributeValue("customer", pnl.getProjectClient());
                            projectEle.setAttributeValue("info", pnl.getProjectInfo());
                            projectEle.setAttributeValue("projectlocation", pnl.getProjectLocation());
                            String projectLogo = app.getConfiguration("system.project.logo", null);
                            if (projectLogo != null && !projectLogo.isEmpty()) {
                                File projectLogoFile = new File(projectLogo);
                                if (projectLogoFile.exists()) {
                                    projectEle.getUploadAttribute("projectlogo").addUpload(projectLogoFile);
                                }
                            }
                            String uuid = pnl.getForcedUUID();
                            if (uuid != null) {
                                projectEle.setUUID(uuid);
                            }
                            projectEle.save();
                            project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, finished project element updated");

                            ThemisFile projectfolder = new ThemisFile(project.getProjectFolder());
                            // The parent of the new project folder becomes the remembered
                            // open-project folder.
                            File projectFolderParent = projectfolder.getProjectFolder().getParentFile();
                            app.getSettings().getFolderOpenProject().setValue(projectFolderParent);
                            project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, project folder defined");
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED);
                            project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, action invoked (location save)");
                            // Only while a project is open: when no root folder is configured, the
                            // rootFolder argument is used, or else the project's parent folder.
                            // After that the root-changed action fires and the manager view is
                            // enabled.
                            if (app.isProjectOpen()) {

                                File themisRootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
                                if (themisRootFolder == null) {
                                    //themis folder was not set
                                    if (rootFolder != null) {
                                        app.getSettings().getFolderProjectRoot().setValue(rootFolder);
                                    } else {
                                        app.getSettings().getFolderProjectRoot().setValue(projectFolderParent);
                                    }
                                }

                                ThemisActionProvider.getInstance().invokeAction(ThemisAction.ROOT_FOLDER_CHANGED, true);
                                ViewHelper.enableTopComponent(ViewHelper.TC.MANAGER);
                                project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, event list updated");
                            }
                            pnl.setProjectFolder(projectfolder);
                            // Special applications skip the template step entirely.
                            if (!ThemisLicense.isSpecialApplication(app)) {

                                File f = pnl.getTemplateFile();
                                project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, finished retrieving/unpacking template file");

                                // The application flag records whether a template file was chosen,
                                // and it guards the loading below.
                                app.setLoadTemplateFile(f != null);
                                if (app.getLoadTemplateFile()) {
                                    project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, begin loading template");
                                    ph.setDisplayName(app.getProject().getResourceText("template.loading.text"));
                                    try {
                                        String infoText = project.getResourceText("template.loading.info");
                                        String infoTitle = project.getResourceText("template.loading.title");
                                        // A file ending in ".themis" (in any case) is imported as
                                        // an archive through importZip. Any other file is loaded
                                        // as a template after every template-use setting is
                                        // switched on, followed by a SETTINGS_CHANGED action.
                                        if (f != null && f.getName().toLowerCase().endsWith(".themis")) {
                                            infoText = project.getResourceText("archive.loading.info");
                                            infoTitle = project.getResourceText("archive.loading.title");
                                        }
                                        Notification notify = THEMIS.notify(1, infoTitle, infoText);
                                        if (f != null && f.getName().toLowerCase().endsWith(".themis")) {
                                            project.importZip(f, false, false, true, true, true, null, true, null);
                                        } else if (f != null) {
                                            app.getSettings().setTemplateUseTexts(true);
                                            app.getSettings().setTemplateUseLists(true);
                                            app.getSettings().setTemplateUseIcons(true);
                                            app.getSettings().setTemplateUseAttributes(true);
                                            app.getSettings().setTemplateUseSettings(true);
                                            app.getSettings().setTemplateUseContacts(true);
                                            app.getSettings().setTemplateUseDocuments(true);
                                            project.getTemplateManager().loadTemplate(f);
                                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.SETTINGS_CHANGED);
                                        }
                                        project.getLogger().fine("OPENPROJECT: " + (new Date().getTime() - dt0.getTime()) + " ms, finished loading template");
                                        notify.clear();
                                    } catch (Exception ex) {
                                        //template loading errors are ignored
                                    }
                                }
                            }
                            return true;
                        }
                    };
                    // Shows a modal progress dialog and blocks until the runnable finishes, so
                    // success is final on the next line.
                    BaseProgressUtils.showProgressDialogAndRun(runner, app.getProject().getResourceText("project.creating.text"), false);
                    // Viewer licenses get no event selection. Afterwards a negative current event
                    // id leads to the event list and any other id leads to the plan list.
                    if (success && !ThemisLicense.isViewer(app)) {
                        final EventSelectionPanel epanel = new EventSelectionPanel();
                        epanel.showDialog();

                        if (app.getProject().getCurrentEventId() < 0) {
                            ViewHelper.showEventList();
                        } else {
                            ViewHelper.showPlanList();
                        }
                    }
                    res = success;
                } else {
                    Dialogs.getInstance().showWarningDialog(pnl.getFolderInfo());
                    res = false;
                }
                return res;
            }
        });
    }

    /**
     * Closes without marking the PROJECT_CLOSED action to wait for execution.
     */
    public static void closeProject(SimpleAction updateActions) {
        closeProject(false, updateActions);
    }

    /**
     * response[0] is the confirmation and response[1] the "keep event unlocked" checkbox. The
     * checkbox dialog is used only when the license is above viewer level,
     * checkForCurrentEvent(false) holds and event locking is enabled; otherwise a plain confirm
     * fills response[0] and the checkbox counts as unchecked. With no open project only a warning
     * is shown.
     */
    public static void closeProject(boolean waitForTrigger, final SimpleAction updateActions) {
        final ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        boolean onlyViewerLicense = ThemisLicense.isLessThanSpecialApplication(app);
        boolean[] response = new boolean[]{false, false};

        if (project != null && project.isOpen()) {
            // Callers that are about to create or open another project get different dialog texts.
            if (otherProjectOpened) {
                if (!onlyViewerLicense && app.isProjectOpen() && app.getProject().checkForCurrentEvent(false) && app.getSettings().getDoLockEvents()) {
                    response = Dialogs.getInstance().showCheckboxDialog(app.getProject().getResourceText("ExplorerTopComponent.closeProjectOtherProjectOpened.text"),
                            app.getProject().getResourceText("ExplorerTopComponent.closeProjectShortOtherProjectOpened.text"),
                            new String[]{
                    app.getProject().getResourceText("app.core.text.closeproject", app.getLocale()),
                    app.getProject().getResourceText("app.core.text.cancel", app.getLocale())},
                            app.getProject().getResourceText("app.core.text.keepeventunlocked", app.getLocale()));
                } else {
                    response[0] = Dialogs.getInstance().showConfirmDialog(app.getProject().getResourceText("ExplorerTopComponent.closeProjectOtherProjectOpened.text"),
                            app.getProject().getResourceText("ExplorerTopComponent.closeProjectShortOtherProjectOpened.text"));
                }
                otherProjectOpened = false;
            } else {
                if (!onlyViewerLicense && app.isProjectOpen() && app.getProject().checkForCurrentEvent(false) && app.getSettings().getDoLockEvents()) {
                    response = Dialogs.getInstance().showCheckboxDialog(app.getProject().getResourceText("ExplorerTopComponent.closeProject.text"),
                            app.getProject().getResourceText("ExplorerTopComponent.closeProjectShort.text"),
                            new String[]{
                    app.getProject().getResourceText("app.core.text.closeproject", app.getLocale()),
                    app.getProject().getResourceText("app.core.text.cancel", app.getLocale())},
                            app.getProject().getResourceText("app.core.text.keepeventunlocked", app.getLocale()));
                } else {
                    response[0] = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("CloseProjectAction.closeProject.text"), app.getProject().getResourceText("ExplorerTopComponent.closeProjectShort.text"));
                }
            }
            // On confirmation the current event is locked unless the user ticked the checkbox. The
            // project is then closed inside a progress dialog, PROJECT_CLOSED fires, updateActions
            // runs and the flag is set to true. On cancel the flag is set to false.
            if (response[0]) {
                if (!onlyViewerLicense && !response[1] && app.getProject().checkForCurrentEvent(false) && app.getSettings().getDoLockEvents()) {
                    CmsEvent currentEvent = project.getCurrentEvent();
                    // An id above -1 means a stored event, so only such an event is locked and
                    // saved.
                    if (currentEvent != null && currentEvent.getId() > -1) {
                        currentEvent.getBooleanAttribute("locked").setValue(true);
                        currentEvent.save();
                    }
                }
                final AtomicBoolean b = new AtomicBoolean();

                BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
                    @Override
                    public void run() {
                        app.closeProject(false, false);
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                ThemisAction a = ThemisAction.PROJECT_CLOSED;
                                // createProject and openProject pass true here, which marks the
                                // PROJECT_CLOSED action to wait for execution.
                                if (waitForTrigger) {
                                    a = a.setWaitForExecution();
                                }
                                app.getActionProvider().invokeAction(a);
                            }
                        });

                    }

                }, project.getResourceText("progress.saving-project"));
                // Runs only after the progress dialog has returned, so it sees the project already
                // closed.
                if (updateActions != null) {
                    updateActions.execute();
                }
                closeProject = true;
                ThemisLogger.logger.info("Project closed");
            } else {
                closeProject = false;
            }
        } else {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("ExplorerTopComponent.noProjectOpen.text"));
        }
    }

    /**
     * Checks the project folder of the ThemisFile; null gives false.
     */
    public static boolean isOnNetworkDrive(ThemisFile file) {
        if (file == null) {
            return false;
        }
        return isOnNetworkDrive(file.getProjectFolder());
    }

    /**
     * Returns true for a path starting with two backslashes. Otherwise it walks up to the file
     * system root and returns true only if that root's type description starts with "n", ignoring
     * case. A null file gives false.
     */
    public static boolean isOnNetworkDrive(File file) {
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        if (path.startsWith("\\\\")) {
            return true;
        }
        if (path.length() > 2) {
            String drive = path.substring(0, 2);
            String desc = fsv.getSystemTypeDescription(new File(drive));
            if (desc != null && desc.toLowerCase().startsWith("n")) {
                //the drive letter alone does not decide, the root check below does
            }
        }

        //walk up to the file system root
        File f = file;
        File ff = f;
        int counter = 0;
        // Example: "C:\a\b" goes to "C:\a", then "C:\", then null, so ff ends as "C:\" after 3
        // steps. The counter stops the walk after 100 parents.
        while (f != null && counter < 100) {
            ff = f;
            f = f.getParentFile();
            counter++;
        }
        String desc = fsv.getSystemTypeDescription(ff);

        // A null description, which FileSystemView may return, counts as not on a network drive.
        return desc != null && desc.toLowerCase().startsWith("n");
    }

    /**
     * Order: network check, validation, closing any open project, license checks, and finally
     * loading, which happens only if the last close was confirmed. A null or non-project
     * ThemisFile returns at once.
     */
    public static void openProject(final ThemisFile themis, final SimpleAction updateActions, boolean force, final File themisFile) {
        final ThemisApplication app = ThemisApplication.getInstance();
        final boolean isNetworkDrive = isOnNetworkDrive(themis);
        if (themis == null) {
            return;
        }
        if (!themis.isProject()) {
            return;
        }
        // updateActions is handed to the close as well, so it also runs right after a confirmed
        // close.
        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            closeProject(true, updateActions);
        }

        if (app.getLicense().allLicensesInUse()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("license.floating-all-in-use", app.getLocale()));
            return;
        }

        // With no license the user may activate the viewer license. isActionDeniedWithoutLicense
        // then decides whether opening continues.
        if (ThemisLicense.noLicense(app)) {

            boolean activateViewer = app.getDialog().showConfirmDialog(app.getProject().getResourceText("app.ExplorerTopComponent.noLicenseActivateViewer.text", app.getLocale()), app.getProject().getResourceText("app.core.text.noValidLicense", app.getLocale()));
            if (activateViewer) {
                app.getLicense().activateViewer();
            }
        }
        if (ThemisLicense.isActionDeniedWithoutLicense(app)) {
            return;
        }

        // False only after the user cancelled the last close dialog, which stops the open. If no
        // project was open, the flag still holds the answer from an earlier close.
        if (closeProject) {
            if (themis != null && themis.isProject()) {
                app.getSettings().getFolderOpenProject().setValue(themis.getProjectFolder().getParentFile());
                // The handler is sized for 11 steps, and run switches it to determinate with the
                // same 11 steps before loading.
                final ThemisProgressHandler p = new ThemisProgressHandler(app.getProject().getResourceText("app.core.text.openproject", app.getLocale()), 11);

                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        Notification notify = THEMIS.notify(1, app.getProject().getResourceText("app.core.text.loadproject", app.getLocale()), MessageFormat.format(app.getProject().getResourceText("ExplorerTopComponent.openProjectBubble.text"), themis.getFile().getName()));
                        p.switchToDeterminate(11);
                        app.getProject().getLogger().fine("saving project icon ...");
                        ThemisUtil.setProjectIcon(themis.getProjectFolder());

                        // Passes the network flag and the themisFile argument through to the
                        // application's loader, which reports progress to p.
                        app.loadProject(themis, false, true, isNetworkDrive, p, themisFile);

                        // When no root folder is configured, the opened project's parent becomes
                        // the root and the root-changed action fires.
                        File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
                        if (rootFolder == null) {
                            app.getSettings().getFolderProjectRoot().setValue(themis.getProjectFolder().getParentFile());
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ROOT_FOLDER_CHANGED);
                        }

                        // The event dialog is queued on the Swing event thread and only under a
                        // non-viewer license with a project open. After it, a negative current
                        // event id shows the event list, otherwise the location list, and then
                        // updateActions runs.
                        if (app.isProjectOpen() && !ThemisLicense.isViewer(app)) {
                            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {

                                    EventSelectionPanel epanel = new EventSelectionPanel();
                                    epanel.showDialog();
                                    if (app.getProject().getCurrentEventId() < 0) {
                                        ViewHelper.showEventList();
                                    } else {
                                        ViewHelper.showLocationlist();
                                    }

                                    if (updateActions != null) {
                                        updateActions.execute();
                                    }
                                }
                            });
                        }
                        // The notification is cleared and the progress handle finished, whatever
                        // the outcome of loadProject.
                        notify.clear();
                        p.done();
                    }
                };
                // Runs the loader in a modal progress dialog bound to p's handle, with a detail
                // label.
                BaseProgressUtils.showProgressDialogAndRun(runner, p.getProgressHandle(), true);
            }
        }
    }
}
