package at.grid.themis.special.oehmke;

import static at.grid.themis.special.PanelTestSupport.panel;
import static at.grid.themis.special.PanelTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Oehmke's special panel: the Word report from a template (OehmkeReportGenerator). */
class OehmkePanelTest {

    static final String[] KEYS = {ThemisApplication.CONF_OEHMKE_EXPORT_TEMPLATE, ThemisApplication.CONF_OEHMKE_EXPORT_FOLDER,
        ThemisApplication.CONF_OEHMKE_EXPORT_FILENAME, ThemisApplication.CONF_OEHMKE_EXPORT_EDITOR,
        ThemisApplication.CONF_OEHMKE_EXPORT_NR, ThemisApplication.CONF_OEHMKE_EXPORT_OUTPUT};

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
        for (String key : KEYS) {
            ThemisApplication.getInstance().setConfiguration(key, null, false);
            ThemisApplication.getInstance().getSettings().removeProperty(key);
        }
    }

    /** Builds the panel as the special-feature window does (its fields from the stored entries) and presses "Bericht erstellen". */
    static void createReport() throws Exception {
        click(panel(OehmkePanel.class), "btnCreateReport");
    }

    @Test
    void reportFillsTheTemplateWithTheLocationsObservations() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL).getLicenseDetails().setClientID(28934);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        CmsLocation loc = project.createLocation(project.getDatastorage().getElementId("Raum", "locationtemplate"));
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("description", "Brandschutztür schließt nicht");
        obs.save();
        loc.save();

        File template = new File(tmp, "vorlage.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            doc.createParagraph().createRun().setText("Bericht #!#berichtnummer#!# von #!#berichtbearbeiter#!#");
            doc.createParagraph().createRun().setText("#!#liste1#!#");
            doc.createParagraph().createRun().setText("Ende des Berichts");
            doc.write(out);
        }
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_TEMPLATE, template.getAbsolutePath(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_FOLDER, tmp.getAbsolutePath(), false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_EDITOR, "M. Huber", false);
        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_NR, "2026-17", true);

        // without a file name nothing is written
        createReport();
        assertEquals(List.of(project.getResourceText("error.filename-required")), dialogs.shown);

        app.setConfiguration(ThemisApplication.CONF_OEHMKE_EXPORT_FILENAME, "bericht", true);
        dialogs.shown.clear();
        createReport();

        File f = new File(tmp, "bericht.docx");
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(f))) {
            String text = new XWPFWordExtractor(doc).getText();
            assertTrue(text.contains("Bericht 2026-17 von M. Huber"), text);
            assertTrue(text.indexOf("Brandschutztür schließt nicht") < text.indexOf("Ende des Berichts"), text);
            assertFalse(text.contains("#!#"), text);
        }
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }

    @Test
    void defectsWithoutNumberInSeveralGroupsGetNumbersNoOtherDefectHas() throws Exception {
        ThemisApplication app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p");
        // group "A": two defects without a Mangelnummer; group "B": one stored as 001 and one without
        List<CmsObservation> defects = new ArrayList<>();
        for (String[] g : new String[][] {{"A", "", ""}, {"B", "001", ""}}) {
            CmsLocationgroup group = (CmsLocationgroup) project.createElement("locationgroup");
            group.setAttributeValue("title", g[0]);
            group.save();
            CmsLocation loc = project.createLocation(-1L);
            loc.setAttributeValue(CmsLocation.TEXT2, "m");
            loc.getRelationAttribute("locationgroup").set(group);
            loc.save();
            for (int i = 1; i < g.length; i++) {
                CmsObservation obs = project.createObservation(loc);
                obs.setAttributeValue("description", "Mangel " + g[0] + i);
                obs.setAttributeValue("freetext3", g[i]);
                obs.save();
                defects.add(obs);
            }
            loc.save();
        }
        app.getFilter().resetSearchResult();

        new OehmkeReportGenerator(new File(tmp, "keine-vorlage.docx")).createReport(new File(tmp, "bericht.docx"), "M. Huber", "1", 1, false);

        List<String> numbers = new ArrayList<>();
        for (CmsObservation obs : defects) {
            numbers.add(project.loadElement(obs.getId(), project.getUser()).getAttributeValue("freetext3"));
        }
        assertEquals(4, new HashSet<>(numbers).size(), numbers.toString());
    }
}
