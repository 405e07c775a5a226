/*
 * Swing panel that moves one or more locations onto a plan picked in a combo box, or removes their
 * plan reference. The constructor builds the form, fills the combo from the open project and then
 * stores the locations. applyChange reads the selected plan and the copy checkbox and updates each
 * location's "plan" relation. It saves either the location or a copy, skipping any location whose
 * first drawn point falls outside the plan extent. It then resets the filter's search result,
 * fires the saved action and reports the outcome in a dialog.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class MapReferencePanel extends javax.swing.JPanel {

    /**
     * Shared by initComponents, which binds it to planCombo, and populateComboBox, which fills it,
     * so both work on the same list.
     */
    DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel<CmsElementSummary>();
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Read once at construction; if it is null or not open, the combo is left without entries.
     */
    ThemisProject project = app.getProject();
    ArrayList<CmsLocation> locationList;

    /**
     * Creates new form MapReferencePanel
     */
    public MapReferencePanel(ArrayList<CmsLocation> locationIDs) {
        // Must run first because it creates planCombo, which populateComboBox then fills.
        initComponents();
        populateComboBox("plan", planModel, planCombo);
        locationList = locationIDs;
    }

    /**
     * The first entry carries id -1 and the localized "remove map reference" text. One entry
     * follows for each plan with buildings, in the order the project returns them. Because the
     * combo already holds this model, removeAllItems also empties it, so a repeated call does not
     * duplicate entries.
     */
    private void populateComboBox(String elementtype, DefaultComboBoxModel model, JComboBox combo) {
        if (project == null || !project.isOpen()) {
            return;
        }
        ArrayList<CmsBasicElement> plansWithBuildings = project.getPlansWithBuildings();
        combo.removeAllItems();
        model.addElement(new CmsElementSummary(-1L, ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("MapReferencePanel.removeMapRef.text"), app.getSystemLanguage(), project, project.getUser()));
        for (CmsBasicElement be : plansWithBuildings) {
            model.addElement(new CmsElementSummary(be.getId(), be.getTitle(), app.getSystemLanguage(), project, project.getUser()));
        }
        combo.setModel(model);
    }

    public void applyChange() {
        boolean removeMapRef = false;
        boolean removeMapRefAsked = false;
        boolean createCopy  = this.chkCopy.isSelected();
        CmsElementSummary selMap = (CmsElementSummary) planCombo.getSelectedItem();
        Long selMapId = selMap.getId();
        CmsPlan destPlan = null;
        GridGeometry planExtent = null;
        // A negative id is the removal entry; destPlan and planExtent stay null, and only the
        // removal branch below acts.
        if (selMapId >= 0) {
            destPlan = (CmsPlan) project.loadElement(selMapId, project.getUser());
            planExtent = destPlan.getPlanExtent();
        }
        boolean outOfBounds = false;
        boolean changed = false;
        try {
            for (CmsLocation location : locationList) {
                long currentMapId = location.getRelationAttribute("plan").getFirstElementId();
                // Only a single location triggers this warning; the method returns before anything
                // is saved. With several locations, those already on the chosen plan are simply
                // reassigned.
                if (selMapId == currentMapId && locationList.size() == 1) {
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("MapReferencePanel.sameMap.text")); //  NOI18N
                    return;
                }
                // Check if no Map should be assigned to location
                if (selMapId == -1) {
                    // The confirmation is asked at most once. For example, with three locations
                    // and the user confirming, all three are cleared and saved. If the user
                    // declines, removeMapRef stays false and the rest are skipped without asking
                    // again.
                    if (!removeMapRefAsked && Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("MapReferencePanel.deleteMapReference.text"))) {
                        removeMapRef = true;
                        removeMapRefAsked = true;
                    } else {
                        removeMapRefAsked = true;
                    }
                    if (removeMapRef) {
                        location.getRelationAttribute("plan").clear();
                        location.save();
                        changed = true;
                    }
                    continue;
                }
                // Id to zoom to; replaced by the id of the copy when a copy is saved
                long zoomToId = location.getId(); 
                // check drawed position of event for in plan extent
                SimpleGeometry pos = location.getPosition();
                Point pt = (pos == null) ? null : pos.getFirstPoint();
                // A location with no position, no first point, or a point outside the extent is
                // left unchanged. Only the flag is raised, and the loop continues with the others.
                if (planExtent == null || pt == null || !planExtent.contains(pt.getX(), pt.getY())) {
                    outOfBounds = true;
                    continue;
                }
                // Clearing before adding leaves the relation holding only the new plan.
                location.getRelationAttribute("plan").clear();
                location.getRelationAttribute("plan").add(selMapId);
                if (createCopy) {
                    // saveCopy returns the id of the new copy, so the zoom below targets the copy
                    // rather than the original.
                    zoomToId = location.saveCopy();
                } else {
                    location.save();
                }
                changed = true;
                // Selecting and zooming is done only for a single location, so a batch does not
                // jump the view once per item.
                if (locationList.size() == 1) {
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(selMapId));
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_ZOOM_TO.setId(zoomToId));
                }
            }
            // Runs whenever the loop finishes, even if no location changed.
            app.getFilter().resetSearchResult();
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
            // Show result dialog
            if (outOfBounds) {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("MapReferencePanel.outOfBounds.text")); //  NOI18N
                return;
            } else if (changed) {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("MapReferencePanel.successChangeMapRef.text"));
            }
        } catch (Exception ex) {
            // Saves made before the failing location are kept; only the warning is shown.
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle").getString("MapReferencePanel.errorChangeMapRef.text"));
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // NOTE: The content of this method is always regenerated by the Form Editor.
    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        planCombo = new javax.swing.JComboBox<>();
        chkCopy = new javax.swing.JCheckBox();

        // Single column: the title at row 0, the combo at row 1, and the checkbox below them.
        setLayout(new java.awt.GridBagLayout());

        lblTitle.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.lblTitle.text")); // NOI18N
        lblTitle.setToolTipText(org.openide.util.NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.lblTitle.toolTipText")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        planCombo.setFont(THEMIS.fontList);
        // The model is bound here while still empty; populateComboBox fills it afterwards.
        planCombo.setModel(planModel);
        planCombo.setPreferredSize(new java.awt.Dimension(220, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(planCombo, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkCopy, org.openide.util.NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.chkCopy.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // No gridy is set, so the default RELATIVE places the checkbox in the row after the combo.
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(chkCopy, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox chkCopy;
    private javax.swing.JLabel lblTitle;
    /**
     * Holds CmsElementSummary items; applyChange casts the selection back to that type to read its
     * id.
     */
    private javax.swing.JComboBox planCombo;
    // End of variables declaration//GEN-END:variables
}
