/*
 * Checks ProjectSettingsPanel, the administrator's view of an open project's settings. The first
 * test builds the panel and applies it unchanged, then checks that it reports itself applied, that
 * the project stays open, that the textarea size is unchanged and that no dialog was shown. The
 * second test works on the observation attributes page. It adds the first built-in unused
 * attribute through the "Hinzufügen" button and applies. After reloading the project settings the
 * attribute is used; a second panel then removes the attribute's row and applies, and the
 * attribute is unused again. Private widgets are reached through PanelTestSupport.field.
 */
package at.grid.themis.application.config;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.config.ThemisAttributePanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static at.grid.themis.special.PanelTestSupport.field;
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
        // The project creator is checked to be an administrator before the administrator's panel
        // is built.
        assertTrue(app.isUserAdministrator());
        // The value is read before the panel exists, so a change caused by applying unchanged
        // settings would show up in the comparison.
        int textareaRows = app.getSettings().getDisplayTextareaSize();
        ProjectSettingsPanel[] panel = new ProjectSettingsPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new ProjectSettingsPanel();
            panel[0].applySettings();
        });
        assertTrue(panel[0].isApplied());
        assertTrue(app.getProject().isOpen());
        assertEquals(textareaRows, app.getSettings().getDisplayTextareaSize());
        // An unchanged apply must not raise a warning or question.
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());
    }

    /** Attributes page: a built-in attribute added from the list becomes a row, is stored, and its row removes it again. */
    @Test
    void addedBuiltInAttributeShowsAsRowAndCanBeRemoved(@TempDir File tmp) throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs.install();
        TestProjects.createProject(tmp, "p1");
        ThemisSettings settings = app.getSettings();
        // The one-element array carries the chosen attribute id out of the event-thread lambda.
        String[] id = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                ProjectSettingsPanel panel = new ProjectSettingsPanel();
                Object page = field(panel, "pageObsAttributes");
                DefaultComboBoxModel<?> unused = (DefaultComboBoxModel<?>) field(page, "modelUnused");
                // Takes the first unused attribute that is not user-defined and selects it in the
                // combo model; the loop stops once id is set.
                for (int i = 0; i < unused.getSize() && id[0] == null; i++) {
                    ThemisAttribute ta = (ThemisAttribute) unused.getElementAt(i);
                    if (!ta.isUserdefined()) {
                        unused.setSelectedItem(ta);
                        id[0] = ta.getId();
                    }
                }
                // The add button is found by its text within the page; a missing button would end
                // in a NullPointerException here.
                button((Container) page, "Hinzufügen").doClick();
                // rows maps each row panel to its attribute, so the new attribute must appear as a
                // value.
                assertTrue(((Map<?, ?>) field(page, "rows")).containsValue(settings.getObservationAttribute(id[0])));
                panel.applySettings();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertNotNull(id[0]);
        // The project settings are reapplied so that isUsed reflects what applySettings stored.
        settings.applyProjectSettings();
        assertTrue(settings.getObservationAttribute(id[0]).isUsed());

        SwingUtilities.invokeAndWait(() -> {
            try {
                ProjectSettingsPanel panel = new ProjectSettingsPanel();
                Object page = field(panel, "pageObsAttributes");
                ThemisAttributePanel row = null;
                // Finds the row whose attribute has the stored id; its key is the
                // ThemisAttributePanel that holds the remove button.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) field(page, "rows")).entrySet()) {
                    if (((ThemisAttribute) e.getValue()).getId().equals(id[0])) {
                        row = (ThemisAttributePanel) e.getKey();
                    }
                }
                ((JButton) field(row, "btnRemove")).doClick();
                panel.applySettings();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Reapplying after the second apply shows whether the removal was stored.
        settings.applyProjectSettings();
        assertFalse(settings.getObservationAttribute(id[0]).isUsed());
    }

    /**
     * Searches the children depth first and returns the first JButton whose text equals text, or
     * null when no such button exists.
     */
    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
            if (child instanceof Container && button((Container) child, text) != null) return button((Container) child, text);
        }
        return null;
    }
}
