package at.grid.cms.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JList;

import org.jdom.Element;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Storing, loading, relations, uploads and trash of elements in a project made from the bundled template. */
class CmsElementTest {

    @TempDir
    File tmp;

    ThemisApplication app;
    ThemisProject project;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    private ThemisProject reopen() {
        TestProjects.closeProject();
        app.loadProject(new File(tmp, "p"), false, false, false, null, null);
        assertTrue(app.getProject().isOpen());
        return app.getProject();
    }

    /** An unsaved observation of a new, stored location (observations need a location). */
    private CmsObservation newObservation(String title) {
        CmsLocation loc = (CmsLocation) project.createElement("location");
        loc.setAttributeValue("title", "Ort");
        assertTrue(loc.save(), loc.getStatusmessage());
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", title);
        return obs;
    }

    private long templateId(String type, String title) {
        return project.getDatastorage().getElementId(title, type);
    }

    @Test
    void locationFromTemplateWithObservationIsThereAfterReopen() {
        CmsLocation loc = project.createLocation(templateId("locationtemplate", "Raum"));
        assertTrue(loc.save(), loc.getStatusmessage());
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", "Riss in der Wand");
        assertTrue(obs.save(), obs.getStatusmessage());
        assertTrue(loc.save(), loc.getStatusmessage());

        ThemisProject p = reopen();
        CmsLocation l2 = (CmsLocation) p.loadElement(loc.getId(), p.getUser());
        assertEquals("Raum", l2.getTitle());
        assertEquals(templateId("locationtemplate", "Raum"), l2.getLongAttribute("templateid").getLong());
        assertEquals("Allgemein", l2.getRelationAttribute("locationgroup").getFirstElementTitle());
        assertEquals(Arrays.asList(obs.getId()), l2.getRelationAttribute("observations").getElementIds());
        CmsObservation o2 = (CmsObservation) p.loadElement(obs.getId(), p.getUser());
        assertEquals("Riss in der Wand", o2.getTitle());
        assertEquals(loc.getId(), o2.getLocationId());
        assertEquals(1, o2.getLongAttribute("number").getLong());
    }

    @Test
    void valuesOfEveryStoredTypeAreLoadedAsSaved() {
        CmsObservation obs = newObservation("");
        Date due = new Date(1_800_000_000_000L);
        obs.setAttributeValue("title", "Tür 'Nord' klemmt; \"dringend\"");
        obs.setAttributeValue("description", "Zeile 1\nZeile 2");
        obs.getLongAttribute("number").setValue(42);
        obs.getIntegerAttribute("repeatcount").setValue(3);
        obs.setAttributeValue("float1", "2.5");
        obs.getBooleanAttribute("done").setValue(true);
        obs.getDateAttribute("duedate").setDate(due);
        obs.getKeyAttribute("priority").setValueByTerm("niedrig");
        assertTrue(obs.save(), obs.getStatusmessage());

        ThemisProject p = reopen();
        CmsElement o2 = p.loadElement(obs.getId(), p.getUser());
        assertEquals(obs.getAttributeValue("title"), o2.getAttributeValue("title"));
        assertEquals("Zeile 1\nZeile 2", o2.getAttributeValue("description"));
        assertEquals(42, o2.getLongAttribute("number").getLong());
        assertEquals("3", o2.getAttributeValue("repeatcount"));
        assertEquals(2.5, Double.parseDouble(o2.getAttributeValue("float1")), 1e-9);
        assertTrue(o2.getBooleanAttribute("done").isSet());
        assertEquals(due.getTime() / 1000, o2.getDateAttribute("duedate").getDate().getTime() / 1000);
        assertEquals("niedrig", o2.getKeyAttribute("priority").getValue());
        assertEquals(obs.getUUID(), o2.getUUID());
        assertFalse(o2.hasChanged(), "a loaded element counts as unchanged");
    }

    @Test
    void projectSettingsAreKeptInTheProjectElement() {
        app.getSettings().getLocationAttribute("text3").setUsed(true);
        ThemisProject p = reopen();
        assertTrue(app.getSettings().getLocationAttribute("text3").isUsed());
        assertTrue(p.getProjectElement().getAttributeValue("settings").contains("text3"));
    }

    @Test
    void requiredValueMissingIsRefusedWithMessage() {
        CmsElement ev = project.createElement("event");
        assertFalse(ev.save());
        assertTrue(ev.getStatusmessage().contains("Titel"), ev.getStatusmessage());
        assertFalse(project.getDatastorage().hasElement(ev.getId()));
    }

    @Test
    void relationsAreAddedAndRemovedInTheDatabase() {
        CmsElement i1 = project.createElement("info");
        i1.setAttributeValue("title", "Info 1");
        assertTrue(i1.save());
        CmsElement i2 = project.createElement("info");
        i2.setAttributeValue("title", "Info 2");
        CmsElement obs = newObservation("Mit Infos");
        obs.getRelationAttribute("infos").add(i1);
        obs.getRelationAttribute("infos").add(i2.getId()); // created, not yet saved (as during an import)
        assertTrue(obs.save(), obs.getStatusmessage());
        assertTrue(i2.save());

        project.getCache().clear();
        CmsElement o2 = project.loadElement(obs.getId(), project.getUser());
        assertEquals(Arrays.asList(i1.getId(), i2.getId()), o2.getRelationAttribute("infos").getElementIds());
        assertEquals("Info 2", o2.getRelationAttribute("infos").getElementByIndex(1).getTitle());

        o2.getRelationAttribute("infos").delete(i1.getId());
        assertTrue(o2.save());
        assertEquals(Arrays.asList(i2.getId()), project.getDatastorage().getRelationIds(obs.getId(), "observationinfo", true));
        assertTrue(project.getDatastorage().hasElement(i1.getId()), "unlinking keeps the other element");
    }

    @Test
    void trashedElementIsHiddenAndCanBeRestored() {
        CmsElement obs = newObservation("Weg damit");
        assertTrue(obs.save());
        assertEquals(1, project.getObservations().size());

        assertEquals("Weg damit", obs.moveToTrash());
        assertTrue(project.getDatastorage().isDeleted(obs.getId()));
        assertTrue(project.getObservations().isEmpty());
        CmsElement trashed = project.loadElement(obs.getId(), project.getUser());
        assertNotNull(trashed, "elements in the trash can still be loaded");
        assertTrue(trashed.isTrash());

        CmsElement.restoreFromTrash(new CmsElementSummary(trashed));
        assertFalse(project.getDatastorage().isDeleted(obs.getId()));
        assertEquals(1, project.getObservations().size());
        assertFalse(project.loadElement(obs.getId(), project.getUser()).isTrash());
    }

    @Test
    void uploadIsStoredInTheProjectAndRemovedWithItsFile() throws Exception {
        File src = new File(tmp, "foto.jpg");
        Files.write(src.toPath(), new byte[]{1, 2, 3, 4});
        CmsElement obs = project.createElement("location");
        obs.setAttributeValue("title", "Mit Foto");
        obs.getUploadAttribute("files").addUpload(src);
        assertTrue(obs.save(), obs.getStatusmessage());
        assertTrue(src.isFile(), "the source file is copied, not moved");

        ThemisProject p = reopen();
        CmsElement o2 = p.loadElement(obs.getId(), p.getUser());
        UploadItem item = o2.getUploadAttribute("files").getFirstUploadItem();
        assertEquals("foto.jpg", item.getName());
        File stored = o2.getUploadAttribute("files").getFirstUploadItemFile();
        assertTrue(stored.isFile());
        assertTrue(new File(tmp, "p/data/location/" + item.getFilename()).isFile(), "closing writes the file back to the project folder");
        assertEquals(4, Files.size(stored.toPath()));

        o2.getUploadAttribute("files").deleteUpload(item);
        o2.getUploadAttribute("files").removeDeletedItems();
        assertTrue(o2.save(), o2.getStatusmessage());
        assertTrue(p.getDatastorage().getUploadItems(obs.getId(), "files").isEmpty());
        assertFalse(stored.exists());
    }

    @Test
    void storedMultikeyValuesAreSelectedInTheEditor() throws Exception {
        CmsElement loc = project.createElement("location");
        MultikeyAttribute att = new MultikeyAttribute(project, loc, new Element("attribute").setAttribute("code", "prios").setAttribute("table", "priority"));
        Keytable kt = project.getKeytable("priority");
        String lang = loc.getCurrentUser().getCurrentLanguage();
        long hoch = kt.getIdByTerm("hoch", lang);
        att.setValuesByIds(new long[]{hoch});
        JList<?> list = (JList<?>) CmsElementSwing.getAttributeJComponent(att);
        assertEquals(List.of(kt.getRecord(hoch, lang)), list.getSelectedValuesList());
    }
}
