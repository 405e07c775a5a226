/*
 * Collects an optional server code for the new project. On apply, it stores the code in the
 * application settings and uploads the project info to the server that the project then reports.
 * The only state is the text field. initialise builds the form and offers a button that copies the
 * default code from the system settings. An empty code skips all server work, and apply returns
 * true in every path, handling server failures itself by detaching the server and warning the
 * user.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxIcon;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.JDOMException;

public class ProjectServerFxPanel extends ThemisFxPanel {
	private final TextField fldServerCode = ThemisFxFactory.createTextField();

	@Override
	public ThemisFxPanel initialise() {
		VBox root = ThemisFxFactory.createVBox();
		root.setPadding(new Insets(10));

		var lblHeading = ThemisFxFactory.createLabelHeading("THEMIS Server");
		lblHeading.setWrapText(true);
		root.getChildren().add(lblHeading);

		var lblInfo = ThemisFxFactory.createLabelHint(
				"Wenn Daten über den THEMIS Server ausgetauscht werden sollen, kann hier der Server-Code hinterlegt werden.");
		lblHeading.setWrapText(true);
		root.getChildren().add(lblInfo);

		var lblCode = ThemisFxFactory.createLabelHeading("THEMIS Server-Code:");
		lblCode.setStyle("-fx-font-weight: bold");

		var clearButton = ThemisFxFactory.createButton("", e -> {
			fldServerCode.clear();
		});
		clearButton.setGraphic(new ThemisFxIcon(ThemisFxIcon.CANCEL, "#F44336", 16));

		var boxServer = ThemisFxFactory.createHBox(lblCode, fldServerCode, clearButton);
		HBox.setHgrow(fldServerCode, Priority.ALWAYS);

		root.getChildren().add(ThemisFxFactory.createSpacer(10));
		root.getChildren().add(boxServer);
		root.getChildren().add(ThemisFxFactory.createSpacer(10));

		// apply default server code
		var servercode = app.getSystemSettings().getDefaultThemisServerCode();
		var lblServerCode = ThemisFxFactory.createLabelHint(
				"In den Systemeinstellungen ist ein allgemeiner Server-Code hinterlegt. Per Klick auf 'Standard übernehmen' können Sie diesen Server-Code direkt verwenden.");
		root.getChildren().add(lblServerCode);

		var applyServerButton = ThemisFxFactory.createButton("Standard übernehmen", e -> {
			fldServerCode.setText(servercode);
		});
		applyServerButton.setDisable(servercode.isEmpty());
		root.getChildren().add(applyServerButton);

		setContent(root);
		return this;
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {
		// nothing to do here
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph) {
		// A missing handler is replaced so that the progress call below never receives null.
		if (ph == null)
			ph = new DefaultProgressHandler();

		var serverCode = getServerCode();
		// An empty field means no server is wanted, so nothing is stored or uploaded.
		if ("".equals(serverCode))
			return true;

		// create themis server
		ph.progress(project.getResourceText("task.create-project.create-server"));
		// The code goes into the application-wide settings before the project is asked for its
		// server; when the project reports no server, the null check below skips the upload.
		ThemisApplication.getInstance().getSettings().setThemisServerCode(serverCode);
		var server = project.getThemisServer();

		if (server != null) {
			try {
				var info = server.uploadProjectInfo(project, true);
				// When the server already holds this project's id under another title, the project
				// is detached from the server and the user sees a message naming the server's
				// title.
				if (info.isProjectTitleDiffers()) {
					project.setThemisServer(null);
					Alert alert = new Alert(AlertType.NONE,
							project.getResourceText("error.server.uuid-already-on-server", info.getTitle()),
							ButtonType.OK);
					alert.initOwner(getWindow());
					alert.showAndWait();
				}
			} catch (IOException | JDOMException ex) {
				app.getDialog().showWarningDialog(
						"Der THEMIS Server konnte für das Projekt nicht eingerichtet werden.");
				ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
				project.setThemisServer(null);
			}
		}

		return true;
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(400, 400);
	}

	public String getServerCode() {
		return fldServerCode.getText();
	}
}
