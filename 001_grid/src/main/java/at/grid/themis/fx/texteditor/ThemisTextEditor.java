/*
 * Builds a sample rich-text editor: an HTML editor preloaded with a fixed passage, a button, and a
 * text area that shows the editor's markup when the button is pressed.
 */
package at.grid.themis.fx.texteditor;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

public class ThemisTextEditor extends VBox {
    public ThemisTextEditor() {
        initialise();
    }

    protected void initialise() {
        // All children are created and added later, on the JavaFX application thread, so the box
        // stays empty right after construction until that queued task runs.
        Platform.runLater(() -> {
            final HTMLEditor htmlEditor  = new HTMLEditor();
            htmlEditor.setPrefHeight(245);

            // A fixed sample passage with headings, links and bold text, used only as the editor's
            // starting content.
            String INITIAL_TEXT =
                    "<h2>Apollo 11</h2>"+
                            "Apollo 11 was the spaceflight that landed the first humans, Americans "+
                            "<a href='http://en.wikipedia.org/wiki/Neil_Armstrong'>Neil Armstrong</a>"
                            + " and <a href='http://en.wikipedia.org/wiki/Buzz_Aldrin'>Buzz Aldrin</a>, "+
                            "on the Moon on July 20, 1969, at 20:18 UTC. <b>Armstrong</b> became the first to step "+
                            "onto the lunar surface 6 hours later on July 21 at 02:56 UTC.";

            htmlEditor.setHtmlText(INITIAL_TEXT);

            final TextArea textArea = new TextArea();
            textArea.setWrapText(true);

            Button showHTMLButton = new Button("Produce HTML Code");
            showHTMLButton.setOnAction(new EventHandler <ActionEvent> (){
                public void handle(ActionEvent e)
                {
                    // Copies the editor's current HTML rather than the initial text, so edits made
                    // by the user show up in the text area.
                    textArea.setText(htmlEditor.getHtmlText());
                }
            });

            setPadding(new Insets(5));
            setSpacing(5);
            getChildren().addAll(new Node[]{htmlEditor, showHTMLButton, textArea});
        });

    }
}
