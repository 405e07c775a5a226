/*
 * Asks the user for a folder and opens it as a project. The folder dialog starts in the folder
 * stored in the settings for opening projects and offers entries accepted by the application's
 * folder filter. A root folder is refused with a warning, and any other folder is passed to the
 * project helper.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

/**
 * Öffnet ein Projekt aus einem ausgewählten Ordner.
 */
public final class OpenProjectAction implements ActionListener
{
   ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");

   /** {@inheritDoc} */
   @Override
   public void actionPerformed (ActionEvent e)
   {
      ThemisApplication app = ThemisApplication.getInstance();

      // A null result, such as when nothing is chosen, ends the action without any message.
      File f = new ThemisFileDialog(bundle.getString("OpenProjectAction.openProject.text"),
         ThemisFileDialog.DIALOGTYPE.DIRECTORY, app.getSettings().getFolderOpenProject().getValue(true),
         null, THEMIS.getFolderFilter(), null, false).getSelectedFile();

      if (f != null)
      {
         // Ein Wurzelverzeichnis kann nicht als Projekt geöffnet werden
         if (f.getParentFile() == null)
         {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle")
               .getString("OpenProjectPanel.checkRootFolder.text"));
         }
         else
         {
            // The chosen folder is wrapped as a project folder before it is handed over for
            // opening.
            ProjectHelper.openProject(new ThemisFolder(f), false, null);
         }
      }
   }
}
