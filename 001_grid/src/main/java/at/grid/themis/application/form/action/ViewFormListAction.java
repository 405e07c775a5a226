/*
 * Ribbon toggle action that shows the form list window when triggered, using the form action
 * bundle and the form icon.
 */
package at.grid.themis.application.form.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ViewFormListAction extends ToggleRibbonAction implements ActionListener {

    public ViewFormListAction(String displayName) {
        super(ResourceBundle.getBundle("at/grid/themis/application/form/action/Bundle"), displayName, "at/grid/themis/application/media/action_formular.png", "TOP");
    }
    
    /**
     * Each call returns a new action built with the CTL_ViewFormListAction display-name key.
     */
    public static ViewFormListAction getFormInstance(){
        return new ViewFormListAction("CTL_ViewFormListAction");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ViewHelper.showFormList();
	}


}
