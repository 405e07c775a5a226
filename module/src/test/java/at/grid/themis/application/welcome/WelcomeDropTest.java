package at.grid.themis.application.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A *.themis file dropped on the welcome window is loaded as a project, as the "load *.themis" button does it (needs a display). */
class WelcomeDropTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        ThemisApplication.getInstance().setThemisDialog(new ThemisDefaultDialog());
        TestProjects.closeProject();
    }

    /** The drop event the window's drop target gets when one file is dragged onto it from the file manager. */
    static DropTargetDropEvent fileDrop(DropTarget target, File f) {
        Transferable t = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return List.of(f);
            }
        };
        return new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return t;
            }

            @Override
            public void acceptDrop(int dropAction) {
            }

            @Override
            public void dropComplete(boolean success) {
            }
        };
    }

    @Test
    void droppedThemisFileOpensAsProjectOtherFileTypeIsRefused() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        project.getProjectElement().setAttributeValue("customer", "Gemeinde");
        project.getProjectElement().save();
        TestProjects.closeProject();
        File file = new File(tmp, "p1.themis");
        assertTrue(ThemisUtil.exportProjectAsThemisFile(new ThemisFolder(new File(tmp, "p1")), file, true, null));
        File note = new File(tmp, "notiz.txt");
        Files.writeString(note.toPath(), "kein Projekt");
        ScriptedDialogs dialogs = ScriptedDialogs.install();

        ThemisWelcomeTopComponent[] tc = new ThemisWelcomeTopComponent[1];
        SwingUtilities.invokeAndWait(() -> tc[0] = new ThemisWelcomeTopComponent());
        try {
            Field f = ThemisWelcomeTopComponent.class.getDeclaredField("panelMain");
            f.setAccessible(true);
            DropTarget target = ((JPanel) f.get(tc[0])).getDropTarget();

            SwingUtilities.invokeAndWait(() -> target.drop(fileDrop(target, note)));
            assertEquals(List.of("error.file-type-not-supported"), dialogs.shown);
            assertFalse(project.isOpen());

            SwingUtilities.invokeAndWait(() -> target.drop(fileDrop(target, file)));
            assertTrue(project.isOpen() && project.isThemisFileDirectAccess(), () -> project.getErrorMessage());
            assertEquals(file, project.getThemisFileDirectAccess());
            assertEquals("Gemeinde", project.getProjectElement().getAttributeValue("customer"));
        } finally {
            ScriptedDialogs.unregister(tc[0]);
        }
    }
}
