/*
 * Builds a month-by-month table of open observations for the current project and turns a clicked
 * month into an observation filter. On each populate, updateCalendarSummary queries open
 * observations of undeleted elements, adds every repeat of a recurring check up to a preview
 * horizon, and groups them into CalendarEntry objects in a map sorted by year and month. populate
 * then writes one table row per entry in that map's order, and getSelectedEntry relies on that
 * same order to map a table row back to its entry. Project open and close events, the refresh
 * button and showing the window all rebuild or empty the table.
 */
package at.grid.themis.application.calendar;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.openide.windows.TopComponent;

/**
 * Top component which displays observations in a calendar
 */
@TopComponent.Description(
        preferredID = "CalendarTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class CalendarTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Supplies the window name and tooltip; the bundle path is the one CalendarEntry uses for its
     * column and month texts.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/calendar/Bundle");
    /**
     * Built in the constructor with CalendarEntry's column names and no rows; every cell reports
     * itself as not editable.
     */
    private DefaultTableModel model;
    /**
     * Fetched once when the component is created; all later isOpen checks and queries go through
     * this reference.
     */
    private ThemisProject project = ThemisApplication.getInstance().getProject();
    /**
     * Keyed by year * 100 + month, so iteration runs in calendar order; rows with no due date get
     * key 0 and sort first.
     */
    private SortedMap<Integer, CalendarEntry> calendarEntries = new TreeMap<Integer, CalendarEntry>();
    /**
     * Set to true by setFilter and to false by removeFilter.
     */
    private boolean filterActive;

    public CalendarTopComponent() {
        // Must run first, because the lines below use the table and scroll pane it creates.
        initComponents();
        setName(bundle.getString("CTL_ExplorerTopComponent"));
        setToolTipText(bundle.getString("HINT_ExplorerTopComponent"));

        // Pins the window in place: dragging, maximizing, sliding, undocking and closing are all
        // switched off.
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_SLIDING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        table.setDefaultRenderer(String.class, centerRenderer);

        // Table
        model = new DefaultTableModel(CalendarEntry.getColumnNames(), 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                //all cells false
                return false;
            }
        };
        // Define the columns to use in this table
        table.setModel(model);
        tableScroll.getVerticalScrollBar().setPreferredSize(new Dimension(30, Integer.MAX_VALUE));
        table.setFont(THEMIS.fontLabel);
        table.setShowVerticalLines(false);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Runs after setModel because JTable, with its default auto-create setting, rebuilds its
        // columns when the model changes, and that would drop renderers set earlier.
        for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++) {
            table.getColumnModel().getColumn(columnIndex).setCellRenderer(centerRenderer);
        }
        JTableHeader header = table.getTableHeader();
        final DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
        header.setFont(THEMIS.fontLabelBold);
        // Wraps the header's original renderer so each header cell takes the horizontal alignment
        // of the cell renderer in row 0 of its column.
        header.setDefaultRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                try {
                    DefaultTableCellRenderer firstRowTableCellRenderer = (DefaultTableCellRenderer) table.getCellRenderer(0, column);
                    int firstRowAlignment = firstRowTableCellRenderer.getHorizontalAlignment();
                    headerRenderer.setHorizontalAlignment(firstRowAlignment);
                    return headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, firstRowAlignment, column);
                } catch (ClassCastException cce) {
                    // Used when that cell renderer is not a DefaultTableCellRenderer: the header
                    // text is centered instead.
                    headerRenderer.setHorizontalAlignment(JLabel.CENTER);
                    return headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            }
        });
        // Registers for application actions before the first fill, so project open and close
        // events reach onAction.
        ThemisActionProvider.getInstance().register(this);
        populate();
    }

    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            case ThemisAction.PROJECT_OPENED_ID: {
                // A newly opened project replaces the whole table through populate.
                populate();
                break;
            }
            case ThemisAction.PROJECT_CLOSED_ID: {
                clear();
                break;
            }
            case ThemisAction.FILTER_CHANGED_ID: {
                // Only filter changes from another source clear the row selection; changes whose
                // source is this component keep the highlighted month.
                if (action.getSource() != this) {
                    table.clearSelection();
                }
                break;
            }
        }
    }

    /**
     * Ermittelt für alle Objekte (Elemente, Kontrollen, El.Fehler) den nächsten Erledigungszeitpunkt
     *
     * Zeile erstellen, sofern keine vorhanden
     * - Anzahl El.Fehler ermitteln (nicht erledigte)
     * - Anzahl Objekte ermitteln (Objekte, deren dueDate innerhalb des Zeitrahmens liegt)
     *
     * @param years anzahl Jahre, die in die Vorschau angezeigt werden sollen
     */
    private void updateCalendarSummary(int years) {
        // Upper bound for recurring checks: repeats on or after this point are not added. Only
        // those repeats are limited, because the query itself has no date condition.
        Date endDate = ThemisApplication.applyPeriodToDate(new Date(), 4, years);

        // Selects only observations not yet done, on elements not deleted, of the three
        // CalendarEntry types, ordered by due date and then type. The type constants are longs, so
        // the concatenation yields plain numbers.
        String sql = "SELECT o.idelement AS id, month(o.duedate) AS month, year(o.duedate) AS year, o.idtype AS type, o.duedate AS duedate, o.repeatcount AS repeatcount, o.idrepeat AS repeat" +
                " FROM tdtaeleobservation AS o INNER JOIN tdtaelement AS e ON (o.idelement=e.idelement)" +
                " WHERE NOT e.deleted AND o.idtype IN (" + CalendarEntry.TYPE_DEFECT + "," + CalendarEntry.TYPE_CHECK + "," + CalendarEntry.TYPE_TASK + ") AND NOT o.done" +
                " ORDER BY o.duedate,o.idtype";
        List<DataRecord> recs = project.getDatastorage().executeQuery(sql, true).getResult();
        // Emptied before refilling, so repeated calls rebuild the counts instead of adding to the
        // old ones.
        calendarEntries.clear();

        for (DataRecord rec : recs) {
            // Zero stands for a missing due date; these rows are collected under key 0.
            int year = 0, month = 0;
            if (!rec.isEmpty("year")) {
                year = rec.getInt("year");
            }
            if (!rec.isEmpty("month")) {
                month = rec.getInt("month");
            }
            // Rows without a type are skipped completely.
            if (!rec.isEmpty("type")) {
                addEntry(year, month, rec.getLong("type"), rec.getLong("id"));
                // Repeats are expanded only for checks with a repeat code of at least 0 and a
                // repeat count above 0; defects and tasks are counted once, in the month of their
                // due date.
                if (CalendarEntry.TYPE_CHECK == rec.getLong("type") && rec.getInt("repeat", 0) >= 0 && rec.getInt("repeatcount", 0) > 0) {
                    Date dt = rec.getDate("duedate", project.getTimeZone());
                    // The first repeat lies one period after the due date, because the due date
                    // itself was counted just above.
                    dt = ThemisApplication.applyPeriodToDate(dt, rec.getInt("repeat"), rec.getInt("repeatcount"));
                    Calendar cal = Calendar.getInstance();
                    // Stops when applyPeriodToDate returns null or the next date reaches endDate.
                    // Each repeat adds the same id again, so two repeats in one month count twice
                    // for that month.
                    while (dt != null && endDate.after(dt)) {
                        cal.setTime(dt);
                        // Calendar.MONTH counts from 0, so 1 is added to match the 1 to 12 values
                        // that the SQL month() column gives.
                        addEntry(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, rec.getLong("type"), rec.getLong("id"));
                        dt = ThemisApplication.applyPeriodToDate(dt, rec.getInt("repeat"), rec.getInt("repeatcount"));
                    }
                }
            }
        }
    }

    /**
     * Gets or creates the entry for a month and passes the record to it; CalendarEntry.addRecord
     * decides which list the id goes into.
     */
    private void addEntry(int year, int month, long type, long id) {
        // Example: year 12, month 11 gives 1211 and year 13, month 1 gives 1301, so the sorted map
        // orders by year first and then by month.
        final int key = year * 100 + month;
        CalendarEntry entry = calendarEntries.get(key);
        if (entry == null) {
            entry = new CalendarEntry(year, month);
            calendarEntries.put(key, entry);
        }
        entry.addRecord(type, id);
    }

    private void populate() {
        // The table is always emptied first, so a closed project ends with an empty table.
        clear();
        if (project.isOpen()) {
            // Text that does not parse falls back to 5 years of preview.
            int years = Util.parseInt(fldVorschau.getText(), 5);
            // Larger values are capped at 20, and the field is rewritten so it shows the value
            // actually used.
            if (years > 20) {
                fldVorschau.setText("20");
                years = 20;
            }
            updateCalendarSummary(years);
            // Rows are added in key order; getSelectedEntry depends on row n being the nth value
            // of calendarEntries.
            for (CalendarEntry sum : calendarEntries.values()) {
                model.addRow(sum.getColumns().toArray());
            }
        }
    }

    private void clear() {
        // Clears only the table rows; calendarEntries is rebuilt separately in
        // updateCalendarSummary.
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
    }

    /**
     * Ermittelt den aktuell selektierten Eintrag
     *
     * @return selektierter Eintrag oder null
     */
    private CalendarEntry getSelectedEntry() {
        // The value is -1 when nothing is selected; then the loop does not run and null is
        // returned.
        int selectedRow = table.getSelectedRow();
        Collection<CalendarEntry> values = calendarEntries.values();
        CalendarEntry entry = null;
        Iterator<CalendarEntry> it = values.iterator();
        // Advances the iterator selectedRow + 1 times, so row 2 gives the third entry; null is
        // returned if the map has fewer entries than that.
        for (int ii = 0; ii <= selectedRow; ii++) {
            if (it.hasNext()) {
                entry = it.next();
                continue;
            }
            return null;
        }
        return entry;
    }

    /**
     * Clears every filter criterion and names this component as the source.
     */
    private void removeFilter() {
        filterActive = false;
        ThemisApplication.getInstance().getFilter().clearAll(true, this);
    }

    private void setFilter() {
        filterActive = true;
        applySelectionAsFilter();
    }

    /**
     * Does nothing while no project is open or no row is selected.
     */
    private void applySelectionAsFilter() {
        if (project.isOpen()) {
            CalendarEntry entry = getSelectedEntry();
            if (entry != null) {
                // A new list holds the check ids and then the defect ids, so the filter gets all
                // observations of the month without receiving the entry's own lists.
                ArrayList<Long> ids = new ArrayList<Long>();
                ids.addAll(entry.getChecks());
                ids.addAll(entry.getDefects());
                ThemisApplication.getInstance().getFilter().setObservationIds(ids, this);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        btnRefreshCal = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        fldVorschau = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        tableScroll = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();

        setMinimumSize(new java.awt.Dimension(10, 136));
        setLayout(new java.awt.GridBagLayout());

        lblTitle.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.lblTitle.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        // The icon is loaded from the classpath; getResource returns null if the image is not
        // present.
        btnRefreshCal.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/refresh24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRefreshCal, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.btnRefreshCal.text")); // NOI18N
        btnRefreshCal.setToolTipText(org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.btnRefreshCal.toolTipText")); // NOI18N
        btnRefreshCal.setMinimumSize(new java.awt.Dimension(50, 40));
        btnRefreshCal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshCalActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnRefreshCal, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        fldVorschau.setFont(THEMIS.fontTextfield);
        fldVorschau.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // The starting preview length comes from the bundle, and populate reads it with the
        // fallback of 5.
        fldVorschau.setText(org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.fldVorschau.text")); // NOI18N
        fldVorschau.setMinimumSize(new java.awt.Dimension(60, 30));
        fldVorschau.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldVorschau, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        tableScroll.setMinimumSize(new java.awt.Dimension(10, 20));
        tableScroll.setPreferredSize(new java.awt.Dimension(452, 160));

        table.setFont(THEMIS.fontLabel);
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        table.setMinimumSize(new java.awt.Dimension(5, 88));
        table.setRowHeight(22);
        // A mouse press turns the selected month into the active observation filter.
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                tableMousePressed(evt);
            }
        });
        tableScroll.setViewportView(table);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(tableScroll, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void tableMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tableMousePressed
        // Reads the table's current selection and passes that month's observation ids to the
        // application filter.
        applySelectionAsFilter();
    }//GEN-LAST:event_tableMousePressed

    private void btnRefreshCalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshCalActionPerformed
        // Reloads with the preview length now typed into the field.
        populate();
    }//GEN-LAST:event_btnRefreshCalActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnRefreshCal;
    private javax.swing.JTextField fldVorschau;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JTable table;
    private javax.swing.JScrollPane tableScroll;
    // End of variables declaration//GEN-END:variables

    @Override
    public void componentOpened() {
    }
    /**
     * Rebuilds on every show, so the counts reflect observations that changed while the window was
     * hidden.
     */
    @Override
    public void componentShowing() {
        populate();
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Stores a version key in the window's persisted properties, which the platform keeps for this
     * component.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Reads back the version key that writeProperties stores.
     */
    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
}
