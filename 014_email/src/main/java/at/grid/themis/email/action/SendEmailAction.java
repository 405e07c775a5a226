/*
 * Medium-sized ribbon action that starts email sending by calling ImapHelper.sendEmail.
 */
package at.grid.themis.email.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.communication.email.ImapHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

@SuppressWarnings("serial")
public final class SendEmailAction extends ToggleRibbonAction implements ActionListener {

	public SendEmailAction() {
		super(	ResourceBundle.getBundle("at/grid/themis/email/action/Bundle"),
				"CTL_SendEmailAction",
				"at/grid/themis/email/media/email.gif",
				"MEDIUM");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event is ignored, so every trigger makes the same call with no arguments.
		ImapHelper.sendEmail();
	}

}
