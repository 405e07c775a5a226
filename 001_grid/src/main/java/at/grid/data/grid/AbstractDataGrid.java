/*
 * Pairs a GridGeometry with cell values that subclasses look up by column and row. A lookup by
 * real coordinates asks the geometry for the pixel position, floors it to a cell, checks it
 * against the grid size and only then calls the subclass.
 */
package at.grid.data.grid;

import at.grid.data.Coordinates2D;

/**
 * A grid of values laid over an image; subclasses supply the value of a cell.
 */
public abstract class AbstractDataGrid {

	protected GridGeometry geometry;

	protected AbstractDataGrid(GridGeometry geometry) {
		this.geometry = geometry;
	}

	public GridGeometry getGeometry() {
		return geometry;
	}

	/** Value of the cell at column x, row y (counted from the upper edge). */
	public abstract double getValue(int x, int y);

	/** Value at real coordinates; outside the grid throws IndexOutOfBoundsException. */
	public double getValue(double realX, double realY) {
		Coordinates2D p = geometry.getPixel(realX, realY);
		// Floor rather than an int cast, so a pixel position of -0.5 gives column -1 and is
		// rejected instead of becoming column 0.
		int col = (int) Math.floor(p.x);
		int row = (int) Math.floor(p.y);
		if (col < 0 || row < 0 || col >= geometry.getWidth() || row >= geometry.getHeight()) {
			throw new IndexOutOfBoundsException("Position ausserhalb des Rasters: " + realX + " / " + realY);
		}
		return getValue(col, row);
	}
}
