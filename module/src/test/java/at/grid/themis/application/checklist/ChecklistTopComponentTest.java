/*
 * Opens ChecklistTopComponent on the event thread and finds a checkbox whose attribute is not yet
 * checklist-editable, through the private rows map. The test ticks that box and saves. It then
 * closes and reopens the project from disk and checks the freshly loaded attribute has the flag.
 * Saving queues a settings action on the event thread, so the test lets the queue drain before
 * closing the project.
 */
package at.grid.themis.application.checklist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checklist editor sets an observation attribute checklist-editable in the project's settings (needs a display). */
class ChecklistTopComponentTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() throws Exception {
        TestProjects.closeProject();
        // the project actions are queued on the EDT; let them run before the next test
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    @SuppressWarnings("unchecked")
    void tickedAttributeIsChecklistEditableAfterReopening() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();

        // A one-element array carries the component out of the lambda, which can only assign to
        // effectively final locals.
        ChecklistTopComponent[] tc = new ChecklistTopComponent[1];
        SwingUtilities.invokeAndWait(() -> tc[0] = new ChecklistTopComponent());
        // Keeps the editor from receiving later project actions after the test.
        ScriptedDialogs.unregister(tc[0]);
        Field f = ChecklistTopComponent.class.getDeclaredField("rows");
        f.setAccessible(true);
        Map<ThemisAttribute, JCheckBox> rows = (Map<ThemisAttribute, JCheckBox>) f.get(tc[0]);
        assertFalse(rows.isEmpty());
        // Choosing an attribute that is still unticked makes the save an actual change;
        // orElseThrow fails the test if every attribute is already ticked.
        ThemisAttribute ta = rows.keySet().stream().filter(a -> !a.isChecklistedit()).findFirst().orElseThrow();
        // The id is kept because reopening builds new attribute objects, so ta itself cannot be
        // looked up again.
        String id = ta.getId();
        Field b = ChecklistTopComponent.class.getDeclaredField("btnSave");
        b.setAccessible(true);
        JButton save = (JButton) b.get(tc[0]);
        // Tick and save run as one event-thread task, so save sees the ticked box.
        SwingUtilities.invokeAndWait(() -> {
            rows.get(ta).setSelected(true);
            save.doClick();
        });
        // let the windows handle the queued SETTINGS_CHANGED while the project is still open
        SwingUtilities.invokeAndWait(() -> { });

        TestProjects.closeProject();
        // Reopens the same project folder from disk, so the flag must come from the saved
        // settings.
        app.getProject().openProject(new ThemisFolder(new File(tmp, "p")), true, null);
        assertTrue(app.getProject().isOpen());
        ThemisAttribute reopened = app.getSettings().getObservationAttribute(id);
        // what ObservationEditPanel asks before it builds an editor for the attribute
        assertTrue(reopened != ta && reopened.isUsed() && !reopened.isVirtual() && reopened.isChecklistedit());
    }
}
