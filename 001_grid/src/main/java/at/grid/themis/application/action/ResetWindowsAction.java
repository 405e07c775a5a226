/*
 * Ribbon button that delegates to the platform's built-in window layout reset; the constructor
 * passes the label key, icon path and size name to the ribbon base class.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Action;

import org.openide.awt.Actions;

public final class ResetWindowsAction extends DefaultRibbonAction implements ActionListener {

    public ResetWindowsAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"),
                "CTL_ResetWindowsAction",
                "at/grid/themis/application/media/action_resetWindows.gif",
                "MEDIUM");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // look up the platform's own reset action by category and id
        Action action = Actions.forID("Window", "org.netbeans.core.windows.actions.ResetWindowsAction");

        // forID gives null when nothing is registered under that category and id, so a failed
        // lookup is only reported on standard output.
        if (action != null) {
            // The platform action is invoked with a null event rather than the ribbon's own event.
            action.actionPerformed(null);
        } else {
            System.out.println("Reset Windows action not found!");
        }
    }
}
