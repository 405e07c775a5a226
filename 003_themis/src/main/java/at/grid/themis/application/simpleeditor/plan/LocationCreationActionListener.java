/*
 * Action listener that turns a geometry drawn on a plan into a location change, picking one of
 * five paths from the constructor arguments. Creating a new location, copying one, or applying a
 * template opens LocationObservationDialog. Moving an existing location for a geometry edit or a
 * map reference saves it directly, notifies listeners and clears the project's pending id. After
 * any path, a location that is saved triggers a refresh of the current event.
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

/**
 * This class is responsible for creating or updating a location and opening the location or observation dialog
 */
public class LocationCreationActionListener implements ActionListener {
	
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisSettings settings = app.getSettings();
	ThemisProject project = app.getProject();
	ThemisFilter filter = app.getFilter();

	SimpleGeometry geo;
	CmsPlan plan;
	/**
	 * A negative id selects the create-new path. Otherwise the flags decide whether id names a
	 * location to copy or move, or a template.
	 */
	long id = -1;
	boolean copy = false;
	boolean editGeometry = false;
	boolean addMapRef = false;
	boolean createFoto = false;
	
	public LocationCreationActionListener(long id, SimpleGeometry geo, CmsPlan plan, 
			boolean copyLocation, boolean editLocGeometry, boolean addMapRef, boolean createFoto) {
		this.geo = new SimpleGeometry(geo, false);
		this.plan = plan;
		this.id = id;
		copy = copyLocation;
		editGeometry = editLocGeometry;
		this.addMapRef = addMapRef;
		this.createFoto = createFoto;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		CmsLocation location = null;
		LocationObservationDialog locationObservationDialog = new LocationObservationDialog();
		
		// The branches are tested in this order, so copy wins over editGeometry and editGeometry
		// over addMapRef. A negative id ignores every flag except createFoto.
		if (id < 0) {

			location = (CmsLocation) project.createElement("location");
			location.setAttributeValue("position", geo.toWKT());
			if(plan != null) {
				location.getRelationAttribute("plan").set(plan);
			}
			
			// With createFoto the location gets a photo-documentation title. If the
			// image-for-observation setting is on, an observation with type key 3 is prepared and
			// the observation dialog opens instead of the location dialog.
			if (createFoto) {
				location.setAttributeValue("title", project.getResourceText("location.foto-doku-title"));
				boolean addFotoToObs = settings.getImageForObservation();
				if (addFotoToObs) {
					CmsObservation obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(location);
					obs.setNumber(location.getNextObservationNumber());
					obs.setAttributeValue("title", project.getResourceText("observation.foto-doku-title"));
					obs.setAttributeValue("description", project.getResourceText("observation.foto-doku-title"));
					obs.getKeyAttribute("type").setValue(3L);
					location.updateMD5();
					locationObservationDialog.editObservation(location, obs);
				} else {
					location.updateMD5();
					locationObservationDialog.editLocation(location);
				}
			} else {
				location.updateMD5();
				locationObservationDialog.editLocation(location);
			}

		} else if (copy) {
			
			location = CmsLocation.duplicate(id, plan, geo);
			locationObservationDialog.editLocation(location);
			
		} else if (editGeometry) {
			// This event is sent before the location is loaded, so listeners get it even if the
			// load or save below fails.
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE);
			// here the location is edited, new position.
			location = (CmsLocation) project.loadElement(id, project.getUser());
			location.setAttributeValue("position", geo.toWKT());
			if(plan != null) {
				location.getRelationAttribute("plan").set(plan);
			}
			
			// No dialog opens on this path. The new position is saved directly, the search result
			// is reset and a saved event carrying the location id is sent.
			location.save();
			
			app.getFilter().resetSearchResult();
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()));
			project.clearEditLocGeometryId();
			
		} else if (addMapRef) {
			location = (CmsLocation) project.loadElement(id, project.getUser());
			location.setAttributeValue("position", geo.toWKT());
			if(plan != null) {
				location.getRelationAttribute("plan").set(plan);
			}
			
			location.save();
			app.getFilter().resetSearchResult();
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()));
			project.clearAddMapRefToLocId();
			
		} else {
			
			// Here id names a location template. Position and plan are set after applyTo, so the
			// drawn geometry replaces any position the template sets.
			CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(id, project.getUser());
			
			location = (CmsLocation) project.createElement("location");
			template.applyTo(location);
			location.setAttributeValue("position", geo.toWKT());
			if(plan != null) {
				location.getRelationAttribute("plan").set(plan);
			}
			
			// The template is recorded as the last one used and added to the recent templates
			// list, both on the project.
			project.setProjectProperty("lastlocationtemplateid", template.getId() + "");
			project.updateRecentLocTemplatesList(template.getId(), false);

			// show dialog for creating new observation (if setting is true)
			if (app.getSettings().getDoCreateNewObservationWithLocation()) {
				CmsObservation obs = project.createObservation(location);
				new LocationObservationDialog().editObservation(location, obs);
			} else {
				new LocationObservationDialog().editLocation(location);
			}

		}
		
		// refresh the current event if the location was saved
		if (location != null && location.isSaved()) {
			project.updateCurrentEvent();
		}
		
	}

}
