/*
 * Opens the location list through ViewHelper.showLocationlist. The two static factories build
 * instances that differ only in their display-name resource key and ribbon size:
 * "CTL_ShowLocationListAction" with "MEDIUM", and "CTL_ShowLocationListAction_2" with "TOP". Each
 * factory call returns a new instance.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ShowLocationListAction extends ToggleRibbonAction
		implements ActionListener {

	
	public static ShowLocationListAction getAnzeigeInstance() {
		return new ShowLocationListAction("CTL_ShowLocationListAction", "MEDIUM");
	}
	
	public static ShowLocationListAction getGegenstandInstance() {
		return new ShowLocationListAction("CTL_ShowLocationListAction_2", "TOP");
                    
	}

	/**
	 * displayName is a resource key looked up in the bundle, and displaySize is passed to the
	 * superclass together with the fixed list icon.
	 */
	public ShowLocationListAction(String displayName, String displaySize) {
	    super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"), displayName, "at/grid/themis/application/media/action_viewLocationList.gif", displaySize);
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		ViewHelper.showLocationlist();
	}

}
