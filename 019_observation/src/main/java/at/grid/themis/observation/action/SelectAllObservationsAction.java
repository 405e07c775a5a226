/*
 * Forwards the click to the shared ThemisActionProvider as OBSERVATION_SELECT_ALL, with no licence
 * or project check beforehand.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.action.ThemisAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class SelectAllObservationsAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SELECT_ALL);
    }
}
