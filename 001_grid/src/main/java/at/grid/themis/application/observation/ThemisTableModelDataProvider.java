package at.grid.themis.application.observation;

/**
 * Interface class to be implemented by the Component that wants to define
 * several settings on the table model. This includes mainly the initialiseTableColumns function,
 * which adds all columns (e.g. checkbox in column 0). 
 */
public interface ThemisTableModelDataProvider {

    public void initialiseTableColumns(ThemisTableModel model);

    public void setTableSort(String sort);

    public void updateTableModel();

    public void moveTableColumn(int fromIndex, int toIndex);

    public void changeColumnWidth(String columnSqlCode, ThemisTableModel.TableColumn column);
    
    /**
     * Called without an id for general selection changes, and with an observation id when a row's
     * check box is ticked.
     */
    public void selectionChanged();

    public void selectionChanged(long obsv_id);
}
