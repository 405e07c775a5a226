/*
 * Turns each record from the inherited reader into template elements: up to three nested location
 * groups, one location template and, when the row carries observation text, one observation
 * template. The inherited mapping from column index to AttributeReference decides which cell feeds
 * which field, and initialise registers the codes that mapping may point at. runImport walks the
 * records in order and carries group and location titles forward, so rows that leave those cells
 * blank continue the hierarchy of earlier rows, and record order matters. Existing groups and
 * location templates are looked up through the TemplateManager before new ones are created, and
 * one itemsort counter numbers every element created during a run.
 */
package at.grid.themis.application.io.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements importing Dataset into Templates
 */
public class TemplateImportTarget extends ImportTarget {

	/**
	 * Application, project and settings are read once, when the target is constructed, not at each
	 * import.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	ThemisSettings settings = app.getSettings();
	File projectFolder = null;

	@Override
	protected void initialise() {

		// Codes that the switch in runImport does not handle by name go into the per-record map
		// and are later applied after cutting their first three characters, so "obspriority" sets
		// attribute "priority" on the new observation template.
		attributes.add(new AttributeReference("locationgroup", "group1", "Gruppe 1"));
		attributes.add(new AttributeReference("locationgroup", "group2", "Gruppe 2"));
		attributes.add(new AttributeReference("locationgroup", "group3", "Gruppe 3"));

		attributes.add(new AttributeReference("locationtemplate", "loctitle", "Gegenstand"));

		attributes.add(new AttributeReference("observationtemplate", "obstitle", "Beobachtung Titel"));
		attributes.add(new AttributeReference("observationtemplate", "obsdescription", "Beobachtung Beschreibung"));
		attributes.add(new AttributeReference("observationtemplate", "obstopic", "Beobachtung Liste 1"));
		attributes.add(new AttributeReference("observationtemplate", "obsobservationtype", "Beobachtung Liste 2"));
		attributes.add(new AttributeReference("observationtemplate", "obspriority", "Beobachtung Liste 3"));
		attributes.add(new AttributeReference("observationtemplate", "obscode", "Beobachtung Text 1"));
		attributes.add(new AttributeReference("observationtemplate", "obsfreetext1", "Beobachtung Text 2"));
		attributes.add(new AttributeReference("observationtemplate", "obsfreetext2", "Beobachtung Text 3"));

	}
	
	public void setProjectFolder(File f){
		this.projectFolder = f;
	}

	@Override
	public int runImport(ProgressHandler ph) {

		// A null handler is replaced so the progress calls below need no null checks.
		if (ph == null) {
			ph = new DefaultProgressHandler();
		}
		// Below a FULL license the import does nothing and reports zero records without any
		// dialog.
		if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
			return 0;
		}
		if (!project.isOpen()) {
			Dialogs.showErrorDialog("error.no-project");
			return 0;
		}

		TemplateManager m = app.getProject().getTemplateManager();

		// The record count is fixed here and used both as the loop bound and as the progress
		// maximum.
		int count = reader.getRecords().size();
		ArrayList<String> errors = new ArrayList<String>();
		ph.switchToDeterminate(count);
		// itemsort is incremented before each element is created, so the first element of a run
		// gets "1"; groups, locations and observations share the one sequence.
		int itemsort = 0;

		// Holds per-record values for every mapped code not taken by the switch, keyed by
		// attribute code; it is cleared at the start of each record so values never leak into the
		// next row.
		HashMap<String, String> attributes = new HashMap<String, String>();

		int importCounter = 0;
		// These previous values survive across iterations and implement the carry-forward of blank
		// cells.
		String prevLocTitle = "";
		String prevGroup1 = "";
		String prevGroup2 = "";
		String prevGroup3 = "";

		for (int ii = 0; ii < count; ii++) {
			// The message shows a 1-based position while the progress value stays 0-based.
			ph.progress("Vorlage " + (ii + 1) + " von " + count + " wird angelegt", ii);
			
			ArrayList<String> record = reader.getRecords().get(ii);
			
			// clear cache
			attributes.clear();

			String group1 = "";
			String group2 = "";
			String group3 = "";
			long idGroup1 = -1;
			long idGroup2 = -1;
			long idGroup3 = -1;

			String locTitle = "";

			String obsTitle = "";
			String obsDesc = "";

			// Mapping keys are column indexes. Mapped columns beyond the end of a shorter record
			// are treated as empty cells.
			for (Integer integer : mapping.keySet()) {
				int columnIndex = integer;
				AttributeReference att = mapping.get(columnIndex);
				// Columns mapped to null are skipped, as are columns past the end of a short
				// record, which leaves the field at its empty default.
				if (att == null || columnIndex >= record.size()) {
					continue;
				}
				switch (att.attributecode) {
				case "group1":
					group1 = record.get(columnIndex);
					break;
				case "group2":
					group2 = record.get(columnIndex);
					break;
				case "group3":
					group3 = record.get(columnIndex);
					break;
				case "loctitle":
					locTitle = record.get(columnIndex);
					break;
				case "obstitle":
					obsTitle = record.get(columnIndex);
					break;
				case "obsdescription":
					obsDesc = record.get(columnIndex);
					break;
				default:
					attributes.put(att.attributecode, record.get(columnIndex));
				}
			}
			
			//check if current record only uses repeated values of last imported record
			if("".equals(locTitle.trim()) && "".equals((group1 + group2 + group3).trim())){
				//set old values
				locTitle = prevLocTitle;
			}
			
			// The fallback above applies only when the title and all three groups are blank, so a
			// row that names a group but no title stores an empty title here, and later blank rows
			// then cannot revive the older title.
			prevLocTitle = locTitle;
			
			//empty groups inherit the previous record's values; a new upper group resets the lower ones
			if("".equals(group1.trim())){
				// Example: after row (A,B,C), a row ("","","D") resolves to (A,B,D), but a row
				// (A,"","") resolves to (A,"","") because a non-blank group1 clears the remembered
				// lower levels even when it repeats the same value.
				group1 = prevGroup1;
			} else {
				prevGroup2 = "";
				prevGroup3 = "";
			}
			if("".equals(group2.trim())){
				group2 = prevGroup2;
			} else {
				prevGroup3 = "";
			}
			if("".equals(group3.trim())) {
				group3 = prevGroup3;
			}
			prevGroup1 = group1;
			prevGroup2 = group2;
			prevGroup3 = group3;

			// Top-level groups are looked up with parent -1; a group is created only when its
			// title is non-empty and no existing group was found.
			idGroup1 = m.getFirstLocationGroupId(group1, -1);
			if (!"".equals(group1) && idGroup1 < 0) {
				CmsLocationgroup grp = (CmsLocationgroup) project.createElement("locationgroup",
						project.getUser());
				grp.setAttributeValue("title", group1);
				itemsort++;
				grp.setAttributeValue("itemsort", Integer.toString(itemsort));
				grp.save();
				idGroup1 = grp.getId();
			}

			// A second level is resolved only under a positive first-level id; otherwise idGroup2
			// stays -1 and group2 and group3 are ignored for this row.
			if (idGroup1 > 0) {
				idGroup2 = m.getFirstLocationGroupId(group2, idGroup1);
				if (!"".equals(group2) && idGroup2 < 0) {
					CmsLocationgroup grp = (CmsLocationgroup) project.createElement("locationgroup",
							project.getUser());
					grp.setAttributeValue("title", group2);
					grp.setParentId(idGroup1);
					itemsort++;
					grp.setAttributeValue("itemsort", Integer.toString(itemsort));
					grp.save();
					idGroup2 = grp.getId();
				}
			}

			if (idGroup2 > 0) {
				idGroup3 = m.getFirstLocationGroupId(group3, idGroup2);
				if (!"".equals(group3) && idGroup3 < 0) {
					CmsLocationgroup grp = (CmsLocationgroup)
							project.createElement("locationgroup", project.getUser());
					grp.setAttributeValue("title", group3);
					grp.setParentId(idGroup2);
					itemsort++;
					grp.setAttributeValue("itemsort", Integer.toString(itemsort));
					grp.save();
					idGroup3 = grp.getId();
				}
			}

			// The deepest positive id wins, e.g. ids 5, 9 and -1 give 9; if none is positive,
			// idGroup keeps idGroup1.
			long idGroup = idGroup1;
			if (idGroup2 > 0) {
				idGroup = idGroup2;
			}
			if (idGroup3 > 0) {
				idGroup = idGroup3;
			}

			// The location template is searched by title within the chosen group; attributes with
			// a "loc" prefix are applied only when a template is newly created, never to one that
			// already exists.
			long idLoc = m.getFirstLocationTemplateId(locTitle, idGroup);
			if (!"".equals(locTitle) && idLoc < 0) {
				CmsLocationTemplate loc = (CmsLocationTemplate) project.createElement("locationtemplate",
						project.getUser());
				loc.setAttributeValue("title", locTitle);
				loc.getRelationAttribute("locationgroup").set(idGroup);
				itemsort++;
				loc.setAttributeValue("itemsort", Integer.toString(itemsort));
				
				//iterate through attributes 
				for (String k : attributes.keySet()) {
					if(k.startsWith("loc")) {
						String attcode = k.substring(3); //cut "loc" to get attribute code
						String attval = attributes.get(k);
						CmsAttribute cmsatt = loc.getAttribute(attcode);
						if (cmsatt != null) {
							// Key attributes store keytable ids: the cell text is looked up as a
							// term in the project's primary language and added and saved when
							// missing, so later rows with the same text reuse that id.
							if (cmsatt instanceof KeyAttribute) {
								Keytable keytable = ((KeyAttribute) cmsatt).getKeytable();
								long id = keytable.getIdByTerm(attval, project.getPrimaryLang());
								if(id < 0){
									//create new value in Keytable
									id = keytable.createNewId();
									keytable.addTerm(id, project.getPrimaryLang(), attval);
									keytable.save();
								}
								((KeyAttribute) cmsatt).setValue(id);
							} else {
								cmsatt.setValue(attval);
							}
						}
					}
				}
				loc.save();
				idLoc = loc.getId();
			}
			
			// Each row with a non-empty title or description creates a new observation template;
			// unlike groups and locations, no existing observation is looked up first.
			if(!"".equals(obsDesc + obsTitle)) {
				//only save observation if desc or title is not empty
				CmsObservationTemplate obs = (CmsObservationTemplate) 
						project.createElement("observationtemplate", project.getUser());
				obs.setAttributeValue("title", obsTitle);
				obs.setAttributeValue("description", obsDesc);
				
				//if location exists assign there else to locationgroup
				if (idLoc > 0) {
					// The observation hangs under the location when one was found or created, and
					// otherwise directly under the deepest resolved group.
					obs.getRelationAttribute("location").set(idLoc);
				} else {
					obs.getRelationAttribute("locationgroup").set(idGroup);
				}
				
				itemsort++;
				obs.setAttributeValue("itemsort", Integer.toString(itemsort));

				//iterate through attributes 
				for (String k : attributes.keySet()){
					if (k.startsWith("obs")) {
						String attcode = k.substring(3); //cut "obs" to get attribute code
						String attval = attributes.get(k);
						CmsAttribute cmsatt = obs.getAttribute(attcode);
						if (cmsatt != null) {
							if (cmsatt instanceof KeyAttribute) {
								Keytable keytable = ((KeyAttribute) cmsatt).getKeytable();
								long id = keytable.getIdByTerm(attval, project.getPrimaryLang());
								if (id < 0) { //create new value in Keytable
									id = keytable.createNewId();
									keytable.addTerm(id, project.getPrimaryLang(), attval);
									keytable.save();
								}
								((KeyAttribute) cmsatt).setValue(id);
							} else {
								cmsatt.setValue(attval);
							}
						}
					}
				}
				obs.save();
			}
			// Every processed record is counted, including rows that created nothing.
			importCounter++;
		}

		if (!errors.isEmpty()) {
			Dialogs.showErrorDialog("Fehler beim Einlesen:<br><li>" + String.join("<li>", errors));
		}
		return importCounter;
	}
}
