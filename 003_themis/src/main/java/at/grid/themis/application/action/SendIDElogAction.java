/*
 * Ribbon button, labelled through CTL_LogAction with a bug icon, that calls THEMIS.sendIDElog on
 * each click; building and sending the log happens there.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class SendIDElogAction extends DefaultRibbonAction implements ActionListener {

    public SendIDElogAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_LogAction",
              "at/grid/themis/application/media/bug.gif", "MEDIUM");
    }
    
  @Override
  public void actionPerformed(ActionEvent e) {
    THEMIS.sendIDElog();
  }

}
