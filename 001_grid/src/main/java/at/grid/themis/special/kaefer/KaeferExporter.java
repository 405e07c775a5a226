/*
 * Builds an A4 PDF report of the current project and writes it to a given file: a logo and title
 * block, then one page per location listing its observations with number, description and up to
 * two photos. exportToPdf drives the whole run, buffering the PDF in memory and copying it to the
 * file only after the document is closed. The paragraph and cell helpers turn text and image paths
 * into styled iText elements with the same padding settings, and put a localized placeholder cell
 * in place of any image that fails to load. The inner PageEvent stamps the header and footer text,
 * which exportToPdf sets before adding content, onto every finished page.
 */
package at.grid.themis.special.kaefer;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.report.PdfParagraphFormat;
import at.grid.util.Util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class KaeferExporter {

    /**
     * Holds the finished PDF bytes; exportToPdf replaces it with a fresh buffer on each call.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    /**
     * Created by exportToPdf; insertImage adds to it, so it needs a document that is still open
     * and is null before the first export.
     */
    Document document = null;
    PageEvent pageEvent = new PageEvent();
    int fontFamily = Font.HELVETICA;
    /**
     * Each format pairs a font with spacing before and after, in points; createParagraph applies
     * both, while table cells use only the font.
     */
    PdfParagraphFormat formatText = new PdfParagraphFormat(new Font(fontFamily, 11, Font.NORMAL), 4, 4);
    PdfParagraphFormat formatTableHeader = new PdfParagraphFormat(new Font(fontFamily, 9, Font.BOLD), 2, 2);
    PdfParagraphFormat formatTable = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 2, 2);
    PdfParagraphFormat formatTableSmall = new PdfParagraphFormat(new Font(fontFamily, 7, Font.NORMAL), 2, 2);
    PdfParagraphFormat formatBold = new PdfParagraphFormat(new Font(fontFamily, 11, Font.BOLD), 4, 4);
    PdfParagraphFormat formatSmall = new PdfParagraphFormat(new Font(fontFamily, 10, Font.NORMAL), 4, 4);
    PdfParagraphFormat formatFooter = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 0, 0);
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    private ArrayList<Long> observationIds = new ArrayList<Long>();
    private ArrayList<Long> locationIds = new ArrayList<Long>();

    public KaeferExporter() {
    }

    /**
     * Runs in a fixed order: open the writer, set header and footer, add the logo and title table,
     * add one table per location, close, then copy the buffer to f; any failure after open is
     * rethrown as a DocumentException.
     */
    public void exportToPdf(File f, CmsUser user) throws DocumentException {

        CmsProject projectElement = project.getProjectElement();
        
        document = new Document(PageSize.A4);
        fos = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(document, fos);

        writer.setPageEvent(pageEvent);

        // Sets left, right, top and bottom margins, so on A4 (595 x 842 pt) the text area spans x
        // 50 to 545 and y 25 to 817.
        document.setMargins(50, 50, 25, 25);
        document.open();

        try {

            // Set before the first page ends, so onEndPage already prints them on page one.
            pageEvent.setHeader("Projekt: " + projectElement.getTitle());
            pageEvent.setFooter("erstellt mit der Software THEMIS, erstellt am " + Util.formatDate(new Date(), Util.DATETIME_READ, TimeZone.getDefault()));

            PdfContentByte canvas = writer.getDirectContent();
            canvas.saveState();
            
            Image img = Image.getInstance(getClass().getResource("themis-logo-4c.png"));
            img.scaleToFit(90, 60);
            // Scaled to at most 90 x 60 pt and pinned at x 450, y 800, which is the upper right
            // corner inside the top margin.
            img.setAbsolutePosition(450, 800);
            document.add(img);
            canvas.addImage(img);

            canvas.restoreState();

            // Two blank paragraphs push the title table below the logo.
            document.add(createParagraph(" ", formatText));
            document.add(createParagraph(" ", formatText));

            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            // Relative widths, so the label column gets 40/140, about 29 percent.
            table.setWidths(new int[]{40, 100});
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            
            table.addCell(createTableCell("Projekt:", false, formatText, Element.ALIGN_LEFT, 0));
            table.addCell(createTableCell(projectElement.getTitle(), false, formatBold, Element.ALIGN_LEFT, 0));
            table.completeRow();
            
            document.add(table);
            document.add(createParagraph(" ", formatText));
            
            ArrayList<CmsElementSummary> locations = project.getLocations();
            
            for(CmsElementSummary ele : locations){

                // Each location starts on its own page.
                document.newPage();
                
                CmsLocation location = (CmsLocation) ele.getElement();
                
                PdfPTable locationtable = new PdfPTable(3);
                locationtable.setWidthPercentage(100);
                // Relative widths 20:30:50; the number column and the first image share the left
                // half.
                locationtable.setWidths(new int[]{20, 30, 50});
                // No rows repeat when the table breaks across pages.
                locationtable.setHeaderRows(0);
                locationtable.setHorizontalAlignment(Element.ALIGN_LEFT);
                
                PdfPCell cell;
                
                // Location title, bordered, spanning all three columns.
                cell = createTableCell(location.getTitle(), true, formatText, Element.ALIGN_LEFT, 0);
                cell.setColspan(3);
                locationtable.addCell(cell);
                locationtable.completeRow();
                
                for (long obsId : location.getRelationAttribute("observations").getElementIds()){
                    
                    // Loaded with the project's current user.
                    CmsObservation observation = (CmsObservation) project.loadElement(obsId, project.getUser());

                    // Empty borderless full-width row as a spacer between observations.
                    cell = createTableCell("", false, formatText, Element.ALIGN_LEFT, 0);
                    cell.setColspan(3);
                    locationtable.addCell(cell);
                    locationtable.completeRow();


                    // Label joins the location's full number and the observation number, e.g. full
                    // number 3.1 and number 4 give "M 3.1.4".
                    locationtable.addCell(createTableCell("M " + location.getFullNumber() + "." + observation.getAttributeValue("number"), true, formatText, Element.ALIGN_LEFT, 0));
                    cell = createTableCell(observation.getAttributeValue("description"), true, formatText, Element.ALIGN_LEFT, 0);
                    cell.setColspan(2);
                    locationtable.addCell(cell);
                    locationtable.completeRow();
                    
                    // at most two images per observation, the first one spanning two columns
                    ArrayList<UploadItem> images = observation.getUploads(true);
                    int imagecount=0;
                    for (UploadItem item : images){
                        
                        // Uploads whose detail is 2 are skipped and do not count toward the two
                        // images.
                        if (item.getUploadDetail() != 2L){

                            cell = createImageCell(item.getAbsolutePath());
                            // The first image spans columns one and two and the second takes
                            // column three, so two images fill the three-column row.
                            if (imagecount==0)
                                cell.setColspan(2);
                            locationtable.addCell(cell);
                            imagecount++;
                        }
                        if (imagecount==2)
                            break;
                    }
                   // Finishes the image row, whether it holds zero, one or two images.
                   locationtable.completeRow();
                }

                document.add(locationtable);
            }
           
            // Closing flushes the whole PDF into fos; only then is it written to the file.
            document.close();

            FileOutputStream file = new FileOutputStream(f);
            fos.writeTo(file);
            file.close();


        } catch (Exception e) {
            throw new DocumentException(e);
        }
    }

   /**
    * Applies the format's font and its spacing before and after.
    */
   protected Paragraph createParagraph(String content, PdfParagraphFormat fmt) {
        Paragraph paragraph = new Paragraph(content, fmt.font);
        paragraph.setSpacingBefore(fmt.spacingBefore);
        paragraph.setSpacingAfter(fmt.spacingAfter);
        return paragraph;
    }


    /**
     * Same as the full version, with no background color.
     */
    protected PdfPCell createTableCell(String content, boolean border, PdfParagraphFormat fmt, int align, int indent) {
        return createTableCell(content, border, fmt, align, indent, null);
    }

    /**
     * Bordered cells get a 0.8 pt line, others none; a null color leaves the background unset.
     */
    protected PdfPCell createTableCell(String content, boolean border, PdfParagraphFormat fmt, int align, int indent, Color c) {

        PdfPCell cell = new PdfPCell();

        if (border) {
            cell.setBorderWidth(0.8f);
        } else {
            cell.setBorder(Rectangle.NO_BORDER);
        }

        if (c != null){
            cell.setBackgroundColor(c);
        }
        
        Paragraph p = new Paragraph(content, fmt.font);
        p.setAlignment(align);
        // Spacing is zeroed so the cell's height comes from the 5 pt padding and the font's
        // ascender and descender.
        p.setSpacingAfter(0.0f);
        p.setSpacingBefore(0.0f);
        
        float padding = 5.0f;

        cell.setPadding(padding);
        cell.setUseBorderPadding(true);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        cell.addElement(p);

        return cell;

    }

        /**
         * Passing true to the cell scales the image to fit the cell width; if loading fails for
         * any reason, a bordered, right-aligned 9 pt cell holds the localized missing-image text
         * in angle brackets instead.
         */
        public PdfPCell createImageCell(String path) throws DocumentException, IOException {

            try {
                Image img = Image.getInstance(path);
                PdfPCell cell = new PdfPCell(img, true);
                float padding = 5.0f;

                cell.setPadding(padding);
                cell.setUseBorderPadding(true);
                cell.setUseAscender(true);
                cell.setUseDescender(true);

                return cell;
            } catch (Exception e){
                return createTableCell("<" + project.getResourceText("error.image-missing", app.getLocale()) + ">", true, formatTable, Element.ALIGN_RIGHT, 2);
            }
        }
        
        /**
         * Stacks every item's image in one cell, each with a 2 pt white border and followed by an
         * empty paragraph; an item that fails to load becomes a placeholder paragraph, and an
         * empty list yields an empty padded cell.
         */
        public PdfPCell createMultipleImageCell(ArrayList<UploadItem> items) throws DocumentException, IOException {

            PdfPCell cell = new PdfPCell();
            
            float padding = 5.0f;

            cell.setPadding(padding);
            cell.setUseBorderPadding(true);
            cell.setUseAscender(true);
            cell.setUseDescender(true);
            
            for (UploadItem item : items){

                try {
                    Image img = Image.getInstance(item.getFile().getAbsolutePath());
                    img.setBorderWidth(2.0f);
                    img.setBorderColor(Color.white);
                    
                    cell.addElement(img);
                    cell.addElement(new Paragraph(""));
                } catch (Exception e){
                    cell.addElement(new Paragraph("<" + project.getResourceText("error.image-missing", app.getLocale()) + ">"));
                }
            }
                
            return cell;
        }

       /**
        * Adds a borderless two-column row, label on the left at 25:70 width, with the image cell
        * on the right, straight into the open document.
        */
       protected void insertImage(String label, Image image) throws DocumentException {

            PdfPTable table = new PdfPTable(2);
            table.setWidths(new int[]{25, 70});
            
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);

            cell.setPhrase(new Phrase(label, formatText.font));
            table.addCell(cell);

            // The same cell object is changed and added again, so its label phrase is replaced by
            // the image for the second column.
            cell.setImage(image);
            table.addCell(cell);

            table.completeRow();

            table.setHorizontalAlignment(Element.ALIGN_LEFT);

            document.add(table);
        

        }


        /**
         * Draws the header and footer text in the 9 pt footer font on each page as it ends; both
         * start empty, so pages ended before the setters run show no text.
         */
        class PageEvent extends PdfPageEventHelper {

            String header = "";
            String footer = "";

            public void setHeader(String h){
                header = h;
            }

            public void setFooter(String h){
                footer = h;
            }

            public PageEvent() {
            }

             /**
              * The x value is the middle of the text area: with the margins set in exportToPdf,
              * (545 - 50) / 2 + 50 = 297.5, the center of the A4 page; the header sits at top + 10
              * = 827 and the footer at bottom - 10 = 15.
              */
             public void onEndPage(PdfWriter writer, Document document) {
                 PdfContentByte cb = writer.getDirectContent();
                 
                 ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                         new Paragraph(header, formatFooter.font),
                         (document.right() - document.left()) / 2 + document.leftMargin(),
                         document.top() + 10, 0);
                         

                 ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                         new Paragraph(footer, formatFooter.font),
                         (document.right() - document.left()) / 2 + document.leftMargin(),
                         document.bottom() - 10, 0);
             }

        }
}
