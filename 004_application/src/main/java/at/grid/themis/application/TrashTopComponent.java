/*
 * Shows the trash of the open project as a list of deleted elements of one chosen type, with an
 * optional free-text filter, and lets the user restore the selected entries. The constructor
 * builds the form, registers for project actions, fills the type combo with six fixed codes and
 * loads the list. populateList is the single reload path. Project open and close actions, both
 * filter buttons, a new type selection, opening the window and a restore all call it. Each list
 * row is a CmsElementSummary; rows for locations and observations get a title prefixed with their
 * numbers. After a restore, the project selection moves to the last restored location or
 * observation.
 */
package at.grid.themis.application;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.util.Util;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import org.openide.windows.TopComponent;

/**
 * PERSISTENCE_ALWAYS tells the NetBeans window system to store this window with the layout;
 * writeProperties only adds a version key.
 */
@TopComponent.Description(preferredID = "TrashTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class TrashTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * The application and its project are looked up once, when the component is created, and every
     * later query and selection call goes through these two references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Loaded with a slash path; it is used only for the window name and tooltip, while the form
     * labels come from NbBundle in initComponents.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle"); // NOI18N

    /**
     * initComponents must run first, because every widget field is null until it has created them.
     */
    public TrashTopComponent() {
        initComponents();
        setName(bundle.getString("CTL_TrashTopComponent"));
        setToolTipText(bundle.getString("CTL_TrashTopComponent"));
        // From here on onAction receives project events, so the list follows projects being opened
        // or closed.
        ThemisActionProvider.getInstance().register(this);
        // The combo model is the empty one set in initComponents. Adding the first item to an
        // empty DefaultComboBoxModel also selects it, which fires the item listener. So "location"
        // is the initial type, and one reload already happens here.
        DefaultComboBoxModel cbm = (DefaultComboBoxModel) fldElementtype.getModel();
        cbm.addElement(new ElementType("location", project.getResourceText("element.location")));
        cbm.addElement(new ElementType("observation", project.getResourceText("element.observation")));
        cbm.addElement(new ElementType("plan", project.getResourceText("element.plan")));
        cbm.addElement(new ElementType("event", project.getResourceText("element.event")));
        cbm.addElement(new ElementType("info", project.getResourceText("element.info")));
        cbm.addElement(new ElementType("company", project.getResourceText("element.company")));
        // The renderer is set before the explicit populateList below, which fills the rows it
        // draws.
        lstElements.setCellRenderer(new SimpleTextRenderer());
        populateList();       
    }

    /**
     * Called by ThemisActionProvider for every action after registration; only the two project
     * codes matter here.
     */
    @Override
    public void onAction(ThemisAction action) {
        // PROJECT_OPENED and PROJECT_CLOSED both reload the list. All other codes are ignored.
        switch (action.getAction()) {
            case ThemisAction.PROJECT_OPENED_ID:
                populateList();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                populateList();
                break;
            default:
                break;
        }
    }

    /**
     * gets the deleted elements of the selected type and populates the list in
     * the GUI
     */
    public void populateList() {
        // With no open project the list is emptied and nothing else is touched, so the undelete
        // button keeps whatever enabled state it had.
        if (!(project.isOpen())) {
            ((DefaultListModel) lstElements.getModel()).clear();
            return;
        }
        
        // Restoring requires a license; the check is repeated on every reload, so a change in
        // license state shows up at the next refresh.
        btnUndelete.setEnabled(app.getLicense().hasLicense());
        
        // The text is used as is, without trimming, so a filter of a single space still adds a
        // free-text condition.
        String filter = fldFilter.getText();

        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.addSelectMeta();
        // The selected code decides which extra columns the query needs. populateList reads those
        // columns back by name when it builds the titles.
        switch (((ElementType) fldElementtype.getSelectedItem()).code) {
            case "location":
                s.setElementtypes("location");
                // Adds the location's number attribute, read back below as column "number".
                s.addSelectAttribute(project.getDefaultElement("location").getAttribute("number"));
                break;
            case "observation":
                s.setElementtypes("observation");
                // The relation join links each observation to its location. The inner join and the
                // where clause below refer to the alias locatione, so they depend on this join
                // being added first.
                s.addRelationJoin(project.getDefaultElement("observation").getAttribute("location"), true);
                s.addInnerJoin("tdtaelelocation AS loc ON (loc.idelement=locatione.idelement)");
                // Exposes the parent location's number as "locnumber" for the observation title.
                s.addSelect("loc.number", "locnumber");
                s.addSelectAttribute(project.getDefaultElement("observation").getAttribute("number"));
                // Only observations whose location is not itself deleted are listed.
                s.addWhere("NOT locatione.deleted");
                break;
            case "plan":
            case "event":
            case "info":
            case "company":
                // These four types need no extra columns; their titles stay as CmsElementSummary
                // builds them.
                s.setElementtypes(((ElementType) fldElementtype.getSelectedItem()).code);
                break;
        }

        // filter
        s.setSearchTrash(true);
        if (!"".equals(filter)) {
            s.addWhereFreetext(filter);
        }

        // execute the query
        s.search().getResultAsElementSummary();
        // Rows are taken as raw DataRecords so the extra columns "number" and "locnumber" stay
        // available for building titles.
        List<DataRecord> recs = s.search().getResult();

        // fill in the list
        ((DefaultListModel) lstElements.getModel()).clear();
        for (DataRecord rec : recs) {

            CmsElementSummary ele = new CmsElementSummary(project, rec, project.getUser());

            // Example: a location with number "12" and meta_title "Well" shows as "[12] Well". An
            // observation numbered "3" under that location shows as "[12.3] Well". A missing
            // column value is concatenated as "null".
            switch (ele.getElementcode()) {
                case "location":
                    ele.setTitle("[" + rec.getString("number") + "] " + rec.getString("meta_title"));
                    break;
                case "observation":
                    ele.setTitle("[" + rec.getString("locnumber") + "." + rec.getString("number") + "] " + rec.getString("meta_title"));
                    break;
            }

            // put the element to the list
            ((DefaultListModel) lstElements.getModel()).addElement(ele);
        }
    }
    
    /**
     * Restores every selected entry, reloads the trash list, clears the application filter and
     * then selects one of the restored elements in the project.
     */
    private void undelete() {
        // With nothing selected the loop below does nothing, but the list is still reloaded and
        // the filter still cleared.
        if (lstElements.getSelectedValuesList() == null) {
            return;
        }

        // -1 marks "none restored". Only a positive id later triggers a selection change.
        long lastLocationId = -1;
        long lastObservationId = -1;
        for (CmsElementSummary ele : lstElements.getSelectedValuesList()) {
            if (ele == null) {
                continue;
            }

            CmsElement e = ele.getElement();
            // Each element is restored immediately and one at a time, so entries restored before a
            // failure stay restored.
            e.restoreFromTrash();
            
            // The selection list comes in list order, so the last selected row of a type wins.
            // Selecting locations with ids 5 and 9 leaves lastLocationId at 9.
            switch (ele.getElementcode()) {
                case "location":
                    lastLocationId = ele.getId();
                    break;
                case "observation":
                    lastObservationId = ele.getId();
                    break;
            }
        }

        // The reload drops the restored entries from the list, because they are no longer in the
        // trash.
        populateList();
        app.getFilter().clearAll(true, this);

        // open the last affected location or the last affected observation
        if (lastLocationId > 0) {
            project.getSelectionManager().setSelectedLocation(lastLocationId, true, this);
        } else if (lastObservationId > 0) {
            project.getSelectionManager().setSelectedObservation(lastObservationId, true, this);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel3 = new javax.swing.JLabel();
        fldElementtype = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        fldFilter = new javax.swing.JTextField();
        btnSetFilter = new javax.swing.JButton();
        btnClearFilter = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstElements = new javax.swing.JList<>();
        jLabel1 = new javax.swing.JLabel();
        fldDeleteDate = new javax.swing.JTextField();
        btnUndelete = new javax.swing.JButton();

        setMinimumSize(new java.awt.Dimension(87, 21));
        setPreferredSize(new java.awt.Dimension(100, 30));
        setLayout(new java.awt.GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabel);
        // Mnemonics.setLocalizedText takes an ampersand in the bundle text as the mnemonic marker
        // and strips it from the shown label.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.jLabel3.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel3, gridBagConstraints);

        fldElementtype.setFont(THEMIS.fontListBig);
        // Left empty here; the constructor adds the six element types.
        fldElementtype.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldElementtype.setMinimumSize(new java.awt.Dimension(100, 30));
        fldElementtype.setPreferredSize(new java.awt.Dimension(100, 30));
        fldElementtype.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldElementtypeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // Extra internal height of 3 pixels makes the combo taller than its font alone would need.
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldElementtype, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        fldFilter.setFont(THEMIS.fontTextfield);
        // Whatever text the bundle supplies becomes the initial filter, and a non-empty one is
        // applied by the first populateList.
        fldFilter.setText(org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.fldFilter.text")); // NOI18N
        fldFilter.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFilter.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFilter, gridBagConstraints);

        btnSetFilter.setFont(THEMIS.fontButton);
        // getResource returns null for a missing icon, and ImageIcon then throws, so this resource
        // must be on the classpath.
        btnSetFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetFilter, org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.btnSetFilter.text")); // NOI18N
        btnSetFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSetFilter.setContentAreaFilled(false);
        btnSetFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSetFilter, gridBagConstraints);

        btnClearFilter.setFont(THEMIS.fontButton);
        btnClearFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClearFilter, org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.btnClearFilter.text")); // NOI18N
        btnClearFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnClearFilter.setContentAreaFilled(false);
        btnClearFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnClearFilter, gridBagConstraints);

        lstElements.setFont(THEMIS.fontList);
        // populateList and undelete cast this model to DefaultListModel, so it must stay that
        // type.
        lstElements.setModel(new javax.swing.DefaultListModel<CmsElementSummary>());
        lstElements.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstElementsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstElements);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The only component with vertical weight, so the list takes all extra height of the
        // window.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        // Read-only; it only shows the time of the selected entry.
        fldDeleteDate.setEditable(false);
        fldDeleteDate.setFont(THEMIS.fontTextfield);
        fldDeleteDate.setText(org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.fldDeleteDate.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldDeleteDate, gridBagConstraints);

        btnUndelete.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnUndelete, org.openide.util.NbBundle.getMessage(TrashTopComponent.class, "TrashTopComponent.btnUndelete.text")); // NOI18N
        btnUndelete.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnUndelete.setContentAreaFilled(false);
        btnUndelete.setPreferredSize(new java.awt.Dimension(100, 30));
        btnUndelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUndeleteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 4;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnUndelete, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Re-runs the query with the current filter text and type.
     */
    private void btnSetFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetFilterActionPerformed
        populateList();
    }//GEN-LAST:event_btnSetFilterActionPerformed

    private void btnClearFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearFilterActionPerformed
        // Emptying the field before reloading makes populateList skip the free-text condition.
        fldFilter.setText("");
        populateList();
    }//GEN-LAST:event_btnClearFilterActionPerformed

    private void btnUndeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUndeleteActionPerformed
        undelete();
    }//GEN-LAST:event_btnUndeleteActionPerformed

    private void lstElementsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstElementsValueChanged
        // Ignores the intermediate events while a selection is still being dragged and updates
        // once it settles.
        if (evt.getValueIsAdjusting()) return;
        // With several rows selected, getSelectedValue returns the one with the lowest index, so
        // its time is the one shown.
        CmsElementSummary ele = lstElements.getSelectedValue();
        if (ele == null) {
            fldDeleteDate.setText("");
        } else {
            // The shown time is the element's last-edit timestamp, formatted in the project's time
            // zone.
            fldDeleteDate.setText(Util.formatDate(ele.getLastEdit(), Util.DATETIME_READ, project.getTimeZone()));
        }
    }//GEN-LAST:event_lstElementsValueChanged

    private void fldElementtypeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldElementtypeItemStateChanged
        // A type change fires DESELECTED for the old item as well as SELECTED for the new one;
        // reacting to SELECTED only avoids a second reload.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            populateList();
        }
    }//GEN-LAST:event_fldElementtypeItemStateChanged

    @Override
    public void componentOpened() {
        // Refreshes each time the window opens, because the trash may have changed while it was
        // closed.
        populateList();
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Only a version key is stored; no filter or type choice survives a restart.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnClearFilter;
    private javax.swing.JButton btnSetFilter;
    private javax.swing.JButton btnUndelete;
    private javax.swing.JTextField fldDeleteDate;
    /**
     * Holds ElementType items; each selected item's code drives the switch in populateList.
     */
    private javax.swing.JComboBox<ElementType> fldElementtype;
    private javax.swing.JTextField fldFilter;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<CmsElementSummary> lstElements;
    // End of variables declaration//GEN-END:variables

    class ElementType {

        /**
         * Element code passed to the search and matched in populateList, e.g. "location".
         */
        String code;
        /**
         * Localized name from the project resources, shown in the combo.
         */
        String label;

        public ElementType(String c, String l) {
            code = c;
            label = l;
        }

        @Override
        public String toString() {
            // JComboBox shows an item through toString, so the label is what the user sees, not
            // the code.
            return label;
        }
    }
}
