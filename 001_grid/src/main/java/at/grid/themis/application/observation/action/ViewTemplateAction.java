/*
 * Ribbon toggle action for the template view, built from the package bundle key
 * CTL_ViewTemplateAction, the templates icon and the string TOP; each action event delegates to
 * ViewHelper.showTemplates.
 */
package at.grid.themis.application.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewTemplateAction extends ToggleRibbonAction implements
      ActionListener
{
   /**
    * Returns a new instance on every call; nothing is cached or shared between callers.
    */
   public static ViewTemplateAction getRibbonProjectInstance()
   {
      return new ViewTemplateAction();
   }

   public ViewTemplateAction()
   {
      super(ResourceBundle.getBundle("at/grid/themis/application/observation/action/Bundle"),
            "CTL_ViewTemplateAction",
            "at/grid/themis/application/media/templates.gif",
            "TOP");

   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      ViewHelper.showTemplates();
   }
}
