/*
 * Draws the running header, footer and logo on each PDF page as the writer finishes it. The
 * constructor builds a placeholder helper for the report and calls initialise, which converts the
 * offsets to page units, loads the logo and scales it to fit its band. On every page end,
 * onEndPage publishes the current page number as a placeholder, resolves the six header and footer
 * texts again from the report page format and places each in its own box through addText. It then
 * stamps the logo and advances the page counter, so the printed number is the one held before the
 * increment.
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

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * this class overwrites the base iTextPdf onEndPage method to handle headers and footers every page as well as a logo image.
 * headers and footers can be individual for three parts each (left, center and right)
 *
 */
public class PageEvent extends PdfPageEventHelper
{
	/**
	 * The six text slots: in addText the B values go into the footer band and the T values into
	 * the header band, while L, C and R choose left, centre or right alignment.
	 */
	enum POS {
		TL, TC, TR, BL, BC, BR
	}
	/**
	 * Only the font of these formats is used when the header and footer paragraphs are built.
	 */
	PdfParagraphFormat formatFooter = new PdfParagraphFormat(new Font(Font.HELVETICA, 9, Font.NORMAL), 0, 0);
	PdfParagraphFormat formatHeader = new PdfParagraphFormat(new Font(Font.HELVETICA, 9, Font.NORMAL), 0, 0);
	/**
	 * Number printed on the page now being finished; it starts at 1 and is raised by one after
	 * each onEndPage.
	 */
	int pageNumber = 1;
	String headerLeft = "";
	String headerCenter = "";
	String headerRight = "";
	String footerLeft = "";
	String footerCenter = "";
	String footerRight = "";
	/**
	 * Held in page units, produced by ReportGenerator.cmToPixel from the centimetre values of the
	 * page format.
	 */
	float headerOffset;		// offset from top
	float footerOffset;		// offset from bottom
	/**
	 * Stays null when no project is open or no logo could be read, and then onEndPage draws no
	 * logo.
	 */
	Image logoImage = null;
	ReportPageSetup.LogoPosition logoPos;
	Placeholder ph;
	CmsReport rep;

	public PageEvent(CmsReport rep)
	{
		// The placeholder helper must exist before initialise runs, because initialise resolves
		// the header and footer strings through it.
		ph = new Placeholder(rep);
		this.rep = rep;
		initialise(rep);
    }

	public void initialise(CmsReport rep)
	{
		headerLeft = ph.apply(rep.pageFormat.headerLeft);
		headerCenter= ph.apply(rep.pageFormat.headerCenter);
		headerRight = ph.apply(rep.pageFormat.headerRight);
		footerLeft = ph.apply(rep.pageFormat.footerLeft);
		footerCenter = ph.apply(rep.pageFormat.footerCenter);
		footerRight = ph.apply(rep.pageFormat.footerRight);
		headerOffset = ReportGenerator.cmToPixel(rep.pageFormat.headerOffset);
		footerOffset = ReportGenerator.cmToPixel(rep.pageFormat.footerOffset);

		// Calling initialise again therefore restarts the numbering at 1.
		pageNumber = 1;
		ThemisProject project = ThemisApplication.getInstance().getProject();

		if (project.isOpen()) {
			// Without an uploaded project logo the bundled default image is used; when the upload
			// exists but is not a regular file, logoImage keeps whatever value it had.
			File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();
			try {
				if (logofile == null)
					logoImage = Image.getInstance(getClass().getResource("/at/grid/themis/ontology/media/themis-logo-4c.png"));
				else if (logofile.isFile())
					logoImage = Image.getInstance(Files.readAllBytes(logofile.toPath()));
			} catch (BadElementException | IOException ex) {
				// A failed load is only logged, so the document is still produced without a newly
				// loaded logo.
				ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
			}
		}

		if (logoImage != null) {
			logoPos = rep.pageFormat.logoPosition;
			// The scale first makes the logo exactly as wide as the configured logo width, and is
			// reduced below if that makes it too tall.
			float scale = ReportGenerator.cmToPixel(rep.pageFormat.logoWidth) / logoImage.getWidth();
			// Top logos may fill 90 percent of the band between the header offset and the top
			// border; bottom logos are limited to the footer offset.
			float maxHeight = 0.9f * ReportGenerator.cmToPixel(rep.pageFormat.borderTop - rep.pageFormat.headerOffset);
			switch (logoPos) {
				case BOTTOMCENTER:
				case BOTTOMLEFT:
				case BOTTOMRIGHT: maxHeight = footerOffset; break;
			}

			float logoHeight = logoImage.getHeight() * scale;	// do not allow to over-large logo height
			// Example: an image 200 wide and 160 high with a configured width of 100 gives scale
			// 0.5 and height 80; with maxHeight 40 the scale becomes 0.5 * 40 / 80 = 0.25, which
			// keeps the aspect ratio.
			if (logoHeight > maxHeight)
				scale = scale * maxHeight / logoHeight;
			// scalePercent takes a percentage, so a factor of 0.25 becomes 25.
			logoImage.scalePercent(100.0f * scale);
		}
	}

	public void setFormatFooter(PdfParagraphFormat fmt) {formatFooter = fmt;}
	public void setFormatHeader(PdfParagraphFormat fmt) {formatHeader = fmt;}
	public int getPageNumber() {return pageNumber;}
	/**
	 * Also pushes the new number into the placeholder helper so that later substitutions see it.
	 */
	public void increasePageNumber() {pageNumber++; ph.setPagenumber(pageNumber);}

	public void onEndPage(PdfWriter writer, Document document) {
		float left = document.left();
		float right = document.right();
		float top = document.top();
		float bottom = document.bottom();
		String pagenumberString = Integer.toString(getPageNumber());
		// Registers the current number under rep.pagenumber so the header and footer templates
		// below can print it.
		ph.addSpecialPlaceholder("rep.pagenumber", pagenumberString);

		// The texts are resolved again on every page, so page-dependent placeholders such as the
		// page number change from page to page.
		addText(writer, new Paragraph(ph.apply(rep.pageFormat.headerLeft).trim(), formatHeader.font), POS.TL, document);
		addText(writer, new Paragraph(ph.apply(rep.pageFormat.headerCenter).trim(), formatHeader.font), POS.TC, document);
		addText(writer, new Paragraph(ph.apply(rep.pageFormat.headerRight).trim(), formatHeader.font), POS.TR, document);
		addText(writer, new Paragraph(ph.apply(rep.pageFormat.footerLeft).trim(), formatFooter.font), POS.BL, document);
		addText(writer, new Paragraph(ph.apply(rep.pageFormat.footerCenter).trim(), formatFooter.font), POS.BC, document);
		addText(writer, new Paragraph(ph.apply(rep.pageFormat.footerRight).trim(), formatFooter.font), POS.BR, document);

		if (logoImage != null && logoPos != null) {
			try {
				// These fallback coordinates are used only if logoPos matches none of the cases
				// below.
				float logoX = (right + left)/2;
				float logoY = document.getPageSize().getHeight() - headerOffset;

				switch (logoPos) {
				case BOTTOMCENTER:
					logoX = ((right + left)/2) - (logoImage.getScaledWidth()/2);
					logoY = footerOffset;
					break;
				case BOTTOMLEFT:
					logoX = left;
					logoY = footerOffset;
					break;
				case BOTTOMRIGHT:
					logoX = right - logoImage.getScaledWidth();
					logoY = footerOffset;
					break;
				case TOPLEFT:
					logoX = left;
					// setAbsolutePosition takes the lower-left corner, so top logos are lowered by
					// their scaled height to hang just below the header offset line.
					logoY = document.getPageSize().getHeight() - headerOffset - logoImage.getScaledHeight();
					break;
				case TOPCENTER:
					logoX = ((right + left)/2) - (logoImage.getScaledWidth()/2);
					logoY = document.getPageSize().getHeight() - headerOffset - logoImage.getScaledHeight();
					break;
				case TOPRIGHT:
					logoX = right - logoImage.getScaledWidth();
					logoY = document.getPageSize().getHeight() - headerOffset - logoImage.getScaledHeight();
					break;
				// Clearing the field skips the logo on this page and on every later page until
				// initialise runs again.
				case NONE:
					logoImage = null;
					break;
				}

				if (logoImage != null) {
					logoImage.setAbsolutePosition(logoX, logoY);
					writer.getDirectContent().addImage(logoImage, true);
				}
			} catch (DocumentException ex) {
				ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
			}
		}

		// Incrementing last means the first page shows 1, the second 2, and so on.
		increasePageNumber();
	}

	/**
	 * add text for header / footer
	 */
	protected void addText(PdfWriter writer, Paragraph p, POS position, Document document)
	{
		try {
			float llx = document.left();
			float urx = document.right();
			float lly = document.top();
			// Header box: from the top margin up to headerOffset below the top of the page.
			float ury = document.getPageSize().getHeight() - headerOffset;
			int halign = PdfPCell.ALIGN_LEFT;
			int valign = PdfPCell.ALIGN_TOP;

			// Only bottom positions change the box, to the band from footerOffset up to the bottom
			// margin, and they align the text to the bottom of that band.
			switch (position) {
				case BL:
				case BC:
				case BR: lly = footerOffset; ury = document.bottom(); valign = PdfPCell.ALIGN_BOTTOM;
			}

			switch (position) {
				case BC:
				case TC: halign = PdfPCell.ALIGN_CENTER; break;
				case BL:
				case TL: halign = PdfPCell.ALIGN_LEFT; break;
				case BR:
				case TR: halign = PdfPCell.ALIGN_RIGHT; break;
			}

			ColumnText ct = new ColumnText(writer.getDirectContent());
			ct.setSimpleColumn(llx, lly, urx, ury);

			// A one-column, full-width, borderless table lets the text take a fixed height and
			// vertical alignment inside the band.
			PdfPTable tbl = new PdfPTable(1);
			tbl.setWidths(new int[] { 1 });
			tbl.setWidthPercentage(100);
			p.setAlignment(halign);

			PdfPCell cell = new PdfPCell(p);
			cell.setBorder(0);
			// The fixed height equals the band, so bottom alignment pushes footer text down to
			// footerOffset and top alignment keeps header text at the top of the band.
			cell.setFixedHeight(ury - lly);
			cell.setVerticalAlignment(valign);
			cell.setHorizontalAlignment(halign);
			tbl.addCell(cell);

			ct.addElement(tbl);
			ct.go();
		} catch (DocumentException ex) {
			// A layout error is only printed, and the other slots are still drawn.
			ex.printStackTrace();
		}
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
        super.onStartPage(writer, document);
    }
}
