/*
 * Edits a relation attribute through two views of one search result: the list holds elements the
 * attribute already relates, the combo box holds the remaining candidates. populate runs once,
 * from the constructor, and splits the elements between the two models by attRelation.contains.
 * The add and remove handlers move a single element between the models and update the attribute by
 * id in the same step. The search covers the attribute's element types, sorted by its autosort
 * column or by meta_title.
 */
package at.grid.ontology.swing.component;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class CmsRelationPanel extends JPanel {

    /**
     * Elements whose ids attRelation contains; shown in list and returned in full by getSelection.
     */
    DefaultListModel<CmsBasicElement> modelList=new DefaultListModel<>();
    /**
     * Candidates not yet related; shown in combo and the source of each add.
     */
    DefaultComboBoxModel<CmsBasicElement> modelCombo=new DefaultComboBoxModel<>();
    RelationAttribute attRelation;
    
    /**
     * initComponents must come first because it creates list; it sets five visible rows, which the
     * branch below then overrides. A single-valued relation gets one row and a 20-pixel height,
     * others five rows and 60 pixels.
     */
    public CmsRelationPanel(RelationAttribute att) {
        attRelation=att;
        initComponents();
        if(att.isSingle()) {
            list.setVisibleRowCount(1);
            setSize(getWidth(), 20);
        } else {
            list.setVisibleRowCount(5);
            setSize(getWidth(), 60);
        }
        populate();
    }

    private void populate() {
        // The search runs as the current user of the attribute's parent and also selects
        // meta_title for each record.
        CmsSqlSearch s=new CmsSqlSearch(attRelation.getParent().getApplication(), attRelation.getParent().getCurrentUser());
        s.setElementtypes(attRelation.getElementtypes());
        s.addSelectTitle("meta_title");
        // With no autosort the sort falls back to meta_title.
        s.setSort(attRelation.getAutosort()!=null ? attRelation.getAutosort() : "meta_title");
        SearchResult result=s.search();
        // Both models are emptied before filling, so a second call would rebuild them instead of
        // appending duplicates.
        modelList.removeAllElements();
        modelCombo.removeAllElements();
        for(DataRecord r : result.getResult()) {
            CmsBasicElement ele=new CmsBasicElement(r);
            // Membership is decided by id, so a related id the search does not return appears in
            // neither model.
            if(attRelation.contains(ele.getId())) {
                modelList.addElement(ele);
            } else {
                modelCombo.addElement(ele);
            }
        }
    }
    
    public List getSelection() {
        // Returns every related element in list order, whatever is highlighted, as a new list
        // built from the model's enumeration.
        return Collections.list(modelList.elements());
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        listPanel = new JScrollPane();
        list = new JList<>();
        btnRemove = new JButton();
        btnAdd = new JButton();
        combo = new JComboBox<>();

        setPreferredSize(new Dimension(300, 70));
        setRequestFocusEnabled(false);

        list.setModel(modelList);
        list.setVisibleRowCount(5);
        listPanel.setViewportView(list);

        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/remove24.gif"))); // NOI18N
        btnRemove.setIconTextGap(0);
        btnRemove.setMargin(new Insets(0, 0, 0, 0));
        btnRemove.setMaximumSize(new Dimension(26, 26));
        btnRemove.setMinimumSize(new Dimension(26, 26));
        btnRemove.setPreferredSize(new Dimension(26, 26));
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/add2_24.gif"))); // NOI18N
        btnAdd.setIconTextGap(0);
        btnAdd.setMargin(new Insets(0, 0, 0, 0));
        btnAdd.setMaximumSize(new Dimension(26, 26));
        btnAdd.setMinimumSize(new Dimension(26, 26));
        btnAdd.setPreferredSize(new Dimension(26, 26));
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        combo.setModel(modelCombo);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the combo sits over the list in one stretchable column, with the list
        // preferring 267 pixels. The 20 by 20 add and remove buttons form a fixed column at the
        // right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(combo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(listPanel, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(btnRemove, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnAdd, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
        );
        // Vertically add lines up with the combo's row. A flexible gap above remove pins it to the
        // bottom of the list area, which prefers 103 pixels and grows.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(combo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(listPanel, GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                    )
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // getSelectedValuesList returns a separate list, so changing the model inside the loop is
        // harmless. A removed element is appended to the end of the combo rather than put back in
        // sorted order: with combo A, C and B removed from the list, the combo reads A, C, B.
        List items=list.getSelectedValuesList();
        for(Object o: items) {
            attRelation.delete(((CmsBasicElement) o).getId());
            modelList.removeElement((CmsBasicElement) o);
            modelCombo.addElement((CmsBasicElement) o);
        }
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        // With an empty combo the selection is null and nothing happens.
        CmsBasicElement ele=(CmsBasicElement) combo.getSelectedItem();
        if(ele!=null) {
            attRelation.add(ele.getId());
            // When the selected element is removed, DefaultComboBoxModel selects the previous
            // element, or the next one when the first is removed. Repeated clicks therefore add
            // successive candidates.
            modelCombo.removeElement(ele);
            modelList.addElement(ele);
        }
    }//GEN-LAST:event_btnAddActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnRemove;
    private JComboBox<CmsBasicElement> combo;
    private JList list;
    private JScrollPane listPanel;
    // End of variables declaration//GEN-END:variables

}
