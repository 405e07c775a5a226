/*
 * Helpers for managing Themis projects: finding projects by UUID, creating them through a JavaFX
 * wizard, applying properties and templates to a new project, detecting network drives, and
 * opening, closing, copying, renaming, moving and deleting project folders. Creating and opening
 * both close any open project first through closeProject, and they stop if that close is refused.
 * Long steps run inside progress dialogs or a dialog task. Problems are gathered as message
 * strings and shown together through displayErrors. The static FileSystemView and the two flags
 * are shared by all calls.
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

/**
 * Every member is static, and the methods are called directly on the class.
 */
public class ProjectHelper {
    /**
     * Shared by both isOnNetworkDrive overloads to read the system type description of a path's
     * root.
     */
    private static FileSystemView fsv = FileSystemView.getFileSystemView();
    /**
     * Checked by openProject before it loads a project. It starts as true.
     */
    private static boolean closeProject = true;
    /**
     * Set to true by createProject and openProject when another project was open at the time they
     * were called.
     */
    private static boolean otherProjectOpened = false;

    /**
     * Returns every project folder under the configured project root whose stored project.uuid
     * equals the given UUID. There can be more than one match, for example a copied folder that
     * kept its UUID. A null UUID returns an empty list.
     */
    public static List<ThemisFolder> checkProjectUUID(UUID projectUUID) {
        List<ThemisFolder> uuidProjects = new ArrayList<ThemisFolder>();
        if (projectUUID != null) {
            File rootFolder = ThemisApplication.getInstance().getSettings().getFolderProjectRoot().getValue(true);
            List<ThemisFolder> projects = THEMIS.findThemisProjects(rootFolder);
            for (ThemisFolder project : projects) {
                // Properties are loaded before they are read, so each folder's current values are
                // compared.
                project.loadProperties();
                Properties props = project.getProperties();
                String uuidString = props.getProperty("project.uuid", null);
                if (uuidString != null) {
                    // A stored value that is not a valid UUID makes UUID.fromString throw
                    // IllegalArgumentException, which is not caught here.
                    if (UUID.fromString(uuidString).equals(projectUUID)) {
                        uuidProjects.add(project);
                    }
                }
            }
        }
        return uuidProjects;
    }

    /**
     * Runs three gates in order: a license must exist, viewer-only users are refused, and any open
     * project must close. Only then does it show the 800 by 380 creation wizard, starting at the
     * given folder or at null when folder is null.
     */
    public static void createProject(final ThemisFolder folder, File rootFolder, final CreateProjectPanel panel) {
        final ThemisApplication app = ThemisApplication.getInstance();
        if (!app.getLicense().hasLicense()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("license.no-license", app.getLocale()));
            return;
        }
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (app.isProjectOpen()) {
            otherProjectOpened = true;
            // The close goes through THEMIS's close feedback. If the close fails or is refused, no
            // wizard is shown.
            if (!closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutTrigger()))) {
                return;
            }
        }
        // The JavaFX toolkit must be running before the wizard, a JavaFX control, is constructed.
        JavaFxUtilities.ensureInitialized();
        final JavaFxSwingDialog dlg = new JavaFxSwingDialog("create-project-wizard", 800, 380).setParentFrame(THEMIS.getMainWindow());
        CreateProjectWizard wizard = new CreateProjectWizard(folder == null ? null : folder.getProjectFolder()) {
            @Override
            protected void onCancel(ActionEvent event) {
                dlg.close();
            }

            @Override
            protected void onSubmit(ActionEvent event) {
                dlg.close();
                // Actions stay disabled while the task runs. Both exits turn them back on: the
                // error branch below, and the line after applyConfiguration.
                app.getActionProvider().setActive(false);
                ThemisTaskWithDialog.createTask("task.create-project-file", ph -> {
                    ThemisFolder folder = getProjectFolder();
                    // A non-null result is an error message. The project was not created, so the
                    // start screen is shown again and the task stops.
                    String result = app.getProject().createProject(folder, ph);
                    if (result != null) {
                        app.getDialog().showErrorDialog(result);
                        ViewHelper.showStartScreen();
                        app.getActionProvider().setActive(true);
                        return;
                    }
                    // A failure while applying the wizard's configuration is only a warning. The
                    // project is still shown as opened.
                    result = applyConfiguration(ph);
                    if (result != null) {
                        app.getDialog().showWarningDialog(result);
                    }
                    app.getActionProvider().setActive(true);
                    // The view changes and action events are queued on the Swing event thread, in
                    // this order: open-project view, PROJECT_OPENED, plan view.
                    SwingUtilities.invokeLater(() -> {
                        ViewHelper.showOpenProject();
                        app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED);
                        ViewHelper.showPlan();
                        // PLAN_SAVED fires only for a positive id. For example, an id of 0 from
                        // the wizard sends no plan event.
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
     * Creates the project in projectFolder, then applies props through updateProject. It returns
     * null when the created project is not open. Otherwise it returns updateProject's messages,
     * which are empty when all went well. A null props is replaced by an empty set.
     */
    public static ArrayList<String> createAndUpdateProject(File projectFolder,
            Properties props,
            ProgressHandler ph) {
        if (props == null) {
            props = new Properties();
        }
        ArrayList<String> result = new ArrayList<String>();
        // The network-drive result is passed into project creation.
        boolean networkDrive = isOnNetworkDrive(projectFolder);
        ThemisProject project = ThemisApplication.getInstance().createProject(projectFolder, null, false, networkDrive, ph);
        if (!project.isOpen()) {
            return null;
        }
        // check project logo
        String projectLogo = ThemisApplication.getInstance().getConfiguration("system.project.logo", null);
        // The configured system logo is used only when the caller gave no projectlogo at all. An
        // explicit empty string counts as given, so it blocks the default, and updateProject then
        // skips the empty value.
        if (props.getProperty("projectlogo") == null && projectLogo != null) {
            props.setProperty("projectlogo", projectLogo);
        }
        result.addAll(updateProject(project, props));
        // The folder icon is set after the attributes and template have been saved.
        ThemisUtil.setProjectIcon(projectFolder);
        return result;
    }

    // Einstellungen im Projekt übernehmen
    public static ArrayList<String> updateProject(ThemisProject project, Properties props) {
        // Applies the given properties to the project element and saves it. It returns readable
        // messages, not exceptions, for a missing logo, missing image or template problems. An
        // empty list means every requested step went through.
        ArrayList<String> result = new ArrayList<String>();
        CmsProject projectEle = project.getProjectElement();
        // The five text properties go to the attributes of the same name. A missing key passes
        // null to setAttributeValue.
        projectEle.setAttributeValue("projecttitle", props.getProperty("projecttitle"));
        projectEle.setAttributeValue("projectnumber", props.getProperty("projectnumber"));
        projectEle.setAttributeValue("customer", props.getProperty("customer"));
        projectEle.setAttributeValue("info", props.getProperty("info"));
        projectEle.setAttributeValue("projectlocation", props.getProperty("projectlocation"));

        // check project logo
        String projectLogo = props.getProperty("projectlogo");
        if (projectLogo != null && !projectLogo.isEmpty()) {
            File projectLogoFile = new File(projectLogo);
            // A missing logo file adds a message, and processing goes on with the image and
            // template.
            if (projectLogoFile.exists()) {
                projectEle.getUploadAttribute("projectlogo").addUpload(projectLogoFile);
            } else {
                result.add("Die Datei für das Projektlogo existiert nicht '" + projectLogo + "'");
            }
        }

        // check project image
        String projectImage;
        projectImage = props.getProperty("projectimage");
        if (projectImage != null && !projectImage.isEmpty()) {
            File projectImageFile = new File(projectImage);
            if (projectImageFile.exists()) {
                projectEle.getUploadAttribute("projectimage").addUpload(projectImageFile);
            } else {
                result.add("Die Datei für das Projektfoto existiert nicht '" + projectImage + "'");
            }
        }

        // The element's UUID is replaced only when a uuid property is given.
        if (props.getProperty("uuid") != null) {
            projectEle.setUUID(props.getProperty("uuid"));
        }

        File templateFile = null;
        String fn = props.getProperty("projecttemplate");
        // A null or empty projecttemplate means no template is applied.
        if (fn != null && !("".equals(fn))) {
            templateFile = new File(fn);
            if (!templateFile.isFile()) {
                result.add("Projektvorlage '" + templateFile.getAbsolutePath() + "' existiert nicht");
            } else {
                // The template kind is chosen by a case-insensitive extension check. For example,
                // Base.THEMIS is imported as a ThemisFile with TEMPLATE content, while base.zip
                // goes to the project's template manager.
                if (templateFile.getName().toLowerCase().endsWith(".themis")) {
                    // Both caught exception types leave no message in the result. Only an error
                    // reported by loadFromFile2 is added.
                    try {
                        ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
                        String importresult = tf.loadFromFile2(templateFile, true).getError();
                        if (importresult != null) {
                            result.add(importresult);
                        }
                    } catch (IOException ex) {
                    } catch (JDOMException ex) {
                    }
                } else {
                    // All six template-use settings are switched on so that the template manager
                    // applies every part of the template. They are application settings and stay
                    // on after this call.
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
        }
        // The save runs even when messages were collected, so the steps that did succeed are kept.
        projectEle.save();
        return result;
    }

    /**
     * Null gives false. Otherwise the check runs on the folder's project directory.
     */
    public static boolean isOnNetworkDrive(ThemisFolder file) {
        if (file == null) {
            return false;
        }
        return isOnNetworkDrive(file.getProjectFolder());
    }

    /**
     * Returns true for UNC paths starting with two backslashes. Otherwise it walks up to the root
     * of the path and asks the FileSystemView for that root's type description. Null gives false.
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
            if (desc != null) {
                if (desc.toLowerCase().startsWith("n")) {
                    // eventuell netzlaufwerk ?
                }
            }
        }

        // The loop climbs parents until getParentFile returns null, so ff ends at the topmost
        // existing ancestor. For example, C:\a\b gives C:\. The counter caps the climb at 100
        // steps, so a deeper path stops at its 100th ancestor.
        File f = file;
        File ff = f;
        int counter = 0;
        while (f != null && counter < 100) {
            ff = f;
            f = f.getParentFile();
            counter++;
        }

        // A description that begins with n, in any case, counts as a network drive. A null
        // description gives false.
        String desc = fsv.getSystemTypeDescription(ff);
        if (desc != null) {
            return desc.toLowerCase().startsWith("n");
        }

        return false;
    }

    /**
     * Opens with force set to true and no separate themis file.
     */
    public static void openProject(final ThemisFolder themis) {
        openProject(themis, true, null);
    }

    /**
     * Returns without doing anything when given a themis file, null or a non-project folder. It
     * closes any open project, then loads this one inside a progress dialog. The action target is
     * set before the null check, so a null folder still sets the GUI target.
     */
    public static void openProject(final ThemisFolder themis, boolean force, File themisFile) {
        if (themis != null && themis.isThemisFile()) {
            return;
        }

        final ThemisApplication app = ThemisApplication.getInstance();

        // This runs before the null check because both overloads return false for null.
        boolean isNetworkDrive = isOnNetworkDrive(themis);
        boolean isSimpleEditor = "yes".equals(ThemisApplication.getInstance().getConfiguration("interface.simple-editor", "no"));
        // simple editor is currently disabled
        isSimpleEditor = false;
        if (isSimpleEditor) {
            ThemisActionProvider.getInstance().setTarget(ActionProvider.Target.EDITOR);
        } else {
            ThemisActionProvider.getInstance().setTarget(ActionProvider.Target.GUI);
        }

        if (themis == null) {
            return;
        }
        if (!themis.isProject()) {
            return;
        }

        // falls bereits ein Projekt geöffnet ist
        if (app.isProjectOpen()) {
            // Unlike createProject, this close runs without THEMIS's close feedback. A refused or
            // failed close aborts the open.
            otherProjectOpened = true;

            if (!closeProject(new Closing().withoutTrigger())) {
                return;
            }
        }

        // By this point themis is known to be a non-null project, so only the closeProject flag
        // decides whether loading goes ahead.
        if (closeProject && themis != null) {
            if (themis.isProject()) {
                // The project's parent folder is stored as the folder used for opening projects.
                app.getSettings().getFolderOpenProject().setValue(themis.getProjectFolder().getParentFile());
                // The progress handler is created with 11 steps, matching switchToDeterminate(11)
                // in the runner.
                ThemisProgressHandler p = new ThemisProgressHandler(app.getProject().getResourceText("app.core.text.openproject", app.getLocale()), 11);
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {

                        // The loading notification stays up until notify.clear() at the end of the
                        // runner.
                        Notification notify = THEMIS.notify(
                                1,
                                app.getProject().getResourceText("app.core.text.loadproject", app.getLocale()),
                                MessageFormat.format(app.getProject().getResourceText("ExplorerTopComponent.openProjectBubble.text"), themis.getProjectFolder().getName()));

                        p.switchToDeterminate(11);

                        app.getProject().getLogger().fine("saving project icon ...");
                        ThemisUtil.setProjectIcon(themis.getProjectFolder());

                        // The network-drive flag and the optional themisFile computed above are
                        // passed into the load.
                        app.loadProject(themis, false, true, isNetworkDrive, p, themisFile);

                        File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
                        // When no project root is configured yet, this project's parent becomes
                        // the root and ROOT_FOLDER_CHANGED is fired.
                        if (rootFolder == null) {
                            app.getSettings().getFolderProjectRoot().setValue(themis.getProjectFolder().getParentFile());
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ROOT_FOLDER_CHANGED);
                        }
                        // The event list view is queued on the Swing event thread. PROJECT_OPENED
                        // is fired right after, without waiting for that view.
                        SwingUtilities.invokeLater(() -> {
                            ViewHelper.showEventList();
                        });
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);

                        notify.clear();
                        p.done();
                    }
                };
                BaseProgressUtils.showProgressDialogAndRun(runner, p.getProgressHandle(), true);
            }
        }

    }

    /**
     * Closes with no progress handler.
     */
    public static boolean closeProject(Closing c) {
        return closeProject(c, null);
    }

    /**
     * When the project edits a .themis file directly and the close should save, the user first
     * picks the target file. Cancelling returns false, and the project stays open.
     */
    public static boolean closeProject(Closing c, ProgressHandler ph) {
        if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess()
                && c.withSave) {
            // file name without extension
            File f0 = ThemisApplication.getInstance().getProject().getThemisFileDirectAccess();
            String fn = Util.getFileNameWithoutExtension(f0);
            // without a current event the current date is appended to the file name
            CmsEvent ev = ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEvent();
            // With no current event, the suggested name is the base name plus an underscore, the
            // ISO date and .themis. For example, plan.themis suggests plan_ followed by the date
            // and .themis. With an event, only the bare base name is suggested.
            if (ev == null) {
                fn += "_" + Util.formatDate(new Date(), Util.DATE_ISO, ThemisApplication.getInstance().getTimeZone()) + ".themis";
            }
            ThemisFileDialog dlg = new ThemisFileDialog("*.themis Datei speichern", ThemisFileDialog.DIALOGTYPE.SAVE,
                    ThemisApplication.getInstance().getProject().getThemisFileDirectAccess().getParentFile(),
                    new File(f0.getParentFile(), fn),
                    THEMIS.getThemisFileFilter(), "themis", false);
            File f = dlg.getSelectedFile();
            if (f == null) {
                return false;
            }
            // The chosen file is set as the project's direct-access file before close is called.
            ThemisApplication.getInstance().getProject().setThemisFileDirectAccess(f);
        }
        // Returns the project's own close result, where false means it did not close.
        return ThemisApplication.getInstance().getProject().close(c, ph);
    }

    public static void copyProject(final ThemisFolder themis) {
        copyOrRenmaeProject(themis, false);
    }

    public static void renameProject(final ThemisFolder themis) {
        copyOrRenmaeProject(themis, true);
    }

    /**
     * Shared body of copyProject and renameProject. A non-project folder only shows an info
     * dialog. When the target is the open project, the user must confirm closing it, and it is
     * closed without export or trigger.
     */
    private static void copyOrRenmaeProject(final ThemisFolder themis, boolean rename) {
        final ThemisApplication app = ThemisApplication.getInstance();
        if (!themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return;
        }

        boolean oldProjectWasOpen = false;
        File origProjectFolder = app.getProject().getProjectFolder();

        if (app.getProject().isOpen() && app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
            // handelt sich um das aktuell im Projekt geöffnete Projekt
            if (app.getDialog().showConfirmDialog("project.project-open-close")) {
                oldProjectWasOpen = true;
                if (!ProjectHelper.closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()))) {
                    return;
                }
            } else {
                return;
            }
        }

        // The title and the rename flag given to CopyProjectPanel decide how the panel is
        // presented.
        String dlgTitle = (rename ? app.getProject().getResourceText("project.rename") : app.getProject().getResourceText("project.copy"));

        CopyProjectPanel panel = new CopyProjectPanel(themis.getProjectFolder().getParentFile(), themis.getProjectFolder().getName(), rename);

        // The options are cancel and OK, in that order, so index 1 is OK. Any other result does
        // nothing.
        if (Dialogs.getInstance().showDialog(panel, dlgTitle,
                new String[]{app.getProject().getResourceText("core.text.cancel"), app.getProject().getResourceText("core.text.ok")})
                == 1) {

            // Projekt in neues Verzeichnis übertragen
            File newProjectFile = new File(panel.getFolder(), panel.getNewName());

            // An existing target folder aborts with an error, so nothing is ever overwritten.
            if (newProjectFile.exists()) {
                app.getDialog().showErrorDialog("error.project-already-exists");
                return;
            }

            if (rename) {
                // rename
                File origFile = themis.getProjectFolder();
                // Rename is a single File.renameTo. On success the recent-project list is updated.
                // This branch returns here, so the reopen step at the end applies only to copies.
                boolean b = themis.getProjectFolder().renameTo(newProjectFile);
                if (b) app.updateRecentProjectList(origFile, newProjectFile);
                else app.getDialog().showErrorDialog("error.project-rename", themis.getFolderName());
                return;
            }

            // Resthandling für copy project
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

            // Lock files copied from the source are removed so the copy is not treated as in use.
            Util.delete(new File(newProjectFile, "db/themis.lock.db"));
            Util.delete(new File(newProjectFile, "db/themis.lock"));

            // Database files are reconciled. If themis.h2.db is missing but the _orig file exists,
            // the _orig file is renamed into place. If both exist, the _orig file is deleted. If
            // neither exists, nothing changes.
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

            // The copy is opened briefly only to give it a new UUID. Otherwise checkProjectUUID
            // would match both folders. It is then closed without asking.
            app.getProject().open(newProjectFile, null, null, false, false, false, false, false, null);

            // the copy gets its own UUID
            app.getProject().getProjectElement().createNewUUID();
            ProjectHelper.closeProject(new Closing().withoutExport().withoutTrigger().withoutAsking());
            // reopen the original project if it was open before
            if (oldProjectWasOpen) {
                // The original project is reopened through openProject only if it had been closed
                // for this copy.
                ProjectHelper.openProject(themis);
            }
        }

    }

    /**
     * Asks for a target directory, starting at the first project's parent folder. Each project is
     * then moved by copying it and deleting the source. Per-project problems are collected and
     * shown once at the end. Null, an empty list or a cancelled dialog does nothing.
     */
    public static void moveProjects(ArrayList<ThemisFolder> projects) {
        if (projects == null || projects.isEmpty()) {
            return;
        }
        final ArrayList<String> errors = new ArrayList<String>();
        ThemisFileDialog dlg = new ThemisFileDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog.select-folder.title"),
                ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                projects.get(0).getProjectFolder().getParentFile(),
                null,
                null,
                null,
                false);
        final File f = dlg.getSelectedFile();
        if (f != null) {
            // The errors list is filled inside the progress runnable and read after
            // showProgressDialogAndRun returns.
            BaseProgressUtils.showProgressDialogAndRun(() -> {
                ThemisApplication app = ThemisApplication.getInstance();
                for (ThemisFolder project : projects) {
                    File targetFile = new File(f, project.getFolderName());
                    // A project is skipped with a message when a folder of the same name already
                    // exists in the target, or when its lock shows it is in use.
                    if (targetFile.exists()) {
                        errors.add(project.getFolderName() + " - Ein gleichnamiges Verzeichnis existiert bereits");
                    } else {
                        // if project in use
                        if (project.getProjectLock().isLocked()) {
                            errors.add(project.getFolderName() + " - Projekt ist in Verwendung");
                        } else {
                            try {
                                Util.copy(project.getProjectFolder(), targetFile);
                            } catch (IOException ex) {
                                app.getProject().getLogger().severe("error-moving-project (" + ex.getMessage() + ")");
                                errors.add(project.getFolderName() + " (" + ex.getMessage() + ")");
                                // The continue skips deleting the source when the copy threw.
                                continue;
                            }
                            // A failed copy is reported above; the source is deleted only when the
                            // target directory exists.
                            if (!targetFile.isDirectory()) {
                                errors.add(project.getFolderName() + " - Fehler beim Verschieben");
                            } else {
                                // The recent-project list is pointed from the old folder to the
                                // new one after the source is deleted.
                                Util.delete(project.getProjectFolder());
                                app.updateRecentProjectList(project.getProjectFolder(), targetFile);
                            }
                        }
                    }
                }
            }, "Projekte werden verschoben");
            if (!errors.isEmpty()) {
                displayErrors("Folgende Projekte können nicht verschoben werden:", errors);
            }
        }
    }

    /**
     * Deletes the given project folders only after the user types löschen, in any case. Any other
     * answer, including null, deletes nothing. Returns the UUIDs of the projects actually deleted,
     * which is empty for null or empty input.
     */
    public static ArrayList<String> deleteProjects(ArrayList<ThemisFolder> projects) {
        ArrayList<String> result = new ArrayList<String>();
        if (projects == null || projects.isEmpty()) {
            return result;
        }
        final ArrayList<String> errors = new ArrayList<String>();
        // The prompt wording depends only on whether exactly one project was passed.
        String msg = projects.size() == 1
                ? "Geben Sie 'löschen' ein, um das Projekt endgültig zu löschen. ACHTUNG: Das Projekt kann nicht wiederhergestellt werden!"
                : "Geben Sie 'löschen' ein, um die Projekte endgültig zu löschen. ACHTUNG: Die Projekte können nicht wiederhergestellt werden!";
        String r = ThemisApplication.getInstance().getDialog().showInputDialog(msg, "Projekt löschen");
        if ("löschen".equalsIgnoreCase(r)) {
            for (ThemisFolder project : projects) {
                // Locked projects are skipped and reported as in use. A failed delete reports the
                // bare folder name.
                if (project.getProjectLock().isLocked()) {
                    errors.add(project.getFolderName() + " (in Verwendung)");
                } else {
                    boolean success = Util.delete(project.getProjectFolder());
                    if (!success) {
                        errors.add(project.getFolderName());
                    } else {
                        result.add(project.getUUID());
                    }
                }
            }
        }
        if (!errors.isEmpty()) {
            displayErrors("Folgende Projekte können nicht gelöscht werden:", errors);
        }
        return result;
    }

    /**
     * Shows one error dialog built as HTML: the header, a line break, then one list-item element
     * for each error. For example, a header and two errors give the header followed by two items.
     * Null or empty errors show nothing.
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
}
