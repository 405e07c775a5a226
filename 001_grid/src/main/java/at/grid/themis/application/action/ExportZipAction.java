/*
 * Ribbon action that opens the dialog for exporting project data as a Themis file. Before that it
 * runs three license checks, any of which may stop the action, and then requires an open project.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ExportThemisFilePanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action zum Exportieren eines Ordners als Theimsdatei
 */
public final class ExportZipAction extends ToggleRibbonAction {
  
  ThemisApplication app = ThemisApplication.getInstance();
  /**
   * Both fields are read once when the action object is created, so the project checked below is
   * the one that was open at that time.
   */
  ThemisProject project = app.getProject();
  
  public ExportZipAction() {    
    super( ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ExportZipAction", 
      "at/grid/themis/application/media/action_zip_export.gif", "TOP");    
  }
  
  @Override
  public void actionPerformed( ActionEvent e) {
    
    // Prüfung Lizenz verfügbar
    if ( ThemisLicense.isActionDeniedForNoProject(app)) return;

    // Prüfung nicht Viewer
    if ( ThemisLicense.isActionDeniedForViewer(app)) return;
    
    // Prüfung nicht BS
    if ( ThemisLicense.isActionDeniedForBSbuch(app)) return;
    
    // Prüfung Projekt gewählt
    if ( project == null || !project.isOpen()){
      Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale())); 
      return; 
    }

    ExportThemisFilePanel panel = new ExportThemisFilePanel();

    // The panel runs the export dialog itself; nothing is returned to this action.
    panel.showDialog();

  }
}
