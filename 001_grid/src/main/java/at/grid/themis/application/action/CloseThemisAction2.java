/*
 * Listener that shuts down the whole NetBeans platform application through the default lifecycle
 * manager each time it is fired.
 */
package at.grid.themis.application.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.LifecycleManager;

public final class CloseThemisAction2 implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        LifecycleManager.getDefault().exit();
    }
}
