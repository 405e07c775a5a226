/*
 * Swing form that edits one location group: its title, description and chapter text, and its
 * parent group, which is picked from a combo box. The constructor builds the widgets, keeps the
 * group and copies its attribute values into them. It also fills the combo box from the project's
 * template manager and preselects the current parent. Nothing is written back until a caller
 * invokes applyPanel, which copies the field contents into the same group object that getGroup
 * returns. The combo box leaves out this group and the records listed after it at a deeper level,
 * so none of those can be picked as the parent.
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

public class LocationgroupPanel extends javax.swing.JPanel {
    
     ThemisApplication app = ThemisApplication.getInstance();
    
     /**
      * Field initializers run before the constructor body, so this holds the project that was open
      * when the panel was built; populateGroupHierarchy reads its template manager.
      */
     ThemisProject project = app.getProject();
     
     /**
      * The group being edited: populate reads from it, applyPanel writes to it, and getGroup hands
      * back this same instance.
      */
     CmsLocationgroup group;

    
    /** Creates new form LocationgroupPanel */

    
    public LocationgroupPanel(CmsLocationgroup group) {
        // The widgets must exist before populate writes into them, and the group must be stored
        // before populate reads it, so these three steps keep this order.
        initComponents();
     
        this.group = group;
        
        populate();

    }

          /**
           * Reports the edited group's own isNew result unchanged.
           */
          public boolean isNew() {
            
        return this.group.isNew();
    }    
    
        public void applyPanel() {
            
            // Writes to the same attribute names that populate reads, so reopening the panel on
            // this group shows these values again.
            group.setAttributeValue("title", fldTitle.getText()); 
            group.setAttributeValue("description", fldDescription.getText()); 
            
            group.setAttributeValue("chapter", fldChapter.getText()); 
  
            // The selected entry carries the id to store as parentgroup; the none entry added
            // first by populateGroupHierarchy has id -1, so choosing it stores -1.
            CmsBasicElement sel = (CmsBasicElement) fldGroupHierarchy.getSelectedItem();
            

            
            // With nothing selected, the parentgroup attribute keeps its previous value.
            if(sel != null)
            {
                group.getLongAttribute("parentgroup").setValue(sel.getId());
            }
            


            
    }
        
    /**
     * The parentgroup id read here decides which combo entry is preselected.
     */
    private void populate() {
        
            fldTitle.setText(group.getAttributeValue("title")); 
            fldDescription.setText(group.getAttributeValue("description"));
            
            fldChapter.setText(group.getAttributeValue("chapter"));             
            
            populateGroupHierarchy(group.getLongAttribute("parentgroup").getLong()); // populate Locationgroup dropdown with item selected under given id
            
    
    }   
    
    /**
     * Returns the live group rather than a copy, so edits made by applyPanel show through it.
     */
    public CmsElement getGroup() {
        
        return group;
    }    

    
        /**
         * Rebuilds the parent combo box from scratch. When parent matches no listed entry, sel
         * stays null and the none entry stays selected, because DefaultComboBoxModel selects the
         * first element added to an empty model. Example: this group is at level 2 and the records
         * after it have levels 3, 3 and 2; both level-3 records are skipped and the level-2 record
         * is listed again.
         */
        private void populateGroupHierarchy(long parent) {
        
            CmsBasicElement sel = null;

            // The records offered as candidate parents, in the order the template manager returns
            // them.
            List<DataRecord> locationGroupTemplates
                = project.getTemplateManager().getLocationGroups(-99L);
         

                        ((javax.swing.DefaultComboBoxModel) fldGroupHierarchy.getModel()).removeAllElements();
                        
                        ((javax.swing.DefaultComboBoxModel) fldGroupHierarchy.getModel()).addElement(new CmsBasicElement(-1l, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
                        // Holds the level of this group once it has been met, and 99 otherwise; a
                        // record is listed only when its level is at most this value.
                        int level = 99;

                        
                        for (DataRecord rec : locationGroupTemplates) {
                            
                           

                            // The wrapper is what the combo box shows, and its id is compared with
                            // both this group and the wanted parent.
                            CmsBasicElement be = new CmsBasicElement(rec);
                            
                               // skip this group itself and the entries below it
                               if(be.getId() == group.getId())
                                {
                                    // The group itself is skipped, so it cannot become its own
                                    // parent, and the records after it with a higher level are
                                    // skipped until one with a level at or below this number
                                    // appears.
                                    level = rec.getInt("level");
                                    continue;                                   
                                }
                            
                               
                            if( rec.getInt("level") <= level) {
                                
                            
                            
                                                                            

                                ((javax.swing.DefaultComboBoxModel) fldGroupHierarchy.getModel()).addElement(be);

                                // Only listed records can be preselected, so a stored parent that
                                // was skipped leaves the none entry selected.
                                if (be.getId() == parent) {
                                    sel = be;
                                }      
                                
                                // Any listed record ends a skipped run, because its level is at or
                                // below the group's level.
                                level = 99;
                            }
                           
                        }

                        if (sel != null) {
                            fldGroupHierarchy.setSelectedItem(sel);
                        }
              

           
                  
    }   
 
    
    
        
  
    /**
     * Generated layout code: creates the labels and inputs, applies the application's fonts and
     * loads their texts from the bundle, where Mnemonics turns a marked character into the label's
     * mnemonic.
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
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel1.text")); // NOI18N

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel2.text")); // NOI18N

        fldGroupHierarchy.setFont(THEMIS.fontList);
        fldGroupHierarchy.setModel(new javax.swing.DefaultComboBoxModel<>());

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel3.text")); // NOI18N

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel4.text")); // NOI18N

        fldTitle.setFont(THEMIS.fontTextfield);
        // This bundle text is overwritten by populate right after construction, and the same holds
        // for the chapter field.
        fldTitle.setText(org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.fldTitle.text")); // NOI18N

        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setRows(5);
        jScrollPane1.setViewportView(fldDescription);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel5.text")); // NOI18N

        fldChapter.setFont(THEMIS.fontTextfield);
        fldChapter.setText(org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.fldChapter.text")); // NOI18N

        // Labels share one column; the inputs share a second column that stretches with the panel.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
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
     * Its entries are CmsBasicElement objects, which applyPanel casts back to read the chosen id.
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
