/*
 * Lays out text labels in a grid of cells across PDF pages, each label being an image with a QR
 * code of its text, a fixed caption near the top and the text itself at the bottom. The chained
 * setters fix page size, margins in millimetres, grid size, font size, border and start row;
 * setLabelSize derives margins and grid from a label size instead. createPdf renders each label to
 * a PNG, places it in its cell, reports progress to the handler, and writes the in-memory PDF to
 * the file at the end.
 */
package at.grid.themis.application.barcode;

import at.grid.util.ProgressHandler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.openide.util.Exceptions;

/**
 * Creates a multi-page PDF with the given barcodes.
 * 
 * setPageSize() setLabelSize() setLeft(5) setBottom(10) setCols(3) setRows(8)
 * setFontsize(10) setWithBorder()
 * 
 * .createPdf(File,ArrayList,ProgressHandler)
 * 
 */
public class BarcodeGenerator {

    Rectangle pageSize = PageSize.A4;
    /**
     * Left and bottom margins are in millimetres and are applied on both sides of the page; the
     * defaults with 3 × 8 cells suit A4.
     */
    float left = 8.1f;
    float bottom = 12.8f;
    int cols = 3;
    int rows = 8;
    float fontsize = 10f;
    boolean withBorder = false;
    /**
     * Number of grid rows left empty at the top of the first page.
     */
    int startRow = 0;
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/barcode/Bundle");

    public BarcodeGenerator() {
    }

    public BarcodeGenerator setPageSize(Rectangle pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public BarcodeGenerator setLabelSize(float width, float height) {

        // Page points divided by a factor close to mmToPx's 72/25.4 give the paper size in mm: A4
        // 595 × 842 becomes 210 × 297.2. A 70 × 37 label then fits floor(210/70) = 3 columns and
        // floor(297.2/37) = 8 rows, and the leftover 0 and 1.2 mm are halved into the margins.
        float paperWidth = pageSize.getWidth() / 2.833333f;
        float paperHeight = pageSize.getHeight() / 2.833333f;

        double countWidth = Math.floor((paperWidth) / width);
        double countHeight = Math.floor((paperHeight) / height);

        return this.setLeft((float) ((paperWidth - countWidth * width) / 2))
                .setBottom((float) ((paperHeight - countHeight * height) / 2))
                .setCols((int) countWidth)
                .setRows((int) countHeight);
    }

    public BarcodeGenerator setLeft(float left) {
        this.left = left;
        return this;
    }

    public BarcodeGenerator setBottom(float bottom) {
        this.bottom = bottom;
        return this;
    }

    public BarcodeGenerator setCols(int cols) {
        this.cols = cols;
        return this;
    }

    public BarcodeGenerator setRows(int rows) {
        this.rows = rows;
        return this;
    }

    public BarcodeGenerator setFontsize(float fontsize) {
        this.fontsize = fontsize;
        return this;
    }

    public BarcodeGenerator setWithBorder() {
        this.withBorder = true;
        return this;
    }

    public BarcodeGenerator setStartRow(int row) {
        this.startRow = row;
        return this;
    }

    public void createPdf(File fOut, ArrayList<String> texts, ProgressHandler ph) throws DocumentException, FileNotFoundException, IOException {
        ph.switchToDeterminate(texts.size());
        ph.setDisplayName(bundle.getString("progress.createingCodes.text"));
        ph.progress(0);

        // Cell size in points is the page less both margins, divided evenly: the defaults on A4
        // give (595 − 2·22.96)/3 ≈ 183 and (842 − 2·36.28)/8 ≈ 96.
        int widthPx = (int) ((pageSize.getWidth() - 2 * mmToPx(left)) / cols);
        int heightPx = (int) ((pageSize.getHeight() - 2 * mmToPx(bottom)) / rows);
        Document document = new Document();

        // The PDF is built in memory and only copied to fOut after the document is closed.
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(document, fos);
        document.setMargins(0, 0, 0, 0);
        document.open();

        int page = 0;
        // Label slots are numbered row by row across pages; starting at startRow*cols leaves the
        // first rows of the first page empty.
        int counter = 0 + startRow * cols;

        for (String txt : texts) {
            ph.increaseProgress(1);
            if (ph.isCancelled()) {
                break;
            }
            // A new page starts whenever the slot number reaches a multiple of cells per page,
            // e.g. slot 24 with a 3 × 8 grid.
            if (counter % (rows * cols) == 0 && counter > 0) {
                document.newPage();
                page++;
            }

            int col = counter % cols;
            // The row is relative to the current page: slot 25 on a 3 × 8 grid gives col 1 and row
            // 8 − 8 = 0 on page 1.
            int row = (counter / cols) - (page * rows);

            try {
                // The label is drawn at five times the cell size, and scaleToFit shrinks it back
                // to the cell, giving a finer image.
                int scale = 5;
                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                BitMatrix bitMatrix = qrCodeWriter.encode(txt, BarcodeFormat.QR_CODE, heightPx * scale, heightPx * scale);
                ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();

                MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);

                BufferedImage bi = MatrixToImageWriter.toBufferedImage(bitMatrix);
                BufferedImage bi2 = new BufferedImage(widthPx * scale, heightPx * scale, BufferedImage.TYPE_INT_ARGB);

                //create the image
                Graphics g = bi2.getGraphics();

                // The QR code is a square as tall as the cell, centred horizontally: a 183 × 96
                // cell at scale 5 gives x = (915 − 480)/2 = 217.
                int imgPosX = (widthPx * scale - heightPx * scale) / 2;
                int imgPosY = 0;
                g.drawImage(bi, imgPosX, imgPosY, null);

                g.setColor(Color.BLACK);

                // The caption font is 80% of the scaled label font, and its baseline sits one line
                // height plus 5 px below the top.
                Font f = g.getFont().deriveFont(scale * fontsize * 0.8f);
                g.setFont(f);
                FontMetrics m = g.getFontMetrics(f);
                int textPosX = (scale * widthPx - m.stringWidth("www.label-vendor.example")) / 2;
                int textPosY = m.getHeight() + 5;

                g.drawString("www.label-vendor.example", textPosX, textPosY);

                f = g.getFont().deriveFont(scale * fontsize);
                g.setFont(f);
                m = g.getFontMetrics(f);
                textPosX = (scale * widthPx - m.stringWidth(txt)) / 2;
                textPosY = scale * heightPx - 5;

                g.drawString(txt, textPosX, textPosY);

                if (withBorder) {
                    g.setColor(Color.LIGHT_GRAY);
                    g.drawRect(0, 0, scale * (widthPx) - 1, scale * (heightPx) - 1);
                }
                g.dispose();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bi2, "png", baos);
                byte[] bytes = baos.toByteArray();

                Image img = Image.getInstance(bytes);

                PdfContentByte canvas = writer.getDirectContent();

                //place the label image in its cell on the page
                canvas.saveState();
                // PDF y grows upward, so row 0 is placed highest with a y offset of (rows − row −
                // 1) × heightPx above the bottom margin.
                img.setAbsolutePosition(mmToPx(left) + col * widthPx, mmToPx(bottom) + (rows - row - 1) * heightPx);
                img.scaleToFit(widthPx, heightPx);
                document.add(img);
                canvas.addImage(img);

                canvas.restoreState();

                // This is only reached on success, so a text that fails to encode leaves its cell
                // to the next text.
                counter++;
            } catch (WriterException ex) {
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }

        }

        document.close();

        FileOutputStream file = new FileOutputStream(fOut);
        fos.writeTo(file);
        file.close();

        // A cancelled run still closes and writes the partial document, then deletes the file.
        if (ph.isCancelled()) {
            fOut.delete();
        }
    }

    /**
     * 72 points per inch over 25.4 mm per inch, so 25.4 mm becomes 72 points.
     */
    public static float mmToPx(float mm) {
        return 72 * mm / 25.4f;
    }

    /**
     * Encodes txt as a square QR matrix with side heightPx*scale and converts it to an image.
     */
    public static BufferedImage createQRcodeImage(String txt, int heightPx, int scale) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(txt, BarcodeFormat.QR_CODE, heightPx * scale, heightPx * scale);
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();

        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);

        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

}
