/*
 * Declares the dialog operations the ontology layer uses to report errors, information and
 * warnings and to ask the user questions. Notification methods return nothing. Confirmations
 * return a boolean, option dialogs return an index into the options given, and input dialogs
 * return the entered text. In the default implementation, params fill MessageFormat placeholders
 * in the message text. The lock overload lets callers pass a lock instead of its separate fields.
 */
package at.grid.themis.ontology.communication;

import at.grid.themis.ontology.ThemisLock;

public interface ThemisDialog {
	public void showErrorDialog(String message);
	public void showErrorDialog(String message, Object[] params);
	public void showErrorDialog(String message, String... params);
	public void showErrorDialog(String message, Exception e);
	
	public void showInfoDialog(String message);
	public void showInfoDialog(String message, Object[] params);
	public int showInfoOptionDialog(String message, String title, Object[] options);
	public int showInfoOptionDialog(String message, String title, Object[] params, Object[] options);
	public void showInfoMessageDialog(String message, String title);

	
	public void showWarningDialog(String message);
	public void showWarningDialog(String message, Object[] params);
	
	public boolean showConfirmDialog(String message);
	public boolean showConfirmDialog(String message, String title);
	/**
	 * Declared as varargs, so callers can list values directly, and implementations may override
	 * it with an Object[] parameter.
	 */
	public boolean showConfirmDialog(String message, String title, Object... params);
	public int showConfirmDialogWithOptions(String message, String title, String[] specOptions);
	public int showConfirmDialogWithOptions(String message, String title,  Object[] params, String[] specOptions);
	
	public boolean showOptionDialog(String message, String title, Object[] options);
	
	public String showInputDialog(String message, String title);
	
	public boolean showOpenLockedProjectDialog(String username, String openSince, String computer);
	public boolean showOpenLockedProjectDialog(ThemisLock projectLock);

	public String showInputDialogFilled(String message, String title, String initialValue);

}
