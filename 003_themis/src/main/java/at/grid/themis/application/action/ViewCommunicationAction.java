/*
 * Ribbon toggle that checks the licence each time it is clicked. With a licence it opens the
 * contacts window through ViewHelper; without one it looks up the license.no-license text in the
 * application's locale and shows it as an error.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Opens the contacts window (ViewHelper.showCommunication) when a licence is present; otherwise it
 * shows the localised no-licence message.
 */
public final class ViewCommunicationAction extends ToggleRibbonAction implements ActionListener {

	public ViewCommunicationAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ViewCommunicationAction",
				"at/grid/themis/application/media/contacts.gif", "MEDIUM");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The check is made per click, so a licence that changes while the program runs takes
		// effect on the next click.
		if (ThemisApplication.getInstance().getLicense().hasLicense()) {
			ViewHelper.showCommunication();
		} else {
			ThemisApplication.getInstance().getDialog()
					.showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("license.no-license",
							ThemisApplication.getInstance().getLocale()));
		}
	}
}
