/*
 * Lays out an HTML editor preloaded with fixed sample text, a button and a text area. Pressing the
 * button copies the editor's current HTML source into the text area so it can be read as code. All
 * controls are created inside a runLater task, so the VBox is empty when the constructor returns
 * and fills once the JavaFX thread runs that task.
 */
package at.grid.themis.ontology.javafx;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

public class ThemisTextEditor extends VBox
{
    public ThemisTextEditor()
    {
        this.initialise();
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * fields are initialised.
     */
    protected void initialise()
    {
        Platform.runLater(() ->
                {
                    HTMLEditor htmlEditor = new HTMLEditor();
                    // This is the editor's preferred height only; the button and text area add to
                    // the box's total height.
                    htmlEditor.setPrefHeight(245);

                    String INITIAL_TEXT = "<h2>Apollo 11</h2>"
                            + "Apollo 11 was the spaceflight that landed the first humans, "
                            + "Americans <a href='http://en.wikipedia.org/wiki/Neil_Armstrong'>"
                            + "Neil Armstrong</a> and <a "
                            + "href='http://en.wikipedia.org/wiki/Buzz_Aldrin'>Buzz Aldrin</a>, "
                            + "on the Moon on July 20, 1969, at 20:18 UTC. "
                            + "<b>Armstrong</b> became the first to step onto the lunar "
                            + "surface 6 hours later on July 21 at 02:56 UTC.";

                    htmlEditor.setHtmlText(INITIAL_TEXT);

// Workaround to display html code in a textarea
                    final TextArea textArea = new TextArea();
                    textArea.setWrapText(true);
                    Button showHTMLButton = new Button("Produce HTML Code");
                    showHTMLButton.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent event)
                        {
                            // The editor is read at click time, so the text area shows the HTML as
                            // it was then and does not update live.
                            textArea.setText(htmlEditor.getHtmlText());
                        }
                    });

                    // Padding and spacing are set on the JavaFX thread together with the children.
                    this.setPadding(new Insets(5));
                    this.setSpacing(5);
                    this.getChildren().addAll(htmlEditor, showHTMLButton, textArea);
                });
    }
}
