/*
 * Ribbon action that shows the system settings panel in a dialog with a single save-and-exit
 * option. When that option is chosen, it applies the panel's settings and broadcasts
 * SYSTEM_SETTINGS_CHANGED. Unlike the project settings action it needs no open project and no
 * administrator rights; only a viewer license blocks it.
 */
package at.grid.themis.application.config.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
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

public final class SystemSettingsAction extends ToggleRibbonAction implements ActionListener {

    public SystemSettingsAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/config/action/Bundle"), "CTL_SettingsAction", "at/grid/themis/application/media/settings.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Only the viewer license is checked here.
        if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // A new panel is built on each invocation.
        SystemSettingsPanel panel = new SystemSettingsPanel();
        // Any exception in this block, including one from applySettings, is logged and shown to
        // the user, and SYSTEM_SETTINGS_CHANGED is then not fired.
        try {
            String[] options = {
                ResourceBundle.getBundle("at/grid/themis/application/config/Bundle").
                getString("OPTION_SAVE_EXIT")
            };

            int dialogOption = Dialogs.getInstance().showDialog(panel, ResourceBundle.getBundle("at/grid/themis/application/config/Bundle").
                    getString("DIALOG_TITLE"), options);
            // 0 is the index of the single entry in options; any other return value leaves the
            // settings unapplied and fires no event.
            if (dialogOption == 0) {
                panel.applySettings();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.SYSTEM_SETTINGS_CHANGED);
            }
        } catch (Exception ex) {
            // Logged with a null message, so the log entry carries only the exception.
            Logger.getLogger(SystemSettingsAction.class.getName()).log(Level.WARNING, null, ex);
            Dialogs.getInstance().showErrorDialog(ex.toString());
        }

    }
}
