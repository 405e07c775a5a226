/*
 * Removes the selected observations from the current event's planned observations, once the user
 * confirms. The guards run in this order: license denial (silent), an empty selection, no current
 * event, then a closed project. Only ids that are actually in the event's "plannedobservations"
 * relation are deleted and logged under "event_unplan". The event is saved once, after the loop.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

public final class RemoveFromPlanningAction extends ToggleRibbonAction
        implements ActionListener {

    public RemoveFromPlanningAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"),
                "CTL_RemoveFromPlanningAction",
                "at/grid/themis/application/media/removeFromPlan.gif", "MEDIUM"); 
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
        // These are looked up on every call, after the license check, so the action uses the
        // project that is current when it fires.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        ArrayList<Long> ids = project.getSelectionManager()
                .getSelectedObservationIds();
        CmsEvent ev = project.getSelectionManager()
                .getCurrentEvent();
        // The selection and current event are read before the project-open check, so with a closed
        // project the selection or event warnings can appear first.
        if (ids.isEmpty()) {
            Dialogs.getInstance().showWarningDialog("warning.noObservationsSelected");
            return;
        }
        if(ev == null) {
            Dialogs.getInstance().showWarningDialog("warning.noCurrentEvent");
            return;
        }
        if ( !project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(
                    app.getProject().getResourceText("app.core.text.noproject",
                            app.getLocale()));
            return;
        }

        // sb collects only the ids actually removed; for selected ids 4, 7 and 9 where only 7 is
        // planned, the log text becomes "7 ".
        StringBuilder sb = new StringBuilder();
        boolean remove = false;

        // The confirmation text counts every selected id, including ids that are not planned in
        // the event.
        remove = Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(
                        ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
                                .getString("ObservationListTopComponent.removeFromPlanningPlural.text"),
                        ids.size(), ev.getTitle()),
                ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
                        .getString("ObservationListTopComponent.removeFromPlanningShort.text"));
        
        if (remove) {

            for (long id : ids) {
                // Ids not in the relation are skipped, so they are neither deleted nor logged.
                if (ev.getRelationAttribute("plannedobservations")
                        .contains(id)) {
                    ev.getRelationAttribute("plannedobservations")
                            .delete(id);
                    sb.append(id + " ");
                }
            }
            // The event is saved once, even when none of the ids was planned; the log entry then
            // gets an empty id string.
            ev.save();
            project.createActionLog( "event_unplan", ev.getId(),sb.toString());
        }

    }

}
