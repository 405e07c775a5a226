/*
 * Colours and aligns the cells of a table backed by ThemisTableModel according to each row's
 * observation state. For every cell it asks the model whether the row is controlled, selected and
 * done, and it can work out due and overdue flags from the row's due date. It takes the colours
 * from ThemisColors or from the selection and checked colours in the settings. updateColors must
 * be called to load those settings colours, since the fields start as new ThemisColor objects.
 */
package at.grid.themis.application.observation;

import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.DisplayAttributes;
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

class ThemisTableCellRenderer extends DefaultTableCellRenderer
{

  ThemisColor colorSelect = new ThemisColor();
  ThemisColor colorChecked = new ThemisColor();


  /**
   * Read once at construction; updateColors refreshes it together with the colours.
   */
  boolean useDueDate = ThemisApplication.getInstance().getSettings().getObservationAttribute("duedate").isUsed();

  public void updateColors()
  {
    this.colorSelect = ThemisApplication.getInstance().getSettings().getObservationColorSelect();
    this.colorChecked = ThemisApplication.getInstance().getSettings().getObservationColorChecked();
    this.useDueDate = ThemisApplication.getInstance().getSettings().getObservationAttribute("duedate").isUsed();
  }

  @Override
  public Component getTableCellRendererComponent(
      JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column)
  {

    // DefaultTableCellRenderer returns itself, so the later setBackground, setText and alignment
    // calls act on c.
    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    ThemisTableModel tableModel = (ThemisTableModel) table.getModel();
    
    // Adds 3 pixels above and below and 2 at the sides around the border the superclass set.
    if(c instanceof JLabel)
    {
      ((JLabel)c).setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 2, 3, 2)), ((JLabel)c).getBorder()));
    }    

    c.setBackground(Color.WHITE);
    c.setForeground(Color.BLACK);
    boolean isControlled = tableModel.isControlled(row);
    boolean isSel = tableModel.isSelected(row);
    boolean isDone = tableModel.isDone(row);
    boolean isDue = false;
    boolean isOverdue = false;
    if (useDueDate)
    {
      Date duedate = tableModel.getDueDate(row);
      Date refDateDue = ThemisApplication.getInstance().getAppointmentInfoDate();
      CmsEvent ev = ThemisApplication.getInstance().getProject().getCurrentEvent();
      // Due is measured against the appointment info date, and overdue against the current event's
      // date or now. A due date equal to the event date counts as overdue; a missing due date
      // counts as due but never as overdue.
      Date refdateOverdue = ev == null ? new Date() : ev.getDateAttribute("date").getDate();
      isDue = duedate == null ? true : duedate.before(refDateDue);
      isOverdue = duedate == null ? false : !duedate.after(refdateOverdue);
    }
    int type = tableModel.getObservationType(row);
    DisplayAttributes disp = ThemisColors.getObservationColor(type, isControlled, isDone, isDue, isOverdue);

    // Selection colours apply only from the third column on, so columns 0 and 1 keep the state
    // colour; otherwise the checked colour takes priority over the per-type colour.
    if (isSel && (column > 1))
    {
      setBackground(colorSelect.getBackground());
      setForeground(colorSelect.getForeground());
    } else
    {


      if (isControlled)
      {
        setBackground(colorChecked.getBackground());
        setForeground(colorChecked.getForeground());
      } else
      {
        setBackground(disp.color);
        setForeground(disp.textColor);
      }
    }
    // Dates are shown in the application's time zone; the listed flag-like columns are centred and
    // the rest are aligned leading.
    if (value instanceof Date)
    {
      setText(Util.formatDate((Date) value, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
      setHorizontalAlignment(SwingConstants.CENTER);
    } else if ("done".equals(tableModel.columns.get(column).sqlselect)

        || "control".equals(tableModel.columns.get(column).sqlselect)
        || "priority".equals(tableModel.columns.get(column).sqlselect)
        || "sound".equals(tableModel.columns.get(column).sqlselect)
        || "hasimage".equals(tableModel.columns.get(column).sqlselect)
        || "hasaudio".equals(tableModel.columns.get(column).sqlselect))
    {
      setHorizontalAlignment(SwingConstants.CENTER);
    } else
    {
      setHorizontalAlignment(SwingConstants.LEADING);
    }

    return c;
  }
}
