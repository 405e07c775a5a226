package at.grid.themis.application;

import at.grid.themis.TestProjects;
import at.grid.themis.application.action.UpdateThemisAction;
import at.grid.themis.fx.dialogs.InvalidJreFxPanel;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.welcome.ThemisWelcomeTopComponent;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Update check and template download against an update server (a folder served on loopback) set in the configuration. */
class UpdateJobsTest {

    static final String VERSION_XML = "<themis><version>6.3.6</version><buildnr>2230</buildnr><fullinstall>2200</fullinstall></themis>";

    ThemisApplication app;
    ScriptedDialogs dialogs;
    HttpServer server;
    Path root;
    final List<String> asked = new CopyOnWriteArrayList<>();

    private void put(String path, String text) throws Exception {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @BeforeEach
    void setUp(@TempDir File tmp) throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        dialogs = ScriptedDialogs.install();
        root = new File(tmp, "server").toPath();
        put("currentversion", "6.3");
        put("themis_v6.3/update/themis_version.xml", VERSION_XML);
        put("updates/themis_version.xml", VERSION_XML);
        put("vorlagen/templates.xml", "<vorlagen version=\"99\"><projecttemplates><projecttemplate>"
                + "<file>server.themis</file><folder>projektvorlagen/</folder><title>Vom Server</title><build>0</build>"
                + "</projecttemplate></projecttemplates><reporttemplates/></vorlagen>");
        put("vorlagen/projektvorlagen/server.themis", "vorlage");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            Path f = root.resolve(ex.getRequestURI().getPath().replaceAll("^/+", "").replace("//", "/"));
            byte[] body = Files.isRegularFile(f) ? Files.readAllBytes(f) : "not found".getBytes(StandardCharsets.UTF_8);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(Files.isRegularFile(f) ? 200 : 404, head ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (!head) {
                    os.write(body);
                }
            }
            asked.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        });
        server.start();
        app.setConfiguration("system.update.source.selection", "0", false);
        app.setConfiguration("system.update.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/", true);
    }

    @AfterEach
    void tearDown() {
        app.setConfiguration("system.update.server", "", false);
        app.setConfiguration("system.update.source.selection", "0", true);
        server.stop(0);
    }

    @Test
    void bothUpdateManagersOfferOnlyABuildNewerThanTheRunningOne() throws Exception {
        put("themis_v6.3/update/themis_version.xml", VERSION_XML.replace("2230", "2210"));
        put("updates/themis_version.xml", VERSION_XML.replace("2230", "2210"));
        assertEquals("NO", new UpdateManager().isUpdateAvailable());
        assertFalse(new UpdateManager2().execute(true, null));
        assertEquals(List.of(Integer.toString(ThemisProject.BUILD_NUMBER)), asked.stream().filter(q -> q.contains("currentbuild="))
                .map(q -> q.replaceAll(".*currentbuild=(\\d+).*", "$1")).distinct().toList());
        put("themis_v6.3/update/themis_version.xml", VERSION_XML);
        put("updates/themis_version.xml", VERSION_XML);
        assertEquals("YES", new UpdateManager().isUpdateAvailable());
        assertTrue(new UpdateManager2().execute(true, null));
        assertEquals(1, UpdateManager.getUpdateUrls().size());
    }

    @Test
    void vendorUpdateServersAreAskedOverHttpsOnly() {
        app.setConfiguration("system.update.server", "", true);
        List<String> urls = UpdateManager.getUpdateUrls();
        assertTrue(urls.stream().allMatch(u -> u.startsWith("https://")), urls.toString());
    }

    @Test
    void updateManager2AsksNoVendorServerOverPlainHttp() throws Exception {
        app.setConfiguration("system.update.server", "", true);
        System.setProperty("http.proxyHost", "127.0.0.1"); // a plain-http request passes this proxy and is listed in asked
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        try {
            new UpdateManager2().execute(true, null);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(List.of(), asked);
    }

    private static String updateNote(ThemisWelcomeTopComponent tc) throws Exception {
        Field f = ThemisWelcomeTopComponent.class.getDeclaredField("lblThemisUpdate");
        f.setAccessible(true);
        return ((JLabel) f.get(tc)).getText();
    }

    @Test
    void welcomeWindowShowsTheUpdateNoteOnlyForANewerBuild() throws Exception {
        new JFXPanel(); // the check runs as a JavaFX task
        Platform.setImplicitExit(false);
        put("themis_v6.3/update/themis_version.xml", VERSION_XML.replace("2230", "2210"));
        ThemisWelcomeTopComponent[] tc = new ThemisWelcomeTopComponent[2];
        try {
            SwingUtilities.invokeAndWait(() -> tc[0] = new ThemisWelcomeTopComponent());
            for (int i = 0; i < 200 && asked.stream().noneMatch(q -> q.startsWith("GET") && q.contains("currentbuild=")); i++) {
                Thread.sleep(100);
            }
            put("themis_v6.3/update/themis_version.xml", VERSION_XML);
            SwingUtilities.invokeAndWait(() -> tc[1] = new ThemisWelcomeTopComponent());
            for (int i = 0; i < 200 && updateNote(tc[1]).isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("", updateNote(tc[0]));
            assertEquals("Ein UPDATE ist verf\u00fcgbar!", updateNote(tc[1]));
        } finally {
            ScriptedDialogs.unregister(tc[0]);
            ScriptedDialogs.unregister(tc[1]);
            Thread.sleep(1000); // the windows' list loading ends before the temp folder goes
        }
    }

    @Test
    void newTemplatesAreOfferedAndDownloaded() {
        DemoPackManager demo = DemoPackManager.getInstance();
        demo.setUrlBase(app.getSettings().getTemplateDownloadURL());
        demo.checkForUpdates();
        assertTrue(demo.isNewVersionAvailable());
        demo.downloadTemplates(null);
        assertTrue(new File(app.getApplicationDataTemplatesFolder(), "projektvorlagen/server.themis").isFile());
        assertTrue(demo.getProjectTemplates().stream().map(td -> td.title).anyMatch("Vom Server"::equals));
        assertFalse(demo.isNewVersionAvailable());
    }

    @Test
    void missingLocalUpdateFolderIsReported() throws Exception {
        app.setConfiguration("system.update.source.selection", "1", false);
        app.setConfiguration("system.update.source", new File(root.toFile(), "fehlt").getAbsolutePath(), true);
        UpdateManager um = new UpdateManager();
        um.setManualUpdate(true);
        assertFalse(um.execute(null));
        assertEquals(1, dialogs.shown.size());
        assertTrue(dialogs.shown.get(0).startsWith("Der definierte Ordner f\u00fcr die Updates ist nicht verf\u00fcgbar"));
    }

    private static Component find(Container c, Class<?> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(k instanceof AbstractButton ? ((AbstractButton) k).getText() : null))) {
                return k;
            }
            if (k instanceof Container) {
                Component r = find((Container) k, type, text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    void manualUpdateShowsTheOfferedBuildAndCanBePostponed() throws Exception {
        new JFXPanel(); // as at the program's start: the task dialogs need the JavaFX toolkit
        Platform.setImplicitExit(false);
        SwingUtilities.invokeLater(() -> new UpdateThemisAction().actionPerformed(null));
        JDialog dlg = null;
        long end = System.currentTimeMillis() + 20000;
        while (dlg == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, AbstractButton.class, "Jetzt aktualisieren") != null) {
                    dlg = (JDialog) w;
                }
            }
        }
        assertNotNull(dlg, "update dialog");
        JDialog d = dlg;
        String[] texts = new String[2];
        SwingUtilities.invokeAndWait(() -> {
            texts[0] = ((JLabel) find(d, JLabel.class, null)).getText();
            texts[1] = ((JTextArea) find(d, JTextArea.class, null)).getText();
            ((AbstractButton) find(d, AbstractButton.class, "In 14 Tagen erinnern")).doClick();
        });
        assertEquals("THEMIS 6.3.6 (Build 2230)", texts[0]);
        assertTrue(texts[1].startsWith("Ein UPDATE ist verf\u00fcgbar!"), texts[1]);
        end = System.currentTimeMillis() + 10000;
        while (d.isDisplayable() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(d.isDisplayable());
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());
        // the download task ends after the dialog; its own dialog closes then
        for (int i = 0; i < 100 && Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void invalidJreWithoutAlternativeOnTheServerSaysSo() throws Exception {
        new JFXPanel();
        Platform.setImplicitExit(false);
        CompletableFuture<InvalidJreFxPanel> panel = new CompletableFuture<>();
        Platform.runLater(() -> panel.complete((InvalidJreFxPanel) new InvalidJreFxPanel().initialise()));
        assertTrue(panel.get(30, TimeUnit.SECONDS).apply(null)); // "Aktualisieren"; the server offers no java/version.xml
        long end = System.currentTimeMillis() + 20000;
        while (dialogs.shown.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(1, dialogs.shown.size());
        assertTrue(dialogs.shown.get(0).startsWith("Es steht keine Alternative zur Verf\u00fcgung."), dialogs.shown.get(0));
    }
}
