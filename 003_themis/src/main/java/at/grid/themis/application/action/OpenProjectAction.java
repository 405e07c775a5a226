/*
 * Opens a project chosen in a directory dialog that starts in the configured project root folder.
 * A filesystem root is refused with a warning. Any other folder counts as a project only if it
 * contains a statistics.properties file, and only then is it opened through ProjectHelper.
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

public final class OpenProjectAction implements ActionListener {

  /**
   * Loaded once per action instance and used for the dialog title.
   */
  ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");

  @Override
  public void actionPerformed(ActionEvent e) {
    ThemisApplication app = ThemisApplication.getInstance();
      
    File fld = app.getSystemSettings().getFolderProjectRoot().getValue(true);
    ThemisFileDialog fd = new ThemisFileDialog(bundle.getString("OpenProjectAction.openProject.text"), 
        ThemisFileDialog.DIALOGTYPE.DIRECTORY, fld, null, THEMIS.getProjectFileFilter(), null, false);
    File f = fd.getSelectedFile();
        
    // A null selection, as from a cancelled dialog, does nothing.
    if (f != null) {
      // A selection without a parent, such as a drive root, is refused.
      if (f.getParentFile() == null) {
            Dialogs.getInstance().showWarningDialog(
              ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("OpenProjectPanel.checkRootFolder.text"));
      } else {
        if (!new File(f, "statistics.properties").isFile()) {
          app.getDialog().showErrorDialog("Bei der Auswahl handelt es sich nicht um ein THEMIS Projekt.");
        } else {
          // Opened without a progress handle, passing null.
          ProjectHelper.openProject(new ThemisFolder(f), false, null);
        }
      }
    }
  }
}
