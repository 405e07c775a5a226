/*
 * Paints table cells from the ThemisTableModel behind the table, not from the JTable's own
 * selection state. Rows the model marks as selected get the configured selection colors in their
 * first two columns. Every other cell is colored by its row's color level.
 */
package at.grid.themis.application.observation;

import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *
 * Color renderer for tables showing locations or observations. 
 * Selection colors are read from the application settings. 
 */
class ThemisTableLocationCellRenderer extends DefaultTableCellRenderer {
    /**
     * These are empty colors until updateColors copies in the settings values, so it must run
     * before selected rows show the configured colors.
     */
    ThemisColor colorSelect = new ThemisColor();
    ThemisColor colorChecked = new ThemisColor();
    
    public void updateColors() {
        colorSelect = ThemisApplication.getInstance().getSettings().getObservationColorSelect();
        colorChecked = ThemisApplication.getInstance().getSettings().getObservationColorChecked();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass returns this renderer itself, so the setBackground calls below override
        // the white and black defaults set on c.
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        ThemisTableModel tableModel = (ThemisTableModel) table.getModel();
        c.setBackground(Color.WHITE);
        c.setForeground(Color.BLACK);
        boolean isSel = tableModel.isSelected(row);
        // Only columns 0 and 1 show the selection; the other cells of a selected row fall through
        // to the color level.
        if (isSel && column <= 1) {
            setBackground(colorSelect.getBackground());
            setForeground(colorSelect.getForeground());
        } else {
            // Level 1 gives the due color with black text, level 2 the overdue color with white
            // text, and any other level white.
            switch (tableModel.getColorLevel(row)) {
                case 1:
                    setBackground(ThemisColors.COLOR_DUE);
                    setForeground(ThemisColors.black);
                    break;
                case 2:
                    setBackground(ThemisColors.COLOR_OVERDUE);
                    setForeground(ThemisColors.white);
                    break;
                default:
                    setBackground(ThemisColors.white);
                    setForeground(ThemisColors.black);
            }
        }
        return c;
    }
}
