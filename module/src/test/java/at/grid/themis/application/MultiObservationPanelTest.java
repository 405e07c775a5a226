/*
 * Checks that the multi-observation panel writes a new title to every selected observation, and
 * does so only after its confirmation is answered yes. Each observation gets a freshly saved
 * location of its own. The panel is built and driven on the Swing event thread, and its private
 * widgets are reached by reflection. The installed ScriptedDialogs instance answers the
 * confirmation from its confirm flag.
 */
package at.grid.themis.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Editing several observations at once (MultiObservationPanel): only after the confirm. */
class MultiObservationPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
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
     * Reads a private field declared directly on the object's runtime class. getDeclaredField does
     * not search superclasses, so renaming a widget or moving it into a parent class makes this
     * throw NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Creates a new location titled "Tür" on every call, so each observation has its own parent
     * location. Returns the id of the saved observation.
     */
    long observation(String title) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", title);
        obs.save();
        return obs.getId();
    }

    String title(long id) {
        return project.loadElement(id, project.getUser()).getAttributeValue("title");
    }

    @Test
    void titleOfAllSelectedObservationsIsChangedOnlyWhenConfirmed() throws Exception {
        // Two observations are created, titled "Riss 1" and "Riss 2". Their ids are copied into a
        // mutable ArrayList, which is what the panel receives.
        ArrayList<Long> ids = new ArrayList<>(List.of(observation("Riss 1"), observation("Riss 2")));
        SwingUtilities.invokeAndWait(() -> {
            try {
                MultiObservationPanel p = new MultiObservationPanel(ids);
                ((JTextField) field(p, "fldTitle")).setText("Haarriss");
                // With confirm false, the title button is clicked and the first observation must
                // still read "Riss 1". Only then is confirm set to true and the same click
                // repeated.
                dialogs.confirm = false;
                ((AbstractButton) field(p, "btnTitel")).doClick();
                assertEquals("Riss 1", title(ids.get(0)));
                dialogs.confirm = true;
                ((AbstractButton) field(p, "btnTitel")).doClick();
                ScriptedDialogs.unregister(p);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // These reads run after invokeAndWait has returned, so they see the state left by the
        // second, confirmed click.
        assertEquals("Haarriss", title(ids.get(0)));
        assertEquals("Haarriss", title(ids.get(1)));
    }
}
