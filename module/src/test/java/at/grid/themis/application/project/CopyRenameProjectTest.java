package at.grid.themis.application.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copy and rename of a project from the welcome window (CopyProjectPanel answered by the test; needs a display). */
class CopyRenameProjectTest {

    @TempDir
    File tmp;

    /** Answers the copy/rename dialog with OK and the given new name. */
    static class NameDialogs extends ScriptedDialogs {
        String newName;

        @Override
        public int showDialog(JPanel panel, String title, String[] options) {
            try {
                Field f = CopyProjectPanel.class.getDeclaredField("fldExportName");
                f.setAccessible(true);
                ((JTextField) f.get(panel)).setText(newName);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return 1;
        }
    }

    @AfterEach
    void close() {
        ThemisApplication.getInstance().setThemisDialog(new ThemisDefaultDialog());
        TestProjects.closeProject();
    }

    private static void onEdt(Runnable r) throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    void copyGetsNewUuidRenameMovesFolderAndTakenNameIsRefused() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        NameDialogs dialogs = new NameDialogs();
        Field inst = Dialogs.class.getDeclaredField("instance");
        inst.setAccessible(true);
        inst.set(null, dialogs);
        app.setThemisDialog(dialogs);

        dialogs.newName = "p1-kopie";
        onEdt(() -> ProjectHelper.copyProject(new ThemisFolder(new File(tmp, "p1"))));
        ThemisFolder copy = new ThemisFolder(new File(tmp, "p1-kopie"));
        assertTrue(copy.isProject());
        assertNotEquals(new ThemisFolder(new File(tmp, "p1")).getUUID(), copy.getUUID());

        dialogs.newName = "p1";
        onEdt(() -> ProjectHelper.renameProject(new ThemisFolder(new File(tmp, "p1-kopie"))));
        assertEquals(List.of("error.project-already-exists"), dialogs.shown);

        dialogs.newName = "p2";
        onEdt(() -> ProjectHelper.renameProject(new ThemisFolder(new File(tmp, "p1-kopie"))));
        assertFalse(new File(tmp, "p1-kopie").exists());
        assertTrue(new ThemisFolder(new File(tmp, "p2")).isProject());
    }
}
