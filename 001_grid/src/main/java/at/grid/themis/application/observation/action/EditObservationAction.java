/*
 * Opens an editor for the selected observations. A check through THEMIS.checkAndCreateEvent must
 * pass first. With more than one selected, a MultiObservationPanel is shown in a resizable modal
 * dialog with one close button. With exactly one, the observation's linked location is found, or a
 * new location element is created and linked to it. That location and the observation id are then
 * passed to LocationObservationDialog.editObservation. A denied license returns silently, and an
 * empty selection shows a warning.
 */
package at.grid.themis.application.observation.action;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.MultiObservationPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Opens the observation edit dialog for the selected observation(s).
 */
public final class EditObservationAction extends ToggleRibbonAction implements
        ActionListener {
    /**
     * Both fields are read when the action is constructed, not on each click.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

   
	public EditObservationAction() {
         super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), "CTL_EditObservationAction",
	    			"at/grid/themis/application/media/action_editObs.gif", "MEDIUM"); 
	 }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        if (project.getSelectionManager().hasSelectedObservationIds()) {
            // Editing goes ahead only when checkAndCreateEvent returns true; on false the method
            // returns before the selection is even read.
            if (!THEMIS.checkAndCreateEvent()) {
                return;
            }
            ArrayList<Long> sel = project.getSelectionManager()
                    .getSelectedObservationIds();
            if (sel.size() > 1) {
                MultiObservationPanel p = new MultiObservationPanel(sel);
                // The close label reuses the "EditLocationAction.close.text" key from the same
                // bundle.
                String OBS_PANEL_CLOSE = ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle")
                        .getString("EditLocationAction.close.text"); //$NON-NLS-1$
                String[] btnObsPanel = { OBS_PANEL_CLOSE };

                // The single custom option replaces the yes/no buttons, so the dialog offers only
                // the close label.
                final JOptionPane panel = new JOptionPane(p,
                        JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION,
                        null, btnObsPanel, btnObsPanel[0]);

                // setVisible on the modal dialog blocks until it is closed, and exceptions raised
                // while creating or showing it are caught and ignored.
                try {
                    final JDialog dialog = panel.createDialog(null,
                            ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle").getString("EditObservationAction.editObservation.text")); //$NON-NLS-1$                                                                                                                                   //$NON-NLS-2$
                    dialog.setResizable(true);
                    THEMIS.setDialogIcon(dialog);
                    dialog.setVisible(true);

                } catch (Exception ignore) {
                }
            } else {
                // edit one observation, creating a location for it if it has none
                long obsid = sel.get(0);
                CmsObservation obs = (CmsObservation) project.loadElement(obsid,
                        project.getUser());
                // The first element of the observation's "location" relation is taken; null means
                // no location is linked.
                CmsElementSummary ele = obs.getRelationAttribute(
                        "location")
                        .getFirstElement();
                CmsLocation loc;

                // With no linked location, a new "location" element is created and the observation
                // is added to its "observations" relation, so the dialog still receives a
                // location.
                if (ele == null) {
                    loc = (CmsLocation) app.getProject().createElement("location");
                    loc.getRelationAttribute(
                            "observations").add(
                            obs);
                } else {
                    loc = (CmsLocation) ele.getElement();
                }
                // The null check covers a failed createElement cast or an element lookup that
                // returns nothing; in that case no dialog opens.
                if (loc != null) {
                    new LocationObservationDialog().editObservation(loc,
                            obs.getId());
                }
            }
        } else {
            // Here the warning text is first looked up in the bundle by key, and the resulting
            // string is passed to the dialog.
            Dialogs.getInstance().showWarningDialog(
                  ResourceBundle
                        .getBundle(
                                "at/grid/themis/application/observation/action/Bundle")
                        .getString(
                                "EditObservationAction.selectObservation.text"));
        }
    }
}
