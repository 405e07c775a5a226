package at.grid.themis.ontology.action;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface SimpleAction {
	/**
	 * ThemisAction with no action attached to it. Gets executed right away, and
	 * should NOT block! (no user interaction for example)
	 * 
	 * @return false on failure
	 */
	public boolean execute();
}
