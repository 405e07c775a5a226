/*
 * Moves an existing location, loaded by id for the current user, onto the chosen geometry and
 * plan, and saves it without opening any dialog. The search result is then reset, a saved action
 * carrying the location id is sent, and the add-map-reference id is cleared. Finally the current
 * event is refreshed and the location becomes selected.
 */
package at.grid.themis.application.simpleeditor.plan;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.event.ActionEvent;

public class PlanActionListenerSetPlanReference extends PlanActionListener {

	long id; 
	
	public PlanActionListenerSetPlanReference(SimpleGeometry geo, CmsPlan plan, long id) {
		super(geo, plan);
		this.id = id; 
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		CmsLocation location = null; 
		location = (CmsLocation) project.loadElement(id, project.getUser());
		location.setAttributeValue("position", geo.toWKT());
		if (plan != null) {location.getRelationAttribute("plan").set(plan);}
		location.save();
		app.getFilter().resetSearchResult();
		ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()));
		project.clearAddMapRefToLocId();
		if (location != null && location.isSaved()) {
			project.updateCurrentEvent();
			project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
		}
	}	
	
}
