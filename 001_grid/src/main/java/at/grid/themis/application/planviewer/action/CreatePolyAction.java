/*
 * Button handler that broadcasts the create-location-poly action through the shared action
 * provider. Both license denial checks must pass for the current application; otherwise nothing
 * happens.
 */
package at.grid.themis.application.planviewer.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CreatePolyAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

        // The two checks are joined with AND, so either denial alone suppresses the broadcast.
        if ((ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance()) == false) && (ThemisLicense.isActionDeniedForBSbuch(ThemisApplication.getInstance()) == false)) {

            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_CREATE_LOCATION_POLY);
        }
    }
}
