/*
 * Ribbon action that opens the support dialog: the constructor hands the base class a resource
 * bundle, a label key, an icon path and "TOP", and each invocation builds and shows a new
 * SupportPanel.
 */
package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.support.SupportPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class ViewSupportAction extends DefaultRibbonAction {

    /**
     * Returns a fresh action on each call, not a shared one.
     */
    public static ViewSupportAction getSupportInstance() {
        return new ViewSupportAction();
    }

    public ViewSupportAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"), "CTL_ViewSupportAction", "at/grid/themis/application/media/question-mark.gif", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new SupportPanel().showDialog();
    }
}
