/*
 * Report content item for a picture with a width. The width is kept as a double and written
 * rounded to one decimal, both by getWidthAsString and as the width attribute of a projectpicture
 * element; it can be set from a number or from text.
 */
package at.grid.themis.ontology.report;

import at.grid.util.Util;

import org.jdom.Element;

public class PdfContentPicture extends PdfContent {
	
	public double width = 12d;
	
	public PdfContentPicture() {
		label = "Projektfoto";
	}
	
	public double getWidth () {
		return width;
	}
	
	public String getWidthAsString () {
		return Double.toString(Util.round(width, 1));
	}
	
	public void setWidth(final double w) {
		width = w;
	}

	public void setWidth(final String w) {
		// The 10 passed here differs from the initial width of 12 set on the field.
		width = Util.parseDouble(w, 10d);
	}

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentPicture();
	}
	
	@Override
	public Element toXml() {
		return new Element("projectpicture")
		.setAttribute("width", Double.toString(Util.round(width, 1)));
	}
}
