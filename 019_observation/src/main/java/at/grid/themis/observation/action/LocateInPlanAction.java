/*
 * Passes the click straight to ThemisActions.showObservationInPlan; the app and project fields are
 * filled on construction but the handler never reads them.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class LocateInPlanAction implements ActionListener {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    @Override
    public void actionPerformed(ActionEvent e) {
        ThemisActions.showObservationInPlan();
    }
}
