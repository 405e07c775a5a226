/*
 * Ribbon action that closes the open project after asking the user how to close it, then returns
 * to the start screen. Without an open project it only warns, when a project object exists, and
 * shows the start screen. The Closing answer decides whether to abort and which progress text the
 * dialog task shows while ProjectHelper closes the project.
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

/**
 * Action zum Schließen eines Projektes 
 */
public final class CloseProjectAction extends ToggleRibbonAction implements ActionListener {

  public CloseProjectAction() {    
    
    super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_CloseAction", 
      "at/grid/themis/application/media/action_closeProject.gif", "TOP");   
  }
  
    
  @Override
  public void actionPerformed(ActionEvent e){      
    
    ThemisApplication app = ThemisApplication.getInstance();
    
    // aktuell geöffnetes Projekt
    ThemisProject project = app.getProject();
    
    if (project == null || !project.isOpen() ){
      if (project != null) Dialogs.getInstance().showWarningDialog(project.getResourceText("app.core.text.noproject", app.getLocale()));
      ViewHelper.showStartScreen();
      return;
    }
    
    // The feedback fills a fresh Closing: dontClose ends the action without touching the project,
    // and withSave picks the progress text.
    Closing closing = THEMIS.getCloseProjectFeedback(new Closing());
    
    if ( closing.dontClose )
      return;
    
    //
    // Projekt schließen
    //
    String msg = "progress.saving-project";
    if ( ! closing.withSave ) {
      msg = "Das Projekt wird geschlossen ..."; 
    }
    
    // Closing runs as a task with a progress dialog, and the lambda receives that task's progress
    // handle.
    ThemisTaskWithDialog.createTask(msg, (ph) -> { ProjectHelper.closeProject(closing, ph); });
        
    // Willkommens-Screen einblenden
    ViewHelper.showStartScreen();
  }
}
