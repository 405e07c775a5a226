/*
 * Builds a save form with a folder field, a folder-select button and a file name field, laid out
 * in a three-column grid. The constructor stores the start folder and optional extension, presets
 * the name and builds the layout at once. populate then copies the start folder's absolute path
 * into the folder field. When the dialog's save action fires, apply joins the folder text and the
 * name into a File, appending the forced extension if the name lacks it. getSelectedFile returns
 * that File, and is null until apply has run.
 */
package at.grid.themis.fx.io;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class FileSavePanel extends ThemisFxPanel {

    private final TextField fldFolder = ThemisFxFactory.createTextField();
    private final TextField fldName = ThemisFxFactory.createTextField();
    
    private File initialFolder;
    /**
     * Extension without its leading dot; null means the name is used exactly as typed.
     */
    private String forceExt = null;
    
    private File selectedFile = null;
    /**
     * 
     * @param initialFolder the folder for saving
     */
    public FileSavePanel(File initialFolder) {
        // Delegates with an empty default name and no forced extension.
        this(initialFolder, "", null);
    }
    /**
     * 
     * @param initialFolder the folder for saving
     * @param name the default filename
     */
    public FileSavePanel(File initialFolder, String name, String forceExt) {
        super();
        this.initialFolder = initialFolder;
        this.forceExt = forceExt;
        fldName.setText(name);
        // The layout is built here, so the fields and the preset name exist before populate is
        // called.
        initialise();
    }

    @Override
    public ThemisFxPanel initialise() {
        int row=0;
        GridPane root = new GridPane();
        root.setMinSize(100, 100);
        ThemisFxFactory.setThreeColumnConstraints(root);
        Label lblHeading = ThemisFxFactory.createLabelHeading("Datei speichern");
        root.add(lblHeading, 0, row++, 3, 1);
        root.add(ThemisFxFactory.createTextHint("Wählen Sie den Ordner, in den die Datei gespeichert werden soll. "+
                "Gegen Sie dann einen Dateinamen ein und klicken Sie auf '"+"Speichern", root), 0, row++, 3, 1);
        
        Button btnSelFolder = ThemisFxFactory.createButtonDirectorySelect(initialFolder, "Auswahl", "Ordner wählen", fldFolder);
        root.addRow(row++, ThemisFxFactory.createLabel("Ordner:"), fldFolder, btnSelFolder);
        root.addRow(row++, ThemisFxFactory.createLabel("Dateiname:"), fldName);
        
        setContent(root);
        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        // A null start folder makes this throw NullPointerException.
        fldFolder.setText(initialFolder.getAbsolutePath());
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        String fn = fldName.getText();
        // The check ignores case: with forceExt "xml", "plan.XML" is kept as it is, while "plan"
        // becomes "plan.xml".
        if (forceExt!=null && !fn.toLowerCase().endsWith("."+forceExt.toLowerCase())) {
            fn+="."+forceExt;
        }
        // The result is kept for getSelectedFile; apply reports success for every input.
        selectedFile = new File(fldFolder.getText(), fn);
        return true;
    }
    
    public File getSelectedFile() {
        return selectedFile;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(300,250);
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // The save action calls apply with a null progress handler, so apply must not use ph.
        dlg.setSaveAction(()->{return apply(null);});
        dlg.addSaveButton("Speichern");
        dlg.addCancelButton("Abbrechen");
    }

}
