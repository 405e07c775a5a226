/*
 * Shows the about panel in a dialog whose title comes from the package bundle and whose only
 * button is a localized close label.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.AboutPanel;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class AboutAction implements ActionListener{

  ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
  
  @Override
  public void actionPerformed(ActionEvent e) {
    
    // The project is used here only to look up the localized text for the close button.
    ThemisProject project = ThemisApplication.getInstance().getProject();
    
    AboutPanel panel = new AboutPanel();
    
    // The one-element option array gives the dialog a single close button.
    Dialogs.getInstance().showDialog(panel, bundle.getString("AboutAction.dialogTitle.text"), 
      new String[] { project.getResourceText("dialog.close")});
    
  }
}
