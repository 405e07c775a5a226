/*
 * Report content block for the report or event header. It carries only its label and writes an
 * empty headerreportevent element.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

/**
 * dokumentiert einen Kopf des Protokolls oder eines Ereignisses
 * 
 *
 */

public class PdfContentHeaderReportEvent extends PdfContent {

	
	public PdfContentHeaderReportEvent(){
		label = "Protokoll-/Ereignis-Kopf";
	}

	@Override
	public PdfContent getNewInstance() {
		return new PdfContentHeaderReportEvent();
	}

	@Override
	public Element toXml() {
		return new Element("headerreportevent");
	}
}
