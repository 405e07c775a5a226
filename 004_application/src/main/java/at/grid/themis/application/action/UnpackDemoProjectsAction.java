/*
 * Lets the user pick a demo project in a JavaFX panel hosted in a Swing dialog, and unpack it into
 * a chosen folder. A viewer license stops the action at once. Saving asks for a target folder,
 * stores that folder in the settings as the next starting folder, and runs the unpacking under a
 * progress dialog.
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
 * Demoprojekte auspacken.
 */
public final class UnpackDemoProjectsAction implements ActionListener
{
   /**
    * The application and project are read once, when the action object is created, and reused for
    * every invocation.
    */
   private final ThemisApplication app = ThemisApplication.getInstance();
   private final ThemisProject project = app.getProject();
   
   /** {@inheritDoc} */
   @Override
   public void actionPerformed (ActionEvent e)
   {

      if (ThemisLicense.isActionDeniedForViewer (ThemisApplication.getInstance ()))
      {
         return;
      }
      
      // The Swing host window is 800 by 600 and is parented to the main window.
      JavaFxSwingDialog dlg = new JavaFxSwingDialog ("demoprojects", 800, 600).setParentFrame(THEMIS.getMainWindow());
      
      // Panel zur Auswahl des Demoprojekts
      SelectDemoProjectFxPanel fx = new SelectDemoProjectFxPanel();
      
      JavaFxDialog fxDialog = new JavaFxDialog(fx);
      // Cancel closes both the JavaFX content and its Swing host.
      fxDialog.addCancelButton("Abbrechen").setOnAction(ev -> {
            fxDialog.closeDialog();
            dlg.close();
         });
         
      fxDialog.addSaveButton("Speichern").setOnAction(ev -> {

            final TemplateDescription currentItem = fx.getCurrentItem();

            if (currentItem == null)
            {
                Dialogs.showErrorDialog("Es ist nichts ausgewählt");
            }
            else
            {
               File sel = app.getSettings().getFolderDemoUnpack().getValue(false);
               final File fld = new ThemisFileDialog("Ordner auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, sel, null, null, null, false).getSelectedFile();
   
               if (fld != null)
               {
                  // The folder is stored before unpacking starts, so it is kept even if saving
                  // fails.
                  app.getSettings().getFolderDemoUnpack().setValue(fld);
   
                   BaseProgressUtils.showProgressDialogAndRun(new Runnable()
                   {
                      @Override
                      public void run()
                      {
                            // The result dialog appears only when saving reports success. The file
                            // it shows is the item's file name resolved inside the target folder.
                            if (currentItem.saveToFile(fld))
                            {
                               THEMIS.showFileResultDialog(new File(fld, currentItem.getFileToShow().getName()), currentItem.doShow());
                            }
                      }
                   }, project.getResourceText("Daten speichern"));
               }
            }
         });

      dlg.setContent(fxDialog);
      dlg.show();
   }
}
