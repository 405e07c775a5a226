/*
 * A settings-free report header block: toXml writes an empty headerproject element, which
 * PdfContent.fromXml maps back to this class.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentHeaderProject extends PdfContent {

	public PdfContentHeaderProject() {
		this.label = "Projekt-Kopf"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeaderProject();
	}//getNewInstance()

	@Override
	public Element toXml() {
		Element e = new Element("headerproject"); //$NON-NLS-1$
		return e;
	}//toXml()
}//class PdfContentHeaderProject()
