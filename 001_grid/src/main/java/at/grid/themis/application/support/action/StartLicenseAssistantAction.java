/*
 * Ribbon action that starts the license assistant and then opens the license dialog. It loads the
 * same support bundle as the neighbouring actions but uses its own label key and key icon.
 */
package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.license.ThemisLicensePanel;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.AssistantType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Starts the license assistant and shows the license dialog.
 */
public final class StartLicenseAssistantAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Constructor.
     */
    public StartLicenseAssistantAction() {
        // "MEDIUM" is the size string handed to the ribbon superclass, as opposed to "TOP" used by
        // the general assistant action.
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"),
                "CTL_StartLicenseAssistantAction", "at/grid/themis/application/media/key.gif", "MEDIUM");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The assistant is started first; the license dialog is opened only after this call
        // returns.
        Assistant.getInstance().start(AssistantType.LICENSE_ASSISTANT);
        ThemisLicensePanel.showDialog();
    }
}
