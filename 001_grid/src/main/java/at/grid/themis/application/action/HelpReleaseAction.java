/*
 * Ribbon action that opens the what's-new part of the handbook through THEMIS; its label key,
 * announcement icon and the MEDIUM setting are handed to the ribbon base class.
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
 * Action zum Öffnen der Neuerungen im Handbuch.
 */
public final class HelpReleaseAction extends DefaultRibbonAction implements ActionListener {
  
  // aktuell geöffnete App 
  ThemisApplication app = ThemisApplication.getInstance();

  // aktuell geöffnetes Projekt
  ThemisProject project = app.getProject();
    
  public HelpReleaseAction() {
    
    super( ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_HelpReleaseAction", 
      "at/grid/themis/application/media/announcement.png", "MEDIUM");    
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // No project or license check comes first, so this works whether or not a project is open.
    THEMIS.openHandbookWhatsNew();
  }
}
