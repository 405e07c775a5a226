/*
 * Each helper blocks until the user closes the alert. It then returns either the alert, whose
 * getResult holds the pressed button, or a yes/no answer.
 */
package at.grid.themis.ontology.javafx;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Helpers that show modal JavaFX alerts without a header text.
 */
public class ThemisAlert {

    public static Alert confirm(String text, ButtonType... buttons) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, buttons);
        alert.setHeaderText(null);
        // showAndWait blocks and must be called on the JavaFX application thread; anywhere else it
        // throws IllegalStateException.
        alert.showAndWait();
        return alert;
    }

    public static boolean confirmYesNo(String text) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.YES, ButtonType.NO);
        alert.setHeaderText(null);
        alert.showAndWait();
        // True only for YES; NO or any other result gives false.
        return ButtonType.YES == alert.getResult();
    }

    public static Alert inform(String text, ButtonType... buttons) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, text, buttons);
        alert.setHeaderText(null);
        alert.showAndWait();
        return alert;
    }

    public static Alert error(String text) {
        // Offers OK as the only button.
        Alert alert = new Alert(Alert.AlertType.ERROR, text, ButtonType.OK);
        alert.setHeaderText(null);
        alert.showAndWait();
        return alert;
    }

}
