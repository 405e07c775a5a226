/*
 * Holds the user's current plan, current event and selected location and observation ids, and
 * keeps locations and observations in step by looking up the "locationobservation" relation in the
 * project's data storage. Setters change the state first and then, when trigger is true, invoke
 * one action (PLAN_SELECTED, EVENT_SET_AS_CURRENT or SELECTION_CHANGED) carrying the source, so
 * listeners see the final state. Setters that replace the selection clear it with trigger false
 * first, so each public call fires at most one action. Plans and events are loaded through the
 * project for its current user, and clearing them only drops the reference.
 */
package at.grid.themis.ontology;

import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsPlan;

import java.util.ArrayList;
import java.util.List;

public class SelectionManager 
{
	/**
	 * Supplies element loading, the current user, logging, project properties and the data storage
	 * used for relation lookups.
	 */
	ThemisProject project;
	/**
	 * Provides the action provider that announces changes and the filter whose search result is
	 * reset when the event changes.
	 */
	ThemisApplication app;
	
	// current plan / location / observation
	private final ArrayList<Long> selectedObservationIds = new ArrayList<>();
	/**
	 * Both id lists are changed only inside this class and handed out as copies, but not every
	 * method keeps them free of duplicates.
	 */
	private final ArrayList<Long> selectedLocationIds = new ArrayList<>();
	
	/**
	 * Set by setSelectAll without touching the id lists, and reset only in clearSelection.
	 */
	private boolean selectAll = false;
	
	private CmsPlan currentPlan = null;
	private CmsEvent currentEvent;
	
	
	public SelectionManager(ThemisApplication application, ThemisProject project) 
	{
		app = application;
		this.project = project;
	}
	
	
	/**
	 * Reset the current selection and objects, does NOT unload documents and objects
	 */
	public void reset(boolean trigger, Object source) 
	{
		// Event and plan are dropped without firing anything, so only the selection clear can fire
		// SELECTION_CHANGED, and by then no plan and no event are set.
		clearCurrentEvent();
		clearCurrentPlan();
		clearSelection(trigger, source);
	}
	
	
	public long getCurrentPlanId() 
	{
		// -1 means no current plan.
		return currentPlan == null ? -1 : currentPlan.getId();
	}
	
	
	public CmsPlan getCurrentPlan() 
	{
		return currentPlan;
	}
	
	
	public void setCurrentPlan(long id, boolean trigger, Object source) 
	{
		// The loaded element is cast to CmsPlan, so an element of another type throws
		// ClassCastException, while a null result passes the cast and leaves no current plan.
		currentPlan = (CmsPlan) project.loadElement(id, project.getUser());
		// The id is stored as a project property even when loading returned null.
		project.setProjectProperty("project.plan.loaded", String.valueOf(id));
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.PLAN_SELECTED.from(source));
	}
	
	
	public void clearCurrentPlan() 
	{
		currentPlan = null;
	}
	
	
	
	///////
	// Event
	///////
	
	
	public long getCurrentEventId() 
	{
		return currentEvent == null ? -1 : currentEvent.getId();
	}
	
	
	public CmsEvent getCurrentEvent() 
	{
		return currentEvent;
	}
	
	
	public void setCurrentEvent(long id, boolean trigger, Object source) 
	{
		project.getLogger().info("trying to load event with ID=" + id);
		CmsEvent event = (CmsEvent) project.loadElement(id, project.getUser());
		
		// Unlike the CmsEvent overload, a failed load clears the event without writing the action
		// log, resetting the filter or firing an action.
		if (event == null) 
		{
			project.getLogger().info("set current event to ID=" + (event == null ? "NONE" : event.getId()) + (" from " + (source == null ? "undefined" : source.getClass().getName())));
			clearCurrentEvent();
		}
		else 
		{
			setCurrentEvent(event, trigger, source);
		}
	}
	
	
	/**
	 * Accepts null: the event is then cleared, recorded with id -1 in the action log and still
	 * announced when trigger is true.
	 */
	public void setCurrentEvent(CmsEvent event, boolean trigger, Object source) 
	{
		currentEvent = event;
		project.getLogger().info("set current event to ID=" + (event == null ? "NONE" : event.getId()) + (" from " + (source == null ? "undefined" : source.getClass().getName())));
		
		if (event == null) {
			int i = 0;
		}
		project.createActionLog("event_setactive", event == null ? -1 : event.getId(), "");
		// The search result is reset on every event change, including a change to null.
		app.getFilter().resetSearchResult();
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(source));
	}
	
	
	public void clearCurrentEvent() 
	{
		// Only logs and drops the reference, with no action log entry, filter reset or action,
		// unlike setCurrentEvent(null, ...).
		project.getLogger().info("cleared current event, no current event defined");
		currentEvent = null;
	}
	
	
	public void updateCurrentEvent() 
	{
		// Refreshes the held event object and does nothing when no event is set.
		if (currentEvent != null) currentEvent.reload();
	}
	
	
	
	///////
	// Selection
	///////
	
	
	/**
	 * Mark everything as selected
	 */
	public void setSelectAll(boolean trigger, Object source) 
	{
		// The id lists keep their contents, so callers read the flag and the lists separately.
		selectAll = true;
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	public boolean isSelectAll() 
	{
		return selectAll;
	}
	
	
	public void setSelection(List<Long> idLocations, List<Long> idObservations, boolean trigger, Object source) 
	{
		// Cleared with trigger false so that only the single action below fires.
		clearSelection(false, null);
		// A null list leaves that kind of id empty.
		if (idLocations != null) selectedLocationIds.addAll(idLocations);
		if (idObservations != null) selectedObservationIds.addAll(idObservations);
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	/**
	 * Replace the selection by a single location and observation; negative ids are ignored
	 */
	public void setSelection(long idLocation, long idObservation, boolean trigger, Object source) 
	{
		clearSelection(false, null);
		// A negative id means none: setSelection(5, -1, ...) selects location 5 with no
		// observation.
		if (idLocation >= 0) selectedLocationIds.add(idLocation);
		if (idObservation >= 0) selectedObservationIds.add(idObservation);
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}

	
	public void setSelectedObservation(long idObservation, boolean trigger, Object source) 
	{
		// The observation's location comes from the relation, and a negative result is dropped by
		// setSelection, which leaves only the observation selected.
		long locId = project.getDatastorage().getRelationIdsFromFirst(idObservation, "locationobservation", false);
		setSelection(locId, idObservation, trigger, source);
	}


	public void setSelectedObservations(List<Long> ids, boolean trigger, Object source) 
	{
		// ids must not be null, because addAll is called on it unconditionally.
		clearSelection(false, source);
		
		// update observations
		selectedObservationIds.addAll(ids);
		
		// update locations(s)
		ArrayList<Long> locIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
		// The locations come from one relation lookup over all the given observations.
		selectedLocationIds.addAll(locIds);
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	/**
	 * Select a location, keeping the selected observation if it belongs to this location
	 * @param idLocation to set the selection
	 */
	public void setSelectedLocation(long idLocation, boolean trigger, Object source) 
	{
		// All observations linked to this location.
		ArrayList<Long> obsIds = project.getDatastorage().getRelationIdsTo(idLocation, "locationobservation", false);
		
		// Example: with observation 7 selected and location 3 linked to [7, 9], the observation
		// stays and the locations become [3]. With 8 selected instead, the else branch selects
		// location 3 with observation 7.
		if (selectedObservationIds.size() == 1 && obsIds.contains(selectedObservationIds.get(0))) 
		{
			// in case an observation has previously been selected, then we must not alter the selection, or
			// if the next observation to be selected is already associated with this location
			selectedLocationIds.clear();
			selectedLocationIds.add(idLocation);
			
			if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
		}
		else 
		{
			// -1 when the location has no observations, and setSelection then ignores it.
			long obsId = obsIds.isEmpty() ? -1 : obsIds.get(0);
			setSelection(idLocation, obsId, trigger, source);
		}
	}
	
	
	/**
	 * set all selected locations
	 */
	public void setSelectedLocations(List<Long> ids, boolean trigger, Object source) 
	{
		// ids must not be null, and an empty list only clears the selection.
		clearSelection(false, source);
		
		// update location(s)
		if (!ids.isEmpty()) 
		{
			selectedLocationIds.addAll(ids);
			
			// select the first observation found among the locations
			for (long id : ids) 
			{
				long obsId = project.getDatastorage().getRelationIdsToFirst(id, "locationobservation", false);
				// Only the first observation found while walking ids in order is added. For
				// locations [4, 6] where 4 has none, 6's first observation is selected.
				if (obsId >= 0) {
					selectedObservationIds.add(obsId);
					break;
				}
			}
		}
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	public void clearSelection(boolean trigger, Object source)
	{
		selectedLocationIds.clear();
		selectedObservationIds.clear();
		// Every setter that replaces the selection goes through here, so each one also ends a
		// select-all state.
		selectAll = false;
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}

	
	public boolean hasSelectedObservationIds() 
	{
		return !selectedObservationIds.isEmpty();
	}


	public ArrayList<Long> getSelectedObservationIds() {
		// Returns a copy, so changing the result does not alter the selection.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.addAll(selectedObservationIds);
		return ids;
	}

	
	public boolean hasSelectedLocationIds() 
	{
		return !selectedLocationIds.isEmpty();
	}
	
	
	public ArrayList<Long> getSelectedLocationIds() {
		// Returns a copy, like getSelectedObservationIds.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.addAll(selectedLocationIds);
		return ids;
	}
	
	
	public void addSelectedLocation(long id, boolean trigger, Object source) 
	{
		// Added without a duplicate check.
		selectedLocationIds.add(id);
		
		// An already selected observation is kept even if it belongs to another location.
		if (selectedObservationIds.isEmpty())
		{
			// select first observation for this location in case none has been selected yet
			long obsId = project.getDatastorage().getRelationIdsToFirst(id, "locationobservation", false);
			if (obsId >= 0) selectedObservationIds.add(obsId);
		}

		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	public void removeSelectedLocation(long id, boolean trigger, Object source) 
	{
		// A primitive long cannot select remove(int), so the id is boxed and remove(Object)
		// deletes the first equal id.
		selectedLocationIds.remove(id);
		
		// remove selected observations belonging to this location
		for (long obsId: project.getDatastorage().getRelationIdsTo(id, "locationobservation", false)) 
		{
			// Each linked observation loses one occurrence, and observations not linked to this
			// location stay selected.
			selectedObservationIds.remove(obsId);
		}

		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	public void addSelectedObservation(long id, boolean trigger, Object source) 
	{
		// The location is added only if it is missing, while the observation is added even if it
		// is already selected.
		long locId = project.getDatastorage().getRelationIdsFromFirst(id, "locationobservation", false);
		
		// update observations
		selectedObservationIds.add(id);
		
		// update locations(s)
		if (!selectedLocationIds.contains(locId)) selectedLocationIds.add(locId);
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	
	/**
	 * Deletes the first equal id through boxing, as in removeSelectedLocation.
	 */
	public void removeSelectedObservation(long id, boolean trigger, Object source) 
	{
		// update observations
		selectedObservationIds.remove(id);
		
		// do not remove location of the observation!
		
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
	}
	
	

	
}
