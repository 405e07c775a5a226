/*
 * After the license check, passes CmsObservation.NOT_CHECKED to ThemisActions.reviewObservation,
 * which performs the actual change. The ribbon entry is built with the "TOP" size and the
 * removeEventLink icon.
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
 * Removes the link between the selected observations and the event.
 */
public final class RemoveObservationFromEventAction extends ToggleRibbonAction {

    public RemoveObservationFromEventAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), "CTL_RemoveObservationFromEventAction", "at/grid/themis/application/media/removeEventLink.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A user denied for having no project, or for having a viewer license, returns here
        // without any message.
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // review mode 3: remove the event link
        ThemisActions.reviewObservation(CmsObservation.NOT_CHECKED);
    }
}
