/*
 * Usage samples for the project API: reading a key table, running a to-do location search through
 * the application's filter and printing each record, and creating an observation template from an
 * observation. The project used here is newly built on the application singleton.
 */
package at.grid.themis.ontology.example;

import at.grid.cms.content.Keytable;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.filter.ThemisFilter;

import java.util.List;

public class Example {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = new ThemisProject(ThemisApplication.getInstance());

	public void exampleKeytable() {
		
		Keytable tbl = project.getKeytable("priority");
		tbl.getTable();
	}
	
	public void exampleFilter() {
		
		ThemisFilter filter = app.getFilter();
		filter.setTodoFilter();
		List<DataRecord> records = filter.getSearchLocation(true).search().getResult();
		for (DataRecord rec : records) {
			System.out.println(rec.toString());
		}
		
	}
	
	public void exampleTemplate(CmsObservation obs, CmsLocationTemplate locTemplate) {
		// The created element is cast, so the type registered for "observationtemplate" must be
		// CmsObservationTemplate.
		CmsObservationTemplate obsTemplate = (CmsObservationTemplate)project.createElement("observationtemplate");
		obsTemplate.setAttributes(obs);
		// The location template's id is added to the relation before save, so the link is stored
		// with the new template.
		obsTemplate.getRelationAttribute("location").add(locTemplate.getId());
		obsTemplate.save();
	}
}
