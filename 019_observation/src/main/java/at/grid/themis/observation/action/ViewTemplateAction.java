/*
 * Ribbon action that brings up the TemplateTopComponent view through ViewHelper.
 */
package at.grid.themis.observation.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewTemplateAction extends ToggleRibbonAction implements ActionListener {

    /**
     * Each call returns a new instance built by the public constructor, so it is the same as
     * calling new ViewTemplateAction().
     */
    public static ViewTemplateAction getRibbonProjectInstance() {
        return new ViewTemplateAction();
    }

    public ViewTemplateAction() {

        super(ResourceBundle.getBundle("at/grid/themis/observation/action/Bundle"), "CTL_ViewTemplateAction", "at/grid/themis/observation/media/templates.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewHelper.enableTopComponent("TemplateTopComponent");
    }
}
