/*
 * Builds PDF reports with iText from a report specification: subclasses supply createContent, and
 * exportToPdf sets up page, writer and page event, runs that content into an in-memory buffer and
 * then copies the bytes to the target file. Shared paragraph formats and helpers produce
 * paragraphs, the title page tables, a signature block and images, which are read from files,
 * optionally overlaid with drawn geometries, re-encoded as JPEG and scaled to a long side in
 * points. The table-building overrides share two mutable fields: table is the table being filled
 * and tableCell the cell built last, so callers create a table, build a cell, add it, complete
 * rows and finally add the table. Sizes move between centimetres, points at 72 per inch and pixels
 * at 300 per inch. The document must exist, via initialiseDocument, before any helper reads its
 * margins or adds content.
 */
package at.grid.themis.export.pdf;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsUser;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.report.PdfParagraphFormat;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.util.Util;
import at.grid.themis.ontology.report.pdf.PageEvent;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Exceptions;

public abstract class PdfExportBase extends ReportGenerator {
    /**
     * In-memory target of the PdfWriter; exportToPdf replaces it on every run and copies it to the
     * file only after the document is closed.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    public Document document = null;
    /**
     * Page event handler built from the report specification and re-initialised on every export
     * before it is attached to the writer.
     */
    PageEvent pageEvent;

    int fontFamily = Font.HELVETICA;
    
    /**
     * Spacing in points placed before and after every text paragraph inside a table cell built by
     * createCell.
     */
    float paragraphSpacing = 2;
    /**
     * Spacing before and after image paragraphs in cells; createMultipleImageCell also lifts each
     * image chunk by four times this value, 2.8 points.
     */
    float imageSpacing = 0.7f;
    /**
     * Padding applied to every cell createCell builds; the seven-argument createPdfCell overrides
     * it with its own padding argument.
     */
    float tableCellPadding = 5f;
    
    LayoutCell cellLayout = new LayoutCell(null);
    /**
     * Borderless layout shared by the title page tables; derived title layouts are built from it.
     */
    LayoutCell cellLayoutNoBorder = new LayoutCell(null).setBorder(0);
    

    /**
     * Each format bundles a font with spacing before and after, in that order as createParagraph
     * applies them; here body text gets 11 point normal type with 6 points above and below.
     */
    protected PdfParagraphFormat formatText = new PdfParagraphFormat(new Font(fontFamily, 11, Font.NORMAL), 6, 6);
    protected PdfParagraphFormat formatBullet = new PdfParagraphFormat(new Font(fontFamily, 11, Font.NORMAL), 2, 2);
    protected PdfParagraphFormat formatTableHeader = new PdfParagraphFormat(new Font(fontFamily, 9, Font.BOLD), 2, 2);
    protected PdfParagraphFormat formatTable = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 2, 2);
    protected PdfParagraphFormat formatTableHeading = new PdfParagraphFormat(new Font(fontFamily, 10, Font.BOLD), 2, 2);
    protected PdfParagraphFormat formatTableSmall = new PdfParagraphFormat(new Font(fontFamily, 7, Font.NORMAL), 2, 2);
    protected PdfParagraphFormat formatBold = new PdfParagraphFormat(new Font(fontFamily, 11, Font.BOLD),4,4);
    protected PdfParagraphFormat formatSmall = new PdfParagraphFormat(new Font(fontFamily, 10, Font.NORMAL),4, 4);
    
    protected PdfParagraphFormat formatFooter = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 0, 0);

    protected PdfParagraphFormat formatHeading1 = new PdfParagraphFormat(new Font(fontFamily, 16, Font.BOLD), 32, 20);
    protected PdfParagraphFormat formatHeading2 = new PdfParagraphFormat(new Font(fontFamily, 13, Font.BOLD), 20, 12);
    protected PdfParagraphFormat formatTitle = new PdfParagraphFormat(new Font(fontFamily, 24, Font.BOLD), 30, 20);
    protected PdfParagraphFormat formatTitle2 = new PdfParagraphFormat(new Font(fontFamily, 18, Font.BOLD), 20, 20);

    protected final static int IMG_LONG_SIDE = 400;
    protected final static int IMG_SCALE = 35;

    /**
     * Page counter starting at 1, advanced only through increasePageNumber.
     */
    int pagenumber = 1;
    Image themisLogo = null;
    Image themisQRCode = null;
    
    public boolean pdfTitlePage = false;
    PdfParagraphFormat format;
    /**
     * Cell built by the most recent createCell call; methods such as createImageCell leave their
     * result only here, so it must be read or added before the next cell is created.
     */
    PdfPCell tableCell;

    public PdfExportBase() {
        this(new ReportSpecification());
    }

    public PdfExportBase(ReportSpecification report) {
        super(report);
        pageEvent = new PageEvent(rep);
    }

    /**
     * A3 is chosen only for DINA3 and every other size falls back to A4; landscape swaps width and
     * height, so A4 landscape is 842 by 595 points.
     */
    public Rectangle getPageSize() {
        Rectangle pageSize = PageSize.A4;
        switch (rep.pageFormat.size) {
            case DINA3: pageSize = PageSize.A3; break;
            default: pageSize = PageSize.A4; break;
        }
        if (rep.pageFormat.orientation == ReportPageSetup.PageOrientation.LANDSCAPE)
            pageSize = pageSize.rotate();
        return pageSize;
    }

    /**
     * Margins come from the field rep's page format in centimetres, converted with cmToPixel and
     * passed in iText's left, right, top, bottom order; this must run before anything reads
     * document.
     */
    public void initialiseDocument() {
        document = new Document(getPageSize());
        document.setMargins(ReportGenerator.cmToPixel(rep.pageFormat.borderLeft),
            ReportGenerator.cmToPixel(rep.pageFormat.borderRight),
            ReportGenerator.cmToPixel(rep.pageFormat.borderTop),
            ReportGenerator.cmToPixel(rep.pageFormat.borderBottom));
    }

    /**
     * Joins the report title and the project title; with no title and project X the result is
     * "Projekt: X", with title T it is "T - Projekt: X", and with no project it is just the title
     * or an empty string.
     */
    public String getHeaderText() {
        String h = rep.protTitel;
        if (h == null) h = "";
        if (projectElement != null) {
            if (!"".equals(h))
                h += " - ";
            h += "Projekt: " + projectElement.getTitle();
        }
        return h;
    }

    public int getPageNumber() { return pagenumber; }
    public void increasePageNumber() { pagenumber++; }

    /**
     * Loaded lazily and cached; after a load failure the error is logged and null is returned, and
     * the next call tries again. The position needs document margins, so initialiseDocument must
     * have run first.
     */
    public Image getThemisLogo() {
        if (themisLogo == null)
        try {
            themisLogo = Image.getInstance(getClass().getResource("/at/grid/themis/export/media/themis-logo-4c.png"));
            themisLogo.scaleToFit(45, 30);
            // Centres the logo horizontally: half the text width plus the left margin minus 22.5,
            // which is half of the 45 point maximum width, and places it 13 points below the
            // bottom margin.
            themisLogo.setAbsolutePosition((document.right()-document.left())/2+document.leftMargin()-22.5f, document.bottom()-13f);
        } catch (BadElementException ex) {
            Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return themisLogo;
    }

    /**
     * Same lazy, cached loading as the logo; the code is fixed 50 points right of the left margin
     * and 18 points below the bottom margin.
     */
    public Image getThemisQRCode() {
        if (themisQRCode == null)
        try {
            themisQRCode = Image.getInstance(getClass().getResource("/at/grid/themis/ontology/media/qr-code.png"));
            themisQRCode.scaleToFit(30, 30);
            themisQRCode.setAbsolutePosition(document.left()+50f, document.bottom()-18f);
        } catch (BadElementException ex) {
            Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return themisQRCode;
    }

    public void exportToPdf(File f, ReportSpecification rep, CmsUser user) {
        exportToPdf(f, rep, user, null, 0, 100);
    }

    /**
     * Progress settings are stored for the content pass; page size and margins come from the field
     * rep while the page event is initialised from the rep argument.
     */
    public void exportToPdf(File f, ReportSpecification rep, CmsUser user, ProgressHandle ph, int phFrom, int phTo) {
        progress = ph;
        progressFrom = phFrom;
        progressTo = phTo;

        try {
            initialiseDocument();
            fos = new ByteArrayOutputStream();
            // The writer must be bound and the page event set before open so that events also fire
            // for the first page.
            PdfWriter writer = PdfWriter.getInstance(document, fos);
            pageEvent.initialise(rep);
            writer.setPageEvent(pageEvent);
            document.open();
            createContent(user);
            document.close();

            // The file is written only after the whole document was closed successfully, so a
            // failure during content creation leaves no partial PDF from this run.
            FileOutputStream file = new FileOutputStream(f);
            fos.writeTo(file);
            file.close();

        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
            ex.printStackTrace();
        }
    }

    public abstract void createContent(CmsUser user) throws DocumentException;

    /**
     * Sections appear in a fixed order of title, report header, project, image, event, each
     * followed by a blank paragraph as spacer, and the page is always broken afterwards so content
     * starts on a new page.
     */
    public void createTitlePage(boolean withImage, boolean withProjectInfo, boolean withEventInfo, boolean withReportInfo) {
        createTitle();
        if (withReportInfo) { createReportInfoTable();addToDocument(createParagraph(" ",formatText)); }
        if (withProjectInfo) { createProjectInfoTable(); addToDocument(createParagraph(" ",formatText)); }
        // The 12 is a width in centimetres, since it reaches the double overload of createImage.
        if (withImage) { createProjectImage(12); addToDocument(createParagraph(" ",formatText));}
        if (withEventInfo) { createEventInfoTable(); addToDocument(createParagraph(" ",formatText)); }
        document.newPage();
    }

    public void createTitle() {
        addToDocument(createParagraph(rep.protTitel, formatTitle));
    }

    /**
     * Uses the first upload of the project's projectimage attribute and adds nothing when there is
     * no project element or no upload.
     */
    public void createProjectImage(double width) {
        if (projectElement != null) {
            UploadItem projectImage = projectElement.getUploadAttribute("projectimage").getFirstUploadItem();
            if (projectImage != null) {
                projectImage.setProperty("width", "200");
                addToDocument(createImage(projectImage, width));
            }
        }
    }

    /**
     * Two-column label and value table; the first row spans both columns with the heading, the
     * project title row is always present, and each further row appears only when its attribute
     * has a value.
     */
    public void createProjectInfoTable() {
        if (projectElement == null) return;

        try {
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            // Relative column widths, so labels take 40 of 140 parts of the full text width.
            table.setWidths(new int[] {40, 100});
            table.setHorizontalAlignment(Element.ALIGN_LEFT);

            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(2);
            table.addCell(createPdfCell("Information zum Projekt", cellLayoutTitle, null));
            completeTableRow();

            table.addCell(createPdfCell("Projekt:", cellLayoutNoBorder, null));
            table.addCell(createPdfCell(projectElement.getTitle(), cellLayoutNoBorder, null));
            completeTableRow();

            if (projectElement.hasAttributeValue("projectnumber")) {
                table.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("projectnumber"), cellLayoutNoBorder, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("projectlocation")) {
                table.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("projectlocation"), cellLayoutNoBorder, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("customer")) {
                table.addCell(createPdfCell("Auftraggeber:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("customer"), cellLayoutNoBorder, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("info")) {
                table.addCell(createPdfCell("Sonstiges:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("info"), cellLayoutNoBorder, null));
                table.completeRow();
            }

            addToDocument(table);
            addToDocument(createParagraph(" ", formatText));

        } catch(Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    /**
     * Same layout as the project table for the report's event; nothing is added when the report
     * has no event.
     */
    public void createEventInfoTable() {
        if (rep.event == null) return;

        try {
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            table.setWidths(new int[] {40, 100});
            table.setHorizontalAlignment(Element.ALIGN_LEFT);

            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(2);
            table.addCell(createPdfCell("Information zum Ereignis", cellLayoutTitle, null));
            completeTableRow();

            table.addCell(createPdfCell("Ereignis:", cellLayoutNoBorder, null));
            table.addCell(createPdfCell(rep.event.getEventTitle(), cellLayoutNoBorder, null));
            completeTableRow();

            table.addCell(createPdfCell("Datum/Zeit:", cellLayoutNoBorder, null));
            // The event date is formatted in the project's time zone, and a time attribute, when
            // present, is appended after a comma, for example a date followed by ", 14:00".
            String dt = Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
            if (rep.event.hasAttributeValue("time"))
                dt += ", " + rep.event.getAttributeValue("time");
            table.addCell(createPdfCell(dt, cellLayoutNoBorder, null));
            table.completeRow();
            
            if (rep.event.hasAttributeValue("comment")) {
                table.addCell(createPdfCell("Bemerkung:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("comment"), cellLayoutNoBorder, null));
                table.completeRow();
            }
            if (rep.event.hasAttributeValue("place")) {
                table.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("place"), cellLayoutNoBorder, null));
                table.completeRow();
            }
            if (rep.event.hasAttributeValue("participants")) {
                table.addCell(createPdfCell("Teilnehmer:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("participants"), cellLayoutNoBorder, null));
                table.completeRow();
            }

            addToDocument(table);
            addToDocument(createParagraph(" ", formatText));

        } catch(Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    /**
     * Four columns hold two label and value pairs per row, grouped as number and version, author
     * and date, distribution and notice; a pair is written only if its string has a value.
     */
    public void createReportInfoTable() {
        try {
            PdfPTable table = new PdfPTable(4);
            table.setWidthPercentage(100);
            table.setWidths(new int[] {40, 100, 40, 100});
            table.setHorizontalAlignment(Element.ALIGN_LEFT);

            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            table.addCell(createPdfCell("Protokollkopf", cellLayoutTitle, null));
            completeTableRow();

            // cols counts the pairs written into the current row: 0 means no row at all, 1 means
            // two empty borderless cells fill the other half so the row stays four columns wide.
            int cols = 0;
            if (Util.hasStringValue(rep.protNummer)) {
                table.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.protNummer, cellLayoutNoBorder, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protVersion)) {
                table.addCell(createPdfCell("Version:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.protVersion, cellLayoutNoBorder, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                table.completeRow();
            }

            cols = 0;
            if (Util.hasStringValue(rep.protVerfasser)) {
                table.addCell(createPdfCell("Verfasser:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.protVerfasser, cellLayoutNoBorder, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protDatum)) {
                table.addCell(createPdfCell("Datum:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.protDatum, cellLayoutNoBorder, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                table.completeRow();
            }

            cols = 0;
            if (Util.hasStringValue(rep.protVerteiler)) {
                table.addCell(createPdfCell("Verteiler:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.protVerteiler, cellLayoutNoBorder, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protKenntnis)) {
                table.addCell(createPdfCell("Zur Kenntnis:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.protKenntnis, cellLayoutNoBorder, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                table.completeRow();
            }

            addToDocument(table);
            addToDocument(createParagraph(" ", formatText));

        } catch(Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    /**
     * Builds a four-column table for two signatures with columns at 35, 15, 35 and 15 percent of
     * the text width; it uses the shared table field, adds it directly and clears it afterwards.
     */
    public void createSignature() throws DocumentException {
        float pageWidth = getPageWidth();
        float[] widths = new float[] {pageWidth*0.35f, pageWidth*0.15f, pageWidth*0.35f, pageWidth*0.15f};
        createTable(widths, 0);

        // First row holds today's date in the project's time zone, with empty cells filling the
        // remaining three columns.
        table.addCell(createPdfCell("Datum: " + Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone()), false, formatTable, Element.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        table.completeRow();
        // Signature images are sized 7, which createImageCell reads as centimetres because it is
        // below 50; the cell is taken from the shared tableCell field right after it is built.
        createImageCell(null, null, rep.signature1, 7);
        table.addCell(tableCell);
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        createImageCell(null, null, rep.signature2, 7);
        table.addCell(tableCell);
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        table.completeRow();
        // Name and function lines are each prefixed only when non-empty, and joined with a line
        // break only when both exist, so a missing name leaves just the function line.
        String txt1 = rep.signature1name != null && !"".equals(rep.signature1name) ? "Name: " + rep.signature1name : "";
        String txt2 = rep.signature1funktion != null && !"".equals(rep.signature1funktion) ? "Funktion: " + rep.signature1funktion : "";
        table.addCell(createPdfCell(txt1 + (!"".equals(txt1) && !"".equals(txt2) ? "\n" : "") + txt2, false, formatTable, Element.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        txt1 = rep.signature2name != null && !"".equals(rep.signature2name) ? "Name: "+ rep.signature2name : "";
        txt2 = rep.signature2funktion != null && !"".equals(rep.signature2funktion) ? "Funktion: " + rep.signature2funktion : "";
        table.addCell(createPdfCell(txt1 + (!"".equals(txt1) && !"".equals(txt2) ? "\n" : "") + txt2, false, formatTable, Element.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Element.ALIGN_LEFT, 2));
        table.completeRow();

        document.add(table);
        table = null;
    }

    /* ************************** PDF helper methods ************************** */
    /* ************************** PDF helper methods ************************** */
    /* ************************** PDF helper methods ************************** */

    protected void addToDocument(com.lowagie.text.Element e) {
        // Null elements are skipped silently, and a DocumentException is logged to the project
        // logger rather than thrown, so the export carries on.
        try {
            if (e != null)
                document.add(e);
        } catch (DocumentException ex) {
            project.getLogger().severe("Error while adding content to PDF: " + ex.getMessage());
        }
    }

    /**
     * Applies the format's font and its spacing before and after to a new paragraph.
     */
    protected Paragraph createParagraph(String content, PdfParagraphFormat fmt) {
        Paragraph paragraph = new Paragraph(content, fmt.font);
        paragraph.setSpacingBefore(fmt.spacingBefore);
        paragraph.setSpacingAfter(fmt.spacingAfter);
        return paragraph;
    }

    /**
     * Returns the cell createCell just stored in tableCell.
     */
    protected PdfPCell createPdfCell(String c, LayoutCell l, Color cBG) {
        createCell(c, l, cBG);
        return tableCell;
    }

    protected PdfPCell createPdfCell(String content, boolean border, PdfParagraphFormat fmt,
                    int align, int indent) {
        // A true border maps to width 1 and false to 0, with a fixed padding of 5 points and no
        // background.
        return createPdfCell(content, fmt, border?1:0, align, indent, null, 5f);
    }

    protected PdfPCell createPdfCell(String content, PdfParagraphFormat fmt, float borderwidth,
                    int align, int indent, Color c, float padding) {
        // Only the font size of fmt is carried into a fresh layout, so the cell text uses the
        // Helvetica family at that size; alignment, border width and padding are then set on the
        // resulting cell.
        LayoutCell l = new LayoutCell(null);
        l.setFontSize((int)fmt.font.getSize());
        createCell(content, l, c);
        tableCell.setHorizontalAlignment(align);
        tableCell.setBorderWidth(borderwidth);
        tableCell.setPadding(padding);
        return tableCell;
    }

    /* ************************** Layout methods ************************** */
    /* ************************** Layout methods ************************** */
    /* ************************** Layout methods ************************** */

    @Override
    protected void createCell(String c, LayoutCell l, Color cBG) {
        createCell(c, l, cBG, false);
    }
    
    @Override
    protected void createCell(String c, LayoutCell l, Color cBG, boolean keepTogether) {
        // Every call builds a new cell and overwrites tableCell.
        tableCell = new PdfPCell();
        int align = Element.ALIGN_LEFT;
        
        // Without a layout the text uses 9 point normal type in fontFamily and the cell gets a
        // border of width 1.
        Font font = new Font(fontFamily, 9, Font.NORMAL);
        
        if (l != null) {
            int fontSpec = Font.NORMAL;
            int fontsize = 12;
            int fontfamily = Font.HELVETICA;

            // Style bits are summed from iText's constants, so bold plus italic gives 1 + 2 = 3,
            // and underlining adds 4.
            fontSpec = Font.NORMAL + (l.isFontBold()?Font.BOLD:0) +(l.isFontItalic()?Font.ITALIC:0) + (l.isFontUnderlined()?Font.UNDERLINE:0);
            fontsize = l.getFontSize();

            font = new Font(fontfamily, fontsize, fontSpec);
            tableCell.setBorderWidth(l.getBorder());
            // Only CENTER and RIGHT change alignment; every other value keeps left alignment,
            // which is also used for the paragraph below.
            switch(l.getAlign()) {
                case CENTER: align = Element.ALIGN_CENTER; break;
                case RIGHT: align = Element.ALIGN_RIGHT; break;
                default: break;
            }
            tableCell.setHorizontalAlignment(align);
            tableCell.setColspan(l.getSpan());

        } else {
            tableCell.setBorderWidth(1f);
        }

        if (cBG != null)
            tableCell.setBackgroundColor(cBG);
        tableCell.setPadding(tableCellPadding);
        tableCell.setUseBorderPadding(true);
        tableCell.setUseAscender(true);
        tableCell.setUseDescender(true);
        
        // A null text leaves the cell without any paragraph, which the image cell builders rely on
        // before adding their own content.
        if (c != null) { // c contains the text within the cell
            Paragraph p = new Paragraph(c, font);
            p.setSpacingAfter(paragraphSpacing);
            p.setSpacingBefore(paragraphSpacing);
            p.setAlignment(align);
            if (keepTogether) p.setKeepTogether(true);
            tableCell.addElement(p);
        }

        // Row heights are read as millimetres and turned into centimetres before cmToPixel, so 15
        // gives a fixed height of 1.5 cm; negative heights leave the height free.
        LayoutRow row = (l == null ? null : l.getRow());
        if (row != null) {
            int rowheight = row.getHeight();
            if (rowheight >= 0)
                tableCell.setFixedHeight(ReportGenerator.cmToPixel(rowheight/10f));
        }
    }
    
    @Override
    protected void createMultipleImageCell(LayoutCell l, ArrayList<ReportGenerator.ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {
        // Starts from a layout-styled empty cell and puts all images into one paragraph, separated
        // by spaces, so iText wraps them across lines by width.
        tableCell = createPdfCell(null, l, null);
        int imagesPerLine = -1;
        if (imageWidth > 0) imagesPerLine = (int)Math.floor(cellWidth/imageWidth);

        if (imageUploadItems.size() > 0) {
            Paragraph p = new Paragraph();
            p.setSpacingAfter(imageSpacing);
            p.setSpacingBefore(imageSpacing);

            for(int ii = 0; ii < imageUploadItems.size(); ii++) {
                // The width is given in centimetres and converted with cmToPixel, then passed as
                // the long side in points; items whose image cannot be made are skipped.
                Image image = createImage(imageUploadItems.get(ii).item, (int)ReportGenerator.cmToPixel(imageWidth));
                if (image != null) {
                    p.add(new Chunk(image, 0, 4f * imageSpacing,true));
                    p.add(" ");
                }
            }
            tableCell.addElement(p);
        }
    }

    @Override
    protected void setCellColSpan(int cols) {
        // These setters only touch the last built cell and do nothing before any cell exists.
        if (tableCell != null) tableCell.setColspan(cols);
    }

    @Override
    protected void setCellBackground(Color c) {
        if (tableCell != null) tableCell.setBackgroundColor(c);
    }

    @Override
    protected void addCellToTable() {
        if (table != null && tableCell != null)
            table.addCell(tableCell);
    }

    @Override
    protected void createImageCell(LayoutCell cell, ArrayList<SimpleGeometry> drawings, File imagefile, float imageWidth) {
        // Builds an empty cell from the layout, then puts the image in a left-aligned paragraph;
        // any failure puts a localized missing-image text in angle brackets into the cell instead.
        createCell(null, cell, null);
        if (cell != null) tableCell.setBorderWidth(cell.getBorder());
        try {
            // widths from 50 on are taken as pixels, smaller ones as cm
            int imageWidthPixel = (imageWidth >= 50 ? (int)imageWidth : (int)ReportGenerator.cmToPixel(imageWidth));
            Image img = createImage(drawings, imagefile, imageWidthPixel);

            if (img != null) {
                Paragraph p = new Paragraph();
                p.setSpacingAfter(imageSpacing);
                p.setSpacingBefore(imageSpacing);
                p.add(new Chunk(img, 0, 0, true));
                tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                tableCell.addElement(p);
            }
        } catch (Exception e) {
            tableCell.addElement(new Paragraph("<" + project.getResourceText("error.image-missing", app.getLocale()) + ">"));
        }
    }

    /**
     * The item's width property gives the long side in points; if it is absent or unparsable, -1
     * means no fixed size.
     */
    public Image createImage(UploadItem item) {
        int w = Util.parseInt(item.getProperty("width", "-1"), -1);
        return createImage(item, w);
    }

    public Image createImage(UploadItem item, int imageWidth) {
        // Calls getImageNumber on ph with the item before the image is built.
        ph.getImageNumber(item);
        // Looks up the drawings stored for the item's id in the current project so they are
        // painted onto the image.
        return createImage(ThemisApplication.getInstance().getProject().getDrawings(item.getId()), item.getFile(), imageWidth);
    }

    public Image createImage(UploadItem item, double imageWidthCM) {
        ph.getImageNumber(item);
        return createImage(ThemisApplication.getInstance().getProject().getDrawings(item.getId()), item.getFile(), imageWidthCM);
    }

    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile) {
        // no fixed long side
        return createImage(drawings, imagefile, -1);
    }

    /**
     * Converts centimetres to points at 72 per 2.54 cm, so 12 cm gives 340 points after
     * truncation.
     */
    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, double longSideCM) {
        int px = (int)(72 * longSideCM / 2.54);
        return createImage(drawings, imagefile, px);
    }

    /**
     * Returns null when imagefile is null or not a regular file; otherwise it renders the image,
     * re-encodes it as JPEG and scales it so its long side equals longSide points.
     */
    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, int longSide) {

        if (imagefile != null && imagefile.isFile()) {

            // Target resolution is 300 pixels per inch of the requested size: 340 points gives 300
            // * 340 / 72 = 1416 pixels; a size of zero or less gives 0, meaning no resize.
            int imagePixel = (longSide > 0 ? (int)(300 * longSide / 72f) : 0);

            Image img = null;

            try {
                if (drawings != null && !drawings.isEmpty()) {
                    // With drawings the file becomes the background of an ImagePanel and every
                    // geometry is added with line width 8 before the panel is rendered and resized
                    // to the target pixels.
                    ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
                    panel.setBackgroundImage(imagefile);

                    // draw the geometries onto the image
                    for(SimpleGeometry geometry: drawings) {
                        for(int ii=0; ii < geometry.size(); ii++) {
                            Point p = (Point) geometry.getPoints().get(ii);
                        }
                        geometry.getDisplay().setLinewidth(8);
                        panel.addGeometry(geometry);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(Util.resizeImageOnLongSide(panel.getAsBufferedImage(), imagePixel), "jpg", baos);
                    baos.flush();
                    img = Image.getInstance(baos.toByteArray());
                    baos.close();

                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // ImageIO returns null for formats it cannot read, and then no image is
                    // produced.
                    BufferedImage bi = ImageIO.read(imagefile);
                    if (bi == null)
                        return null;

                    int biLongSide = (bi.getWidth() > bi.getHeight() ? bi.getWidth() : bi.getHeight());
                    // Images are only shrunk, never enlarged: a 4000 pixel photo aimed at 1416
                    // pixels is resized, a 1000 pixel one is only re-encoded.
                    if (biLongSide > imagePixel && imagePixel > 0) {
                        ImageIO.write(Util.resizeImageOnLongSide(bi, imagePixel), "jpg", baos);
                        baos.flush();
                        img = Image.getInstance(baos.toByteArray());
                        baos.close();
                    } else {
                        ImageIO.write(bi, "jpg", baos);
                        baos.flush();
                        img = Image.getInstance(baos.toByteArray());
                        baos.close();
                    }
                }

                // Height over width; above 1 means portrait, which matters only when no long side
                // was given.
                final float ratio = img.getHeight() / img.getWidth();

                if (longSide > 0) {
                    final float imgLongSide = (img.getWidth() > img.getHeight() ? img.getWidth() : img.getHeight());
                    // Shrinks the high-resolution image back to the requested size in points: a
                    // 1416 pixel long side aimed at 340 points gives a scale of about 0.24, so
                    // scalePercent(24).
                    final float scale = longSide / imgLongSide;
                    img.scalePercent(100f * scale);
                } else if (ratio > 1) {
                    // Without a requested size, portrait images are shown at 35 percent and
                    // landscape or square ones at their natural size.
                    img.scalePercent(IMG_SCALE);
                }

            } catch (BadElementException ex) {
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }

            return img;
        }
        return null;
    }

    /**
     * Current table used by the generic table methods; createTable replaces it and createSignature
     * clears it after use.
     */
    PdfPTable table = null;

    @Override
    protected boolean hasTable() { return table != null; }

    @Override
    protected void addTable() {
        // Adds the current table followed by a blank spacer paragraph; the field is kept, so
        // hasTable stays true afterwards.
        try {
            if (table != null) {
                document.add(table);
                document.add(createParagraph(" ", formatText));
            }
        } catch (DocumentException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    protected void createTable(float[] widths, int headerRows) {
        try {
            table = new PdfPTable(widths.length);
            table.setWidthPercentage(100);
            table.setWidths(widths);
            table.setHeaderRows(headerRows);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
        } catch (DocumentException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Puts all images into one bordered cell spanning every column of the given table, five per
     * line, each sized to just under a fifth of the table width.
     */
    protected void addImageRow(List<UploadItem> imageUploadItems, PdfPTable table) throws BadElementException, IOException {
        int numberOfImagesPerRow = 5;
        float paragraphWidth = getPageWidth();
        float widthPercentage = table.getWidthPercentage();
        // getPageWidth returns centimetres, so with 17 cm of text width at 100 percent the table
        // is 17 cm, each image 0.95 * 17 / 5 = 3.23 cm, which is 91 points.
        float tableWidth = paragraphWidth * widthPercentage / 100;
        float imageWidthCm = 0.95f * (tableWidth / numberOfImagesPerRow);
        int imageWidthPixel = ((int)(72 * imageWidthCm / 2.54));

        if (imageUploadItems.size() > 0) {
            PdfPCell cell = createPdfCell("", true, formatTable, Element.ALIGN_RIGHT, 2);
            cell.setColspan(table.getNumberOfColumns());
            Paragraph p = new Paragraph();
            int imageRowSpacing = 5;
            p.setSpacingAfter(imageRowSpacing);
            for(int ii = 0; ii < imageUploadItems.size(); ii++) {

                // Every fifth image after the first closes the current paragraph and opens a new
                // one, so images 0 to 4 share the first line and 5 to 9 the next.
                if (ii % numberOfImagesPerRow == 0 && ii != 0) {
                    cell.addElement(p);
                    p = new Paragraph();
                    p.setSpacingAfter(imageRowSpacing);
                }

                // The computed size is stored in the item's width property because
                // createImage(UploadItem) reads the long side from there.
                imageUploadItems.get(ii).setProperty("width", Integer.toString(imageWidthPixel));

                Image image = createImage(imageUploadItems.get(ii));

                if (image != null) {
                    p.add(new Chunk(image, 0, 0, true));
                    p.add(" ");
                }
            }
            cell.addElement(p);
            table.addCell(cell);
        }
    }

    @Override
    protected void completeTableRow() {
        if (table != null)
            table.completeRow();
    }

    /**
     * Adds each header cell in order and completes the row; a null or empty list adds nothing.
     */
    protected void addHeader(List<PdfPCell> cells, PdfPTable table) {
        if (cells != null && cells.size() > 0) {
            for (PdfPCell cell : cells) {
                table.addCell(cell);
            }
            table.completeRow();
        }
    }

    @Override
    protected float getPageWidth() {
        // Returns the usable text width in centimetres, not points: A4 at 595 points minus two
        // margins of 56.7 points gives about 17 cm.
        return 2.54f*(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin())/72;
    }

    @Override
    protected void addPagebreak() {
        document.newPage();
    }

}
