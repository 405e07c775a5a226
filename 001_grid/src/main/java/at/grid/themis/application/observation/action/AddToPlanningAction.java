/*
 * Adds the observations selected in the project to the planned observations of the current event,
 * once the user confirms. actionPerformed runs its guards in a fixed order: license denial, a
 * closed project, an empty selection, then no current event. Each guard returns before anything
 * changes. After confirmation, the ids are written into the event's "plannedobservations"
 * relation, the event is saved once, and an "event_plan" action log entry records the ids that
 * were actually added.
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

public final class AddToPlanningAction extends ToggleRibbonAction
        implements ActionListener {

    public AddToPlanningAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"),
                "CTL_AddToPlanningAction",
                "at/grid/themis/application/media/addToPlan.gif", "MEDIUM"); 
    }
    
  

    @Override
    public void actionPerformed(ActionEvent e) {
        // The application and project are looked up on every call, so the action always works on
        // the project that is current when it fires.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // The license check runs first, and a denied user returns silently without any dialog.
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) ||ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }
          if ( !project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(
                    app.getProject().getResourceText("app.core.text.noproject",
                            app.getLocale()));
            return;
        }

        ArrayList<Long> ids = project.getSelectionManager()
                .getSelectedObservationIds();
        CmsEvent ev = project.getSelectionManager()
                .getCurrentEvent();
        // The selection is checked before the current event, so when both are missing only the
        // no-observations warning appears.
        if (ids.isEmpty()) {
            Dialogs.getInstance().showWarningDialog("warning.noObservationsSelected");
            return;
        }
        if(ev == null) {
            Dialogs.getInstance().showWarningDialog("warning.noCurrentEvent");
            return;
        }
        // sb collects only the ids that are really added, each followed by a space; for selected
        // ids 4, 7 and 9 with 7 already planned, the log text becomes "4 9 ".
        StringBuilder sb = new StringBuilder();
        boolean add = false;

        // The confirmation text is formatted with the number of selected ids and the event title,
        // so ids that are already planned are still counted in the message.
        add = Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(
                        ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
                                .getString("ObservationListTopComponent.addToPlanningPlural.text"),
                        ids.size(), ev.getTitle()),
                ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
                        .getString("ObservationListTopComponent.addToPlanningShort.text"));
        
        if (add) {
            for (long id : ids) {
                // An id already in the relation is skipped, so it is neither added a second time
                // nor written to the log.
                if (ev.getRelationAttribute("plannedobservations")
                        .contains(id)) {
                    continue;
                }
                ev.getRelationAttribute("plannedobservations").add(id);
                sb.append(id + " ");
            }
            // The event is saved once after the loop, even when every id was already planned; the
            // log entry then gets an empty id string.
            ev.save();
            project.createActionLog( "event_plan", ev.getId(),sb.toString());
            
        }

    }

  

}
