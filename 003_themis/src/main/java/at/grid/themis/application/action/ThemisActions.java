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
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Provides actions.
 *
 */
public class ThemisActions {

    /**
     * Creates a new event.
     */
    public static CmsElement createEvent() {
        // Returns null without a dialog when no project is open or the license is below FULL. It
        // also returns null when the user cancels the element dialog.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        if (!project.isOpen() || ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return null;
        }
        if (project.isOpen()) {
            // The event becomes the current event and EVENT_SAVED is fired only after the dialog
            // confirms. A cancelled dialog leaves the current event unchanged.
            CmsElement ele = project.createElement("event");
            if (ElementDialog.show(ele)) {
                project.setCurrentEvent((CmsEvent) ele);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED);
                return ele;
            }
        }
        return null;
    }

    /**
     * Creates an element of type "company" and fires COMPANY_SAVED only when the dialog is
     * confirmed. Without an open project it only shows a warning.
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
     * Defines new plan data. Creates a new CmsPlan.
     */
    public static int editPlan(CmsPlan ele) {
        // Delegates with no preselected file and not as a new version.
        return ThemisActions.editPlan(ele, null, false);
    }

    /**
     * Edits plan data, optionally as new version of an existing plan.
     *
     * @param ele
     * @param newVersion if true, the plan will be created as new version of an
     * existing plan.
     * @return thenumber of planIds
     */
    public static int editPlan(CmsPlan ele, boolean newVersion) {
        return ThemisActions.editPlan(ele, null, newVersion);
    }

    /**
     * Creates a plan or plan version by selecting an existing file.
     *
     * @param ele
     * @param f
     * @param newVersion
     * @return the number of planIds
     */
    public static int editPlan(CmsPlan ele, File f, boolean newVersion) {
        // Only license level NONE blocks plan editing; every other level opens the plan dialog. A
        // null element returns 0 without showing anything.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return 0;
        }
        if (ele != null) {
            PlanPanel planPanel = new PlanPanel(ele, f, newVersion);
            planPanel.showDialog();
            return planPanel.getPlanCount();
        }
        return 0;
    }

    /**
     * Creates a plan or plan version by selecting an existing file.
     *
     * @param ele
     * @param files
     * @return the number of planIds
     */
    public static int editPlan(CmsPlan ele, List<File> files) {
        // Same rules as the single-file variant: NONE or a null element gives 0. The returned
        // count comes from the panel after its dialog has been shown.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return 0;
        }
        if (ele != null) {
            PlanPanel planPanel = new PlanPanel(ele, files);
            planPanel.showDialog();
            return planPanel.getPlanCount();
        }
        return 0;
    }

    /**
     * Shows the plan.
     *
     * @param e
     */
    public static void showPlan(CmsElementSummary e) {
        // e must not be null, since its id is passed with PLAN_SELECTED.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(e.getId()));
    }

    /**
     * Sets the current event of the project, or clears it if ele is null.
     *
     * @param ele the event
     */
    public static void setCurrentEvent(CmsElementSummary ele) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // Read before the change, so the inactive log entry carries the id that was current before
        // this call.
        long currentEventId = project.getCurrentEventId();
        // The search result is reset even when no project is open.
        app.getFilter().resetSearchResult();
        if (project.isOpen()) {
            if (ele == null) {
                project.setCurrentEvent(null);
                project.createActionLog("event_setinactive", currentEventId, "");
            } else if (currentEventId != ele.getId()) {
                project.setCurrentEvent((CmsEvent) ele.getElement(project.getUser()));
                project.createActionLog("event_setactive", ele.getId(), "");
            }
        }
    }

    public static boolean deleteLocation(long id) {
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return false;
        }
        // Wraps the id in a one-element list so the single and multiple cases share the same
        // checks and confirmation.
        List<Long> lst = new ArrayList<Long>();
        lst.add(id);
        return deleteLocations(lst);
    }

    /**
     * Deletes the given locations after the user confirmed it.
     *
     * @return false, if there is no license or no ids are given, otherwise true.
     */
    public static boolean deleteLocations(List<Long> ids) {
        // ids must not be null. The result is false only for license NONE or an empty list. It is
        // true whether or not anything was deleted, including when the user declines.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return false;
        }
        if (ids.isEmpty()) {
            return false;
        }
        // warn only once about locations which cannot be deleted
        boolean noDeletePossible = false;
        // Read before the loop so it can be compared with the requested ids afterwards.
        long copyId = project.getCopiedLocationId();

        // finds all locations to be deleted
        StringBuilder sb = new StringBuilder();
        ArrayList<CmsElement> deleteElements = new ArrayList<CmsElement>();
        // Each id ends up in one of three places: deleteElements, skipped as a building with
        // plans, or counted in noDeletePossible.
        for (Long locIds : ids) {
            // gets location
            CmsElement ele = project.loadElement(locIds, project.getUser());
            // locations which are buildings may only be deleted if they provide no plan
            if (ele instanceof CmsLocation && ((CmsLocation) ele).isBuilding()) {
                // gives a warning
                if (!project.getPlansForBuilding(ele.getId()).isEmpty()) {
                    // A warning is shown once for each building that still has plans, and that
                    // building is skipped.
                    Dialogs.getInstance().showWarningDialog(
                            ResourceBundle.getBundle("at/grid/themis/application/planviewer/planlist/Bundle").getString("ManagerTopComponent.stillMapsProvidedForBuilding.text"));
                    continue;
                }
            }

            // checks for observations with signatures
            List<Long> obsIds = ele.getRelationAttribute("observations").getElementIds();
            // Matches observations that are not deleted and belong to a history entry. That entry
            // must link to an event with a file upload coded "signature". Any row found keeps the
            // whole location.
            String sql = "SELECT o.idelement FROM tdtaEleObservation AS o "
                    + "INNER JOIN tdtaElement AS ele ON (o.idelement=ele.idelement AND NOT ele.deleted) "
                    + "INNER JOIN tdtaRelation AS r1 ON (o.idelement=r1.elementto AND r1.relationcode='historyobservation') "
                    + "INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyevent') "
                    + "INNER JOIN tdtaEleEvent AS e ON (r2.elementto=e.idelement) "
                    + "INNER JOIN tdtaFileUpload AS f ON (f.idelement=e.idelement AND f.code='signature') "
                    + "WHERE o.idelement IN " + Util.toSqlString(obsIds);
            // if there are no observations no matter what checks are done
            if (obsIds.isEmpty() || project.getDatastorage().executeQuery(sql, true).isEmpty()) {
                // adds to elements which should be deleted
                deleteElements.add(ele);
                // creates the message to the user
                sb.append("  - ").append(ele.getTitle()).append("\n");

            } else {
                // observations with signatures: do not delete
                noDeletePossible = true;
            }
        }

        // clears the copied location if it is one of the given locations
        if (ids.contains(copyId)) {
            // Cleared for every requested id, including locations that are skipped or that the
            // user then declines to delete.
            project.clearCopiedLocationId();
        }

        // warn that deletion was not possible in at least one case
        if (noDeletePossible) {
            // One warning covers all locations kept because of signed observations.
            Dialogs.getInstance().showWarningDialog(bundle.getString("ThemisActions.deleteLocationsNotPossibleForAll.text"));
        }

        // tries to delete locations
        boolean remove = false;
        // 1 location uses the singular text with its title. 2 to 4 use the plural text listing the
        // titles. 5 or more show only the count, e.g. 7 gives "  7 Gegenstände".
        if (!deleteElements.isEmpty()) {
            // asks for one or more locations
            if (deleteElements.size() == 1) {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                        bundle.getString("ThemisActions.deleteLocation.text"), sb.toString()),
                        bundle.getString("ThemisActions.deleteLocationsShort.text"));
            } else if (deleteElements.size() < 5) {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                        bundle.getString("ThemisActions.deleteLocationPlural.text"), sb.toString()),
                        bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
            } else {
                remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                        bundle.getString("ThemisActions.deleteLocationPlural.text"), "  " + deleteElements.size() + " Gegenstände"),
                        bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
            }

        }

        // do the deletion
        if (remove) {
            // Each element is moved to the trash and then removed from the selection. The view
            // events below fire once, after the loop.
            for (CmsElement del : deleteElements) {
                del.moveToTrash();
                // remove the locations from the current selection
                project.getSelectionManager().removeSelectedLocation(del.getId(), false, null);
            }

            // lets the client update their views
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_DELETED);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED);
        }
        return true;
    }

    /**
     * Marks the observation with a status. A dialog window will be shown
     * letting the user confirm this action.
     *
     * @param status Is transferred as a status value. [1&#61;undone,
     * 2&#61;done, 3&#61;unchecked, 4&#61;checked]
     */
    public static void reviewObservation(int status, ProgressHandler ph) {
        // A missing handler is replaced so the progress calls below need no null checks.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // With license NONE the method returns without any message.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        // An open project and a current event id of 0 or more are required. Otherwise only the
        // "noevent" warning is shown.
        if (project.isOpen() && project.getCurrentEventId() >= 0) {
            // compliance
            if (project.checkForCurrentEvent(false) && project.isEditFutureData()) {
                // Returns silently when the current event check passes and future data is being
                // edited.
                return;
            }

            // message for the various actions
            String newStatus = "?";
            String statusInfo = " ";
            switch (status) {
            case 1:
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.undone.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsUndone.text");
                break;
            case 2:
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.done.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsDone.text");
                break;
            case 3:
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.unchecked.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsUnchecked.text");
                break;
            case 4:
                newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.checked.text");
                statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsChecked.text");
                break;
            default:
                break;
            }

            // sets the status
            ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
            if (sel.size() > 0) {
                ArrayList<Long> notmodified = new ArrayList<Long>();

                // message text for confirm dialog
                String msg = "";
                // With several observations the message shows only the count. The type restriction
                // below is checked only for a single selection.
                if (sel.size() > 1) {
                    msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle")
                            .getString("ThemisActions.markObsAs.text"), sel.size(), newStatus);
                } else {
                    // checks if this is a CHECK or INFO item observation (types 2 and 3);
                    // these may not be marked as done or undone (status 2 and 1)
                    String type = project.getDatastorage().getElementAttribute(sel.get(0), "type");
                    // The type is stored as a string attribute, so it is compared with "2" and
                    // "3".
                    if ((Integer.toString(2).equals(type)
                            || Integer.toString(3).equals(type))) {
                        if (status == 2 || status == 1) {
                            Dialogs.getInstance().showErrorDialog("error.statusDoneNotAllowedForCheckAndInfo");
                            return;
                        }
                    }

                    // current observation title
                    String obs = project.getDatastorage().getElementTitle(sel.get(0));
                    // Needs a loaded current event, whose title appears in the message.
                    msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle")
                            .getString("ThemisActions.markObservationsAsNotif.text"), obs, newStatus, project.getCurrentEvent().getTitle());
                }

                // ask, if the status change should be done
                if (Dialogs.getInstance().showConfirmDialog(msg, statusInfo) && sel.size() > 0) {
                    // when working with multiple observations, set up a progressbar
                    if (sel.size() > 1) {
                        // The progress bar becomes determinate only for several observations.
                        // increaseProgress is still called once per id.
                        ph.switchToDeterminate(sel.size());
                        ph.progress("Aktualisiere Beobachtungen ...");
                    }

                    for (long id : sel) {
                        ph.increaseProgress(1);
                        switch (status) {
                        case 1:
                            project.setObservationAsDoneNotDone(id, false, false);
                            break;
                        case 2:
                            project.setObservationAsDoneNotDone(id, true, false);
                            break;
                        case 3:
                            // Only status 3 reports failures. Those ids are collected for the
                            // warning after the loop.
                            boolean ok = project.setObservationAsNotReviewed(id, false);
                            if (!ok) {
                                notmodified.add(id);
                            }
                            break;
                        case 4:
                            project.setObservationAsReviewed(id, false);
                            break;
                        default:
                            break;
                        }
                    }
                    // The search result is reset and the event reloaded before
                    // LOCATION_OBSERVATION_SAVED fires, which carries the id of the last selected
                    // observation.
                    app.getFilter().resetSearchResult();
                    project.getSelectionManager().getCurrentEvent().reload();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(sel.get(sel.size() - 1)));
                }
                // Reached whether or not the user confirmed, so the progress handler is always
                // finished.
                ph.progressDone();

                // message for those who have not been modified successfully
                if (!notmodified.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Long obsid : notmodified) {
                        sb.append("\n  - ").append(project.getDatastorage().getElementTitle(obsid));
                    }

                    Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.cannotDeleteObs.text"), sb.toString()));
                }

                // update summary for event
                project.updateCurrentEvent();
            }
        } else {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
        }
    }

    /**
     * Displays the location idLoc in the plan idPlan. If idPlan is not the
     * current plan, it is made the current plan and selected first.
     *
     * @param idPlan
     * @param idLoc
     */
    public static void showLocationInPlan(long idPlan, long idLoc) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // The plan is switched and PLAN_SELECTED fired only when it differs. The zoom fires last,
        // so the plan is already selected when it arrives.
        long currentPlan = project.getCurrentPlanId();
        if (currentPlan != idPlan) {
            project.setCurrentPlanId(idPlan);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(idPlan));
        }

        // zooms to the location
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_ZOOM_TO.setId(idLoc));
    }

    /**
     * Shows the location of the first selected observation in the plan of the
     * observation or, if it has none, in the plan of its location.
     */
    public static void showObservationInPlan() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        if (project.getSelectionManager().hasSelectedObservationIds()) {
            // Only the first selected observation is used. A non-positive id leaves obs null, and
            // nothing happens.
            long obsid = project.getSelectionManager().getSelectedObservationIds().get(0);
            CmsObservation obs = null;
            if (obsid > 0) {
                obs = (CmsObservation) project.loadElement(obsid, project.getUser());
            }
            if (obs != null) {
                // location of the observation
                RelationAttribute loc = obs.getRelationAttribute("location");
                long locationid = loc.getFirstElementId();
                // Loaded and cast without a check, so the observation's first location must be a
                // location.
                CmsLocation location = (CmsLocation) project.loadElement(locationid, project.getUser());

                // plan assigned to observation or its location?
                if (obs.getRelationAttribute("plan").isEmpty() && location.getAttributeValue("plan").isEmpty()) {
                    // no plan assigned
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.noMapAssigned.text"));
                } else {
                    // pick a planid from observation or from its location
                    long planid = obs.getRelationAttribute("plan").getFirstElementId();
                    // A negative id means the observation has no plan, so the location's plan is
                    // used instead.
                    if (planid < 0) {
                        planid = location.getRelationAttribute("plan").getFirstElementId();
                    }
                    showLocationInPlan(planid, locationid);
                }
            }
        } else {
            // nothing selected
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.selObsOrLoc.text"));
        }
    }

}
