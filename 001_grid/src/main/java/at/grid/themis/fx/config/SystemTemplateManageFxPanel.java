/*
 * A panel that builds no content, does nothing on populate, always reports success from apply,
 * adds no dialog buttons and asks for a minimum size of 300 by 500.
 */
package at.grid.themis.fx.config;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

/**
 * Dialog for system template management.
 */
public class SystemTemplateManageFxPanel extends ThemisFxPanel {

    @Override
    public ThemisFxPanel initialise() {
        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        return true;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(300, 500);
    }
}
