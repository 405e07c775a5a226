/*
 * Shows the open project's observations in a table window, filtered by the application filter and
 * optionally by selected locations, and lets the user edit them or add and remove them from the
 * current event's planned observations. The component registers as a ThemisActionListener, and
 * onAction answers most project, event, location, filter and settings broadcasts by calling
 * updateTableModel. That method queries filtered records, decorates each one, builds a fresh
 * ThemisTableModel and swaps it into the table. As the model's data provider it supplies the
 * columns and receives column move, resize and selection callbacks, which it writes to the project
 * selection manager and rebroadcasts as OBSERVATION_TABLE_SELECTION_CHANGED. The observationids
 * list mirrors the table's row order and is how row indices are turned into observation ids.
 */
package at.grid.themis.observation;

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
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * PERSISTENCE_ALWAYS asks the NetBeans window system to store this component whenever the window
 * layout is saved.
 */
@TopComponent.Description(preferredID = "ObservationListTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ObservationListTopComponent extends TopComponent implements ThemisActionListener, ThemisTableModelDataProvider {

    /**
     * These references are read from the application singleton once, when the component is
     * created, and most methods use these captured values afterwards.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Holds the ids of the displayed rows in table row order. It is rebuilt on every
     * updateTableModel, and getSelectedObservationId and setSelectedObservationId use it to
     * convert between a row index and an id.
     */
    ArrayList<Long> observationids = new ArrayList<Long>();
    ThemisFilter filter = app.getFilter();
    /**
     * Set to false while action 609 refreshes the table, and set back to true afterwards.
     */
    boolean triggerEnabled = true;
    boolean selectAllChkBoxes = false;
    /**
     * Sort clause passed to filter.getFilteredObservations and rewritten by setTableSort. The
     * trailing ele.number and observation.number keys order rows that tie on the leading column.
     */
    String tablesort = "ele.number,observation.number";
    /**
     * Local copy of the location ids selected in other views. When it is not empty,
     * updateTableModel either restricts the rows to these locations or preselects their
     * observations, depending on the settings.
     */
    ArrayList<Long> selectedLocationIds = new ArrayList<Long>();
    /**
     * One renderer shared by the Object and Date columns. updateTableModel refreshes its colours
     * on every rebuild.
     */
    ThemisTableCellRenderer cellRenderer;

    /**
     * Builds the form, loads rows if a project is already open, wires up the header and mouse
     * handlers, and registers for actions only after the table and renderer exist, so no broadcast
     * reaches a half-built component.
     */
    public ObservationListTopComponent() {
        project.getLogger().info("initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        initComponents();

        this.setName(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("CTL_ObservationListTopComponent"));
        this.setToolTipText(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("HINT_ObservationListTopComponent"));
        this.putClientProperty("netbeans.winsys.tc.closing_disabled", true);

        // Must be created before updateTableModel runs, because that method calls
        // cellRenderer.updateColors().
        cellRenderer = new ThemisTableCellRenderer();
        if (project.isOpen())
            updateTableModel();
        table.getTableHeader().setReorderingAllowed(false);

        table.setModel(new ThemisTableModel(table, this));
        // Sets the vertical scroll bar to 40 pixels wide; the unbounded height leaves the length
        // to the layout.
        jScrollPane1.getVerticalScrollBar().setPreferredSize(new Dimension(40, Integer.MAX_VALUE));
        table.setFont(THEMIS.fontLabel);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // JTable does not highlight rows itself. Its selection model still records clicked rows,
        // and getSelectedRow reads them.
        table.setRowSelectionAllowed(false);
        table.setShowVerticalLines(false);

        // JTable installs its own default renderer for Date, so Date columns need their own entry
        // or that renderer would be used instead of the Object one.
        table.setDefaultRenderer(Object.class, cellRenderer);
        table.setDefaultRenderer(Date.class, cellRenderer);

        JTableHeader header = table.getTableHeader();
        header.addMouseListener(new ThemisTableColumnHeaderListener(table));
        header.setFont(THEMIS.fontLabelBold);

        table.addMouseListener(
                new MouseAdapter() {

                    // Clicks in column 0, the check column that initialiseTableColumns always adds
                    // first, do not take this path. Other clicks copy the JTable selected row into
                    // the model, repaint, and broadcast the selection change.
                    public void mouseClicked(MouseEvent me) {
                        JTable table = (JTable) me.getSource();
                        Point p = me.getPoint();
                        int row = table.rowAtPoint(p);
                        int col = table.columnAtPoint(p);
                        if (col > 0) {
                            getTableModel().setSelectedRow(table.getSelectedRow());
                            table.repaint();
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);
                        }
                    }

                    public void mousePressed(MouseEvent me) {
                        JTable table = (JTable) me.getSource();
                        Point p = me.getPoint();
                        int row = table.rowAtPoint(p);
                        // A double press opens the editor unless the licence denies the action to
                        // viewers.
                        if (me.getClickCount() == 2) {
                            if (!ThemisLicense.isActionDeniedForViewer(app))
                                handleObservationEdit();
                        }
                    }
                }
        );
        new DragScrollHandler(table);
        // Viewers start with the edit button disabled; LICENSE_CHANGED recomputes this later.
        if (ThemisLicense.isViewer(app))
            btnEditObs.setEnabled(false);

        ThemisActionProvider.getInstance().register(this);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Dispatches application broadcasts by action id. Most data changes rebuild the whole table,
     * while a few numeric codes are matched directly.
     */
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            case ThemisAction.PLAN_SAVED_ID:
            case ThemisAction.EVENT_SAVED_ID:
            case ThemisAction.EVENT_DELETED_ID:
            case ThemisAction.EVENT_SET_AS_CURRENT_ID:
            case ThemisAction.LOCATION_SAVED_ID:
            case ThemisAction.LOCATION_DELETED_ID:
            case ThemisAction.OBSERVATION_DELETED_ID:
            case ThemisAction.FILTER_CHANGED_ID:
            case ThemisAction.FOTOIMPORT_COMPLETE_ID:
                updateTableModel();
                break;

            case ThemisAction.LOCATION_SELECTED_ID:
            case ThemisAction.LOCATION_SELECTED_IN_LIST_ID:
                // Location selections raised by ObservationControlTopComponent are ignored.
                // Otherwise the selection manager's location ids are copied into
                // selectedLocationIds before the rebuild uses them; the double cast only adapts
                // the list's generic type.
                if (! (action.getSource() instanceof ObservationControlTopComponent)) {
                    selectedLocationIds.clear();
                    for (Long id : (ArrayList<Long>) (ArrayList) project.getSelectionManager().getSelectedLocationIds())
                        selectedLocationIds.add(id);
                    updateTableModel();
                }
                break; 
            // The order matters: selectAllObservations writes every id to the selection manager,
            // and updateTableModel then reads that selection to mark the rebuilt rows as selected.
            case ThemisAction.OBSERVATION_SELECT_ALL_ID:
                selectAllObservations();
                updateTableModel();
                break;
            // Action 609 refreshes the project's current event and rebuilds the table inside a
            // block synchronized on this component, with triggerEnabled false for the duration.
            case 609:
                 synchronized (this) {
                    triggerEnabled = false;

                    ArrayList<Long> idsSelected = getTableModel().getSelectedObservationIds();
                    ArrayList<Long> idsProject = project.getSelectionManager().getSelectedObservationIds();

                    project.updateCurrentEvent();
                    updateTableModel();

                    triggerEnabled = true;
                 }
                break;

            // Action 1002 applies the selection manager's observation ids to the existing model
            // without a rebuild.
            case 1002:
                ArrayList<Long> selectedObservationIds = project.getSelectionManager().getSelectedObservationIds();
                setSelectedObservationId(selectedObservationIds);
                table.revalidate();
                table.repaint();
                break;
            // Reattaches this component as data provider on the current model before the rebuild,
            // reversing what PROJECT_CLOSED does.
            case ThemisAction.PROJECT_OPENED_ID:
                selectedLocationIds.clear();
                getTableModel().setDataProvider(this);
                updateTableModel();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                selectedLocationIds.clear();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setDisplayName(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.componentTitle.text"));
                    }
                });
                // Detaches this view as data provider and shows an empty model. PROJECT_OPENED
                // reattaches it. The title reset is queued on the event thread.
                table.setModel(new ThemisTableModel(table, null));
                getTableModel().initialise();
                table.revalidate();
                table.repaint();
                break; 
            case ThemisAction.SETTINGS_CHANGED_ID:
            case ThemisAction.SYSTEM_SETTINGS_CHANGED_ID:
               // With an open project the table is rebuilt against the new settings. Otherwise the
               // current model is reinitialised in place and repainted.
               if (project != null && project.isOpen()) {
                   updateTableModel();
               } else {
                    getTableModel().initialise();
                    table.repaint();
                }
                break;

            case ThemisAction.LICENSE_CHANGED_ID:
                // The edit button is enabled only when the licence is neither a viewer licence nor
                // absent.
                btnEditObs.setEnabled((!ThemisLicense.isViewer(app) && !ThemisLicense.noLicense(app)));
                break;
            // Codes 3000 and 3001 add the selected observations to, or remove them from, the
            // current event's planning.
            case 3000:
                this.addToPlanning();
                break; 
            case 3001:
               this.removeFromPlanning();
                break; 
        }
    }

    /**
     * Returns the live list, not a copy, so callers see it change on every rebuild.
     */
    public ArrayList<Long> getObservationids() {
        return observationids;
    }

    private ThemisTableModel getTableModel() {
        // Every setModel call in this class installs a ThemisTableModel, so this cast holds.
        return (ThemisTableModel)table.getModel();
    }


    /**
     * Clicking the same column toggles between ascending and descending. Starting from the
     * default, "date" gives "date,ele.number,observation.number". A second "date" sees a prefix of
     * "date" but not "date desc" and gives "date desc,ele.number,observation.number". A third
     * returns to ascending. "fullnumber" or null restores the default order, with
     * observation.idelement as an extra key.
     */
    public void setTableSort(String col) {
        if ("fullnumber".equalsIgnoreCase(col))
            col = null;
        if (col == null)
            this.tablesort = "ele.number,observation.number,observation.idelement";
        else if (this.tablesort != null &&
                 !tablesort.startsWith(col + " desc") &&
                 tablesort.startsWith(col))
                 this.tablesort = (col == null ? "" : (col + " desc,")) + "ele.number,observation.number";
             else
                 this.tablesort = (col == null ? "" : (col + ",")) + "ele.number,observation.number";
    }

    private boolean checkForSelection() {
        ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
        int selrow = table.getSelectedRow();

        // The check passes when either the model has checked ids or the JTable has a selected row.
        // Only when both are missing does it warn and return false.
        if ((selrow < 0) && sel.isEmpty()) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            return false;
        }
        return true;
    }

    private boolean checkForCurrentEvent() {
        // The project makes the check, and the warning text is the project's localized noevent
        // message.
        if (! project.checkForCurrentEvent(false)) {
            Dialogs.getInstance().showWarningDialog(
                app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            return false;
        }
        return true;
    }

    // ThemisTableModelDataProvider implementation
    public void initialiseTableColumns(ThemisTableModel tm) {

        // Does nothing without an open project. Otherwise column 0 is always the check column,
        // followed by the settings' attributes in their stored order. Null attributes, and
        // attributes that are neither virtual nor used, are skipped without leaving gaps. For
        // example, attributes A (used), B (unused) and C (virtual) give check=0, A=1, C=2.
        if ((project != null) && project.isOpen()) {
            int idx = 0;
            tm.addCheckColumn(idx++);
            ArrayList<ThemisAttribute> atts = settings.getObservationTableAttributes();
            for (ThemisAttribute ta : atts)
                if (ta != null && (ta.isVirtual() || ta.isUsed())) 
                    tm.addTableColumn(ta, idx++);
        }
    }

    /**
     * Rebuilds the model from scratch. It returns early, leaving the old model shown, when no
     * project is open or the filter returns null. Otherwise it fills a new model, sets the
     * selection, updates the title with the row count, and only then swaps the model into the
     * table.
     */
    public void updateTableModel() {
        if ((project == null) || (!project.isOpen())) {
            return;
        }

        // Ids of observations attached to the current event; matching rows get "OK" in the control
        // column. With no current event the list stays empty and that column is blank.
        ArrayList<Long> eventObsIds = new ArrayList<Long>();
        if (project.getCurrentEvent() != null)
            eventObsIds = project.getCurrentEvent().getObservationIds(); 
        boolean selectFirstObs = false;
        boolean selectFromLocation = false;
        cellRenderer.updateColors();
        ThemisTableModel tm = new ThemisTableModel(table, this);
        tm.initialise();

        String selWhere = null;
        // Example: selectedLocationIds is [5,7] and the manager's first location is 9. With
        // location filtering on, the list becomes [9] and the query is restricted to it. If the
        // first location were 7, the list would stay [5,7]. With filtering off there is no
        // restriction; the observations of those locations are preselected instead.
        if (! this.selectedLocationIds.isEmpty()) {
            // Only the first project location id is considered, and -1 stands for none selected.
            long projectLocId = project.getSelectionManager().getSelectedLocationIds().isEmpty() ? -1 : project.getSelectionManager().getSelectedLocationIds().get(0);
            if (app.getSettings().getDoFilterSelectedLocation()) {
                if (projectLocId >= 0 && !selectedLocationIds.contains(projectLocId)) {
                    selectedLocationIds.clear();
                    selectedLocationIds.add(projectLocId);
                }
                // Restricts the query to rows whose ele.idelement is in the list formatted by
                // Util.toSqlString.
                selWhere = "ele.idelement IN " + Util.toSqlString(selectedLocationIds);
            } else {
                selectFromLocation = true;
            }
        }

        // sels starts as a copy, so the selection manager's own list is never changed here. In
        // preselect mode it is emptied and refilled from location membership, and changedSelection
        // makes the result get written back after the loop.
        boolean changedSelection = false;
        ArrayList<Long> sels = new ArrayList<Long>();
        sels.addAll(project.getSelectionManager().getSelectedObservationIds());
        if (selectFromLocation) {
            changedSelection = true;
            sels.clear();
        }

        // observationids is cleared only after this null check, so an aborted query leaves both
        // the displayed model and the id list as they were.
        List<DataRecord> items = filter.getFilteredObservations(tablesort, selWhere, true);
        if (items == null)
            return;

        observationids.clear();
        boolean firstRow = true;
        for (DataRecord item : items) {
            // Records without an observation id add no row and no id, which keeps observationids
            // aligned with the model's rows.
            if (! item.isEmpty("observationid")) {
                observationids.add(item.getLong("observationid"));
                // meta_id is the field compared with the selected location ids to decide
                // preselection.
                if (selectFromLocation && selectedLocationIds.contains(item.getLong("meta_id"))) 
                    sels.add(item.getLong("observationid"));

                String description = item.getString("observationdescription");
                // Line breaks become "; " so a description fits on one row; for example "a\nb"
                // becomes "a; b".
                if (description.contains("\n")) 
                    description = description.replace("\n", "; ");
                item.add("description", description);
                // The number column shows the record's fullnumber.
                item.add("number", item.get("fullnumber"));
                Integer idtype = item.getInt("idtype");
                // Known type codes become the localized term from settings. Any other code leaves
                // the type value unset.
                switch (idtype) {
                    case CmsObservation.TYPE_DEFECT: item.add("type", settings.getTerm(ThemisSettings.Term.TypMangel));
                        break;
                    case CmsObservation.TYPE_CHECK: item.add("type", settings.getTerm(ThemisSettings.Term.TypKontrolle));
                        break;
                    case CmsObservation.TYPE_INFO: item.add("type", settings.getTerm(ThemisSettings.Term.TypInformation));
                        break;
                    case CmsObservation.TYPE_TASK: item.add("type", settings.getTerm(ThemisSettings.Term.TypAufgabe));
                        break;
                }
                String control = "";
                if (eventObsIds.contains(item.getLong("observationid")))
                    control = "OK";
                item.add("control", control);

                long itemId = item.getLong("observationid");
                // The row is added already marked as selected if its id is in sels.
                tm.addRow(item, sels.contains(itemId));
                if (firstRow && selectFirstObs)
                    sels.add(itemId);
            }
            firstRow = false;
        }

        // Applies the selection, then scrolls to the first selected row so it is visible after the
        // rebuild.
        tm.setSelectedObservationIds(sels);
        if (sels.size() > 0) {
            ArrayList<Integer> selRows = tm.getSelectedIndices();
            if (selRows.size() > 0)
                table.scrollRectToVisible(new Rectangle(table.getCellRect(selRows.get(0), 0, true)));
            else {
                int i = 1;
            }
        }
        // In preselect mode the selection derived from locations is written to the selection
        // manager with this component as source and then broadcast.
        if (changedSelection) {
            project.getSelectionManager().setSelectedObservations(sels, false, this);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED, true);
        }
        tm.setSelectedObservationIds(sels);

        int numberOfObservations = observationids.size();
        // The title shows the row count formatted into the bundle pattern; for example, 12 rows
        // fill the placeholder with 12.
        setDisplayName(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.obsListAndCount.text"),
                                                     numberOfObservations));
        // The model goes into the table only once it is complete. Column widths are applied
        // afterwards because they act on the table's columns for this model.
        table.setModel(tm);
        tm.setTableColumnWidth(table);

        table.revalidate();
        table.repaint();
    }

    /**
     * Only stores the new order in settings; the table picks it up on the next rebuild through
     * initialiseTableColumns. Columns with no attribute are ignored.
     */
    public void moveTableColumn(int from, int to) {
        ThemisTableModel tm = (ThemisTableModel)table.getModel();
        ThemisAttribute ta = tm.getThemisAttribute(from);
        if (ta != null) {
            settings.moveObservationTableAttributes(ta, to);
        }
    }

    public void changeColumnWidth(String columnCode, ThemisTableModel.TableColumn col) {
        // The width is stored per attribute, so columns without one keep no width.
        if (col.ta != null)
            settings.setObservationTableColumnWidth(col.ta, col.getWidth());
    }

    /**
     * Writes the model's checked ids to the selection manager, marking this view as source, and
     * broadcasts the change.
     */
    public void selectionChanged() {
        project.getSelectionManager().setSelectedObservations(getTableModel().getSelectedObservationIds(), false, this);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);
    }

    public void selectionChanged(long id) {
        project.getSelectionManager().setSelectedObservations(getTableModel().getSelectedObservationIds(), false, this);
        // Same as the method above, but the broadcast action carries the given id.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED.setId(id));
    }

    /**
     * Checks every row in the model, then pushes that selection to the selection manager through
     * updateSelection.
     */
    public void selectAllObservations() {
        getTableModel().selectAll();
        updateSelection();
        
    }

    /**
     * Loads the full element for the JTable selected row, or returns null when no row is selected.
     */
    public CmsObservation getSelectedObservation() {
        long obsid = getSelectedObservationId();
        if (obsid<0) return null;

        return (CmsObservation)project.loadElement(obsid, project.getUser());
    }

    /**
     * Returns -1 when no row is selected or the index is outside observationids; otherwise it maps
     * the row index to its id.
     */
    public long getSelectedObservationId() {
        int idx = table.getSelectedRow();
        if ((idx < 0) || (idx >= observationids.size())) 
            return -1;
        return observationids.get(idx);

    }

    /**
     * Selects the row for the id and scrolls to it; ids not in the table are ignored.
     */
    public void setSelectedObservationId(long id) {
        int idx = observationids.indexOf(id);
        if (idx >= 0) {
            table.getSelectionModel().setSelectionInterval(idx, idx);
            table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
        }
    }

    /**
     * Clears both the JTable and model selections, then adds each id found in the table.
     * setSelectionInterval replaces the JTable selection each time, so getSelectedRow reports the
     * last matched row while the model holds every match. Only the first match is scrolled to.
     */
    public void setSelectedObservationId(ArrayList<Long> ids) {
        boolean first = true;
        table.clearSelection();
        ((ThemisTableModel) table.getModel()).clearSelection();
        for (long id : ids) {
            int idx = observationids.indexOf(id);
            if (idx >= 0) {
                ((ThemisTableModel) table.getModel()).addSelectedRowWithoutProjectUpdate(idx);
                 table.getSelectionModel().setSelectionInterval(idx, idx);
                 if (first)
                    table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
                 first = false;
            }
        }
    }
    /**
     * The selection is taken in this order: the model's checked ids, then the JTable row, then an
     * empty list. The broadcast carries the row's id, or -1 when there is none.
     */
    private void updateSelection() {
        // get all rows in the table with a selected observationid
        ThemisTableModel tm = getTableModel();
        ArrayList<Long> sel = tm.getSelectedObservationIds();
        long obsid = getSelectedObservationId();
        if (sel.size() > 0)
            project.getSelectionManager().setSelectedObservations(sel, false, this);
        else if (obsid >= 0)
            project.getSelectionManager().setSelectedObservation(obsid, false, this);
        else
            project.getSelectionManager().setSelectedObservationsWithoutCheck(new ArrayList<>());
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED.setId(obsid).from(this, "update selection"), true);
    }

    /**
     * Requires an open project, a current event and a selection. With exactly one checked id and
     * no JTable row, that observation is loaded instead. The user confirms with a plural or
     * singular message.
     */
    private void addToPlanning() {
        if (!project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }

        if (checkForCurrentEvent() && checkForSelection()) {
            CmsEvent currentEvent = project.getCurrentEvent();
            StringBuilder sb = new StringBuilder();
            ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
            CmsObservation obs = getSelectedObservation();
            if ((sel.size() == 1) && (obs == null)) {
                obs = (CmsObservation) project.loadElement(sel.get(0), project.getUser());
            }
            boolean add = false;
            if (sel.size() > 1) {
                add = Dialogs.getInstance().
                        showConfirmDialog(
                        MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.addToPlanningPlural.text"), sel.size(), currentEvent.getTitle()),
                        ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.addToPlanningShort.text"));
            } else if (obs != null) {
                add = add = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.addToPlanningSingular"), obs.getTitle(), currentEvent.getTitle()), ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.addToPlanningShort.text"));
            }
            if (add) {
                if (sel.size() > 1) {
                    // For a multiple selection, ids already planned are skipped and the log lists
                    // only the ids actually added.
                    for (long id : sel) {
                        if (currentEvent.getRelationAttribute("plannedobservations").contains(id))
                            continue;
                        currentEvent.getRelationAttribute("plannedobservations").add(id);
                        sb.append(id + " ");
                    }
                } else if (obs != null) {
                    currentEvent.getRelationAttribute("plannedobservations").add(obs.getId());
                    sb.append(obs.getId() + " " + obs.getTitle());
                }
                // The event is saved and an event_plan log entry is written with the added ids.
                // The table is rebuilt whether or not the user confirmed.
                currentEvent.save();
                project.createActionLog("event_plan",currentEvent.getId(), sb.toString());
            }
            updateTableModel();
        }
    }

    /**
     * Mirrors addToPlanning. Only ids present in plannedobservations are deleted, but the event is
     * saved and an event_unplan entry written even when nothing was removed.
     */
    private void removeFromPlanning() {
        if (!project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }
        if (checkForCurrentEvent() && checkForSelection()) {
            StringBuilder sb = new StringBuilder();
            CmsEvent currentEvent = project.getCurrentEvent();
            ThemisTableModel tm = getTableModel();
            ArrayList<Long> sel = tm.getSelectedObservationIds();
            CmsObservation obs = getSelectedObservation();
            if ((sel.size() == 1) && (obs == null)) {
                obs = (CmsObservation) project.loadElement(sel.get(0), project.getUser());
            }
            boolean remove = false;
            if (sel.size() > 1) {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.removeFromPlanningPlural.text"), sel.size(), currentEvent.getTitle()), ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.removeFromPlanningShort.text"));
            } else if (obs != null) {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.RemoveFromPlanningSingular.text"), obs.getTitle(), currentEvent.getTitle()), ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.removeFromPlanningShort.text"));
            }
            if (remove) {
                if ((sel.size() > 1)) {
                    for (long id : sel)
                        if (currentEvent.getRelationAttribute("plannedobservations").contains(id)) {
                             currentEvent.getRelationAttribute("plannedobservations").delete(id);
                             sb.append(id + " ");
                        }
                } else if ((obs != null) && (currentEvent.getRelationAttribute("plannedobservations").contains(obs.getId()))) {
                    currentEvent.getRelationAttribute("plannedobservations").delete(obs.getId());
                    sb.append(obs.getId() + " " + obs.getTitle());
                }
                currentEvent.save();
                project.createActionLog("event_unplan",currentEvent.getId(), sb.toString());
            }
            updateTableModel();
        }
    }

    /**
     * Returns at once below the special-application licence level, and needs a selection plus
     * THEMIS.checkAndCreateEvent. It then branches on the count of checked ids: a selected JTable
     * row with no checked ids passes checkForSelection but reaches the warning branch here.
     */
    public void handleObservationEdit() {
        if (ThemisLicense.isLessThanSpecialApplication(app))
            return;

        if (checkForSelection() && THEMIS.checkAndCreateEvent()) {
            ArrayList<Long> sel = getTableModel().getSelectedObservationIds();
           
            if (sel.size() > 1) {
                MultiObservationPanel p = new MultiObservationPanel(sel);
                String[] btnObsPanel = {ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.close.text")};

                // Because an options array is supplied, its single close label is the only button
                // the pane shows.
                JOptionPane panel = new JOptionPane(
                        p,
                        JOptionPane.PLAIN_MESSAGE,
                        JOptionPane.YES_NO_OPTION,
                        null,
                        btnObsPanel,
                        btnObsPanel[0]);
                try {
                    // createDialog builds a modal dialog, so setVisible blocks until the user
                    // closes it. Exceptions while showing it are discarded.
                    JDialog dialog = panel.createDialog(null, ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.editObservation.text"));
                    dialog.setResizable(true);
                    THEMIS.setDialogIcon(dialog);
                    dialog.setVisible(true);
                } catch (Exception e) {
                }

            } else if (sel.size() == 1) {
                // If the observation has no location, a new location element is created holding
                // it, so LocationObservationDialog always receives a location.
                CmsObservation obs = (CmsObservation) project.loadElement(sel.get(0), project.getUser());
                CmsElementSummary ele = obs.getRelationAttribute("location").getFirstElement();
                CmsLocation loc;
                if (ele == null) {
                    loc = (CmsLocation) app.getProject().createElement("location");
                    loc.getRelationAttribute("observations").add(obs);
                } else
                    loc = (CmsLocation) ele.getElement();
                if (loc != null) {
                    new LocationObservationDialog().editObservation(loc, obs.getId());
                }
            } else {
                Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
            }
        }
    }

    /**
     * Returns 2 for a double click and -1 for anything else.
     */
    private int handleClickEventOnTable(JTable table, MouseEvent evt) {
        table = (JTable) evt.getSource();
        if (evt.getClickCount() == 2) {
            return 2;
        } else {
            return -1;
        }
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        table = new JTable();
        panelButtons = new JPanel();
        btnShowInPlan = new JButton();
        btnEditObs = new JButton();
        btnSelectAll = new JButton();

        jScrollPane1.setAutoscrolls(true);

        // The first model has no data provider; the constructor replaces it once the component is
        // set up.
        table.setModel(new ThemisTableModel(table, null));
        table.setRowHeight(22);
        table.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                tablePropertyChange(evt);
            }
        });
        jScrollPane1.setViewportView(table);

        btnShowInPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/observation/media/locateInPlan24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnShowInPlan, NbBundle.getMessage(ObservationListTopComponent.class, "ObservationListTopComponent.btnShowInPlan.text")); // NOI18N
        btnShowInPlan.setToolTipText(NbBundle.getMessage(ObservationListTopComponent.class, "ObservationListTopComponent.btnShowInPlan.toolTipText")); // NOI18N
        btnShowInPlan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowInPlanActionPerformed(evt);
            }
        });

        btnEditObs.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/observation/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEditObs, NbBundle.getMessage(ObservationListTopComponent.class, "ObservationListTopComponent.btnEditObs.text")); // NOI18N
        btnEditObs.setToolTipText(NbBundle.getMessage(ObservationListTopComponent.class, "ObservationListTopComponent.btnEditObs.toolTipText")); // NOI18N
        btnEditObs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditObsActionPerformed(evt);
            }
        });

        btnSelectAll.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/observation/media/action_selectAllObs24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSelectAll, NbBundle.getMessage(ObservationListTopComponent.class, "ObservationListTopComponent.btnSelectAll.text")); // NOI18N
        btnSelectAll.setToolTipText(NbBundle.getMessage(ObservationListTopComponent.class, "ObservationListTopComponent.btnSelectAll.toolTipText")); // NOI18N
        btnSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectAllActionPerformed(evt);
            }
        });

        // The three buttons are stacked in a column, 50 pixels wide and 40 high each.
        GroupLayout panelButtonsLayout = new GroupLayout(panelButtons);
        panelButtons.setLayout(panelButtonsLayout);
        panelButtonsLayout.setHorizontalGroup(
            panelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnShowInPlan, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnEditObs, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelectAll, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelButtonsLayout.setVerticalGroup(
            panelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnShowInPlan, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnEditObs, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSelectAll, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The 68-pixel button panel sits left of the scroll pane, which takes the remaining width
        // and height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(panelButtons, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 728, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE)
            .addComponent(panelButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    private void tablePropertyChange(PropertyChangeEvent evt) {
    }

    private void btnShowInPlanActionPerformed(ActionEvent evt) {
        // Delegates to ThemisActions.showObservationInPlan.
        ThemisActions.showObservationInPlan();
    }

    /**
     * Unlike handleObservationEdit, this reads the selection manager's observation ids instead of
     * the model's checked ids. It also requires a current event id above 0 after
     * THEMIS.checkAndCreateEvent.
     */
    private void btnEditObsActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;

        if (project.getSelectionManager().hasSelectedObservationIds()) {
            if (THEMIS.checkAndCreateEvent() && project.getCurrentEventId() > 0) {
                ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
                if (sel.size() > 1) {
                   MultiObservationPanel p = new MultiObservationPanel(sel);
                   // Shows the multiple selection through MultiObservationPanel.showDialog rather
                   // than a JOptionPane.
                   p.showDialog();
                } else {
                    long obsid = sel.get(0);
                    CmsObservation obs = (CmsObservation) project.loadElement(obsid, project.getUser());
                    CmsElementSummary ele = obs.getRelationAttribute("location").getFirstElement();
                    CmsLocation loc;
                    if (ele == null) {
                        loc = (CmsLocation) app.getProject().createElement("location");
                        loc.getRelationAttribute("observations").add(obs);
                    } else
                        loc = (CmsLocation) ele.getElement();
                    if (loc != null) {
                        new LocationObservationDialog().editObservation(loc, obs.getId());
                    }
                }
            }
        } else
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("ObservationListTopComponent.chooseObsFirst.text"));
    }

    /**
     * Checks every row and broadcasts, but unlike selectAllObservations it does not write the
     * selection to the selection manager.
     */
    private void btnSelectAllActionPerformed(ActionEvent evt) {
        getTableModel().selectAll();
        table.repaint();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);

    }

    private JButton btnEditObs;
    private JButton btnSelectAll;
    private JButton btnShowInPlan;
    private JScrollPane jScrollPane1;
    private JPanel panelButtons;
    private JTable table;

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(Properties p) {
        // The only persisted state is a version key with the value "1.0".
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        // Reads the version key stored by writeProperties; no other state is restored.
        String version = p.getProperty("version");
    }
}
