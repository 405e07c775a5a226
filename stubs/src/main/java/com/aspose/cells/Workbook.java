// Stand-in for com.aspose.cells.Workbook (aspose-cells, not served by any registry).
package com.aspose.cells;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads an .xls or .xlsx file with Apache POI and saves it as a simple PDF with iText, one table
 * per sheet with the cell values as Excel shows them (no styles, images or charts).
 */
public class Workbook {

	/** Save format number of PDF, as in com.aspose.cells.SaveFormat. */
	public static final int PDF = 13;

	private final org.apache.poi.ss.usermodel.Workbook book;

	public Workbook(String path) {
		try (InputStream in = new FileInputStream(path)) {
			book = WorkbookFactory.create(in);
		} catch (IOException e) {
			// Read errors surface here as UncheckedIOException, while the Aspose.Cells constructor
			// declares a checked Exception.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Saves the workbook to the file. Only format 13 (PDF) is supported.
	 */
	public void save(String path, int format) {
		// Every format other than 13 throws in this stub, whereas Aspose.Cells also saves formats
		// such as XLSX and HTML.
		if (format != PDF) throw new IllegalArgumentException("Save format " + format + " is not supported, only PDF (13)");
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
		Font titleFont = new Font(Font.HELVETICA, 11, Font.BOLD);
		Font cellFont = new Font(Font.HELVETICA, 8);
		Document doc = new Document(PageSize.A4.rotate(), 30, 30, 30, 30);
		try (OutputStream out = new FileOutputStream(path)) {
			PdfWriter.getInstance(doc, out);
			doc.open();
			for (int s = 0; s < book.getNumberOfSheets(); s++) {
				Sheet sheet = book.getSheetAt(s);
				if (s > 0) doc.newPage();
				doc.add(new Paragraph(sheet.getSheetName(), titleFont));
				int cols = 0;
				for (Row row : sheet) cols = Math.max(cols, row.getLastCellNum());
				if (cols <= 0) continue;
				PdfPTable table = new PdfPTable(cols);
				table.setWidthPercentage(100);
				table.setSpacingBefore(8);
				for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					for (int c = 0; c < cols; c++) {
						Cell cell = row == null ? null : row.getCell(c);
						String text = cell == null ? "" : formatter.formatCellValue(cell, evaluator);
						table.addCell(new Phrase(text, cellFont));
					}
				}
				doc.add(table);
			}
			doc.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}
}
