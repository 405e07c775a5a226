/*
 * Edits the application's default server code setting through one text field. populate loads the
 * current value from the settings, and apply writes the field text back and always reports
 * success.
 */
package at.grid.themis.ontology.javafx.firststart;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class ServerCodePanel extends ThemisFxPanel
{
    /**
     * Created with the panel, so populate and apply work on it whether or not initialise has built
     * the grid yet.
     */
    private final TextField fldServerCode = JavaFxFactory.createTextField();

    public ServerCodePanel()
    {

    }

    @Override
    public ThemisFxPanel initialise()
    {
        // --- GridPane
        int row = 0;
        GridPane root = new GridPane();

        root.setMinSize(100, 100);

        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

        {
            Label lblHeading = JavaFxFactory.createLabelHeading("THEMIS Server");
            root.add(lblHeading, 0, row++, 3, 1);
            root.add(JavaFxFactory.createTextHint("Falls Sie zusätzlich zur THEMIS Vollversion auch mit THEMIS Lite zur mobilen Erfassung arbeiten, können Sie hier einen THEMIS Server-Code hinterlegen, "
                    + "der als Standard beim Einrichten neuer Projekte gezeigt wird.",root), 0, row++, 3, 1);
            
            // Label and field take the first two of the three columns; the button column stays
            // empty on this row.
            root.addRow(row++, JavaFxFactory.createLabel("Server-Code:"), fldServerCode);
            root.add(JavaFxFactory.createTextHint("",root), 0, row++, 3, 1);
        }        
        
        setContent(root);

        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph)
    {
        fldServerCode.setText(ThemisApplication.getInstance().getSettings().getDefaultThemisServerCode());
        return this;
    }

    @Override
    public boolean apply()
    {
        // Whatever the field holds, an empty string included, becomes the new default.
        ThemisApplication.getInstance().getSettings().setDefaultThemisServerCode(fldServerCode.getText());

        return true;
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        // Zero-size minimum, the same as the other setup panels.
        return new Dimension();
    }

}
