/*
 * Builds a paged JavaFX wizard that collects the settings for a new project and then applies them
 * to the open project. Six inner GridPane pages handle different input: the target folder and
 * name, an optional template, plan files with a paper size, an optional first event and a server
 * code. The sixth page only shows a summary. Each time the user leaves a page, onPageChange copies
 * that page's values into the summary page and returns the page's validate result.
 * getProjectFolder turns page one's input into the new project location. applyConfiguration
 * requires an open project, and then loads the template, plans, event, server code and title while
 * reporting progress through a ProgressHandler.
 */
package at.grid.themis.ontology.javafx.projectmanager;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlan.Papersize;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.wizard.JavaFxPage;
import at.grid.themis.ontology.javafx.wizard.JavaFxWizard;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.VPos;
import javafx.scene.control.Button;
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
import javafx.scene.layout.RowConstraints;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/** Basis-Klasse für den Wizard, welcher beim Erstellen eines neuen Projekts angezeigt wird. */
public abstract class CreateProjectWizard extends JavaFxWizard{
    
    /**
     * Application singleton, captured once when the wizard is built; each inner page keeps its own
     * reference to the same instance.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Project captured at construction. applyConfiguration checks openness through
     * app.getProject() but writes through this reference, so both must denote the same project by
     * the time it runs.
     */
    private final ThemisProject project = app.getProject();
    
    /**
     * Every page object is always created, even when page 2 or page 5 is not added to the wizard,
     * because onPageChange, onPageChanged and applyConfiguration read from all six.
     */
    private final Page1 page1;
    private final Page2 page2;
    private final Page3 page3;
    private final Page4 page4;
    private final Page5 page5;
    private final Page6 page6;
    
    /**
     * Upper bound on plan files the Add button on page 3 accepts. -1 means no limit, and the
     * constructor sets it to 15 at the APP license level.
     */
    int maxPlanCount = -1;
    
    /**
     * Page 1 is seeded with the given folder's absolute path, or with an empty field when the
     * argument is null. Pages are added in display order, and each JavaFxPage wraps one of the
     * inner panes.
     */
    public CreateProjectWizard(File projectFolder){
        page1 = new Page1(projectFolder!=null?projectFolder.getAbsolutePath():""); addPage(new JavaFxPage("Projektdatei", page1, true));
        page2 = new Page2();
        // Only an exact FULL license adds the template page. At other levels page2 keeps its
        // initial values, so applyConfiguration reads no standard or custom template from it.
        if(at.grid.themis.ontology.license.ThemisLicense.isLicenseLevelExact(at.grid.themis.ontology.license.ThemisLicense.LicenseLevel.FULL))
            addPage(new JavaFxPage("Projektvorlage", page2, true));
        // The plan, event and summary pages are added at every license level.
        page3 = new Page3(); addPage(new JavaFxPage("Pläne", page3, true));
        page4 = new Page4(); addPage(new JavaFxPage("Ereignis", page4, true));
        page5 = new Page5();
        // The server page is also restricted to the exact FULL level. Without it, page5's empty
        // code means applyConfiguration leaves the stored server code alone.
        if(at.grid.themis.ontology.license.ThemisLicense.isLicenseLevelExact(at.grid.themis.ontology.license.ThemisLicense.LicenseLevel.FULL))
            addPage(new JavaFxPage("THEMIS Server", page5, true));
        page6 = new Page6(); addPage(new JavaFxPage("Zusammenfassung", page6, true));
        
        // The license level picks the plan limit. APP caps it at 15, NONE returns before the first
        // page is selected, and every other level keeps -1 (unlimited).
        switch(ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseLevel()){
            case NONE: return;
            case APP: maxPlanCount=15;
        }
        
        selectPage(0); // select first page...
    }

    /**
     * Runs when leaving oldPage. Each branch first pushes that page's current values into the
     * summary page, then returns that page's validate result. A page matched by no branch yields
     * false.
     */
    @Override
    protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage){
                        
        if(oldPage.page==page1){
            // update summary...
            page6.setProjectFolder(page1.getProjectFolder());
            page6.setProjectFileName(page1.getProjectFileName());
            page6.setProjectTitle(page1.getProjectTitle());           
            // Page 1 is the only page with real checks: the folder must exist and the project name
            // must still be free.
            return page1.validate();
        }
        else if(oldPage.page==page2){
            // update summary...
            TemplateDescription template = page2.getProjectStandardTemplate();
            if(template != null)
                page6.setProjectTemplate(template.title);
            else{
                File t = page2.getProjectCustomTemplate();
                if(t!=null)
                    page6.setProjectTemplate(t.getAbsolutePath());
            }
            
            return page2.validate();
        }
        else if(oldPage.page==page3){
            // update summary...
            page6.setPlans(page3.getPlans());
            page6.setPapersize(page3.getPaperSize());
            
            return page3.validate();
        }
        else if(oldPage.page==page4){
            // update summary...
            page6.setEventTitle(page4.getEventTitle());
            page6.setEventDate(page4.getEventDate());
            
            return page4.validate();
        }
        else if(oldPage.page==page5){
            // update summary...
            page6.setServerCode(page5.getServerCode());
            
            return page5.validate();
        }
        else if(oldPage.page==page6)
            return page6.validate();
        
        else return false;
    }
    
    /**
     * Moves keyboard focus to the main input of the page just shown. Pages 3 and 6 get no explicit
     * focus.
     */
    @Override
    protected void onPageChanged(JavaFxPage page){
        if(page.page == page1)
            page1.fldProjectFileName.requestFocus();
        else if(page.page == page2)
            page2.fldProjectTemplate.requestFocus();
        else if(page.page == page4)
            page4.fldEventTitle.requestFocus();
        else if(page.page == page5)
            page5.fldServerCode.requestFocus();
    }
    
    /**
     * Resolves page 1's folder and name into the directory of the new project. Three failures each
     * show an error dialog and return null: no folder, a blank name, or a path that already
     * exists. Example: folder /data with name site1 yields /data/site1, and that is accepted only
     * if no file or directory of that name exists yet.
     */
    public ThemisFolder getProjectFolder(){
        File projectFolder = page1.getProjectFolder();
        if(projectFolder==null){
            app.getDialog().showErrorDialog("error.noProjectRootFolderDefined");
            return null;
        }
        String projectFileName = page1.getProjectFileName();
        if(projectFileName==null || projectFileName.trim().isEmpty()){
            app.getDialog().showErrorDialog("error.noProjectFilenameDefined");
            return null;
        }
        
        // The name is used as a child entry of the chosen folder, which is the same path page 1
        // checks live while the user types.
        File folder = new File(projectFolder, projectFileName);
        if(folder.exists()){
            app.getDialog().showErrorDialog("error.project-already-exists");
            return null;
        }
        
        return new ThemisFolder(folder);
    }
    
    /**
     * Id of the first plan created by applyConfiguration. It stays -1 before that method runs or
     * when no plan element was created.
     */
    long firstPlanId = -1;
    
    public long getFirstPlanId(){ return firstPlanId; }
    
    /**
     * Applies the wizard's choices to the currently open project in five progress stages:
     * template, plans, event, server code, and finally title plus save. Returns null on success,
     * or a resource key on failure. That key is one value when no project is open, and
     * error.updateproject after any exception, which is also shown in an error dialog.
     */
    public String applyConfiguration(ProgressHandler ph){
        String result = null;
        try{
            // Projekt MUSS erstellt sein!
            if(!app.getProject().isOpen())
                result = "error.updateproject.no-project-open";
            else{
                
                // Five units match the five increaseProgress calls below, one at the start of each
                // stage.
                ph.switchToDeterminate(5);
                // Temporary location where a standard template is written before loading; it is
                // also the folder for the timestamped APP template file.
                File tempFile = project.getTempfileLocation();                                                
                
                ph.increaseProgress(1);
                File templateFile;
                // A standard template chosen in the combo box takes precedence. The custom file
                // from page 2 is only used when no standard entry is selected.
                if(page2.getProjectStandardTemplate()!=null){
                    ph.progress(project.getResourceText("task.create-project.prepare-template"));
                    TemplateDescription standardTemplate = page2.getProjectStandardTemplate();
                    
                    // The standard template is first written into the temporary location. If that
                    // fails, templateFile is null and the whole template stage is skipped.
                    boolean success = standardTemplate.saveToFile(tempFile);
                    if(success){
                        String fn = standardTemplate.file;
                        // A template whose file name ends in .zip (case-insensitive) is looked up
                        // as the name returned by Util.getFileNameWithoutExtension plus .xlsx,
                        // inside the temporary location. Other names are used unchanged.
                        if(fn.toLowerCase().endsWith(".zip"))
                            fn = Util.getFileNameWithoutExtension(new File(tempFile, standardTemplate.file))+".xlsx";
                        templateFile = new File(tempFile, fn);
                    }
                    else templateFile = null;
                }
                else{
                    templateFile = page2.getProjectCustomTemplate();
                }
                
                // At the exact APP license level, any earlier template choice is replaced by a new
                // .themis path in the temporary location, named after the current time in
                // milliseconds.
                if(at.grid.themis.ontology.license.ThemisLicense.isLicenseLevelExact(at.grid.themis.ontology.license.ThemisLicense.LicenseLevel.APP)){
                    // prepare template for app version...
                    templateFile = new File(tempFile, Long.toString(new Date().getTime())+".themis");
                    ph.progress(project.getResourceText("task.create-project.load-template"));
                    String productEdition = at.grid.themis.ontology.ThemisApplication.getInstance().getLicense().getProductEdition();
                    java.net.URL url = null;
                    // Only the edition Brandschutzbuch copies a bundled template resource into
                    // that file; other editions copy nothing into it.
                    switch(productEdition){
                        case "Brandschutzbuch": 
                            url = CreateProjectWizard.class.getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis"); 
                            Util.copy(url.openStream(), new java.io.FileOutputStream(templateFile)); 
                            break;
                    }
                }
                
                // The extension decides the loader. A name ending in .themis (case-insensitive) is
                // read as a ThemisFile with content type TEMPLATE, and any other file goes to the
                // project's template manager.
                if(templateFile!=null){
                    ph.progress(project.getResourceText("task.create-project.load-template"));
                    if(templateFile.getName().toLowerCase().endsWith(".themis")){
                        ThemisFile tf = new ThemisFile(ph).setContentType(ThemisFile.ContentType.TEMPLATE);
                        tf.loadFromFile2(templateFile, true);
                    }
                    else{
                        // Before a non-.themis template is loaded, all six template-use settings
                        // are switched on in the application settings. Nothing here switches them
                        // back off afterwards.
                        app.getSettings().setTemplateUseTexts(true);
                        app.getSettings().setTemplateUseLists(true); 
                        app.getSettings().setTemplateUseIcons(true); 
                        app.getSettings().setTemplateUseSettings(true);
                        app.getSettings().setTemplateUseContacts(true); 
                        app.getSettings().setTemplateUseDocuments(true); 
                        project.getTemplateManager().loadTemplate(templateFile);
                    }

                    // TEMPLATES_CHANGED is fired only when a template file was processed in this
                    // stage.
                    app.getActionProvider().invokeAction(at.grid.themis.ontology.action.ThemisAction.TEMPLATES_CHANGED);
                }

                ph.increaseProgress(1);
                // Copies page 3's live list into a new ArrayList before handing it to the plan
                // manager.
                ArrayList<File> files = new ArrayList<File>();
                files.addAll(page3.getPlans());                            
                if(!files.isEmpty())
                    ph.progress(project.getResourceText("task.create-project.load-plans"));
                // An unset paper size falls back to A3. The arguments -1 and 0 are passed as fixed
                // values, and progress is reported through the same handler.
                ArrayList<Long> planIds = project.getPlanManager().createNewPlanElements(files, -1, page3.getPaperSize()!=null?page3.getPaperSize():CmsPlan.Papersize.A3, 0, ph);
                // The first returned id is kept for getFirstPlanId. PLAN_SAVED fires only when at
                // least one plan element was created.
                if(!planIds.isEmpty()){
                    this.firstPlanId = planIds.get(0);
                    app.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED);
                }
 
                ph.increaseProgress(1);
                // A null date, such as the one left by the Kein Ereignis button, means no event is
                // created even if a title was typed.
                LocalDate eventDate = page4.getEventDate();
                if(eventDate!=null){
                    ph.progress(project.getResourceText("task.create-project.create-event"));
                    CmsEvent ev = (CmsEvent)project.createElement("event");
                    // java.sql.Date.valueOf turns the LocalDate into a Date at local midnight of
                    // that day, and that value is stored in the event's date attribute.
                    Date dt = java.sql.Date.valueOf(eventDate);
                    ev.getDateAttribute("date").setDate(dt);
                    String eventtitle = page4.getEventTitle();
                    // Only the exact empty string falls back to Ereignis. The title is stored
                    // untrimmed, so a title of only spaces is kept as typed.
                    if("".equals(eventtitle)) eventtitle = "Ereignis";
                    ev.setAttributeValue("title", eventtitle);
                    ev.save();
                    // The new event is saved first and then made the current event, with the
                    // wizard passed along as the third argument. After that, EVENT_SET_AS_CURRENT
                    // is fired.
                    project.getSelectionManager().setCurrentEvent(ev, true, CreateProjectWizard.this);
                    app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT);
                }
                
                ph.increaseProgress(1);
                String serverCode = page5.getServerCode();
                // An empty code leaves the stored server code untouched. A non-empty code is
                // written, untrimmed, to the application-wide settings, not to the project
                // element.
                if(!"".equals(serverCode)){
                    ph.progress(project.getResourceText("task.create-project.create-server"));
                    ThemisApplication.getInstance().getSettings().setThemisServerCode(serverCode);
                }
                
                ph.increaseProgress(1);
                // finally set the title and save the project...
                ph.progress(project.getResourceText("task.create-project.saving"));
                // An empty title falls back to the file name entered on page 1. Both values come
                // trimmed from page 1's getters.
                String title = page1.getProjectTitle();
                if("".equals(title)) title = page1.getProjectFileName();
                project.getProjectElement().setProjectTitle(title);
                // Saving the project element is the last step, so it only happens when every
                // earlier stage finished without an exception.
                project.getProjectElement().save();                                                   
            }
        }
        catch(Exception e){
            ThemisApplication.getInstance().getDialog().showErrorDialog("Fehler beim anlegen des Projekts: "+e.getLocalizedMessage());
            result = "error.updateproject";
        }

        return result;
    }
    
    /**
     * First page. It takes the parent folder, the project name and an optional title, and shows
     * inline error rows under the folder and name fields.
     */
    private class Page1 extends GridPane{
        
        private final ThemisApplication app = ThemisApplication.getInstance();
        
        /**
         * Error rows start collapsed at zero height. A failing validator reopens its row by
         * setting min height 10 and max and pref height to -1, which RowConstraints reads as
         * USE_COMPUTED_SIZE. The next validator run collapses the row again.
         */
        private final RowConstraints projectFolderErrorConstraints = new RowConstraints(0, 0, 0, Priority.NEVER, VPos.CENTER, false);
        private final RowConstraints projectFileNameErrorConstraints = new RowConstraints(0, 0, 0, Priority.NEVER, VPos.CENTER, false); 
        private final RowConstraints projectNameErrorConstraints = new RowConstraints(0, 0, 0, Priority.NEVER, VPos.CENTER, false);   
        
        private final TextField fldProjectFolder;
        private final TextField fldProjectFileName;
        private final TextField fldProjectTitle;
        
        private final Label lblProjectFolderError;
        private final Label lblProjectFileNameError;
        private final Label lblProjectNameError;
        
        /**
         * Rows are added top-down with row++, and the row constraints are listed in the same
         * order. Indexes 3, 5 and 10 must therefore stay the folder error, name error and title
         * error rows. Adding a row without a matching constraint would collapse the wrong row.
         */
        public Page1(String folder){
            
            int row = 0;
            
            setVgap(0);
            setHgap(15);
            
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
            
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(projectFolderErrorConstraints);
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(projectFileNameErrorConstraints);
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(JavaFxFactory.getRowConstraints());            
            getRowConstraints().add(JavaFxFactory.getRowConstraints());            
            getRowConstraints().add(projectNameErrorConstraints);
            
            Label lblProjectFile = JavaFxFactory.createLabelHeading("Projektdatei");
            lblProjectFile.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectFile.setWrapText(true);
            add(lblProjectFile, 0, row++, 3, 1);
            
            Label lblProjectFileInfo = JavaFxFactory.createLabelHeading("Definieren Sie den Namen und Speicherort der Projektdatei.");
            lblProjectFileInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectFileInfo.setWrapText(true);
            lblProjectFileInfo.setStyle("-fx-text-fill: grey");
            add(lblProjectFileInfo, 0, row++, 3, 1);
            
            Label lblProjectFolder = JavaFxFactory.createLabelHeading("Ordner:");
            lblProjectFolder.setStyle("-fx-font-weight: bold");
            // The folder field is disabled, so its text only changes through the constructor
            // argument or the chooser. Every change re-runs the folder check.
            fldProjectFolder = JavaFxFactory.createTextField(folder); fldProjectFolder.setDisable(true);
            fldProjectFolder.textProperty().addListener(((ov, prev, next) -> validateProjectFolder()));
            Button btnProjectFolder = JavaFxFactory.createButton("Auswählen", e -> {
                DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle("Zielordner für das Projekt auswählen");
                String ff = fldProjectFolder.getText();
                // The chooser starts in the current field value when one is set, and otherwise in
                // the folder remembered in the settings.
                if(ff!=null && ff.trim().length()>0)
                    chooser.setInitialDirectory(new File(ff.trim()));
                else chooser.setInitialDirectory(app.getSettings().getFolderOpenProject().getValue(true));

                File f = chooser.showDialog(null);
                if(f!=null){
                    fldProjectFolder.setText(f.getAbsolutePath());
                    // Remembers the chosen folder so the next project creation starts there.
                    app.getSettings().getFolderOpenProject().setValue(f);
                }
            });
            btnProjectFolder.setMinWidth(100);
            addRow(row++,lblProjectFolder, fldProjectFolder, btnProjectFolder);
            
            lblProjectFolderError = JavaFxFactory.createLabelHeading("");
            lblProjectFolderError.setVisible(false);
            lblProjectFolderError.setStyle("-fx-text-fill: red");
            add(lblProjectFolderError, 1, row++,1,1);
            
            Label lblProjectFileName = JavaFxFactory.createLabelHeading("Dateiname:");
            lblProjectFileName.setStyle("-fx-font-weight: bold");
            fldProjectFileName = JavaFxFactory.createTextField("");
            // Each keystroke re-validates the name, which also re-checks the folder first.
            fldProjectFileName.textProperty().addListener(((ov, prev, next) -> validateProjectFileName()));
            addRow(row++,lblProjectFileName, fldProjectFileName);
                        
            lblProjectFileNameError = JavaFxFactory.createLabelHeading("");
            lblProjectFileNameError.setVisible(false);
            lblProjectFileNameError.setStyle("-fx-text-fill: red");
            add(lblProjectFileNameError, 1, row++,1,1);
            
            // A spacer row of at least 20 pixels separates the file settings from the title
            // section.
            Region spacer = new Region(); spacer.setMinHeight(20);
            addRow(row++, spacer);
            
            Label lblProjectTitle = JavaFxFactory.createLabelHeading("Projekttitel");
            lblProjectTitle.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectTitle.setWrapText(true);
            add(lblProjectTitle, 0, row++, 3, 1);
            
            Label lblProjectTitleInfo = JavaFxFactory.createLabelHeading("Sie können hier einen sprechenden Titel für das Projekt eingeben. Dieser Titel wird beispielsweise auf Protokollen ausgegeben.");
            lblProjectTitleInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectTitleInfo.setWrapText(true);
            lblProjectTitleInfo.setStyle("-fx-text-fill: grey");
            add(lblProjectTitleInfo, 0, row++, 3, 1);
            
            Label lblProjectName = JavaFxFactory.createLabelHeading("Titel:");
            lblProjectName.setStyle("-fx-font-weight: bold");
            fldProjectTitle = JavaFxFactory.createTextField("");
            fldProjectTitle.textProperty().addListener(((ov, prev, next) -> validateProjectTitel()));
            addRow(row++,lblProjectName, fldProjectTitle);
                        
            lblProjectNameError = JavaFxFactory.createLabelHeading("");
            lblProjectNameError.setVisible(false);
            lblProjectNameError.setStyle("-fx-text-fill: red");
            add(lblProjectNameError, 1, row++,1,1);

        }
        
        /**
         * Hides and collapses the error row first. It then requires the trimmed path to be
         * non-blank and an existing directory. Any failure shows the matching message and reopens
         * the row. A path that points to a regular file counts as not existing.
         */
        private boolean validateProjectFolder(){
            boolean isValid = false;
            
            lblProjectFolderError.setVisible(false);
            projectFolderErrorConstraints.setMinHeight(0);
            projectFolderErrorConstraints.setMaxHeight(0);
            projectFolderErrorConstraints.setPrefHeight(0);
                    
            String error = "Bitte wählen Sie einen Ordner aus.";
            
            String path = fldProjectFolder.getText();
            if(path==null || path.trim().isEmpty())
                error = "Bitte wählen Sie einen Ordner aus.";
            else{
                // prüfen, ob folder existiert
                File folder = new File(path.trim());
                if(!folder.exists() || !folder.isDirectory())
                    error = "Der ausgewählte Ordner existiert nicht.";                
                else
                    isValid = true;
            }
            
            if(!isValid){
                lblProjectFolderError.setText(error);
                lblProjectFolderError.setVisible(true);
                projectFolderErrorConstraints.setMinHeight(10);
                projectFolderErrorConstraints.setMaxHeight(-1);
                projectFolderErrorConstraints.setPrefHeight(-1);
            }

            return isValid;
        }
        
        /**
         * Valid only when three things hold: the folder check passes, the trimmed name is
         * non-empty and accepted by Util.isValidFilename, and no entry of that name exists in the
         * folder. When the folder check fails, this method returns early, so only the folder error
         * is shown and the name row stays collapsed.
         */
        private boolean validateProjectFileName(){
            boolean isValid = false;
            
            lblProjectFileNameError.setVisible(false);
            projectFileNameErrorConstraints.setMinHeight(0);
            projectFileNameErrorConstraints.setMaxHeight(0);
            projectFileNameErrorConstraints.setPrefHeight(0);
            
            if(!validateProjectFolder()) 
                return false;
            
            String error = null;
            
            // The folder text is known to be non-blank here, because validateProjectFolder has
            // just passed.
            String folder = fldProjectFolder.getText().trim();
            String filename = fldProjectFileName.getText().trim();
            
            if(filename==null || filename.trim().isEmpty()){
                error = "Bitte geben Sie einen gültigen Dateinamen ein!";
                isValid = false;
            }
            else if(!Util.isValidFilename(filename)){
                error = "Bitte geben Sie einen gültigen Dateinamen ein!";
                isValid = false;
            }
            else{
                // Builds the same path getProjectFolder builds later. An existing file or
                // directory there counts as a taken project name.
                File file = new File(folder.trim(), filename.trim());
                if(file.exists()){
                    error = "Es existiert bereits ein Projekt mit diesem Dateinamen!";
                    isValid = false;
                }
                else
                    isValid = true;
            }
            
            if(!isValid){
                lblProjectFileNameError.setText(error);
                lblProjectFileNameError.setVisible(true);
                projectFileNameErrorConstraints.setMinHeight(10);
                projectFileNameErrorConstraints.setMaxHeight(-1);
                projectFileNameErrorConstraints.setPrefHeight(-1);
            }

            return isValid;
        }
        
        /**
         * The title has no rules. An empty title is allowed, and applyConfiguration replaces it
         * with the file name.
         */
        private boolean validateProjectTitel(){
            return true;
        }

        /**
         * Short-circuits, so a bad folder stops before the name check. When the folder is fine, it
         * is checked twice, because validateProjectFileName repeats the check.
         */
        public boolean validate(){
            return validateProjectFolder() && validateProjectFileName() && validateProjectTitel();
        }
        
        /**
         * Returns null for a blank field, otherwise the trimmed path; existence is not checked
         * here.
         */
        public File getProjectFolder(){
            String folder = fldProjectFolder.getText(); 
            if(folder==null || folder.trim().isEmpty())
                return null;
            else return new File(folder.trim());
        }
        
        /**
         * Trimmed here, so both the summary and applyConfiguration see the name without
         * surrounding spaces.
         */
        public String getProjectFileName(){ return fldProjectFileName.getText().trim(); }
        
        public String getProjectTitle(){ return fldProjectTitle.getText().trim(); }
    }
    
    /**
     * Second page. It offers either a standard template from the demo pack or a custom .themis or
     * .xlsx file; both may stay empty.
     */
    private class Page2 extends GridPane{
        
        private final ThemisApplication app = ThemisApplication.getInstance();
        
        private final ComboBox<TemplateDescription> comboProjectTemplate;
        private final TextField fldProjectTemplate;
        
        public Page2(){
            
            int row = 0;
            
            setVgap(0);
            setHgap(15);
            
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
            
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            getRowConstraints().add(JavaFxFactory.getRowConstraints());
            
            Label lblHeading = JavaFxFactory.createLabelHeading("Projektvorlage");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            add(lblHeading, 0, row++, 3, 1);
            
            Label lblProjectTemplateInfo = JavaFxFactory.createLabelHeading("Sie können jetzt eine Projektvorlage auswählen. Dabei können Sie eine der hinterlegten Standardvorlagen oder eine eigene Vorlage aus einer Datei laden.");
            lblProjectTemplateInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblProjectTemplateInfo.setWrapText(true);
            lblProjectTemplateInfo.setStyle("-fx-text-fill: grey");
            add(lblProjectTemplateInfo, 0, row++, 3, 1);
            
            Label lblProjectTemplate = JavaFxFactory.createLabelHeading("Standardvorlage:");
            lblProjectTemplate.setStyle("-fx-font-weight: bold");
            // The combo box lists the project templates returned by getAvailableTemplates.
            comboProjectTemplate = JavaFxFactory.createComboBox(getAvailableTemplates(), null, true);            
            addRow(row++,lblProjectTemplate, comboProjectTemplate);
            
            Region spacer = new Region(); spacer.setMinHeight(20); addRow(row++, spacer);
            
            Label lblTemplateFileInfo = JavaFxFactory.createLabelHeading("Alternativ können Sie eine eigene Vorlagendatei auswählen oder per Drag&Drop in das Textfeld ziehen.");
            lblTemplateFileInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblTemplateFileInfo.setWrapText(true);
            lblTemplateFileInfo.setStyle("-fx-text-fill: grey");
            add(lblTemplateFileInfo, 0, row++, 3, 1);
            
            Label lblProjectFolder = JavaFxFactory.createLabelHeading("Vorlagendatei:");
            lblProjectFolder.setStyle("-fx-font-weight: bold");
            fldProjectTemplate = JavaFxFactory.createTextField("");
            // Typing or dropping a custom path resets the combo box to its first entry. Choosing
            // any entry past the first clears the path, which keeps the two sources exclusive,
            // since index 0 counts as no standard template.
            fldProjectTemplate.textProperty().addListener(((ov, prev, next) -> {
                if(!next.trim().isEmpty()) comboProjectTemplate.getSelectionModel().selectFirst();
            }));           
            // A drag is accepted only when it carries files. On drop, only the first file's path
            // is put into the field.
            fldProjectTemplate.setOnDragOver(ev -> {
                Dragboard db = ev.getDragboard();                    
                if(db.hasFiles())                    
                    ev.acceptTransferModes(TransferMode.ANY);                
            });
            fldProjectTemplate.setOnDragDropped(ev -> {
                Dragboard db = ev.getDragboard();
                if(db.hasFiles()){
                    java.util.List<File> files = db.getFiles();
                    if(!files.isEmpty())
                        fldProjectTemplate.setText(files.get(0).getAbsolutePath());
                }
            });
            comboProjectTemplate.setOnAction(e -> {
               if(comboProjectTemplate.getSelectionModel().getSelectedIndex()>0)
                   fldProjectTemplate.setText("");
            });
            Button btnProjectTemplate = JavaFxFactory.createButton("Auswählen", e -> {                
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Vorlage auswählen");                
                
                File file;
                // The chooser starts in the folder of the current path, or in the remembered
                // template folder when the field is blank.
                if(fldProjectTemplate.getText()!=null && !fldProjectTemplate.getText().trim().isEmpty())
                    file = new File(fldProjectTemplate.getText().trim()).getParentFile();
                else 
                    file = app.getSettings().getFolderProjectTemplate().getValue(true);
                chooser.setInitialDirectory(file);
                
                FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Projektvorlage (*.themis, *.xlsx)", "*.themis", "*.xlsx");
                chooser.getExtensionFilters().add(filter);
                
                File f = chooser.showOpenDialog(null);
                if(f!=null){
                    fldProjectTemplate.setText(f.getAbsolutePath());
                    // The parent folder of the chosen file is remembered for the next template
                    // selection.
                    app.getSettings().getFolderProjectTemplate().setValue(f.getParentFile());
                }
            });
            btnProjectTemplate.setMinWidth(100);
            addRow(row++,lblProjectFolder, fldProjectTemplate, btnProjectTemplate);
            
            Region spacer2 = new Region(); spacer2.setMinHeight(20); addRow(row++, spacer2); 
            
            Label lblInfo = JavaFxFactory.createLabelHeading("Um ein Projekt ohne Vorlagen anzulegen, können beide Optionen einfach leer bleiben.");
            lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblInfo.setWrapText(true);
            lblInfo.setStyle("-fx-text-fill: grey");
            add(lblInfo, 0, row++, 3, 1);

        }        
        
        /**
         * Copies the project templates offered by DemoPackManager into a new list for the combo
         * box.
         */
        private ArrayList<TemplateDescription> getAvailableTemplates(){
            ArrayList<TemplateDescription> list = new ArrayList<>();
            
            for(TemplateDescription td: DemoPackManager.getInstance().getProjectTemplates())
                list.add(td);
            
            return list;
        }
                
        public boolean validate(){
            return true;
        }
        
        /**
         * Index 0 and no selection (-1) both yield null, so the first combo entry is never
         * returned as a template.
         */
        private TemplateDescription getProjectStandardTemplate(){
            int template = comboProjectTemplate.getSelectionModel().getSelectedIndex();
            if(template>0)
                return comboProjectTemplate.getSelectionModel().getSelectedItem();
            else return null;
        }
        
        /**
         * Blank text means no custom template. The path is not checked for existence here.
         */
        private File getProjectCustomTemplate(){
            String templateFile = fldProjectTemplate.getText().trim();
            if(templateFile.isEmpty()) return null;
            else return new File(templateFile);
        }
    }
    
    /**
     * Third page. It holds a list of plan files, filled by drag and drop or a file chooser, plus
     * one paper size applied to all plans.
     */
    private class Page3 extends GridPane{
        
        private final ThemisApplication app = ThemisApplication.getInstance();
        
        private final ComboBox<Papersize> comboPlanPaperSizes;
        private final ListView<File> lstPlanFiles;

        public Page3(){
            
            int row = 0;
            
            setVgap(0);
            setHgap(15);
            
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
                        
            Label lblHeading = JavaFxFactory.createLabelHeading("Pläne");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            add(lblHeading, 0, row++, 3, 1);
            
            Label lblPlanInfo = JavaFxFactory.createLabelHeading("Hier können Sie Pläne in das Projekt laden. Ziehen Sie dazu einfach die Plandateien in das Listenfeld oder wählen sie mit 'Hinzufügen' neue Dateien aus. Die Pläne können später noch bearbeitet werden.");
            lblPlanInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblPlanInfo.setWrapText(true);
            lblPlanInfo.setStyle("-fx-text-fill: grey");
            add(lblPlanInfo, 0, row++, 3, 1);
            
            lstPlanFiles = JavaFxFactory.createListView(null, null);
            lstPlanFiles.setOnDragOver(ev -> {
                Dragboard db = ev.getDragboard();                    
                if(db.hasFiles())                    
                    ev.acceptTransferModes(TransferMode.ANY);                
            });
            // Dropped files are appended as they are, without the extension filter the chooser
            // applies.
            lstPlanFiles.setOnDragDropped(ev -> {
                Dragboard db = ev.getDragboard();
                if(db.hasFiles()){
                    java.util.List<File> files = db.getFiles();
                    lstPlanFiles.getItems().addAll(files);
                }
            });
            // The list spans two columns and two rows, so the Add and Remove buttons sit beside it
            // in column 2 on consecutive rows.
            add(lstPlanFiles, 0, row, 2, 2);
            Button btnAdd = JavaFxFactory.createButton("Hinzufügen", e -> {
                // Counts the files already listed against maxPlanCount. Example: with a limit of
                // 15 and 14 files listed, choosing three adds only the first, and the other two
                // are skipped. With -1, every chosen file is added.
                int count = lstPlanFiles.getItems().size();
                boolean showWarning = false;
                
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Pläne auswählen");

                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF oder JPG (*.pdf, *.jpg, *.jpeg)", "*.pdf", "*.jpg", "*.jpeg"));
                chooser.setInitialDirectory(app.getSettings().getFolderPlanImport().getValue(true));

                java.util.List<File> files = chooser.showOpenMultipleDialog(null);
                if(files!=null){
                    for(File ff: files){
                        if(count>=maxPlanCount && maxPlanCount>=0)
                            showWarning = true;
                        else{
                            lstPlanFiles.getItems().add(ff);
                            count++;
                        }
                    }
                    
                    // The folder of the first chosen file is remembered for the next import.
                    app.getSettings().getFolderPlanImport().setValue(files.get(0).getParentFile());
                }                
            });
            btnAdd.setMinWidth(100);
            add(btnAdd, 2, row++, 1, 1);
            
            Button btnRemove = JavaFxFactory.createButton("Entfernen", e -> {
                // Removes every entry that is currently selected in the list.
                java.util.List<File> selected = lstPlanFiles.getSelectionModel().getSelectedItems();
                lstPlanFiles.getItems().removeAll(selected);
            });
            btnRemove.setMinWidth(100);
            add(btnRemove, 2, row++, 1, 1);
            
            Label lblPlanFormat = JavaFxFactory.createLabelHeading("Format:");
            lblPlanFormat.setStyle("-fx-font-weight: bold");
            comboPlanPaperSizes = JavaFxFactory.createComboBox(getPlanPapersizes(), null, true);            
            addRow(row++,lblPlanFormat, comboPlanPaperSizes);
            
            Label lblFormatInfo = JavaFxFactory.createLabelHeading("Anmerkung: Sie können die Plänen in einem einheitlichen Format speichern.");
            lblFormatInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblFormatInfo.setWrapText(true);
            lblFormatInfo.setStyle("-fx-text-fill: grey");
            add(lblFormatInfo, 0, row++, 3, 1);

        }
        
        /**
         * Offers sizes from A4 up to A0. When no size is chosen, getPaperSize returns null and
         * applyConfiguration uses A3.
         */
        private ArrayList<Papersize> getPlanPapersizes(){
            ArrayList<Papersize> list = new ArrayList<>();
            list.add(Papersize.A4);
            list.add(Papersize.A3);
            list.add(Papersize.A2);
            list.add(Papersize.A1);
            list.add(Papersize.A0);            
            return list;
        }
                
        public boolean validate(){
            return true;
        }

        /**
         * Returns the ListView's live item list, not a copy. applyConfiguration copies it before
         * use.
         */
        public java.util.List<File> getPlans(){ return lstPlanFiles.getItems(); }
        
        public Papersize getPaperSize(){ 
            // The instanceof test also covers a missing selection, which returns null.
            Object selected = comboPlanPaperSizes.getSelectionModel().getSelectedItem();
            if(selected instanceof Papersize) return (Papersize)selected;
            else return null;
        }

    }
    
    /**
     * Fourth page. It holds the title and date of an optional first event, with preset buttons.
     */
    private class Page4 extends GridPane{
                
        private final TextField fldEventTitle;
        private final DatePicker pickerEventDate;
        
        public Page4(){
            
            int row = 0;
            
            setVgap(0);
            setHgap(15);
            
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            
            Label lblHeading = JavaFxFactory.createLabelHeading("Ereignis");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            add(lblHeading, 0, row++, 2, 1);
            
            Label lblEventInfo = JavaFxFactory.createLabelHeading("Bevor Sie mit der Arbeit beginnen, müssen Sie ein Ereignis anlegen. Sie können Datum und Titel frei wählen.");
            lblEventInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblEventInfo.setWrapText(true);
            lblEventInfo.setStyle("-fx-text-fill: grey");
            add(lblEventInfo, 0, row++, 2, 1);
            
            fldEventTitle = JavaFxFactory.createTextField("");
            pickerEventDate = JavaFxFactory.createDatePicker(null);
                        
            Label lblTemplate = JavaFxFactory.createLabelHeading("Vorlage:");
            lblTemplate.setStyle("-fx-font-weight: bold");
            
            HBox buttonBox = new HBox(); buttonBox.setMaxWidth(Double.MAX_VALUE);
            
            // Each preset button fills a fixed title and today's date, derived from the current
            // instant in the system time zone.
            Button prepare = JavaFxFactory.createButton("Vorbereitung", e -> {
                fldEventTitle.setText("Vorbereitung");
                pickerEventDate.setValue(new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            });
            // Each button may grow horizontally, so the three buttons share the row width.
            prepare.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(prepare, Priority.ALWAYS);
            
            Button event = JavaFxFactory.createButton("Begehung", e -> {
                fldEventTitle.setText("Begehung");
                pickerEventDate.setValue(new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            });
            event.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(event, Priority.ALWAYS);
            
            // Clears both fields. With no date, applyConfiguration creates no event, and the
            // summary drops the event row.
            Button clear = JavaFxFactory.createButton("Kein Ereignis", e -> {
                fldEventTitle.setText("");
                pickerEventDate.setValue(null);
            });
            clear.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(clear, Priority.ALWAYS);
            
            buttonBox.getChildren().add(prepare); buttonBox.getChildren().add(event); buttonBox.getChildren().add(clear);
            addRow(row++, lblTemplate, buttonBox);
            
            Label lblTitle = JavaFxFactory.createLabelHeading("Titel:");
            lblTitle.setStyle("-fx-font-weight: bold");
            addRow(row++,lblTitle, fldEventTitle);
            
            Label lblDate = JavaFxFactory.createLabelHeading("Datum:");
            lblDate.setStyle("-fx-font-weight: bold");
            addRow(row++,lblDate, pickerEventDate);
            
        }
        
        public boolean validate(){
            return true;
        }

        /**
         * Returned untrimmed; applyConfiguration replaces only the exact empty string.
         */
        public String getEventTitle(){ return fldEventTitle.getText(); }
        
        /**
         * Null while no date is picked; that null is what suppresses event creation.
         */
        public LocalDate getEventDate(){ return pickerEventDate.getValue(); }
    }
        
    /**
     * Fifth page. It has one text field for the server code, which is stored in the application
     * settings when it is not empty.
     */
    private class Page5 extends GridPane{
        
        private final TextField fldServerCode;
        
        public Page5(){
            
            int row = 0;
            
            setVgap(0);
            setHgap(15);
            
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            
            Label lblHeading = JavaFxFactory.createLabelHeading("THEMIS Server");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            add(lblHeading, 0, row++, 2, 1);
            
            Label lblInfo = JavaFxFactory.createLabelHeading("Wenn Daten über den THEMIS Server ausgetauscht werden sollen, kann hier der Server-Code hinterlegt werden.");
            lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblInfo.setWrapText(true);
            lblInfo.setStyle("-fx-text-fill: grey");
            add(lblInfo, 0, row++, 2, 1);
            
            Label lblCode = JavaFxFactory.createLabelHeading("Code:");
            lblCode.setStyle("-fx-font-weight: bold");
            fldServerCode = JavaFxFactory.createTextField("");
            addRow(row++,lblCode, fldServerCode);
            
        }
        
        public boolean validate(){
            return true;
        }

        /**
         * Returned untrimmed; only the exact empty string counts as no code.
         */
        public String getServerCode(){ return fldServerCode.getText(); }
    }
    
    /**
     * Summary page. It keeps the values pushed in by onPageChange in its fields and redraws itself
     * from them.
     */
    private class Page6 extends GridPane{
                
        File projectFolder;
        String projectFileName;
        String projectTitle;
        String projectTemplate;
        java.util.List<File> plans;
        Papersize papersize;
        String eventTitle;
        LocalDate eventDate;
        String serverCode;
    
        public Page6(){            
            render();
        }
        
        /**
         * Rebuilds the whole grid. It clears the columns and children, then adds the heading, the
         * info text and one label/value row for each value that is set. Rows therefore appear only
         * for non-blank values, with no gaps between them.
         */
        private void render(){
            setVgap(0);
            setHgap(15);
            getColumnConstraints().clear();
            getChildren().clear();
            
            int row = 0;
            
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
            getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
            
            Label lblHeading = JavaFxFactory.createLabelHeading("Zusammenfassung");
            lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblHeading.setWrapText(true);
            add(lblHeading, 0, row++, 2, 1);
            
            Label lblInfo = JavaFxFactory.createLabelHeading("Es sind alle Einstellungen gesetzt. Klicken Sie unten auf 'Fertig', um das Projekt zu erzeugen. Dieser Vorgang kann ein paar Sekunden dauern.");
            lblInfo.setTextOverrun(OverrunStyle.ELLIPSIS);
            lblInfo.setWrapText(true);
            lblInfo.setStyle("-fx-text-fill: grey");
            add(lblInfo, 0, row++, 2, 1);
            
            if(projectFolder!=null){
                Label label = JavaFxFactory.createLabelHeading("Ordner:");
                label.setStyle("-fx-font-weight: bold"); 
                Label value = JavaFxFactory.createLabel(projectFolder.getPath());                
                addRow(row++, label, value);
            }
            if(projectFileName!=null && projectFileName.trim().length()>0){
                Label label = JavaFxFactory.createLabelHeading("Dateiname:");
                label.setStyle("-fx-font-weight: bold"); 
                Label value = JavaFxFactory.createLabel(projectFileName);                
                addRow(row++, label, value);
            }
            if(projectTitle!=null && projectTitle.trim().length()>0){
                Label label = JavaFxFactory.createLabelHeading("Projekttitel:");
                label.setStyle("-fx-font-weight: bold"); 
                Label value = JavaFxFactory.createLabel(projectTitle);                
                addRow(row++, label, value);
            }
            if(projectTemplate!=null && projectTemplate.trim().length()>0){
                Label label = JavaFxFactory.createLabelHeading("Vorlage:");
                label.setStyle("-fx-font-weight: bold"); 
                Label value = JavaFxFactory.createLabel(projectTemplate);                
                addRow(row++, label, value);
            }
            // Shows only the number of plan files, counted at render time.
            if(plans!=null && !plans.isEmpty()){
                Label label = JavaFxFactory.createLabelHeading("Pläne:");
                label.setStyle("-fx-font-weight: bold"); 
                Label value = JavaFxFactory.createLabel(String.valueOf(plans.size()));                
                addRow(row++, label, value);
            }
            // Example: the title Begehung with a date gives Begehung, a space, and then the date
            // in parentheses in the pattern dd.MM.yyy. A date alone gives just the date in
            // parentheses, and a title alone gives the trimmed title plus a trailing space.
            if((eventTitle!=null && !eventTitle.trim().isEmpty()) || eventDate!=null){
                Label label = JavaFxFactory.createLabelHeading("Ereignis:");
                label.setStyle("-fx-font-weight: bold"); 
                String event = "";
                if(eventTitle!=null && !eventTitle.trim().isEmpty())
                    event += eventTitle.trim()+" ";
                if(eventDate!=null)
                    event += "("+eventDate.format(DateTimeFormatter.ofPattern("dd.MM.yyy"))+")";
                Label value = JavaFxFactory.createLabel(event);                
                addRow(row++, label, value);
            }
            if(serverCode!=null && !serverCode.trim().isEmpty()){
                Label label = JavaFxFactory.createLabelHeading("THEMIS Server Code:");
                label.setStyle("-fx-font-weight: bold"); 
                Label value = JavaFxFactory.createLabel(serverCode);                
                addRow(row++, label, value);
            }
        }
        
        /**
         * Each setter re-renders at once, so the series of setter calls in onPageChange rebuilds
         * the grid once per value.
         */
        public void setProjectFolder(File folder){ projectFolder = folder; render(); }
        
        public void setProjectFileName(String name){ projectFileName = name; render(); }
        
        public void setProjectTitle(String title){ projectTitle = title; render(); }
        
        public void setProjectTemplate(String template){ projectTemplate = template; render(); }
        
        public void setPlans(java.util.List<File> plans){ this.plans = plans; render(); }
        
        public void setPapersize(Papersize papersize){ this.papersize = papersize; render(); }
        
        public void setEventTitle(String title){ eventTitle = title; render(); }
        
        public void setEventDate(LocalDate date){ eventDate = date; render(); }
        
        public void setServerCode(String code){ serverCode = code; render(); }
                
        public boolean validate(){
            return true;
        }
    }
}
