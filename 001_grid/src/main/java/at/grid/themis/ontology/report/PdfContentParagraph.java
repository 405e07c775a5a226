/*
 * Report content item holding one free text. setText returns the item itself so calls can be
 * chained, and toXml writes the text as the body of a paragraph element.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentParagraph extends PdfContent {

	/**
	 * Stays null until setText is called; subclasses such as the heading item read it through
	 * getText.
	 */
	String text;
	
	public PdfContentParagraph() {
		label = "Absatz";
	}

	public PdfContentParagraph setText(final String t) {
		text = t;
		return this;
	}

	public String getText() {
		return text;
	}

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentParagraph();
	}
	
	@Override
	public Element toXml() {
		return new Element("paragraph").setText(getText());
	}

}
