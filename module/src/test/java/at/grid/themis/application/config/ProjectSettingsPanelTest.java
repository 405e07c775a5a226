package at.grid.themis.application.config;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Project settings: the administrator's panel shows the open project's settings and stores them again. */
class ProjectSettingsPanelTest {

    @AfterEach
    void tearDown() {
        TestProjects.closeProject();
    }

    @Test
    void panelOfAnOpenProjectAppliesWithoutLosingTheTemplate(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        TestProjects.createProject(tmp, "p1");
        assertTrue(app.isUserAdministrator());
        int textareaRows = app.getSettings().getDisplayTextareaSize();
        ProjectSettingsPanel[] panel = new ProjectSettingsPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new ProjectSettingsPanel();
            panel[0].applySettings();
        });
        assertTrue(panel[0].isApplied());
        assertTrue(app.getProject().isOpen());
        assertEquals(textareaRows, app.getSettings().getDisplayTextareaSize());
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());
    }
}
