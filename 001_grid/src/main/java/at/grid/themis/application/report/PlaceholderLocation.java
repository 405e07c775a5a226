/*
 * Tracks one placeholder found in a spreadsheet report template, either in a sheet cell or in a
 * header/footer section, and writes substituted content back into the workbook through Apache POI.
 * Callers fill it with setContent calls, which accumulate key substitutions or record an image
 * file, image or hyperlink, then call writeToCell for each repeated item index. getSheetRow maps
 * that index to a sheet row using the template row, the repeating block bounds and any heading
 * offset. Images are not placed during writeToCell: they are queued per cell and inserted, with
 * row heights enlarged, only when postPopulateImages runs afterwards. Static helpers copy rows,
 * styles and formulas with relative references shifted, and move stored locations down when rows
 * are inserted.
 */
package at.grid.themis.application.report;

import at.grid.cms.content.UploadItem;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.util.ImageHelper;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtg;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PlaceholderLocation {

  /**
   * Values for side, choosing which header/footer section writeToCell fills; any other side value
   * writes nothing.
   */
  public static final int LEFT = 1;
  public static final int CENTER = 2;
  public static final int RIGHT = 3;

  public Workbook wb;

  public int sheet = 0;
  /**
   * Template row of the placeholder, zero-based; shiftPlaceholderDown is the only code here that
   * changes it after construction.
   */
  private int row = 0;
  public int rowmin = 0;
  public int rowmax = 0;
  /**
   * Height of one repeated block, kept as rowmax - rowmin + 1 by setRowData so item r lands r
   * blocks below the template.
   */
  public int rowdelta = 1;

  /**
   * Fixed target row; while negative, getSheetRow computes the row from the item index instead.
   */
  public int sheetRow = -1;

  public int col = 0;

  public HeaderFooter headerfooter = null;
  public int side;
  public CellStyle style = null;

  /**
   * Row height in points to reapply to every written row; zero means leave heights alone. It also
   * drives the image height in createBufferedImageForCell.
   */
  float rowheight = 0;

  public String placeholder = "";
  /**
   * Text after substitutions; null until the first setContent, which starts from the placeholder
   * text.
   */
  public String content = null;
  public boolean contentChanged = false;
  public File imageFile = null;
  public int imageWidth = 0;
  public Hyperlink link = null;
  public BufferedImage image = null;
  /**
   * Render factor: images are built this many times larger than the cell, then the picture is
   * shrunk by 1/imageScale when anchored.
   */
  public double imageScale = 4;
  public ArrayList<SimpleGeometry> drawings = new ArrayList<SimpleGeometry>();
  /**
   * Per-cell images waiting for postPopulateImages; keys are the target cells returned by getCell.
   */
  private HashMap<Cell, BufferedImage> postPopulate = new HashMap<Cell, BufferedImage>();
  private HashMap<Cell, File> postPopulateFiles = new HashMap<Cell, File>();
  private HashMap<Cell, List<SimpleGeometry>> postPopulateDrawings = new HashMap<Cell, List<SimpleGeometry>>();

  public boolean retainRowHeight = false;

  /**
   * Template merged region that writeToCell repeats for later items unless mergedRegionSet is
   * true.
   */
  CellRangeAddress mergedRegion = null;
  boolean mergedRegionSet = false;

  int headingRows = 0;
  boolean formula = false;


  /**
   * Copies position, style, placeholder text, row height, workbook and formula flag only; block
   * bounds, sheetRow, heading rows, header/footer and content start at their defaults.
   */
  public PlaceholderLocation(PlaceholderLocation c) {
    this.sheet = c.sheet;
    this.row = c.row;
    this.col = c.col;
    this.style = c.style;
    this.placeholder = c.placeholder;
    this.rowheight = c.rowheight;
    this.wb = c.wb;
    this.formula = c.formula;
  }

  public PlaceholderLocation(Workbook wb, HeaderFooter header, int side, String placeholder) {
    this.wb = wb;
    this.headerfooter = header;
    this.side = side;
    this.placeholder = placeholder;
  }

  /**
   * Besides storing the position, flags the location as a formula when the template cell already
   * holds a formula; a missing row or cell leaves the flag false.
   */
  public PlaceholderLocation(Workbook wb, int sheet, int row, int col, CellStyle style, String placeholder) {
    this.wb = wb;
    this.sheet = sheet;
    this.row = row;
    this.col = col;
    this.style = style;
    this.placeholder = placeholder;

    Sheet wbSheet = wb.getSheetAt(sheet);
    if (wbSheet != null) {
      Row wbRow = wbSheet.getRow(row);
      if (wbRow != null) {
        Cell wbCell = wbRow.getCell(col);
        if (wbCell != null && wbCell.getCellType().equals(CellType.FORMULA)) {
          this.formula = true;
        }
      }
    }
  }

  public boolean isFormula() {
    return formula;
  }

  /**
   * Captures the template row's current height so every written row gets it back; the template row
   * must exist in the sheet.
   */
  public PlaceholderLocation maintainRowHeight() {
    this.rowheight = wb.getSheetAt(sheet).getRow(row).getHeightInPoints();
    return this;
  }

  public boolean hasImage() {
    return (image != null || imageFile != null);
  }

  /**
   * Prefix checks are case-insensitive on each placeholder key; any key starting with
   * "obs.history" counts.
   */
  public boolean hasHistory() {
    for (String ph : getPlaceholders()) {
      if (ph.toLowerCase().startsWith("obs.history")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Also true for every "obs.image-" key, so it holds whenever hasImageRepeatPlaceholder does.
   */
  public boolean hasImagePlaceholder() {
    for (String ph : getPlaceholders()) {
      if (ph.toLowerCase().startsWith("obs.image")) {
        return true;
      }
    }
    return false;
  }
  
  public boolean hasImageRepeatPlaceholder() {
    for (String ph : getPlaceholders()) {
      if (ph.toLowerCase().startsWith("obs.image-")) {
        return true;
      }
    }
    return false;
  }

  public boolean repeatForEachObservation() {
    return hasPlaceholder("#!#obs.repeat#!#");
  }

  public void ignoreMergedRegions() {
    mergedRegionSet = true;
  }

  /**
   * After inserting a row at the given index, moves each stored location on the same sheet at or
   * below it down by one. Example: inserting at row 5 turns rows 5 and 7 into 6 and 8, and row 4
   * stays.
   */
  public static void shiftPlaceholderDown(ArrayList<PlaceholderLocation> phs, int sheet, int row) {
    for (PlaceholderLocation ph : phs) {
      if (ph.sheet == sheet && ph.row >= row) {
        ph.row++;
      }
    }
  }

  public static void copyCell(Sheet wbSheet, int col, int sourceRowIndex, int currentRow) {
    copyStyle(wbSheet, col, sourceRowIndex, currentRow);
    Row row = wbSheet.getRow(sourceRowIndex);
    row.getCell(col);
  }

  /**
   * Copies each cell's style, comment, hyperlink and value from the source row into the
   * destination row, creating the destination row if needed, then repeats merged regions that
   * start on the source row.
   */
  public static void copyRow(XSSFWorkbook workbook, XSSFSheet worksheet, int sourceRowNum, int destinationRowNum) {
    // Get the source / new row
    XSSFRow newRow = worksheet.getRow(destinationRowNum);
    XSSFRow sourceRow = worksheet.getRow(sourceRowNum);

    // Create the destination row if it does not exist yet
    if (newRow == null) {
      newRow = worksheet.createRow(destinationRowNum);
    }

    if (sourceRow == null) {
      ThemisApplication.getInstance().getProject().getLogger().severe("Error while copying row in XLSX report: row is null");
      return;
    }

    // Loop through source columns to add to new row
    for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
      // Grab a copy of the old/new cell
      XSSFCell oldCell = sourceRow.getCell(i);
      XSSFCell newCell = newRow.createCell(i);

      // If the old cell is null jump to next cell
      if (oldCell == null) {
        newCell = null;
        continue;
      }

      // Copy style from old cell and apply to new cell
      newCell.setCellStyle(oldCell.getCellStyle());

      // If there is a cell comment, copy
      if (oldCell.getCellComment() != null) {
        newCell.setCellComment(oldCell.getCellComment());
      }

      // If there is a cell hyperlink, copy
      if (oldCell.getHyperlink() != null) {
        newCell.setHyperlink(oldCell.getHyperlink());
      }

      // Formula cells skip setCellType because copyFormula sets the formula itself.
      if (!oldCell.getCellType().equals(CellType.FORMULA)) {
        newCell.setCellType(oldCell.getCellType());
      }
      
      // Set the cell data value
      switch (oldCell.getCellType()) {
        case BLANK:
          newCell.setCellValue(oldCell.getStringCellValue());
          break;
        case BOOLEAN:
          newCell.setCellValue(oldCell.getBooleanCellValue());
          break;
        case ERROR:
          newCell.setCellErrorValue(oldCell.getErrorCellValue());
          break;
        case FORMULA:
          copyFormula(worksheet, oldCell, newCell);
          break;
        case NUMERIC:
          newCell.setCellValue(oldCell.getNumericCellValue());
          break;
        case STRING:
          newCell.setCellValue(oldCell.getRichStringCellValue());
          break;
        default:
          break;
      }

    }

    // If there are any merged regions in the source row, copy to new row
    for (int i = 0; i < worksheet.getNumMergedRegions(); i++) {
      CellRangeAddress cellRangeAddress = worksheet.getMergedRegion(i);
      if (cellRangeAddress.getFirstRow() == sourceRow.getRowNum()) {
        CellRangeAddress newCellRangeAddress = new CellRangeAddress(newRow
                .getRowNum(),
                (newRow.getRowNum() +
                        (cellRangeAddress.getLastRow() - cellRangeAddress
                                .getFirstRow()
                        )), cellRangeAddress
                .getFirstColumn(), cellRangeAddress.getLastColumn());
        worksheet.addMergedRegion(newCellRangeAddress);
      }
    }
  }

  /**
   * Re-targets the source formula for the destination position by parsing it into tokens and
   * moving only relative references by the row and column distance. Example: copying =A1+$B$1 from
   * B2 to B5 gives =A4+$B$1. Array-formula cells and non-formula cells are left untouched.
   */
  public static void copyFormula(Sheet sheet, Cell source, Cell dest) {
    if (source == null || dest == null || sheet == null) {
      return;
    }
    if (source.getCellType() != CellType.FORMULA) {
      return;
    }

    if (source.isPartOfArrayFormulaGroup()) {
      return;
    }
    String formula = source.getCellFormula();
    int shiftRows = dest.getRowIndex() - source.getRowIndex();
    int shiftCols = dest.getColumnIndex() - source.getColumnIndex();

    // The workbook is cast to XSSFWorkbook, so this works only with XLSX workbooks.
    XSSFEvaluationWorkbook workbookWrapper = XSSFEvaluationWorkbook.create(((XSSFWorkbook) sheet.getWorkbook()));
    Ptg[] ptgs = FormulaParser.parse(formula, workbookWrapper,
            FormulaType.CELL, sheet.getWorkbook().getSheetIndex(sheet));

    // Loop over the tokens
    for (Ptg ptg : ptgs) {

      if (ptg instanceof RefPtgBase) // base class for cell references
      {
        RefPtgBase ref = (RefPtgBase) ptg;
        if (ref.isColRelative()) {
          ref.setColumn(ref.getColumn() + shiftCols);
        }

        if (ref.isRowRelative()) {
          ref.setRow(ref.getRow() + shiftRows);
        }
      } else if (ptg instanceof AreaPtgBase) // range references
      {
        AreaPtgBase ref = (AreaPtgBase) ptg;
        if (ref.isFirstColRelative()) {
          ref.setFirstColumn(ref.getFirstColumn() + shiftCols);
        }

        if (ref.isLastColRelative()) {
          ref.setLastColumn(ref.getLastColumn() + shiftCols);
        }

        if (ref.isFirstRowRelative()) {
          ref.setFirstRow(ref.getFirstRow() + shiftRows);
        }

        if (ref.isLastRowRelative()) {
          ref.setLastRow(ref.getLastRow() + shiftRows);
        }
      }
    }

    formula = FormulaRenderer.toFormulaString(workbookWrapper, ptgs);
    dest.setCellFormula(formula);

  }

  /**
   * Gives the current row's cell the style of the source row's cell in the same column, creating
   * rows and cells at both ends when missing; equal row indexes do nothing.
   */
  public static void copyStyle(Sheet wbSheet, int col, int sourceRowIndex, int currentRow) {
    if (sourceRowIndex == currentRow) {
      return;
    }
    Row row = wbSheet.getRow(sourceRowIndex);
    if (row == null) {
      row = wbSheet.createRow(sourceRowIndex);
    }
    Cell cell = row.getCell(col);
    if (cell == null) {
      cell = row.createCell(col);
    }
    CellStyle style = cell.getCellStyle();

    row = wbSheet.getRow(currentRow);
    if (row == null) {
      row = wbSheet.createRow(currentRow);
    }
    cell = row.getCell(col);
    if (cell == null) {
      cell = row.createCell(col);
    }
    cell.setCellStyle(style);
  }

  public void setMergedRegion(CellRangeAddress mergedRegion) {
    this.mergedRegion = mergedRegion;
  }

  public boolean hasPlaceholder(String key) {
    return (placeholder.contains(key));
  }

  public String getPlaceholderText() {
    return placeholder;
  }

  /**
   * A null new key keeps the old key, so the placeholder text is rebuilt with the same key.
   */
  public void replacePlaceholder(String oldKey, String newKey) {
    this.placeholder = Placeholder.replacePlaceholder(placeholder, oldKey, (null == newKey) ? oldKey : newKey);
  }

  /**
   * Clears text, file, hyperlink and scale for the next item; image, drawings, imageWidth and
   * retainRowHeight keep their values.
   */
  public void resetContent() {
    content = null;
    contentChanged = false;
    imageFile = null;
    imageScale = 4;
    link = null;
  }

  /**
   * Substitutions accumulate: the first call works on the placeholder text, later calls on the
   * result so far. The key is lowercased before matching, and the return value and the sticky
   * changed flag reflect whether the original placeholder text contained it, not the current
   * content.
   */
  public boolean setContent(String key, String value) {
    if (value == null) {
      value = "";
    }

    content = (content == null)
            ? placeholder.replace(key.toLowerCase(), value)
            : content.replace(key.toLowerCase(), value);
    boolean containsKey = placeholder.contains(key.toLowerCase());
    contentChanged = contentChanged || containsKey;
    return containsKey;
  }

  /**
   * Marks the content changed only when the new text differs from the placeholder text; once set,
   * the flag stays set until resetContent.
   */
  public void setContent(String newContent) {
    content = newContent;
    contentChanged = contentChanged || !placeholder.equals(newContent);
  }

  /**
   * Accepts only an existing regular file whose lowercased key is in the placeholder text; it also
   * drops any drawings, so no overlay is drawn for this image.
   */
  public boolean setContent(String key, File f) {
    if (f == null || !f.isFile()) {
      return false;
    } else if (placeholder.contains(key.toLowerCase())) {
      this.imageFile = f;
      this.drawings = null;
      return true;
    } else {
      return false;
    }
  }

  public boolean setContent(String key, File f, int width) {
    boolean result = setContent(key.toLowerCase(), f);
    if (result) {
      imageWidth = width;
    }
    return result;
  }

  /**
   * A null image clears any stored image and returns false, whatever the key.
   */
  public boolean setContent(String key, BufferedImage img) {
    if (img == null) {
      this.image = null;
      return false;
    } else if (placeholder.contains(key.toLowerCase())) {
      this.image = img;
      return true;
    } else {
      return false;
    }
  }

  public boolean setContent(String key, UploadItem item,
          ArrayList<SimpleGeometry> drawings, int width) {
    boolean result = setContent(key.toLowerCase(), item, drawings);
    if (result) {
      imageWidth = width;
    }
    return result;
  }

  public boolean setContent(String key, UploadItem item,
          ArrayList<SimpleGeometry> drawings) {
    return setContent(key, item, drawings, false);
  }
  
  /**
   * Stores the upload's file with the drawings to paint over it; retainRowHeight stops
   * postPopulateImage from enlarging the row.
   */
  public boolean setContent(String key, UploadItem item,
          ArrayList<SimpleGeometry> drawings, boolean retainRowHeight) {
    if (item == null) {
      return false;
    } else if (placeholder.contains(key.toLowerCase())) {
      this.retainRowHeight = retainRowHeight;
      this.imageFile = item.getFile() ;
      this.drawings = drawings;
      return true;
    } else {
      return false;
    }
  }

  public ArrayList<String> getPlaceholders() {
    return Placeholder.getPlaceholders(placeholder);
  }

  public void setHyperlink(Hyperlink link) {
    this.link = link;
  }

  public boolean hasContentChanged() {
    return contentChanged;
  }

  public void setImageScale(double imageScale) {
    this.imageScale = imageScale;
  }

  public int getSheet() {
    return sheet;
  }

  @Override
  public String toString() {
    return ("Sheet " + sheet + ", " + row + " / " + col + ": " + placeholder);
  }

  /**
   * Example: sheet "Data", col 2, row 4 gives 'Data'!C5, since the row is stored zero-based.
   */
  public String toCellAddress(Workbook wb) {
    return "'" + wb.getSheetName(sheet) + "'!" + CellReference.convertNumToColString(col) + (row + 1);
  }

  public String getContent() {
    return content == null ? "" : content;
  }

  /**
   * Removes each remaining #!#...#!# key from the content. Example: "a#!#x#!#b" becomes "ab". A
   * lone opening marker with no closing one is removed by itself, leaving the text that follows
   * it.
   */
  private void removeUnusedPlaceholders() {
    while (content != null && content.contains("#!#")) {
      int firstIndex = content.indexOf("#!#");
      int lastIndex = content.indexOf("#!#", firstIndex + 1);

      if (lastIndex < 0) lastIndex = firstIndex;
      if (lastIndex < content.length()) {
        content = content.substring(0, firstIndex) + content.substring(lastIndex+3);
      } else {
        content = content.substring(0, firstIndex);
      }
    }
  }

  public void writeToCell(Workbook wb) {
    writeToCell(wb, 0);
  }

  /**
   * Writes the content for item index row. Header/footer locations set the section chosen by side.
   * Cell locations ensure the cell exists, repeat the merged region for the item's row, restore
   * the kept row height, and then write in priority order: image file, image, hyperlink, then
   * plain text.
   */
  public void writeToCell(Workbook wb, int row) {
    removeUnusedPlaceholders();
    if (headerfooter != null) {
      switch (side) {
        case LEFT:
          headerfooter.setLeft(getContent());
          break;
        case CENTER:
          headerfooter.setCenter(getContent());
          break;
        case RIGHT:
          headerfooter.setRight(getContent());
          break;
      }
    } else {
      // Make sure the target cell exists
      getCell(wb, row);

      int calculatedSheetRow = getSheetRow(row);
      ThemisApplication.getInstance().getProject().getLogger().fine("Placeholder for item #" + row + " is written to row " + calculatedSheetRow);
      if (!mergedRegionSet && mergedRegion != null) {
        Sheet wbSheet = wb.getSheetAt(sheet);
        // Example: region first row 4 and calculated row 7 give rowDiff 3, so a copy spanning rows
        // 7 onward is added; the template's own item, with rowDiff 0, adds nothing.
        int rowDiff = calculatedSheetRow - mergedRegion.getFirstRow();
        if (rowDiff > 0) {
          wbSheet.addMergedRegion(new CellRangeAddress(mergedRegion.getFirstRow() + rowDiff, mergedRegion.getLastRow() + rowDiff, mergedRegion.getFirstColumn(), mergedRegion.getLastColumn()));
        }
      }

      if (rowheight > 0) {
        Row row1 = wb.getSheetAt(sheet).getRow(calculatedSheetRow);
        row1.setHeightInPoints(rowheight);
      }

      // Write to cell
      if (imageFile != null) {
        writeToCell(wb, imageFile, row);
      } else if (image != null) {
        writeToCell(wb, image, row);
      } else if (link != null) {
        writeToCell(wb, link, getContent(), row);
      } else {
        writeToCell(wb, getContent(), row);
      }
    }
  }

  /**
   * Writes whatever content is current; after resetContent that is an empty string unless an image
   * is still set.
   */
  public void clearCell(Workbook wb, int row) {
    writeToCell(wb, row);
  }

  /**
   * The numeric test runs first, so a value accepted by both Util checks is stored as a number;
   * dates are parsed in the JVM's default time zone.
   */
  public void writeToCell(Workbook wb, String value, int rowcount) {
    Cell cell = getCell(wb, rowcount);
    if (Util.isDouble(value)) {
      cell.setCellValue(Double.parseDouble(value));
    } else if (Util.isDate(value)) {
      cell.setCellValue(Util.parseDate(value, TimeZone.getDefault()));
    } else {
      cell.setCellValue(value);
    }
  }

  private void writeToCell(Workbook wb, Hyperlink link, String value, int rowcount) {
    getCell(wb, rowcount).setHyperlink(link);
    getCell(wb, rowcount).setCellValue(value);
  }

  /**
   * A missing file only logs a warning and queues nothing. Otherwise the file and the current
   * drawings are queued for postPopulateImages.
   */
  private void writeToCell(Workbook wb, File file, int rowcount) {
    if (!file.exists() || !file.isFile()) {
      ThemisLogger.logger.warning("Image file '" + file.getAbsolutePath() + "' does not exist!");
    } else {
      // Images are inserted later by postPopulateImages
      Cell cell = getCell(wb, rowcount);
      postPopulateFiles.put(cell, file);
      postPopulateDrawings.put(cell, drawings);
    }
  }

  /**
   * In-memory images are resized at once, but still inserted only by postPopulateImages.
   */
  private void writeToCell(Workbook wb, BufferedImage source, int rowcount) {
    Cell cell = getCell(wb, rowcount);
    postPopulate.put(cell, createBufferedImageForCell(cell, source));
  }

  private BufferedImage createBufferedImageForCell(Cell cell, File file) {
    return createBufferedImageForCell(cell, file, false);
  }

  /**
   * A load failure is logged and yields null instead of throwing.
   */
  private BufferedImage createBufferedImageForCell(Cell cell, File file, boolean withTransparency) {
    try {
      return (createBufferedImageForCell(cell, ImageHelper.loadImage(file), withTransparency));
    } catch (Exception ex) {
      ThemisApplication.getInstance().getProject().getLogger().severe("Bild kann nicht geladen werden: " + file.getName() + " (" + ex.getMessage() + ")");
      return null;
    }
  }

  private BufferedImage createBufferedImageForCell(Cell cell, BufferedImage source) {
    return createBufferedImageForCell(cell, source, false);
  }

  /**
   * Target size in pixels: column width / 36.45, plus the widths of further columns in a merged
   * region, or imageWidth when set; height is rowheight * 1.3. Both are multiplied by imageScale.
   * Example: column width 3645, rowheight 50 and scale 4 give 400 by 260.
   */
  private BufferedImage createBufferedImageForCell(Cell cell, BufferedImage source, boolean withTransparency) {

    int cellwidth = (int) (cell.getSheet().getColumnWidth(col) / 36.45);
    if (mergedRegion != null) {
	    int deltacol = mergedRegion.getLastColumn() - mergedRegion.getFirstColumn();
	    for (int ii = 1; ii <= deltacol; ii++) { cellwidth += cell.getSheet().getColumnWidth(col + ii) / 36.45; }
    }
    if (imageWidth > 0) {
      cellwidth = imageWidth;
    }
    
    int cellheight = (int) (rowheight * 1.3);
    cell.getRow().getHeightInPoints();
    cell.getRow().getHeight();

    int scaledWidth = (int) (cellwidth * imageScale);
    int scaledHeight = (int) (cellheight * imageScale);

    BufferedImage img = Util.resizeImage(source, scaledWidth, scaledHeight, (withTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));
    if (img == null) {
      return null;
    }

    // Drawings are found by cell, so only cells queued with drawings in writeToCell get an
    // overlay.
    List<SimpleGeometry> drawings = postPopulateDrawings.get(cell);
    if (drawings != null) {
      ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
      panel.setBackgroundImage(img);

      if (source.getWidth() != 0 && (false == drawings.isEmpty())) {
        // Geometries use source-image coordinates, so they are scaled by resized width / source
        // width before painting.
        double factor = (double) img.getWidth() / source.getWidth();
        for (SimpleGeometry geometry : drawings) {
          for (int ii = 0; ii < geometry.size(); ii++) {
            Point p = geometry.getPoints().get(ii);
          }
          geometry.getDisplay().setLinewidth(8);
          panel.addGeometry(geometry.scale(factor));
        }
      }
      return panel.getAsBufferedImage();
    }

    return img;
  }

  /**
   * Resolves the sheet cell for the item index, creating the row and cell when absent, and
   * reapplies the placeholder's style on every call.
   */
  public Cell getCell(Workbook wb, int rowcount) {
    Sheet wbSheet = wb.getSheetAt(sheet);
    int sheetrow = getSheetRow(rowcount);
    Row row = wbSheet.getRow(sheetrow);
    if (row == null) {
      row = wbSheet.createRow(sheetrow);
    }
    Cell cell = row.getCell(col);
    if (cell == null) {
      cell = row.createCell(col);
    }
    // apply the placeholder's style
    if (style != null) {
      cell.setCellStyle(style);
    }

    return cell;
  }

  public void setSheetRow(int r) {
    sheetRow = r;
  }

  /**
   * Example: rowmin 5, rowmax 6 (rowdelta 2), template row 6, no heading rows, item 3: 0 + 5 + 2*3
   * + 1 = 12.
   */
  public int getSheetRow(int r) {
    return (sheetRow >= 0) ? sheetRow : headingRows + rowmin + rowdelta * r + (row - rowmin);
  }

  public int getRow() {
    return row;
  }

  public int getCol() {
    return col;
  }

  /**
   * Offset of the template row within its repeating block.
   */
  public int getRelativeRow() {
    return row - rowmin;
  }

  public CellRangeAddress getMergedRegion() {
    return mergedRegion;
  }

  /**
   * Example: min 5, max 6 gives rowdelta 2, so consecutive items are two rows apart.
   */
  public void setRowData(int min, int max) {
    this.rowmin = min;
    this.rowmax = max;
    rowdelta = max - min + 1;
  }

  /**
   * Places the break at the sheet row computed for the given item index.
   */
  public void writePageBreak(int rowcount) {
    Sheet wbSheet = wb.getSheetAt(sheet);
    wbSheet.setRowBreak(getSheetRow(rowcount));
  }

  /**
   * Clears all three queues; the drawings queue is keyed by the same cells as the file queue.
   */
  public void resetPostPopulateTargets() {
    postPopulate.clear();
    postPopulateDrawings.clear();
    postPopulateFiles.clear();
  }

  /**
   * Counts queued images and files only; drawings travel with their file entries.
   */
  public boolean hasPostPopulateTargets() {
    return (!postPopulate.isEmpty() || !postPopulateFiles.isEmpty());
  }
  
  public int numPostPopulateTargets() {
    return (postPopulate.size() + postPopulateFiles.size());
  }

  public void postPopulateImages() {
    postPopulateImages(null, -1, -1);
  }

  /**
   * Inserts in-memory images first, then loads and inserts queued files. Files whose names end in
   * "png", in any case, are rendered with an alpha channel and stored as PNG; the rest go in as
   * JPEG.
   */
  public void postPopulateImages(ProgressHandler progress, int start, int max) {
    progress = null;

    for (Cell cell : postPopulate.keySet()) {
      postPopulateImage(cell, postPopulate.get(cell));
      if (progress != null) {
        progress.progress(MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText("progress.inserting.images"), start++, max), start + 52 + (int) (44f * start / max));
      }
    }

    for (Cell cell : postPopulateFiles.keySet()) {
      File file = postPopulateFiles.get(cell);
      boolean withTransparency = false;
      if (file != null && file.getName().toLowerCase().endsWith("png")) {
        withTransparency = true;
      }

      postPopulateImage(cell, createBufferedImageForCell(cell, file, withTransparency), withTransparency);
      if (progress != null) {
        progress.progress(MessageFormat.format(ThemisApplication.getInstance().getProject().getResourceText("progress.inserting.images"), start++, max), start + 52 + (int) (44f * start / max));
      }
    }
  }

  private void postPopulateImage(Cell cell, BufferedImage img) {
    postPopulateImage(cell, img, false);
  }

  /**
   * Enlarges the row to fit the image unless retainRowHeight is set, encodes the image, adds it to
   * the workbook, and anchors it at the cell's top-left corner so it moves with the cells but
   * keeps its size.
   */
  private void postPopulateImage(Cell cell, BufferedImage img, boolean withTransparency) {
    int rowNum = cell.getRow().getRowNum();

    try {
      int height = img.getHeight();
      int spacing = 0;
      float heightInPoints = cell.getRow().getHeightInPoints();
      cell.getRow().getHeight();
      // Example: a 260-pixel-high image at scale 4 needs 1 + 260 * 0.75 / 4 = 49.75 points.
      float requiredHeight = spacing + 1 + (height * 0.75f) / (float) imageScale;

      // Enlarge row height to fit the image
      if (!retainRowHeight && requiredHeight > heightInPoints) {
	      cell.getRow().setHeightInPoints(requiredHeight);
      }
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(img, (withTransparency? "PNG" : "JPG"), baos);
      baos.flush();

      int pictureIdx = wb.addPicture(baos.toByteArray(), (withTransparency? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG));

      baos.close();

      CreationHelper helper = wb.getCreationHelper();
      //Creates the top-level drawing patriarch.
      Drawing drawing = cell.getSheet().createDrawingPatriarch();

      //Create an anchor that is attached to the worksheet
      ClientAnchor anchor = helper.createClientAnchor();
      anchor.setCol1(cell.getColumnIndex());
      anchor.setRow1(cell.getRowIndex());

      //Creates a picture
      anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE); // Move with cells, don't resize with them
      Picture pict = drawing.createPicture(anchor, pictureIdx);

      pict.getImageDimension();

      // Sizes the picture to its native size first, then shrinks it by 1/imageScale to undo the
      // oversized render.
      pict.resize();
      pict.resize(1 / imageScale);
      pict.getImageDimension();
      int i = 0;
    } catch (Exception ex) {
		}
  }

  /**
   * Rows inserted above the repeating block; getSheetRow adds them to each computed row.
   */
  public void setHeadingRows(int rows) {
    headingRows = rows;
  }


}
