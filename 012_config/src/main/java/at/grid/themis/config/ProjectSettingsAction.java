/*
 * Ribbon action that lets an administrator of an open project edit the project settings in a
 * dialog, then applies them and fires SETTINGS_CHANGED through ThemisActionProvider.
 */
package at.grid.themis.config;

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

    ThemisApplication app = ThemisApplication.getInstance();
	
    public ProjectSettingsAction()
    {
        // Hands the base class the bundle, the key of the action's label, its icon path and the
        // value TOP.
        super(ResourceBundle.getBundle("at/grid/themis/config/Bundle"),
         "CTL_ProjectSettingsAction",
         "at/grid/themis/config/media/action_settings2_.gif",
         "TOP");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {

        // Blocked license modes end the action silently, before the project and permission checks.
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app))
        {
            return;
        } 
        
        // Without an open project, only an info message is shown.
        if(!app.isProjectOpen())
        {
            Dialogs.getInstance().showInfoDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }
        
        // Users who are not administrators get an info message and no dialog.
        if(!app.isUserAdministrator())
        {
            Dialogs.getInstance().showInfoDialog(app.getProject().getResourceText("app.core.text.nopermission", app.getLocale()));   
            return;
        }

        ProjectSettingsPanel dlg = new ProjectSettingsPanel();
        JDialog dialog = THEMIS.createDialog(
                ResourceBundle.getBundle("at/grid/themis/config/Bundle").getString("DIALOG_TITLE"), 
                dlg,
                true,
                true
                );
        // applySettings runs as soon as setVisible returns, however the dialog was closed, and
        // SETTINGS_CHANGED is fired only after that.
        dialog.setVisible(true);
        dlg.applySettings();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.SETTINGS_CHANGED);
    }
}
