/*
 * Ribbon toggle action whose handler checks the license, then reads the current project's
 * selection manager and passes its selected location ids to the shared deletion routine in a
 * single call.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Delete location action. This deletes the locations currently selected in the project.
 */
public final class DeleteLocationAction extends ToggleRibbonAction {

    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * The project is fetched again on each invocation.
     */
    ThemisProject project = app.getProject();

    public DeleteLocationAction() {
        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_DeleteLocationAction", "at/grid/themis/observation/media/action_remove.gif",
                "MEDIUM");
    }

    public void actionPerformed(ActionEvent e) {
        // aktion nicht ausführen
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
                || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            // No open project or viewer-only use ends the action here without any message.
            return;
        }

        // Re-reading the project here means one opened after construction supplies the selection,
        // not the project captured in the field.
        project = app.getProject();
        ThemisActions.deleteLocations(project.getSelectionManager().getSelectedLocationIds());
    }

}
