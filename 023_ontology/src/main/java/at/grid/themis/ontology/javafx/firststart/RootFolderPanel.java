/*
 * Edits the project root folder setting through a single text field. populate copies the stored
 * folder's absolute path into it. The user may change it by typing, with the directory chooser or
 * with the default button, and apply writes the field text back into the setting.
 * TemplateFolderPanel derives its fallback template folder from this same stored setting, not from
 * this field.
 */
package at.grid.themis.ontology.javafx.firststart;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class RootFolderPanel extends ThemisFxPanel
{
    /**
     * The only source of the value saved by apply; both buttons just write into this field.
     */
    private final TextField fldRootFolder = JavaFxFactory.createTextField();

    public RootFolderPanel()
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
            Label lblHeading = JavaFxFactory.createLabelHeading("Stammverzeichnis");
            root.add(lblHeading, 0, row++, 3, 1);
            root.add(JavaFxFactory.createTextHint("THEMIS zeigt beim Start der Anwendung ein Stammverzeichnis mit allen Unterordnern und Projekten. Dieses Stammverzeichnis kann auf einem Netzwerk-Laufwerk liegen. "
                    + "Wenn sie THEMIS nur ausprobieren wollen oder Ihre Projekte bewusst nur lokal speichern wollen, können Sie THEMIS auch auf der lokalen Festplatte C:/ speichern. ",root), 0, row++, 3, 1);
            
            // The chooser starts in the folder-open-project setting rather than in the current
            // root folder, and is bound to fldRootFolder.
            Button btnSelectFile = JavaFxFactory.createButtonDirectorySelect(app.getSettings().getFolderOpenProject().getValue(true)
                    ,"Auswählen","Logo-Datei auswählen",fldRootFolder);
            root.addRow(row++, JavaFxFactory.createLabel("Stammverzeichnis:"), fldRootFolder, btnSelectFile);
            
            root.add(JavaFxFactory.createTextHint("Klicken Sie auf 'Standard wählen', um ein Verzeichnis auf ihrem Computer auszuwählen (Vorschlag ist C:/THEMIS/Projekte). "
                    + "Klicken Sie auf “Verzeichnis wählen”, um einen beliebigen anderen Ordner auszuwählen. ",root), 0, row++, 3, 1);

            // Default setzen
            Button btnDefault = JavaFxFactory.createButton("Standard wählen", null, event -> {
                // Only fills the field with a fixed local path; nothing is created or saved until
                // apply.
                fldRootFolder.setText("c:/THEMIS/projekte");
            });
            root.addRow(row++, JavaFxFactory.createLabel("Lokales Verzeichnis:"), btnDefault);
        }        
        
        setContent(root);

        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph)
    {
        // getValue(true) yields a File whose absolute path is shown, so a relative stored path
        // appears fully resolved.
        File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
        fldRootFolder.setText(rootFolder.getAbsolutePath());
        return this;
    }

    @Override
    public boolean apply()
    {
        // The field text is stored exactly as typed, and apply returns true in every case.
        ThemisApplication.getInstance().getSettings().getFolderProjectRoot().setValue(fldRootFolder.getText());

        return true;
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension();
    }

}
