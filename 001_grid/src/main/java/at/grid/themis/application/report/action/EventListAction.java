/*
 * Swing action that checks for an open project and, when none is open, shows a localized
 * no-project warning.
 */
package at.grid.themis.application.report.action;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class EventListAction extends AbstractAction
{
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    @Override
    public void actionPerformed(ActionEvent e)
    {

        // The project is read once when the action is built; a null project and a closed one both
        // lead to the warning.
        if ((project != null) && (project.isOpen()))
        {
            boolean done = false;


        }
        else Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
    }

}
