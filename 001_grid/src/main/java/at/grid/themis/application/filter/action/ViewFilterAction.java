/*
 * Brings the filter window to the front from the ribbon. The static factory builds the action with
 * the CTL_ViewFilterAction label key. On each click, the NetBeans window manager is searched for
 * the component with id FilterNewTopComponent, which is then opened and given focus.
 */
package at.grid.themis.application.filter.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 *
 * Opens the filter window
 */
public final class ViewFilterAction extends ToggleRibbonAction implements ActionListener {

    // factory method
    public static ViewFilterAction getFilterInstance() {

        return new ViewFilterAction("CTL_ViewFilterAction");
    }

    public ViewFilterAction(String displayName) {

        super(
                ResourceBundle.getBundle("at/grid/themis/application/filter/action/Bundle"), 
                displayName, 
                "at/grid/themis/application/media/action_viewFilter.gif", 
                "TOP");

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        TopComponent tc = WindowManager.getDefault().findTopComponent("FilterNewTopComponent");
        // findTopComponent returns null when no component has that id, so the click then does
        // nothing.
        if (tc == null) {
            return;
        }
        tc.open();
        // Called after open so the window is showing before it is made the active one.
        tc.requestActive();
    }

}
