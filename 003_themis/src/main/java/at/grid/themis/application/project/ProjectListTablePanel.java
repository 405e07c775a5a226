/*
 * Builds the project list screen: a scroll pane holding a JTable backed by a ProjectListTableModel
 * with seven columns, custom cell and header renderers, and its own mouse handling. Header clicks
 * go to LocalTableColumnHeaderListener: column 0 selects or clears everything, and any other
 * column re-sorts through setSort, which then calls populateList. Presses on rows update the
 * model's selection or, on a double press outside column 0, open the project through the
 * ProjectListDetailHandler unless another computer or user holds its lock. After each selection
 * change the handler receives the first selected folder and the full selection. Callers add
 * folders, then call populateList to attach the model and reapply the remembered sort.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisLock;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class ProjectListTablePanel extends javax.swing.JPanel {

    /**
     * May be null; every callback checks it before use, so the panel also works without a details
     * view.
     */
    private final ProjectListDetailHandler detailHandler;
    private ProjectListTableModel tablemodel;

    // CONSTRUCTION ************************************************************
    public ProjectListTablePanel(ProjectListDetailHandler handler) {

        this.detailHandler = handler;

        // create the visual components
        initComponents();

        // configure JTable appearance
        Font f = THEMIS.fontLabelBig;
        LocalCellRenderer renderer = new LocalCellRenderer();

        table.setShowGrid(false);
        table.setFont(f);
        // Row height is twice the font size, e.g. a font of size 14 gives rows 28 pixels high.
        table.setRowHeight(f.getSize() * 2);

        // create row sorter in order to allow correct sorting
        table.setAutoCreateRowSorter(true);
        // The table does not draw row selection itself; LocalCellRenderer shows selected rows
        // through background colors taken from the model's own selection list.
        table.setRowSelectionAllowed(false);

        // set color look&feel for header
        table.getTableHeader().setOpaque(false);
        table.getTableHeader().setBackground(Color.darkGray);
        table.getTableHeader().setForeground(Color.white);

        // set cell renderers
        table.setDefaultRenderer(Object.class, renderer);
        table.setDefaultRenderer(String.class, renderer);
        table.setDefaultRenderer(Date.class, renderer);

        JTableHeader header = table.getTableHeader();

        // replace column listener to handle selection and sorting
        MouseListener[] listeners = header.getMouseListeners();
        for (MouseListener ml : listeners) {
            header.removeMouseListener(ml);
        }
        header.addMouseListener(new LocalTableColumnHeaderListener());

        // replace header renderer to allow bold fonts
        header.setDefaultRenderer(new LocalHeaderRenderer());

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {

            }

            @Override
            public void mousePressed(MouseEvent me) {

                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                // rowAtPoint gives -1 outside any row; getThemisFolder then returns null and the
                // press is ignored.
                int row = table.rowAtPoint(p);
                int col = table.columnAtPoint(p);

                ThemisFolder tf = tablemodel.getThemisFolder(row);
                if (tf == null) {
                    return;
                }

                // Presses in column 0 toggle the folder in multi-select mode; a first press
                // elsewhere replaces the selection, or clears it if this folder was the only one
                // selected. Only a second press outside column 0 (click count 2) opens the
                // project.
                if ((col == 0) || (me.getClickCount() != 2)) {
                    tablemodel.updateSelection(tf, (col == 0));

                    if (detailHandler != null) {
                        ArrayList<ThemisFolder> selected = getSelection();
                        boolean isSelected = selected.contains(tf);
                        // If this press deselected tf, the details switch to the first folder
                        // still selected, or to null when none is left.
                        if (!isSelected) {
                            tf = (selected.isEmpty() ? null : selected.get(0));
                        }

                        // for project selection also consider dependency to multiselection
                        detailHandler.showProjectDetails(tf);
                        detailHandler.updateProjectSelection(selected);
                    }

                } else {

                    boolean projectLocked = tf.hasProjectLock();
                    // A lock held by the same computer and user does not block opening.
                    boolean lockOnSameComputer = (projectLocked ? tf.getProjectLock().isUsedOnSameComputerAndUser() : false);
                    if (projectLocked && !lockOnSameComputer) {

                        ThemisLock projectLock = tf.getProjectLock();

                        String lockUsername = projectLock.getUserName();
                        // Missing lock details are shown as a fixed placeholder text.
                        if (lockUsername == null) {
                            lockUsername = "keine Angabe";
                        }

                        String lockComputer = projectLock.getUserComputer();
                        if (lockComputer == null) {
                            lockComputer = "keine Angabe";
                        }

                        ThemisApplication.getInstance().getDialog().showOpenLockedProjectDialog(
                                lockUsername, projectLock.getLockTimeAsString(),
                                lockComputer
                        );
                        // A project locked elsewhere is not opened; only the dialog is shown.
                        return;
                    }

                    if (detailHandler != null) {
                        detailHandler.openProject(tf);
                    }
                }
            }
        });

        // The column order added here fixes the indices used elsewhere: 0 SELECT, 1 TITLE, 2
        // FILENAME, 3 DEFECTS, 4 NEXTDATE, 5 LASTACCESS, 6 LASTUSER; column 0 also gets special
        // handling in both mouse listeners.
        tablemodel = new ProjectListTableModel(table);
        tablemodel.addColumn(ThemisFolder.Column.SELECT);
        tablemodel.addColumn(ThemisFolder.Column.TITLE);
        tablemodel.addColumn(ThemisFolder.Column.FILENAME);
        tablemodel.addColumn(ThemisFolder.Column.DEFECTS);
        tablemodel.addColumn(ThemisFolder.Column.NEXTDATE);
        tablemodel.addColumn(ThemisFolder.Column.LASTACCESS);
        tablemodel.addColumn(ThemisFolder.Column.LASTUSER);
        tablemodel.setTableColumnWidth();

        // must be done at the end to make sure data are also displayed as intended
        table.revalidate();
        table.repaint();

        // The first sort is by column 1 (TITLE), ascending, because currentSort is still -1 and no
        // toggle happens.
        setSort(1);
    }

    // GENERAL DATA MANAGEMENT *************************************************
    public void addProject(ThemisFolder tf) {
        tablemodel.addThemisFolder(tf);
    }

    public void addThemisFile(File f) {
        tablemodel.addThemisFile(f);
    }

    public void clear() {
        tablemodel.clear();
    }

    // TABLE SELECTION *********************************************************
    public ArrayList<ThemisFolder> getSelection() {
        return tablemodel.getSelection();
    }

    public void selectAll() {
        tablemodel.selectAll();

        if (detailHandler != null) {
            // for project selection also consider dependency to multiselection
            ArrayList<ThemisFolder> selected = getSelection();
            // Shows the first selected folder, or null when the list holds no folders.
            detailHandler.showProjectDetails(selected.isEmpty() ? null : selected.get(0));
            detailHandler.updateProjectSelection(selected);
        }
    }

    public void clearSelection() {
        tablemodel.clearSelection();

        if (detailHandler != null) {
            // for project selection also consider dependency to multiselection
            ArrayList<ThemisFolder> selected = getSelection();
            // The selection is empty at this point, so the handler receives null and an empty
            // list.
            detailHandler.showProjectDetails(selected.isEmpty() ? null : selected.get(0));
            detailHandler.updateProjectSelection(selected);
        }
    }

    // TABLE RENDERER **********************************************************
    int lastSortIndex = -1;
    /**
     * Model index of the LASTACCESS column in the order the constructor adds columns (SELECT 0
     * through LASTACCESS 5), used by populateList(true); lastSortIndex above keeps the column last
     * chosen through setSort, or -1.
     */
    int lastSortAccess = 5;

    /**
     * Called on header clicks: a click on the current sort column flips direction in
     * tablemodel.setSort(idx, true), and populateList then re-sorts with switchOrder false, so the
     * flip is kept.
     */
    private void setSort(int idx) {
        lastSortIndex = idx;
        tablemodel.setSort(idx, true);
        populateList(false);
    }

    /**
     * Re-attaches the model and widths, then sorts. With forceLastAccessSort the LASTACCESS column
     * is sorted descending, latest access first, without changing lastSortIndex or the remembered
     * direction; otherwise the column last chosen is re-sorted in the remembered direction.
     */
    public void populateList(boolean forceLastAccessSort) {
        table.clearSelection();
        // setModel makes the table rebuild from the model, so folders added since the last call
        // appear here.
        table.setModel(tablemodel);
        // Widths are applied again because the table may rebuild its columns from the model in
        // setModel.
        tablemodel.setTableColumnWidth();

        if (forceLastAccessSort) {
            tablemodel.setSortDescending(lastSortAccess);
        } else if (lastSortIndex >= 0) {
            tablemodel.setSort(lastSortIndex, false);
        }

        // Sorting reorders folders without firing model events, so revalidate and repaint are
        // needed to show the new order.
        table.revalidate();
        table.repaint();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();

        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(new java.awt.BorderLayout());

        jScrollPane1.setBackground(new java.awt.Color(255, 255, 255));
        jScrollPane1.setOpaque(false);

        // Placeholder four-column model; populateList replaces it with the ProjectListTableModel.
        table.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane1.setViewportView(table);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable table;
    // End of variables declaration//GEN-END:variables

    // ***********************************************************************1*****
    private class LocalTableColumnHeaderListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {

            // Column 0 acts as a select-all toggle: an existing selection is cleared, otherwise
            // all folders are selected; any other column sorts.
            int colidx = table.columnAtPoint(evt.getPoint());
            if (colidx == 0) {
                if (!getSelection().isEmpty()) {
                    clearSelection();
                } else {
                    selectAll();
                }
            } else {
                setSort(colidx);
            }
        }
    }

    private class LocalCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // format date columns
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            // Dates become day.month.four-digit-year text before the label is built; other values
            // pass through unchanged.
            if (value instanceof Date) {
                value = f.format(value);
            }

            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c == null) {
                return c;
            }

            if (c instanceof JLabel) {
                ((JLabel) c).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            }

            // when model available color cells depending on situation
            Color bg = ThemisColors.white;
            TableModel m = table.getModel();
            // Row colors apply only while the table shows this model. Selection (light gray) wins
            // over a local lock, which wins over a project lock; locks held on the same computer
            // and user are light yellow, others light red.
            if (m instanceof ProjectListTableModel) {

                ThemisFolder tf = ((ProjectListTableModel) m).getThemisFolder(row);
                if (tf != null) {

                    if (((ProjectListTableModel) m).getSelection().contains(tf)) {
                        bg = ThemisColors.lightgray;
                    } else if (tf.hasLocalLock()) {
                        bg = (tf.getLocalLock().isUsedOnSameComputerAndUser() ? ThemisColors.lightyellow : ThemisColors.lightred);
                    } else if (tf.hasProjectLock()) {
                        bg = (tf.getProjectLock().isUsedOnSameComputerAndUser() ? ThemisColors.lightyellow : ThemisColors.lightred);
                    }
                }
            }
            // The background is set on every call because DefaultTableCellRenderer reuses one
            // component for all cells.
            c.setBackground(bg);
            c.setForeground(Color.BLACK);

            return c;
        }
    }

    private class LocalHeaderRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c == null) {
                return c;
            }

            if (c instanceof JLabel) {
                ((JLabel) c).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

                // bold font for the current sort column
                TableModel m = table.getModel();
                // The column whose index equals the model's currentSort gets the bold font and all
                // others the normal label font; before any sort currentSort is -1, so none is
                // bold.
                if (m instanceof ProjectListTableModel) {
                    ProjectListTableModel model = (ProjectListTableModel) m;
                    int sortColumn = model.getCurrentSort();
                    if (column == sortColumn) {
                        ((JLabel) c).setFont(THEMIS.fontLabelBold);
                    } else {
                        ((JLabel) c).setFont(THEMIS.fontLabel);
                    }
                }
            }

            // set general header colors
            c.setBackground(ThemisColors.black);
            c.setForeground(ThemisColors.white);

            return c;
        }
    }
}
