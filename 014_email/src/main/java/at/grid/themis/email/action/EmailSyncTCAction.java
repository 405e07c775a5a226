/*
 * Ribbon toggle action that opens the email sync view. Construction reads the sync setting and
 * marks the action with a "REMOVE" value when sync is off. Activation first checks two license
 * denials and only then enables the view.
 */
package at.grid.themis.email.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

@SuppressWarnings("serial")
public final class EmailSyncTCAction extends ToggleRibbonAction implements ActionListener {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();

	public EmailSyncTCAction() {
		super(	ResourceBundle.getBundle("at/grid/themis/email/action/Bundle"),
				"CTL_EmailSyncTCAction",
				"at/grid/themis/email/media/email.gif",
				"TOP");
		// Only the exact string "yes" enables sync, so "Yes" or a missing key (default "no")
		// leaves it disabled.
		boolean emailSyncEnabled = "yes".equals(ThemisApplication.getInstance().getConfiguration("system.email.sync.enabled", "no"));
		if (!emailSyncEnabled) {
			this.putValue("REMOVE", "yes");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A denied viewer or BSbuch license makes the action return silently, so the sync view is
		// never enabled.
		if(ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance()) ||
				ThemisLicense.isActionDeniedForBSbuch(ThemisApplication.getInstance()))
		{
			return;
		}
		ViewHelper.enableTopComponent(ViewHelper.TC.EMAIL_SYNC);
	}

}
