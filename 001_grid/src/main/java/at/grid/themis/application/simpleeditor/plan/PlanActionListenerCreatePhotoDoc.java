/*
 * Creates a new photo-documentation location at the chosen geometry and plan and opens it for
 * editing, with its title taken from the project's resource text. If the image-for-observation
 * setting is on, an observation is created as well. It is numbered next for that location, uses
 * one resource text for both title and description, and opens in the observation editor. Otherwise
 * the location editor opens. A location saved by the dialog refreshes the current event and
 * becomes selected.
 */
package at.grid.themis.application.simpleeditor.plan;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.event.ActionEvent;

public class PlanActionListenerCreatePhotoDoc extends PlanActionListener {

	public PlanActionListenerCreatePhotoDoc(SimpleGeometry geo, CmsPlan plan) {
		super(geo, plan);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		CmsLocation location = null; 
		LocationObservationDialog locationObservationDialog = new LocationObservationDialog();					
		location = (CmsLocation)project.createElement("location"); 						
		location.setAttributeValue("position", geo.toWKT());
		if (plan != null) {location.getRelationAttribute("plan").set(plan);}
		location.setAttributeValue("title", project.getResourceText("location.foto-doku-title"));
		boolean addFotoToObs = settings.getImageForObservation();							
		if (addFotoToObs) {
			CmsObservation obs = (CmsObservation)project.createElement("observation");
			obs.setLocation(location);
			obs.setNumber(location.getNextObservationNumber());
			obs.setAttributeValue("title", project.getResourceText("observation.foto-doku-title"));
			obs.setAttributeValue("description", project.getResourceText("observation.foto-doku-title"));
			obs.getKeyAttribute("type").setValue(3L);
			// The MD5 is computed only once every attribute is set, so it covers them all.
			location.updateMD5();
			locationObservationDialog.editObservation(location,obs);
		}
		else {
			location.updateMD5();
			locationObservationDialog.editLocation(location);						
		}						
		
		if (location != null && location.isSaved()) {
			project.updateCurrentEvent();
			project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
		}
	}	
	
}
