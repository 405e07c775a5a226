/*
 * Static helpers that show modal JavaFX alerts, a text input dialog, a read-only text details
 * dialog and file and directory choosers, each waiting until the user answers. Choosers called
 * without a window pass null as owner.
 */
package at.grid.themis.fx;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

public class ThemisFxDialogs {


	public static boolean showYesNoDialog(String message) {
		Alert alert = new Alert(AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
		alert.setHeaderText(null);
		alert.showAndWait();

		// Any result other than YES, such as NO or no result at all, yields false.
		return ButtonType.YES == alert.getResult();
	}

	public static String showInputDialog(String message) {
		// The constructor argument pre-fills the field with "Eingabe", which is returned if the
		// user confirms without editing; cancelling gives null.
		TextInputDialog dialog = new TextInputDialog("Eingabe");
		dialog.setHeaderText(message);
		Optional<String> result = dialog.showAndWait();
		return result.orElse(null);
	}
	
	public static Alert showInformDialog(String message, ButtonType... buttons) {
		// The given buttons go to the Alert constructor; the Alert is returned so callers can read
		// its result.
		Alert alert = new Alert(AlertType.INFORMATION, message, buttons);
		alert.setHeaderText(null);
		alert.showAndWait();
		return alert;
	}

	public static void showDetailsDialog(String title, String message, ButtonType... buttons) {
		final Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle(title);
		// The message sits in a wrapping, read-only text area, so long text can be scrolled and
		// selected.
		final TextArea textarea = ThemisFxFactory.createTextArea(message);
		textarea.setWrapText(true);
		textarea.setEditable(false);
		dialog.getDialogPane().setContent(textarea);
		dialog.getDialogPane().getButtonTypes().addAll(buttons);
		dialog.showAndWait();
	}

	public static Alert showWarnDialog(String message) {
		Alert alert = new Alert(AlertType.WARNING);
		alert.setTitle("Achtung");
		alert.setContentText(message);
		final ButtonType okay = new ButtonType("Okay", ButtonData.OK_DONE);
		// setAll replaces the default buttons with the single Okay button.
		alert.getButtonTypes().setAll(okay);
		alert.showAndWait();
		return alert;
	}

	public static Alert showErrorDialog(String message) {
		Alert alert = new Alert(AlertType.ERROR, message, ButtonType.OK);
		alert.setHeaderText(null);
		alert.showAndWait();
		return alert;
	}

	public static File showFileChooser(String title, File root, String description, String... extensions) {
		// Extensions are patterns such as "*.txt"; the filter becomes the chooser's only and
		// selected one.
		ExtensionFilter ef = new ExtensionFilter(description, extensions);
		return showFileChooser(null, title, root, ef);
	}
	
	public static File showFileChooser(String title, File root) {
		return showFileChooser(null, title, root, null);
	}

	public static File showFileChooser(Window window, String title, File root, ExtensionFilter ef) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		// A root that is null or not an existing directory is ignored, leaving the platform's
		// default location.
		if (root != null && root.isDirectory()) {
			chooser.setInitialDirectory(root);
		}
		if (ef != null) {
			// the selected filter only takes effect if it is one of the chooser's filters
			chooser.getExtensionFilters().add(ef);
			chooser.setSelectedExtensionFilter(ef);
		}
		// Returns null when the user cancels.
		File result = chooser.showOpenDialog(window);
		return result;
	}
	
	public static File showDirectoryChooser() {
		return showDirectoryChooser(null);
	}
	public static File showDirectoryChooser(File dir) {
		return showDirectoryChooser(null, dir);
	}
	public static File showDirectoryChooser(Window stage, File dir) {
		DirectoryChooser chooser = new DirectoryChooser();
		// Same rule as the file chooser's root; the result is null on cancel.
		if (dir != null && dir.isDirectory()) {
			chooser.setInitialDirectory(dir);
		}
		File selectedDirectory = chooser.showDialog(stage);
		return selectedDirectory;
	}


}
