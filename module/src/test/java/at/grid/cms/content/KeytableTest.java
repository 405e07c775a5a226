/*
 * Tests keytables of a project made from the bundled template. The tests cover storing terms
 * together with a name, an order and a colour, merging imported XML items into existing ids, and
 * renumbering an id that a saved element already uses. Each test opens a fresh project in its own
 * temp folder and closes it afterwards. reread clears the project's keytable collection before it
 * asks for the code again, so the checks that follow it do not just read the object that was
 * edited.
 */
package at.grid.cms.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keytables of a project: stored terms, names, order, import mapping and renumbering. */
class KeytableTest {

    @TempDir
    File tmp;

    ThemisProject project;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    private Keytable reread(String code) {
        project.getKeytables().clear();
        return project.getKeytable(code);
    }

    private static List<String> terms(Keytable kt) {
        List<String> l = new ArrayList<>();
        // Terms are collected in the order toList("de") returns them, so equality with a list also
        // checks the stored order.
        for (KeytableRecord r : kt.toList("de")) l.add(r.term);
        return l;
    }

    @Test
    void termsNameOrderAndColourAreStored() {
        Keytable kt = project.getKeytable("list3");
        kt.addName("de", "Brandabschnitt");
        kt.addTerm(1, "de", "BA 1");
        kt.addTerm(2, "de", "BA 2", "255,0,0");
        kt.addTerm(3, "de", "BA 3");
        // moveUp(3) lifts the item with id 3 above id 2, which gives BA 1, BA 3, BA 2 after the
        // reread.
        kt.moveUp(3);
        kt.save();

        Keytable again = reread("list3");
        assertEquals(List.of("BA 1", "BA 3", "BA 2"), terms(again));
        assertEquals("Brandabschnitt", again.getName("de"));
        // The colour string "255,0,0" is pure red, so getColor(2) must equal the packed ARGB int
        // of Color.RED.
        assertEquals(java.awt.Color.RED.getRGB(), again.getColor(2).intValue());
        // The lower-case "ba 3" still finds id 3, so this lookup ignores case.
        assertEquals(3, again.getIdByTerm("ba 3", "de"));
    }

    @Test
    void importedTermsMapToExistingIdsOrGetNewOnes() {
        Keytable kt = project.getKeytable("priority");
        long hoch = kt.getIdByTerm("hoch", "de");
        Element xml = new Element("keytable").setAttribute("table", "priority");
        xml.addContent(new Element("item").setAttribute("id", "7").setAttribute("lang", "de").setAttribute("term", "HOCH"));
        xml.addContent(new Element("item").setAttribute("id", "8").setAttribute("lang", "de").setAttribute("term", "sofort"));

        // extend returns a map from the ids in the XML to the ids in this table. Item 7, "HOCH",
        // maps to the existing "hoch" despite the case difference. Item 8, "sofort", is unknown,
        // so it gets a new id that must not match any other record.
        HashMap<Long, Long> map = kt.extend(xml);
        assertEquals(hoch, map.get(7L).longValue());
        long sofort = map.get(8L);
        assertTrue(sofort >= 0);
        for (KeytableRecord r : kt.toList("de")) {
            if (!"sofort".equals(r.term)) assertNotEquals(sofort, r.id, "new id collides with " + r.term);
        }
        // The new term must also be there after a reread, not only in the edited object.
        assertEquals("sofort", reread("priority").getTerm(sofort, "de"));
    }

    @Test
    void renumberedIdFollowsInTheElements() {
        CmsElement loc = project.createElement("location");
        loc.setAttributeValue("title", "Flur");
        loc.getKeyAttribute("list1").setValueByTerm("Allgemein");
        assertTrue(loc.save());
        long old = loc.getKeyAttribute("list1").getId();

        // updateId changes old to 50. Clearing the cache keeps loadElement from handing back the
        // in-memory element, so the check below sees the stored key id.
        project.getKeytable("list1").updateId(old, 50);
        project.getCache().clear();
        CmsElement l2 = project.loadElement(loc.getId(), project.getUser());
        assertEquals(50, l2.getKeyAttribute("list1").getId());
        assertEquals("Allgemein", reread("list1").getTerm(50, "de"));
    }
}
