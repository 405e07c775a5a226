/*
 * Colors each cell of a ThemisTableModel table from that model's row state: selected rows get the
 * configured selection colors in their first two columns, and other cells get a color chosen by
 * the row's color level. updateColors loads both configured colors from the application settings,
 * and until it runs the selection color is a fresh ThemisColor.
 */
package at.grid.themis.observation;

import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ThemisTableLocationCellRenderer extends DefaultTableCellRenderer
{
   

    ThemisColor colorSelect = new ThemisColor();
    ThemisColor colorChecked = new ThemisColor();

    public void updateColors()
    {
        colorSelect = ThemisApplication.getInstance().getSettings().getObservationColorSelect();
        colorChecked = ThemisApplication.getInstance().getSettings().getObservationColorChecked();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column)
    {
        Component c =
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Installing this renderer on a table whose model is not a ThemisTableModel throws
        // ClassCastException here.
        ThemisTableModel tableModel = (ThemisTableModel)table.getModel();
        
        c.setBackground(Color.WHITE);
        c.setForeground(Color.BLACK);
        boolean isSel = tableModel.isSelected(row);        
        if (isSel && column <=1)
        {
            // These setters also act on c, because DefaultTableCellRenderer returns itself from
            // the super call.
            setBackground(colorSelect.getBackground());
            setForeground(colorSelect.getForeground());
        }
        else
        {
            // Level 1 gives black on COLOR_DUE, level 2 gives white on COLOR_OVERDUE, and any
            // other value gives black on white.
            switch (tableModel.getColorLevel(row))
            {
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
