/*
 * Opens the project template management dialog from a ribbon button, unless the license denies the
 * action for the viewer or BSbuch case. When the configured templates folder does not exist, the
 * user is offered a directory chooser. A chosen folder is stored in the system settings before the
 * dialog opens, and the dialog is skipped if the user declines or cancels.
 */
package at.grid.themis.application.config.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.SystemTemplateManagementPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

public final class ViewTemplateManagerAction extends DefaultRibbonAction implements ActionListener {

   /**
    * Taken once from the singleton when the action is built, and reused by every click.
    */
   ThemisApplication app = ThemisApplication.getInstance();

    public ViewTemplateManagerAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/config/action/Bundle"), "CTL_ViewTemplateManagerAction", "at/grid/themis/application/media/manage_templates.png", "MEDIUM");
    }
   
    @Override
    public void actionPerformed(ActionEvent e) {
        // A denied license ends the click silently, with no dialog or message.
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        // A missing or unreachable folder, such as a dropped network share, falls through to the
        // recovery prompt.
        if (app.getSystemSettings().getFolderTemplates().exists()) {
            new SystemTemplateManagementPanel(false).showDialog();
        } else {
            boolean result = app.getDialog().showOptionDialog("Das Verzeichnis für die Projektvorlagen kann nicht gelesen werden, evt. besteht keine Netzwerkverbindung. Wenn das Verzeichnis gelöscht oder verschoben wurde, können Sie ein neues Verzeichnis auswählen. Wollen Sie ein neues Verzeichnis wählen?", "Verzeichnis für Projektvorlagen", new String[]{"Neues Verzeichnis", "Schließen"});
            if (result) {
                // Returns null when the chooser is cancelled, in which case nothing is stored and
                // no panel opens.
                File f = new ThemisFileDialog(app.getProject().getResourceText("file.choose.title"), ThemisFileDialog.DIALOGTYPE.DIRECTORY, null, null, null, null, false).getSelectedFile();
                if (f != null) {
                    // Stored before the panel opens, so later clicks take the normal branch as
                    // long as the new folder exists.
                    app.getSystemSettings().setFolderTemplates(f);
                    new SystemTemplateManagementPanel(false).showDialog();
                }
            }
        }
        
    }

}
