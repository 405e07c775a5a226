/*
 * Scrolls a component by moving its visible rectangle and calling scrollRectToVisible, driven by
 * mouse drags and the wheel. A press records the start point and the current visible rectangle,
 * and each later drag shifts that rectangle. The constructor flags turn horizontal or vertical
 * drag scrolling off.
 */
package at.grid.themis.application.api;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * Scrolls a component by mouse dragging and mouse wheel
 */
public class DragScrollHandler extends MouseAdapter {
    private JComponent component;

    private Point pressedPoint;
    private Point draggedPoint;
    private Rectangle visiRect;
    boolean scrollX = true;
    boolean scrollY = true;

    public DragScrollHandler(JComponent c) {
        this(c, true, true);
    }

    public DragScrollHandler(JComponent c, boolean scrollX, boolean scrollY) {
        component = c;
        this.scrollX = scrollX;
        this.scrollY = scrollY;

        // The handler registers itself for press, drag and wheel events, so no further setup is
        // needed.
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
        c.addMouseWheelListener(this);
    }

    /**
     * Extra components share this handler's state, but the rectangle is always taken from the main
     * component.
     */
    public void addDragComponent(JComponent c) {
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
        c.addMouseWheelListener(this);
    }

    public void dispose() {
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        component.removeMouseWheelListener(this);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressedPoint = e.getPoint();
        draggedPoint = e.getPoint();

        visiRect = component.getVisibleRect();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

        visiRect = component.getVisibleRect();

        // Moves 20 pixels per wheel notch, only vertically and regardless of scrollY. A rotation
        // of 2 moves the view down 40 pixels; -1 moves it up 20.
        visiRect.y += 20 * e.getWheelRotation();

        component.scrollRectToVisible(visiRect);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        draggedPoint = e.getPoint();

        if (draggedPoint == null) {
            return;
        }
        // A drag with no preceding press leaves visiRect or pressedPoint null, so nothing scrolls.
        if (visiRect == null) {
            return;
        }
        if (pressedPoint == null) {
            return;
        }

        if (scrollX) {
            // The shift is measured from the press point and added to the rectangle kept since the
            // press. Pressing at y 100 and dragging to 90 adds 10 to visiRect.y, so the view
            // scrolls down as the mouse moves up.
            visiRect.x += pressedPoint.x - draggedPoint.x;
        }
        if (scrollY) {
            visiRect.y += pressedPoint.y - draggedPoint.y;
        }
        component.scrollRectToVisible(visiRect);
    }
}
