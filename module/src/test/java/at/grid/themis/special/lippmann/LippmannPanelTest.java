/*
 * Tests the special panel's CSV export and statistics buttons on a temporary project. Each test
 * installs scripted dialogs, so every message the panel shows can be checked in dialogs.shown. The
 * CSV test builds an ExportCsvFxPanel on the JavaFX thread and gets its result back through a
 * CompletableFuture. The statistics test clicks later on the Swing thread and polls the open
 * windows for the modal dialog, then closes it itself. open saves the report output folder before
 * each test and close restores it, because the CSV test points that setting at the temporary
 * folder.
 */
package at.grid.themis.special.lippmann;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.fx.io.ExportCsvFxPanel;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LIPPMANN client: the CSV export dialog and the statistics its two buttons open, on a project with one observation. */
class LippmannPanelTest extends PanelTestSupport {

    /**
     * The report output folder as it was before the test, or null when it had no value; close
     * restores it.
     */
    String savedReportFolder;

    @BeforeEach
    void open() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(45925);
        // The folder is read only when the setting has a value, so close can tell an unset setting
        // (null) from a stored path.
        savedReportFolder = app.getSettings().getFolderReportOutput().hasValue() ? app.getSettings().getFolderReportOutput().getValueAsPath(false) : null;
    }

    @AfterEach
    void close() throws Exception {
        // A null saved value means the setting was empty, so it is cleared rather than set.
        if (savedReportFolder == null) {
            app.getSettings().getFolderReportOutput().clear();
        } else {
            app.getSettings().getFolderReportOutput().setValue(savedReportFolder);
        }
    }

    @Test
    void csvExportWritesTheChosenAttributeOfTheObservations() throws Exception {
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // "CSV Export" while no project is open: the panel only warns.
        click(panel(LippmannPanel.class), "btnExportCSV");
        // Comparing the whole list shows the warning was the only message shown.
        assertEquals(List.of("Es ist kein Projekt geöffnet."), dialogs.shown);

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
        // Sends the export into the temporary folder, which is why the file expected below is
        // tmp/export.csv.
        app.getSettings().getFolderReportOutput().setValue(tmp);

        // The dialog of "CSV Export" as the panel builds it; the user picks one attribute and names the file.
        SwingUtilities.invokeAndWait(() -> new javafx.embed.swing.JFXPanel());
        // Carries the exported file, or the failure, from the FX thread back to the test thread,
        // which waits at most 30 seconds for it.
        CompletableFuture<File> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                ExportCsvFxPanel panel = (ExportCsvFxPanel) (new ExportCsvFxPanel()).populate();
                // With no attributes chosen the export returns null; this first call is what puts
                // the "keine Attribute" warning into dialogs.shown, checked once the future
                // completes.
                assertNull(panel.export(null));
                @SuppressWarnings("unchecked")
                ListView<at.grid.themis.ontology.report.PlaceholderReference> all = (ListView) field(panel, "lstPlaceholder");
                @SuppressWarnings("unchecked")
                ListView<at.grid.themis.ontology.report.PlaceholderReference> used = (ListView) field(panel, "lstExportPlaceholder");
                // Leaves only the placeholder with key obs.observation-title in the export list,
                // so the CSV holds the observation titles.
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
    }

    @Test
    void statisticsOpensTheWizardWithTheProjectsFigures() throws Exception {
        ScriptedDialogs.install();
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        project.getProjectElement().setAttributeValue("projecttitle", "Lager Ost");
        project.getProjectElement().save();
        CmsElement loc = project.createElement("location");
        loc.setAttributeValue("title", "Halle 1");
        loc.save();
        CmsElement obs = project.createElement("observation");
        obs.getKeyAttribute("type").setValue(2); // Kontrolle
        obs.getRelationAttribute("location").add(loc.getId());
        obs.save();
        SwingUtilities.invokeAndWait(JFXPanel::new);
        LippmannPanel panel = panel(LippmannPanel.class);
        // "Statistik" writes the figures, then shows them in a modal dialog: clicked later on the event thread, closed here.
        JButton statistics = (JButton) field(panel, "btnStatistics");
        // invokeLater, not invokeAndWait: the click blocks on the modal dialog, so the test thread
        // must stay free to find that dialog and close it.
        SwingUtilities.invokeLater(statistics::doClick);
        List<String> labels = List.of();
        JDialog dialog = null;
        try {
            // Polls every 100 ms for up to 300 rounds, about 30 seconds, until the labels include
            // "Kontrollen". The dialog counts as found when it is a showing JDialog that contains
            // a JFXPanel.
            for (int i = 0; i < 300 && !labels.contains("Kontrollen"); i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JFXPanel.class) != null) dialog = (JDialog) w;
                }
                if (dialog != null) labels = labels(find(dialog, JFXPanel.class));
            }
        } finally {
            // Disposing in finally closes the modal dialog even when the wait fails, so the
            // blocked click on the event thread returns.
            JDialog d = dialog;
            if (d != null) SwingUtilities.invokeAndWait(d::dispose);
        }
        assertTrue(labels.contains("Lager Ost"), labels.toString());
        // Each figure follows its caption in scene order, so the label after "Kontrollen" is the
        // count. The one observation of type 2 gives "1".
        assertEquals("1", labels.get(labels.indexOf("Kontrollen") + 1), labels.toString());
        // The statistics are also kept in the project folder's properties; the one location gives
        // count.locations "1".
        assertEquals("1", project.getThemisFolder().getStatistics().getProperty("count.locations"));
    }

    /** The texts of the labels the FX panel shows, in scene order. */
    static List<String> labels(JFXPanel fx) throws Exception {
        // The scene graph is read on the FX thread. An empty list while no scene is set yet lets
        // the caller keep polling. lookupAll(".label") matches nodes with the Label style class.
        CompletableFuture<List<String>> texts = new CompletableFuture<>();
        Platform.runLater(() -> texts.complete(fx.getScene() == null ? List.of()
                : fx.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList()));
        return texts.get(10, TimeUnit.SECONDS);
    }
}
