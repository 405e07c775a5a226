/*
 * Collects the options for a new project through chained setters and then builds it in one
 * createProject call. createProject checks the target folder, suspends actions, and creates the
 * project through the application's current ThemisProject. It then applies, in this order, the
 * title, the template, the plan files, an optional event and the server code, and finally
 * reactivates actions and fires PROJECT_OPENED. With the APP license level, getTemplateFile
 * replaces any template that was set with a bundled one for the product edition.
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

/**
 * Class ThemisProjectCreator is used to create a projet with all optionally
 * assets like plan image, template, event, etc.
 * <br>
 * 
 * <p>
 * Typical use of this class is:
 * <code>
 * ThemisProjectCreator pc = new ThemisProjectCreator(new File(projectpath), "project_name"); <br>
 * pc.setTemplateFile(new File("template/demo_template.zip"));<br>
 * pc.addPlanFile(new File("01_Geschoss.dwg"));<br>
 * pc.addPlanFile(new File("02_Geschoss.dwg"));<br>
 * pc.setEvent("Ereignis", new Date());<br>
 * pc.createProject(ph);<br>
 * </code>
 * 
 *
 */
public class ThemisProjectCreator {
    /**
     * Captured when the creator is built; createProject uses this project object to create and
     * fill the new project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project;
    ThemisFolder projectFolder;
    File templateFile = null;
    ArrayList<File> planFiles = new ArrayList<>();
    CmsPlan.Papersize planPapersize=CmsPlan.Papersize.PDF;
    Date eventDate;
    String eventTitle;
    String serverCode;
    String projectTitle;
    
    public ThemisProjectCreator(File folder, String name ){
        project = app.getProject();
        // The target is the subfolder name inside folder. It does not have to exist yet, and
        // createProject requires that it does not.
        projectFolder = new ThemisFolder(new File( folder, name ));
    }

    public ThemisProjectCreator setTemplateFile(File f) {
        templateFile = f;
        return this;
    }

    public ThemisProjectCreator setTemplateFile(TemplateDescription standardTemplate) {
        File tempFile = ThemisApplication.getInstance().getApplicationDataTempFolder();
        // If saving fails, the template file stays as it was before.
        boolean success = standardTemplate.saveToFile(tempFile);
        if (success) {
            String fn = standardTemplate.file;
            // A zipped template is referred to by the .xlsx file of the same base name in the temp
            // folder; for example, "demo.zip" gives temp/demo.xlsx.
            if (fn.toLowerCase().endsWith(".zip")) {
                fn = Util.getFileNameWithoutExtension(new File(tempFile, standardTemplate.file)) + ".xlsx";
            }
            templateFile = new File(tempFile, fn);
        }
        return this;
    }

    /**
     * Method getTemplateFile checks if a template file can be loaded
     * by licensing. With the APP license level a bundled template of the
     * product edition is used independently of the given file.
     * @return 
     */
    public File getTemplateFile() {
        // default template as set for the given license edition
        if( ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)){
            String productEdition = ThemisApplication.getInstance().getLicense().getProductEdition();
            URL url = null;
            String fn=null;
            // Only the two listed editions map to a bundled file. Any other edition leaves fn
            // null, so under APP no template is used at all, even one set through a setter.
            switch(productEdition){
            case "Brandschutzbuch":
                fn = "projektvorlage_brandschutz-eigenkontrolle.xlsx";
                break;
            case "VdS-Arbeitssicherheit":
                fn = "projektvorlage_vds_arbeitssicherheit.xlsx";
            default:
            }
            if( fn != null )
                url = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/"+fn);
            if( url != null){
                try{
                    File tempFile = ThemisApplication.getInstance().getApplicationDataTempFolder();
                    File f = new File(tempFile, fn);
                    // The bundled resource is copied into the temp folder so a real file can be
                    // handed on. If the copy fails, null is returned and no template is loaded.
                    Util.copy(url, f);
                    return f;
                } catch (IOException e) {
                    return null;
                }
            }
            else
                return null;
        }
        // custom template
        return templateFile;
    }

    public ThemisProjectCreator setPapersize(CmsPlan.Papersize s){
        planPapersize = s;
        return this;
    }
    
    public ThemisProjectCreator addPlanFile(File f){
        planFiles.add(f);
        return this;
    }

    public ThemisProjectCreator addPlanFile(ArrayList<File> files){
        planFiles.addAll(files);
        return this;
    }

    /**
     * Set event for project
     * @param t name of event
     * @param dt date of the event
     * @return 
     */
    public ThemisProjectCreator setEvent( String t, Date dt){
        eventDate = dt;
        eventTitle = t;
        return this;
    }
    
    public ThemisProjectCreator setServer(String c) {
        serverCode = c;
        return this;
    }
    
    public ThemisProjectCreator setTitle( String t ){
        projectTitle = t;
        return this;
    }
    
    /**
     * Method creates a new project with template and optionally plan files
     * from already defined properties.
     */
    public void createProject(ProgressHandler ph) {
        if (projectFolder == null) {
            app.getDialog().showErrorDialog("error.noProjectRootFolderDefined");
            return;
        }
        // Refuses any existing path so an existing folder is never overwritten.
        if (projectFolder.getProjectFolder().exists()) {
            app.getDialog().showErrorDialog("error.projectFolderAlreadyUsed");
            return;
        }

        // Actions stay disabled while the project is built. The early return on error re-enables
        // them before showing the message.
        app.getActionProvider().setActive(false);
        // A null result means success; otherwise the returned text is shown as an error message
        // key.
        String result = project.createProject(projectFolder, ph);
        if( result != null ){
            app.getActionProvider().setActive(true);
            app.getDialog().showErrorDialog(result);
            return;
        }
        
        if( projectTitle != null ){
            project.getProjectElement().setProjectTitle(projectTitle);
            project.getProjectElement().save();
        }
        
        File f = getTemplateFile();
        if( f != null ){
            // .themis files are loaded as template content through ThemisFile. Load errors are
            // only printed, and creation continues without the template.
            if( f.getName().toLowerCase().endsWith(".themis") ){
                ThemisFile tf = new ThemisFile();
                tf.setContentType( ThemisFile.ContentType.TEMPLATE);
                try {
                    tf.loadFromFile(f, true);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                } catch (JDOMException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
            else{
                // All six template parts are switched on in the settings before the template
                // manager loads the file, so everything the template holds is taken over.
                app.getSettings().setTemplateUseTexts(true);
                app.getSettings().setTemplateUseLists(true);
                app.getSettings().setTemplateUseIcons(true);
                app.getSettings().setTemplateUseSettings(true);
                app.getSettings().setTemplateUseContacts(true);
                app.getSettings().setTemplateUseDocuments(true);
                project.getTemplateManager().loadTemplate(f);
            }
        };
        
        try {
            // Runs even when no plan files were added; an I/O error is printed and the remaining
            // steps still run.
            project.getPlanManager().createNewPlanElements(planFiles, -1L, planPapersize, 0, ph);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        if( eventDate != null ){
            CmsEvent ev = (CmsEvent)project.createElement("event");
            ev.getDateAttribute("date").setDate(eventDate);
            // An empty title becomes "Ereignis", while a null title is passed on unchanged.
            if( "".equals(eventTitle) ) eventTitle="Ereignis";
            ev.setAttributeValue("title", eventTitle);
            ev.save();
            // The new event becomes the current event of the project.
            project.getSelectionManager().setCurrentEvent(ev, true, this);
        }
        
        if( serverCode != null && !"".equals(serverCode) ){
            // The server code is stored only when it is non-empty, so a blank code leaves the
            // existing setting in place.
            ThemisApplication.getInstance().getSettings().setThemisServerCode(serverCode);
        }
        
        app.getActionProvider().setActive(true);
        app.getActionProvider().invokeAction( ThemisAction.PROJECT_OPENED );
    }
}
