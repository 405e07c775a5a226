/*
 * After the license check, passes CmsObservation.CHECKED to ThemisActions.reviewObservation, which
 * applies the status. The ribbon entry uses the "TOP" size.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class SetObservationControlled extends ToggleRibbonAction {

  
	public SetObservationControlled() {
         super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), "CTL_SetObservationControlledAction", "at/grid/themis/application/media/controlled.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A user denied for having no project, or for having a viewer license, returns here
        // without any message.
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }


        // review mode 4: mark as controlled
        ThemisActions.reviewObservation(CmsObservation.CHECKED);
    }
}
