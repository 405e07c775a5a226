package at.grid.themis.application.simpleeditor;

import static at.grid.themis.special.PanelTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.template.DemoPackManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project manager: ticking projects in its list counts them, and the selection menu acts on all ticked ones (needs a display). */
class ProjectManagerPanelTest {

    @TempDir
    File tmp;
    ProjectManagerPanel p;
    JFrame frame;
    String urlbase;

    @AfterEach
    void close() throws Exception {
        DemoPackManager.getInstance().setUrlBase(urlbase);
        ScriptedDialogs.unregister(p);
        ThemisApplication.getInstance().getSettings().removeProjectList("Liste");
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** Builds the panel (the template server is not reached), lists projects through the given method and ticks every row. */
    private void showAndTickAll(String method, Class<?> type, Object arg) throws Exception {
        DemoPackManager demo = DemoPackManager.getInstance();
        urlbase = demo.urlbase;
        demo.setUrlBase("http://127.0.0.1:1/");
        SwingUtilities.invokeAndWait(() -> {
            try {
                p = new ProjectManagerPanel();
                Method m = ProjectManagerPanel.class.getDeclaredMethod(method, type);
                m.setAccessible(true);
                m.invoke(p, arg);
                for (Component c : ((JPanel) field(p, "panelProjectList")).getComponents()) {
                    if (c instanceof JCheckBox) {
                        ((JCheckBox) c).doClick();
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static JMenuItem item(Container c, String prefix) {
        for (Component k : c.getComponents()) {
            if (k instanceof JMenuItem && ((JMenuItem) k).getText().startsWith(prefix)) {
                return (JMenuItem) k;
            }
            JMenuItem found = k instanceof Container ? item((Container) k, prefix) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void tickedProjectIsCountedAndEnablesTheSelectionMenu() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs.install();
        File folder = new File(tmp, "projekte");
        TestProjects.createProject(folder, "p1");
        TestProjects.closeProject();
        showAndTickAll("populateProjectListFromFolder", ThemisFolder.class, new ThemisFolder(folder));
        assertEquals("1", ((JLabel) field(p, "lblCountSelect")).getText());
        assertTrue(((JButton) field(p, "btnSelectAction")).isEnabled());
    }

    @Test
    void allTickedProjectsAreRemovedFromTheShownList() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ScriptedDialogs.install();
        File folder = new File(tmp, "projekte");
        TestProjects.createProject(folder, "p1");
        TestProjects.createProject(folder, "p2");
        TestProjects.closeProject();
        app.getSettings().addProjectList("Liste");
        app.getSettings().addProjectToList("Liste", new ThemisFolder(new File(folder, "p1")));
        app.getSettings().addProjectToList("Liste", new ThemisFolder(new File(folder, "p2")));
        showAndTickAll("populateProjectListFromCollection", String.class, "Liste");
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(p);
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(p, "btnSelectAction")).doClick();
                for (Window w : Window.getWindows()) {
                    JMenuItem remove = item(w, "Von Projektliste");
                    if (remove != null) {
                        remove.doClick();
                        break;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(0, app.getSettings().getProjectsForList("Liste").size());
    }
}
