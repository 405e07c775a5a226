/*
 * Holds the rows and column layout behind a JTable of project folders: each row is a ThemisFolder
 * and each column a ThemisFolder.Column definition, whose list position is also the model index of
 * its TableColumn. Callers add columns and folders, then sort by a column index; setSort remembers
 * the last sorted column so that a repeated call can flip direction. A separate selected list
 * records chosen folders apart from the rows, and updateSelection and selectAll copy it into the
 * table's selection model by row index. Values for the statistics columns, in cells and in
 * sorting, come from one shared ThemisStatisticsAnalyser that is reloaded for each folder before
 * it is read.
 */
package at.grid.themis.application.project;

import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.statistics.ThemisStatisticsAnalyser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ProjectListTableModel extends AbstractTableModel {

    /**
     * Table that this model writes column definitions, widths and row selection into; set once in
     * the constructor.
     */
    private final JTable tbl;
    private final ArrayList<ThemisFolder> folders = new ArrayList<>();
    /**
     * Folders currently selected, in selection order; entries are the same objects as in folders,
     * so indexOf finds their rows.
     */
    private final ArrayList<ThemisFolder> selected = new ArrayList<>();
    private final ArrayList<ThemisFolder.Column> columns = new ArrayList<>();

    /**
     * Model index of the column last sorted by, or -1 before any sort; the panel's header renderer
     * reads it to bold that column.
     */
    private int currentSort = -1;
    /**
     * Direction remembered by setSort(int, boolean); setSortWithOrder and setSortDescending sort
     * without changing it.
     */
    private boolean ascending = true;

    /**
     * One analyser shared by getValueAt and the sort comparator; each use first loads one folder's
     * data with setStatistics, so every read must directly follow that call.
     */
    ThemisStatisticsAnalyser analyser = new ThemisStatisticsAnalyser();

    // CONSTRUCTION ************************************************************
    public ProjectListTableModel(JTable t) {

        this.tbl = t;
    }

    /**
     * Removes rows and selection but keeps columns, sort column and direction; the JTable is not
     * notified here.
     */
    public void clear() {
        folders.clear();
        selected.clear();
    }

    public void clearColumns() {
        columns.clear();
    }

    /**
     * Each new TableColumn takes model index columns.size() - 1, so the first column added maps to
     * model column 0, the second to 1, and so on; the definition also becomes the column's
     * identifier.
     */
    public void addColumn(ThemisFolder.Column c) {

        // add column definition
        columns.add(c);

        // add table column, identified by its column definition
        TableColumnModel columnModel = tbl.getColumnModel();
        TableColumn tblcol = new TableColumn(columns.size() - 1);
        tblcol.setIdentifier(c);
        columnModel.addColumn(tblcol);
    }

    /**
     * Widths are applied by position, so the table's column model must hold its columns in the
     * same order as the columns list.
     */
    public void setTableColumnWidth() {

        if (columns.isEmpty()) {
            return;
        }

        tbl.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        TableColumnModel columnModel = tbl.getColumnModel();
        for (int ii = 0; ii < columns.size(); ii++) {
            int w = columns.get(ii).getWidth();
            columnModel.getColumn(ii).setWidth(w);
            columnModel.getColumn(ii).setPreferredWidth(w);
        }
    }

    // GENERAL DATA MANAGEMENT *************************************************
    public void addThemisFolder(ThemisFolder tf) {
        folders.add(tf);
    }

    public void addThemisFile(File f) {
        folders.add(new ThemisFolder(f));
    }

    public void setSort(int idx) {
        setSort(idx, true);
    }

    public void setSortDescending(int idx) {
        setSortWithOrder(idx, false);
    }

    /**
     * Example: after column 1 is sorted ascending, setSort(1, true) flips ascending to false and
     * sorts descending; setSort(3, true) then stays descending, because only a repeat of the
     * current column toggles. With switchOrder false the column is re-sorted in the remembered
     * direction. An out-of-range idx leaves the direction alone, and setSortWithOrder returns
     * without sorting.
     */
    public void setSort(int idx, boolean switchOrder) {

        // if sort column is re-clicked and switchOrder=true, toggle the sort direction
        if ((idx >= 0) && (idx < getColumnCount())) {
            if (idx == currentSort && switchOrder) {
                ascending = !ascending;
            }
        }

        setSortWithOrder(idx, ascending);
    }

    /**
     * Sorts the folders list in place and records idx as currentSort; an out-of-range idx returns
     * early, so currentSort keeps its old value. Every branch multiplies its comparison by 1 or -1
     * to apply the direction.
     */
    public void setSortWithOrder(int idx, boolean sortAscending) {

        if ((idx < 0) || (idx >= getColumnCount())) {
            return;
        }

        ThemisFolder.Column sortCriteria = columns.get(idx);
        Collections.sort(folders, (ThemisFolder folderA, ThemisFolder folderB) -> {

            if (sortCriteria == null) {
                return (folderA.getProjectFolder().compareTo(folderB.getProjectFolder())) * (sortAscending ? 1 : -1);
            }

            switch (sortCriteria) {

                case TITLE: {
                    // Titles are lower-cased so the order ignores case, e.g. "alpha" sorts before
                    // "Beta".
                    String titleA = folderA.getProjectTitle().toLowerCase();
                    String titleB = folderB.getProjectTitle().toLowerCase();
                    return (titleA.compareTo(titleB)) * (sortAscending ? 1 : -1);
                }

                case DEFECTS:
                    return (Integer.compare(analyser.setStatistics(folderA.getProperties()).getCountOpenIssues(),
                            analyser.setStatistics(folderB.getProperties()).getCountOpenIssues())) * (sortAscending ? 1 : -1);

                case NEXTDATE: {
                    Date dtA = this.analyser.setStatistics(folderA.getProperties()).getHistoryNextDuedate();
                    Date dtB = analyser.setStatistics(folderB.getProperties()).getHistoryNextDuedate();
                    // A missing date counts as earlier than any date, so ascending lists folders
                    // without a due date first and descending lists them last; two missing dates
                    // compare equal.
                    if (dtA == null) {
                        return (dtB == null ? 0 : -1) * (sortAscending ? 1 : -1);
                    }
                    if (dtB == null) {
                        return (1) * (sortAscending ? 1 : -1);
                    }
                    return (dtA.compareTo(dtB)) * (sortAscending ? 1 : -1);
                }

                case LASTACCESS: {
                    Date dtA = this.analyser.setStatistics(folderA.getProperties()).getHistoryLastAccess();
                    Date dtB = analyser.setStatistics(folderB.getProperties()).getHistoryLastAccess();
                    if (dtA == null) {
                        return (dtB == null ? 0 : -1) * (sortAscending ? 1 : -1);
                    }
                    if (dtB == null) {
                        return (1) * (sortAscending ? 1 : -1);
                    }
                    return (dtA.compareTo(dtB)) * (sortAscending ? 1 : -1);
                }

                case LASTUSER:
                    return (analyser.setStatistics(folderA.getProperties()).getHistoryLastUser().compareTo(
                            analyser.setStatistics(folderB.getProperties()).getHistoryLastUser())) * (sortAscending ? 1 : -1);

                default:
                    return (folderA.getProjectFolder().compareTo(folderB.getProjectFolder())) * (sortAscending ? 1 : -1);
            }
        });

        // Set only after the list has been reordered.
        currentSort = idx;
    }

    /**
     * Returns null for any index outside the row range, including -1 from a click below the last
     * row.
     */
    public ThemisFolder getThemisFolder(int idx) {
        if ((idx >= 0) && (idx < folders.size())) {
            return folders.get(idx);
        }

        return null;
    }

    // TABLE SELECTION *********************************************************
    public void updateSelection(ThemisFolder folder, boolean multiple) {

        // selection algo
        // 1. if multiple -> toggle selection of given folder
        // 2. if not multiple and more than 1 item selected, select given folder
        // 3. if not multiple and only this folder selected, deselect
        // 4. if not multiple do not include this one, select only this one
        if (multiple) {
            if (selected.contains(folder)) {
                selected.remove(folder);
            } else {
                selected.add(folder);
            }

        } else if (selected.size() > 1) {
            // Example: with A and B selected, a plain click on C leaves only C selected.
            selected.clear();
            selected.add(folder);

        } else if (selected.contains(folder)) {
            // A plain click on the only selected folder empties the selection.
            selected.remove(folder);

        } else {
            selected.clear();
            selected.add(folder);
        }

        // select the items in JTable
        tbl.getSelectionModel().clearSelection();
        // Rebuilds the table's selection from scratch so that it mirrors selected; each folder
        // becomes a one-row interval at its current position in folders, so positions follow the
        // latest sort.
        for (ThemisFolder f : selected) {
            int index = folders.indexOf(f);
            tbl.getSelectionModel().addSelectionInterval(index, index);
        }
    }

    public void clearSelection() {
        selected.clear();
        tbl.getSelectionModel().clearSelection();
    }

    /**
     * Copies every folder into the selection and marks a row interval starting at row 0 in the
     * table.
     */
    public void selectAll() {
        selected.clear();
        selected.addAll(folders);
        tbl.getSelectionModel().clearSelection();
        tbl.getSelectionModel().addSelectionInterval(0, selected.size());
    }

    /**
     * Returns the live list, not a copy, so any change by the caller alters this model's
     * selection.
     */
    public ArrayList<ThemisFolder> getSelection() {
        return selected;
    }

    public int getCurrentSort() {
        return currentSort;
    }

    public boolean isAscendingSort() {
        return ascending;
    }

    // AbstractTableModel implementation ***************************************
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

        // Indices beyond the columns or rows yield an empty string instead of an exception.
        if ((columnIndex >= columns.size()) || (rowIndex >= folders.size())) {
            return "";
        }

        // get folder
        ThemisFolder tf = folders.get(rowIndex);
        // Loads this row's statistics into the shared analyser; the statistics columns below read
        // from it.
        this.analyser.setStatistics(tf.getStatistics());

        // get column
        ThemisFolder.Column col = columns.get(columnIndex);

        // return data
        switch (col) {

            case SELECT:
                // A Boolean result, matching getColumnClass, which reports Boolean.class for this
                // column.
                return selected.contains(tf);

            case TITLE:
                // Projects show their title, other .themis files a fixed label, and anything else
                // an empty title.
                return (tf.isProject() ? tf.getProjectTitle() : (tf.isThemisFile() ? "*.themis Datei" : ""));

            case FILENAME:
                return tf.getFolderName();

            case DEFECTS:
                return this.analyser.getCountOpenIssues();

            case NEXTDATE:
                return this.analyser.getHistoryNextDuedate();

            case LASTACCESS:
                return this.analyser.getHistoryLastAccess();

            case LASTUSER:
                return this.analyser.getHistoryLastUser();

            default:
                return "";
        }
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Unknown column indices are treated as text.
        if (columnIndex >= columns.size()) {
            return String.class;
        }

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
        // Unlike getValueAt, this has no range check, so col must be a valid column index.
        return columns.get(col).getTitle();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
