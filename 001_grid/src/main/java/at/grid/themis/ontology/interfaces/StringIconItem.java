/*
 * Pairs display text, returned by toString, with an icon key, and reports -1 for both colors.
 */
package at.grid.themis.ontology.interfaces;

public class StringIconItem implements IconItem {
	private String item;
	private String key;
	
	public StringIconItem (String item, String key) {
		this.item = item;
		this.key = key;
	}
	
	@Override public String getIconKey() {return this.key;}
	@Override public String toString() {return this.item;}

	@Override
	public int getForegroundColor() {
		// Passed to AwtColorManager.isBright, -1 gives 255 in every channel and so counts as
		// bright.
		return -1;
	}

	@Override
	public int getBackgroundColor() {
		return -1;
	}
}
