/*
 * Handles mouse events on a table header backed by ThemisTableModel. A click on model column 0
 * inverts the row selection, and a click on any other column sorts by that column's sqlselect and
 * reloads through the data provider. On release, every column's current width is compared with the
 * width stored in the model, and changed widths are written back and passed to the data provider.
 */
package at.grid.themis.observation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ThemisTableColumnHeaderListener extends MouseAdapter {
    JTable table = null;    
    TableColumnModel colModel;    
    ThemisTableModel m;    
    int from=0;
    int to=0;   
    boolean dragged = false;
    
    public ThemisTableColumnHeaderListener(JTable table) {
        this.table = table;
        colModel = table.getColumnModel();
        m = (ThemisTableModel)table.getModel();
    }
    
    
    
    @Override
    public void mouseClicked(MouseEvent evt) {
        
        // The view column under the pointer is mapped to its model index, so sorting follows the
        // column even after reordering; a click outside any column gives -1 and is ignored.
        int colidx = table.convertColumnIndexToModel(table.columnAtPoint(evt.getPoint()));
        if (colidx < 0) { return; }
        if (colidx == 0) {
            ThemisTableModel tm = (ThemisTableModel)table.getModel();
            tm.invertSelection();
            table.setModel(tm);
            table.repaint();
        } else {
            ThemisTableModel tm = (ThemisTableModel)table.getModel();
            ThemisTableModel.TableColumn col = tm.columns.get(colidx);
            tm.dataProvider.setTableSort(col.sqlselect);
            tm.dataProvider.updateTableModel();
        }
    }
    
    
    public void mousePressed(MouseEvent e) {
        from = table.columnAtPoint(e.getPoint());
        dragged=false;
    }
    
    
    public void mouseDragged(MouseEvent evt) {
        dragged=true;
    }
    
    public void mouseMoved(MouseEvent e) {
        dragged=true;
     }
    
    
    public void mouseReleased(MouseEvent e) { 
        
        to = table.columnAtPoint(e.getPoint());
        ThemisTableModel tm = (ThemisTableModel)table.getModel();
        
        // Starts at 1, so the width of column 0 is never stored. Each model index is mapped to its
        // view column to read the width the user sees.
        for (int ii = 1; ii < tm.columns.size(); ii++) {
            TableColumn column = table.getColumnModel().getColumn(table.convertColumnIndexToView(ii));                                 
            int modelIndex = column.getModelIndex();
            int width = column.getWidth();
            ThemisTableModel.TableColumn col = ((ThemisTableModel)table.getModel()).columns.get(modelIndex);  
            int width0 = col.width;
            
            // width was resized, put it to the table model and save it at once
            if (width != width0) {
                col.width = width;
                tm.dataProvider.changeColumnWidth(col.sqlselect, col); 
            } 
        }  
        
    }
     
}
