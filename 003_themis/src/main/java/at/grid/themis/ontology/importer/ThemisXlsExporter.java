/*
 * Builds a one-sheet XSSF workbook with a row of header labels, then one row per non-null data
 * entry, filled in header-key order. Each cell is typed from its string value, and the workbook is
 * written to the file only after all rows are built. IO errors are logged, not thrown.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ThemisXlsExporter extends ThemisGenericExporter {

	public ThemisXlsExporter() {
		super();
	} 

	@Override
	public void createExportFile(File f) {
		XSSFWorkbook wb=new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("THEMIS Export");
		int cc=0,rr=0;
		XSSFRow row = sheet.createRow(rr);
		XSSFCell cell=null;
		for (String h : headerLabel) {
			cell=row.createCell(cc);
			cell.setCellValue(getHeaderText(h));
			cc++;
		}
		// rr advances only for rows that are written, so skipped null entries leave no blank rows.
		rr++;
		for (Properties p : data) {
			if (p==null) continue;
			row = sheet.createRow(rr);
			cc=0;
			cell=null;
			for (String h : header) {
				cell=row.createCell(cc);
				String cellval = p.getProperty(h);
				// Types are tested in order: date first, then number, then text. So "3.5" becomes
				// the numeric cell 3.5, while a value that Util accepts as a date is stored as a
				// date cell.
				if (Util.isDate(cellval))
					cell.setCellValue(Util.parseDate(cellval,ThemisApplication.getInstance().getTimeZone()));
				else if (Util.isDouble(cellval))
					cell.setCellValue(Double.parseDouble(cellval));
				else
					cell.setCellValue(cellval);
				cc++;
			}
			rr++;
		}		
		try {
			FileOutputStream fos=new FileOutputStream(f);
			wb.write(fos);
			wb.close();
			fos.close();
		} catch (FileNotFoundException ex) {
			ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
		} catch (IOException ex) {
			ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
		}		
		
	}


}
