/*
 * Reads one sheet of a workbook with Apache POI into the shared reader lists, with header row and
 * first data row given as one-based row numbers. Non-empty header cells define the columns: their
 * text goes to columnTitles and their sheet column to columnIndex, and each data row is read only
 * at those columns, so a column under a blank header cell is dropped. getCellValue turns every
 * cell into text, with dates formatted in the application's time zone and whole numbers written
 * without decimals. setSheet and setRows take effect only for the next readFile.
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

//------------------------------------------------------------------------------
public class ThemisReaderXlsx extends ThemisReaderGeneric {

    /**
     * Sheet column of each title, in the same order as columnTitles; rebuilt on every read.
     */
    private ArrayList<Integer> columnIndex=new ArrayList<>();

    /**
     * Zero-based sheet position; the first sheet unless setSheet is called.
     */
    private int sheetIndex=0;
    
    //--------------------------------------------------------------------------
    public ThemisReaderXlsx(int headerRow, int startDataRow) {
        this.headerRow=headerRow;
        this.startDataRow=startDataRow;
    }

    //--------------------------------------------------------------------------
    @Override
    public void setSheet(int idx) {
        sheetIndex=idx;
    }

    //--------------------------------------------------------------------------
    public void setRows(int headerRow, int startDataRow) {
        this.headerRow=headerRow;
        this.startDataRow=startDataRow;
    }

    //--------------------------------------------------------------------------
    public ArrayList<String> getSheetNames(File f) throws IOException {
        // Opens the workbook only to list its sheet names in order, so a caller can choose an
        // index for setSheet.
        ArrayList<String> names=new ArrayList<>();
        
        InputStream is = new FileInputStream(f);
        Workbook wb = WorkbookFactory.create(is);
        
        for (int ii=0; ii<wb.getNumberOfSheets(); ii++) {
            names.add(wb.getSheetName(ii));
        }
        
        wb.close();
        is.close();        
        
        return names;
    }

    //--------------------------------------------------------------------------
    @Override
    public void readFileImpl(File f) throws IOException {
        columnIndex.clear();
        
        InputStream is = new FileInputStream(f);
        Workbook wb = WorkbookFactory.create(is);
        Sheet sheet = wb.getSheetAt(sheetIndex);
        
        Row r;
        
        // Header
        r=sheet.getRow(headerRow-1);
        if (r!=null) {
            Iterator<Cell> it=r.cellIterator();
            while (it.hasNext()) {
                Cell c=it.next();
                String cval=getCellValue(c);

                if (!"".equals(cval)) {
                    columnTitles.add(cval);
                    columnIndex.add(c.getAddress().getColumn());
                }
            }
        }

        // import data
        int maxRow=sheet.getLastRowNum()+1;
        for (int row=startDataRow; row<=maxRow; row++) {
            r=sheet.getRow(row-1);
                        
            // Rows absent from the sheet are skipped, not added as empty records.
            if (r!=null) {
                ArrayList<String> rec=new ArrayList<>();

                for (int idx:columnIndex) {
                    // A missing cell gives "", so each record has exactly one entry per title.
                    Cell c=r.getCell(idx);
                    rec.add(getCellValue(c));
                }

                records.add(rec);
            }
        }
        
        wb.close();
        if (is!=null) is.close();
    }

    //--------------------------------------------------------------------------
    public String getCellValue(Cell c) {
        if (c==null) {
            return "";
        }

        CellType celltype=c.getCellType();

        switch (celltype) {
            case BLANK:
            case _NONE:
            case ERROR:
                return "";

            case NUMERIC:
                // Numeric cells with a date format are returned as formatted date text.
                if (DateUtil.isCellDateFormatted(c)) {
                    Date dt=c.getDateCellValue();
                    return Util.formatDate(dt, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
                }
                double d=c.getNumericCellValue();

                // Whole values lose the decimal part: 3.0 gives "3", while 2.5 gives "2.5".
                if (d % 1==0) {
                    return Long.toString((long)d);
                } else {
                    return Double.toString(d);
                }

            case FORMULA:
                // The cached string result is tried first, then the number. If both fail, an
                // error result gives empty text, otherwise the boolean result is used.
                try {
                    // POI throws when the cached result has another type, so each read is tried in
                    // turn.
                    return c.getStringCellValue();
                } catch (Exception e) {
                }

                try {
                    double d1=c.getNumericCellValue();
                    if (d1 % 1==0) {
                        return Long.toString((long)d1);
                    } else {
                        return Double.toString(d1);
                    }
                } catch (Exception e) {
                }
                if (c.getCachedFormulaResultType()==CellType.ERROR) {
                    return "";
                }
                // falls through to the boolean value

            case BOOLEAN:
                // Booleans become "TRUE" or "FALSE".
                return c.getBooleanCellValue() ? "TRUE" : "FALSE";

            case STRING:
            default:
                // Text cells and any other type are read as a string.
                return c.getStringCellValue();
        }
    }

}
//------------------------------------------------------------------------------
