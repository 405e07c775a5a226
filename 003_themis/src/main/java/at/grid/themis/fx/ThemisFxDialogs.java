/*
 * Static helpers that show JavaFX alerts, input prompts and file or directory choosers, then
 * return what the user picked. Most of them call showAndWait, which JavaFX allows only on its
 * application thread. showFxDialog provides that thread hop: it runs a dialog-showing Runnable on
 * the FX thread and blocks the caller until it finishes.
 */
package at.grid.themis.fx;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class ThemisFxDialogs {

	public static void showFxDialog(Runnable fxDialog){
		// On the FX thread the runnable runs inline, because queueing it with runLater and then
		// waiting would block the very thread that has to run it.
		if (Platform.isFxApplicationThread()) {
			fxDialog.run();
		} else {
			try {
				// The FutureTask lets the calling thread wait in get() until the FX thread has run
				// the dialog. An exception from the runnable comes out of get(), and it is
				// rethrown wrapped in a RuntimeException, as is an interruption.
				FutureTask<Void> task = new FutureTask<Void>(() -> {
					fxDialog.run();
					return null;
				});
				Platform.runLater(task);
				task.get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static boolean showYesNoDialog(String message){
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
		alert.setHeaderText(null);
		alert.showAndWait();
		// Closing the window without pressing a button leaves a result other than YES, so that
		// case counts as no.
		return ButtonType.YES == alert.getResult();
	}
	
	public static String showInputDialog(String message){
		// "Eingabe" is the text prefilled in the input field, and the message goes into the
		// header.
		TextInputDialog dialog = new TextInputDialog("Eingabe");
		dialog.setHeaderText(message);
		Optional<String> result = dialog.showAndWait();
		// Returns null when the user cancels instead of confirming.
		return result.orElse(null);
	}
	public static Alert showInformDialog(String message, ButtonType... buttons){
		Alert alert = new Alert(Alert.AlertType.INFORMATION, message, buttons);
		alert.setHeaderText(null);
		alert.showAndWait();
		return alert;
	}

	public static void showDetailsDialog(String title, String message, ButtonType... buttons){
		Dialog<Void> dialog = new Dialog<Void>();
		dialog.setTitle(title);
		TextArea textarea = ThemisFxFactory.createTextArea(message);
		textarea.setWrapText(true);
		textarea.setEditable(false);
		dialog.getDialogPane().setContent(textarea);
		dialog.getDialogPane().getButtonTypes().addAll(buttons);
		dialog.showAndWait();
	}
	
	public static Alert showWarnDialog(String message){
		
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle("Achtung");
		alert.setContentText(message);
		// This single custom button replaces the alert's default buttons.
		ButtonType okay = new ButtonType("Okay", ButtonBar.ButtonData.OK_DONE);
		alert.getButtonTypes().setAll(okay);
		alert.showAndWait();
		return alert;
	}
	
	public static Alert showErrorDialog(String message){
		Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
		alert.setHeaderText(null);
		alert.showAndWait();
		return alert;
	}
	
	public static File showFileChooser(String title, File root, String description, String... extensions){
		// Extensions are handed to the filter exactly as given, for example "*.csv".
		FileChooser.ExtensionFilter ef = new FileChooser.ExtensionFilter(description, extensions);
		return showFileChooser(null, title, root,ef);
	}
	
	public static File showFileChooser(String title, File root){
		return showFileChooser(null, title,root, null);	
	}
	
	public static File showFileChooser(Window window, String title, File root, FileChooser.ExtensionFilter ef){
		FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		// The root is used only if it is an existing directory; otherwise the chooser opens at its
		// own default location.
		if(root != null && root.isDirectory()){
			chooser.setInitialDirectory(root);
		}
		if(ef != null)
			chooser.setSelectedExtensionFilter(ef);
		
		// A null window leaves the dialog without an owner, and the result is null when the user
		// cancels.
		return chooser.showOpenDialog(window);
	}
	
	public static File showDirectoryChooser(){
		return showDirectoryChooser(null);
	}
	public static File showDirectoryChooser(File dir){
		return showDirectoryChooser(null, dir);
	}
	public static File showDirectoryChooser(Window stage, File dir){
		DirectoryChooser chooser = new DirectoryChooser();
		// As with the file chooser, a null or non-directory start is ignored, and a cancelled
		// dialog returns null.
		if(dir != null && dir.isDirectory()){
			chooser.setInitialDirectory(dir);	
		}
		return chooser.showDialog(stage);
	}
}
