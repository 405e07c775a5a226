/*
 * Renders a report into a PDF that is held in memory and optionally written to a file, using the
 * com.lowagie PDF library. exportToPdf builds the Document and its writer, hands control to a
 * subclass's createContent, then closes the document. createContent calls the section builders
 * here: title page, report, project and event info, the observation table, event, document,
 * contact and control lists, forms and signatures. These builders share the document, the current
 * table field and the inherited tableCell; each cell factory leaves its result in tableCell, and
 * createTable replaces table. createStandardTable fills locationIds, documentIds and
 * observationIdsInTable, which later sections such as createStandardTableOpen read, so the order
 * of calls matters.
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
import at.grid.gui.SimpleGeometry;
import at.grid.themis.fx.formeditor.FormItem;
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
import at.grid.themis.ontology.report.ExportUtil;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.report.PdfParagraphFormat;
import at.grid.themis.ontology.report.Placeholder;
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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openide.util.Exceptions;

/**
 * Lengths here come in three units: centimetres for layout widths, PDF points (72 per inch, so
 * 72/2.54 per cm) for sizes handed to the PDF library, and raster pixels for images. rep, project,
 * projectElement, app, progress, ph, tableCell, cellLayoutNoBorder, locationIds, documentIds and
 * planSnippetGenerator are not declared here but inherited. Most methods dereference rep and
 * document without a check, so they only work during an export.
 */
public abstract class PdfExportBase extends ReportGenerator {

    /**
     * Receives the whole PDF byte stream. exportToPdf replaces it with a fresh stream before each
     * run, so after a run with a null file the finished bytes exist only here.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    /**
     * Null until initialiseDocument runs. Every section builder and both image getters dereference
     * it.
     */
    public Document document = null;
    /**
     * Registered with the writer in exportToPdf and initialised there with rep. It must be
     * assigned before exportToPdf runs, because that method calls it without a null check.
     */
    PageEvent pageEvent;
    //___________________________________ FORMAT SETTINGS _______________________
    int fontFamily = Font.HELVETICA;
    /**
     * Points of spacing placed before and after the text paragraph inside every cell built by
     * createCell.
     */
    float paragraphSpacing = 2f;
    /**
     * Points of spacing around image paragraphs in cells. createMultipleImageCell also lifts each
     * image chunk by four times this value, which is 2.8 points.
     */
    float imageSpacing = 0.7f;
    /**
     * Padding for every cell made by createCell; the overload taking a PdfParagraphFormat sets its
     * own padding afterwards and so overrides this.
     */
    float tableCellPadding = 5f;
    /**
     * Each format pairs a font with spacing before and after, in points; createParagraph applies
     * all three. All formats read fontFamily once, when the fields are initialised, so changing
     * fontFamily later leaves them unchanged.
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
    protected static final int IMG_LONG_SIDE = 400;                      // Size of Image in pixels/dpi when added to document
    /**
     * When createImage gets no target size, it applies this percentage only to portrait images: a
     * 1000 x 1400 image then takes 350 x 490 of its native size.
     */
    protected static final int IMG_SCALE = 35;                           // Magnification of image after adding to document

    /**
     * Starts at one and only grows through increasePageNumber; exportToPdf does not reset it, so a
     * second export on the same instance continues counting.
     */
    int pagenumber = 1;
    /**
     * Cached on the first call to the getter and reused afterwards, so the absolute position fixed
     * then reflects the document margins of that call.
     */
    Image themisLogo = null;
    Image themisQRCode = null;

    //___________________________________ "abstract" ____________________________
    public boolean pdfTitlePage = false;              // toggle for title page
    PdfParagraphFormat format;

    /**
     * Subclass hook that adds every section between document.open() and document.close().
     * exportToPdf catches whatever it throws and shows an error dialog, and no file is written.
     */
    public abstract void createContent(CmsUser user) throws DocumentException;

    //_______________________________ HELPER VARIABLES FÜR Elementlist
    public ArrayList<Long> elementIds = new ArrayList<>();   // Sammelt IDs der Elemente, die im Protokoll direkt dargestellt werden
    /**
     * createStandardTable() appends to this list and createStandardTableOpen reads it, so open
     * tasks already listed are not repeated. Nothing here clears it, so ids pile up across exports
     * on the same instance.
     */
    ArrayList<Long> observationIdsInTable = new ArrayList<>();  // Sammelt alle Beobachtungs-IDs, die bereits in einer Tabelle ausgewiesen wurden (nicht streng = Tabelle muss nicht gebaut worden sein!)
    /**
     * Relative widths for the four columns of createTitlePageTable. They sum to 300, so each label
     * column gets one sixth of the width and each value column one third.
     */
    public int[] tableWidths = new int[]{50, 100, 50, 100};  // Tabellenbreite fürs Titelblatt

    //___________________________________ GETTER ________________________________
    public PageEvent getPageEvent() {
        return pageEvent;
    }

    public String getHeaderText() {
        // Joins the report title and the project title with " - " and puts "Projekt: " before the
        // project. Title "Protokoll 7" with project "Neubau" gives "Protokoll 7 - Projekt:
        // Neubau"; with no title the result is only "Projekt: Neubau", and with neither it is
        // empty.
        String h1 = rep.protTitel == null ? "" : rep.protTitel;
        String h2 = projectElement == null ? "" : projectElement.getTitle();
        String t = h1;
        if (!h1.isEmpty() && !h2.isEmpty()) {
            t += " - ";
        }
        t += h2.isEmpty() ? "" : "Projekt: " + h2;
        return t;
    }

    public int getPageNumber() {
        return pagenumber;
    }

    public void increasePageNumber() {
        pagenumber++;
    }

    //___________________________________ GETTER FOR IMAGES _____________________
    /**
     * Lädt das THEMIS-Logo in 4C als ITEXT Image
     *
     * @return das Logo als Image
     */
    public Image getThemisLogo() {
        // Das Logo wird nur beim ersten Mal erzeugt, danach wiederverwendet!!
        if (themisLogo == null) {
            // Loads the logo from the classpath and fits it inside 45 x 30 points. It then centres
            // a 45-point box in the text area, (right - left) / 2 + leftMargin - 22.5, and places
            // it 13 points below the bottom margin line. If loading fails, the error is logged and
            // null is returned; the cache stays null, so the next call tries again.
            try {
                themisLogo = Image.getInstance(this.getClass().getResource("/at/grid/themis/export/media/themis-logo-4c.png"));
                themisLogo.scaleToFit(45, 30);
                themisLogo.setAbsolutePosition((document.right() - document.left()) / 2 + document.leftMargin() - 22.5f, document.bottom() - 13);
            } catch (BadElementException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return themisLogo;
    }

    /**
     * Lädt den QR-Code in 1C als ITEXT Image
     *
     * @return der QR-Code als Image
     */
    public Image getThemisQRCode() {
        // Der QR-Code wird nur beim ersten Mal erzeugt, danach wiederverwendet!!
        if (themisQRCode == null) {
            // Fits the QR code inside 30 x 30 points and places it 50 points right of the left
            // margin and 18 points below the bottom margin line. If loading fails, the error is
            // logged and the cache stays null, so a later call retries.
            try {
                themisQRCode = Image.getInstance(this.getClass().getResource("/at/grid/themis/ontology/media/qr-code.png"));
                themisQRCode.scaleToFit(30, 30);
                themisQRCode.setAbsolutePosition(document.left() + 50, document.bottom() - 18);
            } catch (BadElementException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(PdfExportBase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return themisQRCode;
    }

    //___________________________________ METHODEN ______________________________    
    public void exportToPdf(File f, CmsReport rep, CmsUser user) {
        // Without a progress handler, exportToPdf falls back to a DefaultProgressHandler.
        exportToPdf(f, rep, user, null, 0, 100);
    }

    public void exportToPdf(File f, CmsReport rep, CmsUser user, ProgressHandler ph, int phFrom, int phTo) {
        progress = ph;
        if (progress == null) {
            progress = new DefaultProgressHandler();
        }
        try {
            // The order below is required. The document must exist before the writer binds it to
            // the stream, and the page event must be registered before open() so it sees the first
            // page. Content can only be added between open() and close(), and the bytes are
            // complete only after close(). An exception anywhere before the file step ends the run
            // in the error dialog.
            progress.progress("PDF wird vorbereitet", 1);
            initialiseDocument();
            // A fresh stream for each run, so bytes from an earlier export on this instance never
            // mix into this one.
            fos = new ByteArrayOutputStream();
            PdfWriter writer = PdfWriter.getInstance(document, fos);
            pageEvent.initialise(this.rep);
            writer.setPageEvent(pageEvent);
            document.open();                     // Open Document for writing

            // -------------------------------------- CONTENT --------------------------------
            createContent(user);

            progress.progress("PDF wird gespeichert");
            document.close();
            // With a null file the PDF stays only in fos. Otherwise the whole buffer is copied
            // into the file in one write.
            if (f != null) {
                FileOutputStream file = new FileOutputStream(f);
                fos.writeTo(file);
                file.close();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Erzeugt das Dokument mit Seitengröße und Rändern des Reports
     */
    public void initialiseDocument() {
        // Takes the page size from getPageSize, then sets the margins in the order left, right,
        // top, bottom, each converted from the report's centimetre values by
        // ReportGenerator.cmToPixel. getPageWidth later subtracts these margins, so every width
        // calculation depends on this call.
        document = new Document(getPageSize());
        document.setMargins(
                ReportGenerator.cmToPixel(rep.pageFormat.borderLeft),
                ReportGenerator.cmToPixel(rep.pageFormat.borderRight),
                ReportGenerator.cmToPixel(rep.pageFormat.borderTop),
                ReportGenerator.cmToPixel(rep.pageFormat.borderBottom)
        );
    }

    public Rectangle getPageSize() {
        // DINA3 maps to A3, and every other size maps to A4. Landscape swaps width and height
        // through rotate(), so A4 landscape is 842 x 595 points.
        Rectangle pageSize = PageSize.A4;
        switch (rep.pageFormat.size) {
            case DINA3:
                pageSize = PageSize.A3;
                break;
            default:
                pageSize = PageSize.A4;
        }
        if (rep.pageFormat.orientation == ReportPageSetup.PageOrientation.LANDSCAPE) {
            pageSize = pageSize.rotate();
        }
        return pageSize;
    }

    public void createTitlePage() {
        // Builds the cover as one four-column table: title, spacer, report header, spacer, project
        // info with image, spacer, event info. It adds the table and forces a new page, so the
        // body starts on the next page.
        PdfPTable tbl = createTitlePageTable();
        boolean bildNebenProjektinfo = true;
        createTitle(tbl);
        createEmptyTableRow(tbl);
        if (!bildNebenProjektinfo) {
            File imageFile = getProjectImageFile();
            if (imageFile != null) {
                try {
                    Image img = Image.getInstance(Files.readAllBytes(imageFile.toPath()));
                    float pxWidth = img.getWidth();
                    float pxHeight = img.getHeight();
                    float widthCm = 18;
                    float pxWidthSoll = (float) (72 * widthCm / 2.54);
                    float scale = pxWidthSoll / pxWidth;
                    float pxHeightSoll = pxHeight * scale;
                    float heightCm = (float) (pxHeightSoll * 2.54 / 72);
                    float maxHeightCm = 6;
                    if (heightCm > maxHeightCm) {
                        scale = scale * maxHeightCm / heightCm;
                    }
                    img.scalePercent(100 * scale);
                    addToDocument(img);
                    addToDocument(createParagraph(" ", formatText));
                } catch (IOException | BadElementException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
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

    protected PdfPTable createTitlePageTable() {
        // Every title-page section uses this shape. The single-argument builders can therefore be
        // stacked into one shared table, and the no-argument overloads wrap a single section in a
        // table of its own.
        PdfPTable tbl = new PdfPTable(4);  // Gesamt-Tabelle über alle Infos (Report mit evtl. Projekt und Ereignis)
        tbl.setWidthPercentage(100);
        try {
            tbl.setWidths(tableWidths);
        } catch (DocumentException ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
        tbl.setHorizontalAlignment(Element.ALIGN_LEFT);
        return tbl;
    }

    public void createEmptyTableRow(PdfPTable tbl) {
        // A blank cell of 9 points, not bold, holding a single space and spanning every column,
        // used as vertical spacing between sections.
        LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(9, false);
        cellLayoutTitle.setSpan(tbl.getNumberOfColumns());
        tbl.addCell(createPdfCell(" ", cellLayoutTitle, null, null));
    }

    public void createTitle() {
        PdfPTable tbl = createTitlePageTable();
        createTitle(tbl);
        addToDocument(tbl);
    }

    public void createTitle(PdfPTable tbl) {
        // The title cell spans the full table width and uses the title format set on the layout. A
        // null or empty report title becomes "Protokoll", so the cover always has a heading.
        LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
        cellLayoutTitle.setSpan(tbl.getNumberOfColumns());
        cellLayoutTitle.setFormat(formatTitle);
        String reportTitle = rep.protTitel;
        if (reportTitle == null || reportTitle.isEmpty()) {
            reportTitle = "Protokoll";
        }
        tbl.addCell(createPdfCell(reportTitle, cellLayoutTitle, null, null));
    }

    public Image getProjectImage(double widthInCM) {
        // Reads the first upload of the project's "projectimage" attribute and returns null when
        // there is no project or no upload. The item's "width" property is set to "200", but the
        // size requested here is widthInCM. createImage converts it at 72/2.54 points per cm, so 6
        // cm becomes 170 points on the long side.
        if (projectElement != null) {
            UploadItem projectImage = projectElement.getUploadAttribute("projectimage").getFirstUploadItem();
            if (projectImage != null) {
                projectImage.setProperty("width", "200");
                return createImage(projectImage, widthInCM);
            }
        }
        return null;
    }

    public File getProjectImageFile() {
        // Same lookup as getProjectImage, but returns the raw file so the caller can size it
        // itself. Null when there is no project or no upload.
        if (projectElement != null) {
            UploadItem projectImage = projectElement.getUploadAttribute("projectimage").getFirstUploadItem();
            if (projectImage != null) {
                return projectImage.getFile();
            }
        }
        return null;
    }

    public void createProjectImage(double width) {
        // Adds the project image straight to the document at the given long side in cm. Nothing is
        // added when no project image exists.
        if (projectElement != null) {
            UploadItem projectImage = projectElement.getUploadAttribute("projectimage").getFirstUploadItem();
            if (projectImage != null) {
                projectImage.setProperty("width", "200");
                addToDocument(createImage(projectImage, width));
            }
        }
    }

    public void createProjectInfoTable() {
        // Wraps the section in its own four-column title-page table and adds that table to the
        // document at once.
        PdfPTable tbl = createTitlePageTable();
        createProjectInfoTable(tbl);
        addToDocument(tbl);
    }

    public void createProjectInfoTable(PdfPTable table) {
        // Without a project, the method returns and leaves the passed table untouched.
        if (projectElement == null) {
            return;
        }
        try {
            // The title spans all four columns and each value spans three, so a label plus its
            // value fills exactly one row. The optional rows appear only for attributes that have
            // a value.
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            LayoutCell cellLayoutInfo = cellLayoutNoBorder.derive(10, false);
            cellLayoutInfo.setSpan(3);
            table.addCell(createPdfCell("Information zum Projekt", cellLayoutTitle, null, null));
            completeTableRow();
            table.addCell(createPdfCell("Projekt:", cellLayoutNoBorder, null, null));
            table.addCell(createPdfCell(projectElement.getTitle(), cellLayoutInfo, null, null));
            completeTableRow();
            if (projectElement.hasAttributeValue("projectnumber")) {
                table.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("projectnumber"), cellLayoutInfo, null, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("projectlocation")) {
                table.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("projectlocation"), cellLayoutInfo, null, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("customer")) {
                table.addCell(createPdfCell("Auftraggeber:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("customer"), cellLayoutInfo, null, null));
                table.completeRow();
            }
            if (projectElement.hasAttributeValue("info")) {
                table.addCell(createPdfCell("Sonstiges:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(projectElement.getAttributeValue("info"), cellLayoutInfo, null, null));
                table.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createProjectInfoTableWithImage() {
        // Same wrapper pattern: the section gets its own table, which goes into the document at
        // once.
        PdfPTable tbl = createTitlePageTable();
        createProjectInfoTableWithImage(tbl);
        addToDocument(tbl);
    }

    public void createProjectInfoTableWithImage(PdfPTable tbl) {
        if (projectElement == null) {
            return;
        }
        try {
            // countRows is the number of data rows the image cell must span: the project row plus
            // one for each optional attribute present. With number and customer present it is 3.
            int countRows = 1;
            countRows += (projectElement.hasAttributeValue("projectnumber") ? 1 : 0);
            countRows += (projectElement.hasAttributeValue("projectlocation") ? 1 : 0);
            countRows += (projectElement.hasAttributeValue("customer") ? 1 : 0);
            countRows += (projectElement.hasAttributeValue("info") ? 1 : 0);
            PdfPCell imageCell = createPdfCell("", cellLayoutNoBorder, null, null);
            // Through its rowspan, the image cell fills the third column of every data row. That
            // is why each optional row below adds only label, value and a blank fourth cell.
            imageCell.setRowspan(countRows);
            imageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            Paragraph p = new Paragraph();
            p.setSpacingAfter(imageSpacing);
            p.setSpacingBefore(0);
            // Six centimetres on the long side. Without a project image the cell stays empty but
            // still takes up its column.
            Image projectImg = getProjectImage(6);
            if (projectImg != null) {
                // An inline image chunk with changeLeading set, so the line height grows to the
                // image height and does not overlap it.
                p.add(new Chunk(projectImg, 0, 0, true));
            }
            imageCell.setBorder(Rectangle.NO_BORDER);
            imageCell.addElement(p);

            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(tbl.getNumberOfColumns());
            int rowCounter = 0;
            tbl.addCell(createPdfCell("Information zum Projekt", cellLayoutTitle, null, null));
            completeTableRow();
            tbl.addCell(createPdfCell("Projekt:", cellLayoutNoBorder, null, null));
            // First data row: label, project title, the row-spanning image cell, then the blank
            // fourth column.
            tbl.addCell(createPdfCell(projectElement.getTitle(), cellLayoutNoBorder, null, null));
            tbl.addCell(imageCell);
            tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
            tbl.completeRow();
            if (projectElement.hasAttributeValue("projectnumber")) {
                tbl.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("projectnumber"), cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                tbl.completeRow();
            }
            if (projectElement.hasAttributeValue("projectlocation")) {
                tbl.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("projectlocation"), cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                tbl.completeRow();
            }
            if (projectElement.hasAttributeValue("customer")) {
                tbl.addCell(createPdfCell("Auftraggeber:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("customer"), cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                tbl.completeRow();
            }
            if (projectElement.hasAttributeValue("info")) {
                tbl.addCell(createPdfCell("Sonstiges:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(projectElement.getAttributeValue("info"), cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                tbl.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createEventInfoTable() {
        // Wraps the event section in its own title-page table and adds it to the document.
        PdfPTable tbl = createTitlePageTable();
        createEventInfoTable(tbl);
        addToDocument(tbl);
    }

    public void createEventInfoTable(PdfPTable table) {
        // A report without an event adds nothing.
        if (rep.event == null) {
            return;
        }
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            LayoutCell cellLayoutInfo = cellLayoutNoBorder.derive(10, false);
            cellLayoutInfo.setSpan(3);
            table.addCell(createPdfCell("Information zum Ereignis", cellLayoutTitle, null, null));
            completeTableRow();
            table.addCell(createPdfCell("Ereignis:", cellLayoutNoBorder, null, null));
            table.addCell(createPdfCell(rep.event.getEventTitle(), cellLayoutInfo, null, null));
            completeTableRow();
            table.addCell(createPdfCell("Datum/Zeit:", cellLayoutNoBorder, null, null));
            // The event's "date" attribute is formatted in the project time zone, and a free-text
            // "time" value is appended after a comma, e.g. "<date>, 14:00". The date attribute is
            // read without a null check, so the event must carry one.
            String dt = Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
            if (rep.event.hasAttributeValue("time")) {
                dt += ", " + rep.event.getAttributeValue("time");
            }
            table.addCell(createPdfCell(dt, cellLayoutInfo, null, null));
            table.completeRow();
            if (rep.event.hasAttributeValue("comment")) {
                table.addCell(createPdfCell("Bemerkung:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("comment"), cellLayoutInfo, null, null));
                table.completeRow();
            }
            if (rep.event.hasAttributeValue("place")) {
                table.addCell(createPdfCell("Ort:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("place"), cellLayoutInfo, null, null));
                table.completeRow();
            }
            if (rep.event.hasAttributeValue("participants")) {
                table.addCell(createPdfCell("Teilnehmer:", cellLayoutNoBorder, null, null));
                table.addCell(createPdfCell(rep.event.getAttributeValue("participants"), cellLayoutInfo, null, null));
                table.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createReportInfoTable() {
        // Wraps the report header in its own title-page table and adds it to the document.
        PdfPTable tbl = createTitlePageTable();
        createReportInfoTable(tbl);
        addToDocument(tbl);
    }

    public void createReportInfoTable(PdfPTable tbl) {
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            cellLayoutTitle.setSpan(4);
            // Report header rows put two label/value pairs into each four-column row: Nummer with
            // Version, Verfasser with Datum, Verteiler with Zur Kenntnis. A field without a value
            // is skipped.
            tbl.addCell(createPdfCell("Protokollkopf", cellLayoutTitle, null, null));
            completeTableRow();
            int cols = 0;
            if (Util.hasStringValue(rep.protNummer)) {
                tbl.addCell(createPdfCell("Nummer:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(rep.protNummer, cellLayoutNoBorder, null, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protVersion)) {
                tbl.addCell(createPdfCell("Version:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(rep.protVersion, cellLayoutNoBorder, null, null));
                cols++;
            }
            // cols counts the pairs filled in the current row. With one, two blank cells pad the
            // row to four columns; with none, no row is written, so a report with neither number
            // nor version shows no blank line.
            if (cols > 0) {
                if (cols == 1) {
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                }
                tbl.completeRow();
            }
            // Reset for the next pair of fields.
            cols = 0;
            if (Util.hasStringValue(rep.protVerfasser)) {
                tbl.addCell(createPdfCell("Verfasser:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(rep.protVerfasser, cellLayoutNoBorder, null, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protDatum)) {
                tbl.addCell(createPdfCell("Datum:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(rep.protDatum, cellLayoutNoBorder, null, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                }
                tbl.completeRow();
            }
            cols = 0;
            if (Util.hasStringValue(rep.protVerteiler)) {
                tbl.addCell(createPdfCell("Verteiler:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(rep.protVerteiler, cellLayoutNoBorder, null, null));
                cols++;
            }
            if (Util.hasStringValue(rep.protKenntnis)) {
                tbl.addCell(createPdfCell("Zur Kenntnis:", cellLayoutNoBorder, null, null));
                tbl.addCell(createPdfCell(rep.protKenntnis, cellLayoutNoBorder, null, null));
                cols++;
            }
            if (cols > 0) {
                if (cols == 1) {
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                    tbl.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                }
                tbl.completeRow();
            }
        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    public void createReportEventInfoTable() {
        PdfPTable tbl = createTitlePageTable();
        createReportEventInfoTable(createTitlePageTable());
        addToDocument(tbl);
    }

    public void createReportEventInfoTable(PdfPTable table) {
        try {
            LayoutCell cellLayoutTitle = cellLayoutNoBorder.derive(12, true);
            // Each title spans two columns, half of the four-column table.
            cellLayoutTitle.setSpan(2);

            // Collects two lists of label/value pairs, in fixed order and only for values that are
            // present. Protocol fields go in the left two columns and event fields in the right
            // two.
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
            // The longer list sets the number of rows, and the shorter side is padded with blank
            // cells. With 2 protocol fields and 4 event fields there are 4 rows, and rows 3 and 4
            // have a blank left half.
            int maxRows = Math.max(protDetails.size(), eventDetails.size());

            // Both title cells are always added, blank when their list is empty, so the two span-2
            // cells always fill the title row.
            if (protDetails.size() > 0) {
                table.addCell(createPdfCell("Über das Protokoll", cellLayoutTitle, null, null));
            } else {
                table.addCell(createPdfCell("", cellLayoutTitle, null, null));
            }
            if (eventDetails.size() > 0) {
                table.addCell(createPdfCell("Infos zum Ereignis", cellLayoutTitle, null, null));
            } else {
                table.addCell(createPdfCell("", cellLayoutTitle, null, null));
            }
            if (maxRows > 0) {
                completeTableRow();
            }

            for (int row = 0; row < maxRows; row++) {
                if (protDetails.size() > row) {
                    table.addCell(createPdfCell(protDetails.get(row).value1 + ":", cellLayoutNoBorder, null, null));
                    table.addCell(createPdfCell(protDetails.get(row).value2, cellLayoutNoBorder, null, null));
                } else {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                }
                if (eventDetails.size() > row) {
                    table.addCell(createPdfCell(eventDetails.get(row).value1 + ":", cellLayoutNoBorder, null, null));
                    table.addCell(createPdfCell(eventDetails.get(row).value2, cellLayoutNoBorder, null, null));
                } else {
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                    table.addCell(createPdfCell("", cellLayoutNoBorder, null, null));
                }
                table.completeRow();
            }

            // The table goes into the document only when at least one side has content, followed
            // by a spacer paragraph. This overload adds its table itself; the other title-page
            // builders leave that to the caller.
            if (maxRows > 0) {
                addToDocument(table);
                addToDocument(createParagraph(" ", formatText));
            }

        } catch (Exception ex) {
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
        }
    }

    /**
     * Section - prints all signatures one below the other as image and name
     *
     * @throws DocumentException
     */
    public void createSignatureInText() throws DocumentException {
        // Each signature is written as its image, when present, resized by Util.resizeImage with
        // 150. Under it comes a paragraph with the name and, if set, the function in parentheses,
        // as "<name> (<function>)". If the image fails to load, the error is printed and only the
        // name appears.
        for (ThemisSignature sig : rep.signatures) {
            StringBuilder sb = new StringBuilder();
            sb.append(sig.getName());
            if (sig.hasFunction()) {
                sb.append(" (").append(sig.getFunction()).append(")");
            }
            try {
                java.awt.image.BufferedImage bi = sig.getSignature();
                if (bi != null) {
                    bi = Util.resizeImage(bi, 150);
                    Image img = Image.getInstance(bi, null);
                    addToDocument(img);
                }
            } catch (BadElementException | IOException ex) {
                Exceptions.printStackTrace(ex);
            }
            addToDocument(createParagraph(sb.toString(), formatSmall));
        }
    }

    /**
     * Section - prints all signatures on a table with images
     *
     * @throws DocumentException
     */
    public void createSignature() throws DocumentException {
        float pageWidth = getPageWidth();  // page width in cm - needed for table width
        // Columns get 35, 15, 35 and 15 per cent of the usable page width: two signature columns,
        // each followed by a blank gap column.
        float[] widths = new float[]{pageWidth * 0.35f, pageWidth * 0.15f, pageWidth * 0.35f, pageWidth * 0.15f};        // table column widths in cm 
        // No header row. keepTogether asks the library to keep the signature block on one page.
        createTable(widths, 0, true);

        // The first row holds today's date, in the project time zone, in the first column,
        // followed by three blank cells.
        table.addCell(createPdfCell("Datum: " + Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone()), false, formatTable, Paragraph.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
        table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
        table.completeRow();

        LayoutCell cell = new LayoutCell(null);
        cell.setBorder(0);
        // Signatures are placed two per row pair, so the count rounds up. For 3 signatures, (3 +
        // 1) / 2 = 2, and the second pair holds only signature 3 with blanks on its right. With no
        // signatures only the date row is printed.
        int sigRows = (rep.signatures.size() + 1) / 2;
        for (int ii = 0; ii < sigRows; ii++) {
            ThemisSignature sig1 = rep.signatures.get(ii * 2);
            ThemisSignature sig2 = null;
            if (rep.signatures.size() > ii * 2 + 1) {
                sig2 = rep.signatures.get(ii * 2 + 1);
            }
            // createImageCell fills the inherited tableCell, which is then added to the table. The
            // width 7 is below the 50 threshold in createImageCell, so it is read as 7 cm.
            tableCell = null;
            createImageCell(cell, null, sig1.getSignatureFile(), 7f, null);
            table.addCell(tableCell);
            table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
            if (sig2 != null) {
                createImageCell(cell, null, sig2.getSignatureFile(), 7f, null);
                table.addCell(tableCell);
                table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
            } else {
                table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
                table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
            }
            table.completeRow();

            // Second row of the pair: name and optional function under each image, in the same
            // column layout.
            StringBuilder sb = new StringBuilder();
            sb.append(sig1.getName());
            if (sig1.hasFunction()) {
                sb.append(" (").append(sig1.getFunction()).append(")");
            }
            table.addCell(createPdfCell(sb.toString(), false, formatTable, Paragraph.ALIGN_LEFT, 2));
            table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
            if (sig2 != null) {
                sb = new StringBuilder();
                sb.append(sig2.getName());
                if (sig2.hasFunction()) {
                    sb.append(" (").append(sig2.getFunction()).append(")");
                }
                table.addCell(createPdfCell(sb.toString(), false, formatTable, Paragraph.ALIGN_LEFT, 2));
                table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
            } else {
                table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
                table.addCell(createPdfCell("", false, formatTable, Paragraph.ALIGN_LEFT, 2));
            }
            table.completeRow();
        }
        // The table goes straight into the document and the field is cleared, so hasTable()
        // reports false afterwards.
        document.add(table);
        table = null;
    }

    /**
     * Section - table of the given events
     *
     * @param eventIds the ids of the events to list
     * @throws DocumentException
     */
    public void createEventListTable(ArrayList<Long> eventIds) throws DocumentException {
        progress.progress("Ereignisliste wird erstellt");
        // A null or empty id list prints the configured no-content text as a heading instead of a
        // table.
        if (eventIds == null || eventIds.isEmpty()) {
            // Tabelle leer
            document.add(createParagraph(app.getSettings().getTerm(ThemisSettings.Term.TextTableNoContent), formatHeading2));
        } else {
            // Normale Tabelle initialisieren
            int[] widths = new int[]{4, 8, 12, 5};                              // relative Spaltenbreiten
            // Relative widths 4:8:12:5 sum to 29. On a 17 cm text width the columns become about
            // 2.34, 4.69, 7.03 and 2.93 cm.
            int totalWidthObs = 0;
            for (int w : widths) {
                totalWidthObs += w;
            }
            float pageWidth = getPageWidth(); // Seitenbreite in cm - für Tabellenbreite
            float[] colWidthCm = new float[widths.length];
            for (int i = 0; i < widths.length; i++) {
                colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;  // in cm
            }
            List<PdfPCell> headerCells = new ArrayList<>();
            // Header cells are light grey and centred. Because createTable is given one header
            // row, the library repeats them on every page the table spans.
            headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Ereignis", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Information", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Erfassung", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));

            createTable(colWidthCm, 1);
            addHeader(headerCells, table);

            for (long id : eventIds) {
                // Each event is loaded by id with the project's user. The cast requires every id
                // to name an event.
                CmsEvent event = (CmsEvent) project.loadElement(id, project.getUser());
                // Date column: the date in the project time zone, then a space and the time
                // attribute when it is present.
                table.addCell(createPdfCell(Util.formatDate(event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone()) + (event.hasAttributeValue("time") ? " " + event.getAttributeValue("time") : ""), true, formatTable, 0, 2));
                table.addCell(createPdfCell(event.getEventTitle(), true, formatTable, 0, 2));
                // The information column joins comment, participants, place and the sealed notice.
                // A newline separates them only when text already comes before. Each line of a
                // multi-line participant list is indented two spaces under its heading.
                StringBuilder infoText = new StringBuilder();
                if (event.hasAttributeValue("comment")) {
                    infoText.append(infoText.length() > 0 ? "\n" : "").append(infoText.length() > 0 ? "\n" : "").append(event.getAttributeValue("comment"));
                }
                if (event.hasAttributeValue("participants")) {
                    infoText.append(infoText.length() > 0 ? "\n" : "")
                            .append("Teilnehmer:\n  ")
                            .append(event.getAttributeValue("participants").replaceAll("\\n", "\n  "));
                }
                if (event.hasAttributeValue("place")) {
                    infoText.append(infoText.length() > 0 ? "\n" : "")
                            .append("Ort:\n  ")
                            .append(event.getAttributeValue("place"));
                }
                if (event.isSigned()) {
                    infoText.append(infoText.length() > 0 ? "\n" : "").append("Das Ereignis ist versiegelt!");
                }
                table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));
                infoText = new StringBuilder();
                // The capture column lists observation counts per type from the event statistics,
                // under the keys obs.type1 to obs.type4. Each type is shown only when its parsed
                // count is above zero, and a value that cannot be parsed counts as zero.
                Properties props = event.getEventStatistics();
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

                // On cancel the method returns before the table is added, so a cancelled run
                // leaves this section out.
                if (progress.isCancelled()) {
                    return;
                }
            }

            document.add(table);
            document.add(createParagraph("", formatText));

        }
    }

    /**
     * Section - table of all controls with the months of the given year in
     * which they were checked
     *
     * @param columnPlaceholder placeholder for the second line of the first
     * column
     * @param year the year to evaluate
     * @throws DocumentException
     */
    public void createAnnualControlTable(String columnPlaceholder, int year) throws DocumentException {
        progress.progress("Jahrestabelle wird erstellt");
        // Stays true unless at least one control appears in at least one event of the year.
        boolean emptyTable = true;

        // Load all Controls
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
        // A filter with triggers off, limited to controls. Its observations become the table rows,
        // in filter order.
        filter.setTriggerEnabled(false);
        filter.setControlFilter();

        ArrayList<DataRecord> records = new ArrayList<>();
        records.addAll(filter.getFilteredObservations(null, null, false));

        // Load event ids
        List<Long> eventIds = project.getEventSearchResult(year).getResultIds();
        // All events of the year are loaded first, because every record is checked against every
        // event, which costs records times events list lookups.
        ArrayList<CmsEvent> events = new ArrayList<>();
        for (long id : eventIds) {
            events.add((CmsEvent) project.loadElement(id, project.getUser()));
        }
        int countTotal = records.size();
        // Progress runs over the number of records; only the table-building loop below advances
        // it.
        progress.switchToDeterminate(countTotal);

        //Get controls in all events
        HashMap<Long, int[]> tbl = new HashMap<>();
        // For each control, counts per calendar month how many of the year's events contain it.
        // Calendar.MONTH is zero-based, so an event in March increments monthcount[2], shown under
        // header 3. This Calendar uses the JVM's default time zone, not the project's.
        for (DataRecord rec : records) {
            int[] monthcount = new int[12];
            for (CmsEvent ev : events) {
                ArrayList<Long> observationIds = ev.getObservationIds();
                if (observationIds.contains(rec.getLong("observationid"))) {
                    Date dt = ev.getDateAttribute("date").getDate();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dt);
                    int month = cal.get(Calendar.MONTH);
                    monthcount[month]++;
                    emptyTable = false;
                }
            }
            tbl.put(rec.getLong("observationid"), monthcount);
            if (progress.isCancelled()) {
                return;
            }
        }

        // If no month has a hit, only the no-content heading is printed and no page break follows.
        if (emptyTable) {
            // Tabelle leer
            document.add(createParagraph(app.getSettings().getTerm(ThemisSettings.Term.TextTableNoContent), formatHeading2));
        } else {
            // Normale Tabelle initialisieren
            int[] widths = new int[]{10, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};                              // relative Spaltenbreiten
            // Widths of 10 and 2 plus twelve 1s sum to 24. On 17 cm the title column gets about
            // 7.1 cm, the interval column 1.4 cm and each month 0.71 cm.
            int totalWidthObs = 0;
            for (int w : widths) {
                totalWidthObs += w;
            }
            // Grouping is fixed here: records are grouped by the placeholder g.uuid, each group
            // gets a heading built from groupText, and a page break per group is switched off.
            String groupAttribute = "g.uuid";   // Null wenn keine Gruppierungen
            String groupText = "[#!#g.nummer#!#] #!#g.titel#!#";
            boolean groupPagebreak = false;
            String col1 = "b.titel";
            String col2 = columnPlaceholder;   // Null wenn keine Spalte 2

            String lastGroupValue = null;      // determine whether a new group has started
            String currentGroupValue = null;
            Color headerColor = new Color(225, 225, 225);

            ArrayList<PdfPCell> headerCells = new ArrayList<>();
            headerCells.add(createPdfCell("Kontrolle", formatTableHeader, 1f, Paragraph.ALIGN_LEFT, 2, headerColor, null, 5f));
            headerCells.add(createPdfCell("Int", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, headerColor, null, 5f));
            for (int ii = 1; ii <= 12; ii++) {
                headerCells.add(createPdfCell(Integer.toString(ii), formatTableSmall, 1f, Paragraph.ALIGN_CENTER, 2, headerColor, null, 5f));
            }

            float pageWidth = getPageWidth();
            float[] colWidthCm = new float[widths.length];
            for (int i = 0; i < widths.length; i++) {
                colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;
            }
            int[] colPixelsLoc = null;

            createTable(colWidthCm, 1);
            addHeader(headerCells, table);

            boolean firstRecord = true;
            boolean newGroup = true;
            if (emptyTable) {
                PdfPCell cell = createPdfCell("Keine Einträge", formatTable, 1f, 0, 2, null, null, 5f);
                cell.setColspan(15);
                table.addCell(cell);
            } else {
                for (DataRecord rec : records) {
                    progress.increaseProgress(1);
                    if (progress.isCancelled()) {
                        return;
                    }
                    if (groupAttribute != null) {
                        currentGroupValue = ph.getPlaceholderContent(groupAttribute, rec);
                        // A group heading is written for the first record and whenever the group
                        // value differs from the previous record's. Records keep the filter order,
                        // so a group that reappears later gets a second heading.
                        if (currentGroupValue != null && !currentGroupValue.equals(lastGroupValue) && !firstRecord) {
                            if (groupPagebreak) {
                                try {
                                    document.add(table);
                                } catch (DocumentException ex) {
                                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                                }
                                addPagebreak();
                                createTable(colWidthCm, 1);
                                addHeader(headerCells, table);
                            }
                            newGroup = true;
                        }
                    }
                    if (newGroup && currentGroupValue != null) {
                        String pdfText = ph.apply(groupText, rec);
                        // The heading row spans the table in the heading format on a very light
                        // grey background.
                        PdfPCell cell = createPdfCell(pdfText, formatTableHeading, 1f, Paragraph.ALIGN_LEFT, 2, new Color(245, 245, 245), null, 5f);
                        cell.setColspan(15);
                        table.addCell(cell);
                    }
                    newGroup = false;
                    lastGroupValue = currentGroupValue;
                    firstRecord = false;

                    // The first column stacks the control title and, when columnPlaceholder is not
                    // empty, that placeholder's value as a second line in the small format.
                    ArrayList<Paragraph> paras = new ArrayList<>();
                    paras.add(createParagraph(ph.getPlaceholderContent(col1, rec), formatTable));
                    if (col2 != null && !"".equals(col2)) {
                        paras.add(createParagraph(ph.getPlaceholderContent(col2, rec), formatTableSmall));
                    }
                    table.addCell(createPdfCell(paras, 1f, Paragraph.ALIGN_LEFT, 2, Color.WHITE, 5f));

                    // The interval column is built from the repeat code and count: 1 gives T, 2
                    // gives W, 3 gives M, 4 gives J, e.g. idrepeat 2 with repeatcount 3 shows "3
                    // W". A null code or any other code leaves the cell blank.
                    String interval = "";
                    Integer idrepeat = rec.getInt("idrepeat");
                    if (idrepeat != null) {
                        switch (idrepeat) {
                            case 1:
                                interval = rec.getString("repeatcount") + " T";
                                break;
                            case 2:
                                interval = rec.getString("repeatcount") + " W";
                                break;
                            case 3:
                                interval = rec.getString("repeatcount") + " M";
                                break;
                            case 4:
                                interval = rec.getString("repeatcount") + " J";
                                break;
                        }
                    }
                    table.addCell(createPdfCell(interval, formatTable, 1f, Paragraph.ALIGN_CENTER, 2, Color.WHITE, null, 5f));

                    // An X marks each month that has at least one containing event; the count
                    // itself is not shown.
                    int[] months = tbl.get(rec.getLong("observationid"));
                    for (int ii = 0; ii < 12; ii++) {
                        table.addCell(createPdfCell(months[ii] > 0 ? "X" : "", formatTable, 1f, Paragraph.ALIGN_CENTER, 2, Color.WHITE, null, 5f));
                    }
                    table.completeRow();

                }
            }
            // addTable puts 20 points of spacing after the table, and the page break then starts
            // the next section on a new page.
            addTable();
            addPagebreak();
        }
    }

    /**
     * Collects the elements and adds the standard report
     *
     * @throws DocumentException
     */
    public void createStandardTable() throws DocumentException {
        // Content ids follow the report content type. After rendering they are recorded, so
        // createStandardTableOpen can leave them out.
        ArrayList<Long> ids = getContentIds();
        createStandardTable(ids);
        observationIdsInTable.addAll(ids);
    }

    /**
     * Collects the open tasks, which has not yet been included in the report!
     *
     * @throws DocumentException
     */
    public void createStandardTableOpen() throws DocumentException {
        // Get task ids that are not yet in the observationIdsInTable list
        CmsEvent ev = rep.getLastEvent();
        // With a last event, its open tasks are used minus those already listed. Without one,
        // getOpenTasks collects open tasks and excludes the same ids. createStandardTable() must
        // run first in a report, or nothing is excluded.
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
        // An empty result prints a "Keine Einträge" heading instead of an empty table.
        if (!ids.isEmpty()) {
            createStandardTable(ids);
        } else {
            document.add(createParagraph("Keine Einträge", formatHeading2));
        }
    }

    public void createStandardTable(ArrayList<Long> ids) throws DocumentException {
        // Falls back to a DefaultProgressHandler when called outside exportToPdf.
        if (progress == null) {
            progress = new DefaultProgressHandler();    // eigener PH
        }

        boolean hasPlans = !ThemisApplication.getInstance().getProject().getPlans().isEmpty();

        // Normale Tabelle initialisieren
        int[] widths;
        // The plan column appears only when the project has plans. Both width sets sum to 165, so
        // without plans the description column takes over the plan column's 30 parts: 65 + 30 =
        // 95.
        if (hasPlans) {
            widths = new int[]{12, 65, 38, 30, 20};  // relative Spaltenbreiten
        } else {
            widths = new int[]{12, 95, 38, 20};
        }
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }
        Map<Long, CmsEvent> events = new HashMap<>();   // speichert History events, um sie nicht mehrfach zu laden
        // Settings decide whether measure and done status are in use. donedate and type are left
        // out of the observation text because the date and status columns show them.
        boolean useMeasure = app.getSettings().getObservationAttribute("measure").isUsed();
        boolean useStatus = app.getSettings().getObservationAttribute("done").isUsed();
        ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<>();
        ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
        ignoreAtts.add(app.getSettings().getObservationAttribute("type"));

        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Pos", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
        headerCells.add(createPdfCell("Gegenstand/Plan, Beobachtung" + (useMeasure ? ", Maßnahme" : ""), formatTableHeader, 1f, Paragraph.ALIGN_LEFT, 2, Color.lightGray, null, 5f));
        headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
        if (hasPlans) {
            headerCells.add(createPdfCell("Plan", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
        }
        headerCells.add(createPdfCell("Status", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;  // in cm
        }
        int[] colPixelsLoc = null;
        long lastLoc = -1;
        CmsLocation loc;
        CmsObservation obs;
        CmsPlan plan = null;
        boolean planHasBuilding = false;
        long id = -1;
        File planSnippetfile = null;
        CmsEvent ev = null;
        ArrayList<CmsHistory> histories = new ArrayList<>();
        int counter = 1;
        String statusText = "";

        // Platzhalter initialisieren
        Placeholder ph = new Placeholder(rep);
        if (rep.event != null) {
            ph.setEvent(rep.event);
        }

        // PlanSnippets erstellen
        progress.progress("Planausschnitte werden erzeugt");
        // Plan snippets are made for the locationIds gathered so far, which getContentIds fills
        // through getFilteredElementIds or the selection branch. Locations added in the loop below
        // count only for later calls.
        planSnippetGenerator.loadPlanSnippets(progress, locationIds);
        // One progress step for the setup plus one per id.
        progress.switchToDeterminate(ids.size() + 1);
        int progressCounter = 0;

        // PDF erzeugen
        progress.progress("Beobachtungen werden geladen, PDF wird erstellt", ++progressCounter);

        createTable(colWidthCm, 1);
        addHeader(headerCells, table);

        // An empty list still gets the header row and one full-width "Keine Einträge" cell.
        if (ids.isEmpty()) {
            PdfPCell c = createPdfCell("Keine Einträge", true, formatTable, 2, 2);
            c.setColspan(table.getNumberOfColumns());
            table.addCell(c);
        }
        for (long l : ids) {
            id = l;
            // Cancelling returns before the table reaches the document, so rows already built are
            // dropped.
            if (progress.isCancelled()) {
                return;
            }
            // These variables are reused across iterations, so they are reset for each element.
            plan = null;
            planHasBuilding = false;
            planSnippetfile = null;

            CmsElement ele = project.loadElement(l, project.getUser());
            // An id is either an observation or a location. A location gets the project's default
            // observation so it can still produce a row, but only when the report allows locations
            // without observations; otherwise it is skipped.
            if ("observation".equals(ele.getElementcode())) {
                obs = (CmsObservation) ele;
                loc = null;
            } else {
                obs = (CmsObservation) project.getDefaultElement("observation");
                loc = (CmsLocation) ele;
                if (rep.exportLocationsWithoutObservations == false) {
                    // location without observations as row not allowed -> next!
                    continue;
                }
            }
            if (obs != null) {
                // get Info documents from observations
                for (long docId : obs.getRelationAttribute("infos").getElementIds(false)) {
                    // Info documents linked to observations and their locations are collected into
                    // documentIds, each only once, for later sections.
                    if (!documentIds.contains(docId)) {
                        documentIds.add(docId);
                    }
                }
                if (loc == null) {
                    // An observation's location comes from its "location" relation. A negative id
                    // means there is none, and the row is printed without location data.
                    long locid = obs.getRelationAttribute("location").getFirstElementId();
                    if (locid >= 0) {
                        loc = (CmsLocation) project.loadElement(locid, project.getUser());
                    }
                } else {
                    id = loc.getId();
                }
            }
            if (loc != null) {
                // Each location used is registered once in locationIds. The plan is the first
                // element of its "plan" relation, and planHasBuilding decides whether the building
                // title is printed before the plan title.
                if (!locationIds.contains(loc.getId())) {
                    locationIds.add(loc.getId());
                }
                if (!loc.getRelationAttribute("plan").isEmpty()) {
                    plan = (CmsPlan) loc.getRelationAttribute("plan").getFirstElement().getElement();
                    planHasBuilding = plan.hasAttributeValue("building");
                }
                //get Info documents from locations
                for (long docId : loc.getRelationAttribute("infos").getElementIds(false)) {
                    if (!documentIds.contains(docId)) {
                        documentIds.add(docId);
                    }
                }
                // The snippet file name joins the location id and the report's snippet size, e.g.
                // location 42 at size 3 gives "42_3.jpg". The file may not exist; that is checked
                // when the plan cell is built.
                planSnippetfile = ThemisApplication.getInstance().getProject().getPlansnippetFile(loc.getId() + "_" + rep.getPlanSnippetSize() + ".jpg");
            }
            histories.clear();
            // Choosing histories: when histories are exported, every history of the observation is
            // taken, limited to the period's events when the content type is PERIOD. Otherwise one
            // state is taken: the one at or before the report's last event, or the latest when
            // there is no event.
            if (rep.exportWithHistories) {
                if (obs.getHistories() != null) {
                    // Export with all potentially relevant histories
                    for (CmsElement h : obs.getHistories()) {
                        if (h != null) {
                            long eventId = ((CmsHistory) h).getEventId();
                            if (rep.contentType == CmsReport.Content.PERIOD) {
                                ArrayList<Long> eventids = rep.getPeriodEventIds(); // get the ids of the period
                                if (eventids.contains(eventId)) {
                                    histories.add((CmsHistory) h);
                                }
                            } else {
                                histories.add((CmsHistory) h);
                            }

                        }
                    }
                }
            } else {
                // export only with Histories on date (selected event if one is selected) -> no histories on periods!
                CmsEvent e = rep.getLastEvent();
                CmsHistory h;
                if (e == null) {
                    // all observations with latest state
                    h = obs.getLatestHistory();
                } else {
                    // state of the observation in the last event or before
                    h = obs.getHistoryOrBefore(e);
                }
                if (h != null) {
                    histories.add(h);
                }
            }
            // Outside PERIOD, an element without any history still gets one row through the
            // project's default history. In PERIOD, an observation with no history in the period
            // produces no row at all.
            if (histories.isEmpty() && rep.contentType != CmsReport.Content.PERIOD) {
                histories.add((CmsHistory) project.getDefaultElement("history"));
            }
            for (CmsHistory hist : histories) {
                // One table row per chosen history. applyHistory overwrites the observation's
                // current values, so every cell below shows that history's state.
                obs.applyHistory(hist); // sets default from location obs and actual from history
                // Position: the location's full number, then a dot and the observation number when
                // the observation id is not negative, e.g. "A3" and "7" give "A3.7". Empty without
                // a location.
                table.addCell(createPdfCell(loc == null ? "" : loc.getFullNumber() + (obs.getId() >= 0 ? "." + obs.getAttributeValue("number") : ""), true, formatTable, 1, 2));  // Pos
                StringBuilder infoText = new StringBuilder();
                // When histories are exported, each row starts with the event title. Events are
                // looked up in the cache first and added to it on first load.
                if (rep.exportWithHistories) {
                    long idEvent = hist.getEventId();
                    if (events.containsKey(idEvent)) {
                        ev = events.get(idEvent);
                    } else {
                        ev = hist.getEvent();
                        if (ev != null) {
                            events.put(ev.getId(), ev);
                        }
                    }
                    if (ev != null) {
                        infoText.append("Ereignis: ").append(ev.getTitle()).append(("\n"));
                    }
                }
                // location
                if (loc != null) {
                    // Location line: the title, then " / " and the plan title when a plan is
                    // linked. When the plan has a building, its title comes first in brackets,
                    // e.g. "Raum 1 / [Haus B] EG".
                    infoText.append(loc.getAttributeValue("title") + (loc.getRelationAttribute("plan").isEmpty() ? "" : (" / " + (planHasBuilding ? ("[" + plan.getRelationAttribute("building").getFirstElementTitle() + "] ") : "") + loc.getRelationAttribute("plan").getFirstElementTitle())));
                    infoText.append("\n");
                    ArrayList<ThemisAttribute> atts = new ArrayList<>();
                    // The other location attributes in use follow. Title, building and plan are
                    // skipped because the line above already shows them.
                    for (ThemisAttribute att : app.getSettings().getLocationAttributesUsed()) {
                        switch (att.getCmsCode()) {
                            case "title":  // schon oben hinzugefügt
                            case "building":  // schon oben hinzugefügt
                            case "plan":  // schon oben hinzugefügt
                                break;
                            default:
                                atts.add(att);
                        }
                    }
                    String otherAtts = ThemisUtil.toString(loc, "", "\n", false, atts, false);  // Alle (anderen) Standortinfos Gegenstand
                    infoText.append(otherAtts).append("\n");
                }
                // observation
                infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));  // Beobachtung
                table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));  // Beobachtung
                // A row for an observation with a non-negative id shows its creation date, the
                // history's event date and, if present, the due date. Types 1 or 4 that are done
                // also show the done date when status is in use. A negative id leaves the cell
                // blank.
                if (obs.getId() >= 0) {
                    String dateText
                            = "Erstellt: " + obs.getAttributeValue("creationdate") + "\n"
                            + "Kontrolliert: " + hist.getAttributeValue("eventdate");
                    if (hist.hasAttributeValue("duedate")) {
                        dateText += "\n" + (obs.isOfType(2) ? "Termin: " : "Termin: ") + hist.getAttributeValue("duedate");  // "Kontrolltermin" wäre in diesem Zusammenhang zu lang
                    }
                    if (useStatus && obs.getBooleanAttribute("done").isSet() && (obs.isOfType(1) || obs.isOfType(4))) {
                        dateText += "\nErledigt: " + obs.getAttributeValue("donedate");
                    }
                    table.addCell(createPdfCell(dateText, true, formatTable, 2, 2));  // Datum Text
                } else {
                    table.addCell(createPdfCell("", true, formatTable, 2, 2));   // Standortbezogene Beobachtung ohne Datum
                }
                if (hasPlans) {
                    // The plan cell gets the snippet image sized to the plan column minus twice
                    // imagePadding. This centimetre value falls under the 50 threshold of
                    // createImageCell, so it is read as cm. A missing file gives an empty cell.
                    if (planSnippetfile != null && planSnippetfile.isFile()) {
                        createImageCell(null, null, planSnippetfile, colWidthCm[3] - 2f * imagePadding, null);  // Bild hinzufügen
                        table.addCell(tableCell);                                                   // Tabellenzelle mit Bild übernehmen
                    } else {
                        table.addCell(createPdfCell("", true, formatTable, 2, 2));             // Falls kein PlanSnippet dann leere Zelle
                    }
                }
                if (obs.getId() >= 0) {
                    String obstype = "";
                    // Type ids 1 to 4 select the configured term; any other id leaves the type
                    // text empty.
                    switch ((int) obs.getKeyAttribute("type").getId()) {
                        case 1:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
                            break;
                        case 2:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
                            break;
                        case 3:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
                            break;
                        case 4:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
                            break;
                    }
                    Color bgColor = null;
                    // Type 1 (when status is in use) and type 4 also show the done or open text,
                    // on light green when done and on the defect colour when open. Other types
                    // show only the type text, with no background.
                    if ((useStatus && obs.isOfType(1)) || obs.isOfType(4)) {
                        statusText = obstype + ("".equals(obstype) ? "" : "\n") + (obs.getBooleanAttribute("done").isSet() ? rep.textStatusDone : rep.textStatusOpen);
                        if (obs.getBooleanAttribute("done").isSet()) {
                            bgColor = ThemisColors.lightgreen;
                        } else {
                            bgColor = ThemisColors.COLOR_DEFECT;
                        }
                    } else {
                        statusText = obstype;
                    }
                    table.addCell(createPdfCell(statusText, formatTable, 1f, 1, 2, bgColor, null, 5f));  // Status: Typ und Erledigt / Nicht erledigt
                } else {
                    table.addCell(createPdfCell("", true, formatTable, 2, 2));   // Status
                }
                table.completeRow();

                // Add all associated images to a cell
                ArrayList<UploadItem> imageUploadItems = ExportUtil.getImages(rep, loc, obs, hist);
                // All images of location, observation and history go into a full-width row right
                // under the data row. If an image fails, the error is logged, the image row is
                // dropped and the table continues.
                try {
                    addImageRow(imageUploadItems, table);
                } catch (BadElementException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                } catch (IOException ex) {
                    ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                }
                counter++;
            }
            // One progress step per id, however many history rows it produced.
            progress.progress(++progressCounter);
        }

        // The table is added only once all rows are done, followed by an empty spacer paragraph.
        document.add(table);
        document.add(createParagraph("", formatText));

    }

    public void createDocumentList() throws DocumentException {
        progress.progress("Dokumentenliste wird erstellt");
        ArrayList<CmsElementSummary> documents = project.getDocuments();
        // Without project documents a "Keine Einträge" heading is printed instead of a table.
        if (documents == null || documents.isEmpty()) {
            document.add(createParagraph("Keine Einträge", formatHeading2));
        } else {
            //___________________________________________ INIT TABLE _____________________________
            int[] widths = new int[]{10, 6, 10, 10};                              // relative Spaltenbreiten
            // Widths 10:6:10:10 sum to 36. On 17 cm that is about 4.72, 2.83, 4.72 and 4.72 cm.
            int totalWidthObs = 0;
            for (int w : widths) {
                totalWidthObs += w;
            }

            float pageWidth = getPageWidth(); // Seitenbreite in cm - für Tabellenbreite
            float[] colWidthCm = new float[widths.length];
            for (int i = 0; i < widths.length; i++) {
                colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;  // in cm
            }

            List<PdfPCell> headerCells = new ArrayList<>();
            headerCells.add(createPdfCell("Titel", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Beschreibung", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Dateien", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));

            createTable(colWidthCm, 1);
            addHeader(headerCells, table);

            // Collect all documents
            HashMap<String, ArrayList<CmsInfo>> documentMap = new HashMap<>();  // mapping from documenttype to documents
            ArrayList<String> documentTypes = new ArrayList<>();

            // alle Dokumente laden
            for (CmsElementSummary ele : documents) {
                CmsInfo doc = (CmsInfo) project.loadElement(ele.getId(), project.getUser());

                // Sort out documents by document type
                String type = doc.getKeyAttribute("documenttype").getValue();
                // Documents are grouped by the value of their "documenttype" key, and a null value
                // is grouped under the empty string. Groups keep the order in which their type
                // first appears, and documents within a group keep the project's order.
                if (type == null) {
                    type = "";
                }
                if (!documentTypes.contains(type)) {
                    documentTypes.add(type);
                }

                // getOrDefault followed by put stores each type's list in the map with its first
                // document; later documents of that type extend the same list.
                ArrayList<CmsInfo> docs = documentMap.getOrDefault(type, new ArrayList<>());
                docs.add(doc);
                documentMap.put(type, docs);
            }
            // add all documents to a table
            if (documentMap.isEmpty()) {
                LayoutCell l = new LayoutCell(null);
                l.setSpan(widths.length);
                table.addCell(createPdfCell("Keine Dokumente", l, null, null));
                table.completeRow();
                document.add(table);
                return;
            }

            // Type subheadings are shown unless the only type is the empty one. Types "Plan" and
            // "" give two headings, the second blank; a lone "" gives none.
            boolean showDocumentType = documentTypes.size() > 1 || !"".equals(documentTypes.get(0));

            for (String type : documentTypes) {
                // add a subheading per document type
                if (showDocumentType) {
                    LayoutCell l = new LayoutCell(null);
                    l.setSpan(widths.length);
                    // The heading row spans all four columns on a light grey background.
                    table.addCell(createPdfCell(type, l, Color.LIGHT_GRAY, null));
                    table.completeRow();
                }

                ArrayList<CmsInfo> docs = documentMap.get(type);
                for (CmsInfo doc : docs) {
                    table.addCell(createPdfCell(doc.getAttributeValue("title"), true, formatTable, 0, 2));  // title
                    table.addCell(createPdfCell(doc.getAttributeValue("date"), true, formatTable, 0, 2));  // date
                    table.addCell(createPdfCell(doc.getAttributeValue("comment"), true, formatTable, 0, 2));  // comment
                    // upload items
                    StringBuilder files = new StringBuilder();
                    // File names are listed one per line, each starting with "- ", e.g. two files
                    // give "- a.pdf", a newline, then "- b.pdf".
                    boolean first = true;
                    for (UploadItem item : doc.getUploadAttribute("files").getUploadItems()) {
                        files.append(first ? "- " : "\n- ").append(item.getName());
                        first = false;
                    }
                    table.addCell(createPdfCell(files.toString(), true, formatTable, 0, 2));  // file names
                    table.completeRow();
                }
            }
            document.add(table);
            document.add(createParagraph("", formatText));
        }
    }

    public void createContactList() throws DocumentException {
        progress.progress("Kontaktliste wird erstellt");
        ArrayList<CmsBasicElement> contactlist = project.getContacts();

        // An empty contact list prints "Keine Einträge" instead of a table.
        if (contactlist.isEmpty()) {
            document.add(createParagraph("Keine Einträge", formatHeading2));
        } else {
            //___________________________________________ INIT TABLE _____________________________
            int[] widths = new int[]{10, 10, 10};                              // relative Spaltenbreiten
            // Three equal columns, each a third of the text width.
            int totalWidthObs = 0;
            for (int w : widths) {
                totalWidthObs += w;
            }

            float pageWidth = getPageWidth(); // Seitenbreite in cm - für Tabellenbreite
            float[] colWidthCm = new float[widths.length];
            for (int i = 0; i < widths.length; i++) {
                colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;  // in cm
            }

            List<PdfPCell> headerCells = new ArrayList<>();
            headerCells.add(createPdfCell("Name", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("E-Mail", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));
            headerCells.add(createPdfCell("Telefon", formatTableHeader, 1f, Paragraph.ALIGN_CENTER, 2, Color.lightGray, null, 5f));

            createTable(colWidthCm, 1);
            addHeader(headerCells, table);
            ArrayList<CmsCompany> contacts = new ArrayList<>();
            // Each contact is loaded in full by id, from a second getContacts call, and cast to
            // CmsCompany. Its name, email and tel attributes become the three cells.
            for (CmsBasicElement ele : project.getContacts()) {
                CmsCompany contact = (CmsCompany) project.loadElement(ele.getId(), project.getUser());
                contacts.add(contact);
            }
            // add all contacts to a table
            if (contacts.isEmpty()) {
                LayoutCell l = new LayoutCell(null);
                l.setSpan(widths.length);
                table.addCell(createPdfCell("Keine Kontakte", l, null, null));
                table.completeRow();
                document.add(table);
                return;
            }

            for (CmsCompany contact : contacts) {
                table.addCell(createPdfCell(contact.getAttributeValue("name"), true, formatTable, 0, 2));
                table.addCell(createPdfCell(contact.getAttributeValue("email"), true, formatTable, 0, 2));
                table.addCell(createPdfCell(contact.getAttributeValue("tel"), true, formatTable, 0, 2));
                table.completeRow();
            }
            document.add(table);
            document.add(createParagraph("", formatText));
        }
    }

    /**
     * Section - the filled-in form of the report event or the latest one
     *
     * @param f the form
     * @throws DocumentException
     */
    public void createForm(CmsFormular f) throws DocumentException {
        // Widths 10:100:60 sum to 170: a narrow indent column, a wide label column and a value
        // column. On 17 cm that is 1, 10 and 6 cm.
        int[] widths = new int[]{10, 100, 60};  // relative Breiten
        int totalWidthObs = 0;
        for (int w : widths) {
            totalWidthObs += w;
        }
        float pageWidth = getPageWidth(); // Seitenbreite in cm - für Tabellenbreite
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;  // in cm
        }

        CmsFormularHistory fh;
        // The filled form comes from the report's event when there is one, otherwise from the
        // latest filled version. With neither, a notice replaces the form.
        if (rep.hasEvent()) {
            fh = f.getFormHistory(rep.event);
        } else {
            fh = f.getLatestFormHistory();
        }

        if (fh == null) {
            document.add(createParagraph("Kein ausgefülltes Formular verfügbar", formatText));
        } else {
            // No header rows, so nothing repeats on later pages.
            createTable(colWidthCm, 0);
            PdfParagraphFormat fmt = formatSmall;
            int row = 0;
            for (FormItem item : fh.getItems()) {
                // Items whose condition fails add no cells, and neither do items of a type not
                // listed below.
                if (item.checkCondition()) {
                    switch (item.getType()) {
                        case "info": {
                            // Info lines and both heading levels span all three columns; the
                            // headings use the heading formats.
                            PdfPCell c = createPdfCell(item.getLabel(), false, fmt, Paragraph.ALIGN_LEFT, 2);
                            c.setColspan(3);
                            table.addCell(c);
                            break;
                        }
                        case "heading1": {
                            PdfPCell c = createPdfCell(item.getLabel(), false, formatHeading1, Paragraph.ALIGN_LEFT, 2);
                            c.setColspan(3);
                            table.addCell(c);
                            break;
                        }
                        case "heading2": {
                            PdfPCell c = createPdfCell(item.getLabel(), false, formatHeading2, Paragraph.ALIGN_LEFT, 2);
                            c.setColspan(3);
                            table.addCell(c);
                            break;
                        }
                        case "checkbox": {
                            // checkbox
                            String v = item.getValue();
                            // An empty checkbox value prints as "O". The value is upper-cased and
                            // put before the label, so "x" becomes "X  Label".
                            if (v == null || "".equals(v)) {
                                v = "O";
                            }
                            PdfPCell c = createPdfCell(v.toUpperCase() + "  " + item.getLabel(), false, fmt, Paragraph.ALIGN_LEFT, 2);
                            c.setColspan(3);
                            table.addCell(c);
                            break;
                        }
                        case "text": // Text (mehrzeilig)
                        case "longtext": {
                            // Long text
                            PdfPCell c = createPdfCell(item.getLabel(), false, fmt, Paragraph.ALIGN_LEFT, 2);
                            // Multi-line text gets its label on a full-width row of its own, then
                            // the value in the last two columns after a blank indent cell.
                            c.setColspan(3);
                            table.addCell(c);
                            table.completeRow();
                            c = createPdfCell("", false, fmt, Paragraph.ALIGN_LEFT, 2);
                            table.addCell(c);
                            c = createPdfCell(item.getValue(), false, fmt, Paragraph.ALIGN_LEFT, 2);
                            c.setColspan(2);
                            table.addCell(c);
                            break;
                        }
                        case "date":  // Datum
                        case "select":  // Auswahl
                        case "shorttext": {
                            // Short text
                            PdfPCell c = createPdfCell(item.getLabel(), false, fmt, Paragraph.ALIGN_LEFT, 2);
                            // Short values share one row: the label over the first two columns,
                            // the value in the third.
                            c.setColspan(2);
                            table.addCell(c);
                            c = createPdfCell(item.getValue(), false, fmt, Paragraph.ALIGN_LEFT, 2);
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
    }

    //___________________________________ HELPER ________________________________
    /**
     * Paragraph hinzufügen (sollte immer für ALLE Inhalte hier verwendet werden
     * - auf jeden Fall aber für Paragraphen, die auf eine neue Seite
     * schreiben!!)
     *
     * @param e
     */
    protected void addToDocument(Element e) {
        // Null elements are ignored, and a DocumentException is logged, not thrown, so one failing
        // element does not end the export.
        try {
            if (e != null) {
                document.add(e);
            }
        } catch (DocumentException ex) {
            project.getLogger().severe("Error while adding content to PDF: " + ex.getMessage());
        }
    }

    /**
     * Paragraph mit übergebener Formatierung erzeugen!
     *
     * @param content
     * @param fmt
     * @return
     */
    protected Paragraph createParagraph(String content, PdfParagraphFormat fmt) {
        // Font and spacing before and after all come from the format, so formatHeading1 puts 32
        // points above and 20 below the text.
        Paragraph paragraph = new Paragraph(content, fmt.font);
        paragraph.setSpacingBefore(fmt.spacingBefore);
        paragraph.setSpacingAfter(fmt.spacingAfter);
        return paragraph;
    }

    //_______________________________ FORMATIERTE CELLS BEI TABELLEN ERZEUGEN
    /**
     * Tabellenzelle für Text erzeugen mit dem übergebenen Layout
     *
     * @param c
     * @param l
     * @param cBG
     * @param cFG
     * @return
     */
    protected PdfPCell createPdfCell(String c, LayoutCell l, Color cBG, Color cFG) {
        // Delegates to createCell and returns the inherited tableCell it filled; the field points
        // at the same cell until the next one is created.
        createCell(c, l, cBG, cFG);
        return tableCell;
    }

    /**
     * Tabellenzelle für Text erzeugen mit als-Parameter übergebener
     * Formatierung
     *
     * @param content
     * @param border
     * @param fmt
     * @param align
     * @param indent
     * @return
     */
    protected PdfPCell createPdfCell(String content, boolean border, PdfParagraphFormat fmt, int align, int indent) {
        // The border flag maps to a width of 1 or 0 points, and padding is fixed at 5 points.
        return createPdfCell(content, fmt, border ? 1f : 0f, align, indent, null, null, 5f);
    }

    protected PdfPCell createPdfCell(ArrayList<Paragraph> paras, float borderwidth, int align, int indent, Color c, float padding) {
        // Builds a cell from several ready-made paragraphs, each keeping its own font and spacing.
        // Unlike the text overloads, it does not go through createCell.
        tableCell = new PdfPCell();
        tableCell.setBorderWidth(borderwidth);
        tableCell.setHorizontalAlignment(align);
        tableCell.setPadding(padding);
        // The padding includes the border width, and the line height uses the font's ascender and
        // descender.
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

    protected PdfPCell createPdfCell(String content, PdfParagraphFormat fmt, float borderwidth, int align, int indent, Color cBG, Color cFG, float padding) {
        // Only the font size is copied from fmt into a fresh layout, together with the border
        // width. Alignment, border and padding are then set again on the finished cell, replacing
        // what createCell chose, such as its default padding.
        LayoutCell l = new LayoutCell(null);
        l.setFontSize((int) fmt.font.getSize());
        l.setBorder(borderwidth);
        createCell(content, l, cBG, cFG);
        tableCell.setHorizontalAlignment(align);
        tableCell.setBorderWidth(borderwidth);
        tableCell.setPadding(padding);
        return tableCell;
    }

    /**
     * Create a cell for text (with padding etc.)
     *
     * @param c - Text
     * @param l - Layout
     * @param cBG - Background color
     * @param cFG - Foreground color (text color)
     */
    @Override
    protected void createCell(String c, LayoutCell l, Color cBG, Color cFG) {
        // Without a layout, text uses 9-point normal in fontFamily and no border. With a layout,
        // the style flags add up to the library's style bits, e.g. bold plus underline gives BOLD
        // + UNDERLINE, and size, border, alignment and span come from the layout; the family in
        // that branch is always Helvetica.
        tableCell = new PdfPCell();
        int align = Paragraph.ALIGN_LEFT;
        Font font = new Font(fontFamily, 9, Font.NORMAL);
        if (l != null) {
            int fontSpec = Font.NORMAL;
            int fontsize = 12;
            int fontfamily = Font.HELVETICA;
            fontSpec += (l.isFontBold() ? Font.BOLD : 0) + (l.isFontItalic() ? Font.ITALIC : 0) + (l.isFontUnderlined() ? Font.UNDERLINE : 0);
            fontsize = l.getFontSize();
            font = new Font(fontfamily, fontsize, fontSpec);
            if (l.hasBorder()) {
                tableCell.setBorderWidth(l.getBorder());
            } else {
                tableCell.setBorderWidth(0f);
            }
            switch (l.getAlign()) {
                case LEFT:
                    align = Paragraph.ALIGN_LEFT;
                    break;
                case CENTER:
                    align = Paragraph.ALIGN_CENTER;
                    break;
                case RIGHT:
                    align = Paragraph.ALIGN_RIGHT;
                    break;
            }
            tableCell.setHorizontalAlignment(align);
            tableCell.setColspan(l.getSpan());
        } else {
            tableCell.setBorderWidth(0f);
        }
        if (cBG != null) {
            tableCell.setBackgroundColor(cBG);
        }
        tableCell.setPadding(tableCellPadding);
        tableCell.setUseBorderPadding(true);
        tableCell.setUseAscender(true);
        tableCell.setUseDescender(true);
        if (c != null) {
            // A foreground colour equal to the background is ignored, so text never takes its own
            // background colour.
            if (cFG != null && !cFG.equals(cBG)) {
                font.setColor(cFG);
            }
            // A text cell holds one paragraph with paragraphSpacing before and after. Null text
            // leaves the cell empty, which the image cells build on.
            Paragraph p = new Paragraph(c, font);
            p.setSpacingAfter(paragraphSpacing);
            p.setSpacingBefore(paragraphSpacing);
            p.setAlignment(align);
            tableCell.addElement(p);
        }
        // Row height is kept in tenths of a centimetre: 25 becomes 2.5 cm through cmToPixel and
        // fixes the cell height. A negative height leaves the height automatic.
        LayoutRow r = l == null ? null : l.getRow();
        if (r != null) {
            int rowheight = r.getHeight();
            if (rowheight >= 0) {
                tableCell.setFixedHeight(ReportGenerator.cmToPixel(rowheight / 10f));
            }
        }
    }

    /**
     * Create a cell containing all given images in one paragraph
     *
     * @param l
     * @param imageUploadItems
     * @param imageWidth
     * @param cellWidth
     */
    @Override
    protected void createMultipleImageCell(LayoutCell l, ArrayList<ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {
        // Starts from an empty cell with the layout, then puts every image into one paragraph at
        // imageWidth cm, converted by cmToPixel. Spaces between images let the library wrap them
        // to the cell width, and images that fail to load are left out.
        tableCell = createPdfCell(null, l, null, null);
        int imagesPerLine = -1;
        if (imageWidth > 0) {
            imagesPerLine = (int) Math.floor(cellWidth / imageWidth);
        }
        if (imageUploadItems.size() > 0) {
            Paragraph p = new Paragraph();
            p.setSpacingAfter(imageSpacing);
            p.setSpacingBefore(imageSpacing);
            for (int ii = 0; ii < imageUploadItems.size(); ii++) {
                Image image = createImage(imageUploadItems.get(ii).item, (int) ReportGenerator.cmToPixel(imageWidth));
                if (image != null) {
                    // Each chunk is lifted by 4 * imageSpacing = 2.8 points and sets the line
                    // height to the image height.
                    p.add(new Chunk(image, 0, 4 * imageSpacing, true));
                    p.add(" ");
                }
            }
            tableCell.addElement(p);
        }
    }

    @Override
    protected void setCellColSpan(int cols) {
        // Acts on the last cell created and does nothing when none exists yet.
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
    protected void setCellForeground(Color c) {
        // Vordergrundfarbe wird bei PDF-Zellen nicht gesetzt
    }

    @Override
    protected void addCellToTable() {
        // Adds the last created cell to the current table. Does nothing when either one is
        // missing.
        if (table != null && tableCell != null) {
            table.addCell(tableCell);
        }
    }

    /**
     * Create a cell with a given image and optional drawings
     *
     * @param cell
     * @param drawings
     * @param imagefile
     * @param imageWidth
     * @param text
     */
    @Override
    protected void createImageCell(LayoutCell cell, ArrayList<SimpleGeometry> drawings, File imagefile, float imageWidth, String text) {
        // Starts from an empty cell; without a layout it gets a 1-point border.
        createCell(null, cell, null, null);

        if (cell == null) {
            tableCell.setBorderWidth(1);
        }
        try {
            // 50 or more is taken as points, anything smaller as centimetres: 7 means 7 cm, and
            // 120 means 120 points.
            int imageWidthPixel = imageWidth >= 50 ? (int) imageWidth : (int) ReportGenerator.cmToPixel(imageWidth); // Werte ab 50 gelten als Pixel, sonst als cm
            Image img = createImage(drawings, imagefile, imageWidthPixel, text);
            if (img != null) {
                Paragraph p = new Paragraph();
                p.setSpacingAfter(imageSpacing);
                p.setSpacingBefore(imageSpacing);
                p.add(new Chunk(img, 0, 0, true));
                tableCell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
                tableCell.addElement(p);
            }
        } catch (Exception e) {
            // On any failure the cell shows the localised image-missing text in angle brackets
            // instead of the image, and the row keeps its cell.
            tableCell.addElement(new Paragraph("<" + project.getResourceText("error.image-missing", app.getLocale()) + ">"));
        }
    }

    /**
     * Create an image from the Attachment AND with display(resizing) using the
     * ImagePanel-method
     *
     * @param item
     * @return
     */
    public Image createImage(UploadItem item) {
        // The width comes from the item's "width" property, or -1 when it is missing or cannot be
        // parsed. addImageRow writes that property before calling here.
        int w = Util.parseInt(item.getProperty("width", "-1"), -1);
        return createImage(item, w);
    }

    public Image createImage(UploadItem item, int imageWidth) {
        ph.getImageNumber(item);
        // Drawings stored for this upload are painted over the image, and the item's "date"
        // property becomes the optional text stamped on it.
        return createImage(ThemisApplication.getInstance().getProject().getDrawings(item.getId()), item.getFile(), imageWidth, item.getProperty("date", null));
    }

    public Image createImage(UploadItem item, double imageWidthCM) {
        ph.getImageNumber(item);
        return createImage(ThemisApplication.getInstance().getProject().getDrawings(item.getId()), item.getFile(), imageWidthCM, item.getProperty("date", null));
    }

    /**
     * Create an image from the given files AND with display(resizing) using the
     * ImagePanel-method
     *
     * @param drawings
     * @param imagefile
     * @param text
     * @return
     */
    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, String text) {
        return createImage(drawings, imagefile, -1, text);
    }

    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, double longSideCM, String text) {
        // Converts centimetres to points at 72 per 2.54 cm, truncated: 6 cm gives 170.
        int px = (int) (72 * longSideCM / 2.54);
        return createImage(drawings, imagefile, px, text);
    }

    /**
     * Create an image from the given files AND with display(resizing) using the
     * ImagePanel-method
     *
     * @param drawings
     * @param imagefile
     * @param longSide
     * @param text
     * @return
     */
    public Image createImage(ArrayList<SimpleGeometry> drawings, File imagefile, int longSide, String text) {
        // Returns null unless the file exists as a regular file. The long side, in points, becomes
        // a raster size at the report's image resolution: 170 points at 150 dpi gives 354 pixels.
        // Without a long side the raster size is 0.
        if (imagefile != null && imagefile.isFile()) {
            int compressionValue = rep.getPdfCompressionValue();
            int dpi = rep.getPdfImageResolution();
            int imagePixel = longSide > 0 ? (int) (dpi * longSide / 72f) : 0;
            Image img = null;
            try {
                // The image is drawn through an ImagePanel so the drawings are painted over it,
                // each with line width 20, before it is turned into a raster image.
                ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
                panel.setBackgroundImage(imagefile);
                if (drawings != null) {
                    for (SimpleGeometry geometry : drawings) {
                        geometry.getDisplay().setLinewidth(20);
                        panel.addGeometry(geometry);
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                BufferedImage bi = Util.resizeImageOnLongSide(panel.getAsBufferedImage(), imagePixel);
                // When enabled and text is present, the text is drawn in red bold near the
                // top-left corner at one twelfth of the shorter side; a 354 x 265 image gets a
                // 22-pixel font.
                if (rep.showDateInImage) {
                    if (text != null && !"".equals(text)) {
                        int px = Math.min(bi.getHeight(), bi.getWidth());
                        int fontsize = px / 12;
                        Graphics2D gO = bi.createGraphics();
                        gO.setColor(Color.red);
                        java.awt.Font font = new java.awt.Font("Arial", java.awt.Font.BOLD, fontsize);
                        gO.setFont(font);
                        gO.drawString(text, 2, 2 + fontsize);
                    }
                }

                // Encoded as JPEG in memory and read back as a PDF image.
                ImageIO.write(bi, "jpg", baos);
                baos.flush();
                img = Image.getInstance(baos.toByteArray());
                baos.close();

                float ratio = img.getHeight() / img.getWidth();
                // With a long side, the image is scaled so its longer edge measures exactly
                // longSide points: 354 pixels scaled to 170 points is 48 per cent. Without one,
                // only portrait images are reduced to IMG_SCALE per cent, and landscape images
                // keep their native size.
                if (longSide > 0) {
                    float imgLongSide = img.getWidth() > img.getHeight() ? img.getWidth() : img.getHeight();
                    float scale = longSide / imgLongSide;
                    img.scalePercent(100f * scale);
                } else {
                    if (ratio > 1f) {
                        img.scalePercent(IMG_SCALE);
                    }
                }
            } catch (BadElementException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            } catch (IOException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            } catch (Exception ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            }
            return img;
        }
        return null;
    }

    //------------------------------------------------------------------------------    
    public PdfPTable table = null;

    @Override
    protected boolean hasTable() {
        return table != null;
    }

    /**
     * write the current table to the document
     */
    @Override
    protected void addTable() {
        try {
            // Puts 20 points below the table, then adds it. The table field still points at it, so
            // hasTable() keeps reporting true.
            if (table != null) {
                table.setSpacingAfter(20);
                document.add(table);
            }
        } catch (DocumentException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     *
     * @param txt the report text
     */
    @Override
    protected void addParagraph(String txt) {
        try {
            document.add(createParagraph(txt, formatText));
        } catch (DocumentException e) {
        }
    }

    /**
     * create a new table
     *
     * @param widths - the predefined column widths
     * @param headerRows - the number of header rows
     * @param keepTogether - protect the table from being split
     */
    @Override
    protected void createTable(float[] widths, int headerRows, boolean keepTogether) {
        // Replaces the current table with a new full-width, left-aligned one with one column per
        // width. headerRows rows repeat on every page, and keepTogether asks the library not to
        // split it. Widths only count relative to each other, so centimetre values work as
        // proportions.
        try {
            table = new PdfPTable(widths.length);
            table.setWidthPercentage(100);
            table.setWidths(widths);
            table.setHeaderRows(headerRows);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.setKeepTogether(keepTogether);
        } catch (DocumentException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * add a row of images to the table
     *
     * @param imageUploadItems - the image to add
     * @param table - the target table
     */
    protected void addImageRow(List<UploadItem> imageUploadItems, PdfPTable table) throws BadElementException, IOException {
        // Images share the table width, each taking 95 per cent of an equal share: 17 cm at 3 per
        // row gives 17 / 3 * 0.95 = 5.38 cm, about 152 points. A new paragraph starts after every
        // numberOfImagesPerRow images, so image 4 at three per row opens the second line.
        int numberOfImagesPerRow = rep.getNumberOfImagesPerRow();
        float paragraphWidth = getPageWidth();  // in cm
        float widthPercentage = table.getWidthPercentage();
        float tableWidth = widthPercentage * paragraphWidth / 100f;
        float imageWidthCm = 0.95f * (tableWidth / numberOfImagesPerRow);
        int imageWidthPixel = (int) (72f * imageWidthCm / 2.54);

        // With no images nothing is added, so rows without images get no empty cell.
        if (imageUploadItems.size() > 0) {
            PdfPCell cell = createPdfCell("", true, formatTable, 2, 2);
            cell.setColspan(table.getNumberOfColumns());

            Paragraph p = new Paragraph();
            int imageRowSpacing = 5;
            p.setSpacingAfter(imageRowSpacing);

            for (int ii = 0; ii < imageUploadItems.size(); ii++) {
                if (ii % numberOfImagesPerRow == 0 && ii != 0) {
                    cell.addElement(p);
                    p = new Paragraph();
                    p.setSpacingAfter(imageRowSpacing);
                }
                // The computed width is written into each item's "width" property, which
                // createImage(UploadItem) then reads. The item keeps this value afterwards.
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
        // Acts only on the table field and does nothing when there is no current table.
        if (table != null) {
            table.completeRow();
        }
    }

    /**
     * Set the header row of an existing table
     *
     * @param cells - the header cells
     * @param table - the table where the header should be inserted
     */
    protected void addHeader(List<PdfPCell> cells, PdfPTable table) {
        // Header cells fill one row, which completeRow pads. Used with createTable's header row
        // count, they repeat on every page.
        if (cells != null && cells.size() > 0) {
            for (PdfPCell cell : cells) {
                table.addCell(cell);
            }
            table.completeRow();
        }
    }

    //___________________________________ HELPER ________________________________
    @Override
    protected float getPageWidth() {
        // Usable width in cm: page width minus both margins, converted at 2.54 / 72. An A4
        // portrait page of 595 points with two 56.7-point margins gives about 16.99 cm.
        return 2.54f * (document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin()) / 72f;  // page width in cm - image and table width
    }

    @Override
    protected void addPagebreak() {
        document.newPage();
    }

    //_______________________________ CELL LAYOUTS
    public LayoutCell getCellLayout() {
        return cellLayout;
    }

    public LayoutCell getCellLayoutNoBorder() {
        return cellLayoutNoBorder;
    }

    //_____________________________ HELPER VARIABLES FÜR Beobachtungen
    /**
     * Collects all open tasks that have not yet been in the report
     *
     * @param excludeIds ids that should not be collected
     * @return the ids of all open tasks.
     */
    public ArrayList<Long> getOpenTasks(ArrayList<Long> excludeIds) {
        // Collects the observation ids that the filter set by setMangelFilter returns. Only
        // positive ids are kept, each once, in filter order, minus excludeIds; a null exclusion
        // list counts as empty.
        if (excludeIds == null) {
            excludeIds = new ArrayList<>();
        }
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
        filter.setTriggerEnabled(false);
        filter.setMangelFilter();
        List<DataRecord> recs = filter.getFilteredObservations(null, null);
        ArrayList<Long> observationIds = new ArrayList<>();
        for (DataRecord rec : recs) {
            long id = rec.getLong("observationid");
            if (id > 0 && !observationIds.contains(id) && !excludeIds.contains(id)) {
                observationIds.add(id);
            }
        }
        return observationIds;
    }

    /**
     * Collects the current report content object ids (locations and
     * observations) with one or more filters
     *
     * @return the list of observationids sorted
     */
    public ArrayList<Long> getElementIdsFromFilter() {
        // Uses the report's own filter, or the application's current filter when the report has
        // none, so the result can follow the user's current filter settings.
        ThemisFilter filter = rep.filter;
        if (filter == null) {
            filter = ThemisApplication.getInstance().getFilter();
        }
        return getFilteredElementIds(filter);
    }

    /**
     * Collects the current report content object ids (locations and
     * observations) according to an event
     *
     * @param event
     * @return the list of observationids and location ids
     */
    public ArrayList<Long> getElementIdsFromEvent(CmsEvent event) {
        // A null event gives an empty list. Otherwise a fresh filter with triggers off is limited
        // to the event's id.
        if (event == null) {
            return new ArrayList<>();
        }
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
        filter.setTriggerEnabled(false);
        filter.getEventId().setItem(event.getId(), this);
        ArrayList<Long> ids = getFilteredElementIds(filter);

        return ids;
    }

    private ArrayList<Long> getFilteredElementIds(ThemisFilter filter) {
        // A record is an observation when observationid is positive and otherwise a location,
        // identified by meta_id. Ids keep the order from rep.getSortSql, and later duplicates are
        // dropped. Every record's meta_id also goes into locationIds, so plan snippets are
        // prepared for each of them. The local list is new and leaves the elementIds field
        // untouched.
        List<DataRecord> recs = filter.getFilteredElements(rep.getSortSql(), null);
        ArrayList<Long> elementIds = new ArrayList<>();
        for (DataRecord rec : recs) {
            long id = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");
            if (id > 0) {
                if (!elementIds.contains(id)) {
                    elementIds.add(id);
                }
            } else {
                if (!elementIds.contains(idloc)) {
                    elementIds.add(idloc);
                }
            }

            if (!locationIds.contains(idloc)) {
                locationIds.add(idloc);
            }
        }
        return elementIds;
    }

    /**
     * Get a Single observation add it to the elementIds list (just this single
     * observation
     *
     * @param id the id of the observation
     */
    public CmsObservation setSingleObservation(long id) {
        // Replaces the element list with this single id and returns the loaded observation; the
        // cast requires the id to name an observation.
        elementIds.clear();
        elementIds.add(id);
        CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
        return obs;
    }

    /**
     * Write observation ids into a list
     *
     * @param ids
     */
    public void setObservations(ArrayList<Long> ids) {
        // Replaces the list's contents instead of merging, and the field keeps its own list
        // object.
        elementIds.clear();
        elementIds.addAll(ids);
    }

    /**
     * Returns the field's list itself, so changes made by the caller show up here.
     */
    public ArrayList<Long> getElementList() {
        return elementIds;
    }

    public ArrayList<Long> getContentIds() {
        ArrayList<Long> ids = new ArrayList<>();
        // Dispatches on the report content type; any type not listed returns an empty list.
        switch (rep.contentType) {
            // FILTER
            case FILTER:
                ids = getElementIdsFromFilter();
                break;
            // EVENT
            case EVENT:
                ids = getElementIdsFromEvent(rep.event);
                break;
            // SELECTION
            case SELECTION:
                // Selection mode takes the selected observations plus each selected location not
                // among the ids getRelationIds returns for them over "locationobservation". If
                // that call returns 5 for selected observation 10 while locations 5 and 7 are
                // selected, the ids are [10, 7]. Both the selected and the related locations go
                // into locationIds.
                ids = project.getSelectionManager().getSelectedObservationIds();
                ArrayList<Long> locIds = project.getSelectionManager().getSelectedLocationIds();
                ArrayList<Long> locObsIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
                for (long id : locIds) {
                    if (!locObsIds.contains(id)) {
                        ids.add(id);
                    }
                }
                locIds.addAll(locObsIds);
                for (long id : locIds) {
                    if (!locationIds.contains(id)) {
                        locationIds.add(id);
                    }
                }
                break;
            case PERIOD:
                // Period mode filters by the report's event date range, with triggers off.
                ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance(), false);
                filter.setTriggerEnabled(false);
                filter.setEventRange(rep.getPeriodFromDate(), rep.getPeriodUntilDate(), this);
                ids = getFilteredElementIds(filter);
                break;
        }
        return ids;
    }

}
