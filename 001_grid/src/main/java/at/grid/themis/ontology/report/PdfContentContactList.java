/*
 * A settings-free report block for a contact list: toXml writes an empty contactlist element,
 * which PdfContent.fromXml maps back to this class.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentContactList extends PdfContent {

	public PdfContentContactList() {
		this.label = "Kontaktliste"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentContactList();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("contactlist"); //$NON-NLS-1$
		return e;
	}//toXml()

}//class PdfContentContactList()
