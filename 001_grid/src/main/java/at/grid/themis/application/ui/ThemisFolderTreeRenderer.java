/*
 * Renders tree nodes in the large list font with one of two icons: a folder for folder objects and
 * for the top two levels of the tree, and a list symbol for everything else.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisFolder;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class ThemisFolderTreeRenderer extends DefaultTreeCellRenderer {
	
	ImageIcon iconFolder = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/folder24.gif"));
	ImageIcon iconList = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/list24.gif"));
	ImageIcon iconOpen = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/tree-plus24.gif"));
	ImageIcon iconClose = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/tree-minus24.gif"));

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		// Collapsed nodes get the plus image and expanded ones the minus image as their closed and
		// open icons; the icon set below still replaces the label's own icon.
		setClosedIcon(iconOpen);
		setOpenIcon(iconClose);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
    	TreeNode parent = node.getParent();
    	// True for the root itself and its direct children, so when the root is hidden the first
    	// visible level still shows folders.
    	boolean isRoot = (parent == null || parent.getParent() == null);
		setFont(THEMIS.fontListBig);
		if (node.getUserObject() instanceof ThemisFolder) {
			ThemisFolder themisfolder = (ThemisFolder) node.getUserObject();
			setIcon(iconFolder);
		} else if (isRoot) {
			setIcon(iconFolder);
		} else {
	        setIcon(iconList);
		}

		return this;
	}
}
