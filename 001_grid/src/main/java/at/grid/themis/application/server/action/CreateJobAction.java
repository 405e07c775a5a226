/*
 * A ribbon action that defines a job for the open project and uploads it to the project's server.
 * It first checks the license, that a project is open, that a server is configured and that the
 * project is not a .themis file opened directly, and stops with a warning on the first check that
 * fails. It then runs three steps in order: a cancellable task reads the project's info from the
 * server and builds a CreateJobFxPanel, a JavaFX dialog shows that panel, and, if the panel
 * returns a job, a second task uploads it. A ThemisTaskResult carries the panel out of the first
 * task's lambda.
 */
package at.grid.themis.application.server.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.ThemisTaskResult;
import at.grid.themis.ontology.javafx.jobmanager.CreateJobFxPanel;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.util.ProgressHandler;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import org.jdom.JDOMException;

public final class CreateJobAction extends ToggleRibbonAction {
    
    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project is read once when the action is created, so later checks and uploads work on
     * that project object.
     */
    private final ThemisProject project = app.getProject();
    
    public CreateJobAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"), "CTL_CreateJob", "at/grid/themis/application/media/werkzeug.gif", "TOP");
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
        
        ThemisCloudServer server = project.getThemisServer();
        
        // Holder for the first task's output, because the lambda cannot assign to a local variable
        // of this method.
        ThemisTaskResult result = new ThemisTaskResult();
        
        ThemisTaskWithDialog.createTaskWithCancel("task.server.progress.title", (ProgressHandler ph) -> {
            
            try {
                
                ph.progress("task.server.progress.connecting");
                // The server is asked for the info that matches the project's UUID, and the form
                // panel is built from that answer.
                ThemisCloudProjectInfo info = server.readProjectInfo(project.getProjectElement().getUUIDasString());
                result.setObject(new CreateJobFxPanel(info));
                result.setOk(true);
                
            } catch (IOException | IllegalArgumentException | JDOMException ex) {
                
                // On these errors the panel is never stored, so the result object stays unset and
                // the action ends after the null check below.
                Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error", ex);
                
            }
        
        });
        
        // The result is read right after the task call returns, so the dialog only opens when the
        // task stored a panel.
        CreateJobFxPanel fx = (CreateJobFxPanel)result.getObject();
        
        if (fx == null) {
            
            return;
            
        }
        
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("createjob", 500, 320);
        // The panel's close action shuts the dialog and returns false.
        fx.setCloseAction(() -> {
            
            dlg.close();
            
            return false;
            
        });
        
        dlg.setContent(fx);
        dlg.show();
        
        // After the dialog closes the panel is asked for its job; a null job leads to no upload.
        ThemisJob job = fx.getJob();
        
        if (job != null) {
            
            ThemisTaskWithDialog.createTaskWithCancel("task.server.progress.title", (h) -> {
               
                try {
                    
                    h.progress("task.server.progress.uploading-job");
                    // The same server and project objects used to read the info are used for the
                    // upload.
                    server.uploadJob(project, job);
                    
                } catch (IOException | IllegalArgumentException | JDOMException ex) {
                    
                    Dialogs.getInstance().showErrorDialog("task.server.progress.uploading-job-error", ex);
                    
                }
                
            });

        }
        
    }
}
