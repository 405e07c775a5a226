/*
 * Mutable 2D point in double precision that can be built from another point or an AWT point and
 * moved in place. distance uses Math.hypot, which avoids intermediate overflow, so (0,0) to (3,4)
 * gives 5.
 */
package at.grid.gui;

/**
 * A point of a geometry on a plan or image, in image pixels or plan coordinates (double precision).
 */
public class Point {

	private double x, y;

	public Point() {
		this(0, 0);
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point p) {
		this(p.getX(), p.getY());
	}

	public Point(java.awt.Point p) {
		this(p.getX(), p.getY());
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setLocation(Point p) {
		setLocation(p.getX(), p.getY());
	}

	public void translate(double dx, double dy) {
		x += dx;
		y += dy;
	}

	public double distance(Point p) {
		return Math.hypot(p.getX() - x, p.getY() - y);
	}

	@Override
	public String toString() {
		// Prints, for example, "1.5 / 2.0".
		return x + " / " + y;
	}
}
