/*
 * Checks that the signature panel records a mouse stroke into an image file, and that the event
 * window's seal action signs only unsigned events with such a drawing. Both tests put the panel in
 * a real visible JFrame, paint it once, then send a press at (20,60) and a drag to (200,60), so
 * they need a display. Pixels are tested with blue() at the stroke's midpoint (110,60) and at a
 * point 60 pixels below it.
 */
package at.grid.themis.application;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.event.EventTopComponent;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A signature drawn with the mouse is stored as an image file and seals events (needs a display). */
class SignaturePanelTest {

    /**
     * A pixel counts as stroke colour when blue is above 150 and red below 110, rather than
     * matching one exact value. The files are read back as JPEG, which is lossy.
     */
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
            // The panel is shown, painted and given the stroke on the event thread. The press
            // carries click count 1 and button 1; the drag carries only the button-down modifier.
            SwingUtilities.invokeAndWait(() -> {
                frame.setContentPane(panel);
                frame.pack();
                frame.setVisible(true);
                panel.paintImmediately(panel.getBounds());
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 20, 60, 1, false, MouseEvent.BUTTON1));
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 60, 0, false));
            });
            // The first file is written after the stroke and the second after clear, so together
            // they show the panel before and after clearing. The frame is disposed even if writing
            // fails.
            panel.writeToFile(first);
            SwingUtilities.invokeAndWait(panel::clear);
            panel.writeToFile(second);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        BufferedImage img = ImageIO.read(first);
        // The written image must have the panel's width. The stroke must show at (110,60) but not
        // 60 pixels below it, and must be gone once the panel is cleared.
        assertEquals(panel.getWidth(), img.getWidth());
        assertTrue(blue(img, 110, 60), "stroke drawn");
        assertFalse(blue(img, 110, 120), "white beside the stroke");
        assertFalse(blue(ImageIO.read(second), 110, 60), "cleared");
    }

    @Test
    void drawnSignatureSealsTheUnsignedSelectedEventsAndLeavesSealedOnes(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        // the signature dialog: the user draws a stroke and presses "Übernehmen"
        ScriptedDialogs dialogs = new ScriptedDialogs() {
            @Override
            public int showDialog(JPanel panel, String title, String[] options) {
                shown.add(title);
                JFrame frame = new JFrame();
                frame.setContentPane(panel);
                frame.pack();
                frame.setVisible(true);
                panel.paintImmediately(panel.getBounds());
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 20, 60, 1, false, MouseEvent.BUTTON1));
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 60, 0, false));
                frame.dispose();
                return JOptionPane.OK_OPTION;
            }
        };
        // The static instance field of Dialogs and the application's own dialog handler are both
        // replaced, so either route reaches this scripted dialog.
        Field instance = Dialogs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, dialogs);
        ThemisApplication.getInstance().setThemisDialog(dialogs);
        EventTopComponent window = new EventTopComponent();
        try {
            // One event is signed before the window acts and the other is left open. Both get the
            // current date from event().
            CmsEvent sealed = event(project, "Abnahme");
            sealed.sign();
            CmsEvent open = event(project, "Begehung");
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // populate and sealEvent are private and are called by reflection on the event
                    // thread. Every row of lstEvents is selected in between, so sealing covers
                    // both events.
                    Method populate = window.getClass().getDeclaredMethod("populate");
                    populate.setAccessible(true);
                    populate.invoke(window);
                    Field f = window.getClass().getDeclaredField("lstEvents");
                    f.setAccessible(true);
                    JList<?> list = (JList<?>) f.get(window);
                    list.setSelectionInterval(0, list.getModel().getSize() - 1);
                    Method seal = window.getClass().getDeclaredMethod("sealEvent");
                    seal.setAccessible(true);
                    seal.invoke(window);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            // The open event must now be signed, with the drawn stroke as its first signature
            // upload. The event signed beforehand must still hold exactly one signature item, so
            // it was not signed again.
            CmsEvent reloaded =
                    (CmsEvent) project.loadElement(open.getId(), project.getUser());
            assertTrue(reloaded.isSigned(), dialogs.shown.toString());
            BufferedImage img = ImageIO.read(reloaded.getUploadAttribute("signature").getUploadItems().get(0).getFile());
            assertTrue(blue(img, 110, 60), "the drawn stroke is the stored signature");
            assertEquals(1, ((CmsEvent) project.loadElement(sealed.getId(), project.getUser()))
                    .getUploadAttribute("signature").getUploadItems().size());
        } finally {
            ScriptedDialogs.unregister(window);
            TestProjects.closeProject();
        }
    }

    /**
     * Creates and saves an event with the given title and the current date.
     */
    private static CmsEvent event(ThemisProject project, String title) {
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", title);
        ev.getDateAttribute("date").setDate(new Date());
        ev.save();
        return ev;
    }
}
