/*
 * Ribbon toggle that shows the trash view when the application holds a license, and otherwise
 * shows a localized no-license error.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewTrashAction extends ToggleRibbonAction implements ActionListener {

	/**
	 * Returns a new action on every call.
	 */
	public static ViewTrashAction getRibbonProjectInstance() {
		return new ViewTrashAction();
	}

	/**
	 * Uses the MEDIUM priority instead of the parent's TOP default; enabling follows project open
	 * and close through ToggleRibbonAction.
	 */
	public ViewTrashAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ViewTrashAction",
				"at/grid/themis/application/media/trash.gif", "MEDIUM");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (ThemisApplication.getInstance().getLicense().hasLicense()) {
			ViewHelper.showTrash();
		} else {
			ThemisApplication.getInstance().getDialog()
					.showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("license.no-license",
							ThemisApplication.getInstance().getLocale()));
		}
	}
}
