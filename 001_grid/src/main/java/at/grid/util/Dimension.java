/*
 * Mutable pair of int width and height with public fields and getters; toString gives e.g.
 * "800x600", and the no-argument constructor gives 0 x 0.
 */
package at.grid.util;

/**
 * Width and height in whole units (pixels or millimetres), independent of AWT.
 */
public class Dimension {

	public int width;
	public int height;

	public Dimension() {
		this(0, 0);
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
