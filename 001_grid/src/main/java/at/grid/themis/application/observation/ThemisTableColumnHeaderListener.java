/*
 * Handles mouse events on the header of a ThemisTableModel table. Clicks either sort or toggle the
 * selection, and releases store any column widths the user changed. Both the sort order and the
 * widths go to the model's dataProvider.
 */
package at.grid.themis.application.observation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ThemisTableColumnHeaderListener extends MouseAdapter {

  JTable table = null;
  TableColumnModel colModel;
  ThemisTableModel m;
  int from = 0;

  int to = 0;

  boolean dragged = false;

  public ThemisTableColumnHeaderListener(JTable t)
  {
    table = t;
    colModel = table.getColumnModel();
    m = (ThemisTableModel) table.getModel();
  }

  public void mouseClicked(MouseEvent evt)
  {

    // The view index is converted to a model index, so moved columns still map to the right model
    // column; a click outside any column gives -1 and is ignored.
    int colidx = table.convertColumnIndexToModel(table.columnAtPoint(evt.getPoint()));
    if (colidx < 0)
    {
      return;
    }

    // Model column 0 inverts the model's selection; setting the same model again and repainting
    // shows the result.
    if (colidx == 0)
    {
      ThemisTableModel tm = (ThemisTableModel) table.getModel();
      tm.invertSelection();
      table.setModel(tm);
      table.repaint();
    } else
    {
      ThemisTableModel tm = (ThemisTableModel) table.getModel();
      ThemisTableModel.TableColumn col = tm.columns.get(colidx);

      // The data provider sorts by the column's sqlselect and then rebuilds the table model.
      tm.dataProvider.setTableSort(col.sqlselect);
      tm.dataProvider.updateTableModel();
    }
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    from = table.columnAtPoint(e.getPoint());
    dragged = false;
  }

  @Override
  public void mouseDragged(MouseEvent evt)
  {
    dragged = true;
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    dragged = true;
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    to = table.columnAtPoint(e.getPoint());

    // Model column 0 is skipped. For each other column, the on-screen width is compared with the
    // stored one, and only changed widths are saved.
    ThemisTableModel tm = (ThemisTableModel) table.getModel();

    // store changed column widths
    for (int ii = 1; ii < tm.columns.size(); ii++)
    {
      TableColumn column = table.getColumnModel().getColumn(table.convertColumnIndexToView(ii));

      column.getModelIndex();


      int width = column.getWidth();

      ThemisTableModel.TableColumn col = ((ThemisTableModel) table.getModel()).columns.get(ii);

      int width0 = col.width;
      if (width != width0)
      {

        col.width = width;
        tm.dataProvider.changeColumnWidth(col.sqlselect, col);

      }

    }

  }
}
