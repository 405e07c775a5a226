/*
 * Toggle ribbon action that starts the report assistant and then triggers the event report action.
 * It reuses an action registered elsewhere rather than building the report itself.
 */
package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ActionHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.AssistantType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * It extends ToggleRibbonAction, unlike the other support actions, which use DefaultRibbonAction.
 */
public final class StartReportAssistantAction extends ToggleRibbonAction implements ActionListener {

    /**
     * Constructor.
     */
    public StartReportAssistantAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"), 
                "CTL_StartReportAssistantAction", 
                "at/grid/themis/application/media/action_excelExport.gif",
                "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Assistant.getInstance().start(AssistantType.REPORT_ASSISTANT);
        // The action is looked up by name "EventReportAction" in category "Tools" and invoked with
        // a null event, so its handler must not read the event.
        ActionHelper.findAction("EventReportAction", "Tools").actionPerformed(null);
    }
}
