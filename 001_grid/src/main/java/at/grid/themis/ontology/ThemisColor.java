/*
 * Holds a background and foreground AWT color pair that starts as a white background with a black
 * foreground. Each color can be set or read as a Color or as a string, with ThemisUtil converting
 * between the two.
 */
package at.grid.themis.ontology;

import java.awt.Color;

public class ThemisColor {
	
	Color background = Color.WHITE;
	Color foreground = Color.BLACK;
	
	public ThemisColor() {
		
	}
	/**
	 * Both strings are converted through ThemisUtil and replace the white and black defaults.
	 */
	public ThemisColor(String bg, String fg) {
		setBackground(bg);
		setForeground(fg);
	}
	public ThemisColor(Color bg, Color fg) {
		setBackground(bg);
		setForeground(fg);
	}
	
	public void setBackground(Color color) {
		background = color;
	}
	public void setBackground(String color) {
		background = ThemisUtil.getColorFromString(color);
	}
	public void setForeground(Color color) {
		foreground = color;
	}
	public void setForeground(String color) {
		foreground = ThemisUtil.getColorFromString(color);
	}	
	
	public Color getBackground() {
		return background;
	}
	public Color getForeground() {
		return foreground;
	}
	public String getBackgroundAsString() {
		// Converted from the stored color on each call, so Color and string setters can be mixed
		// freely.
		return ThemisUtil.getStringFromColor(background);
	}
	public String getForegroundAsString() {
		return ThemisUtil.getStringFromColor(foreground);
	}
	
	
	

}
