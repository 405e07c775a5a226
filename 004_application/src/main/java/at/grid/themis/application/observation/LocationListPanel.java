/*
 * Shows the open project's locations as a scrolling list of row panels under a fixed header row,
 * with a location-group combo and a free-text field above and action buttons below. The panel
 * registers with ThemisActionProvider and rebuilds its rows, header, combo and button states from
 * the shared project, filter and settings when project, filter, selection, license, save or
 * settings events arrive. Row checkboxes mirror the project's selection manager. Edits to the
 * combo or text field go into the shared ThemisFilter and clear the selection, which broadcasts
 * SELECTION_CHANGED back to this panel.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.barcode.CreateBarcodePanel;
import at.grid.themis.application.barcode.PrintBarcodePanel;
import at.grid.themis.application.config.LocationListOptionPanel;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.planviewer.MultiLocationPanel;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.windows.TopComponent;

/**
 * Panel which displays locations.
 */
public final class LocationListPanel extends javax.swing.JPanel implements ThemisActionListener {

    /**
     * The application singleton is read when the panel is built. The project and filter fields
     * below are taken from it at that same moment, so these two fields keep the objects that
     * existed then, while several methods ask app for the project again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisFilter filter = app.getFilter();
    /**
     * Model of the fldLocGroup combo, set in initComponents. loadLocationGroups fills it with
     * CmsBasicElement items, and its first item is always a "-" entry with id -1. The combo
     * listener treats that entry as no group filter.
     */
    DefaultComboBoxModel modelLocGroup = new DefaultComboBoxModel();
    /**
     * ORDER BY text handed to filter.getFilteredLocations. updateLocationList derives it from the
     * configured sort attribute and keeps the previous value when that attribute is not found, so
     * it starts out as the location number.
     */
    private String tablesort = "ele.number";
    /**
     * True while loadLocationGroups refills modelLocGroup. The combo's item listener ignores
     * selections made during that time.
     */
    private boolean loadingLocGroups = false;
    /**
     * Supplies the header's number and location column texts in updateHeader.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle");

    int selectedUserAction = 0;
    /**
     * Built in the constructor around locationListPanel. updateLocationList registers every row it
     * adds with this handler.
     */
    DragScrollHandler dsh;
    /**
     * Window whose title shows the row count. It may be null, and then the title updates in
     * onAction and updateLocationList are skipped.
     */
    TopComponent tc = null;

    /**
     * Konstruktor.
     */
    public LocationListPanel(TopComponent tc, boolean editor) {
        THEMIS.getLicense();
        // initComponents has to run first, because updateHeader fills locationlistHeaderPanel and
        // the drag handler wraps locationListPanel, and both are created there.
        initComponents();
        updateLicenseSpecifications();
        updateHeader();
        dsh = new DragScrollHandler(this.locationListPanel, false, true);
        this.tc = tc;
        // Editors and ordinary listeners register through different provider methods. Either way,
        // onAction then receives the events that drive the refreshes below.
        if (editor) {
            ThemisActionProvider.getInstance().registerEditor(LocationListPanel.this);
        } else {
            ThemisActionProvider.getInstance().register(LocationListPanel.this);
        }
    }

    /**
     * Shows a popup menu next to the button btnUserAction
     */
    private void showActionMenu() {
        // Without any license, no menu opens at all.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }
        JPopupMenu menu = new JPopupMenu("Optionen");
        JMenuItem item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.loc.change-plan"), Color.WHITE, false, null);
        // changePlan is told whether more than one row is currently checked.
        item.addActionListener((ActionEvent e) -> {
            changePlan(getSelectedLocationIds().size() > 1);
        });
        menu.add(item);
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.loc.create-barcode"), Color.WHITE, false, null);
        item.addActionListener((ActionEvent e) -> {
            new CreateBarcodePanel().showDialog();
        });
        menu.add(item);
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.loc.print-barcode"), Color.WHITE, false, null);
        item.addActionListener((ActionEvent e) -> {
            new PrintBarcodePanel().showDialog();
        });
        menu.add(item);

        menu.add(THEMIS.createSeparator(Color.WHITE));

        menu.getComponentCount();

        // The menu opens beside the button's right edge, aligned with its top edge.
        menu.show(btnUserAction, btnUserAction.getWidth(), 0);
    }

    /**
     * EventListener
     *
     * @param action
     */
    @Override
    public void onAction(ThemisAction action) {
        // action codes as defined by ThemisAction
        switch (action.getAction()) {
            // Deleting a location or changing the license only needs the rows rebuilt.
            // updateLocationList also refreshes the button states as part of that rebuild.
            case ThemisAction.LOCATION_DELETED_ID:
            case ThemisAction.LICENSE_CHANGED_ID:
                updateLocationList();
                break;
            case ThemisAction.SELECTION_CHANGED_ID:
                // Another component changed the selection, so the checkboxes are synced and the
                // list scrolls to the first selected row. The buttons then follow the new
                // selection.
                setLocationSelection();
                this.updateActions();
                break;
            case ThemisAction.LOCATION_OBSERVATION_SAVED_ID:
                // After a save the rows are rebuilt, and the checkboxes are then re-synced without
                // scrolling, so the scroll position restored by updateLocationList is kept.
                updateLocationList();
                setLocationSelection(false);
                break;
            case ThemisAction.PROJECT_OPENED_ID:
                // Order matters here. The combo is refilled before updateFilter selects in it, and
                // checkSortOption repairs the sort attribute before updateLocationList reads it.
                clear();
                loadLocationGroups();
                checkSortOption();
                updateHeader();
                updateLocationList();
                updateFilter(false);
                updateLicenseSpecifications();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                // Rows, combo items and free text are emptied, and the window title falls back to
                // the plain title without a count.
                clear();
                if (tc!=null) {
                    SwingUtilities.invokeLater(() -> tc.setDisplayName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.componentTitle.text")));
                }
                break;
            case ThemisAction.SETTINGS_CHANGED_ID:
            case ThemisAction.SYSTEM_SETTINGS_CHANGED_ID:
                // Same refresh as when a project opens, but the fields are not cleared and the
                // license step is left out.
                loadLocationGroups();
                checkSortOption();
                updateHeader();
                updateLocationList();
                updateFilter(false);
                break;
            case ThemisAction.FILTER_CHANGED_ID:
                // A filter change rebuilds the rows and copies the filter's group into the combo.
                // The free-text field keeps what was typed because trigger is false.
                updateLocationList();
                updateFilter(false);
                break;
            default:
                break;
        }
    }

    /**
     * resets the panel
     */
    public void clear() {
        // Removing the combo items empties modelLocGroup, so the group combo stays empty until
        // loadLocationGroups runs again.
        this.fldLocFreeText.setText("");
        this.fldLocGroup.removeAllItems();
        this.locationListPanel.removeAll();
    }

    /**
     * selects or deselects all locations
     */
    public void selectAllLocations(boolean setSelected) {
        // Only ids of rows currently shown are collected. When deselecting, the list stays empty,
        // so the selection manager receives an empty selection.
        ArrayList<Long> locIds = new ArrayList<>();
        Component[] components = locationListPanel.getComponents();
        for (Component c : components) {
            if (c instanceof LocationListSingleEntryPanel) {
                ((LocationListSingleEntryPanel) c).setSelectCheckbox(setSelected);
                if (setSelected) {
                    locIds.add(((LocationListSingleEntryPanel) c).getId());
                }
            }
        }
        // This panel is passed as the source of the change, and the header checkbox is then set to
        // match.
        project.getSelectionManager().setSelectedLocations(locIds, true, this);
        setHeaderCheckbox(setSelected);
    }

    /**
     * All buttons start disabled and are enabled again only for an open project. Edit, copy and
     * delete need both a license and at least one selected location. Show-in-plan and the action
     * menu need only a selection, and adding needs only a license.
     */
    private void updateActions() {
        boolean hasLicense = app.getLicense().hasLicense();
        btnAddLocation.setEnabled(false);
        btnEdit.setEnabled(false);
        btnCopy.setEnabled(false);
        btnDelete.setEnabled(false);
        btnShowInPlan.setEnabled(false);
        btnUserAction.setEnabled(false);

        if (!app.getProject().isOpen()) {
            return;
        }

        if (app.getProject().getSelectionManager().hasSelectedLocationIds()) {
            btnEdit.setEnabled(hasLicense);
            btnCopy.setEnabled(hasLicense);
            btnDelete.setEnabled(hasLicense);
            btnUserAction.setEnabled(true);
            btnShowInPlan.setEnabled(true);
        }
        btnAddLocation.setEnabled(hasLicense);
    }

    private void updateLicenseSpecifications() {

    }

    /**
     * updates the checkboxes of the list entries from the current location
     * selection
     */
    public void setLocationSelection() {
        setLocationSelection(true);
    }

    /**
     * Ticks each row whose id is in the selection manager's list and unticks all others. With
     * scrollTo set, the first ticked row in list order is scrolled into view. For example, rows
     * for ids 7, 2 and 4 with 2 and 4 selected scroll to the second row.
     */
    public void setLocationSelection(boolean scrollTo) {
        ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
        Component[] components = locationListPanel.getComponents();
        Component cFirstSel = null;
        for (Component c : components) {
            if (c instanceof LocationListSingleEntryPanel) {
                boolean sel = ids.contains(((LocationListSingleEntryPanel) c).getId());
                ((LocationListSingleEntryPanel) c).setSelectCheckbox(sel);
                if (sel && cFirstSel == null) {
                    cFirstSel = c;
                }
            }
        }
        if (scrollTo && cFirstSel != null) {
            locationListPanel.scrollRectToVisible(cFirstSel.getBounds());
        }
    }

    /**
     * sets the checkbox of the header of the location list
     */
    private void setHeaderCheckbox(boolean selected) {
        // The header panel holds only the entry built by updateHeader, so only the header's
        // checkbox changes.
        for (Component c : locationlistHeaderPanel.getComponents()) {
            if (c instanceof LocationListSingleEntryPanel) {
                ((LocationListSingleEntryPanel) c).setSelectCheckbox(selected);
            }
        }
    }

    /**
     * updates the header of the location list
     */
    public void updateHeader() {
        // The old header is removed first, so repeated calls never stack headers and changed title
        // settings take effect.
        locationlistHeaderPanel.removeAll();
        String txtLeft;
        String txtRight;
        txtLeft = app.getSettings().getLocationListTitleLeft();
        txtRight = app.getSettings().getLocationListTitleRight();

        // The header is an entry panel with id -1, no icon and colour level 0. Its texts follow
        // the row order: number, right title, location, left title.
        LocationListSingleEntryPanel p = new LocationListSingleEntryPanel(-1L, bundle.getString("LocationListPanel.headerNumber.text"), txtRight,
                bundle.getString("LocationListPanel.headerLocation.text"), txtLeft, null, 0, this);
        p.setAsHeader();
        locationlistHeaderPanel.add(p);
        // Components were swapped after layout, so the panel must be revalidated and repainted to
        // show the new header.
        locationlistHeaderPanel.revalidate();
        locationlistHeaderPanel.repaint();
    }

    /**
     * Updates the location list. Fills it with data according to the filter and
     * sort settings.
     */
    public void updateLocationList() {
        // Start time for the three timing log lines below. Each of them reports the milliseconds
        // elapsed since this point.
        long performanceMillis = new Date().getTime();
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        String contentleft = settings.getLocationListContentLeft();
        String contentright = settings.getLocationListContentRight();
        String sort = settings.getLocationListSortAttribute();
        ThemisAttribute taSort = settings.getLocationAttribute(sort);
        // For example, an attribute with SQL sort "ele.name" and an id other than "number" gives
        // "ele.name,ele.number", so equal names are ordered by number. The number attribute itself
        // is used unchanged.
        if (taSort != null) {
            this.tablesort = taSort.getSqlSort();
            if (this.tablesort != null && !"number".equals(taSort.getId())) {
                this.tablesort = this.tablesort + ",ele.number";
            }
        }

        // The scroll position is saved before the rows are removed. It is restored in a later
        // event-queue task, so a refresh keeps the view where it was.
        int scrollvalue = locationlistScroll.getVerticalScrollBar().getValue();
        // This runs before the open check, so the buttons are disabled even when no project is
        // open.
        updateActions();

        locationListPanel.removeAll();

        // With no open project, the list stays empty after removeAll.
        if (project == null || !project.isOpen()) {
            return;
        }
        List<DataRecord> items = filter.getFilteredLocations(this.tablesort, null, true);

        project.getLogger().fine("LOCATIONLIST: " + (new Date().getTime() - performanceMillis) + " ms, Filter - getFilteredLocations");

        // One Placeholder and one colour option serve every row. The Placeholder fills the left
        // and right content templates from each record.
        Placeholder ph = new Placeholder(null);
        ColorOption co = app.getSettings().getDisplayColorOption();

        for (DataRecord item : items) {
            // Building records are dropped unless the settings ask for buildings in the list.
            if (!settings.getShowBuildingsInLocList() && item.getBoolean("building")) {
                continue;
            }
            // When the record flags its location group as deleted, the group column is removed
            // from the record before the row is built from it.
            if (item.getBoolean("locationgroupdel", false)) {
                item.deleteColumn("locationgroup");
            }
            int colorlevel = 0;
            // An empty colour level counts as 0.
            if (!(item.isEmpty("colorlevel"))) {
                colorlevel = item.getInt("colorlevel", 0);
            }
            String iconfile = null;
            // Buildings always get the house icon. Other locations use the record's own icon file,
            // which may be null.
            if (item.getBoolean("building")) {
                iconfile = "/at/grid/themis/application/media/house32.gif";
            } else {
                iconfile = item.getString("iconfile");
            }
            LocationListSingleEntryPanel p = new LocationListSingleEntryPanel(item.getLong("meta_id"), item.getString("locnumber"), ph.apply(contentright, item), item.getString("location", ""), ph.apply(contentleft, item),
                    iconfile, colorlevel, this);
            // The row added to the list is built from the whole record, together with the shared
            // Placeholder, both content templates and the colour option.
            p = new LocationListSingleEntryPanel(ph, contentleft, contentright, item, co, this);
            locationListPanel.add(p);
            dsh.addDragComponent(p);
        }

        project.getLogger().fine("LOCATIONLIST: " + (new Date().getTime() - performanceMillis) + " ms, created all panels");

        // The title shows the number of rows at the time the task runs. For example, 12 rows
        // formats the bundle pattern with 12. Skipped buildings are not counted.
        if (tc != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    tc.setDisplayName(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.locListAndCount.text"), locationListPanel.getComponentCount()));
                    locationlistScroll.getVerticalScrollBar().setValue(scrollvalue);
                }
            });
        }

        // The rows changed after layout, so the list must be revalidated and repainted to show
        // them.
        locationListPanel.revalidate();
        locationListPanel.repaint();
        project.getLogger().fine("LOCATIONLIST: " + (new Date().getTime() - performanceMillis) + " ms, all done");
    }

    /**
     * returns the current selected locations in a arraylist
     */
    private ArrayList<Long> getSelectedLocationIds() {
        // Reads the rows' checkboxes rather than the selection manager, so only listed locations
        // can be returned. The ids come back in list order.
        ArrayList<Long> ids = new ArrayList<>();
        Component[] components = locationListPanel.getComponents();
        for (Component c : components) {
            if (c instanceof LocationListSingleEntryPanel) {
                if (((LocationListSingleEntryPanel) c).isSelected()) {
                    ids.add(((LocationListSingleEntryPanel) c).getId());
                }
            }
        }
        return ids;
    }

    /**
     * Deletes the currently selected locations from the project.
     */
    private void deleteLocations() {
        // Viewer-level users are stopped here. ThemisActions does the deletion for the checked
        // rows, and that list may be empty.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        ThemisActions.deleteLocations(getSelectedLocationIds());
    }

    /**
     * One checked location is turned into a building without asking, while several need a
     * confirmation first. Each converted location is saved and a LOCATION_OBSERVATION_SAVED event
     * with its id is fired, so listeners refresh once per location. With no row checked, nothing
     * happens.
     */
    private void setAsBuilding() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        ArrayList<Long> ids = getSelectedLocationIds();
        if (ids.size() == 1) {
            CmsLocation l = (CmsLocation) project.loadElement(ids.get(0), project.getUser());
            l.setAsBuilding();
            l.save();
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(ids.get(0)));
        } else if (ids.size() > 1) {
            if (Dialogs.getInstance().showConfirmDialog("dialog.confirm-set-as-building")) {
                for (long id : ids) {
                    CmsLocation l = (CmsLocation) project.loadElement(id, project.getUser());
                    l.setAsBuilding();
                    l.save();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(id));
                }
            }
        }

    }

    /**
     * Erzeugt Kopien der aktuell ausgewählten Orte.
     */
    private void copySelectedLocation() {
        // These two checks stop unlicensed and viewer users before any selection is read.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        boolean insertLocationFromClipboard = false;
        ArrayList<Long> ids = getSelectedLocationIds();
        // Pasting from the clipboard is offered only when no row is checked and a copied location
        // id exists. Declining it falls through to the no-selection warning.
        if (project.hasCopiedLocationId() && ids.isEmpty()) {
            insertLocationFromClipboard = Dialogs.getInstance().showConfirmDialog(
                    ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.pasteFromClipboard.text"));
        }
        if (ids.isEmpty() && !insertLocationFromClipboard) {
            Dialogs.getInstance().showWarningDialog("location.no-location-selected");
            return;
        }
        // One checked row, or an accepted paste, copies a single location and opens the unsaved
        // copy in the location dialog. Several checked rows are copied and saved without a dialog,
        // inside a progress dialog.
        if (ids.size() == 1 || insertLocationFromClipboard) {
            long locId = -1;
            if (!insertLocationFromClipboard) {
                locId = ids.get(0);
            } else {
                locId = project.getCopiedLocationId();
            }
            CmsLocation location = copySingleLocation(locId);
            // start location/observation dialog
            new LocationObservationDialog().editLocation(location);
        } else if (ids.size() > 1) {
            final String progressTitle = project.getResourceText("progress.copy-location.title");
            BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
                @Override
                public String run(ProgressHandle ph) {
                    // Progress is counted in locations. The counter is reported before it is
                    // incremented, so with three locations the reported values are 0, 1 and 2
                    // before finish.
                    ph.switchToDeterminate(ids.size());
                    int counter = 0;
                    for (long locId : ids) {
                        ph.setDisplayName(project.getResourceText("progress.copy-location.text"));
                        CmsLocation loc = copySingleLocation(locId);
                        // Observations are saved with both flags set before their location is
                        // saved, and each is saved again after it.
                        for (CmsElement obs : loc.getObservations()) {
                            obs.save(true, true);
                        }
                        loc.save();
                        for (CmsElement obs : loc.getObservations()) {
                            obs.save();
                        }
                        ph.progress(counter);
                        counter++;
                    }
                    ph.finish();
                    // A single save event after all copies lets listeners refresh once rather than
                    // once per location.
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
                    return null;
                }
            }, progressTitle, true);
        }
    }

    /**
     * Loads the original with the current user and copies it with the "files,observations"
     * argument. Observations are copied one by one only when checkForCurrentEvent(false) returns
     * true, otherwise no observations are added here.
     */
    private CmsLocation copySingleLocation(long locId) {
        // create unsaved copy without position, barcode and plan reference
        CmsLocation origLocation = (CmsLocation) project.loadElement(locId, project.getUser());
        CmsLocation location = (CmsLocation) origLocation.copy("files,observations");
        location.getAttribute("position").clear();
        location.getAttribute("labelposition").clear();
        location.getAttribute("barcode").clear();
        location.getRelationAttribute("plan").clear();
        if (project.checkForCurrentEvent(false)) {
            List<Long> obsIds = origLocation.getRelationAttribute("observations").getElementIds();
            for (long obsId : obsIds) {
                CmsObservation obsOrig = (CmsObservation) project.loadElement(obsId, project.getUser());
                // Each observation copy is pointed at the new location and gets the number the new
                // location reports as next. It is then added both to the observations relation and
                // to the location's observation list.
                CmsObservation obs = (CmsObservation) obsOrig.copy("location,files,donedate,histories");
                obs.setLocation(location);
                obs.setNumber(location.getNextObservationNumber());
                location.getRelationAttribute("observations").add(obs);
                location.addObservation(obs);
            }
        }
        return location;
    }

    /**
     * loads location groups
     */
    private void loadLocationGroups() {
        // Without an open project nothing is loaded, and the combo keeps its previous items.
        if (project == null || !project.isOpen()) {
            return;
        }

        List<DataRecord> recs = project.getTemplateManager().getLocationGroups(-99L);
        // The guard stays set until the finally block, even if filling fails. The item listener
        // therefore ignores the selections caused by adding the first element, which
        // DefaultComboBoxModel selects automatically, and by setSelectedItem.
        loadingLocGroups = true;
        try {
        modelLocGroup.removeAllElements();
        modelLocGroup.addElement(new CmsBasicElement(-1L, "-"));
        for (DataRecord rec : recs) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            modelLocGroup.addElement(ele);
            // If the filter holds several group ids, the last matching group in list order ends up
            // selected. If none matches, the "-" entry stays selected as the first item added.
            if (filter.getLocGroupId().getList().contains(ele.getId())) {
                modelLocGroup.setSelectedItem(ele);
            }
        }
        } finally {
            loadingLocGroups = false;
        }
    }

    /**
     * If sort attribute is not used anymore, set the last usable attribute as
     * sort attribute.
     */
    private void checkSortOption() {
        // If the configured sort attribute is missing or unused, every used attribute not on the
        // exclude list overwrites the setting in turn, so the last one in getLocationAttributes
        // order wins. For example, used attributes a, b and c with b excluded leave c. If none
        // qualifies, the setting is unchanged.
        ThemisAttribute sortTA = app.getSettings().getLocationAttribute(app.getSettings().getLocationListSortAttribute());
        if (sortTA == null || !sortTA.isUsed()) {
            // search for new sort attribute
            for (ThemisAttribute ta : app.getSettings().getLocationAttributes()) {
                if (ta.isUsed() && !LocationListOptionPanel.getExcludeSortAttributes().contains(ta.getId())) {
                    app.getSettings().setLocationListSortAttribute(ta.getId());
                }
            }
        }
    }

    /**
     * updates the filter fields of the location list from the current filter
     */
    public void updateFilter(boolean trigger) {
        // External modification is switched off while the fields are set from the filter and
        // switched back on afterwards.
        filter.setExternalModification(false);
        // Selects the first combo entry whose id is in the filter's group list and stops there. If
        // no entry matches, the combo keeps its current item.
        for (int ii = 0; ii < modelLocGroup.getSize(); ii++) {
            CmsBasicElement ces = (CmsBasicElement) modelLocGroup.getElementAt(ii);
            if (filter.getLocGroupId().getList().contains(ces.getId())) {
                fldLocGroup.setSelectedIndex(ii);
                break;
            }
        }
        // The free-text field is overwritten only when trigger is true, so text being typed is
        // kept otherwise.
        if (trigger) {
            fldLocFreeText.setText(filter.getLocTextFilter());
        }
        filter.setExternalModification(true);
    }

    private void changePlan(boolean multi) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        ArrayList<Long> ids = getSelectedLocationIds();
        if (ids.isEmpty()) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.selectLocFirst.text"));
            return;
        }
        ArrayList<CmsLocation> locationList = new ArrayList<>();
        for (long id : ids) {
            CmsLocation location = (CmsLocation) project.loadElement(id, project.getUser());
            // A single checked location without a plan, whose first plan id is below 0, is handed
            // to the project for placing and the user is notified, and the method ends there. With
            // several checked, unplaced ones are skipped, so three checked with one unplaced leave
            // two for the dialog.
            if (location.getRelationAttribute("plan").getFirstElementId() < 0 && ids.size() == 1) {
                project.setAddMapRefToLocId(location.getId());

                THEMIS.notify(1, "Planbezug setzen", ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationsListTopComponent.placeItem.text"));
                return;
            } else if (location.getRelationAttribute("plan").getFirstElementId() < 0) {
                continue;
            }
            locationList.add(location);
        }
        // When every checked location lacks a plan, only an info dialog appears.
        if (locationList.size() < 1) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.noLocationsMapRef.text"));
        } else {
            MapReferencePanel p = new MapReferencePanel(locationList);
            // Cancel is at index 0 and OK at index 1, so only a result above 0 makes
            // MapReferencePanel apply the change.
            String[] btnPanel = {project.getResourceText("text.cancel"), project.getResourceText("text.ok")};
            int result = Dialogs.getInstance().showDialog(p, "", btnPanel);
            if (result > 0) {
                p.applyChange();
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        locListSettings = new javax.swing.JLabel();
        panelLocGroup = new javax.swing.JPanel();
        lblLocGroup = new javax.swing.JLabel();
        fldLocGroup = new javax.swing.JComboBox<>();
        panelLocFreeText = new javax.swing.JPanel();
        lblLocation1 = new javax.swing.JLabel();
        fldLocFreeText = new javax.swing.JTextField();
        btnSearchLocFreeText = new javax.swing.JButton();
        btnClearLocFreeText = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        locationlistScroll = new javax.swing.JScrollPane();
        locationListPanel = new javax.swing.JPanel();
        locationlistHeaderPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        btnAddLocation = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnCopy = new javax.swing.JButton();
        btnDelete = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        btnToggleSelection = new javax.swing.JButton();
        btnShowInPlan = new javax.swing.JButton();
        btnUserAction = new javax.swing.JButton();

        mainPanel.setPreferredSize(new java.awt.Dimension(410, 717));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel1, gridBagConstraints);

        locListSettings.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_settings.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(locListSettings, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.locListSettings.text")); // NOI18N
        locListSettings.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                locListSettingsMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(locListSettings, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(jPanel2, gridBagConstraints);

        panelLocGroup.setLayout(new java.awt.GridBagLayout());

        lblLocGroup.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocGroup, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblLocGroup.text")); // NOI18N
        lblLocGroup.setPreferredSize(new java.awt.Dimension(85, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocGroup.add(lblLocGroup, gridBagConstraints);

        fldLocGroup.setFont(THEMIS.fontList);
        // The combo shares modelLocGroup, so loadLocationGroups and clear act directly on what the
        // combo shows.
        fldLocGroup.setModel(modelLocGroup);
        fldLocGroup.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldLocGroupItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocGroup.add(fldLocGroup, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(panelLocGroup, gridBagConstraints);

        panelLocFreeText.setLayout(new java.awt.GridBagLayout());

        lblLocation1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocation1, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblLocation1.text")); // NOI18N
        lblLocation1.setPreferredSize(new java.awt.Dimension(85, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocFreeText.add(lblLocation1, gridBagConstraints);

        fldLocFreeText.setFont(THEMIS.fontTextfield);
        fldLocFreeText.setText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.fldLocFreeText.text")); // NOI18N
        // Leaving the field and pressing Enter both push the text into the filter, so a focus loss
        // after Enter pushes the same text again.
        fldLocFreeText.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldLocFreeTextFocusLost(evt);
            }
        });
        fldLocFreeText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocFreeText.add(fldLocFreeText, gridBagConstraints);

        btnSearchLocFreeText.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSearchLocFreeText, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnSearchLocFreeText.text")); // NOI18N
        btnSearchLocFreeText.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSearchLocFreeText.setContentAreaFilled(false);
        btnSearchLocFreeText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSearchLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocFreeText.add(btnSearchLocFreeText, gridBagConstraints);

        btnClearLocFreeText.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClearLocFreeText, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnClearLocFreeText.text")); // NOI18N
        btnClearLocFreeText.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnClearLocFreeText.setContentAreaFilled(false);
        btnClearLocFreeText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocFreeText.add(btnClearLocFreeText, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(panelLocFreeText, gridBagConstraints);

        jPanel3.setLayout(new java.awt.BorderLayout());

        // The list scrolls 16 pixels per wheel or arrow step.
        locationlistScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Rows stack top to bottom in insertion order, which is the order the filter returned them
        // in.
        locationListPanel.setLayout(new javax.swing.BoxLayout(locationListPanel, javax.swing.BoxLayout.PAGE_AXIS));
        locationlistScroll.setViewportView(locationListPanel);

        jPanel3.add(locationlistScroll, java.awt.BorderLayout.CENTER);

        // The header sits outside the scroll pane, at the top of jPanel3, so it stays visible
        // while the rows scroll.
        locationlistHeaderPanel.setLayout(new javax.swing.BoxLayout(locationlistHeaderPanel, javax.swing.BoxLayout.Y_AXIS));
        jPanel3.add(locationlistHeaderPanel, java.awt.BorderLayout.PAGE_START);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        mainPanel.add(jPanel3, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnAddLocation.setFont(THEMIS.fontButton);
        btnAddLocation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddLocation, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnAddLocation.text")); // NOI18N
        btnAddLocation.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnAddLocation.toolTipText")); // NOI18N
        btnAddLocation.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAddLocation.setMaximumSize(null);
        btnAddLocation.setMinimumSize(null);
        btnAddLocation.setPreferredSize(null);
        btnAddLocation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddLocationActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnAddLocation, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(null);
        btnEdit.setPreferredSize(null);
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopy, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnCopy, gridBagConstraints);

        btnDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelete, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnDelete.text")); // NOI18N
        btnDelete.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnDelete.toolTipText")); // NOI18N
        btnDelete.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDelete.setContentAreaFilled(false);
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnDelete, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // A weight of 1 lets this label take the spare width, which separates the left button
        // group from the right one.
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jLabel2, gridBagConstraints);

        btnToggleSelection.setFont(THEMIS.fontButton);
        btnToggleSelection.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_selectAllObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnToggleSelection, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnToggleSelection.text")); // NOI18N
        btnToggleSelection.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnToggleSelection.toolTipText")); // NOI18N
        btnToggleSelection.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnToggleSelection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnToggleSelectionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnToggleSelection, gridBagConstraints);

        btnShowInPlan.setFont(THEMIS.fontButton);
        btnShowInPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowInPlan, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnShowInPlan.text")); // NOI18N
        btnShowInPlan.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnShowInPlan.toolTipText")); // NOI18N
        btnShowInPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnShowInPlan.setMaximumSize(null);
        btnShowInPlan.setMinimumSize(null);
        btnShowInPlan.setPreferredSize(null);
        btnShowInPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowInPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnShowInPlan, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUserAction, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnUserAction.setMaximumSize(null);
        btnUserAction.setMinimumSize(null);
        btnUserAction.setPreferredSize(null);
        btnUserAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(jPanel1, gridBagConstraints);

        // mainPanel fills the whole panel in both directions, with a preferred height of 560.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnAddLocationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddLocationActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        // The dialog edits the new location from createLocation. Only if the dialog saved it is
        // the current event updated and the new location selected, with this panel as the source.
        CmsLocation location = project.createLocation(-1L);

        new LocationObservationDialog().editLocation(location);

        if (location != null && location.isSaved()) {
            project.updateCurrentEvent();
            project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
        }
    }//GEN-LAST:event_btnAddLocationActionPerformed

    private void btnShowInPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowInPlanActionPerformed
        try {
            // Uses the selection manager's first id, not the checkboxes. A location without a
            // plan, whose plan id is below 0, produces a warning, and any exception while loading
            // or showing ends in an error dialog.
            ArrayList<Long> ids = app.getProject().getSelectionManager().getSelectedLocationIds();
            if (!ids.isEmpty()) {
                CmsElement loc = app.getProject().loadElement(ids.get(0), app.getProject().getUser());
                long planid = loc.getRelationAttribute("plan").getFirstElementId();
                if (planid < 0) {
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.noMapAssigned.text"));
                } else {
                    ThemisActions.showLocationInPlan(planid, loc.getId());
                }
            }
        } catch (Exception ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.zoomToError.text"));
        }
    }//GEN-LAST:event_btnShowInPlanActionPerformed

    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        MultiLocationPanel.editSelectedLocations();
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnToggleSelectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnToggleSelectionActionPerformed
        // There is nothing to toggle in an empty list.
        if (locationListPanel.getComponents().length == 0) {
            return;
        }
        int count = project.getSelectionManager().getSelectedLocationIds().size();
        // If fewer locations are selected than rows are shown, everything gets selected, otherwise
        // everything is deselected. For example, 3 of 10 selects all 10, and 10 of 10 deselects
        // all. SELECTION_CHANGED is broadcast afterwards.
        boolean newSetting = count < locationListPanel.getComponents().length;
        selectAllLocations(newSetting);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED);
    }//GEN-LAST:event_btnToggleSelectionActionPerformed

    private void btnSearchLocFreeTextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSearchLocFreeTextActionPerformed
        updateLocFreeText();
    }//GEN-LAST:event_btnSearchLocFreeTextActionPerformed

    private void btnClearLocFreeTextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearLocFreeTextActionPerformed
        // Clearing also pushes the empty text into the filter.
        fldLocFreeText.setText("");
        updateLocFreeText();
    }//GEN-LAST:event_btnClearLocFreeTextActionPerformed

    private void fldLocFreeTextFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldLocFreeTextFocusLost
        updateLocFreeText();
    }//GEN-LAST:event_fldLocFreeTextFocusLost

    private void fldLocFreeTextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldLocFreeTextActionPerformed
        updateLocFreeText();
    }//GEN-LAST:event_fldLocFreeTextActionPerformed

    private void updateLocFreeText() {
        // The text goes to the filter with this panel as its source, and then the selection is
        // cleared.
        filter.setLocFreeText(fldLocFreeText.getText(), this);
        clearSelection();
    }

    private void clearSelection() {
        // Clears with this panel as the source, then broadcasts SELECTION_CHANGED. That broadcast
        // also reaches this panel's onAction, which unticks the rows and updates the buttons.
        project.getSelectionManager().clearSelection(true, this);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED);
    }

    private void fldLocGroupItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldLocGroupItemStateChanged
        // Only SELECTED events, value 1, take effect, and none while loadLocationGroups refills
        // the model. The "-" entry or no item clears the group filter, and a real group replaces
        // it with that single id.
        if (evt.getStateChange() == 1 && !loadingLocGroups) {
            CmsBasicElement sel = (CmsBasicElement) fldLocGroup.getSelectedItem();
            if (sel != null && sel.getId() >= 0) {
                filter.getLocGroupId().setItem(sel.getId(), this);
            } else {
                filter.getLocGroupId().clear(this);
            }
            clearSelection();
        }
    }//GEN-LAST:event_fldLocGroupItemStateChanged

    private void btnUserActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUserActionActionPerformed
        showActionMenu();
    }//GEN-LAST:event_btnUserActionActionPerformed

    private void locListSettingsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_locListSettingsMouseClicked
        // Does nothing without an open project. Once showDialog returns, the header and rows are
        // rebuilt, so changed titles, templates or sort settings take effect.
        if (!project.isOpen()) {
            return;
        }
        ProjectSettingsPanel panel = new ProjectSettingsPanel();
        panel.showTopic("PageLocList");
        panel.showDialog();
        updateHeader();
        updateLocationList();
    }//GEN-LAST:event_locListSettingsMouseClicked

    private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
        deleteLocations();
    }//GEN-LAST:event_btnDeleteActionPerformed

    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        copySelectedLocation();
    }//GEN-LAST:event_btnCopyActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAddLocation;
    private javax.swing.JButton btnClearLocFreeText;
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnDelete;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnSearchLocFreeText;
    private javax.swing.JButton btnShowInPlan;
    private javax.swing.JButton btnToggleSelection;
    private javax.swing.JButton btnUserAction;
    private javax.swing.JTextField fldLocFreeText;
    /**
     * Raw type. Its items are CmsBasicElement objects, which updateFilter and the item listener
     * cast to.
     */
    private javax.swing.JComboBox fldLocGroup;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel lblLocGroup;
    private javax.swing.JLabel lblLocation1;
    private javax.swing.JLabel locListSettings;
    /**
     * Holds only list rows, because the header lives in locationlistHeaderPanel. Its component
     * count is therefore the row count shown in the title.
     */
    private javax.swing.JPanel locationListPanel;
    private javax.swing.JPanel locationlistHeaderPanel;
    private javax.swing.JScrollPane locationlistScroll;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelLocFreeText;
    private javax.swing.JPanel panelLocGroup;
    // End of variables declaration//GEN-END:variables

}
