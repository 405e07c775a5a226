/*
 * Creates or updates one project per reader record, building its project properties from the
 * column mapping. runImport needs a sufficient license and no open project, and it disables both
 * action providers while it runs. An existing project file is opened, updated and then closed. For
 * a new file, a project is created only if its folder does not yet exist. Messages collected for
 * each project are shown together at the end.
 */
package at.grid.themis.application.io.importer;

import at.grid.gui.Dialogs;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class ProjectImportTarget extends ImportTarget {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    /**
     * An optional destination folder; when it is null, the configured project-root setting is
     * used.
     */
    File projectFolder = null;

    @Override
    protected void initialise() {
        attributes.add(new AttributeReference("project", "projectfile", "Projekt-Datei"));
        attributes.add(new AttributeReference("project", "projectfolder", "Verzeichnis"));
        attributes.add(new AttributeReference("project", "projecttitle", "Projekttitel"));
        attributes.add(new AttributeReference("project", "projectlocation", "Ortsangabe"));
        attributes.add(new AttributeReference("project", "customer", "Auftraggeber"));
        attributes.add(new AttributeReference("project", "projectnumber", "Projektnummer"));
        attributes.add(new AttributeReference("project", "info", "Sonstige Information"));
        attributes.add(new AttributeReference("project", "projectimage", "Projektfoto (Datei)"));
        attributes.add(new AttributeReference("project", "projectlogo", "Projektlog (Datei)"));
        attributes.add(new AttributeReference("project", "projecttemplate", "Projektvorlage (Datei)"));
    }

    public void setProjectFolder(File f) {
        projectFolder = f;
    }

    public void runImport(ProgressHandler ph) {
        if (ThemisLicense.isLessThanProfessional(app)) {
            return;
        }
        if (project.isOpen()) {
            Dialogs.showErrorDialog("Es darf kein Projekt geöffnet sein, offenes Projekt vorher schließen");
            return;
        }

        ThemisActionProvider.getInstance().setActive(false);
        app.getActionProvider().setActive(false);


        // There is one work unit per record, and the record index is the progress step.
        int count = reader.getRecords().size();
        if (ph != null) ph.switchToDeterminate(count);


        File rootFolder = projectFolder == null  ? settings.getFolderProjectRoot().getValue(true) : projectFolder;


        // Without a column mapped to projectfile, no record could name its file. The import
        // therefore stops here and re-enables both action providers before returning.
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
            return;
        }


        ArrayList<String> errors = new ArrayList<String>();

        for (int ii = 0; ii < count; ii++) {
            if (ph != null) ph.progress("Projekt " + (ii + 1) + " von " + count + " wird angelegt", ii);
            ArrayList<String> record = (ArrayList<String>) reader.getRecords().get(ii);
            Properties props = new Properties();
            // An empty cell leaves its attribute unset, while a tilde sets it to an empty string.
            // For example, the record [a.prj, "", ~] with columns 0, 1 and 2 mapped to
            // projectfile, projecttitle and info yields projectfile=a.prj and an empty info, with
            // no projecttitle.
            for (Integer integer : mapping.keySet()) {
                int columnIndex = integer;
                AttributeReference att = mapping.get(columnIndex);
                if (att == null) continue;
                String colVal = record.get(columnIndex);
                if ("".equals(colVal)) continue;
                if ("~".equals(colVal)) colVal = "";
                props.setProperty(att.attributecode, colVal);
            }

            // A record without a projectfolder value falls back to the root folder, which is
            // created if it is missing.
            String foldername = props.getProperty("projectfolder", rootFolder.getAbsolutePath());
            File folder = new File(foldername);
            // Verzeichnis erstellen
            if (!folder.exists()) folder.mkdirs();

            String filename = props.getProperty("projectfile");
            // An empty projectfile cell leaves the property unset, so that record is skipped.
            if (filename == null) continue;
            ThemisFile tf = new ThemisFile(new File(folder, filename));
            ThemisProject p = null;
            ArrayList<String> result ;

            // The existing project is updated only if opening it succeeded, and each returned
            // message is recorded with the file name.
            if (tf.isProject()) {
                // check existing
                project.open(tf,null,null, false, ProjectHelper.isOnNetworkDrive( tf.getProjectFolder()), false, false, false, ph);

                if (ThemisApplication.getInstance().getProject().isOpen()) {
                    p = ThemisApplication.getInstance().getProject();
                    result = ProjectHelper.updateProject(p, props);
                    for ( String r : result) {
                        if (!errors.contains(r)) errors.add("Projekt '" + filename + "': " + r);
                    }
                }
            } else {
                // Creation happens only when the project folder is absent; otherwise the record
                // changes nothing. The created project is kept for closing only if it is open.
                if (!tf.getProjectFolder().exists()) {
                    result = ProjectHelper.createAndUpdateProject(tf.getProjectFolder(), props, null);
                    for ( String r : result) {
                        if (!errors.contains(r)) errors.add("Projekt '" + filename + "': " + r);
                    }
                    p = ThemisApplication.getInstance().getProject();
                    if (p != null && !p.isOpen()) p = null;
                }
            }

            if (p != null) p.close(false, false);
        }
        // All messages are joined as HTML list items in a single dialog.
        if (!errors.isEmpty()) {
            app.getDialog().showErrorDialog("Fehler beim Erstellen bzw. Aktualisieren der Projekte:<br><li>" + String.join("<li>", errors));
        }

        app.getFilter().resetSearchResult();
        app.getActionProvider().setActive(true);
        ThemisActionProvider.getInstance().setActive(true);
    }


}
