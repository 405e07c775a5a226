/*
 * Runs a multi-page JavaFX wizard that collects the settings for a new project and then applies
 * them to the project that is open. The settings are a template, project details, plan files, a
 * first event and a server code. Each page is an inner GridPane. When the user leaves a page,
 * onPageChange copies that page's values into the summary page, which redraws itself, and returns
 * that page's validate result to allow or block the move. applyConfiguration reads the pages
 * directly and, in five progress steps, loads the template, creates a building and plans, creates
 * an event and stores the server code, then saves the project element. The license level decides
 * which pages exist and whether plan additions are capped.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.JavaFxIcon;
import at.grid.themis.ontology.javafx.wizard.JavaFxPage;
import at.grid.themis.ontology.javafx.wizard.JavaFxWizard;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.jdom.JDOMException;

/**
 * Abstract, so only a subclass can be instantiated. Every page is built once in the constructor
 * and kept in a final field, so the page callbacks can tell which page is involved by comparing
 * references with ==.
 */
public abstract class CreateProjectWizard extends JavaFxWizard {
    
    /**
     * Both references are taken once, when the wizard is built. Every later use of project in this
     * class, including in the inner pages, works on that same instance.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    
    private final PageProjectTemplate templatePage;
    private final PagePlan planPage;
    private final PageEvent eventPage;
    private final PageServerCode serverPage;
    private final PageSummary summaryPage;
    private final ProjectInfoFxPanel projectPage;

    /**
     * A negative value means no cap on plans added through the file chooser. The cap check in
     * PagePlan applies only while this is zero or more. The constructor sets it to 15 for the APP
     * license level.
     */
    int maxPlanCount = -1;
    
    /**
     * Holds -1 until applyConfiguration imports at least one plan, then holds the id of the first
     * plan created. getFirstPlanId returns it.
     */
    long firstPlanId = -1;
    
    /**
     * A null projectFolder is allowed and leaves the folder field on the template page empty.
     */
    public CreateProjectWizard(File projectFolder) {
        super();

        // All six pages are created even when the license adds only some of them to the wizard.
        // This lets applyConfiguration and onPageChange read from any page without null checks.
        templatePage = new PageProjectTemplate((projectFolder != null) ? projectFolder.getAbsolutePath() : "");
        projectPage = new ProjectInfoFxPanel();
        planPage = new PagePlan();
        eventPage = new PageEvent();
        serverPage = new PageServerCode();
        summaryPage = new PageSummary();
        
        // The template page is added only when the license level is exactly FULL, and the server
        // page below follows the same rule. Page index 0 is therefore the template page at FULL
        // and the project information page otherwise. Both selectPage(0) here and the calls in
        // getProjectFolder depend on this order.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            addPage(new JavaFxPage("Projektvorlage", templatePage, true));
        }
        addPage(new JavaFxPage("Projektinformation", projectPage, true));
        addPage(new JavaFxPage("Pläne", planPage, true));
        addPage(new JavaFxPage("Ereignis", eventPage, true));
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            addPage(new JavaFxPage("THEMIS Server", serverPage, true));
        }
        addPage(new JavaFxPage("Zusammenfassung", summaryPage, true));
        
        // With license level NONE the constructor returns at once, so selectPage(0) is skipped and
        // maxPlanCount stays -1. APP caps plan additions at 15, and any other level keeps the
        // default of no cap.
        switch (app.getLicense().getLicenseDetails().getLicenseLevel()) {
            case NONE:
                return;
            case APP:
                maxPlanCount = 15;
                break;
            default:
                break;
        }
        
        selectPage(0);
    }

    /**
     * Receives the page being left. Its values are pushed into the summary before that page's
     * validate result decides whether the move may happen, so the summary is updated even when the
     * move is refused. A page not matched by any branch blocks the move by returning false.
     */
    @Override
    protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage) {
        if (oldPage.getPage() == templatePage) {
            summaryPage.setProjectFolder(templatePage.getProjectFolder());
            summaryPage.setProjectFileName(templatePage.getProjectFileName());
            // A standard template takes precedence. The custom template file is consulted only
            // when the combo box is on its first entry, which makes getProjectStandardTemplate
            // return null. If neither gives a value, the summary keeps whatever template text it
            // had before.
            TemplateDescription template = templatePage.getProjectStandardTemplate();
            if (template != null) {
                summaryPage.setProjectTemplate(template.title);
            } else {
                File customTemplate = templatePage.getProjectCustomTemplate();
                if (customTemplate != null) {
                    summaryPage.setProjectTemplate(customTemplate.getAbsolutePath());
                }
            }
            return templatePage.validate();
        } else if (oldPage.getPage() == projectPage) {
            summaryPage.setProjectTitle(projectPage.getProjectTitle());
            return true; // no validation necessary
        } else if (oldPage.getPage() == planPage) {
            summaryPage.setPlans(planPage.getPlans());
            summaryPage.setPapersize(planPage.getPaperSize());
            return planPage.validate();
        } else if (oldPage.getPage() == eventPage) {
            summaryPage.setEventTitle(eventPage.getEventTitle());
            summaryPage.setEventDate(eventPage.getEventDate());
            return eventPage.validate();
        } else if (oldPage.getPage() == serverPage) {
            summaryPage.setServerCode(serverPage.getServerCode());
            return serverPage.validate();
        } else if (oldPage.getPage() == summaryPage) {
            return summaryPage.validate();
        }
        return false;
    }

    /**
     * Puts keyboard focus on the main text field of the template, event and server pages after
     * they become visible. Other pages keep the default focus.
     */
    @Override
    protected void onPageChanged(JavaFxPage page) {
        if (page.getPage() == templatePage) {
            templatePage.fldProjectFileName.requestFocus();
        } else if (page.getPage() == eventPage) {
            eventPage.fldEventTitle.requestFocus();
        } else if (page.getPage() == serverPage) {
            serverPage.fldServerCode.requestFocus();
        }
    }
    
    /**
     * Builds the path of a new folder named after the file name, inside the chosen folder. For
     * example, folder "/data" and name "Site" give "/data/Site". A missing folder or a blank name
     * shows an error, jumps back to page 0 and returns null. An existing target also returns null.
     * So a non-null result always wraps a path that did not exist when it was checked.
     */
    public ThemisFolder getProjectFolder() {
        File projectFolder = templatePage.getProjectFolder();
        if (projectFolder == null) {
            app.getDialog().showErrorDialog("error.noProjectRootFolderDefined");
            selectPage(0);
            return null;
        }
        
        String projectFileName = templatePage.getProjectFileName();
        if ((projectFileName == null) || (projectFileName.trim().isEmpty())) {
            app.getDialog().showErrorDialog("error.noProjectFilenameDefined");
            selectPage(0);
            return null;
        }
        
        File folder = new File(projectFolder, projectFileName);
        if (folder.exists()) {
            app.getDialog().showErrorDialog("error.");
            return null;
        }
        return new ThemisFolder(folder);
    }
    
    /**
     * Template and target-location page. The combo box lists a file-source entry followed by the
     * standard templates, and the row for a template file is shown only when that entry needs it.
     * The folder field and the file-name field are checked live, and any problem appears in one
     * shared red error label.
     */
    private class PageProjectTemplate extends GridPane {
        private final ThemisApplication app = ThemisApplication.getInstance();
        private final ComboBox comboProjectTemplate;
        private final TextField fldProjectTemplate;
        private final TextField fldProjectFolder;
        private final TextField fldProjectFileName;
        private final Label lblError;

        public PageProjectTemplate(String folder) {
            super();

            int row = 0;

            this.setVgap(0);
            this.setHgap(8);
            
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

            Label lblHeading = JavaFxFactory.createLabelHeading("Art des Projekts (Projektvorlage)");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            this.add(lblHeading, 0,row++,3,1);         
            
            Label lblProjectTemplateInfo = JavaFxFactory.createLabelHeading("Sie können jetzt eine Projektvorlage auswählen. Dabei können Sie eine der hinterlegten Standardvorlagen "
                    + "oder eine eigene Vorlage aus einer Datei laden.");
            lblProjectTemplateInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectTemplateInfo.setWrapText(true);
            lblProjectTemplateInfo.setStyle("-fx-text-fill: grey");
            this.add(lblProjectTemplateInfo, 0, row++, 3,1);
            
            Label lblProjectTemplate = JavaFxFactory.createLabelHeading("Vorlage:");
            lblProjectTemplate.setStyle("-fx-font-weight: bold");
            
            fldProjectTemplate = JavaFxFactory.createTextField("");
            
            Label lblTemplateFile = JavaFxFactory.createLabelHeading("Vorlagendatei:");
            lblTemplateFile.setStyle("-fx-font-weight: bold");
            
            
            // The chooser starts in the parent folder of the path already typed, or else in the
            // template folder stored in the settings. After a file is chosen, its parent folder is
            // written back to the settings so the next chooser opens there.
            Button btnProjectTemplate = JavaFxFactory.createButton("Auswählen", (e)->{
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Vorlage auswählen");
                
                File file;
                if ((fldProjectTemplate.getText() != null) && (!fldProjectTemplate.getText().trim().isEmpty())) {
                    file = new File(fldProjectTemplate.getText().trim()).getParentFile();
                } else {
                    file = app.getSettings().getFolderProjectTemplate().getValue(true);
                }
                chooser.setInitialDirectory(file);
                
                FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Projektvorlage (*.themis, *.xlsx)", new String[] { "*.themis", "*.xlsx" });
                chooser.getExtensionFilters().add(filter);
                File f = chooser.showOpenDialog(null);
                if (f != null) {
                    fldProjectTemplate.setText(f.getAbsolutePath());
                    
                    app.getSettings().getFolderProjectTemplate().setValue(f.getParentFile());
                }           
            });
            btnProjectTemplate.setMinWidth(100);
            
            // The listener shows the file row (label, field and button) only for a
            // TemplateDescription whose isFile() is true. The row is hidden for any other value,
            // including null, and for standard templates. A standard template that carries a hint
            // also opens a modal alert owned by the wizard's window, which shows each time that
            // template is picked.
            comboProjectTemplate = JavaFxFactory.createComboBox(getAvailableTemplates(), null, true);
            comboProjectTemplate.valueProperty().addListener((ov,oldItem,newItem) -> {                
                if (!(newItem instanceof TemplateDescription)) {
                    lblTemplateFile.setVisible(false);
                    fldProjectTemplate.setVisible(false);
                    btnProjectTemplate.setVisible(false);
                    
                } else if (((TemplateDescription)newItem).isFile()) {
                    lblTemplateFile.setVisible(true);
                    fldProjectTemplate.setVisible(true);
                    btnProjectTemplate.setVisible(true);
                    
                } else {
                    lblTemplateFile.setVisible(false);
                    fldProjectTemplate.setVisible(false);
                    btnProjectTemplate.setVisible(false);
                    
                    if (((TemplateDescription)newItem).hasHint()) {
                        Alert alert = new Alert(Alert.AlertType.NONE, ((TemplateDescription)newItem).getHint(), 
                                ButtonType.OK);
                        alert.initOwner(CreateProjectWizard.this.getWindow());
                        alert.setTitle("Hinweis");
                        alert.showAndWait();
                    }
                }
            });
            // Picking any entry after the first, that is a standard template, empties the file
            // field. Switching back to the file-source entry then starts with no path.
            comboProjectTemplate.setOnAction((e)-> {   
                if (comboProjectTemplate.getSelectionModel().getSelectedIndex() > 0) {
                    fldProjectTemplate.setText("");
                }
            });
            
            fldProjectTemplate.setOnDragOver(ev -> {
                Dragboard db = ev.getDragboard();
                if (db.hasFiles()) { // accept drop
                    ev.acceptTransferModes(TransferMode.ANY);
                }
            });

            // Only the first dropped file is taken, and it replaces the field text. Unlike the
            // chooser, this path does not filter by extension.
            fldProjectTemplate.setOnDragDropped(ev -> {
                Dragboard db = ev.getDragboard();
                if (db.hasFiles()) {
                    List<File> files = db.getFiles();
                    if (!files.isEmpty()) {
                        fldProjectTemplate.setText(files.get(0).getAbsolutePath());
                    }
                }
            });

            addRow(row++,lblProjectTemplate,comboProjectTemplate);
            // Selecting the first entry fires the value listener above. That sets the visibility
            // of the file row before the page is shown for the first time.
            comboProjectTemplate.getSelectionModel().selectFirst();               
            addRow(row++,lblTemplateFile,fldProjectTemplate,btnProjectTemplate);            
            
            addRow(row++, new Region());
                                
            Label lblProjectFile = JavaFxFactory.createLabelHeading("Projektdatei");
            lblProjectFile.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectFile.setWrapText(true);
            this.add(lblProjectFile, 0,row++,3,1);         
            
            Label lblProjectFileInfo = JavaFxFactory.createLabelHeading("Definieren Sie den Namen und Speicherort der Projektdatei.");
            lblProjectFileInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectFileInfo.setWrapText(true);
            lblProjectFileInfo.setStyle("-fx-text-fill: grey");
            this.add(lblProjectFileInfo, 0, row++, 3,1);
            
            Label lblProjectFolder = JavaFxFactory.createLabelHeading("Ordner:");
            lblProjectFolder.setStyle("-fx-font-weight: bold");
            
            // The field is disabled, so it can only change through the chooser button, which
            // validates the choice. The initial value passed to the constructor is shown without
            // any check.
            fldProjectFolder = JavaFxFactory.createTextField(folder);
            fldProjectFolder.setDisable(true);
            
            
            // If the current folder is itself a project folder, the chooser starts at its parent
            // instead. Otherwise it starts at the folder stored for opening projects.
            Button btnProjectFolder = JavaFxFactory.createButton("Auswählen", (e)-> {
                DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle("Zielordner für das Projekt auswählen");
                
                String ff = fldProjectFolder.getText();
                if ((ff != null) && (ff.trim().length() > 0)) {
                    File initialfile = new File(ff.trim());
                    if (ThemisProject.isProjectFolder(initialfile)) {
                        initialfile = initialfile.getParentFile();
                    }
                    chooser.setInitialDirectory(initialfile);
                } else {
                    chooser.setInitialDirectory(app.getSettings().getFolderOpenProject().getValue(true));
                }
                File f = chooser.showDialog(null);
                if (f != null) {
                    // The text is set before validating because validateProjectFolder reads the
                    // field. A rejected folder restores the previous text and leaves the error
                    // label visible. Only a valid folder is stored in the settings.
                    fldProjectFolder.setText(f.getAbsolutePath());
                    
                    if (!validateProjectFolder()) {
                        fldProjectFolder.setText(ff);
                    } else {
                        app.getSettings().getFolderOpenProject().setValue(f);
                    }             
                }
            });
            btnProjectFolder.setMinWidth(100);
            
            addRow(row++, lblProjectFolder, fldProjectFolder, btnProjectFolder);    
            
            Label lblProjectFileName = JavaFxFactory.createLabelHeading("Dateiname:");
            lblProjectFileName.setStyle("-fx-font-weight: bold");
            
            fldProjectFileName = JavaFxFactory.createTextField("");
            // Every edit re-validates the name. Because that check validates the folder first, a
            // bad folder message can appear while typing the name.
            fldProjectFileName.textProperty().addListener((ov,prev,next)-> {
                validateProjectFileName();
            });
            addRow(row++,lblProjectFileName, fldProjectFileName);
            
            // Folder and file-name validation share this label. Each check hides it first and
            // shows it again only on failure, so it always reflects the most recent check.
            lblError = JavaFxFactory.createLabelHeading("");
            lblError.setVisible(false);
            lblError.setStyle("-fx-text-fill: red");
            this.add(lblError, 1, row++, 1, 1);
                
            Region spacer = new Region();
            spacer.setMinHeight(20);
            
            addRow(row++, spacer);
        }
        
        /**
         * The file-source entry is always at index 0, and standard templates follow in the order
         * DemoPackManager returns them. This is why the rest of the page treats an index greater
         * than 0 as a standard template.
         */
        private ArrayList<TemplateDescription> getAvailableTemplates() {
            ArrayList<TemplateDescription> list = new ArrayList<>();
            
            list.add(TemplateDescription.createFileSource());
            
            for (TemplateDescription td : DemoPackManager.getInstance().getProjectTemplates()) {
                list.add(td);
            }
            
            return list;
        }
        
        /**
         * Always allows leaving the page. Folder and file-name problems are reported live through
         * the error label, and getProjectFolder checks the inputs again before use.
         */
        public boolean validate() {
            return true;
        }
        
        /**
         * Returns null for index 0, the file-source entry, and for -1, no selection. In both cases
         * the custom template file is used instead.
         */
        private TemplateDescription getProjectStandardTemplate() {
            int template = comboProjectTemplate.getSelectionModel().getSelectedIndex();
            if (template > 0) {
                return (TemplateDescription)comboProjectTemplate.getSelectionModel().getSelectedItem();
            }
            return null;
        }
        
        /**
         * Returns null when the trimmed field is empty. A non-empty text becomes a File even if
         * nothing exists at that path.
         */
        private File getProjectCustomTemplate() {
            String templateFile = fldProjectTemplate.getText().trim();
            if (templateFile.isEmpty()) {
                return null;
            }
            return new File(templateFile);
        }
        
        /**
         * Checks run in this order: an empty path gives the "choose a folder" message, a path that
         * is itself a project folder gives the resource text, an existing directory is valid, and
         * anything else gives the "does not exist" message. Testing for a project folder first
         * rejects an existing directory that is already a project.
         */
        private boolean validateProjectFolder() {
            boolean isValid = false;
            lblError.setVisible(false);
            
            String error = "Bitte wählen Sie einen Ordner aus.";

            String path = fldProjectFolder.getText();
            
            if ((path != null) && !(path.trim().isEmpty())) {
                File folder = new File(path.trim());

                if (ThemisProject.isProjectFolder(folder)) {
                    error = project.getResourceText("error.createproject.parent-is-project");

                } else if ((folder.exists()) && (folder.isDirectory())) {
                    isValid = true;

                } else {
                    error = "Der ausgewählte Ordner existiert nicht.";
                }
            }

            if (!isValid) {
                lblError.setText(error);
                lblError.setVisible(true);
            }
            return isValid;
        }
        
        /**
         * The folder must pass first, then the name must be non-blank and accepted by
         * Util.isValidFilename, and finally the combined path must not exist. For example, folder
         * "/data" and name "Site" fail with the "already exists" message when "/data/Site" is
         * present.
         */
        private boolean validateProjectFileName() {
            boolean isValid = false;
            lblError.setVisible(false);
            
            if (!this.validateProjectFolder()) {
                return false;
            }
            
            String error = null;
            String folder = fldProjectFolder.getText().trim();
            String filename = fldProjectFileName.getText().trim();
            
            if ((filename == null) || (filename.trim().isEmpty())) {
                error = "Bitte geben Sie einen gültigen Dateinamen ein!";
                isValid = false;
            } else if (!Util.isValidFilename(filename)) {
                error = "Bitte geben Sie einen gültigen Dateinamen ein!";
                isValid = false;
            } else {     
                File file = new File(folder.trim(), filename.trim());
                if (file.exists()) {
                    error = "Es existiert bereits ein Projekt mit diesem Dateinamen!";
                    isValid = false;
                } else {
                    isValid = true;
                }
            }
            
            if (!isValid) {
                lblError.setText(error);
                lblError.setVisible(true);
            }            
           
            return isValid;
        }

        /**
         * Gets the selected project folder.
         * @return the folder, or null if none is set
         */
        public File getProjectFolder() {
            String folder = fldProjectFolder.getText();
            if ((folder == null) || (folder.trim().isEmpty())) {
                return null;
            }
            // The path is trimmed, so spaces around the field text do not end up in the File.
            return new File(folder.trim());
        }
        
        /**
         * Trimmed, so a name made only of spaces comes back empty, and getProjectFolder treats
         * that as a missing name.
         */
        public String getProjectFileName() {
            return fldProjectFileName.getText().trim();
        }
    }
    
    /**
     * Plan page. It collects plan files in a list, by drag and drop or through a chooser, along
     * with an optional building title and the paper size used when the plans are imported.
     */
    private class PagePlan extends GridPane {
        private final ThemisApplication app = ThemisApplication.getInstance();
        private final ComboBox<CmsPlan.Papersize> comboPlanPaperSizes;
        private final ListView<File> lstPlanFiles;
        private final TextField fldPlanBuilding;

        @SuppressWarnings("unchecked")
        public PagePlan() {
            super();
            
            int row = 0;

            this.setVgap(0);
            this.setHgap(8);
            
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

            Label lblHeading = JavaFxFactory.createLabelHeading("Pläne");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            this.add(lblHeading, 0,row++,3,1);         
            
            Label lblPlanInfo = JavaFxFactory.createLabelHeading("Hier können Sie Pläne in das Projekt laden. Ziehen Sie dazu einfach die "
                    + "Plandateien in das Listenfeld oder wählen sie mit 'Hinzufügen' neue Dateien aus. Die Pläne können später noch bearbeitet werden.");
            lblPlanInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblPlanInfo.setWrapText(true);
            lblPlanInfo.setStyle("-fx-text-fill: grey");
            this.add(lblPlanInfo, 0, row++, 3,1);   
            
            Label lblBuilding = JavaFxFactory.createLabelHeading("Gebäude:");
            lblBuilding.setStyle("-fx-font-weight: bold");
            
            fldPlanBuilding = JavaFxFactory.createTextField("");
            
            lstPlanFiles = JavaFxFactory.createListView(null, null);
            lstPlanFiles.setOnDragOver(ev -> {
                Dragboard db = ev.getDragboard();
                if (db.hasFiles()) { // accept drop
                    ev.acceptTransferModes(TransferMode.ANY);
                }
            });
            // Only dropped files whose lower-cased extension is in CmsPlan.VALID_EXTENSIONS are
            // added, and the rest are silently ignored. For example, "Plan.XYZ" is checked as
            // "xyz". Drops are not counted against maxPlanCount.
            lstPlanFiles.setOnDragDropped(ev -> {
                Dragboard db = ev.getDragboard();
                if (db.hasFiles()) {
                    List<File> files = db.getFiles();
                    for (File file : files) {
                        
                        String extension = Util.getFileExtension(file).toLowerCase();      
                        if (CmsPlan.VALID_EXTENSIONS.contains(extension)) {
                            lstPlanFiles.getItems().add(file);
                        }
                    }
                }
            });
            
            // The list spans columns 0 and 1 and two rows. The add and remove buttons stack in
            // column 2 beside it, and each button advances the row counter.
            add(lstPlanFiles, 0, row, 2, 2);
            
            // The chooser filter is built as "*." plus each valid extension. Chosen files are
            // added until the count reaches maxPlanCount, and the rest are skipped. With a cap of
            // 15 and 14 files listed, choosing 3 adds 1. The folder of the first chosen file is
            // stored for the next import. A cancelled dialog returns null and changes nothing.
            Button btnAdd = JavaFxFactory.createButton("Hinzufügen", (e) -> {
                int count = lstPlanFiles.getItems().size();
                boolean showWarning = false;
                
                FileChooser chooser = new FileChooser();
                ArrayList<String> extensions = new ArrayList<>();
                for (String extension : CmsPlan.VALID_EXTENSIONS) {
                    extensions.add("*." + extension);
                }
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Plan Datei", extensions));
                chooser.setInitialDirectory(app.getSettings().getFolderPlanImport().getValue(true));
                List<File> files = chooser.showOpenMultipleDialog(null);
                if (files != null) {
                    for (File f : files) {
                        if ((count >= maxPlanCount) && (maxPlanCount >= 0)) {
                            showWarning = true;
                            continue;
                        }
                        lstPlanFiles.getItems().add(f);
                        count++;
                    }
                    
                    app.getSettings().getFolderPlanImport().setValue(files.get(0).getParentFile());
                }
            });
            btnAdd.setMinWidth(100);
            add(btnAdd, 2, row++, 1, 1);
            
            // removeAll drops every list entry equal to a selected file, so a file that was added
            // twice disappears completely.
            Button btnRemove = JavaFxFactory.createButton("Entfernen", (e) -> {
                List<File> selected = lstPlanFiles.getSelectionModel().getSelectedItems();
                lstPlanFiles.getItems().removeAll(selected);
            });
            btnRemove.setMinWidth(100);
            add(btnRemove, 2, row++, 1, 1);
            
            Label lblPlanFormat = JavaFxFactory.createLabelHeading("Format:");
            lblPlanFormat.setStyle("-fx-font-weight: bold");
            // A3 is preselected, so getPaperSize returns a value unless the user clears the
            // selection.
            comboPlanPaperSizes = JavaFxFactory.createComboBox(getPlanPapersizes(), CmsPlan.Papersize.A3, true);
            addRow(row++, lblPlanFormat, comboPlanPaperSizes);
            
            Label lblFormatInfo = JavaFxFactory.createLabelHeading("Anmerkung: Sie können die Plänen in einem einheitlichen Format speichern.");
            lblFormatInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblFormatInfo.setWrapText(true);
            lblFormatInfo.setStyle("-fx-text-fill: grey");
            this.add(lblFormatInfo, 0, row++, 3,1);  
        }    
        
        private ArrayList<CmsPlan.Papersize> getPlanPapersizes() {
            ArrayList<CmsPlan.Papersize> list = new ArrayList<>();
            list.add(CmsPlan.Papersize.A4);
            list.add(CmsPlan.Papersize.A3);
            list.add(CmsPlan.Papersize.A2);
            list.add(CmsPlan.Papersize.A1);
            list.add(CmsPlan.Papersize.A0);
            return list;
        }
        
        public boolean validate() {
            return true;
        }

        /**
         * Returns the list view's own items, not a copy. The summary page and applyConfiguration
         * therefore see the list as it is when they read it.
         */
        public List<File> getPlans() {
            return lstPlanFiles.getItems();
        }
        
        /**
         * Returned untrimmed. applyConfiguration creates a building for any text other than the
         * exact empty string.
         */
        public String getBuilding() {
            return fldPlanBuilding.getText();
        }
        
        /**
         * Returns null when nothing is selected. That null is passed as is to the plan import.
         */
        public CmsPlan.Papersize getPaperSize() {
            Object selected = comboPlanPaperSizes.getSelectionModel().getSelectedItem();
            if (selected instanceof CmsPlan.Papersize) {
                return (CmsPlan.Papersize)selected;
            }
            return null;
        }   
    }
    
    /**
     * Event page. The preset buttons fill in a title and today's date. "Kein Ereignis" clears
     * both, and with no date applyConfiguration creates no event at all.
     */
    private class PageEvent extends GridPane {
        private final TextField fldEventTitle; 
        private final DatePicker pickerEventDate;

        public PageEvent() {
            super();
            
            int row = 0;

            this.setVgap(0);
            this.setHgap(8);
            
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());

            Label lblHeading = JavaFxFactory.createLabelHeading("Ereignis");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            this.add(lblHeading, 0,row++,2,1);         
            
            Label lblEventInfo = JavaFxFactory.createLabelHeading("Bevor Sie mit der Arbeit beginnen, müssen Sie ein Ereignis "
                    + "anlegen. Sie können Datum und Titel frei wählen.");
            lblEventInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblEventInfo.setWrapText(true);
            lblEventInfo.setStyle("-fx-text-fill: grey");
            this.add(lblEventInfo, 0, row++, 2,1);            
            
            fldEventTitle = JavaFxFactory.createTextField("");
            pickerEventDate = JavaFxFactory.createDatePicker(null);
            
            Label lblTemplate = JavaFxFactory.createLabelHeading("Vorlage:");
            lblTemplate.setStyle("-fx-font-weight: bold");
            
            HBox buttonBox = new HBox();
            buttonBox.setMaxWidth(Double.MAX_VALUE);
            
            Button prepare = JavaFxFactory.createButton("Vorbereitung", (e)-> {
                fldEventTitle.setText("Vorbereitung");
                // Turns the current instant into today's LocalDate in the system time zone.
                pickerEventDate.setValue(new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            });
            prepare.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(prepare, Priority.ALWAYS);
            
            Button event = JavaFxFactory.createButton("Begehung", (e) -> {
                fldEventTitle.setText("Begehung");
                pickerEventDate.setValue(new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            });
            event.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(event, Priority.ALWAYS);
            
            Button clear = JavaFxFactory.createButton("Kein Ereignis", (e) -> {
                fldEventTitle.setText("");
                pickerEventDate.setValue(null);
            });
            clear.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(clear, Priority.ALWAYS);
            
            buttonBox.getChildren().add(prepare);
            buttonBox.getChildren().add(event);
            buttonBox.getChildren().add(clear);
            
            addRow(row++, lblTemplate, buttonBox);
            
            Label lblTitle = JavaFxFactory.createLabelHeading("Titel:");
            lblTitle.setStyle("-fx-font-weight: bold");
            addRow(row++,lblTitle,fldEventTitle);       

            Label lblDate = JavaFxFactory.createLabelHeading("Datum:");
            lblDate.setStyle("-fx-font-weight: bold");
            addRow(row++,lblDate,pickerEventDate);      
        }
        
        public boolean validate() {
            return true;
        }
        
        public String getEventTitle() {
            return fldEventTitle.getText();
        }
        
        /**
         * A null date is what makes applyConfiguration skip event creation. A title without a date
         * is ignored there.
         */
        public LocalDate getEventDate() {
            return pickerEventDate.getValue();
        }
    }
    
    /**
     * Page for the server code. The text field can be cleared, or filled with the default code
     * from the settings.
     */
    private class PageServerCode extends GridPane {
        private final TextField fldServerCode;
        
        public PageServerCode() {
            super();
            
            int row = 0;

            this.setVgap(0);
            this.setHgap(8);
            
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

            Label lblHeading = JavaFxFactory.createLabelHeading("THEMIS Server");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            this.add(lblHeading, 0, row++, 3, 1);

            Label lblInfo = JavaFxFactory.createLabelHeading("Wenn Daten über den THEMIS Server ausgetauscht werden sollen, kann "
                    + "hier der Server-Code hinterlegt werden.");
            lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblInfo.setWrapText(true);
            lblInfo.setStyle("-fx-text-fill: grey");
            this.add(lblInfo, 0, row++, 3, 1);

            Label lblCode = JavaFxFactory.createLabelHeading("Code:");
            lblCode.setStyle("-fx-font-weight: bold");

            fldServerCode = JavaFxFactory.createTextField("");
            Button clearButton = JavaFxFactory.createButton("", (e)->fldServerCode.clear());
            clearButton.setGraphic(new JavaFxIcon(JavaFxIcon.CANCEL, "#F44336", 16));
            addRow(row++, lblCode, fldServerCode, clearButton);

            // The default is read once, when the page is built. Later changes to the settings do
            // not reach the apply button, which also stays disabled when the default is empty.
            String servercode = app.getSettings().getDefaultThemisServerCode();
            
            Region spacer = new Region();
            spacer.setMinHeight(20);
            
            addRow(row++, spacer);
            
            Label lblServerCode = JavaFxFactory.createLabelHeading("In den Systemeinstellungen ist ein allgemeiner Server-Code hinterlegt. "
                    + "Per Klick auf 'Standard übernehmen' können Sie diesen Server-Code direkt verwenden.");
            lblServerCode.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblServerCode.setWrapText(true);
            lblServerCode.setStyle("-fx-text-fill: grey");
            this.add(lblServerCode, 0, row++, 3, 1);

            Button applyServerButton = JavaFxFactory.createButton("Standard übernehmen", (e)->fldServerCode.setText(servercode));
            applyServerButton.setDisable(servercode.isEmpty());

            // Integer.MAX_VALUE as the column span makes the button span all remaining columns of
            // the grid.
            GridPane.setColumnSpan(applyServerButton, Integer.MAX_VALUE);
            addRow(row++, applyServerButton);
        }
        
        public boolean validate() {
            return true;
        }
                
        public void setServerCode(String c) {
            fldServerCode.setText(c);
        }
        
        public String getServerCode() {
            return fldServerCode.getText();
        }
    }
    
    /**
     * Read-only summary. Its fields hold the last values pushed by onPageChange, and each setter
     * rebuilds the whole grid from them. plans keeps a reference to the plan page's live list.
     */
    private class PageSummary extends GridPane {       
        File projectFolder;
        String projectFileName;
        String projectTitle;
        String projectTemplate;
        List<File> plans; 
        CmsPlan.Papersize papersize;
        String eventTitle;
        LocalDate eventDate;
        String serverCode;
        
        public PageSummary() {
            this.render();
        }
        
        /**
         * Clearing the constraints and children first lets render run again after every setter
         * without stacking duplicate rows. Each detail row is added only when its value is present
         * and non-blank, so the rows that do appear are packed together with no gaps.
         */
        private void render() {
            this.setVgap(0);
            this.setHgap(8);
            
            this.getColumnConstraints().clear();
            this.getChildren().clear();
            
            int row = 0;
            
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            this.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());

            Label lblHeading = JavaFxFactory.createLabelHeading("Zusammenfassung");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            this.add(lblHeading, 0,row++, 2,1);         
            
            Label lblInfo = JavaFxFactory.createLabelHeading("Es sind alle Einstellungen gesetzt. Klicken Sie unten "
                    + "auf 'Fertig', um das Projekt zu erzeugen. Dieser Vorgang kann ein paar Sekunden dauern.");
            lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblInfo.setWrapText(true);
            lblInfo.setStyle("-fx-text-fill: grey");
            this.add(lblInfo, 0, row++, 2,1);
                                    
            if (projectFolder != null) {
                Label label = JavaFxFactory.createLabelHeading("Ordner:");
                label.setStyle("-fx-font-weight: bold");
                Label value = JavaFxFactory.createLabel(projectFolder.getPath());
                addRow(row++, label, value);
            }

            if ((projectFileName != null) && (projectFileName.trim().length() > 0)) {
                Label label = JavaFxFactory.createLabelHeading("Dateiname:");
                label.setStyle("-fx-font-weight: bold");
                Label value = JavaFxFactory.createLabel(projectFileName);
                addRow(row++, label, value);
            }

            if ((projectTitle != null) && (projectTitle.trim().length() > 0)) {
                Label label = JavaFxFactory.createLabelHeading("Projekttitel:");
                label.setStyle("-fx-font-weight: bold");
                Label value = JavaFxFactory.createLabel(projectTitle);
                addRow(row++, label, value);
            }
            
            if ((projectTemplate != null) && (projectTemplate.trim().length() > 0)) {
                Label label = JavaFxFactory.createLabelHeading("Vorlage:");
                label.setStyle("-fx-font-weight: bold");
                Label value = JavaFxFactory.createLabel(projectTemplate);
                addRow(row++, label, value);
            }
                        
            if ((plans != null) && (!plans.isEmpty())) {
                Label label = JavaFxFactory.createLabelHeading("Pläne:");
                label.setStyle("-fx-font-weight: bold");
                Label value = JavaFxFactory.createLabel(String.valueOf(plans.size()));
                addRow(row++, label, value);
            }
                        
            // The event row appears when there is a non-blank title or a date. It shows the
            // trimmed title followed by a space, then the date in parentheses formatted with the
            // pattern given. A date alone gives just the parenthesised part.
            if (((eventTitle != null) && (!eventTitle.trim().isEmpty())) || (eventDate != null)) {
                Label label = JavaFxFactory.createLabelHeading("Ereignis:");
                label.setStyle("-fx-font-weight: bold");
                String event = "";
                if ((eventTitle != null) && (!eventTitle.trim().isEmpty())) {
                    event+= (eventTitle.trim() + " ");
                }                
                if (eventDate != null) {
                    event+= ("(" + eventDate.format(DateTimeFormatter.ofPattern("dd.MM.yyy")) + ")");
                }
                Label value = JavaFxFactory.createLabel(event);
                addRow(row++, label, value);
            }            
            
            if ((serverCode != null) && (!serverCode.trim().isEmpty())) {
                Label label = JavaFxFactory.createLabelHeading("THEMIS Server Code:");
                label.setStyle("-fx-font-weight: bold");
                Label value = JavaFxFactory.createLabel(serverCode);
                addRow(row++, label, value);
            }
        }
        
        public void setProjectFolder(File folder) {
            this.projectFolder = folder;
            render();
        }
        
        public void setProjectFileName(String name) {
            this.projectFileName = name;
            render();
        }
        
        public void setProjectTitle(String title) {
            this.projectTitle = title;
            render();
        }
        
        public void setProjectTemplate(String template) {
            this.projectTemplate = template;
            render();
        }
        
        public void setPlans(List<File> plans) {
            this.plans = plans;
            render();
        }
        
        public void setPapersize(CmsPlan.Papersize papersize) {
            this.papersize = papersize;
            render();
        }
        
        public void setEventTitle(String title) {
            this.eventTitle = title;
            render();
        }
        
        public void setEventDate(LocalDate date) {
            this.eventDate = date;
            render();
        }
        
        public void setServerCode(String code) {
            this.serverCode = code;
            render();
        }
        
        public boolean validate() {
            return true;
        }
    }
       
    /**
     * Applies the wizard's input to the open project. Returns null on success and a resource key
     * on failure. With no open project it returns a key and changes nothing. An IOException,
     * IllegalArgumentException or JDOMException shows an error dialog with the message and returns
     * "error.updateproject", and any steps already done stay applied. The five increaseProgress
     * calls match the five steps set by switchToDeterminate.
     */
    public String applyConfiguration(ProgressHandler ph) {
        String result = null;
        
        try {
            if (!app.getProject().isOpen()) {
                result = "error.updateproject.no-project-open";
            } else {
                ph.switchToDeterminate(5);
                
                // Load and apply template file 
                File tempFile = project.getTempfileLocation();
                
                ph.increaseProgress(1);
                
                File templateFile;
                TemplateDescription standardTemplate = templatePage.getProjectStandardTemplate();
                
                // The standard template writes itself into the temp location. A name ending in
                // ".zip" is expected to produce an .xlsx file with the same base name, so
                // "vorlage.zip" becomes "vorlage.xlsx" in that folder. If saving fails,
                // templateFile is null and the whole template step is skipped.
                if (standardTemplate != null) {
                    ph.progress(project.getResourceText("task.create-project.prepare-template"));

                    boolean success = standardTemplate.saveToFile(tempFile);
                    if (success) {
                        String fn = standardTemplate.file;
                        if (fn.toLowerCase().endsWith(".zip")) {
                            fn = Util.getFileNameWithoutExtension(new File(tempFile, standardTemplate.file)) + ".xlsx";
                        }
                        
                        templateFile = new File(tempFile, fn);
                    } else {
                        templateFile = null;
                    }
                } else {
                    templateFile = templatePage.getProjectCustomTemplate();
                }
                
                // At license level APP any earlier choice is replaced by a new .themis file in the
                // temp location, named from the current time in milliseconds. Only the product
                // edition matched in the switch gets a bundled template resource copied into that
                // file.
                if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {   
                    templateFile = new File(tempFile, Long.toString(new Date().getTime()) + ".themis");
                    
                    ph.progress(project.getResourceText("task.create-project.load-template"));
                    
                    String productEdition = ThemisApplication.getInstance().getLicense().getProductEdition();
                    switch (productEdition) {
                        case "Brandschutzbuch": {
                                URL url = CreateProjectWizard.class.getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis");
                                Util.copy(url.openStream(), new FileOutputStream(templateFile));
                            }
                            break;
                        default:
                            break;
                    }
                }
                
                // A .themis file is loaded as a project template through ThemisFile. Any other
                // file, such as an .xlsx, first turns on all six template-use settings and is then
                // loaded by the template manager. Either way, TEMPLATES_CHANGED is fired
                // afterwards.
                if (templateFile != null) {                    
                    ph.progress(project.getResourceText("task.create-project.load-template"));
                    if (templateFile.getName().toLowerCase().endsWith(".themis")) {
                        ThemisFile tf = new ThemisFile(ph).setAsProjectTemplate();
                        tf.loadFromFile(templateFile, true);
                        
                    } else {
                        app.getSettings().setTemplateUseTexts(true);
                        app.getSettings().setTemplateUseLists(true);
                        app.getSettings().setTemplateUseIcons(true);
                        app.getSettings().setTemplateUseSettings(true);
                        app.getSettings().setTemplateUseContacts(true);
                        app.getSettings().setTemplateUseDocuments(true);
                        
                        project.getTemplateManager().loadTemplate(templateFile);
                    }
                    app.getActionProvider().invokeAction(ThemisAction.TEMPLATES_CHANGED);
                }
                
                ph.increaseProgress(1);
                
                // Create building
                String buildingTitle = planPage.getBuilding();
                CmsLocation building = null;  
                long idBuilding = -1;
                // A building location is created and saved only for a title other than the exact
                // empty string. Otherwise idBuilding stays -1, and that value is passed to the
                // plan import.
                if (!"".equals(buildingTitle)) {
                    building = (CmsLocation)project.createElement("location");
                    building.setAttributeValue("title", buildingTitle);
                    building.setAsBuilding();
                    building.save();
                    
                    idBuilding = building.getId();
                }
                
                // Load plans
                ArrayList<File> files = new ArrayList<>();
                // Copies the plan page's live items into a new list before the import.
                files.addAll(planPage.getPlans());
                
                if (!files.isEmpty()) {
                    ph.progress(project.getResourceText("task.create-project.load-plans"));
                }
                
                // firstPlanId and the PLAN_SAVED action are set only when the import returned at
                // least one id. The first id in the returned list becomes firstPlanId.
                ArrayList<Long> planIds = project.getPlanManager().createNewPlanElements(files, idBuilding, planPage.getPaperSize(), 0, ph);         
                if (!planIds.isEmpty()) {
                    this.firstPlanId = planIds.get(0);
                    app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED);
                }
               
                ph.increaseProgress(1);

                // Create event
                LocalDate eventDate = eventPage.getEventDate();
                // An event is created only when a date was picked. The date becomes a
                // java.sql.Date at local midnight, and a title that is exactly empty falls back to
                // "Ereignis". The new event is then made current and EVENT_SET_AS_CURRENT is
                // fired.
                if (eventDate != null) {
                    ph.progress(project.getResourceText("task.create-project.create-event"));
                    
                    CmsEvent ev = (CmsEvent)project.createElement("event");
                    Date dt = java.sql.Date.valueOf(eventDate);
                    ev.getDateAttribute("date").setDate(dt);
                    String eventtitle = eventPage.getEventTitle();
                    if ("".equals(eventtitle)) {
                        eventtitle = "Ereignis";
                    }
                    ev.setAttributeValue("title", eventtitle);
                    ev.save();
                    
                    project.getSelectionManager().setCurrentEvent(ev, true, this);
                    app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT);
                }
                
                
                ph.increaseProgress(1);
                
                // Enter themis server code
                String serverCode = serverPage.getServerCode();
                // A non-empty code is written to the application settings. An empty field leaves
                // the stored code unchanged.
                if (!"".equals(serverCode)) {
                    ph.progress(project.getResourceText("task.create-project.create-server"));
                    app.getSettings().setThemisServerCode(serverCode);
                }
                
                ph.increaseProgress(1);

                ph.progress(project.getResourceText("task.create-project.saving"));
                
                // Lets the project information page apply its own input before the project element
                // is saved below.
                projectPage.apply();
                
                // The configured logo file is attached to the project element only when the
                // setting is non-empty and the file exists.
                String projectLogo = ThemisApplication.getInstance().getConfiguration("system.project.logo", null);
                if ((projectLogo != null) && (!projectLogo.isEmpty())) {
                    File projectLogoFile = new File(projectLogo);
                    if (projectLogoFile.exists()) {
                        project.getProjectElement().getUploadAttribute("projectlogo").addUpload(projectLogoFile);
                    }
                }
                
                // When the project has a server, the project info is uploaded. If the server
                // reports a different title, the server link is removed and an alert shows the
                // title returned by the server. The project element is saved in every path that
                // reaches this point.
                ThemisCloudServer s = project.getThemisServer();
                if (s != null) {
                    ThemisCloudProjectInfo i = s.uploadProjectInfo(project, true);
                    if (i.isProjectTitleDiffers()) {
                        project.setThemisServer(null);
                        Alert alert = new Alert(Alert.AlertType.NONE, project.getResourceText("error.server.uuid-already-on-server", i.getTitle()), ButtonType.OK);
                        alert.initOwner(this.getWindow());
                        alert.showAndWait();
                    }
                }
                
                project.getProjectElement().save();
            }
        } catch (IOException | IllegalArgumentException | JDOMException ex) {    
            ThemisApplication.getInstance().getDialog().showErrorDialog("Fehler beim anlegen des Projekts: " + ex.getLocalizedMessage());
            return "error.updateproject";
        }    
        
        return result;
    }
      
    /**
     * Returns -1 until applyConfiguration has imported at least one plan.
     */
    public long getFirstPlanId() {
        return firstPlanId;
    }
}
