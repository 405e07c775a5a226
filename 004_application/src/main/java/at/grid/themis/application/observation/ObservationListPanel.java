/*
 * Shows the open project's observations in a table: a check column followed by the attribute
 * columns chosen in the settings. The table stays in step with project events. The panel registers
 * with the action provider, and onAction rebuilds the table through updateTableModel. That method
 * queries the filter with the current sort string and an optional location restriction, enriches
 * each record, and swaps in a freshly built model. The table model calls back into this panel as
 * its data provider for columns, sorting, column moves, widths and selection, and the panel passes
 * checked ids on to the project's selection manager with itself as source. observationids maps a
 * table row index back to its observation id.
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
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

import org.openide.windows.TopComponent;

/**
 * A panel showing a list of Observations.<br>
 * The panel listens for action events, and updates the list of observations
 * accordingly.
 */
public final class ObservationListPanel extends javax.swing.JPanel implements ThemisActionListener, ThemisTableModelDataProvider {

    /**
     * Field initialisers read the application's project, settings and filter once, when the panel
     * is created; every later call in this class uses those same references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Observation id of each row, in the order rows were added to the model, so index i belongs to
     * row i. updateTableModel clears and refills it, and the row-to-id lookups read it.
     */
    ArrayList<Long> observationids = new ArrayList<Long>();
    ThemisFilter filter = app.getFilter();
    boolean triggerEnabled = true;
    boolean selectAllChkBoxes = false;
    /**
     * Comma-separated sort list passed to the filter query; setTableSort rewrites it, and the
     * initial value sorts by element number, then observation number.
     */
    String tablesort = "ele.number,observation.number";
    /**
     * One renderer shared by Object and Date columns; updateTableModel refreshes its colours
     * before each rebuild.
     */
    ThemisTableCellRenderer cellRenderer;
    /**
     * Receives the list title with the observation count after each rebuild.
     */
    TopComponent topComponent;

    /**
     * The editor flag decides whether the panel registers as an editor or as an ordinary listener.
     * Data is loaded here only when a project is already open; otherwise the table stays empty
     * until PROJECT_OPENED arrives.
     */
    public ObservationListPanel(TopComponent tc, boolean editor) {

        app.getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");

        this.topComponent = tc;

        THEMIS.getLicense();

        initComponents();

        // Header dragging is off because column order comes from
        // settings.getObservationTableAttributes in initialiseTableColumns.
        table.getTableHeader().setReorderingAllowed(false);
        // Replaces the model from initComponents, which has no data provider, with one that calls
        // back into this panel.
        table.setModel(new ThemisTableModel(table, this));

        // change the look of the scroll bar
        jScrollPane1.getVerticalScrollBar().setPreferredSize(new Dimension(40, Integer.MAX_VALUE));

        table.setFont(THEMIS.fontLabel);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Checked rows live in the model's selected observation ids, apart from the JTable
        // selection model, which getSelectedRow still reads.
        table.setRowSelectionAllowed(false);
        table.setShowVerticalLines(false);

        cellRenderer = new ThemisTableCellRenderer();
        table.setDefaultRenderer(Object.class, cellRenderer);
        table.setDefaultRenderer(java.util.Date.class, cellRenderer);

        JTableHeader header = table.getTableHeader();
        header.addMouseListener(new ThemisTableColumnHeaderListener(table));
        header.setFont(THEMIS.fontLabelBold);

        // A click anywhere except column 0, the check column added by initialiseTableColumns,
        // copies the JTable's selected row into the model and repaints so the row shows as
        // selected.
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {

                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                table.rowAtPoint(p);
                int col = table.columnAtPoint(p);
                // select row if user clicked somewhere in the table
                if (col > 0) {
                    getTableModel().setSelectedRow(table.getSelectedRow());
                    table.repaint();
                }

            }

            // A second press within the double-click interval opens the editor, unless the licence
            // denies the action to viewers.
            @Override
            public void mousePressed(MouseEvent me) {

                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                table.rowAtPoint(p);
                if (me.getClickCount() == 2) {
                    if (ThemisLicense.isActionDeniedForViewer(app)) {
                        return;
                    }
                    handleObservationEdit();
                }

            }

        });

        // The handler is created for its effect on the table; no reference to it is kept here.
        new DragScrollHandler(table);

        // without license disable edit observation
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            btnEditObs.setEnabled(false);
        }

        // Editor panels and ordinary panels are registered through different provider calls;
        // either way onAction receives the actions.
        if (editor) {
            ThemisActionProvider.getInstance().registerEditor(this);
        } else {
            ThemisActionProvider.getInstance().register(this);
        }

        // Without an open project, updateTableModel would return at once, so the call is skipped
        // here as well.
        if (project.isOpen()) {
            updateTableModel();
        }
        app.getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    @Override
    public void onAction(ThemisAction action) {

        // Actions whose source is this panel are skipped. The panel passes itself as source to the
        // selection manager, so its own selection changes do not trigger a rebuild of the table
        // they came from.
        if (this == action.getSource()) {
            return;
        }

        // Each of these actions may change which observations match, their numbers or their event
        // marks, so the table is rebuilt from the filter.
        switch (action.getAction()) {
            case ThemisAction.PLAN_SAVED_ID:
            case ThemisAction.EVENT_SAVED_ID:
            case ThemisAction.EVENT_DELETED_ID:
            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
            case ThemisAction.LOCATION_DELETED_ID:
            case ThemisAction.OBSERVATION_DELETED_ID:
            case ThemisAction.SELECTION_CHANGED_ID:
            case ThemisAction.LOCATION_OBSERVATION_SAVED_ID:
            case ThemisAction.FILTER_CHANGED_ID:
            case ThemisAction.FOTOIMPORT_COMPLETE_ID:
                // elemente und bolgen in den Listen updaten
                updateTableModel();
                break;
            case ThemisAction.PROJECT_OPENED_ID:
                // PROJECT_CLOSED installs a model without a provider, so this panel has to be
                // attached again before the reload can build columns and rows.
                getTableModel().setDataProvider(this);
                updateTableModel();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                // Clears the selection with this panel as source, so the resulting action is
                // ignored by onAction above.
                project.getSelectionManager().reset(false, this);
                // The table gets an empty model with no data provider. PROJECT_OPENED attaches this
                // panel as provider again and reloads.
                table.setModel(new ThemisTableModel(table, null));
                getTableModel().initialise();
                table.revalidate();
                table.repaint();
                break;
            case ThemisAction.SETTINGS_CHANGED_ID:
            case ThemisAction.SYSTEM_SETTINGS_CHANGED_ID:
                // With an open project the rebuild picks up new colours and columns; without one,
                // only the empty model is reset and repainted.
                if (project != null && project.isOpen()) {
                    updateTableModel();
                } else {
                    getTableModel().initialise();
                    table.repaint();
                }
                break;
            case ThemisAction.LICENSE_CHANGED_ID:
                // Keeps the edit button in line with the licence-level check that the constructor
                // applies.
                btnEditObs.setEnabled(!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE));
                break;
            case ThemisAction.ACTION_ADD_OBSERVATION_TO_PLANNING_ID:
                // The planning actions run on the current selection with no Swing event, hence the
                // null argument.
                new at.grid.themis.application.observation.action.AddToPlanningAction().actionPerformed(null);
                break;
            case ThemisAction.ACTION_REMOVE_OBSERVATION_FROM_PLANNING_ID:
                new at.grid.themis.application.observation.action.RemoveFromPlanningAction().actionPerformed(null);
                break;
        }
    }

    /**
     * Returns the live list itself, so callers see it cleared and refilled by each
     * updateTableModel.
     */
    public ArrayList<Long> getObservationids() {
        return observationids;
    }

    private ThemisTableModel getTableModel() {
        return ((ThemisTableModel) table.getModel());
    }

    @Override
    public void setTableSort(String s) {
        // "fullnumber" is treated like null and restores the default order, which adds
        // observation.idelement as a final tie-breaker.
        if ("fullnumber".equalsIgnoreCase(s)) {
            s = null;
        }
        // Repeating the same column toggles the direction. With s = "observation.date", the first
        // call gives "observation.date,ele.number,observation.number". The second call sees that
        // prefix without " desc" and gives "observation.date desc,ele.number,observation.number".
        // The third call sees " desc" and falls through to ascending again.
        if (s == null) {
            tablesort = "ele.number,observation.number,observation.idelement";
        } else if ((tablesort != null) && !tablesort.startsWith(s + " desc") && tablesort.startsWith(s)) {
            tablesort = (s == null ? "" : s + " desc,") + "ele.number,observation.number";
        } else {
            tablesort = (s == null ? "" : s + ",") + "ele.number,observation.number";
        }
    }

    // zeige warnung wenn in der liste jetzt keine Zeile selektiert ist
    private boolean checkForSelection() {

        // The check passes when the model holds checked ids or the JTable has a selected row; only
        // when both are empty does it warn and return false.
        ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
        int selrow = table.getSelectedRow();

        if ((selrow < 0) && sel.isEmpty()) {
            Dialogs.getInstance().showWarningDialog(
                    ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            return false;
        }
        return true;
    }

    private boolean checkForCurrentEvent() {

        if (!project.checkForCurrentEvent(false)) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            return false;
        }
        return true;
    }

    @Override
    public void initialiseTableColumns(ThemisTableModel tm) {

        // Without an open project no columns are added, so the model stays empty.
        if ((project == null) || !project.isOpen()) {
            return;
        }

        // Column 0 is the check column, and the chosen attributes are numbered on from 1 without
        // gaps. For settings [A used, B unused, C virtual], the columns are 0 check, 1 A and 2 C.
        int idx = 0;
        tm.addCheckColumn(idx++);
        ArrayList<ThemisAttribute> observationTableAttributes = settings.getObservationTableAttributes();
        for (ThemisAttribute ta : observationTableAttributes) {
            // Null entries and attributes that are neither virtual nor used are left out of the
            // table.
            if ((ta != null) && (ta.isVirtual() || ta.isUsed())) {
                tm.addTableColumn(ta, idx++);
            }
        }
    }

    // fuer alle observations, die mit dem aktuellen element relation haben,
    // das kontrollfeld setzten
    @Override
    public void updateTableModel() {
        // The new model is built apart from the table and installed only at the end, so an early
        // return here or on a null filter result leaves the current table and observationids
        // unchanged.
        if ((project == null) || !project.isOpen()) {
            return;
        }

        // Ids of the current event's observations, or an empty list when no event is current; they
        // decide the "OK" mark in the control column.
        ArrayList<Long> eventObsIds = new ArrayList<Long>();
        if (project.getCurrentEvent() != null) {
            eventObsIds = project.getCurrentEvent().getObservationIds();
        }
        // select first observation?
        boolean selectFirstObs = false;
        boolean selectFromLocation = false;

        cellRenderer.updateColors();

        ThemisTableModel tm = new ThemisTableModel(table, this);
        tm.initialise();

        // Restricts the query to the selected locations only when the setting asks for it and at
        // least one location is selected; otherwise selWhere stays null.
        String selWhere = null;
        if (!project.getSelectionManager().getSelectedLocationIds().isEmpty() &&
                app.getSettings().getDoFilterSelectedLocation()) {
            selWhere = "ele.idelement IN " + Util.toSqlString(project.getSelectionManager().getSelectedLocationIds());
        }
        boolean changedSelection = false;
        // A copy of the selection manager's ids, so ids added during the loop do not change the
        // manager's own list.
        ArrayList<Long> sels = new ArrayList<Long>();
        sels.addAll(project.getSelectionManager().getSelectedObservationIds());

        List<DataRecord> items = filter.getFilteredObservations(tablesort, selWhere, true);
        if (items == null) {
            return;
        }

        // Cleared only after the query succeeded, and refilled in step with tm.addRow below.
        observationids.clear();

        boolean firstRow = true;
        for (DataRecord item : items) {
            // Records without an observation id get no row and no entry in observationids, which
            // keeps both aligned.
            if (item.isEmpty("observationid")) {
                firstRow = false;
                continue;
            }

            // Added before the row so that index i of observationids matches model row i.
            observationids.add(item.getLong("observationid"));

            if (selectFromLocation && project.getSelectionManager().getSelectedLocationIds().contains(item.getLong("meta_id"))) {
                sels.add(item.getLong("observationid"));
            }

            // Multi-line descriptions are flattened so each fits in one table row: "crack\nwet"
            // becomes "crack; wet".
            String description = item.getString("observationdescription", "");
            if (description.contains("\n")) {
                description = description.replace("\n", "; ");
            }
            item.add("description", description);

            // The number column shows the composed full number instead of the raw number field.
            item.add("number", item.get("fullnumber"));

            // Maps each known observation type to its configured term; records of any other type
            // get no "type" value.
            Integer idtype = item.getInt("idtype");
            switch (idtype) {
                case CmsObservation.TYPE_DEFECT:
                    item.add("type", settings.getTerm(ThemisSettings.Term.TypMangel));
                    break;
                case CmsObservation.TYPE_CHECK:
                    item.add("type", settings.getTerm(ThemisSettings.Term.TypKontrolle));
                    break;
                case CmsObservation.TYPE_INFO:
                    item.add("type", settings.getTerm(ThemisSettings.Term.TypInformation));
                    break;
                case CmsObservation.TYPE_TASK:
                    item.add("type", settings.getTerm(ThemisSettings.Term.TypAufgabe));
                    break;
            }

            // mark observations belonging to the current event
            String control = "";
            // The control column reads "OK" only for observations that belong to the current
            // event.
            if (eventObsIds.contains(item.getLong("observationid"))) {
                control = "OK";
            }
            item.add("control", control);

            long itemId = item.getLong("observationid");
            // A row starts checked when its id is among the selected observation ids.
            tm.addRow(item, sels.contains(itemId));

            if (firstRow && selectFirstObs) {
                sels.add(itemId);
            }

            firstRow = false;
        }

        // Vor dem scrollen auf die richtige Stelle den die Selektions-Rows
        // richtig setzen!
        tm.setSelectedObservationIds(sels);

        // scroll to the first selected observation
        if (sels.size() > 0) {
            // Scrolls to the first checked row the model reports, taking column 0's cell rectangle
            // including spacing.
            ArrayList<Integer> selRows = tm.getSelectedIndices();
            if (selRows.size() > 0) {
                table.scrollRectToVisible(new Rectangle(table.getCellRect(selRows.get(0), 0, true)));
            } else {
                int i = 1;
            }
        }

        if (changedSelection) {
            project.getSelectionManager().setSelectedObservations(sels, true, this);
        }

        tm.setSelectedObservationIds(sels);

        // Counts rows actually added, not filter records, since records without an id were
        // skipped.
        final int numberOfObservations = observationids.size();

        // The bundle pattern receives the count as argument {0}; for 12 rows the title shows 12.
        topComponent.setDisplayName(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.obsListAndCount.text"),
                numberOfObservations));

        // setModel rebuilds the table's columns from the new model, so column widths are applied
        // after it and not before.
        table.setModel(tm);
        tm.setTableColumnWidth(table);
        table.revalidate();
        table.repaint();

    }

    @Override
    public void moveTableColumn(int from, int to) {

        // Stores the move in the settings; when the model has no attribute for the source index,
        // nothing is stored. The next rebuild lays out columns in the stored order.
        ThemisTableModel tm = (ThemisTableModel) table.getModel();
        ThemisAttribute ta = tm.getThemisAttribute(from);
        if (ta != null) {
            settings.moveObservationTableAttributes(ta, to);
        }

    }

    @Override
    public void changeColumnWidth(String columnCode, ThemisTableModel.TableColumn col) {
        // refresh column settings
        if (col.ta != null) {
            // Widths are stored only for columns backed by an attribute, so the check column's
            // width is not kept.
            settings.setObservationTableColumnWidth(col.ta, col.getWidth());
        }
    }

    /**
     * Method called when a selection occurred inside the list of observations.
     */
    @Override
    public void selectionChanged() {

        // Sends the model's whole set of checked ids to the selection manager with this panel as
        // source.
        project.getSelectionManager().setSelectedObservations(getTableModel().getSelectedObservationIds(), true, this);
    }

    /**
     * Method called when a selection occurred beyond the scope of this list.
     *
     * @param id
     *            The observation id just selected.
     */
    @Override
    public void selectionChanged(long id) {
        // Sends the model's full set of checked ids, exactly as the no-argument variant does.
        project.getSelectionManager().setSelectedObservations(getTableModel().getSelectedObservationIds(), true, this);
    }

    public void selectAllObservations() {
        // Toggles every check box in the model, then passes the result on to the selection
        // manager.
        getTableModel().selectAllOrNone();
        updateSelection();
    }

    /**
     * @return The selected observation or null, if none selected.
     */
    public CmsObservation getSelectedObservation() {

        // -1 means no row is selected, and null is returned; otherwise the element is loaded from
        // the project for the current user.
        long obsid = getSelectedObservationId();
        if (obsid < 0) {
            return null;
        }

        return (CmsObservation) project.loadElement(obsid, project.getUser());
    }

    public long getSelectedObservationId() {

        // Rows outside observationids, and the -1 that means no selection, both yield -1.
        int idx = table.getSelectedRow();
        if ((idx >= 0) && (idx < observationids.size())) {
            return observationids.get(idx);
        }
        return -1;
    }

    /**
     * Sets a vise look on the selected observation.
     *
     * @param id
     *            The observation to select
     */
    public void setSelectedObservationId(long id) {

        // indexOf returns -1 for an id that is not listed, for example one filtered out, and then
        // selection and scroll position stay as they are.
        int idx = observationids.indexOf(id);
        if (idx >= 0) {
            table.getSelectionModel().setSelectionInterval(idx, idx);
            table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
        }
    }

    /**
     * Sets a vise look on more than one observation
     *
     * @param ids
     *            The observations to select
     */
    public void setSelectedObservationId(ArrayList<Long> ids) {

        boolean first = true;

        // Both the JTable selection and the model's checked rows are cleared before the new ids
        // are applied.
        table.clearSelection();

        ((ThemisTableModel) table.getModel()).clearSelection();

        // Each listed id is checked in the model without a project update, so nothing is sent back
        // to the selection manager. Each setSelectionInterval replaces the last, so the JTable
        // keeps only the final match. For ids [9,4] and observationids [4,7,9], model rows 2 and 0
        // are checked, the JTable selects row 0, and the view scrolls to row 2.
        for (long id : ids) {
            int idx = observationids.indexOf(id);
            if (idx >= 0) {
                ((ThemisTableModel) table.getModel()).addSelectedRowWithoutProjectUpdate(idx);
                table.getSelectionModel().setSelectionInterval(idx, idx);
                if (first) {
                    table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
                }
                first = false;
            }

        }
    }

    private void updateSelection() {

        ThemisTableModel tm = getTableModel();
        ArrayList<Long> sel = tm.getSelectedObservationIds();

        // Checked rows win. Without them, a selected table row becomes the single selection; with
        // neither, the manager's selection is cleared.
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
     * The button "edit observation" was pressed. Open the editable details view of the selected observation.
     */
    public void handleObservationEdit() {

        // Returns without a message when no licence is held, the same level at which the edit
        // button is disabled.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        // The event check runs only after a selection exists, because && stops at a failed
        // selection check.
        if (checkForSelection() && THEMIS.checkAndCreateEvent()) {

            // Only the model's checked ids are used here. A JTable row selected with nothing
            // checked passes checkForSelection but still ends in the warning below.
            ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
            if (sel.size() > 1) {
                MultiObservationPanel p = new MultiObservationPanel(sel);
                String[] btnObsPanel = new String[] {ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString(
                        "ObservationListTopComponent.close.text")};
                // One close button and no icon. createDialog returns a modal dialog, so setVisible
                // blocks until the user closes it.
                JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, btnObsPanel, btnObsPanel[0]);

                try {
                    JDialog dialog = panel.createDialog(null, ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString(
                            "ObservationListTopComponent.editObservation.text"));
                    dialog.setResizable(true);
                    THEMIS.setDialogIcon(dialog);
                    dialog.setVisible(true);
                } catch (Exception e) {
                }
            } else if (sel.size() == 1) {
                CmsObservation obs = (CmsObservation) project.loadElement(sel.get(0), project.getUser());

                // An observation without a location gets a new location element, with the
                // observation added to its observations relation, so the dialog still has a
                // location to open it under.
                CmsElementSummary ele = (obs.getRelationAttribute("location").getFirstElement());
                CmsLocation loc;
                if (ele == null) {
                    loc = (CmsLocation) app.getProject().createElement("location");
                    loc.getRelationAttribute("observations").add(obs);
                } else {
                    loc = (CmsLocation) ele.getElement();
                }
                // The dialog opens only when a location element was obtained, found or newly
                // created.
                if (loc != null) {
                    LocationObservationDialog p = new LocationObservationDialog();
                    p.editObservation(loc, obs.getId());
                }
            } else {
                Dialogs.getInstance().showWarningDialog(
                        ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            }
        }
    }

    private int handleClickEventOnTable(JTable table, MouseEvent evt) {

        table = (JTable) evt.getSource();

        if (evt.getClickCount() == 2) {
            return 2;
        }
        return -1;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnEditObs;
    private javax.swing.JButton btnSelectAll;
    private javax.swing.JButton btnShowInPlan;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JTable table;

    // End of variables declaration//GEN-END:variables

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed"
    // desc="Generated Code">//GEN-BEGIN:initComponents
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

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowInPlanActionPerformed(evt);
            }

        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after each button, so the three buttons stack vertically in
        // panelButtons.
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

            @Override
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

            @Override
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(panelButtons, gridBagConstraints);

        jScrollPane1.setAutoscrolls(true);

        // This model has no data provider; the constructor replaces it with one backed by this
        // panel.
        table.setModel(new at.grid.themis.application.observation.ThemisTableModel(table, null));
        table.setRowHeight(22);
        table.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                tablePropertyChange(evt);
            }

        });
        jScrollPane1.setViewportView(table);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The weights give the scroll pane all extra space, while the button column keeps its
        // preferred size at the top left.
        add(jScrollPane1, gridBagConstraints);
    }
    // </editor-fold>//GEN-END:initComponents

    private void tablePropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_tablePropertyChange
    }//GEN-LAST:event_tablePropertyChange

    private void btnShowInPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowInPlanActionPerformed

        // Locating in the plan is handled by ThemisActions; this panel only forwards the button
        // press.
        ThemisActions.showObservationInPlan();

    }//GEN-LAST:event_btnShowInPlanActionPerformed

    private void btnEditObsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditObsActionPerformed

        // Unlike handleObservationEdit, this handler reads the selection manager's ids, not the
        // model's, and checks the viewer licence instead of the licence level.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        if (!project.getSelectionManager().hasSelectedObservationIds()) {
            Dialogs.getInstance().showWarningDialog(
                    ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            return;
        }

        // checkAndCreateEvent may have run without leaving a current event, so the id is checked
        // again; editing goes on only when it is positive.
        if (THEMIS.checkAndCreateEvent()) {
            if (project.getCurrentEventId() > 0) {

                ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
                // Several ids open the multi-observation panel's own dialog; otherwise the first
                // id is edited in the location dialog, with the same location fallback as
                // handleObservationEdit.
                if (sel.size() > 1) {
                    MultiObservationPanel p = new MultiObservationPanel(sel);
                    p.showDialog();
                } else {
                    long obsid = sel.get(0);
                    CmsObservation obs = (CmsObservation) project.loadElement(obsid, project.getUser());
                    CmsElementSummary ele = obs.getRelationAttribute("location").getFirstElement();
                    CmsLocation loc;
                    if (ele == null) {
                        loc = (CmsLocation) app.getProject().createElement("location");
                        loc.getRelationAttribute("observations").add(obs);
                    } else {
                        loc = (CmsLocation) ele.getElement();
                    }
                    if (loc != null) {
                        LocationObservationDialog p = new LocationObservationDialog();
                        p.editObservation(loc, obs.getId());
                    }
                }
            }
        }
    }//GEN-LAST:event_btnEditObsActionPerformed

    private void btnSelectAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectAllActionPerformed

        // Toggles all check boxes in the model. Unlike selectAllObservations, this handler does
        // not pass the result on to the selection manager.
        ThemisTableModel tm = (ThemisTableModel) table.getModel();
        tm.selectAllOrNone();
        table.setModel(tm);
        table.repaint();
    }//GEN-LAST:event_btnSelectAllActionPerformed
}
