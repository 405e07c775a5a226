/*
 * VBox dialog body with a main node that grows vertically and a centred button bar below it,
 * hosted in a Swing window through ThemisFxSwingDialog. showAsSwingDialog wires a close action to
 * that window and hands this node over as content, and setContent registers the window back here
 * through setDialog. The save button runs save, then the optional save action, whose result
 * decides whether closeDialog runs; closeDialog closes the stage, runs the close action and closes
 * the registered window, in that order.
 */
package at.grid.themis.fx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.SimpleActionWithReturn;

import java.awt.Dimension;
import java.awt.Frame;

import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

	public final ThemisApplication app = ThemisApplication.getInstance();
	public final ThemisProject project = app.getProject();


	/**
	 * Defaults to the simple class name; showAsSwingDialog wraps it as "dialog.<code>.title" to
	 * form the code of the Swing dialog.
	 */
	private String dialogCode = getClass().getSimpleName();
	private Node mainPanel;
	private HBox panelButtons;
	private SimpleActionWithReturn closeAction;
	private SimpleActionWithReturn saveAction;
	private Stage stage;
	private ThemisFxSwingDialog dlg;
	private JFXPanel fxPanel;

	public ThemisFxDialog() {
		super();
		initialise();
	}
	
	public ThemisFxDialog(Node main) {
		super();
		initialise(main);
	}
	
	public ThemisFxDialog(Node main, Dimension minSize) {
		initialise(main);
		setMinSize(minSize.width, minSize.height);
	}

	public ThemisFxDialog(Dimension minSize) {
		super();
		initialise();
		setMinSize(minSize.width, minSize.height);
	}
	
	public ThemisFxDialog setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
		return this;
	}
	
	boolean dialogResizable = true;
	
	public boolean isDialogResizable() {
		return dialogResizable;
	}
	
	public void setDialogResizable(boolean resizable) {
		this.dialogResizable = resizable;
	}

	public void showAsSwingDialog(Frame frame) {
		ThemisFxSwingDialog swingDlg = new ThemisFxSwingDialog("dialog." + dialogCode + ".title", getMinSize());
		fxPanel = swingDlg.getFxPanel();
		// closeDialog ignores the returned value. This action and the window registered through
		// setContent both close the same swingDlg, whose close disposes the window only once.
		setCloseAction(() -> {
			swingDlg.close();
			return false;
		});
		swingDlg.setParent(frame);
		swingDlg.setContent(this);
		swingDlg.setResizable(isDialogResizable());
		// The Swing dialog is application modal, so this call blocks until the window is closed.
		swingDlg.show();
	}
	
	public Window getWindow() {
		// fxPanel is only set by showAsSwingDialog; before that, or while no scene is attached,
		// the result is null.
		if (fxPanel != null) {
			Scene s = fxPanel.getScene();
			if (s != null) {
				return s.getWindow();
			}
		}
		return null;
	}

	public Dimension getMinSize() {
		// Adds 20 pixels to each side as margin: a minimum of 400 by 600 becomes 420 by 620.
		return new Dimension(((int) getMinWidth()) + 20, ((int) getMinHeight()) + 20);
	}
	
	public void preInitialise(Node panelMain) {
		
	}
	
	public void initialise() {
		initialise(null);
	}
	
	/**
	 * A null argument falls back to getMainPanel. The main node is added before the button bar, so
	 * it sits above it, and the Vgrow constraint gives it all spare height.
	 */
	public void initialise(Node panelMain) {
			
		if (panelMain == null) {
			panelMain = getMainPanel();
		}
		preInitialise(panelMain);
		getChildren().add(panelMain);
		VBox.setVgrow(panelMain, Priority.ALWAYS);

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
	
	
	public void clearButtons() {
		panelButtons.getChildren().clear();
	}

	public Button addSaveButton(String lbl) {
		// The label is treated as a resource text key, unlike addButton(String), which shows the
		// label as given.
		final Button btn = createButton(project.getResourceText(lbl));
		btn.setGraphic(new ImageView(
				new Image(ThemisFxDialog.class.getResourceAsStream("/at/grid/themis/fx/media/confirm24.gif"), 24, 24, true, true)));
		btn.setPrefWidth(150);
		btn.setOnAction(e -> {
			// save must approve first; without a save action the dialog closes, otherwise the
			// action's return value decides, so false keeps it open.
			if (save()) {
				boolean close = true;
				if (saveAction != null) {
					close = saveAction.execute();
				}
				if (close) {
					closeDialog();
				}
			}
		});
		panelButtons.getChildren().add(btn);
		return btn;
	}

	public Button addCancelButton(String lbl) {
		final Button btn = createButton(project.getResourceText(lbl));
		btn.setPrefWidth(150);
		btn.setGraphic(new ImageView(
				new Image(ThemisFxDialog.class.getResourceAsStream("/at/grid/themis/fx/media/cancel24.gif"), 24, 24, true, true)));
		btn.setOnAction(e -> closeDialog());
		panelButtons.getChildren().add(btn);
		return btn;
	}

	public void addButtonSpacer() {
		panelButtons.getChildren().add(ThemisFxFactory.createHorizontalSpacer());
	}

	public Button addButton(Button btn) {
		panelButtons.getChildren().add(btn);
		return btn;
	}

	public Button addButton(String lbl) {
		final Button btn = createButton(lbl);
		panelButtons.getChildren().add(btn);
		return btn;
	}

	private Button createButton(String lbl) {
		final Button result = ThemisFxFactory.createButton(lbl, null);
		result.setMinHeight(ThemisFxFactory.MIN_BUTTON_SIZE);
		return result;
	}

	public void updateButtonDisplay() {
		// Only hides the bar; it does not make it visible again if buttons are added later.
		if (panelButtons.getChildren().isEmpty()) {
			panelButtons.setVisible(false);
		}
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

	void setDialog(ThemisFxSwingDialog dlg) {
		this.dlg = dlg;
	}

}
