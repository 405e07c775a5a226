/*
 * Builds the docked welcome screen: a folder tree and a list of named project collections on the
 * left, a project table in the middle, and a details panel and version/license area on the right.
 * Choosing a tree folder or a collection sets the shared listSource, selectedFolder and
 * currentList fields, and populateProjectList() rebuilds the table from whichever source is
 * current. The table reports back through updateProjectSelection and showProjectDetails, which
 * enable buttons and fill the details panel. The buttons and the popup built by showActionMenu run
 * project operations through ProjectHelper, ThemisUtil and task dialogs, and most of them rebuild
 * the table afterwards. Application events arrive through onAction once the constructor has
 * registered with the action provider, and split-pane positions are saved as fractions on close
 * and restored on open.
 */
package at.grid.themis.application.welcome;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.UpdateManager;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.LoadSettingsContentPanel;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.io.importer.ProjectImportTarget;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.project.ProjectListDetailHandler;
import at.grid.themis.application.project.ProjectListTablePanel;
import at.grid.themis.application.statistics.ProjectStatisticsPanel;
import at.grid.themis.application.ui.DirectoryTreePanel;
import at.grid.themis.application.ui.FileTreeRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.firststart.FirstStartFxWizard;
import at.grid.themis.fx.license.LicenseActivationFxPanel;
import at.grid.themis.fx.server.ConfigureServerFxPanel;
import at.grid.themis.fx.whatsnew.WhatsNew;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisLock;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.project.ProjectListExporter;
import at.grid.themis.ontology.task.ThemisTask;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.JDOMException;
import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

/**
 * Top component showing the welcome screen with project lists, project folders and project details.
 */
@TopComponent.Description(
        preferredID = "ThemisWelcomeTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ThemisWelcomeTopComponent extends TopComponent implements ThemisActionListener, ProjectListDetailHandler {

    /**
     * Display name of the system list for recently opened projects. The same string is the list
     * entry at index 0, the switch key in populateProjectListFromCollection, and the value that
     * deleteProjectCollection, renameProjectCollection and the menu's remove option refuse to
     * touch.
     */
    private static final String LIST_LASTUSED = "Zuletzt verwendet";
    /**
     * Display name of the system list for checked-out projects, placed at index 1 of the
     * collection list. Like LIST_LASTUSED, it is compared by string equality, so a user list with
     * the same title would be treated as the system list.
     */
    private static final String LIST_LOCAL = "Ausgecheckte Projekte";

    /*
     * Private fields for Top Component
     */

    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project object is read once while the component is built and is then used for logging
     * and resource texts. Other code paths call app.getProject() again instead of using this
     * field.
     */
    private final ThemisProject project = app.getProject();
    /**
     * A single 120 x 80 size governs the default image, the scaled project images in
     * showProjectDetails and the size of lblDetailImage. Changing it here changes all three, but
     * the generated form also sets 120 x 80 on the label separately.
     */
    private final Dimension dimImage = new Dimension(120, 80);
    /**
     * The bundled placeholder image is scaled to dimImage once at construction and reused whenever
     * a project has no readable image of its own.
     */
    private final ImageIcon defaultProjectImage = new ImageIcon(Util.resizeImage(this.getClass().getResource("/at/grid/themis/application/media/projectImage.gif"), dimImage.width, dimImage.height, Image.SCALE_FAST));
    /**
     * The table panel that lists projects. It is built with this component as its
     * ProjectListDetailHandler, so its selection and open events call back into
     * updateProjectSelection, showProjectDetails and openProject.
     */
    private final ProjectListTablePanel projectListManager;
    /**
     * The folder tree above the collection list. It is final but is assigned partway through the
     * constructor, after the collection list model has been filled.
     */
    private final DirectoryTreePanel explorer;
    /**
     * Handles drag-scrolling on panelProjectList. It is created before the table is added to that
     * panel.
     */
    private final DragScrollHandler projectListDragHandler;


    /**
     * Welcome screen initialization.
     * Initializes the components and project lists of this top component
     * and adds required listeners.
     */
    public ThemisWelcomeTopComponent() {
        // initComponents must run first because every generated field used below, such as the
        // labels, the split panes and lstProjectLists, is still null until it returns.
        initComponents();

        // The tab name and tooltip both come from the same bundle key.
        ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/welcome/Bundle");
        setName(bundle.getString("CTL_ShowWelcomeScreenAction"));
        setToolTipText(bundle.getString("CTL_ShowWelcomeScreenAction"));

        // disable various top component functions
        this.putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        // The window cannot be dragged, maximized or undocked, so it stays in its own mode.
        this.putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        this.putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);

        // dynamically set size of project image
        lblDetailImage.setSize(dimImage);

        // set version label
        lblThemisVersion.setText("Version " + app.getProject().getVersion());

        // The update check runs as a background task so that a slow answer does not block
        // construction. isUpdateAvailable returns a string, and only a case-insensitive "yes"
        // changes the label. Any other value, JDOMException or IOException leaves the label with
        // its form text.
        ThemisTask.createBackgroundTask("Checking for THEMIS Updates", (ph) -> {
            try {
                UpdateManager um = new UpdateManager();
                if (um.isUpdateAvailable().equalsIgnoreCase("yes")) {
                    lblThemisUpdate.setText("Ein UPDATE ist verfügbar!");
                }
            } catch (JDOMException ex) {
            } catch (IOException ex) {
            }

        });

        // init drag scroll handler
        projectListDragHandler = new DragScrollHandler(panelProjectList);

        // init project list
        projectListManager = new ProjectListTablePanel(this);

        // The collection list is filled with the two system lists followed by the user lists from
        // the system settings. This must happen before the selectByIndex calls further down,
        // because index 0 and index 1 must already exist.
        THEMIS.setCheckboxIcon(chkIncludSubfolder);

        populateProjectListCollection();

        // init directory tree panel
        File rootFolder = app.getSystemSettings().getFolderProjectRoot().getValue(true);
        // The tree is rooted at the project root folder from the system settings. This component
        // is passed in so that folder choices in the tree reach showSelectedFolder and the related
        // methods.
        explorer = new DirectoryTreePanel(rootFolder, new FileTreeRenderer(), this);
        explorer.setMinimumSize(new Dimension(200, 350));
        splitLeft.setTopComponent(explorer);

        // set a drop action for *.themis files into the local file explorer tree
        // create transfer handler for Drop Target
        ThemisDropTargetListener themisFileDropListener = new ThemisDropTargetListener(false, false, "themis") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                openThemisFile(f);
            }
        };
        // The tree, the main panel and the project list panel all accept drops, so a file can be
        // dropped almost anywhere on the screen.
        new DropTarget(explorer, themisFileDropListener);
        new DropTarget(panelMain, themisFileDropListener);
        new DropTarget(panelProjectList, themisFileDropListener);

        // hide *.themis button
        btnLoadThemisFile.setVisible(false);

        ThemisTask.createBackgroundTask("Settings *.themis Button visibility", (ph) -> {
                    btnLoadThemisFile.setVisible(
                            LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT)
                            || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN)
                            || LicenseUtils.isClientEquals(LicenseUtils.Client.IPB_BACHMANN)
                    );
                }
        );

        // Clearing the checkbox here does not rebuild anything, because
        // chkIncludSubfolderItemStateChanged acts only when listSource is FOLDER and listSource is
        // still null at this point.
        chkIncludSubfolder.setSelected(false);

        // hide no license button
        btnNoLicense.setVisible(false);

        ThemisTask.createBackgroundTask("Updating license display", (ph) -> {
            updateLicenseDisplay();
        });

        // register top component in action provider
        ThemisActionProvider.getInstance().register(this);

        // This revalidate picks up the components added since initComponents, namely the explorer
        // and the visibility changes, before the initial list is selected.
        revalidate();

        // show checked out projects if there are any, otherwise recently used projects
        ArrayList<ThemisFolder> localProjects = app.getProject().checkLocalProjects();
        if (localProjects.isEmpty()) {
            populateProjectListFromRecent();
        } else {
            populateProjectListFromLocal();
        }

        // A stored or generated divider position under 250 px is raised to 250 so that neither
        // left pane starts too narrow. componentOpened later applies the saved fractions through
        // applySplitSettings.
        if (splitMain.getDividerLocation() < 250) {
            splitMain.setDividerLocation(250);
        }

        if (splitLeft.getDividerLocation() < 250) {
            splitLeft.setDividerLocation(250);
        }

        revalidate();
        repaint();

        // The flag is read once, so exactly one of the two deferred dialogs below is queued.
        boolean firstStart = app.isFirstStart();

        if (firstStart) {
            // The first-start wizard is queued on the event thread so that it opens after
            // construction has finished. When it returns, a fixed version value is recorded in the
            // system settings.
            SwingUtilities.invokeLater(()
                    -> {

                new FirstStartFxWizard().showAsSwingDialog(THEMIS.getMainWindow());

                // save first version
                app.getSystemSettings().setLastThemisVersion(6.3F);

            });
        }

        // On any later start, the what's-new dialog is queued only when WhatsNew.doShow() agrees.
        if (!firstStart) {

            SwingUtilities.invokeLater(()
                    -> {

                if (WhatsNew.doShow()) {
                    WhatsNew.show(THEMIS.getMainWindow(), true);
                }

            });

        }

    }

    /**
     * Events whose source is this component are ignored, so a change this screen announces itself
     * does not trigger a second rebuild of its own table. Event IDs that are not listed in the
     * switch are ignored as well.
     */
    @Override
    public void onAction(ThemisAction action) {

        // return if action was created by this top component
        if (action.getSource() == this) {
            return;
        }

        switch (action.getAction()) {

            // On PROJECT_CLOSED the start screen switch is queued on the event thread, while the
            // table is rebuilt immediately.
            case ThemisAction.PROJECT_CLOSED_ID:
                SwingUtilities.invokeLater(() -> {
                    ViewHelper.showStartScreen();
                });
                populateProjectList();
                break;

            case ThemisAction.ROOT_FOLDER_CHANGED_ID:
                // The explorer is re-rooted at the project root folder from the system settings.
                explorer.setThemisRootFolder(app.getSystemSettings().getFolderProjectRoot().getValue(true));
                break;

            // Selecting index 0 fires the list selection handler, which switches the table to the
            // recently used list no matter which source was shown before.
            case ThemisAction.PROJECT_WRITTEN_BACK_ID:
                populateProjectListFromRecent();
                break;

            case ThemisAction.LICENSE_CHANGED_ID:
                // The buttons are shown or hidden again based on the license state.
                updateLicenseDisplay();
                break;

        }

    }

    /**
     * Builds and shows popup menu with different options for managing a list of projects, i.e. statistics,
     * deleting projects, ... .
     */
    private void showActionMenu() {

        // show menu on SelectAction Button
        ArrayList<ThemisFolder> sels = (projectListManager.getSelection() == null)
                ? new ArrayList<>()
                : projectListManager.getSelection();

        // list has projects selected with a project lock or a local lock
        boolean hasCheckout = false;
        // list has projects selected which are checked out on another computer
        boolean hasForeignCheckout = false;
        // Worked example: two selected projects, one with only a local lock and one with no lock,
        // give hasCheckout = true and hasForeignCheckout = false. The menu then omits move,
        // template update and server configuration, and offers write-back and delete-local.
        for (ThemisFolder tf : sels) {
            if (tf.hasProjectLock() || tf.hasLocalLock()) {
                hasCheckout = true;
                // A project lock counts as foreign only when the lock reports that it is not used
                // on this computer. A local lock alone never makes the selection foreign.
                if (tf.hasProjectLock() && !tf.getProjectLock().isUsedOnSameComputer()) {
                    hasForeignCheckout = true;
                }
            }
        }

        JPopupMenu menu = new JPopupMenu(project.getResourceText("menu.welcome.options"));

        // All selection-dependent entries are built inside this block. With an empty selection,
        // the menu contains only the "create projects from project list" entry that follows the
        // block.
        if (!sels.isEmpty()) {
            JMenuItem item = null;
            // Moving is offered only when no selected project carries any kind of lock.
            if (!hasCheckout) {
                item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.move"), Color.WHITE, false, null);
                item.addActionListener(
                        (e)
                        -> {

                    // Each action that changes data checks the viewer license when it is clicked,
                    // not when the menu is built, so a license that changes while the menu is open
                    // is still respected.
                    if (ThemisLicense.isActionDeniedForViewer(app)) {
                        return;
                    }

                    ProjectHelper.moveProjects(sels);
                    populateProjectList();

                });
                menu.add(item);
            }

            item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.save-as-szip"), Color.WHITE, false, null);
            item.addActionListener(
                    (e)
                    -> {

                if (ThemisLicense.isActionDeniedForViewer(app)) {
                    return;
                }

                // The directory chooser starts in the parent of the first selected project's
                // folder, and the ZIP files for all selected projects go into the one chosen
                // directory.
                File firstSel = sels.get(0).getProjectFolder().getParentFile();
                File folder = new ThemisFileDialog("Order auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, firstSel, null, THEMIS.getFolderFilter(), null, false).getSelectedFile();
                if (folder != null) {

                    ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-save-as-zip.title", (ph) -> {

                        for (ThemisFolder themis : sels) {
                            String projectfile = themis.getFolderName();
                            String today = Util.formatDate(new Date(), Util.DATE_ISO, app.getTimeZone());
                            Util.getUniqueFile(folder, projectfile + "_" + today, "zip");
                            // Each archive is named after the project folder. Worked example: for
                            // folder "P", if P.zip exists the loop tries P2.zip, then P3.zip, and
                            // stops at the first name that is free.
                            File fDest = new File(folder, projectfile + ".zip");

                            int counter = 2;
                            while (fDest.exists()) {
                                fDest = new File(folder, projectfile + counter + ".zip");
                                counter++;
                            }

                            // The export runs inside the counter-and-cancel task, and the handle
                            // ph is passed through so that the export can report progress and see
                            // a cancellation.
                            ThemisUtil.exportProjectAsZip(themis, fDest, false, ph);

                            // A cancellation stops the loop after the current project, so the
                            // projects that follow are not exported and no result dialog is shown
                            // for the cancelled one.
                            if (ph.isCancelled()) {
                                return;
                            }

                            // A result dialog is shown once for each exported project, not once
                            // for the whole batch.
                            THEMIS.showFileResultDialog(fDest, false);
                        }

                    });

                }

            });
            menu.add(item);

            // Updating the template and configuring the server are both hidden as soon as any
            // selected project is locked, the same rule that applies to moving.
            if (!hasCheckout) {
                item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.update-template"), Color.WHITE, false, null);
                item.addActionListener((e)
                        -> {

                    if (ThemisLicense.isActionDeniedForViewer(app)) {
                        return;
                    }

                    project.getLogger().info("starting updating project template...");

                    // The settings panel receives the whole selection. The table is rebuilt after
                    // showDialog returns, so changed template data appears in the list.
                    LoadSettingsContentPanel p = new LoadSettingsContentPanel(sels);
                    p.showDialog();
                    populateProjectList();
                });
                menu.add(item);
            }

            if (!hasCheckout) {
                item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.configure-server"), Color.WHITE, false, null);
                item.addActionListener((e)
                        -> {

                    if (ThemisLicense.isActionDeniedForViewer(app)) {
                        return;
                    }

                    // The selection list is sorted by folder name in place before the server panel
                    // receives it, so the panel sees the projects in alphabetical folder order.
                    sels.sort(
                            (ThemisFolder o1, ThemisFolder o2)
                            -> o1.getFolderName().compareTo(o2.getFolderName())
                    );

                    ConfigureServerFxPanel panel = new ConfigureServerFxPanel(sels);
                    panel.populate();
                    panel.showAsSwingDialog(THEMIS.getMainWindow());

                    populateProjectList();

                });
                menu.add(item);
            }
            
            // The statistics entry has no license check and does not rebuild the table afterwards,
            // because it only reads the selected projects.
            item = THEMIS.createMenuItem("Statistik", Color.WHITE, false, null);
            item.addActionListener((e)
                    -> {

                ProjectStatisticsPanel p = new ProjectStatisticsPanel();
                p.addProject(sels);
                p.showDialog();

            });
            menu.add(item);

            menu.add(THEMIS.createSeparator(Color.WHITE));

            // Write-back and deleting the local copy require at least one selected project with a
            // lock, and no selected project whose project lock belongs to another computer.
            if (hasCheckout && !hasForeignCheckout) {
                item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.writeback"), Color.WHITE, false, null);
                item.addActionListener(
                        (ActionEvent e)
                        -> {

                    // Write-back goes straight to ThemisUtil without a viewer-license check, and
                    // the table is rebuilt afterwards so that the lock states refresh.
                    ThemisUtil.restoreCheckedOutProjects(sels);

                    populateProjectList();

                });
                menu.add(item);

                item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.delete-local"), Color.WHITE, false, null);
                item.addActionListener(
                        (e)
                        -> {

                    // list of all project that have errors on abort
                    ArrayList<String> errors = new ArrayList<>();

                    // Only projects with a local copy lose that copy and their lock. Every other
                    // selected project adds a localized "no local copy" message to errors, and all
                    // messages are shown together after the task.
                    ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-delete-local.title", (ph) -> {

                        for (ThemisFolder themis : sels) {
                            String result = null;
                            // Each project is handled on its own, so one project without a local
                            // copy does not stop the others from being deleted.
                            if (themis.isLocal()) {
                                themis.deleteLocal();
                                themis.deleteLock();
                            } else {
                                errors.add(project.getResourceText("error.project-has-no-local-copy", themis.getFolderName()));
                            }

                            if (ph.isCancelled()) {
                                return;
                            }

                            if (result != null) {
                                ThemisApplication.getInstance().getDialog().showErrorDialog(result);
                            }

                        }

                    });

                    // The table is rebuilt before any errors are shown, so the list already
                    // reflects the deletions when the error dialog appears.
                    populateProjectList();

                    // One error is shown as it is. Several errors are joined into a dash list.
                    // Worked example: errors "A" and "B" become "- A<br>- B".
                    if (!errors.isEmpty()) {
                        if (errors.size() == 1) {
                            Dialogs.getInstance().showErrorDialog(errors.get(0));
                        } else {
                            Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
                        }
                    }

                });
                menu.add(item);

                menu.add(THEMIS.createSeparator(Color.WHITE));

            }

            boolean showOptionProjectList = false;

            // One submenu item is created for each user list. Clicking an item adds every selected
            // project to that list. The table is not rebuilt, because the current view does not
            // change.
            ArrayList<String> projectLists = app.getSystemSettings().getProjectLists();
            if (!projectLists.isEmpty()) {
                JMenu submenu = THEMIS.createMenu(project.getResourceText("menu.welcome.add-to-projectlist"), Color.WHITE, false, null);
                for (final String projectlist : projectLists) {
                    item = THEMIS.createMenuItem(projectlist, Color.WHITE, false, null);
                    item.addActionListener((e) -> {
                        sels.forEach((tf) -> {
                            app.getSystemSettings().addProjectToList(projectlist, tf);
                        });
                    });
                    submenu.add(item);
                }
                menu.add(submenu);
                showOptionProjectList = true;
            }

            // Removal is offered only while a user list is being shown. The list name is captured
            // when the menu is built, so the action still targets that list if the view changes
            // before the click.
            if (listSource == ListSource.LIST) {
                final String projectlist = currentList;
                if (!LIST_LASTUSED.equals(projectlist) && !LIST_LOCAL.equals(projectlist)) {
                    item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.remove-from-projectlist") + ": '" + projectlist + "'", Color.WHITE, false, null);
                    item.addActionListener((e) -> {
                        sels.forEach((tf) -> {
                            app.getSystemSettings().removeProjectFromList(projectlist, tf);
                        });
                        populateProjectList();
                    });
                    menu.add(item);
                    showOptionProjectList = true;
                }
            }

            // A separator is added only when at least one of the list options above was added,
            // which avoids a double separator.
            if (showOptionProjectList) {
                menu.add(THEMIS.createSeparator(Color.WHITE));
            }

            // "Show folder" appears only for a single selection. It opens the parent directory of
            // the project folder in the desktop file manager, and a failure to open it is reported
            // with the path in the message.
            if (sels.size() == 1) {
                item = THEMIS.createMenuItem("Ordner zeigen", Color.WHITE, false, null);
                item.addActionListener((e) -> {
                    File selFolder = sels.get(0).getProjectFolder();
                    if (selFolder != null) {
                        File f = selFolder.getParentFile();
                        try {
                            Desktop.getDesktop().open(f);
                        } catch (IOException ex) {
                            ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner '" + f.getAbsolutePath() + "' kann nicht geöffnet werden.");
                        }
                    }
                });
                menu.add(item);
            }

            item = THEMIS.createMenuItem("Export Projektliste", Color.WHITE, false, null);
            item.addActionListener((e) -> {

                // The save dialog is limited to the Excel report filter with the "xlsx" extension,
                // and a cancelled dialog (null) does nothing.
                File f = new ThemisFileDialog("Auswahl XLSX Datei für Export", ThemisFileDialog.DIALOGTYPE.SAVE, null, null, THEMIS.getReportExcelFilter(), "xlsx", false).getSelectedFile();

                if (f != null) {

                    ThemisTaskWithDialog.createTaskWithCounterAndCancel("Projektliste erstellen", (ph) -> {

                        ProjectListExporter exporter = new ProjectListExporter(sels);
                        exporter.export(f, ph);

                        // The result dialog appears only if the export actually produced a file,
                        // so a cancelled or failed export shows nothing.
                        if (f.isFile()) {
                            THEMIS.showFileResultDialog(f);
                        }

                        // This line runs inside the task body, so the rebuild is queued on the
                        // event thread before it touches the Swing components.
                        SwingUtilities.invokeLater(() -> populateProjectList());

                    });

                }

            });
            menu.add(item);
        }

        // This entry is always present, even with nothing selected, because it creates new
        // projects from an imported list instead of working on the selection.
        JMenuItem item = THEMIS.createMenuItem("Projekte aus Projektliste anlegen", Color.WHITE, false, null);
        item.addActionListener((e) -> {

            // Both the viewer license and the "BSbuch" license are refused, with an error dialog
            // instead of the silent return used by the other entries.
            if (ThemisLicense.isActionDeniedForViewer(app)
                    || ThemisLicense.isActionDeniedForBSbuch(app)) {
                app.getDialog().showErrorDialog("license.insufficient-for-project");
                return;
            }

            ProjectImportTarget target = new ProjectImportTarget();

            try {
                // Before the wizard opens, the import settings are set so that headers are read
                // from row 1 and data from row 2.
                app.getSettings().setImportRowHeader("1");
                app.getSettings().setImportRowData("2");

                ImportWizard2 panel = new ImportWizard2(target)
                        .setTitle("Projekte aus Projektliste anlegen");

                panel.showDialog();

            } catch (Exception ex) {
                app.getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
            }

            populateProjectList();

        });
        menu.add(item);

        menu.getComponentCount();
        // The popup opens at the right edge of the action button and level with its top, at x =
        // button width and y = 0.
        menu.show(btnSelectAction, btnSelectAction.getWidth(), 0);
    }

    /**
     * Returns the project list object.
     *
     * @return the ProjectListTablePanel object
     */
    public ProjectListTablePanel getProjectListManager() {
        return projectListManager;
    }

    /**
     * Rebuilds the table from the current source. A null source is treated as RECENT, so the first
     * call without a prior choice falls back to the recently used list. The checkbox is enabled
     * only for folder views, because only folder scans can include subfolders.
     */
    public void populateProjectList() {
        if (listSource == null) {
            listSource = ListSource.RECENT;
        }

        switch (listSource) {
            case FOLDER:
                populateProjectListFromFolder(selectedFolder);
                chkIncludSubfolder.setEnabled(true);
                break;

            case LIST:
                populateProjectListFromCollection(currentList);
                chkIncludSubfolder.setEnabled(false);
                break;

            case RECENT:
            default:
                // RECENT is used only as this fallback. Choosing the recent list from the
                // collection list sets LIST with currentList set to LIST_LASTUSED, which ends up
                // in the same collection call through the LIST branch.
                populateProjectListFromCollection(LIST_LASTUSED);
                chkIncludSubfolder.setEnabled(false);
                break;
        }

    }

    /**
     * Populates project list with recently used projects.
     */
    private void populateProjectListFromRecent() {
        // This works indirectly: selecting index 0 fires lstProjectListsValueChanged, which sets
        // LIST mode and rebuilds the table. It relies on populateProjectListCollection having
        // placed LIST_LASTUSED first.
        lstProjectLists.setSelectedIndex(0);
    }

    private void populateProjectListFromLocal() {
        // This is the same mechanism for index 1, which populateProjectListCollection always fills
        // with LIST_LOCAL.
        lstProjectLists.setSelectedIndex(1);
    }

    /**
     * Populates project list with projects in a selected Folder
     *
     * @param themisFolder
     */
    public void showSelectedFolder(ThemisFolder themisFolder) {
        // clear current selection
        lstProjectLists.clearSelection();

        // populate project lists
        populateProjectListFromFolder(themisFolder);
    }

    /**
     * Changing the checkbox fires its item listener, so in folder mode this setter also rescans
     * the current folder.
     */
    public void setIncludeSubfolder(boolean flg) {
        chkIncludSubfolder.setSelected(flg);
    }

    /**
     * Populate the project list table with a list of {@link at.grid.themis.ontology.ThemisFolder}
     * from a folder and all sub-folder (if option is selected).
     * @param sel {@link at.grid.themis.ontology.ThemisFolder} selected from the FolderTree
     */
    public void populateProjectListFromFolder(ThemisFolder sel) {
        project.getLogger().finer("populating project list: " + (sel==null ? "NULL" : sel.toString()));

        // The mode and folder are recorded before the null check, so a later populateProjectList()
        // repeats the "no folder selected" state instead of returning to a list.
        listSource = ListSource.FOLDER;
        selectedFolder = sel;

        // resetting current selection no correct folder is selected
        if (sel == null) {
            // A null folder shows an empty table with the description "no folder selected" and
            // leaves the checkbox state as it is.
            populateProjectList("Kein Ordner ausgewählt", new ArrayList(), new ArrayList(), false);
            return;
        }

        // enable controls
        chkIncludSubfolder.setEnabled(true);
        boolean includeSub = chkIncludSubfolder.isSelected();

        // get all projects from folder
        ArrayList<File> files = ThemisApplication.getInstance().getProject().getProjects(sel.getProjectFolder(), includeSub);
        project.getLogger().finer("found " + (files==null ? "NULL" : files.size()) + " projects");

        // get all *.themis files in folder
        File[] themisFileArray = sel.getProjectFolder()
                .listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                // The suffix match ignores case, so "a.THEMIS" is also collected.
                                // Only the folder itself is listed here, even when subfolders are
                                // included for projects.
                                return name.toLowerCase().endsWith(".themis");
                            }
                        }
                );
        project.getLogger().finer("found " + (themisFileArray==null ? "NULL" : themisFileArray.length) + " *.themis files");
        ArrayList<File> themisFiles = new ArrayList<>();
        if (themisFileArray!=null) {
            for (File f : themisFileArray) {
                themisFiles.add(f);
            }
        }

        String fld = sel.getProjectFolder().getAbsolutePath();
        // Long paths are shortened to keep the heading readable. Worked example: a 120-character
        // path becomes its first 15 characters, then "<...>", then its last 85 characters, which
        // is 105 characters in total.
        if (fld.length() > 100) {
            fld = fld.substring(0, 15) + "<...>" + fld.substring(fld.length() - 85);
        }
        String description = "Projekte im Ordner '" + fld + "'";
        ArrayList<ThemisFolder> projects = new ArrayList<>();
        for (File f : files) {
            projects.add(new ThemisFolder(f));
        }
        // Folder views never use the last-access sort, which applies only to the recent list.
        populateProjectList(description, projects, themisFiles, false);
    }

    /**
     * This static cache is shared by all instances for the life of the class. Entries are only
     * added in this class, so a recent file once found without a local project folder is skipped
     * on every later rebuild of the recent list.
     */
    private static ArrayList<File> notAccessibleProjectFolders = new ArrayList<>();

    private void populateProjectListFromCollection(String sel) {

        // A null name means that no list is selected, and the table is left unchanged.
        if (sel == null) {
            return;
        }

        ArrayList<ThemisFolder> projects = new ArrayList<>();
        StringBuilder description = new StringBuilder();

        // The list is built inside a task with a progress dialog. The call at the end of the
        // method reads projects and description, which the task body fills, so it depends on the
        // task having finished by then.
        ThemisTaskWithDialog.createTaskWithCounter("Projektliste wird erstellt ...", (ph) -> {
                    chkIncludSubfolder.setEnabled(false);

                    // build project list
                    switch (sel) {
                        case LIST_LASTUSED:
                            // The progress bar is sized to the number of recent files and advances
                            // by one for each file, including files that the cache or the
                            // local-folder check skips.
                            ph.switchToDeterminate(app.getRecentProjectList().size());
                            for (File f : app.getRecentProjectList()) {
                                ph.progress("Projektdatei: " + f.getName());
                                ph.increaseProgress(1);
                                if (!notAccessibleProjectFolders.contains(f)) {
                                    ThemisFolder tf = new ThemisFolder(f);
                                    // A recent entry whose local project folder cannot be resolved
                                    // is cached as inaccessible and left out. The next rebuild
                                    // skips it without building a ThemisFolder at all.
                                    if (tf.getLocalProjectFolder()==null) {
                                        notAccessibleProjectFolders.add(f);
                                    } else {
                                        projects.add(tf);
                                    }
                                }
                            }

                            description.append("Zuletzt geöffnete Projekte");
                            break;
                        case LIST_LOCAL:
                            description.append("Ausgecheckte Projekte");

                            // The checked-out list has no progress steps, because
                            // checkLocalProjects returns the complete list in one call.
                            projects.addAll(app.getProject().checkLocalProjects());
                            break;
                        default:
                            description.append("Projektliste '" + sel + "'");

                            // Any name other than the two system lists is looked up as a user
                            // list. Entries that are no longer projects are dropped from the
                            // display but stay stored in the list.
                            ArrayList<ThemisFolder> projectlist = app.getSystemSettings().getProjectsForList(sel);

                            // show progress for each project of the list
                            ph.switchToDeterminate(projectlist.size());

                            for (ThemisFolder themis : projectlist) {
                                ph.progress("Projektdatei: " + themis.getFolderName());
                                ph.increaseProgress(1);

                                if (themis.isProject()) {
                                    projects.add(themis);
                                }

                            }
                            break;
                    }
                }
        );

        // Only the recent list asks the table to sort by last access. The other lists keep the
        // order used when they were built.
        populateProjectList(description.toString(), projects, new ArrayList(), sel.equals(LIST_LASTUSED));

    }

    private void populateProjectList(String description, List<ThemisFolder> projectFolders, List<File> themisFiles, boolean useLastAccessSort) {
        lblListContent.setText(description);

        // The table is cleared before the new projects are added, so nothing from the previous
        // view remains.
        projectListManager.clear();
        int counter = 0;

        project.getLogger().finer("populating project list manager with " + (projectFolders==null ? "NULL" : projectFolders.size()) + " projects ...");

        for (ThemisFolder tf : projectFolders) {
            projectListManager.addProject(tf);
            counter++;
        }

        project.getLogger().finer("generating list ... ");

        projectListManager.populateList(useLastAccessSort);

        // remove existing panel and clean view
        panelProjectList.removeAll();

        // add project manager for the selected view
        project.getLogger().finer("adding list to screen ... ");
        panelProjectList.add(projectListManager, BorderLayout.CENTER);

        // The details panel shows selectedFolder, which is the last tree folder chosen. For a list
        // view or a folder that is not a project, showProjectDetails resets the panel to "no
        // project".
        showProjectDetails(selectedFolder);

        // A fresh table has no selection, so the counter and the selection-dependent buttons are
        // reset to zero.
        updateProjectSelection(new ArrayList<>());
    }

    @Override
    public void updateProjectSelection(ArrayList<ThemisFolder> sels) {
        // Worked example: with two selected projects, copy and edit are disabled because both need
        // exactly one project, while delete and checkout are enabled because they accept one or
        // more.
        lblCountSelect.setText(Integer.toString(sels.size()));
        btnCopyProject.setEnabled(sels.size() == 1);
        btnDeleteProject.setEnabled(sels.size() > 0);
        btnEditProject.setEnabled(sels.size() == 1);
        btnCheckout.setEnabled(sels.size() > 0);
    }

    /**
     * Fills the collection list at the left hand side.
     */
    private void populateProjectListCollection() {
        // The cast relies on initComponents installing a DefaultListModel. Clearing the model and
        // refilling it keeps the order LIST_LASTUSED, LIST_LOCAL, then the user lists in the order
        // the settings return them.
        DefaultListModel<String> listmodel = (DefaultListModel) lstProjectLists.getModel();
        listmodel.clear();
        listmodel.addElement(LIST_LASTUSED);
        listmodel.addElement(LIST_LOCAL);
        for (String projectlist : app.getSystemSettings().getProjectLists()) {
            listmodel.addElement(projectlist);
        }
    }

    /**
     * Fills a tree node with subdirectories of f that are not project folders, sorted by path.
     * Recursion stops when level reaches 1, so a call with level 0 adds two levels: the children
     * and their children.
     */
    private void getFolderContent(File f, DefaultMutableTreeNode node, int level) {
        project.getLogger().finer("retrieving folder content for "+ (f==null ? "NULL" : f.toString()));

        node.removeAllChildren();
        File[] files = f.listFiles(
                pathname 
                -> pathname.isDirectory() && !ThemisProject.isProjectFolder(pathname)
        );

        project.getLogger().finer("found " + (files==null ? "NULL" : files.length) + " folder");

        if (files != null) {
            Arrays.sort(files);
            
            project.getLogger().finer("folders sorted");

            for (File file : files) {
                project.getLogger().finer("adding folder "+file);

                ThemisFolder themisfolder = new ThemisFolder(file);
                // A node allows children only when its folder is not a project, which keeps
                // project folders as leaves in the tree.
                DefaultMutableTreeNode nextnode = new DefaultMutableTreeNode(themisfolder, !(themisfolder.isProject()));
                if (level < 1) {
                    getFolderContent(file, nextnode, level + 1);
                }
                try {
                    node.add(nextnode);
                } catch (Exception e) {

                    int i = 0;

                }
            }
        }
    }

    /**
     * The split positions are saved before opening, because opening a project switches away from
     * this screen.
     */
    @Override
    public void openProject(ThemisFolder tf) {
        // save split bar positions for left and main views
        saveSplitSettings();

        ProjectHelper.openProject(tf);
    }

    @Override
    public void showProjectDetails(ThemisFolder tf) {
        project.getLogger().finer("showing details for "+ (tf==null ? "NULL" : tf.toString())+" ...");

        // init images and text fields

        lblDetailImage.setIcon(null);
        btnOpenProject.setText("Öffnen");
        panelDetails.setBackground(ThemisColors.brightgray);
        lblDetailTitel.setText("kein Projekt");
        lblDetailFolder.setText("");
        lblDetailCreated.setText("");
        lblDetailLastAccess.setText("");
        lblDetailLastEvent.setText("");
        lblDetailNextEvent.setText("");

        btnOpenProject.setEnabled(false);

        // All listeners are removed from the open button before at most one new listener is added
        // further down. initComponents attaches none to this button, so each project shown leaves
        // exactly one listener and earlier projects are not opened by stale handlers.
        ActionListener[] listeners = btnOpenProject.getActionListeners();
        for (ActionListener l : listeners) {
            btnOpenProject.removeActionListener(l);
        }

        if (tf == null) {
            return;
        }

        if (!tf.isProject()) {
            return;
        }

        // set title for selected project

        String projectTitle = tf.getProjectTitle();

        // get lock, first look for local lock, otherwise project lock
        ThemisLock lock = tf.getLocalLock();
        // A valid local lock takes precedence. Otherwise the project lock is checked, which may be
        // null.
        if (lock == null || !lock.isValid()) {
            lock = tf.getProjectLock();
        }

        // locked is set if lock file is found
        boolean projectLocked = (lock != null && lock.isLocked());
        // used on same computer if computer name and user name is equal
        boolean lockOnSameComputer = (projectLocked && lock.isUsedOnSameComputerAndUser());
        // A project locked by this computer and user is tinted light yellow and marked as saved
        // locally. Any other lock tints the panel light red, marks the project as in use and
        // relabels the button "Info".
        if (projectLocked) {
            if (lockOnSameComputer) {
                panelDetails.setBackground(ThemisColors.lightyellow);

                projectTitle += " [lokal gespeichert]";

            } else {
                btnOpenProject.setText("Info");

                panelDetails.setBackground(ThemisColors.lightred);

                projectTitle += " [in Verwendung]";
            }
        }

        ThemisApplication.getLogger().info("PROJECTLIST: details 3");

        // set image
        String projectImage = tf.getProjectImageName();

        ImageIcon icon = null;

        if (projectImage != null && !projectImage.isEmpty()) {

            // use image from local folder
            File dataFolder = new File(tf.getLocalDataFolder(), "project");
            File imgFile = new File(dataFolder, projectImage);

            // if no local image exists, use image from project folder
            if (!imgFile.exists()) {
                dataFolder = new File(tf.getProjectFolder(), "data/project");
                imgFile = new File(dataFolder, projectImage);
            }

            if (imgFile.exists()) {
                BufferedImage img = null;
                try {
                    img = ImageHelper.loadImage(imgFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (img != null) {
                    // A loaded image is scaled to the fixed 120 x 80 size with no aspect-ratio
                    // check, so images in other proportions are stretched.
                    icon = new ImageIcon(Util.resizeImage(img, dimImage.width, dimImage.height, Image.SCALE_FAST));
                }
            }
        }

        if (icon == null) {
            icon = defaultProjectImage;
        }

        lblDetailImage.setIcon(icon);

        ThemisApplication.getLogger().info("PROJECTLIST: details 4");

        lblDetailTitel.setText(projectTitle);
        lblDetailFolder.setText(tf.getProjectFolder().getAbsolutePath());

        btnOpenProject.setEnabled(true);

        // add ActionListener depending on project lock state
        btnOpenProject.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The lock state is captured when the panel is filled. A project locked by someone
                // else shows the locked-project dialog instead of opening, and the lock state is
                // not re-read at click time.
                if (projectLocked && !lockOnSameComputer) {
                    // project is locked by another computer or user
                    ThemisApplication.getInstance().getDialog().showOpenLockedProjectDialog(tf.getProjectLock());
                } else {
                    openProject(tf);
                }
            }
        });

        Properties prop = tf.getProperties();
        // Only the part before the first space of the stored access value is shown, followed by
        // the user. Worked example: "D T" with creator "U" shows "D / U". A missing property shows
        // " / ".
        lblDetailCreated.setText(prop.getProperty("access.first", "").split(" ")[0] + " / " + prop.getProperty("access.creator", ""));
        lblDetailLastAccess.setText(prop.getProperty("access.last", "").split(" ")[0] + " / " + prop.getProperty("access.last-user", ""));
        lblDetailLastEvent.setText(prop.getProperty("last.event", ""));
        lblDetailNextEvent.setText(prop.getProperty("next.event", ""));

    }

    private void createProject(ThemisFolder sel) {
        ProjectHelper.createProject(sel, null, null);
    }

    /**
     * Creates a new Project Collection (List).
     */
    private void createNewProjectCollection() {
        // The name comes from a plain input dialog. Cancel (null), an empty string and "-" all
        // abort without creating a list.
        String title = JOptionPane.showInputDialog(THEMIS.getMainWindow(), app.getProject().getResourceText("dialog.create-list.msg"), app.getProject().getResourceText("dialog.create-list.title"), JOptionPane.INFORMATION_MESSAGE);
        if (title == null || "".equals(title) || "-".equals(title)) {
            return;
        }

        // Duplicate names are refused with an info dialog. Otherwise the list is stored and the
        // collection list is rebuilt to show it.
        if (app.getSystemSettings().hasProjectList(title)) {
            app.getDialog().showInfoDialog("projectlist.already-existing");
        } else {
            app.getSystemSettings().addProjectList(title);
            populateProjectListCollection();
        }
    }

    private void deleteProjectCollection(String title) {

        // The two system lists cannot be deleted, and selecting either of them makes this call a
        // no-op.
        switch (title) {
            case LIST_LASTUSED:
            case LIST_LOCAL:
                break;

            default:
                if (app.getDialog().showConfirmDialog("Soll die Projektliste '" + title + "' wirklich gelöscht werden", "Projektliste löschen")) {
                    app.getSystemSettings().removeProjectList(title);
                    populateProjectListCollection();
                    // If the deleted list is the one on screen, the view falls back to the recent
                    // list, so the table never shows a list that no longer exists.
                    if ((listSource == ListSource.LIST) && (currentList.equals(title))) {
                        populateProjectListFromRecent();
                    }
                }
                break;

        }

    }

    private void renameProjectCollection(String title) {

        switch (title) {
            case LIST_LASTUSED:
            case LIST_LOCAL:
                break;

            default:
                // The dialog is prefilled with the current name. Cancel returns null and changes
                // nothing.
                String result = app.getDialog().showInputDialogFilled("Geben Sie einen neuen Namen für die Liste ein:", "Projektliste umbenennen", title);
                if (result != null) {
                    app.getSystemSettings().renameProjectList(title, result);
                    populateProjectListCollection();
                }
                break;

        }

    }

    private void loadProjectCollection() {
        // The file format is plain text with one project folder path per line, the same format
        // saveProjectCollection writes.
        File f = new ThemisFileDialog("Projektliste laden", ThemisFileDialog.DIALOGTYPE.OPEN, null, null, THEMIS.getProjectListFileFilter(), "projectlist", false).getSelectedFile();
        if (f == null) {
            return;
        }

        try {
            ArrayList<ThemisFolder> projects = new ArrayList<>();
            BufferedReader br = new BufferedReader(new FileReader(f));
            String ln = br.readLine();
            while (ln != null) {
                File projectfolder = new File(ln);
                // Lines that do not point to a project folder are skipped silently. Worked
                // example: a file with three lines of which two are valid projects prompts for a
                // name and shows "(2 Projekte)".
                if (ThemisProject.isProjectFolder(projectfolder)) {
                    projects.add(new ThemisFolder(projectfolder));
                }
                ln = br.readLine();
            }
            br.close();

            if (projects.isEmpty()) {
                app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Datei");
                return;
            } else {
                // The list name defaults to the file name without its extension. Each project is
                // added under the entered name, which may be an existing list.
                String result = app.getDialog().showInputDialogFilled("Geben Sie einen Namen für die Liste ein (" + projects.size() + " Projekte):", "Projektliste laden", Util.getFileNameWithoutExtension(f));
                if (result != null) {
                    for (ThemisFolder tf : projects) {
                        app.getSystemSettings().addProjectToList(result, tf);
                    }
                    populateProjectListCollection();
                }
            }

        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    private void saveProjectCollection(String title) {
        ArrayList<ThemisFolder> projects = app.getSystemSettings().getProjectsForList(title);
        // An empty or missing list is reported and no file dialog is opened.
        if (projects == null || projects.isEmpty()) {
            app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Liste");
            return;
        }

        File f = new ThemisFileDialog("Projektliste speichern", ThemisFileDialog.DIALOGTYPE.SAVE, null, null, THEMIS.getProjectListFileFilter(), "projectlist", false).getSelectedFile();
        if (f == null) {
            return;
        }

        try {
            FileWriter fw = new FileWriter(f);
            for (ThemisFolder tf : projects) {
                // Each project is written as its absolute folder path followed by a newline, which
                // loadProjectCollection reads back line by line.
                fw.write(tf.getProjectFolder().getAbsolutePath());
                fw.write("\n");
            }
            fw.close();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    protected void openThemisFile(File f) {

        // This is the entry point for dropped files. Directories, missing files and viewer
        // licenses are ignored without a message.
        if (f != null && f.isFile() && !ThemisLicense.isActionDeniedForViewer(app)) {
            loadThemisFile(f);
            return;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify
     * this code. The content of this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblSplash = new javax.swing.JLabel();
        splitMain = new javax.swing.JSplitPane();
        splitLeft = new javax.swing.JSplitPane();
        panelProjectListRoot = new javax.swing.JPanel();
        lblListContent1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstProjectLists = new javax.swing.JList<>();
        jPanel4 = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        panelMain = new javax.swing.JPanel();
        panelHead = new javax.swing.JPanel();
        lblListContent = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        lblCountSelect = new javax.swing.JLabel();
        panelProjectList = new javax.swing.JPanel();
        panelProjectControls = new javax.swing.JPanel();
        btnCreateProject = new javax.swing.JButton();
        btnCopyProject = new javax.swing.JButton();
        btnDeleteProject = new javax.swing.JButton();
        btnEditProject = new javax.swing.JButton();
        btnCheckout = new javax.swing.JButton();
        btnSelectAction = new javax.swing.JButton();
        chkIncludSubfolder = new javax.swing.JCheckBox();
        empty = new javax.swing.JLabel();
        btnLoadThemisFile = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        panelDetails = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        lblDetailImage = new javax.swing.JLabel();
        btnOpenProject = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        lblDetailTitel = new javax.swing.JLabel();
        lbl1 = new javax.swing.JLabel();
        lblDetailFolder = new javax.swing.JLabel();
        lbl2 = new javax.swing.JLabel();
        lblDetailCreated = new javax.swing.JLabel();
        lbl3 = new javax.swing.JLabel();
        lblDetailLastAccess = new javax.swing.JLabel();
        lbl4 = new javax.swing.JLabel();
        lblDetailLastEvent = new javax.swing.JLabel();
        lbl5 = new javax.swing.JLabel();
        lblDetailNextEvent = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        panelThemisInfo = new javax.swing.JPanel();
        lblLogo = new javax.swing.JLabel();
        lblThemisVersion = new javax.swing.JLabel();
        lblThemisUpdate = new javax.swing.JLabel();
        btnNoLicense = new javax.swing.JButton();

        lblSplash.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/splash_image_welcome.jpg"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblSplash, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblSplash.text")); // NOI18N

        setBackground(java.awt.Color.white);
        setLayout(new java.awt.BorderLayout());

        // The 250 px and 300 px dividers here are initial values only. The constructor enforces a
        // 250 px minimum, and componentOpened applies the saved fractions.
        splitMain.setDividerLocation(250);

        splitLeft.setDividerLocation(300);
        splitLeft.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        panelProjectListRoot.setBackground(new java.awt.Color(255, 255, 255));
        panelProjectListRoot.setLayout(new java.awt.GridBagLayout());

        lblListContent1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblListContent1, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblListContent1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectListRoot.add(lblListContent1, gridBagConstraints);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(258, 100));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(258, 100));

        lstProjectLists.setFont(THEMIS.fontListBig);
        // populateProjectListCollection casts the model to DefaultListModel, so this model type
        // must be kept.
        lstProjectLists.setModel(new DefaultListModel<String>());
        // Selection changes in the collection list are the main way to switch to a list view,
        // including the programmatic selections made by populateProjectListFromRecent and
        // populateProjectListFromLocal.
        lstProjectLists.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstProjectListsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstProjectLists);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        panelProjectListRoot.add(jScrollPane1, gridBagConstraints);

        jPanel4.setBackground(new java.awt.Color(255, 255, 255));
        jPanel4.setLayout(new java.awt.GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Rename and remove start disabled and are enabled only when a user list is selected.
        btnEdit.setEnabled(false);
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(null);
        btnEdit.setPreferredSize(null);
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnEdit, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.setEnabled(false);
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(null);
        btnRemove.setPreferredSize(null);
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnRemove, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelProjectListRoot.add(jPanel4, gridBagConstraints);

        splitLeft.setRightComponent(panelProjectListRoot);

        splitMain.setLeftComponent(splitLeft);

        panelMain.setBackground(new java.awt.Color(255, 255, 255));
        panelMain.setLayout(new java.awt.GridBagLayout());

        panelHead.setBackground(new java.awt.Color(255, 255, 255));
        panelHead.setOpaque(false);
        panelHead.setLayout(new java.awt.GridBagLayout());

        lblListContent.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblListContent, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblListContent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelHead.add(lblListContent, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        panelHead.add(jLabel1, gridBagConstraints);

        lblCountSelect.setFont(THEMIS.fontLabelBigBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblCountSelect, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblCountSelect.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 15);
        panelHead.add(lblCountSelect, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelMain.add(panelHead, gridBagConstraints);

        panelProjectList.setBackground(new java.awt.Color(255, 255, 255));
        // panelProjectList holds the table in its BorderLayout center, which populateProjectList
        // replaces on every rebuild.
        panelProjectList.setAutoscrolls(true);
        panelProjectList.setFocusable(false);
        panelProjectList.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        panelMain.add(panelProjectList, gridBagConstraints);

        panelProjectControls.setBackground(new java.awt.Color(255, 255, 255));
        panelProjectControls.setLayout(new java.awt.GridBagLayout());

        btnCreateProject.setFont(THEMIS.fontButton);
        btnCreateProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCreateProject, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnCreateProject.text")); // NOI18N
        btnCreateProject.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnCreateProject.toolTipText")); // NOI18N
        btnCreateProject.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnCreateProject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateProjectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(btnCreateProject, gridBagConstraints);

        btnCopyProject.setFont(THEMIS.fontButton);
        btnCopyProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopyProject, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnCopyProject.text")); // NOI18N
        btnCopyProject.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnCopyProject.toolTipText")); // NOI18N
        btnCopyProject.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnCopyProject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyProjectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(btnCopyProject, gridBagConstraints);

        btnDeleteProject.setFont(THEMIS.fontButton);
        btnDeleteProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteProject, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnDeleteProject.text")); // NOI18N
        btnDeleteProject.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnDeleteProject.toolTipText")); // NOI18N
        btnDeleteProject.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnDeleteProject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteProjectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(btnDeleteProject, gridBagConstraints);

        btnEditProject.setFont(THEMIS.fontButton);
        btnEditProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditProject, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnEditProject.text")); // NOI18N
        btnEditProject.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnEditProject.toolTipText")); // NOI18N
        btnEditProject.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnEditProject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditProjectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(btnEditProject, gridBagConstraints);

        btnCheckout.setFont(THEMIS.fontButton);
        btnCheckout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/stick-figure-run-24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCheckout, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnCheckout.text")); // NOI18N
        btnCheckout.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnCheckout.toolTipText")); // NOI18N
        btnCheckout.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnCheckout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCheckoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(btnCheckout, gridBagConstraints);

        btnSelectAction.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        btnSelectAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectAction, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnSelectAction.text")); // NOI18N
        btnSelectAction.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnSelectAction.toolTipText")); // NOI18N
        btnSelectAction.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnSelectAction.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        btnSelectAction.setMinimumSize(null);
        btnSelectAction.setPreferredSize(null);
        btnSelectAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 5, 5);
        panelProjectControls.add(btnSelectAction, gridBagConstraints);

        chkIncludSubfolder.setBackground(new java.awt.Color(255, 255, 255));
        chkIncludSubfolder.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkIncludSubfolder, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.chkIncludSubfolder.text")); // NOI18N
        chkIncludSubfolder.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.chkIncludSubfolder.toolTipText")); // NOI18N
        // Toggling the checkbox rescans the current folder, but only in folder mode.
        chkIncludSubfolder.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkIncludSubfolderItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(chkIncludSubfolder, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(empty, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.empty.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelProjectControls.add(empty, gridBagConstraints);

        btnLoadThemisFile.setFont(THEMIS.fontButton);
        btnLoadThemisFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/openFile_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLoadThemisFile, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnLoadThemisFile.text")); // NOI18N
        btnLoadThemisFile.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnLoadThemisFile.toolTipText")); // NOI18N
        btnLoadThemisFile.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnLoadThemisFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadThemisFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProjectControls.add(btnLoadThemisFile, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panelMain.add(panelProjectControls, gridBagConstraints);

        // The details area never scrolls vertically and has a fixed preferred height of 150 px.
        jScrollPane2.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane2.setMinimumSize(new java.awt.Dimension(150, 150));
        jScrollPane2.setOpaque(false);
        jScrollPane2.setPreferredSize(new java.awt.Dimension(150, 150));

        panelDetails.setLayout(new java.awt.GridBagLayout());

        jPanel2.setOpaque(false);
        jPanel2.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblDetailImage, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailImage.text")); // NOI18N
        // This size matches dimImage, which the constructor applies to the label again.
        lblDetailImage.setMinimumSize(new java.awt.Dimension(120, 80));
        lblDetailImage.setPreferredSize(new java.awt.Dimension(120, 80));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(lblDetailImage, gridBagConstraints);

        btnOpenProject.setFont(THEMIS.fontButton);
        btnOpenProject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openProject24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnOpenProject, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnOpenProject.text")); // NOI18N
        btnOpenProject.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnOpenProject.toolTipText")); // NOI18N
        // The open button stays disabled until showProjectDetails fills the panel for a real
        // project.
        btnOpenProject.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnOpenProject, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        panelDetails.add(jPanel2, gridBagConstraints);

        jPanel1.setOpaque(false);
        jPanel1.setLayout(new java.awt.GridBagLayout());

        lblDetailTitel.setFont(THEMIS.fontLabelBigBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblDetailTitel, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailTitel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDetailTitel, gridBagConstraints);

        lbl1.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lbl1, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lbl1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lbl1, gridBagConstraints);

        lblDetailFolder.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lblDetailFolder, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailFolder.text")); // NOI18N
        // A click on the folder path opens it when the text is an existing directory, which lets
        // users jump from the details panel to the folder.
        lblDetailFolder.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblDetailFolderMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDetailFolder, gridBagConstraints);

        lbl2.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lbl2, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lbl2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lbl2, gridBagConstraints);

        lblDetailCreated.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lblDetailCreated, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailCreated.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDetailCreated, gridBagConstraints);

        lbl3.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lbl3, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lbl3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lbl3, gridBagConstraints);

        lblDetailLastAccess.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lblDetailLastAccess, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailLastAccess.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDetailLastAccess, gridBagConstraints);

        lbl4.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lbl4, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lbl4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lbl4, gridBagConstraints);

        lblDetailLastEvent.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lblDetailLastEvent, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailLastEvent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDetailLastEvent, gridBagConstraints);

        lbl5.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lbl5, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lbl5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lbl5, gridBagConstraints);

        lblDetailNextEvent.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(lblDetailNextEvent, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailNextEvent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDetailNextEvent, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelDetails.add(jPanel1, gridBagConstraints);

        jScrollPane2.setViewportView(panelDetails);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        panelMain.add(jScrollPane2, gridBagConstraints);

        panelThemisInfo.setBackground(new java.awt.Color(255, 255, 255));
        panelThemisInfo.setMinimumSize(new java.awt.Dimension(240, 100));
        panelThemisInfo.setPreferredSize(new java.awt.Dimension(240, 100));
        panelThemisInfo.setLayout(new java.awt.GridBagLayout());

        lblLogo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblLogo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/logo_THEMIS_200_rgb.jpg"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblLogo, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblLogo.text")); // NOI18N
        lblLogo.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblLogo.toolTipText")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelThemisInfo.add(lblLogo, gridBagConstraints);

        lblThemisVersion.setFont(THEMIS.fontLabelBigBold);
        lblThemisVersion.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblThemisVersion, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblThemisVersion.text")); // NOI18N
        lblThemisVersion.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelThemisInfo.add(lblThemisVersion, gridBagConstraints);

        lblThemisUpdate.setFont(THEMIS.fontLabelBigBold);
        // The update label is red and is filled only by the background update check in the
        // constructor.
        lblThemisUpdate.setForeground(java.awt.Color.red);
        lblThemisUpdate.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblThemisUpdate, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblThemisUpdate.text")); // NOI18N
        lblThemisUpdate.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        panelThemisInfo.add(lblThemisUpdate, gridBagConstraints);

        // The no-license button opens license activation, and updateLicenseDisplay shows it only
        // while no license is present.
        btnNoLicense.setFont(THEMIS.fontLabelBig);
        btnNoLicense.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/key24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNoLicense, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnNoLicense.text")); // NOI18N
        btnNoLicense.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnNoLicense.toolTipText")); // NOI18N
        btnNoLicense.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNoLicense.setIconTextGap(10);
        btnNoLicense.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNoLicenseActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelThemisInfo.add(btnNoLicense, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        panelMain.add(panelThemisInfo, gridBagConstraints);

        splitMain.setRightComponent(panelMain);

        add(splitMain, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void chkIncludSubfolderItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkIncludSubfolderItemStateChanged
        // Rescans only when a tree folder is on screen. In list modes the checkbox is disabled,
        // and a change to it would have no effect.
        if (listSource == ListSource.FOLDER) {
            populateProjectListFromFolder(selectedFolder);
        }
    }//GEN-LAST:event_chkIncludSubfolderItemStateChanged

    private void copyProject() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        ArrayList<ThemisFolder> sels = projectListManager.getSelection();
        // Copying requires exactly one selected project. Any other selection does nothing.
        if (sels != null && !sels.isEmpty() && sels.size() <= 1) {
            ProjectHelper.copyProject(sels.get(0));
            populateProjectList();
            return;
        }
    }

    private void deleteProject() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        ArrayList<ThemisFolder> sels = projectListManager.getSelection();
        if (sels != null && !sels.isEmpty()) {
            // deleteProjects returns the UUIDs of the projects that were actually deleted, and
            // only those get updateRecentProjectList(..., true). Projects that were not deleted
            // keep their recent entry.
            ArrayList<String> deleted = ProjectHelper.deleteProjects(sels);
            for (ThemisFolder f : sels) {
                if (deleted.contains(f.getUUID())) {
                    app.updateRecentProjectList(f.getProjectFolder(), true);
                }
            }
            populateProjectList();
            return;
        }
    }

    private void editProject() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        ArrayList<ThemisFolder> sels = projectListManager.getSelection();
        if (sels != null && !sels.isEmpty() && sels.size() <= 1) {
            // A project with a project lock cannot be renamed, and an error dialog naming the
            // folder is shown instead.
            if (sels.get(0).hasProjectLock()) {
                Dialogs.getInstance().showErrorDialog("error.project-locked-no-rename", sels.get(0).getFolderName());
                return;
            }
            ProjectHelper.renameProject(sels.get(0));
            populateProjectList();
            return;
        }
    }

    private void btnSelectActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectActionActionPerformed
        showActionMenu();
    }//GEN-LAST:event_btnSelectActionActionPerformed

    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        String sel = lstProjectLists.getSelectedValue();
        if (sel != null) {
            renameProjectCollection(sel);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        String sel = lstProjectLists.getSelectedValue();
        if (sel != null) {
            deleteProjectCollection(sel);
        }
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        createNewProjectCollection();
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnNoLicenseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNoLicenseActionPerformed

        new LicenseActivationFxPanel().showAsSwingDialog(THEMIS.getMainWindow());

    }//GEN-LAST:event_btnNoLicenseActionPerformed

    private void lstProjectListsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstProjectListsValueChanged
        // Intermediate events during a mouse drag are ignored, so the table is rebuilt once for
        // each final selection.
        if (!evt.getValueIsAdjusting()) {
            btnEdit.setEnabled(false);
            btnRemove.setEnabled(false);

            String sel = lstProjectLists.getSelectedValue();
            if (sel != null) {
                // explorer is assigned partway through the constructor, and this check keeps the
                // handler usable before that point. Otherwise the tree selection is cleared so
                // that the tree and the list do not both look active.
                if (explorer != null) {
                    explorer.clearSelection();
                }
                listSource = ListSource.LIST;
                currentList = sel;

                populateProjectList();

                // Rename and remove are enabled only for user lists, and the two system lists keep
                // them disabled.
                switch (sel) {
                    case LIST_LASTUSED:
                    case LIST_LOCAL:
                        // system lists cannot be edited
                        break;
                    default:
                        btnEdit.setEnabled(true);
                        btnRemove.setEnabled(true);
                        break;
                }

            }
        }
    }//GEN-LAST:event_lstProjectListsValueChanged

    private void btnCreateProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateProjectActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        
        // New projects go into the last tree folder chosen, even while a list is shown, because
        // list selection does not clear selectedFolder. Before any folder is chosen this value is
        // null.
        ThemisFolder folder = selectedFolder;

        createProject(folder);
    }//GEN-LAST:event_btnCreateProjectActionPerformed

    private void btnCopyProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyProjectActionPerformed
        copyProject();
    }//GEN-LAST:event_btnCopyProjectActionPerformed

    private void btnDeleteProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteProjectActionPerformed
        deleteProject();
    }//GEN-LAST:event_btnDeleteProjectActionPerformed

    private void btnEditProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditProjectActionPerformed
        editProject();
    }//GEN-LAST:event_btnEditProjectActionPerformed

    private void btnLoadThemisFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLoadThemisFileActionPerformed
        
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        
        File f = new ThemisFileDialog("*.themis Datei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getCurrentFolder(), null, THEMIS.getThemisFileFilter(), null, false).getSelectedFile();
        
        if (f == null) {
            return;
        }
        loadThemisFile(f);
    }

    /** Loads a *.themis file as a project and shows it (the load button and files dropped on this window). */
    private void loadThemisFile(File f) {
        // The parent folder is remembered, so the next file dialog opened by the load button
        // starts there.
        app.setCurrentFolder(f.getParentFile());
        
        ThemisFile tf = new ThemisFile().setAsFullProject();
        
        ThemisTaskWithDialog.createTask("loading-themis-file", (ph) -> {
            
            try {
                
                // The file is loaded as a full project inside a task dialog. On success, the view
                // switch and the PROJECT_OPENED event are queued on the event thread. A summary
                // with errors, an IOException or a JDOMException leaves the screen as it is.
                ThemisFileImportSummary result = tf.loadFromFile(f, true);
                
                if (!result.hasError()) {
                    SwingUtilities.invokeLater(() -> {
                        // save split bar positions for left and main views
                        saveSplitSettings();
                        
                        // change actions
                        ViewHelper.showOpenProject();
                        
                        ViewHelper.showPlan();
                        
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);
                    });
                }
                
            } catch (IOException ex) {
            } catch (JDOMException ex) {
            }
            
        });
        
    }//GEN-LAST:event_btnLoadThemisFileActionPerformed

    private void btnCheckoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCheckoutActionPerformed

        ArrayList<ThemisFolder> sels = projectListManager.getSelection();
        if (sels != null && !sels.isEmpty()) {
            checkoutProjects(sels);
            return;
        }
    }//GEN-LAST:event_btnCheckoutActionPerformed

    private void lblDetailFolderMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblDetailFolderMouseClicked
        String fld = lblDetailFolder.getText();
        File f = new File(fld);

        try {
            if (f.isDirectory()) {
                Desktop.getDesktop().open(f);
            }
        } catch (IOException ex) {
        }
    }//GEN-LAST:event_lblDetailFolderMouseClicked

    private void checkoutProjects(ArrayList<ThemisFolder> sels) {

        if (sels.isEmpty()) {
            return;
        }

        // list of all project that have errors on abort
        ArrayList<String> errors = new ArrayList<>();

        ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-checkout.title", (ph) -> {

            for (ThemisFolder themis : sels) {

                String result = null;
                // Each project is checked in order: an existing local lock means it is already
                // checked out, and a project lock means someone else holds it. Only unlocked
                // projects are checked out, and a non-null result is a resource key formatted with
                // the folder name.
                if (themis.hasLocalLock()) {
                    errors.add(project.getResourceText("error.checkoutproject.already-checkedout", themis.getFolderName()));
                } else if (themis.hasProjectLock()) {
                    errors.add(project.getResourceText("error.project-locked-no-checkout", themis.getFolderName()));
                } else {
                    result = ThemisApplication.getInstance().getProject().checkoutProject(themis, ph);

                    if (result != null) {
                        errors.add(project.getResourceText(result, themis.getFolderName()));
                    }

                }

                // Cancellation is checked after each project, so the current project finishes and
                // the remaining ones are skipped.
                if (ph.isCancelled()) {
                    return;
                }

            }

        });

        // Errors are shown as one message or as a dash list. Without errors, a singular or plural
        // info message is chosen from the number of selected projects.
        if (!errors.isEmpty()) {
            if (errors.size() == 1) {
                Dialogs.getInstance().showErrorDialog(errors.get(0));
            } else {
                Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
            }
        } else {
            if (sels.size() == 1) {
                app.getDialog().showInfoDialog("info.network.project-checked-out");
            } else {
                app.getDialog().showInfoDialog("info.network.projects-checked-out");
            }
        }

        // The table is rebuilt last, so the new lock states appear after the dialogs close.
        populateProjectList();

    }

    @Override
    public void componentOpened() {

        // On open, the component is laid out and activated, and then the saved split fractions are
        // applied.
        revalidate();
        requestActive();
        applySplitSettings();
    }

    @Override
    public void componentClosed() {
        // Closing stores the divider positions as fractions, so the next open restores them at any
        // window size.
        saveSplitSettings();
    }

    public void applySplitSettings() {

        double m = app.getSystemSettings().getWelcomeScreenSplitMain();
        // Stored fractions are clamped to the range 0.1 to 0.9, so no pane can collapse. Worked
        // example: a stored 1.3 becomes 0.9, and a stored 0.05 becomes 0.1.
        m = Math.max(Math.min(m, 0.9), 0.1);

        double l = app.getSystemSettings().getWelcomeScreenSplitLeft();
        l = Math.max(Math.min(l, 0.9), 0.1);

        // The double overload of setDividerLocation treats the value as a proportion of the split
        // pane's size, not as pixels.
        splitMain.setDividerLocation(m);
        splitLeft.setDividerLocation(l);

        splitMain.revalidate();
        splitMain.repaint();

        splitLeft.revalidate();
        splitLeft.repaint();

    }

    public void saveSplitSettings() {

        // The main divider is stored relative to the width and the left divider relative to the
        // height, matching their horizontal and vertical splits. Worked example: a divider at 250
        // px in a pane 1000 px wide stores 0.25.
        double m = (double) splitMain.getDividerLocation() / splitMain.getWidth();
        double l = (double) splitLeft.getDividerLocation() / splitLeft.getHeight();

        app.getSystemSettings().setWelcomeScreenSplitMain(m);
        app.getSystemSettings().setWelcomeScreenSplitLeft(l);

    }

    /**
     * componentOpened calls this too, so each open as well as each explicit activation queues the
     * assistant step.
     */
    @Override
    public void requestActive() {
        super.requestActive();
        // First hint of the running THEMIS assistant (Hilfe → Assistent opens this window); show() ignores it otherwise.
        SwingUtilities.invokeLater(() -> at.grid.themis.application.tutorial.Assistant.getInstance().show(btnCreateProject, at.grid.themis.application.tutorial.Step.CREATE_PROJECT));
    }

    @Override
    public void componentShowing() {

        // Every time the screen is shown, the license display is refreshed. If a project is open,
        // the open-project actions and the plan view are shown instead.
        updateLicenseDisplay();

        if (app.getProject().isOpen()) {
            ViewHelper.showOpenProject();
            ViewHelper.showPlan();
        }
    }

    private void updateLicenseDisplay() {
        // Without a license, only the no-license button is visible, and the project buttons and
        // the action menu button are hidden.
        boolean flgLicense = app.getLicense().hasLicense();

        btnNoLicense.setVisible(!flgLicense);

        btnCreateProject.setVisible(flgLicense);
        btnDeleteProject.setVisible(flgLicense);
        btnCopyProject.setVisible(flgLicense);
        btnEditProject.setVisible(flgLicense);
        btnCheckout.setVisible(flgLicense);
        btnSelectAction.setVisible(flgLicense);

        // The load button depends only on the license client, one of three specific clients, and
        // not on whether a license is present.
        btnLoadThemisFile.setVisible(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT)
                || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN)
                || LicenseUtils.isClientEquals(LicenseUtils.Client.IPB_BACHMANN));

        panelThemisInfo.revalidate();
        panelThemisInfo.repaint();

    }

    @Override
    protected void componentActivated() {

        // Activating this screen closes the IDE log window.
        ViewHelper.closeIDELog();

    }

    void writeProperties(java.util.Properties p) {
        // Only a version marker is written. readProperties reads it back but uses nothing from it.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        @SuppressWarnings("unused")
        String version = p.getProperty("version");
    }

    /**
     * FOLDER means the table shows a tree folder, and LIST means it shows a named collection,
     * including the two system lists. RECENT is set only by populateProjectList when no source has
     * been chosen yet.
     */
    private enum ListSource {
        FOLDER,
        LIST,
        RECENT
    }


    /*
     * private definitions
     */
    private String currentList;
    /**
     * This is the tree folder last shown. It is kept when switching to lists, so creating a
     * project and rebuilding in folder mode use it later.
     */
    private ThemisFolder selectedFolder;
    /**
     * This is null until the first folder or list is chosen, and populateProjectList then defaults
     * it to RECENT.
     */
    private ListSource listSource;

    /**
     * Tree root object holding either a display label or a ThemisFolder.
     */
    class TreeRootObject {

        /**
         * Only one of label and folder is set, depending on which constructor is used.
         */
        String label = null;
        ThemisFolder folder = null;

        public TreeRootObject(String txt) {
            label = txt;
        }

        public TreeRootObject(ThemisFolder f) {
            folder = f;
        }

        public boolean isFolder() {
            return folder != null;
        }

        @Override
        public String toString() {
            // The label wins when it is set. Otherwise the folder name is shown, so an instance
            // built with a null folder fails here.
            return label == null ? folder.getFolderName() : label;
        }

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnCheckout;
    private javax.swing.JButton btnCopyProject;
    private javax.swing.JButton btnCreateProject;
    private javax.swing.JButton btnDeleteProject;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnEditProject;
    private javax.swing.JButton btnLoadThemisFile;
    private javax.swing.JButton btnNoLicense;
    private javax.swing.JButton btnOpenProject;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnSelectAction;
    private javax.swing.JCheckBox chkIncludSubfolder;
    private javax.swing.JLabel empty;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lbl1;
    private javax.swing.JLabel lbl2;
    private javax.swing.JLabel lbl3;
    private javax.swing.JLabel lbl4;
    private javax.swing.JLabel lbl5;
    private javax.swing.JLabel lblCountSelect;
    private javax.swing.JLabel lblDetailCreated;
    private javax.swing.JLabel lblDetailFolder;
    private javax.swing.JLabel lblDetailImage;
    private javax.swing.JLabel lblDetailLastAccess;
    private javax.swing.JLabel lblDetailLastEvent;
    private javax.swing.JLabel lblDetailNextEvent;
    private javax.swing.JLabel lblDetailTitel;
    private javax.swing.JLabel lblListContent;
    private javax.swing.JLabel lblListContent1;
    private javax.swing.JLabel lblLogo;
    private javax.swing.JLabel lblSplash;
    private javax.swing.JLabel lblThemisUpdate;
    private javax.swing.JLabel lblThemisVersion;
    private javax.swing.JList<String> lstProjectLists;
    private javax.swing.JPanel panelDetails;
    private javax.swing.JPanel panelHead;
    private javax.swing.JPanel panelMain;
    private javax.swing.JPanel panelProjectControls;
    private javax.swing.JPanel panelProjectList;
    private javax.swing.JPanel panelProjectListRoot;
    private javax.swing.JPanel panelThemisInfo;
    private javax.swing.JSplitPane splitLeft;
    private javax.swing.JSplitPane splitMain;
    // End of variables declaration//GEN-END:variables
}
