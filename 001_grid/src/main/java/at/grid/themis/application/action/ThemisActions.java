package at.grid.themis.application.action;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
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

/**
 * Static entry points for the application's commands. Each call reads the singleton application
 * and its open project, and reports changes by invoking a ThemisAction through
 * ThemisActionProvider.
 */
public class ThemisActions {

    /**
     * Create a new event and set it as the current project
     *
     * @return the CmsElement that has been created
     */
    public static CmsElement createEvent() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
    	// Creating an event needs an open project and at least a Professional license. Otherwise
    	// null is returned and no dialog is shown.
    	if( project.isOpen() && !ThemisLicense.isLessThanProfessional(app) ) {
            if (project.isOpen()) {
                CmsElement ele = project.createElement("event");
                // The event becomes current and EVENT_SAVED is fired only when the dialog is
                // confirmed. On cancel the method falls through and returns null.
                if (ElementDialog.show(ele))
                {
                    project.setCurrentEvent((CmsEvent) ele);
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED);
                    return ele;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Create a topic in the currently open project
     */
    public static void createTopic() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // Without an open project the user gets a warning, so the command never fails silently.
        if( project.isOpen() ) {
            // Topics are stored as the "company" element type and announced with COMPANY_SAVED.
            CmsElement ele = project.createElement("company");
            if( ElementDialog.show(ele) ) {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_SAVED);
            }
        } else {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        }
    }
    
    /**
     * Open up the plan editor for the current plan
     * @param ele the currently selected element, can be <code>null</code>
     * @return <code>1</code> if the map has been created from the panel; <code>0</code> if an existing map has been chosen or no map has been created
     */
    public static int editPlan(CmsPlan ele)
    {
        return editPlan(ele, null, false);
    }

    /**
     * Open up the plan editor for the current plan, optionally with a new file
     *
     * @param ele     the currently selected element, can be <code>null</code>
     * @param newVersion when set to <code>true</code> create a new version, rather than editing the last
     * @return <code>1</code> if the map has been created from the panel; <code>0</code> if an existing map has been chosen or no map has been created
     */
    public static int editPlan(CmsPlan ele, boolean newVersion)
    {
        return editPlan(ele, null, newVersion);
    }

    /**
     * Open up the plan editor for the current plan, optionally with a new file
     *
     * @param ele     the currently selected element, can be <code>null</code>
     * @param newVersion when set to <code>true</code> create a new version, rather than editing the last
     * @return <code>1</code> if the map has been created from the panel; <code>0</code> if an existing map has been chosen or no map has been created
     */
    public static int editPlan(CmsPlan ele, File f, boolean newVersion) {
        // Below the Special Application license level the editor never opens and 0 is returned,
        // the same result as for a null element.
        if( ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance()) ) return 0;
        if (ele != null) {
            PlanPanel planPanel = new PlanPanel(ele, f, newVersion);
            planPanel.showDialog();
            // The plan count is read only after the modal dialog has returned, so it reflects what
            // the user did in it.
            return planPanel.getPlanCount();
	    }
	    return 0;
    }

    /**
     * Open up the plan editor for the current plan
     *
     * @param ele the currently selected element, can be <code>null</code>
     * @param files - list of  Plan files to copy as plans to the location (only if creating a new location!)
     */
    public static int editPlan(CmsPlan ele, List<File> files) {
        if( ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance()) ) return 0;
        if (ele != null) {
            // This constructor takes the list of files to copy in as plans, instead of a single
            // file and a new-version flag.
            PlanPanel planPanel = new PlanPanel(ele, files);
            planPanel.showDialog();
            return planPanel.getPlanCount();
        }
        return 0;
    }

    /**
     * Show the element in the plan mode
     *
     * @param e
     */
    public static void showPlan(CmsElementSummary e) {
        // A null summary throws NullPointerException here, because its id is read directly.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(e.getId()));
    }
    
    /**
     * Set the current active event
     *
     * @param ele the element summary of the event
     */
    public static void setCurrentEvent(CmsElementSummary ele) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // The previous event id is captured before any change, and that id is the one written to
        // the action log when the event is set inactive.
        long currentEventId = project.getCurrentEventId();
        // The search result is reset even when no project is open or the current event stays the
        // same.
        app.getFilter().resetSearchResult();
        if (project.isOpen()) {
            if (ele == null) {
                project.setCurrentEvent(null);
                project.createActionLog("event_setinactive", currentEventId, "");
            } else {
                // Selecting the event that is already current changes nothing and writes no log
                // entry.
                if (currentEventId != ele.getId()) {
                    project.setCurrentEvent((CmsEvent) ele.getElement(project.getUser()));
                    project.createActionLog("event_setactive", ele.getId(), "");
                }
            }
        }
    }

    /**
     * Delete the location with the given id
     *
     * @param id the id of the location
     * @return if the removal was successful
     */
    public static boolean deleteLocation(long id) {
        // The license check is repeated here, so a single delete is refused at the same level as a
        // bulk delete.
        if( ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance()) ) return false;
        List<Long> lst = new ArrayList<Long>();
        lst.add(id);
        return ThemisActions.deleteLocations(lst);
    }

    /**
     * Delete all locations with the given ids
     *
     * @param ids the ids of the locations
     * @return if the removal was successful
     */
    public static boolean deleteLocations(List<Long> ids) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
        boolean ret = false;

        
        if( ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance()) ) return ret;
        // An empty id list returns false before any dialog is shown.
        if( ids.isEmpty() ) return ret;
        
        boolean noDeletePossible = false;

        long copyId = project.getCopiedLocationId();

        ArrayList<Long> toBeDeleted = new ArrayList<Long>();
        for (long id : ids) {
            toBeDeleted.add(id);
        }

        StringBuilder sb = new StringBuilder();
        ArrayList<CmsElement> deleteElements = new ArrayList<CmsElement>();
        for (long locIds : toBeDeleted) {
            CmsElement ele = (CmsElement) project.loadElement(locIds, project.getUser());
            // A location may be deleted only when none of its observations appears in the history
            // of a locked event. This query finds such observations.
            List<Long> obsIds = ele.getRelationAttribute("observations").getElementIds();
            String sql = "SELECT o.idelement FROM tdtaEleObservation AS o " +
                    "INNER JOIN tdtaRelation AS r1 ON (o.idelement=r1.elementto AND r1.relationcode='historyobservation') " +
                    "INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyevent') " +
                    "INNER JOIN tdtaEleEvent AS e ON (r2.elementto=e.idelement) " +
                    "WHERE e.locked AND o.idelement IN " + Util.toSqlString(obsIds);
            // Locations without observations skip the query. Blocked locations are left out and
            // reported together in one warning after the loop.
            if (!obsIds.isEmpty() && !project.getDatastorage().executeQuery(sql, true).isEmpty()) {
                noDeletePossible = true;
                continue;
            } else {
                deleteElements.add(ele);
                sb.append("  - ").append(ele.getTitle()).append("\n");
            }
        }

        // The copied-location marker is cleared whenever that location was requested, even if it
        // was blocked or the user later cancels.
        if (toBeDeleted.contains(copyId)) {
            project.clearCopiedLocationId();
        }

        boolean remove = false;

        if (noDeletePossible) {
            Dialogs.getInstance().showWarningDialog(
                    bundle.getString("ThemisActions.deleteLocationsNotPossibleForAll.text"));
        }

        // The confirmation text depends on the count. One location or up to four are listed by
        // title. From five on only the number is shown, so seven locations read "  7 Gegenstände"
        // instead of seven lines.
        if (deleteElements.size() != 0) {
            if (deleteElements.size() == 1) {
                remove = Dialogs.getInstance().showConfirmDialog(
                        MessageFormat.format(bundle.getString("ThemisActions.deleteLocation.text"), sb.toString()),
                        bundle.getString("ThemisActions.deleteLocationsShort.text"));
            } else if (deleteElements.size() < 5) {
                remove = Dialogs.getInstance().showConfirmDialog(
                        MessageFormat.format(bundle.getString("ThemisActions.deleteLocationPlural.text"), sb.toString()),
                        bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
            } else {
                remove = Dialogs.getInstance().showConfirmDialog(
                        MessageFormat.format(bundle.getString("ThemisActions.deleteLocationPlural.text"),
                                "  " + deleteElements.size() + " Gegenst\u00e4nde"),
                        bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
            }
        }
        // Locations are trashed and removed from the selection only after confirmation. Both
        // events are fired once after the loop, not once per location.
        if (remove) {
            for (CmsElement del : deleteElements) {
                del.moveToTrash();
                project.getSelectionManager().removeSelectedLocation(del.getId(), false, null);
            }
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_DELETED);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED);
        }
        // Returns true once past the license and empty checks, whether or not the user confirmed.
        return true;
    }

    /**
     * Mark the selected observation(s) as observed, not observed, reviewed etc
     *
     * @param status the new status code
     */
    public static void reviewObservation(int status) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        if( ThemisLicense.isLessThanSpecialApplication(ThemisApplication.getInstance()) ) return ;
        
        // Requires an open project and a current event id of 0 or more. Otherwise a "no event"
        // warning is shown.
        if (project.isOpen() && project.getCurrentEventId() >= 0) {
            if (!project.checkForCurrentEvent(false) || !project.isEditFutureData()) {
                String newStatus = "?";
                String statusInfo = " ";
                // 1 marks not done, 2 done, 3 unchecked and 4 checked, matching the resource keys
                // below. Any other value keeps the label "?" and changes no observation.
                switch (status) {
                    case 1:
                        newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.undone.text");
                        statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.markObsUndone.text");
                        break;
                    case 2:
                        newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.done.text");
                        statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.markObsDone.text");
                        break;
                    case 3:
                        newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.unchecked.text");
                        statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.markObsUnchecked.text");
                        break;
                    case 4:
                        newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.checked.text");
                        statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.markObsChecked.text");
                        break;
                    default:
                        break;
                }
                ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
                if (sel.size() > 0) {
                    ArrayList<Long> notmodified = new ArrayList<Long>();
                    String msg = "";
                    // With several observations the message shows only the count. The
                    // check/information type rule below applies only to a single selection.
                    if (sel.size() > 1) {
                        msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.markObsAs.text"), sel.size(), newStatus);
                    } else {
                        String type = project.getDatastorage().getElementAttribute(sel.get(0), "type");
                        // check (2) and information (3) observations cannot be marked as done / not done
                        if ((Integer.toString(2).equals(type)
                                || Integer.toString(3).equals(type))
                                && (status == 2 || status == 1)) {
                            Dialogs.getInstance().showErrorDialog("error.statusDoneNotAllowedForCheckAndInfo");
                            return;
                        }
                        String obs = project.getDatastorage().getElementTitle(sel.get(0));
                        msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                "ThemisActions.markObservationsAsNotif.text"), obs, newStatus,
                                project.getCurrentEvent().getTitle());
                    }
                    // notmodified is filled only for status 3, when resetting the review fails.
                    if (Dialogs.getInstance().showConfirmDialog(msg, statusInfo)) {
                        if (sel.size() > 0) {
                            for (long id : sel) {
                                switch (status) {
                                    case 1:
                                        project.setObservationAsDoneNotDone(id, false, false);
                                        break;
                                    case 2:
                                        project.setObservationAsDoneNotDone(id, true, false);
                                        break;

                                    case 3:
                                        if (!project.setObservationAsNotReviewed(id, false))
                                            notmodified.add(id);
                                        break;
                                    case 4:
                                        project.setObservationAsReviewed(id, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            app.getFilter().resetSearchResult();
                            // The saved event carries the id of the last selected observation.
                            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(sel.get(sel.size() - 1)));
                        }
                    }
                    // Observations that could not be reset are listed by title in a single
                    // warning.
                    if (!notmodified.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (long obsid : notmodified)
                        {
                            sb.append("\n  - ").append(project.getDatastorage().getElementTitle(obsid));
                        }
                        Dialogs.getInstance().showWarningDialog(
                                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString(
                                        "ThemisActions.cannotDeleteObs.text"), sb.toString()));
                    }
                    // Runs for any non-empty selection, including when the user declined the
                    // confirmation.
                    project.updateCurrentEvent();
                }
            }
        } else {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
        }
    }

    /**
     * Zoom the plan to the given location
     *
     * @param idPlan       the id of the plan
     * @param idLocation   the id of the location
     */
    public static void showLocationInPlan(long idPlan, long idLocation) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        long currentPlan = project.getCurrentPlanId();
        // PLAN_SELECTED is fired only when the plan actually changes. The zoom is always fired
        // afterwards.
        if( currentPlan != idPlan )
        {
            project.setCurrentPlanId(idPlan);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(idPlan));
        }
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_ZOOM_TO.setId(idLocation));
    }

    /**
     * Display the selected observation in the plan
     */
    public static void showObservationInPlan() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        
        CmsLocation location = null;
        if (project.getSelectionManager().hasSelectedObservationIds()) {
            // Only the first selected observation is shown in the plan.
            long obsid = project.getSelectionManager().getSelectedObservationIds().get(0);
            CmsObservation obs = null;
            // Ids of 0 or less are not loaded, so nothing happens for them.
            if (obsid > 0) {
                obs = (CmsObservation) project.loadElement(obsid, project.getUser());
            }
            if (obs != null) {
                RelationAttribute loc = (RelationAttribute) obs.getRelationAttribute("location");
                long locationid = loc.getFirstElementId();
                location = (CmsLocation) project.loadElement(locationid, project.getUser());
                if (obs.getRelationAttribute("plan").isEmpty() && location.getAttributeValue("plan").isEmpty()) {
                    Dialogs.getInstance().showWarningDialog(
                            ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.noMapAssigned.text"));
                } else {
                    // The observation's own plan relation takes precedence. The location's plan is
                    // used when the first id is below 0.
                    long planid = obs.getRelationAttribute("plan").getFirstElementId();
                    if (planid < 0)
                        planid = location.getRelationAttribute("plan").getFirstElementId();

                    showLocationInPlan(planid, locationid);
                }
            }
        } else {
            Dialogs.getInstance().showInfoDialog(
                    ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.selObsOrLoc.text"));
        }
    }
}
