package at.grid.themis.application.io.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.importer.ThemisCsvImporter;
import at.grid.themis.ontology.importer.ThemisGenericImporter;
import at.grid.themis.ontology.importer.ThemisReaderCsv;
import at.grid.themis.ontology.importer.ThemisReaderGeneric;
import at.grid.themis.ontology.importer.ThemisReaderXlsx;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.DefaultProgressHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Import jobs: locations/observations from CSV and XLSX, contacts, templates; through the import targets the wizard drives. */
class ImportJobsTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();
        app.getSettings().setDisplayHideDoneTask(0);
        app.getSettings().setImageForObservation(true);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Maps columns 0..n-1 to the given element/attribute codes, as the wizard's "Zuweisen" does. */
    private static void map(ImportTarget t, String... codes) {
        for (int i = 0; i < codes.length; i++) {
            String[] c = codes[i].split("\\.");
            t.addMapping(i, new AttributeReference(c[0], c[1], codes[i]));
        }
    }

    /** location title -> "observation title/type id", read back through the program's filter. */
    private Map<String, String> observations() {
        app.getFilter().clearAll(false, this);
        app.getFilter().resetSearchResult();
        Map<String, String> m = new TreeMap<>();
        for (DataRecord r : app.getFilter().getFilteredObservations()) {
            m.put(r.getString("meta_title"), r.getString("observationtitle") + "/" + r.getLong("idtype"));
        }
        return m;
    }

    @Test
    void csvRowsBecomeLocationsWithObservations() throws Exception {
        File csv = write("import.csv", "Ort;Beobachtung;Typ;Foto\n"
                + "Raum 1;Riss;M;foto.jpg\n"
                + "Raum 2;Feuerlöscher;K;../aussen.jpg\n"
                + "Raum 3;;;\n");
        Files.copy(getClass().getResourceAsStream("/at/grid/themis/special/grid/media/dummy_foto.jpg"), new File(tmp, "foto.jpg").toPath());
        // the ribbon action imports into the current event only
        CmsEvent ev = (CmsEvent) project.createElement("event");
        ev.setAttributeValue("title", "Begehung");
        ev.save();
        project.setCurrentEvent(ev);
        LocationObservationImportTarget target = new LocationObservationImportTarget();
        ThemisReaderGeneric reader = new ThemisReaderCsv();
        reader.readFile(csv);
        target.setReader(reader);
        map(target, "location.title", "observation.title", "observation.type", "observation.upload-file");

        assertEquals(3, target.runImport(null));
        assertEquals(Map.of("Raum 1", "Riss/1", "Raum 2", "Feuerlöscher/2"), observations());
        assertTrue(project.getLocations().stream().anyMatch(l -> "Raum 3".equals(l.getTitle())));
        assertTrue(dialogs.shown.contains(project.getResourceText("info.csv-import.succeeded")));

        // the photo beside the file is attached, the one outside the import folder is not
        long riss = app.getFilter().getFilteredObservationIds().get(0);
        long loescher = app.getFilter().getFilteredObservationIds().get(1);
        assertEquals(1, ((CmsObservation) project.loadElement(riss, project.getUser())).getUploads(false).size());
        assertEquals(0, ((CmsObservation) project.loadElement(loescher, project.getUser())).getUploads(false).size());
    }

    @Test
    void xlsxWithBrokenUuidSkipsOnlyThatRowAndReimportUpdates() throws Exception {
        File xlsx = new File(tmp, "import.xlsx");
        String uuid = "0f8fad5b-d9cb-469f-a165-70867728950e";
        writeXlsx(xlsx, "Orte", new String[][]{{"Ort", "Beobachtung", "UUID"}, {"Raum A", "Fleck", uuid}, {"Raum B", "Kratzer", "keine-uuid"}});
        ThemisReaderXlsx reader = new ThemisReaderXlsx(1, 2);
        assertEquals("Orte", reader.getSheetNames(xlsx).get(0));
        reader.setSheet(0);
        reader.readFile(xlsx);
        LocationObservationImportTarget target = new LocationObservationImportTarget();
        target.setReader(reader);
        map(target, "location.title", "observation.title", "location.uuid");

        assertEquals(1, target.runImport(null));
        assertEquals(Map.of("Raum A", "Fleck/1"), observations());
        assertEquals(List.of("Import: 1 von 2 Datensätzen konnten nicht importiert werden"), dialogs.shown);

        // same UUID again: the location is updated, not duplicated
        reader.getRecords().get(0).set(0, "Raum A neu");
        target.runImport(null);
        assertEquals(1, project.getLocations().size());
        assertEquals("Raum A neu", project.getLocations().get(0).getTitle());
    }

    @Test
    void columnUnmappedFromUuidAndMappedAsTitleIsImportedAsTitle() throws Exception {
        File csv = write("umgemappt.csv", "Ort;Beobachtung\nRaum 1;Riss\n");
        LocationObservationImportTarget target = new LocationObservationImportTarget();
        ThemisReaderGeneric reader = new ThemisReaderCsv();
        reader.readFile(csv);
        target.setReader(reader);
        // first mapped as location UUID by mistake, then unmapped and mapped as title, as "Trennen" and "Zuweisen" do
        map(target, "location.uuid", "observation.title");
        target.removeMapping(0);
        target.addMapping(0, new AttributeReference("location", "title", "location.title"));

        assertEquals(1, target.runImport(null));
        assertEquals(Map.of("Raum 1", "Riss/1"), observations());
    }

    @Test
    void csvAndGenericImporterReportARowTheyCouldNotImport() throws Exception {
        File csv = write("alt.csv", "Ort;Beobachtung\nRaum 1;Riss\nRaum 2\n");
        ThemisCsvImporter importer = new ThemisCsvImporter();
        importer.readCsvFile(csv);
        HashMap<String, AttributeReference> m = new HashMap<>();
        m.put("Ort", new AttributeReference("location", "title", "location.title"));
        m.put("Beobachtung", new AttributeReference("observation", "title", "observation.title"));
        importer.setColumnMapping(m);
        assertFalse(importer.importData(new DefaultProgressHandler()));
        assertTrue(project.getLocations().stream().anyMatch(l -> "Raum 1".equals(l.getTitle())));

        ThemisGenericImporter generic = new ThemisGenericImporter();
        ThemisReaderGeneric reader = new ThemisReaderCsv();
        reader.readFile(write("uuid.csv", "Ort;UUID\nRaum 3;keine-uuid\n"));
        generic.setReader(reader);
        generic.addMapping(0, new AttributeReference("location", "title", "location.title"));
        generic.addMapping(1, new AttributeReference("location", "uuid", "location.uuid"));
        assertFalse(generic.runImport(new DefaultProgressHandler()));
    }

    @Test
    void templateWorkbookBuildsGroupsLocationAndObservationTemplates() throws Exception {
        File xlsx = new File(tmp, "vorlagen.xlsx");
        writeXlsx(xlsx, "Vorlagen", new String[][]{
            {"Gruppe", "Gegenstand", "Beobachtung", "Liste 1"},
            {"Brandschutz", "Feuerlöscher", "Plombe fehlt", "Prüfthema Neu"},
            {"", "", "Plakette abgelaufen", ""},
            {"Elektro", "Steckdose", "lose", ""}});
        ThemisReaderXlsx reader = new ThemisReaderXlsx(1, 2);
        reader.setSheet(0);
        reader.readFile(xlsx);
        TemplateImportTarget target = new TemplateImportTarget();
        target.setReader(reader);
        map(target, "locationgroup.group1", "locationtemplate.loctitle", "observationtemplate.obstitle", "observationtemplate.obstopic");
        int obsBefore = project.getDatastorage().getElementtypeCount("observationtemplate");

        assertEquals(3, target.runImport(null));
        TemplateManager m = project.getTemplateManager();
        long brand = m.getFirstLocationGroupId("Brandschutz", -1);
        assertTrue(brand > 0);
        assertTrue(m.getFirstLocationTemplateId("Feuerlöscher", brand) > 0);
        assertTrue(m.getFirstLocationTemplateId("Steckdose", m.getFirstLocationGroupId("Elektro", -1)) > 0);
        // the row without group and object belongs to the object above it
        assertEquals(obsBefore + 3, project.getDatastorage().getElementtypeCount("observationtemplate"));
        // an unknown list term is added to the key table
        assertTrue(project.getDefaultElement("observation").getAttribute("topic") instanceof KeyAttribute);
        assertTrue(((KeyAttribute) project.getDefaultElement("observation").getAttribute("topic")).getKeytable()
                .getIdByTerm("Prüfthema Neu", project.getPrimaryLang()) >= 0);
    }

    private static void writeXlsx(File f, String sheet, String[][] rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet s = wb.createSheet(sheet);
            for (int i = 0; i < rows.length; i++) {
                Row r = s.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    if (!rows[i][j].isEmpty()) {
                        r.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            wb.write(out);
        }
    }

    @Test
    void contactsAreCreatedOrUpdatedByName() throws Exception {
        CmsCompany known = (CmsCompany) project.createElement("company");
        known.setAttributeValue("name", "Muster GmbH");
        known.save();
        File csv = write("kontakte.csv", "Name,E-Mail,Telefon\nMuster GmbH,office@muster.at,01 234\nBau AG,bau@ag.at,05 678\n");
        CompanyImportTarget target = new CompanyImportTarget();
        ThemisReaderGeneric reader = new ThemisReaderCsv();
        reader.readFile(csv);
        target.setReader(reader);
        target.autoMap();
        assertEquals(3, target.getMapping().size());

        assertEquals(2, target.runImport(null));
        CmsCompany muster = project.getContactByName("Muster GmbH");
        assertEquals(known.getId(), muster.getId());
        assertEquals("office@muster.at", muster.getAttributeValue("email"));
        assertNotNull(project.getContactByName("Bau AG"));
    }

    @Test
    void importBelowFullLicenceDoesNothing() throws Exception {
        TestProjects.setLicence(LicenseLevel.APP);
        CompanyImportTarget target = new CompanyImportTarget();
        ThemisReaderGeneric reader = new ThemisReaderCsv();
        reader.readFile(write("k.csv", "Name\nX\n"));
        target.setReader(reader);
        map(target, "company.name");
        assertEquals(0, target.runImport(null));
        assertEquals(null, project.getContactByName("X"));
    }
}
