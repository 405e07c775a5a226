/*
 * Lets the user move one or more locations to another map (plan) or drop their map reference. The
 * combo box is filled at construction with a removal entry of id -1, followed by each plan that
 * has buildings. applyChange reads the chosen entry and the copy checkbox, then processes every
 * location in the list. A location is reassigned only when the first point of its position lies
 * inside the target plan's extent, and is saved in place or as a copy. Removal asks once per call
 * before clearing each reference, and results are reported through dialogs and project-wide
 * actions.
 */
package at.grid.themis.observation;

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

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MapReferencePanel extends JPanel {

    /**
     * Backs planCombo; initComponents installs it and populateComboBox fills it.
     */
    DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel();

    /**
     * Application and project are captured when the panel is created, and every later call uses
     * that project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ArrayList<CmsLocation> locationList;

    /**
     * The combo contents depend on the project at construction time; the location list is only
     * stored here and read by applyChange.
     */
    public MapReferencePanel(ArrayList<CmsLocation> locationIDs) {
        initComponents();
        populateComboBox("plan", planModel, planCombo);
        locationList = locationIDs;
    }

    private void populateComboBox(String elementType, DefaultComboBoxModel model, JComboBox combo) {
        // With no open project, the model stays empty and not even the removal entry is added.
        if (project == null || !project.isOpen()) return;
        ArrayList<CmsBasicElement> plansWithBuildings = project.getPlansWithBuildings();
        combo.removeAllItems();
        // The entry with id -1 is the removal choice, and applyChange treats an id of -1 as
        // remove.
        model.addElement(new CmsElementSummary(-1, ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("MapReferencePanel.removeMapRef.text"), app.getSystemLanguage(), project, project.getUser()));
        for (CmsBasicElement be : plansWithBuildings) {
            model.addElement(new CmsElementSummary(be.getId(), be.getTitle(), app.getSystemLanguage(), project, project.getUser()));
        }
        
        combo.setModel(model);
    }

    public void applyChange() {
        boolean removeMapRef = false;
        boolean removeMapRefAsked = false;
        boolean createCopy = chkCopy.isSelected();
        // The selected id sets the mode: -1 removes references, while 0 or more names the target
        // plan, whose extent is loaded once for all locations.
        CmsElementSummary selMap = (CmsElementSummary)planCombo.getSelectedItem();
        Long selMapId = selMap.getId();
        CmsPlan destPlan = null;
        GridGeometry planExtent = null;

        if (selMapId >= 0) {
            destPlan = (CmsPlan)project.loadElement(selMapId, project.getUser());
            planExtent = destPlan.getPlanExtent();
        }
        boolean outOfBounds = false;

        try {
            for(CmsLocation location : locationList) {
                long currentMapId = location.getRelationAttribute("plan").getFirstElementId();
                // Picking the map a single location already has is rejected before anything is
                // saved. With several locations the same case continues, and such a location is
                // reassigned to its own map if it lies inside.
                if ((selMapId == currentMapId) && (locationList.size() == 1)){
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("MapReferencePanel.sameMap.text"));
                    return; // fail fast
                }

                // remove the map reference
                if(selMapId == -1) {
                    // The confirmation appears at most once per applyChange call, and the yes or
                    // no answer applies to every remaining location.
                    if (!removeMapRefAsked) {
                        if (Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("MapReferencePanel.deleteMapReference.text"))) {
                            removeMapRef = true;
                            removeMapRefAsked = true;
                        } else {
                            removeMapRefAsked = true;
                        }
                    }
                    // not asked again in this instance!
                    if (removeMapRef) {
                        location.getRelationAttribute("plan").clear();
                        location.save();
                    }
                    // Skips the bounds check, which applies only to reassignment.
                    continue;
                }

                long zoomToId = location.getId();
                SimpleGeometry pos = location.getPosition();
                Point pt = (pos == null) ? null : pos.getFirstPoint();
                // A location without a position, or whose first point falls outside the extent, is
                // left unchanged and only raises the out-of-bounds notice. For example, with two
                // locations, one inside and one outside, the first is moved, the second kept, and
                // the out-of-bounds message shown.
                if((planExtent != null) && (pt != null) && planExtent.contains(pt.getX(), pt.getY())) {
                    location.getRelationAttribute("plan").clear();
                    location.getRelationAttribute("plan").add(selMapId);
                    if (createCopy) {
                        // saveCopy returns the new element's id, which replaces the original id as
                        // the zoom target.
                        zoomToId = location.saveCopy();
                    } else {
                        location.save();
                    }
                    // Plan selection and zoom run only when exactly one location was passed in.
                    if (locationList.size() == 1) {
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(selMapId));
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_ZOOM_TO.setId(zoomToId));
                    }
                } else {
                    outOfBounds = true;
                }
            }
            // Resets the filter's search result and announces the save once, after all locations
            // are processed.
            app.getFilter().resetSearchResult();
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED);
            if (outOfBounds) {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("MapReferencePanel.outOfBounds.text"));
            } else {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("MapReferencePanel.successChangeMapRef.text"));
            }
        } catch(Exception ex) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/observation/Bundle").getString("MapReferencePanel.errorChangeMapRef.text"));
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox chkCopy;
    private JLabel lblTitle;
    private JComboBox planCombo;
    // End of variables declaration//GEN-END:variables

    private void initComponents() {//GEN-BEGIN:initComponents
        lblTitle = new JLabel();
        planCombo = new JComboBox<>();
        chkCopy = new JCheckBox();

        setLayout(new GridBagLayout());

        lblTitle.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.lblTitle.text")); // NOI18N
        lblTitle.setToolTipText(org.openide.util.NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.lblTitle.toolTipText")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        planCombo.setFont(THEMIS.fontList);
        planCombo.setModel(planModel);
        planCombo.setPreferredSize(new Dimension(220, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(planCombo, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkCopy, org.openide.util.NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.chkCopy.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(chkCopy, gridBagConstraints);
    }//GEN-END:initComponents

}
