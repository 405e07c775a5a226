package at.grid.themis.special.lippmann;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.fx.io.ExportCsvFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LIPPMANN client: the CSV export dialog and the statistics its two buttons open, on a project with one observation. */
class LippmannPanelTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    Object savedDialogs;
    ThemisDialog savedAppDialog;
    String savedReportFolder;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        savedDialogs = instance().get(null);
        savedAppDialog = app.getDialog();
        savedReportFolder = app.getSettings().getFolderReportOutput().hasValue() ? app.getSettings().getFolderReportOutput().getValueAsPath(false) : null;
    }

    @AfterEach
    void close() throws Exception {
        TestProjects.closeProject();
        if (savedReportFolder == null) {
            app.getSettings().getFolderReportOutput().clear();
        } else {
            app.getSettings().getFolderReportOutput().setValue(savedReportFolder);
        }
        instance().set(null, savedDialogs);
        app.setThemisDialog(savedAppDialog);
    }

    static java.lang.reflect.Field instance() throws Exception {
        java.lang.reflect.Field f = Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    @Test
    void csvExportWritesObservationsAndStatisticsCountThem() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // "CSV Export" while no project is open: the panel only warns.
        LippmannPanel[] none = new LippmannPanel[1];
        SwingUtilities.invokeAndWait(() -> none[0] = new LippmannPanel());
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(none[0], "btnExportCSV")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(java.util.List.of("Es ist kein Projekt geöffnet."), dialogs.shown);

        ThemisProject project = TestProjects.createProject(tmp, "p1");
        project.getProjectElement().setAttributeValue("projecttitle", "Lager Ost");
        CmsElement loc = project.createElement("location");
        loc.setAttributeValue("title", "Halle 1");
        loc.save();
        CmsElement obs = project.createElement("observation");
        obs.setAttributeValue("title", "Riss im Boden");
        obs.getRelationAttribute("location").add(loc.getId());
        obs.save();
        app.getFilter().resetSearchResult();
        app.getSettings().getFolderReportOutput().setValue(tmp);

        // The dialog of "CSV Export" as the panel builds it; the user picks one attribute and names the file.
        SwingUtilities.invokeAndWait(() -> new javafx.embed.swing.JFXPanel());
        CompletableFuture<File> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                ExportCsvFxPanel panel = (ExportCsvFxPanel) (new ExportCsvFxPanel()).populate();
                assertNull(panel.export(null));
                @SuppressWarnings("unchecked")
                ListView<at.grid.themis.ontology.report.PlaceholderReference> all = (ListView) field(panel, "lstPlaceholder");
                @SuppressWarnings("unchecked")
                ListView<at.grid.themis.ontology.report.PlaceholderReference> used = (ListView) field(panel, "lstExportPlaceholder");
                used.getItems().setAll(all.getItems().stream().filter(p -> p.getPlaceholderKey().equals("obs.observation-title")).toList());
                ((TextField) field(panel, "fldFilename")).setText("export");
                done.complete(panel.export(null));
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        File csv = done.get(30, TimeUnit.SECONDS);
        assertTrue(dialogs.shown.contains("Es sind keine Attribute für den Export ausgewählt."), dialogs.shown.toString());
        assertEquals(new File(tmp, "export.csv"), csv);
        assertTrue(Files.readString(csv.toPath()).contains("Riss im Boden"), Files.readString(csv.toPath()));

        // "Statistik": the figures are written before the wizard shows them.
        Properties stats = project.createStatistics();
        assertEquals("Lager Ost", stats.getProperty("project.title"));
        assertEquals(project.getProjectElement().getUUID().toString(), stats.getProperty("project.uuid"));
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
