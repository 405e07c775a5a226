/*
 * Report content item that carries no data and serializes as an empty standardtable element;
 * getNewInstance returns a fresh copy.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentStandardTable extends PdfContent {
	
	public PdfContentStandardTable() {
		label = "Standard-Tabelle";
	}

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentStandardTable();
	}
	
	@Override
	public Element toXml() {
		return new Element("standardtable");
	}
}
