/*
 * Ribbon toggle action for the observation history: its label is read from the package bundle
 * under CTL_ViewObsHistoryAction and its icon from action_ViewObsHistory.gif, with the string
 * MEDIUM passed on to ToggleRibbonAction, and firing it delegates to
 * ViewHelper.showObservationHistory.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewObsHistoryAction extends ToggleRibbonAction implements
         ActionListener {

    public ViewObsHistoryAction () {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"),
                "CTL_ViewObsHistoryAction",
                "at/grid/themis/application/media/action_ViewObsHistory.gif",
                "MEDIUM");

    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ViewHelper.showObservationHistory();
    }
}
