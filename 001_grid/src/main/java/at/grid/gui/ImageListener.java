/*
 * Receives mouse positions from ImagePanel: moves through imagePosition, clicks through
 * imageClicked.
 */
package at.grid.gui;

/**
 * Told by the image panel where the mouse is and where it clicked, in image (or real) coordinates.
 */
public interface ImageListener {

	void imagePosition(int x, int y);

	void imageClicked(int x, int y);
}
