/*
 * A settings-free report block for an event list: toXml writes an empty eventlist element, which
 * PdfContent.fromXml maps back here.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentEventList extends PdfContent {

	public PdfContentEventList() {
		this.label = "Ereignisliste"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentEventList();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("eventlist"); //$NON-NLS-1$
		return e;
	}//toXml()
}//class PdfContentEventList()
