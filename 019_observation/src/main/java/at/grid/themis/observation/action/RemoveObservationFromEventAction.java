/*
 * Ribbon action that sets the review state to NOT_CHECKED through ThemisActions.reviewObservation,
 * after the licence checks.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class RemoveObservationFromEventAction extends ToggleRibbonAction {

    public RemoveObservationFromEventAction() {

        // Label and icon come from the shared action bundle and media folder; "TOP" is the
        // placement string also used by the done and controlled actions.
        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_RemoveObservationFromEventAction", "at/grid/themis/observation/media/removeEventLink.gif", "TOP");
    }

    public void actionPerformed(ActionEvent e) {
        // Returns silently when no project is open or the licence is viewer-only.
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
        // The sibling actions pass DONE and CHECKED.
        ThemisActions.reviewObservation(CmsObservation.NOT_CHECKED);
    }
}
