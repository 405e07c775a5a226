package at.grid.themis.application.camera;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.barcode.BarcodeGenerator;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Scanning a QR code with the webcam (the stand-in device shows a still image); needs a display. */
class QRCodeDetectorTest {

    @AfterEach
    void tearDown() {
        // Clears the image property, so a later test sees no camera.
        System.clearProperty("themis.webcam.image");
    }

    @Test
    void scanReadsTheCodeTheCameraSees(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        File png = new File(tmp, "qr.png");
        ImageIO.write(BarcodeGenerator.createQRcodeImage("RAUM-0815", 300, 1), "png", png);
        System.setProperty("themis.webcam.image", png.getAbsolutePath());
        assertEquals("RAUM-0815", QRCodeDetector.showDialog());
    }

    @Test
    void withoutCameraTheProgramSaysSo(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // No property is set in this test, so no device exists.
        assertNull(QRCodeDetector.showDialog());
        assertEquals(List.of("camera.not-available"), dialogs.shown);
    }
}
