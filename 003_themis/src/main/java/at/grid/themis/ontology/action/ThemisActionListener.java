package at.grid.themis.ontology.action;

/**
 * Receiver of the application's ThemisActions: windows and panels register with the
 * ActionProvider, which calls onAction for every action it dispatches.
 */
public interface ThemisActionListener {

	public void onAction(ThemisAction action);
}
