/*
 * Drives the location-template window of a fresh temporary project with a full licence. The test
 * searches the template list, marks a favourite, applies the template to the plan, and applies it
 * as a new location. Every Swing step runs on the event thread, and the component's private
 * controls are reached by reflection. Setup records the new-observation-with-location setting,
 * which the test switches off, so that teardown can restore it. Teardown also unregisters the
 * created component from the scripted dialogs. The modal save dialog is answered by a polling
 * timer armed before the blocking click.
 */
package at.grid.themis.application.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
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

/** The location templates library: quick search, favourite, apply to the plan and as a new location (needs a display). */
class TemplateWindowTest {

    /**
     * JUnit supplies a new directory for each test, so the data folder and project never carry
     * state from one test into the next.
     */
    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    TemplateTopComponent tc;
    /**
     * The setting as found before the test; close writes it back because the test changes it.
     */
    boolean withObservation;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
        withObservation = app.getSettings().getDoCreateNewObservationWithLocation();
    }

    @AfterEach
    void close() throws Exception {
        // Restored before the project closes, so later tests see the setting as it was.
        app.getSettings().setDoCreateNewObservationWithLocation(withObservation);
        ScriptedDialogs.unregister(tc);
        TestProjects.closeProject();
    }

    /**
     * Reads a private field of tc by its declared name; a renamed field fails here with
     * NoSuchFieldException rather than silently.
     */
    Object field(String name) throws Exception {
        Field f = TemplateTopComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tc);
    }

    /** Clicks the "Speichern" button of the next dialog that shows up. */
    static Timer save() {
        // Polling is needed because doClick on a button that opens a modal dialog does not return
        // until the dialog closes; the dialog's nested event loop keeps firing this timer every
        // 200 ms until the button appears.
        Timer t = new Timer(200, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                // Only showing JDialogs are searched, so dialogs that are hidden but still listed
                // by getWindows are passed over.
                AbstractButton b = w instanceof JDialog && w.isShowing() ? find(w) : null;
                if (b != null) {
                    // Stopped before the click so the timer cannot fire again while the dialog is
                    // closing and press a second button.
                    t.stop();
                    b.doClick();
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Depth-first search of the component tree for the first showing button whose text is exactly
     * "Speichern"; it returns null while the dialog is not yet built, and the timer then retries
     * on its next tick.
     */
    static AbstractButton find(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && k.isShowing() && "Speichern".equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            AbstractButton b = k instanceof Container ? find((Container) k) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    void quickSearchFindsTheTemplateWhichIsMarkedFavouriteAndApplied() throws Exception {
        // the bundled template's one location template, in its location group
        long group = project.getTemplateManager().getLocationGroups(-99).get(0).getLong("meta_id");
        long template = project.getTemplateManager().getLocationTemplates(group).get(0).getLong("meta_id");
        String title = project.loadElement(template, project.getUser()).getTitle();
        // Switched off for this test only; close restores the value recorded in setup.
        app.getSettings().setDoCreateNewObservationWithLocation(false);
        // AssertionErrors raised inside the block come back from invokeAndWait wrapped in
        // InvocationTargetException, so they still fail the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                tc = new TemplateTopComponent();
                tc.onAction(new ThemisAction(1100));
                JTextField search = (JTextField) field("fldTemplateQuicksearch");
                JList<?> list = (JList<?>) field("lstTemplateLocation");
                // A query that matches nothing must empty the list, which shows that the search
                // really filters before the positive query is tried.
                search.setText("keinesolchevorlage");
                search.postActionEvent();
                assertEquals(0, list.getModel().getSize());
                // The first word of the template's title is expected to match exactly this one
                // template.
                search.setText(title.split(" ")[0]);
                search.postActionEvent();
                assertEquals(1, list.getModel().getSize());
                list.setSelectedIndex(0);
                long id = ((CmsBasicElement) list.getSelectedValue()).getId();

                ((AbstractButton) field("btnTemplateFavourite")).doClick();
                assertEquals(List.of(id), app.getSettings().getTemplateFavourites());
                // After the favourite click the list shows the favourite with a leading "*" in its
                // title.
                assertTrue(((CmsBasicElement) list.getModel().getElementAt(0)).getTitle().startsWith("*"));

                // Row 0 is selected again so the apply step does not depend on whether the
                // favourite click kept the selection.
                list.setSelectedIndex(0);
                ((AbstractButton) field("btnApplyTemplateToPlan")).doClick();
                // Applying to the plan only leaves a pending map reference; no location exists
                // yet.
                assertNotNull(project.getAddMapRefToLoc());
                assertTrue(project.getLocations().isEmpty());

                // Armed before the click, because the click blocks in the modal save dialog.
                Timer t = save();
                ((AbstractButton) field("btnApplyTemplate")).doClick();
                // Stopped here as well, so a timer that never found its button cannot click into a
                // later test.
                t.stop();
            } catch (Exception e) {
                // Wraps checked reflection exceptions, which a Runnable cannot throw.
                throw new IllegalStateException(e);
            }
        });
        // Checked after invokeAndWait returns, once the saved dialog has stored exactly one
        // location and made it the selection.
        assertEquals(1, project.getLocations().size());
        assertEquals(List.of(project.getLocations().get(0).getId()), project.getSelectionManager().getSelectedLocationIds());
    }
}
