/*
 * Lets the user pick a demo project template and write it into a chosen folder. Each action event,
 * unless the license denies it to viewers, opens a JavaFX selection panel inside a Swing dialog
 * with cancel and save buttons. Save asks for a target folder, starting from the last one used,
 * stores that choice, and then saves the template under a progress dialog, showing the resulting
 * file when saving succeeds.
 */
package at.grid.themis.application.action;

import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.demo.SelectDemoProjectFxPanel;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateDescription;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Aktion zum Entpacken eines Demoprojekts in einen Ordner
 */
public final class UnpackDemoProjectsAction implements ActionListener {
  private final ThemisApplication app = ThemisApplication.getInstance();
  /**
   * The project is fetched once when this action is constructed and reused by every later event.
   */
  private final ThemisProject project = app.getProject();
  
  @Override
  public void actionPerformed(ActionEvent e) {
      if( ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance()) ) return ;

      JavaFxSwingDialog dlg=new JavaFxSwingDialog("demoprojects", 800, 600);
      SelectDemoProjectFxPanel fx=new SelectDemoProjectFxPanel();
      
      JavaFxDialog fxDialog=new JavaFxDialog(fx);
      fxDialog.addCancelButton("Abbrechen").setOnAction(ev->{
        fxDialog.closeDialog();
        dlg.close();
      });
      fxDialog.addSaveButton("Speichern").setOnAction(ev->{
        TemplateDescription currentItem = fx.getCurrentItem();
        if( currentItem==null )
        {
          Dialogs.showErrorDialog("Es ist nichts ausgewählt");
        } else {
          File sel = app.getSettings().getFolderDemoUnpack().getValue(false); 
          File fld = new ThemisFileDialog("Ordner auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, sel, null, null, null, false).getSelectedFile();
          // A cancelled folder dialog gives null, and then nothing is saved and the stored folder
          // is left unchanged.
          if( fld!=null ){
              app.getSettings().getFolderDemoUnpack().setValue(fld);
              BaseProgressUtils.showProgressDialogAndRun(new Runnable() {
                @Override
                public void run() {
                  // The result dialog appears only if saving returned true; the file shown is the
                  // template's file-to-show name resolved inside the chosen folder.
                  if( currentItem.saveToFile(fld) )
                    THEMIS.showFileResultDialog(new File(fld, currentItem.getFileToShow().getName()), currentItem.doShow());   
                }
              }, project.getResourceText("Daten speichern"));
          }
        }
      });
        
      dlg.setContent(fxDialog);
      dlg.show();
  }
  

}
