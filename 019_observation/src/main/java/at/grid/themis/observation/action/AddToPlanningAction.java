/*
 * Triggering this listener asks the shared action provider to run the add-observation-to-planning
 * action, unless a license check blocks it.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class AddToPlanningAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        // aktion nicht ausführen
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
                || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            // Denied cases, no open project or viewer-only use, end silently without any message.
            return;
        }

        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_ADD_OBSERVATION_TO_PLANNING);
    }

}
