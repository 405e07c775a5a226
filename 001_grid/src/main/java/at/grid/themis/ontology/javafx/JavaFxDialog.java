/*
 * A VBox dialog body: a main node over a centered row of buttons. Each constructor takes the
 * application singleton and its project, and most call initialise. initialise adds the given node,
 * or getMainPanel when it is null, and then builds the button row. Every add*Button method needs
 * that row to exist. The save button calls save(), then closeDialog, then saveAction. closeDialog
 * closes the stored stage and runs closeAction.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.SimpleActionWithReturn;
import at.grid.util.Dimension;

import java.util.HashMap;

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

public class JavaFxDialog extends VBox {
	/**
	 * Fallback content that initialise uses when it is given null. It is null unless set, so
	 * initialise needs a non-null node from one of the two sources.
	 */
	Node mainPanel = null;
	HBox panelButtons;
	SimpleActionWithReturn closeAction;
	SimpleActionWithReturn saveAction;
	Stage stage = null;
	/**
	 * Special actions keyed by code. Adding the same code again replaces the earlier action, and
	 * getAction returns null for an unknown code.
	 */
	HashMap<String, SimpleActionWithReturn> actions = new HashMap<String, SimpleActionWithReturn>();
	public ThemisApplication app;
	public ThemisProject project;
	
	public JavaFxDialog(Node main) {
		this.app = ThemisApplication.getInstance();
		this.project = this.app.getProject();
		initialise(main);
	}
	
	/**
	 * This constructor skips initialise, so panelButtons stays null until initialise is called.
	 * Adding a button before then throws.
	 */
	public JavaFxDialog () {
		this.app = ThemisApplication.getInstance();
		this.project = this.app.getProject();		
	}

	public JavaFxDialog(Node main, Dimension minSize) {
		this.app = ThemisApplication.getInstance();
		this.project = this.app.getProject();
		initialise(main);
		this.setMinSize(minSize.width,minSize.height);
	}

	public JavaFxDialog(Dimension minSize) {
		this.app = ThemisApplication.getInstance();
		this.project = this.app.getProject();
		// With null, initialise falls back to getMainPanel, so mainPanel or an override of
		// getMainPanel must supply a node by this point.
		initialise(null);
		this.setMinSize(minSize.width,minSize.height);
	}

	
	/**
	 * A hook that runs before the null fallback and sees the argument exactly as passed.
	 */
	public void preInitialise (Node panelMain) {
		
	}
	
	public void initialise (Node panelMain) {
		preInitialise(panelMain);
		if (panelMain == null) panelMain = getMainPanel();
		this.getChildren().add(panelMain);
		// Lets the main node take all spare height, so the 50-pixel button row stays at the
		// bottom.
		VBox.setVgrow(panelMain, Priority.ALWAYS);
		panelButtons = new HBox();
		panelButtons.setMinHeight(50);
		panelButtons.setPrefHeight(50);
		panelButtons.setAlignment(Pos.CENTER);
		panelButtons.setSpacing(10);
		this.getChildren().add(panelButtons);
	} 

	
	public void setCloseAction (SimpleActionWithReturn action) {
		this.closeAction = action;
	}
	public void setSaveAction (SimpleActionWithReturn action) {
		this.saveAction = action;
	}
	public void addSpecialAction (String code, SimpleActionWithReturn action) {
		this.actions.put(code, action);
	}
	public SimpleActionWithReturn getAction (String code) {
		return this.actions.get(code);
	}
	
	protected Node getMainPanel () {
		return mainPanel;
	}
	
	public Button addSaveButton (String lbl) {
		// The label is a resource key resolved through the project. addButton(String) uses its
		// text as given.
		Button btn = createButton (this.project.getResourceText(lbl)); 
		btn.setGraphic(new ImageView(new Image(JavaFxDialog.class.getResourceAsStream("/at/grid/themis/ontology/javafx/media/confirm24.gif"),24,24,true,true)));
		btn.setPrefWidth(150);
		btn.setOnAction((e) ->{
			// save() returns true by default. A false result keeps the dialog open and skips
			// saveAction. On success, closeAction runs before saveAction.
			if (JavaFxDialog.this.save()) {
				closeDialog();
				if (this.saveAction != null) this.saveAction.execute();
			}
		});
		this.panelButtons.getChildren().add(btn);
		return btn;
	}

	public Button addCancelButton (String lbl) {
		Button btn = createButton (this.project.getResourceText(lbl));
		btn.setPrefWidth(150);
		btn.setGraphic(new ImageView(new Image(JavaFxDialog.class.getResourceAsStream("/at/grid/themis/ontology/javafx/media/cancel24.gif"),24,24,true,true)));
		btn.setOnAction((e)-> {
				closeDialog();
		});
		this.panelButtons.getChildren().add(btn);
		return btn;
	}
	
	public Button addButton (Button btn) {
		this.panelButtons.getChildren().add(btn);
		return btn;
	}
	
	public Button addButton (String lbl) {
		Button btn = createButton (lbl); 
		this.panelButtons.getChildren().add(btn);
		return btn;
	}	
	
	private Button createButton (String lbl) {
		Button btn = new Button(lbl);
		btn.setPadding(new Insets(5));
		HBox.setMargin(btn, new Insets(5));
		return btn;
	}	
	
	public void showDialog () {}
	
	public void showDialog (Stage stage) { 
		// The scene root is this dialog, at 600x400. The stage passed
		// in is stored in this.stage.
		this.stage = stage;
		Scene scene = new Scene(this,600,400);
		stage.setScene(scene);
		stage.show();
	}
	
	public void closeDialog() {
		// Stage is null unless showDialog(Stage) ran. In that case only closeAction runs.
		if (this.stage!=null) this.stage.close();
		if (this.closeAction != null) this.closeAction.execute();
	}
	public boolean save () {return true;}

}
