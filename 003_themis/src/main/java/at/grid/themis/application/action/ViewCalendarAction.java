/*
 * Ribbon toggle that checks the licence each time it is clicked. With a licence it opens the
 * calendar through ViewHelper; without one it looks up the license.no-license text in the
 * application's locale and shows it as an error.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Opens the calendar window (ViewHelper.showCalendar) when a licence is present; otherwise it
 * shows the localised no-licence message.
 */
public final class ViewCalendarAction extends ToggleRibbonAction implements ActionListener {

	public ViewCalendarAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ViewCalendarAction",
				"at/grid/themis/application/media/calendar.gif", "MEDIUM");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The check is made per click, so a licence that changes while the program runs takes
		// effect on the next click.
		if (ThemisApplication.getInstance().getLicense().hasLicense()) {
			ViewHelper.showCalendar();
		} else {
			ThemisApplication.getInstance().getDialog()
					.showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("license.no-license",
							ThemisApplication.getInstance().getLocale()));
		}
	}
}
