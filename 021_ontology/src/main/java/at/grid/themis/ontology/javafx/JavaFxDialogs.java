/*
 * Static helpers that show blocking JavaFX prompts with German titles and button labels, and
 * return the user's choice.
 */
package at.grid.themis.ontology.javafx;

import java.io.File;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

public class JavaFxDialogs {

	public static boolean showYesNoDialog(String message) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Achtung");
		alert.setContentText(message);

		ButtonType yes = new ButtonType("Ja", ButtonBar.ButtonData.YES);
		ButtonType no = new ButtonType("Nein", ButtonBar.ButtonData.NO);

		alert.getButtonTypes().setAll(yes, no);

		Optional<ButtonType> result = alert.showAndWait();
		// Closing the alert without pressing a button gives an empty result, which counts as no;
		// only the Ja button returns true.
		return result.isPresent() && yes.equals(result.get());
	}

	public static String showInputDialog(String message) {
		// The field starts prefilled with the text Eingabe, and cancelling returns null rather
		// than an empty string.
		TextInputDialog dialog = new TextInputDialog("Eingabe");
		dialog.setHeaderText(message);
		return dialog.showAndWait().orElse(null);
	}

	public static void showWarnDialog(String message) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle("Achtung");
		alert.setContentText(message);

		ButtonType okay = new ButtonType("Okay", ButtonBar.ButtonData.OK_DONE);

		alert.getButtonTypes().setAll(okay);

		alert.showAndWait();
	}

	public static File showDirectoryChooser() {
		return showDirectoryChooser(null);
	}

	public static File showDirectoryChooser(File dir) {
		return showDirectoryChooser(null, dir);
	}

	public static File showDirectoryChooser(Window stage, File dir) {
		DirectoryChooser chooser = new DirectoryChooser();

		// A missing path or a plain file is ignored, and the chooser opens at its default
		// location; with a null owner the chooser is not tied to a window, and cancelling returns
		// null.
		if (dir != null && dir.isDirectory()) {
			chooser.setInitialDirectory(dir);
		}

		return chooser.showDialog(stage);
	}
}
