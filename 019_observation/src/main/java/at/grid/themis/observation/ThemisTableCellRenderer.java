/*
 * Colours and aligns each cell of a table backed by ThemisTableModel according to the row's
 * observation state. updateColors reloads the selection and checked colours and the due-date flag
 * from the settings; until it is first called, the two colours are fresh ThemisColor objects. For
 * every cell, the row's controlled, selected, done and due flags pick the colour, and the column
 * decides the alignment.
 */
package at.grid.themis.observation;

import at.grid.themis.ontology.DisplayAttributes;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColor;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders cells in THEMIS table by considering color attributes of observation state
 * 
 */
class ThemisTableCellRenderer extends DefaultTableCellRenderer {
    
    ThemisColor colorSelect = new ThemisColor();
    ThemisColor colorChecked = new ThemisColor();
    /**
     * Read at construction; later settings changes take effect only through updateColors.
     */
    boolean useDueDate =  ThemisApplication.getInstance().getSettings().getObservationAttribute("duedate").isUsed();
    
    
    /**
     * Retrieves the color setting of the observation attribute and converts to foreground and background color
     */
    public void updateColors() {
        colorSelect = ThemisApplication.getInstance().getSettings().getObservationColorSelect();
        colorChecked = ThemisApplication.getInstance().getSettings().getObservationColorChecked();
        useDueDate =  ThemisApplication.getInstance().getSettings().getObservationAttribute("duedate").isUsed();
    }
    
    @Override
    public  Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
        
        
        // default renderer, this could be JLabel
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        // The table's model must be a ThemisTableModel, otherwise this cast throws.
        ThemisTableModel tableModel =(ThemisTableModel) table.getModel();       
        // Wraps the border the superclass has just set in 3 pixels of vertical and 2 pixels of
        // horizontal padding.
        if (c instanceof JLabel) {                        
            ((JLabel) c).setBorder(new CompoundBorder(
                    new EmptyBorder(new Insets(3,2,3,2)),
                    ((JLabel)c).getBorder()));
        }
        
        // defining colors or row by first required observation data
        c.setBackground(Color.WHITE);
        c.setForeground(Color.BLACK);
        
        // These flags come from the inner model, not from the JTable selection state passed in.
        boolean isControlled = tableModel.isControlled(row);
        boolean isSel = tableModel.isSelected(row); // selection status in inner table model
        boolean isDone = tableModel.isDone(row);
        
        // due date overdue
        boolean isDue = false;
        boolean isOverdue = false;
        
        if (useDueDate) {
        
            Date duedate = tableModel.getDueDate(row);
            Date refDateDue =  ThemisApplication.getInstance().getAppointmentInfoDate();
            CmsEvent ev = ThemisApplication.getInstance().getProject().getCurrentEvent();
            Date refdateOverdue = ev == null ? new Date() : ev.getDateAttribute("date").getDate();

            // A row is due when it has no due date or the date lies before the appointment info
            // date. It is overdue only when a date is set and is not after the current event's
            // date, or the present time when there is no current event, so a due date equal to the
            // event date counts as overdue.
            isDue = duedate==null ? true : duedate.before(refDateDue);     // due if unset or due before            
            isOverdue = duedate==null ? false : !duedate.after((refdateOverdue));  // overdue if set and overdue or same           
        }
        
        int type = tableModel.getObservationType(row); 
        DisplayAttributes disp = ThemisColors.getObservationColor(type, isControlled, isDone, isDue, isOverdue);
        
        // The selection colour takes precedence but only from column 2 on, then the checked colour
        // for controlled rows, then the type colour from ThemisColors. The white and black set
        // above are replaced here because the superclass returns this renderer as the component.
        if ((isSel && column>1)) {  // selected rows
            this.setBackground(colorSelect.getBackground());
            this.setForeground(colorSelect.getForeground());            
        } else if (isControlled) {
            this.setBackground(colorChecked.getBackground());
            this.setForeground(colorChecked.getForeground());
        } else {
            this.setBackground(disp.color);
            this.setForeground(disp.textColor);
        }
        
        // Dates are formatted in the application's time zone and centred; the flag columns named
        // by sqlselect are centred, and all others are leading.
        if (value instanceof Date) {                  
            this.setText(Util.formatDate((Date)value,Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));             
            this.setHorizontalAlignment(SwingConstants.CENTER);   
            
        } else if (   "done".equals(tableModel.columns.get(column).sqlselect) || 
                    "control".equals(tableModel.columns.get(column).sqlselect) ||
                     "priority".equals(tableModel.columns.get(column).sqlselect) ||
                     "sound".equals(tableModel.columns.get(column).sqlselect) ||
                     "hasimage".equals(tableModel.columns.get(column).sqlselect) ||
                     "hasaudio".equals(tableModel.columns.get(column).sqlselect) ) {    
            this.setHorizontalAlignment(SwingConstants.CENTER);
        } else {
            this.setHorizontalAlignment(SwingConstants.LEADING);
        }
        
        
        
        return c;                
    }    
}
