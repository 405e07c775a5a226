/*
 * Base type for the building blocks of a PDF report, with a label used as display text and an XML
 * form. fromXml is the single factory that turns a stored element back into the matching subclass
 * by its element name. It also restores the few attributes each kind keeps.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.Util;

import org.jdom.Element;

public abstract class PdfContent {
    /**
     * Text returned by toString, so a content item shows as its label; it may be null.
     */
    String label;
    @Override
    public String toString() {
        return label;
    }

    /**
     * Create new instance of this content type
     */
    public abstract PdfContent getNewInstance();

    public abstract Element toXml();
    /**
     * The name is compared in lower case, and null input and unrecognised names both return null.
     */
    public static PdfContent fromXml(Element xml) {
        if (xml == null) return null;

        PdfContent pdf = null;

        switch (xml.getName().toLowerCase()) {
            // Paragraphs and both heading levels take their text from the element body; most other
            // kinds keep no data.
            case "paragraph": pdf = new PdfContentParagraph(); ((PdfContentParagraph)pdf).setText(xml.getText()); break;
            case "title": pdf = new PdfContentTitle(); break;
            case "projectpicture": pdf = new PdfContentPicture(); ((PdfContentPicture)pdf).setWidth(xml.getAttributeValue("width")); break;
            case "headerreport": pdf = new PdfContentHeaderReport(); break;
            case "headerproject": pdf = new PdfContentHeaderProject(); break;
            case "headerevent": pdf = new PdfContentHeaderEvent(); break;
            case "titlepage":
                // Each flag is true only for the exact string true, and absent attributes default
                // to false.
                pdf = new PdfContentTitlepage();
                ((PdfContentTitlepage)pdf).withImage = "true".equals(xml.getAttributeValue("withImage", "false"));
                ((PdfContentTitlepage)pdf).withEventDetails = "true".equals(xml.getAttributeValue("withEventDetails", "false"));
                ((PdfContentTitlepage)pdf).withProjectDetails = "true".equals(xml.getAttributeValue("withProjectDetails", "false"));
                ((PdfContentTitlepage)pdf).withReportHeader = "true".equals(xml.getAttributeValue("withReportHeader", "false"));
                break;

            case "heading1": pdf = new PdfContentHeading1(); ((PdfContentHeading1)pdf).setText(xml.getText()); break;
            case "heading2": pdf = new PdfContentHeading2(); ((PdfContentHeading2)pdf).setText(xml.getText()); break;
            case "pagebreak": pdf = new PdfContentPagebreak(); break;
            case "signature": pdf = new PdfContentSignature(); break;

            case "annualoverview": pdf = new PdfContentAnnualOverview(); break;

            case "contactlist": pdf = new PdfContentContactList(); break;
            case "documentlist": pdf = new PdfContentDocumentList(); break;
            case "eventlist": pdf = new PdfContentEventList(); break;

            case "standardtable": pdf = new PdfContentStandardTable(); break;
            case "standardtableopen": pdf = new PdfContentStandardTableOpen(); break;

            case "form":
                // The form is resolved by alias in the currently open project at load time.
                pdf = new PdfContentForm();
                ((PdfContentForm)pdf).setForm(ThemisApplication.getInstance().getProject().getFormByAlias(xml.getAttributeValue("alias")));
                break;

            case "table":
                pdf = new PdfContentTable();
                ((PdfContentTable)pdf).setLayoutName(xml.getAttributeValue("layout"));
                // A pagebreak setting is applied only when the attribute exists. Text that does
                // not parse goes through the 0 fallback before it is mapped to a ListPagebreak.
                String c = xml.getAttributeValue("pagebreak");
                if (c != null) {
                    int pg = Util.parseInt(c, 0);
                    ((PdfContentTable)pdf).setPagebreak(CmsReport.ListPagebreak.getPagebreak(pg));
                }
                break;

        }


        return pdf;
    }

}
