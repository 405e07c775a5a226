/*
 * Swing panel showing a folder tree in which each node holds a File, with the chosen root folder
 * at the top. Selecting a node reloads its subfolders from disk and asks the welcome component to
 * show that folder's projects. A right-click menu can create a subfolder, make the clicked folder
 * the new root, or open it in the desktop's file browser. The two buttons below the tree either
 * pick a new root through a folder dialog or reload the current one. The disableSelectionListener
 * flag is raised around selection changes the panel makes itself, so they skip the listener's
 * reload and folder switch.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.application.welcome.ThemisWelcomeTopComponent;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DirectoryTreePanel extends JPanel {

  /**
   * Root node whose user object is the current root folder; changing the root replaces its user
   * object and children rather than the node itself.
   */
  DefaultMutableTreeNode root;
  private DefaultTreeModel treeModel;
  ThemisWelcomeTopComponent welcome;
  private FileSystemView fileSystemView;
  DefaultTreeCellRenderer renderer;
  TreeSelectionListener treeSelectionListener;
  MouseAdapter treeMouseListener;
  TreeExpansionListener treeExpansionListener;
  /**
   * Kept in step with the root node and written to the project-root setting whenever a new root is
   * set.
   */
  File rootFolder;
  Logger logger = ThemisApplication.getLogger();
  /**
   * True only while the panel changes the selection itself, so the selection listener ignores
   * those changes.
   */
  boolean disableSelectionListener = false;

  public DirectoryTreePanel(File rootFolder, DefaultTreeCellRenderer renderer, ThemisWelcomeTopComponent parent) {
    welcome = parent;
    this.renderer = renderer;
    this.rootFolder = rootFolder;
    root = new DefaultMutableTreeNode();
    root.setUserObject(rootFolder);
    // The model has to exist before initComponents, because the generated code installs it on the
    // tree.
    treeModel = new DefaultTreeModel(root);

    initComponents();
    tree.setEditable(false);
    treeSelectionListener = new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent evt) {
        // Selections the panel makes itself are skipped, so they neither reload children nor
        // change the current folder.
        if (disableSelectionListener) {
          return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
        // Children are reloaded from disk on every selection, so folders created outside the
        // application appear once the node is selected again.
        showChildren(node, evt.getPath());
        File f = (File) node.getUserObject();
        if (DirectoryTreePanel.this.welcome != null && f != null) {
          ThemisApplication.getInstance().setCurrentFolder(f);
          // Only the selected folder itself is listed, not its subfolders.
          welcome.setIncludeSubfolder(false);
          welcome.showSelectedFolder(new ThemisFolder(f));
        }
      }
    };
    treeMouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        DefaultMutableTreeNode node = getSelectedNode();
        // Only the right button opens the menu, and it uses the row under the pointer rather than
        // the current selection; a click below the last row gives a null path and nothing happens.
        if (evt.getButton() == MouseEvent.BUTTON3) {
          TreePath selPath = tree.getPathForLocation(evt.getX(), evt.getY());
          if (selPath == null) {
            return;
          }
          Object clickTargetNode = selPath.getLastPathComponent();
          Object clickTarget = ((DefaultMutableTreeNode) clickTargetNode).getUserObject();
          Point pos = evt.getPoint();
          createRightClickMenu(selPath, clickTarget, pos);
        }
      }
    };
    treeExpansionListener = new TreeExpansionListener() {
      @Override
      public void treeExpanded(TreeExpansionEvent evt) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
      }

      @Override
      public void treeCollapsed(TreeExpansionEvent evt) {
        // Collapsing a node selects it with the listener muted, so the folder is shown without a
        // reload of its children, and the flag is cleared again afterwards.
        disableSelectionListener = true;
        tree.setSelectionPath(evt.getPath());
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
        if (DirectoryTreePanel.this.welcome != null) {
          welcome.showSelectedFolder(new ThemisFolder((File) node.getUserObject()));
        }
        disableSelectionListener = false;
      }
    };
    // Must be set before initialise, because loading the root's children reads folders through
    // this view.
    this.fileSystemView = FileSystemView.getFileSystemView();
    initialise(rootFolder);
  }

  private void initialise(File f) {
    tree.setRootVisible(true);
    tree.addTreeSelectionListener(treeSelectionListener);
    tree.addMouseListener(treeMouseListener);
    tree.addTreeExpansionListener(treeExpansionListener);
    tree.setCellRenderer(renderer);
    // Rows are twice the list font's size, so a 14-point font gives 28-pixel rows.
    tree.setRowHeight(THEMIS.fontListBig.getSize() * 2);

    tree.setFont(THEMIS.fontListBig);
    // Loads the first level of subfolders under the root when the panel is built.
    showChildren(root, new TreePath(root));
  }

  /**
   * Clears the selection without triggering the listener, so the welcome view keeps the folder it
   * currently shows.
   */
  public void clearSelection() {
    disableSelectionListener = true;
    tree.clearSelection();
    disableSelectionListener = false;
  }

  private void createRightClickMenu(TreePath path, Object clickTarget, Point evtPos) {
    ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
    JMenuItem item;
    // Nodes without a user object get no menu.
    if (clickTarget == null) {
      return;
    }
    if (clickTarget instanceof File) {
      item = THEMIS.createMenuItem("Unterordner anlegen", Color.WHITE, false, null);
      // Each handler captures the path and target of this click, so it acts on the clicked row
      // even if the selection changes before the item is chosen.
      item.addActionListener(e -> {
        if (clickTarget instanceof File) {
          createFolder(path, (File) clickTarget);
        }
      });
      items.add(item);
      item = THEMIS.createMenuItem("Als Stammordner wählen", Color.WHITE, false, null);
      item.addActionListener(e -> {
        if (clickTarget instanceof File) {
          setThemisRootFolder((File) clickTarget);
        }
      });
      items.add(item);
      item = THEMIS.createMenuItem("In Explorer zeigen", Color.WHITE, false, null);
      item.addActionListener(e -> {
        if (clickTarget instanceof File) {
          showInExplorer((File) clickTarget);
        }
      });
      items.add(item);
    }
    JPopupMenu menu = new JPopupMenu("Optionen");
    for (JMenuItem item2 : items) {
      menu.add(item2);
    }
    // The click point is in tree coordinates, while the menu is shown relative to this panel, so
    // it is converted first.
    Point pt0 = SwingUtilities.convertPoint(tree, evtPos, this);
    menu.show(this, pt0.x, pt0.y);

  }

  private void showInExplorer(File f) {
    // Only existing directories are handed to the desktop.
    if (f == null || !f.isDirectory()) {
      return;
    }
    try {
      Desktop.getDesktop().open(f);
    } catch (IOException ex) {
    }
  }

  /**
   * Asks for a name, refuses project folders as parents and names that already exist, then adds a
   * node under the clicked one; a cancelled input returns null and ends the method.
   */
  private void createFolder(TreePath currPath, File oldFile) {
    try {
      File newFile = null;
      String fn = ThemisApplication.getInstance().getDialog()
              .showInputDialog("Ordnername", "Neuen Ordner anlegen");
      if (fn == null) {
        return;
      }
      if (oldFile == null) {
        newFile = new File(rootFolder, fn);
      } else {
        if (ThemisProject.isProjectFolder(oldFile)) {
          ThemisApplication.getInstance().getDialog()
                  .showErrorDialog("Den Ordner kann nicht erstellt werden.");
          return;
        }
        newFile = new File(oldFile, fn);
      }
      // mkdirs creates any missing intermediate folders, so a name with separators makes nested
      // folders.
      if (newFile.exists() || !newFile.mkdirs()) {
        ThemisApplication.getInstance().getDialog()
                .showErrorDialog("Den Ordner kann nicht erstellt werden.");
        return;
      }
      // The node shown below the parent is the first folder of the new path.
      File base = oldFile == null ? rootFolder : oldFile;
      // For base /r and name a/b, newFile is first /r/a/b and then /r/a, the folder that belongs
      // directly below the parent node.
      while (newFile.getParentFile() != null && !newFile.getParentFile().equals(base)) {
        newFile = newFile.getParentFile();
      }
      DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) currPath.getLastPathComponent();
      boolean present = false;
      // Uses File.equals, which compares paths, so a folder already listed under the parent is not
      // added a second time.
      for (int i = 0; i < parentNode.getChildCount(); i++) {
        present |= newFile.equals(((DefaultMutableTreeNode) parentNode.getChildAt(i)).getUserObject());
      }
      if (!present) {
        parentNode.add(new DefaultMutableTreeNode(newFile, true));
      }
      // Tells the model the parent's children changed so the tree redraws them.
      treeModel.nodeStructureChanged(parentNode);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void deleteFolder(ThemisFolder fld) {
    if (!fld.isEmpty()) {
      ThemisApplication.getInstance().getDialog()
              .showErrorDialog("Der Ornder ist nicht leer und kann nicht gelöscht werden!");
      return;
    }
    if (ThemisApplication.getInstance().getDialog()
            .showConfirmDialog("Soll der Ordner '" + fld.getFolderName() + "' wirklich gelöscht werden", "Ordner löschen")) {
      fld.getProjectFolder().delete();
      treeModel.nodeStructureChanged(root);
    }
  }

  // Only directories that contain no statistics.properties file are shown.
  private boolean checkFile(File f) {
    // Null and non-directory files also return false, so plain files never become nodes.
    return (f != null && f.isDirectory() && !(new File(f, "statistics.properties")).exists());
  }

  /**
   * Returns null when nothing is selected.
   */
  public DefaultMutableTreeNode getSelectedNode() {
    DefaultMutableTreeNode node = null;
    TreePath path = tree.getSelectionPath();
    if (path != null) {
      node = (DefaultMutableTreeNode) path.getLastPathComponent();
    }
    return node;
  }

  private void showChildren2(final DefaultMutableTreeNode node, final TreePath path) {
    logger.info("Showing children for "+node.getUserObject());
    SwingWorker<Void, File> worker = new SwingWorker<Void, File>() {
      @Override
      public Void doInBackground() {
        if (node.getUserObject() instanceof File) {
          File file = (File) node.getUserObject();
          if (checkFile(file)) {
            File[] files = fileSystemView.getFiles(file, true);
            logger.info("Found "+files.length+" files at "+file.getAbsolutePath());
            node.removeAllChildren();
            if (node.isLeaf()) {
              for (File child : files) {
                if (checkFile(child)) {
                  publish(new File[]{child});
                }
              }
            }
          }
        }
        return null;
      }

      @Override
      protected void process(List<File> chunks) {
        for (File child : chunks) {
          DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
          node.add(childNode);
        }
      }

      @Override
      protected void done() {
        tree.expandPath(path);
        treeModel.nodeStructureChanged(node);
      }
    };
    worker.execute();
  }

  /**
   * Runs inside a progress task titled with the loading text and rebuilds the node's children from
   * the folder listing; nodes whose user object is not a File are left untouched.
   */
  private void showChildren(final DefaultMutableTreeNode node, final TreePath path) {
    logger.info("Showing children for "+node.getUserObject());
    if (node.getUserObject() instanceof File) {
      ThemisTaskWithDialog.createTask("Verzeichnis wird geladen", (ph)->{
        File file = (File) node.getUserObject();
        if (checkFile(file)) {
          // The true argument asks the file system view to leave out hidden files.
          File[] files = fileSystemView.getFiles(file, true);
          logger.info("Found "+files.length+" files at "+file.getAbsolutePath());
          // Old children are dropped first, so repeated loads do not duplicate nodes, and the leaf
          // check then always lets the new children in.
          node.removeAllChildren();
          if (node.isLeaf()) {
            for (File child : files) {
              if (checkFile(child)) {
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
                node.add(childNode);              
              }
            }
          }
        }
        // The path is expanded and the model told of the change even when the folder failed the
        // check, so that node simply shows no children.
        tree.expandPath(path);
        treeModel.nodeStructureChanged(node);        
      });
    }
  }

  /**
   * A null argument opens a folder dialog starting at the current root; cancelling it leaves the
   * root unchanged.
   */
  private void chooseNewRootFolder(File f) {
    if (f == null) {
      f = new ThemisFileDialog("Stammordner wählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, rootFolder, null, null, null, false).getSelectedFile();
    }
    if (f != null) {
      // A project folder cannot be the root, so its parent is used instead, for example
      // /data/projA becomes /data.
      if (ThemisProject.isProjectFolder(f)) {
        ThemisApplication.getInstance().getDialog()
                .showWarningDialog("Achtung der ausgewählte Stammordner ist ein THEMIS Projekt. Es wurde der darüberliegende Ordner als Stammordner gesetzt.");
        f = f.getParentFile();
      }
      setThemisRootFolder(f);
    }
  }

  private void setThemisRootFolder(File f) {
    logger.info("Populating tree");
    // Only an existing directory replaces the root and the stored setting; otherwise the previous
    // root is reloaded.
    if (f != null && f.isDirectory()) {
      this.rootFolder = f;
      ThemisApplication.getInstance().getSettings().getFolderProjectRoot().setValue(f);
      root.setUserObject(f);
    }
    // Children are cleared before the reload so nodes from the old root do not remain.
    root.removeAllChildren();
    showChildren(root, new TreePath(root));
    // The welcome view then lists the projects of the new root without its subfolders.
    welcome.setIncludeSubfolder(false);
    welcome.populateProjectListFromFolder(new ThemisFolder(f));
  }

  private TreePath getPath(File f) {
    int rowCount = tree.getRowCount();
    for (int ii = 0; ii < rowCount - 1; ii++) {
      TreePath p = tree.getPathForRow(ii);
      Object o = p.getLastPathComponent();
      if (o instanceof DefaultMutableTreeNode) {
        Object u = ((DefaultMutableTreeNode) o).getUserObject();
        if (u == f) {
          return p;
        }
      }
    }
    return null;
  }

  ArrayList<TreePath> treestate = new ArrayList<TreePath>();


  private void storeTreeState() {
    treestate.clear();
    int rowCount = tree.getRowCount();
    for (int ii = 0; ii < rowCount - 1; ii++) {
      TreePath currPath = tree.getPathForRow(ii);
      TreePath nextPath = tree.getPathForRow(ii + 1);
      if (currPath.isDescendant(nextPath)) {
        treestate.add(currPath);
      }
    }
  }

  private void restoreTreeState() {
    tree.expandPath(new TreePath(root.getPath()));
    for (TreePath p : treestate) {
      tree.expandPath(p);
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    scroll = new javax.swing.JScrollPane();
    tree = new javax.swing.JTree();
    jPanel6 = new javax.swing.JPanel();
    btnSelectRootFolder = new javax.swing.JButton();
    jButton1 = new javax.swing.JButton();

    setLayout(new java.awt.BorderLayout());

    // Installs the model built in the constructor, which is why it is created before
    // initComponents runs.
    tree.setModel(treeModel);
    scroll.setViewportView(tree);

    add(scroll, java.awt.BorderLayout.CENTER);

    jPanel6.setBackground(new java.awt.Color(255, 255, 255));
    jPanel6.setLayout(new java.awt.GridBagLayout());

    btnSelectRootFolder.setFont(THEMIS.fontButton);
    org.openide.awt.Mnemonics.setLocalizedText(btnSelectRootFolder, org.openide.util.NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.btnSelectRootFolder.text")); // NOI18N
    btnSelectRootFolder.setToolTipText(org.openide.util.NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.btnSelectRootFolder.toolTipText")); // NOI18N
    btnSelectRootFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnSelectRootFolder.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnSelectRootFolderActionPerformed(evt);
      }
    });
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints.ipadx = 7;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel6.add(btnSelectRootFolder, gridBagConstraints);

    jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/refresh24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.jButton1.text")); // NOI18N
    jButton1.setToolTipText(org.openide.util.NbBundle.getMessage(DirectoryTreePanel.class, "DirectoryTreePanel.jButton1.toolTipText")); // NOI18N
    jButton1.setMinimumSize(null);
    jButton1.setPreferredSize(null);
    jButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButton1ActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints.ipadx = 7;
    gridBagConstraints.ipady = 7;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    jPanel6.add(jButton1, gridBagConstraints);

    add(jPanel6, java.awt.BorderLayout.SOUTH);
  }// </editor-fold>//GEN-END:initComponents

  private void btnSelectRootFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectRootFolderActionPerformed
    // A null argument makes the chooser open the folder dialog.
    chooseNewRootFolder(null);
  }//GEN-LAST:event_btnSelectRootFolderActionPerformed

  private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
    // Reload button: the current root's path is passed as a fresh File so the chooser goes through
    // its usual checks.
    File f = new File(((File) root.getUserObject()).getAbsolutePath());
    // Cleared so that, if the chooser does not set a valid directory (for example because the root
    // folder was deleted), the check below restores the previous root.
    rootFolder = null;
    chooseNewRootFolder(f);
    if (rootFolder == null) {
      rootFolder = f;
    }
  }//GEN-LAST:event_jButton1ActionPerformed


// Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton btnSelectRootFolder;
  private javax.swing.JButton jButton1;
  private javax.swing.JPanel jPanel6;
  private javax.swing.JScrollPane scroll;
  private javax.swing.JTree tree;
// End of variables declaration//GEN-END:variables
}
