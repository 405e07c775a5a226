/*
 * Ribbon toggle action that, when fired, opens an 800 by 700 JavaFX-in-Swing dialog hosting the
 * project management wizard.
 */
package at.grid.themis.application.project.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.projectmanager.ProjectManageWizard;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ViewProjectAction extends ToggleRibbonAction
{
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    public ViewProjectAction()
    {
        // Passes this package's Bundle, the label key, the icon path and the position string TOP
        // to the ribbon base class.
        super(ResourceBundle.getBundle("at/grid/themis/application/project/action/Bundle"), "CTL_ViewProjectAction", "at/grid/themis/application/media/action_showProjectInfo.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("projectmanagement", 800, 700);

        // A fresh wizard is built on each click; its cancel handler is overridden so that
        // cancelling still calls apply before closing the dialog, so edits are kept rather than
        // discarded.
        ProjectManageWizard pmw = new ProjectManageWizard()
        {
            @Override
            protected void onCancel(javafx.event.ActionEvent e)
            {
                apply();
                dlg.close();
            }
        };
        dlg.setContent(pmw);
        dlg.show();
    }
}
