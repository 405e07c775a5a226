/*
 * Deletes the locations selected in the project through ThemisActions.deleteLocations, or shows a
 * warning when none are selected; a denied license returns without any message.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class DeleteLocationAction extends ToggleRibbonAction {

    /**
     * app and project are read once, when the action is constructed, and every later
     * actionPerformed uses that same project reference.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    public DeleteLocationAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), "CTL_DeleteLocationAction", "at/grid/themis/application/media/action_remove.gif", "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // The id list is handed on only when the selection manager reports selected locations;
        // otherwise the "location.no-location-selected" warning is shown.
        if (project.getSelectionManager().hasSelectedLocationIds()) {
            ThemisActions.deleteLocations(project.getSelectionManager().getSelectedLocationIds());
        } else {
            Dialogs.getInstance().showWarningDialog("location.no-location-selected");
        }
    }
}
