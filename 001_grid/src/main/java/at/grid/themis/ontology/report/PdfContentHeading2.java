/*
 * Report content item for a second-level heading: it reuses the paragraph's text field and changes
 * only the label and the XML element name, writing the text inside a heading2 element.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentHeading2 extends PdfContentParagraph {

	public PdfContentHeading2() {
		label = "Überschrift 2";
	}
	
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeading2();
	}
	
	@Override
	public Element toXml() {
		return new Element("heading2").setText(getText());
	}
}
