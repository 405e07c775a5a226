/*
 * Button handler that checks two license rules against the running application and, only when
 * neither denies the action, broadcasts the create-location-line action through the shared action
 * provider. Otherwise the click does nothing.
 */
package at.grid.themis.application.planviewer.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CreateLineAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

        // Both checks must return false; if either denies, the event is dropped silently with no
        // message to the user.
        if ((ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance()) == false)
                && (ThemisLicense.isActionDeniedForBSbuch(ThemisApplication.getInstance()) == false)) {

            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_CREATE_LOCATION_LINE);
        }
    }
}
