/*
 * Drives the start screen shown while no project is open. A directory tree and a list of named
 * project lists on the left decide what the central project table shows. A detail pane describes
 * the highlighted project. Buttons and a popup menu run copy, delete, rename, checkout,
 * write-back, export and batch tasks on the selected projects. The current source is kept in
 * listSource, currentList and selectedFolder, so populateProjectList can rebuild the table after
 * any action, and the tree and table report back through the ProjectListDetailHandler callbacks.
 * Split-pane ratios are saved to the settings and restored on open, and broadcast license changes
 * toggle which controls are visible.
 */
package at.grid.themis.application.welcome;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ThemisLocalProjectsPanel;
import at.grid.themis.application.UpdateManager;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.LoadSettingsPanel;
import at.grid.themis.application.license.ThemisLicensePanel;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.project.ProjectListDetailHandler;
import at.grid.themis.application.project.ProjectListTablePanel;
import at.grid.themis.application.statistics.ProjectStatisticsPanel;
import at.grid.themis.application.ui.DirectoryTreePanel;
import at.grid.themis.application.ui.FileTreeRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.server.ConfigureServerFxPanel;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.CryptoUtilites;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.JDOMException;
import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

/**
 * Welcome component kept open by the window system; it implements ThemisActionListener to react to
 * broadcast actions and ProjectListDetailHandler so the project table can ask it to show details,
 * report selection changes and open a project.
 */
@TopComponent.Description(preferredID = "ThemisWelcomeTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ThemisWelcomeTopComponent extends TopComponent implements ThemisActionListener, ProjectListDetailHandler {

	/**
	 * Application singleton; the settings, dialogs, license and recent-project list used
	 * throughout this class are all reached through it.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	/**
	 * Project object captured once at construction; it is used for logging, resource texts and
	 * opening, updating and closing projects in the batch tasks.
	 */
	private final ThemisProject project = app.getProject();
	/**
	 * Target size of 120 by 80 pixels for every project image shown in the detail pane, including
	 * the default one; the detail label is given the same size in the constructor and in
	 * initComponents.
	 */
	private final Dimension dimImage = new Dimension(120, 80);
	/**
	 * Fallback image, scaled once to dimImage here so showProjectDetails can reuse it whenever a
	 * project has no image or its image cannot be loaded.
	 */
	private final ImageIcon defaultProjectImage = new ImageIcon(Util.resizeImage(ThemisWelcomeTopComponent.class.getResource("/at/grid/themis/application/media/projectImage.gif"), dimImage.width, dimImage.height, 2));
	private final ProjectListTablePanel projectListManager;
	private final DirectoryTreePanel explorer;
	private final DragScrollHandler projectListDragHandler;
	/**
	 * Which source filled the table last; null until the first populate, and populateProjectList
	 * treats null as RECENT.
	 */
	private ListSource listSource;
	/**
	 * Name of the project list shown last; it is set together with listSource = LIST, so whenever
	 * listSource is LIST this is not null.
	 */
	private String currentList;
	/**
	 * Folder shown last in folder mode; it is kept when a list is shown instead, so
	 * showProjectDetails and project creation still receive it in list mode.
	 */
	private ThemisFolder selectedFolder;
	/**
	 * Lists are matched by their display text, so this name and LIST_LOCAL are reserved by every
	 * switch below: they cannot be renamed or deleted, and they get special loading.
	 */
	private static final String LIST_LASTUSED = "Zuletzt verwendet";
	private static final String LIST_LOCAL = "Ausgecheckte Projekte";

	/**
	 * The three ways the table can be filled: a folder from the tree, a named list, or the recent
	 * list that is loaded through list index 0.
	 */
	private static enum ListSource {
		FOLDER, LIST, RECENT
	}

	/**
	 * Order matters here: initComponents creates every widget used below, the list model is filled
	 * before index 0 is selected at the end, and explorer is assigned before that selection fires
	 * the list listener.
	 */
	public ThemisWelcomeTopComponent() {
		initComponents();
		// The same bundle key supplies both the tab name and the tooltip.
		setName(ResourceBundle.getBundle("at/grid/themis/application/welcome/Bundle").getString("CTL_ShowWelcomeScreenAction"));
		setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/welcome/Bundle").getString("CTL_ShowWelcomeScreenAction"));

		// Dragging, maximizing and undocking are switched off so the start screen stays in its
		// fixed place in the window layout.
		putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
		putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
		putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);

		lblDetailImage.setSize(dimImage);

		lblThemisVersion.setText("Version " + app.getProject().getVersion());
		try {
			// The update check counts only when it returns "yes", in any letter case. A
			// JDOMException or IOException from it is swallowed, so the screen still opens and the
			// update label keeps the text initComponents gave it.
			if (new UpdateManager().isUpdateAvailable().equalsIgnoreCase("yes")) {
				lblThemisUpdate.setText("Ein UPDATE ist verfügbar!");
			}
		} catch (JDOMException ex) {
		} catch (IOException ex) {
		}

		// Scrolling by dragging is attached to the panel that later hosts the project table.
		projectListDragHandler = new DragScrollHandler(panelProjectList);
		// The table panel gets this component as its handler, so selection and detail callbacks
		// come back into updateProjectSelection, showProjectDetails and openProject.
		projectListManager = new ProjectListTablePanel(this);

		THEMIS.setCheckboxIcon(chkIncludSubfolder);

		// Puts the two built-in lists at indices 0 and 1 and the user lists after them;
		// populateProjectListFromRecent relies on index 0.
		populateProjectListCollection();

		// use the setting for the projects root folder
		File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
		// The tree starts at the projects root folder from the settings and occupies the top half
		// of the left split; initComponents puts the list panel in the bottom half.
		explorer = new DirectoryTreePanel(rootFolder, new FileTreeRenderer(), this);
		splitLeft.setTopComponent(explorer);

		// One listener instance serves all three drop targets below; a dropped file is passed to
		// openThemisFile, which ignores anything that is not a regular file.
		ThemisDropTargetListener themisFileDropListener = new ThemisDropTargetListener(false, false, "themis") {
			@Override
			public void dropFileAction(File f, DropTargetDropEvent event) {
				ThemisWelcomeTopComponent.this.openThemisFile(f);
			}
		};
		new DropTarget(explorer, themisFileDropListener);
		new DropTarget(panelMain, themisFileDropListener);
		new DropTarget(panelProjectList, themisFileDropListener);

		// updateLicenseDisplay, called a few lines below, sets this visibility again from its own
		// client check, so the value that lasts is the one computed there.
		btnLoadThemisFile.setVisible(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT)
				|| LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN)
				|| LicenseUtils.isClientEquals(LicenseUtils.Client.IPB_BACHMANN)
		);

		// Cleared before any folder is shown. The checkbox's item listener only reloads in FOLDER
		// mode, and listSource is still null at this point.
		chkIncludSubfolder.setSelected(false);
		// Sets the initial visibility of the license button and the project buttons from the
		// current license state.
		updateLicenseDisplay();

		// Registration makes onAction receive application actions, including the license-changed
		// action that refreshes the buttons.
		ThemisActionProvider.getInstance().register(this);

		revalidate();
		ThemisLicense.getLicenseLevel(app);

		// Selecting index 0 fires lstProjectListsValueChanged, which loads the recently used list
		// into the table.
		populateProjectListFromRecent();
	}

	/**
	 * Actions sent by this component are ignored to avoid reacting to its own broadcasts. Showing
	 * the start screen is deferred with invokeLater so the window switch runs on the event thread
	 * after the current dispatch finishes.
	 */
	@Override
	public void onAction(ThemisAction action) {
		if (action.getSource() == this) {
			return;
		}
		switch (action.getAction()) {
			case 1101: // show the welcome screen
				SwingUtilities.invokeLater(() -> {
					ViewHelper.showStartScreen();
				});
				break;
			case 1300: // license changed
				updateLicenseDisplay();
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the table from whatever source was shown last; the copy, delete, rename, move,
	 * checkout and write-back paths call it so the table reflects their effects. The subfolder
	 * checkbox is enabled only in FOLDER mode.
	 */
	private void populateProjectList() {
		if (listSource == null) {
			listSource = ListSource.RECENT;
		}
		switch (listSource) {
			case FOLDER:
				// Re-reading the folder picks up projects that were just copied, moved or deleted
				// in it.
				populateProjectListFromFolder(selectedFolder);
				chkIncludSubfolder.setEnabled(true);
				break;
			case LIST:
				populateProjectListFromCollection(currentList);
				chkIncludSubfolder.setEnabled(false);
				break;
			case RECENT:
			default:
				// RECENT loads by selecting list index 0, so the actual loading happens in the
				// list selection listener.
				populateProjectListFromRecent();
				chkIncludSubfolder.setEnabled(false);
				break;
		}
	}

	/**
	 * Works only because LIST_LASTUSED is always added first by populateProjectListCollection.
	 */
	private void populateProjectListFromRecent() {
		lstProjectLists.setSelectedIndex(0);
	}

	/**
	 * Entry point for a folder chosen in the tree. The list selection is cleared first so only one
	 * side of the left pane appears active; the cleared list reports a null value, which its
	 * listener ignores.
	 */
	public void showSelectedFolder(ThemisFolder themisFolder) {
		lstProjectLists.clearSelection();
		populateProjectListFromFolder(themisFolder);
	}

	/**
	 * Changing the checkbox fires its item listener, which reloads the table when a folder is
	 * currently shown.
	 */
	public void setIncludeSubfolder(boolean flg) {
		chkIncludSubfolder.setSelected(flg);
	}

	/**
	 * Shows the projects below a folder: project folders come from getProjects, including nested
	 * ones when the checkbox is ticked, and files ending in ".themis" in any letter case are
	 * collected from the folder itself only, since listFiles does not descend. A null folder shows
	 * an empty table with a "no folder selected" title.
	 */
	public void populateProjectListFromFolder(ThemisFolder sel) {
		project.getLogger().finer("populating project list: " + (sel == null ? "NULL" : sel.toString()));
		listSource = ListSource.FOLDER;
		selectedFolder = sel;
		if (sel == null) {
			populateProjectList("Kein Ordner ausgewählt", new ArrayList<File>(), new ArrayList<File>());
		} else {
			chkIncludSubfolder.setEnabled(true);
			boolean includeSub = chkIncludSubfolder.isSelected();
			ArrayList<File> files = ThemisApplication.getInstance().getProject().getProjects(sel.getProjectFolder(), includeSub);
			project.getLogger().finer("found " + (files == null ? "NULL" : files.size()) + " projects");
			// listFiles returns null when the directory cannot be read; that case is turned into
			// an empty list below.
			File[] themisFileArray = sel.getProjectFolder().listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".themis");
				}
			});
			project.getLogger().finer("found " + (themisFileArray == null ? "NULL" : themisFileArray.length) + " *.themis files");
			ArrayList<File> themisFiles = new ArrayList<>();
			if (themisFileArray != null) {
				for (File f : themisFileArray) {
					themisFiles.add(f);
				}
			}

			// Paths longer than 100 characters are shortened to the first 15 characters, "<...>"
			// and the last 85 characters; a 130-character path is shown as 15 + 5 + 85 = 105
			// characters.
			String fld = sel.getProjectFolder().getAbsolutePath();
			if (fld.length() > 100) {
				fld = fld.substring(0, 15) + "<...>" + fld.substring(fld.length() - 85);
			}
			String description = "Projekte im Ordner '" + fld + "'";
			populateProjectList(description, files, themisFiles);
		}
	}

	/**
	 * Shows a named list. A null name, sent when the list selection is cleared, changes nothing.
	 * The recent list comes from the application, a user list comes from the settings with
	 * non-project entries dropped, and the checked-out entry leaves the table empty and instead
	 * offers a chooser dialog.
	 */
	private void populateProjectListFromCollection(String sel) {
		if (sel == null) {
			return;
		}
		listSource = ListSource.LIST;
		currentList = sel;
		chkIncludSubfolder.setEnabled(false);
		ArrayList<File> projects = new ArrayList<>();
		String description = "";
		switch (sel) {
			case LIST_LASTUSED:
				projects.addAll(app.getRecentProjectList());
				description = "Zuletzt geöffnete Projekte";
				break;
			case LIST_LOCAL:
				description = "Ausgecheckte Projekte";
				// Selecting this entry opens the local-projects dialog each time it is chosen, but
				// only when at least one checked-out project exists; a project is opened only when
				// the dialog was confirmed and something was selected in it.
				ArrayList<ThemisFolder> localProjects = app.getProject().checkLocalProjects();
				if (!localProjects.isEmpty()) {
					ThemisLocalProjectsPanel panel = new ThemisLocalProjectsPanel();
					panel.showDialog();
					if (panel.doOpenProject()) {
						// open the selected project
						if (panel.getSelectedProject() != null) {
							ThemisFolder f = panel.getSelectedProject();
							ProjectHelper.openProject(f);
						}						
					}
				}
				break;
			default:
				description = "Projektliste '" + sel + "'";
				for (ThemisFolder themis : app.getSettings().getProjectsForList(sel)) {
					if (themis.isProject()) {
						projects.add(themis.getProjectFolder());
					}
				}
				break;
		}
		// Named lists never contribute loose ".themis" files, so an empty list is passed for them.
		populateProjectList(description, projects, new ArrayList<File>());
	}

	/**
	 * Common rebuild step. The table is cleared, each folder is wrapped in a ThemisFolder, the
	 * rows are built, and the table is re-added to its panel. The detail pane then shows
	 * selectedFolder; a plain folder or null only leaves the reset "kein Projekt" state. The
	 * selection controls are reset as if nothing were selected.
	 */
	private void populateProjectList(String description, List<File> projectFolders, List<File> themisFiles) {
		lblListContent.setText(description);
		projectListManager.clear();
		int counter = 0;
		project.getLogger().finer("populating project list manager with " + (projectFolders == null ? "NULL" : projectFolders.size()) + " projects ...");
		for (File f : projectFolders) {
			ThemisFolder tf = new ThemisFolder(f);
			projectListManager.addProject(tf);
			counter++;
		}
		project.getLogger().finer("generating list ... ");
		projectListManager.populateList();
		panelProjectList.removeAll();
		project.getLogger().finer("adding list to screen ... ");
		panelProjectList.add(projectListManager, BorderLayout.CENTER);
		showProjectDetails(selectedFolder);
		updateProjectSelection(new ArrayList<>());
	}

	/**
	 * Callback from the table whenever its selection changes. Copy and rename need exactly one
	 * project; delete, checkout and the action menu need at least one. With three selected, for
	 * example, copy and edit are disabled and the others are enabled.
	 */
	@Override
	public void updateProjectSelection(ArrayList<ThemisFolder> sels) {
		lblCountSelect.setText(Integer.toString(sels.size()));
		btnSelectAction.setEnabled(sels.size() > 0);
		btnCopyProject.setEnabled(sels.size() == 1);
		btnDeleteProject.setEnabled(sels.size() > 0);
		btnEditProject.setEnabled(sels.size() == 1);
		btnCheckout.setEnabled(sels.size() > 0);
	}

	/**
	 * Rebuilds the list model in a fixed order: recently used first, checked-out second, then
	 * every user list from the settings. The cast relies on initComponents having set a
	 * DefaultListModel.
	 */
	private void populateProjectListCollection() {
		DefaultListModel<String> listmodel = (DefaultListModel<String>) lstProjectLists.getModel();
		listmodel.clear();
		listmodel.addElement(LIST_LASTUSED);
		listmodel.addElement(LIST_LOCAL);
		for (String projectlist : app.getSettings().getProjectLists()) {
			listmodel.addElement(projectlist);
		}
	}

	/**
	 * Fills a tree node with the sorted subdirectories of f that are not project folders,
	 * replacing any children it had. The recursion stops at level 1, so a call with level 0 loads
	 * children and grandchildren only. Nodes for project folders are created with allowsChildren
	 * false.
	 */
	private void getFolderContent(File f, DefaultMutableTreeNode node, int level) {
		project.getLogger().finer("retrieving folder content for " + (f == null ? "NULL" : f.toString()));
		node.removeAllChildren();

		File[] files = f.listFiles((File pathname) -> pathname.isDirectory() && !(ThemisProject.isProjectFolder(pathname)));
		project.getLogger().finer("found " + (files == null ? "NULL" : files.length) + " folder");
		if (files != null) {
			// Sorting uses File's natural ordering, which compares the path strings.
			Arrays.sort(files);
			project.getLogger().finer("folders sorted");

			for (File file : files) {
				project.getLogger().finer("adding folder " + file);
				ThemisFolder themisfolder = new ThemisFolder(file);
				DefaultMutableTreeNode nextnode = new DefaultMutableTreeNode(themisfolder, !(themisfolder.isProject()));
				if (level < 1) {
					getFolderContent(file, nextnode, level + 1);
				}
				try {
					// An exception while adding one node is caught so the remaining folders are
					// still added.
					node.add(nextnode);
				} catch (Exception e) {
					int i = 0;
				}
			}
		}
	}

	/**
	 * Handler callback used by the table. The split ratios are saved while this component still
	 * has its layout, before the view switch. If the project is not open afterwards, the start
	 * screen is shown again.
	 */
	@Override
	public void openProject(final ThemisFolder tf) {
		saveSplitSettings();
		ViewHelper.showOpenProject();
		ProjectHelper.openProject(tf, true, null);
		if (!app.getProject().isOpen()) {
			ViewHelper.showStartScreen();
		}
	}

	/**
	 * Shows one project in the detail pane. Every field and every action listener of the open
	 * button is reset first, so each call leaves the button with at most the one listener added
	 * further down. Null or non-project input stops after the reset with the button disabled.
	 */
	@Override
	public void showProjectDetails(ThemisFolder tf) {

		project.getLogger().finer("showing details for " + (tf == null ? "NULL" : tf.toString()) + " ...");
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

		// remove all existing listeners
		ActionListener[] listeners = btnOpenProject.getActionListeners();
		for (ActionListener l : listeners) {
			btnOpenProject.removeActionListener(l);
		}
		if (tf == null) {
			return;
		}

		tf.isLocal();

		if (!tf.isProject()) {
			return;
		}

		String projectTitle = tf.getProjectTitle();

		// Lock states: with no lock the pane stays gray. A lock from this computer and user turns
		// it yellow and marks the title as not closed when the database file exists, otherwise as
		// checked out. A lock from anyone else turns it red, adds "[in Verwendung]" and relabels
		// the button "Info".
		boolean projectLocked = tf.hasProjectLock();
		boolean lockOnSameComputer = projectLocked && tf.getProjectLock().isUsedOnSameComputerAndUser();
		if (projectLocked) {
			if (lockOnSameComputer) {
				panelDetails.setBackground(ThemisColors.lightyellow);
				if (tf.getDatabaseFile().isFile()) {
					projectTitle = projectTitle + " [" + project.getResourceText("status.project-not-closed") + "]";
				} else {
					projectTitle = projectTitle + " [" + project.getResourceText("status.project-checkedout") + "]";
				}
			} else {
				btnOpenProject.setText("Info");
				panelDetails.setBackground(ThemisColors.lightred);
				projectTitle = projectTitle + " [in Verwendung]";
			}
		}
		// get and show the project image
		String projectImage = tf.getProjectImageName();
		ImageIcon icon = null;
		if (projectImage != null && !projectImage.isEmpty()) {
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

		// The lock flags are captured when the details are shown, not when the button is clicked.
		// A foreign lock only opens the lock-info dialog. Otherwise the splits are saved, the view
		// is switched, and the project is opened by one of two methods chosen by a setting; if it
		// is still not open, the start screen returns.
		btnOpenProject.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (projectLocked && !lockOnSameComputer) {
					ThemisApplication.getInstance().getDialog().showOpenLockedProjectDialog(tf.getProjectLock());
				} else {
					saveSplitSettings();
					ViewHelper.showOpenProject();
					if (app.getSettings().useNewOpenMethod()) {
						project.openProject(tf, false, null);
					} else {
						ProjectHelper.openProject(tf);
					}
					if (!project.isOpen()) {
						ViewHelper.showStartScreen();
					}
				}
			}
		});

		// other details
		Properties prop = tf.getProperties();
		// Only the part before the first space of each timestamp property is shown, so a value "A
		// B" displays as "A". Missing keys become empty strings, which leaves a bare " / " in the
		// label.
		lblDetailCreated.setText(prop.getProperty("access.first", "").split(" ")[0] + " / " + prop.getProperty("access.creator", ""));
		lblDetailLastAccess.setText(prop.getProperty("access.last", "").split(" ")[0] + " / " + prop.getProperty("access.last-user", ""));

		lblDetailLastEvent.setText(prop.getProperty("last.event", ""));
		lblDetailNextEvent.setText(prop.getProperty("next.event", ""));

	}

	/**
	 * The folder passed on may be null when no folder has been chosen; ProjectHelper gets it as
	 * is.
	 */
	private void createProject(ThemisFolder sel) {
		ProjectHelper.createProject(sel, null, null);
	}

	/**
	 * A cancelled prompt returns null and is ignored, as are an empty name and "-". An existing
	 * name only brings up an info dialog; otherwise the list is stored and the left-hand list is
	 * rebuilt.
	 */
	private void createNewProjectCollection() {
		String title = JOptionPane.showInputDialog(THEMIS.getMainWindow(), app.getProject().getResourceText("dialog.create-list.msg"), app.getProject().getResourceText("dialog.create-list.title"), JOptionPane.INFORMATION_MESSAGE);
		if (title != null && !"".equals(title) && !"-".equals(title)) {
			if (app.getSettings().hasProjectList(title)) {
				app.getDialog().showInfoDialog("projectlist.already-existing");
			} else {
				app.getSettings().addProjectList(title);
				populateProjectListCollection();
			}
		}
	}

	/**
	 * The two built-in entries cannot be deleted. After a confirmed delete, if that list is the
	 * one on display, the table falls back to the recent list. currentList is not null in that
	 * branch because it is always set together with listSource = LIST.
	 */
	private void deleteProjectCollection(String title) {
		switch (title) {
			case LIST_LASTUSED:
			case LIST_LOCAL:
				// ignore
				break;
			default:
				if (app.getDialog().showConfirmDialog("Soll die Projektliste '" + title + "' wirklich gelöscht werden", "Projektliste löschen")) {
					app.getSettings().removeProjectList(title);
					populateProjectListCollection();
					// refresh the current list, if necessary
					if (listSource == ListSource.LIST && currentList.equals(title)) {
						populateProjectListFromRecent();
					}
				}
				break;
		}
	}

	/**
	 * The built-in entries cannot be renamed. A null result means the dialog was cancelled; any
	 * other text is passed to renameProjectList as entered, and the left-hand list is then
	 * rebuilt.
	 */
	private void renameProjectCollection(String title) {
		switch (title) {
			case LIST_LASTUSED:
			case LIST_LOCAL:
				// ignore
				break;
			default:
				String result = app.getDialog().showInputDialogFilled("Geben Sie einen neuen Namen für die Liste ein:", "Projektliste umbenennen", title);
				if (result != null) {
					app.getSettings().renameProjectList(title, result);
					populateProjectListCollection();
				}
				break;
		}
	}

	/**
	 * Reads a file written by saveProjectCollection, one folder path per line. Paths that are not
	 * project folders are skipped. When at least one remains, the user names the list (proposed
	 * from the file name without its extension, with the project count in the prompt) and each
	 * project is added to that list in the settings.
	 */
	private void loadProjectCollection() {
		// choose the file to load
		File f = new ThemisFileDialog("Projektliste laden", ThemisFileDialog.DIALOGTYPE.OPEN, null, null, THEMIS.getProjectListFileFilter(), "projectlist", false).getSelectedFile();
		if (f != null) {
			try {
				ArrayList<ThemisFolder> projects = new ArrayList<>();
				BufferedReader br = new BufferedReader(new FileReader(f));
				for (String ln = br.readLine(); ln != null; ln = br.readLine()) {
					File projectfolder = new File(ln);
					if (ThemisProject.isProjectFolder(projectfolder)) { // ignore invalid paths
						projects.add(new ThemisFolder(projectfolder));
					}
				}
				br.close();
				if (!projects.isEmpty()) {
					String result = app.getDialog().showInputDialogFilled("Geben Sie einen Namen für die Liste ein (" + projects.size() + " Projekte):", "Projektliste laden", Util.getFileNameWithoutExtension(f));
					if (result != null) {
						for (ThemisFolder tf : projects) {
							app.getSettings().addProjectToList(result, tf);
						}
						populateProjectListCollection();
					}
				} else {
					app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Datei");
				}
			} catch (FileNotFoundException ex) {
				Exceptions.printStackTrace(ex);
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}
		}
	}

	/**
	 * Writes each project folder's absolute path followed by "\n", which is the format
	 * loadProjectCollection reads back. An empty or unknown list only shows an info dialog and no
	 * file dialog.
	 */
	private void saveProjectCollection(String title) {
		ArrayList<ThemisFolder> projects = app.getSettings().getProjectsForList(title);
		if (projects != null && !projects.isEmpty()) {
			// choose the file to save
			File f = new ThemisFileDialog("Projektliste speichern", ThemisFileDialog.DIALOGTYPE.SAVE, null, null, THEMIS.getProjectListFileFilter(), "projectlist", false).getSelectedFile();
			if (f != null) {
				try {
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
		} else {
			app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Liste");
		}
	}

	/**
	 * Target of the drop listener: only an existing regular file is opened; null, directories and
	 * missing paths are ignored.
	 */
	protected void openThemisFile(File f) {
		if ((f != null) && (f.isFile())) {
			ProjectHelper.openProject(new ThemisFolder(f), false, null);
		}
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
        lstProjectLists = new javax.swing.JList<String>();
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

        // Initial divider positions are overridden by applySplitSettings when the component opens.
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
        // populateProjectListCollection casts the model to DefaultListModel, so this type must
        // stay.
        lstProjectLists.setModel(new DefaultListModel<String>());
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
        // Edit and remove start disabled; lstProjectListsValueChanged enables them only for user
        // lists.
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

        // In a vertical split the right component is the bottom one; the constructor places the
        // directory tree on top.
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
        btnCreateProject.setHorizontalTextPosition(SwingConstants.RIGHT);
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
        btnCopyProject.setHorizontalTextPosition(SwingConstants.RIGHT);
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
        btnDeleteProject.setHorizontalTextPosition(SwingConstants.RIGHT);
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
        btnEditProject.setHorizontalTextPosition(SwingConstants.RIGHT);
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
        btnCheckout.setHorizontalTextPosition(SwingConstants.RIGHT);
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

        btnSelectAction.setFont(new java.awt.Font("Tahoma", 1, 11));
        btnSelectAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectAction, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnSelectAction.text")); // NOI18N
        btnSelectAction.setToolTipText(org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.btnSelectAction.toolTipText")); // NOI18N
        btnSelectAction.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        // Enabled by updateProjectSelection once at least one project is selected.
        btnSelectAction.setEnabled(false);
        btnSelectAction.setHorizontalTextPosition(SwingConstants.LEADING);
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
        btnLoadThemisFile.setHorizontalTextPosition(SwingConstants.RIGHT);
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

        // The detail pane never scrolls vertically, so its fixed 150-pixel height must fit all
        // rows.
        jScrollPane2.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane2.setMinimumSize(new java.awt.Dimension(150, 150));
        jScrollPane2.setOpaque(false);
        jScrollPane2.setPreferredSize(new java.awt.Dimension(150, 150));

        panelDetails.setLayout(new java.awt.GridBagLayout());

        jPanel2.setOpaque(false);
        jPanel2.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblDetailImage, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblDetailImage.text")); // NOI18N
        // Matches dimImage so scaled project images fit the label exactly.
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
        // showProjectDetails enables it and attaches the matching listener only for a real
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
        lblThemisVersion.setHorizontalTextPosition(SwingConstants.CENTER);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelThemisInfo.add(lblThemisVersion, gridBagConstraints);

        lblThemisUpdate.setFont(THEMIS.fontLabelBigBold);
        // Stays empty unless the constructor's update check reports an available update.
        lblThemisUpdate.setForeground(java.awt.Color.red);
        lblThemisUpdate.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblThemisUpdate, org.openide.util.NbBundle.getMessage(ThemisWelcomeTopComponent.class, "ThemisWelcomeTopComponent.lblThemisUpdate.text")); // NOI18N
        lblThemisUpdate.setHorizontalTextPosition(SwingConstants.CENTER);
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

        splitMain.setRightComponent(panelMain);

        add(splitMain, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Changing the checkbox reloads only in folder mode; in the list modes the checkbox is
     * disabled anyway.
     */
    private void chkIncludSubfolderItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkIncludSubfolderItemStateChanged
		if (listSource == ListSource.FOLDER) {
			populateProjectListFromFolder(selectedFolder);
		}
    }//GEN-LAST:event_chkIncludSubfolderItemStateChanged

	/**
	 * A viewer license stops the action before anything happens. The copy runs only for exactly
	 * one selected project, because the list was checked to be non-empty and size <= 1, and the
	 * table is then reloaded.
	 */
	private void copyProject() {
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		ArrayList<ThemisFolder> sels = projectListManager.getSelection();
		if (sels != null && !sels.isEmpty()) {
			if (sels.size() <= 1) {
				ProjectHelper.copyProject(sels.get(0));
				populateProjectList();
			}
		}
	}

	/**
	 * deleteProjects returns the UUIDs of the projects actually deleted; only those are passed to
	 * updateRecentProjectList with true, so declined or failed deletions keep their recent
	 * entries.
	 */
	private void deleteProject() {
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		ArrayList<ThemisFolder> sels = projectListManager.getSelection();
		if (sels != null && !sels.isEmpty()) {

			ArrayList<String> deleted = ProjectHelper.deleteProjects(sels);
			for (ThemisFolder f : sels) {
				if (deleted.contains(f.getUUID())) {
					app.updateRecentProjectList(f.getProjectFolder(), true);
				}
			}
			populateProjectList();
		}
	}

	/**
	 * Rename needs exactly one selected project. A locked project shows an error naming its folder
	 * and is not renamed.
	 */
	private void editProject() {
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		ArrayList<ThemisFolder> sels = projectListManager.getSelection();
		if (sels != null && !sels.isEmpty()) {
			if (sels.size() <= 1) {
				if(sels.get(0).hasProjectLock()) {
					Dialogs.getInstance().showErrorDialog("error.project-locked-no-rename", sels.get(0).getFolderName());
				} else {
					ProjectHelper.renameProject(sels.get(0));
					populateProjectList();
				}
			}
		}
	}

    /**
     * The popup is built fresh on each click from the current table selection. Every item's lambda
     * captures that sels list, so an item acts on the projects selected when the menu was opened.
     */
    private void btnSelectActionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectActionActionPerformed

		ArrayList<ThemisFolder> sels = projectListManager.getSelection();
		if (sels != null && !sels.isEmpty()) {
			JPopupMenu menu = new JPopupMenu(project.getResourceText("menu.welcome.options"));
			JMenuItem item;

			// move (and rename)
			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.move"), Color.WHITE, false, null);
			// Viewer licenses are refused. Moving changes folder locations, so the table is
			// reloaded afterwards.
			item.addActionListener((ActionEvent e) -> {
				if (ThemisLicense.isActionDeniedForViewer(app)) {
					return;
				}
				ProjectHelper.moveProjects(sels);
				populateProjectList();
			});
			menu.add(item);

			// save as zip
			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.save-as-szip"), Color.WHITE, false, null);
			// Archives go into a chosen directory that starts at the first project's parent
			// folder. The name is the folder name plus ".zip"; if taken, numbers from 2 are
			// appended, so with "a.zip" and "a2.zip" present the next is "a3.zip". Cancellation is
			// checked after each export, and each finished file is reported.
			item.addActionListener((ActionEvent e) -> {
				if (ThemisLicense.isActionDeniedForViewer(app)) {
					return;
				}
				if (sels == null || sels.isEmpty()) {
					return;
				}

				File firstSel = sels.get(0).getProjectFolder().getParentFile();
				File folder = new ThemisFileDialog("Order auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, firstSel, null, THEMIS.getFolderFilter(), null, false).getSelectedFile();
				if (folder != null) {
					ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-save-as-zip.title",
							(ph) -> {
								for (ThemisFolder themis : sels) {
									String projectfile = themis.getFolderName();
									File fDest = new File(folder, projectfile + ".zip");
									int counter = 2;
									while (fDest.exists()) {
										fDest = new File(folder, projectfile + counter + ".zip");
										counter++;
									}
									ThemisUtil.exportProjectAsZip(themis, fDest, false, ph);
									if (ph.isCancelled()) {
										return;
									}
									THEMIS.showFileResultDialog(fDest, false);
								}
							});
				}
			});
			menu.add(item);

			// Datenbanken updaten
			if(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) 
					|| LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN) 
					) {
				// Built only for the license clients tested above, like the clean-up and export
				// items that follow.
				item = THEMIS.createMenuItem(project.getResourceText("Datenbank Update"), Color.WHITE, false, null);
				item.addActionListener((ActionEvent e) -> {
					if (sels == null || sels.isEmpty()) {
						return;
					}
					try {
						// The entered code is passed to CryptoUtilites.decryptAes. Only a result
						// starting with "update ", "delete " or "insert " in any letter case
						// starts the task; any other result does nothing. Decryption errors are
						// shown as a warning and logged.
						String sqlInput = Dialogs.getInstance().showInputDialog("Code eingeben", "Datenbank aktualisieren");
						String sql = CryptoUtilites.decryptAes(sqlInput);
						if(sql != null 
								&& (sql.toLowerCase().startsWith("update ") 
								|| sql.toLowerCase().startsWith("delete ") 
								|| sql.toLowerCase().startsWith("insert "))
								) {
							ThemisTaskWithDialog.createTaskWithCounterAndCancel("Datenbanken werden aktualisiert", (ph) -> {
								// The progress bar counts one step per selected project, and each
								// step is counted before the project is checked for a lock.
								ph.switchToDeterminate(sels.size());
								for (ThemisFolder themis : sels) {
									ph.increaseProgress(1);
									ph.progress("Bearbeite " + themis.getFolderName());
									// Each project is opened, updated and closed in turn, without
									// asking, exporting or triggering. Locked projects and
									// projects that do not open are skipped. Cancellation is
									// checked only after a project has been closed, so the
									// current one is always finished.
									if (themis.hasProjectLock()) {
										continue;
									}
									project.openProject(themis, true, null);
									if (!project.isOpen()) {
										continue;
									}
									// The same statement runs once in each project that opened;
									// the project is closed right after without a prompt, export
									// or trigger.
									project.getDatastorage().executeUpdate(sql, true);
									project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
									if(ph.isCancelled()) {
										break;
									}
								}
							});
						}
					} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
						Dialogs.getInstance().showWarningDialog("Kann Code nicht auswerten: " + ex.getMessage());
						Exceptions.printStackTrace(ex);
					}
				});
				menu.add(item);
			}
			
			// clean up
			if(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) 
					|| LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN) 
					) {
				// After a confirmation and a target directory, each project gets four progress
				// steps: a zip backup, opening, photo reduction and removal of unused uploads. The
				// backup is written before the lock check, so locked projects are backed up but
				// not changed. The name is the plain folder name plus ".zip", with no numbered
				// suffix as in save-as-zip.
				item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.clean-up"), Color.WHITE, false, null);
				item.addActionListener((ActionEvent e) -> {
					if (sels == null || sels.isEmpty()) {
						return;
					}
					if (!Dialogs.getInstance().showConfirmDialog("ask.cleanup-projects")) {
						return;
					}

					File firstSel = sels.get(0).getProjectFolder().getParentFile();
					File folder = new ThemisFileDialog("Order auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, firstSel, null, THEMIS.getFolderFilter(), null, false).getSelectedFile();
					if (folder != null) {
						ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-clean-up.title",
								(ph) -> {
									ph.switchToDeterminate(sels.size() * 4);
									for (ThemisFolder themis : sels) {
										
										// save as zip
										ph.progress("'" + themis.getFolderName() + "' wird gesichert");
										ph.increaseProgress(1);
										String projectfile = themis.getFolderName();
										File fDest = new File(folder, projectfile + ".zip");
										ThemisUtil.exportProjectAsZip(themis, fDest, false, ph);
										if (ph.isCancelled()) {
											return;
										}
										// skip locked projects
										if(themis.hasProjectLock()) {
											continue;
										}
										// open the project
										ph.progress("'" + themis.getFolderName() + "' wird geöffnet");
										ph.increaseProgress(1);
										project.getLogger().info("... updating project " + themis.getProjectFolder().getAbsolutePath());
										// The network-drive flag is computed from the project
										// folder; the other arguments are fixed for this batch
										// use.
										project.open(themis, null, null, false, ThemisUtil.isOnNetworkDrive(themis.getProjectFolder()), false, false, false, null);
										if(!project.isOpen()) {
											continue;
										}
										ph.progress("'" + themis.getFolderName() + "' Fotos werden reduziert");
										ph.increaseProgress(1);
										// reduce the photo
										int pixel = app.getSettings().getImageUploadSize();
										float quality = app.getSettings().getImageUploadQuality();
										ArrayList<File> files = ThemisUtil.getImageFiles(project.getThemisFile(), pixel);
										ThemisUtil.updateImage(files, pixel, 100f * quality, null);
										ph.progress("'" + themis.getFolderName() + "' nicht benötigte Dateien werden gelöscht");
										ph.increaseProgress(1);
										// remove unused uploads
										ThemisUtil.removeUnusedUploads();
										// close the project
										project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);										
									}
								});
					}
				});
				menu.add(item);
			}
			// export whole project as themisfile
			if(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) 
					|| LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN) 
					) {
				// Unlocked projects are exported to "<folder name>.themis" in the chosen
				// directory; locked ones are skipped before their progress step is counted.
				// Cancellation ends the task after the current export.
				item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.export-project"), Color.WHITE, false, null);
				item.addActionListener((ActionEvent e) -> {
					if (sels == null || sels.isEmpty()) {
						return;
					}

					File firstSel = sels.get(0).getProjectFolder().getParentFile();
					File folder = new ThemisFileDialog("Order auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, firstSel, null, THEMIS.getFolderFilter(), null, false).getSelectedFile();
					if (folder != null) {
						ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-export.title",
								(ph) -> {
									ph.switchToDeterminate(sels.size());
									for (ThemisFolder themis : sels) {
										if(themis.hasProjectLock()) {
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
								});
					}
				});
				menu.add(item);
			}


			// load project template
			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.update-template"), Color.WHITE, false, null);
			// Viewer licenses are refused; the selected projects are handed to the
			// settings-loading dialog, which does the rest.
			item.addActionListener((ActionEvent e) -> {
				if (ThemisLicense.isActionDeniedForViewer(app)) {
					return;
				}
				if (sels == null || sels.isEmpty()) {
					return;
				}
				project.getLogger().info("starting updating project template...");
				LoadSettingsPanel p = new LoadSettingsPanel(sels);
				p.showDialog();
			});
			menu.add(item);
			
			// configure server
			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.configure-server"), Color.WHITE, false, null);
			// The captured selection list is sorted by folder name in place before it is handed to
			// the server configuration panel, shown in an 800 by 500 dialog with only a close
			// button.
			item.addActionListener((ActionEvent e) -> {
				if (ThemisLicense.isActionDeniedForViewer(app)) return;

				sels.sort((ThemisFolder o1, ThemisFolder o2) -> o1.getFolderName().compareTo(o2.getFolderName()));
				JavaFxSwingDialog dlg = new JavaFxSwingDialog("configure-server-fx", 800, 500);
				ConfigureServerFxPanel panel = new ConfigureServerFxPanel().populate(sels);
			JavaFxDialog fx = new JavaFxDialog(panel);

				fx.addCancelButton("Schließen");
				dlg.setContent(fx);
				dlg.show();
				
			});
			menu.add(item);
		
			// statistic
			item = THEMIS.createMenuItem("Statistik", Color.WHITE, false, null);
			// Unlike most items, statistics have no viewer check; all selected projects are handed
			// to the statistics dialog.
			item.addActionListener((ActionEvent e) -> {
				ProjectStatisticsPanel p = new ProjectStatisticsPanel();
				p.addProject(sels);
				p.showDialog();
			});
			menu.add(item);
			
			menu.add(THEMIS.createSeparator(Color.WHITE));

			// Shares checkoutProjects with the checkout button, so both paths show the same
			// summaries.
			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.checkout"), Color.WHITE, false, null);
			item.addActionListener((ActionEvent e) -> checkoutProjects(sels));
			menu.add(item);

			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.writeback"), Color.WHITE, false, null);
			item.addActionListener((ActionEvent e) -> restoreCheckedOutProjects(sels));
			menu.add(item);

			item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.delete-local"), Color.WHITE, false, null);
			// Only projects with a local copy have that copy and then their lock deleted; the
			// others add an error. After the task call, a single error is shown alone, and several
			// are joined, so two read "- e1<br>- e2".
			item.addActionListener((ActionEvent e) -> {
				if (sels == null || sels.isEmpty()) {
					return;
				}
				ArrayList<String> errors = new ArrayList<>();
				ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-delete-local.title",
						(ph) -> {
							String result;
							for (ThemisFolder themis : sels) {
								result = null;
								if (themis.isLocal()) {
									themis.deleteLocal();
									themis.deleteLock();
								} else {
									errors.add(project.getResourceText("error.project-has-no-local-copy", new String[]{themis.getFolderName()}));
								}
								if (ph.isCancelled()) {
									return;
								}
								if (result != null) {
									ThemisApplication.getInstance().getDialog().showErrorDialog(result);
								}
							}
						});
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

			// add to project list
			JMenu submenu = THEMIS.createMenu(project.getResourceText("menu.welcome.add-to-projectlist"), Color.WHITE, false, null);
			// One item per user list; choosing it adds every selected project to that list. The
			// built-in lists are not offered because they are not stored as user lists.
			for (String projectlist : app.getSettings().getProjectLists()) {
				item = THEMIS.createMenuItem(projectlist, Color.WHITE, false, null);
				item.addActionListener((ActionEvent e) -> sels.forEach((tf) -> app.getSettings().addProjectToList(projectlist, tf)));
				submenu.add(item);
			}
			menu.add(submenu);
			// Removal is offered only while a user list is on display; the table is reloaded
			// afterwards so the removed projects disappear.
			if (listSource == ListSource.LIST) {
				String projectlist = currentList;
				switch (projectlist) {
					case LIST_LASTUSED:
					case LIST_LOCAL:
						break;
					default:
						item = THEMIS.createMenuItem(project.getResourceText("menu.welcome.remove-from-projectlist") + ": '" + projectlist + "'", Color.WHITE, false, null);
						item.addActionListener((ActionEvent e) -> {
							sels.forEach((tf) -> app.getSettings().removeProjectFromList(projectlist, tf));
							populateProjectList();
						});
						menu.add(item);
						break;
				}
			}

			// Only for a single project: it opens the project's parent directory in the desktop
			// file browser, and an IOException becomes an error dialog naming that directory.
			if (sels.size() == 1) {
				menu.add(THEMIS.createSeparator(Color.WHITE));
				item = THEMIS.createMenuItem("Ordner zeigen", Color.WHITE, false, null);
				item.addActionListener((ActionEvent e) -> {
					File projectFolder = sels.get(0).getProjectFolder();
					if (projectFolder != null) {
						File f = projectFolder.getParentFile();
						try {
							Desktop.getDesktop().open(f);
						} catch (IOException ex) {
							ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner '" + f.getAbsolutePath() + "' kann nicht geöffnet werden.");
						}
					}
				});
				menu.add(item);
			}

			menu.getComponentCount();
			// The menu opens at the button's right edge, aligned with its top.
			menu.show(btnSelectAction, btnSelectAction.getWidth(), 0);
		}
    }//GEN-LAST:event_btnSelectActionActionPerformed

    /**
     * Acts on the list name currently selected; the button is enabled only for user lists, and
     * renameProjectCollection ignores the built-ins as well.
     */
    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
		String sel = lstProjectLists.getSelectedValue();
		if (sel != null) {
			renameProjectCollection(sel);
		}
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * Deletes the selected user list after confirmation; the built-ins are ignored in
     * deleteProjectCollection.
     */
    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
		String sel = lstProjectLists.getSelectedValue();
		if (sel != null) {
			deleteProjectCollection(sel);
		}
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
		createNewProjectCollection();
    }//GEN-LAST:event_btnAddActionPerformed

    /**
     * Opens the license dialog. A resulting license change reaches this component through
     * onAction, which refreshes the buttons.
     */
    private void btnNoLicenseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNoLicenseActionPerformed
		new ThemisLicensePanel().showDialog();
    }//GEN-LAST:event_btnNoLicenseActionPerformed

    /**
     * Intermediate adjusting events are skipped. Edit and remove are disabled first and re-enabled
     * only for user lists. The tree selection is cleared so only the list drives the table.
     * explorer is null-checked because the constructor assigns it after the list model is first
     * filled.
     */
    private void lstProjectListsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstProjectListsValueChanged
		if (!evt.getValueIsAdjusting()) {
			btnEdit.setEnabled(false);
			btnRemove.setEnabled(false);

			String sel = lstProjectLists.getSelectedValue();
			if (sel != null) {
				if (explorer != null) {
					explorer.clearSelection();
				}
				populateProjectListFromCollection(sel);
				switch (sel) {
					case LIST_LASTUSED:
					case LIST_LOCAL:
						break;
					default:
						btnEdit.setEnabled(true);
						btnRemove.setEnabled(true);
						break;
				}
			}
		}
    }//GEN-LAST:event_lstProjectListsValueChanged

    /**
     * Viewer licenses are refused. The new project goes into the folder last shown in folder mode,
     * even while a list is displayed; null is passed on when no folder has been chosen.
     */
    private void btnCreateProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateProjectActionPerformed
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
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

	/**
	 * After a viewer check, the chosen file's directory is remembered as the current folder. The
	 * file is loaded as a full project in a background task. Only a summary without errors
	 * switches views, on the event thread, and broadcasts PROJECT_OPENED; an error summary or an
	 * IO or JDOM exception leaves the view unchanged.
	 */
	private void btnLoadThemisFileActionPerformed(java.awt.event.ActionEvent evt) {
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}

		// select the themis file
		File f = new ThemisFileDialog("*.themis Datei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getCurrentFolder(), null, THEMIS.getThemisFileFilter(), null, false).getSelectedFile();
		if (f == null) {
			return;
		}
		app.setCurrentFolder(f.getParentFile());

		ThemisFile tf = new ThemisFile().setAsFullProject();
		ThemisTaskWithDialog.createTask("loading-themis-file", (ph) -> {
			try {
				ThemisFileImportSummary result = tf.loadFromFile(f, true);
				if (!result.hasError()) {
					SwingUtilities.invokeLater(() -> {
						saveSplitSettings();
						ViewHelper.showOpenProject();
						ViewHelper.showPlan();
						ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);
					});
				}
			} catch (IOException ex) {
			} catch (JDOMException ex) {
			}
		});
	}

	/**
	 * The button is only enabled with a selection, but the empty case is checked again before
	 * delegating.
	 */
	private void btnCheckoutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCheckoutActionPerformed

		ArrayList<ThemisFolder> sels = projectListManager.getSelection();
		if (sels == null || sels.isEmpty()) {
			return;
		}

		checkoutProjects(sels);
	}//GEN-LAST:event_btnCheckoutActionPerformed

	/**
	 * Locked projects are reported as errors; the rest are checked out one by one. An error
	 * message returned by a checkout is shown at once. Cancellation stops the loop. The collected
	 * lock errors, or a singular or plural success note chosen by the selection size, follow, and
	 * the table is reloaded.
	 */
	private void checkoutProjects(ArrayList<ThemisFolder> sels) {
		if (sels.isEmpty()) {
			return;
		}
		ArrayList<String> errors = new ArrayList<>();
		ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-checkout.title",
				(ph) -> {
					String result;
					for (ThemisFolder themis : sels) {
						result = null;
						if (themis.hasProjectLock()) {
							errors.add(project.getResourceText("error.project-locked-no-checkout", new String[]{themis.getFolderName()}));
						} else {
							result = ThemisApplication.getInstance().getProject().checkoutProject(themis, ph);
						}
						if (ph.isCancelled()) {
							return;
						}
						if (result != null) {
							ThemisApplication.getInstance().getDialog().showErrorDialog(result);
						}
					}
				});
		if (!errors.isEmpty()) {
			if (errors.size() == 1) {
				Dialogs.getInstance().showErrorDialog(errors.get(0));
			} else {
				Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
			}
		} else if (sels.size() == 1) {
			ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.project-checked-out");
		} else {
			ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.projects-checked-out");
		}
		populateProjectList();
	}

	/**
	 * Each project with a local copy is written back, and its lock is deleted only when that
	 * succeeded. Failures and projects without a local copy are collected as errors. The summary
	 * and reload follow the same pattern as checkoutProjects.
	 */
	private void restoreCheckedOutProjects(ArrayList<ThemisFolder> sels) {
		if (sels.isEmpty()) {
			return;
		} else {
			ArrayList<String> errors = new ArrayList<>();
			ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-write-back.title",
					(ph) -> {
						boolean success;
						for (ThemisFolder themis : sels) {
							if (themis.isLocal()) {
								success = ThemisApplication.getInstance().getProject().restoreFromLocalToProject(themis);
								if (success) {
									themis.deleteLock();
								} else {
									errors.add(project.getResourceText("error.network.cannot-save-back", new String[]{themis.getFolderName()}));
								}
							} else {
								errors.add(project.getResourceText("error.project-has-no-local-copy", new String[]{themis.getFolderName()}));
							}
							if (ph.isCancelled()) {
								return;
							}
						}
					});
			if (!errors.isEmpty()) {
				if (errors.size() == 1) {
					Dialogs.getInstance().showErrorDialog(errors.get(0));
				} else {
					Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
				}
			} else if (sels.size() == 1) {
				ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.project-saved-back");
			} else {
				ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.projects-saved-back");
			}
			populateProjectList();
		}
	}

	/**
	 * Dividers are restored after revalidation, so the proportional positions are based on the
	 * component's laid-out size.
	 */
	@Override
	public void componentOpened() {
		revalidate();
		requestActive();
		applySplitSettings();
	}

	/**
	 * The ratios are stored on close so the next opening restores the same layout.
	 */
	@Override
	public void componentClosed() {
		saveSplitSettings();
	}

	/**
	 * Stored ratios are clamped to between 0.1 and 0.9, so a stored 0.95 becomes 0.9 and 0.0
	 * becomes 0.1, and no pane is collapsed on restore.
	 */
	public void applySplitSettings() {
		double mainSplit = app.getSettings().getWelcomeScreenSplitMain();
		mainSplit = Math.max(Math.min(mainSplit, 0.9), 0.1);
		double leftSplit = app.getSettings().getWelcomeScreenSplitLeft();
		leftSplit = Math.max(Math.min(leftSplit, 0.9), 0.1);
		splitMain.setDividerLocation(mainSplit);
		splitLeft.setDividerLocation(leftSplit);
		splitMain.revalidate();
		splitMain.repaint();
		splitLeft.revalidate();
		splitLeft.repaint();
	}

	/**
	 * The ratio is the divider position over the pane's width (main) or height (left); a divider
	 * at 300 in a 1200-pixel-wide pane stores 0.25.
	 */
	public void saveSplitSettings() {
		double mainRatio = (double) splitMain.getDividerLocation() / (double) splitMain.getWidth();
		double leftRatio = (double) splitLeft.getDividerLocation() / (double) splitLeft.getHeight();

		app.getSettings().setWelcomeScreenSplitMain(mainRatio);
		app.getSettings().setWelcomeScreenSplitLeft(leftRatio);
	}

	/**
	 * Each time the component becomes visible the table and license state are refreshed; if a
	 * project is already open, the project views are shown immediately.
	 */
	@Override
	public void componentShowing() {
		populateProjectList();
		updateLicenseDisplay();
		if (app.getProject().isOpen()) {
			ViewHelper.showOpenProject();
			ViewHelper.showPlan();
		}
	}

	/**
	 * Without a license only the license button is visible and every project action button is
	 * hidden; with one, the reverse. The load-file button depends on the license client alone.
	 */
	private void updateLicenseDisplay() {
		boolean flgLicense = app.getLicense().hasLicense();
		btnNoLicense.setVisible(!flgLicense);

		btnCreateProject.setVisible(flgLicense);
		btnDeleteProject.setVisible(flgLicense);
		btnCopyProject.setVisible(flgLicense);
		btnEditProject.setVisible(flgLicense);
		btnCheckout.setVisible(flgLicense);
		btnSelectAction.setVisible(flgLicense);
		btnLoadThemisFile.setVisible(LicenseUtils.isClientEquals(LicenseUtils.Client.GRID_IT) || LicenseUtils.isClientEquals(LicenseUtils.Client.WIENERWOHNEN)
				);
	}

	@Override
	protected void componentActivated() {
		// Each activation closes the IDE log window.
		ViewHelper.closeIDELog();
	}

	/**
	 * Tree label object built from either a fixed text or a folder; the text wins in toString, and
	 * isFolder reports whether the folder constructor was used.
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
			return (label == null ? folder.getFolderName() : label);
		}

	}

	/**
	 * Persists a fixed version marker of "1.0" with the component's properties.
	 */
	void writeProperties(java.util.Properties p) {
		p.setProperty("version", "1.0");
	}

	/**
	 * Reads back the version marker that writeProperties stores.
	 */
	void readProperties(java.util.Properties p) {
		String version = p.getProperty("version");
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
    private javax.swing.JPanel panelThemisInfo;
    private javax.swing.JSplitPane splitLeft;
    private javax.swing.JSplitPane splitMain;
    // End of variables declaration//GEN-END:variables

}
