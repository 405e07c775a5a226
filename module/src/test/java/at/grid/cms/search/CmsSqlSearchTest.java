/*
 * Runs CmsSqlSearch over three saved locations and checks the resulting ids, rows and generated
 * SQL. The locations differ in title, number (a 3, b 1, c 2), building flag (only b) and list1
 * term (a Zone B, b Zone A, c none). Each condition therefore picks a known subset, and sorting by
 * number or by term gives a known order. Attributes come from the project's default location
 * element def, and search() builds a new search limited to locations each time, so conditions from
 * one check do not carry into the next.
 */
package at.grid.cms.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Searches over the elements of a project made from the bundled template; values are bound as parameters. */
class CmsSqlSearchTest {

    @TempDir
    File tmp;

    ThemisProject project;
    CmsElement def;
    CmsLocation a, b, c;

    private CmsLocation location(String title, long number, boolean building, String list1) {
        CmsLocation l = (CmsLocation) project.createElement("location");
        l.setAttributeValue("title", title);
        l.getLongAttribute("number").setValue(number);
        if (building) l.getBooleanAttribute("building").setValue(true);
        // The terms are set with true as the second argument, and c gets no list1 value at all,
        // which the IS NOT NULL filter further down relies on.
        if (list1 != null) l.getKeyAttribute("list1").setValueByTerm(list1, true);
        assertTrue(l.save(), l.getStatusmessage());
        return l;
    }

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        def = project.getDefaultElement("location");
        a = location("Küche O'Brien", 3, false, "Zone B");
        b = location("Keller", 1, true, "Zone A");
        c = location("Dach", 2, false, null);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    private CmsSqlSearch search() {
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), true);
        s.setElementtypes("location");
        return s;
    }

    @Test
    void attributeValueIsBoundAsParameter() {
        CmsSqlSearch s = search();
        s.addWhereAttribute(def.getAttribute("title"), "=", "Küche O'Brien");
        SearchResult r = s.search();
        // The SQL text must not contain the value, so the title reaches the database as a bound
        // parameter. The second search shows that a value full of quotes only matches a literal
        // title, and it finds nothing.
        assertFalse(s.getSql().contains("O'Brien"), s.getSql());
        assertEquals(Arrays.asList(a.getId()), r.getResultIds());

        s = search();
        s.addWhereAttribute(def.getAttribute("title"), "=", "x' OR '1'='1");
        assertTrue(s.search().isEmpty(), "a value cannot change the statement");
    }

    @Test
    void freetextIgnoresCaseAndCombinesWithOtherConditions() {
        CmsSqlSearch s = search();
        // The upper-case "KÜCH" matches "Küche O'Brien", so free text ignores case, umlaut
        // included.
        s.addWhereFreetext("KÜCH");
        assertEquals(Arrays.asList(a.getId()), s.search().getResultIds());

        s = search();
        s.addWhereFreetext("dach");
        s.addWhereAttribute(def.getAttribute("number"), ">", "5");
        // Dach matches the text but has number 2, so an empty result shows that the number
        // condition is ANDed with the whole free-text part.
        assertTrue(s.search().isEmpty(), "the title/summary alternative stays inside its condition");
    }

    @Test
    void falseBooleanAlsoMatchesUnsetValues() {
        CmsSqlSearch s = search();
        // a and c never had building set, yet false matches both; with number < 10 and sorting by
        // number, they come back as c (2), then a (3).
        s.addWhereBoolean("ele.building", false);
        s.addWhereAttribute(def.getAttribute("number"), "<", "10");
        s.setSort("ele.number");
        assertEquals(Arrays.asList(c.getId(), a.getId()), s.search().getResultIds());

        s = search();
        s.addWhereBoolean("ele.building", true);
        assertEquals(Arrays.asList(b.getId()), s.search().getResultIds());
    }

    @Test
    void keytableValuesAreSelectedAsTermAndSortedByTerm() {
        CmsSqlSearch s = search();
        s.addSelectAttribute(def.getAttribute("list1"));
        s.setSort(def.getAttribute("list1"));
        // This raw SQL condition drops c, which has no list1 value. Sorting by the term puts Zone
        // A (b) before Zone B (a), and the row carries the term in locationlist1 and the key id in
        // idlocationlist1, with -1 as the default.
        s.addWhere("ele.idlist1 IS NOT NULL");
        SearchResult r = s.search();
        assertEquals(Arrays.asList(b.getId(), a.getId()), r.getResultIds());
        DataRecord first = r.firstRow();
        assertEquals("Zone A", first.getString("locationlist1"));
        assertEquals(b.getKeyAttribute("list1").getId(), first.getLong("idlocationlist1", -1));
    }

    @Test
    void relationConditionsFindLinkedAndUnlinkedElements() {
        CmsElement plan = project.createElement("plan");
        plan.setAttributeValue("title", "EG");
        assertTrue(plan.save());
        a.getRelationAttribute("plan").set(plan);
        assertTrue(a.save());

        CmsSqlSearch s = search();
        // The plan id is passed as text, like the other condition values. Selecting plan adds the
        // title column locationplan and the id column idplan.
        s.addWhereRelationId(def.getAttribute("plan"), "=", Long.toString(plan.getId()));
        s.addSelectAttribute(def.getAttribute("plan"));
        SearchResult r = s.search();
        assertEquals(Arrays.asList(a.getId()), r.getResultIds());
        assertEquals("EG", r.firstRow().getString("locationplan"));
        assertEquals(plan.getId(), r.firstRow().getLong("idplan", -1));

        s = search();
        // Locations without a plan are b and c, in number order 1, 2.
        s.addWhereRelationNone(def.getAttribute("plan"));
        s.setSort("ele.number");
        assertEquals(Arrays.asList(b.getId(), c.getId()), s.search().getResultIds());

        // the reverse side: plan.locations is stored by the location
        CmsSqlSearch p = new CmsSqlSearch(project, project.getUser(), true);
        p.setElementtypes("plan");
        // Only a.plan was set, yet searching plans by their locations relation with a's id finds
        // the plan.
        p.addWhereRelationId(project.getDefaultElement("plan").getAttribute("locations"), "=", Long.toString(a.getId()));
        assertEquals(Arrays.asList(plan.getId()), p.search().getResultIds());
    }

    @Test
    void trashedElementsAreLeftOutUnlessAsked() {
        // b goes to the trash. The default search leaves it out, setSearchTrash(true) returns only
        // the trashed b with meta_trash set, and setIgnoreTrash returns all three locations.
        b.moveToTrash();
        CmsSqlSearch s = search();
        s.setSort("ele.number");
        assertEquals(Arrays.asList(c.getId(), a.getId()), s.search().getResultIds());

        s = search();
        s.setSearchTrash(true);
        assertEquals(Arrays.asList(b.getId()), s.search().getResultIds());
        assertTrue(s.search().firstRow().getBoolean("meta_trash"));

        s = search();
        s.setIgnoreTrash();
        assertEquals(3, s.search().size());
    }

    @Test
    void uploadSelectGivesNameAndStoredFile() throws Exception {
        File src = new File(tmp, "icon.png");
        Files.write(src.toPath(), new byte[]{1});
        CmsElement icon = project.createElement("icon");
        icon.setAttributeValue("title", "Feuerlöscher");
        icon.getUploadAttribute("file").addUpload(src);
        assertTrue(icon.save(), icon.getStatusmessage());

        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), true);
        s.setElementtypes("icon");
        // The upload select gives two columns: file with the original name, and filepath with the
        // stored name, which getUploadFile resolves together with the type icon.
        s.addSelectUploadItem(project.getDefaultElement("icon").getUploadAttribute("file"));
        DataRecord rec = s.search().firstRow();
        assertEquals("icon.png", rec.getString("file"));
        String stored = rec.getString("filepath");
        assertTrue(project.getUploadFile("icon", stored).isFile(), stored);
        // The icon list holds the same stored name, and getIconName maps the original file name
        // back to the title.
        assertEquals(stored, project.getIcons().get(0).getAttribute("file"));
        assertEquals("Feuerlöscher", project.getIconName("icon.png"));
    }
}
