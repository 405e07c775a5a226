/*
 * Provides the wizard's template page, where the user picks an optional project template and names
 * the target folder and project file. The combo starts with the configured templates; further
 * files can be added through a file chooser or by drag and drop, and each added file is selected
 * at once. Every change to the folder or file name re-runs validateProjectFolder, which writes any
 * problems into a red label. The wizard reads the directory, the file name and the combined folder
 * before creating the project, and it reads getTemplateString for the summary. The wizard calls
 * apply only once the new project is open; apply imports the chosen template into that project as
 * a .themis file or as an xlsx file and then announces TEMPLATES_CHANGED. Under an app license,
 * the template is chosen by the product edition and not by the combo.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.themis.ontology.template.TemplateXlsFile;
import at.grid.themis.ontology.util.FileInfo;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProjectTemplateFxPanel extends ThemisFxPanel
{
    
    /**
     * Index 0 of this combo means "no template" in both getProjectTemplate and getTemplateString;
     * files the user adds are appended and then selected.
     */
    private final ComboBox comboProjectTemplate = ThemisFxFactory.createComboBox(app.getSystemSettings().getProjectTemplates(), null, true);
    
    /**
     * Used only by populate, to prefill the folder field.
     */
    private final ThemisFolder folder;
    
    /**
     * The folder field is disabled in initialise, so it is filled only by populate or by the
     * folder chooser.
     */
    private final TextField fldProjectFolder = ThemisFxFactory.createTextField();
    private final TextField fldProjectFile = ThemisFxFactory.createTextField();
    
    private final Label lblError = ThemisFxFactory.createLabel("");
    
    private String lastFileInfo = null;
    
    public ProjectTemplateFxPanel(ThemisFolder folder)
    {
        this.folder = folder;
    }
    
    @Override
    public ThemisFxPanel initialise()
    {
        // root = vertical box
        VBox root = ThemisFxFactory.createVBox();
        root.setPadding(new Insets(10d));
        
        // set drag and drop on vbox
        root.setOnDragOver(event ->
        {
            // Only file drags that come from outside this box are accepted, and only as copies.
            if (event.getGestureSource() != root && event.getDragboard().hasFiles())
            {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        
        root.setOnDragDropped(eh ->
        {
            final Dragboard db = eh.getDragboard();
            if (db.hasFiles())
            {
                // Only the first of several dropped files is used; selecting it can fire the info
                // listener below.
                File f = db.getFiles().get(0);
                FileInfo fi = new FileInfo(f);
                comboProjectTemplate.getItems().add(fi);
                comboProjectTemplate.getSelectionModel().select(fi);
            }
        });
        
        // SET listener for info
        comboProjectTemplate.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            // The notice appears only when the selection moves to a different FileInfo that
            // carries info text; showAndWait blocks until the user closes it.
            if (newValue != null && !newValue.equals(oldValue) && newValue instanceof FileInfo && ((FileInfo) newValue).hasFileInfo())
            {
                String info = ((FileInfo) newValue).getFileInfo();
                Alert a = new Alert(Alert.AlertType.INFORMATION);
                a.setTitle("Hinweis");
                a.setHeaderText("Bitte beachten");
                a.setContentText(info);
                a.showAndWait();
            }
        });
        
        // some layout stuff for template combo
        comboProjectTemplate.setPrefWidth(280d);
        comboProjectTemplate.setMaxWidth(280d);
        
        Label lblHeading = ThemisFxFactory.createLabelHeading("Art des Projekts (Projektvorlage)");
        lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
        lblHeading.setWrapText(true);
        root.getChildren().add(lblHeading);
        // Without a full license, the combo row at the bottom is never added, so the selection
        // stays on the first entry set by selectFirst.
        if (app.getLicense().hasLicenseFull())
        {
            root.getChildren().add(ThemisFxFactory.createLabelHint("Sie können jetzt eine Projektvorlage auswählen. Dabei können Sie eine der Vorlagen aus dem Vorlagen-Ordner wählen oder eine andere Vorlage aus einer Datei laden."));
        }
        else
        {
            root.getChildren().add(ThemisFxFactory.createLabelHint("Mit der aktuellen Lizenz können Sie keine individuelle Vorlage wählen!"));
        }
        
        // Available templates
        Label lblProjectTemplate = ThemisFxFactory.createLabelBold("Vorlage:");
        
        final File userHomeFolder = ThemisApplication.getUserHomeFolder();
        // The chooser accepts .themis and .xlsx files; apply later treats every file not ending in
        // .themis as xlsx.
        Button btnSelectTemplate = ThemisFxFactory.createButton("Andere Vorlage", "at/grid/themis/fx/media/openFile.gif", null, e ->
        {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Vorlage laden");
            chooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("THEMIS Projektvorlage", "*.themis", "*.xlsx"));
            
            chooser.setInitialDirectory(userHomeFolder);
            
            File f = chooser.showOpenDialog(null);
            if (f != null)
            {
                FileInfo fi = new FileInfo(f);
                comboProjectTemplate.getItems().add(fi);
                comboProjectTemplate.getSelectionModel().select(fi);
            }
        });
        // Index 0 is selected by default, so no template is loaded unless the user picks another
        // entry.
        comboProjectTemplate.getSelectionModel().selectFirst();
        
        if (app.getLicense().hasLicenseFull())
        {
            HBox boxTemplate = ThemisFxFactory.createHBox(lblProjectTemplate, comboProjectTemplate, btnSelectTemplate);
            HBox.setHgrow(comboProjectTemplate, Priority.ALWAYS);
            root.getChildren().addAll(boxTemplate, ThemisFxFactory.createSpacer(10d));
        }
        
        // project file
        root.getChildren().add(ThemisFxFactory.createLabelHeading("Projektdatei"));
        root.getChildren().add(ThemisFxFactory.createLabelHint("Definieren Sie den Namen und Speicherort der Projektdatei."));
        
        // project folder and filename
        GridPane grid = ThemisFxFactory.createGridPane();
        grid.setMaxWidth(Double.MAX_VALUE);
        ThemisFxFactory.setThreeColumnConstraints(grid);
        
        int row = 0;
        Label lblProjectFolder = ThemisFxFactory.createLabelBold("Ordner:");
        this.fldProjectFolder.setDisable(true);
        GridPane.setHgrow(this.fldProjectFolder, Priority.ALWAYS);
        this.fldProjectFolder.setMaxWidth(Double.MAX_VALUE);
        Button btnProjectFolder = ThemisFxFactory.createButton("Auswählen", e ->
        {
            // choose folder
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Zielordner für das Projekt auswählen");
            
            File initialfile = null;
            String ff = this.fldProjectFolder.getText();
            // If the current folder is itself a project folder, the chooser opens in its parent,
            // because a new project may not be placed inside a project.
            if (ff != null && ff.trim().length() > 0)
            {
                initialfile = new File(ff.trim());
                if (ThemisProject.isProjectFolder(initialfile))
                {
                    initialfile = initialfile.getParentFile();
                }
            }
            else
            {
                // no folder selected
                initialfile = app.getSystemSettings().getFolderOpenProject().getValue(true);
            }
            
            // The chooser's starting folder is set only when the stored or typed path exists as a
            // directory.
            if (initialfile != null && initialfile.isDirectory())
            {
                chooser.setInitialDirectory(initialfile);
            }
            
            File f = chooser.showDialog(null);
            if (f != null)
            {
                this.fldProjectFolder.setText(f.getAbsolutePath());
                validateProjectFolder();
                // The chosen folder is stored in the open-project setting, so the next folder
                // chooser starts there.
                app.getSystemSettings().getFolderOpenProject().setValue(f);
            }
        });
        grid.addRow(row++, lblProjectFolder, this.fldProjectFolder, btnProjectFolder);
        
        Label lblProjectFileName = ThemisFxFactory.createLabelBold("Dateiname:");
        // Validation runs on every edit of the file name, so the error label always matches the
        // current text.
        this.fldProjectFile.textProperty().addListener((observable, oldValue, newValue) ->
        {
            validateProjectFolder();
        });
        grid.addRow(row++, lblProjectFileName, this.fldProjectFile);
        
        root.getChildren().addAll(grid, ThemisFxFactory.createSpacer(10d));
        
        this.lblError.setStyle("-fx-text-fill: red");
        root.getChildren().add(this.lblError);
        
        // add content
        setContent(root);
        
        return this;
    }
    
    /**
     * Collects one line per problem, each starting with "- ", and shows them all; an empty result
     * clears the label. The checks on the folder itself (parent is a project, folder exists, name
     * already taken) run only when a file name is given. For example, an existing folder that
     * already holds an entry with the typed name yields exactly one line.
     */
    public void validateProjectFolder()
    {
        String error = "";
        if (this.fldProjectFolder.getText().trim().isEmpty())
        {
            error += "- Es muss ein gültiger Ordner angegeben werden!\n";
        }
        if (this.fldProjectFile.getText().trim().isEmpty())
        {
            error += "- Es muss ein gültiger Dateiname angegeben werden!\n";
        }
        else
        {
            File folder = new File(this.fldProjectFolder.getText().trim());
            File file = new File(this.fldProjectFolder.getText().trim(), this.fldProjectFile.getText().trim());
            if (ThemisProject.isProjectFolder(folder))
            {
                error += "- " + project.getResourceText("error.createproject.parent-is-project") + "\n";
            }
            // exists() is already true for directories, so an existing folder with the typed name
            // also counts as taken.
            if (file.exists() || file.isDirectory())
            {
                error += "- Es exisitiert bereits eine Datei mit gleichem Namen!\n";
            }
            if (!folder.isDirectory())
            {
                error += "- Der ausgewählte Ordner existiert nicht.\n";
            }
        }
        setError(error);
    }
    
    private void setError(String error)
    {
        this.lblError.setText(error);
    }
    
    /**
     * Returns null for an empty or blank field, and the wizard's apply checks for that null.
     */
    public File getProjectDirectory()
    {
        String folder = this.fldProjectFolder.getText();
        if (folder == null || folder.trim().isEmpty())
        {
            return null;
        }
        return new File(folder.trim());
    }
    
    public String getProjectFileName()
    {
        return this.fldProjectFile.getText().trim();
    }
    
    /**
     * Returns a ThemisFolder for the file name inside the directory, for example directory /data
     * with name p1 gives /data/p1; returns null when either part is missing.
     */
    public ThemisFolder getProjectFolder()
    {
        File fld = getProjectDirectory();
        String name = getProjectFileName();
        if (fld != null && Util.hasStringValue(name))
        {
            return new ThemisFolder(new File(fld, name));
        }
        return null;
    }
    
    /**
     * Returns the list of available project templates
     */
    private ArrayList<TemplateDescription> getAvailableTemplates()
    {
        // The list starts with the file-source entry, followed by every project template from the
        // demo pack manager.
        ArrayList<TemplateDescription> list = new ArrayList<>();
        list.add(TemplateDescription.createFileSource());
        
        for (TemplateDescription td : DemoPackManager.getInstance().getProjectTemplates())
        {
            list.add(td);
        }
        
        return list;
    }
    
    /**
     * Returns the selected project template
     *
     * @return templates or null if not project template is selected
     */
    private FileInfo getProjectTemplate()
    {
        // check edition
        if (app.getLicense().hasLicenseApp())
        {
            switch (app.getLicense().getProductEdition())
            {
                case "Brandschutzbuch":
                    URL url = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis");
                    // The bundled template is copied to a temporary file named after the current
                    // time in milliseconds with a .themis suffix.
                    File f = new File(app.getApplicationDataTempFolder(), Long.toString(new Date().getTime()) + ".themis");
                    try
                    {
                        Util.copy(url.openStream(), new FileOutputStream(f));
                    }
                    catch (IOException e)
                    {
                    }
                    // If the copy failed, the file does not exist and no template is returned.
                    if (f.exists())
                    {
                        return new FileInfo(f);
                    }
                    else
                    {
                        return null;
                    }
            }
            return null;
        }
        
        // ok - default templates
        int template = comboProjectTemplate.getSelectionModel().getSelectedIndex();
        // Only an index above 0 returns an item: -1 means nothing is selected and 0 means no
        // template.
        if (template > 0)
        {
            return (FileInfo) comboProjectTemplate.getSelectionModel().getSelectedItem();
        }
        // -1 = no templates available, or 0=none
        return null;
    }
    
    public boolean hasTemplateToLoad()
    {
        return getProjectTemplate() != null;
    }
    
    @Override
    public ThemisFxPanel populate(ProgressHandler ph)
    {
        // project folders
        if (this.folder != null)
        {
            this.fldProjectFolder.setText(this.folder.getProjectFolder().getPath());
        }
        return this;
    }
    
    @Override
    public boolean apply(ProgressHandler ph)
    {
        try
        {
            File templateFile = null;
            final File tempFile = project.getTempfileLocation();
            URL url;
            
            final FileInfo template = getProjectTemplate();
            // With no template there is nothing to import, and this counts as success for the
            // wizard.
            if (template == null)
            {
                return true;
            }
            else
            {
                // load from file
                templateFile = template.getFile();
            }
            
            // A FileInfo without a file stands for the built-in default template, which is copied
            // from the class path into the project's temporary file location first.
            if (templateFile == null)
            {
                // use java resource
                templateFile = new File(tempFile, Long.toString(new Date().getTime()) + ".themis");
                url = CreateProjectFxWizard.class.getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_themis_default.themis");
                Util.copy(url.openStream(), new FileOutputStream(templateFile));
                
            }
            
            // Needs a non-null ph whenever a template is imported; the wizard passes its task
            // handler here.
            ph.progress(project.getResourceText("task.create-project.load-template"));
            
            // The suffix check ignores case. A .themis file is imported as a project template
            // without the admin check, and a read error is shown to the user while apply still
            // returns true.
            if (templateFile.getName().toLowerCase().endsWith(".themis"))
            {
                ThemisFile tf = new ThemisFile(ph).setAsProjectTemplate();
                tf.setIgnoreAdminCheck();
                ThemisFileImportSummary result = tf.loadFromFile(templateFile, null, true);
                if (result.hasError())
                {
                    app.getDialog().showErrorDialog("Fehler beim Lesen der *.themis Datei: " + project.getResourceText(result.getError()));
                }
            }
            else
            {
                //*.xlsx
                TemplateXlsFile xlsFile = new TemplateXlsFile(app, project);
                xlsFile.loadTemplatesFromXls(templateFile);
            }
            
            // Raised after either kind of import, so that views listing templates can refresh.
            app.getActionProvider().invokeAction(ThemisAction.TEMPLATES_CHANGED);
            
            return true;
        }
        catch (Exception ex)
        {
            // Any exception is logged with its stack trace and returns false, which makes the
            // wizard roll back the new project.
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            return false;
        }
    }
    
    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension(400, 400);
    }
    
    /**
     * Returns the name of the selected template file, or an empty string.
     */
    public String getTemplateString()
    {
        // Follows the same index > 0 rule as getProjectTemplate, so the default entry, and any
        // item that is not a FileInfo, give an empty string in the summary.
        int index = comboProjectTemplate.getSelectionModel().getSelectedIndex();
        Object obj = comboProjectTemplate.getSelectionModel().getSelectedItem();
        if (index > 0)
        {
            if (obj instanceof FileInfo)
            {
                return ((FileInfo) obj).getName();
            }
        }
        
        return "";
    }
    
    /**
     * Left empty because the wizard's own addDialogButtons supplies the cancel, navigation and
     * create buttons.
     */
    @Override
    public void addDialogButtons(ThemisFxDialog dlg)
    {
    }
    
}
