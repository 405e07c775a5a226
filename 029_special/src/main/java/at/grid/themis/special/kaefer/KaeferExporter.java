/*
 * Builds an A4 PDF report of the current project with the com.lowagie iText API. exportToPdf
 * writes into an in-memory buffer: a logo and a project-title table come first, then each location
 * gets a new page with a table listing its observations, each followed by up to two images. The
 * buffer is copied to the target file only after the document is closed. The inner PageEvent draws
 * the header and footer strings set by exportToPdf at the end of each page. The helper methods
 * build paragraphs and cells from PdfParagraphFormat font and spacing values.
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
import at.grid.themis.ontology.export.PdfParagraphFormat;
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

public class KaeferExporter  {
    /**
     * Replaced at the start of each export; holds the whole PDF until it is written to the file.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    Document document = null;
    /**
     * Registered on each new writer; exportToPdf fills in its header and footer texts, which it
     * reads every time a page ends.
     */
    PageEvent pageEvent = new PageEvent();
    int fontFamily = Font.HELVETICA;
    /**
     * Each format holds a font plus the spacing before and after a paragraph, in points.
     */
    PdfParagraphFormat formatText = new PdfParagraphFormat(new Font(fontFamily, 11, Font.NORMAL),4f, 4f);
    PdfParagraphFormat formatTableHeader = new PdfParagraphFormat(new Font(fontFamily, 9, Font.BOLD), 2f, 2f);
    PdfParagraphFormat formatTable = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL), 2f, 2f);
    PdfParagraphFormat formatTableSmall = new PdfParagraphFormat(new Font(fontFamily, 7, Font.NORMAL), 2f, 2f);
    PdfParagraphFormat formatBold = new PdfParagraphFormat(new Font(fontFamily, 11, Font.BOLD),4f, 4f);
    PdfParagraphFormat formatSmall = new PdfParagraphFormat(new Font(fontFamily, 10, Font.NORMAL),4f, 4f);
    /**
     * Only the font is used, by PageEvent for both the header and the footer line.
     */
    PdfParagraphFormat formatFooter = new PdfParagraphFormat(new Font(fontFamily, 9, Font.NORMAL),00f, 00f);
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    private ArrayList<Long> observationIds = new ArrayList<>();
    private ArrayList<Long> locationIds = new ArrayList<>();
    
	/**
	 * Exceptions thrown inside the try block are wrapped in DocumentException. If writing fails,
	 * the target file is never created, because the file stream is opened only after
	 * document.close has finished the buffer.
	 */
	public void exportToPdf(File f,CmsUser user) throws DocumentException {
		CmsProject projectElement = this.project.getProjectElement();
		
		this.document = new Document(PageSize.A4);
                this.fos = new ByteArrayOutputStream();
                PdfWriter writer = PdfWriter.getInstance(this.document, this.fos);
                writer.setPageEvent(this.pageEvent);
		// Margins are left, right, top, bottom in points; PageEvent places its text 10pt outside
		// the 25pt top and bottom margins.
		this.document.setMargins(50f, 50f, 25f, 25f);
		this.document.open();
                    		try {

                            // Set before any page ends so that the first page also gets its header
                            // and footer.
                            this.pageEvent.setHeader("Projekt: " + projectElement.getTitle());
			this.pageEvent.setFooter("erstellt mit der Software THEMIS, erstellt am "+Util.formatDate(new Date(), Util.DATETIME_READ, TimeZone.getDefault()));

                    		//header image
                    		PdfContentByte canvas = writer.getDirectContent();
                    		canvas.saveState();
        			// The logo is loaded from the classpath next to this class, scaled into a
        			// 90x60pt box and placed at x=450, y=800, near the top right of a 595x842pt A4
        			// page.
        			Image img = Image.getInstance(this.getClass().getResource("themis-logo-4c.png"));
        			img.scaleToFit(90, 60);
        			img.setAbsolutePosition(450, 800);
        			this.document.add(img);
        			canvas.addImage(img);
        			canvas.restoreState();
        			
        			// Two blank paragraphs push the title table below the logo.
        			document.add(this.createParagraph(" ", this.formatText)); 
        			document.add(this.createParagraph(" ", this.formatText));

        			PdfPTable table = new PdfPTable(2);
        			table.setWidthPercentage(100f);
        			// Relative widths: 40 of 140 gives the label column about 28.6% of the table
        			// width.
        			table.setWidths(new int[] {40,100});
        			table.setHorizontalAlignment(Element.ALIGN_LEFT);

        			table.addCell(this.createTableCell("Projekt:", false, this.formatText,Paragraph.ALIGN_LEFT,0));
					table.addCell(this.createTableCell(projectElement.getTitle(), false, this.formatBold,Paragraph.ALIGN_LEFT,0));
                table.completeRow();
                this.document.add(table);
                this.document.add(this.createParagraph(" ", this.formatText));
                
                
                
                ArrayList<CmsElementSummary> locations = project.getLocations();
                for(CmsElementSummary ele : locations) {
                    
                	// Each location starts a new page, so the first page holds only the logo and
                	// the project title.
                	document.newPage();
                    CmsLocation location = (CmsLocation)ele.getElement();
                    PdfPTable locationtable = new PdfPTable(3);
                    locationtable.setWidthPercentage(100f);
                    // 20:30:50 split; the title row and the spacer rows span all three columns.
                    locationtable.setWidths(new int[] {20,30,50});
                    locationtable.setHeaderRows(0);
                    locationtable.setHorizontalAlignment(Element.ALIGN_LEFT);
                    
                    PdfPCell cell = this.createTableCell(location.getTitle(), true, this.formatText,Paragraph.ALIGN_LEFT,0);
                    cell.setColspan(3);
                    locationtable.addCell(cell);
                    locationtable.completeRow();
                    
                    // Each observation adds three rows: an empty spacer row, a label plus a
                    // description spanning two columns, and an image row.
                    for(long obsId : location.getRelationAttribute("observations").getElementIds()) {
                        CmsObservation observation = (CmsObservation)project.loadElement(obsId,project.getUser());
                        
                        cell = this.createTableCell("", false, this.formatText,Paragraph.ALIGN_LEFT,0);
                        cell.setColspan(3);
                        locationtable.addCell(cell);
                        locationtable.completeRow();
                        // For a location full number of 3 and an observation number of 2, the
                        // label reads "M 3.2".
                        locationtable.addCell(this.createTableCell("M "+location.getFullNumber()+"."+observation.getAttributeValue("number"), true, this.formatText,Paragraph.ALIGN_LEFT,0));
                        cell = this.createTableCell(observation.getAttributeValue("description"), true, this.formatText,Paragraph.ALIGN_LEFT,0);
                        cell.setColspan(2);
                        locationtable.addCell(cell);                        
                        locationtable.completeRow();
                        ArrayList<UploadItem> images = observation.getUploads(true);
                        int imagecount=0;
                        // Uploads whose detail value is 2 are skipped. The first image used spans
                        // two columns and the second fills the third, and the loop stops after
                        // two; for details [2,1,1,1], the second upload gets two columns, the
                        // third one column, and the fourth is never read.
                        for(UploadItem item : images) {
                            if(item.getUploadDetail()!=2) {
    	                        cell = this.createImageCell(item.getAbsolutePath());
                                if(imagecount==0) {
                                    cell.setColspan(2); 
                                }
    	                        locationtable.addCell(cell);
                                imagecount++;
                            }
                            if(imagecount==2) {
                                break;
                            }
                            
                        }
                        // Fills any columns the image row left open, so a lone image still
                        // completes its row.
                        locationtable.completeRow();
                    }
                    this.document.add(locationtable);
                    
                }
                // close finishes the PDF in the buffer, so it must come before writeTo, or the
                // file gets an incomplete document.
                this.document.close();
                FileOutputStream file = new FileOutputStream(f);
                this.fos.writeTo(file);
        		file.close();
        		
                            } catch (Exception e) {
                                throw new DocumentException(e);
                            }
    }
	
	
    /* general */
    protected Paragraph createParagraph(String content,PdfParagraphFormat fmt)
    {
        // Used for the blank spacer paragraphs; spacing comes from the format.
        Paragraph paragraph = new Paragraph(content, fmt.font);
        paragraph.setSpacingBefore(fmt.spacingBefore);
        paragraph.setSpacingAfter(fmt.spacingAfter);
        return paragraph;
    }
    
    /**
     * Same cell as the full overload, with no background colour.
     */
    protected PdfPCell createTableCell(String content,boolean border,PdfParagraphFormat fmt,int align,int indent)
    {
            return createTableCell(content,border,fmt,align,indent,null);
    }

    /**
     * With border set, all sides are 0.8pt wide, otherwise there is no border. The indent argument
     * does not affect the cell.
     */
    protected PdfPCell createTableCell(String content,boolean border,PdfParagraphFormat fmt,int align,int indent,Color background)
    {
        // Create the cell with components
    	PdfPCell cell = new PdfPCell();

        //Border
        if (border)
            cell.setBorderWidth(0.8f);
        else
            cell.setBorder(Rectangle.NO_BORDER);

        //Set background color
        if (background!=null){
            cell.setBackgroundColor(background);
        }

        Paragraph p = new Paragraph(content, fmt.font);
        p.setAlignment(align);
        p.setSpacingAfter(0);
        p.setSpacingBefore(0);

        // 5pt padding, plus the border width because of setUseBorderPadding; ascender and
        // descender make the vertical placement follow the font metrics.
        float padding = 5f;
        cell.setPadding(padding);
        cell.setUseBorderPadding(true);
        cell.setUseAscender(true);
        cell.setUseDescender(true);

        cell.addElement(p);

        return cell;
    }



    /**
     * PdfPCell(img, true) scales the image to fit the cell width. Any failure, such as a missing
     * or unreadable file, returns a bordered, right-aligned text cell holding the localized
     * "error.image-missing" text in angle brackets, so one bad upload does not abort the export.
     */
    public PdfPCell createImageCell(String path) throws DocumentException, IOException {
        try {
            Image img = Image.getInstance(path);
            PdfPCell cell = new PdfPCell(img, true );

            float padding = 5f;
            cell.setPadding(padding);
            cell.setUseBorderPadding(true);
            cell.setUseAscender(true);
            cell.setUseDescender(true);
            return cell;
            
        }catch ( Exception e ) {
            return this.createTableCell("<"+project.getResourceText("error.image-missing", app.getLocale())+">", true , this.formatTable,Element.ALIGN_RIGHT,2); 
        }
    }   
    /**
     * Stacks every item's image, with a 2pt white border and an empty paragraph after each, into
     * one padded cell; an item that fails to load becomes the localized missing-image text
     * instead.
     */
    public PdfPCell createMultipleImageCell(ArrayList<UploadItem> items) throws DocumentException, IOException {
        PdfPCell cell = new PdfPCell();
        
        float padding = 5f;
        cell.setPadding(padding);
        cell.setUseBorderPadding(true);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        
        for (UploadItem item : items) {
            try {
                Image img = Image.getInstance(item.getFile().getAbsolutePath());
                img.setBorderWidth(2f);
                img.setBorderColor(Color.white);
                cell.addElement(img);
                cell.addElement(new Paragraph(""));
            } catch ( Exception e ) {
                cell.addElement(new Paragraph("<"+project.getResourceText("error.image-missing", app.getLocale())+">"));
            }
        }
        return cell;   
    }  
    
    
    /**
     * Adds a borderless two-column table, with the label at left and the image at right in a 25:70
     * split, directly to this.document, so it only works while exportToPdf has the document open.
     */
    protected void insertImage(String label,Image image) throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidths(new int[] {25,70});

        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPhrase(new Phrase(label, this.formatText.font));
        table.addCell(cell);
        cell.setImage(image);
        table.addCell(cell);
        table.completeRow();
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        this.document.add(table);
    }
    
    /**
     * Holds the header and footer texts, both empty until set, and draws them on every page as it
     * ends.
     */
    class PageEvent extends PdfPageEventHelper {
        String header="";
        String footer="";
        
        public void setHeader(String h) {
            this.header=h;
        }
        public void setFooter(String h) {
            this.footer=h;
        }
        
        public PageEvent() {

        }
    	
    	
        public void onEndPage(PdfWriter writer, com.lowagie.text.Document document) {
            PdfContentByte cb = writer.getDirectContent();
            // x = (right - left) / 2 + leftMargin is the page centre: on A4 with 50pt side
            // margins, (545 - 50) / 2 + 50 = 297.5. The header sits at top() + 10 = 827 and the
            // footer at bottom() - 10 = 15.
            ColumnText.showTextAligned(cb, Paragraph.ALIGN_CENTER, new Paragraph(this.header, formatFooter.font), (document.right()-document.left())/2+document.leftMargin(), document.top() + 10, 0);
            ColumnText.showTextAligned(cb, Paragraph.ALIGN_CENTER, new Paragraph(this.footer, formatFooter.font), (document.right()-document.left())/2+document.leftMargin(), document.bottom() - 10, 0);
        }
    }
}
