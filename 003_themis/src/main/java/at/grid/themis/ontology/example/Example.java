package at.grid.themis.ontology.example;

import at.grid.cms.content.Keytable;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;

import java.util.List;

public class Example {

	ThemisApplication app=ThemisApplication.getInstance();
	/**
	 * A separate project object built over the application singleton, distinct from the instance
	 * the application itself returns from getProject.
	 */
	ThemisProject project=new ThemisProject(ThemisApplication.getInstance());
	
	public void exampleKeytable() {
		
		Keytable tbl=project.getKeytable("priority");
		tbl.getTable();
	
	}
	
	public void exampleFilter() {
		
		
		ThemisFilter filter=app.getFilter()	;
		
		filter.setTodoFilter();
		List<DataRecord> records=filter.getSearchLocation(true).search().getResult();
		for (DataRecord rec:records) System.out.println(rec.toString());
		
		
	}
	
	public void exampleTemplate(CmsObservation obs, CmsLocationTemplate locTemplate) {
	
		CmsObservationTemplate obsTemplate=(CmsObservationTemplate)project.createElement("observationtemplate");		
		obsTemplate.setAttributes(obs);
		// Links the new template to the location template by id before the single save.
		obsTemplate.getRelationAttribute("location").add(locTemplate.getId());
		obsTemplate.save();		
		
		
		
		
	}
	
}
