/*
 * Panel with no content that only supplies the dialog buttons: its save button calls apply, which
 * always returns true and so lets the dialog close, next to a cancel button.
 */
package at.grid.themis.fx;

import at.grid.util.ProgressHandler;

import java.awt.Dimension;

public class EmptyFxPanel extends ThemisFxPanel {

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

	Dimension panelMinimumSize = new Dimension(400, 600);

	@Override
	public Dimension getPanelMinimumSize() {
		return panelMinimumSize;
	}

	@Override
	public void addDialogButtons(ThemisFxDialog dlg) {
		dlg.addSaveButton("Speichern");
		dlg.setSaveAction(() -> apply(null));
		dlg.addCancelButton("Abbrechen");
	}

}
