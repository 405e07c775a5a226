/*
 * Declares an empty class in the export package, with no fields or methods.
 */
package at.grid.themis.export;

public class TableGenerator {
}
