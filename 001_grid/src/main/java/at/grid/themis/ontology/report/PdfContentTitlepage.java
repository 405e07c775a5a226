/*
 * Report content item for a title page with four switches (image, project details, report header
 * and event details), all on by default. toXml writes each switch as a true or false attribute of
 * a titlepage element.
 */
package at.grid.themis.ontology.report;

import org.jdom.Element;

public class PdfContentTitlepage extends PdfContent {
	
	/**
	 * The fields are public, so they can be changed directly as well as through the getters and
	 * setters below.
	 */
	public boolean withImage = true;
	public boolean withProjectDetails = true;
	public boolean withReportHeader = true;
	public boolean withEventDetails = true;
	
	public PdfContentTitlepage() {
		label = "Titelseite";
	}

	public boolean isWithImage() {
		return withImage;
	}

	public void setWithImage(boolean withImage) {
		this.withImage = withImage;
	}

	public boolean isWithProjectDetails() {
		return withProjectDetails;
	}

	public void setWithProjectDetails(boolean withProjectDetails) {
		this.withProjectDetails = withProjectDetails;
	}

	public boolean isWithReportHeader() {
		return withReportHeader;
	}

	public void setWithReportHeader(boolean withReportHeader) {
		this.withReportHeader = withReportHeader;
	}

	public boolean isWithEventDetails() {
		return withEventDetails;
	}

	public void setWithEventDetails(boolean withEventDetails) {
		this.withEventDetails = withEventDetails;
	}
	
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentTitlepage();
	}
	
	@Override
	public Element toXml() {
		// Each boolean becomes the literal text true or false; the attributes are written in a
		// different order from the field declarations.
		return new Element("titlepage")
		.setAttribute("withImage", withImage ? "true" : "false")
		.setAttribute("withEventDetails", withEventDetails ? "true" : "false")
		.setAttribute("withProjectDetails", withProjectDetails ? "true" : "false")
		.setAttribute("withReportHeader", withReportHeader ? "true" : "false");
	}
}
