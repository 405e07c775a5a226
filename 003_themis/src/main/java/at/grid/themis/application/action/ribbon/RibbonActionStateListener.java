/*
 * Each action in the Actions folder carries, under a ThemisAction code, the name of the state it
 * takes when that code fires. install applies the INITIAL_ACTION states once and then registers a
 * single listener. onAction turns the fired code into a string key and applies the matching state,
 * but only to actions marked HAS_ACTION. The folder is looked up again on every call.
 */
package at.grid.themis.application.action.ribbon;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;

import javax.swing.Action;

import org.openide.util.lookup.Lookups;

/**
 * Applies the states that the actions of the layer's Actions folder carry (RibbonItemAction
 * ENABLE, DISABLE, HIDE and the TOGGLE_* values, keyed by the ThemisAction code) when that
 * action code fires; INITIAL_ACTION is applied once at start.
 */
public class RibbonActionStateListener implements ThemisActionListener {

	/**
	 * Applies every action's initial state and registers the listener with the action provider.
	 */
	public static void install() {
		for (Action a : actions()) {
			apply(a, a.getValue(RibbonItemAction.INITIAL_ACTION));
		}
		ThemisApplication.getInstance().getActionProvider().register(new RibbonActionStateListener());
	}

	private static Iterable<? extends Action> actions() {
		return Lookups.forPath("Actions").lookupAll(Action.class);
	}

	@Override
	public void onAction(ThemisAction action) {
		// Appending an empty string turns the code into the string form under which the states are
		// stored as action values.
		String code = action.getAction() + "";
		for (Action a : actions()) {
			// Boolean.TRUE.equals treats a missing or non-Boolean value as false, so such actions
			// are skipped.
			if (Boolean.TRUE.equals(a.getValue(RibbonItemAction.HAS_ACTION))) {
				apply(a, a.getValue(code));
			}
		}
	}

	private static void apply(Action a, Object state) {
		// A null state means the action has no entry for this code and stays as it is.
		if (state == null) {
			return;
		}
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();
		switch (state.toString()) {
			case RibbonItemAction.ENABLE:
				a.setEnabled(true);
				break;
			case RibbonItemAction.DISABLE:
			// HIDE only disables here, the same as DISABLE.
			case RibbonItemAction.HIDE:
				a.setEnabled(false);
				break;
			case RibbonItemAction.TOGGLE_BARCODE:
				// Enabled only while a project is open and its barcode location attribute is in
				// use.
				a.setEnabled(project.isOpen() && app.getSettings().getLocationAttribute("barcode").isUsed());
				break;
			case RibbonItemAction.TOGGLE_OBSERVATION_ACTIONS:
				// Enabled only while a project is open and at least one observation is selected.
				a.setEnabled(project.isOpen() && project.getSelectionManager().hasSelectedObservationIds());
				break;
			// Unknown state names are ignored.
			default:
				break;
		}
	}
}
