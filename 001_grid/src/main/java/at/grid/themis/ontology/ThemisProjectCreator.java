/*
 * Collects the settings for a new project through chained setters and then builds the project in
 * createProject(). That method checks the target folder, disables actions, creates the project,
 * applies the title and template, adds plan files, creates an optional first event, stores the
 * server code, then re-enables actions and fires PROJECT_OPENED. The application and project
 * objects are fetched once, when the creator is constructed.
 */
package at.grid.themis.ontology;

import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.jdom.JDOMException;
import org.openide.util.Exceptions;

public class ThemisProjectCreator {

  /**
   * Fetched at construction, so the creator works on whichever project object the application held
   * then.
   */
  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();
  ThemisFolder projectFolder;
  File templateFile = null;
  ArrayList<File> planFiles = new ArrayList<>();
  CmsPlan.Papersize planPapersize = CmsPlan.Papersize.PDF;
  Date eventDate;
  String eventTitle, serverCode, projectTitle;
  
  
  /** The constructor defines the root folder and the project folder name */
  public ThemisProjectCreator(File folder, String name) {
    this.projectFolder = new ThemisFolder(new File(folder, name));
  }

  public ThemisProjectCreator setTemplateFile(File f){
    this.templateFile = f;
    return this;
  }
  
  /**
   * Writes the template into the application's temp folder. For a name ending in .zip the result
   * is the same base name with .xlsx, e.g. "plan.zip" gives "plan.xlsx". When saving fails, the
   * previous templateFile is kept.
   */
  public ThemisProjectCreator setTemplateFile(TemplateDescription standardTemplate){
    File tempFile = ThemisApplication.getInstance().getApplicationDataTempFolder();
    boolean success = standardTemplate.saveToFile(tempFile);
    if (success){
      String fn = standardTemplate.file;
      if (fn.toLowerCase().endsWith(".zip"))
        fn = Util.getFileNameWithoutExtension(new File(tempFile, standardTemplate.file)) +".xlsx";
      this.templateFile = new File(tempFile, fn);
    }
    return this;
  }
  
  /**
   * In a special application the set templateFile is ignored and a bundled template chosen by
   * product edition is copied to the temp folder. An unknown edition, a missing resource or a
   * failed copy returns null, and then no template is loaded.
   */
  public File getTemplateFile(){
    if (ThemisLicense.isSpecialApplication(ThemisApplication.getInstance())) {
      String productEdition = ThemisApplication.getInstance().getLicense().getProductEdition();
      URL url = null;
      String fn = null;
      switch (productEdition) {
      case "Brandschutzbuch":
        fn = "projektvorlage_brandschutz-eigenkontrolle.xlsx";
        break;
      case "VdS-Arbeitssicherheit":
        fn = "projektvorlage_vds_arbeitssicherheit.xlsx";
        break;
      }
      if (fn != null)
        url = this.getClass().getResource("/at/grid/themis/ontology/media/vorlagen/"+fn);
      if (url != null) {
        try {
          File tempFile = ThemisApplication.getInstance().getApplicationDataTempFolder();
          File f = new File(tempFile, fn);
          Util.copy(url, f);
          return f;
        } catch (IOException e) {
          return null;
        }
      }else
        return null;
    } else
      return this.templateFile;
  }

  public ThemisProjectCreator setPapersize(CmsPlan.Papersize s){
    this.planPapersize = s;
    return this;
  }
  
  public ThemisProjectCreator addPlanFile(File f){
    this.planFiles.add(f);
    return this;
  }
  
  public ThemisProjectCreator addPlanFile(ArrayList<File> files){
    this.planFiles.addAll(files);
    return this;
  }
  
  public ThemisProjectCreator setEvent(String t, Date dt){
    this.eventDate = dt;
    this.eventTitle = t;
    return this;
  }
  
  public ThemisProjectCreator setServer(String c){
    this.serverCode = c;
    return this;
  }
  
  public ThemisProjectCreator setTitle(String t){
    this.projectTitle = t;
    return this;
  }
  
  /**
   * Folder checks run before actions are disabled, so those early returns leave actions active. An
   * error from createProject re-enables them before the dialog is shown.
   */
  public void createProject(ProgressHandler ph){
    if (this.projectFolder==null) {
      app.getDialog().showErrorDialog("error.noProjectRootFolderDefined");
      return;
    }
    // Any existing path is refused, even an empty folder.
    if (this.projectFolder.getProjectFolder().exists()) {
      app.getDialog().showErrorDialog("error.projectFolderAlreadyUsed");
      return;
    }
    
    this.app.getActionProvider().setActive(false);
    
    // A non-null result is an error text that is passed to the error dialog.
    String result = this.project.createProject(this.projectFolder, ph);
    if (result != null){
      this.app.getActionProvider().setActive(true);
      app.getDialog().showErrorDialog(result);
      return;
    }
    if (this.projectTitle != null){
      this.project.getProjectElement().setProjectTitle(this.projectTitle);
      this.project.getProjectElement().save();
    }
    
    File f = this.getTemplateFile();
    if (f != null){
      // A .themis file is loaded as a template ThemisFile. Any other file turns on every template
      // usage flag in the application settings and is loaded by the template manager. Load errors
      // are only printed and creation continues.
      if (f.getName().toLowerCase().endsWith(".themis")){
        ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
        try {
          tf.loadFromFile2(f, true);
        } catch (IOException ex) {
          Exceptions.printStackTrace(ex);
        } catch (JDOMException ex) {
          Exceptions.printStackTrace(ex);
        } 
      }else{
        app.getSettings().setTemplateUseTexts(true);
        app.getSettings().setTemplateUseLists(true);
        app.getSettings().setTemplateUseIcons(true);
        app.getSettings().setTemplateUseSettings(true);
        app.getSettings().setTemplateUseContacts(true);
        app.getSettings().setTemplateUseDocuments(true);
        this.project.getTemplateManager().loadTemplate(f);
      }
    }
    
    try {
      // Runs even when no plan file was added.
      this.project.getPlanManager().createNewPlanElements(this.planFiles, -1l, this.planPapersize, 0, ph);
    } catch (IOException ex) {
      Exceptions.printStackTrace(ex);
    }
    
    // An event is only created when a date was set. An empty title becomes the default "Ereignis",
    // while a null title is passed on unchanged. The new event becomes the current selection.
    if (this.eventDate != null){
      CmsEvent ev = (CmsEvent)this.project.createElement("event");
      ev.getDateAttribute("date").setDate(eventDate);
      if ("".equals(this.eventTitle))this.eventTitle = "Ereignis";
      ev.setAttributeValue("title", this.eventTitle);
      ev.save();
      this.project.getSelectionManager().setCurrentEvent(ev, true, this);
    }
    
    // A null or empty code leaves the existing server setting untouched.
    if (this.serverCode != null && !"".equals(this.serverCode)){
      ThemisApplication.getInstance().getSettings().setThemisServerCode(this.serverCode);
    }
    
    // Actions are re-enabled before PROJECT_OPENED is fired.
    this.app.getActionProvider().setActive(true);
    this.app.getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED);
  }

}
