/*
 * Lets the user pick a default project logo image and keeps its path in the application
 * configuration under the key system.project.logo. populate reads that entry, falling back to an
 * empty string when it is unset. apply writes the field text back under the same key.
 */
package at.grid.themis.ontology.javafx.firststart;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

public class SystemLogoPanel extends ThemisFxPanel
{
    /**
     * Holds the logo path as plain text; the file chooser and manual typing both feed it, and
     * apply saves whatever it contains.
     */
    private final TextField fldLogoFile = JavaFxFactory.createTextField();

    public SystemLogoPanel()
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
            Label lblHeading = JavaFxFactory.createLabelHeading("Logo");
            root.add(lblHeading, 0, row++, 3, 1);
            root.add(JavaFxFactory.createTextHint("Sie können ein Standard-Logo hinterlegen, das beim Anlegen eines neuen Projekts automatisch als Projekt-Logo übernommen wird. "
                    + "Das Projektlogo wird typischerweise auf den Berichten oben rechts ausgegeben.",root), 0, row++, 3, 1);

            // The chooser opens in the folder-open-project setting and offers only jpg, jpeg, png
            // and gif files through its extension filter. A path typed straight into the field
            // does not pass through this filter.
            Button btnSelectFile = JavaFxFactory.createButtonFileSelect(app.getSettings().getFolderOpenProject().getValue(true)
                    ,"Auswählen","Logo-Datei auswählen",fldLogoFile
                    , new FileChooser.ExtensionFilter("Bilddateien", "*.jpg", "*.jpeg", "*.png", "*.gif")
                            );
            root.addRow(row++, JavaFxFactory.createLabel("Logo-Datei:"), fldLogoFile, btnSelectFile);
            
            root.add(JavaFxFactory.createTextHint("Hinweis: Das Logo wird nur bei neuen Projekten automatisch hinzugefügt. Bestehende Projekte bleiben unverändert.",root), 0, row++, 3, 1);
        }        
        
        setContent(root);

        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph)
    {
        // The default "" leaves the field blank when no logo has been configured yet.
        fldLogoFile.setText(ThemisApplication.getInstance().getConfiguration("system.project.logo",""));
        return this;
    }

    @Override
    public boolean apply()
    {
        // Uses the same key as populate; keeping the two keys identical is what makes the saved
        // path reappear on the next populate.
        ThemisApplication.getInstance().setConfiguration("system.project.logo",fldLogoFile.getText(),false);
        return true;
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension();
    }

}
