package at.grid.themis.ontology.action;

/**
 * Action run by a dialog (save, close, cancel); the result tells the caller whether it succeeded,
 * e.g. whether the dialog may close. One abstract method, so a lambda can implement it.
 */
public interface SimpleActionWithReturn {

	/**
	 * @return false on failure
	 */
	public boolean execute();
}
