/*
 * Builds a report-creation SOAP request from one project event and a chosen set of its
 * observations, sends it to the endpoint given at construction and unmarshals the reply. The
 * constructor loads a properties table, or seeds and stores it if absent, that maps lowercase
 * German location, floor and deadline terms to numeric codes. A caller then calls setEvent and
 * createReport, which builds one report position per observation, then a header and a PDF
 * attachment. Missing data does not throw; it adds a German message to the errors list, and
 * createReport then returns null. A non-null request is then passed to sendReport.
 */
package at.grid.themis.special.wrw;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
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
 * Class to communicate with the SAP web services at Wiener Wohnen
 *
 */
public class WienerWohnenSoapClient {

    public static String TEST_ENDPOINT = "https://soap-test.example:4543/wrwsap_befundung/";
    public static String KEYSTORE_TYPE_PKCS12 = "PKCS12";

    private final ThemisApplication app;
    private final ThemisProject project;
    private final Logger logger;
    /**
     * Fixed at construction; every sendReport call posts to this URL.
     */
    private final URL endpoint;
    /**
     * Set only by setEvent; createReport dereferences it immediately, so setEvent must be called
     * first.
     */
    private CmsEvent event;
    /**
     * Ids of the observations to transfer; createReport loads each one, and createAttachment hands
     * the same list to the PDF exporter.
     */
    private ArrayList<Long> observationIds = new ArrayList<>();
    /**
     * Keys are a prefix ("ort.", "stockwerk.", "frist.", "nofloor.") plus a term; lookups
     * lowercase the term first, so every key must be lowercase to match.
     */
    private Properties sapMapping = new Properties();
    /**
     * User-facing German messages collected by the create methods; the shown code only appends to
     * this list.
     */
    private ArrayList<String> errors = new ArrayList<>();
    /**
     * The PDF written by createAttachment, exposed through getBefundFile; null until an export has
     * started.
     */
    private File fBefund = null;

    public WienerWohnenSoapClient(URL endpoint) throws FileNotFoundException, IOException {
        app = ThemisApplication.getInstance();
        project = app.getProject();
        logger = project.getLogger();
        this.endpoint = endpoint;
        // An existing file is loaded as it is, and the defaults below are written only when no
        // file exists. Keys missing from a user-edited file fall back to the per-lookup defaults
        // in createReportPosition.
        File f = new File(app.getApplicationDataConfigFolder(), "wienerwohnen.properties");
        if (!f.isFile()) {
            // initialize all existing values
            sapMapping.setProperty("ort.keller", "6");
            sapMapping.setProperty("ort.dachboden", "26");
            sapMapping.setProperty("ort.stiegenhaus", "29");
            sapMapping.setProperty("ort.müllraum", "19");
            sapMapping.setProperty("ort.waschküche", "22");
            sapMapping.setProperty("ort.kinderwagenraum", "16");
            sapMapping.setProperty("ort.heizraum", "13");
            sapMapping.setProperty("ort.flachdach", "11");
            sapMapping.setProperty("ort.abstellraum", "7");
            sapMapping.setProperty("ort.installationsschacht,-keller", "15");
            sapMapping.setProperty("ort.garage", "12");
            sapMapping.setProperty("ort.absperreinrichtungsraum", "42");
            sapMapping.setProperty("ort.grünfläche", "41");
            sapMapping.setProperty("ort.befestigte fläche", "3");
            sapMapping.setProperty("ort.zählernische", "24");
            sapMapping.setProperty("ort.triebwerksraum", "5");
            sapMapping.setProperty("ort.abstellraum", "7");
            sapMapping.setProperty("ort.heizraum", "13");
            sapMapping.setProperty("ort.installationsschacht", "14");
            sapMapping.setProperty("ort.installationsschacht,-keller", "15");
            sapMapping.setProperty("ort.waschküche", "22");
            sapMapping.setProperty("ort.zentralwaschküche", "25");
            sapMapping.setProperty("ort.gemeinschaftsraum", "27");
            sapMapping.setProperty("ort.notfallstiegenhaus", "28");
            sapMapping.setProperty("ort.kellergang", "30");
            sapMapping.setProperty("ort.schachtumwehrung", "36");
            sapMapping.setProperty("ort.stahl-glas-aufzugsturm", "38");
            sapMapping.setProperty("ort.schachttüre", "35");
            
            // Floor keys come from the location's list2 value, lowercased, e.g. "EG/1" becomes
            // "stockwerk.eg/1" and yields "61".
            sapMapping.setProperty("stockwerk.erdgeschoss", "59");
            sapMapping.setProperty("stockwerk.eg/1", "61");
            sapMapping.setProperty("stockwerk.1", "4");
            sapMapping.setProperty("stockwerk.1/2", "52");
            sapMapping.setProperty("stockwerk.2", "5");
            sapMapping.setProperty("stockwerk.2/3", "53");
            sapMapping.setProperty("stockwerk.3", "6");
            sapMapping.setProperty("stockwerk.3/4", "54");
            sapMapping.setProperty("stockwerk.4", "7");
            sapMapping.setProperty("stockwerk.4/5", "55");
            sapMapping.setProperty("stockwerk.5", "8");
            sapMapping.setProperty("stockwerk.5/6", "56");
            sapMapping.setProperty("stockwerk.6", "9");
            sapMapping.setProperty("stockwerk.6/7", "57");
            sapMapping.setProperty("stockwerk.7", "10");
            sapMapping.setProperty("stockwerk.7/8", "58");
            sapMapping.setProperty("stockwerk.8", "11");
            sapMapping.setProperty("stockwerk.9", "12");
            sapMapping.setProperty("stockwerk.10", "13");
            sapMapping.setProperty("stockwerk.11", "14");
            sapMapping.setProperty("stockwerk.12", "15");
            sapMapping.setProperty("stockwerk.13", "16");
            sapMapping.setProperty("stockwerk.14", "17");
            sapMapping.setProperty("stockwerk.15", "18");
            sapMapping.setProperty("stockwerk.16", "19");
            sapMapping.setProperty("stockwerk.17", "20");
            sapMapping.setProperty("stockwerk.18", "21");
            sapMapping.setProperty("stockwerk.19", "22");
            sapMapping.setProperty("stockwerk.20", "23");
            sapMapping.setProperty("stockwerk.21", "24");
            sapMapping.setProperty("stockwerk.22", "25");
            sapMapping.setProperty("stockwerk.-1", "2");
            sapMapping.setProperty("stockwerk.-2", "1");
            sapMapping.setProperty("stockwerk.dachgeschoss", "60");
            sapMapping.setProperty("stockwerk.0", "3");
            sapMapping.setProperty("stockwerk.hochparterre", "50");
            sapMapping.setProperty("stockwerk.mezzanin", "51");
            
            // Deadline terms, looked up in createReportPosition with the "frist." prefix.
            sapMapping.setProperty("frist.sofort", "1");
            sapMapping.setProperty("frist.3 monate", "3");
            sapMapping.setProperty("frist.6 monate", "4");
            sapMapping.setProperty("frist.9 monate", "5");
            sapMapping.setProperty("frist.12 monate", "6");
            sapMapping.setProperty("frist.information", "7");
            sapMapping.setProperty("frist.durch hab behoben", "8");
            sapMapping.setProperty("frist.sofort behoben", "9");

            // These keys are only tested for presence with containsKey; their value "1" is never
            // read.
            sapMapping.setProperty("nofloor.flachdach", "1");
            sapMapping.setProperty("nofloor.grünfläche", "1");
            sapMapping.setProperty("nofloor.befestigte fläche", "1");
             
            // Properties.store escapes spaces in keys, and load reverses this, so keys such as
            // "befestigte fläche" round-trip.
            sapMapping.store(new FileWriter(f), "");
        } else {
            sapMapping.load(new FileReader(f));
        }
    }

    /**
     * Copies the ids into the existing list, replacing any previous selection, so later changes to
     * the caller's list do not affect this client.
     */
    public void setEvent(CmsEvent event, ArrayList<Long> observationIds) {
        this.event = event;
        this.observationIds.clear();
        this.observationIds.addAll(observationIds);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getErrors() {
        return errors;
    }
    
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Lists errors one per line; unless all is true it stops after ten. With 13 errors it prints
     * ten lines and then "... und 3 weitere Fehler". With exactly 10 there is no eleventh pass, so
     * no suffix appears.
     */
    public String getErrorsAsString(boolean all) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String e : errors) {
            if (count == 10 && !all) {
                sb.append("... und " + (errors.size()-10) + " weitere Fehler");
                break;
            }
            sb.append("- ").append(e).append("\n");
            count++;
        }
        return sb.toString();
    }

    /**
     * Assembles positions, then the header, then the attachment. Each part that fails adds to
     * errors rather than throwing, so the method returns null if anything went wrong, including
     * errors left from earlier calls.
     */
    public CreateReportRequest createReport(ProgressHandle ph) throws SOAPException, JAXBException, DatatypeConfigurationException, IOException {
        logger.fine("starting SOAP transfer to " + endpoint.toString());
        logger.fine("transfering event with id " + event.getId());
        // Starts at 1 and can only rise, and only when a position is actually added. "sofort" sets
        // it to 3, which nothing later lowers. Any other deadline raises it to at least 2.
        // Deadlines "6 monate" and "sofort" give 3, a lone "information" gives 2, and no valid
        // positions leave 1.
        int reportStatus = 1;

        CreateReportRequest request = new CreateReportRequest();

        // create report positions and determine the lowest necessary reportStatus
        for (long id : observationIds) {
            // The cast assumes every id refers to an observation; elements are loaded with the
            // current user's rights.
            CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
            ReportPositions pos = createReportPosition(obs);
            // A null position already has an error recorded, so the request will be discarded;
            // skipping it here keeps the status from counting it.
            if (pos != null) {
                request.addReportPosition(pos);
                String frist = obs.getKeyAttribute("priority").getValue();
                // A null value is mapped to "" so it reaches the default branch instead of failing
                // on toLowerCase.
                switch (frist == null ? "" : frist.toLowerCase()) {
                    case "sofort":
                        reportStatus = 3;
                        break;
                    case "3 monate":
                    case "6 monate":
                    case "9 monate":
                    case "12 monate":
                        reportStatus = Math.max(reportStatus, 2);
                        break;
                    default:
                        reportStatus = Math.max(reportStatus, 2);
                        break;
                }
            }
        }

        // create report header
        ReportHeader header = createReportHeader(event, reportStatus);
        // The header can be null when configuration or the order number is missing; the matching
        // error makes the method return null anyway.
        request.setReportHeader(header);

        // create attachment (befund)
        Attachments att = createAttachment();
        // Added even when the PDF export failed, because createAttachment always returns an
        // object.
        request.addAttachment(att);

        return errors.isEmpty()?request:null;
    }

    /**
     * Fill in all data for the report header
     *
     * @param event event the data should be transfered
     * @param status report status
     * @return the report header, or null if data is missing
     * @throws DatatypeConfigurationException
     */
    public ReportHeader createReportHeader(CmsEvent event, int status) throws DatatypeConfigurationException, FileNotFoundException, SOAPException, IOException {
        ReportHeader result = new ReportHeader();
        // The event UUID becomes the communication id; sendReport also uses it in the debug file
        // name.
        result.setCommunicationGUID(event.getUUIDasString());

        // Connection settings live in a separate file from the term mapping; without it no header
        // is produced.
        File propertiesFile = new File(app.getApplicationDataConfigFolder(), "hab.properties");
        if (!propertiesFile.isFile()) {
            errors.add("Die Konfiguration für den Datentransfer ist nicht gesetzt");
            return null;
        }
        Properties props = new Properties();
        props.load(new FileReader(propertiesFile));
        // Missing keys become empty strings rather than errors.
        result.setOTFUUser(props.getProperty("custom.wrw.soap.otfuser", ""));
        result.setPartnerID(props.getProperty("custom.wrw.soap.partnerid", ""));

        // Instant.toString yields an ISO-8601 UTC text such as "2020-01-02T03:04:05Z", which
        // newXMLGregorianCalendar accepts as an xsd dateTime. The event must have a "date"
        // attribute.
        Instant dt = Instant.ofEpochMilli(event.getDateAttribute("date").getDate().getTime());
        XMLGregorianCalendar date = DatatypeFactory.newInstance().newXMLGregorianCalendar(dt.toString());
        result.setReportingDate(date);

        // The order number is stored in the project's "info" attribute; null and empty are both
        // rejected.
        String poNr = project.getProjectElement().getAttributeValue("info");
        if ((poNr==null) || "".equals(poNr)) {
            errors.add("Es ist keine Bestellnummer angegeben - Bestellnummer in Projekteigenschaften unter 'Projekt / Sonstiges' eintragen");
            return null;
        }

        result.setPONumber(poNr);

        // Prefixes a zero, so status 3 becomes "03"; this gives two digits only for single-digit
        // statuses.
        result.setReportStatus("0" + Integer.toString(status));

        String projectNumber = project.getProjectElement().getAttributeValue("projectnumber");
        // Combines project number and event id, e.g. "P7" and 42 give "P7_42". A null project
        // number is concatenated as the text "null".
        result.setExternalRefID(projectNumber + "_" + event.getId());

        result.setObjectType("06"); // Always "06"
        return result;
    }
    
    /**
     * Fill in all data necessary for the report position of the SOAP request
     * @param observation observation the data should be transfered
     * @return the report position, or null if data is missing
     * @throws DatatypeConfigurationException
     * @throws SOAPException 
     */
    private ReportPositions createReportPosition(CmsObservation observation) throws DatatypeConfigurationException, SOAPException {
        ReportPositions result = new ReportPositions();

        // Each observation's UUID identifies its position in the request.
        result.setPositionID(observation.getUUIDasString());
        
        // The fault code text comes from the observation's langtext2 or, if that is empty, from
        // the template element. An unparseable templateid is passed on as -1.
        String sap = observation.getAttributeValue("langtext2");
        if ((sap==null) || "".equals(sap)) {
            String templateid = observation.getAttributeValue("templateid");
            if (null != templateid) {
                sap = project.getDatastorage().getElementAttribute(Util.parseLong(templateid, -1L), "langtext2");
            }
        }
        // Only null is caught here; an empty code splits into one token and fails the three-line
        // check below.
        if (sap == null) {
            errors.add("Beobachtung '" + observation.getFullNumber() + " " + observation.getTitle() + "', Keine Vorlage bzw. keinen SAP-Code zu dieser Beobachtung gefunden");
            return null;
        }
        
        // three lines required: fault main group, fault group, fault type
        String[] tokens = sap.split("\n");
        if (tokens.length != 3) {
            errors.add("Beobachtung '" + observation.getFullNumber() + " " + observation.getTitle() + "': Der Fehlercode '" + sap + "' ist nicht gültig");
            return null;
        }
        
        // A token without a colon is kept whole by split; each code goes to Util.expandString with
        // fill "0" and width 6.
        String faultMainGroup = tokens[0].split(":")[0];
        result.setFaultMainGroup(Util.expandString(faultMainGroup, "0", 6, true));
        String faultGroup = tokens[1].split(":")[0];
        result.setFaultGroup(Util.expandString(faultGroup, "0", 6, true));
        String faultType = tokens[2].split(":")[0];
        result.setFaultType(Util.expandString(faultType, "0", 6, true));
        

        CmsLocation loc = observation.getLocation();
        
        // The observation's full number is the position's external reference.
        result.setExternalRefPosID(observation.getFullNumber()); 
        long id = observation.getKeyAttribute("observationtype").getId();
        // This value is the deadline term looked up under "frist." below.
        String term = observation.getKeyAttribute("observationtype").getValue();
        if ((term==null) || "".equals(term)) {
            errors.add("Beobachtung '" + observation.getFullNumber() + " " + observation.getTitle() + "': Es ist kein Behebungszeitraum definiert");
            return null;
        }
        // Example: "Sofort" becomes "frist.sofort", mapped to "1". An unmapped term falls back to
        // "3", the same code as "3 monate". The code then goes to expandString with width 5.
        String repairPeriod = Util.expandString(sapMapping.getProperty("frist." + term.toLowerCase(), "3"), "0", 5, true);
        
        result.setRepairPeriod(repairPeriod);
        // The same risk class is sent for every position.
        result.setRiskClass("00001");
        AddressInfo info = new AddressInfo();
        // Assumes the observation has a location; its list1 value is the place term.
        id = loc.getKeyAttribute("list1").getId();
        String ortterm = loc.getKeyAttribute("list1").getValue();
        // Only null is rejected. An empty term builds the key "ort.", which is unmapped, so the
        // default below is used and a floor is required.
        if (ortterm==null) {
            errors.add("Gegenstand '" + loc.getFullNumber() + " " + loc.getTitle() + "': Es ist kein Ort definiert");
            return null;
        }
        // Unmapped places fall back to "29", the code seeded for "stiegenhaus".
        String location = Util.expandString(sapMapping.getProperty("ort." + ortterm.toLowerCase(), "29"), "0", 5, true);
        info.setLocation(location);
        info.setStair("");
        FloorInfo floorinfo = new FloorInfo();
        id = loc.getKeyAttribute("list2").getId();
        term = loc.getKeyAttribute("list2").getValue();
        // Example: "Flachdach" finds "nofloor.flachdach", so no floor is checked and no FloorInfo
        // is attached to the address.
        boolean floorRequired = !sapMapping.containsKey("nofloor." + ortterm.toLowerCase());
        if (floorRequired) {  // list of locations where no floor information is needed
            if ((term == null) || "".equals(term)) {
                errors.add("Gegenstand '" + loc.getTitle() + "': Es ist kein Stockwerk definiert");
                return null;
            }
            // Unmapped floors fall back to "59", the code seeded for "erdgeschoss".
            String floor = Util.expandString(sapMapping.getProperty("stockwerk." + term.toLowerCase(), "59"), "0", 5, true);
            floorinfo.setFloor(floor);
            info.setFloorInfo(floorinfo);
        }
        result.setLocationInfo(info);
        
        StringBuilder sb = new StringBuilder();
        // The description comes first; each later detail is added on its own labelled line only
        // when its attribute has a value.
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
     * Any exception during export or reading is caught and recorded, so the returned attachment
     * may have no content, name or type.
     */
    private Attachments createAttachment() throws DatatypeConfigurationException {
        Attachments result = new Attachments();
        try {
            CmsReport rep = new CmsReport();
            // Requests that all images be embedded in the exported PDF.
            rep.exportImages = CmsReport.ImageIntegration.ALL;
            PdfObservationExporter pdf = new PdfObservationExporter(rep, false);
            pdf.setObservations(observationIds);
            File folder = project.getTempfileLocation();
            // The date part is formatted in the project's time zone. The name without ".pdf" is
            // also the attachment name sent in the request.
            String filename = "OBS_Befund_" + Util.formatDate(new Date(), Util.DATE_ISO, project.getTimeZone()) + "_Beilage";
            fBefund = new File(folder, filename + ".pdf");
            pdf.exportToPdf(fBefund, rep, project.getUser());

            // The whole PDF is held in memory for the request.
            byte[] input_file = Files.readAllBytes(fBefund.toPath());

            // The raw PDF bytes: JAXB writes byte[] as Base64 itself.
            result.setBase64Content(input_file);
            result.setMimeType("application/pdf"); // Always application/pdf
            result.setName(filename);
            // Every attachment is sent with type "main".
            result.setType("main");
        } catch (Exception e) {
            // The stack trace goes to standard error, while the message in errors is what the user
            // sees.
            e.printStackTrace();
            errors.add("Der Befund konnte nicht erstellt werden: " + e.toString());
        }
        return result;
    }

    /**
     * Builds an empty SAAJ message, marshals the request straight into its body, optionally saves
     * a copy, then posts it. A SOAP fault is reported to the user and logged, and the method
     * returns null instead of throwing.
     */
    public CreateReportResponse sendReport(CreateReportRequest request) throws SOAPException, JAXBException {
        logger.fine("sending request: " + request.toString());
        MessageFactory factory = MessageFactory.newInstance();
        SOAPMessage msg = factory.createMessage();
        SOAPPart soapPart = msg.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();
        // A new JAXB context is built on every call.
        JAXBContext jaxbContext = JAXBContext.newInstance(CreateReportRequest.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        jaxbMarshaller.marshal(request, soapBody);
        // Finalizes the message after the body was changed, before it is written out or sent.
        msg.saveChanges();

        // In debug mode a copy of each outgoing message is written under the project's "soap"
        // folder. The name uses a timestamp and the header's GUID, so the request must have a
        // header.
        if (app.isDebugMode()) {
            File fld = new File(project.getProjectFolder(), "soap");
            fld.mkdirs();
            File f = new File(fld, "soapmsg_" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone())
               + "_" + request.getReportHeader().getCommunicationGUID() + ".xml");
            try {
                msg.writeTo(new FileOutputStream(f));
            } catch (IOException ex) {
                // Wrapped so that the method keeps only SOAP and JAXB exceptions in its signature.
                throw new SOAPException("unable to write file: " + ex.toString());
            }
        }
        
        SOAPConnectionFactory myFct = SOAPConnectionFactory.newInstance();
        SOAPConnection myCon = myFct.createConnection();
        // Blocks until the endpoint replies.
        SOAPMessage reply = myCon.call(msg, endpoint);
        SOAPBody replyBody = reply.getSOAPBody();
        CreateReportResponse response = null;
        // The fault's text goes to both an info dialog and the severe log, and response stays
        // null.
        if (replyBody.hasFault()) {
            String error = "";
            error += replyBody.toString() + "\n";
            error += replyBody.getFault().toString() + "\n";
            app.getDialog().showInfoMessageDialog(error, "Fehler bei der Datenübertragung");
            project.getLogger().severe("SOAP ERROR: " + error);
        } else {
            // process response only if received message does not contain faults
            JAXBContext context = JAXBContext.newInstance(CreateReportResponse.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The first child of the reply body is taken as the response element.
            response = (CreateReportResponse) unmarshaller.unmarshal(reply.getSOAPBody().getFirstChild());
            logger.fine("received response: " + response.toString());
        }

        return response;
    }
    
    /**
     * Returns the PDF from the most recent createAttachment, or null if none was started.
     */
    public File getBefundFile() {
        return fBefund;
    }
}
