/*
 * Declares an empty subtype whose state and behaviour all come from ThemisElement.
 */
package at.grid.themis.ontology.element;

public class CmsReport extends ThemisElement {}
