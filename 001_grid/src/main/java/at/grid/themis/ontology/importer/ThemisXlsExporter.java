/*
 * Writes the exporter's headers and rows to a single-sheet XLSX workbook: one title row from the
 * labels, then one row per non-null Properties with values in header key order. Values recognised
 * as dates or numbers are stored as typed cells, anything else as text. I/O errors are printed
 * through the platform's exception handler instead of being thrown.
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

//------------------------------------------------------------------------------
public class ThemisXlsExporter extends ThemisGenericExporter {

    //--------------------------------------------------------------------------
    @Override
    public void runExport(File f) {
        
        XSSFWorkbook wb=new XSSFWorkbook();
        XSSFSheet sheet=wb.createSheet("THEMIS Export");

        // Zero-based column and row counters for the cells being created.
        int cc=0;
        int rr=0;

        // Header
        XSSFRow row=sheet.createRow(rr);
        for (String h:headerLabel) {
            XSSFCell cell=row.createCell(cc);
            
            cell.setCellValue(getHeaderText(h));

            cc++;
        }
        rr++;

        // Data
        for (Properties p:data) {
            // Null rows are skipped without leaving an empty row in the sheet.
            if (p==null) continue;
            
            row=sheet.createRow(rr);

            cc=0;
            for (String h:header) {
                XSSFCell cell=row.createCell(cc);

                String cellval=p.getProperty(h);

                // The date check comes before the number check, so a value matching both is stored
                // as a date.
                if (Util.isDate(cellval)) {
                    cell.setCellValue(Util.parseDate(cellval, ThemisApplication.getInstance().getTimeZone()));
                } else if (Util.isDouble(cellval)) {
                    cell.setCellValue(Double.parseDouble(cellval));
                } else {
                    cell.setCellValue(cellval);
                }

                cc++;
            }
            rr++;
        }

        // Write to file
        FileOutputStream fos;

        try {
            // The file is only created here, after every row has been built in memory.
            fos=new FileOutputStream(f);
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
//------------------------------------------------------------------------------
