/*
 * Swing action whose enabled state follows actions broadcast by the shared action provider. It
 * starts disabled and registers itself so that onAction receives the broadcasts. A
 * create-location-point broadcast enables it, and a geometry-edit-done broadcast disables it
 * again. Triggering it shows an info dialog.
 */
package at.grid.themis.application.planviewer.action;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public final class TestContextAction extends AbstractAction implements ActionListener, ThemisActionListener {

    public TestContextAction() {

        this.setEnabled(false);
        // Registration is what routes broadcasts to onAction; within this class nothing else ever
        // enables the action.
        ThemisActionProvider.getInstance().register(this);
    }

    public TestContextAction(String title) {

        super(title);
        this.setEnabled(false);
        ThemisActionProvider.getInstance().register(this);
    }

    @Override
    public boolean isEnabled() {

        return super.isEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {

        Dialogs.getInstance().showInfoDialog("Test-Action");
    }

    @Override
    public void onAction(ThemisAction action) {

        // Any other broadcast action leaves the enabled state as it is.
        if (action.is(ThemisAction.ACTION_CREATE_LOCATION_POINT)) {

            this.setEnabled(true);
        }
        else if (action.is(ThemisAction.ACTION_GEOMETRY_EDIT_DONE)) {

            this.setEnabled(false);
        }
    }
}
