/*
 * Creates or updates projects from rows of the inherited reader, one project per row. Each row's
 * mapped cells become properties keyed by attribute code. The row's project file and folder select
 * a project, which is opened, or created and then opened, updated through
 * ProjectHelper.updateProject and closed again before the next row. No project may be open when
 * runImport starts, and a projectfile column must be mapped. Errors from all rows are collected
 * without duplicates and shown once at the end.
 */
package at.grid.themis.application.io.importer;

import at.grid.gui.Dialogs;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class ProjectImportTarget extends ImportTarget {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    File projectFolder = null;

    /**
     * Offers a fixed set of project columns; projectfile and projectfolder locate the project and,
     * like the others, are also passed to ProjectHelper.updateProject.
     */
    protected void initialise() {

        attributes.add(new AttributeReference("project", "projectfile", "Projekt-Datei"));
        attributes.add(new AttributeReference("project", "projectfolder", "Verzeichnis"));
        attributes.add(new AttributeReference("project", "projecttitle", "Projekttitel"));
        attributes.add(new AttributeReference("project", "projectlocation", "Ortsangabe"));
        attributes.add(new AttributeReference("project", "customer", "Auftraggeber"));
        attributes.add(new AttributeReference("project", "projectnumber", "Projektnummer"));
        attributes.add(new AttributeReference("project", "info", "Sonstige Information"));
        attributes.add(new AttributeReference("project", "projectimage", "Projektfoto (Datei)"));
        attributes.add(new AttributeReference("project", "projectlogo", "Projektlogo (Datei)"));
        attributes.add(new AttributeReference("project", "projecttemplate", "Projektvorlage (Datei)"));

    }

    public void setProjectFolder(File f) {
        projectFolder = f;
    }

    /**
     * Returns the number of rows processed, or 0 when the license level is below full, a project
     * is open or no projectfile column is mapped. Both action providers stay off during the
     * import, and the early return for the missing column switches them on again.
     */
    public int runImport(ProgressHandler ph) {

        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return 0;
        }

        if (ph==null) {
            ph = new DefaultProgressHandler();
        }

        if (project.isOpen()) {
            Dialogs.showErrorDialog("Es darf kein Projekt geöffnet sein, offenes Projekt vorher schließen");
            return 0;
        }

        ThemisActionProvider.getInstance().setActive(false);
        app.getActionProvider().setActive(false);

        int count = reader.getRecords().size();
        // One step more than the row count, since progress reports row ii as step ii+1.
        ph.switchToDeterminate(count+1);

        File currentFolder = ThemisApplication.getInstance().getCurrentFolder();

        /*
         * Check project file column exists
         */
        boolean foundFile = false;
        for (AttributeReference att : mapping.values()) {
            if ("projectfile".equals(att.attributecode)) {
                foundFile = true;
                break;
            }
        }
        if (!foundFile) {
            Dialogs.showErrorDialog("Keine Spalte für Projekt Dateiname definiert");
            app.getActionProvider().setActive(true);
            ThemisActionProvider.getInstance().setActive(true);
            return 0;
        }

        /*
         * Import code
         */
        ArrayList<String> errors = new ArrayList<>();

        int importCounter = 0;
        for (int ii=0; ii<count ; ii++) {

            ph.progress("Projekt "+(ii+1)+" von "+count+" wird angelegt", ii+1);
            ArrayList<String> record = (ArrayList) reader.getRecords().get(ii);

            // import into map
            Properties props = new Properties();
            for (Integer integer : mapping.keySet()) {
                int columnIndex = (int) integer;
                AttributeReference att = mapping.get(columnIndex);
                if (att == null) {
                    continue;
                }
                // Every mapped cell is stored by attribute code, so the project file and folder
                // names travel along with the other values.
                props.setProperty(att.attributecode, record.get(columnIndex));
            }

            // Without a projectfolder column or value, projects go into the application's current
            // folder. The folder is created when missing.
            String foldername = props.getProperty("projectfolder", "");
            if (foldername.trim().isEmpty()) {
                foldername = currentFolder.getAbsolutePath();
            }
            File folder = new File(foldername);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String filename = props.getProperty("projectfile");
            ThemisFolder tf = new ThemisFolder(new File(folder,filename));

            // An existing project file is opened and updated. Otherwise a project is created only
            // when its project folder does not exist yet, so a folder that exists without a
            // project is passed over without an error.
            if (tf.isProject()) {
                // open project and update properties
                project.openProject(tf, true, null);
                if (project.isOpen()) {
                    ArrayList<String> result = ProjectHelper.updateProject(project, props);
                    for (String r : result) {
                        if (!errors.contains(r)) {
                            errors.add(r);
                        }
                    }
                }
            } else {
                // create project and update properties
                if (!tf.getProjectFolder().exists()) {
                    project.createProject(tf, null);
                    project.openProject(tf, true,null);
                    if (project.isOpen()) {
                        ArrayList<String> result = ProjectHelper.updateProject(project, props);
                        for (String r : result) {
                            if (!errors.contains(r)) {
                                errors.add(r);
                            }
                        }
                    }
                }
            }
            // Closing after each row keeps the no-open-project rule true for the next row.
            project.closeProject(Closing.QUIET, null);

            // Counted for every row, including rows that were passed over.
            importCounter++;

        }

        if (!errors.isEmpty()) {
            // Errors are joined into one HTML list for the dialog.
            Dialogs.showErrorDialog("Fehler beim Erstellen bzw. Aktualisieren der Projekte:<br><li>"+ String.join("<li>",errors));
        }

        app.getFilter().resetSearchResult();
        app.getActionProvider().setActive(true);
        ThemisActionProvider.getInstance().setActive(true);

        return importCounter;

    }


}
