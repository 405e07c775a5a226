/*
 * Drives the template manager's private operations through reflection on the event thread, while
 * ScriptedDialogs records each dialog shown and supplies its answers. The first test sends the
 * templates folder to a temporary directory and runs through add, add again under the same name,
 * copy, delete to the archive, and delete from the archive. At the end it checks that editing is
 * refused while a project is open. The second test builds SelectTemplatePanel from the
 * DemoPackManager templates plus one entry without a file, confirms it once with nothing selected
 * and once with a selection, and imports the chosen template. tearDown closes the project and
 * restores the templates folder saved in oldFolder.
 */
package at.grid.themis.application.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JDialog;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Template manager: add, copy, move to the archive, delete from the archive, and the checks it makes. */
class SystemTemplateManagementPanelTest {

    /**
     * Only the first test sets this field. tearDown restores the folder only when the field is
     * set, so the second test leaves the folder setting alone.
     */
    private File oldFolder;

    @AfterEach
    void tearDown() {
        TestProjects.closeProject();
        if (oldFolder != null) {
            ThemisApplication.getInstance().getSystemSettings().getFolderTemplates().setValue(oldFolder);
        }
    }

    /**
     * getDeclaredField searches only SystemTemplateManagementPanel itself, so a field inherited
     * from a superclass is not found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = SystemTemplateManagementPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void call(Object o, String name, Object... args) throws Exception {
        // The first declared method with a matching name and parameter count is used. Parameter
        // types are not compared.
        for (Method m : SystemTemplateManagementPanel.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The call runs on the event thread, and the test waits for it to finish. A
                // reflective failure is rethrown unchecked, and invokeAndWait passes it back to
                // the test wrapped in an InvocationTargetException.
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        m.invoke(o, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void addCopyArchiveAndDeleteTemplates(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // The current folder is saved before the redirect so that tearDown can put it back.
        oldFolder = app.getSystemSettings().getFolderTemplates().getValue(true);
        File folder = new File(tmp, "vorlagen");
        app.getSystemSettings().setFolderTemplates(folder);
        File src = new File(tmp, "Brandschutz.themis");
        // Files.copy fails if the target already exists. The fresh temporary directory keeps that
        // from happening.
        try (InputStream in = getClass().getResourceAsStream(TestProjects.TEMPLATE)) {
            Files.copy(in, src.toPath());
        }
        SystemTemplateManagementPanel[] p = new SystemTemplateManagementPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            p[0] = new SystemTemplateManagementPanel(true);
            // populate(null) fills the list from the new, empty folder, so the list starts at size
            // 0.
            p[0].populate(null);
        });
        @SuppressWarnings("unchecked")
        JList<Object> list = (JList<Object>) field(p[0], "lstTemplates");
        JComboBox<?> sub = (JComboBox<?>) field(p[0], "fldSubfolder");
        assertEquals(0, list.getModel().getSize());

        call(p[0], "addTemplate", src);
        assertTrue(new File(folder, "Brandschutz.themis").isFile());
        assertEquals(1, list.getModel().getSize());

        // same name again: asks, the old one goes to the archive
        call(p[0], "addTemplate", src);
        // Adding the same file again shows the already-exists question. The answer moves the old
        // file to the archive, so the archive holds 1 file and the list still shows 1.
        assertTrue(dialogs.shown.contains("dialog.projecttemplate-already-exists"));
        assertEquals(1, app.getSystemSettings().getProjectTemplatesArchive().size());

        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        call(p[0], "copyTemplate");
        assertEquals(2, list.getModel().getSize());

        SwingUtilities.invokeAndWait(() -> list.setSelectionInterval(0, 1));
        // Both selected templates go to the archive. That gives 1 + 2 = 3 archived files and an
        // empty main list.
        call(p[0], "deleteTemplate");
        assertEquals(0, list.getModel().getSize());
        assertEquals(3, app.getSystemSettings().getProjectTemplatesArchive().size());

        // archive view: nothing can be added; deleting asks and removes the files for good
        SwingUtilities.invokeAndWait(() -> sub.setSelectedIndex(1));
        // Index 1 of fldSubfolder switches the list to the archive. Adding there is refused with a
        // message, and btnAdd is disabled.
        call(p[0], "addTemplate", src);
        assertTrue(dialogs.shown.contains("Es können keine Vorlagen zum Archiv hinzugefügt werden."));
        assertFalse(((javax.swing.JButton) field(p[0], "btnAdd")).isEnabled());
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        // With confirm set to false, the delete question is declined and the archive keeps all 3
        // files. After the confirmed delete below, 2 files remain, and the list shows the same 2.
        dialogs.confirm = false;
        call(p[0], "deleteTemplate");
        assertEquals(3, app.getSystemSettings().getProjectTemplatesArchive().size());
        dialogs.confirm = true;
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        call(p[0], "deleteTemplate");
        assertEquals(2, app.getSystemSettings().getProjectTemplatesArchive().size());
        assertEquals(2, list.getModel().getSize());

        // editing needs the open project closed first
        TestProjects.createProject(tmp, "p1");
        // The (Object) cast makes null a single argument, so args.length is 1 and the
        // one-parameter handler is found. Without the cast, null would be taken as the whole args
        // array.
        call(p[0], "btnEditActionPerformed", (Object) null);
        assertTrue(dialogs.shown.contains("dialog.projecttemplate-edit-close-project"));
    }

    @Test
    void defaultTemplatesAreChosenAndImported(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // the menu offers the templates the program keeps in its data folder (bundled ones unpacked on first use)
        DemoPackManager dpm = DemoPackManager.getInstance();
        // The test needs at least one offered template, which is asserted two lines down.
        dpm.checkForUpdates();
        ArrayList<TemplateDescription> offered = new ArrayList<>(dpm.getProjectTemplates());
        assertFalse(offered.isEmpty());
        // No file named fehlt.themis exists, so the panel leaves this entry out and the list holds
        // offered.size() - 1 items.
        offered.add(new TemplateDescription("Fehlt", "fehlt.themis"));
        SelectTemplatePanel[] p = new SelectTemplatePanel[1];
        JDialog[] dlg = new JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            p[0] = new SelectTemplatePanel(offered);
            dlg[0] = new JDialog();
            dlg[0].add(p[0]);
        });
        Field lf = SelectTemplatePanel.class.getDeclaredField("lstTemplates");
        lf.setAccessible(true);
        JList<?> list = (JList<?>) lf.get(p[0]);
        assertEquals(offered.size() - 1, list.getModel().getSize(), "a template without its file is not offered");
        // jButton2 is the button the test clicks to confirm the choice.
        Field bf = SelectTemplatePanel.class.getDeclaredField("jButton2");
        bf.setAccessible(true);
        JButton ok = (JButton) bf.get(p[0]);
        SwingUtilities.invokeAndWait(ok::doClick);
        // Confirming with nothing selected shows exactly one warning.
        assertEquals(1, dialogs.shown.size(), "nothing chosen: warning");
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(0);
            ok.doClick();
        });
        assertEquals(1, p[0].getSelection().size());
        File folder = new File(tmp, "vorlagen");
        // The selected template is imported into tmp/vorlagen and then looked up there by its file
        // name.
        dpm.importProjectTemplates(p[0].getSelection(), folder);
        assertTrue(new File(folder, p[0].getSelection().get(0).getFile().getName()).isFile());
    }
}
