/*
 * Holds a drawable geometry with the state a plan view needs. Its status picks one of three
 * GeometryDisplay objects in getDisplay, and it carries a label with its position and a link to
 * the object it stands for. New instances draw ids from a static counter shared by all geometries.
 * fromXml builds on fromWKT to read what toXml writes. transform, retransform and scale never
 * change this object; they return copies with the same id, so a result can still be matched to its
 * source.
 */
package at.grid.gui;

import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Image;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

/**
 * A geometry as shown on a plan or image: the shape plus id, label, selection status, display
 * styles (standard, selected, off) and a reference to the object it stands for.
 */
public class SimpleGeometry extends BasicGeometry {

	/** Status values: shown normally, shown inactive, selected. */
	public static final int STATUS_STANDARD = 1, STATUS_OFF = 2, STATUS_SELECTED = 3;

	// ids of new geometries: increasing, and far above the small ids stored in the database
	private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

	/**
	 * Drawn from NEXT_ID on creation; setId or a copy with sameId replaces it, so two geometries
	 * can share an id.
	 */
	private long id;
	private int status = STATUS_STANDARD;
	private String label = null;
	/**
	 * Label point and offset are held as own copies, so later changes to a point passed to
	 * setLabelpoint do not move the label.
	 */
	private Point labelpoint = null;
	private Point labelOffset = null;
	private Object reference = null;
	private double sizeFactor = 1.0;
	private float fill = 0.3f;
	private boolean showVerteces = false;
	private boolean moveIconWithLabel = false;

	/**
	 * Each status has its own display, all created for this geometry; the selected one is blue and
	 * the off one gray.
	 */
	private GeometryDisplay displayStandard = new GeometryDisplay(GeometryDisplay.CIRCLE, this);
	private GeometryDisplay displaySel = new GeometryDisplay(GeometryDisplay.CIRCLE, this).setColor(Color.BLUE);
	private GeometryDisplay displayOff = new GeometryDisplay(GeometryDisplay.CIRCLE, this).setColor(Color.GRAY);

	public SimpleGeometry(int type) {
		super(type);
		// incrementAndGet is atomic, so geometries created on different threads still get distinct
		// ids.
		setNextId();
	}

	/**
	 * Copy with its own points and displays. With sameId the copy keeps the id of g, otherwise it
	 * gets a new one.
	 */
	public SimpleGeometry(SimpleGeometry g, boolean sameId) {
		super(g.type);
		for (Point p : g.points) {
			add(p);
		}
		id = sameId ? g.id : NEXT_ID.incrementAndGet();
		status = g.status;
		label = g.label;
		// Label points are copied so the copy can be moved alone, but reference is shared and both
		// point to the same object.
		labelpoint = g.labelpoint == null ? null : new Point(g.labelpoint);
		labelOffset = g.labelOffset == null ? null : new Point(g.labelOffset);
		reference = g.reference;
		sizeFactor = g.sizeFactor;
		fill = g.fill;
		showVerteces = g.showVerteces;
		moveIconWithLabel = g.moveIconWithLabel;
		// The copy keeps its own display objects, created for it above, and hands g's displays to
		// setDisplay instead of sharing them.
		displayStandard.setDisplay(g.displayStandard);
		displaySel.setDisplay(g.displaySel);
		displayOff.setDisplay(g.displayOff);
	}

	/**
	 * Reads POINT, LINESTRING and POLYGON (outer ring) WKT as types 1, 2 and 3. Null or blank text
	 * gives an empty point geometry; text that cannot be read throws IllegalArgumentException.
	 */
	public static SimpleGeometry fromWKT(String wkt) {
		if (wkt == null || wkt.isBlank()) {
			return new SimpleGeometry(1);
		}
		Geometry g;
		try {
			g = new WKTReader().read(wkt);
		} catch (ParseException ex) {
			throw new IllegalArgumentException("Ungültige Geometrie: " + wkt, ex);
		}
		// Maps by dimension: 0 to 1, 1 to 2, anything else to 3, so a MULTIPOINT becomes type 1
		// holding all its points.
		int t = (g.getDimension() == 0) ? 1 : (g.getDimension() == 1 ? 2 : 3);
		SimpleGeometry geom = new SimpleGeometry(t);
		Coordinate[] cs = (g instanceof Polygon) ? ((Polygon) g).getExteriorRing().getCoordinates() : g.getCoordinates();
		// WKT repeats the first ring point at the end: POLYGON((0 0, 1 0, 1 1, 0 0)) yields 4
		// coordinates and 3 points, and an empty polygon keeps n at 0.
		int n = (g instanceof Polygon && cs.length > 1) ? cs.length - 1 : cs.length; // without closing point
		for (int ii = 0; ii < n; ii++) {
			geom.add(cs[ii].x, cs[ii].y);
		}
		return geom;
	}

	/** Element "geometry" with id, type, colour and line width as attributes and the WKT as text. */
	public Element toXml() {
		Element e = new Element("geometry");
		e.setAttribute("id", Long.toString(id));
		e.setAttribute("type", Integer.toString(type));
		// getRGB packs alpha and RGB into one int, often negative, which fromXml reads back with
		// Integer.valueOf.
		e.setAttribute("color", Integer.toString(displayStandard.getColor().getRGB()));
		e.setAttribute("linewidth", Integer.toString(displayStandard.getLinewidth()));
		e.setText(toWKT());
		return e;
	}

	/** Reads what toXml writes; missing attributes keep their defaults. */
	public static SimpleGeometry fromXml(Element e) {
		// Blank text gives an empty point geometry, whose type and id the attributes below can
		// still set.
		SimpleGeometry g = fromWKT(e.getTextTrim());
		if (e.getAttributeValue("type") != null) {
			g.setType(Integer.parseInt(e.getAttributeValue("type")));
		}
		if (e.getAttributeValue("id") != null) {
			// fromWKT already drew a fresh id; the attribute replaces it, but NEXT_ID is not moved
			// past the value read.
			g.setId(Long.parseLong(e.getAttributeValue("id")));
		}
		if (e.getAttributeValue("color") != null) {
			// A new geometry has standard status, so getDisplay returns displayStandard here, the
			// display toXml reads; a malformed number throws NumberFormatException.
			g.getDisplay().setColor(Integer.valueOf(e.getAttributeValue("color")), true);
		}
		if (e.getAttributeValue("linewidth") != null) {
			g.getDisplay().setLinewidth(Integer.valueOf(e.getAttributeValue("linewidth")), true);
		}
		return g;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setNextId() {
		id = NEXT_ID.incrementAndGet();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public boolean isSelected() {
		return status == STATUS_SELECTED;
	}

	public boolean isOff() {
		return status == STATUS_OFF;
	}

	/** Selects or deselects (an inactive geometry stays inactive); true if that changed anything. */
	public boolean setSelected(boolean sel) {
		// Example: a selected geometry given false becomes standard and returns true, while an off
		// one given false stays off and returns false.
		boolean was = isSelected();
		if (sel) {
			status = STATUS_SELECTED;
		} else if (was) {
			status = STATUS_STANDARD;
		}
		return was != sel;
	}

	public boolean setSelected() {
		return setSelected(true);
	}

	/** Only a geometry with points can be hit by a click. */
	public boolean isSelectable() {
		// The empty point geometry that fromWKT makes from blank text fails the size check.
		return !isOfType(0) && size() > 0;
	}

	/** The display for the current status. */
	public GeometryDisplay getDisplay() {
		// Selection wins; any status that is neither selected nor off uses the standard display.
		if (isSelected()) {
			return displaySel;
		}
		return isOff() ? displayOff : displayStandard;
	}

	public GeometryDisplay getDisplayStandard() {
		return displayStandard;
	}

	public GeometryDisplay getDisplaySel() {
		return displaySel;
	}

	public GeometryDisplay getDisplayOff() {
		return displayOff;
	}

	public void setPointMarker(Image i) {
		// Sets the marker on the standard display only, while getPointMarker asks the display of
		// the current status.
		displayStandard.setPointmarker(i, true);
	}

	public Image getPointMarker() {
		return getDisplay().getPointmarker();
	}

	public boolean hasPointMarker() {
		return getPointMarker() != null;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean hasLabel() {
		return label != null && !label.isEmpty();
	}

	/** Label position set apart from the geometry (same coordinates as the points), or null. */
	public Point getLabelpoint() {
		return labelpoint;
	}

	public void setLabelpoint(Point p) {
		labelpoint = (p == null) ? null : new Point(p);
	}

	public boolean hasLabelpoint() {
		return labelpoint != null;
	}

	/** Offset of the label from a point marker, in unscaled icon pixels. */
	public void setLabelOffset(double dx, double dy) {
		labelOffset = new Point(dx, dy);
	}

	public Point getLabelOffset() {
		return labelOffset;
	}

	public boolean hasLabelOffset() {
		return labelOffset != null;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object reference) {
		this.reference = reference;
	}

	public double getSizeFactor() {
		return sizeFactor;
	}

	public void setSizeFactor(double f) {
		sizeFactor = f;
	}

	/** Opacity of an area's fill, 0 to 1. */
	public float getFill() {
		return fill;
	}

	public void setFill(float f) {
		fill = f;
	}

	public void setShowVertices(boolean b) {
		showVerteces = b;
	}

	public boolean doShowVertices() {
		return showVerteces;
	}

	public void setMoveIconWithLabel(boolean b) {
		moveIconWithLabel = b;
	}

	public boolean doMoveIconWithLabel() {
		return moveIconWithLabel;
	}

	/** Takes over copies of the points of g. */
	public void updatePoints(SimpleGeometry g) {
		points.clear();
		for (Point p : g.points) {
			add(p);
		}
	}

	/**
	 * Copy in real coordinates of the grid: the points are image pixels of an image imageHeight
	 * pixels high (0: of the grid's own size). Without a grid the copy is unchanged.
	 */
	public SimpleGeometry transform(int imageHeight, GridGeometry geo) {
		// Same id, so the real-coordinate copy still matches this geometry, which keeps its pixel
		// points.
		SimpleGeometry g = new SimpleGeometry(this, true);
		if (geo != null) {
			// Example: grid height 2000 and imageHeight 500 give f = 4, so pixel (100, 50) is
			// looked up as grid pixel (400, 200).
			double f = scaleToGrid(imageHeight, geo);
			for (Point p : g.points) {
				Coordinates2D c = geo.getCoordinates(p.getX() * f, p.getY() * f);
				p.setLocation(c.x, c.y);
			}
			if (g.labelpoint != null) {
				Coordinates2D c = geo.getCoordinates(g.labelpoint.getX() * f, g.labelpoint.getY() * f);
				g.labelpoint.setLocation(c.x, c.y);
			}
		}
		return g;
	}

	/** Inverse of transform: copy in image pixels from real coordinates of the grid. */
	public SimpleGeometry retransform(int imageHeight, GridGeometry geo) {
		SimpleGeometry g = new SimpleGeometry(this, true);
		if (geo != null) {
			double f = scaleToGrid(imageHeight, geo);
			for (Point p : g.points) {
				Coordinates2D c = geo.getPixel(p.getX(), p.getY());
				// Divides by the same f as transform: grid pixel (400, 200) with f = 4 goes back
				// to (100, 50).
				p.setLocation(c.x / f, c.y / f);
			}
			if (g.labelpoint != null) {
				Coordinates2D c = geo.getPixel(g.labelpoint.getX(), g.labelpoint.getY());
				g.labelpoint.setLocation(c.x / f, c.y / f);
			}
		}
		return g;
	}

	private static double scaleToGrid(int imageHeight, GridGeometry geo) {
		// A non-positive imageHeight or grid height gives 1.0, which also avoids a division by
		// zero.
		return (imageHeight > 0 && geo.getHeight() > 0) ? (double) geo.getHeight() / imageHeight : 1.0;
	}

	/** Copy with all points (and the label point) multiplied by factor, e.g. for a resized image. */
	public SimpleGeometry scale(double factor) {
		// The label offset is not scaled; it stays in icon pixels.
		SimpleGeometry g = new SimpleGeometry(this, true);
		for (Point p : g.points) {
			p.setLocation(p.getX() * factor, p.getY() * factor);
		}
		if (g.labelpoint != null) {
			g.labelpoint.setLocation(g.labelpoint.getX() * factor, g.labelpoint.getY() * factor);
		}
		return g;
	}

	@Override
	public String toString() {
		return "#" + id + " type=" + type + " " + toWKT();
	}
}
