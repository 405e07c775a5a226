/*
 * Downloads and runs a manual update, but only when the license has maintenance; otherwise the
 * event does nothing. The work runs in a task with a dialog, and any exception is logged, printed
 * and shown to the user rather than propagated.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.UpdateManager2;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Aktion zum Herunterladen und Ausführen des THEMIS Updates
 */
public final class UpdateThemisAction implements ActionListener {
	
  ResourceBundle bundle= ResourceBundle.getBundle("at/grid/themis/application/Bundle");
  
  @Override
  public void actionPerformed(ActionEvent e) {
      if( THEMIS.getLicense().hasMaintenance() )
      {
    	ThemisTaskWithDialog.createTask("task.downloading-update", ph->{
    		try{
    			UpdateManager2 um=new UpdateManager2();
    			// Marks this run as a manual update before it executes with the task's progress
    			// handle.
    			um.setManualUpdate(true);
    			um.execute(ph);
    		}catch(Exception ex)
			{
				ThemisApplication.getInstance().getProject().getLogger().severe( "Error while updating: "+ex.getMessage() );
    			ex.printStackTrace();
    			ThemisApplication.getInstance().getDialog().showErrorDialog("Fehler beim THEMIS Update", ex);
			}
    	});
      }
  }
  

}
