package at.grid.themis.observation.action;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Lösche Beobachtungen
 */
public final class DeleteObservationAction extends ToggleRibbonAction implements ActionListener {

    ThemisApplication app = ThemisApplication.getInstance();

    ThemisProject project = app.getProject();

    public DeleteObservationAction() {
        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_DeleteObservationAction", "at/grid/themis/observation/media/action_remove.gif",
                "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // aktion nicht ausführen
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
                || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // no observations selected

        if (!project.getSelectionManager().hasSelectedObservationIds()) {
            return;
        }

        // prepare list of locked observations
        ArrayList<CmsElementSummary> eventsLocked = project.getEventsSigned();

        // Ids of locked events, used for the membership test below.
        ArrayList<Long> lockedIds = new ArrayList<>();
        for (CmsElementSummary ele : eventsLocked) {
            lockedIds.add(ele.getId());
        }

        // get selected observations

        ArrayList<Long> sel = project.getSelectionManager().getSelectedObservationIds();
        StringBuilder sbDeleted = new StringBuilder();
        StringBuilder sbLocked = new StringBuilder();
        ArrayList<CmsElement> deleteElements = new ArrayList<>();
        ArrayList<CmsElement> lockedElements = new ArrayList<>();

        // An observation counts as locked if any of its event ids is locked. Locked ones are
        // listed in the message but never deleted.
        for (Long obsid : sel) {
            boolean lockedEvent = false;
            CmsObservation ele = (CmsObservation) project.loadElement(obsid, project.getUser());
            ArrayList<Long> eventIds = ele.getEventIds();
            for (long eventid : eventIds) {
                if (lockedIds.contains(eventid)) {
                    lockedEvent = true;
                    break;
                }
            }
            if (lockedEvent) {
                lockedElements.add(ele);
            } else {
                deleteElements.add(ele);
            }
        }

        for (CmsElement element : deleteElements) {
            sbDeleted.append("\n  - ").append(element.getTitle());
        }

        if (!lockedElements.isEmpty()) {
            for (CmsElement element : lockedElements) {
                sbLocked.append("\n  - ").append(element.getTitle());
            }
        }

        boolean remove = false;
        // The "MZ" suffix selects the message key used for more than one element.
        boolean mz1 = deleteElements.size() > 1;
        boolean mz2 = lockedElements.size() > 1;
        StringBuilder message = new StringBuilder();
        if (deleteElements.size() > 0) {
            // Up to five titles are listed. Six or more show only the count, for example "6".
            if (deleteElements.size() < 6) {
                message.append(MessageFormat.format(bundle.getString("DeleteObservationAction.deleteObservation" + (mz1 ? "MZ" : "")), sbDeleted.toString()));
            } else {
                message.append(MessageFormat.format(bundle.getString("DeleteObservationAction.deleteObservationMany"), deleteElements.size()));
            }
        }

        if (lockedElements.size() > 0) {
            if (deleteElements.size() > 0) {
                message.append("\n\n");
            }
            if (lockedElements.size() < 6) {
                message.append(MessageFormat.format(bundle.getString("DeleteObservationAction.lockedObservation" + (mz2 ? "MZ" : "")), sbLocked.toString())).append(sbLocked.toString());
            } else {
                message.append(MessageFormat.format(bundle.getString("DeleteObservationAction.lockedObservationMany"), lockedElements.size()));
            }
        }

        // With nothing deletable only a warning is shown and remove stays false, so nothing is
        // trashed.
        if (deleteElements.size() > 0) {
            remove = Dialogs.getInstance().showConfirmDialog(message.toString(), "Beobachtungen löschen");
        } else {
            Dialogs.getInstance().showWarningDialog(message.toString());
        }

        ArrayList<Long> deletedObservations = new ArrayList<>();
        if (remove) {
            // Asked before trashing. The answer decides whether locations left without
            // observations are removed as well.
            boolean removeLocations = ThemisApplication.getInstance().getDialog().showConfirmDialog("Sollen die zugehörigen Gegenstände ohne verbleibende Beobachtungen auch gelöscht werden?");
            ArrayList<Long> locationIds = new ArrayList<>();
            for (CmsElement del : deleteElements) {
                deletedObservations.add(del.getId());
                locationIds.add(project.getDatastorage().getRelationIdsFromFirst(del.getId(), "locationobservation", false));
                del.moveToTrash();
            }
            // locations left without (untrashed) observations go to the trash as well
            for (long locId : locationIds) {
                if (removeLocations && locId >= 0 && project.getDatastorage().getRelationIdsTo(locId, "locationobservation", false).isEmpty()) {
                    CmsElement loc = project.loadElement(locId, project.getUser());
                    if (loc != null) {
                        loc.moveToTrash();
                    }
                }
            }
            // Both notifications carry the deleted observation ids.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_DELETED.setReference(deletedObservations));
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_DELETED.setReference(deletedObservations));
        }
    }
}
