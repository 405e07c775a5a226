/*
 * Menu action that lets the user pick a project folder in a directory dialog and opens it through
 * ProjectHelper. It first refuses when every floating license is taken or no license allows the
 * action. The dialog starts in the folder stored in the settings and uses the folder filter from
 * THEMIS.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

/**
 * Action zum Öffnen der einzelnen Themis-Projekte.
 */
public final class OpenProjectAction implements ActionListener {

  ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
  
  public OpenProjectAction(){
  }
  
  @Override
  public void actionPerformed(ActionEvent e){
    
    ThemisApplication app = ThemisApplication.getInstance();
    
    // Prüfung viele Clients nutzen das gleiche floating
    if ( app.getLicense().allLicensesInUse()){
      // The floating check runs before the general license check, so the user gets the specific
      // all-in-use message.
      app.getDialog().showWarningDialog(app.getProject().getResourceText("license.floating-all-in-use", app.getLocale()));
      return;
    }

    // Prüfung Lizenz verfügbar
    if ( ThemisLicense.isActionDeniedWithoutLicense( app )) {
      return;
    }
    
    //
    // Ordner wählen
    //
    // öffnet Systemeigenes Verzeichnis
    File f = new ThemisFileDialog(bundle.getString("OpenProjectAction.openProject.text"), 
      ThemisFileDialog.DIALOGTYPE.DIRECTORY, 
      app.getSettings().getFolderOpenProject().getValue(true), null, 
      THEMIS.getFolderFilter(), null, false).getSelectedFile();
    
    // A cancelled dialog yields null and ends the action without a message.
    if ( f != null){
      
      // A folder without a parent is a file system root, such as / or C:\, and is rejected as a
      // project folder.
      if ( f.getParentFile() == null ) {
        Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("OpenProjectPanel.checkRootFolder.text"));
        return;
      }
      
      // Projekt öffnen    
      ProjectHelper.openProject(new ThemisFolder(f), false, null); 
    }
  }
}
