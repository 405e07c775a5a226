/*
 * Ribbon action that opens the dialog for importing a Themis file. Viewer and BS license checks
 * can stop it first, and it refuses with a warning when the project is working directly on a
 * .themis file.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ImportThemisFilePanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action zum Importieren einer Theimsdatei
 */
public final class ImportZipAction extends ToggleRibbonAction {
  
  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();
  
  public ImportZipAction() {    
    super( ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ImportZipAction", 
      "at/grid/themis/application/media/action_zip_import.gif", "TOP");    
  }
  
  @Override
  public void actionPerformed( ActionEvent e) {
    
    // Prüfung nicht Viewer
    if ( ThemisLicense.isActionDeniedForViewer(app)) return;
    
    // Prüfung nicht BS
    if ( ThemisLicense.isActionDeniedForBSbuch(app)) return;
    
    // Unlike the export action there is no open-project check; the project read when the action
    // was created is asked whether it edits a .themis file directly.
    if ( project.isThemisFileDirectAccess() ){
      Dialogs.getInstance().showWarningDialog("Sie bearbeiten eine *.themis Datei. Diese Funktion ist deshalb nicht verfügbar.");
      return; 
    }
    
    ImportThemisFilePanel panel = new ImportThemisFilePanel(null);
    
    panel.showDialog();
    
  }
}
