/*
 * Ribbon action that uploads the open project to its server. It runs the same guard chain as the
 * other server actions: license, open project, configured server, no direct .themis file access
 * and an enabled server code. It then starts a cancelable task with a counter. The task checks
 * that the server is available before uploading, and it reports unavailability and upload
 * exceptions through error dialogs.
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

/**
 * Action to export a project to the project's server
 */
public final class ExportToServerAction extends ToggleRibbonAction {

	/**
	 * These package-private fields are read once, at construction, so the checks below use the
	 * project held at that time.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();

	public ExportToServerAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"),
				"CTL_ExportToServerAction", "at/grid/themis/application/media/cloudUpload.gif", "TOP");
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
		ThemisCloudServer server = project.getThemisServer();
		if (server == null) {
			return;
		}
		String servercode = server.getServerCode();
		if (!ThemisApplication.isServerEnabled(servercode)) {
			ThemisCloudServer.showJavaHint();
			return;
		}
		ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.server.progress.title", (ph) -> {
			try {
				// The bar is set to seven steps. Connecting takes the first, and the progress
				// handle is passed to uploadProject together with the project.
				ph.switchToDeterminate(7);
				ph.progress("task.server.progress.connecting", 1);
				// A cancel while connecting stops the task before the availability check and
				// before any upload.
				if (ph.isCancelled()) {
					return;
				}
				// An unavailable server gives a plain connection error without an exception, and
				// no upload is attempted.
				if (server.isServerAvailable()) {
					ph.progress("task.server.progress.uploading-project");
					server.uploadProject(project, ph);
				} else {
					Dialogs.getInstance().showErrorDialog("task.server.progress.connection-error");
				}
			} catch (IOException | JDOMException ex) {
				Dialogs.getInstance().showErrorDialog("task.server.progress.uploading-project-error", ex);
			}
		});
	}
}
