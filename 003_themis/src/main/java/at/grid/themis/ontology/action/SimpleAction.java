package at.grid.themis.ontology.action;

import at.grid.util.ProgressHandler;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface SimpleAction {
	/**
	 * ThemisAction with no action attached to it. Gets executed right away, and
	 * should NOT block! (no user interaction for example)
	 * 
	 * @param ph reports the progress of the work
	 */
	public void execute(ProgressHandler ph);
}
