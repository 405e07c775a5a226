/*
 * Pairs an element with a mutable selected flag for check lists; it displays as the element's text
 * and starts unselected.
 */
package at.grid.themis.application.ui;

public class CheckableItem<T> {

	public final T ele;
	public boolean selected;

	public CheckableItem(T ele) {
		this(ele, false);
	}

	public CheckableItem(T ele, boolean selected) {
		this.ele = ele;
		this.selected = selected;
	}

	public T getElement() {
		return ele;
	}

	@Override
	public String toString() {
		return ele.toString();
	}
}
