/*
 * Shows the open project's locations as a scrollable list of row panels under a header row, with a
 * location group combo, a free-text search field and a toolbar for add, edit, copy, delete,
 * show-in-plan and a popup menu. onAction receives the application's action codes and drives the
 * refresh path: loadLocationGroups, then checkSortOption, updateHeader, updateLocationList and
 * updateFilter. The rows are drawn from the shared ThemisFilter, and their checkboxes mirror the
 * project's selection manager. Edits to the combo or the text field are written back into that
 * filter and clear the selection. Copy, delete and change-plan work on the rows whose checkbox is
 * ticked.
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
import at.grid.themis.ontology.util.PerformanceTracker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Show a list of locations
 */
public final class LocationListPanel extends javax.swing.JPanel implements ThemisActionListener {

    /**
     * The application, project and filter are fetched once when the panel is built and reused by
     * most methods. updateActions, showActionMenu and btnShowInPlan call app.getProject() afresh
     * instead.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisFilter filter = app.getFilter();
    DefaultComboBoxModel modelLocGroup = new DefaultComboBoxModel();
    /**
     * This is the SQL sort passed to the filter query. updateLocationList overwrites it when the
     * configured sort attribute resolves. Otherwise the last value is kept, which is this default
     * on the first run.
     */
    private String tablesort = "ele.number";
    /**
     * True while loadLocationGroups refills modelLocGroup. The combo's item listener ignores
     * selections made during that time.
     */
    private boolean loadingLocGroups = false;
    
    /**
     * Supplies the header column titles. Other bundle texts are looked up with a fresh
     * ResourceBundle.getBundle call on the same path.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle");
    
    int selectedUserAction = 0;
    /**
     * Each row panel is registered with this handler in updateLocationList, so dragging on a row
     * scrolls the list.
     */
    DragScrollHandler dsh;
    /**
     * May be null. In that case the title updates are skipped, and so is restoring the scroll
     * position after a rebuild.
     */
    TopComponent tc = null;

    public LocationListPanel(TopComponent tc, boolean editor) {
        THEMIS.getLicense();

        // The widgets must exist before updateHeader and the DragScrollHandler use
        // locationlistHeaderPanel and locationListPanel.
        initComponents();

        updateHeader();
        
        dsh=new DragScrollHandler(locationListPanel, false, true);
        
        this.tc = tc;
        // Either call registers this panel with the action provider so that onAction receives
        // actions. The editor flag only chooses which register method is used.
        if (editor) {
            ThemisActionProvider.getInstance().registerEditor(this);
        } else {
            ThemisActionProvider.getInstance().register(this);
        }
    }

    private void showActionMenu() {
        // With a license level of exactly NONE the button does nothing and no menu is shown.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }
        JMenuItem item;
        JPopupMenu menu = new JPopupMenu("Optionen");
        // The menu has three entries: change plan, create barcode and print barcode. A separator
        // follows them.
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.loc.change-plan"), Color.WHITE, false, null);
        item.addActionListener((e) -> {
            changePlan();
        });
        menu.add(item);
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.loc.create-barcode"), Color.WHITE, false, null);
        item.addActionListener((e) -> {
            CreateBarcodePanel p = new CreateBarcodePanel();
            p.showDialog();
        });
        menu.add(item);
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.loc.print-barcode"), Color.WHITE, false, null);
        item.addActionListener((e) -> {
            PrintBarcodePanel p = new PrintBarcodePanel();
            p.showDialog();
        });
        menu.add(item);
        menu.add(THEMIS.createSeparator(Color.WHITE));
        menu.getComponentCount();
        // The menu opens to the right of the button, with its top edge aligned to the button's
        // top: x equals the button width and y is 0.
        menu.show(btnUserAction, btnUserAction.getWidth(), 0);
    }

    /**
     * Reacts to broadcast action codes. The refresh cases follow a fixed order: groups are loaded
     * before updateFilter so the combo can be matched by index, and checkSortOption runs before
     * updateLocationList so that the list is sorted by the attribute it settled on.
     */
    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            // Clears the search text, the combo items and the rows before the full rebuild.
            case 1100:
                clear();
                loadLocationGroups();
                checkSortOption();
                updateHeader();
                updateLocationList();
                updateFilter(false);
                break;
            // Runs the same rebuild as the case above, but keeps the current field contents until
            // they are refilled.
            case 1102:
            case 1103:
                loadLocationGroups();
                checkSortOption();
                updateHeader();
                updateLocationList();
                updateFilter(false);
                break;
            // Empties the panel and resets the window title to the plain title, without a count.
            case 1101:
                clear();
                if (tc != null) {
                    SwingUtilities.invokeLater(() -> {
                        tc.setDisplayName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.componentTitle.text"));
                    });
                }
                break;
            // Only the rows and the filter widgets are refreshed; groups, sort and header stay as
            // they are.
            case 1110:
                updateLocationList();
                updateFilter(false);
                break;
            // Selection changes raised by this panel or by a row panel are skipped, because those
            // checkboxes already show the new state. Any other source makes the rows mirror the
            // selection manager, with scrolling. The buttons are updated in every case.
            case 650:
                if (this == action.getSource() || action.getSource() instanceof LocationListSingleEntryPanel) {
                    // ignore
                } else {
                    setLocationSelection();
                }
                updateActions();
                break;
            // Rebuilds the rows and reapplies the selection without scrolling, so the restored
            // scroll position stays.
            case 651:
                updateLocationList();
                setLocationSelection(false);
                break;
            case 501:
            case 1300:
                updateLocationList();
                break;

        }
    }

    /**
     * Resets the search text, the group combo and the rows. The combo listener only acts on
     * SELECTED events, so removing the items does not write into the filter.
     */
    public void clear() {
        fldLocFreeText.setText("");

        fldLocGroup.removeAllItems();

        locationListPanel.removeAll();
    }

    /**
     * Ticks or unticks every row. Ids are collected only when selecting, so deselecting hands an
     * empty list to the selection manager, with this panel as the source. The header checkbox then
     * follows the same state.
     */
    public void selectAllLocations(boolean setSelected) {

        ArrayList<Long> locIds=new ArrayList<Long>();
        
        Component[] components = locationListPanel.getComponents();
        for (Component c : components) {
            if (c instanceof LocationListSingleEntryPanel) {
                ((LocationListSingleEntryPanel) c).setSelectCheckbox(setSelected);
                if (setSelected) {
                    locIds.add(((LocationListSingleEntryPanel) c).getId());
                }
            }
        }
        
        project.getSelectionManager().setSelectedLocations(locIds,true,this);
                
        setHeaderCheckbox(setSelected);

    }

    /**
     * Every button is disabled first, so a closed project leaves all of them off. Edit, copy and
     * delete need a selection and a license. The user-action menu and show-in-plan need only a
     * selection. Add needs only a license.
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

    /**
     * update the selection state of every item
     * called when
     * - items are added and the selection might have changed
     * - the selection has changed
     */
    public void setLocationSelection() {
        // Mirrors the selection and scrolls to the first selected row.
        setLocationSelection(true);
    }
    
    /**
     * update the selection state of every item
     */
    public void setLocationSelection(boolean scrollTo) {

        // Reads the selected ids from the selection manager, not from the row checkboxes. Each
        // row's id is looked up in this list, so the cost grows with rows times selected ids.
        ArrayList<Long> ids=project.getSelectionManager().getSelectedLocationIds();
        
        Component[] components = locationListPanel.getComponents();
        Component cFirstSel = null;
        for (Component c : components) {
            if (c instanceof LocationListSingleEntryPanel) {
                boolean sel = ids.contains(((LocationListSingleEntryPanel) c).getId());
                ((LocationListSingleEntryPanel) c).setSelectCheckbox(sel);
                // Remembers the topmost selected row in list order as the scroll target.
                if (sel && cFirstSel == null) {
                    cFirstSel = c;
                }
            }
        }

        if (scrollTo && cFirstSel != null) {
            // The row's bounds are already in locationListPanel's coordinates, so they can be
            // passed to that panel's scrollRectToVisible directly. Nothing scrolls when no row is
            // selected.
            locationListPanel.scrollRectToVisible(cFirstSel.getBounds());
        }

    }

    /**
     * The header panel holds the single entry panel built by updateHeader. Its checkbox is set
     * here to match a select-all or deselect-all.
     */
    private void setHeaderCheckbox(boolean selected) {
        for (Component c : locationlistHeaderPanel.getComponents()) {
            if (c instanceof LocationListSingleEntryPanel) {

                ((LocationListSingleEntryPanel) c).setSelectCheckbox(selected);

            }
        }
    }

    /**
     * update the header row above the location list
     */
    public void updateHeader() {
        // Rebuilds the header as an entry panel with id -1 and the column titles. The left and
        // right titles come from the settings, so the header changes after the list options are
        // edited.
        locationlistHeaderPanel.removeAll();

        String txtLeft = app.getSettings().getLocationListTitleLeft();
        String txtRight = app.getSettings().getLocationListTitleRight();

        LocationListSingleEntryPanel p;
        p = new LocationListSingleEntryPanel(-1L, bundle.getString("LocationListPanel.headerNumber.text"), txtRight, bundle.getString("LocationListPanel.headerLocation.text"), txtLeft, null, 0, this);

        p.setAsHeader();

        locationlistHeaderPanel.add(p);

        // Needed because components were removed and added on a container that may already be
        // showing.
        locationlistHeaderPanel.revalidate();
        locationlistHeaderPanel.repaint();
    }

    /**
     * update the location list
     */
    public void updateLocationList() {

        // Timing checkpoints are written to the project logger for the query and the panel
        // building.
        PerformanceTracker tracker = new PerformanceTracker(project.getLogger());
        tracker.start();

        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        String contentleft = settings.getLocationListContentLeft();
        String contentright = settings.getLocationListContentRight();
        

        // Builds the ORDER BY text. For example, an attribute whose SQL sort is "ele.name" gives
        // "ele.name,ele.number", so rows with the same name are ordered by number. The number
        // attribute is used on its own. A null SQL sort is stored and passed on as it is.
        String sort = settings.getLocationListSortAttribute();
        ThemisAttribute taSort = settings.getLocationAttribute(sort);
        if (taSort != null) {
            tablesort = taSort.getSqlSort();
            if (tablesort != null && !"number".equals(taSort.getId())) {
                tablesort = tablesort + ",ele.number";
            }
        }

        // The scroll position is saved before the rows are removed and set back later, after the
        // new rows are in place.
        int scrollvalue = locationlistScroll.getVerticalScrollBar().getValue();

        // Runs before the project check, so the buttons reflect a closed project as well.
        updateActions();

        // The rows are removed before the open check, so a closed project leaves an empty list.
        locationListPanel.removeAll();

        if ((project == null) || !project.isOpen()) {
            return;
        }

        
        List<DataRecord> items = filter.getFilteredLocations(tablesort, null, true);
        tracker.checkpoint("Filter - getFilteredLocations(...) - " + items.size() + " items found");

        // A single Placeholder is shared by every row to render the configured content of its left
        // and right columns.
        Placeholder ph = new Placeholder(null);

        ColorOption co = app.getSettings().getDisplayColorOption();
        
        boolean showBuilding=settings.getShowBuildingsInLocList();
        
        for (DataRecord item : items) {
            // Buildings are skipped unless the setting allows them. These rows also do not count
            // toward the number shown in the title.
            if (!showBuilding && item.getBoolean("building")) {
                continue;
            }            
            // ignore the location group, if it has just been deleted
            if (item.getBoolean("locationgroupdel", Boolean.FALSE)) { item.deleteColumn("locationgroup");}            
            
            // Each row receives its data record, the content templates, the colour option and this
            // panel as its owner.
            LocationListSingleEntryPanel p=new LocationListSingleEntryPanel(ph, contentleft, contentright, item,co,this);
            locationListPanel.add(p);
            dsh.addDragComponent(p);
        }
        
        tracker.checkpoint("created all panels");

        if (tc != null) {
            // Queued on the event thread, so the count is read after the rows are added. For
            // example, 12 rows fill placeholder {0} of the bundle text with 12. The saved scroll
            // value is restored in the same step.
            SwingUtilities.invokeLater(() -> {
                tc.setDisplayName(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.locListAndCount.text"), locationListPanel.getComponentCount()));
                locationlistScroll.getVerticalScrollBar().setValue(scrollvalue);
            });
        }

        locationListPanel.revalidate();
        locationListPanel.repaint();
        
        tracker.checkpoint("all done");
        
        tracker.stop();
    }
    
    /**
     * Collects the ids of rows whose checkbox is ticked, in list order. This differs from the
     * selection manager list used by show-in-plan and by setLocationSelection.
     */
    private ArrayList<Long> getSelectedLocationIds() {
        ArrayList<Long> ids= new ArrayList<Long>();
        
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

    private void deleteLocations() {

        // Viewers cannot delete. Otherwise the ticked ids, possibly none, go straight to
        // ThemisActions.deleteLocations.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        
        ThemisActions.deleteLocations(getSelectedLocationIds());
    }

    /**
     * Copies the ticked locations. With nothing ticked and a copied id held by the project, the
     * user is asked whether to paste it instead.
     */
    private void copySelectedLocation() {

        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        boolean insertLocationFromClipboard = false;

        ArrayList<Long> ids=getSelectedLocationIds();

        if (project.hasCopiedLocationId() && ids.isEmpty()) {
            insertLocationFromClipboard = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.pasteFromClipboard.text"));
        }

        // ignore if nothing is selected and nothing is pasted
        if (ids.isEmpty() && !insertLocationFromClipboard) {
            Dialogs.getInstance().showWarningDialog("location.no-location-selected");
        } else {
            // A confirmed paste takes this branch even if the list is empty, and then uses the
            // project's copied id instead of ids.get(0).
            if (ids.size()==1 || insertLocationFromClipboard) {
                long locId=-1;
                CmsLocation location;
                // get the selected or copied id
                if (!insertLocationFromClipboard) {
                    locId = ids.get(0);
                } else {
                    locId = project.getCopiedLocationId();
                }

                location=copySingleLocation(locId);

                new LocationObservationDialog().editLocation(location);
            } else if (ids.size()>1) {                
                final String progressTitle = project.getResourceText("progress.copy-location.title");
                BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<Void>() {
                    @Override
                    public Void run(ProgressHandle ph) {
                        // The progress total is the number of ids. progress is called with the
                        // counter before it is incremented, so three locations report 0, 1 and 2.
                        ph.switchToDeterminate(ids.size());
                        int counter = 0;
                        for (long locId : ids) {
                            ph.setDisplayName(project.getResourceText("progress.copy-location.text"));
                            CmsLocation loc=copySingleLocation(locId);
                            // save all
                            for (CmsElement obs:loc.getObservations()) {
                                obs.save(true,true);
                            }
                            loc.save();
                            for (CmsElement obs:loc.getObservations()) {
                                obs.save();
                            }
                            ph.progress(counter);
                            counter++;
                        }
                        ph.finish();
                        // The save action is fired once, after all the copies, not once per
                        // location.
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
                        return null;
                    }
                }, progressTitle, true);
            }
        }
    }

    /**
     * Loads the original and copies it with "files,observations" passed to copy. The plan
     * position, label position, barcode and plan link are then cleared, so the copy starts
     * unplaced and without a barcode. The result is not saved here.
     */
    private CmsLocation copySingleLocation(long locId) {

        CmsLocation location;
        CmsLocation origLocation = (CmsLocation) project.loadElement(locId, project.getUser());

        location = (CmsLocation) origLocation.copy("files,observations");

        location.getAttribute("position").clear();
        location.getAttribute("labelposition").clear();
        location.getAttribute("barcode").clear();
        location.getRelationAttribute("plan").clear();
        // Observations are copied only when checkForCurrentEvent(false) returns true. Each copy
        // that is not in the trash is linked to the new location and given the location's next
        // observation number. It is added both to the "observations" relation and through
        // addObservation.
        if (project.checkForCurrentEvent(false)) {
            // copy only observations that are not in the trash
            List<Long> obsIds = origLocation.getRelationAttribute("observations").getElementIds();
            for (long obsId : obsIds) {
                CmsObservation obsOrig = (CmsObservation) project.loadElement(obsId, project.getUser());
                if (!obsOrig.isTrash()) {
                    CmsObservation obs = (CmsObservation) obsOrig.copy("location,files,donedate,histories");
                    obs.setLocation(location);
                    obs.setNumber(location.getNextObservationNumber());
                    location.getRelationAttribute("observations").add(obs);
                    location.addObservation(obs);
                }
            }

        }
        
        return location;
    }

    /**
     * Refills the combo from the project's location groups; the -99L argument is passed as it
     * stands. Nothing happens when no project is open.
     */
    private void loadLocationGroups() {

        if (project != null && project.isOpen()) {
            List<DataRecord> recs = project.getTemplateManager().getLocationGroups(-99L);
            // The flag makes the combo listener ignore selections while the model is rebuilt.
            // Adding the first element to an empty DefaultComboBoxModel selects it and fires an
            // event. The finally block clears the flag even if filling fails.
            loadingLocGroups = true;
            try {
            modelLocGroup.removeAllElements();

            // The "-" entry with id -1 stands for no group. The combo listener clears the group
            // filter when it is chosen.
            modelLocGroup.addElement(new CmsBasicElement(-1L, "-"));

            for (DataRecord rec : recs) {
                CmsBasicElement ele = new CmsBasicElement(rec);
                modelLocGroup.addElement(ele);

                // Every group whose id is in the filter's group list is selected in turn, so with
                // several matches the last one stays selected.
                if (filter.getLocGroupId().getList().contains(ele.getId())) {
                    modelLocGroup.setSelectedItem(ele);
                }
            }
            } finally {
                loadingLocGroups = false;
            }
        }
    }
    
        /**
         * take the current sort attribute and check if it is used;
         * if not, go through all location attributes in list order
         * and set a used attribute, which is allowed as sort option,
         * as sort attribute
         */
        private void checkSortOption() {

            ThemisAttribute sortTA = app.getSettings().getLocationAttribute(app.getSettings().getLocationListSortAttribute());
            // check if the selected sort attribute is unused
            if (sortTA == null || !sortTA.isUsed()) {
                for (ThemisAttribute ta : app.getSettings().getLocationAttributes()) {
                    // check if used, and don't take special option attributes as sort option
                    if (ta.isUsed() && !LocationListOptionPanel.getExcludeSortAttributes().contains(ta.getId())) {
                        app.getSettings().setLocationListSortAttribute(ta.getId());
                    }
                }
            }
        }

    /**
     * Makes the widgets match the filter. The filter's external-modification flag is off while
     * this runs and on again at the end.
     */
    public void updateFilter(boolean trigger) {
        filter.setExternalModification(false);

        // Picks the first combo entry whose id is in the filter's group list. Choosing a different
        // index fires fldLocGroupItemStateChanged, because loadingLocGroups is false here. If no
        // entry matches, the combo is left unchanged.
        for (int ii = 0; ii < modelLocGroup.getSize(); ii++) {
            CmsBasicElement ces = (CmsBasicElement) modelLocGroup.getElementAt(ii);
            if (filter.getLocGroupId().getList().contains(ces.getId())) {
                fldLocGroup.setSelectedIndex(ii);
                break;
            }
        }
        
        
        // only update the text field when triggered, to avoid a loop
        if(trigger) {
            // setText fires neither the action listener nor the focus listener, so this does not
            // call updateLocFreeText. All calls in this file pass false.
            fldLocFreeText.setText(filter.getLocTextFilter());
        }


        filter.setExternalModification(true);
    }

    /**
     * Works on the ticked rows. Viewers are refused, and an empty tick list shows a hint and
     * stops.
     */
    private void changePlan() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        CmsLocation location;
        long id;

        ArrayList<Long> ids=getSelectedLocationIds();


        if (ids.isEmpty()) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.selectLocFirst.text"));
            return;
        }

        ArrayList<CmsLocation> locationList = new ArrayList<>();
        for (long id2 : ids) {
            id = id2;
            location = (CmsLocation) project.loadElement(id, project.getUser());
            // A single ticked location without a plan is handed to setAddMapRefToLocId, the user
            // is told to place it, and no dialog follows. When several are ticked, those without a
            // plan are skipped. For example, three ticked with one unplanned gives a dialog for
            // two.
            if (location.getRelationAttribute("plan").getFirstElementId() < 0 && ids.size() == 1) {
                project.setAddMapRefToLocId(location.getId());
                THEMIS.notify(1, "Planbezug setzen", ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationsListTopComponent.placeItem.text"));
                return;
            } else if (location.getRelationAttribute("plan").getFirstElementId() < 0) {
                continue;
            }

            locationList.add(location);
        }

        // The plan dialog opens only when at least one ticked location already has a plan.
        if (locationList.size() < 1) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.noLocationsMapRef.text"));
        } else {
            MapReferencePanel p = new MapReferencePanel(locationList);
            String[] btnPanel = {project.getResourceText("text.cancel"), project.getResourceText("text.ok")};
            int result = Dialogs.getInstance().showDialog(p, "", btnPanel);

            // Buttons are indexed in array order: cancel is 0 and OK is 1. Only OK applies the
            // change.
            if (result > 0) {
                p.applyChange();
            }
        }
    }

    /**
     * Builds the widget tree. mainPanel stacks five rows with GridBagLayout: the title with the
     * settings icon, the group combo, the free-text search, the list area and the button bar. Each
     * row uses gridwidth REMAINDER so it sits on its own line. Only the list area has weighty 1,
     * so it takes all extra height.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        locListSettings = new JLabel();
        panelLocGroup = new JPanel();
        lblLocGroup = new JLabel();
        fldLocGroup = new JComboBox<>();
        panelLocFreeText = new JPanel();
        lblLocation1 = new JLabel();
        fldLocFreeText = new JTextField();
        btnSearchLocFreeText = new JButton();
        btnClearLocFreeText = new JButton();
        jPanel3 = new JPanel();
        locationlistScroll = new JScrollPane();
        locationListPanel = new JPanel();
        locationlistHeaderPanel = new JPanel();
        jPanel1 = new JPanel();
        btnAddLocation = new JButton();
        btnEdit = new JButton();
        btnCopy = new JButton();
        btnDelete = new JButton();
        jLabel2 = new JLabel();
        btnToggleSelection = new JButton();
        btnShowInPlan = new JButton();
        btnUserAction = new JButton();

        mainPanel.setPreferredSize(new Dimension(410, 717));
        mainPanel.setLayout(new GridBagLayout());

        jPanel2.setMinimumSize(new Dimension(83, 35));
        jPanel2.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.jLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel1, gridBagConstraints);

        locListSettings.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_settings.gif"))); // NOI18N
        Mnemonics.setLocalizedText(locListSettings, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.locListSettings.text")); // NOI18N
        locListSettings.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                locListSettingsMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(locListSettings, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(jPanel2, gridBagConstraints);

        panelLocGroup.setLayout(new GridBagLayout());

        lblLocGroup.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblLocGroup, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblLocGroup.text")); // NOI18N
        lblLocGroup.setPreferredSize(new Dimension(85, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelLocGroup.add(lblLocGroup, gridBagConstraints);

        fldLocGroup.setFont(THEMIS.fontList);
        // The combo shows modelLocGroup, so loadLocationGroups and updateFilter work on the same
        // items it displays.
        fldLocGroup.setModel(modelLocGroup);
        fldLocGroup.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldLocGroupItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelLocGroup.add(fldLocGroup, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(panelLocGroup, gridBagConstraints);

        panelLocFreeText.setMinimumSize(new Dimension(83, 35));
        panelLocFreeText.setLayout(new GridBagLayout());

        lblLocation1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblLocation1, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblLocation1.text")); // NOI18N
        lblLocation1.setPreferredSize(new Dimension(85, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelLocFreeText.add(lblLocation1, gridBagConstraints);

        fldLocFreeText.setFont(THEMIS.fontTextfield);
        fldLocFreeText.setText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.fldLocFreeText.text")); // NOI18N
        // Leaving the field and pressing Enter both apply the text, so Enter followed by a focus
        // change applies it twice.
        fldLocFreeText.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fldLocFreeTextFocusLost(evt);
            }
        });
        fldLocFreeText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelLocFreeText.add(fldLocFreeText, gridBagConstraints);

        btnSearchLocFreeText.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSearchLocFreeText, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnSearchLocFreeText.text")); // NOI18N
        btnSearchLocFreeText.setBorder(new SoftBevelBorder(0));
        btnSearchLocFreeText.setContentAreaFilled(false);
        btnSearchLocFreeText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSearchLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelLocFreeText.add(btnSearchLocFreeText, gridBagConstraints);

        btnClearLocFreeText.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnClearLocFreeText, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnClearLocFreeText.text")); // NOI18N
        btnClearLocFreeText.setBorder(new SoftBevelBorder(0));
        btnClearLocFreeText.setContentAreaFilled(false);
        btnClearLocFreeText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelLocFreeText.add(btnClearLocFreeText, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(panelLocFreeText, gridBagConstraints);

        jPanel3.setLayout(new BorderLayout());

        // Each arrow click or wheel step scrolls the list by 16 pixels.
        locationlistScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Rows stack top to bottom in the order updateLocationList adds them.
        locationListPanel.setLayout(new BoxLayout(locationListPanel, BoxLayout.PAGE_AXIS));
        locationlistScroll.setViewportView(locationListPanel);

        jPanel3.add(locationlistScroll, BorderLayout.CENTER);

        locationlistHeaderPanel.setLayout(new BoxLayout(locationlistHeaderPanel, BoxLayout.Y_AXIS));
        // The header sits above the scroll pane, not inside it, so it stays visible while the rows
        // scroll.
        jPanel3.add(locationlistHeaderPanel, BorderLayout.PAGE_START);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainPanel.add(jPanel3, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        btnAddLocation.setFont(THEMIS.fontButton);
        btnAddLocation.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAddLocation, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnAddLocation.text")); // NOI18N
        btnAddLocation.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnAddLocation.toolTipText")); // NOI18N
        btnAddLocation.setBorder(new SoftBevelBorder(0));
        btnAddLocation.setMaximumSize(null);
        btnAddLocation.setMinimumSize(null);
        btnAddLocation.setPreferredSize(null);
        btnAddLocation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddLocationActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnAddLocation, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEdit, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new SoftBevelBorder(0));
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(null);
        btnEdit.setPreferredSize(null);
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCopy, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new SoftBevelBorder(0));
        btnCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnCopy, gridBagConstraints);

        btnDelete.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnDelete, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnDelete.text")); // NOI18N
        btnDelete.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnDelete.toolTipText")); // NOI18N
        btnDelete.setBorder(new SoftBevelBorder(0));
        btnDelete.setContentAreaFilled(false);
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnDelete, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // The empty label with weightx 1 takes the spare width. It pushes the toggle, show-in-plan
        // and menu buttons to the right end of the bar.
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jLabel2, gridBagConstraints);

        btnToggleSelection.setFont(THEMIS.fontButton);
        btnToggleSelection.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_selectAllObs24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnToggleSelection, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnToggleSelection.text")); // NOI18N
        btnToggleSelection.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnToggleSelection.toolTipText")); // NOI18N
        btnToggleSelection.setBorder(new SoftBevelBorder(0));
        btnToggleSelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnToggleSelectionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnToggleSelection, gridBagConstraints);

        btnShowInPlan.setFont(THEMIS.fontButton);
        btnShowInPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnShowInPlan, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnShowInPlan.text")); // NOI18N
        btnShowInPlan.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnShowInPlan.toolTipText")); // NOI18N
        btnShowInPlan.setBorder(new SoftBevelBorder(0));
        btnShowInPlan.setMaximumSize(null);
        btnShowInPlan.setMinimumSize(null);
        btnShowInPlan.setPreferredSize(null);
        btnShowInPlan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowInPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnShowInPlan, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnUserAction, NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new SoftBevelBorder(0));
        // updateActions disables this button without a selection, and this icon is shown in that
        // state.
        btnUserAction.setDisabledIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnUserAction.setMaximumSize(null);
        btnUserAction.setMinimumSize(null);
        btnUserAction.setPreferredSize(null);
        btnUserAction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(jPanel1, gridBagConstraints);

        // mainPanel fills this panel in both directions, with a preferred height of 560.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnAddLocationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddLocationActionPerformed
        // Viewers cannot add. After the edit dialog closes, a saved location updates the current
        // event and becomes the selected location, with this panel as the source.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        CmsLocation location = project.createLocation(-1L);
        new LocationObservationDialog().editLocation(location);

        if (location != null && location.isSaved()) {
            project.updateCurrentEvent();

            // set the selected location 
            project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
            
        }
    }//GEN-LAST:event_btnAddLocationActionPerformed

    /**
     * Uses the first id from the selection manager. A plan id below zero means no plan is linked
     * and shows a warning. Any exception while loading or locating shows an error dialog instead
     * of propagating.
     */
    private void btnShowInPlanActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowInPlanActionPerformed
        try {

            ArrayList<Long> ids=app.getProject().getSelectionManager().getSelectedLocationIds();
        
            if (!ids.isEmpty()) {
                CmsElement loc=app.getProject().loadElement(ids.get(0), app.getProject().getUser());
                long planid=loc.getRelationAttribute("plan").getFirstElementId();
                if (planid<0) {
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.noMapAssigned.text"));
                } else {
                    ThemisActions.showLocationInPlan(planid, loc.getId());
                }
            }
        } catch (Exception ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationListTopComponent.zoomToError.text"));
        }

    }//GEN-LAST:event_btnShowInPlanActionPerformed

    /**
     * Editing goes through MultiLocationPanel, which reads the selection itself.
     */
    private void btnEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        MultiLocationPanel.editSelectedLocations();
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * Does nothing on an empty list. Otherwise it always unticks every row, then broadcasts
     * SELECTION_CHANGED with this panel as the source. onAction skips that broadcast because the
     * rows are already up to date.
     */
    private void btnToggleSelectionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnToggleSelectionActionPerformed
        if (locationListPanel.getComponents().length == 0) {
            return;
        }
        selectAllLocations(false);        
        
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED.setSource(this));
    }//GEN-LAST:event_btnToggleSelectionActionPerformed

    private void btnSearchLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocFreeTextActionPerformed
        updateLocFreeText();
    }//GEN-LAST:event_btnSearchLocFreeTextActionPerformed

    /**
     * Empties the field first, then applies it, which clears the text filter.
     */
    private void btnClearLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocFreeTextActionPerformed
        fldLocFreeText.setText("");
        updateLocFreeText();
    }//GEN-LAST:event_btnClearLocFreeTextActionPerformed

    private void fldLocFreeTextFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocFreeTextFocusLost
        updateLocFreeText();
    }//GEN-LAST:event_fldLocFreeTextFocusLost

    private void fldLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocFreeTextActionPerformed
        updateLocFreeText();
    }//GEN-LAST:event_fldLocFreeTextActionPerformed

    /**
     * Writes the field text into the shared filter, with this panel as the source. The selection
     * is then cleared because the set of matching rows changes.
     */
    private void updateLocFreeText() {
        filter.setLocFreeText(fldLocFreeText.getText(),this);
        clearSelection();        
    }
    
    /**
     * Clears the selection manager and announces the change, with this panel as the source.
     */
    private void clearSelection() {
        project.getSelectionManager().clearSelection(true,this);        
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED.setSource(this));
    }

    private void fldLocGroupItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocGroupItemStateChanged
        // Only SELECTED events outside loadLocationGroups change the filter. A real group sets it
        // as the single group filter. The "-" entry or no selection clears the filter. Either way
        // the selection is cleared.
        if (evt.getStateChange() == ItemEvent.SELECTED && !loadingLocGroups) {
            CmsBasicElement sel = (CmsBasicElement) fldLocGroup.getSelectedItem();
            if (sel != null && sel.getId() >= 0) {
                filter.getLocGroupId().setItem(sel.getId(),this);
            } else {
                filter.getLocGroupId().clear(this);
            }            
            clearSelection();        
        }
    }//GEN-LAST:event_fldLocGroupItemStateChanged

    private void btnUserActionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUserActionActionPerformed
        showActionMenu();
    }//GEN-LAST:event_btnUserActionActionPerformed

    private void locListSettingsMouseClicked(MouseEvent evt) {//GEN-FIRST:event_locListSettingsMouseClicked
        // Does nothing without an open project. After showDialog returns, the header and rows are
        // rebuilt so changed list settings take effect.
        if (!project.isOpen()) {
            return;
        }

        ProjectSettingsPanel panel = new ProjectSettingsPanel();
        panel.showTopic("PageLocList");
        panel.showDialog();

        updateHeader();
        updateLocationList();

    }//GEN-LAST:event_locListSettingsMouseClicked

    private void btnDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
        deleteLocations();
    }//GEN-LAST:event_btnDeleteActionPerformed

    private void btnCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        copySelectedLocation();
    }//GEN-LAST:event_btnCopyActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAddLocation;
    private JButton btnClearLocFreeText;
    private JButton btnCopy;
    private JButton btnDelete;
    private JButton btnEdit;
    private JButton btnSearchLocFreeText;
    private JButton btnShowInPlan;
    private JButton btnToggleSelection;
    private JButton btnUserAction;
    private JTextField fldLocFreeText;
    /**
     * Holds CmsBasicElement items from modelLocGroup; the listener and updateFilter cast them.
     */
    private JComboBox fldLocGroup;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JLabel lblLocGroup;
    private JLabel lblLocation1;
    private JLabel locListSettings;
    private JPanel locationListPanel;
    private JPanel locationlistHeaderPanel;
    private JScrollPane locationlistScroll;
    private JPanel mainPanel;
    private JPanel panelLocFreeText;
    private JPanel panelLocGroup;
    // End of variables declaration//GEN-END:variables
}
