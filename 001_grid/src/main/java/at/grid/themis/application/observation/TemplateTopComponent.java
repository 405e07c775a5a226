/*
 * A docked window lists location templates and lets the user create a new location from the
 * selected one. Project, settings and template events reach onAction, which either rebuilds the
 * group combo box through populate or empties everything through clear. Picking a group or typing
 * in the quick-search field funnels into loadTemplates, which runs one search and refills the
 * list. Selecting a list entry syncs the favourite toggle, the button states and the drag image.
 * The apply buttons hand the selection to applyLocationTemplate. The favourite id list, the icon
 * flag and the drag transfer handler are shared state that these paths read and update.
 */
package at.grid.themis.application.observation;

import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.ui.IconElementCellRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Image;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.TransferHandler;

import org.openide.windows.TopComponent;

@TopComponent.Description(preferredID = "TemplateTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class TemplateTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Application, project and settings references are fetched once, when the component is
     * constructed. The later methods work through the project field captured here rather than
     * asking the application again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    /**
     * Holds the ids of templates the user marked as favourites. populate replaces it with the list
     * from the settings, and toggleTemplateFavourite mutates it and writes it back. loadTemplates
     * prefixes the titles of entries whose id is in it with "*", and uses it as the id filter for
     * the favourites group.
     */
    ArrayList<Long> templateFavourites = new ArrayList<>();

    /**
     * Carries the selected list value during a drag. lstTemplateLocationValueChanged swaps its
     * drag image whenever the selection changes.
     */
    TransferHandler transferHandler;

    /**
     * populate compares this id with each loaded group so that the matching group can be selected
     * again after the combo box is rebuilt.
     */
    long idSel = -1;

    /**
     * Mirrors whether the "icon" location attribute is in use. It decides both how list cells are
     * rendered and whether a selection's own icon becomes the drag image.
     */
    boolean useIcons = true;

    /**
     * Creates a new instance of TemplateTopComponent
     */
    public TemplateTopComponent() {
        // The generated widgets must exist before anything below touches the list, buttons or
        // combo box, otherwise those fields would still be null.
        initComponents();
        setName(Bundle.CTL_TemplateTopComponent());
        setToolTipText(Bundle.HINT_TemplateTopComponent());
        // the component cannot be closed by the user
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);

        // Swing's property-based TransferHandler exports the JList's "selectedValue" bean
        // property, so dragging a row transfers the selected CmsBasicElement itself.
        transferHandler = new TransferHandler("selectedValue"); //NOI18N
        lstTemplateLocation.setDragEnabled(true);
        lstTemplateLocation.setTransferHandler(transferHandler);
        lstTemplateLocation.setCellRenderer(new IconElementCellRenderer());

        // subscribe to events ...
        ThemisActionProvider.getInstance().register(this);

        // Registration with the action provider just above is what routes later project and
        // template events into onAction.
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Dispatches on the event id. Opening a project, changing settings or changing templates all
     * rebuild the panel. Closing a project empties it. Any other event is ignored.
     */
    @Override
    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            case ThemisAction.TEMPLATES_CHANGED_ID:
            case ThemisAction.PROJECT_OPENED_ID:
            case ThemisAction.SETTINGS_CHANGED_ID:
                populate();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                clear();
                break;
            default:
        }
    }

    /**
     * Resets every view to empty and drops the in-memory favourites. updateButtonVisibility then
     * disables the buttons as long as the project reports itself as not open.
     */
    private void clear() {
        fldTemplateLocationgroup.removeAllItems();
        ((DefaultListModel) lstTemplateLocation.getModel()).removeAllElements();
        fldTemplateQuicksearch.setText("");
        templateFavourites.clear();
        updateButtonVisibility();
    }

    /**
     * Rebuilds the group combo box from scratch and reloads the favourites and the icon setting
     * from the settings. Because DefaultComboBoxModel selects the first element added to an empty
     * model, adding the "none" entry (id -1) fires an item event. That event loads the templates
     * that have no group relation.
     */
    private void populate() {
        // A closed project has nothing to show, so the panel is cleared instead of being queried.
        if (!project.isOpen()) {
            clear();
            return;
        }
        // templates
        templateFavourites = app.getSettings().getTemplateFavourites();
        useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
        // The renderer is replaced, not reconfigured, so that a settings change to the icon
        // attribute takes effect on the next repaint.
        lstTemplateLocation.setCellRenderer(new IconElementCellRenderer(useIcons));

        // The first two entries are fixed pseudo-groups: id -1 means "no group" and id -2 means
        // "favourites". Real groups follow in the order the template manager returns them.
        // loadTemplates relies on these negative ids to choose its filter.
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99);
        // fill the location group selection ...
        ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).removeAllElements();
        ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
        ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).addElement(new CmsBasicElement(-2, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.favourites")));
        // Only the last group whose id equals idSel is remembered, and it is reselected after all
        // entries have been added.
        CmsBasicElement eleSel = null;
        for (DataRecord rec : locationGroupTemplates) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            if (idSel == ele.getId()) {
                eleSel = ele;
            }
            ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).addElement(ele);
        }
        if (eleSel != null) {
            fldTemplateLocationgroup.setSelectedItem(eleSel);
        }
        if (fldTemplateLocationgroup.getModel().getSize() == 1) {
            fldTemplateLocationgroup.setSelectedIndex(0);
        } else if (fldTemplateLocationgroup.getModel().getSize() == 0) {
            List<DataRecord> locationTemplates = project.getTemplateManager().getLocationTemplates(-1);
            ((DefaultListModel) lstTemplateLocation.getModel()).removeAllElements();
            for (DataRecord rec : locationTemplates) {
                if (templateFavourites.contains(rec.getLong("meta_id"))) {
                    rec.add("meta_title", "*" + rec.getString("meta_title"));
                }
                CmsBasicElement item = new CmsBasicElement(rec);
                item.setAttribute("file", rec.getString("iconfile"));
                ((DefaultComboBoxModel) lstTemplateLocation.getModel()).addElement(item);
            }
        }
        updateButtonVisibility();
    }

    /**
     * The apply buttons need a selected template, so they follow the list selection. The clear
     * button and the favourite toggle are enabled whenever a project is open.
     */
    private void updateButtonVisibility() {
        if (!project.isOpen()) {
            btnQuicksearchClear.setEnabled(false);
            btnApplyTemplate.setEnabled(false);
            btnApplyTemplateToPlan.setEnabled(false);
            btnTemplateFavourite.setEnabled(false);
        } else {
            btnQuicksearchClear.setEnabled(true);
            // getSelectedIndex returns -1 with no selection. An empty or unselected list therefore
            // keeps both apply buttons disabled.
            btnApplyTemplate.setEnabled(lstTemplateLocation.getSelectedIndex() >= 0);
            btnApplyTemplateToPlan.setEnabled(lstTemplateLocation.getSelectedIndex() >= 0);
            btnTemplateFavourite.setEnabled(true);
        }
    }

    /**
     * An empty search text falls back to the group view. Any other text runs a free-text search
     * across all location templates, whatever group is selected.
     */
    private void updateTemplateQuicksearch() {
        String quicksearch = fldTemplateQuicksearch.getText();
        if ("".equals(quicksearch)) {
            updateTemplatesByGroup();
        } else {
            // A null relation attribute makes loadTemplates skip the group filters and use the
            // free-text branch. No selection is restored, because selId is -1.
            loadTemplates("locationtemplate", lstTemplateLocation, null, -1, quicksearch, -1);
        }
    }

    /**
     * Reloads the list for the group currently chosen in the combo box and keeps the highlighted
     * template selected if it is still in the new result.
     */
    private void updateTemplatesByGroup() {
        CmsBasicElement eleLoc = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        long selId = -1;
        if (eleLoc != null) {
            selId = eleLoc.getId();
        }
        // The quick-search text is emptied so that the field agrees with the group-based list
        // about to be shown.
        fldTemplateQuicksearch.setText("");
        CmsBasicElement ele = (CmsBasicElement) fldTemplateLocationgroup.getSelectedItem();
        // With no combo selection, both the parent id and the relation attribute fall back.
        // loadTemplates then gets neither a group filter nor search text, and lists every location
        // template.
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        loadTemplates("locationtemplate", lstTemplateLocation, relationattribute, id, null, selId);
    }

    /**
     * Builds and runs one template search, then refills the given list with it. The filter depends
     * on the arguments: parentId -2 limits to favourite ids, any other negative id limits to
     * templates without a group relation, a positive id limits to that group, and with no relation
     * attribute a non-null quicksearch adds a free-text condition. Each row becomes a
     * CmsBasicElement with a "file" attribute for the renderer and the drag image. The row whose
     * id equals selId is selected again.
     */
    private void loadTemplates(String elementtype, JList lst, String relationattribute, long parentId, String quicksearch, long selId) {
        if (!project.isOpen()) {
            return;
        }
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(elementtype);
        s.addSelectTitle("meta_title");
        s.addSelectAttribute(project.getDefaultElement(elementtype).getAttribute("itemsort"));
        // Only location templates get the two left joins that pull in the linked upload's path as
        // "iconfile". With left joins, a template without an icon still appears, with an empty
        // icon path.
        if ("locationtemplate".equalsIgnoreCase(elementtype)) {
            s.addLeftJoin("tdtarelation AS iconrel ON e.idelement=iconrel.elementfrom");
            s.addLeftJoin("tdtafileupload AS iconfile ON iconrel.elementto=iconfile.idelement");
            s.addSelect("iconfile.path", "iconfile");
        }
        // Results are ordered by the element's itemsort value and then by title, which is why
        // itemsort was added to the selected columns above.
        s.setSort("ele.itemsort,el.title");
        if (relationattribute != null) {
            if (parentId == -2) {
                // For the favourites pseudo-group the saved id list is turned into an SQL IN list.
                // For example, favourites 12 and 40 restrict the search to those two template ids.
                s.addWhere("e.idelement IN " + Util.toSqlString(templateFavourites, false));
            } else if (parentId < 0) {
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute));
            } else {
                s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
            }
        } else if (quicksearch != null) {
            s.addWhereFreetext(quicksearch);
        }
        SearchResult result = s.search();
        ((DefaultListModel) lst.getModel()).removeAllElements();
        CmsBasicElement selItem = null;
        for (DataRecord rec : result.getResult()) {
            // The "*" marker is written into the record's title before the element is built from
            // it, so the list shows favourites as, for example, "*Door".
            if (templateFavourites.contains(rec.getLong("meta_id"))) {
                rec.add("meta_title", "*" + rec.getString("meta_title"));
            }
            CmsBasicElement item = new CmsBasicElement(rec);
            String iconFilename = rec.getString("iconfile");
            // A missing or empty icon path is replaced by a bundled placeholder, so every loaded
            // item carries a non-empty "file" attribute.
            if (iconFilename == null || "".equals(iconFilename)) {
                iconFilename = "/at/grid/themis/application/media/no-icon48.gif";
            }
            item.setAttribute("file", iconFilename);
            if (item.getId() == selId) {
                selItem = item;
            }
            ((DefaultListModel) lst.getModel()).addElement(item);
        }
        if (selItem != null) {
            // setSelectedValue also scrolls the restored selection into view, which keeps the
            // user's place after a reload.
            lst.setSelectedValue(selItem, true);
        }
    }

    /**
     * Syncs the favourite set with the toggle button. A JToggleButton has already flipped its
     * selected state when its action fires. So a button that is now unselected while the id is
     * still a favourite means "remove", and the reverse means "add". Matching states change
     * nothing. The set is then saved to the settings, and the list is reloaded so that the "*"
     * markers update.
     */
    private void toggleTemplateFavourite() {
        CmsBasicElement grp = (CmsBasicElement) fldTemplateLocationgroup.getSelectedItem();
        CmsBasicElement eleLoc = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        if (eleLoc != null) {
            boolean sel = templateFavourites.contains(eleLoc.getId());
            boolean but = btnTemplateFavourite.isSelected();
            if (sel && !but) {
                // Boxing to Long makes ArrayList use remove(Object). A primitive long would not
                // compile for removal by value, and an int would remove by index.
                templateFavourites.remove(Long.valueOf(eleLoc.getId()));
                btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/favoriten24.gif"))); // NOI18N
            } else if (!sel && but) {
                templateFavourites.add(eleLoc.getId());
                btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/favoriten_selected24.gif"))); // NOI18N
            }
            app.getSettings().setTemplateFavourite(templateFavourites);
            // The reload follows whichever view is active, so a quick-search result is not
            // replaced by the group listing.
            if ("".equals(fldTemplateQuicksearch.getText())) {
                updateTemplatesByGroup();
            } else {
                updateTemplateQuicksearch();
            }
        }
    }

    /**
     * Creates a new location from the selected template. With locateInPlan the location is marked
     * for placement in the plan and the user gets a notice. Otherwise the location, or a new
     * observation for it, opens in the edit dialog, depending on a setting.
     */
    private void applyLocationTemplate(boolean locateInPlan) {
        CmsBasicElement ele = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        // Without a selection the user is warned and nothing is created. The apply buttons are
        // normally disabled in that state anyway.
        if (ele == null) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.selectTemplateFirstNotification.text")); //NOI18N
            return;
        }
        // Viewer licences stop here, before project.createLocation is called, so no location is
        // created for them.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        CmsLocation location = project.createLocation(ele.getId());
        if (locateInPlan) {
            project.setAddMapRefToLoc(location);
            THEMIS.notify(THEMIS.MESSAGE_INFO, "Planbezug setzen", ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("LocationsListTopComponent.placeItem.text"));
        } else {
            if (app.getSettings().getDoCreateNewObservationWithLocation()) {
                CmsObservation observation = project.createObservation(location);
                new LocationObservationDialog().editObservation(location, observation);
            } else {
                new LocationObservationDialog().editLocation(location);
            }
            // Once the dialog call has returned, a location that was actually saved refreshes the
            // current event and becomes the selected location. This component is passed as the
            // source of that selection.
            if (location != null && location.isSaved()) {
                project.updateCurrentEvent();
                project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        panelQuicksearch = new javax.swing.JPanel();
        fldTemplateQuicksearch = new javax.swing.JTextField();
        btnQuicksearchClear = new javax.swing.JButton();
        panelGroupTemplate = new javax.swing.JPanel();
        lblTemplateLocationGroup = new javax.swing.JLabel();
        fldTemplateLocationgroup = new javax.swing.JComboBox<>();
        panelLocationTemplate = new javax.swing.JPanel();
        jScrollPane4 = new javax.swing.JScrollPane();
        lstTemplateLocation = new javax.swing.JList<>();
        jLabel3 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        btnApplyTemplateToPlan = new javax.swing.JButton();
        btnApplyTemplate = new javax.swing.JButton();
        btnTemplateFavourite = new javax.swing.JToggleButton();
        jLabel15 = new javax.swing.JLabel();

        // The panel stacks its parts vertically in one GridBagLayout column: caption, quick-search
        // row, group chooser, then the template list with its buttons.
        setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the caption takes the rest of its
        // row and the next component starts on a new row.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel1, gridBagConstraints);

        panelQuicksearch.setLayout(new java.awt.GridBagLayout());

        fldTemplateQuicksearch.setFont(THEMIS.fontTextfield);
        fldTemplateQuicksearch.setText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.fldTemplateQuicksearch.text")); // NOI18N
        fldTemplateQuicksearch.setMinimumSize(new java.awt.Dimension(200, 35));
        fldTemplateQuicksearch.setPreferredSize(new java.awt.Dimension(200, 35));
        // Enter in the field and every key release both run the quick search. The list therefore
        // follows the text while the user is typing.
        fldTemplateQuicksearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldTemplateQuicksearchActionPerformed(evt);
            }
        });
        fldTemplateQuicksearch.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldTemplateQuicksearchKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // Only the text field receives extra width, so the clear button keeps its fixed 35x35 size
        // at the right edge.
        gridBagConstraints.weightx = 1.0;
        panelQuicksearch.add(fldTemplateQuicksearch, gridBagConstraints);

        btnQuicksearchClear.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnQuicksearchClear, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnQuicksearchClear.text")); // NOI18N
        btnQuicksearchClear.setToolTipText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnQuicksearchClear.toolTipText")); // NOI18N
        btnQuicksearchClear.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnQuicksearchClear.setMinimumSize(new java.awt.Dimension(35, 35));
        btnQuicksearchClear.setPreferredSize(new java.awt.Dimension(35, 35));
        btnQuicksearchClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnQuicksearchClearActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        panelQuicksearch.add(btnQuicksearchClear, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelQuicksearch, gridBagConstraints);

        lblTemplateLocationGroup.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTemplateLocationGroup, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.lblTemplateLocationGroup.text")); // NOI18N

        fldTemplateLocationgroup.setFont(THEMIS.fontList);
        fldTemplateLocationgroup.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldTemplateLocationgroup.setMinimumSize(new java.awt.Dimension(28, 35));
        fldTemplateLocationgroup.setPreferredSize(new java.awt.Dimension(220, 35));
        // Every selection change in the group combo box reloads the list through the handler,
        // including the selection made automatically while populate fills the model.
        fldTemplateLocationgroup.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldTemplateLocationgroupItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout panelGroupTemplateLayout = new javax.swing.GroupLayout(panelGroupTemplate);
        panelGroupTemplate.setLayout(panelGroupTemplateLayout);
        panelGroupTemplateLayout.setHorizontalGroup(
            panelGroupTemplateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lblTemplateLocationGroup, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(fldTemplateLocationgroup, 0, 0, Short.MAX_VALUE)
        );
        panelGroupTemplateLayout.setVerticalGroup(
            panelGroupTemplateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelGroupTemplateLayout.createSequentialGroup()
                .addComponent(lblTemplateLocationGroup)
                .addGap(10, 10, 10)
                .addComponent(fldTemplateLocationgroup, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelGroupTemplate, gridBagConstraints);

        panelLocationTemplate.setPreferredSize(new java.awt.Dimension(390, 291));
        panelLocationTemplate.setLayout(new java.awt.BorderLayout(5, 5));

        jScrollPane4.setMinimumSize(new java.awt.Dimension(40, 200));
        jScrollPane4.setPreferredSize(new java.awt.Dimension(250, 250));

        lstTemplateLocation.setFont(THEMIS.fontListBig);
        lstTemplateLocation.setModel(new javax.swing.DefaultListModel<>());
        lstTemplateLocation.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstTemplateLocation.setDragEnabled(true);
        lstTemplateLocation.setPreferredSize(null);
        // setPreferredSize(null) lets the list compute its own size from its rows, so the scroll
        // pane can scroll long template lists.
        lstTemplateLocation.setVisibleRowCount(6);
        lstTemplateLocation.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstTemplateLocationMouseClicked(evt);
            }
        });
        // A selection change is what syncs the favourite toggle, enables the apply buttons and
        // prepares the drag image.
        lstTemplateLocation.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstTemplateLocationValueChanged(evt);
            }
        });
        jScrollPane4.setViewportView(lstTemplateLocation);

        panelLocationTemplate.add(jScrollPane4, java.awt.BorderLayout.CENTER);

        jLabel3.setFont(THEMIS.fontSubheading);
        jLabel3.setText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.jLabel3.text")); // NOI18N
        panelLocationTemplate.add(jLabel3, java.awt.BorderLayout.NORTH);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        btnApplyTemplateToPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnApplyTemplateToPlan, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnApplyTemplateToPlan.text")); // NOI18N
        btnApplyTemplateToPlan.setToolTipText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnApplyTemplateToPlan.toolTipText")); // NOI18N
        btnApplyTemplateToPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnApplyTemplateToPlan.setMaximumSize(new java.awt.Dimension(35, 35));
        btnApplyTemplateToPlan.setMinimumSize(new java.awt.Dimension(35, 35));
        btnApplyTemplateToPlan.setPreferredSize(new java.awt.Dimension(35, 35));
        btnApplyTemplateToPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyTemplateToPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(btnApplyTemplateToPlan, gridBagConstraints);

        btnApplyTemplate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/plus24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnApplyTemplate, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnApplyTemplate.text")); // NOI18N
        btnApplyTemplate.setToolTipText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnApplyTemplate.toolTipText")); // NOI18N
        btnApplyTemplate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnApplyTemplate.setMinimumSize(new java.awt.Dimension(35, 35));
        btnApplyTemplate.setPreferredSize(new java.awt.Dimension(35, 35));
        btnApplyTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(btnApplyTemplate, gridBagConstraints);
        btnApplyTemplate.getAccessibleContext().setAccessibleDescription(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnApplyTemplate.AccessibleContext.accessibleDescription")); // NOI18N

        btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/favoriten24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnTemplateFavourite, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnTemplateFavourite.text")); // NOI18N
        btnTemplateFavourite.setToolTipText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnTemplateFavourite.toolTipText")); // NOI18N
        btnTemplateFavourite.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnTemplateFavourite.setMinimumSize(new java.awt.Dimension(35, 35));
        btnTemplateFavourite.setPreferredSize(new java.awt.Dimension(35, 35));
        btnTemplateFavourite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTemplateFavouriteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanel2.add(btnTemplateFavourite, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.jLabel15.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // This label is a vertical filler. Its weighty takes the spare height in the button
        // column, so the three buttons stay at the top.
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        jPanel2.add(jLabel15, gridBagConstraints);

        panelLocationTemplate.add(jPanel2, java.awt.BorderLayout.EAST);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // weighty and BOTH let the template area take all the extra space when the window grows,
        // while the rows above keep their preferred height.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelLocationTemplate, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void fldTemplateQuicksearchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldTemplateQuicksearchActionPerformed
        updateTemplateQuicksearch();
    }//GEN-LAST:event_fldTemplateQuicksearchActionPerformed

    private void btnQuicksearchClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuicksearchClearActionPerformed
        // Clearing the text and then rerunning the quick search takes its empty-text branch, which
        // returns to the group view.
        fldTemplateQuicksearch.setText("");
        updateTemplateQuicksearch();
    }//GEN-LAST:event_btnQuicksearchClearActionPerformed

    private void fldTemplateLocationgroupItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldTemplateLocationgroupItemStateChanged
        // A combo box fires one event when the old item is deselected and another when the new
        // item is selected. Reacting only to SELECTED reloads the list once per change.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateTemplatesByGroup();
        }
    }//GEN-LAST:event_fldTemplateLocationgroupItemStateChanged

    /**
     * Updates the favourite toggle, the button states and the drag image to match the newly
     * selected template.
     */
    private void lstTemplateLocationValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstTemplateLocationValueChanged
        CmsBasicElement eleLoc = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        // The toggle's selected state and icon are set from the favourite set.
        // toggleTemplateFavourite compares against this state to decide whether the next click
        // adds or removes.
        if (eleLoc != null && (templateFavourites.contains(eleLoc.getId()))) {
            btnTemplateFavourite.setSelected(true);
            btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/favoriten_selected24.gif"))); // NOI18N
        } else {
            btnTemplateFavourite.setSelected(false);
            btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/favoriten24.gif"))); // NOI18N
        }
        updateButtonVisibility();
        
        // The large placeholder is the drag image whenever icons are disabled or nothing is
        // selected.
        Image dragImage = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/no-icon96.gif")).getImage();
        if (useIcons && eleLoc != null) {
            String fn = eleLoc.getAttribute("file");
            if (fn != null && !"".equals(fn)) {
                try {
                    // The upload file is used only if it exists as a regular file. If looking it
                    // up throws, the drag falls back to the generic drag image.
                    File f = project.getUploadFile("icon", fn);
                    if (f.isFile()) {
                        dragImage = new ImageIcon(f.getAbsolutePath()).getImage();
                    }
                } catch (Exception e) {
                    dragImage = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/dragimage.gif")).getImage();
                }
            } else {
                dragImage = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/dragimage.gif")).getImage();
            }
        }
        transferHandler.setDragImage(dragImage);
    }//GEN-LAST:event_lstTemplateLocationValueChanged

    private void btnApplyTemplateToPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnApplyTemplateToPlanActionPerformed
        applyLocationTemplate(true);
    }//GEN-LAST:event_btnApplyTemplateToPlanActionPerformed

    private void btnApplyTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnApplyTemplateActionPerformed
        applyLocationTemplate(false);
    }//GEN-LAST:event_btnApplyTemplateActionPerformed

    private void btnTemplateFavouriteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTemplateFavouriteActionPerformed
        toggleTemplateFavourite();
    }//GEN-LAST:event_btnTemplateFavouriteActionPerformed

    private void lstTemplateLocationMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstTemplateLocationMouseClicked
    }//GEN-LAST:event_lstTemplateLocationMouseClicked

    private void fldTemplateQuicksearchKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldTemplateQuicksearchKeyReleased
        updateTemplateQuicksearch();
    }//GEN-LAST:event_fldTemplateQuicksearchKeyReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnApplyTemplate;
    private javax.swing.JButton btnApplyTemplateToPlan;
    private javax.swing.JButton btnQuicksearchClear;
    private javax.swing.JToggleButton btnTemplateFavourite;
    /**
     * Contains CmsBasicElement entries: "none" with id -1, "favourites" with id -2, then the real
     * location groups.
     */
    private javax.swing.JComboBox fldTemplateLocationgroup;
    private javax.swing.JTextField fldTemplateQuicksearch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JLabel lblTemplateLocationGroup;
    /**
     * Contains CmsBasicElement templates whose "file" attribute names the icon used by the
     * renderer and the drag image.
     */
    private javax.swing.JList lstTemplateLocation;
    private javax.swing.JPanel panelGroupTemplate;
    private javax.swing.JPanel panelLocationTemplate;
    private javax.swing.JPanel panelQuicksearch;
    // End of variables declaration//GEN-END:variables
    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Stores only a version marker. The panel's lists and selections are not saved with the window
     * and are rebuilt from the project when it opens.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        String version = p.getProperty("version");
    }
}
