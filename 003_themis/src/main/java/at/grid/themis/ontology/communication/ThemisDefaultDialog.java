/*
 * Implements the dialog contract without any user interface: it writes each prompt to the current
 * project's logger and answers questions with fixed defaults. Methods fetch the project through
 * the application singleton at call time, so the logger and resource texts always come from
 * whichever project is current. Overloads that take params treat the message as a resource key and
 * fill its placeholders with MessageFormat. Several single-argument variants log the message
 * exactly as passed. Confirmations and yes/no choices answer false, option choices answer the last
 * index, and input prompts answer an empty string.
 */
package at.grid.themis.ontology.communication;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLock;

import java.text.MessageFormat;

public class ThemisDefaultDialog implements ThemisDialog {
	@Override
	public void showErrorDialog(String message) {
		// The message is used as a resource key, and the text found for it is logged at severe
		// level.
		String txt = ThemisApplication.getInstance().getProject().getResourceText(message);
		ThemisApplication.getInstance().getProject().getLogger().severe(txt);
	}

	@Override
	public void showErrorDialog(String message, Object[] params) {
		// MessageFormat fills {0}, {1} and so on from params by position; for example, the text
		// "Cannot read {0}" with params ["a.txt"] logs "Cannot read a.txt".
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().severe(txt);
	}

	@Override
	public void showErrorDialog(String message, String... params) {
		// Behaves like the array form, but callers pass the String arguments one by one.
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().severe(txt);
	}

	@Override
	public void showErrorDialog(String message, Exception e) {
		// The message is logged unchanged, with no resource lookup, and the stack trace goes to
		// standard error rather than the logger.
		ThemisApplication.getInstance().getProject().getLogger().severe(message);
		e.printStackTrace();
	}

	@Override
	public void showInfoDialog(String message) {
		ThemisApplication.getInstance().getProject().getLogger().info(message);
	}

	@Override
	public void showInfoDialog(String message, Object[] params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().info(txt);
	}
	
	@Override
	public void showInfoMessageDialog(String message, String title) {
		// Title and message are both looked up as resource keys and joined by a newline, with the
		// title first.
		String txt = ThemisApplication.getInstance().getProject().getResourceText(title) + "\n" + ThemisApplication.getInstance().getProject().getResourceText(message);
		ThemisApplication.getInstance().getProject().getLogger().info(txt);
	}

	@Override
	public void showWarningDialog(String message) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message);
	}

	@Override
	public void showWarningDialog(String message, Object[] params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt);
	}
	
	@Override
	public boolean showConfirmDialog(String message) {
		// No user can answer here, so the method always declines, and the logged suffix records
		// the default it took.
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning FALSE");
		return false;	
	}

	@Override
	public boolean showConfirmDialog(String message, String title, Object[] params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt + "\n  ... returning FALSE");
		return false;	
	}
	
	@Override
	public boolean showConfirmDialog(String message, String title) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning FALSE");
		return false;	
	}

	@Override
	public int showConfirmDialogWithOptions(String message, String title, String[] specOptions) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning last");
		// The last option is chosen: for ["Yes","No","Cancel"] the result is 2, and an empty array
		// yields -1.
		return specOptions.length-1;	
	}

	@Override
	public int showConfirmDialogWithOptions(String message, String title, Object[] params, String[] specOptions) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt + "\n  ... returning last");
		return specOptions.length-1;	
	}


	@Override
	public int showInfoOptionDialog(String message, String title, Object[] options) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning last");
		// Applies the same last-index rule to options of any type.
		return options.length-1;	
	}

	@Override
	public int showInfoOptionDialog(String message, String title, Object[] params, Object[] options) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt + "\n  ... returning last");
		return options.length-1;	
	}

	@Override
	public boolean showOptionDialog(String message, String title, Object[] options) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning FALSE");
		return false;	
	}


	@Override
	public String showInputDialog(String message, String title) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning ''");
		// An empty string means no input was given.
		return "";	
	}

	@Override
	public boolean showOpenLockedProjectDialog(String username, String openSince, String computer) {
		// The lock's user, time and computer are left out of the log entry, and opening a locked
		// project is always refused.
		ThemisApplication.getInstance().getProject().getLogger().warning("Trying to open locked project\n  ... returning FALSE");
		return false;	
	}

	@Override
	public boolean showOpenLockedProjectDialog(ThemisLock projectLock) {
		// Splits the lock into user name, lock time text and computer and reuses the string
		// overload, so both overloads refuse.
		return showOpenLockedProjectDialog(projectLock.getUserName(), projectLock.getLockTimeAsString(), projectLock.getUserComputer());
	}

	@Override
	public String showInputDialogFilled(String message, String title, String initialValue) {
		// The initial value is ignored, and the method returns the same empty answer as the plain
		// input prompt.
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning ''");
		return "";
	}


}
