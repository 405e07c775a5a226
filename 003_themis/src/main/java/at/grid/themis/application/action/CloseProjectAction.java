/*
 * Closes the open project from a ribbon toggle button. If no project is open, it returns to the
 * start screen. Otherwise it asks the user how to close, runs the close in a task with a counter
 * dialog, and shows the start screen again. The user's answer travels in a Closing object:
 * dontClose cancels the action, and withSave picks the progress message.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class CloseProjectAction extends ToggleRibbonAction implements ActionListener {

    public CloseProjectAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_CloseAction",
              "at/grid/themis/application/media/action_closeProject.gif", "TOP");
    }
    
  @Override
  public void actionPerformed(ActionEvent e) {
    ThemisApplication app = ThemisApplication.getInstance();  
    ThemisProject project = app.getProject();

    // check if any project is open. if not, 
    // show a warning and the start screen
    if ((project==null) || !project.isOpen()) {
      if (project != null) {
        Dialogs.getInstance().showWarningDialog(
            project.getResourceText("app.core.text.noproject", app.getLocale())
            );
      }
      ViewHelper.showStartScreen();
      return ;
    }
 
    Closing closing = THEMIS.getCloseProjectFeedback(new Closing());
    if (closing.dontClose) return;

    // The saving message is kept unless the user chose to close without saving.
    String msg = "progress.saving-project";
        if (!closing.withSave) {
          msg = "Das Projekt wird geschlossen ...";         
        }

    // ProjectHelper.closeProject receives the same Closing answer and the task's progress handle.
    ThemisTaskWithDialog.createTaskWithCounterDisableClose(msg, (ph) -> {
      ProjectHelper.closeProject(closing, ph);
        });
    ViewHelper.showStartScreen();

  }

}
