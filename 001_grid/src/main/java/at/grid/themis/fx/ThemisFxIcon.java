/*
 * Adds two path constants to the shared icon type. The three constructors only pass a path, an
 * optional colour (a hex string or a Paint) and a size on to JavaFxIcon, so these constants, or
 * any other path, can be used as an icon.
 */
package at.grid.themis.fx;

import at.grid.themis.ontology.javafx.JavaFxIcon;

import javafx.scene.paint.Paint;

/**
 * SVG icon of the THEMIS JavaFX panels: JavaFxIcon with its paths plus the help and menu icons
 * (48 x 48 path coordinates like the others).
 */
public class ThemisFxIcon extends JavaFxIcon {

	/**
	 * Filled circle with the question mark and its dot cut out (holes wound against the circle).
	 */
	public static String HELP_CIRCLE = "M24 3a21 21 0 1 0 0 42a21 21 0 1 0 0-42Z"
			+ "M24 32.8a2.2 2.2 0 1 1 0 4.4a2.2 2.2 0 1 1 0-4.4Z"
			+ "M17 18.5A7 7 0 0 1 31 18.5Q31 21.5 27.5 23.5Q25.5 24.8 25.5 26.5V29H22.5V26.3"
			+ "Q22.5 23.3 25.8 21.3Q28 20 28 18.5A4 4 0 0 0 20 18.5Z";
	/**
	 * Three horizontal bars.
	 */
	public static String MENU = "M6 36v-3h36v3Zm0-10.5v-3h36v3ZM6 15v-3h36v3Z";

	public ThemisFxIcon(String path, double size) {
		super(path, size);
	}

	public ThemisFxIcon(String path, String hex, double size) {
		super(path, hex, size);
	}

	public ThemisFxIcon(String path, Paint color, double size) {
		super(path, color, size);
	}
}
