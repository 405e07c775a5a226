/*
 * Table model for a JTable listing project folders, with columns chosen at run time from
 * ThemisFolder.Column values. addColumn keeps the model's column list and the table's column model
 * in step, so model index i and table column i refer to the same Column. Cell values come from
 * each folder's properties, and setSort reorders the folder list in place. A separate selected
 * list is mirrored into the table's selection model by the selection methods, and no cell is
 * editable.
 */
package at.grid.themis.application.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ProjectListTableModel extends AbstractTableModel {

    /**
     * The table is needed to add TableColumns, set widths and push the selection into its
     * selection model.
     */
    final private JTable tbl;
    final private ArrayList<ThemisFolder> folders = new ArrayList<>();
    final private ArrayList<ThemisFolder> selected = new ArrayList<>();
    final private ArrayList<ThemisFolder.Column> columns = new ArrayList<>();

    /**
     * Index into columns of the last sort, -1 before any sort; setSort compares against it to flip
     * the direction.
     */
    private int currentSort = -1;
    private boolean ascending = true;

    /**
     * Creates a new table model
     *
     * @param table target table
     */
    public ProjectListTableModel(JTable table) {
        tbl = table;
    }

    /**
     * Empties the lists only; no table event is fired here.
     */
    public void clear() {
        folders.clear();
        selected.clear();
    }

    public void clearColumns() {
        columns.clear();
    }

    public void addColumn(ThemisFolder.Column column) {
        columns.add(column);

        TableColumnModel columnModel = tbl.getColumnModel();
        // The model index is the Column's position in columns, which is how getValueAt and
        // getColumnName find it.
        TableColumn tblcol = new TableColumn(columns.size() - 1);
        tblcol.setIdentifier(column);
        columnModel.addColumn(tblcol);
    }

    public void setTableColumnWidth() {
        if (columns.isEmpty()) {
            return;
        }

        // Only the last column absorbs width changes.
        tbl.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumnModel columnModel = tbl.getColumnModel();

        // Assumes table column ii matches columns.get(ii), which holds when all columns came
        // through addColumn in order.
        for (int ii = 0; ii < columns.size(); ii++) {
            int w = columns.get(ii).getWidth();
            columnModel.getColumn(ii).setWidth(w);
            columnModel.getColumn(ii).setPreferredWidth(w);
        }
    }

    public void addThemisFolder(ThemisFolder tf) {
        folders.add(tf);
        // Properties are loaded when the folder is added; addThemisFile below does not do this.
        tf.loadProperties();
    }

    public void addThemisFile(File file) {
        folders.add(new ThemisFolder(file));
    }

    /**
     * Sorting by the same column again reverses the direction, while a new column keeps the
     * current direction. An index outside 0 to getColumnCount()-1 is ignored. The list is sorted
     * in place and no model event is fired here.
     */
    public void setSort(int idx) {
        if (idx >= 0 && idx < this.getColumnCount()) {
            if (idx == currentSort) {
                ascending = !ascending;
            }

            ThemisFolder.Column sortCriteria = columns.get(idx);

            // Every case multiplies its result by 1 or -1, so descending order is the ascending
            // comparison negated.
            Collections.sort(folders, (a, b) -> {
                if (sortCriteria == null) {
                    return a.getProjectFolder().compareTo(b.getProjectFolder()) * (ascending ? 1 : -1);
                }

                switch (sortCriteria) {
                    case TITLE:
                        return a.getProjectTitle().compareTo(b.getProjectTitle()) * (ascending ? 1 : -1);

                    case DEFECTS:
                        // Open task counts are read through loadProperties on each comparison;
                        // Util.parseInt gets 0 as its fallback argument.
                        String o1 = a.loadProperties().getProperty("count.opentasks");
                        Integer open1 = Util.parseInt(o1, 0);
                        String o2 = b.loadProperties().getProperty("count.opentasks");
                        Integer open2 = Util.parseInt(o2, 0);
                        return open1.compareTo(open2) * (ascending ? 1 : -1);

                    case NEXTDATE:
                        // Only the text before the first space is parsed; a missing key gives an
                        // empty string.
                        String d1s = a.loadProperties().getProperty("next.duedate", "").split(" ")[0];
                        String d2s = b.loadProperties().getProperty("next.duedate", "").split(" ")[0];
                        Date d1 = Util.parseDate(d1s, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null);
                        Date d2 = Util.parseDate(d2s, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null);
                        // A missing or unparsable date sorts before any real date when ascending:
                        // d1 null and d2 set gives -1, so a comes first; when descending this
                        // becomes 1 and a goes last. Two nulls compare equal.
                        if (d1 == null) {
                            return (d2 == null ? 0 : -1) * (ascending ? 1 : -1);
                        } else if (d2 == null) {
                            return 1 * (ascending ? 1 : -1);
                        } else {
                            return d1.compareTo(d2) * (ascending ? 1 : -1);
                        }

                    case LASTACCESS:
                        String dt1s = a.loadProperties().getProperty("access.last", "").split(" ")[0];
                        String dt2s = b.loadProperties().getProperty("access.last", "").split(" ")[0];
                        Date dt1 = Util.parseDate(dt1s, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null);
                        Date dt2 = Util.parseDate(dt2s, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null);
                        if (dt1 == null) {
                            return (dt2 == null ? 0 : -1) * (ascending ? 1 : -1);
                        } else if (dt2 == null) {
                            return 1 * (ascending ? 1 : -1);
                        } else {
                            return dt1.compareTo(dt2) * (ascending ? 1 : -1);
                        }

                    case LASTUSER:
                        return a.loadProperties().getProperty("access.last-user", "").compareTo(b.loadProperties().getProperty("access.last-user", "")) * (ascending ? 1 : -1);

                    // Columns with no sort rule of their own, such as FILENAME, sort by folder
                    // path.
                    default:
                        return a.getProjectFolder().compareTo(b.getProjectFolder()) * (ascending ? 1 : -1);
                }
            });

            currentSort = idx;
        }
    }

    public ThemisFolder getThemisFolder(int idx) {
        if (idx >= 0 && idx < folders.size()) {
            return folders.get(idx);
        }
        return null;
    }

    /**
     * With multiple set, the folder is toggled. Otherwise, if more than one folder is selected,
     * only this one remains; if it is the only one selected, it is deselected; else it replaces
     * the selection. For example, with A and B selected, a single click on A leaves just A, and a
     * second click leaves nothing.
     */
    public void updateSelection(ThemisFolder folder, boolean multiple) {
        if (multiple) {
            if (selected.contains(folder)) {
                selected.remove(folder);
            } else {
                selected.add(folder);
            }
        } else {
            if (selected.size() > 1) {
                // Multiple selected => select only current
                selected.clear();
                selected.add(folder);
            } else if (selected.contains(folder)) {
                // Already selected => unselect
                selected.remove(folder);
            } else {
                // Clear other selection and select current
                selected.clear();
                selected.add(folder);
            }
        }

        // Rebuilds the table selection from selected, using each folder's current position in
        // folders, so it matches the rows even after a sort.
        tbl.getSelectionModel().clearSelection();
        for (ThemisFolder f : selected) {
            int index = folders.indexOf(f);
            tbl.getSelectionModel().addSelectionInterval(index, index);
        }
    }

    public void clearSelection() {
        selected.clear();
        tbl.getSelectionModel().clearSelection();
    }

    public void selectAll() {
        selected.clear();
        selected.addAll(folders);
        tbl.getSelectionModel().clearSelection();
        // Selects rows 0 to size-1, the whole list, since selected now holds every folder.
        tbl.getSelectionModel().addSelectionInterval(0, selected.size() - 1);
    }

    public ArrayList<ThemisFolder> getSelection() {
        return selected;
    }

    public int getCurrentSort() {
        return currentSort;
    }

    public boolean isAscendingSort() {
        return ascending;
    }

    @Override
    public int getRowCount() {
        return folders.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Only upper bounds are checked; an out-of-range index gives an empty string.
        if (columnIndex < columns.size() && rowIndex < folders.size()) {

            ThemisFolder tf = folders.get(rowIndex);
            Properties prop = tf.getProperties();
            ThemisFolder.Column col = columns.get(columnIndex);
            switch (col) {
                case SELECT:
                    return selected.contains(tf);
                case TITLE:
                    // Folders that are not projects show a fixed label if they are Themis files,
                    // otherwise nothing.
                    return (tf.isProject() ? tf.getProjectTitle() : tf.isThemisFile() ? "*.themis Datei" : "");
                case FILENAME:
                    return tf.getFolderName();
                case DEFECTS:
                    return prop == null ? null : prop.getProperty("count.opentasks");
                case NEXTDATE:
                    // A question mark marks folders whose properties lack next.duedate; with no
                    // properties at all, the cell is null.
                    if (prop != null && prop.getProperty("next.duedate") == null) {
                        return "?";
                    }
                    return prop == null ? null
                            : Util.parseDate(prop.getProperty("next.duedate", "").split(" ")[0], Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null);
                case LASTACCESS:
                    return prop == null ? null
                            : Util.parseDate(prop.getProperty("access.last", "").split(" ")[0], Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null);
                case LASTUSER:
                    return prop == null ? "" : prop.getProperty("access.last-user", "");

                default:
                    return "";
            }
        }
        return "";
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Beyond the known columns, every class is String.
        if (columnIndex >= columns.size()) {
            return String.class;
        }

        // Only SELECT and LASTACCESS get a non-String class; NEXTDATE can hold a Date or "?", so
        // it stays String.
        switch (columns.get(columnIndex)) {
            case SELECT:
                return Boolean.class;
            case LASTACCESS:
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public String getColumnName(int col) {
        return columns.get(col).getTitle();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Selection changes go through updateSelection, not cell editing.
        return false;
    }
}
