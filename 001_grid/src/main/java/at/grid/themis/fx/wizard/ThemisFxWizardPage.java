package at.grid.themis.fx.wizard;

import at.grid.themis.fx.ThemisFxPanel;

/**
 * Holding to information, which makes a wizard page: The title and its
 * corresponding panel.
 * 
 */
public class ThemisFxWizardPage {
	/**
	 * Label in the navigation list. In wizards with Prev/Next it is prefixed with the position,
	 * e.g. "2. ".
	 */
	private final String title;
	/**
	 * The wizard initialises, populates and applies this panel, and shows it when the page is
	 * selected.
	 */
	private final ThemisFxPanel panel;

	/**
	 * Wizard page, consisting of a title to be displays and the corresponding
	 * panel.
	 * 
	 * @param title
	 *            The title of a wizard page.
	 * @param panel
	 *            The reference to a panel.
	 */
	public ThemisFxWizardPage(String title, ThemisFxPanel panel) {
		super();

		this.title = title;
		this.panel = panel;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the panel
	 */
	public ThemisFxPanel getPanel() {
		return panel;
	}
}
