/*
 * Checks the Excel-to-PDF step of the tools panel without the panel itself. A one-sheet workbook
 * is written with POI, then loaded and saved by Aspose.Cells as the workbook's file name plus .pdf
 * in the same folder. The result is read back with PDFBox.
 */
package at.grid.themis.special.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aspose.cells.Workbook;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GRID_IT tools, "Excel → PDF": the chosen workbook is saved next to it as &lt;name&gt;.pdf, as the panel's button does. */
class GridItExcelPdfTest {

    @TempDir
    File tmp;

    @Test
    void workbookChosenInTheDialogIsSavedAsPdfBesideIt() throws Exception {
        File f = new File(tmp, "maengel.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            XSSFSheet sheet = wb.createSheet("Mängel");
            sheet.createRow(0).createCell(0).setCellValue("Tür klemmt");
            // Row 0 gets a text cell and a numeric cell, so the PDF check below covers both cell
            // kinds.
            sheet.getRow(0).createCell(1).setCellValue(3);
            wb.write(out);
        }

        // The steps of the button once the dialog has returned f.
        Workbook workbook = new Workbook(f.getAbsolutePath());
        // The target is the full file name with .pdf appended, so maengel.xlsx becomes
        // maengel.xlsx.pdf rather than maengel.pdf.
        workbook.save(f.getParent() + "/" + f.getName() + ".pdf", 13);

        File pdf = new File(tmp, "maengel.xlsx.pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            // A single short row fits on one page, and the text check accepts the number 3 however
            // it is rendered.
            assertEquals(1, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Tür klemmt") && text.contains("3"), text);
        }
    }
}
