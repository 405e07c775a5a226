/*
 * Static helpers that run a project's lifecycle in the desktop client: finding projects by UUID,
 * creating them through a JavaFX wizard, filling a new project element from properties and
 * templates, opening and closing with license checks, and copying, renaming, moving or deleting
 * project folders on disk. Opening or creating first closes any open project through closeProject
 * and stops if that close is refused. Long work runs under progress dialogs or task dialogs, and
 * view changes are queued on the Swing event thread. Errors from bulk folder operations are
 * collected as strings and shown together by displayErrors.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.CreateProjectPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.JavaFxUtilities;
import at.grid.themis.ontology.javafx.projectmanager.CreateProjectWizard;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javafx.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.jdom.JDOMException;
import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Notification;
import org.openide.util.Exceptions;

public class ProjectHelper {

    // <editor-fold defaultstate="collapsed" desc="variables">
    private static FileSystemView fsv = FileSystemView.getFileSystemView();

    private static boolean closeProject = true;
    private static boolean otherProjectOpened = false;

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="checkProjectUUID">
    /**
     * returns existing projects pointed by this uuid
     *
     * @param projectUUID
     * @return
     */
    public static List<ThemisFolder> checkProjectUUID(UUID projectUUID) {
        // Stays empty when the UUID is null or no folder under the configured project root carries
        // it; several matches, for example copies that kept the same UUID, are all returned.
        List<ThemisFolder> uuidProjects = new ArrayList<>();
        if (projectUUID != null) {
            File rootFolder = ThemisApplication.getInstance().getSettings().getFolderProjectRoot().getValue(true);
            List<ThemisFolder> projects = THEMIS.findThemisProjects(rootFolder);

            for (ThemisFolder project : projects) {
                // Each folder's properties are loaded before the "project.uuid" key is read;
                // folders without that key are skipped.
                project.loadProperties();
                Properties props = project.getProperties();
                String uuidString = props.getProperty("project.uuid", null);
                // A stored value that is not a valid UUID makes UUID.fromString throw, which ends
                // the whole scan.
                if (uuidString != null && UUID.fromString(uuidString).equals(projectUUID)) {
                    uuidProjects.add(project);
                }
            }
        }
        return uuidProjects;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="createProject (JavaFX ProjectWizard)">
    public static void createProject(ThemisFolder folder, File rootFolder, CreateProjectPanel panel) {
        ThemisApplication app = ThemisApplication.getInstance();
        // License checks come first: if every floating license is taken, a warning is shown and no
        // project is closed and no wizard is opened.
        if (app.getLicense().allLicensesInUse()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("license.floating-all-in-use", app.getLocale()));
            return;
        }
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            // An already open project must be closed before the wizard appears; if the close is
            // refused or cancelled, creation stops here.
            if (!closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutTrigger()))) {
                return;
            }
        }

        // The JavaFX runtime has to be initialized before the JavaFX dialog and wizard below are
        // built.
        JavaFxUtilities.ensureInitialized();
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("create-project-wizard", 800, 380);
        // The wizard starts at the given folder's project folder, or with no preset when the
        // folder is null.
        CreateProjectWizard wizard = new CreateProjectWizard(folder == null ? null : folder.getProjectFolder()) {
            @Override
            protected void onCancel(ActionEvent e) {
                dlg.close();
            }

            @Override
            protected void onSubmit(ActionEvent e) {
                dlg.close();
                // Actions stay disabled while the task runs and are switched back on in both the
                // failure branch and the success path.
                app.getActionProvider().setActive(false);
                ThemisTaskWithDialog.createTask("task.create-project-file", ph -> {
                    ThemisFolder folder = getProjectFolder();
                    // createProject returns an error message, or null on success; a message sends
                    // the user back to the start screen and the rest of the task is skipped.
                    String result = app.getProject().createProject(folder, ph);
                    if (result != null) {
                        app.getDialog().showErrorDialog(result);
                        ViewHelper.showStartScreen();
                        app.getActionProvider().setActive(true);
                        return;
                    }
                    // Problems from applyConfiguration are only shown as a warning; the new
                    // project is still opened afterwards.
                    result = applyConfiguration(ph);
                    if (result != null) {
                        app.getDialog().showWarningDialog(result);
                    }
                    app.getActionProvider().setActive(true);
                    // View switching and the PROJECT_OPENED event are queued on the Swing event
                    // thread, after the task's own work is done.
                    SwingUtilities.invokeLater(() -> {
                        ViewHelper.showOpenProject();
                        app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED);
                        ViewHelper.showPlan();
                        // PLAN_SAVED is fired with the first plan's id only when that id is
                        // positive.
                        long id = getFirstPlanId();
                        if (id > 0) {
                            app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED.setId(id));
                        }
                    });
                });
            }
        };
        dlg.setContent(wizard);
        dlg.show();
    }

    /**
     * Builds a project in the given folder and fills it through updateProject; returns null when
     * the created project is not open, otherwise the list of messages from updateProject. A null
     * props is replaced by an empty one, and a non-null props is changed in place when the
     * configured logo is added.
     */
    public static ArrayList<String> createAndUpdateProject(File projectFolder, Properties props, ProgressHandler ph) {
        if (props == null) {
            props = new Properties();
        }
        ArrayList<String> result = new ArrayList<>();

        //
        // create new project obj
        //
        boolean networkDrive = isOnNetworkDrive(projectFolder);
        ThemisProject project = ThemisApplication.getInstance().createProject(projectFolder, null, false, networkDrive, ph);
        if (!project.isOpen()) {
            return null;
        }
        // The configured system logo is used only when the caller's properties name no
        // "projectlogo"; a logo given by the caller wins.
        String projectLogo = ThemisApplication.getInstance().getConfiguration("system.project.logo", null);
        if (props.getProperty("projectlogo") == null) {
            if (projectLogo != null) {
                props.setProperty("projectlogo", projectLogo);
            }
        }

        //
        // set project data
        //
        result.addAll(updateProject(project, props));

        // The folder icon is set only after the project data has been written.
        ThemisUtil.setProjectIcon(projectFolder);

        return result;
    }

    /**
     * Copies the project's properties onto the project element, adds logo and image uploads,
     * optionally replaces the UUID, loads a template, and saves; returns messages for files that
     * were missing or templates that failed, empty when all went well.
     */
    public static ArrayList<String> updateProject(ThemisProject project, Properties props) {
        ArrayList<String> result = new ArrayList<>();

        CmsProject projectEle = project.getProjectElement();
        // Keys missing from props are passed on as null attribute values.
        projectEle.setAttributeValue("projecttitle", props.getProperty("projecttitle"));
        projectEle.setAttributeValue("projectnumber", props.getProperty("projectnumber"));
        projectEle.setAttributeValue("customer", props.getProperty("customer"));
        projectEle.setAttributeValue("info", props.getProperty("info"));
        projectEle.setAttributeValue("projectlocation", props.getProperty("projectlocation"));

        String projectLogo = props.getProperty("projectlogo");
        // Logo and image are only uploaded when their file exists; otherwise a message naming the
        // path is added and processing goes on.
        if (projectLogo != null && !projectLogo.isEmpty()) {
            File projectLogoFile = new File(projectLogo);
            if (projectLogoFile.exists()) {
                projectEle.getUploadAttribute("projectlogo").addUpload(projectLogoFile);
            } else {
                result.add("Die Datei f\u00fcr das Projektlogo existiert nicht '" + projectLogo + "'");
            }
        }

        String projectImage = props.getProperty("projectimage");
        if (projectImage != null && !projectImage.isEmpty()) {
            File projectImageFile = new File(projectImage);
            if (projectImageFile.exists()) {
                projectEle.getUploadAttribute("projectimage").addUpload(projectImageFile);
            } else {
                result.add("Die Datei f\u00fcr das Projektfoto existiert nicht '" + projectImage + "'");
            }
        }

        // The element's UUID is replaced only when props holds a "uuid" entry; otherwise the
        // existing one stays.
        if (props.getProperty("uuid") != null) {
            projectEle.setUUID(props.getProperty("uuid"));
        }

        // Vorlage laden
        File templateFile = null;
        String fn = props.getProperty("projecttemplate");
        // An empty or missing "projecttemplate" skips template loading entirely.
        if (fn != null && !"".equals(fn)) {
            templateFile = new File(fn);
            if (!templateFile.isFile()) {
                result.add("Projektvorlage '" + templateFile.getAbsolutePath() + "' existiert nicht");
            } else if (templateFile.getName().toLowerCase().endsWith(".themis")) {
                try {
                    ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
                    // loadFromFile2 reports problems through getError; a non-null error text is
                    // added to the result list.
                    String importresult = tf.loadFromFile2(templateFile, true).getError();
                    if (importresult != null) {
                        result.add(importresult);
                    }
                } catch (IOException | JDOMException ex) {
                }
            } else {
                // Before any other template file is loaded, all six template-use settings are
                // switched on in the application settings; they are not reset here afterwards.
                ThemisApplication.getInstance().getSettings().setTemplateUseTexts(true);
                ThemisApplication.getInstance().getSettings().setTemplateUseLists(true);
                ThemisApplication.getInstance().getSettings().setTemplateUseIcons(true);
                ThemisApplication.getInstance().getSettings().setTemplateUseSettings(true);
                ThemisApplication.getInstance().getSettings().setTemplateUseContacts(true);
                ThemisApplication.getInstance().getSettings().setTemplateUseDocuments(true);
                if (!project.getTemplateManager().loadTemplate(templateFile)) {
                    result.add("Fehler beim Laden der Projektvorlage '" + templateFile.getAbsolutePath() + "'");
                }
            }
        }

        // The element is saved even when messages were collected, so partial data is kept.
        projectEle.save();
        return result;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="helper">
    public static boolean isOnNetworkDrive(ThemisFolder file) {
        if (file == null) {
            return false;
        }
        return isOnNetworkDrive(file.getProjectFolder());
    }

    /**
     * Returns true for a UNC path or when the topmost root folder's system type description starts
     * with "n" (case-insensitive); null gives false.
     */
    public static boolean isOnNetworkDrive(File file) {
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        // Typename of path Network Drive "\"
        if (path.startsWith("\\\\")) {
            return true;
        }
        // Typename of Drive "Network Drive"
        if (path.length() > 2) {
            String drive = path.substring(0, 2);
            String desc = fsv.getSystemTypeDescription(new File(drive));
            if (desc != null) {
                desc.toLowerCase().startsWith("n");
            }
        }

        // Typename of oberstes root-directory "Network Drive"
        File f = file;
        File ff = f;
        int counter = 0;
        while (f != null && counter < 100) {	// not more than 100 steps
            ff = f;
            f = f.getParentFile();
            counter++;
        }
        String desc = fsv.getSystemTypeDescription(ff);
        // A null description, for example when the file system reports none, gives false.
        return (desc != null) && desc.toLowerCase().startsWith("n");
    }

    //
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="open project">
    public static void openProject(ThemisFolder themis) {
        // Opens with force set and no separate .themis file.
        openProject(themis, true, null);
    }

    public static void openProject(ThemisFolder themis, boolean force, File themisFile) {
        // A folder that is a single .themis file is not opened through this path.
        if (themis.isThemisFile()) {
            return;
        }

        ThemisApplication app = ThemisApplication.getInstance();
        boolean isNetworkDrive = isOnNetworkDrive(themis);

        boolean isSimpleEditor = "yes".equals(ThemisApplication.getInstance().getConfiguration("interface.simple-editor", "no"));
        isSimpleEditor = false;
        if (isSimpleEditor) {
            ThemisActionProvider.getInstance().setTarget(ActionProvider.Target.EDITOR);
        } else {
            ThemisActionProvider.getInstance().setTarget(ActionProvider.Target.GUI);
        }

        // null-Prüfung!
        if (themis == null) {
            return;
        }
        if (!themis.isProject()) {
            return;
        }

        // An open project is closed first without triggers; if the close is refused, opening
        // stops.
        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            if (!closeProject(new Closing().withoutTrigger())) {
                return;
            }
        }

        //
        // Check Licence
        //
        if (app.getLicense().allLicensesInUse()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("license.floating-all-in-use", app.getLocale()));
            return;
        }

        // Without a license the user is offered the viewer; whether they accept or not, the denial
        // check below still decides if opening continues.
        if (ThemisLicense.noLicense(app)) {
            boolean activateViewer = app.getDialog().showConfirmDialog(app.getProject().getResourceText("app.ExplorerTopComponent.noLicenseActivateViewer.text", app.getLocale()), app.getProject().getResourceText("app.core.text.noValidLicense", app.getLocale()));
            if (activateViewer) {
                app.getLicense().activateViewer();
            }
        }

        if (ThemisLicense.isActionDeniedWithoutLicense(app)) {
            return;
        }

        // The parent of the project folder is stored as the last location projects were opened
        // from.
        if (closeProject && themis != null && themis.isProject()) {
            // saves location of project
            app.getSettings().getFolderOpenProject().setValue(themis.getProjectFolder().getParentFile());
            // show progress bar
            ThemisProgressHandler p = new ThemisProgressHandler(app.getProject().getResourceText("app.core.text.openproject", app.getLocale()), 11);
            // should be executed in another thread
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // A notification naming the project folder is shown while loading and cleared
                    // once the load has finished.
                    Notification notify = THEMIS.notify(1,
                            app.getProject().getResourceText("app.core.text.loadproject", app.getLocale()),
                            MessageFormat.format(app.getProject().getResourceText("ExplorerTopComponent.openProjectBubble.text"), themis.getProjectFolder().getName()));
                    //
                    // add icons to project file (NB)
                    //
                    p.switchToDeterminate(11);
                    app.getProject().getLogger().fine("saving project icon ...");
                    ThemisUtil.setProjectIcon(themis.getProjectFolder());
                    //
                    // finally - load project file
                    //
                    app.loadProject(themis, false, true, isNetworkDrive, p, themisFile);
                    // check, ob rootFolder zurück aufgenommen werden kann
                    File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
                    // If no project root is set yet, the parent of this project becomes the root
                    // and ROOT_FOLDER_CHANGED is fired.
                    if (rootFolder == null) {
                        app.getSettings().getFolderProjectRoot().setValue(themis.getProjectFolder().getParentFile());
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ROOT_FOLDER_CHANGED);
                    }

                    SwingUtilities.invokeLater(() -> ViewHelper.showLocationlist());

                    // PROJECT_OPENED is fired from the runnable itself, while the location list is
                    // shown through the Swing event thread.
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);

                    notify.clear();

                    p.done();
                }
            };
            // The runnable runs under the NetBeans progress dialog tied to the same progress
            // handle.
            BaseProgressUtils.showProgressDialogAndRun(r, p.getProgressHandle(), true);
        }
    }

    public static boolean closeProject(Closing c) {
        // Closes without a progress handler.
        return closeProject(c, null);
    }

    public static boolean closeProject(Closing c, ProgressHandler ph) {
        // When the project is being edited straight from a .themis file and the close saves, the
        // user must first pick where to save; cancelling the file dialog returns false and the
        // project stays open.
        if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess() && c.withSave) {
            File f0 = ThemisApplication.getInstance().getProject().getThemisFileDirectAccess();
            String fn = Util.getFileNameWithoutExtension(f0);
            CmsEvent ev = ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEvent();
            // With no current event the suggested name gets a suffix, for example "site.themis"
            // becomes "site_" plus the ISO date plus ".themis"; with an event the bare base name
            // is suggested.
            if (ev == null) {
                fn = fn + "_" + Util.formatDate(new java.util.Date(),Util.DATE_ISO, ThemisApplication.getInstance().getTimeZone()) + ".themis";
            }

            File f = new ThemisFileDialog("*.themis Datei speichern",
                    ThemisFileDialog.DIALOGTYPE.SAVE,
                    ThemisApplication.getInstance().getProject().getThemisFileDirectAccess().getParentFile(),
                    new File(f0.getParentFile(), fn),
                    THEMIS.getThemisFileFilter(),
                    "themis",
                    false).getSelectedFile();
            if (f == null) {
                return false;
            }
            // The chosen file becomes the direct-access target, so the close below saves there.
            ThemisApplication.getInstance().getProject().setThemisFileDirectAccess(f);
        }
        // The result of the project's close is passed back; false means the project is still open.
        return ThemisApplication.getInstance().getProject().close(c, ph);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="copyProject, moveProjects, deleteProjects">
    public static void copyProject(final ThemisFolder themis) {
        // Shared helper with rename off, so the folder is duplicated.
        copyOrRenmaeProject(themis, false);
    }

    public static void renameProject(final ThemisFolder themis) {
        // Shared helper with rename on, so the folder is renamed in place.
        copyOrRenmaeProject(themis, true);
    }

    /**
     * Shows a dialog for target folder and name, then either renames the folder or copies it and
     * gives the copy a fresh UUID.
     */
    private static void copyOrRenmaeProject(final ThemisFolder themis, boolean rename) {
        ThemisApplication app = ThemisApplication.getInstance();
        if (!themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return;
        }
        boolean oldProjectWasOpen = false;
        app.getProject().getProjectFolder();
        // Only when the selected project is the one currently open must the user confirm; it is
        // then closed without export or triggers, and a refusal at either step aborts.
        if (app.getProject().isOpen() && app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
            if (!app.getDialog().showConfirmDialog("project.project-open-close")) {
                return;
            }
            oldProjectWasOpen = true;
            if (!closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()))) {
                return;
            }
        }
        String dlgTitle = rename ? app.getProject().getResourceText("project.rename") : app.getProject().getResourceText("project.copy");
        CopyProjectPanel panel = new CopyProjectPanel(themis.getProjectFolder().getParentFile(), themis.getProjectFolder().getName(), rename);
        // Button index 1 is OK, because the labels are passed as cancel first and OK second; any
        // other result does nothing.
        if (Dialogs.getInstance().showDialog(panel, dlgTitle,
                new String[]{app.getProject().getResourceText("core.text.cancel"), app.getProject().getResourceText("core.text.ok")}) == 1) {
            final File newProjectFile = new File(panel.getFolder(), panel.getNewName());
            // An existing target folder or file is reported as an error and nothing is changed.
            if (newProjectFile.exists()) {
                app.getDialog().showErrorDialog("error.project-already-exists");
                return;
            }
            if (rename) {
                File origFile = themis.getProjectFolder();
                // The recent-project list is updated only when the rename succeeded.
                if (themis.getProjectFolder().renameTo(newProjectFile)) {
                    app.updateRecentProjectList(origFile, newProjectFile);
                }
            } else {
                // Copy errors are only printed; the steps after the copy still run on whatever was
                // copied.
                BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.copyDirectory(themis.getProjectFolder(), newProjectFile);
                        } catch (IOException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    }
                }, app.getProject().getResourceText("progress.saving-project"));
                ThemisUtil.setProjectIcon(newProjectFile);
                // Lock files copied from the source are removed so the new folder does not look in
                // use.
                Util.delete(new File(newProjectFile, "db/themis.lock.db"));
                Util.delete(new File(newProjectFile, "db/themis.lock"));

                // If the main database is missing but a "_orig" copy exists, that copy is
                // restored; if both exist, the "_orig" copy is deleted.
                File db = new File(newProjectFile, "db/themis.h2.db");
                File dbOrig = new File(newProjectFile, "db/themis.h2.db_orig");
                if (!db.isFile()) {
                    if (dbOrig.isFile()) {
                        dbOrig.renameTo(db);
                    }
                } else {
                    if (dbOrig.isFile()) {
                        dbOrig.delete();
                    }
                }
                // The copy is opened briefly only to give its project element a new UUID, so
                // checkProjectUUID can tell it apart from the original, and is then closed without
                // asking.
                app.getProject().open(newProjectFile, null, null, false, false, false, false, false, null);
                app.getProject().getProjectElement().createNewUUID();
                closeProject(new Closing().withoutExport().withoutTrigger().withoutAsking());

                // Only the copy branch reopens the original project that had to be closed before
                // the dialog.
                if (oldProjectWasOpen) {
                    openProject(themis);
                }
            }
        }
    }

    /**
     * Moves each project into a folder chosen by the user by copying it and then deleting the
     * source; the dialog starts at the first project's parent folder, and a cancelled choice does
     * nothing.
     */
    public static void moveProjects(final ArrayList<ThemisFolder> projects) {
        if (projects == null || projects.isEmpty()) {
            return;
        }
        final ArrayList<String> errors = new ArrayList<>();

        File f = new ThemisFileDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog.select-folder.title"),
                ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                projects.get(0).getProjectFolder().getParentFile(), null, null, null, false).getSelectedFile();
        if (f != null) {
            BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
                @Override
                public void run() {
                    ThemisApplication app = ThemisApplication.getInstance();
                    for (ThemisFolder project : projects) {
                        // The target keeps the project's folder name inside the chosen folder.
                        File targetFile = new File(f, project.getFolderName());
                        if (targetFile.exists()) {
                            errors.add(project.getFolderName() + " - Ein gleichnamiges Verzeichnis existiert bereits");
                            continue;
                        }
                        // Locked projects are reported by folder name alone and left in place.
                        if (project.getProjectLock().isLocked()) {
                            errors.add(project.getFolderName());
                            continue;
                        } else {
                            try {
                                Util.copy(project.getProjectFolder(), targetFile);
                            } catch (IOException ex) {
                                errors.add(project.getFolderName() + "(" + ex.getMessage() + ")");
                                continue;
                            }
                        }
                        // The source is deleted only after the copy succeeded and the target is
                        // present as a directory; each failure adds an error and moves on to the
                        // next project.
                        if (!targetFile.isDirectory()) {
                            errors.add(project.getFolderName() + " - Fehler beim Verschieben");
                            continue;
                        }
                        Util.delete(project.getProjectFolder());
                        app.updateRecentProjectList(project.getProjectFolder(), targetFile);
                    }
                }
            }, "Projekte werden verschoben");
            // Errors collected inside the runnable are shown after the progress dialog has
            // finished.
            if (!errors.isEmpty()) {
                displayErrors("Folgende Projekte k\u00f6nnen nicht verschoben werden:", errors);
            }
        }
    }

    /**
     * Deletes project folders after a typed confirmation and returns the UUIDs of those actually
     * deleted; the list is empty for null or empty input or a wrong confirmation.
     */
    public static ArrayList<String> deleteProjects(final ArrayList<ThemisFolder> projects) {
        ArrayList<String> result = new ArrayList<>();
        if (projects == null || projects.isEmpty()) {
            return result;
        }

        ArrayList<String> errors = new ArrayList<>();
        String msg = projects.size() == 1
                ? "Geben Sie 'l\u00f6schen' ein, um das Projekt endg\u00fcltig zu l\u00f6schen. ACHTUNG: Das Projekt kann nicht wiederhergestellt werden!"
                : "Geben Sie 'l\u00f6schen' ein, um die Projekte endg\u00fcltig zu l\u00f6schen. ACHTUNG: Die Projekte k\u00f6nnen nicht wiederhergestellt werden!";
        String r = ThemisApplication.getInstance().getDialog().showInputDialog(msg, "Projekt l\u00f6schen");
        // The typed word is compared case-insensitively; a null reply from a cancelled dialog
        // never matches.
        if ("l\u00f6schen".equalsIgnoreCase(r)) {
            for (ThemisFolder project : projects) {
                // Locked projects are skipped and reported as in use; failed deletions are
                // reported by folder name.
                if (project.getProjectLock().isLocked()) {
                    errors.add(project.getFolderName() + " (in Verwendung)");
                    continue;
                }
                boolean success = Util.delete(project.getProjectFolder());
                if (!success) {
                    errors.add(project.getFolderName());
                    continue;
                }
                // Only folders whose deletion succeeded contribute their UUID.
                result.add(project.getUUID());
            }
        }
        if (!errors.isEmpty()) {
            displayErrors("Folgende Projekte k\u00f6nnen nicht gel\u00f6scht werden:", errors);
        }
        return result;
    }

    /**
     * Builds an HTML message and shows it as an error dialog; for errors ["A", "B"] the text is
     * msg + "<br/><li>A</li><li>B</li>". Null or empty error lists show nothing.
     */
    public static void displayErrors(String msg, ArrayList<String> errors) {
        if (errors == null || errors.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(msg).append("<br/>");
        for (String error : errors) {
            sb.append("<li>").append(error).append("</li>");
        }
        ThemisApplication.getInstance().getDialog().showErrorDialog(sb.toString());
    }

// </editor-fold>
}
