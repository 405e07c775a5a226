/*
 * Opens the project management wizard from a ribbon toggle button, unless the license denies the
 * action to viewers. The wizard is hosted in an 800 by 700 JavaFX-in-Swing dialog over the main
 * window, and its cancel handler applies the wizard's changes before closing.
 */
package at.grid.themis.application.project.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.projectmanager.ProjectManageWizard;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ViewProjectAction extends ToggleRibbonAction {

    /**
     * Both fields are filled once, when the action object is constructed, from the application
     * singleton.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    public ViewProjectAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/project/action/Bundle"), "CTL_ViewProjectAction", "at/grid/themis/application/media/action_showProjectInfo.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Viewer-restricted sessions return here silently, so no dialog is created.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        final JavaFxSwingDialog dlg = new JavaFxSwingDialog("projectmanagement", 800, 700).setParentFrame(THEMIS.getMainWindow());
        ProjectManageWizard pmw = new ProjectManageWizard() {
            // Cancel is overridden so that it still calls apply() before closing, so edits made in
            // the wizard are kept rather than discarded.
            protected void onCancel(javafx.event.ActionEvent e) {
                apply();
                dlg.close();
            }
        };
        dlg.setContent(pmw);
        dlg.show();

    }
}
