/*
 * A JavaFxDialog that edits HTML text and hands the result back through getText. Text set before
 * or after display is held in result and loaded into the editor once it exists. save copies the
 * editor's HTML into result, so getText returns the edited text only after a save and otherwise
 * the last text set. The editor is created later on the JavaFX thread inside the panel returned by
 * getMainPanel.
 */
package at.grid.themis.ontology.javafx;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

public class ThemisTextEditor2 extends JavaFxDialog
{
    HTMLEditor htmlEditor;
    /**
     * Starts empty, so an editor opened without setText shows no text.
     */
    String result="";

    public ThemisTextEditor2()
    {
        this.addCancelButton("Abbrechen");
        this.addSaveButton("Übernehmen");
    }

    @Override
    public boolean save()
    {
        // Relies on the editor having been created by the task that getMainPanel queues.
        this.result = this.htmlEditor.getHtmlText();
        return true;
    }

    public void setText(String html)
    {
        // Before the editor exists, which is until the runLater queued in getMainPanel has run,
        // the text is kept in result and loaded into the editor when it is created.
        this.result = html;
        Platform.runLater(() -> {
            if(this.htmlEditor!=null)
                this.htmlEditor.setHtmlText(html);
        });
    }

    public String getText()
    {
        return this.result;
    }

    @Override
    protected Node getMainPanel()
    {
        // Returned empty and filled later on the JavaFX thread, so its children appear only after
        // the queued task runs.
        VBox root = new VBox();

        Platform.runLater(() ->
        {
            this.htmlEditor = new HTMLEditor();
            this.htmlEditor.setPrefHeight(245);
            // Loads whatever setText stored before the editor existed.
            this.htmlEditor.setHtmlText(this.result);
            VBox.setVgrow(this.htmlEditor, Priority.ALWAYS);

            // Workaround to display html code in a textarea
            final TextArea textArea = new TextArea();
            textArea.setWrapText(true);
            Button showHTMLButton = new Button("Produce HTML Code");
            showHTMLButton.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent event)
                {
                    textArea.setText(htmlEditor.getHtmlText());
                }
            });

            // Padding and spacing go on the dialog node itself, while the controls go into root.
            this.setPadding(new Insets(5));
            this.setSpacing(5);
            root.getChildren().addAll(htmlEditor, showHTMLButton, textArea);
        });

        return root;
    }
}
