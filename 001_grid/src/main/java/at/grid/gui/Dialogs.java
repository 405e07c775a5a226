package at.grid.gui;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Static message and confirmation dialogs (JOptionPane) over the active window. Without a display
 * the messages go to standard error and confirmations count as "no".
 */
public class Dialogs {

	private static final String[] OPTIONS_YES_NO = new String[] { "Ja", "Nein" };

	private Dialogs() {
	}

	private static Window parent() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	private static void show(String message, String title, int type) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(title + ": " + message);
			return;
		}
		JOptionPane.showMessageDialog(parent(), message, title, type);
	}

	public static void showErrorDialog(String message) {
		show(message, "Fehler", JOptionPane.ERROR_MESSAGE);
	}

	/** The exception text is shown below the message. */
	public static void showErrorDialog(String message, Exception ex) {
		show(ex == null ? message : message + "\n\n" + ex, "Fehler", JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarningDialog(String message) {
		show(message, "Warnung", JOptionPane.WARNING_MESSAGE);
	}

	public static void showInfoDialog(String message) {
		show(message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/** True only if "Ja" is chosen. */
	public static boolean showConfirmDialog(String message) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println("Frage: " + message + " -> Nein");
			return false;
		}
		return JOptionPane.showOptionDialog(parent(), message, "Frage", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, OPTIONS_YES_NO, OPTIONS_YES_NO[0]) == JOptionPane.YES_OPTION;
	}
}
