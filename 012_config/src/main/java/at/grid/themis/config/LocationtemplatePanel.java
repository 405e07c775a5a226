/*
 * Swing form that edits a location group's title, description and chapter, and its parent, which
 * is chosen from a combo box of the template manager's location group records. The constructor
 * builds the widgets, stores the group and fills the widgets from its attributes, preselecting the
 * entry whose id equals the stored parentgroup. applyPanel copies the field values back into the
 * same group object that getGroup returns, and nothing is written before it runs. Every record
 * returned is listed unfiltered.
 */
package at.grid.themis.config;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationgroup;

import java.util.List;
import java.util.ResourceBundle;

public class LocationtemplatePanel extends javax.swing.JPanel {
    
     ThemisApplication app = ThemisApplication.getInstance();
    
     /**
      * Set by a field initializer before the constructor body runs, so this is the project that
      * was open when the panel was built.
      */
     ThemisProject project = app.getProject();
     
     /**
      * populate reads this group, applyPanel writes to it, and getGroup returns this same
      * instance.
      */
     CmsLocationgroup group;

    
    /** Creates new form LocationtemplatePanel */

    
    public LocationtemplatePanel(CmsLocationgroup group) {
        // The widgets must exist, and the group must be stored, before populate fills the widgets
        // from it.
        initComponents();
     
        this.group = group;
        
        populate();

    }

          /**
           * Passes on the edited group's own isNew result.
           */
          public boolean isNew() {
            
        return this.group.isNew();
    }    
    
        public void applyPanel() {
            
            // Uses the same attribute names that populate reads, so the form and the group stay in
            // step.
            group.setAttributeValue("title", fldTitle.getText()); 
            group.setAttributeValue("description", fldDescription.getText()); 
            
            group.setAttributeValue("chapter", fldChapter.getText()); 
  
            // The id of the chosen entry becomes parentgroup; the leading none entry has id -1, so
            // choosing it stores -1.
            CmsBasicElement sel = (CmsBasicElement) fldGroupHierarchy.getSelectedItem();
            

            
            // With nothing selected, parentgroup keeps its previous value.
            if(sel != null)
            {
                group.getLongAttribute("parentgroup").setValue(sel.getId());
            }
            


            
    }
        
    /**
     * The parentgroup id read here picks which combo entry starts out selected.
     */
    private void populate() {
        
            fldTitle.setText(group.getAttributeValue("title")); 
            fldDescription.setText(group.getAttributeValue("description"));
            
            fldChapter.setText(group.getAttributeValue("chapter"));             
            
            populateGroupHierarchy(group.getLongAttribute("parentgroup").getLong()); // populate Locationgroup dropdown with item selected under given id
            
    
    }   
    
    /**
     * Returns the live group rather than a copy, so changes made by applyPanel show through it.
     */
    public CmsElement getGroup() {
        
        return group;
    }    

    
        /**
         * Clears the model, adds a none entry with id -1 and then one entry per record. Because
         * DefaultComboBoxModel selects the first element added to an empty model, the none entry
         * stays selected whenever parent matches no record.
         */
        private void populateGroupHierarchy(long parent) {
        
            CmsBasicElement sel = null;

            // The candidate parents, listed in the order the template manager returns them.
            List<DataRecord> locationGroupTemplates
                = project.getTemplateManager().getLocationGroups(-99L);
         

                        ((javax.swing.DefaultComboBoxModel) fldGroupHierarchy.getModel()).removeAllElements();
                        
                        ((javax.swing.DefaultComboBoxModel) fldGroupHierarchy.getModel()).addElement(new CmsBasicElement(-1l, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));

                        
                        // No record is filtered by level or id, so if the edited group is among
                        // these records it is offered as a parent choice too.
                        for (DataRecord rec : locationGroupTemplates) {
                            
                           

                            // The wrapper is shown in the combo box and supplies the id compared
                            // with parent.
                            CmsBasicElement be = new CmsBasicElement(rec);
                            
                               
                            ((javax.swing.DefaultComboBoxModel) fldGroupHierarchy.getModel()).addElement(be);

                            // If several records shared the parent id, the last one would win,
                            // because sel is overwritten on each match.
                            if (be.getId() == parent) {
                                sel = be;
                            }            
                           
                        }

                        // Only a found match changes the selection; otherwise the none entry stays
                        // selected.
                        if (sel != null) {
                            fldGroupHierarchy.setSelectedItem(sel);
                        }
              

           
                  
    }   
 
    
    
        
  
    /**
     * Generated layout code: creates the widgets, sets the application's fonts and loads texts
     * from the bundle, where Mnemonics turns a marked character into the label's mnemonic.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        fldGroupHierarchy = new javax.swing.JComboBox<CmsBasicElement>();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        fldTitle = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        fldDescription = new javax.swing.JTextArea();
        jLabel5 = new javax.swing.JLabel();
        fldChapter = new javax.swing.JTextField();

        jLabel1.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel1.text")); // NOI18N

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel2.text")); // NOI18N

        fldGroupHierarchy.setFont(THEMIS.fontList);
        fldGroupHierarchy.setModel(new javax.swing.DefaultComboBoxModel<>());

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel3.text")); // NOI18N

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel4.text")); // NOI18N

        fldTitle.setFont(THEMIS.fontTextfield);
        // This bundle text is replaced by populate right after construction, as is the chapter
        // field's text.
        fldTitle.setText(org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.fldTitle.text")); // NOI18N

        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setRows(5);
        jScrollPane1.setViewportView(fldDescription);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel5.text")); // NOI18N

        fldChapter.setFont(THEMIS.fontTextfield);
        fldChapter.setText(org.openide.util.NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.fldChapter.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        // Labels share one column, and the inputs share a second column that stretches with the
        // panel.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addComponent(jLabel1)
                    .addComponent(jLabel5)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fldGroupHierarchy, 0, -1, Short.MAX_VALUE)
                    .addComponent(fldTitle)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 423, Short.MAX_VALUE)
                    .addComponent(fldChapter))
                .addContainerGap())
        );
        // From top to bottom: heading, parent group, chapter, title, then description, whose
        // scroll pane is held at 140 pixels high.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(fldGroupHierarchy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(fldChapter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(fldTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField fldChapter;
    private javax.swing.JTextArea fldDescription;
    /**
     * applyPanel casts the selected entry back to CmsBasicElement to read its id.
     */
    private javax.swing.JComboBox<CmsBasicElement> fldGroupHierarchy;
    private javax.swing.JTextField fldTitle;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
    
}
