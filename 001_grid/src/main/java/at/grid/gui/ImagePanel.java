/*
 * Shows a background image fitted to the panel, times a user zoom and shifted by a corner offset
 * in image pixels, and draws overlays, finished geometries, texts and the geometry being drawn on
 * top. All geometry points are stored in image pixels, and screen2Image and image2screen convert
 * them using the total zoom (panel fit times zoom) and the corner. The mouse handlers act on
 * status: a press may switch PAN to MOVEOBJECT or MOVELABEL, a drag pans, draws or moves, and a
 * release or click finishes geometries and reports them through fireAction. getAsBufferedImage
 * renders off screen by calling paintComponent on a buffer.
 */
package at.grid.gui;

import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionListener;
import at.grid.gui.event.ActionProvider;

import com.vividsolutions.jts.geom.Coordinate;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Panel that shows an image (e.g. a plan) fitted into the panel, with zoom and pan, and draws
 * points, lines, areas and free shapes over it. Geometry points are image pixels; a GridGeometry
 * gives real coordinates for the display of the mouse position. Mouse input draws the current
 * geometry, selects and moves geometries and labels, and is reported through the actions set on
 * the panel.
 */
public class ImagePanel extends JPanel implements ImagePanelInterface, MouseListener, MouseMotionListener,
		MouseWheelListener {

	// modes
	public static final int PAN = 1;
	public static final int DRAW_POINT = 2;
	public static final int DRAW_LINE = 3;
	public static final int DRAW_POLYGON = 4;
	/** Ein Symbol/Point wird per drag&drop bewegt */
	public static final int MOVEOBJECT = 5;
	public static final int MEASURE = 6;
	public static final int DRAW_FREE = 7;
	public static final int DRAW_ARROW = 8; // Pfeil
	public static final int DRAW_CIRCLE = 9; // Kreis
	public static final int DRAW_CLOUD = 10; // Wolke
	public static final int DRAW_STAR = 11; // Stern
	public static final int DRAW_RECT = 12; // Quadrat
	/** Beschriftung wird per drag&drop bewegt */
	public static final int MOVELABEL = 13;
	/** Flaeche, deckend schwarz */
	public static final int DRAW_BLACK = 14;

	private static final float FONT_SIZE = 12f;

	/**
	 * Created lazily by getInstance under the class lock and shared by all callers.
	 */
	private static ImagePanel panel = null;

	protected final Logger logger;

	protected BufferedImage backgroundImage;
	protected final Map<String, BufferedImage> foregroundImages = new LinkedHashMap<>();

	/**
	 * User zoom on top of the panel fit: 1 shows the whole image fitted, 2 shows it twice as
	 * large.
	 */
	protected double zoom = 1;
	protected double minZoom = 0.25;
	/**
	 * Set by the two-argument constructor; when true, zoom() and wheel zooming never go below
	 * minZoom.
	 */
	protected boolean minZoomEnabled = false;
	/**
	 * Factor per step: zoomIn, zoomOut and each wheel event multiply or divide zoom by it, e.g. 1,
	 * 1.5, 2.25.
	 */
	protected double zoomfactor = 1.5;

	/**
	 * When set, mouse positions are shown in real coordinates and MEASURE lengths are taken after
	 * transforming the current geometry with it.
	 */
	protected GridGeometry geometry = null;

	/** Offset in image pixels, added before scaling. */
	protected Point corner = new Point(0, 0);
	/** Screen position of the mouse press, null while no drag is going on. */
	protected Point drag0;
	/** The corner at the start of a pan drag. */
	protected Point dragCorner = null;
	/**
	 * Set by mouseDragged once the mouse has really moved, so mouseReleased fires a move action
	 * only after a real drag; reset on every release.
	 */
	protected boolean dragged = false;

	protected JLabel lblCoordinates;
	protected JLabel lblInfo;
	protected ImageListener imageListener;

	/**
	 * One of the mode constants; the mouse handlers branch on it, and mousePressed and
	 * mouseReleased switch it between PAN and the two move modes.
	 */
	protected int status;

	/**
	 * When set, actions go to the provider instead of the listener, and geometriesClicked leaves
	 * selecting to it.
	 */
	protected ActionProvider actionProvider = null;
	protected ActionListener actionListener;
	/**
	 * Any of these may be null; fireAction then does nothing for that event.
	 */
	protected Action geometryAction = null, selectionAction = null, dropAction = null, rightclickAction = null,
			moveAction = null, moveLabelAction = null;

	/** The geometry being drawn. */
	protected SimpleGeometry geo = new SimpleGeometry(0);
	/**
	 * Drawn in list order, with all selected geometries painted after the unselected ones.
	 */
	protected final ArrayList<SimpleGeometry> geometries = new ArrayList<SimpleGeometry>();
	/**
	 * Positions are used as they are when drawing; removeGeometries clears this list too.
	 */
	protected final ArrayList<ImageText> texts = new ArrayList<ImageText>();

	protected Image position, position_sel, position_off;

	protected Font font = new Font("Arial", Font.BOLD, 12);

	/** Set while rendering the whole image into a buffer: the panel size is ignored then. */
	protected boolean fullExtent = false;
	/**
	 * The width last passed to getAsBufferedImage; getPanelZoom uses it for the fit factor
	 * whenever the panel size is not used.
	 */
	protected int displayWidth = 0;
	/**
	 * Feeds getDisplayScaleFactor, which scales markers, symbol sizes and label fonts.
	 */
	protected double displayScale = 0.25;
	/**
	 * Alpha of the background image only, clamped to 0..1 in drawImage; overlays are always drawn
	 * opaque.
	 */
	protected float transparency = 1f;
	protected boolean drawImageBorder = false;

	/**
	 * When false, pressing on a selected geometry never starts a move or label drag.
	 */
	protected boolean draggable = true;
	/**
	 * When true, icon, symbol and font sizes grow with zoom and display scale; otherwise they keep
	 * fixed screen sizes.
	 */
	protected boolean scaleIcons = true;
	/**
	 * Lower bound for the icon width in screen pixels; 0 turns it off.
	 */
	protected int iconMinimumSize = 0;
	/**
	 * Base icon width in screen pixels before any scaling.
	 */
	protected int iconSize = 30;
	/** Distance in screen pixels within which a click hits a line or area. */
	protected int selectBuffer = 15;

	protected boolean allowMoveLabel = true;
	protected boolean allowZoom = true;

	public ImagePanel(Logger log) {
		// A missing logger falls back to a class logger, so logger is never null.
		logger = (log != null) ? log : Logger.getLogger(ImagePanel.class.getName());
		setBackground(Color.white);
		setStatus(PAN);
		// Done after setStatus(PAN), which had turned vertex display off for the current geometry.
		geo.setShowVertices(true);
		// The panel listens to its own mouse events; all interaction runs through the handlers
		// below.
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	/** minZoomEnabled keeps zooming out from going below a quarter. */
	public ImagePanel(Logger log, boolean minZoomEnabled) {
		this(log);
		this.minZoomEnabled = minZoomEnabled;
	}

	/** Shared panel, e.g. for rendering plans off screen. Created on first call. */
	public static synchronized ImagePanel getInstance(Logger log) {
		if (panel == null) {
			panel = new ImagePanel(log);
		}
		return panel;
	}

	/** A path that is not a readable image gives null. */
	public static Image readIcon(File file) {
		try {
			// A missing file gives null without logging; ImageIO.read also gives null for a file
			// in no format it can decode.
			if (file == null || !file.isFile()) {
				return null;
			}
			return ImageIO.read(file);
		} catch (IOException ex) {
			Logger.getLogger(ImagePanel.class.getName()).log(Level.SEVERE,
					"Cannot read icon '" + file.getAbsolutePath() + "'", ex);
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

	public void setSelectBuffer(int px) {
		selectBuffer = px;
	}

	public void setDrawImageBorder(boolean b) {
		drawImageBorder = b;
		repaint();
	}

	public void setAllowMoveLabel(boolean allowMoveLabel) {
		this.allowMoveLabel = allowMoveLabel;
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

	public void setBackgroundColor(Color c) {
		setBackground(c);
		repaint();
	}

	public void setIconPosition(File f) {
		position = readIcon(f);
	}

	public void setIconPositionSel(File f) {
		position_sel = readIcon(f);
	}

	public void setIconPositionInactive(File f) {
		position_off = readIcon(f);
	}

	public void setGeometry(GridGeometry geo) {
		geometry = geo;
	}

	protected boolean hasGeometry() {
		return geometry != null;
	}

	public void setBackgroundTransparency(float t) {
		transparency = t;
		repaint();
	}

	/** Shows the mouse position (real coordinates if a GridGeometry is set) and tells the listener. */
	protected void showCoordinates(int x, int y) {
		Point p = screen2Image(x, y);
		// Without a GridGeometry the label and the listener get image pixels; in both cases they
		// receive truncated ints.
		if (hasGeometry()) {
			Coordinates2D c = geometry.getCoordinates(p.getX(), p.getY());
			p = new Point(c.x, c.y);
		}
		if (lblCoordinates != null) {
			lblCoordinates.setText((int) p.getX() + " / " + (int) p.getY());
		}
		if (imageListener != null) {
			imageListener.imagePosition((int) p.getX(), (int) p.getY());
		}
	}

	/** Screen pixels to image pixels; inverse of image2screen. */
	public Point screen2Image(int x, int y) {
		// Example: total zoom 0.5 and corner -100/0 turn screen 50/20 into image 200/40.
		double z = getTotalZoom();
		return new Point(x / z - corner.getX(), y / z - corner.getY());
	}

	/** Image pixels to screen pixels: the corner offset is added before scaling. */
	@Override
	public Point image2screen(double x, double y) {
		double z = getTotalZoom();
		// With the same zoom and corner, image 200/40 gives back screen 50/20.
		return new Point((x + corner.getX()) * z, (y + corner.getY()) * z);
	}

	protected double scaleImage2screen(double v) {
		return v * getTotalZoom();
	}

	protected double scaleScreen2image(double v) {
		return v / getTotalZoom();
	}

	/** Screen position truncated to whole pixels; null for null. */
	protected Point getPointOnScreen(Point p) {
		if (p == null) {
			return null;
		}
		Point ps = image2screen(p.getX(), p.getY());
		// Truncation toward zero rather than rounding, as in getPointArrayOnScreen, so markers and
		// shapes line up.
		ps.setLocation((int) ps.getX(), (int) ps.getY());
		return ps;
	}

	/** Row 0 holds the x and row 1 the y screen positions. */
	protected int[][] getPointArrayOnScreen(ArrayList<Point> points) {
		// Laid out for drawPolyline, fillPolygon and drawPolygon, which take separate x and y
		// arrays.
		int[][] result = new int[2][points.size()];
		for (int ii = 0; ii < points.size(); ii++) {
			Point ps = image2screen(points.get(ii).getX(), points.get(ii).getY());
			result[0][ii] = (int) ps.getX();
			result[1][ii] = (int) ps.getY();
		}
		return result;
	}

	public void setBackgroundImage(File f) throws IOException {
		BufferedImage img = ImageIO.read(f);
		// ImageIO.read gives null for a format it cannot decode; this becomes an IOException, so
		// callers get one error path.
		if (img == null) {
			throw new IOException("Kein lesbares Bild: " + f.getAbsolutePath());
		}
		setBackgroundImage(img);
	}

	public void setBackgroundImage(BufferedImage image) {
		backgroundImage = image;
		repaint();
	}

	public void setBackgroundImageObject(BufferedImage image) {
		// Unlike setBackgroundImage it does not repaint; the new image shows at the next paint or
		// rendering.
		backgroundImage = image;
	}

	public void removeBackgroundImage() {
		backgroundImage = null;
	}

	public void clearBackgroundImage() {
		backgroundImage = null;
		repaint();
	}

	public void clearForegroundImages() {
		foregroundImages.clear();
		repaint();
	}

	public synchronized void addGeometry(SimpleGeometry geom) {
		// Shares the panel lock with removeGeometry, paintComponent and getAsBufferedImage, so a
		// locked paint never sees the list change halfway.
		geometries.add(geom);
		repaint();
	}

	/** Text at a screen position (at full extent: image position), black. */
	public void addText(String txt, int size, int x, int y) {
		addText(txt, size, x, y, Color.black);
	}

	public void addText(String txt, int size, int x, int y, Color c) {
		texts.add(new ImageText(txt, size, x, y, c));
		repaint();
	}

	public ArrayList<SimpleGeometry> getGeometries() {
		return geometries;
	}

	public void removeGeometries() {
		geometries.clear();
		geo.clear();
		texts.clear();
		repaint();
	}

	public void removeGeometry(SimpleGeometry geom) {
		removeGeometry(geom.getId());
	}

	/** Removes the first geometry with this id. */
	public synchronized void removeGeometry(long idGeometry) {
		// Stops at the first match, so other geometries with the same id stay in the list.
		for (int ii = 0; ii < geometries.size(); ii++) {
			if (geometries.get(ii).getId() == idGeometry) {
				geometries.remove(ii);
				repaint();
				return;
			}
		}
	}

	public void setSelection(ArrayList<Long> ids) {
		boolean changed = false;
		for (SimpleGeometry g : geometries) {
			// setSelected is called before the || so it is never skipped once changed is true; a
			// single repaint follows only if some call returned true.
			changed = g.setSelected(ids.contains(g.getId())) || changed;
		}
		if (changed) {
			repaint();
		}
	}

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
	 * Factor that fits the whole image into the panel. While rendering into a buffer, or while the
	 * panel has no size yet, it is the buffer width relative to the image width (1 if none given).
	 */
	protected double getPanelZoom() {
		// The smaller of the two ratios, so the whole image fits: a 2000x1000 image in an 800x600
		// panel gives min(0.4, 0.6) = 0.4.
		if (backgroundImage != null && !fullExtent && getWidth() > 0 && getHeight() > 0) {
			return Math.min((double) getWidth() / backgroundImage.getWidth(),
					(double) getHeight() / backgroundImage.getHeight());
		}
		// Off screen, a displayWidth of 1000 for a 2000 pixel wide image gives 0.5; without a
		// width or an image the factor is 1.
		return (displayWidth == 0 || getImageWidth() == 0) ? 1 : (double) displayWidth / getImageWidth();
	}

	protected double getTotalZoom() {
		return zoom * getPanelZoom();
	}

	public void zoomIn() {
		zoom(zoomfactor);
	}

	public void zoomOut() {
		zoom(1.0 / zoomfactor);
	}

	protected void setZoom(double factor) {
		// Sets the user zoom directly and leaves corner as it is, so the view stays anchored at
		// the upper left.
		zoom = factor;
		repaint();
	}

	/**
	 * Zooms so that the geometry's box takes about a quarter of the image and centres on it. A box
	 * without extent (a point) uses a twentieth of the image instead.
	 */
	public void zoomTo(SimpleGeometry g) {
		if (g == null || g.size() == 0 || backgroundImage == null) {
			return;
		}
		Point centerPoint = g.getCenterPoint();
		double w = g.getBox().getWidth();
		// A zero width would make the zoom infinite, so a twentieth of the image width is used;
		// the same goes for the height below.
		if (w == 0) {
			w = getImageWidth() / 20.0;
		}
		double h = g.getBox().getHeight();
		if (h == 0) {
			h = getImageHeight() / 20.0;
		}
		// Example: a 2000x1000 image and a 100x100 box give min(2000/400, 1000/400) = 2.5.
		zoom = Math.min(getImageWidth() / (4.0 * w), getImageHeight() / (4.0 * h));
		// visible part of the image, in image pixels, then its upper left corner
		double z = getTotalZoom();
		// Without a panel size the image size is taken as the visible area.
		double viewW = (getWidth() > 0 ? getWidth() : getImageWidth()) / z;
		double viewH = (getHeight() > 0 ? getHeight() : getImageHeight()) / z;
		// Because screen = (image + corner) * z, this corner puts the centre point in the middle
		// of the view.
		corner.setLocation(viewW / 2.0 - centerPoint.getX(), viewH / 2.0 - centerPoint.getY());
		// A drag in progress then pans from the new corner instead of the old one.
		dragCorner = null;
		repaint();
	}

	/** Whole image, not zoomed or moved. */
	public void reset() {
		corner.setLocation(0, 0);
		setZoom(1.0);
	}

	/** Zooms about the panel centre: the image point in the centre stays in place. */
	protected void zoom(double factor) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		// The image point under the panel centre before the change; it is compared with the one
		// after.
		Point p = screen2Image(x, y);
		double lastZoom = zoom;
		zoom *= factor;
		if (minZoomEnabled && zoom < minZoom) {
			zoom = minZoom;
		}
		// Clamped at minZoom the zoom can stay unchanged, and then nothing moves or repaints.
		if (zoom == lastZoom) {
			return;
		}
		Point p2 = screen2Image(x, y);
		// Shifting corner by how far that image point appears to move keeps it under the same
		// screen pixel: in a 900 px wide panel (centre 450) with fit 1 and corner 0, zoom 1 to 1.5
		// moves the point from 450 to 300, so corner becomes -150.
		corner.translate(p2.getX() - p.getX(), p2.getY() - p.getY());
		dragCorner = null;
		repaint();
	}

	/**
	 * Drawing order: background, overlays, unselected geometries, selected geometries, texts, then
	 * the geometry being drawn.
	 */
	@Override
	protected synchronized void paintComponent(Graphics g) {
		// The super call paints the background colour, which shows wherever the image does not
		// cover the panel.
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		if (backgroundImage != null) {
			drawImage(backgroundImage, g2, transparency);
		}
		// Overlays are drawn in insertion order, always opaque.
		for (BufferedImage img : foregroundImages.values()) {
			drawImage(img, g2, 1f);
		}
		if (drawImageBorder && backgroundImage != null) {
			// The border goes through image2screen, so it follows zoom and pan like the image.
			Point ul = image2screen(0, 0);
			g2.setColor(Color.black);
			g2.setStroke(new BasicStroke(1));
			g2.drawRect((int) ul.getX(), (int) ul.getY(), (int) scaleImage2screen(getImageWidth()),
					(int) scaleImage2screen(getImageHeight()));
		}
		// The image width lets labels be kept inside the image; without a background it is 0,
		// which turns that off.
		int imagewidth = getImageWidth();
		// Two passes so that selected geometries are painted over unselected ones.
		for (SimpleGeometry geom : geometries) {
			if (!geom.isSelected()) {
				drawGeometry(g2, imagewidth, geom, getLabelpoint(geom));
			}
		}
		for (SimpleGeometry geom : geometries) {
			if (geom.isSelected()) {
				drawGeometry(g2, imagewidth, geom, getLabelpoint(geom));
			}
		}
		for (ImageText t : texts) {
			drawText(g2, imagewidth, t);
		}
		// The current geometry is drawn except in PAN mode or while its type is 0.
		if (!((status == PAN) || geo.isOfType(0))) {
			drawGeometry(g2, imagewidth, geo, getLabelpoint(geo));
		}
	}

	private void drawImage(BufferedImage image, Graphics2D g2, float alpha) {
		// Draws on a copy of the graphics, so the alpha composite and interpolation do not carry
		// over to later drawing.
		Graphics2D gg = (Graphics2D) g2.create();
		gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		gg.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, alpha))));
		double z = getTotalZoom();
		AffineTransform at = AffineTransform.getScaleInstance(z, z);
		// Scale followed by translate applies the corner shift first, in image pixels, matching
		// image2screen.
		at.translate(corner.getX(), corner.getY());
		gg.drawImage(image, at, null);
		gg.dispose();
	}

	/** Text is moved left so that it ends at the image's right edge at the latest. */
	protected void drawText(Graphics2D gg, int imagewidth, ImageText txt) {
		Font labelFont = font.deriveFont((float) txt.fontsize);
		FontMetrics metrics = gg.getFontMetrics(labelFont);
		int labelTextWidth = metrics.stringWidth(txt.txt);
		double labelDeltaX = 0.0;
		if (imagewidth > 0) {
			// The overflow is measured in image pixels and converted back: text 100 screen px wide
			// at total zoom 0.5 is 200 image px, so starting at image x 1900 in a 2000 px image it
			// overshoots by 100 and moves 50 screen px left.
			double labelTextWidthImage = scaleScreen2image(labelTextWidth);
			Point labelpointImage = screen2Image(txt.x, txt.y);
			if (labelpointImage.getX() + labelTextWidthImage > imagewidth) {
				labelDeltaX = scaleImage2screen(labelpointImage.getX() + labelTextWidthImage - imagewidth);
			}
		}
		gg.setColor(txt.color);
		gg.setFont(labelFont);
		// The baseline is raised by 2 pixels.
		gg.drawString(txt.txt, txt.x - (int) labelDeltaX, txt.y - 2);
	}

	/** Scale of markers and labels relative to the standard display. */
	private double getDisplayScaleFactor() {
		// Grows with displayScale and the panel fit: the default 0.25 with a fit of 0.6 gives 1.
		return displayScale * getPanelZoom() / 0.15;
	}

	/**
	 * Icon size on screen: iconSize wide (times imageScale when icons scale), height by aspect
	 * ratio, at least iconMinimumSize wide.
	 */
	protected Dimension getIconDimensions(Image image, double imageScale) {
		int iHeight = image.getHeight(null);
		int iWidth = image.getWidth(null);
		if (scaleIcons) {
			// A width of 0 or less counts as a 1x1 icon, which keeps the division below from
			// dividing by zero.
			if (iWidth <= 0) {
				iWidth = 1;
				iHeight = 1;
			}
			// Example: a 60x40 icon with iconSize 30 and imageScale 2 gives height (40*30/60)*2 =
			// 40 and width 60.
			iHeight = (int) ((iHeight * iconSize / iWidth) * imageScale);
			iWidth = (int) (iconSize * imageScale);
		} else if (iWidth > 0) {
			iHeight = iHeight * iconSize / iWidth;
			iWidth = iconSize;
		}
		// The minimum applies to the scaled width and recomputes the height from the icon's own
		// aspect ratio.
		if ((iconMinimumSize > 0) && (iWidth < iconMinimumSize) && image.getWidth(null) > 0) {
			iHeight = image.getHeight(null) * iconMinimumSize / image.getWidth(null);
			iWidth = iconMinimumSize;
		}
		// Never less than 1x1, so drawImage always gets a positive size.
		return new Dimension(Math.max(iWidth, 1), Math.max(iHeight, 1));
	}

	/**
	 * Label position in screen pixels: the geometry's own label point if it has one, otherwise
	 * beside the point marker, or in the middle of a line. Null if there is nothing to label.
	 */
	protected Point getLabelpoint(SimpleGeometry geom) {
		if (geom.hasLabelpoint()) {
			// A stored label point is in image pixels and only needs converting to the screen.
			return image2screen(geom.getLabelpoint().getX(), geom.getLabelpoint().getY());
		}
		if (geom.size() == 0) {
			return null;
		}
		double scale = getDisplayScaleFactor();
		// The same scale that drawPoint uses for markers, so labels and icons grow together.
		double imageScale = zoom * scale * geom.getSizeFactor();
		GeometryDisplay display = geom.getDisplay();
		Point labelpoint;
		int labeloffset;
		switch (geom.getType()) {
		case 2: // line
		case 4: // arrow
			// Lines and arrows are labelled at the centre of their bounding box.
			return getPointOnScreen(geom.getCenterPoint());
		case 1: // point
			labelpoint = getPointOnScreen(geom.getPoint());
			if (geom.hasLabelOffset() && display.getPointmarker() != null) {
				// The offset is given in unscaled units and multiplied by imageScale, so it keeps
				// its place next to the marker at every zoom.
				labelpoint.translate(geom.getLabelOffset().getX() * imageScale, geom.getLabelOffset().getY() * imageScale);
				return labelpoint;
			}
			if (display.getPointmarker() != null) {
				Dimension iDim = getIconDimensions(display.getPointmarker(), imageScale);
				// Half the scaled icon width times the size factor; symbol points use their
				// display size instead.
				labeloffset = (int) (geom.getSizeFactor() * iDim.width / 2.0f);
			} else {
				labeloffset = (int) (geom.getSizeFactor() * display.size * scale * (scaleIcons ? zoom * 0.45 : 0.5));
			}
			float labelFontSize = (float) (display.fontsize * (scaleIcons ? zoom * scale : 1.0));
			// A third of the font size is added, and the point moves right and up by the same
			// amount so the text stays clear of the symbol.
			labeloffset = (int) (labeloffset + labelFontSize / 3.0f);
			labelpoint.translate(labeloffset, -labeloffset);
			return labelpoint;
		default:
			labelpoint = getPointOnScreen(geom.getPoint());
			// All other types take their first point, moved right and up by 5 plus two thirds of
			// the line width.
			labeloffset = (int) (5 + display.linewidth / 1.5);
			labelpoint.translate(labeloffset, -labeloffset);
			return labelpoint;
		}
	}

	/**
	 * Draws one geometry by type (1 point, 2 line, 3 area, 4 arrow, 5 circle, 6 cloud, 7 star, 8
	 * black area), its vertices if wanted, and its label.
	 */
	protected void drawGeometry(Graphics2D gg, int imagewidth, SimpleGeometry geometry, Point labelpoint) {
		GeometryDisplay display = geometry.getDisplay();
		Color c = display.color;
		double scale = getDisplayScaleFactor();

		// The font size follows zoom and display scale only when icons scale.
		float labelFontSize = (float) (display.fontsize * (scaleIcons ? zoom * scale : 1.0));
		Font labelFont = font.deriveFont(labelFontSize);
		FontMetrics metrics = gg.getFontMetrics(labelFont);
		int labelHeight = metrics.getHeight();
		int labelTextWidth = geometry.hasLabel() ? metrics.stringWidth(geometry.getLabel()) : 0;
		// At least 1 before zoom scaling; after scaling it may drop to 0 at small zoom.
		int displaysize = Math.max((int) (display.size * geometry.getSizeFactor()), 1);
		if (scaleIcons) {
			displaysize = (int) (displaysize * zoom * scale);
		}

		// labels are moved left to stay inside the image
		double labelDeltaX = 0.0;
		// The same overflow shift as drawText, so labels stay inside the image.
		if ((imagewidth > 0) && (labelpoint != null)) {
			double labelTextWidthImage = scaleScreen2image(labelTextWidth);
			Point labelpointImage = screen2Image((int) labelpoint.getX(), (int) labelpoint.getY());
			if (labelpointImage.getX() + labelTextWidthImage > imagewidth) {
				labelDeltaX = scaleImage2screen(labelpointImage.getX() + labelTextWidthImage - imagewidth);
			}
		}
		// Symbol points without an icon have their label moved down by 0.3 of the symbol size.
		double labelDeltaY = (geometry.isPoint() && !geometry.hasPointMarker()) ? -0.3 * displaysize : 0.0;
		// The label background gets a padding of a quarter of the text height.
		int labelBorder = Math.round(labelHeight / 4.0f);

		// connector from a moved label to the geometry
		if (geometry.hasLabelpoint() && labelpoint != null && geometry.size() > 0) {
			// The connector runs from the middle of the label text to the first point and is drawn
			// before the shape, so the shape covers its end.
			Point ptGeo = image2screen(geometry.getFirstPoint().getX(), geometry.getFirstPoint().getY());
			gg.setColor(new Color(0.3f, 0.3f, 0.3f));
			gg.setStroke(new BasicStroke(2));
			gg.drawLine((int) labelpoint.getX() - (int) labelDeltaX + labelTextWidth / 2,
					(int) labelpoint.getY() - labelHeight / 2, (int) ptGeo.getX(), (int) ptGeo.getY());
		}

		int n = geometry.size();
		// Screen positions are computed once for the shape, the vertices and the markers below.
		int[][] pts = getPointArrayOnScreen(geometry.getPoints());
		switch (geometry.getType()) {
		case 2: // line
			if (n > 0) {
				gg.setColor(c);
				gg.setStroke(display.getStroke());
				gg.drawPolyline(pts[0], pts[1], n);
			}
			break;
		case 3: // area
		case 8: // black area
			if (n > 0) {
				// Fill alpha comes from getFill in 0..1, e.g. 0.5 gives 127; black areas ignore it
				// and fill opaque black.
				Color fillColor = geometry.getType() == 8 ? Color.black
						: new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (255 * geometry.getFill()));
				gg.setColor(fillColor);
				gg.fillPolygon(pts[0], pts[1], n);
				gg.setColor(geometry.getType() == 8 ? Color.black : c);
				gg.setStroke(display.getStroke());
				gg.drawPolygon(pts[0], pts[1], n);
			}
			break;
		case 4: // arrow: shaft from the first to the second point, head at the second
			if (n > 1) {
				double dx = pts[0][1] - pts[0][0];
				double dy = pts[1][1] - pts[1][0];
				// The shaft direction is made a unit vector; a length of at least 1 keeps
				// coincident points from dividing by zero.
				double l = Math.max(Math.sqrt(dx * dx + dy * dy), 1);
				dx /= l;
				dy /= l;
				double f = 14.0;
				// The head is a triangle with its tip on the second point and its base corners 28
				// px back along the shaft and 14 px to either side.
				int[] ax = { (int) (pts[0][1] - f * 2 * dx - f * dy), pts[0][1], (int) (pts[0][1] - f * 2 * dx + f * dy) };
				int[] ay = { (int) (pts[1][1] - f * 2 * dy + f * dx), pts[1][1], (int) (pts[1][1] - f * 2 * dy - f * dx) };
				gg.setColor(c);
				gg.setStroke(display.getStroke());
				// The shaft stops 15 px before the tip, inside the head.
				gg.drawLine(pts[0][0], pts[1][0], pts[0][1] - (int) (15 * dx), pts[1][1] - (int) (15 * dy));
				gg.setStroke(new BasicStroke(1));
				gg.fillPolygon(ax, ay, 3);
			}
			break;
		case 5: // circle around the first point, through the middle towards the second
			if (n > 1) {
				double dx = pts[0][1] - pts[0][0];
				double dy = pts[1][1] - pts[1][0];
				// The distance between the points is used as the diameter of a circle centred on
				// the first point, so the circle reaches halfway to the second.
				int l = (int) Math.sqrt(dx * dx + dy * dy);
				gg.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (255 * geometry.getFill())));
				gg.fillOval(pts[0][0] - l / 2, pts[1][0] - l / 2, l, l);
				gg.setColor(c);
				gg.setStroke(display.getStroke());
				gg.drawOval(pts[0][0] - l / 2, pts[1][0] - l / 2, l, l);
			}
			break;
		case 6: // cloud
		case 7: // star
			if (n > 1) {
				drawCloudOrStar(gg, pts, geometry.getType() == 7, c, display);
			}
			break;
		case 1: // point
			if (n > 0) {
				drawPoint(gg, geometry, labelpoint, displaysize, labelFontSize);
			}
			break;
		default:
			break;
		}

		// Vertex dots 8 px across, only for lines and areas.
		if (geometry.doShowVertices() && (geometry.getType() == 2 || geometry.getType() == 3)) {
			gg.setColor(c);
			int r = 8;
			for (int ii = 0; ii < n; ii++) {
				gg.fillOval(pts[0][ii] - r / 2, pts[1][ii] - r / 2, r, r);
			}
		}

		if (geometry.hasLabel() && labelpoint != null) {
			// The background box is shifted by the same deltas as the text, so both stay together.
			if (display.getLabelWithBackground()) {
				gg.setColor(display.labelcolor);
				gg.fillRoundRect((int) labelpoint.getX() - labelBorder - (int) labelDeltaX,
						(int) labelpoint.getY() - labelHeight - labelBorder - (int) labelDeltaY,
						labelTextWidth + 2 * labelBorder, labelHeight + 2 * labelBorder, 10, 10);
			}
			gg.setColor(display.labeltextcolor);
			gg.setFont(labelFont);
			gg.drawString(geometry.getLabel(), (int) labelpoint.getX() - (int) labelDeltaX,
					(int) labelpoint.getY() - (int) labelDeltaY - 2);
		}
	}

	/** Eight curves around the first point, sized by the distance to the second. */
	private void drawCloudOrStar(Graphics2D gg, int[][] pts, boolean star, Color c, GeometryDisplay display) {
		double cx = pts[0][0], cy = pts[1][0];
		double dx2 = (pts[0][1] - pts[0][0]) / 2.0;
		// Units are half the offset between the two points per axis, so the shape stretches with
		// the direction and length of the drag.
		double dy2 = (pts[1][1] - pts[1][0]) / 2.0;
		// curve ends (in units of dx2/dy2) and, for the cloud, control points outside
		double[][] ends = { { -1, -2 }, { 1, -2 }, { 3, -1 }, { 3, 1 }, { 1, 2 }, { -1, 2 }, { -3, 1 }, { -3, -1 } };
		// With control points at 0 the star's curves bend in towards the first point; the cloud's
		// lie outside the ends, so each arc bulges outward.
		double[][] ctrl = { { 0, -4 }, { 3, -3 }, { 5, 0 }, { 3, 3 }, { 0, 4 }, { -3, 3 }, { -5, 0 }, { -3, -3 } };
		gg.setColor(c);
		gg.setStroke(display.getStroke());
		for (int ii = 0; ii < 8; ii++) {
			// The modulo joins the last end back to the first and closes the outline.
			double[] a = ends[ii], b = ends[(ii + 1) % 8];
			double kx = star ? 0 : ctrl[ii][0], ky = star ? 0 : ctrl[ii][1];
			gg.draw(new QuadCurve2D.Double(cx + a[0] * dx2, cy + a[1] * dy2, cx + kx * dx2, cy + ky * dy2,
					cx + b[0] * dx2, cy + b[1] * dy2));
		}
	}

	/** A point: its marker icon, or the display's symbol (circle, square, plus, x). */
	private void drawPoint(Graphics2D gg, SimpleGeometry geometry, Point labelpoint, int displaysize,
			float labelFontSize) {
		GeometryDisplay display = geometry.getDisplay();
		Point p = getPointOnScreen(geometry.getPoint());
		// The same imageScale as getLabelpoint, so icon and label offset stay in step.
		double imageScale = zoom * getDisplayScaleFactor() * geometry.getSizeFactor();
		int half = displaysize / 2;
		if (geometry.hasPointMarker()) {
			Image marker = geometry.getPointMarker();
			Dimension iDim = getIconDimensions(marker, imageScale);
			// When the icon follows the label, a dot in the display colour marks the true position
			// and the icon is drawn at the label point instead.
			if (geometry.doMoveIconWithLabel() && geometry.hasLabel() && labelpoint != null) {
				// a dot stays at the true position, the icon goes with the label
				gg.setColor(display.color);
				gg.fillOval((int) p.getX() - half, (int) p.getY() - half, displaysize, displaysize);
				p.setLocation(labelpoint.getX(), labelpoint.getY());
				if (geometry.hasLabelOffset()) {
					// Takes the scaled label offset back out and adds a third of the font size to
					// x.
					p.translate(-imageScale * geometry.getLabelOffset().getX() + labelFontSize / 3.0f,
							-imageScale * geometry.getLabelOffset().getY());
				}
			}
			gg.drawImage(marker, (int) p.getX() - iDim.width / 2, (int) p.getY() - iDim.height / 2, iDim.width,
					iDim.height, null);
			// Selection shows as a 3 px frame around the icon; symbol points get no selection mark
			// here.
			if (geometry.isSelected()) {
				gg.setColor(display.color);
				gg.setStroke(new BasicStroke(3));
				gg.drawRect((int) p.getX() - iDim.width / 2, (int) p.getY() - iDim.height / 2, iDim.width, iDim.height);
			}
			return;
		}
		int x = (int) p.getX(), y = (int) p.getY();
		gg.setColor(display.color);
		gg.setStroke(new BasicStroke(5));
		// Unknown symbol types draw nothing.
		switch (display.type) {
		case GeometryDisplay.CIRCLE:
			gg.fillOval(x - half, y - half, displaysize, displaysize);
			break;
		case GeometryDisplay.RECT:
			gg.drawRect(x - half, y - half, displaysize, displaysize);
			break;
		case GeometryDisplay.PLUS:
			gg.drawLine(x - half, y, x + half, y);
			gg.drawLine(x, y - half, x, y + half);
			break;
		case GeometryDisplay.X:
			gg.drawLine(x - half, y - half, x + half, y + half);
			gg.drawLine(x - half, y + half, x + half, y - half);
			break;
		default:
			break;
		}
	}

	public int getImageWidth() {
		// Callers treat 0 as having no image, e.g. getPanelZoom and the label shifts.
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
	 * Renders the panel into an RGB image: the image size (or the given width, keeping the aspect
	 * ratio) with full, otherwise the panel size. The width is kept for later renderings.
	 */
	public synchronized BufferedImage getAsBufferedImage(int width, boolean full) {
		// Stored before painting because getPanelZoom reads it during the rendering; it also stays
		// in effect afterwards.
		displayWidth = width;
		int w, h;
		// Falls back to the image size while the panel has no size yet.
		if (full || getWidth() <= 0 || getHeight() <= 0) {
			w = (width > 0) ? width : getImageWidth();
			// The height keeps the aspect ratio: a 2000x1000 image at width 500 gives 250.
			h = (width > 0 && getImageWidth() > 0) ? getImageHeight() * width / getImageWidth() : getImageHeight();
		} else {
			w = getWidth();
			h = getHeight();
		}
		// At least 1x1, as BufferedImage rejects zero sizes.
		BufferedImage buffy = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffy.createGraphics();
		g.setColor(getBackground());
		// Filling with the panel background first gives parts outside the image that colour.
		g.fillRect(0, 0, buffy.getWidth(), buffy.getHeight());
		boolean lastFull = fullExtent;
		// fullExtent makes getPanelZoom ignore the panel size; the finally restores it and frees
		// the graphics even if painting throws.
		fullExtent = full;
		try {
			paintComponent(g);
		} finally {
			fullExtent = lastFull;
			g.dispose();
		}
		return buffy;
	}

	/** Part of the full rendering; the area must lie inside the image. */
	public BufferedImage getImageSubset(int x0, int y0, int w, int h) {
		// getSubimage throws if the area leaves the rendering, and the result shares its pixels
		// with the full rendering.
		return getAsBufferedImage(true).getSubimage(x0, y0, w, h);
	}

	public final void setStatus(int newstatus) {
		setStatus(newstatus, null);
	}

	/**
	 * Changes the mode. Every change drops the geometry being drawn; drawing modes start a new one
	 * of the matching type with a new id. The icon is the marker for point drawing.
	 */
	public final void setStatus(int newstatus, Image icon) {
		status = newstatus;
		// Reset on every change: the points go, and vertex display and fill return to their
		// defaults before the new mode sets its own.
		geo.clear();
		geo.setShowVertices(true);
		geo.setFill(0f);
		// -1 means the mode keeps the geometry's type and id.
		int type = -1;
		switch (newstatus) {
		case DRAW_LINE:
		case DRAW_FREE:
			type = 2;
			break;
		case DRAW_RECT:
		case DRAW_POLYGON:
			type = 3;
			break;
		case DRAW_ARROW:
			type = 4;
			break;
		case DRAW_CIRCLE:
			type = 5;
			break;
		case DRAW_CLOUD:
			type = 6;
			break;
		case DRAW_STAR:
			type = 7;
			break;
		case DRAW_BLACK:
			type = 8;
			// Black areas are filled fully.
			geo.setFill(1f);
			break;
		case DRAW_POINT:
			type = 1;
			if (icon != null) {
				geo.setPointMarker(icon);
			}
			break;
		case MEASURE:
			// Measuring sets the line type directly and so takes no new id.
			geo.setType(2);
			break;
		default:
			// Pan and the move modes hide the vertices.
			geo.setShowVertices(false);
		}
		if (type > 0) {
			geo.setType(type);
			// Only the drawing modes take a new id through setNextId.
			geo.setNextId();
		}
		repaint();
	}

	public int getStatus() {
		return status;
	}

	public boolean isDrawing() {
		// MEASURE and the move modes are not counted as drawing.
		return (status == DRAW_LINE) || (status == DRAW_POINT) || (status == DRAW_POLYGON) || (status == DRAW_FREE)
				|| (status == DRAW_CIRCLE) || (status == DRAW_CLOUD) || (status == DRAW_STAR) || (status == DRAW_RECT)
				|| (status == DRAW_BLACK) || (status == DRAW_ARROW);
	}

	public void cancelDrawing() {
		geo = new SimpleGeometry(0); // the finished geometry stays with whoever took it
		setStatus(PAN);
	}

	public SimpleGeometry getCurrentGeometryObject() {
		return geo;
	}

	protected void fireAction(Action action, Object data) {
		if (action == null) {
			return;
		}
		// The provider wins when both are set; the listener then never hears of the action.
		if (actionProvider != null) {
			actionProvider.invokeAction(action, data);
		} else if (actionListener != null) {
			actionListener.onAction(action, data);
		}
	}

	protected void fireAction(Action action, Object data, int x, int y) {
		if (action == null) {
			return;
		}
		if (actionProvider != null) {
			actionProvider.invokeAction(action, data, x, y);
		} else if (actionListener != null) {
			// Without a provider the position goes onto the action object itself before the
			// listener is told.
			action.setPosition(x, y);
			actionListener.onAction(action, data);
		}
	}

	/**
	 * Geometries under a screen position: points within their symbol size, lines and areas within
	 * the select buffer.
	 */
	protected ArrayList<SimpleGeometry> getGeometriesAt(int x, int y) {
		ArrayList<SimpleGeometry> sels = new ArrayList<SimpleGeometry>();
		// Points are tested in screen pixels, lines and areas in image pixels by JTS distance.
		Point clicked = screen2Image(x, y);
		com.vividsolutions.jts.geom.Point clickGeo = new GeometryFactory()
				.createPoint(new Coordinate(clicked.getX(), clicked.getY()));
		double scale = getDisplayScaleFactor();
		for (SimpleGeometry g : geometries) {
			if (!g.isSelectable()) {
				continue;
			}
			// Other types are hit when their JTS distance to the click is within selectBuffer
			// screen pixels converted to image pixels: 15 px at total zoom 0.5 is 30 image pixels.
			if (g.isPoint()) {
				Point ps = getPointOnScreen(g.getPoint());
				double buffer;
				if (g.hasPointMarker()) {
					Dimension dim = getIconDimensions(g.getPointMarker(), 1.0);
					// The icon radius is the icon's width plus height divided by 1.5, times zoom:
					// a 30x20 icon at zoom 1 gives about 33 px.
					buffer = ((dim.height + dim.width) / 1.5f) * zoom;
				} else {
					buffer = g.getDisplay().size * g.getSizeFactor() * zoom;
				}
				if (scaleIcons) {
					buffer *= scale;
				}
				// At least 7 px, so tiny symbols stay clickable.
				buffer = Math.max(buffer, 7);
				// A square test around the point, not a circle.
				if (Math.abs(ps.getX() - x) < buffer && Math.abs(ps.getY() - y) < buffer) {
					sels.add(g);
				}
			} else if (g.toJTS().distance(clickGeo) <= selectBuffer / getTotalZoom()) {
				sels.add(g);
			}
		}
		return sels;
	}

	/**
	 * A click in pan mode: several hits give a choice menu, a single hit runs its reference if that
	 * is a java.awt.event.ActionListener. Then the listener and the selection action (hit ids and
	 * position) are told; without an action provider the hits are selected here.
	 */
	protected void geometriesClicked(MouseEvent e, ArrayList<SimpleGeometry> sels) {
		ArrayList<Long> selids = new ArrayList<Long>();
		for (SimpleGeometry g : sels) {
			selids.add(g.getId());
		}
		// A popup lists only the hits whose reference is an ActionListener, labelled by its
		// toString; if there are none, no popup is shown.
		if (sels.size() > 1) {
			JPopupMenu menu = new JPopupMenu("Auswahl");
			for (SimpleGeometry g : sels) {
				if (g.getReference() instanceof java.awt.event.ActionListener) {
					JMenuItem item = new JMenuItem(g.getReference().toString());
					item.addActionListener((java.awt.event.ActionListener) g.getReference());
					menu.add(item);
				}
			}
			if (menu.getComponentCount() > 0) {
				menu.show(this, e.getX(), e.getY());
			}
		} else if (!sels.isEmpty() && sels.get(0).getReference() instanceof java.awt.event.ActionListener) {
			((java.awt.event.ActionListener) sels.get(0).getReference()).actionPerformed(null);
		}
		if (imageListener != null) {
			Point clicked = screen2Image(e.getX(), e.getY());
			imageListener.imageClicked((int) clicked.getX(), (int) clicked.getY());
		}
		// Fired with all hit ids, possibly none, so a click on empty space reports an empty
		// selection.
		fireAction(selectionAction, selids, e.getX(), e.getY());
		if (e.getButton() == MouseEvent.BUTTON3 && rightclickAction != null) {
			// A right click also reports its position as a one-point geometry in image pixels.
			SimpleGeometry clickgeo = new SimpleGeometry(1);
			clickgeo.add(screen2Image(e.getX(), e.getY()));
			fireAction(rightclickAction, clickgeo, e.getX(), e.getY());
		}
		if (actionProvider == null) {
			// Without a provider the panel selects the hits itself and deselects all others.
			for (SimpleGeometry g : geometries) {
				g.setSelected(sels.contains(g));
			}
			repaint();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// In pan and move modes a click selects; the drawing modes below add points instead.
		if ((status == PAN) || (status == MOVEOBJECT) || (status == MOVELABEL)) {
			geometriesClicked(e, getGeometriesAt(e.getX(), e.getY()));
			return;
		}
		if (status == DRAW_POINT) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				// A point geometry holds one point, which each left click replaces.
				geo.clear();
				geo.add(screen2Image(e.getX(), e.getY()));
				fireAction(geometryAction, geo);
			}
		} else if ((status == DRAW_LINE) || (status == DRAW_POLYGON) || (status == MEASURE)) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				geo.add(screen2Image(e.getX(), e.getY()));
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				geo.removeLast(); // right click takes back the last vertex
			}
			if (status == MEASURE) {
				// The length is in real units after transforming with the image height and the
				// GridGeometry if one is set, otherwise in image pixels; it is shown rounded once
				// two points exist.
				SimpleGeometry m = (geometry != null) ? geo.transform(getImageHeight(), geometry) : geo;
				geo.setLabel(geo.size() > 1 ? Long.toString(Math.round(m.getLength())) : "");
			} else {
				// Lines and polygons report after every added or removed vertex, so listeners see
				// the geometry grow.
				fireAction(geometryAction, geo);
			}
		}
		repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Kept while a drag is active, so pressing a second button does not restart the drag.
		if (drag0 == null) {
			drag0 = new Point(e.getPoint());
			dragCorner = null;
		}
		// pressing on a selected geometry (or its label) starts moving it
		if ((status == PAN) && draggable) {
			double scale = getDisplayScaleFactor();
			Point pressed = screen2Image(e.getX(), e.getY());
			com.vividsolutions.jts.geom.Point jtsPressed = new GeometryFactory()
					.createPoint(new Coordinate(pressed.getX(), pressed.getY()));
			for (SimpleGeometry g : geometries) {
				if (!g.isSelected()) {
					continue;
				}
				// The grip is the label point moved half a font size right and up; a press closer
				// than one font size to it grabs the label.
				Point grip = getLabelpoint(g);
				float labelFontSize = (float) (g.getDisplay().fontsize * (scaleIcons ? zoom * scale : 1.0));
				if (grip != null) {
					grip.translate(labelFontSize / 2.0f, -labelFontSize / 2.0f);
				}
				// Every selected geometry is checked in order, and a later hit sets the mode
				// again, so the last selected geometry hit decides it.
				if (allowMoveLabel && g.hasLabel() && grip != null && grip.distance(drag0) < labelFontSize) {
					status = MOVELABEL;
				} else if (g.toJTS().distance(jtsPressed) <= selectBuffer / getTotalZoom()
						|| (g.isPoint() && getGeometriesAt(e.getX(), e.getY()).contains(g))) {
					status = MOVEOBJECT;
				}
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if ((status == DRAW_FREE) || (status == DRAW_RECT) || (status == DRAW_BLACK) || (status == DRAW_ARROW)
				|| (status == DRAW_CIRCLE) || (status == DRAW_CLOUD) || (status == DRAW_STAR)) {
			// Drag-drawn shapes end on release: the action sees geo itself, then a new geometry
			// built from it joins the list and geo is emptied for the next shape.
			if (geo.size() > 0) {
				fireAction(geometryAction, geo);
				addGeometry(new SimpleGeometry(geo, false));
				geo.clear();
			}
		} else if (status == MOVEOBJECT || status == MOVELABEL) {
			Action act = (status == MOVEOBJECT) ? moveAction : moveLabelAction;
			// Without a real drag no action fires, so a plain click on a selected geometry moves
			// nothing.
			if (dragged && act != null) {
				// the final position, as a one-point geometry in image pixels
				SimpleGeometry movedto = new SimpleGeometry(1);
				movedto.add(screen2Image(e.getX(), e.getY()));
				fireAction(act, movedto);
			}
			// Back to PAN, so the next press tests for a move again.
			status = PAN;
		}
		// Clearing the drag state ends panning and moving alike.
		drag0 = null;
		dragCorner = null;
		dragged = false;
		repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (drag0 == null) {
			return;
		}
		// Mouse positions are whole pixels, so this skips only events without any movement.
		if (Math.abs(e.getX() - drag0.getX()) + Math.abs(e.getY() - drag0.getY()) < 1.0) {
			return; // ignore very small moves
		}
		dragged = true;
		// Both the press and the current position in image pixels, for shapes spanned between
		// them.
		Point drag0pt = screen2Image((int) drag0.getX(), (int) drag0.getY());
		Point pt = screen2Image(e.getX(), e.getY());
		double z = getTotalZoom();
		// Screen movement converted to image pixels: 30 px at total zoom 1.5 is 20.
		double dx = (e.getX() - drag0.getX()) / z;
		double dy = (e.getY() - drag0.getY()) / z;
		if (status == DRAW_FREE) {
			geo.add(pt);
			// drag0 is reset after each step in freehand and move modes, so dx/dy are increments
			// there; rectangles and the other spanned shapes keep the original press.
			drag0 = new Point(e.getPoint());
		} else if ((status == DRAW_RECT) || (status == DRAW_BLACK)) {
			geo.clear();
			// Four corners in order, so the polygon goes round the rectangle whichever way it is
			// dragged.
			geo.add(drag0pt.getX(), drag0pt.getY());
			geo.add(pt.getX(), drag0pt.getY());
			geo.add(pt.getX(), pt.getY());
			geo.add(drag0pt.getX(), pt.getY());
		} else if ((status == DRAW_ARROW) || (status == DRAW_CLOUD) || (status == DRAW_STAR) || (status == DRAW_CIRCLE)) {
			geo.clear();
			geo.add(drag0pt);
			geo.add(pt);
		} else if (status == MOVEOBJECT) {
			for (SimpleGeometry g : geometries) {
				if (g.isSelected()) {
					g.move(dx, dy);
				}
			}
			drag0 = new Point(e.getPoint());
		} else if (status == MOVELABEL) {
			for (SimpleGeometry g : geometries) {
				if (g.isSelected()) {
					// A label without a stored position first gets its computed screen position
					// stored in image pixels, so the move starts from where it was shown.
					if (g.getLabelpoint() == null) {
						Point lp = getLabelpoint(g);
						if (lp != null) {
							g.setLabelpoint(screen2Image((int) lp.getX(), (int) lp.getY()));
						}
					}
					if (g.getLabelpoint() != null) {
						g.getLabelpoint().translate(dx, dy);
					}
				}
			}
			drag0 = new Point(e.getPoint());
		} else {
			// pan: from the corner at the start of the drag plus the whole offset since the press
			if (dragCorner == null) {
				dragCorner = new Point(corner);
			}
			corner.setLocation(dragCorner.getX() + (int) dx, dragCorner.getY() + (int) dy);
		}
		// Keeps the coordinate display current during the drag.
		showCoordinates(e.getX(), e.getY());
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		showCoordinates(e.getX(), e.getY());
	}

	/** Zooms about the mouse position: the image point under the cursor stays in place. */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (!allowZoom) {
			return;
		}
		Point p = screen2Image(e.getX(), e.getY());
		double lastZoom = zoom;
		// A negative rotation zooms in by zoomfactor, any other zooms out; the amount of rotation
		// is not used.
		zoom = (e.getWheelRotation() < 0) ? zoom * zoomfactor : zoom / zoomfactor;
		if (minZoomEnabled && zoom < minZoom) {
			zoom = minZoom;
		}
		if (zoom == lastZoom) {
			return;
		}
		Point p2 = screen2Image(e.getX(), e.getY());
		// The same correction as in zoom(), but about the cursor instead of the panel centre.
		corner.translate(p2.getX() - p.getX(), p2.getY() - p.getY());
		dragCorner = null;
		showCoordinates(e.getX(), e.getY());
		repaint();
	}

	/** A text drawn over the image at a screen position. */
	protected static class ImageText {

		final String txt;
		/**
		 * A size in points, used as it is; drawText does not scale it with zoom.
		 */
		final int fontsize;
		final int x, y;
		final Color color;

		ImageText(String txt, int size, int x, int y, Color color) {
			this.txt = txt;
			this.fontsize = size;
			this.x = x;
			this.y = y;
			this.color = color;
		}
	}
}
