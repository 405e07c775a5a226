/*
 * Declares an empty class with no fields or methods.
 */
package at.grid.themis.ontology.javafx.imagepanel;

public class PlanFxPane {
}
