package at.grid.themis.application.action.ribbon;

/**
 * Holds only string constants, used both as keys and as values of action properties, as
 * ToggleRibbonAction shows.
 */
public class RibbonItemAction {
    // Triggered when the Barcode action is executed
    public static final String TOGGLE_BARCODE = "TOGGLE_BARCODE";

    // Triggered when the Observation Action (List) is executed
    public static final String TOGGLE_OBSERVATION_ACTIONS = "TOGGLE_OBSERVATION_ACTIONS";

    // Define the action states for an action that has an internal action
    public static final String ENABLE = "ENABLE";
    public static final String DISABLE = "DISABLE";
    public static final String HIDE = "HIDE";


    // When a current RibbonButton instance has an internal action
    // add this property to the action.
    public static final String HAS_ACTION = "HAS_ACTION";

    // If the action has an internal action define the initial action's state
    public static final String INITIAL_ACTION = "INITIAL_ACTION";

    // Remove this value from the current ribbon item's action instance
    public static final String REMOVE = "REMOVE";

}
