package at.grid.themis.application.action;

import at.grid.themis.application.ThemisLocalProjectsPanel;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Action zum Anzeigen und Öffnen der lokalen Projekte
 */
public final class LocalProjectsAction implements ActionListener {

  public LocalProjectsAction() {
  }
  
  @Override
  public void actionPerformed(ActionEvent e){
   
    
    //
    // zum Schutz vor Fehlbedienung
    //
    if (ThemisApplication.getInstance().getProject().isOpen()){
      // Refused while a project is open, so the list cannot be used to open another project over
      // it.
      ThemisApplication.getInstance().getDialog().showErrorDialog("Diese Funktion ist nicht verfügbar, wenn ein Projekt geöffnet ist.");
      return;
    }
    
    //
    // Panel mit Tabelle anzeigen
    //
    ThemisLocalProjectsPanel panel = new ThemisLocalProjectsPanel();
    panel.showDialog();
    
    // Opens only if the user confirmed and a folder is selected.
    if ( panel.doOpenProject() && panel.getSelectedThemisFile() != null ) {
      // Projekt öffnen mit modalem Dialog
      ThemisProgressHandler ph = new ThemisProgressHandler(
        ThemisApplication.getInstance().getProject().getResourceText("app.core.text.openproject", ThemisApplication.getInstance().getLocale()),                                          
        11
      );
      
      ThemisFolder f = panel.getSelectedThemisFile();
      
      // Aufgabe erzeugen
      Runnable runner = new Runnable() {
        // Switches to 11 determinate steps, matching the count given to the handler, opens the
        // selected folder and then calls done.
        @Override
        public void run() {
          
          // Status setzen
          ph.switchToDeterminate(11);

          ThemisApplication.getInstance().getProject().open(f, null, null, true, false, false, true, false, ph);          
                    
          // Anzeige des Fortschrittsbalkens beenden            
          ph.done();
        }
      };
      
      // den lang laufenden Prozess starten   
      // Diese MODALE !!! Progress-Anzeige blockiert den Benutzer vom sinnlosen rumklicken !!!            
      BaseProgressUtils.showProgressDialogAndRun(runner, ph.getProgressHandle(), true);
    }
  }
}
