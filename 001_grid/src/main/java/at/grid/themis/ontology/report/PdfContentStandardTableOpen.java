/*
 * Report content item that carries no data and serializes as an empty standardtableopen element,
 * set apart from the plain standard table only by label and element name.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentStandardTableOpen extends PdfContent {
	
	public PdfContentStandardTableOpen() {
		label = "Standard-Tabelle (offen)";
	}

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentStandardTableOpen();
	}
	
	@Override
	public Element toXml() {
		return new Element("standardtableopen");
	}
}
