/*
 * Forwards every action event to ThemisActions.showObservationInPlan, which decides what is shown;
 * this listener does no license or selection check of its own.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the selected observation in the plan.
 */
public final class LocateInPlanAction implements ActionListener {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    @Override
    public void actionPerformed(ActionEvent e) {
        ThemisActions.showObservationInPlan();
    }

}
