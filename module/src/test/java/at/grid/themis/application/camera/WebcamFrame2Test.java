package at.grid.themis.application.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Webcam photo for a plan or an upload attribute: the picture lands in the image folder the panels watch. Needs a display. */
class WebcamFrame2Test {

    /**
     * Only set by the test that changes the image folder; null means there is nothing to restore.
     */
    private File oldFolder;

    @AfterEach
    void tearDown() {
        System.clearProperty("themis.webcam.image");
        if (oldFolder != null) {
            ThemisApplication.getInstance().getSettings().getFolderImageObserver().setValue(oldFolder);
        }
        TestProjects.closeProject();
    }

    /**
     * Depth-first search by exact button text through nested containers; returns the first match,
     * or null if none is found.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void singlePhotoIsSavedToTheImageFolder(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs.install();
        TestProjects.createProject(tmp, "p1");
        oldFolder = app.getSettings().getFolderImageObserver().getValue(true);
        File cam = new File(tmp, "kamera");
        cam.mkdirs();
        // Points the image folder at an empty folder of its own, so the later listFiles sees only
        // the new photo.
        app.getSettings().getFolderImageObserver().setValue(cam);
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().setColor(Color.RED);
        File png = new File(tmp, "bild.png");
        ImageIO.write(img, "png", png);
        System.setProperty("themis.webcam.image", png.getAbsolutePath());

        // onlySingle is the plan-photo mode, which offers no "Mehrfach" button.
        WebcamFrame2 frame = new WebcamFrame2(null).onlySingle();
        // Running the frame on the event thread opens it; the loop below waits up to 10 s, in 100
        // ms steps, until it is on screen.
        SwingUtilities.invokeAndWait(frame);
        long end = System.currentTimeMillis() + 10000;
        while (!frame.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(frame.isShowing());
        assertEquals(null, button(frame.getContentPane(), "Mehrfach"), "plan photo: single picture only");
        AbstractButton single = button(frame.getContentPane(), "Einzel");
        assertNotNull(single);
        Thread.sleep(1500); // first frames from the device
        // The click runs on the event thread, and invokeAndWait returns only after the photo is
        // written.
        SwingUtilities.invokeAndWait(single::doClick);
        File[] files = cam.listFiles();
        assertEquals(1, files.length);
        // The PNG input is saved as a JPEG.
        assertTrue(files[0].getName().endsWith(".jpg"));
        BufferedImage saved = ImageIO.read(files[0]);
        // The saved width matches the 320-pixel source, so the frame was stored at full size.
        assertEquals(320, saved.getWidth());
        // After a single shot the window disposes itself.
        assertFalse(frame.isDisplayable());
    }

    @Test
    void closingTheWindowEndsTheCapture(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        ScriptedDialogs.install();
        File png = new File(tmp, "bild.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png);
        System.setProperty("themis.webcam.image", png.getAbsolutePath());

        WebcamFrame2 frame = new WebcamFrame2(null);
        SwingUtilities.invokeAndWait(frame);
        long end = System.currentTimeMillis() + 10000;
        while (!frame.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(frame.isShowing());
        // the window's close button
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(frame.isDisplayable());
        assertFalse(frame.isRunning(), "a closed capture window no longer counts as running");
    }

    @Test
    void withoutCameraTheProgramSaysSo(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        WebcamFrame2 frame = new WebcamFrame2(null);
        SwingUtilities.invokeAndWait(frame);
        // No image property means no camera: the frame records this text and disposes without
        // showing.
        assertEquals(List.of("Keine Kameras gefunden"), dialogs.shown);
        assertFalse(frame.isDisplayable());
    }
}
