/*
 * Reads one worksheet of an Excel workbook through Apache POI into the header and record lists of
 * the base reader. The header row and first data row are 1-based numbers set in the constructor or
 * setRows, and setSheet picks the sheet; these must be set before readFile is called. Header cells
 * that are not empty fix which columns are read, and every later row yields one text value per
 * such column.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** A class to read Excel files */
public class ThemisReaderXlsx extends ThemisReaderGeneric
{
	/**
	 * 1-based row numbers; POI rows are 0-based, so one is subtracted when they are fetched.
	 */
	private int headerRow;
	/**
	 * Sheet column of each kept header title, in the same order as columnTitles.
	 */
	private ArrayList<Integer> columnIndex = new ArrayList<Integer>();

	private int startDataRow;

	private int sheetIndex = 0;

	public ThemisReaderXlsx(int headerRow, int startDataRow)
	{
		super();
		this.headerRow = headerRow;
		this.startDataRow = startDataRow;

	}
	
	@Override
	public void setSheet(int idx)
	{
		this.sheetIndex = idx;
	}

	public void setRows(int headerRow, int startDataRow)
	{
		this.headerRow = headerRow;
		this.startDataRow = startDataRow;
	}

	public ArrayList<String> getSheetNames(File f) throws IOException
	{
		ArrayList<String> names = new ArrayList<String>();
		InputStream is = new FileInputStream(f);
		Workbook wb = WorkbookFactory.create(is);
		for (int ii = 0; ii < wb.getNumberOfSheets(); ii++)
			names.add(wb.getSheetName(ii));

		wb.close();
		is.close();
		return names;
	}

	@Override
	public void readFileImpl(File f) throws IOException
	{

		// Reset so that columns from an earlier read are not reused.
		columnIndex.clear();

		InputStream is = new FileInputStream(f);
		
		Workbook wb = WorkbookFactory.create(is);

		Sheet sheet = wb.getSheetAt(sheetIndex);
		// A missing header row leaves no columns, so each data row becomes an empty record that
		// the base class then removes.
		Row r = sheet.getRow(headerRow - 1);

		if (r != null)
		{
			Iterator<Cell> it = r.cellIterator();
			while (it.hasNext())
			{
				
				Cell c = it.next();
				String cval = getCellValue(c);
				if (!"".equals(cval))
				{
					columnTitles.add(cval);
					columnIndex.add(c.getAddress().getColumn());
				}
			}
		}

		// Converts POI's 0-based last row index to a 1-based number. If the last index is 9 and
		// startDataRow is 2, rows 2 to 10 are read.
		int maxRow = sheet.getLastRowNum() + 1;
		for (int row = startDataRow; row <= maxRow; row++)
		{
			// Rows that do not exist in the sheet are skipped; missing cells inside a row become
			// "".
			r = sheet.getRow(row-1);
			
			if (r != null)
			{
				ArrayList<String> rec = new ArrayList<String>();

				for (int idx : columnIndex)
				{
					Cell c = r.getCell(idx);

					rec.add(getCellValue(c));
				}
				records.add(rec);
			}
		}

		wb.close();
		if (is != null)
			is.close();
	}

	public String getCellValue(Cell c)
	{
		if (c == null)
			return "";

		// For formula cells the type of the cached result decides the output, so the formula is
		// not evaluated again.
		switch (c.getCellTypeEnum() == CellType.FORMULA ? c.getCachedFormulaResultTypeEnum() : c.getCellTypeEnum())
		{
		case _NONE:
		case BLANK:
		case FORMULA: //formulas are read through their cached result type
		case ERROR:
			return "";
		case BOOLEAN: 
			return c.getBooleanCellValue() ? "TRUE" : "FALSE";
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(c))
			{
				Date dt = c.getDateCellValue();

				// Date-formatted numbers are written as text in the application's time zone.
				return Util.formatDate(dt, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
			}
			double d = c.getNumericCellValue();
			// Whole numbers lose the fraction: 3.0 gives "3", while 2.5 stays "2.5".
			if ((d % 1) == 0)
				return Long.toString((long) d);
			else
				return Double.toString(d);
		default:
			return c.getStringCellValue();
		}
	}
}
