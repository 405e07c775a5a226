/*
 * Element cache that, before storing an element in a user's cache, evicts the elements that depend
 * on it. For an event these are its observations, and for a building location its building plans.
 * Elements without a code and negative ids are not cached.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.content.ElementCache;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.ThemisProject;

import java.util.HashMap;

public class ThemisElementCache extends ElementCache {

	ThemisProject project;
	
	public ThemisElementCache(ThemisProject project) {
		super(project);
		this.project = project;
	}


	public void updateCache(long id, CmsElement e, CmsUser user) {
		String et = e.getElementcode();
		if (et == null || id < 0) return;
		HashMap<Long,CmsElement> usercache = getUserCache(user);
		switch (et) {
		case "event": 
			removeElement(((CmsEvent)e).getObservationIds());
			break;
		case "plan": 
			break;
		case "location":
			if (((CmsLocation)e).isBuilding()) removeElement(e.getRelationAttribute("buildingplans").getElementIds());
			break;
		}
		// The updated map is written back through putUserCache after the put.
		usercache.put(id, e);
		putUserCache(user, usercache);	
	}
}
