/*
 * Groups static actions that work on the current project of the application singleton and are
 * called from several components. Several methods stop early when the license level is exactly
 * NONE or when no project or current event is open. They show dialogs for confirmation or
 * warnings, change the project, and then announce the change by invoking an action on the action
 * provider so other parts can react. Selection state lives in the project's selection manager,
 * which the delete, review and plan-navigation methods read and update.
 */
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
 * Kapselt generelle Aktionen, die aus verschiedenen Komponenten aufgerufen werden.
 */
public class ThemisActions
{
	/**
	 * Creates a new event in the open project and shows it in the element dialog. Only a confirmed
	 * dialog makes it the current event, fires EVENT_SAVED and returns it. The method returns null
	 * when no project is open, when the license is below FULL, or when the dialog is not
	 * confirmed.
	 */
	public static CmsElement createEvent()
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		if (project.isOpen() && (!ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)))
		{
			if (project.isOpen())
			{
				CmsElement ele = project.createElement("event");
				if (ElementDialog.show(ele))
				{
					project.setCurrentEvent((CmsEvent)ele);
					ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED);
					return ele;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Creates an element of kind "company" and shows it for editing, and only a confirmed dialog
	 * fires COMPANY_SAVED. Without an open project, a localized no-project warning is shown
	 * instead.
	 */
	public static void createTopic()
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		if (project.isOpen())
		{
			CmsElement ele = project.createElement("company");
			if (ElementDialog.show(ele))
			{
				ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_SAVED);
			}
		}
		else
		{
			Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
		}
	}
	
	/**
	 * Edits the plan with no file and not as a new version, delegating to the three-argument form.
	 */
	public static int editPlan(CmsPlan ele)
	{
		return editPlan(ele, (File)null, false);
	}
	
	public static int editPlan(CmsPlan ele, boolean newVersion)
	{
		return editPlan(ele, (File)null, newVersion);
	}
	
	/**
	 * Opens the plan panel for the given plan, optionally with a file and as a new version. It
	 * returns the plan count that the panel reports once showDialog has returned. It returns 0
	 * without showing anything when the license level is exactly NONE or the plan is null.
	 */
	public static int editPlan(CmsPlan ele, File f, boolean newVersion)
	{
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
		{
			return 0;
		}
		
		if (ele != null)
		{
			PlanPanel planPanel = new PlanPanel(ele, f, newVersion);
			planPanel.showDialog();
			
			return planPanel.getPlanCount();
		}
		
		return 0;
	}
	
	/**
	 * Works like the single-file form but hands a list of files to the plan panel.
	 */
	public static int editPlan(CmsPlan ele, List<File> files)
	{
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
		{
			return 0;
		}
		
		if (ele != null)
		{
			PlanPanel planPanel = new PlanPanel(ele, files);
			planPanel.showDialog();
			return planPanel.getPlanCount();
		}
		
		return 0;
	}
	
	/**
	 * Selects a plan only by firing PLAN_SELECTED with the summary's id.
	 */
	public static void showPlan(CmsElementSummary e)
	{
		ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(e.getId()));
	}
	
	/**
	 * Makes the given event current, or clears the current event when the argument is null, and
	 * writes an action log entry for the change. The search result is reset first, even when no
	 * project is open. Choosing the event that is already current changes nothing and writes no
	 * log entry.
	 */
	public static void setCurrentEvent(CmsElementSummary ele)
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		// The previous event id is read before any change so that the inactive log entry records
		// the event that was current before.
		long currentEventId = project.getCurrentEventId();
		app.getFilter().resetSearchResult();
		
		if (project.isOpen())
		{		
			if (ele == null)
			{
				project.setCurrentEvent(null);		
				project.createActionLog("event_setinactive", currentEventId, "");	
			}
			else if (currentEventId != ele.getId())
			{
				project.setCurrentEvent((CmsEvent)ele.getElement(project.getUser()));
				project.createActionLog("event_setactive", ele.getId(), "");	
			}
		}
	}
	
	/**
	 * Deletes one location by wrapping its id in a one-element list, and returns whatever
	 * deleteLocations returns.
	 */
	public static boolean deleteLocation(long id)
	{
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
		{
			return false;
		}
		
		List<Long> lst = new ArrayList<>();
		lst.add(id);
		return deleteLocations(lst);
	}
	
	/**
	 * Asks for confirmation and then moves locations to the trash. A building that still has plans
	 * is skipped, with a warning for each such building. A location whose observations belong to a
	 * locked event is skipped and counted toward a single warning after the loop. The method
	 * returns false for license level NONE or an empty list, and true in every other case, even
	 * when nothing was removed.
	 */
	public static boolean deleteLocations(List<Long> ids)
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle");
		
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
		{
			return false;
		}
		
		if (ids.isEmpty())
		{
			return false;
		}
		
		boolean noDeletePossible = false;
		// The copied location's id is read so that the copy can be cleared when its location is
		// among the requested ids.
		long copyId = project.getCopiedLocationId();
		
		// Erstelle Liste, mit allen zu löschenden Objekten bzw. Exemplaren. Auf
		// Grundlage von ids
		ArrayList<Long> toBeDeleted = new ArrayList<Long>();		
		for (long id : ids)
		{
			toBeDeleted.add(id);
		}
		
		StringBuilder sb = new StringBuilder();
		ArrayList<CmsElement> deleteElements = new ArrayList<CmsElement>();
		
		for (Long locIds : toBeDeleted)
		{
			CmsElement ele = project.loadElement(locIds, project.getUser());
			
			if ((ele instanceof CmsLocation) && (((CmsLocation)ele).isBuilding()))
			{
				if (!project.getPlansForBuilding(ele.getId()).isEmpty())
				{
					Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/planviewer/planlist/Bundle").getString("ManagerTopComponent.stillMapsProvidedForBuilding.text"));
					continue;
				}
			}
			
			// Nicht löschen, wenn Beobachtungen zu einem gesperrten
			// Ereignis gehören.
			List<Long> obsIds = ele.getRelationAttribute("observations").getElementIds();	
			// The query joins each observation to a source element that has relations both to that
			// observation and to an event. It returns the observations whose event is locked.
			String sql = "SELECT o.idelement FROM tdtaEleObservation AS o INNER JOIN tdtaRelation AS r1 ON (o.idelement=r1.elementto AND r1.relationcode='historyobservation') INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyevent') INNER JOIN tdtaEleEvent AS e ON (r2.elementto=e.idelement) WHERE e.locked AND o.idelement IN " + Util.toSqlString(obsIds);
			// An empty observation list skips the query, so such a location is always eligible for
			// deletion.
			if ((!obsIds.isEmpty()) && (!project.getDatastorage().executeQuery(sql, true).isEmpty()))
			{			
				noDeletePossible = true;				
			}
			else
			{						
				deleteElements.add(ele);
				sb.append("  - ").append(ele.getTitle()).append("\n");
			}
		}
		
		// The copy is cleared for any requested id, including one that was skipped above.
		if (toBeDeleted.contains(copyId))
		{
			project.clearCopiedLocationId();
		}
		
		boolean remove = false;
		if (noDeletePossible)
		{
			Dialogs.getInstance().showWarningDialog(bundle.getString("ThemisActions.deleteLocationsNotPossibleForAll.text"));
		}
		
		// The confirmation text depends on the count. One location uses the singular text, two to
		// four list each title as a "  - title" line, and five or more show only the count, for
		// example "  7 Gegenstände" for seven.
		if (deleteElements.size() != 0)
		{
			if (deleteElements.size() == 1)
			{
				remove = Dialogs.getInstance().showConfirmDialog(
					MessageFormat.format(bundle.getString("ThemisActions.deleteLocation.text"), sb.toString()),
					bundle.getString("ThemisActions.deleteLocationsShort.text"));
			}
			else
			{
				if (deleteElements.size() < 5)
				{
					remove = Dialogs.getInstance().showConfirmDialog(
						MessageFormat.format(bundle.getString("ThemisActions.deleteLocationPlural.text"), sb.toString()),
						bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
				}
				else
				{
					remove = Dialogs.getInstance().showConfirmDialog(
						MessageFormat.format(bundle.getString("ThemisActions.deleteLocationPlural.text"), "  " + deleteElements.size() + " Gegenstände"),
						bundle.getString("ThemisActions.deleteLocationShortPlural.text"));
				}
			}
		}
		
		// Removed locations are also taken out of the selection. LOCATION_DELETED and
		// SELECTION_CHANGED are then fired once for the whole batch.
		if (remove)
		{
			for (CmsElement del : deleteElements)
			{
				del.moveToTrash();
				project.getSelectionManager().removeSelectedLocation(del.getId(), false, null);
			}
			
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_DELETED);
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.SELECTION_CHANGED);
		}
		
		return true;
	}
	
	/**
	 * Sets the review status of all selected observations for the current event after a
	 * confirmation. The status chooses the localized status name and info text, and later the
	 * project method called for each observation. Nothing happens for license level NONE, or when
	 * both the current-event check and the edit-future-data flag hold. Without an open project or
	 * a current event, a no-event warning is shown.
	 */
	public static void reviewObservation(int status)
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
		{
			return;
		}
		
		if (project.isOpen() && (project.getCurrentEventId() >= 0))
		{
			if (project.checkForCurrentEvent(false) && project.isEditFutureData())
			{
				return;
			}
			
			// A status matching none of the four cases keeps "?" and a blank info text, and the
			// loop below then changes no observation.
			String newStatus = "?";
			String statusInfo = " ";
			switch (status)
			{
			case CmsObservation.NOT_DONE:
				newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.undone.text");
				statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsUndone.text");
				break;
			case CmsObservation.DONE:
				newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.done.text");
				statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsDone.text");
				break;
			case CmsObservation.NOT_CHECKED:
				newStatus = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.unchecked.text");
				statusInfo = ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsUnchecked.text");
				break;
			case CmsObservation.CHECKED:
				newStatus =  ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.checked.text");
				statusInfo =  ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsChecked.text");
				break;
			}
			
			ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
			if (sel.size() > 0)
			{
				ArrayList<Long> notmodified = new ArrayList<>();
				String msg = "";
				// With several observations, the message gives their count and the new status. A
				// single observation is named by its title together with the current event's
				// title, and only then is the type check below applied.
				if (sel.size() > 1)
				{
					msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObsAs.text"), sel.size(), newStatus);				
				}
				else
				{
					String type = project.getDatastorage().getElementAttribute(sel.get(0), "type");
					
					// Beobachtungen vom Typ 2 und 3 können nicht als erledigt/unerledigt markiert werden
					if ((Integer.toString(2).equals(type) || Integer.toString(3).equals(type)) &&
						((status == 2) || (status == 1)))
					{
						Dialogs.getInstance().showErrorDialog("error.statusDoneNotAllowedForCheckAndInfo");
						return;
					}
					
					String obs = project.getDatastorage().getElementTitle(sel.get(0));
					msg = MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.markObservationsAsNotif.text"), obs, newStatus, project.getCurrentEvent().getTitle());
				}
				
				if (Dialogs.getInstance().showConfirmDialog(msg, statusInfo) && (sel.size() > 0))
				{	
					for (long id : sel)
					{
						switch (status)
						{
						case CmsObservation.NOT_DONE:
							project.setObservationAsDoneNotDone(id, false, false);
							break;
						case CmsObservation.DONE:
							project.setObservationAsDoneNotDone(id, true, false);
							break;
						case CmsObservation.NOT_CHECKED:							
							// Only the NOT_CHECKED case reports failure per observation. Failing
							// ids are collected and listed by title in a warning after the loop.
							if (!project.setObservationAsNotReviewed(id, false))
							{
								notmodified.add(id);
							}
							break;
						case CmsObservation.CHECKED:	
							project.setObservationAsReviewed(id, false);
							break;
						}
					}
					
					// After the batch, the search result is reset and LOCATION_OBSERVATION_SAVED
					// carries the id of the last selected observation.
					app.getFilter().resetSearchResult();		
					ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(sel.get(sel.size() - 1)));
				}
				
				if (!notmodified.isEmpty())
				{
					StringBuilder sb = new StringBuilder();
					for (Long obsid : notmodified)
					{
						sb.append("\n  - ").append(project.getDatastorage().getElementTitle(obsid));
					}
					
					Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.cannotDeleteObs.text"), sb.toString()));
				}
				
				// The current event is refreshed whenever something was selected, even if the
				// confirmation was declined.
				project.updateCurrentEvent();
			}			
		}
		else
		{
			Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));					
		}
	}
	
	/**
	 * Switches to the given plan only when it differs from the current one, setting it and firing
	 * PLAN_SELECTED. It then always fires PLAN_ZOOM_TO for the location id, so the zoom is
	 * requested after any plan switch.
	 */
	public static void showLocationInPlan(long idPlan, long idLoc)
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		// Plan wechseln, falls er nicht bereits der aktuelle ist
		long currentPlan = project.getCurrentPlanId();
		if (currentPlan != idPlan)
		{
			project.setCurrentPlanId(idPlan);		
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(idPlan));
		}
		
		ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_ZOOM_TO.setId(idLoc));
	}
	
	/**
	 * Shows the first selected observation in a plan. A warning appears when neither the
	 * observation's plan relation nor its location's plan attribute has a value. Without any
	 * selected observation, an info dialog asks for a selection.
	 */
	public static void showObservationInPlan()
	{
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		
		if (project.getSelectionManager().hasSelectedObservationIds())
		{
			long obsid = project.getSelectionManager().getSelectedObservationIds().get(0);
			CmsObservation obs = null;
			if (obsid > 0)
			{
				obs = (CmsObservation)project.loadElement(obsid, project.getUser());
			}
			
			if (obs != null)
			{
				RelationAttribute loc = obs.getRelationAttribute("location");
				long locationid = loc.getFirstElementId();
				CmsLocation location = (CmsLocation)project.loadElement(locationid, project.getUser());		
				
				if (obs.getRelationAttribute("plan").isEmpty()
					&& location.getAttributeValue("plan").isEmpty())
				{
					Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.noMapAssigned.text"));						
				}
				else
				{
					long planid = obs.getRelationAttribute("plan").getFirstElementId();
					// A negative id from the observation's own plan relation falls back to the
					// first plan of its location.
					if (planid < 0)
					{
						planid = location.getRelationAttribute("plan").getFirstElementId();
					}
					
					showLocationInPlan(planid, locationid);
				}
			}
		}
		else
		{
			Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle").getString("ThemisActions.selObsOrLoc.text"));
		}
	}
}
