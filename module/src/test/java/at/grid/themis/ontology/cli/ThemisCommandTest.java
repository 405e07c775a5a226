package at.grid.themis.ontology.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.server.ThemisDatabaseServer;
import at.grid.util.cli.Command;
import at.grid.util.cli.Terminal;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line program: commands run through ThemisCommand as main and the console join them. */
class ThemisCommandTest {

    @TempDir
    File tmp;

    ThemisApplication app;
    final StringBuilder out = new StringBuilder();
    final Terminal term = new Terminal() {
        @Override
        public void display(String text) {
            out.append(text).append('\n');
        }

        @Override
        public String getIdentification() {
            return "test";
        }
    };
    ThemisCommand cli;
    /** The dialogs a test installs; the earlier ones are put back afterwards. */
    at.grid.themis.application.api.ScriptedDialogs dialogs;
    Object savedDialogs;
    at.grid.themis.ontology.communication.ThemisDialog savedAppDialog;

    @BeforeEach
    void setUp() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        savedDialogs = dialogsField().get(null);
        savedAppDialog = app.getDialog();
        cli = new ThemisCommand(term);
    }

    @AfterEach
    void tearDown() throws Exception {
        dialogsField().set(null, savedDialogs);
        app.setThemisDialog(savedAppDialog);
        if (ThemisDatabaseServer.getInstance().isRunning()) ThemisDatabaseServer.getInstance().stopServer();
        TestProjects.closeProject();
    }

    /** One console line; returns what it showed. */
    String run(String line) {
        out.setLength(0);
        cli.execute(new Command(term, line));
        return out.toString();
    }

    /** A project in tmp with one location and one observation on it; left open. */
    ThemisProject projectWithObservation(String name) throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, name);
        CmsElement loc = project.createElement("location");
        loc.setAttributeValue("title", "Gegenstand A");
        loc.save();
        CmsElement obs = project.createElement("observation");
        obs.setAttributeValue("title", "Beobachtung A");
        obs.getRelationAttribute("location").add(loc.getId());
        obs.save();
        return project;
    }

    /** A project with the events "Begehung 2023" (Riss on A) and "Begehung 2024" (Fleck, Rost on B, current); left open. */
    ThemisProject projectWithEvents(String name) throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, name);
        String[][] content = {{"2023", "Gegenstand A", "Riss"}, {"2024", "Gegenstand B", "Fleck", "Rost"}};
        for (String[] c : content) {
            CmsElement event = project.createElement("event");
            event.setAttributeValue("title", "Begehung " + c[0]);
            event.getDateAttribute("date").setDate(at.grid.util.Util.parseDate("01.03." + c[0], app.getTimeZone()));
            event.save();
            // silent: no question about an event in the past
            project.getSelectionManager().setCurrentEvent((at.grid.themis.ontology.element.CmsEvent) event, false, true, null);
            CmsElement loc = project.createElement("location");
            loc.setAttributeValue("title", c[1]);
            loc.save();
            for (int i = 2; i < c.length; i++) {
                CmsElement obs = project.createElement("observation");
                obs.setAttributeValue("title", c[i]);
                obs.getRelationAttribute("location").add(loc.getId());
                obs.save();
            }
        }
        return project;
    }

    @Test
    void withoutLicenceOnlyLicenseHelpAndUnknownAnswer() {
        TestProjects.setLicence(LicenseLevel.NONE);
        new ThemisCommand("list project", term);
        assertTrue(out.toString().contains("FEHLER: Die Lizenz ist nicht aktiviert"), out.toString());
        assertTrue(run("license status").contains("Lizenzinformation"));
        assertTrue(run("help").contains("EXPORT | e"));
        assertTrue(run("foo").contains("Unbekannter Befehl 'foo'"));
    }

    @Test
    void projectOpenListAndBatchCommandClosesProject() throws Exception {
        TestProjects.createProject(tmp, "p1");
        TestProjects.closeProject();
        run("cd " + tmp.getAbsolutePath());
        assertTrue(run("project open").contains("Kein Projekt zum Öffnen angegeben"));
        assertTrue(run("project open nope").contains("Keinen Ordner mit dem angegebenen Namen 'nope'"));
        assertTrue(run("project open p1").contains("Projekt 'p1' erfolgreich geöffnet"));
        assertTrue(app.getProject().isOpen());
        assertTrue(run("project list").contains(new File(tmp, "p1").getAbsolutePath()));

        // A batch command ends the program: preExit closes the open project.
        out.setLength(0);
        new ThemisCommand("list event", term);
        assertTrue(out.toString().contains("Liste der Ereignisse"));
        assertFalse(app.getProject().isOpen());
    }

    @Test
    void consoleRunsLinesUntilExitAndThenClosesTheProject() throws Exception {
        TestProjects.createProject(tmp, "p1");
        java.io.InputStream in = System.in;
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream shown = new java.io.ByteArrayOutputStream();
        try {
            System.setIn(new java.io.ByteArrayInputStream("list event\nfoo\nexit\nlist plan\n".getBytes()));
            System.setOut(new java.io.PrintStream(shown, true, "UTF-8"));
            new at.grid.util.cli.Console(cli, "THEMIS", false);
        } finally {
            System.setIn(in);
            System.setOut(stdout);
        }
        String text = shown.toString("UTF-8");
        assertTrue(text.contains("THEMIS> "), text);
        assertTrue(text.contains("Liste der Ereignisse"));
        assertTrue(text.contains("Unbekannter Befehl 'foo'"));
        assertFalse(text.contains("Liste der Gebäude"));
        assertFalse(app.getProject().isOpen());
    }

    @Test
    void exportedProjectImportsAfterSetProjectUuid() throws Exception {
        String uuid = projectWithObservation("p1").getProjectElement().getUUID().toString();
        File file = new File(tmp, "p1.themis");
        assertEquals("", run("export project " + file.getAbsolutePath()));
        assertTrue(run("export project").contains("mindestens 2 Argumente"));
        TestProjects.closeProject();

        ThemisProject p2 = TestProjects.createProject(tmp, "p2");
        long before = p2.getDatastorage().getElementtypeCount("location");
        dialogs = at.grid.themis.application.api.ScriptedDialogs.install();
        dialogs.confirm = false;
        assertTrue(run("import " + new File(tmp, "missing.themis").getAbsolutePath()).contains("Die Datei kann nicht gefunden werden"));
        // Another project's file: the mismatch question is answered no, nothing is imported.
        run("import " + file.getAbsolutePath());
        assertEquals(before, p2.getDatastorage().getElementtypeCount("location"));
        run("set project uuid=" + uuid);
        run("import " + file.getAbsolutePath());
        assertEquals(before + 1, p2.getDatastorage().getElementtypeCount("location"));
    }

    @Test
    void reportWritesPdfOfTheFilter() throws Exception {
        projectWithObservation("p1");
        app.getSettings().getFolderReportOutput().setValue(tmp);
        assertTrue(run("filter").contains("Keine Filteroptionen angegeben"));
        assertTrue(run("filter reset").contains("1 Beobachtungen"));
        assertTrue(run("report").contains("Weder Datei noch E-Mail-Adresse"));
        assertTrue(run("report file=bericht").contains("Protokoll ist gespeichert"));
        byte[] pdf = Files.readAllBytes(new File(tmp, "bericht.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4));
    }

    @Test
    void reportPerContactLeavesTheFilterAsItWas() throws Exception {
        ThemisProject project = projectWithObservation("p1");
        CmsElement contact = project.createElement("company");
        contact.setAttributeValue("name", "Firma A");
        contact.setAttributeValue("email", "a@example.com");
        contact.save();
        app.getSettings().getFolderReportOutput().setValue(tmp);
        run("filter reset");

        assertTrue(run("report mailto=contact file=bericht").contains("Protokoll ist gespeichert"));
        assertTrue(run("filter status").contains("1 Beobachtungen"), out.toString());
    }

    @Test
    void savePlanWritesThePlanImage() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        File image = new File(tmp, "plan.jpg");
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(bi, "jpg", image);
        at.grid.themis.ontology.element.CmsPlan plan = (at.grid.themis.ontology.element.CmsPlan) project.createElement("plan");
        plan.setAttributeValue("title", "Plan 1");
        plan.addPlanFile(image, null, null, new java.util.Date());
        plan.save();

        File out = new File(tmp, "out.jpg");
        assertTrue(run("save plan abc " + out.getAbsolutePath()).contains("Keine gültige Plan-ID"));
        assertTrue(run("save plan " + plan.getId() + " " + out.getAbsolutePath()).contains("Plan 'Plan 1' erfolgreich exportiert"));
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(out);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
    }

    @Test
    void savePlanWithFormatPdfWritesAPdf() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        File image = new File(tmp, "plan.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image);
        at.grid.themis.ontology.element.CmsPlan plan = (at.grid.themis.ontology.element.CmsPlan) project.createElement("plan");
        plan.addPlanFile(image, null, null, new java.util.Date());
        plan.save();
        File pdf = new File(tmp, "out.pdf");
        assertTrue(run("save plan " + plan.getId() + " format=pdf " + pdf.getAbsolutePath()).contains("erfolgreich exportiert"));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
    }

    @Test
    void noTwoCommandsShareAShortAlias() {
        java.util.List<String> aliases = new java.util.ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\n  \\w+ \\| (\\S+) - ").matcher(run("help"));
        while (m.find()) aliases.add(m.group(1));
        assertEquals(new java.util.HashSet<>(aliases).size(), aliases.size(), aliases.toString());
    }

    @Test
    void serverServesProjectDatabaseOnLoopback() throws Exception {
        java.util.Properties db = TestProjects.createProject(tmp, "p1").getDatastorage().getProperties();
        TestProjects.closeProject();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        run("cd " + tmp.getAbsolutePath());
        assertTrue(run("server start host=127.0.0.1 port=" + port).contains("mit Port " + port + " gestartet"));
        assertTrue(run("server status").contains("Port " + port));
        String path = new File(tmp, "p1/db/themis").getAbsolutePath();
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + port + "/" + path + ";MV_STORE=FALSE;IFEXISTS=TRUE",
                db.getProperty("db.user"), db.getProperty("db.password"));
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC'")) {
            assertTrue(rs.next() && rs.getInt(1) > 0);
        }
        assertTrue(run("server add p1").contains("wurde für den Server-Zugriff konfiguriert"));
        assertTrue(run("server list").contains(new File(tmp, "p1").getAbsolutePath()));
        assertTrue(run("server add nowhere").contains("Keinen Ordner"));
        run("server stop");
        assertTrue(run("server status").contains("Der Server läuft nicht"));
    }

    @Test
    void toolCorrectRewritesThemisFileAndRunVisitsEachProject() throws Exception {
        projectWithObservation("p1");
        File in = new File(tmp, "in.themis");
        File fixed = new File(tmp, "fixed.themis");
        run("export project " + in.getAbsolutePath());
        TestProjects.closeProject();
        TestProjects.createProject(tmp, "p2");
        TestProjects.closeProject();

        run("cd " + tmp.getAbsolutePath());
        assertTrue(run("tool correct in=in.themis out=fixed.themis").contains("100% fertig"));
        assertTrue(fixed.length() > 0);
        assertTrue(run("tool correct in=" + new File(tmp, "none.themis").getAbsolutePath() + " out=x").contains("existiert nicht"));

        String shown = run("run \"list event\" folder=" + tmp.getAbsolutePath());
        assertTrue(shown.contains("Found   2 projects"), shown);
        assertFalse(app.getProject().isOpen());
    }
    @Test
    void callRunsTheProgram() throws Exception {
        File marker = new File(tmp, "called.txt");
        File script = new File(tmp, "prog.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\necho gerufen > " + marker.getAbsolutePath() + "\n");
        script.setExecutable(true);
        assertTrue(run("call").contains("Es fehlt der Aufruf"));
        run("call " + script.getAbsolutePath());
        assertEquals("gerufen\n", Files.readString(marker.toPath()));
    }

    @Test
    void printShowsStatusObservationsAndFilter() throws Exception {
        projectWithEvents("p1");
        assertTrue(run("print").contains("Es ist keine Aktion definiert"));
        String status = run("print status");
        assertTrue(status.contains("Projekt: " + new File(tmp, "p1").getAbsolutePath() + "\nAktuelles Ereignis: Begehung 2024 (01.03.2024)\nFilter:\nKein Filter gesetzt"), status);
        String obs = run("print obs");
        assertTrue(obs.matches("(?s).*Gegenstand A  \\[\\d+\\]\n  - Riss  \\[\\d+\\]\nGegenstand B  \\[\\d+\\]\n  - Fleck  \\[\\d+\\]\n  - Rost .*"), obs);
        run("filter status=open");
        String filter = run("print filter");
        assertTrue(filter.contains("observation.status=1\nFilter Ergebnis: 2 Gegenstände, 3 Beobachtungen"), filter);
    }

    @Test
    void importCsvAndXlsxAddTheirRowsToTheOpenProject() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        long locations = project.getDatastorage().getElementtypeCount("location");
        File csv = new File(tmp, "liste.csv");
        Files.writeString(csv.toPath(), "G.title;B.title\nRaum 1;Riss\nRaum 2;Fleck\n");
        // As the wizard: only into a current event, here made by the project's setting for new events.
        dialogs = at.grid.themis.application.api.ScriptedDialogs.install();
        dialogs.confirm = false; // no event is made when asked
        assertTrue(run("import " + csv.getAbsolutePath()).contains("Keine aktuelle Begehung gewählt."), out.toString());
        app.getSettings().setDoAutoGenerateEvent(true);
        assertTrue(run("import " + csv.getAbsolutePath()).contains("2 Zeilen importiert"), out.toString());
        File xlsx = new File(tmp, "liste.xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(); java.io.FileOutputStream o = new java.io.FileOutputStream(xlsx)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("G.title");
            sheet.getRow(0).createCell(1).setCellValue("B.title");
            sheet.createRow(1).createCell(0).setCellValue("Raum 3");
            sheet.getRow(1).createCell(1).setCellValue("Rost");
            wb.write(o);
        }
        run("import " + xlsx.getAbsolutePath());
        assertEquals(locations + 3, project.getDatastorage().getElementtypeCount("location"));
        assertTrue(run("print obs").contains("Raum 3  ["), out.toString());
        Files.writeString(csv.toPath(), "Spalte\nx\n");
        assertTrue(run("import " + csv.getAbsolutePath()).contains("Keine Spaltenzuordnung definiert."));
    }

    /** Events, locations and observations of the project folder name, and its project UUID. */
    String contents(String name) {
        run("project open " + name);
        ThemisProject p = app.getProject();
        String s = p.getDatastorage().getElementtypeCount("event") + "/" + p.getDatastorage().getElementtypeCount("location")
                + "/" + p.getDatastorage().getElementtypeCount("observation") + " " + p.getProjectElement().getUUID();
        TestProjects.closeProject();
        return s;
    }

    @Test
    void projectCopyKeepsAllEventsThoseFromADateOrNoContent() throws Exception {
        projectWithEvents("p1");
        TestProjects.closeProject();
        run("cd " + tmp.getAbsolutePath());
        String[] original = contents("p1").split(" ");
        assertTrue(run("project copy p1 p1").contains("Der Zielordner 'p1' existiert bereits"));
        assertTrue(run("project copy home kopie").contains("ist kein THEMIS Projektordner"));
        run("project copy p1 kopie");
        run("project copy p1 ab2024 from=2024-01-01");
        run("project copy p1 leer /empty");
        String[] all = contents("kopie").split(" ");
        assertEquals(original[0], all[0]);
        assertFalse(original[1].equals(all[1]));
        String[] counts = original[0].split("/");
        assertEquals((Integer.parseInt(counts[0]) - 1) + "/" + counts[1] + "/" + (Integer.parseInt(counts[2]) - 1), contents("ab2024").split(" ")[0]);
        assertEquals("0/0/0", contents("leer").split(" ")[0]);
    }

    @Test
    void listShowsProjectsPlansAndEvents() throws Exception {
        assertTrue(run("list plan").contains("Kein Projekt geöffnet"));
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        CmsElement plan = project.createElement("plan");
        plan.setAttributeValue("title", "Plan 1");
        plan.save();
        String plans = run("list plan");
        assertTrue(plans.contains("Pläne ohne Gebäudezuordnung\n  - Plan 1  [" + plan.getId() + "]"), plans);
        assertTrue(run("list event").contains("Liste der Ereignisse"));
        assertTrue(run("list project folder=" + tmp.getAbsolutePath()).contains("    1   " + new File(tmp, "p1").getAbsolutePath()));
    }

    @Test
    void setSystemAndToolUpdateDbChangeTheProgramAndDatabase() throws Exception {
        boolean keep = app.doKeepLocalData();
        try {
            run("set system keeplocal=" + !keep);
            assertEquals(!keep, app.doKeepLocalData());
        } finally {
            app.setKeepLocalData(keep);
        }
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        CmsElement loc = project.createElement("location");
        loc.save();
        long before = project.getDatastorage().getElementtypeCount("location");
        File sql = new File(tmp, "update.sql");
        Files.writeString(sql.toPath(), "# Gegenstand löschen\nUPDATE tdtaElement SET deleted=1 WHERE idelement=" + loc.getId() + "\n");
        assertTrue(run("tool updatedb").contains("Es muss eine Datei angegeben"));
        assertTrue(run("tool updatedb " + new File(tmp, "none.sql").getAbsolutePath()).contains("existiert nicht"));
        String shown = run("tool updatedb " + sql.getAbsolutePath());
        assertTrue(shown.contains("->1 Datensätze"), shown);
        assertEquals(before - 1, project.getDatastorage().getElementtypeCount("location"));
    }

    @Test
    void projectUpdateImageShrinksProjectImages() throws Exception {
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        File image = new File(project.getProjectFolder(), "data/location/bild.jpg");
        image.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image);
        assertTrue(run("project updateimage size=100 quality=0").contains("Qualität muss zwischen 1 und 100"));
        assertEquals("", run("project updateimage size=100"));
        assertEquals(100, javax.imageio.ImageIO.read(image).getWidth());
        assertTrue(run("project updateimage size=100").contains("keine Dateien im Ordner"));
        run("project updateicon size=100000");
        assertTrue(out.toString().contains("keine Dateien im Ordner"), out.toString());
    }

    @Test
    void filterStatusAndItemsCountObservations() throws Exception {
        projectWithObservation("p1");
        String shown = run("filter status");
        assertTrue(shown.startsWith("Filterstatus\n"), shown);
        assertTrue(shown.contains("Filter Ergebnis: 1 Gegenstände, 1 Beobachtungen"), shown);
        assertTrue(run("filter status=done").contains("Filter 'Status erledigt' angewendet"));
        assertTrue(out.toString().contains(", 0 Beobachtungen"), out.toString());
        assertTrue(run("filter status").startsWith("Filterstatus\nobservation.status=4\nFilter Ergebnis"), out.toString());
    }

    @Test
    void testEmailListsTheInboxOfTheImapServer() throws Exception {
        TestProjects.createProject(tmp, "p1");
        assertTrue(run("test email").contains("Es ist kein IMAP Server"));

        com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(
                new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_IMAPS).dynamicPort());
        try {
            mail.start();
            mail.setUser("ich@localhost", "ich", "geheim").deliver(com.icegreen.greenmail.util.GreenMailUtil.newMimeMessage(
                    "From: chef@localhost\r\nTo: ich@localhost\r\nSubject: Begehung\r\n\r\nText\r\n"));
            // GreenMail's own certificate is trusted as the README starts the program; the login dialog is answered with
            // the test's credentials.
            System.setProperty("mail.imaps.ssl.trust", "127.0.0.1");
            dialogsField().set(null, new at.grid.themis.application.api.ScriptedDialogs() {
                @Override
                public int showDialog(javax.swing.JPanel panel, String title, String[] options) {
                    ((at.grid.themis.application.EmailAuthenticationPanel) panel).setUsername("ich");
                    ((at.grid.themis.application.EmailAuthenticationPanel) panel).setPassword("geheim");
                    return 0;
                }
            });
            app.getSystemSettings().setEmailImap("127.0.0.1", Integer.toString(mail.getImaps().getPort()), 2);
            String shown = run("test email");
            assertTrue(shown.contains("- chef@localhost: Begehung"), shown);
        } finally {
            mail.stop();
            System.clearProperty("mail.imaps.ssl.trust");
            app.getSystemSettings().setEmailImap("", "143", 1);
            at.grid.themis.application.communication.email.MailAuthenticator.getInstance().resetAuthentication();
        }
    }

    static java.lang.reflect.Field dialogsField() throws Exception {
        java.lang.reflect.Field f = at.grid.themis.application.api.Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    @Test
    void licenseActivateFloatingAndFileAreRefused() throws Exception {
        dialogs = at.grid.themis.application.api.ScriptedDialogs.install();
        try {
            assertTrue(run("license activate").contains("Kein Lizenzschlüssel angegeben"));
            assertTrue(run("license floating").contains("Kein Server angegeben"));
            assertTrue(run("license file").contains("Keine Lizenzdatei angegeben"));
            run("license activate ABCD-1234");
            run("license floating 127.0.0.1 port=1");
            assertTrue(app.getSystemSettings().getLicenseFloatingServer().endsWith(":1"));
            assertTrue(dialogs.shown.stream().anyMatch(m -> m.startsWith("license.error.floating") || m.equals("warning.license-lost")),
                    dialogs.shown.toString());
            File lic = new File(tmp, "fremd.lic");
            Files.writeString(lic.toPath(), "keine Lizenz");
            run("license file " + lic.getAbsolutePath());
            String shown = run("license status");
            assertTrue(shown.contains("Lizenzinformation"), shown);
            assertTrue(run("list event").contains("Die Lizenz ist nicht aktiviert"));
        } finally {
            app.getLicense().setFloatingServer(null);
        }
    }
}
