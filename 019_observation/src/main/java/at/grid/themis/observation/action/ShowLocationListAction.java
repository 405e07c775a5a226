/*
 * Ribbon action that brings up the LocationListTopComponent view through ViewHelper.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ShowLocationListAction extends ToggleRibbonAction implements ActionListener {

    /**
     * The two factories build the same action and differ only in the bundle key for the label:
     * "CTL_ShowLocationListAction" here.
     */
    public static ShowLocationListAction getAnzeigeInstance() {
        return new ShowLocationListAction("CTL_ShowLocationListAction");
    }

    /**
     * The same as above, but labelled from the key "CTL_ShowLocationListAction_2".
     */
    public static ShowLocationListAction getGegenstandInstance() {
        return new ShowLocationListAction("CTL_ShowLocationListAction_2");
    }

    public ShowLocationListAction(String displayName) {

        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), displayName, "at/grid/themis/observation/media/action_viewLocationList.gif", "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        ViewHelper.enableTopComponent("LocationListTopComponent");

    }
}
