/*
 * Keeps a type code and an ordered list of points, and derives from them the bounding box, its
 * centre, the path length and a JTS geometry with its WKT text. getPoints returns the stored list
 * itself, so changes made through it show up in every derived value. Types 3 and 8 count as closed
 * areas for both the length and the JTS conversion, while type 1 always becomes a JTS point.
 */
package at.grid.gui;

import at.grid.data.Box2D;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;

/**
 * Shape of a geometry on a plan or image: its type and its points, with the measures and the
 * WKT / JTS forms derived from them. Types: 0 none, 1 point, 2 line, 3 area, 4 arrow, 5 circle,
 * 6 cloud, 7 star, 8 black area.
 */
public class BasicGeometry {

	protected int type;
	protected ArrayList<Point> points = new ArrayList<Point>();

	public BasicGeometry(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isOfType(int t) {
		return type == t;
	}

	public boolean isPoint() {
		return type == 1;
	}

	protected boolean isArea() {
		// Only these two types close the ring in getLength and toJTS.
		return type == 3 || type == 8;
	}

	public void add(Point p) {
		points.add(new Point(p));
	}

	public void add(double x, double y) {
		points.add(new Point(x, y));
	}

	public void removeLast() {
		if (!points.isEmpty()) {
			points.remove(points.size() - 1);
		}
	}

	public void clear() {
		points.clear();
	}

	public int size() {
		return points.size();
	}

	public ArrayList<Point> getPoints() {
		return points;
	}

	/** The first point, or null if there is none. */
	public Point getPoint() {
		return points.isEmpty() ? null : points.get(0);
	}

	public Point getFirstPoint() {
		return getPoint();
	}

	public Point getLastPoint() {
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}

	/** Bounding box of the points; an empty geometry gives an empty box at 0/0. */
	public Box2D getBox() {
		if (points.isEmpty()) {
			return new Box2D(0, 0, 0, 0);
		}
		// Starting from the extreme doubles lets the first point set all four bounds.
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (Point p : points) {
			x0 = Math.min(x0, p.getX());
			y0 = Math.min(y0, p.getY());
			x1 = Math.max(x1, p.getX());
			y1 = Math.max(y1, p.getY());
		}
		return new Box2D(x0, y0, x1, y1);
	}

	/** Centre of the bounding box, or null for an empty geometry. */
	public Point getCenterPoint() {
		if (points.isEmpty()) {
			return null;
		}
		Box2D box = getBox();
		// The centre is the upper left corner shifted by half the width and height, e.g. the box
		// 2/4 - 10/8 gives 6/6.
		Point ul = new Point(box.getUpperLeft().x, box.getUpperLeft().y);
		ul.translate(box.getWidth() / 2.0, box.getHeight() / 2.0);
		return ul;
	}

	/** Length along the points; areas count the closing side too. */
	public double getLength() {
		double l = 0;
		// Sums the distances between consecutive points; fewer than two points give 0.
		for (int ii = 1; ii < points.size(); ii++) {
			l += points.get(ii - 1).distance(points.get(ii));
		}
		// For an area the closing side is added, e.g. the four corners of a unit square give 3
		// along the points plus 1 = 4.
		if (isArea() && points.size() > 2) {
			l += getLastPoint().distance(getFirstPoint());
		}
		return l;
	}

	public void move(double dx, double dy) {
		for (Point p : points) {
			p.translate(dx, dy);
		}
	}

	/**
	 * Point for type 1 (or a single point), polygon for areas with at least 3 points, otherwise a
	 * line string (empty if there are no points).
	 */
	public Geometry toJTS() {
		GeometryFactory gf = new GeometryFactory();
		Coordinate[] c = new Coordinate[points.size()];
		for (int ii = 0; ii < c.length; ii++) {
			c[ii] = new Coordinate(points.get(ii).getX(), points.get(ii).getY());
		}
		// A single point becomes a JTS point whatever the type, and type 1 with several points
		// uses only the first.
		if ((isPoint() && c.length > 0) || c.length == 1) {
			return gf.createPoint(c[0]);
		}
		if (isPoint()) {
			// Type 1 without points gives an empty JTS point.
			return gf.createPoint((Coordinate) null);
		}
		if (isArea() && c.length > 2) {
			// JTS rings must end on their first coordinate, so a copy of it is appended: a
			// triangle becomes a ring of four coordinates.
			Coordinate[] ring = new Coordinate[c.length + 1];
			System.arraycopy(c, 0, ring, 0, c.length);
			ring[c.length] = new Coordinate(c[0]);
			return gf.createPolygon(gf.createLinearRing(ring), null);
		}
		// Areas with two points and all other types end here; no points give an empty line string.
		return gf.createLineString(c);
	}

	public String toWKT() {
		return toJTS().toText();
	}
}
