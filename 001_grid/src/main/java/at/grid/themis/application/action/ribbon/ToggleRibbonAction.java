/*
 * Ribbon action with an internal enabled state driven by the project lifecycle. The constructor
 * marks it with HAS_ACTION, sets the initial state to DISABLE and maps the project-opened and
 * project-closed actions to ENABLE and DISABLE as Action values.
 */
package at.grid.themis.application.action.ribbon;

import at.grid.themis.ontology.action.ThemisAction;

import java.util.ResourceBundle;

public abstract class ToggleRibbonAction extends DefaultRibbonAction {

    public ToggleRibbonAction(ResourceBundle bundle, String nameBundleKey, String iconBase) {
        this(bundle,nameBundleKey,iconBase,PRIORITY_TOP);
    }

    public ToggleRibbonAction(ResourceBundle bundle, String nameBundleKey, String iconBase, String priority) {
        super(bundle, nameBundleKey, iconBase, priority);

        putValue(RibbonItemAction.HAS_ACTION, true);
        putValue(RibbonItemAction.INITIAL_ACTION, RibbonItemAction.DISABLE);

        // Enabled when a project is opened, disabled when it is closed
        putValue(ThemisAction.PROJECT_OPENED.getAction()+"", RibbonItemAction.ENABLE);
        putValue(ThemisAction.PROJECT_CLOSED.getAction()+"", RibbonItemAction.DISABLE);
    }

}
