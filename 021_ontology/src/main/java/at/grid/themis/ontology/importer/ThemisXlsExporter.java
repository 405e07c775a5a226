/*
 * Writes the header labels and data rows into a single sheet of an .xlsx workbook and types each
 * cell as a date, a number or text. As in the CSV exporter, null rows are skipped and I/O errors
 * are only reported, so runExport still continues.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openide.util.Exceptions;

public class ThemisXlsExporter extends ThemisGenericExporter {

	public ThemisXlsExporter() {
		
	}
	
	public void createExportFile(File f) {
		XSSFWorkbook wb=new XSSFWorkbook();
		XSSFSheet sheet= wb.createSheet("THEMIS Export");
		
		
		int cc=0;
		int rr=0;
		
		// Row 0 shows the labels through getHeaderText, while data rows from row 1 on read their
		// values by header key.
		XSSFRow row=sheet.createRow(rr);
		for (String h:headerLabel) {
			XSSFCell cell=row.createCell(cc);
			cell.setCellValue(getHeaderText(h));
			cc++;
		}
		rr++;
		
		for (Properties p:data) {
			if (p==null) continue;
			row=sheet.createRow(rr);
			cc=0;
			for (String h:header) {
				XSSFCell cell=row.createCell(cc);
				String cellval=p.getProperty(h);
				
				// The date test runs first, so a value that would pass both tests is stored as a
				// date, parsed in the application's time zone.
				if (Util.isDate(cellval)) {
					cell.setCellValue(Util.parseDate(cellval,ThemisApplication.getInstance().getTimeZone()));
				} else {
					if (Util.isDouble(cellval)) {
						cell.setCellValue(Double.parseDouble(cellval));
					} else {
						cell.setCellValue(cellval);
					}
					
				}
				cc++;
			}
			rr++;
		}
		
		FileOutputStream fos=null;
		try {
			fos = new FileOutputStream(f);
			wb.write(fos);
			wb.close();
			fos.close();
		} catch (FileNotFoundException ex) {
			Exceptions.printStackTrace(ex);
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}
		
		
	}

}
