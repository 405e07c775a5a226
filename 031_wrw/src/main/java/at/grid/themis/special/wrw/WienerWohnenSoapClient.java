/*
 * Builds a report request from one event and its selected observations, turns each observation
 * into a coded report position, and sends the request as a SOAP message to a given endpoint. The
 * constructor loads a properties mapping from place, floor and deadline terms to numeric codes,
 * fills in any missing defaults and writes it back. Callers call setEvent, then createReport,
 * which adds the positions, a header and a PDF attachment. Problems found along the way go into a
 * shared error list instead of being thrown, and createReport returns null if any were recorded.
 * sendReport then marshals the request with JAXB into a SOAP body, posts it and unmarshals the
 * reply.
 */
package at.grid.themis.special.wrw;

import at.grid.themis.export.pdf.PdfObservationExporter;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themis.special.wrw.data.AddressInfo;
import at.grid.themis.special.wrw.data.Attachments;
import at.grid.themis.special.wrw.data.CreateReportRequest;
import at.grid.themis.special.wrw.data.CreateReportResponse;
import at.grid.themis.special.wrw.data.FloorInfo;
import at.grid.themis.special.wrw.data.ReportHeader;
import at.grid.themis.special.wrw.data.ReportPositions;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.netbeans.api.progress.ProgressHandle;

/**
 * This class handles SOAP transfer of reports to the SAP service
 */
public class WienerWohnenSoapClient {
    public static String TEST_ENDPOINT = "https://soap-test.example:4543/report_service/";
    public static String KEYSTORE_TYPE_PKCS12 = "PKCS12";

    /**
     * These three are resolved once, when the instance is built, so the client stays bound to the
     * project that was open at that moment.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    private final Logger logger = project.getLogger();

    private final URL endpoint;
    /**
     * Set by setEvent; createReport, createReportHeader's caller and createAttachment all read it,
     * so setEvent must run before them.
     */
    private CmsEvent event;
    private ArrayList<Long> observationIds = new ArrayList<>();
    /**
     * Keys are a prefix ("ort.", "stockwerk.", "frist.", "nofloor.") plus a lowercased term;
     * values are numeric codes kept as strings.
     */
    private Properties sapMapping = new Properties();

    /**
     * Shared by every build step and never cleared in this class, so messages from an earlier
     * createReport call are still present in later ones.
     */
    private ArrayList<String> errors = new ArrayList<>();
    /**
     * Holds the PDF path from the last createAttachment run; null before that.
     */
    private File fBefund = null;

    public WienerWohnenSoapClient(URL endpoint) throws FileNotFoundException, IOException {
        this.endpoint = endpoint;

        // load sap mapping
        File f = new File(app.getApplicationDataConfigFolder(), "wienerwohnen.properties");
        // A missing file is not an error: every key then takes its default below.
        if (f.isFile()) {
            sapMapping.load(new FileReader(f));
        }
        // set missing default properties
        checkProperty(sapMapping, "ort.keller", "6");
        checkProperty(sapMapping, "ort.dachboden", "26");
        checkProperty(sapMapping, "ort.stiegenhaus", "29");
        checkProperty(sapMapping, "ort.müllraum", "19");
        checkProperty(sapMapping, "ort.waschküche", "22");
        checkProperty(sapMapping, "ort.kinderwagenraum", "16");
        checkProperty(sapMapping, "ort.heizraum", "13");
        checkProperty(sapMapping, "ort.flachdach", "11");
        checkProperty(sapMapping, "ort.abstellraum", "7");
        checkProperty(sapMapping, "ort.installationsschacht,-keller", "15");
        checkProperty(sapMapping, "ort.garage", "12");
        checkProperty(sapMapping, "ort.absperreinrichtungsraum", "42");
        checkProperty(sapMapping, "ort.grünfläche", "41");
        checkProperty(sapMapping, "ort.befestigte fläche", "3");
        checkProperty(sapMapping, "ort.fassade", "2");
        checkProperty(sapMapping, "ort.zählernische", "24");
        checkProperty(sapMapping, "ort.triebwerksraum", "5");
        checkProperty(sapMapping, "ort.abstellraum", "7");
        checkProperty(sapMapping, "ort.heizraum", "13");
        checkProperty(sapMapping, "ort.installationsschacht", "14");
        checkProperty(sapMapping, "ort.installationsschacht,-keller", "15");
        checkProperty(sapMapping, "ort.waschküche", "22");
        checkProperty(sapMapping, "ort.zentralwaschküche", "25");
        checkProperty(sapMapping, "ort.gemeinschaftsraum", "27");
        checkProperty(sapMapping, "ort.notfallstiegenhaus", "28");
        checkProperty(sapMapping, "ort.kellergang", "30");
        checkProperty(sapMapping, "ort.schachtumwehrung", "36");
        checkProperty(sapMapping, "ort.stahl-glas-aufzugsturm", "38");
        checkProperty(sapMapping, "ort.schachttüre", "35");

        checkProperty(sapMapping, "stockwerk.erdgeschoss", "59");
        checkProperty(sapMapping, "stockwerk.eg/1", "61");
        checkProperty(sapMapping, "stockwerk.1", "4");
        checkProperty(sapMapping, "stockwerk.1/2", "52");
        checkProperty(sapMapping, "stockwerk.2", "5");
        checkProperty(sapMapping, "stockwerk.2/3", "53");
        checkProperty(sapMapping, "stockwerk.3", "6");
        checkProperty(sapMapping, "stockwerk.3/4", "54");
        checkProperty(sapMapping, "stockwerk.4", "7");
        checkProperty(sapMapping, "stockwerk.4/5", "55");
        checkProperty(sapMapping, "stockwerk.5", "8");
        checkProperty(sapMapping, "stockwerk.5/6", "56");
        checkProperty(sapMapping, "stockwerk.6", "9");
        checkProperty(sapMapping, "stockwerk.6/7", "57");
        checkProperty(sapMapping, "stockwerk.7", "10");
        checkProperty(sapMapping, "stockwerk.7/8", "58");
        checkProperty(sapMapping, "stockwerk.8", "11");
        checkProperty(sapMapping, "stockwerk.9", "12");
        checkProperty(sapMapping, "stockwerk.10", "13");
        checkProperty(sapMapping, "stockwerk.11", "14");
        checkProperty(sapMapping, "stockwerk.12", "15");
        checkProperty(sapMapping, "stockwerk.13", "16");
        checkProperty(sapMapping, "stockwerk.14", "17");
        checkProperty(sapMapping, "stockwerk.15", "18");
        checkProperty(sapMapping, "stockwerk.16", "19");
        checkProperty(sapMapping, "stockwerk.17", "20");
        checkProperty(sapMapping, "stockwerk.18", "21");
        checkProperty(sapMapping, "stockwerk.19", "22");
        checkProperty(sapMapping, "stockwerk.20", "23");
        checkProperty(sapMapping, "stockwerk.21", "24");
        checkProperty(sapMapping, "stockwerk.22", "25");
        checkProperty(sapMapping, "stockwerk.-1", "2");
        checkProperty(sapMapping, "stockwerk.-2", "1");
        checkProperty(sapMapping, "stockwerk.dachgeschoss", "60");
        checkProperty(sapMapping, "stockwerk.0", "3");
        checkProperty(sapMapping, "stockwerk.hochparterre", "50");
        checkProperty(sapMapping, "stockwerk.mezzanin", "51");

        // A deadline term that is not listed here falls back to "3" in createReportPosition.
        checkProperty(sapMapping, "frist.sofort", "1");
        checkProperty(sapMapping, "frist.3 monate", "3");
        checkProperty(sapMapping, "frist.6 monate", "4");
        checkProperty(sapMapping, "frist.9 monate", "5");
        checkProperty(sapMapping, "frist.12 monate", "6");
        checkProperty(sapMapping, "frist.information", "7");
        checkProperty(sapMapping, "frist.durch hab behoben", "8");
        checkProperty(sapMapping, "frist.sofort behoben", "9");

        // Only the presence of these keys matters: a place listed here needs no floor in
        // createReportPosition, whatever the value.
        checkProperty(sapMapping, "nofloor.flachdach", "1");
        checkProperty(sapMapping, "nofloor.grünfläche", "1");
        checkProperty(sapMapping, "nofloor.befestigte fläche", "1");

        // Writing back creates the file on first run and adds any defaults that were missing, so
        // the user can edit all codes afterwards.
        sapMapping.store(new FileWriter(f), "");

    }

    private void checkProperty(Properties props, String key, String defaultValue) {
        // Returns the loaded value if present, otherwise the default, and always stores the
        // result, so each listed key exists after the constructor.
        props.setProperty(key, props.getProperty(key, defaultValue));
    }

    public void setEvent(CmsEvent event, ArrayList<Long> observationIds) {
        this.event = event;
        // The ids are copied into the field's own list, so later changes to the caller's list do
        // not affect this client.
        this.observationIds.clear();
        this.observationIds.addAll(observationIds);

    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * With all false, at most ten entries are listed. Example: 12 errors give ten "- " lines, then
     * "... und 2 weitere Fehler". With exactly ten errors the loop ends before the check runs, so
     * no suffix is added.
     */
    public String getErrorsAsString(boolean all) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String e : errors) {
            if (count == 10 && !all) {
                sb.append("... und " + (errors.size() - 10) + " weitere Fehler");
                break;
            }
            sb.append("- ").append(e).append("\n");
            count++;
        }
        return sb.toString();
    }

    public CreateReportRequest createReport(ProgressHandle ph) throws SOAPException, JAXBException, DatatypeConfigurationException, IOException {
        logger.fine("starting SOAP transfer to " + endpoint.toString());
        logger.fine("transfering event with id " + event.getId());

        // fill request
        int reportStatus = 1;
        CreateReportRequest request = new CreateReportRequest();
        ArrayList<String> positions = new ArrayList<>();
        // Each observation is loaded by id. A position that cannot be built returns null and has
        // already added an error, so it is skipped here and the whole request is later discarded.
        for (long id : observationIds) {
            // check observation settings
            CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
            ReportPositions pos = createReportPosition(obs);
            if (pos != null) {
                request.addReportPosition(pos);
                String frist = obs.getKeyAttribute("priority").getValue();
                // Status starts at 1, and any accepted position raises it to at least 2. "sofort"
                // sets it to 3, and the fall-through cases use Math.max, so that 3 is never
                // lowered again. A null priority is treated as "" and lands in default.
                switch (frist == null ? "" : frist.toLowerCase()) {
                    case "sofort":
                        reportStatus = 3;
                    case "3 monate":
                    case "6 monate":
                    case "9 monate":
                    case "12 monate":
                        reportStatus = Math.max(reportStatus, 2);
                    default:
                        reportStatus = Math.max(reportStatus, 2);
                }
            }
        }

        // add header
        ReportHeader header = createReportHeader(event, reportStatus);
        request.setReportHeader(header);

        // add attachment
        Attachments att = createAttachment();
        request.addAttachment(att);

        // check for errors
        return (errors.isEmpty()) ? request : null;
    }

    /**
     * Reads the transfer settings from hab.properties on every call. A missing file or an empty
     * "info" order number adds an error and returns null, without throwing.
     */
    public ReportHeader createReportHeader(CmsEvent event, int status) throws DatatypeConfigurationException, FileNotFoundException, FileNotFoundException, SOAPException, IOException {
        ReportHeader result = new ReportHeader();
        result.setCommunicationGUID(event.getUUIDasString());

        // load transfer configuration
        File propertiesFile = new File(app.getApplicationDataConfigFolder(), "hab.properties");
        if (!propertiesFile.isFile()) {
            errors.add("Die Konfiguration für den Datentransfer ist nicht gesetzt");
            return null;
        }
        Properties props = new Properties();
        props.load(new FileReader(propertiesFile));

        result.setOTFUUser(props.getProperty("custom.wrw.soap.otfuser", ""));
        result.setPartnerID(props.getProperty("custom.wrw.soap.partnerid", ""));

        // build date
        Instant dt = Instant.ofEpochMilli(event.getDateAttribute("date").getDate().getTime());
        // Instant.toString yields ISO-8601 text in UTC ending in "Z", which the factory parses as
        // an XML lexical date-time.
        XMLGregorianCalendar date = DatatypeFactory.newInstance().newXMLGregorianCalendar(dt.toString());
        result.setReportingDate(date);
        String poNr = project.getProjectElement().getAttributeValue("info");
        if (poNr == null || "".equals(poNr)) {
            errors.add("Es ist keine Bestellnummer angegeben - Bestellnummer in Projekteigenschaften unter 'Projekt / Sonstiges' eintragen");
            return null;
        }
        result.setPONumber(poNr);
        // The status is prefixed with a single zero, e.g. 3 becomes "03".
        result.setReportStatus("0" + Integer.toString(status));
        String projectNumber = project.getProjectElement().getAttributeValue("projectnumber");
        // The external reference joins the project number and the event id with "_".
        result.setExternalRefID(projectNumber + "_" + event.getId());
        result.setObjectType("06");
        return result;
    }

    /**
     * Returns null after adding exactly one error at the first check that fails. The code text
     * comes from the observation's "langtext2" or, if that is empty, from its template element's
     * "langtext2".
     */
    private ReportPositions createReportPosition(CmsObservation observation) throws DatatypeConfigurationException, SOAPException {
        ReportPositions result = new ReportPositions();
        result.setPositionID(observation.getUUIDasString());

        // first get the sap code from the observation or template
        String sap = observation.getAttributeValue("langtext2");
        if (sap == null || "".equals(sap)) {
            String templateid = observation.getAttributeValue("templateid");
            if (null != templateid) {
                // An unparsable template id becomes -1 before the lookup.
                sap = project.getDatastorage().getElementAttribute(Util.parseLong(templateid, -1L), "langtext2");
            }
        }

        if (sap == null) {
            errors.add("Beobachtung '" + observation.getFullNumber() + " " + observation.getTitle() + "', Keine Vorlage bzw. keinen SAP-Code zu dieser Beobachtung gefunden");
            return null;
        }

        // The code text must have exactly three lines: main group, group and fault type. From each
        // line only the part before the first ':' is used. For example, a line "12:Dach" yields
        // "12", which is then expanded with "0" to length 6.
        String[] tokens = sap.split("\n");
        if (tokens.length != 3) {
            errors.add("Beobachtung '" + observation.getFullNumber() + " " + observation.getTitle() + "': Der Fehlercode '" + sap + "' ist nicht gültig");
            return null;
        }

        String faultMainGroup = tokens[0].split(":")[0];
        result.setFaultMainGroup(Util.expandString(faultMainGroup, "0", 6, true)); // XX Hauptgruppe

        String faultGroup = tokens[1].split(":")[0];
        result.setFaultGroup(Util.expandString(faultGroup, "0", 6, true)); // XX Gruppe

        String faultType = tokens[2].split(":")[0];
        result.setFaultType(Util.expandString(faultType, "0", 6, true)); // XX Fehlercode

        // set location info
        CmsLocation loc = observation.getLocation();
        result.setExternalRefPosID(observation.getFullNumber());

        // set repair period
        long id = observation.getKeyAttribute("observationtype").getId();
        String term = observation.getKeyAttribute("observationtype").getValue();
        if (term == null || "".equals(term)) {
            errors.add("Beobachtung '" + observation.getFullNumber() + " " + observation.getTitle() + "': Es ist kein Behebungszeitraum definiert");
            return null;
        }
        String repairPeriod = Util.expandString(sapMapping.getProperty("frist." + term.toLowerCase(), "3"), "0", 5, true);
        result.setRepairPeriod(repairPeriod);
        result.setRiskClass("00001"); // XX immer 1

        // set address location infos
        AddressInfo info = new AddressInfo();
        // The place term comes from the location's "list1" attribute. An unmapped place gives code
        // "29", and the same lowercased term later decides whether a floor is needed.
        id = loc.getKeyAttribute("list1").getId();
        String ortterm = loc.getKeyAttribute("list1").getValue();
        if (ortterm == null) {
            errors.add("Gegenstand '" + loc.getFullNumber() + " " + loc.getTitle() + "': Es ist kein Ort definiert");
            return null;
        }
        String location = Util.expandString(sapMapping.getProperty("ort." + ortterm.toLowerCase(), "29"), "0", 5, true);
        info.setLocation(location);

        // set stair info
        if (project.getProjectElement().hasAttributeValue("projectnumber")) {
            String projectNumber = project.getProjectElement().getAttributeValue("projectnumber");
            // The stair is the text after the last '-' of the project number. For example, "A-7"
            // gives "7". A hyphen in first position, or none, or one at the end leaves the stair
            // unset.
            int idx = projectNumber.lastIndexOf("-");
            if (idx > 0 && idx < projectNumber.length() - 1) {
                info.setStair(projectNumber.substring(idx + 1));
            }
        }

        FloorInfo floorinfo = new FloorInfo();
        id = loc.getKeyAttribute("list2").getId();
        term = loc.getKeyAttribute("list2").getValue();
        // For example, the place "Flachdach" gives "nofloor.flachdach", which is a key, so no
        // floor info is set and an empty "list2" is no error.
        boolean floorRequired = !sapMapping.containsKey("nofloor." + ortterm.toLowerCase());
        if (floorRequired) {
            if (term == null || "".equals(term)) {
                errors.add("Gegenstand '" + loc.getTitle() + "': Es ist kein Stockwerk definiert");
                return null;
            }
            // An unmapped floor term gives code "59", expanded with "0" to length 5.
            String floor = Util.expandString(sapMapping.getProperty("stockwerk." + term.toLowerCase(), "59"), "0", 5, true);
            floorinfo.setFloor(floor);
            info.setFloorInfo(floorinfo);
        }

        result.setLocationInfo(info);

        // notes
        StringBuilder sb = new StringBuilder();
        sb.append(observation.getAttributeValue("description"));
        if (observation.hasAttributeValue("topic")) {
            sb.append("\nAbteilung: " + observation.getAttributeValue("topic"));
        }
        if (observation.hasAttributeValue("freetext1")) {
            sb.append("\nGewerk: " + observation.getAttributeValue("freetext1"));
        }
        if (observation.hasAttributeValue("quantity")) {
            sb.append("\nMenge: " + observation.getAttributeValue("quantity"));
        }
        if (loc.hasAttributeValue("code2")) {
            sb.append("\nAngabe zum Ort: " + loc.getAttributeValue("code2"));
        }

        result.setNotes(sb.toString());
        return result;
    }

    /**
     * Exports the selected observations, with all images, to a PDF in the temp folder and embeds
     * its bytes. Exceptions are printed and added to errors, so createReport then returns null.
     */
    private Attachments createAttachment() throws DatatypeConfigurationException {
        Attachments result = new Attachments();
        // create pdf
        try {
            ReportSpecification rep = new ReportSpecification();
            rep.exportImages = ReportSpecification.ImageIntegration.ALL;

            PdfObservationExporter pdf = new PdfObservationExporter(rep, false);

            pdf.setObservations(observationIds);

            File folder = project.getTempfileLocation();
            // The file name is the event title plus its date in ISO format in the project time
            // zone. The same name, without ".pdf", is used as the attachment name.
            String filename = event.getAttributeValue("title") + "_" + Util.formatDate(event.getDateAttribute("date").getDate(), Util.DATE_ISO, project.getTimeZone());
            // fBefund is assigned before the export runs, so if the export throws, it names a file
            // that may not have been written.
            fBefund = new File(folder, filename + ".pdf");
            pdf.exportToPdf(fBefund, rep, project.getUser());

            // The raw PDF bytes are handed to setBase64Content, which receives the bytes, not
            // encoded text.
            byte[] encodedBytes = Files.readAllBytes(fBefund.toPath());

            result.setBase64Content(encodedBytes);
            result.setMimeType("application/pdf");
            result.setName(filename);
            result.setType("main");
        } catch (Exception e) {
            e.printStackTrace();
            errors.add("Der Befund konnte nicht als PDF erstellt werden: " + e.toString());
        }
        return result;
    }

    /**
     * Takes a request built by createReport; a null request fails at the first line. Returns null
     * when the reply holds a SOAP fault, after showing it in a dialog and logging it.
     */
    public CreateReportResponse sendReport(CreateReportRequest request) throws SOAPException, JAXBException {
        logger.fine("sending request: " + request.toString());

        // populate the request
        MessageFactory factory = MessageFactory.newInstance();

        SOAPMessage msg = factory.createMessage();

        SOAPPart soapPart = msg.getSOAPPart();

        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();

        JAXBContext jaxbContext = JAXBContext.newInstance(CreateReportRequest.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        // Pretty print
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

        // The request is marshalled directly into the SOAP body as its element; saveChanges then
        // updates the message before it is written or sent.
        jaxbMarshaller.marshal(request, soapBody);
        msg.saveChanges();
        // In debug mode a copy of the outgoing message goes to the project's "soap" folder, named
        // with a timestamp and the header's communication GUID. Write failures are rethrown as
        // SOAPException, which stops the send.
        if (app.isDebugMode()) {
            File fld = new File(project.getProjectFolder(), "soap");
            fld.mkdirs();
            File f = new File(fld, "soapmsg_" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()) + "_" + request.getReportHeader().getCommunicationGUID() + ".xml");
            try {
                msg.writeTo(new FileOutputStream(f));
            } catch (IOException ex) {
                throw new SOAPException("unable to write file: " + ex.toString());
            }
        }
        // get response
        SOAPConnectionFactory myFct = SOAPConnectionFactory.newInstance();
        SOAPConnection myCon = myFct.createConnection();

        // This is a blocking call to the endpoint given to the constructor.
        SOAPMessage reply = myCon.call(msg, endpoint);

        // check for soap fault
        SOAPBody replyBody = reply.getSOAPBody();
        CreateReportResponse response = null;
        if (replyBody.hasFault()) {
            String error = "";
            error += replyBody.toString() + "\n";
            error += replyBody.getFault().toString() + "\n";
            app.getDialog().showInfoMessageDialog(error, "Fehler bei der Datenübertragung");
            project.getLogger().severe("SOAP ERROR: " + error);
        } else {
            // create response object from message body
            JAXBContext context = JAXBContext.newInstance(CreateReportResponse.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The response object is read from the first child node of the reply body.
            response = (CreateReportResponse) unmarshaller.unmarshal(reply.getSOAPBody().getFirstChild());
            logger.fine("received response: " + response.toString());
        }
        return response;
    }

    /**
     * The report pdf file generated for this event (after createReport has
     * run)
     *
     * @return the pdf with "Der Befund"
     */
    public File getBefundFile() {
        // Stays null until createReport has run createAttachment, and points to the latest file
        // after repeated runs.
        return fBefund;
    }

}
