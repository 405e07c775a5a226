/*
 * A paragraph variant whose text is written as the content of a heading1 element;
 * PdfContent.fromXml restores it through setText, while getNewInstance starts empty.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentHeading1 extends PdfContentParagraph {

	public PdfContentHeading1() {
		this.label = "\u00dcberschrift 1"; //$NON-NLS-1$
	}//Constructor()

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeading1();
	}//getNewInstance()

	@Override
	public Element toXml() {
		return new Element("heading1").setText(getText()); //$NON-NLS-1$
	}//toXml()
}//class PdfContentHeading1()
