/*
 * A ribbon action that opens the server status dialog for the open project. It runs the same
 * checks as the other server actions, in this order: license rules, an open project, a configured
 * server, and a project that is not a .themis file opened directly. Each failed check shows a
 * warning and ends the action. Only when all of them pass does it build a new ServerStatusPanel
 * and show its dialog.
 */
package at.grid.themis.application.server.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.server.ServerStatusPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ImportEventsFromServerAction extends ToggleRibbonAction {
    
    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project is read once when the action is created, not each time the action runs.
     */
    private final ThemisProject project = app.getProject();
    
    public ImportEventsFromServerAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"), "CTL_ImportEventsFromServerAction", "at/grid/themis/application/media/cloudDownload.gif", "TOP");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        
        if (project == null || !project.isOpen()) {
            
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
            
        }
        
        if (!app.getSettings().hasThemisServer()) {
            
            Dialogs.getInstance().showWarningDialog("error.no-server-defined");
            return;
            
        }
        
        if (project.isThemisFileDirectAccess()) {
            
            Dialogs.getInstance().showWarningDialog("Sie bearbeiten eine *.themis Datei. Die Server-Funktionen sind nicht verf\u00fcgbar.");
            return;
            
        }
     
        // A new panel is built on every call, so no state from an earlier dialog carries over.
        new ServerStatusPanel().showDialog();
        
    }
}
