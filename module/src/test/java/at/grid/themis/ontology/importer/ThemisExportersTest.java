package at.grid.themis.ontology.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.io.importer.ExportWizard2;
import at.grid.themis.ontology.PlanManager;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.special.wrw.PdfObservationExporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** CSV/XLSX export of the filtered observations (export wizard, exporters) and the single-observation PDF. */
class ThemisExportersTest {

    static final String[] FIELDS = {"obs.location-title", "obs.observation-title"};

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ArrayList<Long> observationIds = new ArrayList<>();

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung");
        ev.save();
        project.setCurrentEvent(ev);
        for (String title : new String[]{"Raum \"A\"", "Raum B"}) {
            CmsLocation loc = project.createLocation(0);
            loc.setAttributeValue("title", title);
            loc.save();
            CmsObservation obs = project.createObservation(loc);
            obs.getKeyAttribute("type").setValue(1L);
            obs.setAttributeValue("title", "Fleck in " + title);
            obs.setAttributeValue("description", "Wasserfleck");
            obs.save();
            loc.save();
            observationIds.add(obs.getId());
        }
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /** Rows and headers as ExportWizard2.runExport hands them to the exporter (no groups). */
    private void fill(ThemisGenericExporter exporter) {
        Placeholder ph = new Placeholder(new CmsReport());
        for (String ta : FIELDS) {
            exporter.addHeader(ta, ph.getPlaceholderLabel(ta));
        }
        List<DataRecord> recs = app.getFilter().getFilteredObservations(ph.getPlaceholderSql(FIELDS[0]), null);
        for (DataRecord rec : recs) {
            Properties props = new Properties();
            for (String ta : FIELDS) {
                props.setProperty(ta, ph.getPlaceholderContent(ta, rec));
            }
            exporter.addData(props);
        }
    }

    @Test
    @Timeout(60)
    void exportWizardWritesTheChosenFieldsOfTheFilteredObservations() throws Exception {
        ScriptedDialogs answering = new ScriptedDialogs() {
            @Override
            public int showInfoOptionDialog(String message, String title, Object[] options) {
                shown.add(message);
                return options.length - 1;
            }
        };
        Field instance = Dialogs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, answering);
        app.setThemisDialog(answering);
        app.getSettings().setExportAttributes(new ArrayList<>(), new ArrayList<>(List.of(FIELDS)), new Properties());
        app.getSettings().getExportFolder().setValue(tmp);

        ExportWizard2 wizard = new ExportWizard2();
        Field file = ExportWizard2.class.getDeclaredField("fldExportFile");
        file.setAccessible(true);
        ((JTextField) file.get(wizard)).setText("liste.xlsx");
        Field button = ExportWizard2.class.getDeclaredField("btnImport");
        button.setAccessible(true);
        ((JButton) button.get(wizard)).doClick();

        File f = new File(tmp, "liste.xlsx");
        for (int i = 0; i < 100 && answering.shown.isEmpty(); i++) {
            Thread.sleep(100);
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f))) {
            assertEquals("Fleck in Raum B", new DataFormatter().formatCellValue(wb.getSheetAt(0).getRow(2).getCell(1)));
        }
    }

    @Test
    void csvExportWritesQuotedTabSeparatedRows() throws Exception {
        ThemisCsvExporter csv = new ThemisCsvExporter();
        fill(csv);
        File f = new File(tmp, "export.csv");
        csv.runExport(f);

        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size(), lines.toString());
        assertEquals("\"Raum \"\"A\"\"\"\t\"Fleck in Raum \"\"A\"\"\"", lines.get(1));
        assertEquals("\"Raum B\"\t\"Fleck in Raum B\"", lines.get(2));
    }

    @Test
    void singleObservationPdfShowsOnlyThatObservation() throws Exception {
        CmsReport rep = new CmsReport();
        rep.exportImages = CmsReport.ImageIntegration.ALL;
        PdfObservationExporter pdf = new PdfObservationExporter(rep, false);
        ArrayList<Long> one = new ArrayList<>();
        one.add(observationIds.get(1));
        pdf.setObservations(one);
        File f = new File(tmp, "befund.pdf");
        pdf.exportToPdf(f, rep, project.getUser());

        try (PDDocument d = PDDocument.load(f)) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Raum B") && text.contains("Wasserfleck"), text);
            assertTrue(!text.contains("Raum \"A\""), text);
        }
    }

    @Test
    void openTasksOfAnEventReportGetThePlanSnippetsOfTheirLocations() throws Exception {
        CmsPlan plan = new PlanManager(app, project).createNewPlanElement("EG", -1, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "eg.png", null);
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Tür");
        loc.setAttributeValue("position", "POINT(100 100)");
        loc.getRelationAttribute("plan").set(plan.getId());
        loc.save();
        CmsObservation open = project.createObservation(loc);
        open.getKeyAttribute("type").setValue(1L);
        open.setAttributeValue("title", "Riss");
        open.save();

        CmsReport rep = new CmsReport();
        rep.event = (CmsEvent) project.loadElement(project.getCurrentEventId(), project.getUser());
        PdfObservationExporter pdf = new PdfObservationExporter(rep, false);
        pdf.setObservations(new ArrayList<>(observationIds.subList(0, 1)));
        pdf.exportToPdf(new File(tmp, "bericht.pdf"), rep, project.getUser());

        assertTrue(new File(project.getPlansnippetLocation(), loc.getId() + "_" + rep.getPlanSnippetSize() + ".jpg").isFile());
    }
}
