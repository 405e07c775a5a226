/*
 * Lists the open project's observations in a table whose first column holds checkboxes, and keeps
 * the checked rows in step with the project's selection manager. The constructor registers the
 * panel with the action provider, and onAction rebuilds the table through updateTableModel. That
 * method builds a fresh model from the filtered records and refills observationids, the list that
 * maps row indexes back to observation ids. Check changes go out through selectionChanged and
 * updateSelection with this panel as the source, and onAction ignores actions from that source so
 * the panel does not reload on its own changes. Editing opens a multi-observation panel or a
 * single location dialog after license, selection and event checks, and column moves and widths
 * are saved in the settings.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.MultiObservationPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

import org.openide.windows.TopComponent;

public final class ObservationListPanel extends javax.swing.JPanel implements ThemisActionListener, ThemisTableModelDataProvider {

    /**
     * The application, project and settings are fetched once when the panel is built, and every
     * later call uses these same references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Holds one id per table row, in row order, rebuilt on each updateTableModel, so a row index
     * from the table can be turned back into an observation id.
     */
    ArrayList<Long> observationids = new ArrayList<Long>();
    boolean triggerEnabled = true;
    boolean selectAllChkBoxes = false;
    /**
     * Comma-separated ORDER BY keys passed to the filter query; setTableSort rewrites it, and the
     * new order only shows after the next updateTableModel.
     */
    String tablesort = "ele.number,observation.number";
    /**
     * One renderer instance serves both Object and Date cells, so updateColors on it refreshes the
     * colours of every column.
     */
    ThemisTableCellRenderer cellRenderer;
    /**
     * The hosting window, whose display name updateTableModel sets to the title text plus the
     * observation count.
     */
    TopComponent topComponent;

    public ObservationListPanel(TopComponent tc, boolean editor){
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        topComponent = tc;
        THEMIS.getLicense();
        initComponents();
        table.getTableHeader().setReorderingAllowed(false);
        table.setModel(new ThemisTableModel(table, this));
        // A 40-pixel-wide vertical scrollbar; the height is left unbounded so the layout still
        // decides it.
        jScrollPane1.getVerticalScrollBar().setPreferredSize(new Dimension(40, Integer.MAX_VALUE));
        table.setFont(THEMIS.fontLabel);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Whole-row highlighting is off, but the selection model is still used, because
        // getSelectedRow drives getSelectedObservationId and the click handler.
        table.setRowSelectionAllowed(false);
        table.setShowVerticalLines(false);
        cellRenderer = new ThemisTableCellRenderer();
        table.setDefaultRenderer(Object.class, cellRenderer);
        table.setDefaultRenderer(Date.class, cellRenderer);
        JTableHeader header = table.getTableHeader();
        header.addMouseListener(new ThemisTableColumnHeaderListener(table)); 
        header.setFont(THEMIS.fontLabelBold);
        // Clicks outside column 0 copy the table's selected row into the model, leaving column 0
        // to the checkbox handling; a double press opens the editor unless the license denies
        // viewer actions.
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int col = table.columnAtPoint(p);
                if (col > 0) {
                    getTableModel().setSelectedRow(table.getSelectedRow());
                    table.repaint();
                }
            }

            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    if(ThemisLicense.isActionDeniedForViewer(app)){
                        return;
                    }
                    handleObservationEdit();
                }
            }
        });
        new DragScrollHandler(table);
        // Without any license level the edit button starts disabled; onAction re-evaluates this
        // when the license changes.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            btnEditObs.setEnabled(false);
        }
        // Editor panels and plain panels are registered with the action provider through different
        // calls; either way onAction receives the actions.
        if(editor){
            ThemisActionProvider.getInstance().registerEditor(this);
        } else {
            ThemisActionProvider.getInstance().register(this);
        }
        // With no open project the table keeps the empty model from initComponents until a later
        // action reloads it.
        if (project.isOpen()) {
            updateTableModel();
        }
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    public void onAction(at.grid.themis.ontology.action.ThemisAction action) {
        //avoid reloads and updates if origin of action was this panel
        if (this == action.getSource()) {
            return;
        }
        // The action codes are grouped by reaction: most trigger a full reload, and a few first
        // reattach, clear or conditionally rebuild the model.
        switch (action.getAction()) {
            //need to reload
            case 100:
            case 300:
            case 301:
            case 302:
            case 501:
            case 601:
            case 650:
            case 651:
            case 1110:
            case 2000:
                updateTableModel();
                break;
            case 1100:
                // Puts this panel back as the model's data provider before reloading, so that
                // initialiseTableColumns is asked for columns again.
                getTableModel().setDataProvider(this);
                updateTableModel();
                break;
            case 1101:
                // Installs a model with no data provider and initialises it, which leaves the
                // table without project columns or rows.
                table.setModel(new ThemisTableModel(table, null));
                getTableModel().initialise();
                table.revalidate();
                table.repaint();
                break;
            case 1102:
            case 1103:
                // Reloads when a project is open; otherwise it only reinitialises the current
                // model and repaints.
                if (project != null && project.isOpen()) {
                    updateTableModel();
                } else {
                    getTableModel().initialise();
                    table.repaint();
                }
                break;
            case 1300:
                // Enables the edit button unless the license level is exactly NONE.
                btnEditObs.setEnabled(!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE));
                break;
            default:
                break;
        }
    }

    public ArrayList<Long> getObservationids() {
        return observationids;
    }

    private ThemisTableModel getTableModel() {
        return ((ThemisTableModel) table.getModel());
    }

    /**
     * Sorting by the same key twice toggles descending: from the default, "x" gives
     * "x,ele.number,observation.number", a second "x" gives "x
     * desc,ele.number,observation.number", and a third goes back to ascending; null or
     * "fullnumber" gives "ele.number,observation.number,observation.idelement".
     */
    public void setTableSort(String s) {
        if("fullnumber".equalsIgnoreCase(s)){
            s =null;
        }
        if (s == null) {
            tablesort = "ele.number,observation.number";
            tablesort += ",observation.idelement";
        } else {
            if (tablesort != null && !tablesort.startsWith(s + " desc") && tablesort.startsWith(s)) {
                tablesort = s + " desc,";
            } else {
                tablesort = s + ",";
            }
            tablesort += "ele.number,observation.number";
        }
    }

    /**
     * Passes when either a table row is selected or at least one row is checked; otherwise it
     * shows the choose-observation warning and returns false.
     */
    private boolean checkForSelection() {
        ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
        int selrow = table.getSelectedRow();
        if (selrow < 0 && sel.isEmpty()) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            return false;
        }
        return true;
    }

    /**
     * Column 0 is always the check column; each attribute from the settings that is non-null and
     * either virtual or used then gets the next index, so skipped attributes leave no gaps. For
     * example, [A used, B unused, C virtual] gives check 0, A 1, C 2.
     */
    public void initialiseTableColumns(ThemisTableModel tm) {
        if (project == null || !project.isOpen()) {
            return;
        }
        int idx = 0;
        tm.addCheckColumn(idx++);
        ArrayList<ThemisAttribute> observationTableAttributes = settings.getObservationTableAttributes();
        for (ThemisAttribute ta : observationTableAttributes) {
            if (ta == null || !(ta.isVirtual() || (ta.isUsed()))) {
                continue;
            }
            tm.addTableColumn(ta, idx++);
        }
    }

    /**
     * Builds a new model off-screen and installs it only after every row is added; a null result
     * from the filter leaves the old model and the old observationids in place.
     */
    public void updateTableModel() {
        if (project == null || !project.isOpen()) {
            return;
        }
        PerformanceTracker tracker = new PerformanceTracker(project.getLogger());
        tracker.start();
        // Ids of observations already in the current event; rows whose id is in this list get "OK"
        // in the control column.
        ArrayList<Long> eventObsIds = new ArrayList<Long>();
        if (project.getSelectionManager().getCurrentEvent() != null) {
            eventObsIds = project.getSelectionManager().getCurrentEvent().getObservationIds();
        }
        tracker.checkpoint("found " + eventObsIds + " observations");
        boolean selectFirstObs = false;
        boolean selectFromLocation = false;
        cellRenderer.updateColors();
        ThemisTableModel tm = new ThemisTableModel(table, this);
        tm.initialise();
        tracker.checkpoint("initialized table model");

        String selWhere = null;
        boolean rememberObsList = true;

        //Filter location in plan
        if (!project.getSelectionManager().getSelectedLocationIds().isEmpty()) {
            if (app.getSettings().getDoFilterSelectedLocation()) {
                selWhere = "ele.idelement IN " + Util.toSqlString(project.getSelectionManager().getSelectedLocationIds());
                rememberObsList = false;
            }
        }

        boolean changedSelection = false;
        ArrayList<Long> sels = new ArrayList<Long>();
        // A copy of the project's selected ids, so that ids added while filling rows do not change
        // the selection manager's own list.
        sels.addAll(project.getSelectionManager().getSelectedObservationIds());
        tracker.checkpoint("found " + sels.size() + " selected observations");
        //Filter
        ThemisFilter filter = app.getFilter();
        List<DataRecord> items = filter.getFilteredObservations(tablesort, selWhere, rememberObsList);
        if (items == null) {
            return;
        }
        tracker.checkpoint("found " + items.size() + " filtered items");
        observationids.clear();
        boolean firstRow = true;
        for (DataRecord item : items) {
            // Records without an observation id get no row and no entry in observationids, which
            // keeps both in the same order.
            if (item.isEmpty("observationid")) {
                firstRow = false;
                continue;
            }
            observationids.add(item.getLong("observationid"));
            if (selectFromLocation && project.getSelectionManager().getSelectedLocationIds().contains(item.getLong("meta_id"))) {
                sels.add(item.getLong("observationid"));
            }

            //flatten multi-line descriptions into a single line
            String description = item.getString("observationdescription");
            if (description.contains("\n")) {
                description = description.replace("\n", "; ");
            }
            item.add("description", description);
            // The number column shows the record's fullnumber value.
            item.add("number", item.get("fullnumber"));
            String control = "";
            if (eventObsIds.contains(item.getLong("observationid"))) {
                control = "OK";
            }
            item.add("control", control);

            long itemId = item.getLong("observationid");
            // The second argument marks the row as checked when its id is among the selected ones.
            tm.addRow(item, sels.contains(itemId));
            if (firstRow && selectFirstObs) {
                sels.add(itemId);
            }
            firstRow = false;
        }
        tracker.checkpoint("iterated over data records");
        tm.setSelectedObservationIds(sels);
        // Scrolls to the first checked row so that a selection made elsewhere becomes visible.
        if (sels.size() > 0) {
            ArrayList<Integer> selRows = tm.getSelectedIndices();
            if (selRows.size() > 0) {
                table.scrollRectToVisible(new Rectangle(table.getCellRect(selRows.get(0), 0, true)));
            }
        }
        if (changedSelection) {
            project.getSelectionManager().setSelectedObservations(sels, true, this);
        }
        tm.setSelectedObservationIds(sels);
        
        int numberOfObservations = observationids.size();
        // The window title shows the count of observations actually listed, not the number of
        // records returned.
        topComponent.setDisplayName(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.obsListAndCount.text"), numberOfObservations));
                    
        table.setModel(tm);
        // Column widths are applied after setModel, because the table creates its columns from the
        // newly installed model.
        tm.setTableColumnWidth(table);
        table.revalidate();
        table.repaint();
        tracker.checkpoint("finished");
        tracker.stop();
    }

    /**
     * Only saves the new position of the attribute in the settings; the visible table keeps its
     * order until the model is rebuilt.
     */
    public void moveTableColumn(int from, int to) {
        ThemisTableModel tm = (ThemisTableModel) table.getModel();
        ThemisAttribute ta = tm.getThemisAttribute(from);
        if (ta != null) {
            settings.moveObservationTableAttributes(ta, to);
        }
    }

    /**
     * Saves the width only for columns backed by an attribute, so the check column's width is not
     * stored.
     */
    public void changeColumnWidth(String columnCode, ThemisTableModel.TableColumn col) {
        if (col.ta != null) {
            settings.setObservationTableColumnWidth(col.ta, col.getWidth());
        }
    }

    /**
     * Pushes every checked id to the selection manager with this panel as the source, and onAction
     * then skips the resulting action.
     */
    public void selectionChanged() {
        project.getSelectionManager().setSelectedObservations(this.getTableModel().getSelectedObservationIds(), true, this);
    }

    public void selectionChanged(long id) {
        project.getSelectionManager().setSelectedObservations(this.getTableModel().getSelectedObservationIds(), true, this);
    }

    /**
     * Changes the checks in the model, then publishes the result through updateSelection.
     */
    public void selectAllObservations() {
        getTableModel().selectAllOrNone();
        updateSelection();
    }

    public CmsObservation getSelectedObservation() {
        long obsid = getSelectedObservationId();
        if (obsid < 0) {
            return null;
        }
        return (CmsObservation) project.loadElement(obsid, project.getUser());
    }

    /**
     * Maps the table's selected row through observationids; returns -1 when no row is selected or
     * the index falls outside the list.
     */
    public long getSelectedObservationId() {

        int idx = table.getSelectedRow();
        if ((idx >= 0) && (idx < observationids.size())) {
            return observationids.get(idx);
        }
        return -1;
    }

    /**
     * An id that is not listed does nothing; otherwise that one row is selected and scrolled into
     * view.
     */
    public void setSelectedObservationId(long id) {
        int idx = observationids.indexOf(id);
        if (idx < 0) {
            return;
        }
        table.getSelectionModel().setSelectionInterval(idx, idx);
        table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
    }

    /**
     * Each found id is added to the model's checks without notifying the project, so the table
     * follows an outside selection without echoing it back. Because setSelectionInterval replaces
     * the interval, the table's own selection ends on the last found row, and only the first found
     * row is scrolled to.
     */
    public void setSelectedObservationId(ArrayList<Long> ids) {
        boolean first = true;
        table.clearSelection();
        ((ThemisTableModel) table.getModel()).clearSelection();
        for (long id : ids) {
            int idx = observationids.indexOf(id);
            if (idx < 0) {
                continue;
            }
            ((ThemisTableModel) table.getModel()).addSelectedRowWithoutProjectUpdate(idx);
            table.getSelectionModel().setSelectionInterval(idx, idx);
            if (first) {
                table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
            }
            first = false;
        }
    }

    /**
     * Checked ids take precedence; with none checked, the selected table row becomes the single
     * selection, and with neither the project selection is cleared.
     */
    private void updateSelection() {
        ThemisTableModel tm = getTableModel();
        ArrayList<Long> sel = tm.getSelectedObservationIds();
        if (sel.size() > 0) {
            project.getSelectionManager().setSelectedObservations(sel, true, this);
        }
        long obsid = getSelectedObservationId();
        if ((obsid >= 0) && sel.isEmpty()) {
            project.getSelectionManager().setSelectedObservation(obsid, true, this);
        } else if (sel.isEmpty()) {
            project.getSelectionManager().clearSelection(true, this);
        }
    }

    /**
     * Only the model's checked ids are used here, so a highlighted row with nothing checked passes
     * checkForSelection but ends in the warning branch below.
     */
    public void handleObservationEdit() {
        //not available without a license level
        if(ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)){
            return;
        }
        if (!checkForSelection()) {
            return;
        }
        if (!THEMIS.checkAndCreateEvent()) {
            return;
        }

        ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
        if (sel.size() > 1) {
            // Several checked observations open one shared panel in a resizable dialog whose only
            // button closes it.
            MultiObservationPanel p = new MultiObservationPanel(sel);
            String[] btnObsPanel = {ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.close.text")};
            JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);
            try {
                JDialog dialog = panel.createDialog(null, ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.editObservation.text"));
                dialog.setResizable(true);
                THEMIS.setDialogIcon(dialog);
                dialog.setVisible(true);
            } catch (Exception ex) {
            }
        } else if (sel.size() == 1) {
            // A single observation is edited through its location: the first element of its
            // "location" relation, or a new location linked to it when there is none.
            CmsObservation obs = (CmsObservation) project.loadElement(sel.get(0), project.getUser());
            CmsElementSummary ele = obs.getRelationAttribute("location").getFirstElement();
            CmsLocation loc;
            if (ele == null) {
                //HACK: for empty obs: create location on the fly
                loc = (CmsLocation) app.getProject().createElement("location");
                loc.getRelationAttribute("observations").add(obs);
            } else {
                loc = (CmsLocation) ele.getElement();
            }
            if (loc != null) {
                new LocationObservationDialog().editObservation(loc, obs.getId());
            }
        } else {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelButtons = new javax.swing.JPanel();
        btnShowInPlan = new javax.swing.JButton();
        btnEditObs = new javax.swing.JButton();
        btnSelectAll = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();

        setLayout(new java.awt.GridBagLayout());

        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnShowInPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowInPlan, org.openide.util.NbBundle.getMessage(ObservationListPanel.class, "ObservationListPanel.btnShowInPlan.text")); // NOI18N
        btnShowInPlan.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationListPanel.class, "ObservationListPanel.btnShowInPlan.toolTipText")); // NOI18N
        btnShowInPlan.setMinimumSize(new java.awt.Dimension(35, 35));
        btnShowInPlan.setPreferredSize(new java.awt.Dimension(35, 35));
        btnShowInPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowInPlanActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnShowInPlan, gridBagConstraints);

        btnEditObs.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditObs, org.openide.util.NbBundle.getMessage(ObservationListPanel.class, "ObservationListPanel.btnEditObs.text")); // NOI18N
        btnEditObs.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationListPanel.class, "ObservationListPanel.btnEditObs.toolTipText")); // NOI18N
        btnEditObs.setMinimumSize(new java.awt.Dimension(35, 35));
        btnEditObs.setPreferredSize(new java.awt.Dimension(35, 35));
        btnEditObs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditObsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnEditObs, gridBagConstraints);

        btnSelectAll.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_selectAllObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectAll, org.openide.util.NbBundle.getMessage(ObservationListPanel.class, "ObservationListPanel.btnSelectAll.text")); // NOI18N
        btnSelectAll.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationListPanel.class, "ObservationListPanel.btnSelectAll.toolTipText")); // NOI18N
        btnSelectAll.setMinimumSize(new java.awt.Dimension(35, 35));
        btnSelectAll.setPreferredSize(new java.awt.Dimension(35, 35));
        btnSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectAllActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnSelectAll, gridBagConstraints);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(panelButtons, gridBagConstraints1);

        jScrollPane1.setAutoscrolls(true);

        // Starts with a model that has no data provider; the constructor replaces it straight away
        // with one that uses this panel.
        table.setModel(new ThemisTableModel(table, null));
        // A fixed row height of 22 pixels for every row.
        table.setRowHeight(22);
        table.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                tablePropertyChange(evt);
            }
        });
        jScrollPane1.setViewportView(table);

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        add(jScrollPane1, gridBagConstraints3);
    }// </editor-fold>//GEN-END:initComponents

    private void tablePropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_tablePropertyChange
    }//GEN-LAST:event_tablePropertyChange

    private void btnShowInPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowInPlanActionPerformed
        ThemisActions.showObservationInPlan();
    }//GEN-LAST:event_btnShowInPlanActionPerformed

    /**
     * Unlike handleObservationEdit, this reads the selection from the project's selection manager
     * rather than from the table's checks, and it also requires a current event id above zero once
     * checkAndCreateEvent has succeeded.
     */
    private void btnEditObsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditObsActionPerformed
        if(ThemisLicense.isActionDeniedForViewer(app)){
            return;
        }
        if (!project.getSelectionManager().hasSelectedObservationIds()) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            return;
        }
        //a current event must exist
        if (!THEMIS.checkAndCreateEvent() || project.getSelectionManager().getCurrentEventId() <= 0) {
            return;
        }
        ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
        if (sel.size() > 1) {
            MultiObservationPanel p = new MultiObservationPanel(sel);
            p.showDialog();
        } else {
            // The single-selection path reads only the first id, relying on the earlier
            // hasSelectedObservationIds check.
            long obsid = sel.get(0);
            CmsObservation obs = (CmsObservation) project.loadElement(obsid, project.getUser());
            CmsElementSummary ele = obs.getRelationAttribute("location").getFirstElement();
            CmsLocation loc;
            if (ele == null) {
                //HACK: for empty obs: create location on the fly
                loc = (CmsLocation) app.getProject().createElement("location");
                loc.getRelationAttribute("observations").add(obs);
            }
            else {
                loc = (CmsLocation) ele.getElement();
            }
            if (loc != null) {
                new LocationObservationDialog().editObservation(loc, obs.getId());
            }
        }
    }//GEN-LAST:event_btnEditObsActionPerformed

    /**
     * Setting the same model again makes the table refresh from it; unlike selectAllObservations,
     * this does not pass the change to the project's selection manager.
     */
    private void btnSelectAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectAllActionPerformed
        ThemisTableModel tm = (ThemisTableModel) table.getModel();
        tm.selectAllOrNone();
        table.setModel(tm);
        table.repaint();
    }//GEN-LAST:event_btnSelectAllActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnEditObs;
    private javax.swing.JButton btnSelectAll;
    private javax.swing.JButton btnShowInPlan;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JTable table;
    // End of variables declaration//GEN-END:variables
}
