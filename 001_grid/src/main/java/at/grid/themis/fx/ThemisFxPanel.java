/*
 * Abstract scroll pane base for dialog panels that hold application, project and settings
 * references and can show themselves in a Swing-hosted ThemisFxDialog. Subclasses build their
 * nodes in initialise, load data in populate, store it in apply and choose the dialog buttons in
 * addDialogButtons.
 */
package at.grid.themis.fx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.Frame;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.stage.Window;

public abstract class ThemisFxPanel extends ScrollPane {

	public final ThemisApplication app = ThemisApplication.getInstance();
	public final ThemisProject project = app.getProject();
	public final ThemisSettings settings = app.getSettings();

	public ThemisFxPanel() {
		super();
		// Transparent, borderless pane whose content is stretched to the viewport in both
		// directions.
		setStyle("-fx-background-color: transparent; -fx-border-width: 0px; -fx-background-insets: 0;");
		setFitToWidth(true);
		setFitToHeight(true);

	}
	
	private boolean dialogResizable = true;

	public boolean isDialogResizable() {
		return dialogResizable;
	}
	public void setDialogResizable(boolean dialogResizable) {
		this.dialogResizable = dialogResizable;
	}

	public ThemisFxPanel populate() {
		return populate(null);
	}

	public String getDialogCode() {
		return getClass().getSimpleName();
	}
	
	public ThemisFxPanel showAsSwingDialog(Frame frame) {
		return showAsSwingDialog(frame, getDialogCode());
	}

	public ThemisFxPanel showAsSwingDialog(Frame frame, String dialogCode) {
		// Queued on the FX thread ahead of the scene creation and setRoot that the Swing dialog
		// queues later, so the content is built before it becomes the scene root.
		Platform.runLater(() -> {
			initialise();
			populate();
		});

		// The panel becomes the dialog's main node; getPanelMinimumSize sets the dialog's minimum,
		// which grows by 20 pixels per side for the window.
		fxDialog = new ThemisFxDialog(this, getPanelMinimumSize());
		fxDialog.setDialogCode(dialogCode);
		addDialogButtons(fxDialog);
		fxDialog.setDialogResizable(isDialogResizable());
		fxDialog.showAsSwingDialog(frame);
		return this;
	}

	ThemisFxDialog fxDialog = null;

	public ThemisFxDialog getFxDialog() {
		return fxDialog;
	}
	
	public Window getWindow() {
		Scene s = getScene();
		if (s != null) {
			return s.getWindow();
		}
		return null;
	}

	
	public abstract ThemisFxPanel initialise();

	public abstract Dimension getPanelMinimumSize();

	public abstract ThemisFxPanel populate(ProgressHandler ph);

	public abstract boolean apply(ProgressHandler ph);

	public abstract void addDialogButtons(ThemisFxDialog dlg);

	protected ThemisTaskResult result = new ThemisTaskResult();

	public ThemisTaskResult getResult() {
		return result;
	}
	
}
