/*
 * Ribbon action that starts the license assistant when triggered.
 */
package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.AssistantType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class StartLicenseAssistantAction extends DefaultRibbonAction implements ActionListener {

    public StartLicenseAssistantAction() {
        // The label key and icon are read from this package's resource bundle, with the medium
        // ribbon size.
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"),
                "CTL_StartLicenseAssistantAction",
                "at/grid/themis/application/media/key.gif",
                "MEDIUM"
        );
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates to the shared assistant, choosing the license assistant type.
        Assistant.getInstance().start(AssistantType.LICENSE_ASSISTANT);
    }

}
