/*
 * Report content item that carries no data and serializes as an empty pagebreak element;
 * getNewInstance returns a fresh, unconfigured copy.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentPagebreak extends PdfContent {
	
	public PdfContentPagebreak() {
		label = "Seitenumbruch";
	}
	
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentPagebreak();
	}
	
	@Override
	public Element toXml() {
		return new Element("pagebreak");
	}
}
