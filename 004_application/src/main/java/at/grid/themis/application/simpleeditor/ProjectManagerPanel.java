/*
 * Builds a project browser: a tree on the left of a split pane and a list of project rows on the
 * right. The tree's hidden root has two branches, one mirroring the folders under a project root
 * folder kept in the settings, the other holding two built-in project lists plus the user's named
 * lists from the settings. Selecting a tree node fills the right side through one of the
 * populateProjectListFrom methods, which record in listSource, selectedFolder and currentList what
 * is shown, so populateProjectList() can rebuild that view later. Both tree-building methods save
 * the expanded folders in treestate before reloading the model and re-expand them afterwards.
 * Context menus and the buttons under the tree create, rename and delete folders and lists, and
 * the action button acts on the selected project rows.
 */
package at.grid.themis.application.simpleeditor;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.license.ThemisLicensePanel;
import at.grid.themis.application.project.ProjectListPanel;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.AssistantType;
import at.grid.themis.application.ui.ThemisFolderTreeRenderer;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public final class ProjectManagerPanel extends JPanel implements ThemisActionListener
{
	/**
	 * Shared singletons: app supplies settings, dialogs, the open project, the recent-project list
	 * and the license; demo is asked once, in the constructor, whether newer template packs exist.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	DemoPackManager demo = DemoPackManager.getInstance();

	/**
	 * Which source the project list on the right shows; populateProjectList() switches on it to
	 * redo the last view after a list or checkbox changes.
	 */
	enum ListSource {
		FOLDER,
		LIST,
		RECENT
	};
	/**
	 * Stays null until a populate method runs, and populateProjectList() treats null as RECENT.
	 * Each populateProjectListFrom method sets it, except FromCollection with a null name, which
	 * returns before touching it.
	 */
	private ListSource listSource;
	/**
	 * Name of the list shown while listSource is LIST; deleteProjectCollection reads it to fall
	 * back when that list is deleted, and the remove-from-list menu item captures it.
	 */
	private String currentList;
	/**
	 * These two labels are both the display text and the user objects of the built-in list nodes,
	 * and they are the case keys in populateProjectListFromCollection and deleteProjectCollection.
	 * The button handlers compare node objects to them with ==, which matches because the nodes
	 * store these same String references.
	 */
	private final String LIST_LASTUSED = "Zuletzt verwendet";
	private final String LIST_LOCAL = "Lokal zwischengespeichert";
	/**
	 * Folder shown while listSource is FOLDER; reused when the subfolder checkbox toggles and
	 * handed to createProject by the new-project button.
	 */
	private ThemisFolder selectedFolder;
	private String selectedList;

	private List<File> lastProjects = new ArrayList<>();

	/**
	 * projectListManager lays out the project rows inside panelProjectList, and the drag handler
	 * passed to it scrolls that same panel. Both are built in the constructor, after
	 * initComponents has created the panel.
	 */
	ProjectListPanel projectListManager;
	DragScrollHandler projectListDragHandler;

	/**
	 * Folder whose subfolders make up the folder branch. setThemisRootFolder overwrites it only
	 * with an existing directory and then stores it in the settings; creating, renaming and
	 * deleting folders rebuild the branch from it.
	 */
	File rootFolder = null;

	// Icons
	ImageIcon iconFolder = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/folder.gif"));
	ImageIcon iconThemis = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/themis.gif"));

	/**
	 * treeRoot is hidden by setRootVisible(false), so treeFolderRoot and treeListRoot appear as
	 * the two top entries. treeFolderRoot's user object is a TreeRootObject wrapping the root
	 * folder; treeListRoot's is a plain String set in populateTreeCollection.
	 */
	DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
	DefaultMutableTreeNode treeFolderRoot = new DefaultMutableTreeNode();
	DefaultMutableTreeNode treeListRoot = new DefaultMutableTreeNode();
	/**
	 * The two built-in list nodes are created once and re-attached under treeListRoot on each
	 * populateTreeCollection, so the same node objects and user objects survive every rebuild.
	 */
	DefaultMutableTreeNode listLastUsed = new DefaultMutableTreeNode();
	DefaultMutableTreeNode listLocallySaved = new DefaultMutableTreeNode();
	/**
	 * Single model behind the JTree. The populate methods edit nodes directly and then call
	 * reload, which fires a structure-changed event after which JTree shows that subtree
	 * collapsed; that is why they wrap it in storeTreeState and restoreTreeState.
	 */
	DefaultTreeModel treemodel = new DefaultTreeModel(treeRoot);
	/** 
	 * Creates new form ProjectManagerPanel 
	 */
	public ProjectManagerPanel()
	{
		// initComponents must run first, because every Swing field used below, panelProjectList
		// and tree included, is created there.
		initComponents();

		// The right-hand list is set up and filled with the recent projects before the tree and
		// the settings are read.
		projectListDragHandler = new DragScrollHandler(panelProjectList);
		projectListManager = new ProjectListPanel(panelProjectList, projectListDragHandler);
		populateProjectListFromRecent();

		// Checkboxen setzen
		THEMIS.setCheckboxIcon(chkSelectAll); 
		THEMIS.setCheckboxIcon(chkIncludSubfolder); 

		// Baum einrichten
		Font treeFont = THEMIS.fontListBig;
		tree.setCellRenderer(new ThemisFolderTreeRenderer());
		tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setFont(treeFont);
		tree.setRowHeight(treeFont.getSize() * 2);
		tree.setRootVisible(false);
		treeRoot.add(treeFolderRoot);
		treeRoot.add(treeListRoot);
		// getValue(true) reads the stored project root; if it is missing or not a directory, the
		// platform's default user directory from FileSystemView is used instead.
		rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
		if (rootFolder == null || !rootFolder.isDirectory())
		{
			rootFolder = FileSystemView.getFileSystemView().getDefaultDirectory();
		}
		// Stores the root back into the settings and builds the folder branch.
		// populateTreeCollection then builds the list branch, and setButtonsEnabled(null) disables
		// add, edit and remove because nothing is selected yet.
		setThemisRootFolder(rootFolder);
		populateTreeCollection(null);
		setButtonsEnabled(null);

		// Den Teiler verschieben
		splitMain.setDividerLocation(300);

		// Check for new demo packs
		if (demo.isNewVersionAvailable())
		{
			// Asked once per construction when the template manager reports a newer pack. Yes
			// starts the download as a task dialog with a counter and cancel; No marks that
			// version as ignored through setIgnoreNewVersion.
			if (app.getDialog().showConfirmDialog(
					"Es stehen neue Vorlagen zum Download zur Verfügung. " +
							"Sollen diese heruntergeladen werden?"))
			{
				// Process dialog
				ThemisTaskWithDialog
				.createTaskWithCounterAndCancel(
						"Vorlagen werden heruntergeladen",
						(ph) -> demo.downloadTemplates(ph));
			}
			else
			{
				demo.setIgnoreNewVersion();
			}
		}

		// DE: Erforderliche Komponenten sichtbar schalten
		// EN: Show required components

		boolean flgLicense = app.getLicense().hasLicense();

		// Buttons setzen
		btnNoLicense.setVisible(!flgLicense);
		// Exactly one of the two bottom buttons is visible: the license-manager button without a
		// license, the new-project button with one.
		btnCreateProject.setVisible(flgLicense);

		// Projekte aufnehmen
		populateProjectList();

		// register in action provider
		ThemisActionProvider.getInstance().register(this);
		// By now listSource is RECENT, so the populateProjectList() call above has rebuilt the
		// recent projects; revalidate lays out again after that rebuild and the button visibility
		// changes.
		revalidate();
	}

	// ----------------------------------------------------
	// THEMIS ACTION LISTENER
	// ----------------------------------------------------

	@Override
	public void onAction(
			ThemisAction action)
	{
		// check that message is not from this listener
		if(action.getSource() == this)
		{
			//-- ignore message --
			return;
		}

		// Only PROJECT_CLOSED is handled. Every other code is ignored.
		switch(action.getAction())
		{
		// A closed project sends the application back to the start screen through ViewHelper.
		case ThemisAction.PROJECT_CLOSED_ID:
			ViewHelper.showStartScreen();
			break;
		}
	}


	/**
	 * Set of folders remembered as expanded between tree rebuilds. Only ThemisFolder objects are
	 * stored or found: add ignores anything else, and contains answers false for it.
	 */
	class ThemisTreeState
	{
		HashSet<ThemisFolder> state;
		public ThemisTreeState()
		{
			state = new HashSet<ThemisFolder>();
		}
		public boolean contains(Object o)
		{
			if (o instanceof ThemisFolder)
			{
				// Walks the set and compares each entry with equals rather than calling
				// state.contains, so a match depends on ThemisFolder.equals alone and not on its
				// hashCode.
				for (ThemisFolder tf : state)
				{
					if (tf.equals(o))
					{
						return true;
					}
				}
			}
			return false;
		}
		public void add(Object o)
		{
			if(o instanceof ThemisFolder)
			{
				state.add((ThemisFolder)o);
			}
		}
		public void clear()
		{
			state.clear();
		}
	}

	ThemisTreeState treestate = new ThemisTreeState();

	// DE: merkt sich den expanded status des Baums
	private void storeTreeState()
	{
		// Rebuilds treestate from the visible rows. JTree lists rows in display order with a
		// node's visible children directly below it, so a row counts as expanded when the
		// following row descends from it. Example: rows [A, A/x, B] record A only. Only rows whose
		// user object is a ThemisFolder are kept, so the list nodes and the TreeRootObject of the
		// folder root are never recorded.
		treestate.clear();
		int rowCount = tree.getRowCount();
		// Stops one row early, because the last row has no following row to test.
		for (int ii = 0; ii < rowCount - 1; ii++)
		{
			TreePath currPath = tree.getPathForRow(ii);
			TreePath nextPath = tree.getPathForRow(ii + 1);
			if (currPath.isDescendant(nextPath))
			{
				Object o = currPath.getLastPathComponent();
				if (o instanceof DefaultMutableTreeNode)
				{
					Object u = ((DefaultMutableTreeNode) o).getUserObject();
					if (u instanceof ThemisFolder)
					{
						treestate.add((ThemisFolder) u);
					}
				}
			}
		}
	}

	// DE: stellt Baumstatus wieder her
	private void restoreTreeState()
	{
		// Both branch roots are expanded first in any case, so their children become rows that the
		// loop below can reach.
		tree.expandPath(new TreePath(treeFolderRoot.getPath()));
		tree.expandPath(new TreePath(treeListRoot.getPath()));
		int rowCount = tree.getRowCount();
		// Expanding a path inserts rows right after it, so rowCount is read again and the loop
		// goes on to visit those new rows too. A remembered folder nested inside another
		// remembered folder is therefore expanded in the same pass. Each expansion also fires
		// treeTreeExpanded, which runs expandTree for that node.
		for (int ii = 0; ii < rowCount; ii++)
		{
			TreePath path = tree.getPathForRow(ii);
			Object o = path.getLastPathComponent(); 
			if(o instanceof DefaultMutableTreeNode)
			{
				Object u = ((DefaultMutableTreeNode)o).getUserObject();
				if(treestate.contains(u))
				{
					tree.expandPath(path);
					rowCount = tree.getRowCount();
				}
			}
		}
	}

	private void populateProjectList() {
		// Redisplays the current source. It also sets the subfolder checkbox, which is offered
		// only for folder views.
		if (listSource == null)
		{
			listSource = ListSource.RECENT;
		}
		switch (listSource)
		{
		case FOLDER:
			populateProjectListFromFolder(selectedFolder);
			chkIncludSubfolder.setVisible(true);
			break;
		case LIST:
			populateProjectListFromCollection(currentList);
			chkIncludSubfolder.setVisible(false);
			break;
		case RECENT:
		default:
			populateProjectListFromRecent();
			chkIncludSubfolder.setVisible(false);
			break;
		}
	}

	// DE: Projektliste aktualisieren
	private void populateProjectListFromRecent()
	{
		// Shows the application's recent-project list under the LIST_LASTUSED caption and marks
		// the view as RECENT.
		listSource = ListSource.RECENT;
		chkIncludSubfolder.setVisible(false);
		populateProjectList(LIST_LASTUSED, app.getRecentProjectList());
	}

	// DE: Projektliste aktualisieren
	private void populateProjectListFromFolder(ThemisFolder sel)
	{
		// The state is set before the null check, so a cleared selection still leaves the view in
		// FOLDER mode, showing an empty list with a no-folder caption.
		listSource = ListSource.FOLDER;
		selectedFolder = sel;

		if (sel == null)
		{
			populateProjectList("Kein Ordner ausgewählt", new ArrayList<>());
		}
		else
		{
			chkIncludSubfolder.setVisible(true);
			// The checkbox decides whether getProjects also collects projects from nested folders;
			// its item listener calls back into this method when it changes.
			boolean includeSubfolders = chkIncludSubfolder.isSelected();
			ArrayList<File> files = ThemisApplication.getInstance().getProject().getProjects(sel.getProjectFolder(), includeSubfolders);
			String fld = sel.getProjectFolder().getAbsolutePath();
			// Long paths are shortened for the caption to the first 15 characters, a '<...>'
			// marker and the last 85. A 130-character path becomes 15 + 5 + 85 = 105 characters,
			// so both its start and the folder's own name stay visible.
			if (fld.length() > 100)
			{
				fld = fld.substring(0,15) + "<...>" + fld.substring(fld.length() - 85);
			}
			String description = "Projekte im Ordner '" + fld + "'";
			populateProjectList(description, files);
		}
	}

	// DE: Projektliste aktualisieren
	private void populateProjectListFromCollection(String sel)
	{
		// A null name returns at once and leaves listSource and currentList as they were.
		if (sel == null )
		{
			return;
		}

		listSource = ListSource.LIST;
		currentList = sel;
		chkIncludSubfolder.setVisible(false);

		ArrayList<File> projects = new ArrayList<>();
		String description = "";
		// The label constants serve as case keys, so the two built-in lists are resolved here, and
		// any other name is looked up as a user list in the settings.
		switch (sel)
		{
		case LIST_LASTUSED: // Zuletzt verwendet
			projects.addAll(app.getRecentProjectList());
			description = "Zuletzt geöffnete Projekte";
			break;
		case LIST_LOCAL:
			description = "Lokal zwischengespeicherte Projekte";
			// Local projects come from checkLocalProjects; entries that are not projects, and the
			// project currently open in the application, are left out.
			for (ThemisFolder themis : app.getProject().checkLocalProjects())
			{
				if (themis.isProject())
				{
					if (!themis.getProjectFolder().equals(app.getProject().getProjectFolder()))
					{
						projects.add(themis.getProjectFolder());
					}
				}
			}
			break;
		default: // Normale Projektliste
			description = "Projektliste '" + sel + "'";
			// User lists are read from the settings, and only entries that are projects are kept.
			for (ThemisFolder themis : app.getSettings().getProjectsForList(sel))
			{
				if (themis.isProject())
				{
					projects.add(themis.getProjectFolder());
				}
			}
			break;
		}
		populateProjectList(description, projects);
	}

	// DE: Projektliste aktualisieren
	private void populateProjectList(String description, List<File> projectFolders)
	{
		// Common end point for all views: it sets the caption, replaces the rows and updates the
		// select-all checkbox.
		lblListContent.setText(description);

		projectListManager.clear();
		int counter = 0;
		// Only folders that are projects become rows, and counter counts just those, while the
		// checkbox's visibility depends on whether any folder was passed in. Example: three
		// folders of which one is a project give one row and the text 'Alle auswählen [1]'.
		for(File f : projectFolders)
		{
			ThemisFolder tf = new ThemisFolder(f);
			if (tf.isProject())
			{
				projectListManager.addProject(tf);
				counter++;
			}
		}
		projectListManager.populateList();
		chkSelectAll.setText("Alle auswählen [" + counter + "]");
		chkSelectAll.setVisible(!projectFolders.isEmpty());

		// Aufnehmen
		scrollPane.add(projectListManager);
	}

	// DE: Aktualiesriung wenn Auswahl sich ändert
	private void updateProjectSelection() {
		// DE: Auswahl abfragen
		ArrayList<ThemisFolder> selection = projectListManager.getSelection();

		// DE: Anzahl setzen
		lblCountSelect.setText(Integer.toString(selection.size()));
		// The action button is enabled only while at least one row is selected;
		// btnSelectActionActionPerformed also returns on an empty selection.
		btnSelectAction.setEnabled(selection.size() > 0);
	}

	/**
	 * Null or non-directory input leaves rootFolder and the setting unchanged, yet the folder
	 * branch is still rebuilt from the given value. Null empties the branch, and a plain file
	 * gives no children because listFiles returns null for it.
	 */
	private void setThemisRootFolder(File f)
	{
		if (f != null && f.isDirectory())
		{
			rootFolder = f;
			app.getSettings().getFolderProjectRoot().setValue(f);
		}
		populateTreeFolder(f,null);
	}

	/**
	 * Rebuilds the folder branch under treeFolderRoot. openTree, if given, is added to the saved
	 * state after it is stored, so that folder is expanded after the rebuild even if it was
	 * collapsed, for example the parent of a subfolder that was just created.
	 */
	private void populateTreeFolder(File f, ThemisFolder openTree)
	{
		storeTreeState();
		// Aufgemachte Tree merken
		if (openTree != null)
		{
			treestate.add(openTree);
		}
		treeFolderRoot.removeAllChildren();

		if (f != null)
		{
			// Root Folder definieren
			ThemisFolder rootfolder = new ThemisFolder(f);
			// The root node wraps its folder in a TreeRootObject rather than holding the
			// ThemisFolder itself. So selecting it does not fill the project list, and the
			// ThemisFolder branches in the handlers pass it by.
			treeFolderRoot.setUserObject(new TreeRootObject(rootfolder));
			// Loads two levels at once, the root's subfolders and theirs, so each first-level
			// folder already has children and shows an expand handle if it has subfolders.
			getFolderContent(f,treeFolderRoot, 0);
		}

		treemodel.reload();
		restoreTreeState();
	}

	/**
	 * Rebuilds the list branch: the label node, then the two built-in lists, then one String node
	 * per list name from the settings, in the order the settings return them.
	 */
	private void populateTreeCollection(String selection)
	{
		storeTreeState();
		// removeAllChildren also detaches the two built-in nodes, so they can be added again
		// without a node having two parents.
		treeListRoot.removeAllChildren();
		treeListRoot.setUserObject("Projektlisten");

		// Spezial
		listLastUsed.setUserObject(LIST_LASTUSED);
		treeListRoot.add(listLastUsed);
		listLocallySaved.setUserObject(LIST_LOCAL);
		treeListRoot.add(listLocallySaved);

		// Eigene Listen
		for (String projectlist : app.getSettings().getProjectLists())
		{
			DefaultMutableTreeNode n = new DefaultMutableTreeNode();
			n.setUserObject(projectlist);
			treeListRoot.add(n);
		}

		treemodel.reload();
		restoreTreeState();
	}

	/**
	 * Runs on every tree expansion. A folder node's children are read again from disk two levels
	 * deep, so subfolders created or removed meanwhile show up and the newly visible children know
	 * whether they have children; other nodes are only reloaded.
	 */
	private void expandTree(TreePath path)
	{
		if (path == null)
		{
			return;
		}
		// A null path or node returns without reloading anything.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		if (null == node) return;

		Object sel = node.getUserObject();

		if (sel != null)
		{
			if (sel instanceof ThemisFolder)
			{
				ThemisFolder f = (ThemisFolder)sel;
				getFolderContent(f.getProjectFolder(), node, 0);
			}
		}

		// reload(node) limits the structure-changed event to this node's subtree.
		treemodel.reload(node);
	}

	/**
	 * Replaces the children of node with one child per subfolder of f, recursing once more while
	 * level is below 1, so level 0 fills two levels and level 1 fills one. Folders that
	 * ThemisProject.isProjectFolder recognises are filtered out, so project folders do not appear
	 * in the tree.
	 */
	private void getFolderContent(File f, DefaultMutableTreeNode node, int level)
	{
		node.removeAllChildren();
		FileFilter filter = new FileFilter()
		{ // nur Ordner, die keine Projekte sind
			@Override
			public boolean accept(File pathname) 
			{ 
				return pathname.isDirectory() && !ThemisProject.isProjectFolder(pathname); 
			}
		};
		// listFiles returns null when f is not a directory or cannot be read, and the node is then
		// left without children.
		File[] files = f.listFiles(filter);

		if (files != null)
		{
			// Arrays.sort orders File objects by path name, which gives alphabetical order within
			// a folder, with case handling as the platform defines it.
			Arrays.sort(files);

			for (File file : files)
			{
				ThemisFolder themisfolder = new ThemisFolder(file);
				// The second argument sets allowsChildren to the inverse of isProject.
				DefaultMutableTreeNode nextnode = new DefaultMutableTreeNode(themisfolder, !themisfolder.isProject());
				if (level < 1)
				{
					getFolderContent(file, nextnode, level + 1);
				}
				node.add(nextnode);
			}
		}
	}

	// DE: gibt selektierten Knoten zurück
	public DefaultMutableTreeNode getSelectedNode() 
	{
		// Returns null when nothing is selected.
		DefaultMutableTreeNode node = null;
		TreePath path = tree.getSelectionPath();
		if (path != null)
		{
			node = (DefaultMutableTreeNode)path.getLastPathComponent();
		}
		return node;
	}

	/**
	 * Appends a node for newContent under basenode, reloads the whole model and selects the new
	 * node; a null basenode does nothing. Unlike the populate methods, it does not save and
	 * restore the expansion state around the reload.
	 */
	public void addNode(DefaultMutableTreeNode basenode, ThemisFolder newContent)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(newContent,!newContent.isProject());
		if (basenode != null)
		{
			basenode.add(node);
			treemodel.reload();
			tree.setSelectionPath(new TreePath(node.getPath()));
		}
	}

	private void createProject(ThemisFolder folder)
	{
	}

	/**
	 * Asks for a folder name and creates the folder under rootFolder when themis is null,
	 * otherwise under the given folder; a project folder is refused with an error. Cancel, which
	 * gives a null name, returns without change.
	 */
	private void createFolder(ThemisFolder themis)
	{
		try
		{
			String fn = "";
			File f = null;
			fn = app.getDialog().showInputDialog("Ordnername", "Neuen Ordner anlegen");
			if (fn == null)
			{
				return;
			}
			if (themis == null)
			{
				f = new File(rootFolder, fn);
			}
			else if (themis.isProject() || themis == null)
			{
				app.getDialog().showErrorDialog("Den Ordner kann nicht erstellt werden.");
				return;
			}
			else
			{
				f = new File(themis.getProjectFolder(), fn);
			}

			// mkdirs also creates any missing parent folders, and the tree is rebuilt whatever it
			// returns.
			f.mkdirs();
			// Passing themis as openTree keeps the parent expanded, so the new folder is visible
			// after the rebuild.
			populateTreeFolder(rootFolder, themis);
		}
		catch(Exception e)
		{
			// --- doesn't matter ---
		}
	}

	private void chooseNewRootFolder()
	{
		chooseNewRootFolder(null);
	}

	/**
	 * With f null, a directory dialog opens, starting in the stored root or, if there is none, the
	 * folder last used for opening projects. A chosen project folder is replaced by its parent:
	 * choosing /work/p1 when it is a project makes /work the root. The local rootFolder only seeds
	 * the dialog and shadows the field.
	 */
	private void chooseNewRootFolder(File f)
	{
		File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
		if (rootFolder == null)
		{
			rootFolder = app.getSettings().getFolderOpenProject().getValue(true);
		}
		if (f == null)
		{
			f = 
					new ThemisFileDialog(
							"Stammordner wählen",
							ThemisFileDialog.DIALOGTYPE.DIRECTORY,
							rootFolder,
							null,
							null,
							null,
							false)
							.getSelectedFile();
		}
		if (f != null)
		{
			if (ThemisProject.isProjectFolder(f))
			{
				f = f.getParentFile();
			}
			setThemisRootFolder(f);
		}
	}

	// DE: Benennt einen Ordner um
	private void renameFolder(ThemisFolder f)
	{
		// Prefills the dialog with the current name and, on confirm, renames the folder within its
		// own parent. The branch is then rebuilt from the root either way, so it shows whatever
		// name the folder now has on disk.
		String result = app.getDialog().showInputDialogFilled("Geben Sie einen neuen namen für den Ordner ein:", "Ordner umbenennen",f.getFolderName());
		if (result != null)
		{
			File fld = f.getProjectFolder();
			fld.renameTo(new File(fld.getParentFile(),result));
			populateTreeFolder(rootFolder,null);
		}
	}

	// DE: Öffnet Explorer
	private void showInExplorer(File f)
	{
		try
		{
			// Only existing directories are opened, with the platform file browser through
			// java.awt.Desktop; other input and an IOException do nothing.
			if(f != null && f.isDirectory())
			{
				Desktop.getDesktop().open(f);
			}
		}
		catch(IOException e)
		{
		}
	}

	/**
	 * Refuses a non-empty folder with an error, and setButtonsEnabled already disables the remove
	 * button for such folders. After confirmation it deletes the directory, rebuilds the branch
	 * and disables the buttons, because the deleted node no longer exists.
	 */
	private void deleteFolder(ThemisFolder fld)
	{
		if (!fld.isEmpty())
		{
			app.getDialog().showErrorDialog("Der Ornder ist nicht leer und kann nicht gelöscht werden!");
		}
		else
		{
			if (app.getDialog().showConfirmDialog(
					"Soll der Ordner '" + fld.getFolderName() + "' wirklich gelöscht werden",
					"Ordner löschen")
					)
			{
				fld.getProjectFolder().delete();
				populateTreeFolder(rootFolder,null);
				setButtonsEnabled(null);
			}
		}
	}


	// --------------------------------------------------------------
	// DIVERSE PROJEKTLISTEN
	// --------------------------------------------------------------
	
	// DE: Erstelle eine neue Projektliste
	private void createNewProjectCollection()
	{
		// Prompts with texts from the project's resources. Cancel (null), an empty name and '-'
		// are dropped silently, and an existing name shows an info message; otherwise the list is
		// added to the settings and the list branch is rebuilt to show it.
		String title = JOptionPane.showInputDialog(
				THEMIS.getMainWindow(),
				app.getProject().getResourceText("dialog.create-list.msg"),
				app.getProject().getResourceText("dialog.create-list.title"),
				JOptionPane.INFORMATION_MESSAGE);

		if(title != null && !"".equals(title) && !"-".equals(title))
		{
			// Check if already exists
			if (app.getSettings().hasProjectList(title))
			{
				app.getDialog().showInfoDialog("projectlist.already-existing");
			}
			else
			{
				app.getSettings().addProjectList(title);		
				populateTreeCollection(title);
			}
		}
	}

	private void deleteProjectCollection(String title)
	{
		// The two built-in lists cannot be deleted and fall through without a prompt.
		switch (title)
		{
		case LIST_LASTUSED:
		case LIST_LOCAL:
			break;
		default: // regular project list
			if (app.getDialog().showConfirmDialog(
					"Soll die Projektliste '" + title + "' wirklich gelöscht werden",
					"Projektliste löschen")
					)
			{
				app.getSettings().removeProjectList(title);
				populateTreeCollection(null);
				setButtonsEnabled(null);
				// If the deleted list is the one on display, the view falls back to the recent
				// projects rather than keep showing a list that no longer exists.
				if (listSource == ListSource.LIST)
				{
					if (currentList.equals(title))
					{
						populateProjectListFromRecent();
					}
				}
			}
			break;
		}
	}

	/**
	 * Renames the list in the settings to the entered name and rebuilds the list branch;
	 * cancelling (null) changes nothing.
	 */
	private void renameProjectCollection(String title)
	{
		String result = app.getDialog().showInputDialogFilled("Geben Sie einen neuen Namen für die Liste ein:", "Projektliste umbenennen",title);
		if (result != null)
		{
			app.getSettings().renameProjectList(title,result);
			populateTreeCollection(result);
		}
	}

	// lädt eine Projektliste aus einer Datei
	private void loadProjectCollection()
	{
		// Reads a list file in the format saveProjectCollection writes, one folder path per line.
		// Lines that are not project folders are skipped; the user then names the list, prefilled
		// with Util.getFileNameWithoutExtension of the file, and each project is added to that
		// list in the settings. A file with no usable line shows an info message, and read errors
		// are swallowed.
		File f = new ThemisFileDialog("Projektliste laden",ThemisFileDialog.DIALOGTYPE.OPEN,null,null,THEMIS.getProjectListFileFilter(),"projectlist",false).getSelectedFile();
		if (f != null)
		{
			try
			{
				ArrayList<ThemisFolder> projects = new ArrayList<>();
				BufferedReader br = new BufferedReader(new FileReader(f));
				String ln = br.readLine();
				while (ln != null)
				{
					File projectfolder = new File(ln);
					if (ThemisProject.isProjectFolder(projectfolder))
					{
						projects.add(new ThemisFolder(projectfolder));
					}
					ln = br.readLine();
				}
				br.close();

				if (!projects.isEmpty())
				{
					// The prompt includes the number of projects found, for example '(3 Projekte)'
					// for three valid lines.
					String result = app.getDialog().showInputDialogFilled(
							"Geben Sie einen Namen für die Liste ein (" + projects.size() + " Projekte):",
							"Projektliste laden",
							Util.getFileNameWithoutExtension(f));
					if (result != null)
					{
						for (ThemisFolder tf : projects)
						{
							app.getSettings().addProjectToList(result, tf);
						}
						populateTreeCollection(result);
					}
				}
				else
				{
					app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Datei");
				}
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			}
		}
	}

	// speichert eine ausgewählte Liste ab
	private void saveProjectCollection(String title)
	{
		// Writes the list's project folders as absolute paths, one per line, each ended by a
		// newline, which is the format loadProjectCollection reads back. An empty or missing list
		// shows an info message instead of a file dialog, and write errors are swallowed.
		ArrayList<ThemisFolder> projects = app.getSettings().getProjectsForList(title);
		if (projects != null && !projects.isEmpty())
		{
			File f = new ThemisFileDialog("Projektliste speichern",ThemisFileDialog.DIALOGTYPE.SAVE,null,null,THEMIS.getProjectListFileFilter(),"projectlist",false).getSelectedFile();
			if (f != null)
			{
				try
				{
					FileWriter fw = new FileWriter(f);
					for (ThemisFolder tf : projects)
					{
						fw.write(tf.getProjectFolder().getAbsolutePath());
						fw.write("\n");
					}
					fw.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		else
		{
			app.getDialog().showInfoDialog("Keine Projekte in der ausgewählten Liste");
		}
	}

	// ---------------------------------------------
	// Inner class for tree root elements
	// ---------------------------------------------
	class TreeRootObject
	{
		/**
		 * Exactly one of label and folder is set, depending on which constructor ran; isFolder
		 * reports which one, and toString gives the label if present, otherwise the folder's name.
		 */
		String label = null;
		ThemisFolder folder = null;

		public TreeRootObject(String txt)
		{
			label = txt;
		}

		public TreeRootObject(ThemisFolder f)
		{
			folder = f;
		}

		public boolean isFolder()
		{
			return folder != null;
		}

		@Override
		public String toString()
		{
			return label == null ? folder.getFolderName() : label;
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{

		// Builds all Swing components and their layout; the constructor relies on every field
		// created here. In the split pane's default horizontal layout, setTopComponent puts the
		// tree and its buttons on the left, and the header, project list and bottom bar go on the
		// right.
		btnOpenFirstSteps = new JButton();
		btnStartLicenseAssistant = new JButton();
		splitMain = new JSplitPane();
		panelExplorer = new JPanel();
		jPanel2 = new JPanel();
		btnSelectRootFolder = new JButton();
		jButton1 = new JButton();
		treepane = new JScrollPane();
		tree = new JTree();
		jPanel4 = new JPanel();
		btnEdit = new JButton();
		btnRemove = new JButton();
		btnAdd = new JButton();
		jPanel1 = new JPanel();
		panelHead = new JPanel();
		chkIncludSubfolder = new JCheckBox();
		lblLogo = new JLabel();
		jPanel3 = new JPanel();
		chkSelectAll = new JCheckBox();
		lblListContent = new JLabel();
		scrollPane = new JScrollPane();
		panelProjectList = new JPanel();
		panelBottom = new JPanel();
		btnNoLicense = new JButton();
		btnCreateProject = new JButton();
		jLabel1 = new JLabel();
		lblCountSelect = new JLabel();
		btnSelectAction = new JButton();

		btnOpenFirstSteps.setFont(THEMIS.fontLabelBig); // NOI18N
		btnOpenFirstSteps.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openPDF32.gif"))); // NOI18N
		btnOpenFirstSteps.setText("Schnelldurchgang öffnen");
		btnOpenFirstSteps.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnOpenFirstSteps.setPreferredSize(new Dimension(200, 40));
		btnOpenFirstSteps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnOpenFirstStepsActionPerformed(evt);
			}
		});

		btnStartLicenseAssistant.setFont(THEMIS.fontLabelBig); // NOI18N
		btnStartLicenseAssistant.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/key32.gif"))); // NOI18N
		btnStartLicenseAssistant.setText("Lizenz aktivieren");
		btnStartLicenseAssistant.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnStartLicenseAssistant.setMaximumSize(new Dimension(166, 38));
		btnStartLicenseAssistant.setMinimumSize(new Dimension(200, 40));
		btnStartLicenseAssistant.setPreferredSize(new Dimension(200, 40));
		btnStartLicenseAssistant.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnStartLicenseAssistantActionPerformed(evt);
			}
		});

		setBackground(Color.white);
		setLayout(new BorderLayout());

		panelExplorer.setBackground(new Color(255, 255, 255));
		panelExplorer.setLayout(new GridBagLayout());

		jPanel2.setBackground(new Color(255, 255, 255));
		jPanel2.setLayout(new GridBagLayout());

		btnSelectRootFolder.setFont(THEMIS.fontButton);
		btnSelectRootFolder.setText("Stammordner wählen");
		btnSelectRootFolder.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnSelectRootFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSelectRootFolderActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel2.add(btnSelectRootFolder, gridBagConstraints);

		// The refresh-icon button's handler calls showInExplorer with rootFolder.
		jButton1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/refresh24.gif")));
		jButton1.setToolTipText("Explorer aktualisieren");
		jButton1.setMinimumSize(new Dimension(60, 35));
		jButton1.setPreferredSize(new Dimension(60, 35));
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel2.add(jButton1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		panelExplorer.add(jPanel2, gridBagConstraints);

		tree.setFont(THEMIS.fontListBig);
		tree.setModel(treemodel);
		// The constructor later replaces this fixed row height with twice the size of the big list
		// font.
		tree.setRowHeight(22);
		// Expansion reloads folder content from disk, mouse clicks open the context menu, and
		// selection changes fill the project list and set the buttons.
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeCollapsed(TreeExpansionEvent evt) {
				treeTreeCollapsed(evt);
			}
			public void treeExpanded(TreeExpansionEvent evt) {
				treeTreeExpanded(evt);
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				treeMouseClicked(evt);
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent evt) {
				treeValueChanged(evt);
			}
		});
		treepane.setViewportView(tree);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 5);
		panelExplorer.add(treepane, gridBagConstraints);

		jPanel4.setBackground(new Color(255, 255, 255));
		jPanel4.setLayout(new GridBagLayout());

		btnEdit.setFont(THEMIS.fontButton);
		btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
		btnEdit.setToolTipText("Kontakt bearbeiten");
		btnEdit.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnEdit.setMaximumSize(null);
		btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnEditActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel4.add(btnEdit, gridBagConstraints);

		btnRemove.setFont(THEMIS.fontButton);
		btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
		btnRemove.setToolTipText("Kontakt löschen");
		btnRemove.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnRemove.setMaximumSize(null);
		btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnRemoveActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel4.add(btnRemove, gridBagConstraints);

		btnAdd.setFont(THEMIS.fontButton);
		btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
		btnAdd.setToolTipText("Neuen Kontakt erstellen");
		btnAdd.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnAdd.setMaximumSize(null);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnAddActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel4.add(btnAdd, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		panelExplorer.add(jPanel4, gridBagConstraints);

		splitMain.setTopComponent(panelExplorer);

		jPanel1.setBackground(new Color(255, 255, 255));
		jPanel1.setLayout(new GridBagLayout());

		panelHead.setBackground(new Color(255, 255, 255));
		panelHead.setLayout(new GridBagLayout());

		chkIncludSubfolder.setBackground(new Color(255, 255, 255));
		chkIncludSubfolder.setFont(THEMIS.fontLabel);
		chkIncludSubfolder.setText("mit Unterordner");
		chkIncludSubfolder.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				chkIncludSubfolderItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 20;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(10, 17, 0, 0);
		panelHead.add(chkIncludSubfolder, gridBagConstraints);

		lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
		lblLogo.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/logo_THEMIS_300_rgb.jpg")));
		lblLogo.setToolTipText("");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelHead.add(lblLogo, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		jPanel1.add(panelHead, gridBagConstraints);

		jPanel3.setBackground(new Color(255, 255, 255));
		jPanel3.setLayout(new GridBagLayout());

		chkSelectAll.setBackground(new Color(255, 255, 255));
		chkSelectAll.setFont(THEMIS.fontLabel);
		chkSelectAll.setText("Alle auswählen");
		chkSelectAll.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				chkSelectAllItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 20;
		gridBagConstraints.insets = new Insets(0, 17, 0, 0);
		jPanel3.add(chkSelectAll, gridBagConstraints);

		lblListContent.setFont(THEMIS.fontSubheading);
		lblListContent.setText("<Inhalt>");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		jPanel3.add(lblListContent, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(jPanel3, gridBagConstraints);

		scrollPane.setBackground(new Color(255, 255, 255));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setOpaque(false);

		panelProjectList.setBackground(new Color(255, 255, 255));
		panelProjectList.setAutoscrolls(true);
		panelProjectList.setFocusable(false);
		panelProjectList.setMinimumSize(null);
		panelProjectList.setPreferredSize(null);
		// Every component added to panelProjectList passes through panelProjectListComponentAdded,
		// which updates the selection count and hooks row checkboxes.
		panelProjectList.addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent evt) {
				panelProjectListComponentAdded(evt);
			}
		});
		scrollPane.setViewportView(panelProjectList);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(scrollPane, gridBagConstraints);

		panelBottom.setBackground(new Color(255, 255, 255));
		panelBottom.setLayout(new GridBagLayout());

		btnNoLicense.setFont(THEMIS.fontLabelBig);
		btnNoLicense.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/key24.gif"))); // NOI18N
		btnNoLicense.setText("Keine Lizenz - Lizenzmanager");
		btnNoLicense.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnNoLicense.setIconTextGap(10);
		btnNoLicense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnNoLicenseActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.ipadx = 20;
		gridBagConstraints.ipady = 10;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelBottom.add(btnNoLicense, gridBagConstraints);

		btnCreateProject.setFont(THEMIS.fontLabelBig);
		btnCreateProject.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showProjectInfo32.gif"))); // NOI18N
		btnCreateProject.setText("Neues Projekt");
		btnCreateProject.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
		btnCreateProject.setIconTextGap(10);
		btnCreateProject.setMinimumSize(null);
		btnCreateProject.setPreferredSize(null);
		btnCreateProject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCreateProjectActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipadx = 20;
		gridBagConstraints.ipady = 10;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelBottom.add(btnCreateProject, gridBagConstraints);

		jLabel1.setFont(THEMIS.fontLabel);
		jLabel1.setText("Auswahl:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 15, 5, 5);
		panelBottom.add(jLabel1, gridBagConstraints);

		lblCountSelect.setFont(THEMIS.fontLabelBigBold);
		lblCountSelect.setText("0");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 15);
		panelBottom.add(lblCountSelect, gridBagConstraints);

		btnSelectAction.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif")));
		btnSelectAction.setText("Funktion auswählen");
		// Starts disabled; updateProjectSelection enables it once at least one row is selected.
		btnSelectAction.setEnabled(false);
		btnSelectAction.setHorizontalTextPosition(SwingConstants.LEADING);
		btnSelectAction.setMinimumSize(new Dimension(200, 40));
		btnSelectAction.setPreferredSize(new Dimension(200, 40));
		btnSelectAction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSelectActionActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		panelBottom.add(btnSelectAction, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel1.add(panelBottom, gridBagConstraints);

		splitMain.setRightComponent(jPanel1);

		add(splitMain, BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	private void btnOpenFirstStepsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenFirstStepsActionPerformed
	}//GEN-LAST:event_btnOpenFirstStepsActionPerformed

	private void btnStartLicenseAssistantActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnStartLicenseAssistantActionPerformed
		// Starts the license assistant before opening the license dialog.
		Assistant.getInstance().start(AssistantType.LICENSE_ASSISTANT);
		new ThemisLicensePanel().showDialog();
	}//GEN-LAST:event_btnStartLicenseAssistantActionPerformed

	private void btnSelectRootFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectRootFolderActionPerformed
		// No folder is passed, so the directory dialog is always shown.
		chooseNewRootFolder();
	}//GEN-LAST:event_btnSelectRootFolderActionPerformed

	private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
		showInExplorer(rootFolder);
	}//GEN-LAST:event_jButton1ActionPerformed

	private void treeTreeCollapsed(TreeExpansionEvent evt) {//GEN-FIRST:event_treeTreeCollapsed
	}//GEN-LAST:event_treeTreeCollapsed

	private void treeTreeExpanded(TreeExpansionEvent evt) {//GEN-FIRST:event_treeTreeExpanded
		// Expansion events come from the user and from restoreTreeState alike, and both lead to
		// expandTree reloading that node.
		TreePath path = evt.getPath();
		expandTree(path); 
	}//GEN-LAST:event_treeTreeExpanded

	private void treeValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_treeValueChanged
		// All three buttons are disabled before the null check, so clearing the selection leaves
		// them off.
		btnAdd.setEnabled(false);
		btnEdit.setEnabled(false);
		btnRemove.setEnabled(false);

		TreePath path = tree.getSelectionPath();
		if(path == null)
		{
			return;
		}
		

		Object sel = path.getLastPathComponent();
		if (sel != null)
		{
			if (sel instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)sel;
				setButtonsEnabled(node);

				// The ThemisFolder test runs first. treeListRoot is then matched by identity
				// before the String test because its user object is itself a String, which would
				// otherwise be opened as a list named after the branch label.
				if (node.getUserObject() instanceof ThemisFolder)
				{
					populateProjectListFromFolder((ThemisFolder)node.getUserObject());
				}
				else if (sel == treeListRoot)
				{
					int i = 0;
				}
				else if (sel == treeFolderRoot)
				{
					int i = 0;
				}
				else if (node.getUserObject() instanceof String)
				{
					populateProjectListFromCollection((String)node.getUserObject());
				} 
			}
		}
	}//GEN-LAST:event_treeValueChanged

	private void chkSelectAllItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkSelectAllItemStateChanged
		// Select-all and clear act on every row of the current list; building a new list in
		// populateProjectList changes only the checkbox text and visibility, not its checked
		// state.
		if (chkSelectAll.isSelected())
		{
			projectListManager.selectAll();
		}
		else
		{
			projectListManager.clearSelection();
		}			
	}//GEN-LAST:event_chkSelectAllItemStateChanged

	private void panelProjectListComponentAdded(ContainerEvent evt) {//GEN-FIRST:event_panelProjectListComponentAdded
		// Every rebuild of the list adds its rows here, and a row's checkbox has already changed
		// the selection when its action listeners run.
		updateProjectSelection();
		// Rows that are JCheckBoxes get a listener, so each later click refreshes the count; other
		// kinds of child update it only when they are added.
		if (evt.getChild() instanceof JCheckBox)
		{
			((JCheckBox)evt.getChild()).addActionListener(e -> updateProjectSelection());
		}
	}//GEN-LAST:event_panelProjectListComponentAdded

	private void btnCreateProjectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCreateProjectActionPerformed
		// Viewer licenses are stopped here before createProject runs with the folder currently
		// shown.
		if(ThemisLicense.isActionDeniedForViewer(app))
			return;

		createProject(selectedFolder);
	}//GEN-LAST:event_btnCreateProjectActionPerformed

	private void chkIncludSubfolderItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkIncludSubfolderItemStateChanged
		// The checkbox matters only for folder views; in list or recent views its change is
		// ignored.
		if (listSource == ListSource.FOLDER)
		{
			populateProjectListFromFolder(selectedFolder);
		}
	}//GEN-LAST:event_chkIncludSubfolderItemStateChanged

	private void treeMouseClicked(MouseEvent evt) {//GEN-FIRST:event_treeMouseClicked
		getSelectedNode();
		// Only a right click (BUTTON3) opens a menu, and it targets the node under the pointer,
		// which may differ from the selected node.
		if (evt.getButton() == MouseEvent.BUTTON3)
		{
			TreePath selPath = tree.getPathForLocation(evt.getX(), evt.getY());
			// Klick neben die Knoten
			if (selPath == null)
			{
				return;
			}
			Object clickTargetNode = selPath.getLastPathComponent();
			// The menu depends on the node's user object. A ThemisFolder gets folder actions, and
			// a String gets list actions; that covers every list node, built-in or user, and the
			// list-branch label. Anything else, such as the TreeRootObject of the folder root,
			// yields an empty menu.
			Object clickTarget = (clickTargetNode instanceof DefaultMutableTreeNode ) ? ((DefaultMutableTreeNode)clickTargetNode).getUserObject() : null;

			ArrayList<JMenuItem> items = new ArrayList<>();

			JMenuItem item;

			if (clickTarget == null)
			{
				return;
			}

			// Folder
			if (clickTarget instanceof ThemisFolder)
			{
				item = THEMIS.createMenuItem("Unterordner anlegen", Color.WHITE, false, null);
				item.addActionListener(e -> createFolder((ThemisFolder)clickTarget));
				items.add(item);

				item = THEMIS.createMenuItem("Neues Projekt anlegen", Color.WHITE, false, null);
				item.addActionListener(e -> createProject((ThemisFolder)clickTarget));
				items.add(item);

				if (clickTargetNode == treeFolderRoot)
				{
					item = THEMIS.createMenuItem("Stammordner wechseln", Color.WHITE, false, null);
					item.addActionListener(e -> chooseNewRootFolder());
					items.add(item);
				}
				else
				{
					item = THEMIS.createMenuItem("Als Stammordner wählen", Color.WHITE, false, null);
					item.addActionListener(e -> chooseNewRootFolder(((ThemisFolder)clickTarget).getProjectFolder()));
					items.add(item);
				}

				item = THEMIS.createMenuItem("In Explorer zeigen", Color.WHITE, false, null);
				item.addActionListener(e -> showInExplorer(((ThemisFolder)clickTarget).getProjectFolder()));
				items.add(item);
			}

			// Liste
			else if (clickTarget instanceof String)
			{
				// Rename and delete are offered for every String node; deleteProjectCollection
				// leaves the two built-in lists alone.
				item = THEMIS.createMenuItem("Umbenennen", Color.WHITE, false, null);
				item.addActionListener(e -> renameProjectCollection((String)clickTarget));
				items.add(item);

				item = THEMIS.createMenuItem("Löschen", Color.WHITE, false, null);
				item.addActionListener(e -> deleteProjectCollection((String)clickTarget));
				items.add(item);

				item = THEMIS.createMenuItem("Neue Liste anlegen", Color.WHITE, false, null);
				item.addActionListener(e -> createNewProjectCollection());
				items.add(item);

				item = THEMIS.createMenuItem("Liste laden", Color.WHITE, false, null);
				item.addActionListener(e -> loadProjectCollection());
				items.add(item);

				item = THEMIS.createMenuItem("Liste speichern", Color.WHITE, false, null);
				item.addActionListener(e -> saveProjectCollection((String)clickTarget));
				items.add(item);
			}

			// Popupmenü erstellen
			JPopupMenu menu = new JPopupMenu( "Optionen" );
			for (JMenuItem i : items)
			{
				menu.add(i);
			}
			// position
			Point pt = evt.getPoint();
			// The screen location is converted to tree coordinates so the menu opens at the
			// pointer; it replaces the point read just before.
			pt = evt.getLocationOnScreen();
			SwingUtilities.convertPointFromScreen(pt, tree);

			// Menü anzeigen
			menu.show(tree, pt.x , pt.y);
		}
		else
		{
			int i = 0;
		}
	}//GEN-LAST:event_treeMouseClicked

	/**
	 * Builds a popup of actions for the selected project rows and opens it beside the button.
	 */
	private void btnSelectActionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectActionActionPerformed
		// Welche Projekte
		ArrayList<ThemisFolder> sels = new ArrayList<>(projectListManager.getSelection());
		// The selection is copied first, so the menu actions work on the rows selected when the
		// menu opened, even if the list is rebuilt meanwhile. An empty selection returns without a
		// menu.
		if (sels == null || sels.size() == 0)
		{
			return;
		}

		// Popupmenü erstellen
		JPopupMenu menu = new JPopupMenu( "Optionen" );

		JMenuItem item;
		JMenu submenu;

		// Zur Projektliste hinzufügen
		submenu = THEMIS.createMenu("Zur Projektliste hinzufügen", Color.WHITE, false, null);
		// One submenu item per user list from the settings; choosing it adds every selected
		// project to that list.
		for (String projectlist : app.getSettings().getProjectLists())
		{
			item = THEMIS.createMenuItem(projectlist, Color.WHITE, false, null);
			item.addActionListener(e -> sels.forEach(tf -> app.getSettings().addProjectToList(projectlist,tf)));
			submenu.add(item);
		}
		menu.add(submenu);

		// von der Projektliste entfernen
		if (listSource == ListSource.LIST)
		{
			// Removal is offered only while a list is shown. The list name is captured now, so a
			// later change of currentList does not affect this item, and populateProjectList runs
			// after each single removal, redrawing the list once per project.
			final String projectlist = currentList;
			item = THEMIS.createMenuItem("Von Projektliste '" + projectlist + "' entfernen", Color.WHITE, false, null);
			item.addActionListener(e -> sels.forEach(tf -> 
			{
				app.getSettings().removeProjectFromList(projectlist,tf);
				populateProjectList();
			}));
			menu.add(item);
		}

		// Projektvorlagen aktualisieren
		item = THEMIS.createMenuItem("Projektvorlage aktualisieren", Color.WHITE, false, null);
		item.addActionListener(e -> {});

		// Berichte erstellen
		item = THEMIS.createMenuItem("Zusammenfassender Bericht", Color.WHITE, false, null);
		item.addActionListener(e -> {});

		// ein einzelnes Projekt
		if (sels.size() == 1)
		{
			// With exactly one project selected, a separator is added, then an item that opens the
			// project folder's parent in the platform file browser; a failure shows an error
			// dialog naming that path.
			menu.add(THEMIS.createSeparator(Color.WHITE));
			item = THEMIS.createMenuItem("Ordner zeigen", Color.WHITE, false, null);
			item.addActionListener(e2 ->
			{
				File f0 = sels.get(0).getProjectFolder();
				if (f0 != null)
				{
					File f = f0.getParentFile();
					try
					{
						Desktop.getDesktop().open(f);
					} 
					catch (IOException ex)
					{
						ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner '"+f.getAbsolutePath()+"' kann nicht geöffnet werden.");
					}
				}
			});
			menu.add(item);
		}

		// Menü anzeigen unter/neben der Schaltfläche
		menu.getComponentCount();
		// x = button width and y = 0 put the menu's top-left corner at the button's top-right
		// corner.
		menu.show(btnSelectAction, btnSelectAction.getWidth(), 0);
	}//GEN-LAST:event_btnSelectActionActionPerformed

	/**
	 * The branch roots, the hidden root and the two built-in lists cannot be edited; a folder node
	 * is renamed on disk, and any other String node renames a user list.
	 */
	private void btnEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
		DefaultMutableTreeNode node = getSelectedNode();
		Object sel = node.getUserObject();
		if (sel == null || node == treeFolderRoot || node == treeListRoot || node == treeRoot)
		{
			return;
		}
		if (sel == LIST_LASTUSED || sel == LIST_LOCAL)
		{
			return;
		}
		if (sel instanceof ThemisFolder)
		{
			renameFolder((ThemisFolder)sel);
		}
		else if (sel instanceof String)
		{
			renameProjectCollection((String)sel);
		}
	}//GEN-LAST:event_btnEditActionPerformed

	/**
	 * Same guards as editing. A folder is deleted only if it is empty, which deleteFolder checks
	 * again, and a user list only after confirmation.
	 */
	private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
		DefaultMutableTreeNode node = getSelectedNode();
		Object sel = node.getUserObject();
		if (sel == null || node == treeFolderRoot || node == treeListRoot || node == treeRoot)
		{
			return;
		}
		if (sel == LIST_LASTUSED || sel == LIST_LOCAL)
		{
			return;
		}
		if (sel instanceof ThemisFolder)
		{
			deleteFolder((ThemisFolder)sel);
		}
		else if (sel instanceof String)
		{
			deleteProjectCollection((String)sel);
		}
	}//GEN-LAST:event_btnRemoveActionPerformed

	/**
	 * Maps the node to the enabled state of add, edit and remove. Nothing or the hidden root
	 * disables all three; the two branch roots and the built-in lists allow only add; a folder
	 * allows add and edit, and remove only when it is empty; a user list allows all three. Called
	 * with null to reset after rebuilds and deletions.
	 */
	private void setButtonsEnabled(DefaultMutableTreeNode node)
	{
		Object sel = (node == null) ? null : node.getUserObject();
		if (sel == null || node == treeRoot)
		{
			btnAdd.setEnabled(false);
			btnEdit.setEnabled(false);
			btnRemove.setEnabled(false);
		}
		else
		{
			if (node == treeFolderRoot || node == treeListRoot || sel == LIST_LASTUSED || sel == LIST_LOCAL)
			{
				btnAdd.setEnabled(true);
				btnEdit.setEnabled(false);
				btnRemove.setEnabled(false);
			}
			else
			{
				if (sel instanceof ThemisFolder)
				{
					btnAdd.setEnabled(true);
					btnEdit.setEnabled(true);
					btnRemove.setEnabled(((ThemisFolder)sel).isEmpty());
				}
				else if (sel instanceof String)
				{
					btnAdd.setEnabled(true);
					btnEdit.setEnabled(true);
					btnRemove.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Add on a folder creates a subfolder in it; on any String node, built-in lists and the
	 * list-branch label included, it starts a new list. Other user objects, such as the folder
	 * root's TreeRootObject, do nothing.
	 */
	private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
		DefaultMutableTreeNode node = getSelectedNode();
		Object sel = node.getUserObject();
		if (sel == null)
		{
			return;
		}
		if (sel instanceof ThemisFolder)
		{
			createFolder((ThemisFolder)sel);
		}
		else if (sel instanceof String)
		{
			createNewProjectCollection();
		}
	}//GEN-LAST:event_btnAddActionPerformed

	/**
	 * Opens the license dialog directly, without the license assistant.
	 */
	private void btnNoLicenseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNoLicenseActionPerformed
		new ThemisLicensePanel().showDialog();
	}//GEN-LAST:event_btnNoLicenseActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton btnAdd;
	private JButton btnCreateProject;
	private JButton btnEdit;
	private JButton btnNoLicense;
	private JButton btnOpenFirstSteps;
	private JButton btnRemove;
	private JButton btnSelectAction;
	private JButton btnSelectRootFolder;
	private JButton btnStartLicenseAssistant;
	private JCheckBox chkIncludSubfolder;
	private JCheckBox chkSelectAll;
	private JButton jButton1;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JLabel lblCountSelect;
	private JLabel lblListContent;
	private JLabel lblLogo;
	private JPanel panelBottom;
	private JPanel panelExplorer;
	private JPanel panelHead;
	private JPanel panelProjectList;
	private JScrollPane scrollPane;
	private JSplitPane splitMain;
	private JTree tree;
	private JScrollPane treepane;
	// End of variables declaration//GEN-END:variables

	// AUTO POSITIONING

	private String DIALOG_CODE = "editorprojectmanager";	// Code für Resourcen
	/**
	 * Default and minimum dialog size in pixels; DIALOG_CODE above keys both the resource title
	 * and the stored window geometry.
	 */
	public static final int DIALOG_WIDTH = 420;
	public static final int DIALOG_HEIGHT = 335;
	public static final int DIALOG_WIDTH_MIN = 350;
	public static final int DIALOG_HEIGHT_MIN = 335;

	/**
	 * Wraps this panel in a dialog titled from the resources, restores the size and location saved
	 * under DIALOG_CODE (420 x 335 by default) and sets a 350 x 335 minimum before showing it.
	 */
	public void showDialog()
	{
		JDialog dlg = THEMIS.createDialog(
				ThemisApplication.getInstance().getProject().getResourceText("dialog."+DIALOG_CODE+".title"),
				this,
				true,
				true);

		THEMIS.setAssistantMoveListener(dlg);

		// Größe anpassen
		THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);

		dlg.setMinimumSize(new Dimension(DIALOG_WIDTH_MIN, DIALOG_HEIGHT_MIN));
		dlg.setVisible(true);
	}

	/**
	 * Saves the window geometry under the same code that showDialog reads, then disposes the
	 * dialog. It expects the panel's root pane to sit in a JDialog, as it does when shown through
	 * showDialog; otherwise the cast throws.
	 */
	private void closeDialog()
	{
		JDialog parent = (JDialog)getRootPane().getParent();
		THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
		parent.dispose();
	}
}
