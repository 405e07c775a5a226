/*
 * Static entry points that the UI calls to create, edit, delete and review project elements and to
 * point the plan view at a location. Each method fetches the application singleton and its current
 * project, and most check the license level first and return early with null, 0, false or nothing
 * when it is too low. Work is done through project calls and element dialogs, whose boolean result
 * tells whether the user saved. Results are announced by passing a ThemisAction to the
 * ThemisActionProvider singleton so other views can refresh. Selection state such as the current
 * event, current plan, copied location and selected observations lives in the project and is read
 * or changed here.
 */
package at.grid.themis.application.action;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.observer.FolderObserver;
import at.grid.themis.application.PlanPanel;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.element.ElementDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ThemisActions {
    
    /**
     * Create an event.
     * @return the event
     */
    public static CmsElement createEvent() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // Returns null when no project is open or the license is below professional. Otherwise a
        // new "event" element is shown in the element dialog, and only a saved one becomes the
        // current event and fires EVENT_SAVED.
        if (!project.isOpen() || ThemisLicense.isLessThanProfessional(app)) {
            return null;
        }
        if (project.isOpen()) {
            CmsElement ele = project.createElement("event");
            if (ElementDialog.show(ele)) {
                // The cast relies on createElement returning a CmsEvent for the code "event".
                project.setCurrentEvent((CmsEvent)ele);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED);
                return ele;
            }
        }
        return null;
    }

    /**
     * Creates an element with code "company" and fires COMPANY_SAVED only if the dialog reports a
     * save. With no open project it shows the localized no-project warning and creates nothing;
     * this method makes no license check.
     */
    public static void createTopic() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        if (project.isOpen()) {
            CmsElement ele = project.createElement("company");
            if (ElementDialog.show(ele)) {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_SAVED);
            }
        } else {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        }
    }
 
    /**
     * Loads the element for the current user and picks the editor by element code. Observations
     * get a dialog backed by a FolderObserver on the folder from the settings'
     * getFolderImageObserver value, plans go to the plan editor, and every other code goes to the
     * generic element dialog. The save action, built from element code and id, fires only when
     * saved is true, so a plan edit never fires it here.
     */
    public static void editElement(long idelement) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        boolean saved = false;
        CmsElement ele = project.loadElement(idelement, project.getUser());
        if (ele.getElementcode().equals("observation") ) {
            ElementDialog dlg = new ElementDialog(ele, new FolderObserver(app.getSettings().getFolderImageObserver().getValue(true)), "files");
            saved = dlg.show();
        }
        else if (ele.getElementcode().equals("plan") ) {
            editPlan((CmsPlan)ele);
        }
        else {
            saved = ElementDialog.show(ele);
        }
        if (saved) {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.createSaveAction(ele.getElementcode(), idelement));
        }
    }
    
    /**
     * Opens the plan editor for a plan.
     * @param ele
     * @return the plan count of the editor, or 0 if not allowed or no plan is given
     */
    public static int editPlan(CmsPlan ele) { 
        return editPlan(ele, null, false);
    }
    
    public static int editPlan(CmsPlan ele, boolean newVersion) { 
        return editPlan(ele, null, newVersion);
    }
    
    /**
     * Every editPlan overload returns 0 without opening anything when the license is below special
     * application, and a null plan also gives 0. The plan count is read from the PlanPanel only
     * after showDialog returns. The two shorter overloads pass a null file.
     */
    public static int editPlan(CmsPlan ele, File f, boolean newVersion) {
        if (ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance())) {
            return 0;
        }
        if (ele != null) {
            PlanPanel planPanel = new PlanPanel(ele, f, newVersion);
            planPanel.showDialog();
            return planPanel.getPlanCount();            
        } else {
            return 0;
        }
    }
    
    /**
     * Same license and null rules as the single-file variant, but the editor gets a list of files
     * instead of one file and a version flag.
     */
    public static int editPlan(CmsPlan ele, List<File> files) {
        if (ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance())) {
            return 0;
        }
        if (ele != null) {
            PlanPanel planPanel = new PlanPanel(ele, files);
            planPanel.showDialog();
            return planPanel.getPlanCount();            
        } else {
            return 0;
        }
    }
 
    /**
     * Fires PLAN_SELECTED carrying the summary's id; a null summary throws a NullPointerException.
     */
    public static void showPlan(CmsElementSummary e) {
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(e.getId()));
    }
    
    public static void setCurrentEvent(CmsElementSummary ele) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        long currentEventId = project.getCurrentEventId();
        // Search results are reset before the open-project check, so they are cleared even when no
        // event changes.
        app.getFilter().resetSearchResult();
        if (project.isOpen()) {
            // Null deactivates the current event and logs the id that was current before; an
            // activation logs the new event's id.
            if (ele == null) {
                project.setCurrentEvent(null);
                project.createActionLog("event_setinactive", currentEventId, "");
            } else {                
                // Choosing the event that is already current changes nothing and writes no log
                // entry.
                if (currentEventId != ele.getId()) {
                    // The summary is resolved to the full element for the current user before it
                    // becomes current.
                    project.setCurrentEvent((CmsEvent)ele.getElement(project.getUser()));
                    project.createActionLog("event_setactive", ele.getId(), "");
                }
            }
        }
    }
    
    /**
     * Applies the same license check as deleteLocations and delegates with a one-element list, so
     * the return value means the same.
     */
    public static boolean deleteLocation(long id) {
        if (ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance())) {
            return false;
        }
        List<Long> lst = new ArrayList<>();
        lst.add(id);
        return deleteLocations(lst);        
    }
    
    /**
     * 
     * @param ids
     * @return false if not allowed or no ids are given, otherwise true
     */
    public static boolean deleteLocations(List<Long> ids) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
        if (ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance())) {
            return false;
        }
        if (ids.isEmpty()) {
            return false;
        }
        // Locations are checked one by one: those that cannot be deleted are skipped and covered
        // later by a single warning, the rest are collected together with title lines for the
        // confirmation text.
        boolean noDeletePossible = false;
        long copyId = project.getCopiedLocationId();
        ArrayList<Long> toBeDeleted = new ArrayList<>();
        for (long id : ids) {
            toBeDeleted.add(id);
        }
        StringBuilder sb = new StringBuilder();
        ArrayList<CmsElement> deleteElements = new ArrayList<>();
        for (long locIds: toBeDeleted) {
            CmsElement ele = project.loadElement(locIds, project.getUser());
            List<Long> obsIds = ele.getRelationAttribute("observations").getElementIds();
            // The query returns observations of this location that share a history element,
            // through relations 'historyobservation' and 'historyevent', with an event whose
            // locked flag is set. Any hit keeps the whole location from deletion.
            String sql = "SELECT o.idelement FROM tdtaEleObservation AS o "
                            +"INNER JOIN tdtaRelation AS r1 ON (o.idelement=r1.elementto AND r1.relationcode='historyobservation') "
                            +"INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyevent') "
                            +"INNER JOIN tdtaEleEvent AS e ON (r2.elementto=e.idelement) " 
                            +"WHERE e.locked AND o.idelement IN (" + Util.toSqlString(obsIds) + ")";
            // Only locations with observations are queried; one without observations is always
            // offered for deletion.
            if (!obsIds.isEmpty()) {
                if (!project.getDatastorage().executeQuery(sql, true).isEmpty()) {
                    noDeletePossible = true;
                    continue;
                }
            }
            deleteElements.add(ele);
            sb.append("  - ").append(ele.getTitle()).append("\n");
        }
        // The copied location id is cleared whenever it was among the requested ids, even if that
        // location was skipped or the user later declines.
        if (toBeDeleted.contains(copyId)) {
            project.clearCopiedLocationId();
        }
        boolean remove = false;
        if (noDeletePossible) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("ThemisActions.deleteLocationsNotPossibleForAll.text"));
        }
        // The text depends on how many can be deleted: one uses the singular text with its title
        // line, two to four the plural text with all title lines, five or more only the count
        // followed by a fixed noun, so 7 passes "  7" plus that noun. With none deletable no
        // dialog opens and nothing is removed.
        if (deleteElements.size()!= 0) {
            if (deleteElements.size()==1) {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("ThemisActions.deleteLocation.text"),sb.toString()), bundle.getString("ThemisActions.deleteLocationsShort.text"));
            } else if (deleteElements.size()<5) {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("ThemisActions.deleteLocationPlural.text"),sb.toString()), bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
            } else {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("ThemisActions.deleteLocationPlural.text"),"  "+deleteElements.size()+" Gegenst\u00e4nde"), bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
            }
        }
        // Each confirmed element is moved to the trash, then a single LOCATION_DELETED action
        // covers the whole batch.
        if (remove) {
            for (CmsElement del: deleteElements) {
                del.moveToTrash();
            }
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_DELETED);
        }
        // True means the request was allowed and not empty, not that anything was deleted; a
        // declined confirmation still returns true.
        return true;
    }

    
        /**
         * Sets done, not done, not reviewed or reviewed on every observation selected in the
         * project, for status 1 to 4 as in the switch cases. It needs special-application license,
         * an open project and a current event id of zero or more, and warns when the event is
         * missing. When checkForCurrentEvent(false) and isEditFutureData both hold, it returns
         * without any message.
         */
        public static void reviewObservation(int status) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();           
        if (ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance())) {
            return;
        }
        if (!project.isOpen() || project.getCurrentEventId()<0) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            return;
        }
        if (project.checkForCurrentEvent(false) && project.isEditFutureData()) return; 
        // A status outside 1 to 4 keeps these placeholders; the dialog still appears but no
        // observation is changed.
        String newStatus = "?";
        String statusInfo = " ";
        switch (status) {
            case 1: // not done
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.undone.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsUndone.text");
                break;
            case 2: // done
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.done.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsDone.text");
                break;
            case 3: // not reviewed
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.unchecked.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsUnchecked.text");
                break;
            case 4: // reviewed
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.checked.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsChecked.text");
                break;            
        }
        ArrayList<Long> sel = project.getSelectedObservationIds();
        if (sel.size()>0) {
            ArrayList<Long> notmodified = new ArrayList<>();
            String msg = "";
            // With several selected the message shows only the count and the new status; the type
            // check below runs only for a single selection.
            if (sel.size()>1) {
                msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsAs.text"), sel.size(), newStatus);
            } else {              
                String type = project.getDatastorage().getElementAttribute(sel.get(0), "type");
                // An observation whose stored "type" is "2" or "3" may not be marked done or not
                // done; the error dialog is shown and nothing is changed or refreshed.
                if ((Integer.toString(2).equals(type) || Integer.toString(3).equals(type)) && (status==2 || status==1)) {
                    Dialogs.getInstance().showErrorDialog("error.statusDoneNotAllowedForCheckAndInfo");
                    return;
                }
                String obs = project.getDatastorage().getElementTitle(sel.get(0));
                msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObservationsAsNotif.text"), obs, newStatus, project.getCurrentEvent().getTitle());
            }
            // Flags change only on confirmation, while updateCurrentEvent below runs whenever
            // something was selected, even after a decline.
            if (Dialogs.getInstance().showConfirmDialog(msg,
                                        statusInfo) && (sel.size()>0)) {
                for (long id: sel) {
                    switch (status) {
                        case 1: // not done
                            // remove done flag
                            project.setObservationAsDoneNotDone(id, false, false);
                            break;
                        case 2: // done
                            project.setObservationAsDoneNotDone(id, true, false);
                            break;
                        case 3: // not reviewed
                            // Only this case reports failure: ids whose review flag was not
                            // removed are collected and listed by title in a warning after the
                            // loop.
                            boolean changed = project.setObservationAsNotReviewed(id, false);
                            if (!changed) {
                                notmodified.add(id);
                            }
                            break;
                        case 4: // reviewed
                            project.setObservationAsReviewed(id, false);
                            break;
                    } 
                }       
                app.getFilter().resetSearchResult();
                // One OBSERVATION_SAVED action is fired for the batch, carrying the last selected
                // id.
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(sel.get(sel.size()-1)));
            }
            if (!notmodified.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Long obsid: notmodified) {
                    sb.append("\n  - ").append(project.getDatastorage().getElementTitle(obsid));
                }
                Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.cannotDeleteObs.text"), sb.toString() ));
            }
            project.updateCurrentEvent();
        }
    }
     
    /**
     * Switches the current plan and fires PLAN_SELECTED only when idPlan differs from the current
     * one, then always fires PLAN_ZOOM_TO for the location, so the zoom comes after any plan
     * change.
     */
    public static void showLocationInPlan(long idPlan, long idLoc) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        long currentPlan = project.getCurrentPlanId();
        if (currentPlan != idPlan) {
            project.setCurrentPlanId(idPlan);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(idPlan));
        }
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_ZOOM_TO.setId(idLoc));        
    }
  
    public static void showObservationInPlan() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        if (!project.hasSelectedObservationIds()) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.selObsOrLoc.text"));
            return;
        }
        // Only the first selected observation is used; an id of zero or less does nothing.
        long obsid = (Long)project.getSelectedObservationIds().get(0);
        CmsObservation obs = null;
        if (obsid>0) {
            obs = (CmsObservation)project.loadElement(obsid, project.getUser());
        }
        if (obs != null) {
            // The observation's first location is loaded. If the observation has no plan relation
            // and the location's "plan" value is empty, a warning is shown and the plan view is
            // left as it is.
            RelationAttribute loc = obs.getRelationAttribute("location");
            long locationid = loc.getFirstElementId();
            CmsLocation location = (CmsLocation) project.loadElement(locationid, project.getUser());
            if (obs.getRelationAttribute("plan").isEmpty()) {
                if (location.getAttributeValue("plan").isEmpty()) {
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.noMapAssigned.text"));
                    return;
                }
            }
            // The observation's own plan comes first; when its first plan id is negative, the
            // location's plan relation supplies the plan.
            long planid = obs.getRelationAttribute("plan").getFirstElementId();
            if (planid >= 0 ) {
                showLocationInPlan(planid, locationid);
            } else {
                planid = location.getRelationAttribute("plan").getFirstElementId();
                showLocationInPlan(planid, locationid);                
            }
        }
    }
}
