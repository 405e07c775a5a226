/*
 * Implements ColorManager with java.awt.Color: it sorts a packed RGB int into bright or dark by
 * its channel sum, and parses "r,g,b" text into a packed int.
 */
package at.grid.themis.ontology.interfaces;

import at.grid.themis.ontology.api.ColorManager;

import java.awt.Color;

public class AwtColorManager implements ColorManager {
	@Override
	public boolean isBright(int color) {
		int iColor = 0;
		Color c = new Color(color);
		iColor = iColor + c.getRed();
		iColor = iColor + c.getGreen();
		iColor = iColor + c.getBlue();
		// The channel sum runs from 0 to 765. For example, 100,100,110 sums to 310 and counts as
		// bright, while 100,100,109 counts as dark.
		if (iColor>=310)  {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isDark(int color) {
		return !isBright(color);
	}

	@Override
	public int getColorFromString(String c) {
		String[] rgb = c.split(",");
		// The result carries full alpha. Fewer than three parts, surrounding spaces or values
		// outside 0 to 255 make the parse or the Color constructor throw.
		return new Color (Integer.parseInt(rgb[0]),Integer.parseInt(rgb[1]),Integer.parseInt(rgb[2])).getRGB();
	}
}
