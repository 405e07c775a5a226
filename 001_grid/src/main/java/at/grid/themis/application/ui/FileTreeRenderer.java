/*
 * Draws each node of the folder tree as a label with THEMIS's large list font, a folder icon and
 * THEMIS's list colours for selected and unselected rows. The text comes from the node's user
 * object: a File shows its name, a String itself, null the fixed label STAMMORDNER, and any other
 * object a question mark.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;

import java.awt.Component;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class FileTreeRenderer extends DefaultTreeCellRenderer {

    ImageIcon iconFolder = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/folder24.gif"));
    ImageIcon iconRoot = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/treeroot24.gif"));
    ImageIcon iconOpen = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/tree-plus24.gif"));
    ImageIcon iconClose = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/tree-minus24.gif"));

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // The superclass call first sets the selected field and the default label state, so the
        // font, icon, colours and text set below override it.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        TreeNode parent = node.getParent();
        boolean isRoot = (parent == null) || (parent.getParent() == null);

        setFont(THEMIS.fontListBig);

        if(isRoot) {
            setIcon(iconFolder);
        } else {
            setIcon(iconFolder);
        }

        // selected was set from sel by the superclass call above.
        if (selected) {
            setBackground(THEMIS.COLOR_LIST_SELECTION_BG);
            setForeground(THEMIS.COLOR_LIST_SELECTION_FG);

        } else {
            setBackground(THEMIS.COLOR_LIST_BG);
            setForeground(THEMIS.COLOR_LIST_FG);
        }

        // DirectoryTreePanel's root node holds null when it was created with a null folder.
        if(node.getUserObject() == null) {
            this.setText("STAMMORDNER");
        } else if (node.getUserObject() instanceof File) {
            setText(((File) node.getUserObject()).getName());
        } else if (node.getUserObject() instanceof String) {
            setText((String) node.getUserObject());
        } else {
            setText("?");
        }
        return this;
    }
}
