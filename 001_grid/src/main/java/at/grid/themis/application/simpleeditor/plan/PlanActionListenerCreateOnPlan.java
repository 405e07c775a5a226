/*
 * Puts an already created location at the chosen geometry and plan, then opens the editor: for a
 * new observation on it if the settings ask for one, otherwise for the location alone. Afterwards
 * the add-map-reference id is cleared. If the location ends up saved, the current event is
 * refreshed and the location becomes selected.
 */
package at.grid.themis.application.simpleeditor.plan;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.event.ActionEvent;

public class PlanActionListenerCreateOnPlan extends PlanActionListener {

	CmsLocation location; 
	
	public PlanActionListenerCreateOnPlan(SimpleGeometry geo, CmsPlan plan, CmsLocation loc) {
		super(geo, plan);
		this.location = loc; 
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		location.setAttributeValue("position", geo.toWKT());
		if (plan != null) {location.getRelationAttribute("plan").set(plan);}
		if (app.getSettings().getDoCreateNewObservationWithLocation()) {
			CmsObservation obs = project.createObservation(location);
			new LocationObservationDialog().editObservation(location,obs);						
		}
		else {
			new LocationObservationDialog().editLocation(location);			
		}
		project.clearAddMapRefToLocId();
		if (location != null && location.isSaved()) {
			project.updateCurrentEvent();
			project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
		}
	}	
	
}
