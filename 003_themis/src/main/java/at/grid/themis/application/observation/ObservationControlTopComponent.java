/*
 * Window component that places an ObservationEditPanel in the centre of a border layout and
 * disables closing. The constructor logs the start and end of initialisation to the project
 * logger, takes title and tooltip from the package bundle, runs initComponents and only then adds
 * the panel. Persistence writes a fixed version marker.
 */
package at.grid.themis.application.observation;

import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.windows.TopComponent;

/**
 * Top component which hosts the observation edit panel.
 */
@TopComponent.Description(
        preferredID = "ObservationControlTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ObservationControlTopComponent extends TopComponent {

	ObservationEditPanel panel;
	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle");

	public ObservationControlTopComponent() {
		ThemisApplication.getInstance().getProject().getLogger().
				info("initialising " + this.getClass().getName() + " ...");
		initComponents();
		setName(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
				.getString("CTL_ObservationControlTopComponent"));
		setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
				.getString("HINT_ObservationControlTopComponent"));
		// TRUE disables closing, so this window stays open for as long as the application runs.
		this.putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
		// The panel is added after initComponents has installed the BorderLayout that the CENTER
		// constraint needs.
		panel = new ObservationEditPanel();
		this.add(panel, BorderLayout.CENTER);
		ThemisApplication.getInstance().getProject().getLogger().
				info("... done initialising " + this.getClass().getName() +
						" - Version " + ThemisProject.VERSION);
	}

	private void initComponents() {

		panelAttributesScroll = new JScrollPane();
		panelAttributes = new JPanel();
		fldObservationScroll = new PDControlScrollPane();
		fldObservation = new JEditorPane();

		panelAttributesScroll.setBorder(null);
		// Height is capped at 300 while width is effectively unbounded at 32767.
		panelAttributesScroll.setMaximumSize(new Dimension(32767, 300));
		panelAttributesScroll.setMinimumSize(new Dimension(23, 1));

		panelAttributes.setLayout(new GridBagLayout());
		panelAttributesScroll.setViewportView(panelAttributes);

		fldObservationScroll.setMinimumSize(new Dimension(100, 100));
		fldObservationScroll.setPreferredSize(new Dimension(200, 300));
		fldObservationScroll.setRequestFocusEnabled(false);

		// The pane is read-only and renders its text as HTML in the text field font.
		fldObservation.setEditable(false);
		fldObservation.setContentType("text/html"); // NOI18N
		fldObservation.setFont(THEMIS.fontTextfield);
		fldObservationScroll.setViewportView(fldObservation);

		// Preferred size of the whole component is 460 by 592 pixels.
		setPreferredSize(new Dimension(460, 592));
		setLayout(new BorderLayout());
	}

	/**
	 * Unlike the location list window, opening triggers no refresh here.
	 */
	@Override
	public void componentOpened() {
	}

	@Override
	public void componentClosed() {
	}

	void writeProperties(Properties p) {
		p.setProperty("version", "1.0");
	}

	void readProperties(Properties p) {
		p.getProperty("version");
	}

	private JEditorPane fldObservation;
	private JScrollPane fldObservationScroll;
	private JPanel panelAttributes;
	private JScrollPane panelAttributesScroll;
}
