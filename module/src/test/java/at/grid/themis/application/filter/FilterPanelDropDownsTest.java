package at.grid.themis.application.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The status and visibility drop-downs of the filter panel: one entry per filter value, chosen by index. */
class FilterPanelDropDownsTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    private static JComboBox<?> combo(FilterPanel p, String name) throws Exception {
        Field f = FilterPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JComboBox<?>) f.get(p);
    }

    @Test
    void statusDropDownOffersEveryFilterStatusAndSetsTheChosenOne() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p");
        app.setActionProvider(ThemisActionProvider.getInstance());
        ScriptedDialogs.install();
        FilterPanel panel = new FilterNewTopComponent().panel;

        // delayed project actions (ActionProvider.invokeActionDelayed) reach the panel first
        SwingUtilities.invokeAndWait(() -> { });
        JComboBox<?> status = combo(panel, "fldStatus");
        assertEquals(ThemisFilter.STATUS_DONE + 1, status.getItemCount());
        status.setSelectedIndex(ThemisFilter.STATUS_DONE);
        assertEquals("erledigt", status.getSelectedItem());
        assertEquals(ThemisFilter.STATUS_DONE, app.getFilter().getStatus());
        assertEquals(ThemisFilter.LOCATION_VISIBILITY_ALL + 1, combo(panel, "fldLocVisibility").getItemCount());
    }
}
