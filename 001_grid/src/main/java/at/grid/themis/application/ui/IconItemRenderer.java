/*
 * Renders list cells for items that carry an icon key and optional colours, drawing each one as
 * its text with an icon from a fixed table of bundled images. Two shared instances exist: one
 * draws a gray frame around the selected cell and one never does, and both load the full table
 * once when the class initialises. For each cell the standard list renderer first sets the text
 * and selection colours, and the item's own colours then override them when given. Keys that are
 * not in the table leave the cell without an icon.
 */
package at.grid.themis.application.ui;

import at.grid.themis.ontology.interfaces.IconItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

public class IconItemRenderer extends DefaultListCellRenderer {
    /**
     * Icon key to image. It is filled by the no-argument constructor, which the other constructor calls.
     */
    private Map<String, ImageIcon> iconMap = new HashMap<String, ImageIcon>();

    /**
     * Both instances are built during class initialisation, so every listed image resource must be
     * on the classpath before the renderer can be used; ImageIcon fails on a null resource URL.
     */
    private static final IconItemRenderer INSTANCE = new IconItemRenderer();
    private static final IconItemRenderer INSTANCE_NOBORDER = new IconItemRenderer(false);

	/**
	 * The field initialiser sets this to true before any constructor body runs; only the boolean
	 * constructor changes it afterwards.
	 */
	boolean withBorder = true;
	
    /**
     * Returns the shared framed instance; as with any Swing renderer, the same component is reused
     * for every cell of every list that uses it.
     */
    public static IconItemRenderer getInstance() {
    	return INSTANCE;
    }

    /**
     * Returns the shared instance whose selected cells get no frame, only the selection colours.
     */
    public static IconItemRenderer getInstanceNoBorder() {
    	return INSTANCE_NOBORDER;
    }

    private IconItemRenderer() {
    	// A transparent 16x16 placeholder, so an item can ask by key for an icon that shows
    	// nothing.
    	iconMap.put("key_empty", new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
        
    	// The paths are absolute class resources, resolved against the classpath root rather than
    	// this class's package.
    	iconMap.put("key_import", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/import.png")));
    	iconMap.put("key_export", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/export.png")));
    	iconMap.put("key_export_zip", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_zip_export.gif")));
    	// key_duplicate and key_copy both point at copy.gif, but each key gets its own ImageIcon
    	// object.
    	iconMap.put("key_duplicate", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy.gif")));
    	iconMap.put("key_delete", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove.gif")));
    	
    	iconMap.put("key_add", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2.gif")));
    	iconMap.put("key_add_folder", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_createProject.gif")));
    	iconMap.put("key_rename", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs.gif")));

    	// Lookup uses exact, case-sensitive string equality, so an item's getIconKey must return
    	// these keys character for character.
    	iconMap.put("key_time", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_viewEvent.gif")));
    	iconMap.put("key_date", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/calendar.gif")));
    	iconMap.put("key_barcode", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/qr-code.gif")));
    	iconMap.put("key_text", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/text.gif")));
    	iconMap.put("key_checkbox", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_selectAllObs.gif")));
    	iconMap.put("key_list", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/view-details.gif")));
    	iconMap.put("key_person", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/contacts.gif")));
    	iconMap.put("key_image", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/photo.gif")));

    	iconMap.put("key_plan", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan.gif")));
    	iconMap.put("key_gps", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/marker-16.gif")));
    	iconMap.put("key_number", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/number.png")));
    	iconMap.put("key_measure", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/measure.png")));
    	iconMap.put("key_sum", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/sum.png")));
    	iconMap.put("key_assessment", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/assessment.png")));
    	iconMap.put("key_file", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/document.png")));

    	iconMap.put("key_icon", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/icon.png")));
    	iconMap.put("key_group", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/group.png")));
    	iconMap.put("key_prefix_suffix", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/prefixsuffix.png")));
    	iconMap.put("key_lock", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/lock.gif")));

    	iconMap.put("key_seal", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/signature.gif")));
    	iconMap.put("key_unlock", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/unlock.gif")));
    	iconMap.put("key_merge", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/merge.png")));

    	iconMap.put("key_cal_add", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/calendar_add.png")));
    	iconMap.put("key_cal_del", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/calendar_remove.png")));

    	iconMap.put("key_rotate_right", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_rotateCW-16.gif")));
    	iconMap.put("key_rotate_left", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/rotate-16.gif")));
    	iconMap.put("key_up", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_up_16.gif")));
    	iconMap.put("key_down", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down_16.gif")));
    	iconMap.put("key_plan_change", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/layers-16.gif")));
    	iconMap.put("key_add_list", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add-list-16.gif")));
    	iconMap.put("key_clear_list", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/wipe.png")));

    	iconMap.put("key_stats", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/chart.png")));
    	iconMap.put("key_report", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/exel-16.gif")));

    	iconMap.put("key_building", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/home-16.gif")));
    	iconMap.put("key_trash", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/trash.png")));

    	iconMap.put("key_checklist", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/checklist16.gif")));
    	iconMap.put("key_status_open", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_filterMangel_1.gif")));
    	iconMap.put("key_status_done", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm.gif")));
    	iconMap.put("key_copy", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy.gif")));
    	iconMap.put("key_checkout", new ImageIcon(getClass().getResource("/at/grid/themis/application/media/checkout.gif")));
}
    /**
     * Runs the full table setup through this() first and then overrides the border flag, so both
     * instances hold the same keys in separate maps.
     */
    private IconItemRenderer(boolean withBorder) {
    	this();
    	this.withBorder = withBorder;
    }

    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The standard renderer sets the text and the list's selection or normal colours, and it
        // clears the icon for a value that is not itself an Icon; everything below adjusts that
        // label.
        JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Both borders are 3 pixels wide, so selecting a cell in the framed variant changes its
        // outline but not its size.
        lbl.setBorder(withBorder ? (isSelected ? BorderFactory.createLineBorder(Color.GRAY, 3) : BorderFactory.createEmptyBorder(3, 3, 3, 3)) : BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // Any non-null value must implement IconItem or this cast throws; null is allowed and
        // gives an empty cell.
        IconItem act = (IconItem) value;
        if (act != null) {
            lbl.setText(act.toString());
            // An unknown or null key finds nothing, so the icon cleared by the standard renderer
            // stays empty.
            ImageIcon icon = iconMap.getOrDefault(act.getIconKey(), null);
            if (icon != null) {
            	lbl.setIcon(icon);
            }
            // -1 means no custom color
            int c = act.getForegroundColor();
            // new Color(int) reads the value as 0xRRGGBB and ignores the top byte, so 0xFF0000
            // gives red; plain white must be written as 0xFFFFFF, because -1 is the marker that
            // keeps the standard colour.
            if (c != -1)
            	lbl.setForeground(new Color(c));
            c = act.getBackgroundColor();
            // This overrides the background even in a selected cell, so an item with its own
            // background hides the selection colour; the framed variant still marks selection with
            // its border.
            if (c != -1)
            	lbl.setBackground(new Color(c));
        } else {
            lbl.setText("");
        }

        return lbl;
    }
}
