package at.grid.gui.event;

import java.util.ArrayList;

/**
 * Hands the actions of a GUI component to all registered listeners.
 */
public class ActionProvider {

	private final ArrayList<ActionListener> listeners = new ArrayList<>();

	public void register(ActionListener listener) {
		listeners.add(listener);
	}

	public void invokeAction(Action action, Object object) {
		// a copy, so listeners may register others while the action is delivered
		for (ActionListener l : new ArrayList<>(listeners)) {
			l.onAction(action, object);
		}
	}

	/** Same, with the screen position of the mouse event, readable by action.getX/getY. */
	public void invokeAction(Action action, Object object, int x, int y) {
		action.setPosition(x, y);
		invokeAction(action, object);
	}
}
