/*
 * Holds an axis-parallel rectangle whose four bounds are sorted per axis, so min never exceeds max
 * whichever corners are given; width, height and the two corners are all read from those bounds,
 * and each corner call builds a new Coordinates2D.
 */
package at.grid.data;

/**
 * Axis-parallel bounding box. Named as on an image (y grows downwards): upper left is the
 * smallest x and y, lower right the largest.
 */
public class Box2D {

	private final double xmin, ymin, xmax, ymax;

	/** Any two opposite corners, in any order. */
	public Box2D(double x1, double y1, double x2, double y2) {
		// Sorting per axis means corners 5/1 and 2/7 give xmin 2, xmax 5, ymin 1 and ymax 7.
		xmin = Math.min(x1, x2);
		xmax = Math.max(x1, x2);
		ymin = Math.min(y1, y2);
		ymax = Math.max(y1, y2);
	}

	public Box2D(Coordinates2D c1, Coordinates2D c2) {
		this(c1.x, c1.y, c2.x, c2.y);
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public Coordinates2D getLowerRight() {
		return new Coordinates2D(xmax, ymax);
	}

	public Coordinates2D getUpperLeft() {
		return new Coordinates2D(xmin, ymin);
	}

	@Override
	public String toString() {
		return "[" + xmin + ", " + ymin + " - " + xmax + ", " + ymax + "]";
	}
}
