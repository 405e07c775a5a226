/*
 * Moves selected observations to the trash after confirmation, but holds back any observation
 * linked to a signed event. actionPerformed first collects the ids of the project's signed events.
 * It then loads each selected observation and sorts it into a delete list or a locked list,
 * depending on whether any of its event ids is among the signed ones. From both lists it builds a
 * single message and asks for confirmation when something can be deleted; when everything is
 * locked it only shows a warning. After confirmation, each deletable element is trashed, and
 * OBSERVATION_DELETED and LOCATION_DELETED are invoked with the trashed ids.
 */
package at.grid.themis.application.observation.action;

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
 * Moves the selected observations to the trash, except those linked to a
 * locked event.
 */
public final class DeleteObservationAction extends ToggleRibbonAction
        implements ActionListener {

    /**
     * Both fields are read when the action is constructed, so each click uses the project that was
     * current at that time.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    public DeleteObservationAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"),
                "CTL_DeleteObservationAction",
                "at/grid/themis/application/media/action_remove.gif", "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // With no selected observations the method ends here, without showing a warning.
        if (project.getSelectionManager()
                .hasSelectedObservationIds()) {
            // Only the ids of the signed-event summaries are kept, because each observation is
            // matched against them by event id.
            ArrayList<CmsElementSummary> eventsLocked = project.getEventsSigned();
            ArrayList<Long> lockedIds = new ArrayList<Long>();
            for(CmsElementSummary ele : eventsLocked){
                lockedIds.add(ele.getId());
            }
            
            ArrayList<Long> sel = project.getSelectionManager()
                    .getSelectedObservationIds();
            StringBuilder sbDeleted = new StringBuilder();
            StringBuilder sbLocked = new StringBuilder();
            ArrayList<CmsElement> deleteElements = new ArrayList<CmsElement>();
            ArrayList<CmsElement> lockedElements = new ArrayList<CmsElement>();
            for (long obsid: sel) {
                boolean lockedEvent = false;
                // Each selected id is loaded with the project user and cast to CmsObservation.
                CmsObservation ele = (CmsObservation) project.loadElement(obsid,project.getUser());
                ArrayList<Long> eventIds = ele.getEventIds();
                // One signed event is enough to lock the observation, so the scan stops at the
                // first match.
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
            // These flags choose the plural message key by appending "MZ" when a list has more
            // than one element; three deletable observations use
            // "DeleteObservationAction.deleteObservationMZ".
            final boolean mz1 = deleteElements.size() > 1;
            final boolean mz2 = lockedElements.size() > 1;
            final StringBuilder message = new StringBuilder();
            if (deleteElements.size() > 0) {
                // Up to five titles are listed by name; from six on, the "Many" key is formatted
                // with the count only, so six elements give deleteObservationMany filled with 6.
                if (deleteElements.size() < 6) {
                    message.append(MessageFormat.format(bundle
                            .getString("DeleteObservationAction.deleteObservation"
                                    + (mz1 ? "MZ" : "")),
                            new String[] { sbDeleted.toString() }));
                } else {
                    message.append( MessageFormat.format(bundle
                        .getString("DeleteObservationAction.deleteObservationMany"),
                        deleteElements.size()));
                }
            }

            if (lockedElements.size() > 0) {
                // The blank line separating the two parts is added only when both parts are
                // present.
                if (deleteElements.size() > 0) {
                    message.append("\n\n");
                }
                if (lockedElements.size() < 6) {
                    message.append(MessageFormat.format(bundle
                            .getString("DeleteObservationAction.lockedObservation"
                                        + (mz2 ? "MZ" : "")),
                            new String[] { sbLocked.toString() })).append(sbLocked.toString());
                } else {
                    message.append( MessageFormat.format(bundle
                            .getString("DeleteObservationAction.lockedObservationMany"),
                            lockedElements.size()));
                }
            }

            // Confirmation is asked only when something can be deleted; if every observation is
            // locked, a warning is shown, remove stays false, and nothing is trashed.
            if (deleteElements.size() > 0) {
                remove = Dialogs.getInstance().showConfirmDialog( message.toString(),
                        "dialog.confirm-delete-observations.title");
            } else {
                Dialogs.getInstance().showWarningDialog(message.toString());
            }
            ArrayList<Long> deletedObservations = new ArrayList<Long>();
            // The ids are gathered as each element is trashed, and the two actions are invoked
            // once after the loop with the full list, not once per element.
            if (remove) {
                for(CmsElement del : deleteElements) {
                    deletedObservations.add(del.getId());
                    del.moveToTrash();
                }
                ThemisActionProvider.getInstance().invokeAction(
                        ThemisAction.OBSERVATION_DELETED.setReference(
                                deletedObservations));
                ThemisActionProvider.getInstance().invokeAction(
                        ThemisAction.LOCATION_DELETED.setReference(
                                deletedObservations));
            }
        }
    }
}
