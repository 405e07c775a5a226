/*
 * Checks that the QR images BarcodeGenerator draws can be read back, using ZXing to decode them.
 * The second test fills a label sheet PDF from a given start row, renders its second page with
 * PDFBox, and decodes every code on it. The test then checks which texts spilled over.
 */
package at.grid.themis.application.barcode;

import at.grid.util.DefaultProgressHandler;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** QR code images and the label sheet PDF. */
class BarcodeGeneratorTest {

    @Test
    void imageDecodesToItsText() throws Exception {
        // The arguments 200 and 2 give a 400-pixel-wide image, which the next assert checks.
        var img = BarcodeGenerator.createQRcodeImage("SERVERCODE-42", 200, 2);
        assertEquals(400, img.getWidth());
        // HybridBinarizer turns the image's luminance into black and white, which ZXing needs
        // before it can decode.
        var bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)));
        assertEquals("SERVERCODE-42", new MultiFormatReader().decode(bitmap).getText());
    }

    @Test
    void labelSheetsHoldEveryCodeAndStartAtTheGivenRow(@TempDir File tmp) throws Exception {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 1; i <= 24; i++) {
            texts.add("CODE-" + i);
        }
        File pdf = new File(tmp, "codes.pdf");
        // 3 x 8 labels a sheet; starting in row 2 pushes the last three codes onto a second sheet
        new BarcodeGenerator().setStartRow(1).createPdf(pdf, texts, new DefaultProgressHandler());
        try (PDDocument doc = PDDocument.load(pdf)) {
            // 24 slots per sheet, minus the 3 of the skipped first row, leaves 21 on sheet one, so
            // two pages.
            assertEquals(2, doc.getNumberOfPages());
            // The page index is zero-based, so 1 renders the second sheet.
            var page2 = new PDFRenderer(doc).renderImageWithDPI(1, 150);
            var bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(page2)));
            Set<String> codes = new TreeSet<>();
            // A single-code reader would return only one of the three codes; the multi reader with
            // TRY_HARDER finds them all.
            for (Result r : new QRCodeMultiReader().decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, true))) {
                codes.add(r.getText());
            }
            // Comparing as sets makes the check independent of where on the page each code is
            // found.
            assertEquals(Set.of("CODE-22", "CODE-23", "CODE-24"), codes);
        }
    }
}
