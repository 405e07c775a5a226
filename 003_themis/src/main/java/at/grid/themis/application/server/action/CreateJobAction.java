/*
 * Ribbon action that creates a job for the open project and uploads it to the project's server. A
 * chain of guards ends the action early, mostly with a warning: license, open project, configured
 * server, no direct .themis file access and an enabled server code. Next, a cancelable task reads
 * the project info from the server and builds the job panel, which it hands out through a shared
 * ThemisTaskResult. The panel is then shown, and a second cancelable task uploads the job only if
 * the panel returns one.
 */
package at.grid.themis.application.server.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.jobmanager.CreateJobFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.task.ThemisTaskResult;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import org.jdom.JDOMException;

/**
 * Action to create a job on the project's server
 */
public final class CreateJobAction extends ToggleRibbonAction {

	/**
	 * Both fields are read once, when the action is constructed, and the checks below use the
	 * project held at that time.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	public CreateJobAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"), "CTL_CreateJob",
				"at/grid/themis/application/media/werkzeug.gif", "TOP");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)
				|| ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
		if (project == null || !project.isOpen()) {
			Dialogs.getInstance().showWarningDialog(
					app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
			return;
		}
		if (!project.hasThemisServer()) {
			Dialogs.getInstance().showWarningDialog("error.no-server-defined");
			return;
		}
		if (project.isThemisFileDirectAccess()) {
			Dialogs.getInstance()
					.showWarningDialog("Sie bearbeiten eine *.themis Datei. Die Server-Funktionen sind nicht verf\u00fcgbar.");
			return;
		}
		// A null server ends the action silently, unlike the earlier checks, which warn.
		ThemisCloudServer server = project.getThemisServer();
		if (server == null) {
			return;
		}
		String servercode = server.getServerCode();
		if (!ThemisApplication.isServerEnabled(servercode)) {
			ThemisCloudServer.showJavaHint();
			return;
		}
		// A lambda can only change state through an effectively final holder, so the panel is
		// passed out of the task through this result object.
		final ThemisTaskResult result = new ThemisTaskResult();
		ThemisTaskWithDialog.createTaskWithCancel("task.server.progress.title", (ph) -> {
			try {
				ph.progress("task.server.progress.connecting");
				// read the project info from the server to set up the job panel
				ThemisCloudProjectInfo info = server.readProjectInfo(project.getProjectElement().getUUIDasString());
				result.setObject(new CreateJobFxPanel(info));
				result.setOk(true);
			} catch (IOException | IllegalArgumentException | JDOMException ex) {
				// On failure setObject is never reached, so the result holds no panel and the user
				// sees this error dialog instead.
				Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error", ex);
			}
		});
		CreateJobFxPanel fx = (CreateJobFxPanel) result.getObject();
		if (fx == null) {
			// loading failed or was canceled
			return;
		}
		fx.showAsSwingDialog(THEMIS.getMainWindow());
		ThemisJob job = fx.getJob();
		if (job != null) {
			// upload only if a job was created in the dialog
			ThemisTaskWithDialog.createTaskWithCancel("task.server.progress.title", (ph) -> {
				try {
					ph.progress("task.server.progress.uploading-job");
					// Upload failures show an error dialog. Nothing is retried, and the failure is
					// not reported back to this method.
					server.uploadJob(project, job);
				} catch (IOException | IllegalArgumentException | JDOMException ex) {
					Dialogs.getInstance().showErrorDialog("task.server.progress.uploading-job-error", ex);
				}
			});
		}
	}
}
