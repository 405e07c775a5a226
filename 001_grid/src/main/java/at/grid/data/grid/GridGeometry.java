/*
 * Converts between image pixel positions and real coordinates, using the grid size, the real
 * position of the lower left corner and a pixel size per axis. It is built from these values
 * directly or by parsing a worldfile, whose upper left pixel centre is shifted to the lower left
 * edge. getCoordinates and getPixel are inverses of each other, and contains and
 * AbstractDataGrid.getValue build on getPixel.
 */
package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Georeference of an image grid: width and height in pixels, the real coordinates of the lower
 * left image corner and the real size of one pixel. Pixel positions are counted like on an image,
 * x to the right and y downwards from the upper edge; real y grows upwards for a positive sizeY.
 */
public class GridGeometry {

	private final int width, height;
	private final Coordinates2D corner;
	private final double sizeX, sizeY;

	public GridGeometry(int width, int height, Coordinates2D corner, double size) {
		this(width, height, corner, size, size);
	}

	public GridGeometry(int width, int height, Coordinates2D corner, double sizeX, double sizeY) {
		this.width = width;
		this.height = height;
		this.corner = corner;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	/**
	 * From a worldfile (the file or its text): pixel size x, two rotation terms (ignored), pixel
	 * size y (negative for north up), and the real x/y of the centre of the upper left pixel.
	 */
	public GridGeometry(String worldfile, int width, int height) throws IOException {
		// A null argument counts as empty text and so ends in the too-few-values error.
		String txt = worldfile == null ? "" : worldfile;
		// The argument is read as a file only if it is not blank and names an existing file;
		// otherwise it is parsed as the worldfile text itself.
		File f = new File(txt.trim());
		if (!txt.isBlank() && f.isFile()) {
			txt = Files.readString(f.toPath());
		}
		// Values may be separated by whitespace, line breaks or semicolons; trimming first keeps a
		// leading blank from making an empty first token.
		String[] v = txt.trim().split("[\\s;]+");
		if (v.length < 6) {
			throw new IOException("Ungültiges Worldfile: " + worldfile);
		}
		double a, e, c, fy;
		try {
			a = Double.parseDouble(v[0]);
			e = Double.parseDouble(v[3]);
			c = Double.parseDouble(v[4]);
			fy = Double.parseDouble(v[5]);
		} catch (NumberFormatException ex) {
			throw new IOException("Ungültiges Worldfile: " + worldfile, ex);
		}
		this.width = width;
		this.height = height;
		this.sizeX = a;
		// Negating the worldfile's y size gives a positive sizeY for north-up files; the corner
		// then moves half a pixel from the upper left centre to the edge and down by height
		// pixels, e.g. a=2, e=-2, c=1000, fy=500, height 100 give corner 999 / 301.
		this.sizeY = -e;
		// pixel centre to pixel edge, then from the upper to the lower edge
		this.corner = new Coordinates2D(c - a / 2.0, fy - e / 2.0 + height * e);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Coordinates2D getCorner() {
		return corner;
	}

	/** Real coordinates of an image position (pixels, y downwards). */
	public Coordinates2D getCoordinates(double x, double y) {
		// Pixel y counts down from the upper edge, so height - y is used: with height 100, corner
		// y 301 and sizeY 2, row 0 maps to 501 and row 100 to 301.
		return new Coordinates2D(corner.x + x * sizeX, corner.y + (height - y) * sizeY);
	}

	/** Image position (pixels, y downwards) of real coordinates; inverse of getCoordinates. */
	public Coordinates2D getPixel(double realX, double realY) {
		return new Coordinates2D((realX - corner.x) / sizeX, height - (realY - corner.y) / sizeY);
	}

	/** True if the real coordinates lie on the grid. */
	public boolean contains(double realX, double realY) {
		Coordinates2D p = getPixel(realX, realY);
		// Both far edges are inclusive here, so a position exactly on the right or lower edge
		// counts as contained.
		return p.x >= 0 && p.x <= width && p.y >= 0 && p.y <= height;
	}

	@Override
	public String toString() {
		return width + "x" + height + " corner=" + corner + " size=" + sizeX + "/" + sizeY;
	}
}
