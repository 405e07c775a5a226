/*
 * Window component that places a LocationListPanel in the centre of a border layout, takes its
 * title and tooltip from the package bundle and logs the start and end of its construction. When
 * it is opened it refreshes the list, but only if a project is open. Selection requests are passed
 * straight through to the panel.
 */
package at.grid.themis.application.observation;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.BorderLayout;
import java.util.Properties;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Top component which displays the location list.
 */
@TopComponent.Description(
        preferredID = "LocationListTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class LocationListTopComponent extends TopComponent {

	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle");
	LocationListPanel panel;

	public LocationListTopComponent() {
		ThemisApplication.getInstance().getProject().getLogger().
				info("initialising " + this.getClass().getName() + " ...");
		initComponents();
		setName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
				.getString("CTL_LocationListTopComponent"));
		setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
				.getString("HINT_LocationListTopComponent"));
		// FALSE leaves closing enabled, so the user may close this window, unlike the observation
		// control window.
		this.putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.FALSE);
		// The panel is added after initComponents has set the BorderLayout, which the CENTER
		// constraint relies on.
		panel = new LocationListPanel(this, false);
		this.add(panel, BorderLayout.CENTER);
		ThemisApplication.getInstance().getProject().getLogger().
				info("... done initialising " + this.getClass().getName() +
						" - Version " + ThemisProject.VERSION);
	}

	private void initComponents() {

		setLayout(new BorderLayout());
	}

	/** Checks or unchecks every entry of the location list. */
	public void selectAllLocations(boolean setSelected) {
		panel.selectAllLocations(setSelected);
	}

	@Override
	public void componentOpened() {
		// Without an open project the list is left unchanged.
		if (ThemisApplication.getInstance().getProject().isOpen()) {
			panel.updateLocationList();
		}
	}

	@Override
	public void componentClosed() {
	}

	/**
	 * Only a fixed version marker is persisted.
	 */
	void writeProperties(Properties p) {
		p.setProperty("version", "1.0");
	}

	void readProperties(Properties p) {
		p.getProperty("version");
	}
}
