/*
 * Pairs the title shown in the wizard's navigation list with the panel displayed when that page is
 * selected.
 */
package at.grid.themis.ontology.javafx.wizard;

import at.grid.themis.ontology.javafx.ThemisFxPanel;

public class ThemisFxWizardPage {
	private final String title;
	private final ThemisFxPanel panel;

	public ThemisFxWizardPage(final String title, final ThemisFxPanel panel) {
		this.title = title;
		this.panel = panel;
	}

	public String getTitle() {
		return title;
	}

	public ThemisFxPanel getPanel() {
		return panel;
	}


}
