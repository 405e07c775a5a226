/*
 * Builds a fixed-size vector icon node from SVG path data. The main constructor parses the path
 * into an SVGPath, fills it, measures its unscaled bounds and scales it uniformly so its larger
 * side matches the requested size, then adds it to this Group. The string constants are path data
 * meant for the path argument, and the two shorter constructors only turn their colour argument
 * into a Paint.
 */
package at.grid.themis.ontology.javafx;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

public class JavaFxIcon extends Group {

    private final String path;
    private final Paint color;
    private final double size;

    public static String CHECK_CIRCLE = "m20.95 33.75 14.55-14.6-3.15-3.2-11.4 11.4-5.55-5.55-3.15 3.2ZM24 45.05q-4.35 0-8.2-1.625-3.85-1.625-6.725-4.5Q6.2 36.05 4.575 32.2 2.95 28.35 2.95 24t1.625-8.2q1.625-3.85 4.5-6.725Q11.95 6.2 15.8 4.55q3.85-1.65 8.15-1.65 4.4 0 8.25 1.65 3.85 1.65 6.725 4.525Q41.8 11.95 43.45 15.8q1.65 3.85 1.65 8.25 0 4.3-1.65 8.15-1.65 3.85-4.525 6.725-2.875 2.875-6.725 4.5-3.85 1.625-8.2 1.625Z";
    public static String CANCEL = "m16.9 33.5 7.1-7.1 7.1 7.1 2.4-2.4-7.1-7.1 7.1-7.1-2.4-2.4-7.1 7.1-7.1-7.1-2.4 2.4 7.1 7.1-7.1 7.1ZM24 45.05q-4.35 0-8.2-1.625-3.85-1.625-6.725-4.5Q6.2 36.05 4.575 32.2 2.95 28.35 2.95 24t1.625-8.2q1.625-3.85 4.5-6.725Q11.95 6.2 15.8 4.55q3.85-1.65 8.15-1.65 4.4 0 8.25 1.65 3.85 1.65 6.725 4.525Q41.8 11.95 43.45 15.8q1.65 3.85 1.65 8.25 0 4.3-1.65 8.15-1.65 3.85-4.525 6.725-2.875 2.875-6.725 4.5-3.85 1.625-8.2 1.625Z";
    public static String CHEVRON_RIGHT = "M18.75 37.05 15.5 33.8l9.9-9.85-9.9-9.9 3.25-3.25L31.9 23.95Z";
    public static String CHEVRON_LEFT = "M28.05 37.05 14.9 23.95 28.05 10.8l3.25 3.25-9.9 9.9 9.9 9.85Z";
    public static String FOLDER = "M7.55 41q-1.85 0-3.2-1.35T3 36.45V11q0-1.85 1.35-3.225T7.55 6.4h13.1l3.4 3.4h16.5q1.85 0 3.225 1.375T45.15 14.4v22.05q0 1.85-1.375 3.2T40.55 41Z";
    public static String FOLDER_OUTLINED = "M7.55 41q-1.85 0-3.2-1.35T3 36.45V11q0-1.85 1.35-3.225T7.55 6.4h13.1l3.4 3.4h16.5q1.85 0 3.225 1.375T45.15 14.4v22.05q0 1.85-1.375 3.2T40.55 41Zm0-30v25.45h33V14.4H22.2L18.8 11H7.55Zm0 0v25.45Z";
    public static String ADD_CIRCLE = "M22.4 34.2h3.45v-8.3h8.35v-3.45h-8.35V13.8H22.4v8.65h-8.6v3.45h8.6ZM24 45.05q-4.35 0-8.2-1.625-3.85-1.625-6.725-4.5Q6.2 36.05 4.575 32.2 2.95 28.35 2.95 24q0-4.4 1.625-8.225 1.625-3.825 4.5-6.7T15.8 4.55Q19.65 2.9 24 2.9t8.225 1.65Q36.1 6.2 38.95 9.075q2.85 2.875 4.5 6.725 1.65 3.85 1.65 8.2 0 4.4-1.65 8.225-1.65 3.825-4.525 6.675-2.875 2.85-6.725 4.5-3.85 1.65-8.2 1.65Z";

    public JavaFxIcon(String path, double size) {
        // Delegates with opaque black as the fill.
        this(path, Color.web("#000000"), size);
    }

    public JavaFxIcon(String path, String hex, double size) {
        // Color.web parses CSS colour strings; a malformed string makes it throw
        // IllegalArgumentException before any node is built.
        this(path, Color.web(hex), size);
    }

    public JavaFxIcon(String path, Paint color, double size) {
        this.path = path;
        this.color = color;
        this.size = size;

        SVGPath svg = new SVGPath();
        svg.setContent(this.path);
        svg.setFill(this.color);
        // The bounds are read before any scale is set, so they describe the path in its own
        // coordinates.
        final Bounds bounds = svg.getBoundsInParent();
        // The smaller ratio fits the whole shape into a size-by-size box and keeps its aspect
        // ratio: a path 40 wide and 20 tall with size 24 gives min(0.6, 1.2) = 0.6, so it becomes
        // 24 by 12.
        final double scale = Math.min(this.size / bounds.getWidth(), this.size / bounds.getHeight());
        // JavaFX scales a node about the centre of its layout bounds, so the path shrinks or grows
        // around its middle.
        svg.setScaleX(scale);
        svg.setScaleY(scale);
        getChildren().add(svg);
    }

}
