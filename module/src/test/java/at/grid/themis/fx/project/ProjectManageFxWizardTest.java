package at.grid.themis.fx.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.fx.wizard.ThemisFxWizard;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Project info wizard (ViewProjectAction): the info page stores title, number, location, customer and info of the open project. */
class ProjectManageFxWizardTest {

    @AfterEach
    void tearDown() {
        TestProjects.closeProject();
    }

    private static <T> T onFx(Callable<T> c) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        Platform.setImplicitExit(false);
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    private static TextInputControl field(ProjectManageFxWizard w, String name) throws Exception {
        Field pf = ProjectManageFxWizard.class.getDeclaredField("projectInfoPanel");
        pf.setAccessible(true);
        Field f = ProjectInfoFxPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (TextInputControl) f.get(pf.get(w));
    }

    @Test
    void infoPageStoresTheProjectDetails(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs.install();
        boolean applied = onFx(() -> {
            ProjectManageFxWizard w = new ProjectManageFxWizard();
            field(w, "fldTitle").setText("  Schule Nord ");
            field(w, "fldNumber").setText("2026-17");
            field(w, "fldCustomer").setText("Gemeinde");
            return w.apply(null);
        });
        assertTrue(applied);
        assertEquals("Schule Nord", project.getProjectElement().getAttributeValue("projecttitle"));
        assertEquals("2026-17", project.getProjectElement().getAttributeValue("projectnumber"));
        String[] shown = onFx(() -> {
            ProjectManageFxWizard w = new ProjectManageFxWizard();
            return new String[]{field(w, "fldTitle").getText(), field(w, "fldCustomer").getText()};
        });
        assertEquals("Schule Nord", shown[0]);
        assertEquals("Gemeinde", shown[1]);
    }

    @Test
    void aNewProjectImageReplacesTheOldOne(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs.install();
        File first = new File(tmp, "alt.png");
        File second = new File(tmp, "neu.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", first);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", second);
        // the media page of the wizard: a picture is chosen and applied, later another one
        for (File f : new File[]{first, second}) {
            assertTrue(onFx(() -> {
                ProjectMediaFxPanel p = new ProjectMediaFxPanel();
                p.imageFile = f;
                return p.apply(null);
            }));
        }
        File shown = project.getProjectElement().getUploadAttribute("projectimage").getFirstUploadItemFile();
        assertEquals(8, ImageIO.read(shown).getWidth());
    }

    @Test
    void ctrlClickOnTheSelectedPageEntryKeepsThePageShown(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p1");
        ScriptedDialogs.install();
        Object[] pages = onFx(() -> {
            ProjectManageFxWizard w = new ProjectManageFxWizard();
            w.initialise().populate(); // as showAsSwingDialog opens it: the first page is shown
            Object shown = w.getSelectedPanel();
            Field f = ThemisFxWizard.class.getDeclaredField("list");
            f.setAccessible(true);
            ((ListView<?>) f.get(w)).getSelectionModel().clearSelection(); // what a ctrl-click on the selected entry does
            return new Object[]{shown, w.getSelectedPanel()};
        });
        assertNotNull(pages[0]);
        assertSame(pages[0], pages[1]);
    }
}
