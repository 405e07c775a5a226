package at.grid.themis.observation;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Table model for the observation list. rows, observationids and selected are parallel lists
 * indexed by table row, so every add or clear must touch all three together. Column 0 is always
 * the selection checkbox.
 */
public class ThemisTableModelNeu extends AbstractTableModel {

    /**
     * List with observation data, one record per row
     */
    ArrayList<DataRecord> rows = new ArrayList<DataRecord>();

    /**
     * List with observation Ids. Parallel to <code>rows</code>
     */
    ArrayList<Long> observationids = new ArrayList<Long>();

    /**
     * List with boolean entries indicating if table entry has been selected, parallel to rows
     */
    ArrayList<Boolean> selected = new ArrayList<Boolean>();

    /**
     * List of columns
     */
    ArrayList<TableColumn> columns = new ArrayList<TableColumn>();

    /**
     * THEMIS application object
     */
    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * Current project
     */
    ThemisProject project = app.getProject();

    /**
     * Last row selection. Used in {@link setSelectedRowIntervalTo} to support SHIFT-Key selection
     */
    int lastRowSelection = -1;

    /**
     * Observation list table
     */
    JTable table = null;

    /**
     * Data provider
     */
    ThemisTableModelDataProvider dataProvider = null;

    /**
     * Constructor
     *
     * @param table
     */
    public ThemisTableModelNeu(JTable table, ThemisTableModelDataProvider provider) {
        this.table = table;
        dataProvider = provider;
    }

    /**
     * Full reset, including the column specs, unlike clear(), which keeps them.
     */
    public void initialise() {

        columns.clear();
        rows.clear();
        observationids.clear();
        selected.clear();

        if (dataProvider != null) {
        }
    }

    public void setDataProvider(ThemisTableModelDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Empty table
     */
    public void clear() {
        // Column specs are kept. The three row lists are cleared together so their indices stay
        // aligned.
        rows.clear();
        observationids.clear();
        selected.clear();
    }

    /**
     * Add new column specification
     *
     * @param label
     * @param field metadata field name
     * @param width
     * @param type
     * @param idx
     * @return TableColumn object
     */
    public TableColumn addTableColumn(String label, String field, int width, String type, int idx) {

        // The column is appended, so its table position is the order in which columns were added.
        TableColumn col = new TableColumn(label, field, width, type);
        columns.add(col);
        return col;
    }

    /**
     * Add new column specification
     *
     * @param colspec column specification in the form field:width:type
     * @return TableColumn object, or null if the specification is invalid
     */
    public TableColumn addTableColumn(String colspec) {

        // Example: "date:80:date" gives field "date", width 80 and format "date". Any other number
        // of parts returns null. A non-numeric width throws NumberFormatException from parseInt.
        String[] split = colspec.split(":");
        if (split.length != 3) {
            return null;
        }

        String lbl = "";
        // The label property key depends on the field. For "barcode" it is
        // "attribute.locbarcode.name", for "loccode" it is "attribute.loccode.name", and for any
        // other field "x" it is "attribute.obsx.name". The fallback is the resource text
        // "observationlist.<field>".
        if ("list1".equals(split[0]) || "list2".equals(split[0]) || "code2".equals(split[0]) || "barcode".equals(split[0])) {
            lbl = project.getProjectProperty("attribute.loc" + split[0] + ".name", project.getResourceText("observationlist." + split[0]));
        } else if ("loccode".equals(split[0])) {
            lbl = project.getProjectProperty("attribute." + split[0] + ".name", project.getResourceText("observationlist." + split[0]));
        } else {
            lbl = project.getProjectProperty("attribute.obs" + split[0] + ".name", project.getResourceText("observationlist." + split[0]));
        }

        TableColumn col = new TableColumn(lbl, split[0], Integer.parseInt(split[1]), split[2]);
        columns.add(col);
        return col;
    }

    /**
     * Adjust the column widths of the observation table.
     *
     * @param t table
     */
    public void setTableColumnWidth(JTable t) {

        // Without column specs the JTable's column model is left untouched.
        if (columns.isEmpty()) {
            return;
        }

        // With auto-resize on, JTable would redistribute the widths to fit the viewport and
        // override the ones set below.
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        TableColumnModel columnModel = t.getColumnModel();

        // The JTable's column model must hold at least as many columns, in the same order as the
        // specs.
        for (int ii = 0; ii < columns.size(); ii++) {
            columnModel.getColumn(ii).setWidth(columns.get(ii).width);
            columnModel.getColumn(ii).setPreferredWidth(columns.get(ii).width);
        }
    }

    @Override
    public String getColumnName(int col) {
        return columns.get(col).header;
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // "boolean" maps to Boolean.class, so JTable shows a checkbox. "date" maps to Date.class.
        // Every other format is shown as a String.
        String f = columns.get(columnIndex).format;
        if ("boolean".equals(f)) {
            return Boolean.class;
        } else if ("date".equals(f)) {
            return Date.class;
        } else {
            return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the selection checkbox is editable. Edits arrive in setValueAt.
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
     * Select/Confirm the records with the supplied observation ids. All other records are unselected.
     *
     * @param ids Observation ids
     */
    public void setSelectedObservationIds(ArrayList<Long> ids) {

        // ids.contains is a linear search for each row. The result is pushed to the project
        // afterwards.
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, ids.contains(observationids.get(ii)));
        }

        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }

    /**
     * Select the records with supplied location ids. All other unselected.
     *
     * @param ids Location ids
     */
    public void setSelectedLocationIds(ArrayList<Long> ids) {

        // Matches on meta_id, so every row sharing a selected location becomes selected. The
        // project's selection is not updated here.
        for (int ii = 0; ii < rows.size(); ii++) {
            selected.set(ii, ids.contains(rows.get(ii).getLong("meta_id")));
        }

    }

    /**
     * Invert the current selection
     */
    public void invertSelection() {

        // The project's selection is not updated here.
        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, !selected.get(ii));
        }

    }

    /**
     * Select all table entries
     */
    public void selectAll() {

        // An empty table returns without notifying the project.
        if (selected.size() == 0) {
            return;
        }

        // Every row gets the opposite of the first row's state, so if the first row is already
        // selected, all rows end up unselected.
        boolean currentSetting = selected.get(0);

        for (int ii = 0; ii < selected.size(); ii++) {
            selected.set(ii, !currentSetting);
        }

        // update selection array in CMSProject
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }

    /**
     * Make only the entry with the supplied row index selected
     *
     * @param row table row
     */
    public void setSelectedRow(int row) {

        for (int ii = 0; ii < selected.size(); ii++) {
            // A row index outside the table leaves every row unselected. The row becomes the
            // anchor for SHIFT selection.
            selected.set(ii, (ii == row));
        }

        // update selection array in CMSProject
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);

        lastRowSelection = row;
    }


    /**
     * Select rows and all in between
     *
     * @param row1
     * @param row2
     */
    public void setSelectedRowInterval(int row1, int row2) {

        for (int ii = 0; ii < selected.size(); ii++) {
            // Inclusive range. If row1 > row2, nothing is selected. The anchor moves to row2.
            selected.set(ii, (ii >= row1 && ii <= row2));
        }

        // update selection array in CMSProject
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);

        lastRowSelection = row2;
    }

    /**
     * Select row interval upto supplied row
     *
     * @param row
     */
    public void setSelectedRowIntervalTo(int row) {

        // SHIFT selection from the anchor. Example: anchor 7, click 3 selects rows 3..7 and keeps
        // anchor 7. Anchor 3, click 7 selects 3..7 and moves the anchor to 7. With no anchor (-1),
        // only the clicked row is selected.
        int row0 = lastRowSelection;

        if (row0 >= 0) {
            int row1 = (row > row0) ? row0 : row;
            int row2 = (row < row0) ? row0 : row;
            setSelectedRowInterval(row1, row2);
        } else {
            setSelectedRow(row);
        }

        // update selection array in CMSProject
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }

    /**
     * Select rows corresponding to supplied indices
     *
     * @param sel
     */
    public void setSelectedRows(int[] sel) {

        // Adds to the existing selection without clearing it. An index outside the table throws
        // IndexOutOfBoundsException.
        for (int i : sel) {
            selected.set(i, true);
        }

        // update selection array in CMSProject
        project.getSelectionManager().setSelectedObservations(getSelectedObservationIds(), false, this);
    }

    /**
     * Return status of row
     *
     * @param row
     * @return true if selected
     */
    public boolean isSelected(int row) {
        // Out-of-range rows report false instead of throwing.
        if ((row < 0) || (row >= selected.size())) {
            return false;
        }
        return selected.get(row);
    }

    /**
     * Return list of indices of selected entries
     *
     * @return ArrayList<Integer> list of indices
     */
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
     * Return list of selected location Ids
     *
     * @return ArrayList<Long> location Ids
     */
    public ArrayList<Long> getSelectedLocationIds() {

        ArrayList<Long> ids = new ArrayList<Long>();

        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                // The same location id appears once per selected observation row, so duplicates
                // are possible.
                ids.add(rows.get(ii).getLong("meta_id"));
            }
        }

        return ids;
    }

    /**
     * Return list of selected observation Ids
     *
     * @return ArrayList<Long> observation Ids
     */
    public ArrayList<Long> getSelectedObservationIds() {

        ArrayList<Long> sel = new ArrayList<Long>();

        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                sel.add(observationids.get(ii));
            }
        }

        return sel;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // Column 0 returns the selection flag whatever its spec says.
        if (columnIndex == 0) {
            return selected.get(rowIndex);
        }

        // Format is checked before code, so a "done" column with format "boolean" returns the raw
        // value, not the OK text.
        if ("date".equals(columns.get(columnIndex).format)) {
            return rows.get(rowIndex).getDate(columns.get(columnIndex).code, project.getTimeZone());
        } else if ("boolean".equals(columns.get(columnIndex).format)) {
            return rows.get(rowIndex).getBoolean(columns.get(columnIndex).code);
        } else if ("done".equals(columns.get(columnIndex).code)) {
            // A missing idtype counts as a defect. A check shows the control status, an information
            // always shows "<info>", and every other type shows the done flag.
            int obstype = (rows.get(rowIndex).isEmpty("idtype")) ? CmsObservation.TYPE_DEFECT : rows.get(rowIndex).getInt("idtype");

            switch (obstype) {
                case CmsObservation.TYPE_CHECK:
                    return isControlled(rowIndex) ? " OK " : "";
                case CmsObservation.TYPE_INFO:
                    return "<info>";
                default:
                    return (rows.get(rowIndex).getBoolean(columns.get(columnIndex).code)) ? " OK " : "";
            }
        } else if ("hasimage".equals(columns.get(columnIndex).code)) {
            return (rows.get(rowIndex).getBoolean(columns.get(columnIndex).code)) ? " X " : "";
        } else if ("hasaudio".equals(columns.get(columnIndex).code)) {
            return (rows.get(rowIndex).getBoolean(columns.get(columnIndex).code)) ? " X " : "";
        } else if ("plan".equals(columns.get(columnIndex).code) && rows.get(rowIndex).getString(columns.get(columnIndex).code).equals("")) {
            return ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.noMap.text");
        }

        // Any other column returns the record's raw value for the column code.
        DataRecord row = rows.get(rowIndex);
        TableColumn col = columns.get(columnIndex);

        return row.get(col.code);

    }

    /**
     * Return controlled status of supplied row
     *
     * @param row row index
     * @return
     */
    public boolean isControlled(int row) {
        // Exact, case-sensitive match. A missing value is not "OK".
        return "OK".equals(rows.get(row).getString("control"));
    }

    /**
     * Return done status of supplied row
     *
     * @param row row index
     * @return
     */
    public boolean isDone(int row) {
        return rows.get(row).getBoolean("done");
    }

    /**
     * Return color level in supplied row
     *
     * @param row row index
     * @return
     */
    public int getColorLevel(int row) {
        // 0 is passed as the fallback for the colorlevel field.
        return rows.get(row).getInt("colorlevel", 0);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {

        // Only the selection checkbox column is written. value must be a Boolean.
        if (col > 0) {
            return;
        }

        selected.set(row, (Boolean) value);
        // sets the selection interval of the underlying JTABLE
        table.getSelectionModel().setSelectionInterval(row, row);

        // The JTable highlight is rebuilt from the selected list so it mirrors the checkboxes.
        ListSelectionModel selmodel = table.getSelectionModel();
        selmodel.clearSelection();

        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                selmodel.addSelectionInterval(ii, ii);
            }
        }

        // Requires a non-null data provider, and table must be non-null.
        dataProvider.selectionChanged();
    }


    /**
     * Add observation record
     *
     * @param item DataRecord object with observation metadata
     * @param sel TRUE if record is selected
     */
    public void addRow(DataRecord item, boolean sel) {
        // Appends to all three lists at once. The observation id is read once here and cached.
        rows.add(item);
        observationids.add(item.getLong("observationid"));
        selected.add(sel);
    }

    /**
     * Return the type (idtype) of the specified observation
     *
     * @param row row index
     * @return
     */
    public int getObservationType(int row) {

        // An invalid row is reported as a defect, the same as a missing idtype.
        if ((row < 0) || (row >= rows.size())) {
            return CmsObservation.TYPE_DEFECT;
        }

        return (rows.get(row).isEmpty("idtype")) ? CmsObservation.TYPE_DEFECT : rows.get(row).getInt("idtype");
    }

    /**
     * Return the due data of the specified observation
     *
     * @param row row index
     * @return null if the row is invalid or the date field is empty
     */
    public Date getDueDate(int row) {

        if ((row < 0) || (row >= rows.size())) {
            return null;
        }

        return (rows.get(row).isEmpty("duedate")) ? null : rows.get(row).getDate("duedate", app.getTimeZone());
    }

    /**
     * Return the column with the status of observations
     *
     * @return column index or -1 if not found
     */
    public int getStatusColumn() {

        // First column whose code is "done". The comparison is case-sensitive.
        for (int ii = 0; ii < columns.size(); ii++) {
            if (columns.get(ii).code.equals("done")) {
                return ii;
            }
        }

        return -1;
    }

    /**
     * Return the element id (meta_id) in the specified row
     *
     * @param row
     * @return id or -1 for invalid row
     */
    public long getElementId(int row) {

        if ((row < 0) || (row >= rows.size())) {
            return -1;
        }

        return rows.get(row).getLong("meta_id");
    }

    /**
     * Return the summary object of the specified row
     *
     * @param row
     * @return null if row is invalid
     */
    public CmsElementSummary getElementSummary(int row) {

        if ((row < 0) || (row >= rows.size())) {
            return null;
        }

        // A new summary object is built on every call.
        return new CmsElementSummary(project, rows.get(row), project.getUser());
    }

    /**
     * Clear selection
     */
    void clearSelection() {

        // Neither the project's selection nor the JTable selection model is updated.
        for (int ii = 0; ii < selected.size(); ii++) {
            if (selected.get(ii)) {
                selected.set(ii, false);
            }
        }

    }

    /**
     * Column representation
     */
    class TableColumn {

        /**
         * code is the DataRecord field read for the column. format drives the column class and how
         * cells are rendered.
         */
        public String header;
        public String code;
        public int width;
        public String format;

        /**
         * Constructor
         *
         * @param header
         * @param code
         * @param width
         * @param format
         */
        public TableColumn(String header, String code, int width, String format) {
            this.header = header;
            this.code = code;
            this.width = width;
            this.format = format;
        }

        /**
         * Update column width
         *
         * @param width
         */
        public void setWidth(int width) {
            // Changes only the spec. The JTable picks up the width on the next setTableColumnWidth
            // call.
            this.width = width;
        }

        /**
         * Get column width
         *
         * @return width in pixels
         */
        public int getWidth() {
            return width;
        }

        /**
         * Return description of instance
         *
         * @return instance description
         */
        @Override
        public String toString() {
            return header + " (" + code + ") w=" + width + " -> " + format;
        }

    }

}
