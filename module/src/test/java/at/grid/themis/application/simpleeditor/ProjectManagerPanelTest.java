package at.grid.themis.application.simpleeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.template.DemoPackManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project manager: ticking projects in its list counts them and offers the selection menu (needs a display). */
class ProjectManagerPanelTest {

    private static Object field(Object o, String name) throws Exception {
        Field f = ProjectManagerPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void tickedProjectIsCountedAndEnablesTheSelectionMenu(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs.install();
        File folder = new File(tmp, "projekte");
        TestProjects.createProject(folder, "p1");
        TestProjects.closeProject();
        DemoPackManager demo = DemoPackManager.getInstance();
        String urlbase = demo.urlbase;
        demo.setUrlBase("http://127.0.0.1:1/");
        ProjectManagerPanel[] p = new ProjectManagerPanel[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    p[0] = new ProjectManagerPanel();
                    Method m = ProjectManagerPanel.class.getDeclaredMethod("populateProjectListFromFolder", ThemisFolder.class);
                    m.setAccessible(true);
                    m.invoke(p[0], new ThemisFolder(folder));
                    for (java.awt.Component c : ((JPanel) field(p[0], "panelProjectList")).getComponents()) {
                        if (c instanceof JCheckBox) {
                            ((JCheckBox) c).doClick();
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertEquals("1", ((JLabel) field(p[0], "lblCountSelect")).getText());
            assertTrue(((JButton) field(p[0], "btnSelectAction")).isEnabled());
        } finally {
            demo.setUrlBase(urlbase);
            ScriptedDialogs.unregister(p[0]);
        }
    }
}
