/*
 * Report content item that carries no data and serializes as an empty title element.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentTitle extends PdfContent {
	
	public PdfContentTitle() {
		label = "Projekttitel";
	}
	
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentTitle();
	}
	
	@Override
	public Element toXml() {
		return new Element("title");
	}
}
