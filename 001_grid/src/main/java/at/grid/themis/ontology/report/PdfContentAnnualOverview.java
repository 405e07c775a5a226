/*
 * A report block with no settings of its own: toXml writes an empty annualoverview element, and
 * getNewInstance returns a fresh default instance.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentAnnualOverview extends PdfContent {

	public PdfContentAnnualOverview() {
		this.label = "Jahres\u00fcbersicht"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentAnnualOverview();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("annualoverview"); //$NON-NLS-1$
		return e;
	}//toXml()
}//class PdfContentAnnualOverview()
