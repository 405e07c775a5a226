package at.grid.themis.ontology;

import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SelectionManager {

	ThemisProject project ;
	ThemisApplication app ;
	
	// IMPORTANT - to use selectedObservationIds and selectedLocationIds all arraylists that are used publicly should be copies so the originals are unchanged.
	
	// selected items
	private final ArrayList<Long> selectedObservationIds = new ArrayList<Long>() ;
	private final ArrayList<Long> selectedLocationIds = new ArrayList<Long>() ;
	// no flag to say selected location that is not part of an observation
	
	private boolean selectAll = false ;
	
	// current plan
	private CmsPlan currentPlan = null ;
	// current event
	private CmsEvent currentEvent ;
	
	public SelectionManager(ThemisApplication app, ThemisProject project) {
		this.app = app ;
		this.project = project ;
	}
	
	/**
	 * clear current plan, current event and selection, optionally triggering a selectionChanged action.
	 * disregards unsaved changes.
	 * @param trigger
	 * @param action
	 */
	public void reset(boolean trigger, Object action) {
		// The event and plan are cleared without triggering; only clearSelection may fire an
		// action.
		clearCurrentEvent();
		clearCurrentPlan();
		clearSelection(trigger, action) ;
	}
	
	/**
	 * returns the current plan's id, or -1 if no plan is currently set
	 * @return
	 */
	public long getCurrentPlanId() {
		return currentPlan == null ? -1 : currentPlan.getId() ;
	}
	
	/**
	 * returns the current plan, or null if no plan is currently set
	 * @return
	 */
	public CmsPlan getCurrentPlan() {
	    return currentPlan ;
	}

	/**
	 * set the current plan by loading the plan with the given id.
	 * @param id
	 * @param trigger if true, an action is triggered
	 * @param action
	 */
	public void setCurrentPlan(long id, boolean trigger, Object action) {
		// The loaded id is stored as a project property even if the load returns null.
		currentPlan = (CmsPlan)project.loadElement(id, project.getUser());
		project.setProjectProperty("project.plan.loaded", String.valueOf(id));
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.PLAN_SELECTED.from(action, "current plan set"));
		}
	}
	
	/**
	 * clear the current plan, that means : set the current plan to null
	 */
	public void clearCurrentPlan() {
 		currentPlan = null ;
	}
	
	/**
	 * returns the current event's id, or -1 if no event is currently set
	 * @return
	 */
	public long getCurrentEventId() {
		return currentEvent == null ? -1 : currentEvent.getId() ;
	}
	
	/**
	 * returns the current event, or null if no event is currently set
	 * @return
	 */
	public CmsEvent getCurrentEvent() {
	    return currentEvent ;
	}
	
	/**
	 * set the current event. This method loads the event with the given id and, if successful, calls setCurrentEvent(CmsEvent).
	 * If no event with this id exists, a current event is cleared. 
	 * @param id
	 * @param trigger if true, an action is triggered
	 * @param action
	 */
	public void setCurrentEvent(long id, boolean trigger, Object action) {
		project.getLogger().info("trying to load event with ID="+id) ;	
		CmsEvent e = (CmsEvent)project.loadElement(id, project.getUser());
		if (e == null) {
			// This logs before the event is cleared.
			project.getLogger().info("set current event to ID="+(e==null?"NONE":e.getId())+" from "+(action==null?"undefined":action.getClass().getName())) ;
			clearCurrentEvent() ;
		}
		else { 
			setCurrentEvent(e, trigger, action);
		}
	}
	
	/**
	 * set the current event with the given event instance.
	 * @param e
	 * @param trigger if true, a setCurrent action is triggered
	 * @param action 
	 */
	public void setCurrentEvent(CmsEvent e, boolean trigger, Object action) {
	     setCurrentEvent(e, trigger, false, action) ;
	}
	
    /**
     * set the current event with the given event instance.
     * @param e
     * @param trigger if true, a setCurrent action is triggered
     * @param silent if true, no confirmation is asked for events in the past
     */
    public void setCurrentEvent(CmsEvent e, boolean trigger, boolean silent, Object action) {
         // Selecting the event that is already current returns at once: no dialog, no log, no
         // action and no trigger.
         if (currentEvent!=null && currentEvent.equalsId(e)) return ;
         if ((e != null) && (!e.isNew())) {
             // issue a warning if the current event's date is in the past
             Date dt0, dt1 ;
             String today = Util.formatDate(dt0=new Date(), Util.DATE_ISO, app.getTimeZone());
             String eventdate = Util.formatDate(dt1 = e.getEventDate(), Util.DATE_ISO, app.getTimeZone()) ;
             // Dates are compared as ISO day strings in the application's time zone, so an event
             // earlier today is not treated as past; only events on an earlier calendar day
             // trigger the warning, and silent suppresses it.
             if ( dt0.after(dt1) && !today.equals(eventdate) && !silent) {
                 boolean allow = app.getDialog().showConfirmDialog("Das ausgewählte Ereignis liegt in der Vergangenheit. Sind Sie sicher, dass Sie dieses Ereignis weiter bearbeiten wollen? Falls nein, legen Sie ein neues Ereignis an.", "Ereignis in der Vergangenheit");
                 // Declining does not keep the previous event: e becomes null, so the current
                 // event is cleared and null is logged and passed to the action log.
                 if (!allow) e = null ;
             }
         }
         currentEvent = e ;
         project.getLogger().info("set current event to ID="+(e==null?"NONE":e.getId())+" from "+(action==null?"undefined":action.getClass().getName())) ;
	       
	     // add the year of the event to the list for the statistics
	     // also ensure that it only exists once
	     // only give the current event id to the application's manager if the event is not archived
	     if ((e != null) && (!e.isSigned())) {
	          Calendar cal = new GregorianCalendar();
	          cal.setTime(e.getDateAttribute("date").getDate());
	          int year = cal.get(Calendar.YEAR) ;
	          // The year is added at most once, for example 2 events in the same year add it once.
	          if (!project.yearsForStatistics.contains(year)) project.yearsForStatistics.add(year);
	          app.getSettings().setLastEventId(e.getId());
	     }
	     // Logged on every change, with -1 when the event was cleared.
	     project.createActionLog("event_setactive", e == null ? -1 : e.getId(), "");
	     // Each change of the current event discards the filter's search result.
	     app.getFilter().resetSearchResult();
		if (trigger) app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(action, "current event set"));
	}
	
	/**
	 * clear the current event
	 */
	public void clearCurrentEvent() {
		project.getLogger().info("cleared current event, no current event defined") ;
		currentEvent = null ;
	}
	
	/**
	 * reload the current event (i.e. after it was saved)
	 * attributes are reloaded 
	 */
	public void updateCurrentEvent() {
	    if (currentEvent!=null) currentEvent.reload();
	}
	
	/**
	 * select all items (plans, events, locations, observations, records, ...)
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelectAll(boolean trigger, Object action) {
		this.selectAll = true;
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action, "selected all"));
		}
	}
	
	/**
	 * returns true if all items (plans, events, locations, observations, records, ...) are selected
	 * @return
	 */
	public boolean isSelectAll() {
		return selectAll ;
	}
	
	/**
	 * select multiple locations and multiple observations at once
	 * the two lists contain the IDs of locations, or observations, or both, respectively
	 * note that for each location ID, there must exist at least one observationId which 
	 * contains this location as primary
	 * @param idLocations
	 * @param idObservations
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelection(List<Long> idLocations, List<Long> idObservations, boolean trigger, Object action) {
		// 1. clear selection
		clearSelection(false, null);
		// The lists are copied into the selection without duplicate checks; a null list leaves
		// that part empty.
		if (idLocations != null) selectedLocationIds.addAll(idLocations);
		if (idObservations != null) selectedObservationIds.addAll(idObservations);
		// 4. trigger action & return
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action, "selected list"));
		}
	}
	
	/**
	 * select a single location and observation at once
	 * @param idLocation the ID of the location, or -1 for no location
	 * @param idObservation the ID of the observation, or -1 for no observation
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelection(long idLocation, long idObservation, boolean trigger, Object action) {
		// 1. clear selection
		clearSelection(false, null);
		// Negative ids mean "none", so setSelection(-1, -1, ...) leaves an empty selection.
		if (idLocation>=0) selectedLocationIds.add(idLocation);
		if (idObservation>=0) selectedObservationIds.add(idObservation);
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action, "selected single"));
		}
	}
	
	/**
	 * set a single observation as selected (and its corresponding location)
	 * @param idObservation the id of the observation to select
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelectedObservation(long idObservation, boolean trigger, Object action) {
		long locId = project.getDatastorage().getRelationIdsFromFirst(idObservation, "locationobservation", false);
		setSelection(locId, idObservation, trigger, action);
	}
	
	/**
	 * set a list of observations as selected
	 * @param ids
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelectedObservations(List<Long> ids, boolean trigger, Object action) {
		// Clearing first also resets selectAll and empties the locations that are refilled below.
		clearSelection(false, action);
		selectedObservationIds.addAll(ids);
		// selected locationIds are cleared during clearSelection
		ArrayList<Long> locIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
		selectedLocationIds.addAll(locIds);
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
	/**
	 * set a single location as selected (and its first corresponding observation)
	 * @param idLocation the id of the location to select
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelectedLocation(long idLocation, boolean trigger, Object action) {
		ArrayList<Long> obsIds = project.getDatastorage().getRelationIdsTo(idLocation, "locationobservation", false);
		// only keep previous obs selection if it is a single observation of this location
		if ((selectedObservationIds.size() == 1) && (obsIds.contains(selectedObservationIds.get(0)))) {
			selectedLocationIds.clear();
			selectedLocationIds.add(idLocation);
			if (trigger) {
				app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
			}			
		}
		else {
			// A location without observations is selected alone; -1 makes setSelection skip the
			// observation.
			long obsId = obsIds.isEmpty() ? -1 : obsIds.get(0);
			setSelection(idLocation, obsId, trigger, action);
		}
	}
	
	/**
	 * set a list of locations as selected
	 * @param ids
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void setSelectedLocations(List<Long> ids, boolean trigger, Object action) {
		clearSelection(false, action);
		if (!ids.isEmpty()) {
			selectedLocationIds.addAll(ids);
			// select the first observation found for any of the locations
			for (long id : ids) {
				// A value of -1 or less means the location has no observation; the loop stops at
				// the first location that has one, so at most one observation is selected.
				long obsId = project.getDatastorage().getRelationIdsToFirst(id, "locationobservation", false);
				if (obsId >= 0) {
					selectedObservationIds.add(obsId);
					break;
				}
			}
		}
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
	/**
	 * set the selection to nothing
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void clearSelection(boolean trigger, Object action) {
		// Clearing also resets selectAll, so any explicit selection ends a select-all state.
		selectedLocationIds.clear();
		selectedObservationIds.clear();
		selectAll = false ;
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
	/**
	 * returns true if any observations are selected or in other words, if the observation selection is non-empty
	 * @return
	 */
	public boolean hasSelectedObservationIds() {
		return !selectedObservationIds.isEmpty() ;
	}
	
	/**
	 * returns the currently selected observation ids, as a copy. Will be empty if none are selected.
	 * @return
	 */
	public ArrayList<Long> getSelectedObservationIds() {
		// A copy is returned so that callers cannot change the internal selection.
		ArrayList<Long> ids = new ArrayList<Long>() ;
		ids.addAll(selectedObservationIds) ;
		return ids ;
	}
	
	/**
	 * returns true if any locations are selected or in other words, if the location selection is non-empty
	 * @return
	 */
	public boolean hasSelectedLocationIds() {
		return !selectedLocationIds.isEmpty() ;
	}
	
	/**
	 * returns the currently selected location ids, as a copy. Will be empty if none are selected.
	 * @return
	 */
	public ArrayList<Long> getSelectedLocationIds() {
		ArrayList<Long> ids = new ArrayList<Long>() ;
		ids.addAll(selectedLocationIds) ;
		return ids ;
	}
	
	/**
	 * adds a selected location, and optionally, its first observation (if no observation
	 * has been selected yet)
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void addSelectedLocation(long id, boolean trigger, Object action) {
		selectedLocationIds.add(id);
		// The location's first observation is added only while the observation selection is empty.
		if (selectedObservationIds.isEmpty()) {
			long obsId = project.getDatastorage().getRelationIdsToFirst(id, "locationobservation", false);
			if (obsId >= 0) selectedObservationIds.add(obsId);
		}
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
	/**
	 * removes a selected location, and all corresponding observations from the selection
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void removeSelectedLocation(long id, boolean trigger, Object action) {
		// id is a long, so this boxes to Long and calls remove(Object), removing the first
		// matching value, not an index; an absent id is ignored.
		selectedLocationIds.remove(id);
		for (long obsId : project.getDatastorage().getRelationIdsTo(id, "locationobservation", false)) {
			// Same boxing as above: only the first occurrence of each related observation id is
			// removed.
			selectedObservationIds.remove(obsId);
		}
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
	/**
	 * adds a selected observation, and its primary location if it is not yet contained 
	 * in the list of selected locations
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void addSelectedObservation(long id, boolean trigger, Object action) {
		long locId = project.getDatastorage().getRelationIdsFromFirst(id, "locationobservation", false);
		selectedObservationIds.add(id);
		// Locations are checked for duplicates, observations are not, so adding the same
		// observation twice lists it twice.
		if (!selectedLocationIds.contains(locId)) selectedLocationIds.add(locId);
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
	/**
	 * removes a selected observation, but does not remove the corresponding location from the
	 * list of selected locations
	 * @param trigger if true, a selectionChanged action is triggered
	 * @param action
	 */
	public void removeSelectedObservation(long id, boolean trigger, Object action) {
		selectedObservationIds.remove(id);
		if (trigger) {
			app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(action));
		}
	}
	
}
