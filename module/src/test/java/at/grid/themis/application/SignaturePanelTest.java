package at.grid.themis.application;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A signature drawn with the mouse is stored as an image file (needs a display). */
class SignaturePanelTest {

    private static boolean blue(BufferedImage img, int x, int y) {
        Color c = new Color(img.getRGB(x, y));
        return c.getBlue() > 150 && c.getRed() < 110;
    }

    @Test
    void drawnStrokeIsWrittenAndClearEmptiesIt(@TempDir File tmp) throws Exception {
        SignaturePanel panel = new SignaturePanel();
        JFrame frame = new JFrame();
        File first = new File(tmp, "unterschrift1.jpg");
        File second = new File(tmp, "unterschrift2.jpg");
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.setContentPane(panel);
                frame.pack();
                frame.setVisible(true);
                panel.paintImmediately(panel.getBounds());
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 20, 60, 1, false, MouseEvent.BUTTON1));
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 60, 0, false));
            });
            panel.writeToFile(first);
            SwingUtilities.invokeAndWait(panel::clear);
            panel.writeToFile(second);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        BufferedImage img = ImageIO.read(first);
        assertEquals(panel.getWidth(), img.getWidth());
        assertTrue(blue(img, 110, 60), "stroke drawn");
        assertFalse(blue(img, 110, 120), "white beside the stroke");
        assertFalse(blue(ImageIO.read(second), 110, 60), "cleared");
    }
}
