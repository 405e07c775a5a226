/*
 * Runs a ribbon toggle action that prepares a job for the open project and uploads it to the
 * configured server. The action first passes license, open-project, server-setting and file-access
 * checks; any failed check ends it with at most a warning. A cancellable progress task then reads
 * the project's info from the server and builds a job panel from it. A shared ThemisTaskResult
 * hands that panel to the dialog step that follows. The job the panel returns after the dialog is
 * uploaded in a second progress task, and errors in either task appear as error dialogs.
 */
package at.grid.themis.application.server.action;

import at.grid.themis.application.THEMIS;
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

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import org.jdom.JDOMException;

public final class CreateJobAction extends ToggleRibbonAction {
    /**
     * Both fields are read once when the action is created, so every later invocation checks the
     * project that was current at that moment, not one opened afterwards.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    
    public CreateJobAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"), 
                "CTL_CreateJob", 
                "at/grid/themis/application/media/werkzeug.gif", 
                "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each license check returns silently when it denies the action, and the checks run in the
        // order shown.
        if (ThemisLicense.isActionDeniedForNoProject(app)) {
            return;
        } else if (ThemisLicense.isActionDeniedForViewer(app)) { 
            return;
        } else if (ThemisLicense.isActionDeniedForBSbuch(app)) { 
            return;
        }        
        // Server work needs an open project, so a missing or closed project ends the action with a
        // localized warning.
        if (project == null || !project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }
        if (!app.getSettings().hasThemisServer()) {
            Dialogs.getInstance().showWarningDialog("error.no-server-defined");
            return;
        }
        // Projects opened directly from a *.themis file get no server functions, and the warning
        // says so.
        if (project.isThemisFileDirectAccess()) {
            Dialogs.getInstance().showWarningDialog("Sie bearbeiten eine *.themis Datei. Die Server-Funktionen sind nicht verfügbar.");
            return;            
        }
        final ThemisCloudServer server = project.getThemisServer();
        // Holds the panel the first task builds; it stays empty if that task fails.
        final ThemisTaskResult result = new ThemisTaskResult();
        ThemisTaskWithDialog.createTaskWithCancel("task.server.progress.title", 
            (ph)->{
                try {
                    ph.progress("task.server.progress.connecting");
                    // The server looks the project up by its project element's UUID in string
                    // form.
                    ThemisCloudProjectInfo info = server.readProjectInfo(project.getProjectElement().getUUIDasString());
                    result.setObject(new CreateJobFxPanel(info));
                    result.setOk(true); 
                } catch (IOException | IllegalArgumentException | JDOMException ex ) {                    
                    // On a connection or parse error the result keeps no object, so the null check
                    // below ends the action without opening the dialog.
                    Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error", ex);
                }
        });
        CreateJobFxPanel fx = (CreateJobFxPanel) result.getObject();
        // No panel means the server info could not be read, so there is nothing to show.
        if (fx == null) return;
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("createjob", 500, 320)
                .setParentFrame(THEMIS.getMainWindow());
        // The panel's close action closes the surrounding dialog, so the panel's own controls can
        // dismiss it.
        fx.setCloseAction(()-> {dlg.close(); return false;});
        dlg.setContent(fx);
        dlg.show();
        // The job is read from the panel after show returns; a null job means nothing is uploaded.
        ThemisJob job = fx.getJob();
        if (job != null) {
            // The upload runs in its own cancellable progress task and sends the job together with
            // the project it belongs to.
            ThemisTaskWithDialog.createTaskWithCancel("task.server.progress.title", (ph)->{
                try {
                    ph.progress("task.server.progress.uploading-job");
                    server.uploadJob(project, job);
                } catch (IOException | IllegalArgumentException | JDOMException ex ) {                    
                    Dialogs.getInstance().showErrorDialog("task.server.progress.uploading-job-error", ex);
                }                
            });
        }
    }
}
