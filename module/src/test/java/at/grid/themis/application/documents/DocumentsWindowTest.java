/*
 * Drives the documents window through reflection on its private buttons and list. Each button that
 * opens a document dialog is clicked on the event thread after a Swing Timer has been started. On
 * each tick, the timer finds a DocumentPanel in a showing JDialog, types the next queued title and
 * presses save. titles() reads the list model to check the outcome. The final check looks for the
 * delete entry in the project's action table. setUp gives each test a fresh data folder, a full
 * licence, a new project and scripted dialogs, and tearDown unregisters the window and closes the
 * project.
 */
package at.grid.themis.application.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project library (documents window): add, edit, copy and delete to the trash through the document dialog (needs a display). */
class DocumentsWindowTest {

    @TempDir
    File tmp;
    ThemisProject project;
    ScriptedDialogs dialogs;
    DocumentsTopComponent tc;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
    }

    @AfterEach
    void close() throws Exception {
        ScriptedDialogs.unregister(tc);
        TestProjects.closeProject();
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The search is depth-first and returns the first DocumentPanel found under c, or null when
     * there is none.
     */
    static DocumentPanel findPanel(Container c) {
        for (Component k : c.getComponents()) {
            DocumentPanel p = k instanceof DocumentPanel ? (DocumentPanel) k : k instanceof Container ? findPanel((Container) k) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Answers the next document dialogs: each tick types the next title and presses "save". */
    static Timer answer(String... titles) {
        // The queue holds one title per expected dialog. Each answered dialog takes the next
        // title, in the order given.
        Deque<String> left = new ArrayDeque<>(List.of(titles));
        // Timer ticks run on the event thread. That thread keeps dispatching events while a modal
        // dialog blocks the doClick that opened it, so the ticks can reach the dialog.
        Timer t = new Timer(300, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                DocumentPanel p = w instanceof JDialog && w.isShowing() ? findPanel(w) : null;
                // Only one dialog is answered per tick. For example, with "" and "Gutachten", the
                // first tick saves an empty title, which brings up the notice and leaves the
                // dialog open, and the next tick saves "Gutachten".
                if (p != null && !left.isEmpty()) {
                    try {
                        ((JTextField) field(DocumentPanel.class, p, "fldTitle")).setText(left.poll());
                        ((AbstractButton) field(DocumentPanel.class, p, "btnSaveChanges")).doClick();
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                    return;
                }
            }
            // The timer stops itself once every title has been used. Otherwise the click helper
            // stops it after the click returns.
            if (left.isEmpty()) {
                t.stop();
            }
        });
        t.start();
        return t;
    }

    void click(String button, String... titles) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The timer must be started before the click, because doClick on a button that opens a
            // modal dialog does not return until that dialog closes.
            Timer t = titles.length > 0 ? answer(titles) : null;
            try {
                ((AbstractButton) field(DocumentsTopComponent.class, tc, button)).doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (t != null) {
                t.stop();
            }
        });
    }

    /**
     * Each list entry is a CmsElementSummary, and only its title is compared.
     */
    List<String> titles() throws Exception {
        JList<?> list = (JList<?>) field(DocumentsTopComponent.class, tc, "lstInformation");
        return java.util.stream.IntStream.range(0, list.getModel().getSize())
                .mapToObj(i -> ((CmsElementSummary) list.getModel().getElementAt(i)).getTitle()).toList();
    }

    void select(int index) throws Exception {
        JList<?> list = (JList<?>) field(DocumentsTopComponent.class, tc, "lstInformation");
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
    }

    @Test
    void documentIsAddedOnlyWithTitleEditedCopiedAndMovedToTrash() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            tc = new DocumentsTopComponent();
            tc.onAction(new ThemisAction(1100));
        });
        // an empty title keeps the dialog open with a notice
        click("btnAdd", "", "Gutachten");
        // The single recorded dialog is the notice about the empty title. The document exists only
        // once a title was given.
        assertEquals(1, dialogs.shown.size());
        assertEquals(List.of("Gutachten"), titles());

        select(0);
        // The edit dialog renames the selected document. The copy dialog then gives the copy its
        // own title, so the list shows two entries.
        click("btnEdit", "Brandschutzgutachten");
        select(0);
        click("btnCopy", "Brandschutzgutachten 2");
        assertEquals(List.of("Brandschutzgutachten", "Brandschutzgutachten 2"), titles());

        select(1);
        click("btnRemove");
        assertEquals(List.of("Brandschutzgutachten"), titles());
        // Exactly one document_delete row must be logged for the removal.
        assertTrue(project.getDatastorage().executeQuery("SELECT * FROM tdtaEleAction WHERE action='document_delete'", true).size() == 1);
    }
}
