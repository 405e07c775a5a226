package at.grid.themis.application.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.ThemisLocalProjectsPanel;
import at.grid.themis.application.action.CloseProjectAction;
import at.grid.themis.application.action.LocalProjectsAction;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisLock;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Create (wizard core), open a locked project and delete, as ProjectHelper and ThemisProject do it for the welcome window. */
class ProjectHelperTest {

    @TempDir
    File tmp;

    ThemisApplication app;

    @BeforeEach
    void setUp() {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void createsProjectWithWizardInfoAndBundledTemplate() throws Exception {
        File template = new File(tmp, "vorlage.themis");
        try (InputStream in = getClass().getResourceAsStream(TestProjects.TEMPLATE)) {
            Files.copy(in, template.toPath());
        }
        Properties props = new Properties();
        props.setProperty("projecttitle", "Schule Nord");
        props.setProperty("customer", "Gemeinde");
        props.setProperty("projecttemplate", template.getAbsolutePath());
        props.setProperty("projectlogo", new File(tmp, "fehlt.png").getAbsolutePath());

        List<String> messages = ProjectHelper.createAndUpdateProject(new File(tmp, "schule"), props, null);

        ThemisProject project = app.getProject();
        assertTrue(project.isOpen());
        assertEquals(List.of("Die Datei für das Projektlogo existiert nicht '" + props.getProperty("projectlogo") + "'"), messages);
        assertEquals("Gemeinde", project.getProjectElement().getAttributeValue("customer"));
        assertTrue(project.getKeytable("priority").getIdByTerm("hoch", "de", true) >= 0);
    }

    @Test
    void projectInsideAProjectFolderIsRefused() throws Exception {
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        ThemisFolder inner = new ThemisFolder(new File(tmp, "p1/innen"));
        assertEquals("error.createproject.parent-is-project", app.getProject().createProject(inner, null));
        assertFalse(inner.getProjectFolder().exists());
    }

    @Test
    void projectLockedOnAnotherComputerIsNotOpenedNorDeleted() throws Exception {
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        File folder = new File(tmp, "p1");
        File lockFile = ThemisLock.getLockFileFromFolder(folder);
        new ThemisFolder(folder).createProjectLock();
        Properties lock = new Properties();
        try (FileInputStream in = new FileInputStream(lockFile)) {
            lock.load(in);
        }
        lock.setProperty("computer", "ANDERER-PC");
        try (FileOutputStream out = new FileOutputStream(lockFile)) {
            lock.store(out, null);
        }
        // the project database was written back on close, so only the lock file speaks against opening
        new File(folder, "db/themis.h2.db").renameTo(new File(folder, "db/themis.h2.db_orig"));

        app.getProject().openProject(new ThemisFolder(folder), true, null);
        assertFalse(app.getProject().isOpen());
        assertEquals(app.getProject().getResourceText("error.project-used-on-different-computer"), app.getProject().getErrorMessage());
        assertFalse(ProjectHelper.deleteProject(new ThemisFolder(folder)));
        assertTrue(new File(folder, "db").isDirectory());
    }

    @Test
    void projectWithoutAStoredUuidKeepsItsLocalFolderOnTheNextLoad() throws Exception {
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        File statistics = new File(tmp, "p1/statistics.properties");
        Properties stats = new Properties();
        try (FileInputStream in = new FileInputStream(statistics)) {
            stats.load(in);
        }
        stats.remove("project.uuid");
        try (FileOutputStream out = new FileOutputStream(statistics)) {
            stats.store(out, null);
        }
        File localFolder = new ThemisFolder(new File(tmp, "p1")).getLocalProjectFolder();
        assertEquals(localFolder, new ThemisFolder(new File(tmp, "p1")).getLocalProjectFolder());
    }

    @Test
    void deleteRemovesTheWholeProjectFolder() throws Exception {
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        assertTrue(ProjectHelper.deleteProject(new ThemisFolder(new File(tmp, "p1"))));
        assertFalse(new File(tmp, "p1").exists());
    }

    @Test
    void projectOpensAsFromTheWelcomeWindowAndTheCloseActionAsksFirst() throws Exception {
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        SwingUtilities.invokeAndWait(() -> ProjectHelper.openProject(new ThemisFolder(new File(tmp, "p1"))));
        assertTrue(app.getProject().isOpen(), () -> dialogs.shown.toString());

        // the close dialog's options: close, cancel
        dialogs.option = 1;
        SwingUtilities.invokeAndWait(() -> new CloseProjectAction().actionPerformed(null));
        assertTrue(app.getProject().isOpen());
        dialogs.option = 0;
        SwingUtilities.invokeAndWait(() -> new CloseProjectAction().actionPerformed(null));
        // the progress dialog's closed event, which saves its size in the data folder, comes first
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(app.getProject().isOpen());
        assertEquals(List.of("dialog.close-project.text", "dialog.close-project.text"), dialogs.shown);
    }

    static ThemisLocalProjectsPanel localPanel(Container c) {
        for (Component k : c.getComponents()) {
            ThemisLocalProjectsPanel p = k instanceof ThemisLocalProjectsPanel ? (ThemisLocalProjectsPanel) k
                    : k instanceof Container ? localPanel((Container) k) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Test
    void checkedOutProjectIsOpenedFromTheLocalProjectsDialog() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        File folder = new File(tmp, "p1");
        assertEquals(null, project.checkoutProject(new ThemisFolder(folder), null));
        ScriptedDialogs.install();
        new JFXPanel();
        Platform.setImplicitExit(false);
        Timer t = new Timer(300, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                ThemisLocalProjectsPanel p = w instanceof JDialog && w.isShowing() ? localPanel(w) : null;
                if (p != null) {
                    t.stop();
                    JTable table = (JTable) ((javax.swing.JScrollPane) p.getComponent(1)).getViewport().getView();
                    if (table.getRowCount() == 1) {
                        table.setRowSelectionInterval(0, 0);
                        ((AbstractButton) ((Container) p.getComponent(2)).getComponent(0)).doClick();
                    } else {
                        w.dispose();
                    }
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            t.start();
            new LocalProjectsAction().actionPerformed(null);
            t.stop();
        });
        for (int i = 0; i < 100 && !project.isOpen(); i++) {
            Thread.sleep(100);
        }
        assertTrue(project.isOpen(), () -> project.getErrorMessage());
        assertEquals(folder, project.getProjectFolder());
        // the open task goes on after the project counts as open; its stage closes when it ends
        for (int i = 0; i < 100 && javafx.stage.Window.getWindows().stream().anyMatch(javafx.stage.Window::isShowing); i++) {
            Thread.sleep(100);
        }
    }
}
