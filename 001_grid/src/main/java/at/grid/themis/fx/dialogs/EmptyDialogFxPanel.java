/*
 * Supplies a dialog panel with no content: initialise, populate and apply do nothing and apply
 * reports success, while the dialog gets save and cancel buttons and a minimum size of 300 by 300.
 */
package at.grid.themis.fx.dialogs;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

public class EmptyDialogFxPanel extends ThemisFxPanel
{
	@Override
    public ThemisFxPanel initialise()
    {
        return this;
    }

	@Override
    public ThemisFxPanel populate( ProgressHandler ph )
    {
        return this;
    }

	@Override
    public boolean apply( ProgressHandler ph )
    {
        return true;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg)
    {
        dlg.addSaveButton("Speichern");
        // Save runs apply with no progress handler.
        dlg.setSaveAction(() -> apply(null) );
        dlg.addCancelButton("Abbrechen");
    }

    @Override
    public Dimension getPanelMinimumSize()
    {
        return EmptyDialogFxPanel.minimumPanelSize;
    }

    private static Dimension minimumPanelSize = new Dimension(300, 300);
}
