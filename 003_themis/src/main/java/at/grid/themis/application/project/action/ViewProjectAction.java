/*
 * Ribbon action that, unless the license denies it for viewers, opens the project management
 * wizard as a Swing dialog over the main window. Once that call returns, it sends
 * PROJECT_DETAILS_CHANGED so listeners can refresh.
 */
package at.grid.themis.application.project.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.fx.project.ProjectManageFxWizard;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to manage project properties
 */
public final class ViewProjectAction extends ToggleRibbonAction {

	public ViewProjectAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/project/action/Bundle"),
				"CTL_ViewProjectAction", "at/grid/themis/application/media/action_showProjectInfo.gif", "TOP");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Viewer licenses end the action silently, with no dialog and no change event.
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		ThemisFxPanel pmw = new ProjectManageFxWizard().populate();
		// The event below is sent once this call returns, whatever the user did in the wizard.
		pmw.showAsSwingDialog(THEMIS.getMainWindow());
		// notify listeners that the project details may have changed
		ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_DETAILS_CHANGED);
	}
}
