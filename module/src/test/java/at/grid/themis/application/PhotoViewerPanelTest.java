/*
 * Exercises the photo viewer panel against one observation that carries a single 40×20 JPEG, in a
 * project whose current event is set during setup. Each test builds the panel on the Swing event
 * thread and loads the observation with updateImageForElement. It then drives private buttons and
 * fields through reflection and checks the saved result by loading the observation again through
 * the project. The panel is unregistered from ScriptedDialogs when a test ends.
 */
package at.grid.themis.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.content.UploadItem;
import at.grid.gui.ImagePanel;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Photo viewer: zoom, photo category from the project's list, rotate and save (only within a current event), comment, freehand drawing and delete of the photo of an observation. */
class PhotoViewerPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    CmsObservation obs;
    /**
     * A saved event made current in setup. The rotate test clears it and then restores it to
     * switch editing off and back on.
     */
    CmsEvent event;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
        event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        // A black 40×20 image is written to the temp folder and attached to the "files" upload
        // attribute. Because width and height differ, a rotation shows in the stored file.
        File photo = new File(tmp, "foto.jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.save();
        obs = project.createObservation(loc);
        obs.setAttributeValue("title", "Riss");
        obs.getUploadAttribute("files").addUpload(photo);
        obs.save();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Reads a private field declared on the object's own class. It throws NoSuchFieldException
     * when a widget is renamed.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void photoIsRotatedAndFiledUnderACategoryOfTheProject() throws Exception {
        // A one-element array lets the lambda on the event thread hand the panel back to the test
        // thread for the final unregister call.
        PhotoViewerPanel[] p = new PhotoViewerPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The panel is loaded twice. The first time there is no current event, and
                // rotation must be disabled. The second time the event has been restored, so the
                // panel recomputes its controls.
                project.setCurrentEvent(null);
                p[0] = new PhotoViewerPanel(true);
                p[0].updateImageForElement(project.loadElement(obs.getId(), project.getUser()));
                // without a current event the photo may not be changed
                assertTrue(!((AbstractButton) field(p[0], "btnCW")).isEnabled());
                project.setCurrentEvent(event);
                p[0].updateImageForElement(project.loadElement(obs.getId(), project.getUser()));
                // The category combo lists the project's upload-detail terms in order. Index 1,
                // "Intern", is chosen before rotating.
                JComboBox<?> details = (JComboBox<?>) field(p[0], "fldUploadDetail");
                assertEquals("[Protokoll, Intern]", "[" + details.getItemAt(0) + ", " + details.getItemAt(1) + "]");
                details.setSelectedIndex(1);
                ((AbstractButton) field(p[0], "btnCW")).doClick();
                assertTrue(((AbstractButton) field(p[0], "btnCW")).isEnabled(), "rotate enabled");
                assertTrue(p[0].getCurrentImageReference() != null, "image");
                assertTrue(p[0].isChanged());
                ((AbstractButton) field(p[0], "btnSave2")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The observation is reloaded after the event thread has finished saving. The stored
        // detail id must be 2, and the 40×20 file must now be 20 wide and 40 high, which is what a
        // clockwise quarter turn produces.
        CmsObservation saved = (CmsObservation) project.loadElement(obs.getId(), project.getUser());
        UploadItem item = saved.getUploadAttribute("files").getFirstUploadItem();
        // id 2 (Intern) is the one reports leave out, as the project update that adds these terms numbers them
        assertEquals(2L, item.getUploadDetail());
        assertEquals("Intern", project.getKeytable("uploaddetail").getTerm(2L, project.getUser().getCurrentLanguage()));
        BufferedImage img = ImageIO.read(saved.getUploadAttribute("files").getFirstUploadItemFile());
        assertEquals(20, img.getWidth());
        assertEquals(40, img.getHeight());
        ScriptedDialogs.unregister(p[0]);
    }

    /**
     * Builds a left-button mouse event with no modifiers and a click count of 1, stamped with the
     * current time. The tests pass it straight to the ImagePanel's listener methods rather than
     * posting it to the event queue.
     */
    static MouseEvent mouse(ImagePanel img, int id, int x, int y) {
        return new MouseEvent(img, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    void commentAndFreehandDrawingAreSavedWithThePhotoWhichIsThenDeleted() throws Exception {
        PhotoViewerPanel[] p = new PhotoViewerPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // This test runs with the current event from setup left in place, so editing is
                // allowed.
                p[0] = new PhotoViewerPanel(true);
                p[0].updateImageForElement(project.loadElement(obs.getId(), project.getUser()));
                JTextField comment = (JTextField) field(p[0], "fldFileInfo");
                comment.setText("Riss 2 mm");
                // postActionEvent fires the field's action listeners as pressing Enter would. The
                // test expects the comment to be stored with the photo after saving.
                comment.postActionEvent();
                ((JComboBox<?>) field(p[0], "dropDownDraw")).setSelectedIndex(0);
                ((AbstractButton) field(p[0], "btnDrawFree")).doClick();
                // a stroke with the mouse over the photo
                ImagePanel img = (ImagePanel) field(p[0], "imagePanel");
                // The stroke presses at (2,2), drags through (10,8) to (20,12) and releases there.
                // After drawing is finished and saved, exactly one drawing must be stored for the
                // upload item.
                img.mousePressed(mouse(img, MouseEvent.MOUSE_PRESSED, 2, 2));
                img.mouseDragged(mouse(img, MouseEvent.MOUSE_DRAGGED, 10, 8));
                img.mouseDragged(mouse(img, MouseEvent.MOUSE_DRAGGED, 20, 12));
                img.mouseReleased(mouse(img, MouseEvent.MOUSE_RELEASED, 20, 12));
                ((AbstractButton) field(p[0], "btnDrawingDone")).doClick();
                ((AbstractButton) field(p[0], "btnSave2")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Checked outside the event thread after the save. Both the comment and the single drawing
        // are looked up by the first upload item and its id.
        UploadItem item = ((CmsObservation) project.loadElement(obs.getId(), project.getUser())).getUploadAttribute("files").getFirstUploadItem();
        assertEquals("Riss 2 mm", item.getFileComment());
        assertEquals(1, project.getDrawings(item.getId()).size());

        // Delete runs in a second event-thread task on the same panel, after the save has been
        // verified. Afterwards the observation's files attribute must have no value.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((AbstractButton) field(p[0], "btnDelete")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(!((CmsObservation) project.loadElement(obs.getId(), project.getUser())).getUploadAttribute("files").hasValue());
        ScriptedDialogs.unregister(p[0]);
    }

    @Test
    void photoIsZoomedInAndOutByTheButtons() throws Exception {
        PhotoViewerPanel[] p = new PhotoViewerPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                p[0] = new PhotoViewerPanel(true);
                p[0].updateImageForElement(project.loadElement(obs.getId(), project.getUser()));
                // The private zoom factor of ImagePanel is read directly with getDouble, both
                // before and after each click.
                ImagePanel img = (ImagePanel) field(p[0], "imagePanel");
                Field zoom = ImagePanel.class.getDeclaredField("zoom");
                zoom.setAccessible(true);
                double start = zoom.getDouble(img);
                ((AbstractButton) field(p[0], "btnZoomIn")).doClick();
                // One zoom-in multiplies by 1.5, and two zoom-outs then divide by 1.5 twice. A
                // start of 1.0 would go to 1.5 and end at 1.5/1.5/1.5 ≈ 0.667, which is start /
                // 1.5. The tolerance of 1e-9 absorbs rounding.
                assertEquals(start * 1.5, zoom.getDouble(img), 1e-9);
                ((AbstractButton) field(p[0], "btnZoomOut")).doClick();
                ((AbstractButton) field(p[0], "btnZoomOut")).doClick();
                assertEquals(start / 1.5, zoom.getDouble(img), 1e-9);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ScriptedDialogs.unregister(p[0]);
    }
}
