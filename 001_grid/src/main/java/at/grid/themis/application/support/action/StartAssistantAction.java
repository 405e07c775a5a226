/*
 * Ribbon action that starts the general assistant when triggered, through the shared Assistant
 * instance. Its label key, icon and size are taken from the support action bundle.
 */
package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.AssistantType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class StartAssistantAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Constructor.
     */
    public StartAssistantAction() {
        // The bundle, label key, icon path and size string go to DefaultRibbonAction unchanged;
        // the other support actions load the same bundle.
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"), 
                "CTL_StartAssistantAction", 
                "at/grid/themis/application/media/action_showProjectInfo.gif",
                "TOP");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // AssistantType selects which assistant starts.
        Assistant.getInstance().start(AssistantType.THEMIS_ASSISTANT);
    }
}
