/*
 * Runs the SQL console panel against the datastore of a project with two saved locations and reads
 * the panel's private table through reflection. A valid query must fill the table in title order.
 * A failing select must leave the table empty without a message. A failing update must produce one
 * message that starts with a -1 row count. Each displayQueryResults call is followed by an empty
 * invokeAndWait, so the queued work has run before the table or messages are checked.
 */
package at.grid.themis.application.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import java.io.File;
import java.lang.reflect.Field;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL query console on the open project's database: a query shows its rows; a wrong statement shows what the code shows. */
class SQLQueryPanelTest {

    @AfterEach
    void tearDown() {
        TestProjects.closeProject();
    }

    @Test
    void queryShowsRowsAndWrongSqlIsReportedAsTheCodeDoes(@TempDir File tmp) throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ScriptedDialogs dialogs = ScriptedDialogs.install();
        // Two titles inserted in reverse alphabetical order, so "order by titel" must put "Dach"
        // first.
        for (String t : new String[] {"Keller", "Dach"}) {
            CmsLocation l = project.createLocation(-1L);
            l.setAttributeValue("title", t);
            l.save();
        }
        SQLQueryPanel[] p = new SQLQueryPanel[1];
        SwingUtilities.invokeAndWait(() -> p[0] = new SQLQueryPanel(project.getDatastorage()));

        p[0].displayQueryResults("select titel from tdtaEleLocation order by titel");
        // The empty task is queued behind the query's work on the event thread. Once it returns,
        // the table already holds the result.
        SwingUtilities.invokeAndWait(() -> { }); // the query runs on the event thread
        Field f = SQLQueryPanel.class.getDeclaredField("table");
        f.setAccessible(true);
        JTable table = (JTable) f.get(p[0]);
        assertEquals(2, table.getRowCount());
        assertEquals("Dach", String.valueOf(table.getValueAt(0, 0)));
        assertTrue(dialogs.shown.isEmpty());

        // the storage logs a failed statement: a query leaves an empty table, an update reports -1 rows
        p[0].displayQueryResults("select * from keinetabelle");
        SwingUtilities.invokeAndWait(() -> { });
        // The same table object is reused, and the failed select leaves it with no rows.
        assertEquals(0, table.getRowCount());
        p[0].displayQueryResults("update keinetabelle set a = 1");
        SwingUtilities.invokeAndWait(() -> { });
        // Of the two failed statements, only the update shows a message.
        assertEquals(1, dialogs.shown.size());
        assertTrue(dialogs.shown.get(0).startsWith("-1 Results for SQL"), dialogs.shown.get(0));
    }
}
