/*
 * Shows and edits four first-start defaults: the project root folder, the project template folder,
 * the default report output folder and a logo image for new projects. populate fills the text
 * fields from the system settings and the configuration. initialise lays the fields out in a
 * three-column grid with a chooser button for each. apply creates each folder, stores it, and
 * shows an error dialog if the folder cannot be created. The four text fields are the only state
 * and are shared by these methods, and getRootFolder lets the wizard read the root folder before
 * apply runs.
 */
package at.grid.themis.fx.firststart;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class RootFolderFxPanel extends ThemisFxPanel {
	
	/**
	 * The fields hold paths as plain strings, and nothing turns them into files until apply.
	 */
	private final TextField fldRootFolder = ThemisFxFactory.createTextField();
	private final TextField fldTemplateFolder = ThemisFxFactory.createTextField();
	private final TextField fldReportFolder = ThemisFxFactory.createTextField();
	private final TextField fldLogoFile = ThemisFxFactory.createTextField();


	@Override
	public ThemisFxPanel initialise() {
        
        VBox root = ThemisFxFactory.createVBox();    
        root.setPadding(new Insets(10));
        
        Label lblHeading = ThemisFxFactory.createLabelHeading("Verzeichnisse");
        root.getChildren().add(lblHeading);

        root.getChildren().add(ThemisFxFactory.createLabelHint("Auf dieser Seite können sie verschiedene Standards für die Arbeit mit THEMIS definieren."));
        
        root.getChildren().add(ThemisFxFactory.createBullet("Stammordner - Der Stammordner ist das Verzeichnis, in dem Sie Ihre Projekte speichern. Innerhalb des Stammordners können Sie später beliebig weitere Unterordner anlegen.",
        		"-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;"));
        root.getChildren().add(ThemisFxFactory.createBullet("Projektvorlagen - In dem hier angegebenen Verzeichnis werden Ihre Projektvorlagen gesammelt.",
        		"-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;"));
        root.getChildren().add(ThemisFxFactory.createBullet("Protokollausgabe - Dieses Verzeichnis wird für das Speichern der Protokolle vorgeschlagen. Typischerweise wird später für jedes Projekt ein eigenes Verzeichnis für die Protokolle definiert.",
        		"-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;"));
        root.getChildren().add(ThemisFxFactory.createBullet("Logo-Datei - Hier können Sie eine Grafik hochladen, die als Logo für alle neu angelegten Projekte verwendet wird.",
        		"-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;"));

        root.getChildren().add(ThemisFxFactory.createSpacer(10));
        
        GridPane grid = ThemisFxFactory.createGridPane();
        ThemisFxFactory.setThreeColumnConstraints(grid);
        
        int row = 0;
        
        // Each chooser starts in the folder already typed into its field if there is one, and
        // otherwise in the current setting. For example, an empty root field makes the chooser
        // start in the stored project root.
        File fld = app.getSystemSettings().getFolderProjectRoot().getValue(true);
        if (!"".equals(fldRootFolder.getText())) {
        	fld = new File(fldRootFolder.getText());
        }
        
        Button btnSelectFile = ThemisFxFactory.createButtonDirectorySelect(
        		fld,
        		"Auswählen", "Stammordner auswählen", fldRootFolder);   
        grid.addRow(row++, ThemisFxFactory.createLabelBold("Stammordner:"), fldRootFolder, btnSelectFile);
                
        // The template chooser starts in getFolderTemplateProject, while populate fills this field
        // from getFolderTemplates.
        fld = app.getSystemSettings().getFolderTemplateProject();
        if (!"".equals(fldTemplateFolder.getText())) {
        	fld = new File(fldTemplateFolder.getText());
        }
        
        btnSelectFile = ThemisFxFactory.createButtonDirectorySelect(
        		fld,
        		"Auswählen", "Ordner für die Projektvorlagen auswählen", fldTemplateFolder);   
        grid.addRow(row++, ThemisFxFactory.createLabelBold("Projektvorlagen:"), fldTemplateFolder, btnSelectFile);
                
        
        fld = app.getSystemSettings().getFolderReport().getValue(true);
        if (!"".equals(fldReportFolder.getText())) {
        	fld = new File(fldReportFolder.getText());
        }
        btnSelectFile = ThemisFxFactory.createButtonDirectorySelect(
        		fld,
        		"Auswählen", "Standardordner für Protokolle auswählen", fldReportFolder);
        grid.addRow(row++, ThemisFxFactory.createLabelBold("Protokollausgabe:"), fldReportFolder, btnSelectFile);
        
        // The logo chooser starts in the open-project folder and offers only jpg, jpeg, png and
        // gif files through its extension filter.
        btnSelectFile = ThemisFxFactory.createButtonFileSelect(
        		app.getSystemSettings().getFolderOpenProject().getValue(true),
        		"Auswählen", "Logo-Datei auswählen", fldLogoFile,
                new FileChooser.ExtensionFilter("Bilddateien", "*.jpg", "*.jpeg", "*.png", "*.gif"));
        grid.addRow(row++, ThemisFxFactory.createLabelBold("Logo-Datei:"), fldLogoFile, btnSelectFile);
       

        root.getChildren().add(grid);
        
        setContent(root);
        
		return this;
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph) {	
		
        // Set root folder
        File rootFolder = app.getSystemSettings().getFolderProjectRoot().getValue(true);
        fldRootFolder.setText(rootFolder.getAbsolutePath());
        
        // Select template folder
        File templateFolder = app.getSystemSettings().getFolderTemplates().getValue(true);
        // When no template folder is set, the default template folder is shown instead, so the
        // field is filled.
        if (templateFolder == null) {
        	templateFolder = app.getSystemSettings().getFolderTemplatesDefault();
        }
        fldTemplateFolder.setText(templateFolder.getAbsolutePath());        
                        
        // Set Report Folder
        File reportFolder = app.getSystemSettings().getFolderReport().getValue(true);
        // Same fallback as for templates: an unset report folder shows the default report folder.
        if (reportFolder == null) {
        	reportFolder = app.getSystemSettings().getFolderReportDefault();
        }
        fldReportFolder.setText(reportFolder.getAbsolutePath());        
               
        // Set logo
        fldLogoFile.setText(ThemisApplication.getInstance().getConfiguration("system.project.logo", ""));
		
		return this;
	}


	@Override
	public boolean apply(ProgressHandler ph) {
	
        // Root Folder
        File fld = new File(fldRootFolder.getText());
        fld.mkdirs();
        if (fld.isDirectory()) {
            // The root folder is stored as the typed string. It is then read back from the
            // settings and passed as the reference of ROOT_FOLDER_CHANGED, so the action carries
            // the value as the settings return it.
            ThemisApplication.getInstance().getSystemSettings().getFolderProjectRoot().setValue(fldRootFolder.getText());
            ThemisApplication.getInstance().getActionProvider().invokeAction(
					ThemisAction.ROOT_FOLDER_CHANGED.
						setReference(ThemisApplication.getInstance().getSystemSettings().getFolderProjectRoot().getValue(true)));		 	
        } else {
        	ThemisApplication.getInstance().getDialog().showErrorDialog("Das Stammverzeichnis kann nicht angelegt werden.");
        }
        
        // Templates Folder
        fld = new File(fldTemplateFolder.getText());
        fld.mkdirs();
        if (fld.isDirectory()) {
            // After the template folder is stored, the demo project templates are imported into
            // the template project folder taken from the settings.
            app.getSystemSettings().setFolderTemplates(fld);
            
        	// install the demo project templates
            DemoPackManager demo = DemoPackManager.getInstance();
            demo.importProjectTemplates(demo.getProjectTemplates(), app.getSystemSettings().getFolderTemplateProject(), true);
        } else {
        	ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner für die Vorlagen kann nicht angelegt werden.");
        }
        
        // Report Folder
        fld = new File(fldReportFolder.getText());
        fld.mkdirs();
        if (fld.isDirectory()) {
            // Unlike the root folder, the report folder is stored as a File rather than as the
            // typed text.
            app.getSystemSettings().getFolderReport().setValue(fld);
        } else {
        	ThemisApplication.getInstance().getDialog().showErrorDialog("Der Ordner für die Protokolle kann nicht angelegt werden.");
        }

        // Logo
        ThemisApplication.getInstance().setConfiguration("system.project.logo", fldLogoFile.getText(), false);
        
		// Returns true even when a folder could not be created, so those failures are reported
		// only through the error dialogs.
		return true;
	}
	

    /* (non-Javadoc)
     * @see at.grid.themis.fx.ThemisFxPanel#getPanelMinimumSize()
     */
    @Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(300, 400);
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
		
	}	

	/**
	 * Used by the wizard to read the current field text, which can differ from the saved setting
	 * until apply runs.
	 */
	protected String getRootFolder() {
		return fldRootFolder.getText();
	}

}
