/*
 * Report content item that carries no data and serializes as an empty signature element;
 * getNewInstance returns a fresh copy.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentSignature extends PdfContent {
	
	public PdfContentSignature() {
		label = "Unterschrift";
	}
	
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentSignature();
	}
	
	@Override
	public Element toXml() {
		return new Element("signature");
	}
}
