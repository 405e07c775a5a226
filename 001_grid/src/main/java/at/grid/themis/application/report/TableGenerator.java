/*
 * Declares an empty public report class with no fields or methods.
 */
package at.grid.themis.application.report;

public class TableGenerator
{
}
