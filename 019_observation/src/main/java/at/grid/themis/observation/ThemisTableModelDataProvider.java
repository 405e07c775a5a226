/*
 * Callback contract through which ThemisTableModel has its columns built and reports selection
 * changes; it also declares sorting, refresh, column move and column width operations.
 */
package at.grid.themis.observation;

public interface ThemisTableModelDataProvider 
{
    public void initialiseTableColumns(ThemisTableModel tableModel);
    public void setTableSort(String sort);
    public void updateTableModel();
    public void moveTableColumn(int colFrom, int colTo);    
    public void changeColumnWidth(String id, ThemisTableModel.TableColumn tableCol);
    public void selectionChanged();             // table selection changed
    public void selectionChanged(long id);      // specific observation id changed
    
}
