/*
 * A settings-free report header block: toXml writes an empty headerevent element, which
 * PdfContent.fromXml maps back to this class.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentHeaderEvent extends PdfContent {

	public PdfContentHeaderEvent() {
		this.label = "Ereignis-Kopf"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeaderEvent();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("headerevent"); //$NON-NLS-1$
		return e;
	}//toXml()
}//class PdfContentHeaderEvent()
