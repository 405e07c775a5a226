/*
 * Drives the command-line SERVER and PROJECT commands through a ThemisCommand whose terminal
 * collects every displayed line in out. The test starts the shared database server on a free port
 * and registers a project folder with it. It opens and edits the project through the server, then
 * unregisters the folder and stops the server. Finally it checks that the edit made through the
 * server is present when the project is opened as a plain folder again. After each test, stop
 * closes the project and stops the singleton server so that the next test starts clean.
 */
package at.grid.themis.ontology.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.cli.ThemisCommand;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.cli.Command;
import at.grid.util.cli.Terminal;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command line SERVER: the shared H2 TCP server on loopback and the projects it serves. */
class ThemisDatabaseServerTest {

    @TempDir
    File tmp;

    /**
     * Every display call appends here, so the last element is the output of the most recent
     * command.
     */
    final List<String> out = new ArrayList<>();
    final Terminal term = new Terminal() {
        public void display(String text) {
            out.add(text);
        }

        public String getIdentification() {
            return "test";
        }
    };

    @AfterEach
    void stop() throws Exception {
        TestProjects.closeProject();
        ThemisDatabaseServer.getInstance().stopServer();
    }

    /**
     * execute returns null on success and an error message otherwise, which is what the assertions
     * compare against.
     */
    private String run(ThemisCommand cli, String line) {
        return cli.execute(new Command(term, line, false));
    }

    @Test
    void projectAddedToTheServerOpensWithItsDataAndSavesThere() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        addLocation(project, "Keller");
        TestProjects.closeProject();
        File p1 = new File(tmp, "p1");
        int port;
        // A throwaway socket on port 0 finds a free port, and it is closed again before the
        // database server binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ThemisCommand cli = new ThemisCommand(term);
        run(cli, "CD " + tmp.getAbsolutePath());
        // The scripted dialogs record every dialog shown; the empty list checked after closing
        // shows that open, save and close ran without any prompt.
        ScriptedDialogs dialogs = ScriptedDialogs.install();

        assertNull(run(cli, "SERVER start port=" + port));
        assertTrue(ThemisDatabaseServer.getInstance().isRunning());
        run(cli, "SERVER status");
        assertTrue(out.get(out.size() - 1).contains(Integer.toString(port)), out.toString());
        assertNull(run(cli, "SERVER add " + p1.getAbsolutePath()));
        assertTrue(new ThemisFolder(p1).isServerAccess());
        run(cli, "SERVER list");
        assertTrue(out.get(out.size() - 1).endsWith(p1.getAbsolutePath()), out.toString());

        // PROJECT OPEN takes the server's database (TCP): the location is there, a new one is saved there
        assertNull(run(cli, "PROJECT open p1"));
        assertEquals(1, project.getDatastorage().getElementtypeCount("location"));
        addLocation(project, "Dach");
        assertNull(run(cli, "PROJECT close"));
        assertEquals(List.of(), dialogs.shown);
        // The database file named after the server appears in the project's db folder once the
        // project has been used through the server.
        assertTrue(new File(p1, "db/themisserver.h2.db").isFile());

        // Adding the data folder itself, which is not a project folder, returns this message
        // instead of null.
        assertEquals("Der angegebene Ordner '" + tmp.getAbsolutePath() + "' ist kein THEMIS Projektordner",
                run(cli, "SERVER add " + tmp.getAbsolutePath()));
        assertNull(run(cli, "SERVER remove " + p1.getAbsolutePath()));
        assertFalse(new ThemisFolder(p1).isServerAccess());
        run(cli, "SERVER stop");
        assertFalse(ThemisDatabaseServer.getInstance().isRunning());
        // as a file project it holds both locations
        assertNull(run(cli, "PROJECT open p1"));
        // Two locations: the one added before the server and the one saved while the project was
        // open through it.
        assertEquals(2, project.getDatastorage().getElementtypeCount("location"));
    }

    private static void addLocation(ThemisProject project, String title) {
        CmsElement loc = project.createElement("location");
        loc.setAttributeValue("title", title);
        loc.save();
    }
}
