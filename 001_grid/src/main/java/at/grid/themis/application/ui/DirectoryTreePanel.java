/*
 * Shows a tree of the folders below one root folder, loaded one level at a time, and reports the
 * folder the user picks to the welcome component. Selecting a node makes showChildren replace that
 * node's children with its current subfolders, then tells ThemisApplication and the welcome
 * component which folder is current. Collapsing a node reports the folder in the same way but does
 * not reload it. The disableSelectionListener flag is shared by every path that changes the
 * selection itself, so those changes do not start a reload. A right-click menu and two buttons
 * create subfolders, open a folder in the desktop file manager, and change or rebuild the root,
 * which setThemisRootFolder also stores in the settings.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.application.welcome.ThemisWelcomeTopComponent;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class DirectoryTreePanel extends JPanel {

    private final TreeSelectionListener treeSelectionListener;
    private final MouseAdapter treeMouseListener;
    private final TreeExpansionListener treeExpansionListener;

    /**
     * Root node of treeModel; when the root changes, its user object is replaced rather than the
     * node itself.
     */
    private DefaultMutableTreeNode root;
    private DefaultTreeModel treeModel;
    private DefaultTreeCellRenderer renderer;
    private final FileSystemView fileSystemView;
    /**
     * May be null; every use below checks for it, so the panel also works without a welcome
     * component.
     */
    private ThemisWelcomeTopComponent welcome;
    /**
     * The constructor and setThemisRootFolder keep this equal to the root node's user object;
     * btnRefreshActionPerformed sets it to null for a moment. createFolder falls back to it when
     * no parent folder is given.
     */
    private File rootFolder;
    /**
     * True while code changes the tree selection itself; the selection listener then returns at
     * once, so nothing is reloaded and the welcome component is not updated.
     */
    private boolean disableSelectionListener = false;
    private ArrayList<TreePath> treestate = new ArrayList<>();
    /**
     * Creates new form DirectoryTreePanel
     */
    public DirectoryTreePanel(File rootFolder, DefaultTreeCellRenderer renderer, ThemisWelcomeTopComponent parent) {

        // Order matters: treeModel must exist before initComponents hands it to the JTree, and the
        // listeners must exist before initialise registers them at the end of the constructor.
        this.welcome = parent;
        this.renderer = renderer;
        this.rootFolder = rootFolder;

        root = new DefaultMutableTreeNode();
        root.setUserObject(rootFolder);
        treeModel = new DefaultTreeModel(root);
        fileSystemView = FileSystemView.getFileSystemView();

        initComponents();
        tree.setEditable(false);

        /**
         * Managing the tree selections
         */
        treeSelectionListener = (TreeSelectionEvent evt) -> {
            // Collapsing a node, reselecting the root and clearSelection set this flag so that the
            // reload below is skipped.
            if(disableSelectionListener) {
                return;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
            try {
                // Reloading on every selection keeps the node's children in step with the disk. A
                // node's subfolders first appear when it is selected, because showChildren fills
                // only the node it is given.
                showChildren(node, evt.getPath());
            } catch (Exception e) {

            }
            File f = (File) node.getUserObject();
            // The root's user object is null when the panel was built with a null folder; in that
            // case only the reload above runs.
            if (welcome != null && f != null) {

                ThemisApplication.getInstance().setCurrentFolder(f);

                /**
                 * When a folder-node is selected in tree-view, the subfolders
                 * should NOT be included
                 */
                welcome.setIncludeSubfolder(false);
                welcome.showSelectedFolder(new ThemisFolder(f));
            }
        };

        /**
         * If a node is right-clicked, a pop-up should appear
         */
        treeMouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // BUTTON3 is the right button on a usual mouse; clicks with other buttons are left
                // to JTree's own handling.
                if (evt.getButton() == MouseEvent.BUTTON3) {

                    // Null when the click is not on any row, for example below the last node, so
                    // no menu appears.
                    TreePath selPath = tree.getPathForLocation(evt.getX(), evt.getY());
                    if (selPath != null) {
                        Object clickTargetNode = selPath.getLastPathComponent();
                        Object clickTarget = ((DefaultMutableTreeNode) clickTargetNode).getUserObject();
                        createRightClickMenu(selPath,clickTarget, evt.getPoint());
                    }
                }
            }

        };

        treeExpansionListener = new TreeExpansionListener(){
            @Override
            public void treeExpanded(TreeExpansionEvent evt) {
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent evt) {
                // The collapsed node is selected with the flag set, so the listener does not
                // reload it. A reload would expand it again through showChildren's expandPath. The
                // welcome component is still told to show that folder.
                disableSelectionListener = true;
                tree.setSelectionPath(evt.getPath());
                
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
                if(welcome != null) {
                    welcome.showSelectedFolder(new ThemisFolder((File)node.getUserObject()));
                }
                
                disableSelectionListener = false;
            }
        };
        initialise();
    }

    public void initialise() {

        tree.setRootVisible(true);
        tree.addTreeSelectionListener(treeSelectionListener);
        tree.addMouseListener(treeMouseListener);
        tree.addTreeExpansionListener(treeExpansionListener);
        tree.setCellRenderer(renderer);
        // Rows are twice the font size high; for example, a 14-point font gives 28-pixel rows.
        tree.setRowHeight(THEMIS.fontListBig.getSize()*2);
        tree.setFont(THEMIS.fontListBig);
        // Loads the root's first level of subfolders right away so the tree is not empty on first
        // display.
        showChildren(root, new TreePath(root));
    }

    public void clearSelection() {
        // Clearing fires a selection event just as selecting does; the flag stops the listener
        // from reloading and reporting the node that was deselected.
        disableSelectionListener = true;
        tree.clearSelection();
        disableSelectionListener = false;
    }

    /**
     * Creates the context menu on the current selection
     * @param path
     * @param clickTarget
     * @param evtPos
     */
    private void createRightClickMenu(TreePath path, Object clickTarget, Point evtPos) {
        // Only File targets get entries. The lambdas capture path and clickTarget, so each entry
        // acts on the node that was right-clicked, not on whatever is selected when the entry is
        // chosen.
        ArrayList<JMenuItem> items = new ArrayList<>();
        if (clickTarget == null) {
            return;
        }
        // Jeder der Menüeinträge erhält jeweils einen ActionListener
        if (clickTarget instanceof File) {
            JMenuItem item = THEMIS.createMenuItem("Unterordner anlegen", Color.WHITE, false, null);
            item.addActionListener((e) -> {
                if(clickTarget instanceof File) {
                    createFolder(path, (File)clickTarget);
                }
            });
            items.add(item);

            item = THEMIS.createMenuItem("Als Stammordner w\u00e4hlen", Color.WHITE, false, null);
            item.addActionListener((e) -> {
                if(clickTarget instanceof File) {
                    setThemisRootFolder((File)clickTarget);
                }
            });
            items.add(item);

            item = THEMIS.createMenuItem("In Explorer zeigen", Color.WHITE, false, null);
            item.addActionListener((e) -> {
                if(clickTarget instanceof File) {
                    showInExplorer((File)clickTarget);
                }
            });
            items.add(item);
        }

        JPopupMenu menu = new JPopupMenu("Optionen");
        for (JMenuItem item : items) {
            menu.add(item);
        }

        // Da das Eventoject eine Position relativ zur tree-Komponente
        // liefert muss diese also umgerechnet werden
        Point pt0 = SwingUtilities.convertPoint(tree, evtPos, this);
        menu.show(this, pt0.x, pt0.y);

    }

    /**
     * Öffnet den aktuellen Ordner in Explorer
     *
     * @param f
     */
    private void showInExplorer(File f) {

        // Null and non-directories are ignored. Desktop.open passes the folder to the platform's
        // file manager, and an IOException from it is dropped with no message to the user.
        if (f == null || !f.isDirectory()) {
            return;
        }

        try {
            Desktop.getDesktop().open(f);
        } catch (IOException ex) {
        }
    }

    /**
     * Legt einen neuen Unterordner an
     *
     * @param currPath
     * @param parentFolder
     */
    private void createFolder(TreePath currPath, File parentFolder) {

        // Declared outside the try so that the catch block can name the intended path in the log.
        File newFile = null;
        try {
            String fn = ThemisApplication.getInstance().getDialog().showInputDialog("Ordnername", "Neuen Ordner anlegen");
            // Cancel (null) or a blank name ends the method without creating anything.
            if (fn == null || fn.trim().isEmpty()) {
                return;
            }

            // No folders may be created inside a THEMIS project folder; every failure in this
            // method shows the same error text.
            if (ThemisProject.isProjectFolder(parentFolder)) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner kann nicht erstellt werden.");
                return;
            }

            if (parentFolder == null) {
                newFile = new File(rootFolder, fn);
            } else {
                newFile = new File(parentFolder, fn);
            }

            // mkdirs also creates missing intermediate folders, so a name containing separators
            // yields a nested path. A folder that already exists is reported as an error, not
            // reused.
            if (newFile.exists() || !newFile.mkdirs()) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner kann nicht erstellt werden.");
                return;
            }

            // The node shown below the parent is the first folder of the new path.
            File base = parentFolder == null ? rootFolder : parentFolder;
            // Worked example: with parent /data and the name a/b, newFile is /data/a/b and the
            // loop walks up once to /data/a, which becomes the new child node. For a plain name
            // the loop does not run.
            File topFile = newFile;
            // The null check stops the walk at a filesystem root if base is never reached.
            while (topFile.getParentFile() != null && !topFile.getParentFile().equals(base)) {
                topFile = topFile.getParentFile();
            }

            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) currPath.getLastPathComponent();
            boolean present = false;
            // This scan avoids a duplicate node when the first folder of the path is already
            // listed, for example when a/c is created after a/b.
            for (Object c : Collections.list(parentNode.children())) {
                if (topFile.equals(((DefaultMutableTreeNode) c).getUserObject())) {
                    present = true;
                }
            }
            if (!present) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(topFile,true);
                parentNode.add(node);
            }

            /**
             * Sortieren und neu setzen des parentNodes
             */
            ArrayList nodeList = Collections.list(parentNode.children());
            // Re-adding the children in this order puts the new node in its case-insensitive
            // alphabetical place, the same order showChildren uses for loaded children.
            Collections.sort(nodeList, (Object o1, Object o2) -> {
                File f1 = (File)((DefaultMutableTreeNode) o1).getUserObject();
                File f2 = (File)((DefaultMutableTreeNode) o2).getUserObject();
                return f1.getName().compareToIgnoreCase(f2.getName());
            });

            parentNode.removeAllChildren();
            for (Object n : nodeList) {
                if (n instanceof DefaultMutableTreeNode) {
                    parentNode.add((DefaultMutableTreeNode) n);
                }
            }

            // The nodes were changed directly rather than through the model, so without this call
            // the JTree keeps showing the old child list.
            treeModel.nodeStructureChanged(parentNode);

        } catch (Exception ex) {
            // Any exception from the dialog, file or tree steps ends up here; the folder may
            // already exist on disk when a later step fails.
            ThemisApplication.getLogger().severe("Cannot create folder '"+newFile+"' "+ex.getMessage());
            ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner kann nicht erstellt werden.", ex);
        }
    }

    /**
     * Checks whether the file is a directory that is not a THEMIS project folder
     *
     * @param f
     * @return
     */
    private boolean isDirectory(File f) {
        // Project folders count as non-directories here, so they never become tree nodes and their
        // contents are never listed.
        return f != null && f.isDirectory() && !ThemisProject.isProjectFolder(f);
    }

    /**
     * Ausgewählter Knoten im JTree
     * @return
     */
    public DefaultMutableTreeNode getSelectedNode() {
        // Stays null when nothing is selected.
        DefaultMutableTreeNode node = null;
        TreePath path = tree.getSelectionPath();
        if(path != null) {
            node = (DefaultMutableTreeNode) path.getLastPathComponent();
        }
        return node;
    }

    /**
     * Expand tree to show subfolders of node
     *
     * @param node
     * @param path
     */
    private void showChildren(final DefaultMutableTreeNode node, final TreePath path) {

        // A node whose user object is not a File, such as a root built with a null folder, gets no
        // children and is not expanded.
        ThemisApplication.getLogger().fine("Showing children for " + node.getUserObject());

        if (node.getUserObject() instanceof File) {

            // The loading runs as a ThemisTaskWithDialog task with a label for the user; the
            // ProgressHandler argument is not used inside.
            ThemisTaskWithDialog.createTask("Verzeichnis wird geladen", (ProgressHandler task) -> {

                    File file = (File) node.getUserObject();

                    if (isDirectory(file)) {
                        // Existing children are dropped first, so each call reflects the disk at
                        // that moment and discards any deeper nodes loaded before.
                        node.removeAllChildren();
                        // getFiles with useFileHiding set to true leaves out hidden files. The
                        // sort compares lower-cased names, for example "alpha", "Beta", "gamma".
                        File[] files = fileSystemView.getFiles(file, true);
                        Arrays.sort(files, (File o1, File o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
                        for (File child : files) {
                            // Plain files, project folders and the folder named _vorlagen are
                            // skipped.
                            if (isDirectory(child) && !"_vorlagen".equals(child.getName())) {
                                node.add(new DefaultMutableTreeNode(child));
                            }
                        }
                    }

                    tree.expandPath(path);
                    treeModel.nodeStructureChanged(node);

                    // Select the root node without notifying the selection listener
                    if(node.isRoot()) {
                        // The root is reselected with the flag set so that it is highlighted after
                        // each load. Without the flag the listener would call showChildren on the
                        // root again, and that call would reselect the root in turn.
                        disableSelectionListener = true;
                        tree.getSelectionModel().clearSelection();
                        tree.getSelectionModel().setSelectionPath(path);
                        disableSelectionListener = false;
                    }
                });
        }
    }

    /**
     * User may choose a new root folder
     */
    private void chooseNewRootFolder() {
        // The dialog opens in the current root folder; a null result means the user cancelled, and
        // nothing changes.
        File f = (new ThemisFileDialog("Stammordner w\u00e4hlen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, rootFolder, null, null, null, false)).getSelectedFile();
        if (f != null) {

            // A THEMIS project folder cannot be the root, so its parent folder is used instead,
            // after a warning.
            if (ThemisProject.isProjectFolder(f)) {
                ThemisApplication.getInstance().getDialog().showWarningDialog("Achtung der ausgew\u00e4hlte Stammordner ist ein THEMIS Projekt. Es wurde der dar\u00fcberliegende Ordner als Stammordner gesetzt.");
                f = f.getParentFile();
            }
            setThemisRootFolder(f);
        }
    }

    /**
     * Anwendermodus: Stammordner wählen dauerhaft setzen
     */
    public void setThemisRootFolder(File f) {

        // Only an existing directory replaces rootFolder, the stored settings value and the root
        // node's user object. For any other f the tree is still rebuilt, from the unchanged root.
        if (f != null && f.isDirectory()) {
            rootFolder = f;

            ThemisApplication.getInstance().getSettings().getFolderProjectRoot().setValue(f);

            root.setUserObject(f);
        }

        /**
         * Tree muss neu erstellt werden.
         */
        root.removeAllChildren();
        showChildren(root, new TreePath(root));

        if (welcome != null) {
            // The welcome list then shows the projects of f without those in its subfolders, as
            // the selection listener does for folders picked in the tree.
            welcome.setIncludeSubfolder(false);
            welcome.populateProjectListFromFolder(new ThemisFolder(f));
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The tree sits in a scroll pane in the centre, with a white strip holding the two buttons
        // along the bottom.
        scroll = new JScrollPane();
        tree = new JTree();
        jPanel6 = new JPanel();
        btnSelectRootFolder = new JButton();
        btnRefresh = new JButton();

        setLayout(new BorderLayout());

        tree.setModel(treeModel);
        scroll.setViewportView(tree);

        add(scroll, BorderLayout.CENTER);

        jPanel6.setBackground(new Color(255, 255, 255));
        jPanel6.setLayout(new GridBagLayout());

        btnSelectRootFolder.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSelectRootFolder, NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.btnSelectRootFolder.text")); // NOI18N
        btnSelectRootFolder.setToolTipText(NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.btnSelectRootFolder.toolTipText")); // NOI18N
        btnSelectRootFolder.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSelectRootFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSelectRootFolderActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The first cell takes all the extra width, which keeps the root-folder button at the left
        // and pushes the refresh button to the right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnSelectRootFolder, gridBagConstraints);

        btnRefresh.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/refresh24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnRefresh, NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.btnRefresh.text")); // NOI18N
        btnRefresh.setToolTipText(NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.btnRefresh.toolTipText")); // NOI18N
        btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnRefresh, gridBagConstraints);

        add(jPanel6, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectRootFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectRootFolderActionPerformed
        chooseNewRootFolder();
    }//GEN-LAST:event_btnSelectRootFolderActionPerformed

    private void btnRefreshActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRefreshActionPerformed
       // This runs before the rebuild because the rebuild calls isProjectFolder on every folder it
       // lists.
       ThemisProject.clearProjectFolderAnalysis();
       // A new File is built from the current root's absolute path. rootFolder is set to null so
       // that setThemisRootFolder sets it again if the folder still exists.
       File f = new File(((File) root.getUserObject()).getAbsolutePath());
       this.rootFolder = null;
       this.setThemisRootFolder(f);
       // If the folder has vanished, setThemisRootFolder leaves rootFolder null, so it is restored
       // to the old path; this keeps createFolder's fallback from being null.
       if (this.rootFolder == null) {
           this.rootFolder = f;
       }
    }//GEN-LAST:event_btnRefreshActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private JButton btnRefresh;
    private JButton btnSelectRootFolder;
    private JPanel jPanel6;
    private JScrollPane scroll;
    private JTree tree;
    // End of variables declaration//GEN-END:variables
}
