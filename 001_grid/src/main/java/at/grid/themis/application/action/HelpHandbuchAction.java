/*
 * Ribbon action that opens the full handbook through THEMIS; its label key, icon path and the
 * MEDIUM setting are handed to the ribbon base class.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Action zum Öffnen des Handbuchs.
 */
public final class HelpHandbuchAction extends DefaultRibbonAction implements ActionListener {
  
  // aktuell geöffnete App 
  ThemisApplication app = ThemisApplication.getInstance();

  // aktuell geöffnetes Projekt
  ThemisProject project = app.getProject();
    
  public HelpHandbuchAction() {
    
    super( ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_HelpHandbuchAction", 
      "at/grid/themis/application/media/action_handbuch.gif", "MEDIUM");    
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // No project or license check comes first, so the handbook opens whether or not a project is
    // open.
    THEMIS.openHandbookFull();
  }
}
