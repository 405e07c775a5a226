/*
 * Renders list cells for CMS elements as a title plus a 35-pixel icon found by file name. Basic
 * elements take the name from their file attribute and summaries from their icon file; any other
 * value shows a fixed placeholder text. The icon is looked up first in the current project's icon
 * uploads and then as a class resource, and a transparent blank icon is used whenever neither
 * loads.
 */
package at.grid.themis.application.ui;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class IconElementCellRenderer extends DefaultListCellRenderer {

	/**
	 * A transparent 35x35 image, the same size the loaded icons are scaled to, shown whenever no
	 * icon can be found.
	 */
	ImageIcon emptyIcon = new ImageIcon(new BufferedImage(35, 35, BufferedImage.TYPE_INT_ARGB));
	boolean withIcon = true;
	
	public IconElementCellRenderer() {
		setHorizontalTextPosition(SwingConstants.RIGHT);
		setHorizontalAlignment(SwingConstants.LEFT);
	}
	
	/**
	 * Unlike the no-argument constructor, this one leaves the default text position and alignment
	 * in place.
	 */
	public IconElementCellRenderer(boolean withIcon) {
		this.withIcon = withIcon;
	}


	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		// A null value returns the component unchanged, so it still shows whatever the previous
		// cell set.
		if (value != null) {
			if (value instanceof CmsBasicElement) {
				CmsBasicElement item = (CmsBasicElement) value;
				setText(item.getTitle());
				String fn = item.getAttribute("file");
				if (withIcon) setIconFromFilename(fn);
			} else if (value instanceof CmsElementSummary) {
				CmsElementSummary item = (CmsElementSummary) value;
				setText(item.getTitle());
				String fn = item.getIconFile();
				if (withIcon) setIconFromFilename(fn);
			} else {
				setText("<unbekannt>");
			}
			this.setFont(THEMIS.fontListBig);
			setEnabled(true);
			if (isSelected) {
				this.setBackground(THEMIS.COLOR_LIST_SELECTION_BG);
				this.setForeground(THEMIS.COLOR_LIST_SELECTION_FG);
			} else {
				this.setBackground(THEMIS.COLOR_LIST_BG);
				this.setForeground(THEMIS.COLOR_LIST_FG);
			}
			setBorder(new EmptyBorder(3,3,3,3));
		}
		
		return this;

	}

	protected void setIconFromFilename(String fn) {
		if (fn!=null) {
			try {
				File iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", fn);
				// Only a regular file counts; a missing upload or a directory falls through to the
				// class resource lookup.
				if (iconFile.exists() && iconFile.isFile()) {
					BufferedImage img = ImageHelper.loadImage(iconFile);
					setIcon(new ImageIcon(Util.resizeImage(img, 35, 35)));
				} else {
					// fall back to a bundled resource of that name
					BufferedImage img = ImageHelper.loadImage(getClass().getResource(fn));
					setIcon(new ImageIcon(Util.resizeImage(img, 35, 35, BufferedImage.TYPE_INT_ARGB)));
				}
			} catch (Exception ex) {
				setIcon(emptyIcon);
			}
		} else {
			setIcon(emptyIcon);
		}
	}
}
