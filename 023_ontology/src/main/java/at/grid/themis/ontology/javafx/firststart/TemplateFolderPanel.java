/*
 * Sets the folder for project templates and fills it with the templates shipped with the
 * application. populate shows the stored template folder or, when none is set, a _vorlagen
 * subfolder of the stored project root. apply saves the field text and creates the folder if
 * needed. It then copies each file of the bundled templates folder whose name is not present yet,
 * and gathers copy failures into one error dialog.
 */
package at.grid.themis.ontology.javafx.firststart;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisFxPanel;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class TemplateFolderPanel extends ThemisFxPanel
{
    private final TextField fldTemplateFolder = JavaFxFactory.createTextField();

    public TemplateFolderPanel()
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
            Label lblHeading = JavaFxFactory.createLabelHeading("Projektvorlagen");
            root.add(lblHeading, 0, row++, 3, 1);
            root.add(JavaFxFactory.createTextHint((new StringBuilder())
                    .append("Die Projekt- und Protokollvorlagen werden in einem Verzeichnis gebündelt, so dass sie einfacher auffindbar sind. ")
                    .append("Typischerweise werden die Vorlagen im Verzeichnis '_vorlagen' unterhalb des Stammordners gespeichert. ")
                    .append("Sie können aber auch ein eigenes Verzeichnis für die Verwaltung der Projektvorlagen auswählen.")
                    .toString(),root), 0, row++, 3, 1);

            // Directory chooser that starts in the folder-open-project setting and is bound to
            // fldTemplateFolder.
            Button btnSelectFile = JavaFxFactory.createButtonDirectorySelect(app.getSettings().getFolderOpenProject().getValue(true)
                    ,"Auswählen","Logo-Datei auswählen",fldTemplateFolder);
            root.addRow(row++, JavaFxFactory.createLabel("Stammverzeichnis:"), fldTemplateFolder, btnSelectFile);
            root.add(JavaFxFactory.createTextHint("Die von THEMIS mitgelieferten Projektvorlagen werden automatisch in dieses Verzeichnis gespeichert.",root), 0, row++, 3, 1);
            root.add(JavaFxFactory.createTextHint("Sie können die Projektvorlagen über den Dialog für die Systemeinstellungen verwalten.",root), 0, row++, 3, 1);
            
            
        }        
        
        setContent(root);

        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph)
    {
        File templatesFolder = app.getSettings().getFolderTemplates().getValue(true);
        // When getValue(true) yields null, the fallback comes from the stored project root: with a
        // root of C:/data the field shows C:/data/_vorlagen in its absolute form.
        if (templatesFolder == null)
        {
            templatesFolder = new File(app.getSettings().getFolderProjectRoot().getValue(true),"_vorlagen");
        }
        fldTemplateFolder.setText(templatesFolder.getAbsolutePath());
        
        
        return this;
    }

    @Override
    public boolean apply()
    {
        // The setting is written first because mkdirs and the copy loop read the target folder
        // back from the setting, not from the field. mkdirs also creates missing parent folders.
        ThemisApplication.getInstance().getSettings().getFolderTemplates().setValue(fldTemplateFolder.getText());

        // ordner erstellen wenn er noch nicht vorhanden ist...
        ThemisApplication.getInstance().getSettings().getFolderTemplates().getValue(true).mkdirs();


        // mitgelieferte Vorlagen in den Vorlagen-Ordner kopieren
        File defaultTemplateFolder = ThemisApplication.getInstance().getApplicationDataTemplatesFolder();
        // Names of files that failed to copy; the loop goes on past each failure, so one bad file
        // does not stop the rest.
        ArrayList<String> errorFileNames = new ArrayList<>();
        for (File f:defaultTemplateFolder.listFiles())
        {
            // The target keeps the source file name inside the configured template folder.
            File targetFile = new File(ThemisApplication.getInstance().getSettings().getFolderTemplates().getValue(true),f.getName());
            try
            {
                // nur kopieren, wenn die datei noch nicht existiert
                if (!targetFile.exists())
                {
                    // Existing files are skipped, so templates already in the folder, edited ones
                    // included, are never overwritten, and running apply again copies only what is
                    // missing.
                    Util.copy(f, targetFile);
                }
            }
            catch (IOException ex)
            {
                errorFileNames.add(f.getName());
            }
        }

        if (!errorFileNames.isEmpty())
        {
            // Example: failures for a.docx and b.docx give the heading line followed by "- a.docx"
            // and "- b.docx" on separate lines.
            String msg = "Folgende Projektvorlagen konnten nicht in das angegebene Verzeichnis kopiert werden:\n- " + String.join("\n- ", errorFileNames);
            ThemisApplication.getInstance().getDialog().showErrorDialog(msg);
        }

        // Returns true even after copy failures, so the error dialog is the only sign of them.
        return true;
    }


    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension();
    }

}
