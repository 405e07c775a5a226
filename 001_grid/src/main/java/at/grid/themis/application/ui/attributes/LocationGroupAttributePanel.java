/*
 * Lets a location element choose its location group from a combo box. populate() fills the combo
 * with a "none" entry of id -1, followed by the location-group templates from the project's
 * template manager. It preselects the template whose meta_id matches the element's current group.
 * apply() writes the chosen id back into the "locationgroup" relation. An element that is not a
 * CmsLocation leaves the combo empty.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.element.CmsLocation;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

public class LocationGroupAttributePanel extends AbstractAttributePanel {

    public LocationGroupAttributePanel(CmsElement element) {
        super(element);
        initComponents();
        populate();
    }

    @Override
    public void populate() {
        if (!(element instanceof CmsLocation)) {
            return;
        }
        // This id is read before the combo is rebuilt, so the element's stored group can be
        // matched against each template below.
        long groupId = element.getRelationAttribute("locationgroup").getFirstElementId();
        //locationgroups table
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99L);
        ((DefaultComboBoxModel) fldLocationGroup.getModel()).removeAllElements();
        ((DefaultComboBoxModel) fldLocationGroup.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
        for (DataRecord rec : locationGroupTemplates) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            ((DefaultComboBoxModel) fldLocationGroup.getModel()).addElement(ele);
            // When no template matches, no explicit selection is made. DefaultComboBoxModel
            // selects the first element added to an empty model, so the "none" entry stays
            // selected.
            if (rec.getLong("meta_id") == groupId) {
                fldLocationGroup.setSelectedItem(ele);
            }
        }
    }

    @Override
    public void apply() {
        // The "none" entry is a real item, so choosing it passes its id -1 to set(). clear() runs
        // only when nothing is selected, as with the empty combo of a non-location element.
        CmsBasicElement ele = (CmsBasicElement) fldLocationGroup.getSelectedItem();
        if (ele == null) {
            element.getRelationAttribute("locationgroup").clear();
        } else {
            element.getRelationAttribute("locationgroup").set(ele.getId());
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fldLocationGroup = new javax.swing.JComboBox<>();

        setLayout(new java.awt.GridBagLayout());

        fldLocationGroup.setFont(THEMIS.fontList);
        fldLocationGroup.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldLocationGroup.setMinimumSize(new java.awt.Dimension(28, 35));
        fldLocationGroup.setPreferredSize(new java.awt.Dimension(220, 35));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(fldLocationGroup, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<CmsBasicElement> fldLocationGroup;
    // End of variables declaration//GEN-END:variables

}
