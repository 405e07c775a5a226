/*
 * Shows, in a NetBeans window, a table that summarizes the current project's open observations by
 * due month, and lets the user select or filter observations from a row. populate reads the
 * horizon in years from fldVorschau. updateCalendarSummary then queries the datastorage and fills
 * calendarEntries through addEntry, and the sorted map values become table rows in the same order.
 * getSelectedEntry depends on that shared order to map a selected row back to its CalendarEntry.
 * Project open and close actions, the refresh button and each showing of the window rebuild or
 * empty the table.
 */
package at.grid.themis.calendar;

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

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.openide.windows.TopComponent;

@TopComponent.Description(
        preferredID = "CalendarTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class CalendarTopComponent extends TopComponent
        implements ThemisActionListener {

    ResourceBundle bundle = ResourceBundle.getBundle(
            "at/grid/themis/calendar/Bundle");
    private DefaultTableModel model;
    /**
     * Fetched once at construction; every later query and isOpen check goes to this same project
     * object.
     */
    private ThemisProject project = ThemisApplication.getInstance().getProject();
    /**
     * The TreeMap keeps keys ascending, so rows come out in date order: 202403 sorts before
     * 202404, and records without a due date land at key 0, ahead of all others.
     */
    private SortedMap<Integer, CalendarEntry> calendarEntries = // key is year*100+month
            new TreeMap<Integer, CalendarEntry>();
    /**
     * While true, every mouse press on the table reapplies the selected row as the filter.
     */
    private boolean filterActive = false;

    public CalendarTopComponent() {
        initComponents();

        setName(bundle.getString("CTL_ExplorerTopComponent"));
        setToolTipText(bundle.getString("HINT_ExplorerTopComponent"));
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_SLIDING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        table.setDefaultRenderer(String.class, centerRenderer);

        // No cell can be edited; rows change only through populate and clear.
        model = new DefaultTableModel(CalendarEntry.getColumnNames(), 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table.setModel(model);
        // Widens the vertical scrollbar to 30 pixels, while the maximum height lets the layout
        // keep stretching it to the viewport.
        tableScroll.getVerticalScrollBar().setPreferredSize(new Dimension(30, Integer.MAX_VALUE));
        table.setFont(THEMIS.fontLabel);
        table.setShowVerticalLines(false);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // DefaultTableModel reports Object as every column class, so the String default renderer
        // set above would not reach these cells; setting it per column centers them all.
        for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++) {
            table.getColumnModel()
                    .getColumn(columnIndex)
                    .setCellRenderer(centerRenderer);
        }
        JTableHeader header = table.getTableHeader();
        // Wraps the existing header renderer, so headers keep its look but take their alignment
        // from the column's cells.
        final DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
        header.setFont(THEMIS.fontLabelBold);
        header.setDefaultRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // Reads the horizontal alignment from the column's renderer and copies it to the
                // header; with the centering renderer installed above, this centers every header.
                try {
                    DefaultTableCellRenderer firstRowTableCellRenderer =
                            (DefaultTableCellRenderer) table.getCellRenderer(0, column);

                    int firstRowAlignment =
                            firstRowTableCellRenderer.getHorizontalAlignment();

                    headerRenderer.setHorizontalAlignment(firstRowAlignment);
                    return headerRenderer.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, firstRowAlignment, column);
                } catch (ClassCastException cce) {
                    // A column renderer of another class cannot report its alignment this way, so
                    // the header is centered instead.
                    headerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
                    return headerRenderer.getTableCellRendererComponent(
                            table, value, isSelected, hasFocus, row, column);
                }
            }
        });
        // Registered before the first populate so that project open and close actions reach
        // onAction from now on.
        ThemisActionProvider.getInstance().register(this);
        populate();
    }

    /**
     * Other actions are ignored; closing empties only the table rows and leaves calendarEntries as
     * it was until the next populate.
     */
    public void onAction(ThemisAction action) {
        if (action == ThemisAction.PROJECT_OPENED) {
            populate();
        } else if (action == ThemisAction.PROJECT_CLOSED) {
            clear();
        }
    }

    private void updateCalendarSummary(int years) {
        // End of the preview window, derived from now by applyPeriodToDate with the requested
        // number of years; repeated checks are added only while they fall before it.
        Date endDate = ThemisApplication.applyPeriodToDate(new Date(), 4, years);
        // Selects undone observations of types 1 to 3 on elements that are not deleted, ordered by
        // due date, then type; these type values match the TYPE_ constants of CalendarEntry.
        String sql = "SELECT o.idelement AS id, month(o.duedate) AS month, year(o.duedate) AS year, o.idtype AS type, o.duedate AS duedate, o.repeatcount AS repeatcount, o.idrepeat AS repeat FROM tdtaeleobservation AS o INNER JOIN tdtaelement AS e ON (o.idelement=e.idelement) WHERE NOT e.deleted AND o.idtype IN (1,2,3) AND NOT o.done ORDER BY o.duedate,o.idtype";
        List<DataRecord> recs = project.getDatastorage().executeQuery(sql, true).getResult();
        // Rebuilt from scratch on each call, so no counts carry over between refreshes.
        calendarEntries.clear();
        for (DataRecord rec : recs) {
            // A missing year or month stays 0, so an observation without a due date is grouped
            // under key 0.
            int year = 0;
            int month = 0;
            if (!rec.isEmpty("year")) {
                year = rec.getInt("year");
            }
            if (!rec.isEmpty("month")) {
                month = rec.getInt("month");
            }
            // A record without a type is skipped entirely, even when it has a due date.
            if (!rec.isEmpty("type")) {
                addEntry(year, month, rec.getLong("type"), rec.getLong("id"));
                // The due date itself was counted just above, and the loop adds only the later
                // occurrences.
                if (CalendarEntry.TYPE_CHECK == rec.getLong("type")) {
                    // is it a check and repeating?
                    if (rec.getInt("repeat", 0) >= 0 && rec.getInt("repeatcount", 0) > 0) {
                        // The due date is advanced once before the loop, so the first added
                        // occurrence is one period later; if applyPeriodToDate yields one month, a
                        // check due 15 January adds 15 February, 15 March and so on while each
                        // date is before endDate.
                        Date dt = rec.getDate("duedate", project.getTimeZone());
                        dt = ThemisApplication.applyPeriodToDate(dt, rec.getInt("repeat"), rec.getInt("repeatcount"));
                        // Calendar numbers months from 0, hence the +1 below to match the 1-based
                        // months from the query.
                        Calendar cal = Calendar.getInstance();
                        // The loop ends on a null from applyPeriodToDate as well as on reaching
                        // endDate.
                        while ((dt != null) && (endDate.after(dt))) {
                            cal.setTime(dt);
                            addEntry(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, rec.getLong("type"), rec.getLong("id"));
                            dt = ThemisApplication.applyPeriodToDate(dt, rec.getInt("repeat"), rec.getInt("repeatcount"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the month's entry on first use and adds the record to it; year 2024, month 3 gives
     * key 202403, and a second record for that month lands in the same entry.
     */
    private void addEntry(int year, int month, long type, long id) {
        int key = year * 100 + month;
        CalendarEntry entry = calendarEntries.get(key);
        if (entry == null) {
            entry = new CalendarEntry(year, month);
            calendarEntries.put(key, entry);
        }
        entry.addRecord(type, id);
    }

    /**
     * Rows are emptied first even when no project is open, so a closed project shows an empty
     * table.
     */
    private void populate() {
        clear();
        if (project.isOpen()) {
            // 5 is the fallback passed to Util.parseInt; values above 20 are capped and written
            // back, so the field shows the horizon actually used.
            int years = Util.parseInt(fldVorschau.getText(), 5);
            if (years > 20) {
                fldVorschau.setText("20");
                years = 20;
            }
            updateCalendarSummary(years);
            // values() iterates in key order, and getSelectedEntry relies on the rows being added
            // in exactly this order.
            for (CalendarEntry sum : calendarEntries.values()) {
                model.addRow(sum.getColumns().toArray());
            }
        }
    }

    private void clear() {
        // Removes from the front until no rows remain; calendarEntries itself is not touched.
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
    }

    /**
     * Steps through the map values to the position of the selected row. With no selection,
     * getSelectedRow gives -1, the loop does not run and null is returned. A row index past the
     * last map entry also yields null.
     */
    private CalendarEntry getSelectedEntry() {
        int selectedRow = table.getSelectedRow();
        Collection<CalendarEntry> values = calendarEntries.values();
        CalendarEntry entry = null;
        Iterator <CalendarEntry> it = values.iterator();
        for (int ii = 0; ii <= selectedRow; ii++) {
            if (!it.hasNext()) {
                return null;
            }
            entry = it.next();
        }
        return entry;
    }

    /**
     * Puts the entry's check ids, then its defect ids, into the project's observation selection,
     * and only then fires OBSERVATION_SELECTED, so listeners see the new selection.
     */
    private void setSelection() {
        if (project.isOpen()) {
            CalendarEntry entry = getSelectedEntry();
            if (entry == null) {
                return;
            }
            List <Long> obsIds = new ArrayList <Long> ();
            obsIds.addAll(entry.getChecks());
            obsIds.addAll(entry.getDefects());
            project.getSelectionManager().setSelectedObservations(obsIds, false, this);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SELECTED);
        }
    }

    /**
     * Clearing the flag first stops later mouse presses from bringing a filter back after all
     * filters are cleared.
     */
    private void removeFilter() {
        filterActive = false;
        ThemisApplication.getInstance().getFilter().clearAll(true, this);
    }

    /**
     * Sets the flag and filters at once, so the filter follows the current row and every later
     * press on the table.
     */
    private void setFilter() {
        filterActive = true;
        applySelectionAsFilter();
    }

    /**
     * Does nothing when no project is open or no row maps to an entry, leaving any earlier filter
     * in place; otherwise the filter gets the row's check ids followed by its defect ids.
     */
    private void applySelectionAsFilter() {
        if (project.isOpen()) {
            CalendarEntry entry = getSelectedEntry();
            if (entry == null) {
                return;
            }
            ArrayList <Long> ids = new ArrayList <Long> ();
            ids.addAll(entry.getChecks());
            ids.addAll(entry.getDefects());
            ThemisApplication.getInstance().getFilter().
                    setObservationIds(ids, this);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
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
        jPanel1 = new javax.swing.JPanel();
        btnSetFilter = new javax.swing.JButton();
        btnRemoveFilter = new javax.swing.JButton();

        setMinimumSize(new java.awt.Dimension(10, 136));
        setLayout(new java.awt.GridBagLayout());

        lblTitle.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.lblTitle.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The title spans three grid columns, matching the gridx 0 to 2 used by the label, field
        // and label further down.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        btnRefreshCal.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/calendar/media/refresh24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRefreshCal, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.btnRefreshCal.text")); // NOI18N
        btnRefreshCal.setToolTipText(org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.btnRefreshCal.toolTipText")); // NOI18N
        btnRefreshCal.setMinimumSize(new java.awt.Dimension(50, 40));
        btnRefreshCal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshCalActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The refresh button spans two grid rows.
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
        // The initial horizon text comes from the bundle; populate parses it and overwrites it
        // only when it exceeds 20.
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
        // Four-column sample model with empty cells; the constructor replaces it with the
        // read-only model that carries the real column names.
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
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                tableMousePressed(evt);
            }
        });
        tableScroll.setViewportView(table);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the scroll pane fills the rest
        // of its row; it is the only component with vertical weight and takes all extra height.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(tableScroll, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnSetFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/calendar/media/filter24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetFilter, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.btnSetFilter.text")); // NOI18N
        btnSetFilter.setMinimumSize(new java.awt.Dimension(5, 40));
        btnSetFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // Equal weightx lets the two filter buttons share the panel width evenly.
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 15, 15);
        jPanel1.add(btnSetFilter, gridBagConstraints);

        btnRemoveFilter.setFont(THEMIS.fontButton);
        btnRemoveFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/calendar/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveFilter, org.openide.util.NbBundle.getMessage(CalendarTopComponent.class, "CalendarTopComponent.btnRemoveFilter.text")); // NOI18N
        btnRemoveFilter.setMinimumSize(new java.awt.Dimension(5, 40));
        btnRemoveFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 15, 15);
        jPanel1.add(btnRemoveFilter, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // Also REMAINDER, so the button panel sits on its own row across the full width.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void tableMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tableMousePressed
        // Acts only while a filter is set; without one, a click just selects the row.
        if (filterActive) {
            applySelectionAsFilter();
        }
    }//GEN-LAST:event_tableMousePressed

    private void btnRefreshCalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshCalActionPerformed
        populate();
    }//GEN-LAST:event_btnRefreshCalActionPerformed

    private void btnRemoveFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveFilterActionPerformed
        removeFilter();
    }//GEN-LAST:event_btnRemoveFilterActionPerformed

    private void btnSetFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetFilterActionPerformed
        setFilter();
    }//GEN-LAST:event_btnSetFilterActionPerformed

    public void componentOpened() {
    }

    @Override
    public void componentShowing() {
        // Rebuilds the table each time the window is shown, picking up changes made while it was
        // hidden.
        populate();
    }

    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        // Only a version string is stored for this window; readProperties reads it back and
        // discards the value.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnRefreshCal;
    private javax.swing.JButton btnRemoveFilter;
    private javax.swing.JButton btnSetFilter;
    private javax.swing.JTextField fldVorschau;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JTable table;
    private javax.swing.JScrollPane tableScroll;
    // End of variables declaration//GEN-END:variables
}
