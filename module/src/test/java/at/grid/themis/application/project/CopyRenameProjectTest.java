/*
 * Exercises the project helper's copy, rename and move of project folders under a temporary data
 * folder, with every dialog answered by the test. Copy and rename read the new name from
 * CopyProjectPanel, which NameDialogs fills in by reflection once it is installed both as the
 * Dialogs instance and as the application's dialog. The move test runs the blocking folder chooser
 * on its own thread and types into it with java.awt.Robot, then checks which folders moved and
 * which message was shown. After each test the application's dialog is set back to the default
 * one.
 */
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

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copy, rename and move of projects from the welcome window (CopyProjectPanel answered by the test, the folder chooser by key strokes; needs a display). */
class CopyRenameProjectTest {

    @TempDir
    File tmp;

    /** Answers the copy/rename dialog with OK and the given new name. */
    static class NameDialogs extends ScriptedDialogs {
        /**
         * Set by the test before each helper call; the next dialog that is shown uses it.
         */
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
            // Returning 1 picks the option that the helper takes as OK.
            return 1;
        }
    }

    @AfterEach
    void close() {
        // Restores the default dialog so the scripted one does not stay on the application
        // instance for later tests.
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
        // The static Dialogs.instance is replaced by reflection, so messages from both paths reach
        // the same recording object.
        Field inst = Dialogs.class.getDeclaredField("instance");
        inst.setAccessible(true);
        inst.set(null, dialogs);
        app.setThemisDialog(dialogs);

        dialogs.newName = "p1-kopie";
        onEdt(() -> ProjectHelper.copyProject(new ThemisFolder(new File(tmp, "p1"))));
        ThemisFolder copy = new ThemisFolder(new File(tmp, "p1-kopie"));
        assertTrue(copy.isProject());
        // The copy gets its own UUID instead of the source's.
        assertNotEquals(new ThemisFolder(new File(tmp, "p1")).getUUID(), copy.getUUID());

        dialogs.newName = "p1";
        onEdt(() -> ProjectHelper.renameProject(new ThemisFolder(new File(tmp, "p1-kopie"))));
        // Renaming the copy to the taken name p1 is refused with this single message and leaves
        // p1-kopie in place, which the next step needs.
        assertEquals(List.of("error.project-already-exists"), dialogs.shown);

        dialogs.newName = "p2";
        onEdt(() -> ProjectHelper.renameProject(new ThemisFolder(new File(tmp, "p1-kopie"))));
        // The folder is renamed, not copied: the old name no longer exists.
        assertFalse(new File(tmp, "p1-kopie").exists());
        assertTrue(new ThemisFolder(new File(tmp, "p2")).isProject());
    }

    /**
     * Presses the keys in order and releases them in reverse, so a modifier such as Ctrl stays
     * held around the key; the pause gives the chooser time to react.
     */
    private static void keys(Robot r, int... codes) {
        for (int c : codes) {
            r.keyPress(c);
        }
        for (int i = codes.length - 1; i >= 0; i--) {
            r.keyRelease(codes[i]);
        }
        r.delay(300);
    }

    @Test
    void moveTakesProjectsToChosenFolderAndSkipsNameTakenThere() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        for (String name : new String[] {"p1", "p2"}) {
            TestProjects.createProject(tmp, name);
            TestProjects.closeProject();
        }
        File target = new File(tmp, "ziel");
        // An existing p2 folder in the target makes the move of p2 collide.
        new File(target, "p2").mkdirs();
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // as at the program's start: the JavaFX toolkit stays up when the chooser closes
        new JFXPanel();
        Platform.setImplicitExit(false);
        ArrayList<ThemisFolder> sel = new ArrayList<>(List.of(new ThemisFolder(new File(tmp, "p1")), new ThemisFolder(new File(tmp, "p2"))));

        // the welcome window's "move" entry: the folder chooser opens, the target path is pasted into its location field
        Thread move = new Thread(() -> ProjectHelper.moveProjects(sel));
        move.start();
        Robot r = new Robot();
        // Waits three seconds for the chooser to open before typing.
        r.delay(3000);
        // The trailing slash marks the pasted text as a folder path.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(target.getAbsolutePath() + "/"), null);
        keys(r, KeyEvent.VK_CONTROL, KeyEvent.VK_L);
        keys(r, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
        // the chooser completes the path with the folder already in "ziel" (selected text): remove it
        r.delay(1000);
        keys(r, KeyEvent.VK_DELETE);
        keys(r, KeyEvent.VK_ENTER);
        // Waits up to 15 s; if the chooser is still open, Escape cancels it so the thread can end,
        // and the assertion below reports the failure.
        move.join(15000);
        if (move.isAlive()) {
            keys(r, KeyEvent.VK_ESCAPE);
            move.join(5000);
        }
        assertFalse(move.isAlive(), "folder chooser not answered");

        // p1 was moved into the target and is gone from tmp.
        assertTrue(new ThemisFolder(new File(target, "p1")).isProject());
        assertFalse(new File(tmp, "p1").exists());
        // p2 stayed where it was because its name is taken in the target, and the one message
        // names it.
        assertTrue(new ThemisFolder(new File(tmp, "p2")).isProject());
        assertEquals(1, dialogs.shown.size());
        assertTrue(dialogs.shown.get(0).contains("p2 - Ein gleichnamiges Verzeichnis existiert bereits"), dialogs.shown.get(0));
    }
}
