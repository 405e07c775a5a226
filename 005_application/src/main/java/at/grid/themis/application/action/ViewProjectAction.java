/*
 * Ribbon toggle action that brings the project view forward. Its label key, icon path and "TOP"
 * value go to ToggleRibbonAction. Pressing it enables the project view through ViewHelper, which
 * closes the other switching views first.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ViewProjectAction extends ToggleRibbonAction {
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    
    public ViewProjectAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), 
                            "CTL_ViewProjectAction", "at/grid/themis/application/media/action_showProjectInfo.gif", "TOP");
    }
            
    @Override
    public void actionPerformed(ActionEvent e) {
        // The literal equals the tag of TC.PROJECT.
        ViewHelper.enableTopComponent("ProjectTopComponent");
    }
}
