/*
 * Forwards the click to the shared ThemisActionProvider as
 * ACTION_REMOVE_OBSERVATION_FROM_PLANNING, but only after the same licence checks the other
 * observation actions make.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class RemoveFromPlanningAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                // With no project open, or under a viewer licence, it returns early, so nothing is
                // dispatched and no message appears.
                if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
                    return;
                }
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_REMOVE_OBSERVATION_FROM_PLANNING);

            }
        
}
