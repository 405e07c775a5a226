/*
 * Ribbon action that brings up the ObservationViewerTopComponent view through
 * ViewHelper.enableTopComponent. No licence or project check is made first.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewObsHistoryAction extends ToggleRibbonAction implements ActionListener {

    public ViewObsHistoryAction() {

        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_ViewObsHistoryAction", "at/grid/themis/observation/media/action_ViewObsHistory.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewHelper.enableTopComponent("ObservationViewerTopComponent");
    }
}
