/*
 * Ribbon action that shows the event list through ViewHelper.
 */
package at.grid.themis.application.event;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ViewEventAction extends ToggleRibbonAction {


    /**
     * Both factory methods return a new, identical instance on every call; neither caches, and the
     * choice of method does not change behavior.
     */
    public static ViewEventAction getProjectInstance() {

        return new ViewEventAction();
    }

    public static ViewEventAction getErfassungInstance() {
        return new ViewEventAction();
    }

    public ViewEventAction() {
        super(ResourceBundle.getBundle(
                "at/grid/themis/application/event/Bundle"),
                "CTL_ViewEventAction", "at/grid/themis/application/media/action_viewEvent.gif", "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All behavior is handed off; no license or project checks run here.
        ViewHelper.showEventList();
    }
}
