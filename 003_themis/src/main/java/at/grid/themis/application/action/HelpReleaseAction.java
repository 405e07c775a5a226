/*
 * Ribbon button that shows the release notes dialog, owned by the main window, on each click. Its
 * label and announcement icon come from the shared action Bundle under CTL_HelpReleaseAction.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.fx.whatsnew.WhatsNew;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class HelpReleaseAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Captured at construction time, so the project is whatever was open when the button was
     * built; actionPerformed does not use it.
     */
    ThemisApplication app = ThemisApplication.getInstance();  
    ThemisProject project = app.getProject();
 
    public HelpReleaseAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_HelpReleaseAction",
              "at/grid/themis/application/media/announcement.png", "MEDIUM");
    }
    
  @Override
  public void actionPerformed(ActionEvent e) {
    WhatsNew.show(THEMIS.getMainWindow(), true);
  }

}
