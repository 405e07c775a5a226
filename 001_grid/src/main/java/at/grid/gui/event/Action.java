/*
 * Identifies an action by its id only: equals and hashCode ignore the position, so the same action
 * fired from different points compares equal. The position starts at 0, 0 and is overwritten by
 * each setPosition.
 */
package at.grid.gui.event;

/**
 * An action of a GUI component (e.g. the image panel), identified by its id. The screen position
 * of the mouse event that fired it is kept with it.
 */
public class Action {

	private final int id;
	private int x, y;

	public Action(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Action) && ((Action) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Action #" + id;
	}
}
