/*
 * Checks the trash window round trip. A location deleted through ThemisActions disappears from the
 * project and becomes the single entry in the trash window's list. On undelete it leaves that
 * list, returns as the project's only location and becomes the selected one. The window is built
 * and clicked directly on the test thread, with private widgets read by reflection.
 */
package at.grid.themis.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trash window lists deleted locations and restores them (needs a display). */
class TrashWindowTest {

    @TempDir
    File tmp;
    ThemisProject project;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Reads a private field declared on TrashTopComponent itself. It throws NoSuchFieldException
     * when the name no longer matches.
     */
    Object field(TrashTopComponent tc, String name) throws Exception {
        Field f = TrashTopComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tc);
    }

    @Test
    void deletedLocationIsListedInTheTrashAndRestored() throws Exception {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.save();
        ThemisActions.deleteLocations(List.of(loc.getId()));
        assertTrue(project.getLocations().isEmpty());

        TrashTopComponent trash = new TrashTopComponent();
        ScriptedDialogs.unregister(trash);
        JList<?> list = (JList<?>) field(trash, "lstElements");
        assertEquals(1, list.getModel().getSize());
        // The single row is selected before btnUndelete is clicked. Afterwards the list must be
        // empty, the location's id must be the whole location selection, and the project must hold
        // one location.
        list.setSelectedIndex(0);
        ((JButton) field(trash, "btnUndelete")).doClick();
        assertEquals(0, list.getModel().getSize());
        assertEquals(List.of(loc.getId()), project.getSelectionManager().getSelectedLocationIds());
        assertEquals(1, project.getLocations().size());
    }
}
