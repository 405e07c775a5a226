package at.grid.themis.special.wrw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.CountingStorage;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.PanelTestSupport;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.wrw.BefundungService;

/** WIENERWOHNEN client: SOAP settings, report transfer to the client's service (stand-in on loopback), deadlines, project update. */
class WienerWohnenTest extends PanelTestSupport {

    ThemisProject project;
    ScriptedDialogs dialogs;
    BefundungService service;
    CmsEvent event;

    @BeforeEach
    void open() throws Exception {
        TestProjects.setLicence(LicenseLevel.FULL);
        dialogs = ScriptedDialogs.install();
        project = TestProjects.createProject(tmp, "wrw");
        project.getProjectElement().setAttributeValue("projectnumber", "P-17");
        project.getProjectElement().setAttributeValue("info", "4500012345");
        project.getProjectElement().save();
        event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung Stiege 1");
        event.getDateAttribute("date").setDate(new Date());
        event.save();
        project.setCurrentEvent(event);
        service = BefundungService.start(0, null);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && find(w, JFXPanel.class) != null) w.dispose();
            }
        });
        service.stop();
        app.setDebug(false);
        WienerWohnen.clear();
    }

    /** A location in the cellar, 2nd floor, with one defect that carries the given SAP code (null = none). */
    CmsObservation observation(String title, String sap) {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Kellerabteil " + title);
        loc.getKeyAttribute("list1").setValueByTerm("Keller", true);
        loc.getKeyAttribute("list2").setValueByTerm("2", true);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.setAttributeValue("title", title);
        obs.setAttributeValue("description", "Wasserschaden an der Decke");
        if (sap != null) {
            obs.setAttributeValue("langtext2", sap);
        }
        obs.getKeyAttribute("observationtype").setValueByTerm("3 Monate", true);
        obs.getKeyAttribute("priority").setValueByTerm("Sofort", true);
        obs.save();
        loc.save();
        return obs;
    }

    /** Clicks the panel's button (it opens a modal window) and returns the dialog's JavaFX content once shown. */
    static Parent openFxDialog(WienerWohnenPanel panel, String button) throws Exception {
        JButton b = (JButton) field(panel, button);
        SwingUtilities.invokeLater(b::doClick);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            JFXPanel[] fx = new JFXPanel[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && find(w, JFXPanel.class) != null) fx[0] = find(w, JFXPanel.class);
                }
            });
            Parent root = fx[0] == null ? null : onFx(() -> fx[0].getScene() == null ? null : fx[0].getScene().getRoot());
            if (root != null && !root.getChildrenUnmodifiable().isEmpty()) return root;
        }
        throw new AssertionError("no dialog from " + button);
    }

    /** The first node of the type (or button with the text) in the JavaFX tree. */
    static <T> T fxFind(Node n, Class<T> type, String text) {
        if (type.isInstance(n) && (text == null || text.equals(((Labeled) n).getText()))) return type.cast(n);
        if (n instanceof ScrollPane) return fxFind(((ScrollPane) n).getContent(), type, text);
        if (n instanceof Parent) {
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                T t = fxFind(c, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean dialogShowing() throws Exception {
        boolean[] showing = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) showing[0] |= w.isShowing() && w instanceof JDialog;
        });
        return showing[0];
    }

    @Test
    void settingsAndTransferFromThePanelSendTheReportWithItsPdfAndTheStoredMessageOpensAsPdf() throws Exception {
        CmsObservation obs = observation("Feuchte Decke", "12:Bauwerk\n3:Decke\n45:Wasserschaden");
        app.getLicense().getLicenseDetails().setClientID(42694);
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        WienerWohnenPanel panel = panel(WienerWohnenPanel.class);

        // "Einstellungen": the user enters URL, OTF user and partner id and saves
        Parent settings = openFxDialog(panel, "btnSettings");
        onFx(() -> {
            WienerWohnenConfigurationPanelFx pane = fxFind(settings, WienerWohnenConfigurationPanelFx.class, null);
            ((TextField) field(pane, "endpointUrlField")).setText(" " + service.getUrl() + " ");
            ((TextField) field(pane, "otfUserField")).setText("HAB01");
            ((TextField) field(pane, "partnerIdField")).setText("900100");
            fxFind(settings, Button.class, "Speichern").fire();
            return null;
        });
        Properties hab = new Properties();
        hab.load(new FileReader(new File(app.getApplicationDataConfigFolder(), "hab.properties")));
        assertEquals(service.getUrl(), hab.getProperty("custom.wrw.soap.endpoint"));
        assertEquals(app.getProject().getResourceText("dialog.restartTHEMIS.title"), dialogs.shown.get(dialogs.shown.size() - 1));

        // "Übertragen": the user picks the event (its observations are ticked), "Senden", then the folder for the Befund
        app.setDebug(true);
        WienerWohnen.loadConfig();
        Parent transfer = openFxDialog(panel, "btnTransfer");
        onFx(() -> {
            fxFind(transfer, ComboBox.class, null).getSelectionModel().selectFirst();
            return null;
        });
        for (int i = 0; i < 100 && onFx(() -> fxFind(transfer, TableView.class, null).getItems().size()) != 1; i++) {
            Thread.sleep(50);
        }
        File folder = new File(tmp, "befunde");
        folder.mkdirs();
        project.setProjectProperty("custom.wienerwohnen.folder.befund", folder.getAbsolutePath()); // the folder of an earlier transfer
        assertTrue(choose(() -> {
            onFx(() -> {
                fxFind(transfer, Button.class, "Senden").fire();
                return null;
            });
            while (dialogShowing()) Thread.sleep(100);
            return null;
        }, folder), "folder dialog not answered");
        assertTrue(dialogs.shown.contains("Ereignis wurde erfolgreich übertragen!"), dialogs.shown.toString());
        BefundungService.Report got = service.getReceived().get(0);
        assertEquals("4500012345", got.poNumber);
        assertEquals("P-17_" + event.getId(), got.externalRefID);
        assertEquals(List.of(obs.getFullNumber()), got.positionRefs);
        assertTrue(got.attachments.get(0).name.startsWith("OBS_Befund_"), got.attachments.get(0).name);
        File[] befund = folder.listFiles();
        assertEquals(1, befund.length);
        try (PDDocument d = PDDocument.load(befund[0]); PDDocument sent = PDDocument.load(got.attachments.get(0).content)) {
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Feuchte Decke"), text);
            assertEquals(text, new PDFTextStripper().getText(sent));
        }

        // "PDF aus Übertragungsdatei öffnen": the stored copy of the message is chosen, its attachment written and opened
        File[] stored = new File(project.getProjectFolder(), "soap").listFiles();
        assertEquals(1, stored.length);
        JButton open = (JButton) field(panel, "btnUpdateFrist1");
        assertTrue(choose(() -> {
            SwingUtilities.invokeAndWait(open::doClick);
            return null;
        }, stored[0]), "file dialog not answered");
        File[] opened = project.getTempfileLocation().listFiles((d, n) -> n.startsWith("wrw") && n.endsWith(".pdf"));
        assertEquals(1, opened.length);
        try (PDDocument d = PDDocument.load(opened[0])) {
            assertTrue(new PDFTextStripper().getText(d).contains("Feuchte Decke"));
        }

        // The same event again is a duplicate for the service.
        WienerWohnenSoapClient client = new WienerWohnenSoapClient(new URL(service.getUrl()));
        client.setEvent(event, new ArrayList<>(List.of(obs.getId())));
        assertTrue(client.sendReport(client.createReport(null)).isDuplicate());
    }

    @Test
    void theDepartmentTransferTickIsSavedAndShownAgain() throws Exception {
        SwingUtilities.invokeAndWait(JFXPanel::new);
        Platform.setImplicitExit(false);
        onFx(() -> {
            WienerWohnenConfigurationPanelFx pane = new WienerWohnenConfigurationPanelFx();
            pane.populate();
            ((CheckBox) field(pane, "transferAbteilung")).setSelected(true);
            pane.applyConfig();
            return null;
        });
        assertNull(WienerWohnen.loadConfig());
        assertTrue(WienerWohnen.showAbteilung);
        assertTrue(onFx(() -> {
            WienerWohnenConfigurationPanelFx pane = new WienerWohnenConfigurationPanelFx();
            pane.populate();
            return ((CheckBox) field(pane, "transferAbteilung")).isSelected();
        }));
    }

    @Test
    void observationWithoutSapCodeOrMissingOrderNumberStopsTheReportBeforeSending() throws Exception {
        CmsObservation obs = observation("Ohne Code", null);
        // "Nur prüfen" in the transfer dialog, once the event's observations are listed (all ticked).
        SwingUtilities.invokeAndWait(() -> new javafx.embed.swing.JFXPanel());
        CompletableFuture<WienerWohnenObservationPanelFx> built = new CompletableFuture<>();
        Platform.runLater(() -> built.complete((WienerWohnenObservationPanelFx) new WienerWohnenObservationPanelFx().populate()));
        WienerWohnenObservationPanelFx pane = built.get(30, TimeUnit.SECONDS);
        javafx.scene.control.TableView<?> table = (javafx.scene.control.TableView<?>) field(pane, "observationTable");
        for (int i = 0; i < 100 && table.getItems().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, table.getItems().size());
        SwingUtilities.invokeAndWait(() -> pane.transferObservations(service.getUrl(), true));
        String shown = dialogs.shown.get(dialogs.shown.size() - 1);
        assertTrue(shown.contains("Keine Vorlage bzw. keinen SAP-Code"), shown);
        assertTrue(shown.contains("Die Konfiguration für den Datentransfer ist nicht gesetzt"), shown);

        project.getProjectElement().setAttributeValue("info", "");
        WienerWohnen.endpointUrl = service.getUrl();
        WienerWohnen.keystoreFile = WienerWohnen.keystoreType = WienerWohnen.keystorePassword = "";
        WienerWohnen.otfUser = WienerWohnen.partnerId = WienerWohnen.objecttype = "x";
        assertNull(WienerWohnen.saveConfig());
        obs.setAttributeValue("langtext2", "12:Bauwerk\n3:Decke");
        obs.save();
        WienerWohnenSoapClient client = new WienerWohnenSoapClient(new URL(service.getUrl()));
        client.setEvent(event, new ArrayList<>(List.of(obs.getId())));
        assertNull(client.createReport(null));
        assertTrue(client.getErrorsAsString(true).contains("Der Fehlercode '12:Bauwerk\n3:Decke' ist nicht gültig"), client.getErrorsAsString(true));
        assertTrue(client.getErrorsAsString(true).contains("Es ist keine Bestellnummer angegeben"), client.getErrorsAsString(true));
        assertEquals(0, service.getReceived().size());
    }

    @Test
    void fixDeadlinesTakesTheTypeOfTheLastVersionBeforeTheCutOffDay() throws Exception {
        CmsObservation obs = observation("Alt", "1:a\n2:b\n3:c");
        long threeMonths = obs.getKeyAttribute("observationtype").getId();
        project.getDatastorage().insertElementHistory(obs.getId(), obs.toXML());
        project.getDatastorage().update("UPDATE tdtaElementHistory SET savedate=? WHERE idelement=?", Timestamp.valueOf("2023-05-02 10:00:00"), obs.getId());
        obs.getKeyAttribute("observationtype").setValueByTerm("Sofort", true);
        obs.save();
        assertTrue(threeMonths != ((CmsObservation) project.loadElement(obs.getId(), project.getUser())).getKeyAttribute("observationtype").getId());

        WienerWohnenPanel[] panel = new WienerWohnenPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new WienerWohnenPanel());
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JButton) field(panel[0], "btnUpdateFrist")).doClick();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(threeMonths, ((CmsObservation) project.loadElement(obs.getId(), project.getUser())).getKeyAttribute("observationtype").getId());
    }

    @Test
    void fixDeadlinesGivesBackEveryConnectionItTakes() throws Exception {
        observation("Alt", "1:a\n2:b\n3:c");
        CountingStorage storage = CountingStorage.install(project);
        WienerWohnenPanel[] panel = new WienerWohnenPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new WienerWohnenPanel());
        click(panel[0], "btnUpdateFrist");
        assertEquals(0, storage.open);
        // a query that fails gives its connection back as well
        assertNull(storage.executeQueryForResultSet("SELECT * FROM keineTabelle", false));
        assertEquals(0, storage.open);
    }

    /** A template workbook whose "Vorlagen" sheet is empty. */
    private File emptyTemplate() throws Exception {
        File template = new File(tmp, "vorlage.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); java.io.FileOutputStream out = new java.io.FileOutputStream(template)) {
            wb.createSheet("Vorlagen");
            wb.write(out);
        }
        return template;
    }

    @Test
    void updateProjectMovesLocationsToTheAllowedTermsAndRecordsTheVersion() throws Exception {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Zähler 3");
        loc.setAttributeValue("description", "Zählerkasten");
        loc.getKeyAttribute("list1").setValueByTerm("Zählernische", true);
        loc.getKeyAttribute("list1").setValueByTerm("ZK 3", true);
        loc.getKeyAttribute("list2").setValueByTerm("3", true);
        loc.getKeyAttribute("list2").setValueByTerm("3. OG", true);
        loc.save();
        WienerWohnenUpdater.updateProject(project, emptyTemplate(), false, null);

        CmsElement after = project.loadElement(loc.getId(), project.getUser());
        assertEquals("Zählernische", after.getKeyAttribute("list1").getValue());
        assertEquals("3", after.getKeyAttribute("list2").getValue());
        assertEquals("1", project.getProjectProperty("wienerwohnen_version", "0"));
        assertEquals(-1L, project.getKeytable("list1").getIdByTerm("ZK 3", "de", true));
    }

    @Test
    void updateProjectAppendsTheManufacturerWithoutWipingTheDescription() throws Exception {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Löscher 1");
        loc.setAttributeValue("description", "Stiege 1");
        loc.setAttributeValue("text3", "Firma Muster");
        loc.save();
        CmsLocation bare = project.createLocation(-1L);
        bare.setAttributeValue("title", "Löscher 2");
        bare.setAttributeValue("text3", "Firma Muster");
        bare.setAttributeValue("text4", "2");
        bare.save();
        WienerWohnenUpdater.updateProject(project, emptyTemplate(), false, null);

        // no "Mittel" (list3) and, for the first, no "Menge": the text is still appended and the description kept
        String description = project.loadElement(loc.getId(), project.getUser()).getAttributeValue("description");
        assertTrue(description.startsWith("Stiege 1") && description.contains("Hersteller: Firma Muster"), description);
        description = project.loadElement(bare.getId(), project.getUser()).getAttributeValue("description");
        assertTrue(description.startsWith("Hersteller: Firma Muster") && description.contains("Menge: 2"), description);
    }
}
