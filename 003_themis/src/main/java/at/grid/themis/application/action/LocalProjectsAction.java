/*
 * Lets the user pick a locally stored project from a panel and opens it, but only while no project
 * is open. The panel's result is read right after showDialog returns, and the opening runs as a
 * JavaFX task with a progress dialog.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.ThemisLocalProjectsPanel;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.application.Platform;

public final class LocalProjectsAction implements ActionListener {

  @Override
  public void actionPerformed(ActionEvent e) {
    // Refuses with an error dialog while a project is open.
    if (ThemisApplication.getInstance().getProject().isOpen()) {
      ThemisApplication.getInstance().getDialog().showErrorDialog("Diese Funktion ist nicht verfügbar, wenn ein Projekt geöffnet ist.");
      return;
    }
    ThemisLocalProjectsPanel panel = new ThemisLocalProjectsPanel();
    panel.showDialog();
    // Opening happens only if the user confirmed and actually selected a project.
    if (panel.doOpenProject() && panel.getSelectedProject() != null) {
      // the progress stage is built on the JavaFX thread; the menu action runs on the Swing thread
      Platform.runLater(() -> ThemisTaskWithFxDialog.createTask(ThemisApplication.getInstance().getProject().getResourceText("app.core.text.openproject"), 
          (ph) -> {
            // The progress handle becomes a determinate bar with 11 steps before openProject
            // reports progress through it.
            ph.switchToDeterminate(11);
            ThemisFolder f = panel.getSelectedProject();
            ThemisApplication.getInstance().getProject().openProject(f, false, ph);        
          }));
    }
  }
  
}
