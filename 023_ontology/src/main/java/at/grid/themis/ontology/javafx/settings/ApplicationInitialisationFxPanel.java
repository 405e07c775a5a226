/*
 * Declares a dialog type that adds nothing of its own and inherits all behaviour from
 * JavaFxDialog.
 */
package at.grid.themis.ontology.javafx.settings;

import at.grid.themis.ontology.javafx.JavaFxDialog;

public class ApplicationInitialisationFxPanel extends JavaFxDialog {
}
