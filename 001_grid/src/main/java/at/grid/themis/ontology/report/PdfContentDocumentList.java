/*
 * A settings-free report block for a document list: toXml writes an empty documentlist element,
 * which PdfContent.fromXml maps back to this class.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentDocumentList extends PdfContent {

	public PdfContentDocumentList() {
		this.label = "Dokumentenliste"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentDocumentList();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("documentlist"); //$NON-NLS-1$
		return e;
	}//toXml()

}//class PdfContentDocumentList()
