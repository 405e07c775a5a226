/*
 * Builds a new project in a folder from values gathered by chained setters, then fills it in one
 * pass. Each setter stores a value and returns the creator. createProject must come last because
 * it reads all of them. It refuses a folder that already exists, then creates and opens the
 * project with action dispatch switched off. It applies the title, template content, plan files,
 * an optional first event and the server code, and finally re-enables dispatch and announces
 * PROJECT_OPENED. Template choice depends on the license level, so getTemplateFile can ignore the
 * template set here.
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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.JDOMException;

public class ThemisProjectCreator {
    /**
     * Both references are read once, when the creator is constructed, so createProject works on
     * whichever project instance the application held at that moment.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    ThemisFolder projectFolder;

    /**
     * Stays null until a setter supplies a file; under the exact APP license level getTemplateFile
     * never returns it.
     */
    File templateFile = null;
    ArrayList<File> planFiles = new ArrayList<>();
    CmsPlan.Papersize planPapersize = CmsPlan.Papersize.PDF;
    Date eventDate;
    String eventTitle;

    String serverCode;
    String projectTitle;

    public ThemisProjectCreator(File folder, String name) {
        projectFolder = new ThemisFolder(new File(folder, name));
    }

    public ThemisProjectCreator setTemplateFile(File file) {
        templateFile = file;
        return this;
    }

    /**
     * Writes the template into the application's temp folder; if saving fails, the previous
     * templateFile is kept unchanged.
     */
    public ThemisProjectCreator setTemplateFile(TemplateDescription standardTemplate) {
        File tempFile = ThemisApplication.getInstance().getApplicationDataTempFolder();
        boolean success = standardTemplate.saveToFile(tempFile);
        if (success) {
            String fn = standardTemplate.file;
            // For a zipped template the stored path points to the spreadsheet with the same base
            // name, e.g. vorlage.zip maps to vorlage.xlsx in the temp folder; any other name is
            // used as given.
            if (fn.toLowerCase().endsWith(".zip")) {
                fn = Util.getFileNameWithoutExtension(new File(tempFile, standardTemplate.file)) + ".xlsx";
            }
            templateFile = new File(tempFile, fn);
        }
        return this;
    }

    public File getTemplateFile() {
        // With the license level exactly APP, the template is picked by product edition from
        // bundled resources and copied to the temp folder; any other level returns whatever
        // setTemplateFile stored.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
            String productEdition = ThemisApplication.getInstance().getLicense().getProductEdition();

            URL url = null;
            String fn = null;

            switch (productEdition) {
                case "Brandschutzbuch": fn = "projektvorlage_brandschutz-eigenkontrolle.xlsx"; break;
                case "VdS-Arbeitssicherheit": fn = "projektvorlage_vds_arbeitssicherheit.xlsx"; break;
            }

            // Editions not listed leave fn null, so no resource is looked up and the method
            // returns null, as it also does when the copy throws.
            if (fn!=null) {
                url = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/" + fn);
            }

            if (url != null) {
                try {
                    File tempFile = ThemisApplication.getInstance().getApplicationDataTempFolder();
                    File file = new File(tempFile, fn);
                    Util.copy(url, file);
                    return file;
                } catch (IOException e) {
                }
            }
            return null;

        } else {
            return templateFile;
        }
    }

    public ThemisProjectCreator setPapersize(CmsPlan.Papersize size) {
        planPapersize = size;
        return this;
    }

    public ThemisProjectCreator addPlanFile(File file) {
        planFiles.add(file);
        return this;
    }

    public ThemisProjectCreator addPlanFile(ArrayList<File> files) {
        planFiles.addAll(files);
        return this;
    }

    public ThemisProjectCreator setEvent(String title, Date date) {
        this.eventDate = date;
        this.eventTitle = title;
        return this;
    }

    public ThemisProjectCreator setServer(String code) {
        this.serverCode = code;
        return this;
    }

    public ThemisProjectCreator setTitle(String title) {
        this.projectTitle = title;
        return this;
    }

    public void createProject(ProgressHandler progressHandler) {
        if (projectFolder == null) {
            app.getDialog().showErrorDialog("error.noProjectRootFolderDefined");
            return;
        }

        // An existing folder aborts before anything is created or dispatch is switched off, so
        // nothing needs undoing.
        if (projectFolder.getProjectFolder().exists()) {
            app.getDialog().showErrorDialog("error.projectFolderAlreadyUsed");
            return;
        }

        // Dispatch is switched off so listeners do not react to the half-built project; the early
        // return below switches it back on before showing the error.
        app.getActionProvider().setActive(false);

        // A non-null result is shown as the error text; null means the project was created.
        String result = project.createProject(projectFolder, progressHandler);
        if (result != null) {
            app.getActionProvider().setActive(true);
            app.getDialog().showErrorDialog(result);
            return;
        }

        project.openProject(projectFolder, true, progressHandler);

        if (projectTitle != null) {
            project.getProjectElement().setProjectTitle(projectTitle);
            project.getProjectElement().save();
        }

        // Create content from template
        File file = getTemplateFile();
        if (file != null) {
            // A .themis file is loaded as a project template; any other extension goes through the
            // template manager with every template part switched on first.
            if (file.getName().toLowerCase().endsWith(".themis")) {
                ThemisFile tf = new ThemisFile().setAsProjectTemplate();
                try {
                    tf.loadFromFile(file, true);
                } catch (IOException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                } catch (JDOMException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                }
            } else {
                app.getSettings().setTemplateUseTexts(true);
                app.getSettings().setTemplateUseLists(true);
                app.getSettings().setTemplateUseIcons(true);
                app.getSettings().setTemplateUseSettings(true);
                app.getSettings().setTemplateUseContacts(true);
                app.getSettings().setTemplateUseDocuments(true);
                project.getTemplateManager().loadTemplate(file);
            }
        }
        try {
            // Runs even when the list is empty or the template failed to load; an IOException is
            // only logged, so the remaining steps still run.
            project.getPlanManager().createNewPlanElements(planFiles, -1, planPapersize, 0, progressHandler);
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }

        // An event is created only when a date was given; an empty title becomes Ereignis, while a
        // null title is stored as null.
        if (eventDate != null) {
            CmsEvent ev = (CmsEvent) project.createElement("event");
            ev.getDateAttribute("date").setDate(eventDate);
            if ("".equals(eventTitle)) {
                eventTitle = "Ereignis";
            }
            ev.setAttributeValue("title", eventTitle);
            ev.save();
            project.getSelectionManager().setCurrentEvent(ev, true, this);
        }

        // Null or empty codes leave the stored server code untouched.
        if ((serverCode != null) && !"".equals(serverCode)) {
            ThemisApplication.getInstance().getSettings().setThemisServerCode(serverCode);
        }

        // Re-enabled before invoking, because invokeAction ignores actions while the provider is
        // inactive.
        app.getActionProvider().setActive(true);
        app.getActionProvider().invokeAction( ThemisAction.PROJECT_OPENED);
    }


}
