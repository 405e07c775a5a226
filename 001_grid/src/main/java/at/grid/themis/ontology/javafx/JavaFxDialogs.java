/*
 * Static helpers that show blocking alerts with German button captions and a fixed "Achtung"
 * title.
 */
package at.grid.themis.ontology.javafx;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class JavaFxDialogs {
	public static boolean showYesNoDialog (String message) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Achtung");
		alert.setContentText(message);
		ButtonType yes = new ButtonType("Ja", ButtonBar.ButtonData.YES);
		ButtonType no = new ButtonType("Nein", ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(yes,no);
		Optional<ButtonType> result = alert.showAndWait();
		// Closing the alert without choosing a button gives an empty result, which counts as no.
		if (result.isPresent() && yes.equals(result.get())) {
			return true;
		} else {
			return false;
		}		
	}
	
	public static void showWarnDialog (String message) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle("Achtung");
		alert.setContentText(message);
		ButtonType okay = new ButtonType("Okay", ButtonBar.ButtonData.OK_DONE); 
		alert.getButtonTypes().setAll(okay);
		alert.showAndWait();	
	}
}
