/*
 * Nested scroll pane that passes wheel events to the look and feel's own wheel listeners only
 * while its vertical bar can still move in the wheel's direction. Otherwise it converts the event
 * to the coordinates of the nearest enclosing scroll pane and dispatches it there.
 */
package at.grid.ontology.swing.ui;

import java.awt.Component;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Scroll pane for use inside another scroll pane: once its own content cannot scroll further in
 * the wheel's direction, mouse wheel events are passed on to the enclosing scroll pane.
 */
public class PDControlScrollPane extends JScrollPane {

	public PDControlScrollPane() {
		super();
		// the look and feel's wheel handling stays in use while this pane can still scroll
		final MouseWheelListener[] own = getMouseWheelListeners();
		for (MouseWheelListener l : own) {
			removeMouseWheelListener(l);
		}
		addMouseWheelListener(e -> {
			if (canScroll(e.getWheelRotation())) {
				for (MouseWheelListener l : own) {
					l.mouseWheelMoved(e);
				}
			} else {
				Component parent = SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
				if (parent != null) {
					// With no enclosing scroll pane the event is simply dropped.
					parent.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, parent));
				}
			}
		});
	}

	private boolean canScroll(int rotation) {
		JScrollBar bar = getVerticalScrollBar();
		// A hidden bar or a zero rotation counts as unable to scroll, so such events go to the
		// parent.
		if (bar == null || !bar.isVisible() || rotation == 0) {
			return false;
		}
		if (rotation < 0) {
			return bar.getValue() > bar.getMinimum();
		}
		// Scrolling down with value 80, visible amount 20 and maximum 100 gives 80 + 20 = 100,
		// which is not below 100, so the bottom is reached and the event moves on to the parent.
		return bar.getValue() + bar.getVisibleAmount() < bar.getMaximum();
	}
}
