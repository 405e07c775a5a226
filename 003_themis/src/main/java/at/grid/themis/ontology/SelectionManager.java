/*
 * Keeps the session's current plan, current event and selected location and observation ids. It
 * also holds a select-all flag. Locations and observations are linked through the
 * "locationobservation" relation, so selecting one usually pulls in its related counterpart. Most
 * changes take a trigger flag that, when set, fires a ThemisAction with the given source so other
 * parts can react. Replacing operations clear first without firing, so at most one
 * SELECTION_CHANGED is sent per call. Getters hand out copies of the id lists.
 */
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
  //class properties
  ThemisProject project;
  ThemisApplication app;
  
  //runtime references
  private final ArrayList<Long> selectedObservationIds = new ArrayList<>();
  private final ArrayList<Long> selectedLocationIds = new ArrayList<>();
  /**
   * Set only by setSelectAll and cleared by clearSelection, so every replacing selection call
   * resets it.
   */
  private boolean selectAll = false;
  
  private CmsPlan currentPlan = null;
  private CmsEvent currentEvent;
  
  public SelectionManager(ThemisApplication a, ThemisProject p){
    this.app = a;
    this.project = p;
  }
  
  /**
   * Only the selection clear can fire an action; the event and plan are dropped silently.
   */
  public void reset(boolean trigger, Object source) {
    clearCurrentEvent();
    clearCurrentPlan();
    clearSelection(trigger, source);
  }
  
  //plan
  public long getCurrentPlanId() {
    // -1 stands for no current plan.
    return currentPlan==null ? -1 : currentPlan.getId();
  }
  
  public CmsPlan getCurrentPlan() {
    return currentPlan;
  }
  
  /**
   * The requested id is stored under "project.plan.loaded" whatever the load returns, and
   * PLAN_SELECTED fires only when trigger is set.
   */
  public void setCurrentPlan(long id, boolean trigger, Object source) {
    currentPlan = (CmsPlan) project.loadElement(id, project.getUser());
    project.setProjectProperty("project.plan.loaded", String.valueOf(id));
    
    if(trigger){
      app.getActionProvider().invokeAction(ThemisAction.PLAN_SELECTED.from(source, "current plan set"));
    }
  }
  
  public void clearCurrentPlan() {
    currentPlan = null;
  }
  
  //event
  public long getCurrentEventId() {
    return currentEvent==null ? -1 : currentEvent.getId();
  }
  
  public CmsEvent getCurrentEvent() {
    return currentEvent;
  }
  
  public void setCurrentEvent(long id, boolean trigger, Object source) {
    project.getLogger().info("trying to load event with ID=" + id);
    
    // A null load result clears the current event without firing any action; otherwise the call is
    // delegated as non-silent.
    CmsEvent e = (CmsEvent) project.loadElement(id, project.getUser());
    
    if(e==null){
      project.getLogger().info("set current event to ID=" + (e==null?"NONE":e.getId()) + " from " + (source==null ? "undefined" : source.getClass().getName()));

      clearCurrentEvent();
    }
    else{
      setCurrentEvent(e, trigger, source);
    }
  }
  
  public void setCurrentEvent(CmsEvent e, boolean trigger, Object source) {
    setCurrentEvent(e, trigger, false, source);
  }
  
  /**
   * Setting the event that already has the current id returns at once, with no logging, action log
   * or trigger.
   */
  public void setCurrentEvent(CmsEvent e, boolean trigger, boolean silent, Object source) {
    if(this.currentEvent!=null && this.currentEvent.equalsId(e)) {
      return;
    }
    
    //check if event is new or user confirmed to edit old event
    if(e!=null && !e.isNew()){
      Date dt0 = new Date();
      String today = Util.formatDate(dt0, Util.DATE_ISO, app.getTimeZone());
      String eventdate = Util.formatDate(e.getEventDate(), Util.DATE_ISO, app.getTimeZone());
      
      // Asks for confirmation only for an existing event dated before now and on a different day
      // in the app time zone, and only when not silent. For example, yesterday's event prompts,
      // but one from this morning does not. Declining turns the call into clearing the current
      // event.
      if(dt0.after(e.getEventDate()) && !today.equals(eventdate) && !silent && !app.getDialog().showConfirmDialog("Das ausgewählte Ereignis liegt in der Vergangenheit. Sind Sie sicher, dass Sie dieses Ereignis weiter bearbeiten wollen? Falls nein, legen Sie ein neues Ereignis an.","Ereignis in der Vergangenheit")){
        e = null;
      }
    }

    this.currentEvent = e;

    project.getLogger().info("set current event to ID=" + (e==null?"NONE":e.getId()) + " from " + (source==null ? "undefined" : source.getClass().getName()));

    // For unsigned events, the event's year is added once to the project's statistics years and
    // its id is kept as the last event in the settings.
    if(currentEvent!=null && !currentEvent.isSigned()){
      Calendar cal = new GregorianCalendar();
      cal.setTime(currentEvent.getDateAttribute("date").getDate());
      int year = cal.get(Calendar.YEAR);
      if(!project.yearsForStatistics.contains(year)){
        project.yearsForStatistics.add(year);
      }

      app.getSettings().setLastEventId(currentEvent.getId());
    }

    // The action log is written and the filter's search result reset on every change, with -1
    // logged when the event is cleared.
    project.createActionLog("event_setactive", currentEvent == null ? -1 : currentEvent.getId(),"");
    app.getFilter().resetSearchResult();

    if(trigger){
      app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT.from(source, "current event set"));
    }
  }
  
  public void clearCurrentEvent() {
    project.getLogger().info("cleared current event");
    currentEvent = null;
  }
  
  /**
   * Refreshes the current event from storage in place; this does nothing when no event is set.
   */
  public void updateCurrentEvent() {
    if(currentEvent==null) {
      return;
    }
    
    //make sure this current event is updated from datastorage
    currentEvent.reload();
  }
  
  public void setSelectAll(boolean trigger, Object source) {
    // The id lists are left untouched; select-all is tracked only by this flag.
    this.selectAll = true;
    
    if(trigger){
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source, "selected all"));
    }
  }
  
  public boolean isSelectAll() {
    return this.selectAll;
  }
  
  /**
   * Replaces the current selection with the given location and observation IDs
   * @param idLocations
   * @param idObservations
   * @param trigger
   * @param source
   */
  public void setSelection(List<Long> idLocations, List<Long> idObservations, boolean trigger, Object source) {
    // Cleared without triggering, so only the single action below can fire.
    clearSelection(false, null);
    
    if(idLocations!=null) {
      selectedLocationIds.addAll(idLocations);
    }
    
    if(idObservations!=null) {
      selectedObservationIds.addAll(idObservations);
    }

    if(trigger){
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source, "selected list"));
    }
  }
  
  public void setSelection(long idLocation, long idObservation, boolean trigger, Object source) {
    clearSelection(false, null);
    
    // Negative ids such as -1 mean "none" and are not added.
    if(idLocation>=0) {
      selectedLocationIds.add(idLocation);
    }
    
    if(idObservation>=0) {
      selectedObservationIds.add(idObservation);
    }

    if(trigger){
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source, "selected single"));
    }
  }
    
  public void setSelectedObservation(long idObservation, boolean trigger, Object source) {
    //select the observation together with its location
    long locId = project.getDatastorage().getRelationIdsFromFirst(idObservation, "locationobservation", false);
    
    // The looked-up location is passed on, and a negative result selects only the observation.
    setSelection(locId, idObservation, trigger, source);
  }
  
  public void setSelectedObservations(List<Long> ids, boolean trigger, Object source) {
    clearSelection(false, source);
    
    selectedObservationIds.addAll(ids);
    
    // All locations related to the given observations are selected alongside them.
    ArrayList<Long> locIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
    
    //select associated location
    selectedLocationIds.addAll(locIds);
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
  
  /**
   * Replaces only the observation ids, without selecting locations, touching select-all or firing
   * an action.
   */
  public void setSelectedObservationsWithoutCheck(List<Long> ids) {
    //replace the observation IDs without triggering any action
    selectedObservationIds.clear();
    selectedObservationIds.addAll(ids);
  }
  
  public void setSelectedLocation(long idLocation, boolean trigger, Object source) {
    ArrayList<Long> obsIds = project.getDatastorage().getRelationIdsTo(idLocation, "locationobservation", false);
    
    // If exactly one observation is selected and it belongs to this location, the observation is
    // kept and only the location list is replaced.
    if(selectedObservationIds.size()==1 && obsIds.contains(selectedObservationIds.get(0))) {
      //observation is already selected, so only select location itself
      selectedLocationIds.clear();
      selectedLocationIds.add(idLocation);
      
      if(trigger) {
        app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
      }
    }
    else {//select concerning observation
      // Otherwise the location is selected with its first related observation, or alone if it has
      // none.
      long obsId = obsIds.isEmpty() ? -1 : obsIds.get(0);
      setSelection(idLocation, obsId, trigger, source);
    }
  }
  
  /**
   * ids must not be null. All locations are selected, but only one observation: the first related
   * one of the first location that has any.
   */
  public void setSelectedLocations(List<Long> ids, boolean trigger, Object source) {
    clearSelection(false, source);
    
    if(!ids.isEmpty()){
      selectedLocationIds.addAll(ids);
      
      //select the first observation found for the given locations
      for(long id:ids){
        long obsId = project.getDatastorage().getRelationIdsToFirst(id, "locationobservation", false);

        if(obsId>=0){
          selectedObservationIds.add(obsId);
          break;
        }
      }
    }
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
  
  public void clearSelection(boolean trigger, Object source) {
    this.selectedLocationIds.clear();
    this.selectedObservationIds.clear();
    
    this.selectAll = false;
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
  
  public boolean hasSelectedObservationIds() {
    return !this.selectedObservationIds.isEmpty();
  }
  
  /**
   * A copy, so callers cannot change the selection through it.
   */
  public ArrayList<Long> getSelectedObservationIds() {
    ArrayList<Long> ids = new ArrayList<>();
    ids.addAll(selectedObservationIds);
    return ids;
  }
  
  
  public boolean hasSelectedLocationIds() {
    return !this.selectedLocationIds.isEmpty();
  }
  
  public ArrayList<Long> getSelectedLocationIds() {
    ArrayList<Long> ids = new ArrayList<>();
    ids.addAll(selectedLocationIds);
    return ids;
  }
  
  public boolean hasSelection() {
    return hasSelectedLocationIds() || hasSelectedObservationIds();
  }
  
  /**
   * Appends without a duplicate check and leaves select-all as it is.
   */
  public void addSelectedLocation(long id, boolean trigger, Object source) {
    selectedLocationIds.add(id);
    
    //if no observation is selected yet, select the first filtered observation of this location
    if(selectedObservationIds.isEmpty()) {
      ArrayList<Long> obsIds = project.getDatastorage().getRelationIdsTo(id, "locationobservation", false);
      ArrayList<Long> filteredObsIds = app.getFilter().getFilteredObservationIds();
      
      // Picks the first observation of this location that is also in the filter's current result.
      for(long obsId:obsIds) {
        if(filteredObsIds.contains(obsId)) {
          selectedObservationIds.add(obsId);
          break;
        }
      }
    }
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
  
  public void removeSelectedLocation(long id, boolean trigger, Object source) {
    // Removal by value through Long.valueOf takes out the first matching id, not an index.
    selectedLocationIds.remove(Long.valueOf(id));
    
    //also deselect the observations of this location
    for(long obsId:project.getDatastorage().getRelationIdsTo(id, "locationobservation", false)) {
      selectedObservationIds.remove(Long.valueOf(obsId));
    }
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
  
  public void addSelectedObservation(long id, boolean trigger, Object source) {
    // The observation's first related location is added if it is not already selected.
    long locId = project.getDatastorage().getRelationIdsFromFirst(id, "locationobservation", false);
    
    selectedObservationIds.add(id);
    if(!selectedLocationIds.contains(locId)) {
      selectedLocationIds.add(locId);
    }
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
  
  /**
   * The related location stays selected.
   */
  public void removeSelectedObservation(long id, boolean trigger, Object source) {
    selectedObservationIds.remove(Long.valueOf(id));
    
    if(trigger) {
      app.getActionProvider().invokeAction(ThemisAction.SELECTION_CHANGED.from(source));
    }
  }
}
