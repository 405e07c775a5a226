/*
 * Ribbon toggle action for the checklist view: the constructor hands ToggleRibbonAction the
 * package bundle, the key CTL_ShowObservationControlAction, the checklist icon path and the string
 * TOP, and each action event just delegates to ViewHelper.showChecklist.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * shows the checklist view
 * 
 */
public final class ShowObservationControlAction extends ToggleRibbonAction implements
        ActionListener
{
   public ShowObservationControlAction()
   {
      super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"),
            "CTL_ShowObservationControlAction",
            "at/grid/themis/application/media/checklist.gif", "TOP");

   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      ViewHelper.showChecklist();
   }
}
