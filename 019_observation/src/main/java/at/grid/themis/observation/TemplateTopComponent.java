/*
 * Swing panel hosted in the NetBeans window system that lists location templates, filters them by
 * location group, by favourites or by free-text search, lets the user mark favourites, and creates
 * a location from the selected template. ThemisActionProvider events call populate or clear, and
 * selection changes in the group combo box reload the list through updateTemplatesByGroup and
 * loadTemplates. The favourite id list templateFavourites is shared state: populate loads it from
 * settings, toggleTemplateFavourite edits it and writes it back, and loadTemplates uses it to star
 * titles and to build the favourites query. Selecting a list entry refreshes the buttons, the
 * favourite toggle and the drag image, and the two apply buttons both go through
 * applyLocationTemplate.
 */
package at.grid.themis.observation;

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
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.Image;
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

/**
 * PERSISTENCE_ALWAYS has the window system keep this component between sessions, with
 * writeProperties and readProperties handling its stored properties. The class implements
 * ThemisActionListener so that project events can fill and empty it.
 */
@TopComponent.Description(preferredID = "TemplateTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class TemplateTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * The project reference is read once here and reused by every later isOpen check, template
     * lookup and search.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    /**
     * Ids of templates marked as favourite. populate replaces it with the list from settings and
     * clear empties it. It is used to prefix titles with "*", to build the query for group id -2,
     * and to set the state of the favourite toggle.
     */
    ArrayList<Long> templateFavourites = new ArrayList<Long>();
    /**
     * Exports the list's selectedValue property when dragging; the selection handler replaces its
     * drag image each time the selected template changes.
     */
    TransferHandler transferHandler;
    /**
     * Group id that populate reselects when a freshly loaded group record has the same id; -1 is
     * also the id of the "none" pseudo-entry, so that entry is never matched here.
     */
    long idSel = -1;
    /**
     * Mirrors whether the location "icon" attribute is in use. It decides which renderer populate
     * installs and whether a drag image is built on selection.
     */
    boolean useIcons = true;

    /**
     * initComponents must run first because every later line configures widgets it creates. The
     * view stays empty until an action event reaches onAction.
     */
    public TemplateTopComponent() {
        initComponents();
        setName(Bundle.CTL_TemplateTopComponent());
        setToolTipText(Bundle.HINT_TemplateTopComponent());
        // NetBeans window-system client property that removes the close control from this tab.
        putClientProperty("netbeans.winsys.tc.closing_disabled", Boolean.TRUE);

        lstTemplateLocation.setDragEnabled(true);
        // The property name makes the handler export the JList's selectedValue, the selected
        // template element, as the drag payload.
        transferHandler = new TransferHandler("selectedValue");
        lstTemplateLocation.setTransferHandler(transferHandler);
        // Placeholder renderer; populate swaps in one built with the current useIcons flag.
        lstTemplateLocation.setCellRenderer(new IconElementCellRenderer());

        // From here on onAction receives project and settings events.
        ThemisActionProvider.getInstance().register(this);

        ThemisApplication.getInstance().getProject().getLogger()
                .info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    @Override
    public void onAction(ThemisAction action) {
        // PROJECT_CLOSED clears the view and the other listed codes repopulate it. Unlisted codes are
        // ignored.
        switch (action.getAction()) {
            case 703:
                populate();
                break;
            case ThemisAction.PROJECT_OPENED_ID:
                populate();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                clear();
                break;
            case ThemisAction.SETTINGS_CHANGED_ID:
                populate();
                break;
        }
    }

    /**
     * Returns the view to its closed-project state. Button states come from
     * updateButtonVisibility, so they are disabled only while the project is closed.
     */
    private void clear() {
        // Emptying the combo box fires its item listener. The resulting loadTemplates call returns
        // at once while the project is closed, so the list model is emptied directly on the next
        // line.
        fldTemplateLocationgroup.removeAllItems();
        ((DefaultListModel) lstTemplateLocation.getModel()).removeAllElements();
        fldTemplateQuicksearch.setText("");
        templateFavourites.clear();
        updateButtonVisibility();
    }

    /**
     * Called for open, settings and the other listed action codes. A closed project falls back to
     * clear. Otherwise it reloads favourites and the icon setting, then rebuilds the group combo
     * box, whose selection changes reload the template list.
     */
    private void populate() {
        if (!project.isOpen()) {
            clear();
            return;
        }

        // Takes the list held by settings; toggleTemplateFavourite edits this list and then passes
        // it back through setTemplateFavourite.
        templateFavourites = app.getSettings().getTemplateFavourites();
        useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
        // The renderer is rebuilt on every populate so that a change to the icon setting shows
        // without reopening the view.
        lstTemplateLocation.setCellRenderer(new IconElementCellRenderer(useIcons));

        //Locationgrouptemplates
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99);
        ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).removeAllElements();
        ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
        ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).addElement(new CmsBasicElement(-2, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.favourites")));
        // Holds the new element whose id equals idSel. Elements are new objects on each refill, so
        // the match is made by id, not by reference.
        CmsBasicElement eleSel = null;
        for (DataRecord rec : locationGroupTemplates) {
            CmsBasicElement ele = new CmsBasicElement(rec);

            if (idSel == ele.getId()) {
                eleSel = ele;
            }
            ((DefaultComboBoxModel) fldTemplateLocationgroup.getModel()).addElement(ele);
        }

        // Restores the earlier group choice. If nothing matched, the "none" entry selected on
        // insertion stays in place.
        if (eleSel != null) {
            fldTemplateLocationgroup.setSelectedItem(eleSel);
        }

        //no locationgroup?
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
        // The list has just been rebuilt and may have lost its selection, so the apply buttons are
        // re-evaluated.
        updateButtonVisibility();
    }

    /**
     * While the project is open, clear and favourite stay enabled and the two apply buttons need a
     * selected template. toggleTemplateFavourite does nothing without a selection, and
     * applyLocationTemplate warns in that case.
     */
    private void updateButtonVisibility() {
        if (!project.isOpen()) {
            btnQuicksearchClear.setEnabled(false);
            btnApplyTemplate.setEnabled(false);
            btnApplyTemplateToPlan.setEnabled(false);
            btnTemplateFavourite.setEnabled(false);
        } else {
            btnQuicksearchClear.setEnabled(true);
            btnApplyTemplate.setEnabled(lstTemplateLocation.getSelectedIndex() >= 0);
            btnApplyTemplateToPlan.setEnabled(lstTemplateLocation.getSelectedIndex() >= 0);
            btnTemplateFavourite.setEnabled(true);
        }
    }

    /**
     * Textsuche für Standortvorlagen*
     */
    private void updateTemplateQuicksearch() {
        // Search mode and group mode exclude each other. Empty text goes back to the group view.
        // Other text searches every template, whatever the chosen group. For example, "ab" leads
        // to loadTemplates(..., null, -1, "ab", -1), which applies addWhereFreetext("ab") and does
        // not try to reselect anything.
        String quicksearch = fldTemplateQuicksearch.getText();
        if ("".equals(quicksearch)) {
            updateTemplatesByGroup();
        } else {
            loadTemplates("locationtemplate", lstTemplateLocation, null, -1, quicksearch, -1);
        }
    }

    /**
     * Suche für Standortvorlagen nach den vergebenen
     * Gruppen*
     */
    private void updateTemplatesByGroup() {
        // The selected template's id is passed on so that the same template is selected again
        // after the list is reloaded.
        CmsBasicElement eleLoc = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        long selId = -1;
        if (eleLoc != null) {
            selId = eleLoc.getId();
        }
        // Clears any search text so the list reflects only the group. setText does not raise key
        // events, so this does not trigger another search.
        fldTemplateQuicksearch.setText("");
        CmsBasicElement ele = (CmsBasicElement) fldTemplateLocationgroup.getSelectedItem();
        // With no group selected (empty combo box), both relationattribute and quicksearch end up
        // null, so loadTemplates applies no filter and lists every template.
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        loadTemplates("locationtemplate", lstTemplateLocation, relationattribute, id, null, selId);
    }

    /**
     * Standortvorlagen nach Gruppe oder Suchbegriff laden*
     */
    private void loadTemplates(String elementtype, JList lst, String relationattribute, long parentId, String quicksearch, long selId) {
        // Shared loader for group, favourite and free-text views. It builds a CmsSqlSearch for one
        // element type, applies at most one filter, rebuilds the list model from the results, and
        // reselects the element whose id equals selId. A closed project leaves the list as it is.
        if (!project.isOpen()) {
            return;
        }

        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(elementtype);
        s.addSelectTitle("meta_title");
        // itemsort is fetched because the sort order below uses it.
        s.addSelectAttribute(project.getDefaultElement(elementtype).getAttribute("itemsort"));
        if ("locationtemplate".equalsIgnoreCase(elementtype)) {
            // Only location templates carry an icon file. Each list item copies it into its "file"
            // attribute, which the selection handler uses for the drag image.
            s.addSelectAttribute(project.getDefaultElement(elementtype).getAttribute("iconfile"));
        }
        // Templates are ordered by their itemsort value first and by title within equal values.
        s.setSort("ele.itemsort,el.title");

        // A relation attribute means group mode, which takes priority over quicksearch. When both
        // are null, no where clause is added.
        if (relationattribute != null) {
            // -2 is the favourites pseudo-group; the id list is turned into an SQL IN list by
            // Util.toSqlString.
            if (parentId == -2) {
                //Vorlagenfavoriten
                s.addWhere("e.idelement IN " + Util.toSqlString(templateFavourites, false));
            } else if (parentId < 0) {
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute)); //alle ohne Gruppe
            } else {
                // A real group id restricts the results to templates whose group relation equals
                // that id.
                s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
            }
        } else if (quicksearch != null) {
            s.addWhereFreetext(quicksearch);
        }

        SearchResult result = s.search();

        ((DefaultListModel) lst.getModel()).removeAllElements();
        CmsBasicElement selItem = null;
        for (DataRecord rec : result.getResult()) {
            // The star is written into the record's title before the element is built, so it shows
            // as part of the displayed name.
            if (templateFavourites.contains(rec.getLong("meta_id"))) {
                rec.add("meta_title", "*" + rec.getString("meta_title"));
            }

            CmsBasicElement item = new CmsBasicElement(rec);
            item.setAttribute("file", rec.getString("iconfile"));
            // Because selItem is the exact instance added to the model, setSelectedValue finds it
            // by reference.
            if (item.getId() == selId) {
                selItem = item;
            }
            ((DefaultListModel) lst.getModel()).addElement(item);
        }

        if (selItem != null) {
            // Selecting with scrolling also fires the selection listener, which refreshes the
            // favourite toggle, the buttons and the drag image.
            lst.setSelectedValue(selItem, true);
        }
    }

    /**
     * Vorlage als favorit setzen/entfernen*
     */
    private void toggleTemplateFavourite() {
        CmsBasicElement grp = (CmsBasicElement) fldTemplateLocationgroup.getSelectedItem();
        CmsBasicElement eleLoc = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        if (eleLoc != null) {
            // The toggle button's state has already flipped when this action runs. The list
            // changes only when membership and button state disagree. For example, if template 42
            // is not a favourite and the user presses the toggle, sel is false and but is true, so
            // 42 is added and the highlighted icon is shown.
            boolean sel = templateFavourites.contains(eleLoc.getId());
            boolean but = btnTemplateFavourite.isSelected();
            if (sel && !but) {
                //remove
                templateFavourites.remove(Long.valueOf(eleLoc.getId()));
                btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/favoriten24.gif"))); // NOI18N
            } else if (!sel && but) {
                //add
                templateFavourites.add(Long.valueOf(eleLoc.getId()));
                btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/favoriten_selected24.gif"))); // NOI18N
            }

            // The list is written back on every call, even when neither branch changed it.
            app.getSettings().setTemplateFavourite(templateFavourites);

            // Reloads the active view so that the "*" prefix matches the new favourite state. Only
            // the group view keeps the selected template; the search view passes selId -1.
            if ("".equals(fldTemplateQuicksearch.getText())) {
                updateTemplatesByGroup();
            } else {
                updateTemplateQuicksearch();
            }
        }

    }

    /**
     * Standort mit einer Vorlage anlegen*
     */
    private void applyLocationTemplate(boolean locateInPlan) {

        // Creates a location from the selected template. With locateInPlan true, the new location
        // is handed over for placement on the plan. Otherwise an edit dialog opens, for the
        // location alone or together with a new observation, depending on settings.
        CmsBasicElement ele = (CmsBasicElement) lstTemplateLocation.getSelectedValue();
        if (ele == null) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.selectTemplateFirstNotification.text"));
            return;
        }

        // Viewer licences stop here, after the selection check, so no location is created.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }

        //Standort aus Vorlage anlegen
        CmsLocation location = project.createLocation(ele.getId());

        // Plan mode opens no dialog and changes no selection; the user is only told to place the
        // item.
        if (locateInPlan) {
            project.setAddMapRefToLoc(location);
            THEMIS.notify(1, "Planbezug setzen", ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("LocationsListTopComponent.placeItem.text"));
        } else {

            // The settings flag decides whether an observation is created together with the
            // location and edited in the same dialog.
            if (app.getSettings().getDoCreateNewObservationWithLocation()) {
                CmsObservation observation = project.createObservation(location);
                new LocationObservationDialog().editObservation(location, observation);
            } else {
                new LocationObservationDialog().editLocation(location);
            }

            // The current event and the selection are updated only when isSaved reports the
            // location as stored.
            if (location != null && location.isSaved()) {
                project.updateCurrentEvent();
                project.getSelectionManager().setSelectedLocation(location.getId(), false, this);
            }
        }
    }

    /**
     * Builds the widget tree in one GridBagLayout column (title, quick search, group selector,
     * template panel) and connects each widget's listener to the handler methods further down.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
            java.awt.GridBagConstraints gridBagConstraints;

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

            setLayout(new java.awt.GridBagLayout());

            jLabel1.setFont(THEMIS.fontLabel);
            org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.jLabel1.text")); // NOI18N
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
            add(jLabel1, gridBagConstraints);

            panelQuicksearch.setLayout(new java.awt.GridBagLayout());

            fldTemplateQuicksearch.setFont(THEMIS.fontTextfield);
            fldTemplateQuicksearch.setText(org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.fldTemplateQuicksearch.text")); // NOI18N
            fldTemplateQuicksearch.setMinimumSize(new java.awt.Dimension(200, 35));
            fldTemplateQuicksearch.setPreferredSize(new java.awt.Dimension(200, 35));
            // Enter and every key release (see the key listener below) both rerun the search, so
            // the list follows the text while the user types.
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
            gridBagConstraints.weightx = 1.0;
            panelQuicksearch.add(fldTemplateQuicksearch, gridBagConstraints);

            btnQuicksearchClear.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/cancel24.gif"))); // NOI18N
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
            // ItemListener receives both the DESELECTED and the SELECTED event, and the handler
            // does not tell them apart, so one change of choice reloads the list twice.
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
            // The casts to DefaultListModel elsewhere rely on this model type.
            lstTemplateLocation.setModel(new javax.swing.DefaultListModel<>());
            // Single selection means getSelectedValue always refers to the one template the
            // buttons act on.
            lstTemplateLocation.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
            lstTemplateLocation.setDragEnabled(true);
            // Without a fixed preferred size, the list sizes to its rows inside the scroll pane.
            lstTemplateLocation.setPreferredSize(null);
            lstTemplateLocation.setVisibleRowCount(6);
            lstTemplateLocation.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    lstTemplateLocationMouseClicked(evt);
                }
            });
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

            btnApplyTemplateToPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/nextRight24.gif"))); // NOI18N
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

            btnApplyTemplate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/plus24.gif"))); // NOI18N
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

            btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/favoriten24.gif"))); // NOI18N
            org.openide.awt.Mnemonics.setLocalizedText(btnTemplateFavourite, org.openide.util.NbBundle.getMessage(TemplateTopComponent.class, "TemplateTopComponent.btnTemplateFavourite.text")); // NOI18N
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
            gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
            // This label takes the spare vertical space so the three buttons stay at the top of
            // their column.
            gridBagConstraints.weighty = 1.0;
            jPanel2.add(jLabel15, gridBagConstraints);

            panelLocationTemplate.add(jPanel2, java.awt.BorderLayout.EAST);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            // The template panel receives the window's spare vertical space.
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
            add(panelLocationTemplate, gridBagConstraints);
        }// </editor-fold>//GEN-END:initComponents

    private void fldTemplateQuicksearchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldTemplateQuicksearchActionPerformed
        updateTemplateQuicksearch();
    }//GEN-LAST:event_fldTemplateQuicksearchActionPerformed

    private void btnQuicksearchClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuicksearchClearActionPerformed
        // With the text emptied, updateTemplateQuicksearch switches back to the group view.
        fldTemplateQuicksearch.setText("");
        updateTemplateQuicksearch();
    }//GEN-LAST:event_btnQuicksearchClearActionPerformed

    private void fldTemplateLocationgroupItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldTemplateLocationgroupItemStateChanged
        updateTemplatesByGroup();
    }//GEN-LAST:event_fldTemplateLocationgroupItemStateChanged

    /**
     * Sets the favourite toggle to match the selected template. setSelected raises no ActionEvent,
     * so toggleTemplateFavourite is not triggered from here.
     */
    private void lstTemplateLocationValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstTemplateLocationValueChanged
        CmsBasicElement eleLoc = (CmsBasicElement) lstTemplateLocation.getSelectedValue();

        if (eleLoc != null && templateFavourites.contains(eleLoc.getId())) {
            btnTemplateFavourite.setSelected(true);
            btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/favoriten_selected24.gif"))); // NOI18N
        } else {
            btnTemplateFavourite.setSelected(false);
            btnTemplateFavourite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/favoriten24.gif"))); // NOI18N
        }

        updateButtonVisibility();

        // A drag image is built only when icons are in use and a template is selected. In other
        // cases the handler keeps its previous image.
        Image dragImage = null;
        if (useIcons && eleLoc != null) {
            //Set dragimage according to selected template
            String fn = eleLoc.getAttribute("file");
            if (fn != null && !"".equals(fn)) {
                try {
                    // Any failure to resolve or load the uploaded icon falls back to the bundled
                    // default drag image.
                    File f = project.getUploadFile("icon", fn);
                    dragImage = new ImageIcon(f.getAbsolutePath()).getImage();
                } catch (Exception e) {
                    dragImage = new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/dragimage.gif")).getImage();
                }
            } else {
                dragImage = new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/observation/media/dragimage.gif")).getImage();
            }
        }
        if (dragImage != null) {
            transferHandler.setDragImage(dragImage);
        }
    }//GEN-LAST:event_lstTemplateLocationValueChanged

    /**
     * Both apply buttons rely on updateButtonVisibility having enabled them only when a template
     * is selected.
     */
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

    /**
     * Runs after every key release, including keys that do not change the text, such as arrow
     * keys.
     */
    private void fldTemplateQuicksearchKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldTemplateQuicksearchKeyReleased
        updateTemplateQuicksearch();
    }//GEN-LAST:event_fldTemplateQuicksearchKeyReleased
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnApplyTemplate;
    private javax.swing.JButton btnApplyTemplateToPlan;
    private javax.swing.JButton btnQuicksearchClear;
    private javax.swing.JToggleButton btnTemplateFavourite;
    /**
     * Raw combo box whose items are CmsBasicElement entries; the pseudo-groups use ids -1 and -2.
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
     * Raw list whose model is a DefaultListModel of CmsBasicElement items carrying a "file"
     * attribute.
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
     * Only a version marker is stored; the filters, selection and favourites are not saved through
     * this path.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
}
