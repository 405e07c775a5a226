/*
 * A ribbon action that uploads the open project to its configured server. After the same license,
 * open-project, server-setting and direct-.themis-file checks as the other server actions, it
 * starts a task with a step counter and cancel support. Inside the task it gets the project's
 * server, stops if the user has cancelled, checks that the server is reachable and then hands the
 * project and the progress handler to uploadProject. Connection and upload failures are reported
 * in error dialogs instead of being thrown.
 */
package at.grid.themis.application.server.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudServer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import org.jdom.JDOMException;

public final class ExportToServerAction extends ToggleRibbonAction {
    
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * These fields are neither private nor final, and the project is taken once when the action is
     * built.
     */
    ThemisProject project = app.getProject();
    
    public ExportToServerAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"), "CTL_ExportToServerAction", "at/grid/themis/application/media/cloudUpload.gif", "TOP");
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
        
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.server.progress.title", (h) -> {
            
            try {
                
                // The counter is set to 7 steps; only step 1 is advanced here, and the same
                // handler is passed to uploadProject.
                h.switchToDeterminate(7); // 7 steps
                h.progress("task.server.progress.connecting", 1);
                ThemisCloudServer server = project.getThemisServer();
                
                // Cancellation is checked only once, after getting the server and before any
                // network call.
                if (h.isCancelled()) {
                    
                    return;
                    
                }
                
                if (server.isServerAvailable()) {
                    
                    h.progress("task.server.progress.uploading-project");
                    server.uploadProject(project, h);
                    
                } else {
                    
                    // An unreachable server gets an error dialog with no exception, and nothing is
                    // uploaded.
                    Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error");
                    
                }
                
            } catch (IOException | JDOMException ex) {
                
                Dialogs.getInstance().showErrorDialog("task.server.progress.uploading-project-error", ex);
                
            }
        
        });
        
    }
}
