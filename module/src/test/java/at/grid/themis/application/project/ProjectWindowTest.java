/*
 * Drives the project window on the event dispatch thread against a freshly created project that
 * already has a title. PROJECT_OPENED fills the window's fields, and the save button writes an
 * edited title back to the project element. Two file drops on the photo label then check that only
 * a real image is stored. Private fields are read by reflection through the field helper, and
 * ScriptedDialogs records every message shown.
 */
package at.grid.themis.application.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestDrops;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project window: shows and saves the open project's details, takes a dropped photo and refuses a file that is no image (needs a display). */
class ProjectWindowTest {

    @TempDir
    File tmp;
    ProjectTopComponent tc;

    @AfterEach
    void close() throws Exception {
        // The window is unregistered from ScriptedDialogs before the project is closed.
        ScriptedDialogs.unregister(tc);
        TestProjects.closeProject();
    }

    /**
     * Reads a private field of ProjectTopComponent from the window under test, by reflection.
     */
    Object field(String name) throws Exception {
        Field f = ProjectTopComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tc);
    }

    @Test
    void detailsAreShownAndSavedAndADroppedPhotoIsStored() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "schule");
        project.getProjectElement().setAttributeValue("projecttitle", "Schule Nord");
        project.getProjectElement().save();
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        File photo = new File(tmp, "ansicht.png");
        // A real 60×40 PNG image, which the photo label is expected to store.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        File note = new File(tmp, "notiz.png");
        // A text file with a .png name, so the file's name alone does not make it an image.
        Files.writeString(note.toPath(), "kein Bild");

        // The window is built and driven on the event dispatch thread; invokeAndWait only returns
        // once every step below has run.
        SwingUtilities.invokeAndWait(() -> {
            try {
                tc = new ProjectTopComponent();
                tc.onAction(ThemisAction.PROJECT_OPENED);
                JTextField title = (JTextField) field("fldProjectTitle");
                assertEquals("Schule Nord", title.getText());
                title.setText("Schule Süd");
                ((AbstractButton) field("btnSaveProject")).doClick();
                DropTarget target = ((JLabel) field("lblFotoDisplay")).getDropTarget();
                // The text file is dropped first and the photo second; together they give the
                // second and third recorded messages, and only the photo is stored.
                target.drop(TestDrops.fileDrop(target, note, new Point(5, 5)));
                target.drop(TestDrops.fileDrop(target, photo, new Point(5, 5)));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
                // passes the failure on to the test as an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        assertEquals("Schule Süd", project.getProjectElement().getAttributeValue("projecttitle"));
        // saved notice, then for the text file: the image reader's error and the window's request for a photo
        assertEquals(3, dialogs.shown.size(), dialogs.shown::toString);
        assertEquals("project.info-saved", dialogs.shown.get(0));
        assertEquals("Bitte ein Foto hinzufügen.", dialogs.shown.get(2));
        List<String> stored = project.getProjectElement().getUploadAttribute("projectimage").getUploadItems().stream().map(i -> i.getName()).toList();
        // Only the real image may end up among the project image's uploads.
        assertEquals(List.of("ansicht.png"), stored);
    }
}
