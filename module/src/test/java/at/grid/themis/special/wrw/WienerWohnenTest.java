package at.grid.themis.special.wrw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.special.wrw.data.CreateReportRequest;
import at.grid.themis.special.wrw.data.CreateReportResponse;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextField;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.wrw.BefundungService;

/** WIENERWOHNEN client: SOAP settings, report transfer to the client's service (stand-in on loopback), deadlines, project update. */
class WienerWohnenTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    BefundungService service;
    Object savedDialogs;
    ThemisDialog savedAppDialog;
    CmsEvent event;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        savedDialogs = dialogsField().get(null);
        savedAppDialog = app.getDialog();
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
        service.stop();
        app.setDebug(false);
        TestProjects.closeProject();
        WienerWohnen.clear();
        dialogsField().set(null, savedDialogs);
        app.setThemisDialog(savedAppDialog);
    }

    static Field dialogsField() throws Exception {
        Field f = Dialogs.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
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

    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The settings dialog's form as the panel shows it: the user enters URL, OTF user and partner id and saves. */
    void saveSettings(String url) throws Exception {
        SwingUtilities.invokeAndWait(() -> new javafx.embed.swing.JFXPanel());
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                WienerWohnenConfigurationPanelFx pane = new WienerWohnenConfigurationPanelFx();
                pane.populate();
                ((TextField) field(pane, "endpointUrlField")).setText(" " + url + " ");
                ((TextField) field(pane, "otfUserField")).setText("HAB01");
                ((TextField) field(pane, "partnerIdField")).setText("900100");
                pane.applyConfig();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void reportWithPdfIsTransferredToTheServiceAndItsStoredMessageOpensAsPdf() throws Exception {
        CmsObservation obs = observation("Feuchte Decke", "12:Bauwerk\n3:Decke\n45:Wasserschaden");
        saveSettings(service.getUrl());
        Properties hab = new Properties();
        hab.load(new FileReader(new File(app.getApplicationDataConfigFolder(), "hab.properties")));
        assertEquals(service.getUrl(), hab.getProperty("custom.wrw.soap.endpoint"));
        assertEquals(app.getProject().getResourceText("dialog.restartTHEMIS.title"), dialogs.shown.get(dialogs.shown.size() - 1));

        // "Senden" as the transfer dialog runs it: build the report from the event's observations, send it.
        app.setDebug(true);
        WienerWohnen.loadConfig();
        WienerWohnenSoapClient client = new WienerWohnenSoapClient(new URL(WienerWohnen.endpointUrl));
        client.setEvent(event, new ArrayList<>(List.of(obs.getId())));
        CreateReportRequest request = client.createReport(null);
        assertNotNull(request, client.getErrorsAsString(true));
        CreateReportResponse response = client.sendReport(request);

        assertTrue(response.isProcessingOK(), response.toString());
        assertEquals(false, response.isDuplicate());
        BefundungService.Report got = service.getReceived().get(0);
        assertEquals(got.reportID, response.getReportID());
        assertEquals("4500012345", got.poNumber);
        assertEquals("P-17_" + event.getId(), got.externalRefID);
        assertEquals(List.of(obs.getFullNumber()), got.positionRefs);
        assertEquals("%PDF-", new String(got.attachments.get(0).content, 0, 5, StandardCharsets.ISO_8859_1));
        assertTrue(got.attachments.get(0).name.startsWith("OBS_Befund_"), got.attachments.get(0).name);

        // "PDF aus Übertragungsdatei öffnen" reads the stored copy of the message along this path and opens the decoded bytes.
        File[] stored = new File(project.getProjectFolder(), "soap").listFiles();
        assertEquals(1, stored.length);
        Element body = new SAXBuilder().build(stored[0]).getRootElement()
                .getChild("Body", Namespace.getNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/"));
        String base64 = body.getChild("CreateReportRequest", Namespace.getNamespace("ns3", "http://www.wien.gv.at/befundung"))
                .getChild("Attachments").getChild("Base64Content").getText();
        assertEquals(got.attachments.get(0).content.length, Base64.getDecoder().decode(base64).length);

        // The same event again is a duplicate for the service.
        assertTrue(client.sendReport(client.createReport(null)).isDuplicate());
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
    void updateProjectMovesLocationsToTheAllowedTermsAndRecordsTheVersion() throws Exception {
        CmsLocation loc = project.createLocation(-1L);
        loc.setAttributeValue("title", "Zähler 3");
        loc.setAttributeValue("description", "Zählerkasten");
        loc.getKeyAttribute("list1").setValueByTerm("Zählernische", true);
        loc.getKeyAttribute("list1").setValueByTerm("ZK 3", true);
        loc.getKeyAttribute("list2").setValueByTerm("3", true);
        loc.getKeyAttribute("list2").setValueByTerm("3. OG", true);
        loc.save();
        File template = new File(tmp, "vorlage.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); java.io.FileOutputStream out = new java.io.FileOutputStream(template)) {
            wb.createSheet("Vorlagen");
            wb.write(out);
        }

        WienerWohnenUpdater.updateProject(project, template, false, null);

        CmsElement after = project.loadElement(loc.getId(), project.getUser());
        assertEquals("Zählernische", after.getKeyAttribute("list1").getValue());
        assertEquals("3", after.getKeyAttribute("list2").getValue());
        assertEquals("1", project.getProjectProperty("wienerwohnen_version", "0"));
        assertEquals(-1L, project.getKeytable("list1").getIdByTerm("ZK 3", "de", true));
    }
}
