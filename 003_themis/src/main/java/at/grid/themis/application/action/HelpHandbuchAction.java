/*
 * Medium-sized ribbon button that opens the full handbook through ThemisUtil. Its label and icon
 * come from the shared action Bundle under CTL_HelpHandbuchAction.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class HelpHandbuchAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Read once when the action is constructed; actionPerformed uses neither field.
     */
    ThemisApplication app = ThemisApplication.getInstance();  
    ThemisProject project = app.getProject();
 
    public HelpHandbuchAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_HelpHandbuchAction",
              "at/grid/themis/application/media/action_handbuch.gif", "MEDIUM");
    }
    
  @Override
  public void actionPerformed(ActionEvent e) {
    ThemisUtil.openHandbookFull();
  }

}
