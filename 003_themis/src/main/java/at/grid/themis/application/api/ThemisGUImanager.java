/*
 * Overrides setTitle to show the title from getWindowTitle in the main window, working the text
 * out on the calling thread and changing the frame only on the event thread.
 */
package at.grid.themis.application.api;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.api.OntologyGUImanager;

import javax.swing.SwingUtilities;

/**
 * GUI manager of the desktop program: shows the window title built by OntologyGUImanager in the
 * main window.
 */
public class ThemisGUImanager extends OntologyGUImanager {

	public ThemisGUImanager(ThemisApplication app) {
		super(app);
	}

	/**
	 * Called after opening or closing a project and after licence changes; may come from a
	 * background task, so the frame is changed on the event thread.
	 */
	@Override
	public void setTitle() {
		// The text is built before any hand-over, so it reflects the state at the moment of the
		// call.
		final String title = getWindowTitle();
		Runnable r = () -> THEMIS.getMainWindow().setTitle(title);
		// On the event thread the title changes at once, before setTitle returns.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
