/*
 * Renders a report as a PDF with the com.lowagie (iText) API. exportToPdf builds a Document sized
 * from the report's page format and bound to an in-memory buffer, registers the page event, and
 * lets the subclass fill the body in createContent. It then closes the document and copies the
 * bytes to a file when one is given. The content builders share mutable state: `document`, the
 * current `table` and the last built `tableCell`, so a cell must be added to its table before the
 * next one is built. Table columns are sized by turning integer weights into centimetre shares of
 * the printable width. While rows are written, location and linked info ids are gathered into
 * inherited lists for later stages.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.fx.formeditor.FormItem;
import at.grid.themis.ontology.report.ExportUtil;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.report.PdfParagraphFormat;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlanSnippetGenerator;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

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
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.openide.util.Exceptions;

/**
 * Base class for exporting a report container to pdf.
 */
public abstract class PdfExportBase extends ReportGenerator {

    /**
     * Receives the PDF bytes. exportToPdf swaps in a fresh buffer on every run, so a second export
     * on the same instance does not append to the first. A target file is written from this buffer
     * only after document.close() has finished the PDF.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    /**
     * Stays null until initialiseDocument runs. Every add helper dereferences it, so content
     * methods only work inside an export or after initialiseDocument.
     */
    public Document document = null;
    /**
     * Created in the constructor with the report. exportToPdf initialises it again for each export
     * and registers it with the writer.
     */
    PageEvent pageEvent;
    /**
     * Field initialisers run in order, so the format fields below capture this family when the
     * object is built. Assigning a new value later does not change them, and createCell always
     * uses HELVETICA for cells that have a layout.
     */
    int fontFamily = Font.HELVETICA;
    /**
     * Applied as space both before and after each text paragraph that createCell puts into a cell.
     */
    float paragraphSpacing = 2.0f;
    /**
     * Vertical spacing around image paragraphs. createMultipleImageCell also uses four times this
     * value (2.8) as the vertical offset of each image chunk.
     */
    float imageSpacing = 0.7f;
    /**
     * Default padding set by createCell. The createPdfCell overloads that take a padding argument
     * overwrite it afterwards, usually with 5.
     */
    float tableCellPadding = 5;
    LayoutCell cellLayout = new LayoutCell(null);
    /**
     * Borderless base layout. The title-page tables derive their label, title and spacer layouts
     * from it.
     */
    LayoutCell cellLayoutNoBorder = new LayoutCell(null).setBorder(Rectangle.NO_BORDER);
    /**
     * Each format pairs a font with the two paragraph spacings that createParagraph applies. When
     * a format is passed to the table-cell builders, only the font size reaches the cell, not the
     * bold or normal style.
     */
    protected PdfParagraphFormat formatText = new PdfParagraphFormat(new Font(fontFamily, 11, Font.NORMAL), 6, 6);
    protected PdfParagraphFormat formatBullet = new PdfParagraphFormat(new Font(fontFamily, 11, Font.NORMAL), 2, 2);
    protected PdfParagraphFormat formatTableHeader = new PdfParagraphFormat(new Font(fontFamily, 9, Font.BOLD), 2, 2);
    protected PdfParagraphFormat formatTable = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 2, 2);
    protected PdfParagraphFormat formatTableHeading = new PdfParagraphFormat(new Font(fontFamily, 10, Font.BOLD), 2, 2);
    protected PdfParagraphFormat formatTableSmall = new PdfParagraphFormat(new Font(fontFamily, 7, Font.NORMAL), 2, 2);
    protected PdfParagraphFormat formatBold = new PdfParagraphFormat(new Font(fontFamily, 11, Font.BOLD), 4, 4);
    protected PdfParagraphFormat formatSmall = new PdfParagraphFormat(new Font(fontFamily, 10, Font.NORMAL), 4, 4);
    protected PdfParagraphFormat formatVerysmall = new PdfParagraphFormat(new Font(fontFamily, 8, Font.NORMAL), 4, 4);
    protected PdfParagraphFormat formatFooter = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 0, 0);
    protected PdfParagraphFormat formatHeading1 = new PdfParagraphFormat(new Font(fontFamily, 16, Font.BOLD), 32, 20);
    protected PdfParagraphFormat formatHeading2 = new PdfParagraphFormat(new Font(fontFamily, 13, Font.BOLD), 20, 12);
    protected PdfParagraphFormat formatTitle = new PdfParagraphFormat(new Font(fontFamily, 24, Font.BOLD), 30, 20);
    protected PdfParagraphFormat formatTitle2 = new PdfParagraphFormat(new Font(fontFamily, 18, Font.BOLD), 20, 20);

    protected final static int IMG_LONG_SIDE = 400;
    /**
     * Percentage applied by createImage to portrait images when no target size is given. For
     * example, a 1000 x 1500 image prints at 350 x 525 points.
     */
    protected final static int IMG_SCALE = 35;
    
    /**
     * Starts at 1 and only changes through increasePageNumber. exportToPdf does not reset it, so
     * the count carries over if the same instance exports twice.
     */
    int pagenumber = 1;
    /**
     * Loaded lazily by getThemisLogo and kept, together with the position computed on first use.
     */
    Image themisLogo = null;
    /**
     * Loaded lazily by getThemisQRCode, like the logo.
     */
    Image themisQRCode = null;
    public boolean pdfTitlePage = false;

    PdfParagraphFormat format;

    public ArrayList<Long> elementIds = new ArrayList<>(); // observation or location ids
    /**
     * createStandardTableOpen skips these ids, so createStandardTable has to run first in a report
     * for open tasks to leave out rows already listed.
     */
    ArrayList<Long> observationIdsInTable = new ArrayList<>(); // filled by createStandardTable
    /**
     * Relative weights for the four-column title-page tables: a label column, a value column twice
     * as wide, then another label and value pair. Out of a total of 300, each label column gets
     * one sixth of the width.
     */
    public int[] tableWidths = {50, 100, 50, 100};
    /**
     * Holds the cell most recently built by createCell, createImageCell or a createPdfCell
     * overload. Each builder overwrites it, so callers must add it to a table before starting the
     * next cell.
     */
    public PdfPCell tableCell;

    /**
     * Uses a blank CmsReport, so page format and title come from that report's defaults.
     */
    public PdfExportBase() {
        this(new CmsReport());
    }

    public PdfExportBase(CmsReport r) {
        super(r);
        // The page event is bound to the same report the generator holds. exportToPdf
        // re-initialises it with this.rep before registering it.
        pageEvent = new PageEvent(rep);
    }

    /**
     * Only DINA3 selects A3; every other size falls back to A4. Landscape rotates the rectangle,
     * swapping its sides: A4 portrait 595 x 842 points becomes 842 x 595.
     */
    public Rectangle getPageSize() {
        Rectangle pageSize = PageSize.A4;
        switch (rep.pageFormat.size) {
            case DINA3:
                pageSize = PageSize.A3;
                break;
            default:
                pageSize = PageSize.A4;
                break;
        }

        if (rep.pageFormat.orientation == ReportPageSetup.PageOrientation.LANDSCAPE) {
            pageSize = pageSize.rotate();
        }
        return pageSize;
    }

    /**
     * Must run before anything reads margins or the page size, such as getPageWidth or the logo
     * positions. Margins are given in cm and converted with cmToPixel.
     */
    public void initialiseDocument() {
        document = new Document(getPageSize());
        document.setMargins(cmToPixel(rep.pageFormat.borderLeft), cmToPixel(rep.pageFormat.borderRight),
                cmToPixel(rep.pageFormat.borderTop), cmToPixel(rep.pageFormat.borderBottom));
    }

    public PageEvent getPageEvent() {
        return pageEvent;
    }

    /**
     * Joins the report title and the project title. Title "A" and project "B" give "A - Projekt:
     * B". Only a title gives "A", only a project gives "Projekt: B", and neither gives an empty
     * string.
     */
    public String getHeaderText() {
        String h1 = rep.protTitel == null ? "" : rep.protTitel;
        String h2 = projectElement == null ? "" : projectElement.getTitle();
        String t = h1;
        if (!h1.isEmpty() && !h2.isEmpty()) {
            t += " - ";
        }
        t += (h2.isEmpty() ? "" : "Projekt: " + h2);
        return t;
    }

    public int getPageNumber() {
        return pagenumber;
    }

    public void increasePageNumber() {
        pagenumber++;
    }

    /**
     * Loads the bundled logo once, scales it to fit 45 x 30 points and fixes its position. A
     * failed load is logged and leaves the field null, so the next call tries again.
     */
    public Image getThemisLogo() {
        if (themisLogo == null) {
            try {
                themisLogo = com.lowagie.text.Image.getInstance(getClass().getResource("/at/grid/themis/export/media/themis-logo-4c.png"));
                themisLogo.scaleToFit(45, 30);
                // Half of the text width plus the left margin is the horizontal centre of the text
                // area. Subtracting 22.5, half of the 45-point box, centres the logo; it sits 13
                // points below the bottom margin line. The position is computed only once from the
                // current `document`, so it needs an initialised document.
                themisLogo.setAbsolutePosition(((document.right() - document.left()) / 2) + document.leftMargin() - 22.5f, document.bottom() - 13);
            } catch (BadElementException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return themisLogo;
    }

    /**
     * Same lazy pattern as the logo. The QR code is fitted into 30 x 30 points, placed 50 points
     * right of the left margin and 18 points below the bottom margin line.
     */
    public Image getThemisQRCode() {
        if (themisQRCode == null) {
            try {
                themisQRCode = com.lowagie.text.Image.getInstance(getClass().getResource("/at/grid/themis/ontology/media/qr-code.png"));
                themisQRCode.scaleToFit(30, 30);
                themisQRCode.setAbsolutePosition(document.left()+50, document.bottom() - 18);
            } catch (BadElementException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return themisQRCode;
    }
    /**
     *
     * @param f - output file
     * @param rep
     * @param user
     */
    public void exportToPdf(File f, CmsReport rep, CmsUser user) {
        // Uses the full progress range 0 to 100 with no handler, so a DefaultProgressHandler is
        // created.
        exportToPdf(f, rep, user, null, 0, 100);
    }

    /**
     * Creates the pdf document and writes it to the given file, if one is given.
     *
     * @param user user that requests the report (prevents loading of elements without the required permission)
     *
     */
    public void exportToPdf(File f, CmsReport rep, CmsUser user, ProgressHandler ph, int phFrom, int phTo) {
        // The progress fields are inherited. The table builders advance progressCurrent within
        // [progressFrom, progressTo] and poll progress.isCancelled().
        progress = ph;
        progressFrom = phFrom;
        progressTo = phTo;
        // From here on the builders can call progress methods without a null check.
        if (progress == null) {
            progress = new DefaultProgressHandler();
        }

        try {
            // Order matters: the document needs its page size and margins, the buffer is reset,
            // and the writer is bound to both before open().
            initialiseDocument();
            fos = new ByteArrayOutputStream();
            PdfWriter writer = PdfWriter.getInstance(document, fos);

            // The page event is registered before document.open(), so it also receives the first
            // page's start and end.
            pageEvent.initialise(this.rep);
            writer.setPageEvent(pageEvent);

            document.open();

            createContent(user);
            // The PDF is complete only after close(), so the file copy comes afterwards. Without a
            // file the finished bytes stay in `fos`.
            document.close();
            if (f != null) {
                FileOutputStream file = new java.io.FileOutputStream(f);
                fos.writeTo(file);
                file.close();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Creates the content of the document. To be implemented by subclasses.
     *
     * @throws com.lowagie.text.DocumentException
     */
    public abstract void createContent(CmsUser user) throws DocumentException;

    /**
     * Builds the whole title page as one four-column table: title, spacer, report header, spacer,
     * project information, spacer, event information. It then starts a new page, so the body
     * begins on page 2.
     */
    public void createTitlePage() {
        PdfPTable tbl = createTitlePageTable();
        // Fixed to true, so the project image is placed inside the project information table and
        // the separate full-width image block below is skipped.
        boolean bildNebenProjektinfo = true;
        createTitle(tbl);
        createEmptyTableRow(tbl);
        if (!bildNebenProjektinfo) {
            File imageFile = getProjectImageFile();
            if (imageFile != null) {
                try {
                    com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(
                            Files.readAllBytes(imageFile.toPath()));
                    float pxWidth = img.getWidth();
                    float pxHeight = img.getHeight();
                    float widthCm = 18;
                    // Scales the image to 18 cm wide, 510.2 points, then limits its height to 6
                    // cm. For a 2000 x 1500 image: scale 0.2551 gives 382.7 points, which is 13.5
                    // cm; that is over 6, so the scale becomes 0.1134 and the image prints 8 cm x
                    // 6 cm.
                    float pxWidthSoll = (float) (72.0f * widthCm / 2.54);
                    float scale = (pxWidthSoll / pxWidth);
                    float pxHeightSoll = pxHeight * scale;
                    float heightCm = (float) (pxHeightSoll * 2.54 / 72.0f);
                    float maxHeightCm = 6;
                    if (heightCm > maxHeightCm) {
                        scale = scale * maxHeightCm / heightCm;
                    }
                    img.scalePercent(100 * scale);
                    addToDocument(img);
                    addToDocument(createParagraph(" ", formatText));
                } catch (IOException | BadElementException ex) {
                    Exceptions.printStackTrace(ex);
                }
            } else {
                addToDocument(createParagraph("", formatText));
                addToDocument(createParagraph("", formatText));
            }
        }
        createReportInfoTable(tbl);
        createEmptyTableRow(tbl);
        if (bildNebenProjektinfo) {
            createProjectInfoTableWithImage(tbl);
        } else {
            createProjectInfoTable(tbl);
        }
        createEmptyTableRow(tbl);
        createEventInfoTable(tbl);
        addToDocument(tbl);
        document.newPage();
    }

    /**
     * Creates a full-width, left-aligned four-column table using tableWidths. If the widths are
     * rejected, an error dialog is shown but the table is still returned with the library's equal
     * column widths.
     */
    protected PdfPTable createTitlePageTable() {
        PdfPTable tbl = new PdfPTable(4);
        tbl.setWidthPercentage(100);
        try {
            tbl.setWidths(tableWidths);
        } catch (DocumentException ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
        tbl.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_LEFT);
        return tbl;
    }

    /**
     * One cell containing a single space and spanning every column fills a whole row, which gives
     * a blank line between title-page sections.
     */
    public void createEmptyTableRow(PdfPTable tbl) {
        LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(9, false);
        cellLayoutTitle.setSpan(tbl.getNumberOfColumns());
        tbl.addCell(createPdfCell(" ", cellLayoutTitle, null));
    }

    public void createTitle() {
        PdfPTable tbl = createTitlePageTable();
        createTitle(tbl);
        addToDocument(tbl);
    }

    /**
     * A null or empty report title is shown as "Protokoll". The cell spans all columns in the
     * title format.
     */
    public void createTitle(PdfPTable tbl) {
        LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
        cellLayoutTitle.setSpan(tbl.getNumberOfColumns());
        cellLayoutTitle.setFormat(formatTitle);
        String reportTitle = rep.protTitel;
        if (reportTitle == null || reportTitle.isEmpty()) {
            reportTitle = "Protokoll";
        }
        tbl.addCell(createPdfCell(reportTitle, cellLayoutTitle, null));
    }

    /**
     * Returns null when there is no project or the "projectimage" attribute has no upload. It
     * writes "width" = "200" into the item's properties, but the size used here is widthInCM,
     * converted to points at 72 per 2.54 cm.
     */
    public com.lowagie.text.Image getProjectImage(double widthInCM) {
        if (projectElement != null) {
            UploadItem projectImage = projectElement.getUploadAttribute("projectimage").getFirstUploadItem();
            if (projectImage != null) {
                projectImage.setProperty("width", "200");
                return createImage(projectImage, widthInCM);
            }
        }
        return null;
    }

    /**
     * Same lookup as getProjectImage, but returns the raw file for callers that scale the image
     * themselves.
     */
    public File getProjectImageFile() {
        if (projectElement != null) {
            UploadItem projectImage = projectElement.getUploadAttribute("projectimage").getFirstUploadItem();
            if (projectImage != null) {
                return projectImage.getFile();
            }
        }
        return null;
    }

    /**
     * Same lookup; addToDocument ignores the null that createImage returns when the file is
     * missing.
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

    public void createProjectInfoTable() {
        PdfPTable tbl = createTitlePageTable();
        createProjectInfoTable(tbl);
        addToDocument(tbl);
    }

    /**
     * Each row is a label cell plus a value cell spanning three columns, which fills all four.
     * Optional rows appear only for attributes that have a value.
     */
    public void createProjectInfoTable(PdfPTable table) {
        if (projectElement == null) {
            return;
        }
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            LayoutCell cellLayoutInfo = cellLayoutNoBorder.derive(12, true);
            cellLayoutInfo.setSpan(3);
            table.addCell(createPdfCell("Information zum Projekt", cellLayoutTitle, null));
            // completeTableRow works on the field `table`, not on this parameter. The rows here
            // are already full because their spans add up to four.
            completeTableRow();
            table.addCell(createPdfCell("Projekt:", cellLayoutNoBorder, null));
            table.addCell(createPdfCell(projectElement.getTitle(), cellLayoutInfo, null));
            completeTableRow();
            if (projectElement.hasAttributeValue("projectnumber")) {
                table.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("projectnumber"), cellLayoutInfo, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("projectlocation")) {
                table.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("projectlocation"), cellLayoutInfo, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("customer")) {
                table.addCell(createPdfCell("Auftraggeber:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("customer"), cellLayoutInfo, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("info")) {
                table.addCell(createPdfCell("Sonstiges:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("info"), cellLayoutInfo, null));
                table.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createProjectInfoTableWithImage() {
        PdfPTable tbl = createTitlePageTable();
        createProjectInfoTableWithImage(tbl);
        addToDocument(tbl);
    }

    /**
     * Lays out the project data in the first two columns and the image in the third. The image
     * cell spans 5 rows: the "Projekt:" row plus at most four optional rows. Each optional row
     * therefore adds only three cells, because the image cell fills its third column.
     */
    public void createProjectInfoTableWithImage(PdfPTable tbl) {
        if (projectElement == null) {
            return;
        }
        try {
            // Bild
            PdfPCell imageCell = createPdfCell("", cellLayoutNoBorder, null);
            imageCell.setRowspan(5);
            imageCell.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_RIGHT);

            Paragraph p = new Paragraph();
            p.setSpacingAfter(imageSpacing);
            p.setSpacingBefore(0);
            // The image is scaled to a width of 6 cm. The chunk's last argument changes the line
            // leading so the image height is reserved.
            p.add(new Chunk(getProjectImage(6), 0, 0, true));
            imageCell.setBorder(0);
            imageCell.addElement(p);

            // Titelzeile
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(tbl.getNumberOfColumns());
            tbl.addCell(createPdfCell("Information zum Projekt", cellLayoutTitle, null));
            completeTableRow();
            tbl.addCell(createPdfCell("Projekt:", cellLayoutNoBorder, null));
            tbl.addCell(createPdfCell(projectElement.getTitle(), cellLayoutNoBorder, null));
            // This row also gets a fourth, empty cell, so the image column starts here and the
            // fourth column stays blank beside it.
            tbl.addCell(imageCell);
            tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
            tbl.completeRow();
            if (projectElement.hasAttributeValue("projectnumber")) {
                tbl.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("projectnumber"), cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                tbl.completeRow();
            }
            if (projectElement.hasAttributeValue("projectlocation")) {
                tbl.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("projectlocation"), cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                tbl.completeRow();
            }
            if (projectElement.hasAttributeValue("customer")) {
                tbl.addCell(createPdfCell("Auftraggeber:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("customer"), cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                tbl.completeRow();
            }
            if (projectElement.hasAttributeValue("info")) {
                tbl.addCell(createPdfCell("Sonstiges:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("info"), cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                tbl.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createEventInfoTable() {
        PdfPTable tbl = createTitlePageTable();
        createEventInfoTable(tbl);
        addToDocument(tbl);
    }

    /**
     * Skipped when the report has no event. Label cells use the borderless layout and values span
     * three columns, so every row fills the four-column table.
     */
    public void createEventInfoTable(PdfPTable table) {
        if (rep.event == null) {
            return;
        }
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            LayoutCell cellLayoutInfo = cellLayoutNoBorder.derive(9, false);
            cellLayoutInfo.setSpan(3);
            table.addCell(createPdfCell("Information zum Ereignis", cellLayoutTitle, null));
            completeTableRow();
            table.addCell(createPdfCell("Ereignis:", cellLayoutNoBorder, null));
            table.addCell(createPdfCell(rep.event.getEventTitle(), cellLayoutInfo, null));
            completeTableRow();
            table.addCell(createPdfCell("Datum/Zeit:", cellLayoutNoBorder, null));
            // The event date is formatted in the project's time zone. A "time" attribute, when
            // set, is appended after a comma.
            String dt = Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
            if (rep.event.hasAttributeValue("time")) {
                dt += ", " + rep.event.getAttributeValue("time");
            }
            table.addCell(createPdfCell(dt, cellLayoutInfo, null));
            table.completeRow();
            if (rep.event.hasAttributeValue("comment")) {
                table.addCell(createPdfCell("Bemerkung:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("comment"), cellLayoutInfo, null));
                table.completeRow();
            }
            if (rep.event.hasAttributeValue("place")) {
                table.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("place"), cellLayoutInfo, null));
                table.completeRow();
            }
            if (rep.event.hasAttributeValue("participants")) {
                table.addCell(createPdfCell("Teilnehmer:", cellLayoutNoBorder, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("participants"), cellLayoutInfo, null));
                table.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createReportInfoTable() {
        PdfPTable tbl = createTitlePageTable();
        createReportInfoTable(tbl);
        addToDocument(tbl);
    }

    /**
     * Puts two label/value pairs on each row: number with version, author with date, distribution
     * with acknowledgement. A row is written only if at least one of its pair has a value. With
     * exactly one value, two blank cells pad the row: "Nummer:", value, "", "".
     */
    public void createReportInfoTable(PdfPTable tbl) {
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            tbl.addCell(createPdfCell("Protokollkopf", cellLayoutTitle, null));
            completeTableRow();
            int cols = 0;
            if (Util.hasStringValue(rep.protNummer)) {
                tbl.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(rep.protNummer, cellLayoutNoBorder, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protVersion)) {
                tbl.addCell(createPdfCell("Version:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(rep.protVersion, cellLayoutNoBorder, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                tbl.completeRow();
            }
            cols = 0;
            if (Util.hasStringValue(rep.protVerfasser)) {
                tbl.addCell(createPdfCell("Verfasser:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(rep.protVerfasser, cellLayoutNoBorder, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protDatum)) {
                tbl.addCell(createPdfCell("Datum:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(rep.protDatum, cellLayoutNoBorder, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                tbl.completeRow();
            }
            cols = 0;
            if (Util.hasStringValue(rep.protVerteiler)) {
                tbl.addCell(createPdfCell("Verteiler:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(rep.protVerteiler, cellLayoutNoBorder, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protKenntnis)) {
                tbl.addCell(createPdfCell("Zur Kenntnis:", cellLayoutNoBorder, null));
                tbl.addCell(createPdfCell(rep.protKenntnis, cellLayoutNoBorder, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                tbl.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createReportEventInfoTable() {
        PdfPTable tbl = createTitlePageTable();
        createReportEventInfoTable(tbl);
        addToDocument(tbl);
    }

    /**
     * Builds two side-by-side lists, report details on the left and event details on the right,
     * each a label column and a value column. The number of rows is the longer list's length. For
     * example, 3 report entries and 5 event entries give 5 rows, with the left half blank in the
     * last two.
     */
    public void createReportEventInfoTable(PdfPTable table) {
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            // Each title cell spans two columns, so the two titles together fill the four-column
            // row.
            cellLayoutTitle.setSpan(2);
            // Protokollangaben
            ArrayList<Pair<String, String>> protDetails = new ArrayList<>();
            if (Util.hasStringValue(rep.protNummer)) {
                protDetails.add(new Pair("Nummer", rep.protNummer));
            }
            if (Util.hasStringValue(rep.protVersion)) {
                protDetails.add(new Pair("Version", rep.protVersion));
            }
            if (Util.hasStringValue(rep.protVerfasser)) {
                protDetails.add(new Pair("Verfasser", rep.protVerfasser));
            }
            if (Util.hasStringValue(rep.protDatum)) {
                protDetails.add(new Pair("Datum", rep.protDatum));
            }
            if (Util.hasStringValue(rep.protVerteiler)) {
                protDetails.add(new Pair("Verteiler", rep.protVerteiler));
            }
            if (Util.hasStringValue(rep.protKenntnis)) {
                protDetails.add(new Pair("Zur Kenntnis", rep.protKenntnis));
            }
            // Ereignisangaben
            ArrayList<Pair<String, String>> eventDetails = new ArrayList<>();
            if (rep.event != null) {
                eventDetails.add(new Pair("Ereignis", rep.event.getEventTitle()));
                String dt = Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
                if (rep.event.hasAttributeValue("time")) {
                    dt += ", " + rep.event.getAttributeValue("time");
                }
                eventDetails.add(new Pair("Datum/Zeit", dt));
                if (rep.event.hasAttributeValue("comment")) {
                    eventDetails.add(new Pair("Bemerkung", rep.event.getAttributeValue("comment")));
                }
                if (rep.event.hasAttributeValue("place")) {
                    eventDetails.add(new Pair("Ort", rep.event.getAttributeValue("place")));
                }
                if (rep.event.hasAttributeValue("participants")) {
                    eventDetails.add(new Pair("Teilnehmer", rep.event.getAttributeValue("participants")));
                }
            }

            int maxRows = Math.max(protDetails.size(), eventDetails.size());
            // Titelzeile
            if (protDetails.size() > 0) {
                table.addCell(createPdfCell("Über das Protokoll", cellLayoutTitle, null));
            } else {
                table.addCell(createPdfCell("", cellLayoutTitle, null));
            }
            if (eventDetails.size() > 0) {
                table.addCell(createPdfCell("Infos zum Ereignis", cellLayoutTitle, null));
            } else {
                table.addCell(createPdfCell("", cellLayoutTitle, null));
            }
            if (maxRows > 0) {
                // The title row is already complete with its two 2-column cells. This call only
                // matters for the field `table`, not the parameter.
                completeTableRow();
            }
            for (int row = 0; row < maxRows; row++) {
                if (protDetails.size() > row) {
                    table.addCell(createPdfCell(protDetails.get(row).value1 + ":", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell(protDetails.get(row).value2, cellLayoutNoBorder, null));
                } else {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                if (eventDetails.size() > row) {
                    table.addCell(createPdfCell(eventDetails.get(row).value1 + ":", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell(eventDetails.get(row).value2, cellLayoutNoBorder, null));
                } else {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null));
                }
                table.completeRow();
            }
            // The method writes the table itself, plus a blank paragraph, when there is at least
            // one detail row.
            if (maxRows > 0) {
                addToDocument(table);
                addToDocument(createParagraph(" ", formatText));
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    /**
     * For each signature it writes the signature image, sized to a 150-point long side, followed
     * by a line with the name and, if set, the function in parentheses, for example "Name
     * (Function)". A missing signature file produces a null image, which addToDocument skips.
     */
    public void createSignatureInText() throws DocumentException {
        for (ThemisSignature sig : rep.signatures) {
            StringBuilder sb = new StringBuilder();
            sb.append(sig.getName());
            if (sig.hasFunction()) {
                sb.append(" (").append(sig.getFunction()).append(")");
            }
            File signatureFile = sig.getSignatureFile();
            int w = (int) cmToPixel(7);
            Image img = createImage(null, signatureFile, 150, null);
            addToDocument(img);
            addToDocument(createParagraph(sb.toString(), formatSmall));
        }
    }

    /**
     * Writes a borderless table: first a row with today's date, then the signatures two per block.
     * Each block has an image row and a name row, and the columns are 35 %, 15 %, 35 % and 15 % of
     * the printable width.
     */
    public void createSignature() throws DocumentException {
        float pageWidth = getPageWidth();
        float[] widths = new float[]{pageWidth * 0.35f, pageWidth * 0.15f, pageWidth * 0.35f, pageWidth * 0.15f};
        createTable(widths, 0);

        table.addCell(createPdfCell("Datum: " + Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone()), false, formatTable, 0, 2));
        table.addCell(createPdfCell("", false, formatTable, 0, 2));
        table.addCell(createPdfCell("", false, formatTable, 0, 2));
        table.addCell(createPdfCell("", false, formatTable, 0, 2));
        table.completeRow();

        LayoutCell cell = new LayoutCell(null);
        cell.setBorder(Rectangle.NO_BORDER);
        // Rounds up so an odd count gets a final block with an empty right half. For example, 3
        // signatures make 2 blocks, and the second block has only the left signature. With no
        // signatures only the date row is written.
        int sigRows = (rep.signatures.size() + 1) / 2;
        for (int ii = 0; ii < sigRows; ii++) {
            ThemisSignature sig1 = rep.signatures.get(ii * 2);
            ThemisSignature sig2 = null;
            if (rep.signatures.size() > ii * 2 + 1) {
                sig2 = rep.signatures.get(ii * 2 + 1);
            }

            // createImageCell puts its result in tableCell, which is then added directly. Width 7
            // is below 50, so createImageCell reads it as 7 cm.
            tableCell = null;
            createImageCell(cell, null, sig1.getSignatureFile(), 7, null);
            table.addCell(tableCell);
            table.addCell(createPdfCell("", false, formatTable, 0, 2));
            if (sig2 != null) {
                createImageCell(cell, null, sig2.getSignatureFile(), 7, null);
                table.addCell(tableCell);
                table.addCell(createPdfCell("", false, formatTable, 0, 2));
            } else {
                table.addCell(createPdfCell("", false, formatTable, 0, 2));
                table.addCell(createPdfCell("", false, formatTable, 0, 2));
            }
            table.completeRow();

            StringBuilder sb = new StringBuilder();
            sb.append(sig1.getName());
            if (sig1.hasFunction()) {
                sb.append(" (").append(sig1.getFunction()).append(")");
            }
            table.addCell(createPdfCell(sb.toString(), false, formatTable, 0, 2));
            table.addCell(createPdfCell("", false, formatTable, 0, 2));

            if (sig2 != null) {
                sb = new StringBuilder();
                sb.append(sig2.getName());
                if (sig2.hasFunction()) {
                    sb.append(" (").append(sig2.getFunction()).append(")");
                }
                table.addCell(createPdfCell(sb.toString(), false, formatTable, 0, 2));
                table.addCell(createPdfCell("", false, formatTable, 0, 2));
            } else {
                table.addCell(createPdfCell("", false, formatTable, 0, 2));
                table.addCell(createPdfCell("", false, formatTable, 0, 2));
            }
            table.completeRow();
        }
        // After writing, the field is cleared, so hasTable reports false and addTable writes
        // nothing until a new table is created.
        document.add(table);
        table = null;

    }

    /**
     * Lists events with the weights 4/8/12/5, out of 29, as date, title, information and a
     * per-type observation count. Each event is loaded with the current user's rights. If
     * cancelled midway, the method returns without adding the partly filled table.
     */
    public void createEventListTable(ArrayList<Long> eventIds) throws DocumentException {
        if (eventIds == null || eventIds.isEmpty()) {
            document.add(createParagraph("Keine Einträge", formatHeading2));
            return;
        }

        int[] widths = new int[]{4, 8, 12, 5};
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
        }

        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Ereignis", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Information", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Erfassung", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        // Header row count 1 makes the grey header repeat at the top of each page the table spans.
        createTable(colWidthCm, 1);

        addHeader(headerCells, table);

        CmsEvent event;

        for (long id : eventIds) {
            progressCurrent += progressStep;
            if (progress != null) {
            }

            event = (CmsEvent) project.loadElement(id, project.getUser());

            table.addCell(createPdfCell(Util.formatDate(event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone())
                    + (event.hasAttributeValue("time") ? " " + event.getAttributeValue("time") : ""), true, formatTable, 0, 2));
            table.addCell(createPdfCell(event.getEventTitle(), true, formatTable, 0, 2));

            StringBuilder infoText = new StringBuilder();
            if (event.hasAttributeValue("comment")) {
                // infoText is still empty at this point, so neither separator prefix adds anything
                // and the comment opens the cell.
                infoText.append((infoText.length() > 0 ? "\n" : "")).append(infoText.length() > 0 ? "\n" : "").append(event.getAttributeValue("comment"));
            }
            if (event.hasAttributeValue("participants")) {
                // Each participant line is indented by two spaces: "A\nB" becomes "Teilnehmer:\n
                // A\n  B".
                infoText.append(infoText.length() > 0 ? "\n" : "").append("Teilnehmer:\n  ").append(event.getAttributeValue("participants").replaceAll("\\n", "\n  "));
            }
            if (event.hasAttributeValue("place")) {
                infoText.append(infoText.length() > 0 ? "\n" : "").append("Ort:\n  ").append(event.getAttributeValue("place"));
            }
            if (event.isSigned()) {
                infoText.append(infoText.length() > 0 ? "\n" : "").append("Das Ereignis ist versiegelt!");
            }
            table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));

            infoText = new StringBuilder();
            Properties props = event.getEventStatistics();
            // Counts come from the event statistics. A missing or unparsable value counts as 0,
            // and only types with a positive count are listed.
            if (Util.parseInt(props.getProperty("obs.type1", "0"), 0) > 0) {
                infoText.append(app.getSettings().getTerm(ThemisSettings.Term.TypMangel)).append(": ").append(props.getProperty("obs.type1", "0"));
            }
            if (Util.parseInt(props.getProperty("obs.type2", "0"), 0) > 0) {
                infoText.append("\n").append(app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle)).append(": ").append(props.getProperty("obs.type2", "-"));
            }
            if (Util.parseInt(props.getProperty("obs.type3", "0"), 0) > 0) {
                infoText.append("\n").append(app.getSettings().getTerm(ThemisSettings.Term.TypInformation)).append(": ").append(props.getProperty("obs.type3", "-"));
            }
            if (Util.parseInt(props.getProperty("obs.type4", "0"), 0) > 0) {
                infoText.append("\n").append(app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe)).append(": ").append(props.getProperty("obs.type4", "-"));
            }
            table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));
            table.completeRow();

            if (progress.isCancelled()) {
                return;
            }
        }
        document.add(table);
        document.add(createParagraph("", formatText));
    }

    /**
     * Builds a year grid for control observations: one row per observation, with an X in each
     * month in which at least one event of that year references it. Observations are grouped under
     * heading rows built from a placeholder template.
     */
    public void createAnnualControlTable(String columnPlaceholder, int year) throws DocumentException {
        boolean emptyTable = true;

        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
        filter.setTriggerEnabled(false);
        filter.setControlFilter();

        ArrayList<DataRecord> records = new ArrayList<>();
        records.addAll(filter.getFilteredObservations(null, null, false));

        List<Long> eventIds = project.getEventSearchResult(year).getResultIds();
        ArrayList<CmsEvent> events = new ArrayList<>();
        for (long id : eventIds) {
            events.add((CmsEvent) project.loadElement(id, project.getUser()));
        }

        int countTotal = records.size();
        // Spreads the given progress range over the observation records, one step per record.
        progressStep = (progressTo - progressFrom) / countTotal;
        progressCurrent = progressFrom;

        // observation id -> number of events per month
        HashMap<Long, int[]> tbl = new HashMap<>();
        // For each observation, every event of the year that lists it adds one to its month.
        // Calendar.MONTH is zero-based, so index 0 is January; an observation in two March events
        // gets monthcount[2] == 2.
        for (DataRecord rec : records) {
            int[] monthcount = new int[12];
            for (CmsEvent ev : events) {
                ArrayList<Long> observationIds = ev.getObservationIds();
                if (observationIds.contains(rec.getLong("observationid"))) {
                    Date dt = ev.getDateAttribute("date").getDate();
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(dt);
                    int month = cal.get(java.util.Calendar.MONTH);
                    monthcount[month]++;
                    emptyTable = false;
                }
            }
            tbl.put(rec.getLong("observationid"), monthcount);

            if (progress.isCancelled()) {
                return;
            }

        }
        // If no observation appears in any event of the year, a heading-style message replaces the
        // table.
        if (emptyTable) {
            document.add(createParagraph("Keine Einträge", formatHeading2));
            return;
        }

        // A 10-unit title column, a 2-unit interval column and twelve 1-unit month columns, 24
        // units in total. Each month gets 1/24 of the printable width.
        int[] widths = new int[]{10, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }

        String groupAttribute = "g.uuid";
        String groupText = "[#!#g.nummer#!#] #!#g.titel#!#";
        // Fixed to false, so a new group only inserts a heading row and the table is not split
        // across pages.
        boolean groupPagebreak = false;
        String col1 = "b.titel";
        String col2 = columnPlaceholder;
        String lastGroupValue = null;
        String currentGroupValue = null;
        Color headerColor = new Color(225, 225, 225);
        ArrayList<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Kontrolle", formatTableHeader, 1f, Element.ALIGN_LEFT, 2, headerColor, 5f));
        headerCells.add(createPdfCell("Int", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, headerColor, 5f));
        for (int ii = 1; ii <= 12; ii++) {
            headerCells.add(createPdfCell(Integer.toString(ii), formatTableSmall, 1f, Element.ALIGN_CENTER, 2, headerColor, 5f));
        }
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
        }
        createTable(colWidthCm, 1);

        addHeader(headerCells, table);
        boolean firstRecord = true;
        boolean newGroup = true;
        if (emptyTable) {
            PdfPCell cell = createPdfCell("Keine Einträge", formatTable, 1f, Element.ALIGN_LEFT, 2, null, 5f);
            cell.setColspan(15);
            table.addCell(cell);
        } else {
            for (DataRecord rec : records) {
                progressCurrent += progressStep;
                if (progress != null) {
                }
                if (progress.isCancelled()) {
                    return;
                }
                if (groupAttribute != null) {
                    currentGroupValue = ph.getPlaceholderContent(groupAttribute, rec);
                    // A group starts when the group value changes from the previous record. The
                    // first record is excluded here, but newGroup starts true, so it still gets a
                    // heading.
                    if (currentGroupValue != null && !currentGroupValue.equals(lastGroupValue) && !firstRecord) {
                        // neue gruppe:
                        if (groupPagebreak) {
                            try {
                                document.add(table);
                            } catch (DocumentException ex) {
                                Exceptions.printStackTrace(ex);
                            }
                            addPagebreak();
                            createTable(colWidthCm, 1);
                            addHeader(headerCells, table);
                        }
                        newGroup = true;
                    }
                }

                // The heading is built by filling the group template from the current record.
                if (newGroup && currentGroupValue != null) {
                    String pdfText = ph.apply(groupText, rec);
                    PdfPCell cell = createPdfCell(pdfText, formatTableHeading, 1f, Element.ALIGN_LEFT, 2, new Color(245, 245, 245), 5f);
                    cell.setColspan(15);
                    table.addCell(cell);
                }
                newGroup = false;
                lastGroupValue = currentGroupValue;
                firstRecord = false;

                // bezeichnung
                ArrayList<Paragraph> paras = new ArrayList<>();
                paras.add(createParagraph(ph.getPlaceholderContent(col1, rec), formatTable));
                paras.add(createParagraph(ph.getPlaceholderContent(col2, rec), formatTableSmall));
                table.addCell(createPdfCell(paras, 1f, Element.ALIGN_LEFT, 2, Color.WHITE, 5f));
                // Intervall
                String interval = "";
                // The repeat type picks the unit suffix after the repeat count: repeatcount "2"
                // with idrepeat 2 gives "2 W". A null or unknown type leaves the cell empty.
                Integer idrepeat = rec.getInt("idrepeat");
                if (idrepeat != null) {
                    switch (idrepeat) {
                        case 1: {
                            interval = rec.getString("repeatcount") + " T";
                            break;
                        }
                        case 2: {
                            interval = rec.getString("repeatcount") + " W";
                            break;
                        }
                        case 3: {
                            interval = rec.getString("repeatcount") + " M";
                            break;
                        }

                        case 4: {
                            interval = rec.getString("repeatcount") + " J";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                table.addCell(createPdfCell(interval, formatTable, 1f, Element.ALIGN_CENTER, 2, Color.WHITE, 5f));

                // Ereignisdaten
                int[] months = tbl.get(rec.getLong("observationid"));
                for (int ii = 0; ii < 12; ii++) {
                    // A month shows X if it has at least one event, however many there are.
                    table.addCell(createPdfCell(months[ii] > 0 ? "X" : "", formatTable, 1f, Element.ALIGN_CENTER, 2, Color.WHITE, 5f));
                }
                table.completeRow();

            }
        }
        // Writes the grid, then a blank paragraph, then forces a page break.
        addTable();
        addPagebreak();
    }

    /**
     * Writes the main observation table for the report's content type. It then remembers those ids
     * so that createStandardTableOpen, called later, does not repeat them.
     */
    public void createStandardTable() throws DocumentException {
        ArrayList<Long> ids = getContentIds();
        createStandardTable(ids);
        observationIdsInTable.addAll(ids);
    }

    /**
     * Lists open tasks that are not already in an earlier standard table. With a last event they
     * come from its open-task list; without one, from the defect filter via getOpenTasks. If none
     * remain, a heading-style message is written instead.
     */
    public void createStandardTableOpen() throws DocumentException {
        CmsEvent ev = rep.getLastEvent();
        ArrayList<Long> ids;
        if (ev != null) {
            ArrayList<Long> ids2 = ev.getOpenTasks();
            ids = new ArrayList<>();
            for (long id : ids2) {
                if (!observationIdsInTable.contains(id)) {
                    ids.add(id);
                }
            }
        } else {
            ids = getOpenTasks(observationIdsInTable);
        }

        if (!ids.isEmpty()) {
            createStandardTable(ids);
        } else {
            document.add(createParagraph("Keine Einträge", formatHeading2));
        }
    }

    /**
     * Writes one table row per observation history, followed by an image row. Columns are
     * position, description, dates, an optional plan snippet and status. Locations and linked info
     * documents met along the way are added to the inherited locationIds and documentIds lists.
     */
    public void createStandardTable(ArrayList<Long> ids) throws DocumentException {
        boolean hasPlans = !ThemisApplication.getInstance().getProject().getPlans().isEmpty();

        int[] widths;
        if (hasPlans) {
            // Both weight sets add up to 165. Without plans, the plan column's 30 units go to the
            // description column, so the other columns keep the same width.
            widths = new int[]{12, 65, 38, 30, 20};
        } else {
            widths = new int[]{12, 95, 38, 20};
        }

        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }

        Map<Long, CmsEvent> events = new HashMap<>();

        boolean useMeasure = app.getSettings().getObservationAttribute("measure").isUsed();
        boolean useStatus = app.getSettings().getObservationAttribute("done").isUsed();

        // Ausnahme liste (diese attribute nicht Ausgeben)
        ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<>();
        ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
        ignoreAtts.add(app.getSettings().getObservationAttribute("type"));

        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Pos", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Gegenstand/Plan, Beobachtung" + (useMeasure ? ", Maßnahme" : ""), formatTableHeader, 1f, Element.ALIGN_LEFT, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        if (hasPlans) {
            headerCells.add(createPdfCell("Plan", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        }
        headerCells.add(createPdfCell("Status", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
        }

        File planSnippetfile = null;
        ArrayList<CmsHistory> histories = new ArrayList<>();
        int counter = 1;

        String statusText = "";
        Placeholder ph = new Placeholder(rep);
        if (rep.event != null) {
            ph.setEvent(rep.event);
        }

        if (progress != null) {
            progress.progress("Planausschnitte werden erzeugt");
        }

        // Snippets are generated for the location ids gathered so far, normally by getContentIds.
        // Each one is later looked up as "<locationId>_<snippet size>.jpg" in the project's
        // snippet directory. Locations added to the list inside the loop below get no snippet in
        // this pass.
        PlanSnippetGenerator.generate(rep, locationIds, progress);

        if (progress != null) {
            progress.progress("Beobachtungen werden geladen, PDF wird erstellt");
        }
        createTable(colWidthCm, 1);

        addHeader(headerCells, table);
        // An empty id list still produces the header and one cell spanning all columns.
        if (ids.isEmpty()) {
            PdfPCell c = createPdfCell("Keine Einträge", true, formatTable, Element.ALIGN_RIGHT, 2);
            c.setColspan(table.getNumberOfColumns());
            table.addCell(c);
        }
        for (long id : ids) {
            // A cancel returns before the table is added to the document, so a partial table is
            // discarded.
            if (progress.isCancelled()) {
                return;
            }

            progressCurrent += progressStep;
            if (progress != null) {
            }
            CmsObservation obs;
            CmsLocation loc;
            CmsPlan plan = null;
            boolean planHasBuilding = false;
            planSnippetfile = null;

            CmsElement ele = project.loadElement(id, project.getUser());
            // A location id stands in for a location without observations. The project's default
            // observation element fills the observation fields, and such ids are skipped unless
            // the report asks to export such locations.
            if ("observation".equals(ele.getElementcode())) {
                obs = (CmsObservation) ele;
                loc = null;
            } else {
                obs = (CmsObservation) project.getDefaultElement("observation");
                loc = (CmsLocation) ele;
                if (!rep.exportLocationsWithoutObservations) {
                    continue;
                }
            }

            if (obs != null) {
                for (long docId : (List<Long>) (List) obs.getRelationAttribute("infos").getElementIds(false)) {
                    if (!documentIds.contains(docId)) {
                        documentIds.add(docId);
                    }
                }

                // Only for a real observation: its location comes from the first "location"
                // relation, and a negative id means it has none.
                if (loc == null) { // keine Location übergeben
                    long locid = obs.getRelationAttribute("location").getFirstElementId();
                    if (locid >= 0) {
                        loc = (CmsLocation) project.loadElement(locid, project.getUser());
                    }
                } else { // es wurde eine location übergeben
                    loc.getId();
                }
            }
            if (loc != null) {
                if (!locationIds.contains(loc.getId())) {
                    locationIds.add(loc.getId());
                }
                if (!loc.getRelationAttribute("plan").isEmpty()) {
                    plan = (CmsPlan) loc.getRelationAttribute("plan").getFirstElement().getElement();
                    planHasBuilding = plan.hasAttributeValue("building");
                }

                for (long docId : (List<Long>) (List) loc.getRelationAttribute("infos").getElementIds(false)) {
                    if (!documentIds.contains(docId)) {
                        documentIds.add(docId);
                    }
                }

                // The file may not exist; the plan column checks isFile() before using it.
                planSnippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), loc.getId() + "_" + rep.getPlanSnippetSize() + ".jpg");
            }

            histories.clear();
            // es müssen alle historieneinträge für das ereignis geholt werden,
            if (rep.exportWithHistories) {

                if (obs.getHistories() != null) {
                    for (CmsElement h : obs.getHistories()) {
                        if (h != null) {
                            long historyEventId = ((CmsHistory) h).getEventId();
                            if (rep.contentType == CmsReport.Content.PERIOD) {
                                ArrayList<Long> eventids = rep.getPeriodEventIds();
                                if (eventids.contains(historyEventId)) {
                                    histories.add((CmsHistory) h);
                                }
                            } else {
                                histories.add((CmsHistory) h);
                            }
                        }
                    }
                }
            } else {
                // Without histories, exactly one state is printed: the latest history, or the last
                // one at or before the report's last event.
                CmsEvent e = rep.getLastEvent();
                CmsHistory h;
                // kein ereignis übergeben, letzten ereignis eintrag holen
                if (e == null) {
                    h = obs.getLatestHistory();
                } else { // ereignis übergeben, letzten vor ereignis holen
                    h = obs.getHistoryOrBefore(e);
                }

                if (h != null) {
                    histories.add(h);
                }
            }

            // es wurde keine reportperiode angegeben!
            // und es sollen alle histories beinhaltet sein,
            // es ist aber keine historie vorhanden
            // -> aktuelle informationen als historie anhängen
            if (histories.isEmpty() && rep.contentType != CmsReport.Content.PERIOD) {
                // For non-period reports with no matching history, the default history element is
                // used so the observation still gets one row. A period report with no matching
                // history produces no rows for this observation.
                histories.add((CmsHistory) project.getDefaultElement("history"));
            }

            for (CmsHistory hist : histories) {
                // applyHistory changes the observation to that history's state. It must come
                // before any attribute is read, because every later cell in this row shows that
                // state.
                obs.applyHistory(hist);

                // The position is the location's full number plus the observation number. Location
                // "3.2" with number "5" gives "3.2.5"; observations with a negative id show only
                // the location number.
                table.addCell(createPdfCell((loc == null ? "" : loc.getFullNumber() + (obs.getId() >= 0 ? "." + obs.getAttributeValue("number") : "")), true, formatTable, 1, 2));

                StringBuilder infoText = new StringBuilder();

                if (rep.exportWithHistories) {
                    long idEvent = hist.getEventId();
                    CmsEvent ev = null;
                    // Events are cached by id in this method's map, so several histories of the
                    // same event load it only once.
                    if (events.containsKey(idEvent)) {
                        ev = events.get(idEvent);
                    } else {
                        ev = hist.getEvent();
                        if (ev != null) {
                            events.put(ev.getId(), ev);
                        }
                    }
                    if (ev != null) {
                        infoText.append("Ereignis: ").append(ev.getTitle()).append("\n");
                    }
                }

                if (loc != null) {
                    // Location title, then, if a plan is linked, " / ", the building title in
                    // brackets when the plan has one, and the plan title. Example: "Room / [House]
                    // Floor plan".
                    infoText.append(loc.getAttributeValue("title")
                            + (loc.getRelationAttribute("plan").isEmpty() ? "" : // plan nicht gefunden
                                    " / " + (planHasBuilding ? "[" + plan.getRelationAttribute("building").getFirstElementTitle() + "] " : "") + loc.getRelationAttribute("plan").getFirstElementTitle()));
                    infoText.append("\n");
                    ArrayList<ThemisAttribute> atts = new ArrayList<>();
                    for (ThemisAttribute att : app.getSettings().getLocationAttributesUsed()) {
                        // Title, building and plan were already printed in the line above, so they
                        // are dropped from the remaining location attributes.
                        switch (att.getCmsCode()) {
                            case "title":
                            case "building":
                            case "plan":
                                continue;
                            default:
                                atts.add(att);
                        }
                    }
                    String otherAtts = ThemisUtil.toString(loc, "", "\n", false, atts, false);

                    infoText.append(otherAtts).append("\n");
                }
                infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));
                table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));

                if (obs.getId() >= 0) {
                    // The creation date comes from the observation, the check date from the
                    // current history. A due date is labelled "Termin" for checks and "Fällig" for
                    // other types. A done date is added only for defects and tasks, and only when
                    // status tracking is on and the observation is done.
                    String dateText = "Erstellt: " + obs.getAttributeValue("creationdate") + "\n" + "Kontrolliert: " + hist.getAttributeValue("eventdate");
                    if (hist.hasAttributeValue("duedate")) {
                        dateText += "\n" + (obs.isOfType(CmsObservation.TYPE_CHECK) ? "Termin: " : "Fällig: ") + hist.getAttributeValue("duedate");
                    }
                    if (useStatus) {
                        if (obs.getBooleanAttribute("done").isSet()) {
                            if (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)) {
                                dateText += "\nErledigt: " + obs.getAttributeValue("donedate");
                            }
                        }
                    }
                    table.addCell(createPdfCell(dateText, true, formatTable, 2, 2));
                } else {
                    table.addCell(createPdfCell("", true, formatTable, 2, 2));
                }
                if (hasPlans) {
                    if ((planSnippetfile != null) && planSnippetfile.isFile()) {
                        // The snippet is fitted into the plan column, colWidthCm[3] in cm, minus
                        // padding on both sides. A value under 50 is read as cm by
                        // createImageCell. On a 17 cm page the column is 30/165 of it, about 3.1
                        // cm.
                        createImageCell(null, null, planSnippetfile, colWidthCm[3] - 2 * imagePadding, null);
                        table.addCell(tableCell);

                    } else {
                        table.addCell(createPdfCell("", true, formatTable, 2, 2));
                    }
                }
                if (obs.getId() >= 0) {
                    String obstype = "";
                    // Maps the observation type id to its configured display term. Unknown ids
                    // leave the type text empty.
                    switch ((int) obs.getKeyAttribute("type").getId()) {
                        case CmsObservation.TYPE_DEFECT: {
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
                            break;
                        }
                        case CmsObservation.TYPE_CHECK: {
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
                            break;
                        }
                        case CmsObservation.TYPE_INFO: {
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
                            break;
                        }
                        case CmsObservation.TYPE_TASK: {
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    Color bgColor = null;
                    // When status tracking is on, defects and tasks also show the report's done or
                    // open text under the type. The cell is coloured light green when done and in
                    // the defect colour when open; other types keep no background.
                    if ((useStatus) && ((obs.isOfType(CmsObservation.TYPE_DEFECT)) || (obs.isOfType(CmsObservation.TYPE_TASK)))) {
                        statusText = obstype + (obstype.equals("") ? "" : "\n") + (obs.getBooleanAttribute("done").isSet() ? rep.textStatusDone : rep.textStatusOpen);
                        if (obs.getBooleanAttribute("done").isSet()) {
                            bgColor = ThemisColors.lightgreen;
                        } else {
                            bgColor = ThemisColors.COLOR_DEFECT;
                        }

                    } else {
                        statusText = obstype;
                    }
                    table.addCell(createPdfCell(statusText, formatTable, 1f, Element.ALIGN_CENTER, 2, bgColor, 5f));
                } else {
                    table.addCell(createPdfCell("", true, formatTable, 2, 2));
                }
                table.completeRow();

                // The images chosen for this location, observation and history are added as one
                // full-width row under the data row. Image errors are printed and do not stop the
                // table.
                ArrayList<UploadItem> imageUploadItems = ExportUtil.getImages(rep, loc, obs, hist);
                try {
                    addImageRow(imageUploadItems, table);
                } catch (BadElementException ex) {
                    Exceptions.printStackTrace(ex);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }

                counter++;

            }
        }

        document.add(table);
        document.add(createParagraph("", formatText));
    }

    /**
     * Lists the project's documents grouped by document type, with types in the order they first
     * appear. Each document is loaded with the current user's rights, and its files are listed one
     * per line with a "- " prefix.
     */
    public void createDocumentList() throws DocumentException {
        ArrayList<CmsElementSummary> documents = project.getDocuments();
        if (documents == null || documents.isEmpty()) {
            document.add(createParagraph("Keine Einträge", formatHeading2));
            return;
        }

        int[] widths = new int[]{10, 6, 10, 10};
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
        }

        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Titel", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Beschreibung", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Dateien", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        createTable(colWidthCm, 1);

        addHeader(headerCells, table);

        // documents grouped by document type
        HashMap<String, ArrayList<CmsInfo>> documentMap = new HashMap<>();
        ArrayList<String> documentTypes = new ArrayList<>();
        for (CmsElementSummary ele : documents) {
            CmsInfo doc = (CmsInfo) project.loadElement(ele.getId(), project.getUser());
            String type = doc.getKeyAttribute("documenttype").getValue();
            // A missing document type is grouped under the empty string.
            if (type == null) {
                type = "";
            }

            if (!documentTypes.contains(type)) {
                documentTypes.add(type);
            }
            // getOrDefault returns a new list for an unseen type, so the put is needed to store
            // that list in the map.
            ArrayList<CmsInfo> docs = documentMap.getOrDefault(type, new ArrayList<>());
            docs.add(doc);
            documentMap.put(type, docs);
        }

        if (documentMap.isEmpty()) {
            LayoutCell l = new LayoutCell(null);
            l.setSpan(widths.length);
            table.addCell(createPdfCell("Keine Dokumente", l, null));
            table.completeRow();
            document.add(table);
            return;
        }

        // Type heading rows appear only if there are several types, or the single type is not the
        // empty one. Documents without any type are therefore listed without a heading.
        boolean showDocumentType = (documentTypes.size() > 1) || (!"".equals(documentTypes.get(0)));
        for (String type : documentTypes) {
            if (showDocumentType) {
                LayoutCell l = new LayoutCell(null);
                l.setSpan(widths.length);
                table.addCell(createPdfCell(type, l, Color.LIGHT_GRAY));
                table.completeRow();
            }
            ArrayList<CmsInfo> docs = documentMap.get(type);
            for (CmsInfo doc : docs) {
                progressCurrent += progressStep;
                if (progress != null) {
                }

                table.addCell(createPdfCell(doc.getAttributeValue("title"), true, formatTable, 0, 2));
                table.addCell(createPdfCell(doc.getAttributeValue("date"), true, formatTable, 0, 2));
                table.addCell(createPdfCell(doc.getAttributeValue("comment"), true, formatTable, 0, 2));
                StringBuilder files = new StringBuilder();
                boolean first = true;
                for (UploadItem item : doc.getUploadAttribute("files").getUploadItems()) {
                    files.append(first ? "- " : "\n- ").append(item.getName());
                    first = false;
                }
                table.addCell(createPdfCell(files.toString(), true, formatTable, 0, 2));
                table.completeRow();
            }
        }

        document.add(table);
        document.add(createParagraph("", formatText));
    }

    /**
     * Lists project contacts in three equal columns: name, e-mail and phone. Each contact is
     * loaded as a CmsCompany with the current user's rights.
     */
    public void createContactList() throws DocumentException {
        ArrayList<CmsBasicElement> contactlist = project.getContacts();
        if (contactlist.isEmpty()) {
            document.add(createParagraph("Keine Einträge", formatHeading2));
            return;
        }

        int[] widths = new int[]{10, 10, 10};
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }

        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
        }
        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Name", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("E-Mail", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        headerCells.add(createPdfCell("Telefon", formatTableHeader, 1f, Element.ALIGN_CENTER, 2, Color.lightGray, 5f));
        createTable(colWidthCm, 1);

        addHeader(headerCells, table);

        ArrayList<CmsCompany> contacts = new ArrayList<>();
        for (CmsBasicElement ele : project.getContacts()) {
            contacts.add((CmsCompany) project.loadElement(ele.getId(), project.getUser()));
        }

        if (contacts.isEmpty()) {
            LayoutCell l = new LayoutCell(null);
            l.setSpan(widths.length);
            table.addCell(createPdfCell("Keine Kontakte", l, null));
            table.completeRow();
            document.add(table);
            return;
        }

        for (CmsCompany contact : contacts) {
            progressCurrent += progressStep;
            if (progress != null) {
            }

            table.addCell(createPdfCell(contact.getAttributeValue("name"), true, formatTable, 0, 2));
            table.addCell(createPdfCell(contact.getAttributeValue("email"), true, formatTable, 0, 2));
            table.addCell(createPdfCell(contact.getAttributeValue("tel"), true, formatTable, 0, 2));
            table.completeRow();
        }
        document.add(table);
        document.add(createParagraph("", formatText));
    }

    /**
     * Renders a filled-in form in three columns weighted 10/100/60. For a report with an event,
     * the form state of that event is used; otherwise the latest one. If there is none, a single
     * text line is written instead.
     */
    public void createForm(CmsFormular f) throws DocumentException {
        int[] widths = new int[]{10, 100, 60};
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
        }

        CmsFormularHistory fh;
        if (rep.hasEvent()) {
            fh = f.getFormHistory(rep.event);
        } else {
            fh = f.getLatestFormHistory();
        }

        if (fh == null) {
            document.add(createParagraph("Kein ausgefülltes Formular verfügbar", formatText));
            return;
        }

        createTable(colWidthCm, 0);

        PdfParagraphFormat fmt = formatSmall;

        // Items whose condition fails are not rendered. Unknown item types add no cells.
        for (FormItem item : fh.getItems()) {
            if (item.checkCondition()) {
                switch (item.getType()) {
                    case "heading1": {
                        PdfPCell c = createPdfCell(item.getLabel(), false, formatHeading1, 0, 2);
                        c.setColspan(3);
                        table.addCell(c);
                        break;
                    }
                    case "heading2": {
                        PdfPCell c = createPdfCell(item.getLabel(), false, formatHeading2, 0, 2);
                        c.setColspan(3);
                        table.addCell(c);
                        break;
                    }
                    case "info": {
                        PdfPCell c = createPdfCell(item.getLabel(), false, fmt, 0, 2);
                        c.setColspan(3);
                        table.addCell(c);
                        break;
                    }
                    // For short values, the label spans the first two columns and the value takes
                    // the third.
                    case "date":
                    case "select":
                    case "shorttext": {
                        PdfPCell c = createPdfCell(item.getLabel(), false, fmt, 0, 2);
                        c.setColspan(2);
                        table.addCell(c);
                        c = createPdfCell(item.getValue(), false, fmt, 0, 2);
                        table.addCell(c);
                        break;
                    }
                    case "checkbox": {
                        // An unset checkbox shows "O". The value is upper-cased and placed before
                        // the label in a full-width cell.
                        String v = item.getValue();
                        if (v == null || "".equals(v)) {
                            v = "O";
                        }
                        PdfPCell c = createPdfCell(v.toUpperCase() + "  " + item.getLabel(), false, fmt, 0, 2);
                        c.setColspan(3);
                        table.addCell(c);
                        break;
                    }
                    // Long text gets its own label row, then a row with an empty first column and
                    // the value spanning the other two, so the value appears indented.
                    case "text":
                    case "longtext": {
                        PdfPCell c = createPdfCell(item.getLabel(), false, fmt, 0, 2);
                        c.setColspan(3);
                        table.addCell(c);
                        table.completeRow();
                        c = createPdfCell("", false, fmt, 0, 2);
                        table.addCell(c);
                        c = createPdfCell(item.getValue(), false, fmt, 0, 2);
                        c.setColspan(2);
                        table.addCell(c);
                        break;
                    }

                }
            }
            table.completeRow();
        }
        document.add(table);
        document.add(createParagraph("", fmt));
    }

    /**
     * Adds an element to the document but ignores null. A DocumentException is logged, not thrown,
     * so the rest of the report is still generated.
     */
    protected void addToDocument(Element e) {
        try {
            if (e != null) {
                document.add(e);
            }
        } catch (DocumentException ex) {
            project.getLogger().severe("Error while adding content to PDF: " + ex.getMessage());
        }
    }

    /**
     * Applies the font and both spacings of the format to a new paragraph.
     */
    protected Paragraph createParagraph(String content, PdfParagraphFormat fmt) {
        Paragraph paragraph = new Paragraph(content, fmt.font);
        paragraph.setSpacingBefore(fmt.spacingBefore);
        paragraph.setSpacingAfter(fmt.spacingAfter);
        return paragraph;
    }

    /**
     * Returns the shared tableCell itself, so a later builder call replaces what the field points
     * to, though not the reference already returned.
     */
    protected PdfPCell createPdfCell(String c, LayoutCell l, Color cBG) {
        createCell(c, l, cBG);
        return tableCell;
    }

    /**
     * Maps the border flag to 1 or 0 points and uses padding 5. Callers pass align as an iText
     * Element constant; 0, 1 and 2 are left, centre and right.
     */
    protected PdfPCell createPdfCell(String content, boolean border, PdfParagraphFormat fmt, int align, int indent) {
        return createPdfCell(content, fmt, border ? 1f : 0f, align, indent, null, 5f);
    }
    
    /**
     * Builds a cell from ready-made paragraphs, so each paragraph keeps its own font and format.
     * The cell is also stored in tableCell.
     */
    protected PdfPCell createPdfCell(ArrayList<Paragraph> paras, float borderwidth, int align, int indent, Color c, float padding) {
        tableCell = new PdfPCell();
        tableCell.setBorderWidth(borderwidth);
        tableCell.setHorizontalAlignment(align);
        tableCell.setPadding(padding);
        tableCell.setUseBorderPadding(true);
        tableCell.setUseAscender(true);
        tableCell.setUseDescender(true);
        for (Paragraph p : paras) {
            tableCell.addElement(p);
        }

        if (c != null) {
            tableCell.setBackgroundColor(c);
        }
        return tableCell;
    }
    
    /**
     * A temporary layout carries only the format's font size and the border into createCell.
     * Alignment, border width and padding are then set on the resulting cell, overriding
     * createCell's defaults.
     */
    protected PdfPCell createPdfCell(String content, PdfParagraphFormat fmt, float borderwidth, int align, int indent, Color c, float padding) {
        LayoutCell l = new LayoutCell(null);
        l.setFontSize((int) fmt.font.getSize());
        l.setBorder(borderwidth);
        createCell(content, l, c);
        tableCell.setHorizontalAlignment(align);
        tableCell.setBorderWidth(borderwidth);
        tableCell.setPadding(padding);
        
        return tableCell;
    }

    /**
     * Variants of 6.3 (003) with a text colour cFG; null keeps the default text colour.
     */
    protected PdfPCell createPdfCell(String c, LayoutCell l, Color cBG, Color cFG) {
        // Builds the cell exactly like the three-argument variant, then recolours its text
        // paragraphs.
        createCell(c, l, cBG);
        setTextColor(tableCell, cFG);
        return tableCell;
    }

    /**
     * Builds the cell through the format-based overload, which also stores it in tableCell, then
     * recolours its text.
     */
    protected PdfPCell createPdfCell(String content, PdfParagraphFormat fmt, float borderwidth, int align, int indent, Color cBG, Color cFG, float padding) {
        setTextColor(createPdfCell(content, fmt, borderwidth, align, indent, cBG, padding), cFG);
        return tableCell;
    }

    /**
     * createCell gives each cell its own font, so changing it colours only this cell's text.
     */
    private static void setTextColor(PdfPCell cell, Color cFG) {
        // Only Paragraph elements are recoloured. A null colour, or a cell without text elements
        // such as an empty image cell, is left unchanged.
        if (cFG != null && cell.getCompositeElements() != null) {
            for (Object e : cell.getCompositeElements()) {
                if (e instanceof Paragraph) {
                    ((Paragraph) e).getFont().setColor(cFG);
                }
            }
        }
    }

    @Override
    protected void createCell(String c, LayoutCell l, Color cBG) {
        // Paragraphs from this overload may be split across pages.
        createCell(c, l, cBG, false);
    }

    /**
     * Builds tableCell from the layout. Without a layout the cell has 9-point text, no border and
     * left alignment. With one, size and style come from the layout and the family is always
     * HELVETICA. Null content gives an empty cell, which the image builders use as a container.
     */
    @Override
    protected void createCell(String c, LayoutCell l, Color cBG, boolean keepTogether) {
        tableCell = new PdfPCell();

        int align = Element.ALIGN_LEFT;

        Font font = new Font(fontFamily, 9, Font.NORMAL);

        if (l != null) {
            int fontSpec = Font.NORMAL;
            int fontsize = 12;
            int fontfamily = Font.HELVETICA;

            // Style flags are added together; with iText's values, bold 1, italic 2 and underline
            // 4, bold plus underline gives 5.
            fontSpec = Font.NORMAL + (l.isFontBold() ? Font.BOLD : 0) + (l.isFontItalic() ? Font.ITALIC : 0) + (l.isFontUnderlined() ? Font.UNDERLINE : 0);
            fontsize = l.getFontSize();

            font = new Font(fontfamily, fontsize, fontSpec);

            if (l.hasBorder()) {
                tableCell.setBorderWidth(l.getBorder());
            } else {
                tableCell.setBorderWidth(0);
            }
            switch (l.getAlign()) {
                case CENTER: {
                    align = Element.ALIGN_CENTER;
                    break;
                }
                case RIGHT: {
                    align = Element.ALIGN_RIGHT;
                    break;
                }
                default: {
                    break;
                }
            }
            tableCell.setHorizontalAlignment(align);
            // Colspan comes from the layout, so a layout's span setting decides how many columns
            // the cell covers.
            tableCell.setColspan(l.getSpan());
        } else {
            tableCell.setBorderWidth(0);
        }

        if (cBG != null) {
            tableCell.setBackgroundColor(cBG);
        }

        tableCell.setPadding(tableCellPadding);
        tableCell.setUseBorderPadding(true);
        tableCell.setUseAscender(true);
        tableCell.setUseDescender(true);
        
        if (c != null) {
            Paragraph p = new Paragraph(c, font);
            p.setSpacingAfter(paragraphSpacing);
            p.setSpacingBefore(paragraphSpacing);
            // The paragraph gets the same alignment as the cell, because text added as an element
            // follows the paragraph's own alignment.
            p.setAlignment(align);
            if (keepTogether) {
                p.setKeepTogether(true);
            }
            tableCell.addElement(p);
        }
        // A row height of 0 or more fixes the cell height. The value is divided by 10 before
        // cmToPixel, so 25 gives a 2.5 cm tall cell; a negative height lets the content decide.
        LayoutRow r = (l==null?null:l.getRow());
        if (r != null) {
            int rowheight = r.getHeight();
            if (rowheight >= 0) {
                tableCell.setFixedHeight(cmToPixel(rowheight / 10f));
            }
        }
    }

    /**
     * All images go into one paragraph separated by spaces, so the paragraph wraps them into lines
     * across the cell. Each is rendered with an imageWidth in cm as its long side.
     */
    @Override
    protected void createMultipleImageCell(LayoutCell l, ArrayList<ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {
        tableCell = createPdfCell(null, l, null);
        int imagesPerLine = -1;
        if (imageWidth > 0) {
            imagesPerLine = (int) Math.floor(cellWidth / imageWidth);
        }
        if (imageUploadItems.size() > 0) {
            Paragraph p = new Paragraph();
            p.setSpacingAfter(imageSpacing);
            p.setSpacingBefore(imageSpacing);
            for (int ii = 0; ii < imageUploadItems.size(); ii++) {
                Image image = createImage(imageUploadItems.get(ii).item, (int) cmToPixel(imageWidth));
                if (image != null) {
                    p.add(new Chunk(image, 0, 4 * imageSpacing, true));
                    p.add(" ");
                }
            }
            tableCell.addElement(p);
        }
    }

    @Override
    protected void setCellColSpan(int cols) {
        if (tableCell != null) {
            tableCell.setColspan(cols);
        }
    }

    @Override
    protected void setCellBackground(Color c) {
        if (tableCell != null) {
            tableCell.setBackgroundColor(c);
        }
    }

    @Override
    protected void addCellToTable() {
        // Adds the last built cell to the current table; does nothing if either is missing.
        if (table != null && tableCell != null) {
            table.addCell(tableCell);
        }
    }

    @Override
    protected void createImageCell(LayoutCell l, ArrayList<SimpleGeometry> drawings, File imagefile, float imageWidth, String text) {
        // An empty container cell from the layout. Without a layout, createCell gives no border,
        // so a 1-point border is set here.
        createCell(null, l, null);
        if (l == null) {
            tableCell.setBorderWidth(1);
        }

        try {
            // values of 50 and more are taken as pixels, smaller ones as cm
            int imageWidthPixel = imageWidth >= 50 ? (int) imageWidth : (int) cmToPixel(imageWidth);
            Image img = createImage(drawings, imagefile, imageWidthPixel, text);
            if (img != null) {
                Paragraph p = new Paragraph();
                p.setSpacingAfter(imageSpacing);
                p.setSpacingBefore(imageSpacing);
                p.add(new Chunk(img, 0, 0, true));
                tableCell.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_LEFT);
                tableCell.addElement(p);
            }
        } catch (Exception e) {
            tableCell.addElement(new Paragraph("<" + project.getResourceText("error.image-missing", app.getLocale()) + ">"));
        }
    }

    /**
     * Reads the long side in points from the item's "width" property. A missing or unparsable
     * value gives -1, which falls back to createImage's default sizing.
     */
    public Image createImage(UploadItem item) {
        int w = Util.parseInt(item.getProperty("width", "-1"), -1);
        return createImage(item, w);
    }
    /**
     * Draws the project's stored drawings for this item over the image and passes the item's
     * "date" property as the caption text.
     */
    public Image createImage(UploadItem item, int imageWidth) {
        ph.getImageNumber(item);
        return createImage(ThemisApplication.getInstance().getProject().getDrawings(item.getId()), item.getFile(), imageWidth, item.getProperty("date",null));
    }
    /**
     * Same as the int overload, but the long side is given in cm.
     */
    public Image createImage(UploadItem item, double imageWidthCM) {
        ph.getImageNumber(item);
        return createImage(ThemisApplication.getInstance().getProject().getDrawings(item.getId()), item.getFile(), imageWidthCM, item.getProperty("date", null));
    }

    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, String text) {
        // -1 means no target size, so the image keeps its native size unless it is a portrait
        // image.
        return createImage(drawings, imagefile, -1,text);
    }

    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, double longSideCM, String text) {
        // Converts cm to points at 72 per inch: 6 cm gives (int) 170.08 = 170 points.
        int px = (int) (72.0 * longSideCM / 2.54);
        return createImage(drawings, imagefile, px, text);
    }

    
    /**
     * Returns null when the file is missing. Otherwise it composes the image with any drawings,
     * resizes it to the report's resolution, optionally stamps the caption, encodes it as JPEG and
     * wraps it as an iText image scaled to longSide points.
     */
    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, int longSide, String text) {
        if (imagefile == null || !imagefile.isFile()) {
            return null;
        }

        rep.getPdfCompressionValue();
        int dpi = rep.getPdfImageResolution();
        // Bitmap size for the target resolution. At 150 dpi, a 170-point long side needs (int)
        // (150 * 170 / 72) = 354 pixels.
        int imagePixel = longSide > 0 ? (int) (dpi * longSide / 72f) : 0;
        Image img = null;
        try {
            ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
            panel.setBackgroundImage(imagefile);
            if (drawings != null) {
                for (SimpleGeometry geometry : drawings) {
                    for (int ii = 0; ii < geometry.size(); ii++) {
                        Point p = geometry.getPoints().get(ii);
                    }
                    // Each drawing is set to line width 8 before being added to the panel,
                    // whatever its stored width.
                    geometry.getDisplay().setLinewidth(8);
                    panel.addGeometry(geometry);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedImage bi = Util.resizeImageOnLongSide(panel.getAsBufferedImage(), imagePixel);
            // The caption is drawn in red bold at the top left, with a font size of one twelfth of
            // the shorter side. A 600 x 800 bitmap gets 50-pixel text.
            if (rep.showDateInImage) {
                if ((text != null) && (!"".equals(text))) {
                    int px = Math.min(bi.getHeight(), bi.getWidth());
                    int fontsize = px / 12;
                    Graphics2D gO = bi.createGraphics();
                    gO.setColor(java.awt.Color.red);
                    java.awt.Font font = new java.awt.Font("Arial", java.awt.Font.BOLD, fontsize);
                    gO.setFont(font);
                    gO.drawString(text, 2, 2 + fontsize);
                    
                }

            }
            
            ImageIO.write(bi, "jpg", baos);

            baos.flush();
            img = com.lowagie.text.Image.getInstance(baos.toByteArray());
            baos.close();
            float ratio = img.getHeight() / img.getWidth();
            // With a positive long side, the longer image edge is scaled to exactly longSide
            // points, whatever the bitmap pixel count. Without a size (0 or -1), only portrait images
            // are reduced to IMG_SCALE percent, and landscape images keep their native size.
            if (longSide > 0) {
                // Example: a 354 x 236 bitmap with longSide 170 gets scale 170 / 354 = 0.480 and
                // prints 170 x 113 points. The dpi only changes sharpness, not the printed size.
                float imgLongSide = img.getWidth() > img.getHeight() ? img.getWidth() : img.getHeight();
                float scale = longSide / imgLongSide;
                img.scalePercent(100 * scale);

            } else if (ratio > 1) { // hochformat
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

    /**
     * The table the builders currently fill. createTable replaces it, and createSignature sets it
     * back to null after writing.
     */
    public PdfPTable table = null;

    @Override
    protected boolean hasTable() {
        return table != null;
    }

    /**
     * Writes the current table followed by a blank paragraph. The field is not cleared here.
     */
    @Override
    protected void addTable() {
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
    protected void addParagraph(String txt) {
        try {
            document.add(createParagraph(txt, formatText));
        } catch (DocumentException e) {
        }
    }

    /**
     * The widths are relative, so the centimetre values callers pass work as weights. The column
     * count is the array length. The library repeats the header rows on each page the table spans.
     */
    @Override
    protected void createTable(float[] widths, int headerRows) {
        try {
            // The table is assigned before the widths are set, so if they are rejected it stays in
            // place with equal column widths.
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
    * Adds a row of images to a table.
    */
    protected void addImageRow(List<UploadItem> imageUploadItems, PdfPTable table ) throws BadElementException, IOException {
        // Images per row are set by the report. Each image gets 95 % of an equal share of the
        // table width. On a 17 cm page at 100 %, 3 per row gives 5.38 cm, which is 152 points as
        // its long side.
        int numberOfImagesPerRow = rep.getNumberOfImagesPerRow();

        float paragraphWidth = getPageWidth();
        float widthPercentage = table.getWidthPercentage();
        float tableWidth = widthPercentage * paragraphWidth / 100f;
        float imageWidthCm = 0.95f *( tableWidth / numberOfImagesPerRow );
        int imageWidthPixel = (int)(72f * imageWidthCm/2.54 );
        
        // No images means no row at all. Otherwise one full-width bordered cell holds all the
        // images.
        if (imageUploadItems.size() > 0) {
            PdfPCell cell = createPdfCell("", true, formatTable, 2, 2);
            cell.setColspan(table.getNumberOfColumns());
            
            Paragraph p = new Paragraph();
            int imageRowSpacing = 5;
            p.setSpacingAfter( imageRowSpacing );
            for (int ii = 0; ii < imageUploadItems.size(); ii++) {
                // A new paragraph starts every numberOfImagesPerRow images. With 3 per row, images
                // 0 to 2 share the first line and 3 to 5 the second.
                if ((ii % numberOfImagesPerRow) == 0 && (ii != 0)) {
                    // new image row
                    cell.addElement(p);
                    p = new Paragraph();
                    p.setSpacingAfter( imageRowSpacing );
                }
                // The computed size is written into the item's "width" property, because
                // createImage(UploadItem) reads its size from there.
                imageUploadItems.get(ii).setProperty("width",Integer.toString(imageWidthPixel) );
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
        if (table != null) {
            table.completeRow();
        }
    }

    /**
     * Adds the header cells as one complete row. Tables created with headerRows 1 treat this row
     * as the repeating header.
     */
    protected void addHeader(List<PdfPCell> cells, PdfPTable table) {
        if (cells == null || cells.size() <= 0) {
            return;
        }
        for (PdfPCell cell : cells) {
            table.addCell(cell);
        }
        table.completeRow();
    }

    @Override
    protected float getPageWidth() {
        return 2.54f * (document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin()) / 72f;
    }
    
    @Override
    protected void addPagebreak() {
        document.newPage();
    }
    public LayoutCell getCellLayout() {
        return cellLayout;
    }

    public LayoutCell getCellLayoutNoBorder() {
        return cellLayoutNoBorder;

    }

    /**
     * Returns observations found by a fresh defect filter, in the filter's order. Only positive
     * ids are kept, without duplicates, and any id in excludeIds is dropped; a null exclusion list
     * excludes nothing.
     */
    public ArrayList<Long> getOpenTasks(ArrayList<Long> excludeIds) {
        if (excludeIds == null) {
            excludeIds = new ArrayList<>();
        }

        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
        // Filters created here have triggers disabled, so setting them up does not affect the
        // application's shared filter.
        filter.setTriggerEnabled(false);

        filter.setMangelFilter();
        List<DataRecord> recs = filter.getFilteredObservations(null, null);
        ArrayList<Long> observationIds = new ArrayList<>();
        for (DataRecord rec : recs) {
            long id = rec.getLong("observationid");
            if ((id > 0) && (!observationIds.contains(id) && (!excludeIds.contains(id)))) {
                observationIds.add(id);
            }
        }
        return observationIds;
    }

    public ArrayList<Long> getElementIdsFromFilter() {

        // Uses the application's current filter, so the ids match what that filter shows.
        return getFilteredElementIds(ThemisApplication.getInstance().getFilter());
    }

    /**
     * Restricts a fresh filter to observations of the given event; no event gives an empty list.
     */
    public ArrayList<Long> getElementIdsFromEvent(CmsEvent event) {
        if (event == null) {
            return new ArrayList<>();
        }

        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
        filter.setTriggerEnabled(false);
        filter.getEventId().setItem(event.getId(), this);

        return getFilteredElementIds(filter);
    }

    /**
     * Collects one entry per record in the report's sort order. Records with an observation id
     * contribute it; others contribute their location id. For example, a record with observationid
     * 0 and meta_id 17 adds 17. Every record's location id is also added to the inherited
     * locationIds.
     */
    private ArrayList<Long> getFilteredElementIds(ThemisFilter filter) {
        List<DataRecord> recs = filter.getFilteredObservations(rep.getSortSql(), null);

        // This local list is returned; the public field of the same name is left untouched.
        ArrayList<Long> elementIds = new ArrayList<>();
        for (DataRecord rec : recs) {
            long id = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");
            if (id > 0) {
                if (!elementIds.contains(id)) {
                    elementIds.add(id);
                }
            } else if (!elementIds.contains(idloc)) {
                elementIds.add(idloc);
            }
            if (!locationIds.contains(idloc)) {
                locationIds.add(idloc);
            }
        }
        return elementIds;
    }

    /**
     * Replaces the element list with this single id and returns the loaded observation.
     */
    public CmsObservation setSingleObservation(long id) {
        elementIds.clear();
        elementIds.add(id);
        return (CmsObservation) project.loadElement(id, project.getUser());
    }

    public void setObservations(ArrayList<Long> ids) {
        elementIds.clear();
        elementIds.addAll(ids);
    }

    public ArrayList<Long> getElementList() {
        return elementIds;
    }

    /**
     * Chooses the element ids for the report's content type. A type not handled here gives an
     * empty list.
     */
    public ArrayList<Long> getContentIds() {
        ArrayList<Long> ids = new ArrayList<>();
        switch (rep.contentType) {
            case FILTER: {
                ids = getElementIdsFromFilter();
                break;
            }
            case EVENT: {
                ids = getElementIdsFromEvent(rep.event);
                break;
            }
            case SELECTION: {
                // Selected observations come first. A selected location is added only if it is not
                // among the locations related to those observations through "locationobservation",
                // so such a location is not listed twice.
                ids = project.getSelectionManager().getSelectedObservationIds();
                
                ArrayList<Long> locIds = project.getSelectionManager().getSelectedLocationIds();
                ArrayList<Long> locObsIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
                
                
                for (long id : locIds) {
                    if(!locObsIds.contains(id))
                        ids.add(id);
                }
                // Both the selected locations and the related ones go into locationIds, so plan
                // snippets are generated for all of them.
                locIds.addAll(locObsIds);
                for (long id : locIds) {
                    if (!locationIds.contains(id)) {
                        locationIds.add(id);
                    }
                }
                break;

            }
            case PERIOD: {
                ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
                filter.setTriggerEnabled(false);
                // A PERIOD report takes the observations of events between the report's start and
                // end dates.
                filter.setEventRange(rep.getPeriodFromDate(), rep.getPeriodUntilDate(), this);
                ids = getFilteredElementIds(filter);

                break;
            }
        }
        
        return ids;
    }

}
