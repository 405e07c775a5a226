/*
 * Ribbon action that sets the review state to DONE through ThemisActions.reviewObservation. Unlike
 * its siblings, it also asks whether the user may write the "done" attribute.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class SetObservationDone extends ToggleRibbonAction {

    public SetObservationDone() {

        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_SetObservationDoneAction", "at/grid/themis/observation/media/confirm.gif", "TOP");

        // Appending "" turns the action value of OBSERVATION_TABLE_SELECTION_CHANGED into a string
        // property key, which is tagged with "TOGGLE_OBSERVATION_ACTIONS".
        putValue(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED.getAction() + "", "TOGGLE_OBSERVATION_ACTIONS");
    }

    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
        // Administrators may always mark observations done; other users only when the "done"
        // observation attribute is not write-protected. Otherwise the click does nothing and no
        // message is shown.
        if (ThemisApplication.getInstance().isUserAdministrator() || !ThemisApplication.getInstance().getSettings().getObservationAttribute("done").isWriteprotected()) {
            ThemisActions.reviewObservation(CmsObservation.DONE);
        }
    }
}
