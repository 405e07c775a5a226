/*
 * Turns on select-all in the current project's selection manager each time it fires, passing
 * itself as the source; the project is looked up at call time.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selects all observations of the current project.
 */
public final class SelectAllObservationsAction implements ActionListener {

    public SelectAllObservationsAction() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ThemisApplication.getInstance().getProject().getSelectionManager()
                .setSelectAll(true, this);
    }
}
