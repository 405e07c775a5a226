/*
 * Builds a dialog body as a vertical stack: a main content node that takes all spare height, above
 * a fixed-height, centred row of buttons. It is shown either in a JavaFX Stage through showDialog,
 * or inside a JavaFxSwingDialog in a Swing frame through showAsSwingDialog. Every constructor runs
 * initialise, which calls the overridable preInitialise and getMainPanel hooks, so subclass
 * overrides run before the subclass's own field initialisers and constructor body. Save and cancel
 * buttons both end in closeDialog, which closes the stage if one is set, runs the close action,
 * then closes the dialog passed to setDialog.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.SimpleActionWithReturn;

import java.awt.Dimension;
import java.awt.Frame;

import javafx.embed.swing.JFXPanel;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class JavaFxDialog extends VBox {

	// Controls
	HBox panelButtons;

	SimpleActionWithReturn closeAction;
	SimpleActionWithReturn saveAction;

	Node mainPanel = null;

	// Window
	Stage stage = null;
	/**
	 * Resolved before any constructor body runs, so initialise and the button helpers can already
	 * use project for resource text.
	 */
	public ThemisApplication app = ThemisApplication.getInstance();
	public ThemisProject project = app.getProject();
	/**
	 * Only set through setDialog; showAsSwingDialog does not assign it and closes its host through
	 * the close action instead.
	 */
	private JavaFxSwingDialog dlg;
	private JFXPanel fxPanel;

	public JavaFxDialog(Node main) {
		initialise(main);
	}

	public JavaFxDialog() {
		initialise();
	}

	public JavaFxDialog(Node main, Dimension minSize) {
		initialise(main);
		this.setMinSize(minSize.width, minSize.height);
	}

	public JavaFxDialog(Dimension minSize) {
		initialise();
		this.setMinSize(minSize.width, minSize.height);
	}

	public void showAsSwingDialog(Frame f) {
		// The title comes from the resource text for getDialogCode, and the host gets the padded
		// size from getMinSize. The close action is replaced so that closeDialog also closes this
		// Swing host; closeDialog never reads its false return value.
		JavaFxSwingDialog swingDlg = new JavaFxSwingDialog(project.getResourceText(getDialogCode()), getMinSize());
		setCloseAction(() -> {
			swingDlg.close();
			return false;
		});
		swingDlg.setParentFrame(f);
		swingDlg.setContent(this);
		// Kept so that getWindow can reach the JavaFX window through the panel's scene; before
		// this call getWindow returns null.
		fxPanel = swingDlg.getFxPanel();
		swingDlg.show();
	}

	public JFXPanel getFxPanel() {
		return fxPanel;
	}

	public Window getWindow() {
		if (fxPanel != null) {
			Scene scene = fxPanel.getScene();
			if (scene != null) {
				return scene.getWindow();
			}
		}
		return null;
	}

	public Dimension getMinSize() {
		// Adds 20 pixels to each dimension, e.g. a 400 by 300 minimum gives 420 by 320; when no
		// minimum was set the region reports -1, giving 19.
		return new Dimension((int) this.getMinWidth() + 20, (int) this.getMinHeight() + 20);
	}

	public String getDialogCode() {
		// The simple class name serves as the resource key for the Swing dialog title, so each
		// subclass gets its own key.
		return this.getClass().getSimpleName();
	}

	public void preInitialise(Node panelMain) {
	}

	public void initialise() {
        initialise(getMainPanel());
    }

    public void initialise(Node panelMain) {

		// The hook runs before the null fallback below, so it receives the node exactly as passed,
		// possibly null.
		preInitialise(panelMain);

		if (panelMain == null) {
			panelMain = getMainPanel();
		}

		// The ALWAYS grow priority lets the main panel take the extra height while the button row
		// keeps its 50 pixel height.
		this.getChildren().add(panelMain);
		VBox.setVgrow(panelMain, Priority.ALWAYS);

		panelButtons = new HBox();

		panelButtons.setMinHeight(50);
		panelButtons.setPrefHeight(50);
		panelButtons.setAlignment(Pos.CENTER);
		panelButtons.setSpacing(10);

		this.getChildren().add(panelButtons);
	}

	public void setCloseAction(SimpleActionWithReturn action) {
		closeAction = action;
	}

	public void setSaveAction(SimpleActionWithReturn action) {
		saveAction = action;
	}

	protected Node getMainPanel() {
		return this.mainPanel;
	}

	public Button addSaveButton(String lbl) {
		Button btn = createButton(project.getResourceText(lbl));
		btn.setGraphic(new ImageView(new Image(JavaFxDialog.class.getResourceAsStream("/at/grid/themis/ontology/javafx/media/confirm24.gif"), 24, 24, true, true)));
		btn.setPrefWidth(150);
		// The dialog closes and saveAction runs only when save() returns true; closeDialog, and
		// with it any close action, runs before saveAction.
		btn.setOnAction((e) -> {
			if (save()) {
				closeDialog();
				if (saveAction != null) {
					saveAction.execute();
				}
			}
		});
		panelButtons.getChildren().add(btn);
		return btn;
	}

	public Button addCancelButton(String lbl) {
		Button btn = createButton(project.getResourceText(lbl));
		btn.setPrefWidth(150);
		btn.setGraphic(new ImageView(new Image(JavaFxDialog.class.getResourceAsStream("/at/grid/themis/ontology/javafx/media/cancel24.gif"), 24, 24, true, true)));
		btn.setOnAction((e) -> {
			closeDialog();
		});
		panelButtons.getChildren().add(btn);
		return btn;
	}

	public Button addButton(Button btn) {
		panelButtons.getChildren().add(btn);
		return btn;
	}

	public Button addButton(String lbl) {
		Button btn = createButton(lbl);
		panelButtons.getChildren().add(btn);
		return btn;
	}

	private Button createButton(String lbl) {
		return JavaFxFactory.createButton(lbl, null);
	}

	public void showDialog() {
	}

	public void showDialog(Stage stage) {
		this.stage = stage;
		// The scene has a fixed size of 600 by 400, and the stage is stored so that closeDialog
		// can close it.
		Scene scene = new Scene(this, 600, 400);
		stage.setScene(scene);
		stage.show();
	}

	public void closeDialog() {
		if (stage != null) {
			stage.close();
		}

		if (closeAction != null) {
			closeAction.execute();
		}

		if (dlg != null) {
			dlg.close();
		}

	}

	public boolean save() {
		return true;
	}

	void setDialog(JavaFxSwingDialog dlg) {
		this.dlg = dlg;
	}

}
