/*
 * A settings-free report header block: toXml writes an empty headerreport element, which
 * PdfContent.fromXml maps back to this class.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentHeaderReport extends PdfContent {

	public PdfContentHeaderReport() {
		this.label = "Protokoll-Kopf"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeaderReport();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("headerreport"); //$NON-NLS-1$
		return e;
	}//toXml()
}//class PdfContentHeaderReport()
