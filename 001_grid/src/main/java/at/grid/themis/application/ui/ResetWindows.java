/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package at.grid.themis.application.ui;

public class ResetWindows {
}
