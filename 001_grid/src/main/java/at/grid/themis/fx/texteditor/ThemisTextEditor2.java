/*
 * Wraps an HTML editor in a dialog panel and keeps the confirmed text in result. The constructor
 * builds the editor synchronously through initialise. setText loads HTML into the editor, apply
 * copies the editor's markup back into result, and getText reads result. Dialogs get a cancel
 * button and a save button whose action runs apply.
 */
package at.grid.themis.fx.texteditor;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

public class ThemisTextEditor2 extends ThemisFxPanel {
    private HTMLEditor htmlEditor;
    /**
     * Starts empty and changes only through setText or apply, so typing in the editor leaves
     * getText unchanged until the save action runs.
     */
    private String result = "";

    public ThemisTextEditor2() {
        initialise();
    }

    public void setText(String html) {
        if(null != htmlEditor) {
            // Both assignments run later, on the JavaFX thread, so getText called straight after
            // setText can still return the previous value.
            Platform.runLater(()->{
                result = html;
                htmlEditor.setHtmlText(html);
            });
        }
    }

    public String getText() {
        return result;
    }

    @Override
    public ThemisFxPanel initialise() {
        VBox root = new VBox();

        htmlEditor = new HTMLEditor();
        htmlEditor.setPrefHeight(245);
        // Lets the editor take any extra height in the box, while the button and the text area
        // keep their preferred sizes.
        VBox.setVgrow(htmlEditor, Priority.ALWAYS);

        final TextArea textArea = new TextArea();
        textArea.setWrapText(true);

        Button showHTMLButton = new Button("Produce HTML Code");
        showHTMLButton.setOnAction(new EventHandler <ActionEvent> (){
            public void handle(ActionEvent e)
            {
                textArea.setText(htmlEditor.getHtmlText());
            }
        });

        root.getChildren().addAll(htmlEditor, showHTMLButton, textArea);
        setContent(root);
        return this;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(500, 500);
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        // Nothing is loaded here; content comes only from setText.
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        result = htmlEditor.getHtmlText();
        return true;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        dlg.addCancelButton("Abbrechen");
        // The progress handler is passed as null, and apply never reads it.
        dlg.setSaveAction(()->apply(null));
        dlg.addSaveButton("Übernehmen");
    }
}
