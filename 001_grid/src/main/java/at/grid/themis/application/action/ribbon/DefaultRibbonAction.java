/*
 * Base for ribbon actions. It keeps the bundle for subclasses, resolves the display name from it,
 * and stores the icon path and priority as Action values under "iconBase" and "priority" for
 * whatever builds the ribbon.
 */
package at.grid.themis.application.action.ribbon;

import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public abstract class DefaultRibbonAction extends AbstractAction {
    public static final String PRIORITY_TOP = "TOP";
    public static final String PRIORITY_MEDIUM = "MEDIUM";
    public static final String PRIORITY_LOW = "LOW";

    protected ResourceBundle bundle;

    /**
     * Defaults to PRIORITY_TOP.
     */
    public DefaultRibbonAction(ResourceBundle bundle, String nameBundleKey, String iconBase) {
        this(bundle,nameBundleKey,iconBase,PRIORITY_TOP);
    }

    public DefaultRibbonAction(ResourceBundle bundle, String nameBundleKey, String iconBase, String priority) {
        this.bundle = bundle;
        // ResourceBundle.getString throws MissingResourceException if the key is absent, so
        // construction fails.
        putValue(NAME, bundle.getString(nameBundleKey));
        putValue("iconBase", iconBase);
        putValue("priority", priority);
    }
}
