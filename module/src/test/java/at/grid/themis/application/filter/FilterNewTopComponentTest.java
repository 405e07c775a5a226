/*
 * Drives the filter window's panel through Swing and checks that it and the application's shared
 * filter keep each other in step. Setup gives each test a fresh data folder, a full licence and a
 * project. It then unregisters listeners that earlier tests left on the action provider,
 * re-enables the provider, and resets its secondary flag and the filter's triggers by reflection,
 * so that filter changes reach the new window again. The test drains the event queue, types an
 * observation code into the panel and clicks search. It then sets a quick filter on the filter
 * itself and polls until the panel's status box shows it.
 */
package at.grid.themis.application.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filter window: its panel sets the program's filter, and follows filter changes made elsewhere (quick filters). */
class FilterNewTopComponentTest {

    /**
     * JUnit creates a new empty folder for each test, so projects and data from earlier tests
     * never share a folder.
     */
    @TempDir
    File tmp;
    ThemisApplication app;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p");
        // as the installer does at start; windows of earlier tests no longer listen
        for (Object l : ThemisActionProvider.getInstance().getListeners()) {
            at.grid.themis.application.api.ScriptedDialogs.unregister(l);
        }
        ThemisActionProvider.enable();
        app.setActionProvider(ThemisActionProvider.getInstance());
        // a listener that threw in an earlier test may have left the provider in "secondary" mode,
        // and an earlier filter use its triggers off
        Field secondary = at.grid.themis.ontology.action.ActionProvider.class.getDeclaredField("secondaryAction");
        secondary.setAccessible(true);
        secondary.set(ThemisActionProvider.getInstance(), false);
        // Filter changes reach listeners such as the panel only while the triggers are on, so this
        // must run before any window is created.
        app.getFilter().setTriggerEnabled(true, null, false);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    void windowPanelAndFilterFollowEachOther() throws Exception {
        FilterNewTopComponent tc = new FilterNewTopComponent();
        FilterPanel panel = tc.panel;
        ThemisFilter filter = app.getFilter();

        // filter changes queued by opening the project refresh the panel first
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
        JTextField obsCode = field(panel, "fldObsCode");
        JButton search = field(panel, "btnSearchObsCode");
        // Typing and clicking run together on the event thread, so search reads the text just set;
        // the filter is then read on the test thread after invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            obsCode.setText("A1");
            search.doClick();
        });
        assertEquals("A1", filter.getObsCode());

        // a quick filter from the ribbon: the window shows it once the change reached it
        filter.setMangelFilter();
        JComboBox<?> status = field(panel, "fldStatus");
        // Polls at most 50 times with a 100 ms pause, about five seconds, and stops as soon as the
        // box shows the open status. If the change never arrives, the assertion below reports it.
        for (int i = 0; i < 50 && status.getSelectedIndex() != ThemisFilter.STATUS_OPEN; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
        assertEquals(ThemisFilter.STATUS_OPEN, ((JComboBox<?>) field(panel, "fldStatus")).getSelectedIndex());
        // The quick filter must also have emptied the observation code typed as "A1" above, and
        // the panel must show that.
        assertEquals("", ((JTextField) field(panel, "fldObsCode")).getText());
        assertTrue(tc.getName() != null && !tc.getName().isEmpty());
    }
}
