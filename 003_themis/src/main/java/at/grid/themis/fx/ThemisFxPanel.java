/*
 * Base for scrollable JavaFX panels that subclasses fill through initialise, populate, apply, a
 * minimum size and dialog buttons. A panel is shown in one of two ways: embedded in a Swing-hosted
 * ThemisFxDialog through showAsSwingDialog, or in its own window-modal JavaFX Stage through show.
 * show runs initialise and then populate on the calling thread and blocks until the stage closes,
 * after which it stores the stage size under the dialog code. closeDialog closes whichever host
 * was opened, and the Swing one takes precedence.
 */
package at.grid.themis.fx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.Frame;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public abstract class ThemisFxPanel extends ScrollPane{

	/**
	 * All three are read from the application singleton once, when the panel is constructed.
	 */
	public final ThemisApplication app = ThemisApplication.getInstance();
	public final ThemisProject project = app.getProject();
	public final ThemisSettings settings = app.getSettings();

	
	private boolean dialogResizable = true;
	public boolean isDialogResizable() {
		return dialogResizable;
	}

	public void setDialogResizable(boolean dialogResizable) {
		this.dialogResizable = dialogResizable;
	}

	public ThemisFxPanel(){
		super();
		// The transparent, borderless style lets the panel blend into the dialog or stage that
		// hosts it.
		setStyle("-fx-background-color: transparent; -fx-border-width: 0px; -fx-background-insets: 0;");
		setFitToWidth(true);
		setFitToHeight(true);
	 
	}
	
	/**
	 * Populates the panel without a progress handler.
	 * @return this panel
	 */
	public ThemisFxPanel populate(){
		// Passing null means every populate(ProgressHandler) implementation has to cope with a
		// missing handler.
		return populate(null);
	}

	public String getDialogCode(){
		// The simple class name serves as the key for the remembered window size and as the stage
		// title in show.
		return getClass().getSimpleName();
	}
	
	public ThemisFxPanel showAsSwingDialog(Frame frame){
		return this.showAsSwingDialog(frame, getDialogCode());
	}
	
	public ThemisFxPanel showAsSwingDialog(Frame frame, String dialogCode) {
		// Initialising and populating are queued on the FX thread while the dialog is built right
		// away, so they may finish after the dialog has already appeared.
		Platform.runLater(() -> {
			initialise();
			populate();
		});

		// Storing the dialog here is what makes closeDialog close the Swing host instead of
		// fxStage.
		fxDialog = new ThemisFxDialog(this, getPanelMinimumSize());
		fxDialog.setDialogCode(dialogCode);
		this.addDialogButtons(fxDialog);
		fxDialog.setDialogResizable(this.isDialogResizable());
		fxDialog.showAsSwingDialog(frame);

		return this;
	}

	ThemisFxDialog fxDialog = null;
	public ThemisFxDialog getFxDialog(){
		return fxDialog;
	}
	

	public Window getWindow() {
		Scene s = getScene();
		if(s != null)
			return s.getWindow();
		return null;
	}

	Stage fxStage = null;
	HBox buttonPanel = ThemisFxFactory.createHBox();
	
	public void show(){
		Dimension minimumSize = getPanelMinimumSize();
		// The starting size is looked up under the dialog code, and the minimum dimensions are
		// passed along.
		Dimension currentSize = ThemisUtil.getWindowSize(getDialogCode(), (int) minimumSize.getWidth(), (int) minimumSize.getHeight(), ThemisApplication.getInstance());
		
		initialise();
		populate();
		
		BorderPane main = new BorderPane();
		main.setBottom(buttonPanel);
		main.setCenter(this);
		
		Scene scene = new Scene(main, currentSize.getWidth(), currentSize.getHeight());
		Window fxOwner = scene.getWindow();
		
        fxStage = new Stage();
        fxStage.initOwner(fxOwner);
        fxStage.setTitle(getDialogCode());
        fxStage.initModality(Modality.WINDOW_MODAL);
        fxStage.setScene(scene);
        fxStage.setMinWidth(minimumSize.getWidth());
        fxStage.setMinHeight(minimumSize.getHeight());
		
		// showAndWait blocks until the stage is closed, so the size saved on the next line is the
		// size the user left the window at.
		fxStage.showAndWait();
		
		ThemisUtil.setWindowSize(getDialogCode(), new Dimension((int)fxStage.getWidth(), (int)fxStage.getHeight()), app);
	}
	
	public void closeDialog(){
		// When neither host has been opened, this method does nothing.
		if(fxDialog != null)
			fxDialog.closeDialog();
		else if(fxStage != null)
			fxStage.close();
	}
	
	public abstract ThemisFxPanel initialise();
	
	public abstract Dimension getPanelMinimumSize();
	
	/**
	 * Populates the panel
	 */
	public abstract ThemisFxPanel populate(ProgressHandler ph);
	
	
	/**
	 * applies the settings
	 */
	public abstract boolean apply(ProgressHandler ph);
	
	public abstract void addDialogButtons(ThemisFxDialog d);
	

	/**
	 * Each panel starts with a fresh result object, which getResult hands out.
	 */
	protected ThemisTaskResult result = new ThemisTaskResult();
	
	public ThemisTaskResult getResult(){
		return result;
	}

}
