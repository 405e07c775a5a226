package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.action.SimpleAction;
import at.grid.util.Dimension;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 *
 * JavaFxDialog is a generic dialog using JavaFx, consisting of a main panel (provided as a node) and a set of action buttons.
 */
public class JavaFxDialog extends VBox {
    HBox panelButtons;
    int currentIndex = 0;
    SimpleAction closeAction;

    // Details to be set by calling method where required...
    Node mainPanel = null;
    /**
     * Set by the caller. closeDialog only closes the stage when this is non-null.
     */
    Stage stage = null;
    
    /**
     * Initialise the dialog
     * @param main The main panel/node to display as the main view
     */
    public JavaFxDialog(Node main) {
        initialise(main);
    }
    
    public JavaFxDialog() {
        initialise(null);
    }

    /**
     * Initilise the dialog with some minimum size requirements
     * @param main The main panel/node to display as the main view
     * @param minSize The minimum size of the dialog, as a Dimension
     * @see Dimension
     */
    public JavaFxDialog(Node main, Dimension minSize) {
        initialise(main);
        // The minimum size is applied after initialise has built the children.
        setMinSize(minSize.width, minSize.height);
    }

    /**
     * Initilise the dialog with some minimum size requirements
     * @param minSize The minimum size of the dialog, as a Dimension
     * @see Dimension
     */
    public JavaFxDialog(Dimension minSize) {
        initialise(null);
        setMinSize(minSize.width, minSize.height);
    }
    
    /**
     * Runs before the main panel is resolved. When no node is passed, a subclass can set mainPanel
     * here.
     */
    public void preInitialise(Node panelMain) {
    
    }
    
    public void initialise(Node panelMain) {
        preInitialise(panelMain);
        if(panelMain == null) {
            // With no node passed, the panel comes from getMainPanel, which returns mainPanel.
            panelMain = getMainPanel();
        }
        
        // The main panel takes all extra height, and the button bar keeps its preferred height of
        // 50.
        VBox.setVgrow(panelMain, Priority.ALWAYS);
        getChildren().add(panelMain);
        
        // Set up the buttons along the bottom of the dialog
        panelButtons = new HBox();
        panelButtons.setPrefHeight(50);
        panelButtons.setAlignment(Pos.CENTER); 
        panelButtons.setSpacing(10);
        // The bar is added after the main panel, so buttons sit below it.
        getChildren().add(panelButtons);
    }
    
    public void setCloseAction(SimpleAction closeAction) {
        this.closeAction = closeAction;
    }

    protected Node getMainPanel() {
        return mainPanel;
    }
    
    /**
     * Add a save button to the dialog
     * @param lbl The button label (text shown on button)
     * @return The resulting button object
     */
    public Button addSaveButton(String lbl) {
        Button btn = createButton(lbl);
        btn.setPadding(new Insets(5));
        btn.setOnAction(e -> {
            // Save runs before closing, so the close action sees the saved state.
            save();
            closeDialog();
        });
        panelButtons.getChildren().add(btn);
        return btn;
    }
    
    /**
     * Add a cancel button to the dialog
     * @param lbl The button label (text shown on button)
     * @return The resulting button object
     */
    public Button addCancelButton(String lbl) {
        Button btn = createButton(lbl);
        btn.setOnAction(e -> {
            closeDialog();
        });
        panelButtons.getChildren().add(btn);
        return btn;
    }
    
    /**
     * Add a button to the dialog
     * @param lbl The button label (text shown on button)
     * @return The resulting button object
     */
    public Button addButton(String lbl) {
        // No handler is attached; the caller must set onAction.
        Button btn = createButton(lbl);
        panelButtons.getChildren().add(btn);
        return btn;
    }
    
    private Button createButton(String lbl) {
        Button btn = new Button(lbl);
        btn.setPadding(new Insets(5));
        HBox.setMargin(btn, new Insets(5));
        return btn;
    }
    
    /**
     * Use this method to show the dialog on screen for the user. This could be as a popup, embedded in other content as nessesary.
     */
    public void showDialog() {
        
    }
    
    /**
     * Use this method to show the dialog on screen for the user. This could be as a popup, embedded in other content as nessesary.
     * @param stage The resulting stage on which to display the panel
     */
    public void showDialog(Stage stage) {
        // The scene root is this dialog with its main panel and button bar. The stage passed in
        // is stored in this.stage.
        this.stage = stage;
        Scene scene = new Scene(this, 600, 400);
        stage.setScene(scene);
        stage.show();

    }

    /**
     * Close the dialog cleanly
     */
    public void closeDialog() {
        // The stage is closed first, then the close action runs.
        if(stage != null)
            stage.close();
        if(closeAction != null) {
            closeAction.execute();
        }
    }
    
    /**
     * Save the settings, etc that have been assigned to the panel. Default save is empty (does nothing!), and must be overriden to work nesesarily!
     */
    public void save() {
        
    }
}
