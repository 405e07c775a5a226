/*
 * One callback; what the object holds is up to the firing component.
 */
package at.grid.gui.event;

/**
 * Receives the actions of a GUI component together with their data object.
 */
public interface ActionListener {

	void onAction(Action action, Object object);
}
