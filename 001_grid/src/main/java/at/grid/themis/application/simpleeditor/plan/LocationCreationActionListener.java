/*
 * Handles a click that puts a geometry on a plan and, depending on the id and flags given at
 * construction, creates a new location, copies one, moves an existing one, or builds one from a
 * template. The application, settings, project and filter come from the application singleton when
 * the listener is constructed, so they belong to the project open at that moment. New and copied
 * locations are handed to a LocationObservationDialog for editing. Moved locations are saved
 * directly and announced through the action provider.
 */
package at.grid.themis.application.simpleeditor.plan;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LocationCreationActionListener implements ActionListener {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisSettings settings = app.getSettings();
	ThemisProject project = app.getProject(); 
	ThemisFilter filter = app.getFilter();
	
	SimpleGeometry geo;
	CmsPlan plan; 
	/**
	 * A negative id means a fresh location is created. Otherwise it names an existing location, or
	 * a template when none of the flags below is set.
	 */
	long id = -1; 
	boolean copy = false; 
	boolean editGeometry = false; 
	boolean addMapRef = false; 
	boolean createFoto = false; 

	public LocationCreationActionListener(long id, SimpleGeometry geo, CmsPlan plan, boolean copyLocation, boolean editLocGeometry, boolean addMapRef, boolean createFoto) {
		// Keeps a SimpleGeometry built from the caller's one rather than the caller's object
		// itself.
		this.geo = new SimpleGeometry(geo,false);
		this.plan = plan; 
		this.id = id; 
		this.copy = copyLocation; 
		this.editGeometry = editLocGeometry; 
		this.addMapRef = addMapRef; 
		this.createFoto = createFoto; 
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		CmsLocation location = null; 
		LocationObservationDialog locationObservationDialog = new LocationObservationDialog();					
		// The cases are tried in a fixed order: negative id, copy, editGeometry, addMapRef, then
		// template. If copy and editGeometry are both true, only the copy happens.
		if (id < 0) {
			location = (CmsLocation)project.createElement("location"); 						
			location.setAttributeValue("position", geo.toWKT());
			if (plan != null) {location.getRelationAttribute("plan").set(plan);}
			if (createFoto) {
				location.setAttributeValue("title", project.getResourceText("location.foto-doku-title"));
				// This setting decides whether a photo-documentation location also gets an
				// observation and opens in the observation editor instead of the location editor.
				boolean addFotoToObs = settings.getImageForObservation();							
				if (addFotoToObs) {
					CmsObservation obs = (CmsObservation)project.createElement("observation");
					obs.setLocation(location);
					obs.setNumber(location.getNextObservationNumber());
					obs.setAttributeValue("title", project.getResourceText("observation.foto-doku-title"));
					obs.setAttributeValue("description", project.getResourceText("observation.foto-doku-title"));
					obs.getKeyAttribute("type").setValue(3L);
					// The MD5 is refreshed only after all attributes are set and just before the
					// dialog opens, in each new-location path.
					location.updateMD5();
					locationObservationDialog.editObservation(location,obs);
				}
				else {
					location.updateMD5();
					locationObservationDialog.editLocation(location);						
				}
			}
			else {
				location.updateMD5();
				locationObservationDialog.editLocation(location);						
			}			
		} else if (copy) {
			location = CmsLocation.duplicate(id, plan, geo); 
			locationObservationDialog.editLocation(location);
		} else if (editGeometry) {
			// The geometry edit is marked done before the location is loaded, updated and saved.
			// The saved action carries the location id, and the pending edit-geometry id is
			// cleared last.
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE);
			location = (CmsLocation) project.loadElement(id, project.getUser());
			location.setAttributeValue("position", geo.toWKT());
			if (plan != null) {location.getRelationAttribute("plan").set(plan);}
			location.save();
			app.getFilter().resetSearchResult();
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()));
			project.clearEditLocGeometryId();
		} else if (addMapRef) {
			location = (CmsLocation) project.loadElement(id, project.getUser());
			location.setAttributeValue("position", geo.toWKT());
			if (plan != null) {location.getRelationAttribute("plan").set(plan);}
			location.save();
			app.getFilter().resetSearchResult();
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()));
			project.clearAddMapRefToLocId();
		} else {
			// get template 
			CmsLocationTemplate template = (CmsLocationTemplate)(Object)project.loadElement(id, project.getUser());

			location = (CmsLocation)project.createElement("location"); 
			template.applyTo(location);
			location.setAttributeValue("position", geo.toWKT());
			if (plan != null) {location.getRelationAttribute("plan").set(plan);}
			// The template id is stored as decimal text, so id 42 is saved as "42", and the
			// recent-templates list is updated with it.
			project.setProjectProperty("lastlocationtemplateid", (template.getId()) + "");
			project.updateRecentLocTemplatesList(template.getId(), false);

			// Test if observation, then do create observation
			if (app.getSettings().getDoCreateNewObservationWithLocation()) {
				CmsObservation obs = project.createObservation(location);
				new LocationObservationDialog().editObservation(location,obs);						
			}
			else {
				new LocationObservationDialog().editLocation(location);			
			}
		}
		// The current event is refreshed only if the location is saved by now, so a new location
		// the dialog left unsaved skips it.
		if (location != null && location.isSaved())
			project.updateCurrentEvent();
	}	
}
