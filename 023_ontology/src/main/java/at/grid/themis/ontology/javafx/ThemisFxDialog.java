/*
 * Stacks a main node above a centered button bar and shows itself either in a JavaFX Stage or
 * inside a JavaFxSwingDialog. The save button calls save(), then the optional save action, whose
 * boolean result decides whether the dialog closes. closeDialog closes the stage, runs the close
 * action and closes the wrapper. Subclasses hook in through preInitialise, getMainPanel and save.
 * initialise, run from every constructor, creates panelButtons, so the add-button methods depend
 * on it.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.SimpleActionWithReturn;

import java.awt.Dimension;
import java.awt.Frame;

import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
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

public class ThemisFxDialog extends VBox {

	HBox panelButtons;
	SimpleActionWithReturn closeAction;
	SimpleActionWithReturn saveAction;
	Node mainPanel = null;
	Stage stage = null;
	public ThemisApplication app = ThemisApplication.getInstance();
	public ThemisProject project = app.getProject();
	
	private JavaFxSwingDialog dlg;
	/**
	 * The default title is the class's simple name, and it becomes the wrapper's dialog code for
	 * title lookup and size storage.
	 */
	private String dialogTitle = this.getClass().getSimpleName();
	private JFXPanel fxPanel;
	
	public ThemisFxDialog(Node main) {
		initialise(main);
	}
	
	public ThemisFxDialog() {
		initialise();
	}
	
	public ThemisFxDialog(Node main, Dimension minSize) {
		initialise(main);
		setMinSize(minSize.width, minSize.height);
	}

	public ThemisFxDialog(Dimension minSize) {
		initialise();
		setMinSize(minSize.width, minSize.height);
	}
	
	public ThemisFxDialog setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
		return this;
	}
	
	public void showAsSwingDialog(Frame f) {
		// The wrapper's minimum is getMinSize, which is the FX minimum plus 20 pixels on each
		// axis.
		JavaFxSwingDialog swingDlg = new JavaFxSwingDialog(dialogTitle, getMinSize());
		// closeDialog ignores this action's return value.
		setCloseAction(() -> {
			swingDlg.close();
			return false;
		});
		swingDlg.setParentFrame(f);
		swingDlg.setContent(this);
		fxPanel = swingDlg.getFxPanel();
		// Blocks until the modal dialog closes.
		swingDlg.show();
	}
	
	public void showDialog(Stage stage) {
		this.stage = stage;
		// The scene always has a fixed size of 600 by 400, whatever the minimum size is.
		Scene scene = new Scene(this, 600, 400);
		stage.setScene(scene);
		stage.show();
	}
	
	public JFXPanel getFxPanel() {
		return fxPanel;
	}

	public Window getWindow() {
		// Returns null until showAsSwingDialog has stored the panel.
		if (fxPanel != null) {
			Scene scene = fxPanel.getScene();
			if (scene != null) {
				return scene.getWindow();
			}
		}
		return null;
	}
	
	public Dimension getMinSize() {
		// For example, a minimum of 400 by 300 becomes 420 by 320.
		return new Dimension((int)getMinWidth() + 20, (int)getMinHeight() + 20);
	}
	
	public void preInitialise(Node panelMain) {
		// over-ride depending on final panel class
	}

	public void initialise() {
		// This runs from the constructors, so overrides of getMainPanel and preInitialise run
		// before the subclass's field initialisers.
		initialise(getMainPanel());
	}

	public void initialise(Node panelMain) {
		preInitialise(panelMain);
		// A null argument falls back to getMainPanel, which returns mainPanel unless overridden.
		if (panelMain == null)
			panelMain = getMainPanel();
		getChildren().add(panelMain);
		setVgrow(panelMain, Priority.ALWAYS);
		
		panelButtons = new HBox();
		panelButtons.setAlignment(Pos.CENTER);
		panelButtons.setPadding(new Insets(10));
		panelButtons.setSpacing(10);
		getChildren().add(panelButtons);
	}

	public void setCloseAction(SimpleActionWithReturn a) {
		this.closeAction = a;
	}
	
	public void setSaveAction(SimpleActionWithReturn a) {
		this.saveAction = a;
	}
	
	protected Node getMainPanel() {
		return mainPanel;
	}

	public Button addSaveButton(String lbl) {
		// Here the label is a resource key, while addButton(String) uses its text unchanged.
		Button btn = createButton(project.getResourceText(lbl));
		btn.setGraphic(new ImageView(new Image(ThemisFxDialog.class.getResourceAsStream("/at/grid/themis/ontology/javafx/media/confirm24.gif"), 24, 24, true, true)));
		btn.setPrefWidth(150);
		btn.setOnAction(e -> {
			// If save() returns false the dialog stays open and saveAction is skipped; without a
			// saveAction a successful save always closes.
			if (save()) {
				boolean close = true;
				if (saveAction != null)
					close = saveAction.execute();
				
				if (close)
					closeDialog();
			}
		});
		panelButtons.getChildren().add(btn);
		return btn;
	}
	
	public Button addCancelButton(String lbl) {
		Button btn = createButton(project.getResourceText(lbl));
		btn.setPrefWidth(150);
		btn.setGraphic(new ImageView(new Image(ThemisFxDialog.class.getResourceAsStream("/at/grid/themis/ontology/javafx/media/cancel24.gif"), 24, 24, true, true)));
		btn.setOnAction(e -> {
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
		Button result = JavaFxFactory.createButton(lbl, null);
		result.setMinHeight(35);
		return result;
	}
	
	public void updateButtonDisplay() {
		// Hides the bar only when it is empty and never shows it again.
		if (panelButtons.getChildren().isEmpty())
			panelButtons.setVisible(false);
	}
	
	public void closeDialog() {
	    // In the Swing path stage is null, and closing goes through closeAction and dlg.
	    if (stage != null)
	        stage.close();
	    if (closeAction != null)
			closeAction.execute();
	    if (dlg != null)
	        dlg.close();
	}
	
	public boolean save() {
		// The default accepts every save; override this to validate and return false to keep the
		// dialog open.
		return true;
	}

	void setDialog(JavaFxSwingDialog dlg) {
		// Set by JavaFxSwingDialog.setContent when this node is a JavaFxDialog.
		this.dlg = dlg;
	}
	
}
