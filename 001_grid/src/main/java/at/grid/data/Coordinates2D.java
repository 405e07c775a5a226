/*
 * A mutable x/y pair of doubles; any holder can change the public fields.
 */
package at.grid.data;

/**
 * A position in real (plan or world) coordinates.
 */
public class Coordinates2D {

	public double x, y;

	public Coordinates2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return x + " / " + y;
	}
}
