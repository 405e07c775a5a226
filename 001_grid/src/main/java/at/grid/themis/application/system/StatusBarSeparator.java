package at.grid.themis.application.system;

import java.awt.Component;

import javax.swing.JLabel;

import org.openide.awt.StatusLineElementProvider;

/**
 * Adds an empty label as spacer to the status line.
 */
public class StatusBarSeparator implements StatusLineElementProvider {

    @Override
    public Component getStatusLineElement() {
        // Returns a new empty label on every call; nothing is cached.
        return new JLabel();
    }
}
