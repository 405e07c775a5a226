package at.grid.themis.special.terra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.fx.io.ExportCsvFxPanel;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.report.PlaceholderReference;
import at.grid.themis.special.PanelTestSupport;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** TERRA client: the Word report from its template (TerraReportGeneratorV3), read back with POI; deleting the event's images; CSV and .themis export. */
class TerraPanelTest extends PanelTestSupport {

    @Test
    void wordReportFromTheTemplateThenTheEventsImagesAreDeleted() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(55041);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        File template = new File(tmp, "terra.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            doc.createParagraph().createRun().setText("Schadensaufnahme Terra");
            doc.createParagraph().createRun().setText("#!#liste1#!#"); // where the locations go
            doc.write(out);
        }
        File folder = new File(tmp, "berichte");
        // the template and folder as the panel's choosers stored them; the file name as typed
        project.setProjectProperty("cutom.terra.template", template.getAbsolutePath());
        project.setProjectProperty("cutom.terra.folder", folder.getAbsolutePath());
        project.setProjectProperty("cutom.terra.file", "Bericht");

        TerraPanel panel = panel(TerraPanel.class);
        assertNotNull(panel);

        // no current event: the report is refused
        click(panel, "btnExportV3");
        assertEquals(List.of("app.core.text.noevent"), dialogs.shown);

        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        File photo = new File(tmp, "foto.jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Fassade Nord");
        loc.setAttributeValue("list1", "Aussen");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("description", "Riss im Putz");
        obs.setAttributeValue("freetext1", "120");
        obs.getUploadAttribute("files").addUpload(photo);
        obs.save();
        loc.save();
        app.getFilter().resetSearchResult();

        click(panel, "btnExportV3");
        assertEquals("Bericht erfolgreich erstellt", dialogs.shown.get(dialogs.shown.size() - 1), dialogs.shown.toString());
        File report = new File(folder, "Bericht.docx");
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(report))) {
            String text = new XWPFWordExtractor(doc).getText();
            assertTrue(text.contains("Schadensaufnahme Terra"), text);
            assertTrue(text.contains("Aussen") && text.contains("Fassade Nord"), text);
            assertTrue(text.contains("Riss im Putz") && text.contains("120"), text);
        }
        assertTrue(new File(folder, "fotos/1.jpg").isFile());

        // "Bilder löschen": the image of the event's history is gone from the history and from disk
        CmsHistory hist = obs.getLatestHistory();
        File stored = hist.getImageUploadItems().get(0).getFile();
        assertTrue(stored.isFile());
        click(panel, "btnDeleteImages");
        assertFalse(stored.exists());
        hist = (CmsHistory) project.loadElement(hist.getId(), project.getUser());
        assertEquals(0, hist.getImageUploadItems().size());
    }

    @Test
    void themisExportWithoutAnEventKeepsTheChosenExistingFile() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(55041);
        TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        File f = new File(tmp, "alt.themis");
        Files.writeString(f.toPath(), "alte Daten");

        TerraPanel panel = panel(TerraPanel.class);
        JButton themis = (JButton) field(panel, "btnExportThemis");
        Thread replace = new Thread(() -> { // the chooser asks whether to replace the existing file
            try {
                Robot r = new Robot();
                r.delay(6000);
                r.keyPress(KeyEvent.VK_ENTER);
                r.keyRelease(KeyEvent.VK_ENTER);
            } catch (AWTException e) {
                throw new IllegalStateException(e);
            }
        });
        replace.start();
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(themis::doClick);
            return null;
        }, f), "save dialog not answered");
        replace.join();
        assertEquals(List.of("Kein aktuelles Ereignis ausgewählt"), dialogs.shown);
        assertEquals("alte Daten", Files.readString(f.toPath()));
    }

    static ExportCsvFxPanel csvPanel(Node n) {
        if (n instanceof ExportCsvFxPanel) return (ExportCsvFxPanel) n;
        if (n instanceof javafx.scene.control.ScrollPane) return csvPanel(((javafx.scene.control.ScrollPane) n).getContent());
        if (n instanceof Parent) {
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                ExportCsvFxPanel p = csvPanel(c);
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    void csvExportFromItsDialogAndTheThemisExportOfTheFilteredElements() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(55041);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung 1");
        event.save();
        project.setCurrentEvent(event);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Keller West");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", "Feuchte Wand");
        obs.save();
        loc.save();
        app.getFilter().resetSearchResult();
        String savedReportFolder = app.getSettings().getFolderReportOutput().hasValue() ? app.getSettings().getFolderReportOutput().getValueAsPath(false) : null;
        app.getSettings().getFolderReportOutput().setValue(tmp);
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);

        TerraPanel panel = panel(TerraPanel.class);
        JButton csv = (JButton) field(panel, "btnExportCSV");
        SwingUtilities.invokeLater(csv::doClick);
        JDialog dlg = null;
        ExportCsvFxPanel csvPanel = null;
        try {
            for (int i = 0; i < 200 && csvPanel == null; i++) {
                Thread.sleep(50);
                JDialog[] found = new JDialog[1];
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof JDialog && find(w, JFXPanel.class) != null) found[0] = (JDialog) w;
                    }
                });
                dlg = found[0];
                if (dlg != null) {
                    JFXPanel fx = find(dlg, JFXPanel.class);
                    CompletableFuture<ExportCsvFxPanel> p = new CompletableFuture<>();
                    Platform.runLater(() -> p.complete(fx.getScene() == null ? null : csvPanel(fx.getScene().getRoot())));
                    csvPanel = p.get(30, TimeUnit.SECONDS);
                }
            }
            assertNotNull(csvPanel, "CSV export dialog");
            // the user picks the observation title and names the file, then exports
            ExportCsvFxPanel shown = csvPanel;
            CompletableFuture<File> done = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    @SuppressWarnings("unchecked")
                    ListView<PlaceholderReference> all = (ListView<PlaceholderReference>) field(shown, "lstPlaceholder");
                    @SuppressWarnings("unchecked")
                    ListView<PlaceholderReference> used = (ListView<PlaceholderReference>) field(shown, "lstExportPlaceholder");
                    used.getItems().setAll(all.getItems().stream().filter(r -> r.getPlaceholderKey().equals("obs.observation-title")).toList());
                    ((TextField) field(shown, "fldFilename")).setText("terra");
                    done.complete(shown.export(null));
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                }
            });
            File csvFile = done.get(30, TimeUnit.SECONDS);
            assertTrue(Files.readString(csvFile.toPath()).contains("Feuchte Wand"), Files.readString(csvFile.toPath()));
        } finally {
            JDialog d = dlg;
            if (d != null) SwingUtilities.invokeAndWait(d::dispose);
            if (savedReportFolder == null) {
                app.getSettings().getFolderReportOutput().clear();
            } else {
                app.getSettings().getFolderReportOutput().setValue(savedReportFolder);
            }
        }

        // ".themis Export": its save dialog answered with the file; plans, templates and the filtered locations and observations
        File f = new File(tmp, "terra.themis");
        JButton themis = (JButton) field(panel, "btnExportThemis");
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(themis::doClick);
            return null;
        }, f), "save dialog not answered");
        ThemisFile read = new ThemisFile().analyseThemisFile(f);
        assertEquals(1, read.getCountObservation());
        assertEquals(1, read.getCountLocation());

        // "CSV Export" once the project is closed: only a warning
        TestProjects.closeProject();
        dialogs.shown.clear();
        SwingUtilities.invokeAndWait(csv::doClick);
        assertEquals(List.of("Es ist kein Projekt geöffnet."), dialogs.shown);
    }
}
