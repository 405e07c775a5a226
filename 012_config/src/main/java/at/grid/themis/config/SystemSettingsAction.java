/*
 * Opens the system settings panel in a dialog that offers a single save option. When that option
 * is chosen, it applies the settings and fires SYSTEM_SETTINGS_CHANGED through
 * ThemisActionProvider.
 */
package at.grid.themis.config;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.config.SystemSettingsPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SystemSettingsAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

        // A viewer license ends the action silently, before any panel is built.
        if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) 
        {
            return;
        }        
        SystemSettingsPanel panel = new SystemSettingsPanel();
        
		// If the dialog or applySettings throws, the exception is logged and shown, and
		// SYSTEM_SETTINGS_CHANGED is not fired.
		try {         
                // The only option sits at index 0, so a result of 0 means save; any other result,
                // such as closing the dialog, leaves the settings unapplied.
                String[] options = {
                    ResourceBundle.getBundle("at/grid/themis/config/Bundle").getString("OPTION_SAVE_EXIT")};
                int dialogOption = Dialogs.getInstance().showDialog(panel, ResourceBundle.getBundle("at/grid/themis/config/Bundle").getString("DIALOG_TITLE"), options);      
                if(dialogOption == 0) {
                    panel.applySettings();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.SYSTEM_SETTINGS_CHANGED);
                }      		         
		} catch (Exception ex) {
			// Logged at WARNING with no message of its own, only the exception; the error dialog
			// then shows the exception's class name and message.
			Logger.getLogger(SystemSettingsAction.class.getName()).log(Level.WARNING, null, ex);
			Dialogs.getInstance().showErrorDialog(ex.toString());
		}        
    }
}
