/*
 * Ribbon action that runs the same guard chain as the other server actions and then opens the
 * server status panel as a dialog. The checks are license, open project, configured server, no
 * direct .themis file access and an enabled server code. No server call is made in this method
 * itself.
 */
package at.grid.themis.application.server.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.server.ServerStatusPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudServer;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to import events from the project's server
 */
public final class ImportEventsFromServerAction extends ToggleRibbonAction {

	/**
	 * Both fields are read once, at construction, so later checks use the project held then.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();

	public ImportEventsFromServerAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/server/action/Bundle"),
				"CTL_ImportEventsFromServerAction", "at/grid/themis/application/media/cloudDownload.gif", "TOP");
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
		// A project without a server gets a warning, while a null server from getThemisServer
		// below ends the action silently.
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
		// A disabled server code shows the Java hint instead of a warning and stops the action.
		if (!ThemisApplication.isServerEnabled(servercode)) {
			ThemisCloudServer.showJavaHint();
			return;
		}

		new ServerStatusPanel().showDialog();
	}
}
