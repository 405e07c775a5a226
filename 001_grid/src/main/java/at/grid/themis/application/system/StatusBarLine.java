package at.grid.themis.application.system;

import java.awt.Component;

import org.openide.awt.StatusLineElementProvider;

/**
 * Adds the status bar panel as element to the status line.
 */
public class StatusBarLine implements StatusLineElementProvider {
    /**
     * Component of the status bar panel.
     */
    private Component component = StatusBarPanel.getInstance().getComponent();

    @Override
    public Component getStatusLineElement() {
        // Always returns the singleton panel's component, so every provider instance shows the
        // same panel.
        return this.component;
    }
}
