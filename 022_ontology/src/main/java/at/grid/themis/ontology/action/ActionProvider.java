/*
 * Dispatches actions to registered listeners, choosing the editor list when the target is EDITOR
 * and the general list otherwise. Dispatch is synchronized on the provider. A flag held for the
 * length of the loop drops unforced actions that a listener raises on the same provider, and an
 * inactive provider drops unforced actions too.
 */
package at.grid.themis.ontology.action;

import java.util.ArrayList;

public class ActionProvider {
	public enum Target {
		COMMAND, GUI, EDITOR
	}
	
	ArrayList<ThemisActionListener> listeners = new ArrayList<ThemisActionListener>();
	ArrayList<ThemisActionListener> listenersEditor = new ArrayList<ThemisActionListener>();
	protected boolean secondaryAction = false;
	boolean active = true;
	protected Target target = Target.GUI;
	
	public void setTarget(Target t) {
		target = t;
	}
	
	public ArrayList<ThemisActionListener> getListeners() {
		return new ArrayList<ThemisActionListener>(listeners);
	}
	
	public ArrayList<ThemisActionListener> getListenersEditor() {
		return new ArrayList<ThemisActionListener>(listenersEditor);
	}
	
	/**
	 * COMMAND and GUI both fall through to the general list; only EDITOR uses the editor list.
	 */
	public ArrayList<ThemisActionListener> getRelevantListeners() {
		switch (target) {
		case EDITOR:
			return getListenersEditor();
		default:
			return getListeners();
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void register(ThemisActionListener listener) {
		listeners.add(listener);
	}
	
	public void registerEditor(ThemisActionListener listener) {
		listenersEditor.add(listener);
	}

	public synchronized void invokeAction(ThemisAction a) {
		if (!isActive()) return;
		
		invokeAction(a, false);
	}

	public synchronized void invokeAction(ThemisAction a, boolean force) {
		// actions triggered from within a listener are ignored unless forced
		if ((!isActive() || secondaryAction) && !force) return;
		secondaryAction = true;
		
		try {
			// The loop runs over a copy, so a listener registered during dispatch is first called
			// on the next action.
			for (ThemisActionListener listener : getRelevantListeners()) {
				listener.onAction(a);
			}
		} finally {
			secondaryAction = false;
		}
		// Reached only when no listener threw; an exception still clears the flag but skips reset.
		a.reset();
	}
}
