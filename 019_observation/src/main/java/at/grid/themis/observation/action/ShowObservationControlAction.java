/*
 * Ribbon action that brings up the ObservationControlTopComponent view through
 * ViewHelper.enableTopComponent, with no licence or project check.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ShowObservationControlAction extends ToggleRibbonAction implements ActionListener {

    public ShowObservationControlAction() {

        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_ShowObservationControlAction", "at/grid/themis/observation/media/checklist.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewHelper.enableTopComponent("ObservationControlTopComponent");
    }
}
