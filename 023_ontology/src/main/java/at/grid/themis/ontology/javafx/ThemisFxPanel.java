/*
 * Abstract base for scrolling content panels that subclasses build and fill through initialise,
 * populate and apply. The add-button methods only record texts and actions. showAsSwingDialog
 * wraps the panel in a ThemisFxDialog, adds the buttons in the chosen order, queues initialise and
 * populate on the FX thread and shows the dialog modally. apply's result decides whether saving
 * closes the dialog, and applied changes only through setApplied.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.Frame;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.stage.Window;

public abstract class ThemisFxPanel extends ScrollPane {
	
	public ThemisApplication app = ThemisApplication.getInstance();
	public ThemisProject project = app.getProject();
	public ThemisSettings settings = app.getSettings();

	public ThemisFxPanel() {
		// Transparent and borderless, with the content stretched to fill the viewport on both
		// axes.
		setStyle("-fx-background-color: transparent; -fx-border-width: 0px; -fx-background-insets: 0;");
		setFitToWidth(true);
		setFitToHeight(true);
	}

	String applyButtonText = null;
	SimpleAction applyAction = null;
	String cancelButtonText = null;
	SimpleAction cancelAction = null;
	/**
	 * When true the apply button is placed after the cancel button instead of before it.
	 */
	boolean applyButtonRight = false;
	
	public abstract ThemisFxPanel initialise();

	public ThemisFxPanel populate() {
		return populate(null);
	}
	
	public abstract ThemisFxPanel populate(ProgressHandler progressHandler);
	
	public abstract boolean apply();
	
	boolean applied = false;
	
	public void setApplied() {
		this.applied = true;
	}
	
	public boolean isApplied() {
		return applied;
	}

	public String getDialogCode() { // may be overridden by the class extending
		return this.getClass().getSimpleName();
	}
	
	public abstract Dimension getPanelMinimumSize();
	
	public Dimension getPanelSize() {
		return getPanelMinimumSize();
	}
	
	public void showDialog() {
		// Unlike showAsSwingDialog, this shows the panel with no button bar and does not call
		// initialise or populate.
		JavaFxSwingDialog dlg = new JavaFxSwingDialog(getDialogCode(), getPanelMinimumSize());
		dlg.setContent(this);
		dlg.show();
	}
	
	public ThemisFxPanel showAsSwingDialog(Frame f) {
		return showAsSwingDialog(f, getDialogCode());
	}
	
	public ThemisFxPanel showAsSwingDialog(Frame f, String title) {
		Dimension minSize = getPanelMinimumSize();
		ThemisFxDialog fx = new ThemisFxDialog(this);
		fx.setDialogTitle(project.getResourceText(title));
		// 40 extra pixels of height leave room for the button bar; for a panel minimum of 300 by
		// 200 this is 300 by 240, and the wrapper then gets 320 by 260.
		fx.setMinSize(minSize.width, minSize.height + 40);
		fx.setSaveAction(() -> {
			return apply();
		});
		// Either the apply button comes first or, when applyButtonRight is set, it comes after
		// cancel; it is added only when a text was recorded.
		if (!applyButtonRight && (applyButtonText != null))
			fx.addSaveButton(applyButtonText);
		if (cancelButtonText != null) {
			fx.addCancelButton(cancelButtonText);
		}
		if (applyButtonRight && (applyButtonText != null))
			fx.addSaveButton(applyButtonText);

		// Posted before the wrapper queues its own FX setup, so initialise and populate run before
		// this panel is attached to the scene.
		Platform.runLater(() -> {
			this.initialise();
			this.populate();
			});

		// Blocks until the modal dialog closes, then returns this panel.
		fx.showAsSwingDialog(f);

		return this;
	}
	
	public void close() {
		// over-ride depending on actual content
	}

	public Window getWindow() {
		Scene s = getScene();
		if (s != null) {
			return s.getWindow();
		}
		return null;
	}
	
	public ThemisFxPanel addApplyButton(String txt) {
		applyButtonText = txt;
		return this;
	}
	
	public ThemisFxPanel addApplyButtonRight(String txt) {
		applyButtonText = txt;
		applyButtonRight = true;
		return this;
	}
	
	public ThemisFxPanel addApplyButton(String txt, SimpleAction a) {
		applyButtonText = txt;
		applyAction = a;
		return this;
	}
	
	public ThemisFxPanel addCancelButton(String txt) {
		cancelButtonText = txt;
		return this;
	}
	
	public ThemisFxPanel addCancelButton(String txt, SimpleAction a) {
		cancelButtonText = txt;
		cancelAction = a;
		return this;
	}
	
}
