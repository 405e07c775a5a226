/*
 * Menu action that hands sending the IDE log entirely to THEMIS.sendIDElog; it holds no state and
 * checks nothing first.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action zum Senden des IDE-Logs.
 */
public final class SendIDElogAction implements ActionListener {

  public SendIDElogAction(){
  }

  @Override
  public void actionPerformed(ActionEvent e){

    THEMIS.sendIDElog();    
  }
  
  
}
