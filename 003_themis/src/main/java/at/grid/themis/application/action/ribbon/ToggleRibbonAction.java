/*
 * Base for ribbon actions that start disabled, switch on when a project opens and switch off when
 * it closes, all through action properties set in the constructor.
 */
package at.grid.themis.application.action.ribbon;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;

import java.util.ResourceBundle;

public abstract class ToggleRibbonAction extends DefaultRibbonAction {

	/**
	 * Application and project are fetched once, when the action is constructed.
	 */
	protected final ThemisApplication app = ThemisApplication.getInstance();
	protected final ThemisProject project = app.getProject();

	public ToggleRibbonAction(ResourceBundle bundle, String nameBundleKey, String iconBase) {
		this(bundle, nameBundleKey, iconBase, "TOP");
	}

	public ToggleRibbonAction(ResourceBundle bundle, String nameBundleKey, String iconBase, String priority) {
		super(bundle, nameBundleKey, iconBase, priority);
		putValue("HAS_ACTION", true);
		putValue("INITIAL_ACTION", "DISABLE");
		// The numeric action code becomes the property key as text.
		putValue(ThemisAction.PROJECT_OPENED.getAction() + "", "ENABLE");
		putValue(ThemisAction.PROJECT_CLOSED.getAction() + "", "DISABLE");
	}

}
