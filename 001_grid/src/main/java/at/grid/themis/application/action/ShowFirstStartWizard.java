/*
 * Opens the JavaFX first-start setup wizard as a Swing dialog over the main window, but only while
 * no project is open.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.fx.firststart.FirstStartFxWizard;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ShowFirstStartWizard implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        // With a project open, an error dialog in German asks the user to close the project first,
        // and the wizard is not shown.
        if (ThemisApplication.getInstance().getProject().isOpen()) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Schließen Sie zunächst das Projekt und rufen Sie dann erneut die Funktion zum Einrichten von THEMIS auf.");
            return;
        }

        new FirstStartFxWizard().showAsSwingDialog(THEMIS.getMainWindow());
    }
}
