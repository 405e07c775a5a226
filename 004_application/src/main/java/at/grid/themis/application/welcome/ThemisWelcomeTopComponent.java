/*
 * Builds the start screen shown when no project is being worked on. A directory tree of project
 * folders sits above a list of named project lists, and the right side holds a table of projects,
 * a detail area for one project, and version and license information. The current source of the
 * table is kept in listSource together with selectedFolder or currentList, so populateProjectList
 * can rebuild the same view after a copy, delete, rename or move, and each time the screen is
 * shown again. Table selection comes back through updateProjectSelection and showProjectDetails.
 * The options button builds a popup of bulk actions that run over the selected folders, mostly as
 * cancellable progress tasks. Divider positions are saved to the settings as ratios whenever a
 * project is opened from here or the window closes, and are restored when it opens.
 */
package at.grid.themis.application.welcome;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.application.UpdateManager2;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.license.ThemisLicensePanel;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.project.ProjectListDetailHandler;
import at.grid.themis.application.project.ProjectListTablePanel;
import at.grid.themis.application.project.TemplateLoadSavePanel;
import at.grid.themis.application.statistics.ProjectStatisticsPanel;
import at.grid.themis.application.ui.DirectoryTreePanel;
import at.grid.themis.application.ui.FileTreeRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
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
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ImageHelper;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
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
 * Welcome screen with project list and details
 */
@TopComponent.Description(
        preferredID = "ThemisWelcomeTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ThemisWelcomeTopComponent extends TopComponent implements ThemisActionListener, ProjectListDetailHandler {

    /**
     * Names the source the project table is currently filled from. FOLDER reads selectedFolder,
     * LIST reads currentList, and RECENT reads the application's recent-project list.
     * populateProjectList switches on this value to repeat the last view.
     */
    enum ListSource {
        FOLDER, LIST, RECENT
    };

    /**
     * Fetched once when the component is built. The cleanup and template-update tasks open and
     * close projects through the project field, while other code asks app.getProject() again at
     * the time of use.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Stays null until the first populate call. populateProjectList treats null as RECENT.
     */
    private ListSource listSource;
    private String currentList;
    /**
     * The two built-in list names are always added first to the list model and are matched by
     * value in several switch statements. Because of that, they are never offered for rename or
     * delete, and selecting them leaves the edit and remove buttons disabled.
     */
    private final String LIST_LASTUSED = "Zuletzt verwendet";
    private final String LIST_LOCAL = "Ausgecheckte Projekte";
    /**
     * The last folder passed to populateProjectListFromFolder, possibly null. A toggle of the
     * subfolder checkbox reuses it. Every table rebuild also hands it to showProjectDetails, so
     * the detail area only shows data when this folder is itself a project.
     */
    private ThemisFolder selectedFolder;
    /**
     * Created with this component as its ProjectListDetailHandler, so selection changes in the
     * table call back into updateProjectSelection and showProjectDetails. populateProjectList
     * clears and refills it on every rebuild.
     */
    ProjectListTablePanel projectListManager2;

    /**
     * Null until the constructor creates it after the list model is filled.
     * lstProjectListsValueChanged checks for null before clearing its selection.
     */
    DirectoryTreePanel explorer;

    /**
     * Attached to panelProjectList, the panel that hosts the project table.
     */
    DragScrollHandler projectListDragHandler;

    //  diverse vorgefertigte Icons
    ImageIcon iconFolder = new ImageIcon(this.getClass().getResource("/at/grid/themis/application/media/folder.gif"));
    ImageIcon iconThemis = new ImageIcon(this.getClass().getResource("/at/grid/themis/application/media/themis.gif"));

    // image of (selected) project
    Dimension dimImage = new Dimension(120, 80);
    /**
     * Resized once to dimImage, which is 120 by 80. showProjectDetails falls back to this icon
     * whenever a project has no image name, the file is missing, or loading it fails.
     */
    ImageIcon defaultProjectImage = new ImageIcon(Util.resizeImage(
            this.getClass().getResource("/at/grid/themis/application/media/projectImage.gif"),
            dimImage.width, dimImage.height,
            2));

    /**
     * Creates new form ThemisWelcomeTopComponent
     */
    public ThemisWelcomeTopComponent() {
        // Must come first, because every widget field used below is created inside initComponents.
        initComponents();
        setName(ResourceBundle.getBundle("at/grid/themis/application/welcome/Bundle").getString("CTL_ShowWelcomeScreenAction"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/welcome/Bundle").getString("CTL_ShowWelcomeScreenAction"));
        // These client properties stop the window system from dragging, maximizing or undocking
        // this window.
        putClientProperty("netbeans.winsys.tc.dragging_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.maximization_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.undocking_disabled", Boolean.TRUE);

        // Matches the label to dimImage, the same size every project image is scaled to.
        lblDetailImage.setSize(dimImage);
        // Hidden at start. updateLicenseDisplay shows it only when a license is present.
        btnCreateProject.setVisible(false);

        lblThemisVersion.setText("Version " + app.getProject().getVersion());
        // The notice is set only when the check returns the text yes, in any letter case. XML or
        // I/O failures during the check are swallowed, so the screen still opens, just without the
        // update notice.
        try {
            if (new UpdateManager2().isUpdateAvailable(1).equalsIgnoreCase("yes")) {
                lblThemisUpdate.setText("Ein UPDATE ist verfügbar!");
            }
        } catch (org.jdom.JDOMException ex) {
        } catch (java.io.IOException ex) {
        }

        projectListDragHandler = new DragScrollHandler(panelProjectList);
        // The table panel must exist before any populate call below, since populateProjectList
        // clears and refills it.
        projectListManager2 = new ProjectListTablePanel(this);

        // Fills the left-hand list model with the two built-in lists followed by the lists stored
        // in the settings.
        THEMIS.setCheckboxIcon(chkIncludSubfolder);
        populateProjectListCollection(null);

        // populate file tree with project root folders
        File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
        // The tree is rooted at the project root folder from the settings and gets this component
        // as its callback target. It is then placed as the top half of the vertical left split.
        explorer = new DirectoryTreePanel(rootFolder, new FileTreeRenderer(), this);
        splitLeft.setTopComponent(explorer);

        // handle file drop on file list panel
        ThemisDropTargetListener themisFileDropListener = new ThemisDropTargetListener(false, false, "themis") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                openThemisFile(f);
            }
        };
        // One listener instance is registered on the tree, the main panel and the table panel. A
        // .themis file dropped on any of them goes to openThemisFile, which ignores anything that
        // is not an existing regular file.
        new DropTarget(explorer, themisFileDropListener);
        new DropTarget(panelMain, themisFileDropListener);
        new DropTarget(panelProjectList, themisFileDropListener);

        // The load button is visible only for two specific license clients. onAction repeats this
        // test when the license display is refreshed.
        btnLoadThemisFile.setVisible(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN));
        chkIncludSubfolder.setSelected(false);

        // After registration, actions sent through the provider reach onAction.
        ThemisActionProvider.getInstance().register(this);

        revalidate();

        ThemisLicense.getLicenseLevel(app);
        // The initial table shows recently used projects. This also sets listSource to RECENT, so
        // later rebuilds repeat that view.
        populateProjectListFromRecent();

        int debug = 0;
    }

    @Override
    public void onAction(ThemisAction action) {
        // Actions whose source is this component are ignored, so the screen does not react to
        // actions it raised itself.
        if (action.getSource() == this) {
            return;
        }

        switch (action.getAction()) {
            case 1101:
                // Queued with invokeLater, so the view switch runs on the Swing event thread after
                // the current event has finished.
                SwingUtilities.invokeLater(() -> ViewHelper.showStartScreen());
                break;

            case 1300:
                // Recomputes everything that depends on the license: the visibility of the load,
                // license and create buttons.
                btnLoadThemisFile.setVisible(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN));
                updateLicenseDisplay();
                break;
        }
    }

    /**
     * Repeats the last chosen view after the projects on disk or in a list may have changed. Copy,
     * delete, rename, move, list removal and componentShowing all call it. The subfolder checkbox
     * is enabled only for folder views, since only those honour it.
     */
    private void populateProjectList() {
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

            default:
                populateProjectListFromRecent();
                chkIncludSubfolder.setEnabled(false);
                break;
        }
    }

    /**
     * Shows the recent-projects list with its built-in name as the heading. Unlike choosing that
     * entry in the left list, this path leaves currentList untouched.
     */
    private void populateProjectListFromRecent() {
        listSource = ListSource.RECENT;
        chkIncludSubfolder.setEnabled(false);
        populateProjectList(LIST_LASTUSED, app.getRecentProjectList(), new ArrayList());
    }


    // =========================================================================
    // actions / method to handle list selection event
    // -------------------------------------------------------------------------

    /**
     * Show all projects contained in the selected folder (and subfolder of this
     * folder if indicated to do so).
     *
     * @param themisFolder
     */
    public void showSelectedFolder(ThemisFolder themisFolder) {
        // Clearing the list selection fires a selection event with no selected value, which
        // disables the edit and remove buttons. The tree choice then becomes the only visible
        // source.
        lstProjectLists.clearSelection();
        populateProjectListFromFolder(themisFolder);
    }

    /**
     * JCheckBox.setSelected fires an item event only when the state actually changes. That event
     * reloads the table if a folder view is showing.
     */
    public void setIncludeSubfolder(boolean flg) {
        chkIncludSubfolder.setSelected(flg);
    }

    public void populateProjectListFromFolder(ThemisFolder sel) {
        // retrieve all projects from the selected folder
        project.getLogger().fine("populating project list: " + (sel == null ? "NULL" : sel.toString()));

        // The source is recorded before the null check, so a toggle of the checkbox or a later
        // rebuild repeats this folder view even when no folder is chosen.
        listSource = ListSource.FOLDER;
        selectedFolder = sel;
        // With no folder, the table is emptied and only the heading explains why.
        if (sel == null) {
            populateProjectList("Kein Ordner ausgewählt", new ArrayList(), new ArrayList());
            return;
        }

        // Reads the checkbox state at call time. Each toggle therefore triggers a fresh scan
        // through chkIncludSubfolderItemStateChanged.
        chkIncludSubfolder.setEnabled(true);
        boolean includeSub = chkIncludSubfolder.isSelected();

        // Project folders come from the project's own search under the selected folder, descending
        // into subfolders only when includeSub is true.
        ArrayList<File> files = ThemisApplication.getInstance().getProject().getProjects(sel.getProjectFolder(), includeSub);
        project.getLogger().fine("found " + (files == null ? "NULL" : files.size()) + " projects");

        // Collects .themis files lying directly in the selected folder, not in subfolders. The
        // extension test ignores case, so both a.THEMIS and a.themis match.
        File[] files2 = sel.getProjectFolder().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".themis");
            }
        });
        project.getLogger().fine("found " + (files2 == null ? "NULL" : files2.length) + " *.themis files");
        ArrayList<File> themisFiles = new ArrayList<>();
        for (File f : files2) {
            themisFiles.add(f);
        }

        String fld = sel.getProjectFolder().getAbsolutePath();
        // Long paths are shortened for the heading. Anything over 100 characters keeps its first
        // 15 and last 85 characters, joined by "<...>". A 130-character path, for example, becomes
        // 15 + 5 + 85 = 105 characters.
        if (fld.length() > 100) {
            fld = fld.substring(0, 15) + "<...>" + fld.substring(fld.length() - 85);
        }
        String description = "Projekte im Ordner '" + fld + "'";
        populateProjectList(description, files, themisFiles);
    }

    private void populateProjectListFromCollection(String sel) {
        // A null name leaves the current view and state unchanged.
        if (sel == null) {
            return;
        }

        listSource = ListSource.LIST;
        currentList = sel;

        chkIncludSubfolder.setEnabled(false);

        ArrayList<File> projects = new ArrayList<>();
        String description = "";

        // The built-in names are matched before the default case. A user list with one of those
        // exact names would therefore never reach the settings lookup.
        switch (sel) {
            case LIST_LASTUSED:
                projects.addAll(app.getRecentProjectList());
                description = "Zuletzt geöffnete Projekte";
                break;

            case LIST_LOCAL:
                description = "Ausgecheckte Projekte";
                for (ThemisFolder themis : app.getProject().checkLocalProjects()) {
                    // Checked-out projects are listed except the one whose folder equals the
                    // folder of the currently loaded project.
                    if (themis.isProject() && !themis.getProjectFolder().equals(app.getProject().getProjectFolder())) {
                        projects.add(themis.getProjectFolder());
                    }
                }
                break;

            default:
                description = "Projektliste '" + sel + "'";
                // Entries of a user list that are no longer projects are dropped when shown. The
                // stored list itself is not changed.
                for (ThemisFolder themis : app.getSettings().getProjectsForList(sel)) {
                    if (themis.isProject()) {
                        projects.add(themis.getProjectFolder());
                    }
                }
                break;
        }
        populateProjectList(description, projects, new ArrayList());
    }

    /**
     * Common sink for every view. It sets the heading, rebuilds the table from the given folders,
     * and refreshes the detail area. Each File is wrapped in a new ThemisFolder, so table entries
     * do not share objects with the settings lists.
     */
    private void populateProjectList(String description, List<File> projectFolders, List<File> themisFiles) {
        // set project list title
        lblListContent.setText(description);

        // clear existing projects
        projectListManager2.clear();

        int counter = 0;
        project.getLogger().fine("populating project list manager with " + (projectFolders == null ? "NULL" : projectFolders.size()) + " projects ...");
        // add all found projects to the list
        for (File f : projectFolders) {
            ThemisFolder tf = new ThemisFolder(f);
            projectListManager2.addProject(tf);
            counter++;
        }

        // populate list with added projects
        project.getLogger().fine("generating list ... ");
        // populateList builds the visible rows only after all projects have been added.
        projectListManager2.populateList();
        // Removing all children before adding the table back leaves the table as the only
        // component in the panel's centre.
        panelProjectList.removeAll();
        project.getLogger().fine("adding list to screen ... ");
        panelProjectList.add(projectListManager2, BorderLayout.CENTER);

        // Only folder views set selectedFolder. In list and recent views it still holds the last
        // folder chosen in the tree, or null.
        showProjectDetails(selectedFolder);
    }

    @Override
    public void updateProjectSelection(ArrayList<ThemisFolder> sels) {
        // The selection count always updates. The options button is enabled only while at least
        // one project is selected, because its menu acts on that selection.
        lblCountSelect.setText(Integer.toString(sels.size()));
        btnSelectAction.setEnabled(sels.size() > 0);
    }

    private void populateProjectListCollection(String selection) {
        // The cast relies on initComponents installing a DefaultListModel on lstProjectLists.
        DefaultListModel<String> listmodel = (DefaultListModel) lstProjectLists.getModel();
        listmodel.clear();

        // The built-in entries always take the first two rows, followed by the user lists in the
        // order the settings return them.
        listmodel.addElement(LIST_LASTUSED);
        listmodel.addElement(LIST_LOCAL);

        for (String projectlist : app.getSettings().getProjectLists()) {
            listmodel.addElement(projectlist);
        }
    }

    // goes: down recursively in file structure to find all projects as file tree nodes
    private void getFolderContent(File f, DefaultMutableTreeNode node, int level) {
        // Replaces the node's children with one child per subdirectory that is not itself a
        // project folder, and recurses for deeper levels.
        project.getLogger().fine("retrieving folder content for " + (f == null ? "NULL" : f.toString()));
        node.removeAllChildren();
        // Only directories pass the filter, and project folders are excluded, so the tree holds
        // plain folders only.
        File[] files = f.listFiles((File pathname) -> {
            return pathname.isDirectory() && !ThemisProject.isProjectFolder(pathname);
        });

        project.getLogger().fine("found " + (files == null ? "NULL" : files.length) + " folder");
        if (files != null) {
            // File ordering compares abstract pathnames, which gives an alphabetical child order
            // within each node.
            Arrays.sort(files);
            project.getLogger().fine("folders sorted");
            for (File file : files) {
                project.getLogger().fine("adding folder " + file);
                ThemisFolder themisfolder = new ThemisFolder(file);
                // A child node allows children only when its folder is not a project.
                DefaultMutableTreeNode nextnode = new DefaultMutableTreeNode(themisfolder, !themisfolder.isProject());
                // Recursion stops at level 1. Calling with level 0 fills the children and
                // grandchildren, but nothing deeper.
                if (level < 1) {
                    getFolderContent(file, nextnode, level + 1);
                }
                // An exception from adding one node is caught, so the remaining folders are still
                // added.
                try {
                    node.add(nextnode);
                } catch (Exception exception) {
                    int debug = 0;
                }
            }
        }
    }

    @Override
    public void openProject(ThemisFolder tf) {
        // The divider ratios are saved before the view switches away, so they survive even if this
        // window is never closed.
        saveSplitSettings();
        ViewHelper.showOpenProject();
        ProjectHelper.openProject(tf, true, null);
        // If the project did not end up open, for example because opening was refused or failed,
        // the start screen is shown again.
        if (!app.getProject().isOpen()) {
            ViewHelper.showStartScreen();
        }
    }

    @Override
    public void showProjectDetails(ThemisFolder tf) {
        project.getLogger().fine("showing details for " + (tf == null ? "NULL" : tf.toString()) + " ...");

        // Every field is reset first. A null folder, or one that is not a project, then leaves a
        // grey panel reading "kein Projekt" with a disabled open button.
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

        // remove listener to avoid ambuguety
        // workaround: remove all previous listeners and add current only (required as Inner class instance is used)
        ActionListener[] listeners = btnOpenProject.getActionListeners();
        // Each call attaches a new anonymous listener that captures tf. Without this loop, one
        // click would open every project whose details had been shown before.
        for (ActionListener l : listeners) {
            btnOpenProject.removeActionListener(l);
        }

        if ((tf != null) && (tf.isProject())) {

            // The properties file is loaded up front. Its keys fill the creation, last-access and
            // event rows at the end of this method.
            Properties prop = tf.loadProperties();
            String projectTitle = tf.getProjectTitle();
            boolean projectLocked = tf.getProjectLock().isLocked();
            boolean lockOnSameComputer = tf.getProjectLock().isUsedOnSameComputerAndUser();

            // There are three lock cases. With no lock, the panel stays grey. A lock held by the
            // same computer and user turns it yellow. A lock held by anyone else turns it red and
            // changes the button to Info.
            if (projectLocked) {
                if (lockOnSameComputer) {
                    panelDetails.setBackground(ThemisColors.lightyellow);
                    // For an own lock, the suffix depends on whether the project's database file
                    // still exists: the not-closed text if it does, the checked-out text if it
                    // does not.
                    if (tf.getDatabaseFile().isFile()) {
                        projectTitle += " [" + project.getResourceText("status.project-not-closed") + "]";
                    } else {
                        projectTitle += " [" + project.getResourceText("status.project-checkedout") + "]";
                    }
                } else {
                    btnOpenProject.setText("Info");
                    panelDetails.setBackground(ThemisColors.lightred);
                    projectTitle += " [in Verwendung]";
                }
            }

            // get image
            String projectImage = tf.getProjectImageName();

            ImageIcon icon = null;
            // A non-empty image name is resolved inside data/project under the project folder. A
            // missing file or a read error leaves icon null, and the default image is used.
            if ((projectImage != null) && (!projectImage.isEmpty())) {
                // check if file exists
                File dataFolder = new File(tf.getProjectFolder(), "data/project");
                File imgFile = new File(dataFolder, projectImage);
                if (imgFile.exists()) {
                    BufferedImage img = null;
                    try {
                        img = ImageHelper.loadImage(imgFile);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (img != null) {
                        // The loaded image is scaled to dimImage's 120 by 80 before it goes on the
                        // label.
                        icon = new ImageIcon(Util.resizeImage(img, dimImage.width, dimImage.height, 2));
                    }
                }
            }
            if (icon == null) {
                icon = defaultProjectImage;
            }

            lblDetailImage.setIcon(icon);
            lblDetailTitel.setText(projectTitle);
            lblDetailFolder.setText(tf.getProjectFolder().getAbsolutePath());
            btnOpenProject.setEnabled(true);
            // The lock flags are read once, when the details are shown. A click therefore uses
            // that state, even if the lock changed afterwards.
            btnOpenProject.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // For a foreign lock, the button only displays the lock's text. Otherwise it
                    // saves the dividers, switches view and opens the project, the same path
                    // openProject uses.
                    if (projectLocked && !lockOnSameComputer) {
                        app.getDialog().showInfoDialog(tf.getProjectLock().toString());
                    } else {
                        saveSplitSettings();
                        ViewHelper.showOpenProject();
                        ProjectHelper.openProject(tf, true, null);
                    }
                }
            });

            // get data field content
            lblDetailCreated.setText(prop.getProperty("access.first", "").split(" ")[0] + " / " + prop.getProperty("access.creator", ""));
            // Only the text before the first space of each access value is shown. A value "x y"
            // gives "x". A missing key gives "" and so the row reads " / " plus the user name.
            lblDetailLastAccess.setText(prop.getProperty("access.last", "").split(" ")[0] + " / " + prop.getProperty("access.last-user", ""));
            lblDetailLastEvent.setText(prop.getProperty("last.event", ""));
            lblDetailNextEvent.setText(prop.getProperty("next.event", ""));

        }
    }

    // =========================================================================
    // Button actions
    // -------------------------------------------------------------------------
    private void createProject(ThemisFolder sel) {
        // Creates a project inside the given folder, which may be null when no tree folder has
        // been chosen. The two nulls are passed as they stand.
        ProjectHelper.createProject(sel, null, null);
    }

    private void createNewProjectCollection() {
        String title = JOptionPane.showInputDialog(
                THEMIS.getMainWindow(),
                app.getProject().getResourceText("dialog.create-list.msg"),
                app.getProject().getResourceText("dialog.create-list.title"),
                JOptionPane.INFORMATION_MESSAGE
        );
        // Cancel, an empty name and the single character "-" all abort without creating anything.
        if ((title == null) || "".equals(title) || "-".equals(title)) {
            return;
        }

        // A duplicate name is refused with an info dialog, so two lists never share a name.
        if (app.getSettings().hasProjectList(title)) {
            app.getDialog().showInfoDialog("projectlist.already-existing");
            return;
        }

        // Stores the new list in the settings, then rebuilds the left list so it appears after the
        // built-in entries.
        app.getSettings().addProjectList(title);
        populateProjectListCollection(title);
    }

    private void deleteProjectCollection(String title) {
        // The built-in lists fall through to an empty case and cannot be deleted.
        switch (title) {
            case LIST_LASTUSED:
            case LIST_LOCAL:
                break;

            default:
                if (app.getDialog().showConfirmDialog(
                        "Soll die Projektliste '" + title + "' wirklich gelöscht werden",
                        "Projektliste löschen")) {
                    app.getSettings().removeProjectList(title);
                    populateProjectListCollection(null);
                    // If the table was showing the deleted list, it falls back to recent projects.
                    // When listSource is LIST, currentList is non-null, because
                    // populateProjectListFromCollection always sets both together.
                    if ((listSource == ListSource.LIST) && currentList.equals(title)) {
                        populateProjectListFromRecent();
                    }
                }

        }

    }

    private void renameProjectCollection(String title) {
        // The built-in lists cannot be renamed.
        switch (title) {
            case LIST_LASTUSED:
            case LIST_LOCAL:
                break;

            default:
                String result = app.getDialog().showInputDialogFilled(
                        "Geben Sie einen neuen Namen für die Liste ein:",
                        "Projektliste umbenennen",
                        title);

                // A null result, from cancel, leaves the list unchanged. The new name is stored
                // and the left list rebuilt.
                if (result != null) {
                    app.getSettings().renameProjectList(title, result);
                    populateProjectListCollection(result);
                }
        }
    }

    private void loadProjectCollection() {
        // Reads a plain text file with one project folder path per line, the format
        // saveProjectCollection writes.
        ThemisFileDialog fd = new ThemisFileDialog(
                "Projektliste laden",
                ThemisFileDialog.DIALOGTYPE.OPEN,
                null, null,
                THEMIS.getProjectListFileFilter(),
                "projectlist", false);
        File f = fd.getSelectedFile();

        if (f != null) {
            try {
                ArrayList<ThemisFolder> projects = new ArrayList<>();
                BufferedReader br = new BufferedReader(new FileReader(f));
                String ln = br.readLine();
                while (ln != null) {
                    File projectfolder = new File(ln);
                    // Lines that do not point at a project folder are skipped silently. Only the
                    // remaining count is shown in the naming prompt.
                    if (ThemisProject.isProjectFolder(projectfolder)) {
                        projects.add(new ThemisFolder(projectfolder));
                    }
                    ln = br.readLine();
                }
                br.close();
                if (!projects.isEmpty()) {
                    // ask for list name
                    String result = app.getDialog().showInputDialogFilled(
                            "Geben Sie einen Namen für die Liste ein (" + projects.size() + " Projekte):",
                            "Projektliste laden",
                            Util.getFileNameWithoutExtension(f));

                    if (result != null) {
                        for (ThemisFolder tf : projects) {
                            app.getSettings().addProjectToList(result, tf);
                        }
                        populateProjectListCollection(result);
                    }

                } else {
                    // A file with no usable project path leads to this message and creates no
                    // list.
                    app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Datei");
                }
            } catch (FileNotFoundException ex) {
                // Read errors are only printed, and no list is created or changed.
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    private void saveProjectCollection(String title) {
        ArrayList<ThemisFolder> projects = app.getSettings().getProjectsForList(title);
        // A missing or empty list stops here before any file dialog opens.
        if ((projects == null) || projects.isEmpty()) {
            app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Liste");
            return;
        }

        ThemisFileDialog fd = new ThemisFileDialog(
                "Projektliste speichern",
                ThemisFileDialog.DIALOGTYPE.SAVE,
                null, null,
                THEMIS.getProjectListFileFilter(),
                "projectlist", false);
        File f = fd.getSelectedFile();
        if (f != null) {
            try {
                // Writes each project's absolute folder path followed by "\n", one per line, so
                // loadProjectCollection can read the file back.
                FileWriter fw = new FileWriter(f);
                for (ThemisFolder tf : projects) {
                    fw.write(tf.getProjectFolder().getAbsolutePath());
                    fw.write("\n");
                }
                fw.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    protected void openThemisFile(File f) {
        // Null input, directories and missing paths are ignored. This guards the drop listener,
        // which can deliver any dropped path.
        if ((f == null) || (!f.isFile())) {
            return;
        }
        // The file is wrapped in a ThemisFolder and opened with false as the second argument,
        // where openProject on a folder passes true.
        ProjectHelper.openProject(new ThemisFolder(f), false, null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblSplash = new javax.swing.JLabel();
        splitMain = new javax.swing.JSplitPane();
        splitLeft = new javax.swing.JSplitPane();
        jPanel5 = new javax.swing.JPanel();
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

        // In a vertical split, the right component is the bottom one, so jPanel5 with the list of
        // project lists sits below the directory tree added in the constructor.
        splitLeft.setDividerLocation(300);
        splitLeft.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        jPanel5.setBackground(new java.awt.Color(255, 255, 255));
        jPanel5.setLayout(new java.awt.GridBagLayout());

        lblListContent1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblListContent1, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblListContent1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel5.add(lblListContent1, gridBagConstraints);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(258, 100));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(258, 100));

        lstProjectLists.setFont(THEMIS.fontListBig);
        // This must stay a DefaultListModel, because populateProjectListCollection casts the model
        // to that type.
        lstProjectLists.setModel(new javax.swing.DefaultListModel<String>());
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
        jPanel5.add(jScrollPane1, gridBagConstraints);

        jPanel4.setBackground(new java.awt.Color(255, 255, 255));
        jPanel4.setLayout(new java.awt.GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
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
        // Edit and remove start disabled. lstProjectListsValueChanged enables them only when a
        // user list is selected.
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
        jPanel5.add(jPanel4, gridBagConstraints);

        splitLeft.setRightComponent(jPanel5);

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

        btnSelectAction.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        btnSelectAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectAction, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnSelectAction.text")); // NOI18N
        btnSelectAction.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnSelectAction.toolTipText")); // NOI18N
        // Stays disabled until updateProjectSelection reports at least one selected project.
        btnSelectAction.setEnabled(false);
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
        // The listener fires on both select and deselect, so every toggle reloads a folder view.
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
        // The empty label has weightx 1 and fills the spare width, which pushes the load button to
        // the far end of the row.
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

        // The detail area never scrolls vertically and keeps a fixed 150-pixel height.
        jScrollPane2.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane2.setMinimumSize(new java.awt.Dimension(150, 150));
        jScrollPane2.setOpaque(false);
        jScrollPane2.setPreferredSize(new java.awt.Dimension(150, 150));

        panelDetails.setLayout(new java.awt.GridBagLayout());

        jPanel2.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblDetailImage, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailImage.text")); // NOI18N
        // Kept at 120 by 80 to match dimImage and the scaled project images.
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
        // Disabled until showProjectDetails receives a project.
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

        // This filler takes all extra height, keeping the detail rows at the top of the panel.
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

        // The main split puts the tree and list column on the left and the table, details and info
        // on the right.
        splitMain.setRightComponent(panelMain);

        add(splitMain, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void chkIncludSubfolderItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkIncludSubfolderItemStateChanged
        // Only folder views honour the checkbox. In list and recent views it is disabled and a
        // toggle changes nothing.
        if (listSource == ListSource.FOLDER) {
            populateProjectListFromFolder(selectedFolder);
        }
    }//GEN-LAST:event_chkIncludSubfolderItemStateChanged

    private void copyProject() {
        ArrayList<ThemisFolder> sels = projectListManager2.getSelection();
        // Copy works on exactly one project. No selection or several selected projects make it do
        // nothing, without a message.
        if ((sels == null) || (sels.size() == 0) || (sels.size() > 1)) {
            return;
        }

        ProjectHelper.copyProject(sels.get(0));
        populateProjectList();
    }

    private void deleteProject() {
        ArrayList<ThemisFolder> sels = projectListManager2.getSelection();
        if ((sels == null) || (sels.size() == 0)) {
            return;
        }
        // deleteProjects returns the UUIDs of the projects actually deleted. Only those are
        // updated in the recent list, and projects that were refused stay listed.
        ArrayList<String> deleted = ProjectHelper.deleteProjects(sels);
        for (ThemisFolder f : sels) {
            if (deleted.contains(f.getUUID())) {
                app.updateRecentProjectList(f.getProjectFolder(), true);
            }
        }
        populateProjectList();
    }

    private void editProject() {
        ArrayList<ThemisFolder> sels = projectListManager2.getSelection();
        // Renaming needs exactly one selected project. A locked project is refused with an error
        // naming its folder.
        if ((sels == null) || (sels.size() == 0) || (sels.size() > 1)) {
            return;
        }

        ThemisLock projectLock = sels.get(0).getProjectLock();
        if (projectLock.isLocked()) {
            Dialogs.getInstance().showErrorDialog("error.project-locked-no-rename",
                    sels.get(0).getFolderName());
            return;
        }

        ProjectHelper.renameProject(sels.get(0));
        populateProjectList();
    }

    private void btnSelectActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectActionActionPerformed
        // The selection is read once, when the button is clicked, and every menu action below
        // captures it. Items act on the projects chosen when the menu opened, even if the table
        // selection changes later.
        ArrayList<ThemisFolder> sels = projectListManager2.getSelection();
        if ((sels == null) || (sels.size() == 0)) {
            return;
        }

        JPopupMenu menu = new JPopupMenu(project.getResourceText("menu.welcome.options"));
        JMenuItem item;
        item = THEMIS.createMenuItem(
                project.getResourceText("menu.welcome.move"),
                Color.WHITE, false, null);
        // After moving, the view is rebuilt so the moved projects disappear from, or appear in,
        // the current folder view.
        item.addActionListener((java.awt.event.ActionEvent e) -> {
            ProjectHelper.moveProjects(sels);
            populateProjectList();
        });
        menu.add(item);

        item = THEMIS.createMenuItem(
                project.getResourceText("menu.welcome.save-as-szip"),
                Color.WHITE, false, null);
        // Exports each selected project to a zip named after its folder inside a chosen directory.
        // The chooser starts at the parent of the first project. Cancel is checked after each
        // export, so the project in progress is finished first.
        item.addActionListener((java.awt.event.ActionEvent e) -> {
            if ((sels == null) || sels.isEmpty()) {
                return;
            }
            File firstSel = sels.get(0).getProjectFolder().getParentFile();
            ThemisFileDialog fd = new ThemisFileDialog(
                    "Order auswählen",
                    ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                    firstSel,
                    null,
                    THEMIS.getFolderFilter(),
                    null,
                    false);
            File folder = fd.getSelectedFile();
            if (folder == null) {
                return;
            }

            ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                    "task.project-save-as-zip.title",
                    (ProgressHandler ph) -> {
                        for (ThemisFolder themis : sels) {
                            String projectfile = themis.getFolderName();
                            File fDest = new File(folder, projectfile + ".zip");
                            ThemisUtil.exportProjectAsZip(themis, fDest, false, ph);
                            if (ph.isCancelled()) {
                                return;
                            }
                        }
                    }
            );
        });
        menu.add(item);

        //<editor-fold defaultstate="collapsed" desc="Projekte aufräumen">
        if (LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN)) {
            // Only two license clients see the cleanup item.
            item = THEMIS.createMenuItem(
                    project.getResourceText("menu.welcome.clean-up"),
                    Color.WHITE, false, null);
            // For each project, cleanup first writes a zip backup, then skips locked projects. It
            // then opens the project, shrinks its images, removes unused uploads and closes it
            // again.
            item.addActionListener((java.awt.event.ActionEvent e) -> {
                if ((sels == null) || sels.isEmpty()) {
                    return;
                }
                if (!Dialogs.getInstance().showConfirmDialog("ask.cleanup-projects")) {
                    return;
                }
                File firstSel = sels.get(0).getProjectFolder().getParentFile();
                ThemisFileDialog fd = new ThemisFileDialog(
                        "Order auswählen",
                        ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                        firstSel,
                        null,
                        THEMIS.getFolderFilter(),
                        null,
                        false);
                File folder = fd.getSelectedFile();
                if (folder == null) {
                    return;
                }

                ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                        "task.project-clean-up.title",
                        (ProgressHandler ph) -> {
                            // The bar gets four units per project. With 3 projects that is 12. A
                            // locked project advances only one of its four units, and one that
                            // does not open advances two.
                            ph.switchToDeterminate(sels.size() * 4);
                            for (ThemisFolder themis : sels) {

                                ph.progress("'" + themis.getFolderName() + "' wird gesichert");
                                ph.increaseProgress(1);
                                String projectfile = themis.getFolderName();
                                File fDest = new File(folder, projectfile + ".zip");
                                ThemisUtil.exportProjectAsZip(themis, fDest, false, ph);
                                if (ph.isCancelled()) {
                                    return;
                                }

                                // skip locked projects
                                ThemisLock projectLock = themis.getProjectLock();
                                // Locked projects still receive the backup zip above. Only the
                                // image and upload steps are skipped.
                                if (projectLock.isLocked()) {
                                    continue;
                                }

                                // open project, resize all images, and save changes
                                ph.progress("'" + themis.getFolderName() + "' wird geöffnet");
                                ph.increaseProgress(1);

                                project.getLogger().info("... updating project " + themis.getProjectFolder().getAbsolutePath());
                                project.open(
                                        themis, null, null,
                                        false,
                                        ThemisUtil.isOnNetworkDrive(themis.getProjectFolder()),
                                        false, false, false,
                                        null
                                );
                                // A project that failed to open is skipped without an error entry.
                                if (!project.isOpen()) {
                                    continue;
                                }

                                ph.progress("'" + themis.getFolderName() + "' Fotos werden reduziert");
                                ph.increaseProgress(1);

                                // The upload size and quality come from the settings. The quality
                                // is multiplied by 100 before it is passed on, so 0.8 becomes
                                // 80.0.
                                int pixel = app.getSettings().getImageUploadSize();
                                float quality = app.getSettings().getImageUploadQuality();
                                ArrayList<File> files = ThemisUtil.getImageFiles(project.getThemisFile(), pixel);
                                ThemisUtil.updateImage(files, pixel, 100.0f * quality, null);

                                ph.progress("'" + themis.getFolderName() + "' nicht benötigte Dateien werden gelöscht");
                                ph.increaseProgress(1);
                                ThemisUtil.removeUnusedUploads();

                                // Each project is closed without prompts, export or trigger before
                                // the loop moves on to the next one.
                                project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);

                            }
                        }
                );

            });
            menu.add(item);
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Projekte exportieren">
        if (LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN)) {
            // Only two license clients see the export item.
            item = THEMIS.createMenuItem(
                    project.getResourceText("menu.welcome.export-project"),
                    Color.WHITE, false, null);
            // Writes each unlocked selected project to a .themis file named after its folder in
            // the chosen directory.
            item.addActionListener((java.awt.event.ActionEvent e) -> {
                if ((sels == null) || sels.isEmpty()) {
                    return;
                }
                File firstSel = sels.get(0).getProjectFolder().getParentFile();
                ThemisFileDialog fd = new ThemisFileDialog(
                        "Order auswählen",
                        ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                        firstSel,
                        null,
                        THEMIS.getFolderFilter(),
                        null,
                        false);
                File folder = fd.getSelectedFile();
                if (folder == null) {
                    return;
                }

                ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                        "task.project-export.title",
                        (ProgressHandler ph) -> {
                            // One unit per project. Locked projects are skipped without an error
                            // entry and do not advance the bar.
                            ph.switchToDeterminate(sels.size());
                            for (ThemisFolder themis : sels) {
                                // skip locked projects
                                ThemisLock projectLock = themis.getProjectLock();
                                if (projectLock.isLocked()) {
                                    continue;
                                }

                                ph.progress("'" + themis.getFolderName() + "' wird bearbeitet");
                                ph.increaseProgress(1);
                                String projectfile = themis.getFolderName();
                                File fDest = new File(folder, projectfile + ".themis");
                                ThemisUtil.exportProjectAsThemisFile(themis, fDest, false, ph);
                                if (ph.isCancelled()) {
                                    return;
                                }
                            }
                        }
                );

            });
            menu.add(item);
        }
        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Aktualisieren Projektvorlage">
        item = THEMIS.createMenuItem(
                project.getResourceText("menu.welcome.update-template"),
                Color.WHITE, false, null);
        // Pushes the chosen template into every selected project. Errors for individual projects
        // are collected and shown together at the end.
        item.addActionListener((java.awt.event.ActionEvent e) -> {
        if ((sels == null) || sels.isEmpty()) {
            return;
        }
        
        // get template file, ask if missing template entries should be deleted
        project.getLogger().info("starting updating project template...");
        TemplateLoadSavePanel configOptionPanel = new TemplateLoadSavePanel(true);
        ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/config/Bundle");        
        // A dialog result of 0 or less, from cancel or close, stops here.
        if (Dialogs.getInstance().showDialog(configOptionPanel, bundle.getString("template.load"), Dialogs.optionsCancelOk) <= 0) {
            return;
        }
        // The panel writes its choices into the settings, and the next two lines read them back
        // from there.
        configOptionPanel.applySettings();
        File internalTemplate = app.getSettings().getInternalTemplateFile();
        boolean deleteMissing = app.getSettings().getTemplateDeleteMissingItems();
        
        // check template file
        if ((internalTemplate != null) && (!internalTemplate.exists())) {
            // An internal template that is configured but missing on disk is reported. The method
            // does not fall back to the other template file.
            Dialogs.getInstance().showWarningDialog(bundle.getString("MESSAGE_FILE_NOT_FOUND"));
            return;

        }        
        // Without an internal template, the general template file is used. If that is also unset,
        // the method returns without a message.
        File f = (internalTemplate == null ? app.getSettings().getTemplateFile() : internalTemplate);
        if (f == null) {
            return;
        }
        
        // file exists?
        if (!f.exists()) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("MESSAGE_FILE_NOT_FOUND"));
            return;
        }
        // Anything that is not a regular file is refused with its own warning.
        if ((!f.isFile()) || (f.isDirectory())) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("MESSAGE_TEMPLATE_NOT_A_FILE"));
            return;
        }
        
        // for all selected projects...
        project.getLogger().info("using file '"+f.getAbsolutePath()+"' for template update");

        // Filled inside the task and read after createTaskWithCounterAndCancel returns.
        ArrayList<String> errors = new ArrayList<>();
        ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                "task.update-projecttemplate",
                (ProgressHandler ph) -> {
                    ph.switchToDeterminate(sels.size());
                    for (ThemisFolder themis : sels) {
                        // Locked projects get an error entry and are never opened.
                        ThemisLock projectLock = themis.getProjectLock();
                        if (projectLock.isLocked()) {
                            errors.add(project.getResourceText("error.project-locked-cannot-open", new String[] {themis.getFolderName()}));
                            continue;
                        }
                        
                        ph.progress("'" + themis.getFolderName() + "' wird aktualisiert");
                        try {
                            project.getLogger().info("... updating project " + themis.getProjectFolder().getAbsolutePath());
                            // This uses the same open call as the cleanup task. Whether the
                            // project actually opened is checked right after.
                            project.open(
                                    themis, null, null,
                                    false,
                                    ThemisUtil.isOnNetworkDrive(themis.getProjectFolder()),
                                    false, false, false,
                                    null
                            );
                            if (!project.isOpen()) {
                                errors.add(project.getResourceText("error.project-cannot-open", new String[] {themis.getFolderName()}));
                                continue;
                            }
                            // Only administrators may change the template. A non-administrator
                            // gets an error for this project, which is closed before the loop
                            // continues.
                            if (!app.isUserAdministrator()) {
                                errors.add(project.getResourceText("error.project-no-admin-permission", new String[] {themis.getFolderName()}));
                                app.getProject().close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                                continue;
                            }
                            
                            // load Template
                            ArrayList<Long> missing = null;
                            TemplateManager m = project.getTemplateManager();                                
                            
                            // Template may be a project file?
                            if (f.getName().toLowerCase().endsWith(".themis")) {
                                // A .themis template is imported as a project template into the
                                // open project. Its import summary supplies the template ids it
                                // contains.
                                ThemisFile tf = new ThemisFile().setAsProjectTemplate();
                                ThemisFileImportSummary result = tf.loadFromFile2(f, true);

                                // check for ids which are missing in template
                                if (deleteMissing) {
                                    // Searches the database for all elements of the four template
                                    // types, so they can be compared with the ids in the file.
                                    CmsBasicSearch s = new CmsBasicSearch(
                                            project, project.getUser(), 
                                            new String[] {"locationgroup", "locationtemplate", "observationtemplate", "measuretemplate"});
                                    ArrayList<Long> idsInDatabase = s.search().getResultIds();
                                    ArrayList<Long> idsInFile = result.getTemplateIds();

                                    // get all db ids which ids are not part of the template id list
                                    missing = new ArrayList<>();
                                    // Every database id missing from the file is collected for
                                    // deletion. Database ids 1, 2 and 3 against file ids 2 give
                                    // missing 1 and 3.
                                    for (long id : idsInDatabase) {
                                        if (!idsInFile.contains(id)) {
                                            missing.add(id);
                                        }
                                    }
                                }
                                
                                // standard: text file
                            } else {    
                                // load Template
                                m.loadTemplate(f);

                                // get ids in DB which should not stay in DB
                                if (deleteMissing) {
                                    // For a text template, the template manager itself reports
                                    // which database ids the loaded template no longer contains.
                                    missing = m.getMissingTemplateIds();
                                }
                            }
                            
                            // Deletion runs only when the option is set and a list was built. Each
                            // id is removed as the project's user.
                            if (deleteMissing && (missing != null)) {
                                project.getLogger().info("... deleting " + missing.size() + " entries");
                                if (missing.size() > 0) {
                                    for (long id : missing) {
                                        CmsElement.remove(project, id, project.getUser());
                                    }                                    
                                }                                
                            }
                            
                        } catch (Exception ex) {
                            // Any exception becomes an entry of the form "folder: message", and
                            // the loop goes on with the next project.
                            Exceptions.printStackTrace(ex);
                            errors.add(themis.getFolderName() + ": " + ex.getMessage());
                        }
                        // Reached after the template step completes or throws, because the catch
                        // above handles the exception. The admin branch closes the project itself;
                        // the other continue branch skips this close.
                        app.getProject().close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                        // A cancel takes effect only after the current project has been closed, so
                        // no project is left open by cancelling.
                        if (ph.isCancelled()) {
                            return;
                        }
                        ph.increaseProgress(1);
                    }
                }
        );
        // Entries are joined as an HTML-style list. Two errors a and b give "- a<br>- b".
        if (!errors.isEmpty()) {
            Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
        }
        });
        menu.add(item);
        //</editor-fold>
        
        item = THEMIS.createMenuItem(
                "Statistik",
                Color.WHITE, false, null);
        item.addActionListener((java.awt.event.ActionEvent e) -> {
            // The statistics panel receives all selected projects at once.
            ProjectStatisticsPanel p = new ProjectStatisticsPanel();
            p.addProject(sels);
            p.showDialog();
        });
        menu.add(item);

        menu.add(THEMIS.createSeparator(Color.WHITE));

        item = THEMIS.createMenuItem(
                project.getResourceText("menu.welcome.checkout"),
                Color.WHITE, false, null);
        item.addActionListener((java.awt.event.ActionEvent e) -> {
            if ((sels == null) || sels.isEmpty()) {
                return;
            }
            ArrayList<String> errors = new ArrayList<>();
            // Checks out each selected project. Projects not on the network, and locked projects,
            // are collected as errors and shown after the task. Messages from checkoutProject
            // itself are shown immediately.
            ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                    "task.project-checkout.title",
                    (ProgressHandler ph) -> {
                        for (ThemisFolder themis : sels) {        
                            String result = null;
                            themis.isOnNetwork();
                            if (!themis.isOnNetwork()) {
                                errors.add(project.getResourceText("error.project-not-on-network", new String[] {themis.getFolderName()}));
                            } else if (themis.getProjectLock().isLocked()) {
                                errors.add(project.getResourceText("error.project-locked-no-checkout", new String[] {themis.getFolderName()}));
                            } else {
                                // checkoutProject returns an error text or null. A non-null result
                                // is shown before moving to the next project.
                                result = ThemisApplication.getInstance().getProject().checkoutProject(themis, ph);
                            }
                            if (ph.isCancelled()) {
                                return;
                            }
                            if (result != null) {
                                ThemisApplication.getInstance().getDialog().showErrorDialog(result);
                            }
                        }
                    }
            );
            if (!errors.isEmpty()) {
                // A single error is shown as it is. Several are joined into one dash list.
                if (errors.size() == 1) {
                    Dialogs.getInstance().showErrorDialog(errors.get(0));                    
                } else {
                    Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
                }
            }
        });
        menu.add(item);

        item = THEMIS.createMenuItem(
                project.getResourceText("menu.welcome.writeback"),
                Color.WHITE, false, null);
        item.addActionListener((java.awt.event.ActionEvent e) -> {
            if ((sels == null) || sels.isEmpty()) {
                return;
            }
            ArrayList<String> errors = new ArrayList<>();
            ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                    "task.project-write-back.title",
                    (ProgressHandler ph) -> {
                        for (ThemisFolder themis : sels) {                            
                            String result = null;
                            // Only projects with a local copy can be written back. On success the
                            // lock is removed and a confirmation is shown for each project.
                            if (themis.isLocal()) {
                                boolean success = ThemisApplication.getInstance().getProject().restoreFromLocalToProject(themis);
                                if (success) {
                                    themis.deleteProjectLock();
                                    ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.project-saved-back");
                                } else {
                                    ThemisApplication.getInstance().getDialog().showErrorDialog("error.network.cannot-save-back");
                                }
                            } else {
                                // Projects without a local copy are collected and reported
                                // together after the task.
                                errors.add(project.getResourceText("error.project-has-no-local-copy", new String[] {themis.getFolderName()}));                                
                            }
                            if (ph.isCancelled()) {
                                return;
                            }
                            if (result != null) {
                                ThemisApplication.getInstance().getDialog().showErrorDialog(result);
                            }
                        }
                    }
            );
            if (!errors.isEmpty()) {
                if (errors.size() == 1) {
                    Dialogs.getInstance().showErrorDialog(errors.get(0));                    
                } else {
                    Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
                }
            }
        });
        menu.add(item);

        item = THEMIS.createMenuItem(
                project.getResourceText("menu.welcome.delete-local"),
                Color.WHITE, false, null);
        item.addActionListener((java.awt.event.ActionEvent e) -> {
            if ((sels == null) || sels.isEmpty()) {
                return;
            }
            
            ArrayList<String> errors = new ArrayList<>();
            ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                    "task.project-delete-local.title",
                    (ProgressHandler ph) -> {
                        for (ThemisFolder themis : sels) {                        
                            String result = null;
                            // For projects with a local copy, this deletes the copy and then the
                            // lock. Others are collected and reported after the task.
                            if (themis.isLocal()) {
                                themis.deleteLocal();
                                themis.deleteProjectLock();
                            } else {
                                errors.add(project.getResourceText("error.project-has-no-local-copy", new String[] {themis.getFolderName()}));                                
                            }
                            if (ph.isCancelled()) {
                                return;
                            }
                            if (result != null) {
                                ThemisApplication.getInstance().getDialog().showErrorDialog(result);
                            }
                        }
                    }
            );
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
        // One submenu item per user list from the settings. The built-in lists are not offered as
        // targets.
        JMenu submenu = THEMIS.createMenu(
                project.getResourceText("menu.welcome.add-to-projectlist"),
                Color.WHITE, false, null);
        for (String projectlist : app.getSettings().getProjectLists()) {
            item = THEMIS.createMenuItem(
                    projectlist,
                    Color.WHITE, false, null);
            // Each item captures its own list name, and adds every selected project to that list.
            item.addActionListener((java.awt.event.ActionEvent e) -> {
                sels.forEach((tf) -> {
                    app.getSettings().addProjectToList(projectlist, tf);
                });
            });
            submenu.add(item);
        }
        menu.add(submenu);

        // The remove-from-list item appears only when the table shows a user list, since the
        // built-in lists are not edited through the settings.
        if (listSource == ListSource.LIST) {
            final String projectlist = currentList;
            if (!LIST_LASTUSED.equals(projectlist) && !LIST_LOCAL.equals(projectlist)) {
                item = THEMIS.createMenuItem(
                        project.getResourceText("menu.welcome.remove-from-projectlist") + ": '" + projectlist + "'",
                        Color.WHITE, false, null);
                // The table is rebuilt after each removal, inside the loop, so it always matches
                // the stored list.
                item.addActionListener((java.awt.event.ActionEvent e) -> {
                    sels.forEach((tf) -> {
                        app.getSettings().removeProjectFromList(projectlist, tf);
                        populateProjectList();
                    });
                });
                menu.add(item);
            }
        }

        // Showing the folder needs exactly one selection.
        if (sels.size() == 1) {
            menu.add(THEMIS.createSeparator(Color.WHITE));
            item = THEMIS.createMenuItem(
                    "Ordner zeigen",
                    Color.WHITE, false, null);
            item.addActionListener((java.awt.event.ActionEvent e2) -> {
                File f0 = sels.get(0).getProjectFolder();
                if (f0 == null) {
                    return;
                }
                // Opens the folder that contains the project folder, not the project folder
                // itself, in the system file browser. An I/O failure shows an error with the path.
                File f = f0.getParentFile();
                try {
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner '" + f.getAbsolutePath() + "' kann nicht geöffnet werden.");
                }
            });
            menu.add(item);
        }

        menu.getComponentCount();
        // The popup opens at the right edge of the button, level with its top.
        menu.show(
                btnSelectAction,
                btnSelectAction.getWidth(), 0
        );

    }//GEN-LAST:event_btnSelectActionActionPerformed

    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        // Acts on the selected list name. Nothing happens with no selection, and
        // renameProjectCollection refuses the built-in lists again.
        String sel = lstProjectLists.getSelectedValue();
        if (sel == null) {
            return;
        }
        renameProjectCollection(sel);
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // Acts on the selected list name. deleteProjectCollection refuses the built-in lists and
        // asks for confirmation on the others.
        String sel = lstProjectLists.getSelectedValue();
        if (sel == null) {
            return;
        }
        deleteProjectCollection(sel);
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        createNewProjectCollection();
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnNoLicenseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNoLicenseActionPerformed
        // Opens the license dialog. The license display refreshes on the next componentShowing or
        // on action 1300 in onAction.
        new ThemisLicensePanel().showDialog();
    }//GEN-LAST:event_btnNoLicenseActionPerformed

    private void lstProjectListsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstProjectListsValueChanged
        // Intermediate events while a selection is still being adjusted are ignored, so the table
        // is built once per completed choice.
        if (evt.getValueIsAdjusting()) {
            return;
        }

        // The buttons are disabled before the null check, so a cleared selection leaves them off.
        btnEdit.setEnabled(false);
        btnRemove.setEnabled(false);
        String sel = lstProjectLists.getSelectedValue();
        if (sel == null) {
            return;
        }
        // Clearing the tree selection keeps only one source visibly selected, mirroring
        // showSelectedFolder.
        if (explorer != null) {
            explorer.clearSelection();
        }
        populateProjectListFromCollection(sel);
        switch (sel) {
            case LIST_LASTUSED:
            case LIST_LOCAL:
                break;

            // Only user lists may be renamed or removed, so only they enable the two buttons.
            default:
                btnEdit.setEnabled(true);
                btnRemove.setEnabled(true);
                break;
        }

    }//GEN-LAST:event_lstProjectListsValueChanged

    private void btnCreateProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateProjectActionPerformed
        // Viewer-level licenses are stopped here before any project is created.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // The project is created in the last tree folder, which is null until a folder view has
        // been used.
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
        // The chooser starts in the application's current folder. After a choice, that folder
        // becomes the file's parent directory.
        ThemisFileDialog fd = new ThemisFileDialog(
                "*.themis Datei auswählen",
                ThemisFileDialog.DIALOGTYPE.OPEN,
                app.getCurrentFolder(),
                null,
                THEMIS.getThemisFileFilter(),
                null,
                false
        );

        File f = fd.getSelectedFile();
        if (f == null) {
            return;
        }
        app.setCurrentFolder(f.getParentFile());

        // The file is loaded as a full project inside a task. Only a load without errors switches
        // to the project view and broadcasts PROJECT_OPENED, on the Swing event thread.
        ThemisFile tf = new ThemisFile().setAsFullProject();
        ThemisTaskWithDialog.createTask(
                "*.themis Datei wird geladen",
                (ProgressHandler handler) -> {
                    try {
                        // If the summary reports an error or loading throws, the screen stays as
                        // it is and nothing is shown.
                        ThemisFileImportSummary result = tf.loadFromFile2(f, true);
                        if (!result.hasError()) {
                            SwingUtilities.invokeLater(() -> {
                                saveSplitSettings();
                                ViewHelper.showOpenProject();
                                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);
                            });
                        }
                    } catch (IOException ex) {
                    } catch (JDOMException ex) {
                    }
                }
        );
    }//GEN-LAST:event_btnLoadThemisFileActionPerformed

    @Override
    public void componentOpened() {
        // The layout is revalidated before the ratios are applied, so the split panes have their
        // current sizes when the ratios are converted.
        revalidate();
        requestActive();
        applySplitSettings();
    }

    @Override
    public void componentClosed() {
        // Closing stores the current divider ratios for the next open.
        saveSplitSettings();
    }

    public void applySplitSettings() {
        double mainRatio = app.getSettings().getWelcomeScreenSplitMain();
        // Stored ratios are clamped to the range 0.1 to 0.9. A stored 0.95 becomes 0.9 and 0.05
        // becomes 0.1, so neither side can be collapsed on restore.
        mainRatio = Math.max(Math.min(mainRatio, 0.9), 0.1);
        double leftRatio = app.getSettings().getWelcomeScreenSplitLeft();
        leftRatio = Math.max(Math.min(leftRatio, 0.9), 0.1);

        int mainSize = (int) (mainRatio * splitMain.getWidth());
        int leftSize = (int) (leftRatio * splitLeft.getHeight());
        // The ratio form of setDividerLocation places the divider relative to the pane's current
        // width or height.
        splitMain.setDividerLocation(mainRatio);
        splitLeft.setDividerLocation(leftRatio);
        splitMain.revalidate();
        splitMain.repaint();
        splitLeft.revalidate();
        splitLeft.repaint();
    }

    public void saveSplitSettings() {
        // Stores the dividers as fractions of the current size. A divider at 300 in a
        // 1200-pixel-wide pane gives 0.25, and applySplitSettings clamps whatever is stored.
        double mainRatio = ((double) splitMain.getDividerLocation()) / splitMain.getWidth();
        double leftRatio = ((double) splitLeft.getDividerLocation()) / splitLeft.getHeight();
        app.getSettings().setWelcomeScreenSplitMain(mainRatio);
        app.getSettings().setWelcomeScreenSplitLeft(leftRatio);
    }

    @Override
    public void componentShowing() {
        // Each showing rebuilds the table from the last source, so changes made while a project
        // was open appear here.
        populateProjectList();
        updateLicenseDisplay();
        
        // If a project is already open, the open-project view is shown instead.
        if (app.getProject().isOpen()) {
            ViewHelper.showOpenProject();
        }
    }
    
    private void updateLicenseDisplay() {
        boolean flgLicense = app.getLicense().hasLicense();
        // The license button and the create button are toggled in opposite directions. Exactly one
        // of them is visible.
        btnNoLicense.setVisible(!flgLicense);                            
        btnCreateProject.setVisible(flgLicense);                            
    }

    @Override
    protected void componentActivated() {
        // Activating this window closes the IDE log.
        ViewHelper.closeIDELog();
    }

    @Override
    protected void componentHidden() {
    }

    void writeProperties(java.util.Properties p) {
        // Only a version key is persisted for this window.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        // Reads the version key written by writeProperties.
        String version = p.getProperty("version");
    }

    /**
     * Holds either a display label or a folder. toString prefers the label and otherwise uses the
     * folder's name, and isFolder is true only for the folder constructor.
     */
    class TreeRootObject {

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
            return label == null ? folder.getFolderName() : label;
        }
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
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
    private javax.swing.JPanel jPanel5;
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
    /**
     * Sized and filled with images scaled to dimImage.
     */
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
    /**
     * Holds list names only, with the two built-in names first. Its selection drives
     * populateProjectListFromCollection.
     */
    private javax.swing.JList<String> lstProjectLists;
    private javax.swing.JPanel panelDetails;
    private javax.swing.JPanel panelHead;
    private javax.swing.JPanel panelMain;
    private javax.swing.JPanel panelProjectControls;
    /**
     * The table's container, and a drop target for .themis files. Its children are replaced on
     * every table rebuild.
     */
    private javax.swing.JPanel panelProjectList;
    private javax.swing.JPanel panelThemisInfo;
    private javax.swing.JSplitPane splitLeft;
    private javax.swing.JSplitPane splitMain;
    // End of variables declaration//GEN-END:variables
}
