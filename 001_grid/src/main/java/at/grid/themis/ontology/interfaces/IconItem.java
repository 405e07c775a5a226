/*
 * Describes a list entry by an icon key and two int colors.
 */
package at.grid.themis.ontology.interfaces;

public interface IconItem {
	public String getIconKey();
	public int getForegroundColor();
	public int getBackgroundColor();
}
