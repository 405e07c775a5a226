/*
 * Declares a public class that has no fields or methods.
 */
package at.grid.themis.fx.imagepanel;

public class PlanFxPane {

}
