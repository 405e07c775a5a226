/*
 * Imports rows as projects. Each row's mapped cells become properties keyed by attribute code, and
 * the project file and folder cells locate a ThemisFolder. An existing project is opened and
 * updated, and a missing one is created through ProjectHelper. Each project handled is closed
 * before the next row. The import needs no open project and a mapped projectfile column. Errors
 * from all rows are collected without duplicates and shown once at the end.
 */
package at.grid.themis.application.io.importer;

import at.grid.gui.Dialogs;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class ProjectImportTarget extends ImportTarget {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	ThemisSettings settings = app.getSettings();
	
	/**
	 * When null, runImport uses the project root folder from settings.
	 */
	File projectFolder = null;
	
	@Override
	protected void initialise() {
		AttributeReference ref;
		ref = new AttributeReference("project", "projectfile", "Projekt-Datei");
		attributes.add(ref);
		ref = new AttributeReference("project", "projectfolder", "Verzeichnis");
		attributes.add(ref);

		ref = new AttributeReference("project", "projecttitle", "Projekttitel");
		attributes.add(ref);
		ref = new AttributeReference("project", "projectlocation", "Ortsangabe");
		attributes.add(ref);
		ref = new AttributeReference("project", "customer", "Auftraggeber");
		attributes.add(ref);
		ref = new AttributeReference("project", "projectnumber", "Projektnummer");
		attributes.add(ref);
		ref = new AttributeReference("project", "info", "Sonstige Information");
		attributes.add(ref);
		
		// Others
		ref = new AttributeReference("project", "projectimage", "Projektfoto (Datei)");
		attributes.add(ref);
		ref = new AttributeReference("project", "projectlogo", "Projektlog (Datei)");
		attributes.add(ref);
		ref = new AttributeReference("project", "projecttemplate", "Projektvorlage (Datei)");
		attributes.add(ref);
	}

	public void setProjectFolder(File folder){
		this.projectFolder = folder;
	}
	
	@Override
	public void runImport(ProgressHandler ph) {
		if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
			return;
		}
		
		// Each row is opened or created as the application's current project, so an already open
		// project must be closed first.
		if (project.isOpen()){
			Dialogs.showErrorDialog("Es darf kein Projekt ge\u00f6ffnet sein, offenes Projekt vorher schlie\u00dfen");
			return;
		}
		ThemisActionProvider.getInstance().setActive(false);
		app.getActionProvider().setActive(false);
		// for each record: create or update a project
		int count = reader.getRecords().size();
		if (ph != null) {
			ph.switchToDeterminate(count);
		}
		
		File rootFolder = this.projectFolder == null ? settings.getFolderProjectRoot().getValue(true) : this.projectFolder;
		
		boolean foundFile = false;
		// Without a projectfile column nothing is imported; both action providers are reactivated
		// before returning.
		for (AttributeReference att: mapping.values()){
			if ("projectfile".equals(att.attributecode)){
				foundFile = true;
				break;
			}
		}
		if (!foundFile){
			Dialogs.showErrorDialog("Keine Spalte f\u00fcr Projekt Dateiname definiert");
			app.getActionProvider().setActive(true);
			ThemisActionProvider.getInstance().setActive(true);
			return;
		}
		ArrayList<String> errors = new ArrayList<>();
		for (int ii = 0; ii < count; ii++) {
			if (ph != null) {
				ph.progress("Projekt " + (ii + 1) + " von " + count + " wird angelegt", ii);
			}
			ArrayList<String> record = (ArrayList<String>) reader.getRecords().get(ii);
			Properties props = new Properties();
			for (Integer columnKey : mapping.keySet()) {
				int columnIndex = columnKey;
				AttributeReference att = mapping.get(columnIndex);
				if (att == null) {
					continue;
				}
				// Attribute codes become property keys, which ProjectHelper reads for the project
				// values.
				props.setProperty(att.attributecode, record.get(columnIndex));
			}
			// folder 
			String foldername = props.getProperty("projectfolder", "");
			// A blank or unmapped folder cell falls back to the root folder, and the folder is
			// created if missing.
			if (foldername.trim().isEmpty()) {
				foldername = rootFolder.getAbsolutePath();
			}
			File folder = new File(foldername);
			if (!folder.exists()){
				folder.mkdirs();
			}
			ThemisProject p = null;
			
			String filename = props.getProperty("projectfile");
			ThemisFolder tf = new ThemisFolder(new File(folder, filename));
			
			// A folder that exists but is not a project is left untouched and reports no error; a
			// new project is created only when its folder does not exist.
			if (tf.isProject()){
				project.open(tf, null,  null, false, ThemisUtil.isOnNetworkDrive(tf.getProjectFolder()), false, false, false, ph);
				if (ThemisApplication.getInstance().getProject().isOpen()){
					p = ThemisApplication.getInstance().getProject();
					ArrayList<String> result = at.grid.themis.application.project.ProjectHelper.updateProject(p, props);
					for (String r: result){
						if (!errors.contains(r)){
							errors.add(r);
						}
					}
				}
			} else {
				if (!tf.getProjectFolder().exists()){
					ArrayList<String> result = at.grid.themis.application.project.ProjectHelper.createAndUpdateProject(tf.getProjectFolder(), props, null);
					for (String r: result){
						if (!errors.contains(r)) {
							errors.add(r);
						}
					}
					p = ThemisApplication.getInstance().getProject();
					if (p != null){
						// p stays set only if creation left a project open, so only then is
						// anything closed.
						if (!p.isOpen()){
							p = null;
						}
					}
				}
			}
			// close the project right after processing it
			if (p != null){
				// Closes without trigger or export, so the next row starts with no project open.
				ProjectHelper.closeProject(new Closing().withoutTrigger().withoutExport());
			}
		}
		
		if (!errors.isEmpty()){
			// Errors are joined as HTML list items for the dialog.
			Dialogs.showErrorDialog("Fehler beim Erstellen bzw. Aktualisieren der Projekte:<br><li>" + String.join("<li>", errors));
		}
		
		// reset filter
		app.getFilter().resetSearchResult();
		app.getActionProvider().setActive(true);
		ThemisActionProvider.getInstance().setActive(true);
		
	} // end of run

}
