/*
 * Report content block for the project header with an image. It carries only its label and writes
 * an empty headerprojectimage element.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

/**
 * dokumentiert einen Projektkopf mit Bild
 * 
 *
 */

public class PdfContentHeaderProjectImage extends PdfContent {

	
	public PdfContentHeaderProjectImage(){
		label = "Projekt-Kopf mit Bild";
	}

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeaderProjectImage();
	}

	@Override
	public Element toXml() {
		return new Element("headerprojectimage");
	}
}
