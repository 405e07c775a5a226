/*
 * Holds the rows and checkbox selection of an observation or location table and turns each cell
 * into a value for display. Each row lives in three parallel lists (the data record, its
 * observation id and its selected flag), and addRow keeps them aligned by index. A separate list
 * of column descriptors decides what each column reads from the record and which class it reports.
 * Column setup is handed to the data provider from initialise. Selection changes go either to the
 * provider or to the project's selection manager, and column 0 is the checkbox column backed by
 * the selected list.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/** 
 * This class provides the data model for a table of observations or locations.
 * 
 * The column setup is done by a class that implements ThemisTableModelDataProvider,
 * which is also notified each time the selection changes.
 * 
 */
public class ThemisTableModel extends AbstractTableModel {

    /**
     * Index i of rows, observationids and selected all describe the same table row; addRow, clear
     * and initialise change their lengths together.
     */
    ArrayList<DataRecord> rows = new ArrayList<DataRecord>();
    ArrayList<Long> observationids = new ArrayList<Long>();
    ArrayList<Boolean> selected = new ArrayList<Boolean>();
    /**
     * These are column descriptors in model order; setTableColumnWidth matches them by position to
     * the JTable's column model.
     */
    ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * This is the anchor row for range selection; -1 means no anchor, and then
     * setSelectedRowIntervalTo selects a single row instead.
     */
    int lastRowSelection = -1;
    JTable table;
    ThemisTableModelDataProvider dataProvider;

    public ThemisTableModel(JTable table, ThemisTableModelDataProvider provider) {
        this.table = table;
        dataProvider = provider;
    }

    /**
     * Empties the rows, the selection and the descriptors, then lets the provider rebuild the
     * columns; without a provider the model has no columns.
     */
    public void initialise() {
        columns.clear();
        rows.clear();
        observationids.clear();
        selected.clear();
        if (dataProvider != null) {
            dataProvider.initialiseTableColumns(this);
        }
    }

    public void setDataProvider(ThemisTableModelDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void clear() {
        rows.clear();
        observationids.clear();
        selected.clear();
    }

    /**
     * Adds a view column whose model index is idx and whose identifier is the attribute id.
     */
    public TableColumn addTableColumn(ThemisAttribute ta, int idx) {
        TableColumn col = new TableColumn(ta, idx);
        columns.add(col);
        TableColumnModel cm = table.getColumnModel();
        javax.swing.table.TableColumn c =
                new javax.swing.table.TableColumn(idx);
        c.setIdentifier(col.ta.getId());
        cm.addColumn(c);
        return col;
    }
    
    /**
     * The view column points at the descriptor's position in columns. The descriptor has no select
     * code or format, so getColumnClass reports it as String.
     */
    public TableColumn addTableColumn(String t, int w) {
        TableColumn col = new TableColumn(t, w);
        columns.add(col);
        TableColumnModel cm = table.getColumnModel();
        javax.swing.table.TableColumn c = 
                new javax.swing.table.TableColumn(columns.indexOf(col));
        c.setIdentifier(t);
        cm.addColumn(c);
        return col;
    }

    /**
     * Adds only a descriptor, with format "boolean", so getColumnClass reports Boolean; no view
     * column is added here.
     */
    public void addCheckColumn(int idx) {
        columns.add(new TableColumn("", "chk", 20, "boolean", idx));
    }

    public ThemisAttribute getThemisAttribute(int idx) {
        if (idx >= 0 && idx < columns.size()) {
            return columns.get(idx).ta;
        }
        return null;
    }

    /**
     * Copies each descriptor's width onto the view column at the same position, so the column
     * model must hold at least as many columns as the descriptor list. The last column absorbs any
     * leftover width.
     */
    public void setTableColumnWidth(JTable t) {
        if (columns.isEmpty()) {
            return;
        }
        t.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumnModel cm = t.getColumnModel();
        for (int ii = 0; ii < columns.size(); ii++) {
            cm.getColumn(ii).setWidth(columns.get(ii).width);
            cm.getColumn(ii).setPreferredWidth(columns.get(ii).width);
        }
    }

    @Override
    public String getColumnName(int col) {
        return columns.get(col).header;
    }

    /**
     * The select code is tested before the format, so "done" and "control" columns stay String
     * even when their format is "boolean". Only after that do "boolean" and "date" give Boolean
     * and Date.
     */
    @Override
    public Class getColumnClass(int columnIndex) {
        String f = columns.get(columnIndex).format;
        String code = columns.get(columnIndex).sqlselect;
        if ("done".equals(code) || "control".equals(code)) {
            return String.class;
        } else if ("iconfile".equals(code)) {
            return Icon.class;
        } else if ("boolean".equals(f)) {
            return Boolean.class;
        } else if ("date".equals(f)) {
            return Date.class;
        }
        return String.class;
    }

    /**
     * Only the checkbox column can be edited; edits arrive through setValueAt.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        if (column == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Matches rows by stored observation id, while setSelectedLocationIds matches them by the
     * record's meta_id. Neither method notifies the provider or the selection manager.
     */
    public void setSelectedObservationIds(ArrayList<Long> ids) {
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, ids.contains(observationids.get(ii)));
        }
    }

    public void setSelectedLocationIds(ArrayList<Long> ids) {
        for (int ii = 0; ii < rows.size(); ii++) {
            selected.set(ii, ids.contains(rows.get(ii).getLong("meta_id")));
        }
    }

    public void invertSelection() {
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, !selected.get(ii));
        }
        dataProvider.selectionChanged();
    }

    /**
     * Selects every row unless all are already selected, in which case it clears them all. With 3
     * of 5 checked, cnt is 3 < 5, so all five become selected; with 5 of 5, all are cleared.
     */
    public void selectAllOrNone() {
        if (selected.size() == 0) {
            return;
        }
        int cnt = 0;
        for (Boolean b : selected) {
            if (b != null && b == true) {
                cnt++;
            }
        }
        boolean setsel = cnt < selected.size();
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, setsel);
        }
        dataProvider.selectionChanged();
    }

    /**
     * Leaves only the given row checked, reports the selected ids to the project's selection
     * manager and makes the row the range anchor.
     */
    public void setSelectedRow(int row) {
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, ii == row);
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), true, dataProvider);
        lastRowSelection = row;
    }


    public void setSelectedRowInterval(int row1, int row2) {
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, (ii >= row1 && ii <= row2));
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), true, this);
        lastRowSelection = row2;
    }
    
    /**
     * Selects the inclusive range between the anchor and row in either direction. For example,
     * anchor 5 and row 2 give rows 2 to 5, and the anchor stays 5.
     */
    public void setSelectedRowIntervalTo(int row) {
        int row0 = lastRowSelection;
        if (row0 >= 0) {
            int row1 = (row>row0)?row0:row;
            int row2 = (row<row0)?row0:row;
            setSelectedRowInterval(row1, row2);
        } else {
            setSelectedRow(row);
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), true, this);
    }

    /**
     * Adds the rows to the existing selection without clearing others, then reports all selected
     * observation ids.
     */
    public void setSelectedRows(int[] sel) {
        for (int i : sel) {
            selected.set(i, true);
        }
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), true, this);
    }

    /**
     * Marks the row without notifying the selection manager or the provider.
     */
    public void addSelectedRowWithoutProjectUpdate(int row) {
        selected.set(row, true);
    }

    /**
     * Out-of-range rows read as unselected.
     */
    public boolean isSelected(int row) {
        if (row >= 0 && row < selected.size()) {
            return selected.get(row);
        }
        return false;
    }

    public ArrayList<Integer> getSelectedIndices() {
        ArrayList<Integer> sel = new ArrayList<Integer>();
        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                sel.add(ii);
            }
        }
        return sel;
    }

    /**
     * Reads meta_id from each checked record; getSelectedObservationIds instead uses the ids
     * stored by addRow. Both return ids in row order.
     */
    public ArrayList<Long> getSelectedLocationIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                ids.add(rows.get(ii).getLong("meta_id"));
            }
        }
        return ids;
    }

    public ArrayList<Long> getSelectedObservationIds() {
        ArrayList<Long> sel = new ArrayList<Long>();
        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                sel.add(observationids.get(ii));
            }
        }
        return sel;
    }

    /**
     * Column 0 returns the checkbox flag. Other columns are resolved by the descriptor's select
     * code first and by its format second, so the code "duedate" wins over the format "date".
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return selected.get(rowIndex);
        }
        String s = columns.get(columnIndex).sqlselect;
        rows.get(rowIndex).getString(columns.get(columnIndex).sqlselect);
        String f = columns.get(columnIndex).format;
        // A missing idtype counts as a defect. Information rows show no due date and no done mark;
        // check rows show done from the control field instead.
        int obstype = (rows.get(rowIndex).isEmpty("idtype")) ? CmsObservation.TYPE_DEFECT : rows.get(rowIndex).getInt("idtype");
        // Information rows show no due date; all other types show the record date in the project
        // time zone.
        if ("duedate".equals(columns.get(columnIndex).sqlselect)) {
            switch (obstype) {
                case CmsObservation.TYPE_INFO:
                    return null;
                default:
                    return rows.get(rowIndex).getDate(columns.get(columnIndex).sqlselect, project.getTimeZone());
            }
        } else if ("date".equals(columns.get(columnIndex).format)) {
            return rows.get(rowIndex).getDate(columns.get(columnIndex).sqlselect, project.getTimeZone());
        } else if ("done".equals(columns.get(columnIndex).sqlselect)) {
            switch (obstype) {
                case CmsObservation.TYPE_CHECK:
                    return (isControlled(rowIndex)) ? " OK " : "";
                case CmsObservation.TYPE_INFO:
                    return "";
                default:
                    return (rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect)) ? " OK " : "";
            }
        } else if ("control".equals(columns.get(columnIndex).sqlselect)) {
            return (isControlled(rowIndex)) ? " OK " : "";
        } else if ("hasimage".equals(columns.get(columnIndex).sqlselect)) {
            return (rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect)) ? " X " : "";
        } else if ("hasaudio".equals(columns.get(columnIndex).sqlselect)) {
            return (rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect)) ? " X " : "";
        } else if ("boolean".equals(columns.get(columnIndex).format)) {
            return rows.get(rowIndex).getBoolean(columns.get(columnIndex).sqlselect);
        } else if ("plan".equals(columns.get(columnIndex).sqlselect) && rows.get(rowIndex).getString(columns.get(columnIndex).sqlselect).equals("")) {
            return ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.noMap.text");
        } else {
            // Any other column returns the raw record value for its select code.
            DataRecord row = rows.get(rowIndex);
            TableColumn col = columns.get(columnIndex);
            return row.get(col.sqlselect);
        }
    }

    /**
     * Compares the control field with "OK" exactly, so any other value counts as not controlled.
     */
    public boolean isControlled(int row) {
        return "OK".equals(rows.get(row).getString("control"));
    }

    public boolean isDone(int row) {
        return rows.get(row).getBoolean("done");
    }

    /**
     * When colorlevel is missing, 0 is returned, and the renderer paints level 0 white.
     */
    public int getColorLevel(int row) {
        return rows.get(row).getInt("colorlevel", 0);
    }

    /**
     * Only the checkbox column is written. The JTable selection is rebuilt from every checked row,
     * so the highlight matches the checkboxes. The provider then gets the newly checked id, or on
     * uncheck only a plain change notice.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col > 0) {
            return;
        }
        long id = this.getObservationId(row);
        selected.set(row, (Boolean) value);
        table.getSelectionModel().setSelectionInterval(row, row);
        ListSelectionModel selmodel = table.getSelectionModel();
        selmodel.clearSelection();
        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                selmodel.addSelectionInterval(ii, ii);
            }
        }
        if ((Boolean) value) {
            dataProvider.selectionChanged(id);
        } else {
            dataProvider.selectionChanged();
        }
    }

    /**
     * Appends to all three row lists together, so they keep the same index per row.
     */
    public void addRow(DataRecord item, boolean sel) {
        rows.add(item);
        observationids.add(item.getLong("observationid"));
        selected.add(sel);
    }

    /**
     * Out-of-range rows and records without idtype both count as defects, the same rule that
     * getValueAt uses.
     */
    public int getObservationType(int row) {
        if (row >= 0 && row < rows.size()) {
            return (rows.get(row).isEmpty("idtype")) ? CmsObservation.TYPE_DEFECT : rows.get(row).getInt("idtype");
        }
        return CmsObservation.TYPE_DEFECT;
    }

    /**
     * Uses the application time zone, whereas getValueAt converts dates with the project time
     * zone.
     */
    public Date getDueDate(int row) {
        if (row >= 0 && row < rows.size()) {
            return (rows.get(row).isEmpty("duedate")) ? null : rows.get(row).getDate("duedate", app.getTimeZone());
        }
        return null;
    }

    /**
     * Returns the first column whose select code is "done", or -1 if there is none.
     */
    public int getStatusColumn() {
        for (int ii = 0; ii < columns.size(); ii++) {
            if ("done".equals(columns.get(ii).sqlselect)) {
                return ii;
            }
        }
        return -1;
    }

    public long getElementId(int row) {
        if (row >= 0 && row < rows.size()) {
            return rows.get(row).getLong("meta_id");
        }
        return -1L;
    }

    /**
     * Returns -1 both for an out-of-range row and for a record without an observation id.
     */
    public long getObservationId(int row) {
        if (row >= 0 && row < rows.size()) {
            Long id = rows.get(row).getLong("observationid");
            if (id == null) {
                return -1;
            }
            return id;
        }
        return -1L;
    }

    /**
     * Builds a new summary for the project's current user on each call; returns null for an
     * out-of-range row.
     */
    public CmsElementSummary getElementSummary(int row) {
        if (row >= 0 && row < rows.size()) {
            return new CmsElementSummary(project, rows.get(row), project.getUser());
        }
        return null;
    }

    /**
     * Clears the flags only; nobody is notified.
     */
    void clearSelection() {
        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                selected.set(ii, false);
            }
        }
    }

    /**
     * This class provides the meta data for one column: the header, the sql code 
     * (to find the item in the record), the format (type) of data, the width in pixels. 
     */
    class TableColumn {

        /**
         * Set only by the attribute constructor.
         */
        public ThemisAttribute ta;
        public String header;
        /**
         * This is the record field that getValueAt reads, and it also drives the special cases
         * there and in getColumnClass.
         */
        public String sqlselect;
        public int width;
        public String format;
        public int index;

        public TableColumn(ThemisAttribute ta, int index) {
            this.ta = ta;
            header = ta.getLabel();
            sqlselect = ta.getSqlCode();
            width = ta.getWidthInTable();
            format = ta.getTypeCode();
            this.index = index;
        }

        public TableColumn(String header, String code, int width, String format, int index) {
            this.header = header;
            sqlselect = code;
            this.width = width;
            this.format = format;
            this.index = index;
        }

        /**
         * Leaves sqlselect, format and index unset.
         */
        public TableColumn(String header, int width) {
            this.header = header;
            this.width = width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            // Joins header, code, width and format with "##"; toString2 gives the shorter
            // code:width:format form.
            return header + "##" + sqlselect + "##" + width + "##" + format;
        }

        public String toString2() {
            return sqlselect + ":" + width + ":" + format;
        }
    }
}
