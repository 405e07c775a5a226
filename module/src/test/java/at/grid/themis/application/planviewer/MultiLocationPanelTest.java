/*
 * Checks editing of several locations at once through a MultiLocationPanel built on two saved
 * locations of a fresh temporary project. The ScriptedDialogs installed in setup answer the
 * panel's confirmation according to their confirm flag. The first test toggles that flag to show
 * that the new title reaches every listed location only after a yes. The second test checks that
 * the panel hides panelCode1 when the location attribute text1 is used and write-protected and the
 * edit-templates permission is set to "chef". The panel is built and unregistered on the event
 * thread.
 */
package at.grid.themis.application.planviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Editing several locations at once (EditLocationAction → MultiLocationPanel): only after the confirm. */
class MultiLocationPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    /**
     * Handle returned by install; its confirm field decides how the panel's confirmation is
     * answered.
     */
    ScriptedDialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Looks up the field on the object's runtime class only, so the field must be declared by that
     * exact class and not by a superclass.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Creates, titles and saves a location, and returns its id for the panel and for the
     * assertions.
     */
    long location(String title) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", title);
        loc.save();
        return loc.getId();
    }

    /**
     * Loads the element again from the project, so the assertion sees the stored title and not an
     * object still in memory.
     */
    String title(long id) {
        return project.loadElement(id, project.getUser()).getAttributeValue("title");
    }

    @Test
    void titleOfAllSelectedLocationsIsChangedOnlyWhenConfirmed() throws Exception {
        ArrayList<Long> ids = new ArrayList<>(List.of(location("Tür 1"), location("Tür 2")));
        SwingUtilities.invokeAndWait(() -> {
            try {
                MultiLocationPanel p = new MultiLocationPanel(ids);
                ((JTextField) field(p, "fldTitle")).setText("Brandschutztür");
                // The first click is refused, so the stored title must stay "Tür 1".
                dialogs.confirm = false;
                ((AbstractButton) field(p, "btnTitel")).doClick();
                assertEquals("Tür 1", title(ids.get(0)));
                // With the confirmation now accepted, the same click writes the new title to both
                // locations.
                dialogs.confirm = true;
                ((AbstractButton) field(p, "btnTitel")).doClick();
                // The panel was registered with the scripted dialogs and is removed before the
                // block ends.
                ScriptedDialogs.unregister(p);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Both ids are checked, showing that the change reached the whole list and not only the
        // first location.
        assertEquals("Brandschutztür", title(ids.get(0)));
        assertEquals("Brandschutztür", title(ids.get(1)));
    }

    @Test
    void writeProtectedFieldIsNotOfferedToNonAdministrators() throws Exception {
        // The permission is set, and text1 is both used and write-protected, before the panel is
        // built, because the panel reads these settings when it is created.
        app.getSettings().setPermissionEditTemplates("chef");
        app.getSettings().getLocationAttribute("text1").setUsed(true);
        app.getSettings().getLocationAttribute("text1").setWriteprotected(true);
        ArrayList<Long> ids = new ArrayList<>(List.of(location("Tür 1"), location("Tür 2")));
        SwingUtilities.invokeAndWait(() -> {
            try {
                MultiLocationPanel p = new MultiLocationPanel(ids);
                // Under these settings the test expects panelCode1 to be hidden.
                assertFalse(((JComponent) field(p, "panelCode1")).isVisible());
                ScriptedDialogs.unregister(p);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
