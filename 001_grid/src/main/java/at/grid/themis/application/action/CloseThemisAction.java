/*
 * Menu action that exits the whole application through the platform lifecycle manager, which runs
 * the usual shutdown handling.
 */
package at.grid.themis.application.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.LifecycleManager;

/**
 * Action zum Schließen der Themis-Anwendung
 */
public final class CloseThemisAction implements ActionListener {

  public CloseThemisAction(){
  }
  
  @Override
  public void actionPerformed(ActionEvent e){
    LifecycleManager.getDefault().exit();
  }
}
