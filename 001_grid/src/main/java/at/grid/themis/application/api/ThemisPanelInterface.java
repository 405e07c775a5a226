package at.grid.themis.application.api;

import javax.swing.JDialog;

/**
 * Interface for Windows to implement a preClose event.
 */
public interface ThemisPanelInterface {

	/**
	 * Called before the window closes. The result reports whether closing may go on.
	 */
	public boolean preClose();

	public void setDialog(JDialog d);

	public JDialog getDialog();
}
