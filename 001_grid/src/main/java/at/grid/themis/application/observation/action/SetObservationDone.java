/*
 * After the license check, passes CmsObservation.DONE to ThemisActions.reviewObservation. It does
 * so only when the user is an administrator or the observation attribute "done" is not
 * write-protected in the application settings.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Marks the selected observations as done, if the "done" attribute is
 * writable or the user is an administrator.
 */
public final class SetObservationDone extends ToggleRibbonAction {
  
    public SetObservationDone() {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), "CTL_SetObservationDoneAction", "at/grid/themis/application/media/confirm.gif", "TOP");
     }

     @Override
     public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
        // An administrator skips the write-protection check; a non-administrator facing a
        // write-protected "done" attribute gets neither a status change nor a message.
        if( ThemisApplication.getInstance().isUserAdministrator() || !ThemisApplication.getInstance().getSettings().getObservationAttribute("done").isWriteprotected()) {
            // review mode 2: mark as done
            ThemisActions.reviewObservation(CmsObservation.DONE);
        }
     }
}
