package at.grid.themis.fx.io;

import static at.grid.themis.special.PanelTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CSV export window of the client panels (ExportCsvFxPanel): all entries with the attributes chosen before. */
class ExportCsvFxPanelTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void exportWritesOneRowPerObservationWithTheChosenAttributesAndRefusesAMissingName() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        for (int i = 1; i <= 2; i++) {
            CmsLocation loc = project.createLocation(0);
            loc.setAttributeValue("title", "Raum " + i);
            loc.save();
            CmsObservation obs = project.createObservation(loc);
            obs.setAttributeValue("title", "Riss " + i);
            obs.save();
            loc.save();
        }
        File out = exportLocationAndObservationTitlesTo(app);
        File[] files = onFx(() -> {
            ExportCsvFxPanel panel = (ExportCsvFxPanel) new ExportCsvFxPanel().populate();
            assertEquals("CSV-Export", app.getProject().getResourceText("dialog." + panel.getDialogCode() + ".title"));
            Field name = ExportCsvFxPanel.class.getDeclaredField("fldFilename");
            name.setAccessible(true);
            File refused = panel.export(null);
            ((TextField) name.get(panel)).setText("liste");
            return new File[]{refused, panel.export(null)};
        });

        assertEquals(null, files[0]);
        assertEquals(List.of("Es sind kein Dateiname definiert."), dialogs.shown);
        assertEquals(new File(out, "liste.csv"), files[1]);
        List<String> lines = Files.readAllLines(files[1].toPath(), Charset.defaultCharset());
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.contains("\"Raum 1\";\"Riss 1\"") && lines.contains("\"Raum 2\";\"Riss 2\""), lines.toString());
    }

    @Test
    void eventExportWithoutGroupsFillsTheLocationColumnInBothPanels() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung");
        ev.save();
        project.setCurrentEvent(ev);
        CmsLocation loc = project.createLocation(0);
        loc.setAttributeValue("title", "Raum 1");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", "Riss 1");
        obs.save();
        loc.save();
        exportLocationAndObservationTitlesTo(app);
        for (Class<?> type : List.of(ExportCsvFxPanel.class, at.grid.themis.ontology.javafx.io.ExportCsvFxPanel.class)) {
            File file = onFx(() -> {
                Object panel = type.getMethod("populate").invoke(type.getConstructor().newInstance());
                Field name = type.getDeclaredField("fldFilename");
                name.setAccessible(true);
                ((TextField) name.get(panel)).setText(type.getPackageName());
                Field event = type.getDeclaredField("btnEvent");
                event.setAccessible(true);
                ((Button) event.get(panel)).fire();
                return (File) type.getMethod("export", at.grid.util.ProgressHandler.class).invoke(panel, (Object) null);
            });
            List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
            assertTrue(lines.contains("\"Raum 1\";\"Riss 1\""), type + " " + lines);
        }
    }

    /** Points the report output at tmp/export and chooses the location and observation titles as export columns. */
    private File exportLocationAndObservationTitlesTo(ThemisApplication app) {
        File out = new File(tmp, "export");
        out.mkdirs();
        app.getSettings().getFolderReportOutput().setValue(out.getAbsolutePath());
        app.getSettings().setExportAttributes(new ArrayList<>(),
                new ArrayList<>(List.of("obs.location-title", "obs.observation-title")), new Properties());
        return out;
    }
}
