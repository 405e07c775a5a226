package at.grid.themis.application.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

/**
 * OK listener for a JColorChooser dialog: keeps the colour chosen when OK is pressed, so that a
 * cancelled dialog leaves no colour.
 */
public class ColorTracker implements ActionListener {

	private final JColorChooser chooser;
	private Color color;

	public ColorTracker(JColorChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		color = chooser.getColor();
	}

	/**
	 * The colour confirmed with OK, or null when the dialog was cancelled or closed.
	 */
	public Color getColor() {
		return color;
	}
}
