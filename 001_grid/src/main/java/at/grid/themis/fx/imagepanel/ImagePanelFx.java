/*
 * Shows a background image with overlay images, vector shapes and text, and turns AWT mouse input
 * into panning, wheel zoom, hit-testing, shape drawing and drag-moving of selected geometries or
 * their labels. Positions move between screen and image pixels through screen2Image and
 * image2screen, which combine the pan offset in corner, the user zoom and the fit factor from
 * getPanelZoom; image2real then maps image pixels to grid coordinates when a GridGeometry is set.
 * The status field picks the mode: mousePressed may switch it to a move mode, mouseDragged edits
 * the view, the in-progress geometry geo or the selected geometries, and mouseReleased commits or
 * reports the result through the configured Action objects and resets the drag state. Stored
 * geometries live in three index-aligned lists, and paintComponent draws them directly or, through
 * getAsBufferedImage, into an offscreen image.
 */
package at.grid.themis.fx.imagepanel;

import at.grid.data.Box2D;
import at.grid.data.Coordinates2D;
import at.grid.data.grid.AbstractDataGrid;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.GeometryDisplay;
import at.grid.gui.ImageListener;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionListener;
import at.grid.gui.event.ActionProvider;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Although it extends the JavaFX ImageView, all drawing goes through the AWT
 * paintComponent(Graphics) method and all input arrives through the AWT mouse listener callbacks
 * implemented below.
 */
public class ImagePanelFx extends ImageView implements MouseListener,
        MouseMotionListener, MouseWheelListener {

    /**
     * Display panel for georeferenced images with icons, lines and polygons
     * drawn over the image. A geometry with corner point and pixel size can be
     * set. Points of geometries use image pixel values.
     */
    // modes
    public static final int PAN = 1;
    /**
     * Mode values are stored in status and differ from the geometry type codes that setStatus
     * gives geo: DRAW_POINT produces type 1, DRAW_LINE and DRAW_FREE type 2, DRAW_POLYGON and
     * DRAW_RECT type 3, DRAW_ARROW 4, DRAW_CIRCLE 5, DRAW_CLOUD 6, DRAW_STAR 7 and DRAW_BLACK 8.
     */
    public static final int DRAW_POINT = 2;
    public static final int DRAW_LINE = 3;
    public static final int DRAW_POLYGON = 4;
    public static final int DRAW_FREE = 7;

    public static final int DRAW_ARROW = 8; // Pfeil
    public static final int DRAW_CIRCLE = 9; // Kreis
    public static final int DRAW_CLOUD = 10; // Wolke
    public static final int DRAW_STAR = 11; // Stern
    public static final int DRAW_RECT = 12; // Quadrat

    /**
     * Ein Symbol/Point wird per drag&drop bewegt
     */
    public static final int MOVEOBJECT = 5;


    /**
     * Beschriftung wird per drag&drop bewegt
     */
    public static final int MOVELABEL = 13;


    /**
     * In this mode clicks build a line in geo whose label shows its rounded length; setStatus
     * gives it no new id, and mouse drags pan the view instead of editing the shape.
     */
    public static final int MEASURE = 6;

    /**The transparency for areas is setted to 1 (opaque)*/
    public static final int DRAW_BLACK = 14; // Flaeche


    /**
     * Base size that setIconScale(float) multiplies by its scale to derive the label font.
     */
    private final float FONT_SIZE = 12f;

    /**
     * Its pixel size defines the image coordinate space, getImageWidth and getImageHeight, and
     * through getWidth and getHeight also the panel size used by the zoom, extent and export code.
     */
    BufferedImage backgroundImage; // background

    /**
     * Overlays keyed by caller code; a second add with the same code replaces the first, and
     * because this is a HashMap the drawing order among overlays is not defined.
     */
    Map<String,BufferedImage> foregroundImages = new HashMap<>();

    /**
     * User zoom multiplied onto the panel zoom; zoomIn, zoomOut and the wheel scale it by
     * zoomfactor, and only when minZoomEnabled is it clamped at minZoom (0.25).
     */
    double zoom = 1;
    double minZoom = 0.25;
    boolean minZoomEnabled = false;

    double zoomfactor = 1.5;
    GridGeometry geometry = null;

    /**
     * Pan offset in image pixels added before scaling: screen = (image + corner) * panelZoom *
     * zoom. With corner (-100, -50), panel zoom 1 and zoom 2, image point (150, 80) lands at
     * screen (100, 60).
     */
    Point corner = new Point(0, 0);

    /**
     * Screen position of the pending press, or during freehand and move drags of the last handled
     * drag event; null means no press is active and mouseDragged then ignores events. jts_drag0
     * holds the press in image pixels as a JTS point for hit-tests.
     */
    Point drag0;
    Geometry jts_drag0;

    /**
     * Copy of corner taken when a pan drag begins, so each drag event moves the view relative to
     * the press instead of accumulating; null forces a new snapshot on the next pan drag.
     */
    Point dragCorner = new Point(corner);

    /**
     * Becomes true once a drag moves at least one pixel from drag0; the move actions in
     * mouseReleased are reported only when it is set, so a plain click on a selected object
     * reports no move.
     */
    boolean dragged = false;

    JLabel lblCoordinates;

    JLabel lblInfo; // label for the grid value

    int lastImageX, lastImageY;

    /**
     * Current interaction mode, one of the constants above; mousePressed and mouseReleased switch
     * it temporarily between PAN and the move modes.
     */
    int status;

    ActionProvider actionProvider = null;
    /**
     * Each action is sent through actionProvider; when actionProvider is null, only moveAction and
     * moveLabelAction fall back to actionListener, and the other actions are not sent.
     */
    Action geometryAction = null, selectionAction = null, dropAction = null,
            clickAction = null, rightclickAction = null, moveAction = null, moveLabelAction = null;

    /**
     * Geometry under construction in a drawing mode; setStatus clears and retypes it, and
     * paintComponent draws it last unless the mode is PAN or its type is 0.
     */
    SimpleGeometry geo = new SimpleGeometry(0);
    /**
     * geometries, geometryreference and jts_geometries are parallel lists: index i in each refers
     * to the same geometry, so every add and remove must touch all three together or click
     * hit-tests read the wrong JTS shape.
     */
    ArrayList<SimpleGeometry> geometries = new ArrayList<SimpleGeometry>();
    ArrayList geometryreference = new ArrayList();
    ArrayList<Geometry> jts_geometries = new ArrayList<Geometry>();

    ArrayList<ImageText> texts = new ArrayList<ImageText>();

    /**
     * These run as field initializers, before the constructor assigns logger, so a failed read is
     * logged to the class logger and leaves the icon null.
     */
    Image position = readIcon("position.png");
    Image position_sel = readIcon("position_sel.png");
    Image position_off = readIcon("position_off.png");


    Font font = new Font("Arial", Font.BOLD, 12);

    ActionListener actionListener;
    ImageListener imageListener;

    boolean fullExtent = false;

    private float iconscale = 1.0f;
    /**
     * Use sites divide this by 0.15, so the default 0.25 with panel zoom 1 gives a size scale of
     * about 1.667 for icons, point symbols and label fonts.
     */
    double displayScale = 0.25;

    public AbstractDataGrid datagrid = null;

    private boolean draggable = true;

    /**
     * Alpha used when compositing both the background and the overlay images; 1 is opaque.
     */
    private float transparency = 1f;

    private boolean scaleIcons = true;

    /**
     * Zero disables the minimum; a positive value is a lower bound on icon width in
     * getIconDimensions.
     */
    private int iconMinimumSize = 0;
    private int iconSize = 30;

    /**
     * Shared instance created lazily by getInstance; the public constructors still allow
     * independent panels.
     */
    private static ImagePanelFx panel = null;

    private boolean allowMoveLabel = true;
    private boolean allowMoveGeometry = true;
    private boolean allowZoom = true;
    /**
     * Output width last passed to getAsBufferedImage; getPanelZoom falls back to it, and 0 means
     * no stored width.
     */
    private int displayWidth = 0;

    private Logger logger = null;

    private Color backgroundColor = null;


    /**
     * Starts in PAN mode with a white background and vertex display enabled on the working
     * geometry.
     */
    public ImagePanelFx(Logger log) {
        logger = log;
        setBackgroundColor(Color.white);

        setStatus(PAN);
        geo.setShowVertices(true);
        createDropTarget();
    }

    /**
     * minZoomEnabled is set after the delegated constructor, so it only affects later zoom
     * operations, which is all that reads it.
     */
    public ImagePanelFx(Logger log, boolean minZoomEnabled) {
        this(log);
        this.minZoomEnabled = minZoomEnabled;
    }

    /**
     * The first call creates and keeps the panel; every later call returns that same panel.
     */
    public static ImagePanelFx getInstance() {
        if (panel == null) {
            panel = new ImagePanelFx(Logger.getLogger(ImagePanelFx.class.getName()));
        }
        return panel;
    }

    /**
     * The logger is used only when this call creates the panel; once an instance exists the
     * argument is ignored.
     */
    public static ImagePanelFx getInstance(Logger log) {
        if (panel == null) {
            panel = new ImagePanelFx(log);
        }
        return panel;
    }

    public void createDropTarget() {

    }

    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    public Action getDropAction() {
        return dropAction;
    }

    public void setBackgroundColor(Color c) {
        backgroundColor = c;
    }

    /**
     * Resolves the name relative to this class's package on the classpath; any failure, including
     * a missing resource, is logged as severe and yields null.
     */
    public Image readIcon(String name) {
        try {
            return ImageIO.read(ImagePanelFx.class.getResource(name));
        } catch (Exception ex) {
            (logger != null ? logger : Logger.getLogger(ImagePanelFx.class.getName())).severe("Cannot read icon '" + name + "' "
                    + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null without logging when the path is not a regular file; a load failure is logged
     * with its stack trace and also yields null.
     */
    public static Image readIcon(File file) {
        try {
            if (!file.isFile()) {
                return null;
            }
            return ImageHelper.loadImage(file);
        } catch (Exception ex) {
            Logger.getLogger(ImagePanelFx.class.getName()).log(Level.SEVERE, "Cannot read icon '" + file.getAbsolutePath() + "'", ex);
            return null;
        }
    }

    public void setActionListener(ActionListener l) {
        actionListener = l;
    }

    public void setImageListener(ImageListener l) {
        imageListener = l;
    }

    public void setActionProvider(ActionProvider prov) {
        actionProvider = prov;
    }

    public void setGeometryAction(Action act) {
        geometryAction = act;
    }

    public void setSelectionAction(Action act) {
        selectionAction = act;
    }

    public void setDropAction(Action act) {
        dropAction = act;
    }

    public void setClickAction(Action act) {
        clickAction = act;
    }

    public void setRightclickAction(Action act) {
        rightclickAction = act;
    }

    public void setMoveAction(Action act) {
        moveAction = act;
    }

    public void setMoveLabelAction(Action act) {
        moveLabelAction = act;
    }

    public void setDraggable(boolean drag) {
        draggable = drag;
    }

    public void setScaleIcons(boolean scale) {
        scaleIcons = scale;
    }

    public void setIconMinimumSize(int px) {
        iconMinimumSize = px;
    }

    public void setDisplayScale(double scale) {
        displayScale = scale;
    }

    public void setIconSize(int sz) {
        iconSize = sz;
    }

    public void setIconScale(double sc) {

    }

    public boolean isAllowMoveLabel() {
        return allowMoveLabel;
    }

    public void setAllowMoveLabel(boolean allowMoveLabel) {
        this.allowMoveLabel = allowMoveLabel;
    }

    public boolean isAllowMoveGeometry() {
        return allowMoveGeometry;
    }

    public void setAllowMoveGeometry(boolean allowMoveGeometry) {
        this.allowMoveGeometry = allowMoveGeometry;
    }

    public boolean isAllowZoom() {
        return allowZoom;
    }

    public void setAllowZoom(boolean allowZoom) {
        this.allowZoom = allowZoom;
    }

    public void setCoordinatesLabel(JLabel lblCoordinates) {
        this.lblCoordinates = lblCoordinates;
    }

    public void setInfoLabel(JLabel lblInfo) {
        this.lblInfo = lblInfo;
    }

    /**
     * Sets the grid and the label together; showCoordinates writes grid values into lblInfo
     * whenever datagrid is set, so the two belong together.
     */
    public void setInfoLabel(AbstractDataGrid gd, JLabel lblInfo) {
        this.lblInfo = lblInfo;
        datagrid = gd;
    }

    public void showCoordinates() {
        showCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Truncates the position to ints for the label and the listener; the no-argument form passes
     * Integer.MIN_VALUE for both axes, so screen2Image leaves both coordinates unset.
     */
    public void showCoordinates(int x, int y) {
        Point p;
        if (hasGeometry()) {
            // With a grid geometry the readout is in real-world coordinates, otherwise in image
            // pixels.
            Coordinates2D c = image2real(screen2Image(x, y));
            p = new Point(c.x, c.y);
        } else {
            p = screen2Image(x, y);
        }

        if (lblCoordinates != null) {
            lblCoordinates.setText((int) p.getX() + " / " + (int) p.getY());
        }
        if (imageListener != null) {
            imageListener.imagePosition((int) p.getX(), (int) p.getY());
        }
        if (datagrid != null) {
            try {
                // The grid is read at the same coordinates as the readout; the value is rounded to
                // two decimals, and any exception from the lookup shows "-" instead.
                double v = datagrid.getValue(p.getX(), p.getY());
                lblInfo.setText(Double.toString(Util.round(v, 2)));
            } catch (Exception e) {
                lblInfo.setText("-");
            }
        }
    }

    /**
     * Unlike setPositionIcons, a missing or unreadable file replaces the icon with null.
     */
    public void setIconPosition(File f) {
        position = readIcon(f);
    }

    public void setIconPositionSel(File f) {
        position_sel = readIcon(f);
    }

    public void setIconPositionInactive(File f) {
        position_off = readIcon(f);
    }

    @Deprecated
    public void setColor(Color c) {
    }

    @Deprecated
    public void setColorSel(Color c) {
    }

    @Deprecated
    public void setColorInactive(Color c) {
    }

    @Deprecated
    public void setColorEdit(Color c) {
    }

    @Deprecated
    public void setColors(Color c, Color c_edit, Color c_off, Color c_sel) {
    }

    /**
     * Width and height come from getWidth and getHeight, which follow the background image, so the
     * background should be set before this call.
     */
    public void setGeometry(double cornerx, double cornery, double size) {
        geometry = new GridGeometry(getWidth(), getHeight(),
                new Coordinates2D(cornerx, cornery), size);
    }

    public void setGeometry(GridGeometry geo) {
        geometry = geo;
    }

    public boolean hasGeometry() {
        return geometry != null;
    }

    public GridGeometry getGeometry() {
        return geometry;
    }

    public void setBackgroundTransparency(float t) {
        transparency = t;
    }

    /**
     * Inverts image2screen: divide by panelZoom * zoom, then subtract corner. With corner (-100,
     * -50), panel zoom 1 and zoom 2, screen (100, 60) returns image (150, 80).
     */
    public Point screen2Image(int x, int y) {
        double panelZoom = getPanelZoom();

        // Integer.MIN_VALUE leaves the coordinate unset
        Point p = new Point();
        if (x != Integer.MIN_VALUE) {
            p.setX(x / (panelZoom * zoom) - corner.getX());
        }
        if (y != Integer.MIN_VALUE) {
            p.setY(y / (panelZoom * zoom) - corner.getY());
        }
        return p;
    }

    /**
     * No rounding happens here; callers that need integer pixels use getPointOnScreen or
     * getPointArrayOnScreen.
     */
    public Point image2screen(double x, double y) {

        double panelZoom = getPanelZoom();

        Point p = new Point();

        p.setX((x + corner.getX()) * panelZoom * zoom);
        p.setY((y + corner.getY()) * panelZoom * zoom);
        return p;
    }

    /**
     * Converts a length rather than a position, so corner is not involved.
     */
    public double scaleImage2screen(double v) {
        return v * getPanelZoom() * zoom;
    }

    public double scaleScreen2image(double v) {
        return v / (getPanelZoom() * zoom);
    }

    public Coordinates2D image2real(Point p) {
        return image2real(p.getX(), p.getY());
    }

    /**
     * Without a grid geometry image pixels are returned unchanged; with one, the position is
     * truncated to whole pixels before the lookup, so all points inside one pixel map to the same
     * coordinates.
     */
    public Coordinates2D image2real(double x, double y) {
        if (geometry == null) {
            return new Coordinates2D(x, y);
        }
        return geometry.getCoordinates((int) x, (int) y);
    }

    /**
     * Truncates both screen coordinates toward zero; a null point yields null so callers can test
     * for missing points.
     */
    public Point getPointOnScreen(Point p) {
        if (p == null) {
            return null;
        }
        Point ps = image2screen(p.getX(), p.getY());
        ps.setX((int) ps.getX());
        ps.setY((int) ps.getY());
        return ps;
    }

    /**
     * Row 0 holds x and row 1 holds y, the layout that drawPolyline and fillPolygon expect; null
     * input gives two empty rows.
     */
    public int[][] getPointArrayOnScreen(ArrayList<Point> points) {
        if (points == null) {
            return new int[2][0];
        }
        int[][] result = new int[2][points.size()];
        for (int ii = 0; ii < points.size(); ii++) {
            Point p = points.get(ii);
            Point ps = image2screen(p.getX(), p.getY());
            result[0][ii] = (int) ps.getX();
            result[1][ii] = (int) ps.getY();
        }
        return result;
    }

    protected void setImage(BufferedImage target, BufferedImage image) {
        if (image == null) {
            target = null;
        }
        repaint();
    }

    public void setBackgroundImage(File f) throws IOException {
        setBackgroundImage(ImageIO.read(f));
    }

    public void setBackgroundImage(File f, double rotationangle)
            throws IOException {
        setBackgroundImage(ImageIO.read(f), rotationangle);
    }

    public void removeBackgroundImage() {
        backgroundImage = null;
    }

    public void setBackgroundImage(BufferedImage image) {
        setBackgroundImage(image, 0.0);
    }

    public void setBackgroundImageObject(BufferedImage image) {
        backgroundImage = image;
    }

    /**
     * Exact angles of 90, 180 and 270 degrees get a canvas of the rotated size; any other non-zero
     * angle gets a square canvas whose side is the original diagonal, for example 500 for a 300 by
     * 400 image, so the turned corners stay inside.
     */
    public void setBackgroundImage(BufferedImage image, double rotationangle) {
        if (image == null) {
            backgroundImage = null;
        } else if (rotationangle != 0.0) {
            int width = image.getWidth();
            int height = image.getHeight();
            double diag = Math.sqrt(width * width + height * height);
            AffineTransform at1 = new AffineTransform();

            if ((rotationangle == 90.0) || (rotationangle == 270.0)) {
                backgroundImage = new BufferedImage(height, width,
                        BufferedImage.TYPE_INT_ARGB);
                // The new canvas has width and height swapped, so the transform moves to its
                // center, rotates, and moves back by half the original size; the halves use
                // integer division.
                at1.translate(height / 2, width / 2);
                at1.rotate(Math.toRadians(rotationangle));
                at1.translate(-width / 2, -height / 2);
            } else if (rotationangle == 180.0) {
                backgroundImage = new BufferedImage(width, height,
                        BufferedImage.TYPE_INT_ARGB);
                at1.translate(width / 2, height / 2);
                at1.rotate(Math.toRadians(rotationangle));
                at1.translate(-width / 2, -height / 2);

            } else { // create new blank, square image with diagonal of original
                // image to allow all angles
                backgroundImage = new BufferedImage((int) diag, (int) diag,
                        BufferedImage.TYPE_INT_ARGB);
                at1.translate(diag / 2.0, diag / 2.0);
                at1.rotate(Math.toRadians(rotationangle));
                at1.translate(-diag / 2.0, -diag / 2.0);
            }

            // The rotated copy is ARGB, so canvas areas not covered by the image stay transparent.
            Graphics2D g2 = backgroundImage.createGraphics();
            g2.drawImage(image, at1, null);
            g2.dispose();

        } else {
            backgroundImage = image;
        }
        repaint();
    }

    public void clearBackgroundImage() {
        backgroundImage = null;
        repaint();
    }

    /**
     * Draws the image into a new ARGB copy, so later changes to the caller's image do not reach
     * the display; a null image is ignored and leaves any overlay under that code in place.
     */
    public void addForegroundImage(String code, BufferedImage image) {
        if (image == null) {
            return;
        }

        BufferedImage copy = new BufferedImage(image.getWidth(),
                image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D gc = copy.createGraphics();
        gc.drawImage(image, 0, 0, null);
        gc.dispose();
        foregroundImages.put(code, copy);
        repaint();
    }

    public void removeForegroundImage(String code) {
        foregroundImages.remove(code);
        repaint();
    }

    public void clearForegroundImages() {
        foregroundImages.clear();
        repaint();
    }

    /**
     * Converts the shape to JTS once and stores it at the same index as the geometry and its
     * reference; click hit-tests read that stored JTS shape.
     */
    public synchronized void addGeometry(SimpleGeometry geom) {
        Geometry g = geom.toJTS();
        geometryreference.add(geom.getReference());
        geometries.add(geom);
        jts_geometries.add(g);
        repaint();
    }

    /**
     * x and y are screen pixels, not image pixels; drawText uses them directly as the text
     * baseline.
     */
    public void addText(String txt, int size, int x, int y) {
        texts.add(new ImageText(txt, size, x, y));
        repaint();
    }

    /**
     * Icons are scaled to iconSize width with proportional height. With scaleIcons, a 64 by 32
     * icon, iconSize 30 and scale 0.5: 32*30/64 is 15 by integer division, times 0.5 gives height
     * 7, and width 15. Without scaleIcons the scale is ignored and a zero width leaves the raw
     * size.
     */
    protected Dimension getIconDimensions(Image image, double imageScale) {
        int iHeight = image.getHeight(null);
        int iWidth = image.getWidth(null);
        if (scaleIcons) {
            if (iWidth == 0) {
                iWidth = 1;
                iHeight = 1;
            }
            int sz = iconSize;
            iHeight = (int) ((iHeight * sz / iWidth) * imageScale);
            iWidth = (int) (sz * imageScale);
        } else {
            if (iWidth > 0) {
                iHeight = (iHeight * iconSize / iWidth);
                iWidth = iconSize;
            }
        }
        // The minimum is recomputed from the original aspect ratio: with iconMinimumSize 20 the 64
        // by 32 icon above becomes 20 by 10.
        if ((iconMinimumSize > 0) && (iWidth < iconMinimumSize)) {
            iHeight = image.getHeight(null)
                    * (iconMinimumSize) / image.getWidth(null);
            iWidth = iconMinimumSize;
        }
        return new Dimension(iWidth, iHeight);
    }

    private double getDisplayScale() {
        return displayScale;
    }

    /**
     * Returns a screen position at which the label baseline starts. A stored label point in image
     * pixels is converted and used as is; otherwise the position depends on the type code and the
     * display settings.
     */
    public Point getLabelpoint(SimpleGeometry geom) {

        int labeloffset = 0;

        {
            // Same size scale as in drawGeometry, so the label sits where the icon and the font
            // are drawn.
            double scale = getDisplayScale() * getPanelZoom() / 0.15;
            double imageScale = zoom * scale * geom.getSizeFactor();
            GeometryDisplay display = geom.getDisplay();
            Point labelpoint = null;
            if (geom.hasLabelpoint()) {
                labelpoint = new Point(geom.getLabelpoint());
            }
            geom.getLabelOffset();
            if (labelpoint != null) {
                return image2screen(labelpoint.getX(), labelpoint.getY());
            } else {

                // The case labels are the mode constants. Type 1 points match none of them and
                // take the default branch.
                switch (geom.getType()) {

                    case DRAW_POINT:
                    case DRAW_POLYGON:
                        if (geom.size() > 0) {
                            labelpoint = getPointOnScreen(geom.getPoint());
                            // The label goes up and right of the first point by 5 plus line width
                            // / 1.5, truncated: a line width of 6 gives an offset of 9, that is
                            // (+9, -9).
                            labeloffset = (int) (5 + geom.getDisplay().linewidth / 1.5);
                            labelpoint.translate(labeloffset, -labeloffset);
                        }
                        break;

                    case DRAW_FREE:
                    case MEASURE:
                    case MOVEOBJECT:
                        if (geom.size() > 0) {
                            labelpoint = getPointOnScreen(geom.getPoint());
                            labeloffset = (int) (5 + geom.getDisplay().linewidth / 1.5);
                            labelpoint.translate(labeloffset, -labeloffset);
                        }
                        break;

                    case DRAW_LINE:
                    case DRAW_ARROW:
                        if (geom.size() > 0) {
                            labelpoint = getPointOnScreen(geom.getCenterPoint());
                        }
                        break;
                    // A stored label offset is scaled by the icon scale and used only when a point
                    // marker exists; otherwise the label clears half the icon width or a fraction
                    // of the symbol size, plus a third of the font size.
                    default:
                        if (getPointOnScreen(geom.getPoint()) != null) {
                            labelpoint = new Point(getPointOnScreen(geom.getPoint()));
                            if ((geom.hasLabelOffset()) && (display.getPointmarker() != null)) {
                                labelpoint.translate(geom.getLabelOffset().getX() * imageScale,
                                        geom.getLabelOffset().getY() * imageScale);
                            } else {
                                if (display.getPointmarker() != null) {
                                    Dimension iDim = getIconDimensions(display.getPointmarker(), imageScale);
                                    labeloffset = (int) (geom.getSizeFactor() * iDim.width / 2.0f);
                                } else {
                                    labeloffset = (int) (geom.getSizeFactor() * display.size * scale * (scaleIcons ? zoom * 0.45 : 0.5));
                                }
                                // With scaleIcons off, a 30 pixel icon at size factor 1 gives 15,
                                // plus 12/3 for a 12 point font: the label is shifted by (+19,
                                // -19).
                                float labelFontSize = (float) (geom.getDisplay().fontsize * (scaleIcons ? zoom * scale : 1.0));
                                labeloffset = (int) (labeloffset + labelFontSize / 3.0f);
                                if (labelpoint != null) {
                                    labelpoint.translate(labeloffset, -labeloffset);
                                }
                            }
                        }
                        break;
                }
            }

            return labelpoint;
        }

    }

    /**
     * A geometry with the same id takes the new points in place; otherwise it is appended as a new
     * entry.
     */
    public void updateGeometry(SimpleGeometry geom) {
        for (SimpleGeometry g : geometries) {
            if (g.getId() == geom.getId()) {
                g.updatePoints(geom);
                repaint();
                return;
            }
        }
        addGeometry(geom);
        repaint();
    }

    public void removeGeometries() {
        removeGeometries(false);
    }

    /**
     * Also clears all free texts; with keepCurrent the geometry under construction survives.
     */
    public void removeGeometries(boolean keepCurrent) {
        geometries.clear();
        geometryreference.clear();
        jts_geometries.clear();
        if (!keepCurrent) {
            geo.clear();
        }
        texts.clear(); // also clear texts
        repaint();
    }

    public void removeGeometry(SimpleGeometry geom) {
        removeGeometry(geom.getId());
    }

    /**
     * Only the first entry with the id is removed, and at the same index from all three parallel
     * lists; an unknown id changes nothing.
     */
    public void removeGeometry(long idGeometry) {
        int idx = 0;
        int idxRemove = -1;

        for (SimpleGeometry g : geometries) {
            if (g.getId() == idGeometry) {
                idxRemove = idx;
                break;
            }
            idx++;
        }
        if (idxRemove >= 0) {
            geometries.remove(idxRemove);
            geometryreference.remove(idxRemove);
            jts_geometries.remove(idxRemove);
            repaint();
        }
    }

    /**
     * Returns the live list, so callers that add or remove through it bypass the parallel
     * reference and JTS lists.
     */
    public ArrayList<SimpleGeometry> getGeometries() {
        return geometries;
    }

    /**
     * Null arguments keep the current icon, so single icons can be replaced.
     */
    public void setPositionIcons(Image pos, Image pos_sel, Image pos_off) {
        if (pos != null) {
            position = pos;
        }
        if (pos_sel != null) {
            position_sel = pos_sel;
        }
        if (pos_off != null) {
            position_off = pos_off;
        }
    }

    public boolean hasSelected() {
        for (SimpleGeometry g : geometries) {
            if (g.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single id is delegated to setSelection(long); otherwise each geometry is selected exactly
     * when its id is in the list, and an empty list deselects all.
     */
    public void setSelection(ArrayList<Long> ids) {
        boolean changed = false;
        if (ids.size() == 1) {
            setSelection(ids.get(0));
            return;
        }
        for (SimpleGeometry g : geometries) {
            // setSelected comes before ||, so it runs for every geometry even after changed is
            // already true.
            changed = g.setSelected(ids.contains(g.getId())) || changed;
        }
        if (changed) {
            repaint();
        }
    }

    /**
     * Selects the geometry with the id and deselects all others; an unknown id deselects all.
     */
    public void setSelection(long id) {
        boolean changed = false;
        for (SimpleGeometry g : geometries) {
            changed = g.setSelected(g.getId() == id) || changed;
        }
        if (changed) {
            repaint();
        }
    }

    /**
     * Fit factor between panel and background, the smaller of the two axis ratios so the whole
     * image fits. With no background, or while rendering at full extent, it falls back to
     * displayWidth relative to the image width. It is 1 when no width was stored or the image
     * width is 0.
     */
    public double getPanelZoom() {
        if ((backgroundImage != null) && (!fullExtent)) {
            int w = getWidth();
            int h = getHeight();
            return Math.min((double) w / (double) backgroundImage.getWidth(),
                    (double) h / (double) backgroundImage.getHeight());
        }
        // Example: displayWidth 800 with a 1600 pixel wide background gives 0.5.
        return (displayWidth == 0 || getImageWidth() == 0) ? 1 : (double) displayWidth / getImageWidth();
    }

    /**
     * Factor from image pixels to screen pixels; at 2, a screen tolerance of 15 pixels equals 7.5
     * image pixels.
     */
    public double getTotalZoom() {
        double panelzoom = getPanelZoom();
        return (zoom * panelzoom);
    }

    public void zoomIn() {
        zoom(zoomfactor);
    }

    public void zoomOut() {
        zoom(1.0 / zoomfactor);
    }

    /**
     * Sets the zoom as given, without keeping the view center and without the minZoom clamp.
     */
    public void setZoom(double factor) {

        zoom = factor;

        repaint();
    }

    /**
     * Fits the view so that the geometry's box fills about a quarter of the image on its larger
     * side and sits near the center.
     */
    public void zoomTo(SimpleGeometry geo) {
        Point centerPoint = geo.getCenterPoint();
        Box2D box = geo.getBox();
        double w = box.getWidth();
        // A zero box width or height, as for a single point, becomes a twentieth of the background
        // size, which requires a background image.
        if (w == 0) {
            w = backgroundImage.getWidth() / 20;
        }
        double h = box.getHeight();
        if (h == 0) {
            h = backgroundImage.getHeight() / 20;
        }
        int imageWidth = getImageWidth();
        int imageHeight = getImageHeight();
        // For a 1000 by 800 image and a 50 by 20 box: min(1000/200, 800/80) gives zoom 5.
        zoom = Math.min(imageWidth / (4.0 * w), imageHeight / (4.0 * h));

        double newWidth = 2.0 * w;
        double newHeight = 2.0 * h;
        // Stretches the half-extent to the image aspect ratio: 100 and 40 become 100 and 80 for
        // that 1000 by 800 image.
        if (newHeight > newWidth * imageHeight / imageWidth) {
            newWidth = newHeight * imageWidth / imageHeight;
        } else {
            newHeight = newWidth * imageHeight / imageWidth;
        }

        // Offsets the center by that half-extent; with panel zoom 1 the center lands at (100 * 5,
        // 80 * 5) = (500, 400), the middle of the 1000 by 800 view.
        corner.setX(-(centerPoint.getX() - newWidth));
        corner.setY(-(centerPoint.getY() - newHeight));
        dragCorner = new Point(corner.getX(), corner.getY());

        repaint();
    }

    public void reset() {

        corner.setLocation(0, 0);
        setZoom(1.0);
    }

    /**
     * Zooms about the panel center: the image point under the center before the change is kept
     * under it afterwards.
     */
    private void zoom(double factor) {
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        Point p = screen2Image(x, y);
        double lastZoom = zoom;
        zoom *= factor;
        if (minZoomEnabled) {
            if (zoom < minZoom) {
                zoom = minZoom;
            }
        }
        if (zoom == lastZoom) {
            return;
        }
        Point p2 = screen2Image(x, y);
        // From 1 to 1.5 with center x 200 and corner 0: before 200, after 200/1.5 = 133.3, so
        // corner x moves by -66.7 and (200 - 66.7) * 1.5 puts that image point back at screen 200.
        corner.translate(p2.getX() - p.getX(),
                p2.getY() - p.getY());
        dragCorner = null;
        repaint();
    }

    private void repaint() {

    }

    /**
     * Drawing order sets the stacking: background, then overlays, then unselected geometries, then
     * selected ones so they stay visible, then free texts, then the geometry under construction.
     */
    public synchronized void paintComponent(Graphics g) {
        new Date().getTime();

        double panelzoom = getPanelZoom();

        Graphics2D g2 = (Graphics2D) g;

        if (backgroundImage != null) {
            drawImage(backgroundImage, g2, panelzoom);
        }
        int imagewidth = getImageWidth();

        // Zeichnen der overlays
        for (BufferedImage img : foregroundImages.values()) {
            if(img != null) {
                drawImage(img, g2, panelzoom);
            }
        }

        // pass 1: draw unselected geometries only
        int counter = 0;
        // Each geometry's label position is computed afresh from the current zoom and pan on every
        // paint.
        for (SimpleGeometry geom : geometries) {
            if (!geom.isSelected()) {
                drawGeometry(g2, imagewidth, geom, getLabelpoint(geom), null);
            }
            counter++;
        }

        // pass 2: draw all selected geometries on top of others
        counter = 0;
        for (SimpleGeometry geom : geometries) {
            if (geom.isSelected()) {
                drawGeometry(g2, imagewidth, geom, getLabelpoint(geom), null);
            }
            counter++;
        }

        // Texts are drawn after all geometries, so they cover them.
        for (ImageText t : texts) {
            drawText(g2, imagewidth, t);
        }

        // the geometry currently being drawn, unless panning or undefined
        if (!((status == PAN) || (geo.isOfType(0)))) {
            geo.setShowVertices(true);
            drawGeometry(g2, imagewidth, geo, getLabelpoint(geo), null);
        }
    }

    /**
     * Draws into a panel-sized ARGB buffer first, so the transparency and interpolation settings
     * apply to that image alone before it is copied onto the target.
     */
    private void drawImage(BufferedImage image, Graphics2D g2, double panelzoom) {
        int width = getWidth();
        int height = getHeight();

        BufferedImage iout = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gg = iout.createGraphics();
        gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Because the scale comes first, the drawImage position below is given in image pixels,
        // with corner as the image origin.
        gg.scale(zoom * panelzoom, zoom * panelzoom);
        // Src with the derived alpha replaces the buffer pixels with the image at the chosen
        // transparency.
        gg.setComposite(AlphaComposite.Src.derive(transparency));
        gg.drawImage(image, (int) corner.getX(), (int) corner.getY(), null);
        gg.setColor(Color.black);

        // Draw a border around the background image upon repaint
        gg.drawRect((int) corner.getX(), (int) corner.getY(), this.getImageWidth(), this.getImageHeight());
        gg.dispose();
        g2.drawImage(iout, 0, 0, null);
    }

    /**
     * The text position is in screen pixels; only the right edge is corrected, by moving the text
     * left so it ends at the image width.
     */
    public void drawText(Graphics2D gg, int imagewidth, ImageText txt) {

        float labelFontSize = txt.fontsize;

        Font labelFont = font.deriveFont(labelFontSize);
        FontMetrics metrics = gg.getFontMetrics(labelFont);
        int labelHeight = metrics.getHeight();
        int labelTextWidth = metrics.stringWidth(txt.txt);
        Color drawColor;
        double labelDeltaX; // amount to be subtracted from x, so label fits
        // into figure

        labelDeltaX = 0.0;
        if (imagewidth > 0) {
            double labelTextWidthImage = scaleScreen2image(labelTextWidth);
            Point labelpointImage = screen2Image(txt.x, txt.y);
            // With total zoom 1 and corner 0, text at x 950 that is 80 pixels wide would end at
            // 1030 on a 1000 pixel image, so it is drawn 30 pixels further left, at 920.
            if (labelpointImage.getX() + labelTextWidthImage > imagewidth) {
                labelDeltaX = scaleImage2screen(labelpointImage.getX()
                        + labelTextWidthImage - imagewidth);
            }
        }

        drawColor = Color.black;
        gg.setColor(drawColor);
        gg.setFont(labelFont);
        // The baseline sits 2 pixels above the given y.
        gg.drawString(txt.txt, txt.x - (int) labelDeltaX, txt.y - 2);

    }

    /**
     * Draws one geometry by its type code (1 point, 2 line, 3 area, 4 arrow, 5 circle, 6 cloud, 7
     * star, 8 black area), then its vertices and label. A null colour means the status colour is
     * used; labelpoint is a screen position and may be null.
     */
    public synchronized void drawGeometry(Graphics2D gg, int imagewidth,
            SimpleGeometry geometry, Point labelpoint, Color c) {

        RenderingHints qualityHints;

        qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        gg.setRenderingHints(qualityHints);
        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        int labelOffset = 2;
        int iHeight, iWidth;
        // Selection wins over the off state, and the standard display is used otherwise.
        if (c == null) {
            if (geometry.isSelected()) {
                c = geometry.getDisplaySel().color;
            } else if (geometry.isOff()) {
                c = geometry.getDisplayOff().color;
            } else {
                c = geometry.getDisplayStandard().color;
            }
        }

        int displaysize;

        // This local replaces the field within the method: the setting divided by 0.15 and
        // multiplied by the panel zoom, matching getLabelpoint.
        double displayScale = getDisplayScale() * getPanelZoom() / 0.15;

        float labelFontSize = (float) (geometry.getDisplay().fontsize * (scaleIcons ? zoom * displayScale : 1.0));
        Font labelFont = font.deriveFont(labelFontSize);
        FontMetrics metrics = gg.getFontMetrics(labelFont);
        int labelHeight = metrics.getHeight();
        int labelTextWidth = (geometry.hasLabel() ? metrics
                .stringWidth(geometry.getLabel()) : 0);
        displaysize = (int) (geometry.getDisplay().size * geometry
                .getSizeFactor());
        // Size times size factor, at least 1; with scaleIcons it is then multiplied by zoom *
        // displayScale. Size 10 with factor 1.5 gives 15, and at zoom 2 with scale 1.667 this
        // becomes 50.
        displaysize = (displaysize <= 0 ? 1 : displaysize);

        if (scaleIcons) {
            displaysize = (int) (displaysize * (zoom * displayScale));
        }

        double labelDeltaX; // amount to be subtracted from x, so label fits
        // into figure
        labelDeltaX = 0.0;
        // Same right-edge correction as drawText, measured in image pixels and converted back,
        // applied to both the label box and the text.
        if ((imagewidth > 0) && (labelpoint != null)) {
            double labelTextWidthImage = scaleScreen2image(labelTextWidth);
            Point labelpointImage = screen2Image((int) labelpoint.getX(), (int) labelpoint.getY());
            if (labelpointImage.getX() + labelTextWidthImage > imagewidth) {
                labelDeltaX = scaleImage2screen(labelpointImage.getX() + labelTextWidthImage - imagewidth);
            }
        }

        double labelDeltaY = 0.0;

        // point without marker icon
        if ((geometry.getType() == 1)
                && (!geometry.hasPointMarker())) {
            // Subtracted from y later, so a symbol-only point label moves down by 0.3 of the
            // symbol size: 6 pixels for size 20.
            labelDeltaY = -0.3 * displaysize;
        }

        int labelBorder = Math.round((labelHeight / 4.0f));
        if (geometry.hasLabelpoint()) {
            // connector line from the moved label to the geometry
            int[][] points = new int[2][2];
            // The connector starts at the middle of the label box: x is the label start minus the
            // shift plus half the text width, and y is the baseline minus half the text height.
            points[0][0] = (int) labelpoint.getX() - labelBorder
                    - (int) labelDeltaX
                    + (labelTextWidth + 2 * labelBorder) / 2;
            points[1][0] = (int) labelpoint.getY() - labelHeight
                    - labelBorder
                    + (labelHeight + 2 * labelBorder) / 2;
            Point ptGeo = image2screen(geometry.getFirstPoint().getX(),
                    geometry.getFirstPoint().getY());
            points[0][1] = (int) ptGeo.getX();
            points[1][1] = (int) ptGeo.getY();
            gg.setColor(new Color(0.3f, 0.3f, 0.3f));
            gg.setStroke(new BasicStroke(2));
            gg.drawPolyline(points[0], points[1], 2);
        }

        // Line and area geometries are drawn from screen coordinates of all points; the stroke
        // comes from the current display settings, not from the colour parameter.
        if (geometry.getType() == 2) { // line
            if (geometry.size() > 0) {
                int[][] points = getPointArrayOnScreen(geometry.getPoints());
                gg.setColor(geometry.getDisplay().color);
                gg.setStroke(geometry.getDisplay().getStroke());
                gg.drawPolyline(points[0], points[1], geometry.size());
            }
        } else if (geometry.getType() == 5) { // circle

            if (geometry.size() > 1) {
                int[][] points = getPointArrayOnScreen(geometry.getPoints());
                double dx = points[0][1] - points[0][0];
                double dy = points[1][1] - points[1][0];

                // Point 0 is the center and the drag distance is the diameter: from (100,100) to
                // (130,140) the distance is 50, so a 50 by 50 oval is drawn at (75,75).
                int l = (int) Math.sqrt((dx * dx) + (dy * dy));

                // zeichnen des Symbol als Kreis
                gg.setColor(new Color(c.getRed(), c.getGreen(),
                        c.getBlue(), (int) (255 * geometry.getFill())));
                // Fill alpha is 255 * fill, so a fill of 0, as set by setStatus, draws just the
                // outline.
                gg.fillOval(points[0][0] - (int) (l / 2.0), points[1][0]
                        - (int) (l / 2.0), l, l);

                gg.setColor(c);
                gg.setStroke(geometry.getDisplay().getStroke());
                gg.drawOval(points[0][0] - (int) (l / 2.0), points[1][0]
                        - (int) (l / 2.0), l, l);
            }

        } else if (geometry.getType() == 6) { // cloud

            if (geometry.size() > 1) {

                int[][] points = getPointArrayOnScreen(geometry.getPoints());

                float dx2 = points[0][1] - points[0][0];
                float dy2 = points[1][1] - points[1][0];

                int cx = points[0][0];
                int cy = points[1][0];

                int l = (int) Math.sqrt((dx2 * dx2) + (dy2 * dy2));

                gg.setColor(geometry.getDisplay().color);
                gg.setStroke(geometry.getDisplay().getStroke());
                // Halving the drag vector gives the unit of the fixed outline, so the shape grows
                // and turns with the drag direction.
                dx2 /= 2.0;
                dy2 /= 2.0;

                // Eight curves join end to end around the first point, each bulging outward
                // through a control point about twice as far out.
                gg.draw(new QuadCurve2D.Double(cx - 1 * dx2, cy - 2
                        * dy2, cx + 0 * dx2, cy - 4
                        * dy2, cx + 1 * dx2, cy - 2
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 1 * dx2, cy - 2
                        * dy2, cx + 3 * dx2, cy - 3
                        * dy2, cx + 3 * dx2, cy - 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 3 * dx2, cy - 1
                        * dy2, cx + 5 * dx2, cy + 0
                        * dy2, cx + 3 * dx2, cy + 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 3 * dx2, cy + 1
                        * dy2, cx + 3 * dx2, cy + 3
                        * dy2, cx + 1 * dx2, cy + 2
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 1 * dx2, cy + 2
                        * dy2, cx + 0 * dx2, cy + 4
                        * dy2, cx - 1 * dx2, cy + 2
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx - 1 * dx2, cy + 2
                        * dy2, cx - 3 * dx2, cy + 3
                        * dy2, cx - 3 * dx2, cy + 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx - 3 * dx2, cy + 1
                        * dy2, cx - 5 * dx2, cy + 0
                        * dy2, cx - 3 * dx2, cy - 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx - 3 * dx2, cy - 1
                        * dy2, cx - 3 * dx2, cy - 3
                        * dy2, cx - 1 * dx2, cy - 2
                        * dy2));

            } // ende geom > 1

        } else if (geometry.getType() == 7) { // star
            if (geometry.size() > 1) {
                int[][] points = getPointArrayOnScreen(geometry
                        .getPoints());

                float dx2 = points[0][1] - points[0][0];
                float dy2 = points[1][1] - points[1][0];

                int cx = points[0][0];
                int cy = points[1][0];

                int l = (int) Math.sqrt((dx2 * dx2) + (dy2 * dy2));

                gg.setColor(geometry.getDisplay().color);
                gg.setStroke(geometry.getDisplay().getStroke());
                dx2 /= 2.0;
                dy2 /= 2.0;

                // Same end points as the cloud, but every control point is the first point itself,
                // so each curve bends inward and the outline forms spikes.
                gg.draw(new QuadCurve2D.Double(cx - 1 * dx2, cy - 2
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx + 1 * dx2, cy - 2
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 1 * dx2, cy - 2
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx + 3 * dx2, cy - 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 3 * dx2, cy - 1
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx + 3 * dx2, cy + 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 3 * dx2, cy + 1
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx + 1 * dx2, cy + 2
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx + 1 * dx2, cy + 2
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx - 1 * dx2, cy + 2
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx - 1 * dx2, cy + 2
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx - 3 * dx2, cy + 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx - 3 * dx2, cy + 1
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx - 3 * dx2, cy - 1
                        * dy2));
                gg.draw(new QuadCurve2D.Double(cx - 3 * dx2, cy - 1
                        * dy2, cx + 0 * dx2, cy + 0
                        * dy2, cx - 1 * dx2, cy - 2
                        * dy2));

            }

        } else if (geometry.getType() == 4) { // arrow
            if (geometry.size() > 1) {
                int[][] points = getPointArrayOnScreen(geometry
                        .getPoints());
                int[][] pointsArrow = new int[2][3];

                double dx2 = points[0][1] - points[0][0];
                double dy2 = points[1][1] - points[1][0];
                // The drag vector is normalised to length 1, so the head size stays fixed no
                // matter how long the arrow is.
                double l = Math.sqrt((dx2 * dx2) + (dy2 * dy2));
                double factor = 14.0;
                dx2 = dx2 / (1.0 * l);
                dy2 = dy2 / (1.0 * l);

                pointsArrow[0][1] = points[0][1];
                pointsArrow[1][1] = points[1][1];

                // The head base points lie 28 pixels back from the tip and 14 pixels to each side:
                // for (0,0) to (100,0) the head is (72,14), (100,0), (72,-14).
                pointsArrow[0][0] = (int) (points[0][1] - factor * 2 * dx2 - factor * dy2);
                pointsArrow[1][0] = (int) (points[1][1] - factor * 2 * dy2 + factor * dx2);

                pointsArrow[0][2] = (int) (points[0][1] - factor * 2 * dx2 + factor * dy2);
                pointsArrow[1][2] = (int) (points[1][1] - factor * 2 * dy2 - factor * dx2);

                // Ending the shaft 15 pixels short of the tip keeps a thick stroke from showing
                // past the filled head.
                points[0][1] = points[0][1] - (int) (15 * dx2);
                points[1][1] = points[1][1] - (int) (15 * dy2);

                gg.setColor(geometry.getDisplay().color);
                gg.setStroke(geometry.getDisplay().getStroke());
                gg.drawPolyline(points[0], points[1], geometry.size());

                // Necessary not to have a stroke for arrowhead
                gg.setStroke(new BasicStroke(1));
                gg.fillPolygon(pointsArrow[0], pointsArrow[1], 3);

            }
        } else { // marker
            // The fill uses the colour alpha from getFill; the outline uses the full colour with a
            // fixed 5 pixel stroke, and the previous colour is restored afterwards.
            if (geometry.getType() == 3) { // area

                if (geometry.size() > 0) {

                    int[][] points = getPointArrayOnScreen(geometry
                            .getPoints());
                    Color cc = gg.getColor();

                    gg.setColor(new Color(c.getRed(), c.getGreen(), c
                            .getBlue(), (int) (255 * geometry.getFill())));
                    gg.fillPolygon(points[0], points[1], geometry.size());

                    gg.setColor(c);
                    gg.setStroke(new BasicStroke(5));
                    gg.drawPolygon(points[0], points[1], geometry.size());

                    gg.setColor(cc);
                }

            } else if (geometry.getType() == 8) { // black area

                // Fill and outline are always opaque black and ignore the fill value and the
                // colour.
                if (geometry.size() > 0) {

                    int[][] points = getPointArrayOnScreen(geometry
                            .getPoints());
                    Color cc = gg.getColor();

                    gg.setColor(Color.BLACK);

                    gg.fillPolygon(points[0], points[1], geometry.size());
                    gg.setStroke(new BasicStroke(5));
                    gg.drawPolygon(points[0], points[1], geometry.size());
                    gg.setColor(cc);

                }

            } else if (geometry.getType() == 1) { // point
                if (geometry.size() > 0) {
                    Point p = getPointOnScreen(geometry.getPoint());

                    // Icon scale includes the size factor, so getIconDimensions gets the final
                    // factor.
                    double imageScale = zoom * displayScale * geometry.getSizeFactor();

                    if (geometry.hasPointMarker()) {
                        Image marker = geometry.getPointMarker();

                        Dimension iDim = getIconDimensions(marker, imageScale);
                        iHeight = iDim.height;
                        iWidth = iDim.width;


                        // A filled circle at the true position stays as an anchor, and the icon
                        // then moves to the label position.
                        if (geometry.doMoveIconWithLabel() && geometry.hasLabel() && (labelpoint != null)) { // make marker more visible and move it, if a label exists
                            gg.setColor(geometry.getDisplay().color);
                            gg.setStroke(new BasicStroke(5));

                            // draw large circle; will be covered by icon
                            gg.fillOval((int) (p.getX() - displaysize / 2), (int) (p.getY() - displaysize / 2), displaysize, displaysize);

                            p.setX(labelpoint.getX());
                            p.setY(labelpoint.getY());
                            if (geometry.hasLabelOffset()) {
                                // The stored label offset is undone in scaled units so the icon
                                // sits where the point would be before that offset, shifted right
                                // by a third of the font size.
                                p.translate(imageScale * (-geometry.getLabelOffset().getX()) + labelFontSize/3.0f, imageScale * (-geometry.getLabelOffset().getY()) -0.0f * (labelFontSize/3.0f));
                            }
                        }

                        gg.drawImage(marker.getScaledInstance(iWidth, iHeight, Image.SCALE_FAST),
                                (int) p.getX() - iWidth / 2,
                                (int) p.getY() - iHeight / 2,
                                null);
                        if (geometry.isSelected()) {
                            gg.setColor(geometry.getDisplay().color);
                            gg.setStroke(new BasicStroke(3));
                            // The selection frame is square, using the icon width for both sides.
                            gg.drawRect((int) (p.getX() - iWidth / 2),
                                    (int) (p.getY() - iWidth / 2), iWidth, iWidth);

                        }

                    } else {
                        gg.setColor(geometry.getDisplay().color);
                        gg.setStroke(new BasicStroke(5));
                        // Display types not listed here draw nothing for the point.
                        if (geometry.getDisplay().type == GeometryDisplay.CIRCLE) {
                            gg.fillOval((int) (p.getX() - displaysize / 2), (int) (p.getY() - displaysize / 2), displaysize, displaysize);
                        } else if (geometry.getDisplay().type == GeometryDisplay.RECT) {
                            gg.drawRect((int) (p.getX() - displaysize / 2), (int) (p.getY() - displaysize / 2), displaysize, displaysize);
                        } else if (geometry.getDisplay().type == GeometryDisplay.PLUS) {
                            gg.setStroke(new BasicStroke(5));
                            gg.drawLine((int) (p.getX() - displaysize / 2), (int) (p.getY()), (int) (p.getX() + displaysize / 2), (int) (p.getY()));
                            gg.drawLine((int) (p.getX()), (int) (p.getY() - displaysize / 2), (int) (p.getX()), (int) (p.getY() + displaysize / 2));
                        } else if (geometry.getDisplay().type == GeometryDisplay.X) {
                            gg.setStroke(new BasicStroke(5));
                            gg.drawLine((int) (p.getX() - displaysize / 2), (int) (p.getY() - displaysize / 2),
                                    (int) (p.getX() + displaysize / 2), (int) (p.getY() + displaysize / 2));
                            gg.drawLine((int) (p.getX() - displaysize / 2), (int) (p.getY() + displaysize / 2),
                                    (int) (p.getX() + displaysize / 2), (int) (p.getY() - displaysize / 2));
                        }
                    }
                }

            }
        }

        // vertices of lines and areas
        if ((geometry.doShowVertices()) && ((geometry.getType() == 2) || (geometry.getType() == 3))) {
            gg.setColor(c);
            gg.setStroke(new BasicStroke(5));
            int r = 8;
            for (Point p : geometry.getPoints()) {
                Point ps = image2screen(p.getX(), p.getY());
                gg.fillOval((int) (ps.getX() - r / 2), (int) (ps.getY() - r / 2), r, r);
            }
        }

        if (geometry.hasLabel() && (labelpoint != null)) {
            if (geometry.getDisplay().getLabelWithBackground()) {
                // Colour comes from the selected or standard display; the off display is not used
                // for labels.
                c = geometry.isSelected() ? geometry.getDisplaySel().labelcolor : geometry.getDisplay().labelcolor;

                gg.setColor(c);
                gg.fillRoundRect((int) labelpoint.getX() - labelBorder
                        - (int) labelDeltaX, (int) labelpoint.getY() - labelHeight
                        - labelBorder - (int) labelDeltaY, labelTextWidth + 2 * labelBorder,
                        labelHeight + 2 * labelBorder, 10, 10);
            }

            c = geometry.isSelected() ? geometry.getDisplaySel().labeltextcolor : geometry.getDisplay().labeltextcolor;
            gg.setColor(c);

            gg.setFont(labelFont);
            // labelOffset lifts the baseline by 2 pixels, and the same shifts as the box keep text
            // and background aligned.
            gg.drawString(geometry.getLabel(),
                    (int) labelpoint.getX() - (int) labelDeltaX,
                    (int) labelpoint.getY() - (int) labelDeltaY - labelOffset);

        }
    }

    /**
     * The local is always 0, so the panel width reported is the background width, and 0 without a
     * background; getHeight follows the same rule.
     */
    public int getWidth() {
        int w = 0;
        return w == 0 ? getImageWidth() : w;
    }

    public int getHeight() {
        int h = 0;
        return h == 0 ? getImageHeight() : h;
    }

    /**
     * Zero without a background, which makes getPanelZoom fall back to 1 and disables the label
     * edge corrections.
     */
    public int getImageWidth() {
        return (backgroundImage == null) ? 0 : backgroundImage.getWidth();
    }

    public int getImageHeight() {
        return (backgroundImage == null) ? 0 : backgroundImage.getHeight();
    }

    public BufferedImage getAsBufferedImage() {
        return getAsBufferedImage(true);
    }

    public BufferedImage getAsBufferedImage(boolean full) {
        return getAsBufferedImage(0, full);
    }

    /**
     * Renders the panel into a new RGB image; width 0 uses the background size, while a positive
     * width scales the height: width 800 of a 1600 by 1200 background gives 600.
     */
    public BufferedImage getAsBufferedImage(int width, boolean full) {
        displayWidth = width; // store size for future use...
        BufferedImage image;
        if (width > 0) {
            // A positive width requires a background image, since its width is the divisor.
            int height = getImageHeight() * width / getImageWidth();
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        } else {
            image = new BufferedImage(getImageWidth(), getImageHeight(),
                    BufferedImage.TYPE_INT_RGB);
        }
        Graphics g = image.getGraphics();
        if (full) {
            // fullExtent makes getPanelZoom skip the fit factor during this paint; it is reset
            // afterwards so normal display is not affected.
            fullExtent = true;
        }
        paintComponent(g);
        g.dispose();
        if (full) {
            fullExtent = false;
        }
        return image;
    }

    /**
     * Renders the full extent, cuts the requested rectangle, and passes it to Util.resizeImage
     * with w as the target size.
     */
    public BufferedImage getImageSubset(int x0, int y0, int w, int h) {

        return Util.resizeImage(getAsBufferedImage(true).getSubimage(x0, y0,
                w, h), w);
    }

    /**
     * Maps the panel's top-left and bottom-right pixels back to image pixels, and then to real
     * coordinates when a grid geometry is set.
     */
    public Box2D getCurrentExtent() {
        if (hasGeometry()) {
            Coordinates2D c1 = image2real(screen2Image(0, 0));
            Coordinates2D c2 = image2real(screen2Image(this.getWidth() - 1,
                    this.getHeight() - 1));
            return new Box2D(c1, c2);
        } else {
            Point pt1 = screen2Image(0, 0);
            Point pt2 = screen2Image(this.getWidth() - 1, this.getHeight() - 1);
            return new Box2D(pt1.getX(), pt1.getY(), pt2.getX(), pt2.getY());
        }
    }

    public void setFontSize(float size) {
        font = font.deriveFont(size);
    }

    /**
     * Only the float overload updates the font; the font becomes 12 times the scale.
     */
    public void setIconScale(float scale) {
        iconscale = scale;
        font = font.deriveFont(FONT_SIZE * scale);
    }

    public final void setStatus(int newstatus) {
        setStatus(newstatus, null);
    }


    /**
     * Any mode change, even to the current mode, discards the geometry under construction and
     * resets its fill to 0; drawing modes then give it a type and a new id.
     */
    public final void setStatus(int newstatus, Image icon) {
        status = newstatus;
        geo.clear();
        geo.setShowVertices(true);
        geo.setFill(0f);

        // geometry types: 1 point, 2 line, 3 area, 4 arrow, 5 circle, 6 cloud, 7 star, 8 black area
        switch (newstatus) {
            case DRAW_LINE:
                geo.setType(2);
                geo.setNextId();
                break;
            case DRAW_FREE:
                geo.setType(2);
                geo.setNextId();
                break;
            case DRAW_RECT:
                geo.setType(3);
                geo.setNextId();
                break;
            case DRAW_POLYGON:
                geo.setType(3);
                geo.setNextId();
                break;
            // No new id: a measure line is only labelled with its length, not stored as a
            // geometry.
            case MEASURE:
                geo.setType(2);
                break;
            case DRAW_ARROW:
                geo.setType(4);
                geo.setNextId();
                break;
            case DRAW_CIRCLE:
                geo.setType(5);
                geo.setNextId();
                break;
            case DRAW_CLOUD:
                geo.setType(6);
                geo.setNextId();
                break;
            case DRAW_STAR:
                geo.setType(7);
                geo.setNextId();
                break;
            // Fill 1 makes the area opaque.
            case DRAW_BLACK:
                geo.setType(8);
                geo.setNextId();
                geo.setFill(1f);
                break;
            case DRAW_POINT:
                geo.setType(1);
                // A null icon keeps whatever marker geo had before.
                if (icon != null) {
                    geo.setPointMarker(icon);
                }
                geo.setNextId();
                break;
            // Pan, measure-free and move modes hide the vertex dots of the working geometry.
            default:
                geo.setShowVertices(false);
        }
        repaint();
    }

    public int getStatus() {
        return status;
    }

    /**
     * MEASURE, PAN and the two move modes are not drawing modes; mousePressed and mouseDragged
     * rely on that split.
     */
    public boolean isDrawing() {
        return ((status == DRAW_LINE) || (status == DRAW_POINT)
                || (status == DRAW_POLYGON) || (status == DRAW_FREE)
                || (status == DRAW_CIRCLE) || (status == DRAW_CLOUD)
                || (status == DRAW_STAR) || (status == DRAW_RECT)
                || (status == DRAW_BLACK) || (status == DRAW_ARROW));
    }

    /**
     * Leaves to PAN, so the working geometry is cleared; anything to keep must be taken from it
     * beforehand, for example through geometryAction.
     */
    public void saveDrawing() {
        cancelDrawing();
    }

    public void cancelDrawing() {
        setStatus(PAN);
    }

    public SimpleGeometry getCurrentGeometryObject() {
        return geo;
    }

    /**
     * Replaces the working geometry; later setStatus calls clear and retype the object passed
     * here.
     */
    public void setCurrentGeometryObject(SimpleGeometry geo) {
        this.geo = geo;
    }

    /**
     * In drawing and measure modes clicks edit geo; in PAN and MOVEOBJECT they hit-test the stored
     * geometries and send selection and click events. In MOVELABEL no branch below matches and the
     * click does nothing.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        int c = e.getClickCount();
        if (!((status == PAN) || (status == MOVEOBJECT))) {
            if (status == DRAW_POINT) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // Each left click adds another point to the same geometry, and geometryAction
                    // sees the grown geometry every time.
                    geo.add(screen2Image(e.getX(), e.getY()));
                    if ((actionProvider != null) && (geometryAction != null)) {
                        actionProvider.invokeAction(geometryAction, geo);
                    }
                }
                repaint();
            } else if ((status == DRAW_LINE) || (status == DRAW_POLYGON)
                    || (status == MEASURE)) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    geo.add(screen2Image(e.getX(), e.getY()));
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    geo.removeLast();
                }
                if ((actionProvider != null) && (geometryAction != null)
                        && (status != MEASURE)) {
                    actionProvider.invokeAction(geometryAction, geo);
                }
                if (status == MEASURE) {
                    if (geo.getPoints().size() > 1) {
                        // With a grid geometry the line is transformed into real units first, so
                        // the label shows a real length rather than pixels; with fewer than two
                        // points the label is emptied.
                        if (this.geometry != null) {
                            SimpleGeometry geo2 = geo.transform(this.getHeight(), this.geometry);
                            geo.setLabel(Long.toString(Math.round(geo2.getLength())));
                        } else {
                            geo.setLabel(Long.toString(Math.round(geo.getLength())));
                        }
                    } else {
                        geo.setLabel("");
                    }
                }

                repaint();

            }
        } else {
            ArrayList<SimpleGeometry> sels = new ArrayList<SimpleGeometry>();
            ArrayList<Long> selids = new ArrayList<Long>();
            Point clicked = screen2Image(e.getX(), e.getY());
            com.vividsolutions.jts.geom.Point clickGeo = new GeometryFactory().createPoint(new Coordinate(
                    clicked.getX(), clicked.getY()));

            com.vividsolutions.jts.geom.Point clickScreen = new GeometryFactory().createPoint(new Coordinate(
                    e.getX(), e.getY()));
            logger.finer("ImagePanel click in map: clicked=" + clicked.toString());

            // 15 screen pixels expressed in image pixels; the non-point test below recomputes the
            // same value.
            double pixelBuffer = 15 / getTotalZoom(); // map units
            double displayScale = getDisplayScale() * getPanelZoom() / 0.15;

            for (int ii = 0; ii < geometries.size(); ii++) {
                SimpleGeometry currentGeo = geometries.get(ii);
                if (currentGeo.isSelectable()) {
                    try {
                        if (currentGeo.isPoint()) {
                            // points are hit-tested in screen pixels
                            Point pointScreen = getPointOnScreen(currentGeo
                                    .getPoint());
                            // Points are tested in screen pixels with a square tolerance: a 30 by
                            // 30 icon at zoom 1 gives (30+30)/1.5 = 40, truncated before any
                            // display scaling.
                            if (currentGeo.hasPointMarker()) {
                                Dimension dim = getIconDimensions(
                                        currentGeo.getPointMarker(), 1.0);
                                pixelBuffer = (int) (((dim.height + dim.width) / 1.5f) * zoom);
                            } else {
                                pixelBuffer = (int) (currentGeo.getDisplay().size
                                        * currentGeo.getSizeFactor() * zoom);
                            }
                            if (scaleIcons) {
                                pixelBuffer *= displayScale;
                            }

                            // At least 7 pixels, so small symbols stay clickable.
                            pixelBuffer = Math.max(pixelBuffer, 7);
                            double dx = Math.abs(pointScreen.getX()
                                    - clickScreen.getX());
                            double dy = Math.abs(pointScreen.getY()
                                    - clickScreen.getY());
                            if ((dx < pixelBuffer) && (dy < pixelBuffer)) {
                                sels.add(currentGeo);
                                selids.add(currentGeo.getId());
                            }
                        } else {
                            // The stored JTS shape at the same index is grown by 15 screen pixels'
                            // worth of image pixels and tested for the click; an exception from
                            // one geometry is caught and the loop goes on.
                            Geometry jtsgeo = jts_geometries.get(ii);
                            if (jtsgeo.buffer(15 / getTotalZoom()).contains(clickGeo)) {
                                sels.add(currentGeo);
                                selids.add(currentGeo.getId());
                            }
                        }
                    } catch (Exception e1) {
                    }
                }
            }
            logger.finer("ImagePanel click in map: sels.size()="
                    + sels.size());

            // Several hits show a popup with one item per hit that has a reference; references are
            // cast to ActionListener, so they must implement it.
            if (sels.size() > 1) {
                boolean hasItems = false;
                JPopupMenu menu = new JPopupMenu("Auswahl");
                for (SimpleGeometry g : sels) {
                    if(g.getReference() != null) {
                        JMenuItem item = new JMenuItem(g.getReference().toString());
                        item.addActionListener((java.awt.event.ActionListener) g.getReference());
                        menu.add(item);
                        hasItems = true;
                    }
                }
                logger.finer("ImagePanel click in map: multi menu prepared");
                if (hasItems) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            } else if (!sels.isEmpty()) {
                logger.finer("ImagePanel click in map: single action");
                // A single hit calls its reference directly with a null event.
                if (sels.get(0).getReference() != null) {
                    // perform single user object.
                    ((java.awt.event.ActionListener) sels.get(0).getReference()).actionPerformed(null);
                }
            }
            if (imageListener != null) {
                imageListener.imageClicked((int) clicked.getX(),
                        (int) clicked.getY());
            }

            // The selection action gets the hit ids in hit order, an empty list for a click on
            // empty space, plus the screen position.
            if ((actionProvider != null) && (selectionAction != null)) {

                actionProvider.invokeAction(selectionAction, selids, e.getX(),
                        e.getY());
            }
            // Click actions receive a type 1 geometry holding the click in image pixels.
            SimpleGeometry clickgeo = new SimpleGeometry(1);
            clickgeo.add(screen2Image(e.getX(), e.getY()));
            if (e.getButton() == MouseEvent.BUTTON1) {
                if ((actionProvider != null) && (clickAction != null)) {
                    actionProvider.invokeAction(clickAction, clickgeo, e.getX(),
                            e.getY());
                }
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                if ((actionProvider != null) && (rightclickAction != null)) {
                    actionProvider.invokeAction(rightclickAction, clickgeo);
                }
            }


            // With no action provider, the selection state is kept locally. Every geometry gets
            // the standard status and the hits get the selected status.
            if (actionProvider == null) {
                for (SimpleGeometry g : geometries) {
                    g.setStatus(SimpleGeometry.STATUS_STANDARD);
                }
                for (SimpleGeometry g : sels) {
                    g.setStatus(SimpleGeometry.STATUS_SELECTED);
                }

            }
        }

    }

    /**
     * drag0 is kept if already set, since mouseReleased is what clears it; the press point is
     * stored both in screen pixels and as an image-pixel JTS point.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (drag0 == null) {
            drag0 = new Point(e.getPoint());
            dragCorner = null;
            Point drag0pt = screen2Image((int) drag0.getX(), (int) drag0.getY());
            jts_drag0 = new GeometryFactory().createPoint(new Coordinate(drag0pt.getX(), drag0pt.getY()));

        }


        // Only in pan mode with dragging enabled can a press turn into a move of a selected object
        // or of its label.
        if ((status == PAN) && (!isDrawing()) && (draggable)) {
            if (status != MEASURE) {
                status = PAN;
            }

            // Entscheide, welches Objekt verschoben werden soll Symbol oder Label
            double scale = getDisplayScale() * getPanelZoom() / 0.15;
            for (int ii = 0; ii < geometries.size(); ii++) {
                SimpleGeometry currentGeo = geometries.get(ii);

                // The grip sits half a font size right of and above the label start, and is hit
                // within one font size of distance.
                Point labelGripPoint = getLabelpoint(currentGeo);

                float labelFontSize = (float) (currentGeo.getDisplay().fontsize * (scaleIcons ? zoom * scale : 1.0));
                if (labelGripPoint != null) {
                    labelGripPoint.translate(labelFontSize / 2.0f, -labelFontSize / 2.0f);
                }

                // Only selected geometries can be moved; the label grip takes priority over the
                // shape, and a later geometry in the list overrides an earlier hit.
                if (currentGeo.isSelected()) {
                    if (allowMoveLabel && labelGripPoint.distance(new Point(drag0.getX(),drag0.getY())) < labelFontSize) {
                        status = MOVELABEL; // Label soll verschoben werden
                    }
                    else if (allowMoveGeometry && jts_geometries.get(ii).buffer(15 / getTotalZoom()).contains(jts_drag0)) {
                        status = MOVEOBJECT;
                    }
                }
            }
        }
    }

    /**
     * Ends a drag: shape modes commit the shape, move modes report the drop position, and panning
     * keeps the new corner; drag state is reset in every case.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        SimpleGeometry movedto;

        // The mode stays the same after the commit, so the user can draw the next shape right
        // away.
        if ((status == DRAW_FREE) || (status == DRAW_RECT)
                || (status == DRAW_BLACK) || (status == DRAW_ARROW)
                || (status == DRAW_CIRCLE) || (status == DRAW_CLOUD)
                || (status == DRAW_STAR)) {
            if ((actionProvider != null) && (geometryAction != null)) {

                actionProvider.invokeAction(geometryAction, geo);
            }
            // A copy is stored before geo is cleared, so clearing the working geometry does not
            // empty the stored one.
            addGeometry(new SimpleGeometry(geo, false));
            drag0 = null;
            dragCorner = null;
            geo.clear();
        } else if ((status != PAN) && (status != MEASURE) && (!isDrawing())) {
            // The drop is reported as a one-point geometry in image pixels, through actionProvider
            // if present, else actionListener; the mode then returns to PAN.
            if (status == MOVEOBJECT) {
                if ((drag0 != null)){

                    if (dragged && (moveAction != null)) {
                        movedto = new SimpleGeometry(1);
                        movedto.add(screen2Image(e.getX(),e.getY()));
                        if ((actionProvider != null)) {
                            actionProvider.invokeAction(moveAction, movedto);
                        } else if (actionListener != null) {
                            actionListener.onAction(moveAction, movedto);
                        }
                    }
                    status = PAN;
                }
            }
            else if (status == MOVELABEL) {
                if ((drag0 != null)){

                    if (dragged && (moveLabelAction != null)) {
                        movedto = new SimpleGeometry(1);
                        movedto.add(screen2Image(e.getX(),e.getY()));
                        double dist = drag0.distance(movedto.getPoint());
                        if ((actionProvider != null)) {
                            actionProvider.invokeAction(moveLabelAction, movedto);
                        } else if (actionListener != null) {
                            actionListener.onAction(moveLabelAction, movedto);
                        }
                    }
                    status = PAN;
                }

            }
        } else {
            // dragCorner is dropped below; the corner itself already holds the panned offset.
            if (dragCorner != null) {

                dragCorner.setLocation(corner);
            }

            if (drag0 != null) {
                double dx = drag0.getX() - e.getX();

                double d = drag0.getY() - e.getY();
            }
        }
        // Clearing drag0 lets the next mousePressed record a fresh start point.
        drag0 = null;
        dragCorner = null;
        jts_drag0 = null;
        dragged = false;

    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Each drag event updates the view or geometry for the current mode, then refreshes the
     * readout.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        boolean newDrag;
        if (drag0 == null) {
            return; // everything started with pressed.
        }

        Point drag0pt = screen2Image((int) drag0.getX(), (int) drag0.getY());
        newDrag = false;
        double panelzoom = getPanelZoom();
        java.awt.Point pt = e.getPoint();

        // Moves where the x and y distances from drag0 add up to less than 1 pixel are dropped,
        // and dragged stays false.
        if ((Math.abs(pt.getX() - drag0.getX())
                + Math.abs(pt.getY() - drag0.getY()) < 1.0)) {
            return; // ignore very small moves
        }
        dragged = true;
        // Freehand appends each position and moves drag0 there, so the 1 pixel threshold is
        // measured from the last added point.
        if (status == DRAW_FREE) {
            geo.add(screen2Image(e.getX(), e.getY()));
            drag0 = new Point(e.getPoint());
            dragCorner = null;

        } else if ((status == DRAW_RECT) || (status == DRAW_BLACK)) {
            if (newDrag) {
                // update last modified geometry (area)
                // check do we have the same ID...
                int idxRemove = geometries.size() - 1; // last element
                if (idxRemove >= 0) {
                    SimpleGeometry sg = geometries.get(idxRemove);
                    long id = sg.getId();
                    long id1 = geo.getId();
                    if (id >= id1) {
                        geometries.remove(idxRemove);
                        geometryreference.remove(idxRemove);
                        jts_geometries.remove(idxRemove);
                        repaint();
                    }
                }
            }
            // geo is rebuilt from the press corner to the current corner on every event, so it
            // always holds exactly four corners.
            Point ptscreen = screen2Image(e.getX(), e.getY());
            geo.clear();
            geo.add(drag0pt.getX(), drag0pt.getY());
            geo.add(ptscreen.getX(), drag0pt.getY());
            geo.add(ptscreen.getX(), ptscreen.getY());
            geo.add(drag0pt.getX(), ptscreen.getY());
        } else if ((status == DRAW_ARROW) || (status == DRAW_CLOUD)
                        || (status == DRAW_STAR) || (status == DRAW_CIRCLE)) {
            Point newpoint = screen2Image(e.getX(), e.getY());
            // use drag0, do not recalculate !
            if (geo.size() < 2) {
                // On the first drag geo is empty and the current point is added twice; later
                // events set point 0 to the press and point 1 to the current position.
                geo.add(screen2Image(e.getX(), e.getY()));
                geo.add(newpoint);
            } else {
                geo.getPoints().get(0).setLocation(drag0pt.getX(),
                        drag0pt.getY());
                geo.getPoints().get(1).setLocation(newpoint.getX(),
                        newpoint.getY());
            }

        } else if ((status == PAN) || (status == MEASURE) || (isDrawing())) {
            // The drawing modes that reach this branch pan the view when dragged.
            if (dragCorner == null) {
                dragCorner = new Point(corner);
            }

            // Offsets are measured from the snapshot, converted to image pixels and truncated: a
            // 50 pixel drag right at zoom 2 and panel zoom 1 adds 25 to corner x.
            corner.setLocation(
                    dragCorner.getX() + (int) ((e.getPoint().getX() - drag0.getX()) / (zoom * panelzoom)),
                    dragCorner.getY() + (int) ((e.getPoint().getY() - drag0.getY()) / (zoom * panelzoom)));
        } else if (status == MOVEOBJECT) {

            // moved pixel
            for (int ii = 0; ii < geometries.size(); ii++) {
                SimpleGeometry g = geometries.get(ii);
                if (g.isSelected()) {
                    // Points move by the change since the last event, because drag0 is advanced
                    // after every step.
                    for (Point p : g.getPoints()) {
                        p.translate((e.getPoint().getX() - drag0.getX()) / (zoom * panelzoom),
                                (e.getPoint().getY() - drag0.getY()) / (zoom * panelzoom)
                        );
                    }
                    // The JTS copy is rebuilt so click and press hit-tests follow the moved shape.
                    jts_geometries.set(ii, g.toJTS());
                }
            }
            drag0 = new Point(e.getPoint());
            dragCorner = null;
        } else if (status == MOVELABEL) {

            // moved pixel
            for (SimpleGeometry g : geometries) {
                if (g.isSelected()) {
                    // A stored label point moves with the drag; without one, the current computed
                    // label position is stored in image pixels, and later events move that stored
                    // point.
                    Point lp = g.getLabelpoint();
                    if (lp != null) {


                        double diffX = (e.getPoint().getX() - drag0.getX()) / (zoom * panelzoom);
                        double diffY = (e.getPoint().getY() - drag0.getY()) / (zoom * panelzoom);
                        lp.translate(diffX,diffY);
                    }
                    else {
                        Point newP = getLabelpoint(g);
                        g.setLabelpoint(screen2Image((int) newP.getX(), (int) newP.getY()));
                    }
                }
            }

            drag0 = new Point(e.getPoint());
            dragCorner = null;
        }
        showCoordinates();
        repaint();
    }

    /**
     * Hovering only updates the position readout.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        showCoordinates(e.getX(), e.getY());
    }

    /**
     * Zooms about the cursor like zoom(), by zoomfactor per event: rotation below 0 zooms in,
     * anything else zooms out.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (!isAllowZoom()) {
            return;
        }
        int x = e.getX();
        int y = e.getY();
        Point p = screen2Image(x, y);
        double lastZoom = zoom;
        if (e.getWheelRotation() < 0) {
            zoom *= zoomfactor;
        } else {
            zoom /= zoomfactor;
        }
        if (minZoomEnabled) {
            if (zoom < minZoom) {
                zoom = minZoom;
            }
        }
        if (zoom == lastZoom) {
            return;
        }
        Point p2 = screen2Image(x, y);
        // The shift is truncated to whole image pixels, so the point under the cursor can drift by
        // up to one pixel per step.
        corner.translate((int) (p2.getX() - p.getX()),
                (int) (p2.getY() - p.getY()));
        dragCorner = null;
        showCoordinates();
        repaint();

    }


    /**
     * Free text with a font size and a screen-pixel baseline start, drawn by drawText.
     */
    private static class ImageText {

        String txt;
        int fontsize;
        int x, y;

        public ImageText(String txt, int size, int x, int y) {
            this.txt = txt;
            this.fontsize = size;
            this.x = x;
            this.y = y;
        }
    }

}
