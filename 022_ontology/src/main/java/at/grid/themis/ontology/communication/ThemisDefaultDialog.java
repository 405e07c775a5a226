/*
 * Implements the dialog interface with no user interaction, writing each message to the project
 * logger of the application singleton at severe, info or warning level. Questions get fixed
 * answers: confirmations and yes/no options give false, option choosers give the last index and
 * inputs give an empty string, and the answer is appended to the logged text. Some overloads first
 * resolve the message as a resource key and fill it with MessageFormat, while others log the
 * argument unchanged.
 */
package at.grid.themis.ontology.communication;

import at.grid.themis.ontology.ThemisApplication;

import java.text.MessageFormat;

public class ThemisDefaultDialog implements ThemisDialog {
	@Override
	public void showErrorDialog(String message) {
		// The message is treated as a resource key, and the resolved text is what gets logged.
		String txt = ThemisApplication.getInstance().getProject().getResourceText(message);
		ThemisApplication.getInstance().getProject().getLogger().severe(txt);
	}

	@Override
	public void showErrorDialog(String message, Object[] params) {
		// MessageFormat fills numbered placeholders from params; for example, resolved text "Datei
		// {0} fehlt" with params {"a.zip"} logs "Datei a.zip fehlt".
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().severe(txt);
	}

	@Override
	public void showErrorDialog(String message, String... params) {
		// The cast passes the string array as the whole argument list rather than as one single
		// argument.
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), (Object[]) params);
		ThemisApplication.getInstance().getProject().getLogger().severe(txt);
	}
	
	@Override
	public void showErrorDialog(String message, Exception ex) {
		// This overload logs the message as given, without resource lookup, and prints the stack
		// trace to standard error.
		ThemisApplication.getInstance().getProject().getLogger().severe(message);
		ex.printStackTrace();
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
		// Title and message are resolved separately and joined by a newline.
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
		// Always answers false; the message is logged raw, unlike the overload that takes params.
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning FALSE");
		return false;
	}

	@Override
	public boolean showConfirmDialog(String message, String title, Object[] params) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt  + "\n  ... returning FALSE");
		return false;
	}
	@Override
	public boolean showConfirmDialog(String message, String title) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message + "\n  ... returning FALSE");
		return false;
	}

	@Override
	public int showConfirmDialogWithOptions(String message, String title, String[] specOptions) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message  + "\n  ... returning last");
		// Picks the last option, for example 2 for three options; an empty array yields -1.
		return specOptions.length-1;
	}

	@Override
	public int showConfirmDialogWithOptions(String message, String title, Object[] params, String[] specOptions) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt  + "\n  ... returning last");
		return specOptions.length-1;
	}

	@Override
	public int showInfoOptionDialog(String message, String title, Object[] options) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message  + "\n  ... returning last");
		// Same last-index rule as the confirm variants, applied to the options array.
		return options.length-1;
	}

	@Override
	public int showInfoOptionDialog(String message, String title, Object[] params, Object[] options) {
		String txt = MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText(message), params);
		ThemisApplication.getInstance().getProject().getLogger().warning(txt  + "\n  ... returning last");
		return options.length-1;
	}

	@Override
	public boolean showOptionDialog(String message, String title, Object[] options) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message  + "\n  ... returning FALSE");
		return false;
	}

	@Override
	public String showInputDialog(String message, String title) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message  + "\n  ... returning ''");
		// Answers with an empty string rather than null, whatever the title.
		return "";
	}

	@Override
	public boolean showOpenLockedProjectDialog(String username, String openSince, String computer) {
		// The lock details passed in are not logged, and opening a locked project is always
		// refused.
		ThemisApplication.getInstance().getProject().getLogger().warning("Trying to open locked project" + "\n  ... returning FALSE");
		return false;
	}

	@Override
	public String showInputDialogFilled(String message, String title, String initialValue) {
		ThemisApplication.getInstance().getProject().getLogger().warning(message  + "\n  ... returning ''");
		return "";
	}

}
