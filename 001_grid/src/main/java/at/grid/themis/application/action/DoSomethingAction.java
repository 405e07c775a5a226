/*
 * Despite its name, each fired event exits the platform application through the default lifecycle
 * manager, the same as the close action.
 */
package at.grid.themis.application.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.LifecycleManager;

public final class DoSomethingAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        LifecycleManager.getDefault().exit();
    }
}
