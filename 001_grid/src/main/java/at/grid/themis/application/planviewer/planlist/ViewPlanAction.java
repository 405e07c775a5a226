/*
 * Ribbon toggle action whose label key CTL_ViewPlanAction, icon path and the MEDIUM setting are
 * passed to the superclass. Performing it opens the plan list through ViewHelper.
 */
package at.grid.themis.application.planviewer.planlist;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ViewPlanAction extends ToggleRibbonAction {
    
    public ViewPlanAction() {
        // The label text is taken from the planlist package bundle, the same one
        // CreateBuildingPanel uses.
        super(ResourceBundle.getBundle("at/grid/themis/application/planviewer/planlist/Bundle"), 
              "CTL_ViewPlanAction", 
              "at/grid/themis/application/media/action_viewPlan.gif", 
              "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        ViewHelper.showPlanList();
    }
}
