/*
 * Edits a single-valued relation through one combo box listing the elements of the attribute's
 * element types, sorted by autosort or meta_title. When the attribute is not required, a
 * placeholder entry with id -1 is listed first. The constructor fills the box and preselects the
 * element whose meta_id equals selected. Each selection change then clears the attribute and
 * stores the chosen id, unless the placeholder was chosen.
 */
package at.grid.ontology.swing.component;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class CmsSingleComboPanel extends JPanel {

    RelationAttribute attRelation;
    DefaultComboBoxModel comboModel=new DefaultComboBoxModel();
    
    /**
     * Creates new form CmsSingleComboPanel
     */
    public CmsSingleComboPanel(RelationAttribute att, long selected) {
        attRelation=att;
        initComponents();
        populate(selected);
    }

    private void populate(long selected) {
        CmsSqlSearch s=new CmsSqlSearch(attRelation.getParent().getApplication(), attRelation.getParent().getCurrentUser());
        s.setElementtypes(attRelation.getElementtypes());
        s.addSelectTitle("meta_title");
        s.setSort(attRelation.getAutosort()!=null ? attRelation.getAutosort() : "meta_title");
        SearchResult result=s.search();
        // counter holds the model index of the element just added: it starts at -1, the
        // placeholder takes 0, and each record's index is taken after incrementing. For a
        // non-required attribute with records 7 and 9 and selected 9, the placeholder is at 0, 7
        // at 1 and 9 at 2, so sel becomes 2; when required, 9 is at 1. With no match sel stays 0,
        // which is the placeholder or the first record.
        int sel=0;
        int counter=-1;
        if(!attRelation.isRequired()) {
            // Its id of -1 is skipped by the handler, so choosing it leaves the relation empty.
            comboModel.addElement(new CmsBasicElement(-1L, "-"));
            counter++;
        }
        for(DataRecord r : result.getResult()) {
            counter++;
            comboModel.addElement(new CmsBasicElement(r));
            if(r.getLong("meta_id")==selected) {
                sel=counter;
            }
        }
        // The item listener is already attached. This call, and the automatic selection
        // DefaultComboBoxModel makes when the first element is added, therefore both go through
        // fldComboItemStateChanged and rewrite attRelation.
        fldCombo.setSelectedIndex(sel);
    }

    public long getSelectedElementId() {
        // Returns -1 both when nothing is selected and when the placeholder is chosen.
        CmsBasicElement be=(CmsBasicElement) fldCombo.getSelectedItem();
        if(be!=null) {
            return be.getId();
        }
        return -1;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fldCombo = new JComboBox<>();

        setFont(new Font("Verdana", 0, 12)); // NOI18N
        setMinimumSize(new Dimension(0, 30));
        setPreferredSize(new Dimension(300, 30));
        setRequestFocusEnabled(false);

        fldCombo.setFont(new Font("Verdana", 0, 12)); // NOI18N
        fldCombo.setModel(comboModel);
        fldCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldComboItemStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(fldCombo, 0, 300, Short.MAX_VALUE)
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(fldCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void fldComboItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldComboItemStateChanged
        // The handler ignores whether the event is a deselect or a select and reads the current
        // selection, so both events of one change leave the same result.
        attRelation.clear();
        CmsBasicElement sel=(CmsBasicElement) fldCombo.getSelectedItem();
        if(sel!=null) {
            if(sel.getId()>=0) {
                attRelation.add(sel.getId());
            }
        }
    }//GEN-LAST:event_fldComboItemStateChanged


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox fldCombo;
    // End of variables declaration//GEN-END:variables
}
