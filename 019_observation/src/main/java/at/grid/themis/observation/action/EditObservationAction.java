/*
 * Opens an editor for the observations selected in the current project when the edit-observation
 * ribbon button is pressed. It first checks the licence, then the selection, then whether
 * THEMIS.checkAndCreateEvent allows going on. With more than one selected id it shows them in a
 * MultiObservationPanel inside a resizable dialog. With one id it loads that observation, finds or
 * creates its location, and opens LocationObservationDialog on the pair. With nothing selected it
 * shows a warning instead.
 */
package at.grid.themis.observation.action;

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

public final class EditObservationAction extends ToggleRibbonAction implements ActionListener {

    /**
     * Both fields are read once, when the action is built; actionPerformed does its own project
     * lookup instead of using this field.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    public EditObservationAction() {

        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_EditObservationAction", "at/grid/themis/observation/media/action_editObs.gif", "MEDIUM");

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without an open project, or under a viewer licence, the click is ignored without any
        // message.
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // This local hides the project field, so the handler works on whatever project the
        // application returns at click time.
        ThemisProject project = app.getProject();
        if (project.getSelectionManager().hasSelectedObservationIds()) {
            // When this returns false nothing is opened and no message is shown here.
            if (THEMIS.checkAndCreateEvent()) {

                ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();

                CmsElementSummary ele;
                CmsObservation obs;
                CmsLocation loc;

                if (sel.size() > 1) {
                    // several observations are edited together in one panel
                    MultiObservationPanel p = new MultiObservationPanel(sel);

                    String[] btnObsPanel = {ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle").getString("EditLocationAction.close.text")};
                    // The only option is the close button text from the bundle, so the dialog
                    // shows the panel and nothing more.
                    JOptionPane panel = new JOptionPane(p, JOptionPane.CLOSED_OPTION, JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);

                    try {
                        JDialog dialog = panel.createDialog(null, ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle").getString("EditObservationAction.editObservation.text"));
                        dialog.setResizable(true);
                        THEMIS.setDialogIcon(dialog);
                        dialog.setVisible(true);
                    } catch (Exception e1) {
                    }

                } else {
                    // This branch is taken for a list of at most one id, and get(0) relies on
                    // hasSelectedObservationIds having reported a selection.
                    long obsid = sel.get(0);
                    obs = (CmsObservation) project.loadElement(obsid, project.getUser());
                    ele = obs.getRelationAttribute("location").getFirstElement();

                    // An observation with no location gets a new location element that links back
                    // to it through "observations", so the dialog still has a location to edit.
                    if (ele == null) {
                        loc = (CmsLocation) app.getProject().createElement("location");
                        loc.getRelationAttribute("observations").add(obs);
                    } else {
                        loc = (CmsLocation) ele.getElement();
                    }

                    if (loc != null) {
                        new LocationObservationDialog().editObservation(loc, obs.getId());
                    }
                }
            }
        } else {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle").getString("EditObservationAction.selectObservation.text"));

        }

    }
}
