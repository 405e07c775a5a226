// Stand-in for the client's (Wiener Wohnen) SAP report service "befundung", reached over SOAP 1.1
// by at.grid.themis.special.wrw.WienerWohnenSoapClient; the real service cannot be had here.
package standin.wrw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SOAP endpoint on loopback that reads each CreateReportRequest it is sent (header, positions,
 * Base64 attachments), checks it as the service's schema requires and answers a
 * CreateReportResponse built from it: the report id is derived from the communication GUID, every
 * position and attachment is acknowledged, a GUID sent before is answered as duplicate, missing
 * mandatory data as not processed. A request that is no CreateReportRequest gets a SOAP fault.
 * Start by hand: {@code java -cp <stubs jar> standin.wrw.BefundungService [port] [folder]}.
 */
public class BefundungService {

    public static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String NS_BEFUNDUNG = "http://www.wien.gv.at/befundung";
    static final String[] HEADER_FIELDS = {"CommunicationGUID", "OTFUUser", "PartnerID", "ReportingDate", "PONumber", "ReportStatus"};

    /** One attachment as received: name, MIME type and the decoded bytes. */
    public static class Attachment {
        public final String name;
        public final String mimeType;
        public final byte[] content;

        Attachment(String name, String mimeType, byte[] content) {
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    /** One request as received and the answer given to it. */
    public static class Report {
        public String communicationGUID;
        public String externalRefID;
        public String poNumber;
        public String reportID;
        public boolean processingOK;
        public boolean duplicate;
        public final List<String> positionRefs = new ArrayList<>();
        public final List<Attachment> attachments = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
    }

    private final HttpServer server;
    private final File folder;
    private final Set<String> guids = new HashSet<>();
    private final List<Report> received = Collections.synchronizedList(new ArrayList<>());

    private BefundungService(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1:port (0 = a free port); folder (may be null) keeps each request and attachment. */
    public static BefundungService start(int port, File folder) throws IOException {
        return new BefundungService(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint URL to enter in the program's SOAP settings. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/wrwsap_befundung/";
    }

    /** The reports received so far, oldest first. */
    public List<Report> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String answer;
        int status = 200;
        try {
            Document doc = parse(body);
            Element request = first(doc.getDocumentElement(), NS_BEFUNDUNG, "CreateReportRequest");
            if (!"POST".equals(ex.getRequestMethod()) || request == null) {
                throw new IllegalArgumentException("Keine CreateReportRequest Nachricht");
            }
            Report report = read(request);
            if (folder != null) {
                keep(report, body);
            }
            received.add(report);
            answer = response(report);
        } catch (Exception e) {
            status = 500;
            answer = fault(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Reads and checks the request; the GUID decides between new report and duplicate. */
    private Report read(Element request) {
        Report r = new Report();
        Element header = child(request, "ReportHeader");
        if (header == null) {
            r.errors.add("ReportHeader fehlt");
        } else {
            for (String f : HEADER_FIELDS) {
                if (text(header, f).isEmpty()) {
                    r.errors.add("Pflichtfeld " + f + " fehlt");
                }
            }
            r.communicationGUID = text(header, "CommunicationGUID");
            r.externalRefID = text(header, "ExternalRefID");
            r.poNumber = text(header, "PONumber");
        }
        for (Element pos : children(request, "ReportPositions")) {
            for (String f : new String[]{"PositionID", "FaultMainGroup", "FaultGroup", "FaultType", "RepairPeriod"}) {
                if (text(pos, f).isEmpty()) {
                    r.errors.add("Position " + text(pos, "ExternalRefPosID") + ": Pflichtfeld " + f + " fehlt");
                }
            }
            r.positionRefs.add(text(pos, "ExternalRefPosID"));
        }
        if (r.positionRefs.isEmpty()) {
            r.errors.add("Der Bericht enthält keine Positionen");
        }
        for (Element att : children(request, "Attachments")) {
            String name = text(att, "Name");
            String mime = text(att, "MimeType");
            byte[] content;
            try {
                content = Base64.getMimeDecoder().decode(text(att, "Base64Content"));
            } catch (IllegalArgumentException e) {
                r.errors.add("Anhang " + name + ": kein gültiger Base64 Inhalt");
                continue;
            }
            if ("application/pdf".equals(mime) && !new String(content, 0, Math.min(5, content.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                r.errors.add("Anhang " + name + " ist kein PDF Dokument");
            }
            r.attachments.add(new Attachment(name, mime, content));
        }
        synchronized (guids) {
            r.duplicate = r.errors.isEmpty() && !guids.add(r.communicationGUID);
        }
        r.processingOK = r.errors.isEmpty();
        if (r.processingOK) {
            CRC32 crc = new CRC32();
            crc.update(r.communicationGUID.getBytes(StandardCharsets.UTF_8));
            r.reportID = String.format("%010d", crc.getValue());
        }
        return r;
    }

    private String response(Report r) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element env = doc.createElementNS(NS_SOAP, "SOAP-ENV:Envelope");
        doc.appendChild(env);
        env.appendChild(doc.createElementNS(NS_SOAP, "SOAP-ENV:Header"));
        Element body = doc.createElementNS(NS_SOAP, "SOAP-ENV:Body");
        env.appendChild(body);
        Element resp = doc.createElementNS(NS_BEFUNDUNG, "ns2:CreateReportResponse");
        body.appendChild(resp);
        add(resp, "ProcessingOK", Boolean.toString(r.processingOK));
        add(resp, "IsDuplicate", Boolean.toString(r.duplicate));
        add(resp, "CommunicationGUID", r.communicationGUID == null ? "" : r.communicationGUID);
        add(resp, "ExternalRefID", r.externalRefID == null ? "" : r.externalRefID);
        if (r.reportID != null) {
            add(resp, "ReportID", r.reportID);
        }
        int n = 0;
        for (String e : r.errors) {
            info(resp, "E", ++n, e, null);
        }
        if (r.processingOK && !r.duplicate) {
            for (String ref : r.positionRefs) {
                info(resp, "S", ++n, "Position " + ref + " übernommen", ref);
            }
            for (Attachment a : r.attachments) {
                info(resp, "S", ++n, "Anhang " + a.name + " übernommen (" + a.content.length + " Bytes)", null);
            }
        }
        return write(doc);
    }

    private static void info(Element resp, String type, int number, String description, String ref) {
        Element i = resp.getOwnerDocument().createElement("ProcessingInfo");
        resp.appendChild(i);
        add(i, "Type", type);
        add(i, "ID", "BEFUNDUNG");
        add(i, "Number", String.format("%03d", number));
        add(i, "Description", description);
        if (ref != null) {
            add(i, "ExternalRefPosID", ref);
        }
    }

    private static String fault(String message) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element env = doc.createElementNS(NS_SOAP, "SOAP-ENV:Envelope");
            doc.appendChild(env);
            Element body = doc.createElementNS(NS_SOAP, "SOAP-ENV:Body");
            env.appendChild(body);
            Element fault = doc.createElementNS(NS_SOAP, "SOAP-ENV:Fault");
            body.appendChild(fault);
            add(fault, "faultcode", "SOAP-ENV:Client");
            add(fault, "faultstring", message);
            return write(doc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void keep(Report r, byte[] body) throws IOException {
        folder.mkdirs();
        String base = r.communicationGUID == null || r.communicationGUID.isEmpty() ? "request" + System.currentTimeMillis() : r.communicationGUID;
        Files.write(new File(folder, base + ".xml").toPath(), body);
        for (Attachment a : r.attachments) {
            String ext = "application/pdf".equals(a.mimeType) ? ".pdf" : ".bin";
            Files.write(new File(folder, base + "_" + a.name.replaceAll("[\\\\/:]", "-") + ext).toPath(), a.content);
        }
    }

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        return b.parse(new java.io.ByteArrayInputStream(body));
    }

    private static String write(Document doc) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        e.setTextContent(text);
        parent.appendChild(e);
    }

    /** The first element of that namespace and local name at or below e. */
    private static Element first(Element e, String ns, String local) {
        if (local.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI())) {
            return e;
        }
        NodeList l = e.getElementsByTagNameNS(ns, local);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    private static List<Element> children(Element e, String local) {
        List<Element> result = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element e, String local) {
        List<Element> l = children(e, local);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String text(Element e, String local) {
        Element c = child(e, local);
        return c == null ? "" : c.getTextContent().trim();
    }

    /** Runs the service until the process ends: args [port (0 = free)] [folder for received requests]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = args.length > 1 ? new File(args[1]) : null;
        BefundungService s = start(port, folder);
        System.out.println("Befundung stand-in listening: " + s.getUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
