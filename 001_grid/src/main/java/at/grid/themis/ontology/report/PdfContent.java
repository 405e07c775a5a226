/*
 * Base for the blocks a report document is built from; each holds a display label, returned by
 * toString, and turns itself into an XML element with toXml. fromXml goes the other way: it picks
 * the subclass from the element name in any letter case and copies the text or attributes that
 * type needs. Null input or an unknown name yields null.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.Util;

import org.jdom.Element;

public abstract class PdfContent {
	String label;

	@Override
	public String toString() {
		return label;
	}//toString()

	/**
	 * The subclasses shown return a new default-constructed object of their own class, without
	 * copying text or other settings.
	 */
	abstract public PdfContent getNewInstance();

	abstract public Element toXml();

	public static PdfContent fromXml(Element xml) {
		if(xml == null) {
			return null;
		}//if

		PdfContent pdf = null;
		switch (xml.getName().toLowerCase()) {
		case "paragraph": //$NON-NLS-1$
			pdf = new PdfContentParagraph();
			((PdfContentParagraph)pdf).setText(xml.getText());
			break;

		case "title": //$NON-NLS-1$
			pdf = new PdfContentTitle();
			break;

		case "projectpicture": //$NON-NLS-1$
			pdf = new PdfContentPicture();
			((PdfContentPicture)pdf).setWidth(xml.getAttributeValue("width")); //$NON-NLS-1$
			break;

		case "headerreport": //$NON-NLS-1$
			pdf = new PdfContentHeaderReport();
			break;

		case "headerproject": //$NON-NLS-1$
			pdf = new PdfContentHeaderProject();
			break;

		case "headerevent": //$NON-NLS-1$
			pdf = new PdfContentHeaderEvent();
			break;

		case "titlepage": //$NON-NLS-1$
			pdf = new PdfContentTitlepage();
			((PdfContentTitlepage)pdf).withImage = "true".equals(xml.getAttributeValue("withImage", "false")); //$NON-NLS-1$ //$NON-NLS-2$
			((PdfContentTitlepage)pdf).withEventDetails = "true".equals(xml.getAttributeValue("withEventDetails", "false")); //$NON-NLS-1$ //$NON-NLS-2$
			((PdfContentTitlepage)pdf).withProjectDetails = "true".equals(xml.getAttributeValue("withProjectDetails", "false")); //$NON-NLS-1$ //$NON-NLS-2$
			((PdfContentTitlepage)pdf).withReportHeader = "true".equals(xml.getAttributeValue("withReportHeader", "false")); //$NON-NLS-1$ //$NON-NLS-2$
			break;

		case "heading1": //$NON-NLS-1$
			pdf = new PdfContentHeading1();
			((PdfContentHeading1)pdf).setText(xml.getText());
			break;

		case "heading2": //$NON-NLS-1$
			pdf = new PdfContentHeading2();
			((PdfContentHeading2)pdf).setText(xml.getText());
			break;

		case "pagebreak": //$NON-NLS-1$
			pdf = new PdfContentPagebreak();
			break;

		case "signature": //$NON-NLS-1$
			pdf = new PdfContentSignature();
			break;

		case "contactlist": //$NON-NLS-1$
			pdf = new PdfContentContactList();
			break;

		case "documentlist": //$NON-NLS-1$
			pdf = new PdfContentDocumentList();
			break;

		case "eventlist": //$NON-NLS-1$
			pdf = new PdfContentEventList();
			break;

		case "standardtable": //$NON-NLS-1$
			pdf = new PdfContentStandardTable();
			break;

		case "standardtableopen": //$NON-NLS-1$
			pdf = new PdfContentStandardTableOpen();
			break;

		case "table": { //$NON-NLS-1$
			pdf = new PdfContentTable();
			((PdfContentTable)pdf).setLayoutName(xml.getAttributeValue("layout")); //$NON-NLS-1$

			// Without a pagebreak attribute, setPagebreak is not called; text that is present is
			// parsed with 0 as the fallback before ListPagebreak.getPagebreak maps it.
			String pagebreak = xml.getAttributeValue("pagebreak"); //$NON-NLS-1$
			if(pagebreak != null) {
				int pagebreakValue = Util.parseInt(pagebreak, 0);
				((PdfContentTable)pdf).setPagebreak(CmsReport.ListPagebreak.getPagebreak(pagebreakValue));
			}//if
			} break;
		}//switch

		return pdf;
	}//fromXml()

}//class
