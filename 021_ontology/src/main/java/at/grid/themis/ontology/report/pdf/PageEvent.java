/*
 * Draws running headers, footers and a logo on every page of a PDF report as the PDF writer
 * finishes each page. The constructor resolves the report's page format once: offsets converted
 * from cm, logo loaded and scaled, page counter reset. Each onEndPage call then publishes the
 * current page number as a placeholder and re-resolves the six header and footer templates with
 * it. It places each text in a fixed box through addText, draws the logo at its configured corner
 * and advances the counter for the next page. The counter and the placeholder resolver are shared
 * across pages, so pages must end in order.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.PdfParagraphFormat;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.report.ReportPageSetup;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.openide.util.Exceptions;

public class PageEvent extends PdfPageEventHelper {

    /**
     * Six text slots: top or bottom band crossed with left, center or right alignment.
     */
    enum POS {TL, TC, TR, BL, BC, BR};

    /**
     * Default 9 pt Helvetica for both bands; the setters replace these, and only pages ended after
     * the change use the new font.
     */
    PdfParagraphFormat
            formatFooter = new PdfParagraphFormat(new Font(Font.HELVETICA, 9, Font.NORMAL), 0, 0),
            formatHeader = new PdfParagraphFormat(new Font(Font.HELVETICA, 9, Font.NORMAL), 0, 0);
    /**
     * Number printed on the page currently being finished; starts at 1 and is advanced after each
     * page is drawn.
     */
    int pageNumber = 1;

    String headerLeft = "", headerCenter = "", headerRight = "", footerLeft = "", footerCenter = "", footerRight = "";
    float headerOffset, footerOffset;
    Image logoImage = null;
    ReportPageSetup.LogoPosition logoPos;
    Placeholder ph;
    CmsReport rep;

    /**
     * The resolver is created before initialise runs, because initialise uses it to expand the
     * templates.
     */
    public PageEvent(CmsReport rep) {
        super();
        this.ph = new Placeholder(rep);
        this.rep = rep;       
        initialise(rep);
    }

    public void initialise(CmsReport rep) {
        // Get placeholders from report setup
        headerLeft = ph.apply(rep.pageFormat.headerLeft);
        headerCenter = ph.apply(rep.pageFormat.headerCenter);
        headerRight = ph.apply(rep.pageFormat.headerRight);

        footerLeft = ph.apply(rep.pageFormat.footerLeft);
        footerCenter = ph.apply(rep.pageFormat.footerCenter);
        footerRight = ph.apply(rep.pageFormat.footerRight);

        // Offsets are the distances of the header band from the page top and of the footer band
        // from the page bottom, in PDF units.
        headerOffset = ReportGenerator.cmToPixel(rep.pageFormat.headerOffset);
        footerOffset = ReportGenerator.cmToPixel(rep.pageFormat.footerOffset);

        // A repeated initialise restarts numbering at 1.
        this.pageNumber = 1;
        
        // Report LOGO
        ThemisProject project = ThemisApplication.getInstance().getProject();

        // The logo is loaded only while a project is open; with no upload the bundled default
        // image is used. An upload that is not a regular file leaves logoImage as it was.
        if (project.isOpen()) {
            File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();

            try {
                if (logofile == null){
                    logoImage 
                            = Image.getInstance(this.getClass()
                                .getResource("/at/grid/themis/ontology/media/themis-logo-4c.png"));
                }
                else  if (logofile.isFile()) {
                    logoImage = Image.getInstance(Files.readAllBytes(logofile.toPath()));
                }
            } catch (BadElementException | IOException ex) {
                // A failed load is only printed, and the report is produced without that logo.
                Exceptions.printStackTrace(ex);
            }
        }
        // Scale so the drawn width matches logoWidth: if cmToPixel gives 100 and the image is 400
        // wide, scale is 0.25 and scalePercent(25).
        if (logoImage != null) {
            float scale = ReportGenerator.cmToPixel(rep.pageFormat.logoWidth) / logoImage.getWidth();
            logoImage.scalePercent(100 * scale);
            logoPos = rep.pageFormat.logoPosition;
        }
    }

    public void setFormatFooter(PdfParagraphFormat fmt) { this.formatFooter = fmt; }
    public void setFormatHeader(PdfParagraphFormat fmt) { this.formatHeader = fmt; }
    public int getPageNumber() { return this.pageNumber; }

    public void increasePageNumber() {
        pageNumber++;
        ph.setPagenumber(pageNumber);
    }
    
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        float left = document.left();
        float right = document.right();
        float top = document.top();
        float bottom = document.bottom();

        String pagenumberString = Integer.toString(getPageNumber());

        // Registered before the templates are applied, so rep.pagenumber in any header or footer
        // shows this page's number.
        ph.addSpecialPlaceholder("rep.pagenumber", pagenumberString);
        
        // Header
        Paragraph p1 = new Paragraph(ph.apply(rep.pageFormat.headerLeft).trim(), formatHeader.font);
        Paragraph p2 = new Paragraph(ph.apply(rep.pageFormat.headerCenter).trim(), formatHeader.font);
        Paragraph p3 = new Paragraph(ph.apply(rep.pageFormat.headerRight).trim(), formatHeader.font);
        
        addText(writer, p1, POS.TL, document);
        addText(writer, p2, POS.TC, document);
        addText(writer, p3, POS.TR, document);

        // Footer
        p1 = new Paragraph(ph.apply(rep.pageFormat.footerLeft).trim(), formatFooter.font);
        p2 = new Paragraph(ph.apply(rep.pageFormat.footerCenter).trim(), formatFooter.font);
        p3 = new Paragraph(ph.apply(rep.pageFormat.footerRight).trim(), formatFooter.font);

        addText(writer, p1, POS.BL, document);
        addText(writer, p2, POS.BC, document);
        addText(writer, p3, POS.BR, document);

        
        // Logo
        if (logoImage != null && logoPos != null){
            try {
                // Image positions are lower-left corners. Top positions subtract the scaled height
                // so the logo's top edge sits headerOffset below the page top. Bottom positions
                // put its lower edge at footerOffset.
                float logoX = (right + left) /2;
                float logoY = document.getPageSize().getHeight() - this.headerOffset;
                
                switch(logoPos){
                    case TOPLEFT:
                        logoX = left;
                        logoY = document.getPageSize().getHeight() - this.headerOffset - logoImage.getScaledHeight(); break;
                    case TOPCENTER:
                        logoX = (right + left) /2 - logoImage.getScaledWidth() / 2;
                        logoY = document.getPageSize().getHeight() - this.headerOffset - logoImage.getScaledHeight(); break;
                    case TOPRIGHT:
                        logoX = right - logoImage.getScaledWidth();
                        logoY = document.getPageSize().getHeight() - this.headerOffset - logoImage.getScaledHeight(); break;
                    case BOTTOMLEFT:
                        logoX = left;
                        logoY = this.footerOffset; break;
                    case BOTTOMCENTER:
                        logoX = (right + left) /2 - logoImage.getScaledWidth() / 2;
                        logoY = this.footerOffset; break;
                    case BOTTOMRIGHT:
                        logoX = right - logoImage.getScaledWidth();
                        logoY = this.footerOffset; break;
                    // NONE clears the image, so no logo is drawn on this or any later page.
                    case NONE:
                        logoImage = null; break;
                }
                if (logoImage != null){
                    logoImage.setAbsolutePosition(logoX, logoY);
                    writer.getDirectContent().addImage(logoImage, true);
                }

            } catch (DocumentException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        
        // Increase PageNumber
        increasePageNumber();
    }

    /**
     * Puts one paragraph into the band between the page edge offset and the content margin, using
     * a one-cell borderless table whose fixed height fills the band.
     */
    protected void addText(PdfWriter writer, Paragraph p, POS position, Document document) {
        try {
            float llx = document.left();
            float urx = document.right();
            float lly = document.top();
            // Top band example: page height 842, headerOffset 20 and document.top() 770 give a box
            // from 770 to 822, so the cell is 52 high.
            float ury = document.getPageSize().getHeight() - this.headerOffset;
            int halign = 0;
            int valign = PdfPCell.ALIGN_TOP;

            // No break is needed here: only the three bottom cases switch to the footer band, and
            // top positions keep the defaults set above.
            switch (position) {
                case BC:
                case BL:
                case BR:
                    lly = footerOffset;
                    ury = document.bottom();
                    valign = PdfPCell.ALIGN_BOTTOM;
            }

            switch (position) {
                case BC,TC:
                    halign = PdfPCell.ALIGN_CENTER;
                    break;
                case BL,TL:
                    halign = PdfPCell.ALIGN_LEFT;
                    break;
                case BR,TR:
                    halign = PdfPCell.ALIGN_RIGHT;
                    break;
            }

            ColumnText ct = new ColumnText(writer.getDirectContent());
            ct.setSimpleColumn(llx, lly, urx, ury);

            PdfPTable tbl = new PdfPTable(1);
            tbl.setWidths(new int[]{1});
            tbl.setWidthPercentage(100f);

            // Alignment is set on both paragraph and cell so the text lines up inside the cell as
            // well as the cell content.
            p.setAlignment(halign);
            PdfPCell cell = new PdfPCell(p);
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setFixedHeight(ury - lly);

            cell.setVerticalAlignment(valign);
            cell.setHorizontalAlignment(halign);

            tbl.addCell(cell);
            ct.addElement(tbl);
            ct.go();
        } catch (DocumentException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        super.onStartPage(writer, document);
    }
}
