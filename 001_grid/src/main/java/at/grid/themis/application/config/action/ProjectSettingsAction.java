/*
 * Ribbon action that opens the project settings panel in a dialog, but only after the license
 * checks pass, a project is open and the current user is an administrator; otherwise it shows a
 * localized info message. After the dialog closes it broadcasts SETTINGS_CHANGED through the
 * action provider so other parts can react.
 */
package at.grid.themis.application.config.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;

public final class ProjectSettingsAction extends ToggleRibbonAction {
    /**
     * Looked up once when the action is constructed and reused on every invocation.
     */
    ThemisApplication app = ThemisApplication.getInstance();

    public ProjectSettingsAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/config/action/Bundle"), "CTL_ProjectSettingsAction", "at/grid/themis/application/media/action_settings2_.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A viewer or BSbuch license ends the action here, before any dialog is shown.
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }

        if (!app.isProjectOpen()) {
            Dialogs.getInstance().showInfoDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        } else if (!app.isUserAdministrator()) {
            Dialogs.getInstance().showInfoDialog(app.getProject().getResourceText("app.core.text.nopermission", app.getLocale()));
        } else {
            ProjectSettingsPanel panel = new ProjectSettingsPanel();

            JDialog dialog = THEMIS.createDialog(ResourceBundle.getBundle("at/grid/themis/application/config/Bundle").
                    getString("DIALOG_TITLE"), panel, true, true);

            dialog.setVisible(true);

            // Fired unconditionally once setVisible returns, however the dialog was closed.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.SETTINGS_CHANGED);
        }

    }
}
