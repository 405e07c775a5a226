/*
 * Turns the geometries hit by a click into a list of their ids and fires one action per click,
 * chosen by the mouse button.
 */
package at.grid.ontology.swing;

import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Image panel for plans whose geometries stand for CMS elements (locations). A click reports the
 * ids of the hit geometries with the mouse position: the left button as selection action, the
 * right button as right-click action. Choosing among several hits is left to the listener.
 */
public class CmsImagePanel extends ImagePanel {

	public CmsImagePanel(Logger log, boolean minZoomEnabled) {
		super(log, minZoomEnabled);
	}

	@Override
	protected void geometriesClicked(MouseEvent e, ArrayList<SimpleGeometry> sels) {
		// The ids keep the order of sels.
		ArrayList<Long> selids = new ArrayList<Long>();
		for (SimpleGeometry g : sels) {
			selids.add(g.getId());
		}
		// Any other button, such as the middle one, fires nothing; the position passed on is in
		// the component's coordinates from the mouse event.
		if (e.getButton() == MouseEvent.BUTTON3) {
			fireAction(rightclickAction, selids, e.getX(), e.getY());
		} else if (e.getButton() == MouseEvent.BUTTON1) {
			fireAction(selectionAction, selids, e.getX(), e.getY());
		}
	}
}
