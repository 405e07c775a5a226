/*
 * Opens the license activation panel as a Swing dialog over the application's main window each
 * time the action fires.
 */
package at.grid.themis.application.license;

import at.grid.themis.application.THEMIS;
import at.grid.themis.fx.license.LicenseActivationFxPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class LicenseManagerAction implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		//show the license activation dialog
		new LicenseActivationFxPanel().showAsSwingDialog(THEMIS.getMainWindow());
	}
}
