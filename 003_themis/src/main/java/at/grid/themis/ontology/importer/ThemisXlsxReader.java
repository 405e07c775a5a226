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

/**
 * This class is used to read loader files in the Microsoft Office Open XML Format (.xlsx)
 *
 */
public class ThemisXlsxReader extends ThemisReaderGeneric {

    /**
     * Both row numbers are 1-based. They are converted to POI's 0-based row index when read, so
     * headerRow 1 reads POI row 0.
     */
    private int headerRow;
    /**
     * Sheet column positions of the non-empty header cells, in header order. Every record reads
     * exactly these columns, so record entries line up with columnTitles.
     */
    private ArrayList<Integer> columnIndex = new ArrayList<>();
    private int startDataRow;
    private int sheetIndex = 0;

    /**
     * Create the XLSX Reader, using the defined Header and Data rows
     *
     * @param headerRow The row that contains the column headers
     * @param startDataRow The start row of the data
     */
    public ThemisXlsxReader(int headerRow, int startDataRow) {
        this.headerRow = headerRow;
        this.startDataRow = startDataRow;
    }
    
    /**
     * Set the sheet (worksheet) to read - default is worksheet 0
     * @param idx The index of the desired worksheet
     */
    public void setSheet(int idx) {
        sheetIndex = idx;
    }
    
    /**
     * Set the rows used by the reader
     * @param headerRow The header row
     * @param startDataRow The first row containing data
     */
    public void setRows(int headerRow, int startDataRow) {
        this.headerRow = headerRow;
        this.startDataRow = startDataRow;
    }
    
    /**
     * Retrieve the list of sheet names in a workbook.
     * Note: this method should be used in conjunction with setSheet to make sure the correct worksheet is read.
     * @param f The workbook to read
	 * @return The array list of sheet names (worksheet names)
     * @throws IOException 
     */
    public ArrayList<String> getSheetNames(File f) throws IOException {
        // Names are listed in sheet index order, so a name's position in the list is the index to
        // pass to setSheet.
        ArrayList<String> names = new ArrayList<>();
        InputStream is = new FileInputStream(f);
		Workbook wb = WorkbookFactory.create(is);
        for(int ii=0; ii<wb.getNumberOfSheets(); ii++) {
            names.add(wb.getSheetName(ii));
        }
        wb.close();
        is.close();
        return names;
    }

    @Override
    public void readFileImpl(File f) throws IOException {
        // Cleared on every read so that column positions from an earlier file are not reused.
        columnIndex.clear();
        InputStream is = new FileInputStream(f);
        Workbook wb;
        wb = WorkbookFactory.create(is);
        Sheet sheet = wb.getSheetAt(sheetIndex);
        // If the header row does not exist, no columns are recorded and every data row becomes an
        // empty record.
        Row r = sheet.getRow(headerRow-1);
        if(r != null) {
            Iterator<Cell> it = r.cellIterator();
            while(it.hasNext()) {
                Cell c = it.next();
                String cval = getCellValue(c);
                // Blank header cells are skipped, so their columns are left out of every record.
                if(!"".equals(cval)) {
                    columnTitles.add(cval);
                    columnIndex.add(c.getAddress().getColumn());
                }
            }
        }
        // getLastRowNum is 0-based, so adding 1 gives the last 1-based row number and the loop
        // bound is inclusive. For example, last index 9 reads rows startDataRow to 10.
        int maxRow = sheet.getLastRowNum()+1;
        for(int row=startDataRow; row<=maxRow; row++) {
            r = sheet.getRow(row-1);
            // Rows that POI has no entry for are skipped, not stored as empty records.
            if(r != null) { 
                ArrayList<String> rec = new ArrayList<>();
                for (int idx : columnIndex) {
                    Cell c = r.getCell(idx);
                    // A missing cell gives "", so each record keeps the same length as the
                    // recorded columns.
                    rec.add(getCellValue(c));
                }
                records.add(rec);
            }
        }
        wb.close();
        if(is != null) {
            is.close();
        }
    }

    /**
     * Read a the value from an Excel cell, using appropriate conversion to a String
     *
     * @param c The cell to read
     * @return The cell value
     */
    public String getCellValue(Cell c) {
        if(c == null) {
            return "";
        }
        switch(c.getCellTypeEnum() == CellType.FORMULA ? c.getCachedFormulaResultTypeEnum() : c.getCellTypeEnum()) {
            case _NONE:
            case BLANK:
            // Formula cells are read through their cached result type.
            case FORMULA:
            case ERROR:
                return "";
                case BOOLEAN:
                    return c.getBooleanCellValue()?"TRUE":"FALSE";
                case NUMERIC:
                    if(DateUtil.isCellDateFormatted(c)) {
                        Date dt = c.getDateCellValue();
                        // Date-formatted numbers are written with Util.DATE_READ in the
                        // application's time zone.
                        return Util.formatDate(dt, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
                    } else {
                        double d = c.getNumericCellValue();
                        // Whole numbers lose the decimal part: 3.0 gives "3" and 2.5 gives "2.5".
                        // The long cast clamps values outside the long range to Long.MIN_VALUE or
                        // MAX_VALUE.
                        if (d % 1 == 0) {
                            return Long.toString((long) d);
                        } else {
                            return Double.toString(d);
                        }
                    }
                default:
                return c.getStringCellValue();
        }
    }
}
