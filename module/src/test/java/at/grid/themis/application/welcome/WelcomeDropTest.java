/*
 * Drives the welcome window on the Swing event thread against projects built in a JUnit temp
 * folder, covering the drop target, the folder tree with its context menu, the recent list and the
 * open button of a locked project. Each test points the application at the temp folder, grants a
 * full licence, creates projects through TestProjects and replaces the application's dialog with
 * ScriptedDialogs, so messages are recorded instead of shown. Private Swing members are reached by
 * reflection, and the project table is read back through shown. The after-each hook restores the
 * default dialog and closes any open project, so shared application state does not carry over into
 * the next test.
 */
package at.grid.themis.application.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestDrops;
import at.grid.themis.TestProjects;
import at.grid.themis.application.project.ProjectListTablePanel;
import at.grid.themis.application.ui.DirectoryTreePanel;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisLock;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The welcome window: a dropped *.themis file is loaded as a project; browsing the folder tree (with/without subfolders, new subfolder, root folder) the recent list, and a project locked elsewhere is only asked about (needs a display). */
class WelcomeDropTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        // The dialog lives on the application singleton, so a ScriptedDialogs left installed by
        // one test would still answer in every later test.
        ThemisApplication.getInstance().setThemisDialog(new ThemisDefaultDialog());
        TestProjects.closeProject();
    }

    @Test
    void droppedThemisFileOpensAsProjectOtherFileTypeIsRefused() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        // The project gets a customer value, is saved and is closed, so the later drop must reopen
        // it from the exported file; the customer value then shows the content came through.
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        project.getProjectElement().setAttributeValue("customer", "Gemeinde");
        project.getProjectElement().save();
        TestProjects.closeProject();
        File file = new File(tmp, "p1.themis");
        // Packs the folder p1 into the single file p1.themis; the flag must be true, or the drop
        // below would have nothing to load.
        assertTrue(ThemisUtil.exportProjectAsThemisFile(new ThemisFolder(new File(tmp, "p1")), file, true, null));
        File note = new File(tmp, "notiz.txt");
        Files.writeString(note.toPath(), "kein Projekt");
        // The returned recorder collects in shown the message keys the code tries to display.
        ScriptedDialogs dialogs = ScriptedDialogs.install();

        // A one-element array lets the lambda on the event thread hand the component back, since
        // the window is built on that thread.
        ThemisWelcomeTopComponent[] tc = new ThemisWelcomeTopComponent[1];
        SwingUtilities.invokeAndWait(() -> tc[0] = new ThemisWelcomeTopComponent());
        try {
            // panelMain is private, so reflection fetches it to reach its DropTarget and call drop
            // directly, without a real drag gesture.
            Field f = ThemisWelcomeTopComponent.class.getDeclaredField("panelMain");
            f.setAccessible(true);
            DropTarget target = ((JPanel) f.get(tc[0])).getDropTarget();

            // The text file is refused with exactly one message key, and no project gets opened.
            SwingUtilities.invokeAndWait(() -> target.drop(TestDrops.fileDrop(target, note, new Point(5, 5))));
            assertEquals(List.of("error.file-type-not-supported"), dialogs.shown);
            assertFalse(project.isOpen());

            // Dropping the .themis file opens the project in direct-access mode, tied to that
            // file; if it fails, the supplier puts the project's error text into the failure
            // message.
            SwingUtilities.invokeAndWait(() -> target.drop(TestDrops.fileDrop(target, file, new Point(5, 5))));
            assertTrue(project.isOpen() && project.isThemisFileDirectAccess(), () -> project.getErrorMessage());
            assertEquals(file, project.getThemisFileDirectAccess());
            assertEquals("Gemeinde", project.getProjectElement().getAttributeValue("customer"));
        } finally {
            // In finally, so the window is unregistered from ScriptedDialogs even when an
            // assertion above fails.
            ScriptedDialogs.unregister(tc[0]);
        }
    }

    /**
     * Reads a private field declared on c itself, not on a superclass, from o; an unknown name
     * throws NoSuchFieldException, which the callers wrap.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Selects every row of the window's project table and maps the selection to project folders,
     * giving what the table lists right now; as a side effect the table's selection changes.
     */
    static List<File> shown(ThemisWelcomeTopComponent tc) {
        ProjectListTablePanel table = tc.getProjectListManager();
        table.selectAll();
        return table.getSelection().stream().map(ThemisFolder::getProjectFolder).toList();
    }

    /**
     * Depth-first search through the component tree for a showing button whose text equals text
     * exactly; returns the first match, or null when there is none, so hidden menu entries are
     * passed over.
     */
    static AbstractButton item(java.awt.Container c, String text) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof AbstractButton && k.isShowing() && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            // Every Container is searched, not only Swing components, so menus nested inside
            // windows are reached too.
            AbstractButton b = k instanceof java.awt.Container ? item((java.awt.Container) k, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    void folderTreeListsTheProjectsOfAFolderWithOrWithoutSubfoldersAndMakesSubfolders() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        File bau = new File(tmp, "bau");
        File alt = new File(bau, "alt");
        alt.mkdirs();
        // Projects at two depths, p1 directly in bau and p2 in bau/alt, so the lists with and
        // without subfolders differ.
        TestProjects.createProject(bau, "p1");
        TestProjects.closeProject();
        TestProjects.createProject(alt, "p2");
        TestProjects.closeProject();
        ScriptedDialogs.install();
        // The recorder is installed first, then replaced by a subclass whose input prompt always
        // answers "neu", which names the subfolder created below.
        app.setThemisDialog(new ScriptedDialogs() {
            @Override
            public String showInputDialog(String message, String title) {
                return "neu";
            }
        });
        File p1 = new File(bau, "p1");
        File p2 = new File(alt, "p2");
        // A visible frame is needed because item accepts only showing buttons and the context menu
        // opens relative to the tree on screen.
        JFrame frame = new JFrame();
        ThemisWelcomeTopComponent[] tc = new ThemisWelcomeTopComponent[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                tc[0] = new ThemisWelcomeTopComponent();
                frame.add(tc[0]);
                frame.setSize(1200, 800);
                frame.setVisible(true);
            });
            SwingUtilities.invokeAndWait(() -> {
                try {
                    DirectoryTreePanel explorer = (DirectoryTreePanel) field(ThemisWelcomeTopComponent.class, tc[0], "explorer");
                    // Choosing bau as the tree's root also stores it as the project root setting,
                    // which is checked next.
                    explorer.setThemisRootFolder(bau);
                    assertEquals(bau, app.getSettings().getFolderProjectRoot().getValue(true));
                    // Without subfolders only p1 is listed.
                    assertEquals(List.of(p1), shown(tc[0]));
                    tc[0].setIncludeSubfolder(true);
                    // Sorted because the table order is not checked here; File compares by path,
                    // and "bau/alt/p2" sorts before "bau/p1" because 'a' comes before 'p'.
                    assertEquals(List.of(p2, p1), shown(tc[0]).stream().sorted().toList());

                    // the folder tree's context menu on the root folder: "Unterordner anlegen"
                    JTree tree = (JTree) field(DirectoryTreePanel.class, explorer, "tree");
                    // Row 0 is the root folder; the click lands 5 pixels inside its bounds.
                    Rectangle r = tree.getRowBounds(0);
                    // A button-3 click with the popup-trigger flag set makes the tree open its
                    // context menu.
                    tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                            r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
                    AbstractButton create = null;
                    // The popup may sit in a window of its own, so all windows are searched and
                    // the first match is kept.
                    for (Window w : Window.getWindows()) {
                        create = create != null ? create : item(w, "Unterordner anlegen");
                    }
                    create.doClick();
                    // The subfolder named by the scripted input must now exist on disk.
                    assertTrue(new File(bau, "neu").isDirectory());

                    // the recent list holds both opened projects
                    ((JList<?>) field(ThemisWelcomeTopComponent.class, tc[0], "lstProjectLists")).setSelectedIndex(0);
                    assertTrue(shown(tc[0]).containsAll(List.of(p1, p2)), () -> shown(tc[0]).toString());
                } catch (Exception e) {
                    // The lambda is a Runnable and cannot throw checked reflection exceptions;
                    // invokeAndWait hands the wrapped one back to the test as an
                    // InvocationTargetException, failing it.
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            // Disposed on the event thread in finally, so no frame stays open after a failure.
            SwingUtilities.invokeAndWait(frame::dispose);
            ScriptedDialogs.unregister(tc[0]);
        }
    }

    @Test
    void openButtonOfAProjectLockedOnAnotherComputerShowsTheLockInsteadOfOpening() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        File folder = new File(tmp, "p1");
        // The lock is first created as this machine; its computer entry is rewritten below so the
        // project appears locked elsewhere.
        new ThemisFolder(folder).createProjectLock();
        File lockFile = ThemisLock.getLockFileFromFolder(folder);
        Properties lock = new Properties();
        // The lock file is loaded as Properties, one key is changed and the file is stored again,
        // so its other entries stay as they were.
        try (FileInputStream in = new FileInputStream(lockFile)) {
            lock.load(in);
        }
        lock.setProperty("computer", "ANDERER-PC");
        try (FileOutputStream out = new FileOutputStream(lockFile)) {
            lock.store(out, null);
        }
        List<String> asked = new ArrayList<>();
        ScriptedDialogs.install();
        // The scripted answer records the lock's user computer and returns false, declining to
        // open the project.
        app.setThemisDialog(new ScriptedDialogs() {
            @Override
            public boolean showOpenLockedProjectDialog(ThemisLock projectLock) {
                asked.add(projectLock.getUserComputer());
                return false;
            }
        });
        ThemisWelcomeTopComponent[] tc = new ThemisWelcomeTopComponent[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    tc[0] = new ThemisWelcomeTopComponent();
                    // The locked folder is shown in the details first, so the open button acts on
                    // it.
                    tc[0].showProjectDetails(new ThemisFolder(folder));
                    ((AbstractButton) field(ThemisWelcomeTopComponent.class, tc[0], "btnOpenProject")).doClick();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            ScriptedDialogs.unregister(tc[0]);
            // the window's list loading ends before the temp folder goes
            Thread.sleep(1000);
            // The empty task returns only after the events already queued on the event thread have
            // run.
            SwingUtilities.invokeAndWait(() -> { });
        }
        // Exactly one question naming the other computer, and declining leaves the project closed.
        assertEquals(List.of("ANDERER-PC"), asked);
        assertFalse(project.isOpen());
    }
}
