/*
 * Builds and hands off e-mails about observations of the open project. One instance is set up
 * through chained setters for HTML mode, direct delivery, subject and body templates and
 * recipients. The observation send methods fill the templates through the shared Placeholder, or
 * render the observation, and pass everything to sendMail. sendMail either sends through the
 * configured EmailSendThread after authentication, or saves an .eml file in the project temp
 * folder and opens it with the desktop's default handler. sendSelectedObservations builds a
 * MimeMessage itself from the current selection, with either an inline HTML table or a PDF report
 * attached, and opens it through openInMailProgram.
 */
package at.grid.themis.application.communication.email;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.PdfContentHeaderProject;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.PdfContentTitle;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.themis.ontology.util.EmailSendThread;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailException;

public class ThemisEmailSender {

    /**
     * Both references are taken once, when the sender is created, so this instance keeps the
     * project that was open at that moment.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    // Message
    private boolean asHtml = false;
    /**
     * When true, sendMail authenticates and sends the message itself; when false it writes an .eml
     * file and leaves sending to the user's mail program.
     */
    boolean directDelivery = false;
    /**
     * Subject and body are templates: they go through placeholder.apply before use, and the
     * #!#-delimited tokens are left for that call to handle.
     */
    String subject = "THEMIS (#!#Projekttitel#!#)";
    String body = "Diese E-Mail wurde von THEMIS gesendet:\n\nProjekt: #!#Projekttitel#!# (#!#Projektdatei#!#)\n\nGegenstand: #!#G.Titel#!#\n#!#G.Attribute#!#\n\nBeobachtung: #!#B.Titel#!#\n#!#B.Attribute#!#";
    /**
     * A single Placeholder, built with a null argument, is reused for every subject and body
     * filled by this instance.
     */
    Placeholder placeholder = new Placeholder(null);
    /**
     * Recipients only accumulate: duplicates are kept and the list is never cleared, so a reused
     * instance also sends to every earlier recipient; only sendMail reads it.
     */
    ArrayList<String> recipients = new ArrayList<>();


    /**
     * The setters return this for chaining; the two flag setters only switch a flag on and offer
     * no way back.
     */
    public ThemisEmailSender setAsHtml() {
        this.asHtml = true;
        return this;
    }

    public ThemisEmailSender setDirectDelivery() {
        this.directDelivery = true;
        return this;
    }

    public ThemisEmailSender setSubjectTemplate(String s) {
        subject = s;
        return this;
    }

    public ThemisEmailSender setBodyTemplate(String b) {
        body = b;
        return this;
    }

    public ThemisEmailSender addRecipient(String address) {
        recipients.add(address);
        return this;
    }

    public ThemisEmailSender addRecipients(List<String> addresses) {
        recipients.addAll(addresses);
        return this;
    }

    public void sendObservations(List<Long> ids, ProgressHandler ph) {
        if (!this.project.isOpen()) return;
    }

    /**
     * If the element cannot be loaded, location and history are null too, and the templates are
     * filled with null elements rather than aborting.
     */
    public void sendObservationWithTemplate(long id, ProgressHandler ph) {
        if (!this.project.isOpen()) return;
        CmsObservation o = (CmsObservation) this.project.loadElement(id, this.project.getUser());

        // Vorlage erzeugen
        CmsLocation l = o == null ? null : o.getLocation();
        CmsHistory h = o == null ? null : o.getLatestHistory();
        // Subject and body are filled from the same location, observation and latest history, so
        // their tokens refer to the same data; the HTML wrap below is applied to the body only.
        String subjectFilled = this.placeholder.apply(subject, l, o, h, null);
        String bodyFilled = this.placeholder.apply(body, l, o, h, null);

        // Evtl. als HTML
        if (this.asHtml) bodyFilled = this.createHtml(bodyFilled);

        // Versenden
        this.sendMail(subjectFilled, bodyFilled, null, null);
    }

    /**
     * Only the subject comes from the template here; the body is a fixed intro line followed by
     * the observation rendered as HTML or as text, depending on asHtml.
     */
    public void sendObservation(long id, ProgressHandler ph) {
        if (!this.project.isOpen()) return;

        // Beobachtung laden
        CmsObservation o = (CmsObservation)project.loadElement(id, project.getUser());

        // E-Mail automatisch erzeugen
        String msgSubject = this.placeholder.apply(subject, o.getLocation(), o, o.getLatestHistory(), null);
        String msgBody;
        if (this.asHtml)
            msgBody = "<p>Diese Nachricht wurde aus THEMIS erzeugt</p>" + o.toHtml();
        else
            msgBody = "Diese Nachricht wurde aus THEMIS erzeugt\n\n" + o.toString("", "\n", true);
        // The location's plan snippet goes first, then the files of the latest uploads; null or
        // non-file entries are dropped later in sendMail instead of here.
        ArrayList<File> msgAttachments = new ArrayList<>();
        msgAttachments.add(o.getLocation().createPlanSnippetFile());
        for (UploadItem item : o.getLatestUploads(true))
            msgAttachments.add(item.getFile());

        // Header Felder
        Properties mailHeader = new Properties();
        // Summary and location title also travel as extra mail headers, next to the subject and
        // body.
        mailHeader.setProperty("Summary", o.getSummary());
        mailHeader.setProperty("Component", o.getLocation().getTitle());

        // Versenden
        this.sendMail(msgSubject, msgBody, msgAttachments, mailHeader);
    }

    /**
     * The EmailSendThread comes from the application settings, and both sending modes configure it
     * the same way before they split.
     */
    private void sendMail(String msgSubject, String msgBody, ArrayList<File> msgAttachments, Properties mailHeader) {
        EmailSendThread email = app.getSettings().getEmailSender();
        if (this.asHtml) email.setMessageType("text/html");
        for (String recipient : recipients)
            email.addRecipient(recipient);
        // The sender's own From address is set as BCC, so the sender keeps a copy of every
        // message.
        email.setBcc(email.getFrom());
        if (msgAttachments != null) {
            for (File f : msgAttachments) {
                // A null entry, or a path that is not an existing regular file, is skipped without
                // an error, so a missing snippet does not stop the mail.
                if (f == null || !f.isFile()) continue;
                email.addAttachment(f);
            }
        }
        email.addMailHeader(mailHeader);
        email.setSubject(msgSubject).setMessage(msgBody);

        // E-Mail versenden
        if (this.directDelivery) {
            // If authentication fails the method returns silently: nothing is sent and there is no
            // fall back to the mail-client path.
            if (!MailAuthenticator.getInstance().authenticate()) return;
            email.setAuthentication(MailAuthenticator.getInstance().getPasswordAuthentication()).send2(false);
        }

        // E-Mail-Client nutzen
        else {
            // The file name is the current time in the DATETIME_FILE format, so two sends within
            // the same formatted timestamp write to the same .eml file.
            File folder = this.project.getTempfileLocation();
            String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, this.project.getTimeZone());
            File f = new File(folder, filename + ".eml");
            // Any earlier file of that name is deleted first, so the isFile check below can only
            // succeed if saveToFile actually wrote this message.
            f.delete();
            email.saveToFile(f);
            // One dialog means the file could not be written; the other means it was written but
            // the desktop could not open it.
            if (f.isFile()) {
                Desktop dt = Desktop.getDesktop();
                try {
                    dt.open(f);
                } catch (IOException ex) {
                    app.getDialog().showErrorDialog("E-Mail konnte nicht geladen werden.");
                }
            }
            else {
                app.getDialog().showErrorDialog("E-Mail konnte nicht erstellt werden.");
            }
        }
    }

    /**
     * Erstellt aus den selektierten Beobachtungen eine E-Mail und öffnet sie im Mail-Programm
     */
    public void sendSelectedObservations(ProgressHandler p, String... recipients) throws EmailException, IOException, FileNotFoundException, MessagingException {
        // The recipients come only from the varargs; the recipients field and directDelivery play
        // no part here, and asHtml only picks the body format.
        if (!this.project.isOpen()) return;
        
        // Selektierte Beobachtungen laden
        ArrayList<Long> obsIds = this.project.getSelectionManager().getSelectedObservationIds();
        // With no selection, or an empty one, the method returns without building or opening a
        // message.
        if (obsIds == null || obsIds.isEmpty()) return;

        // Betreff
        String subject = placeholder.apply(this.subject);
        
        // E-Mail Objekt
        Properties props = new Properties();
        // The session only serves to build and serialize the message; nothing here connects to an
        // SMTP server.
        props.setProperty("mail.transport.protocol", "smtp");
        Session mailSession = Session.getDefaultInstance(props, null);
        MimeMessage message = new MimeMessage(mailSession);
        // X-Unsent set to 1 makes many mail clients open the .eml file as a draft that can still
        // be edited and sent.
        message.setHeader("X-Unsent", "1");
        message.setSubject(subject);
        // The varargs are joined into one comma-separated address list, for example "a@x,b@y".
        message.setRecipients(Message.RecipientType.TO, String.join(",", Arrays.asList(recipients)));

        // Body
        MimeMultipart multipart = new MimeMultipart();      
        
        // HTML mode embeds everything in a single HTML part with base64 images; text mode sends a
        // short note and attaches a generated PDF report.
        if(this.asHtml) {
            // HTML Mail in Body rendern
            MimeBodyPart body = new MimeBodyPart();
            String html = this.createHtml(obsIds);
            body.setContent(html, "text/html");
            multipart.addBodyPart(body);
            
        } else {
            // Text in Mail Body
            MimeBodyPart body = new MimeBodyPart();
            body.setContent("Anhang beachten!", "text/plain");
            multipart.addBodyPart(body);
            
            // PDF Report erstellen
            File pdfFile = this.createPdfReport(obsIds);
    
            // Anhang (PDF) erstellen
            DataSource source = new FileDataSource(pdfFile);
            MimeBodyPart pdfBodyPart = new MimeBodyPart();
            pdfBodyPart.setDataHandler(new DataHandler(source));
            pdfBodyPart.setFileName(pdfFile.getName());
    
            multipart.addBodyPart(pdfBodyPart);
        }
        
        // Body zu Nachricht
        message.setContent(multipart);
        
        // In Mail Client
        openInMailProgram(p, message);
    }  

    
    /**
     * Speichert die Mail als .eml-Datei und öffnet sie im Standard-Mail-Programm
     * @param p 
     * @param email
     * @throws FileNotFoundException
     * @throws IOException
     * @throws MessagingException
     */
    public void openInMailProgram(ProgressHandler p, MimeMessage email) throws FileNotFoundException, IOException, MessagingException {
        
        // The .eml file uses the same timestamp naming as sendMail; FileOutputStream overwrites
        // any file that already has that name.
        File folder = this.project.getTempfileLocation();
        String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, this.project.getTimeZone());
        File file = new File(folder, filename + ".eml");
        
        // File erstellen        
        try(FileOutputStream fos = new FileOutputStream(file)) {
            // try-with-resources closes the stream before the file is opened, so the mail program
            // reads the complete message.
            email.writeTo(fos);
        }

        // Mail laden
        Desktop dt = Desktop.getDesktop();
        // Failures while writing or opening are thrown to the caller, unlike sendMail, which shows
        // error dialogs.
        dt.open(file);
    }
    
    /**
     * Erstellt einen PDF Report für die übergebenen Beobachtungen
     * @param obsIds
     * @return 
     */
    private File createPdfReport(ArrayList<Long> obsIds) {
        // Temp Verzeichnis
        File folder = this.project.getTempfileLocation();
        // The report file is named after the current time, with a .pdf extension, in the project
        // temp folder.
        String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, this.project.getTimeZone());
        File file = new File(folder, filename + ".pdf");
        
        // Report erzeugen
        CmsReport rep = new CmsReport();
        // The default layout from the settings is loaded first, then set to cover the selection
        // with all images exported.
        rep.setReportFromXml(app.getSettings().getDefaultReportLayout());
        rep.contentType = CmsReport.Content.SELECTION;
        rep.exportImages = CmsReport.ImageIntegration.ALL;
                
        // Inhalt
        rep.templatePdfLayout.add(new PdfContentTitle());
        rep.templatePdfLayout.add(new PdfContentHeaderProject());
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontrollen und Feststellungen"));
        rep.templatePdfLayout.add(new PdfContentStandardTable());
        
        // Report generieren
        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        // The IDs are handed to the exporter before export; the file object is returned either
        // way, without checking that export succeeded.
        pdf.setObservations(obsIds);
        pdf.exportToPdf(file, rep, project.getUser());
        
        return file;
    }

    /**
     * Bettet den Text in ein HTML-Dokument ein; Zeilenumbrüche bleiben per &lt;pre&gt; erhalten
     */
    public String createHtml(String txt) {
        // The pre tag keeps the line breaks and spacing of a plain-text template, so a text body
        // renders in the same layout as HTML.
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<style>");
        sb.append("" +
                "table {\n" +
                "  width: 100%;\n" +
                "  text-align: left;\n" +
                "  border-spacing: 0px;\n" +
                "}\n" +
                "td, th {\n" +
                "  border: 1px solid;\n" +
                "  padding: 4px 8px;\n" +
                "  vertical-align: top;\n" +
                "}");
        sb.append("</style>");
        sb.append("<body>");
        sb.append("<pre>");
        sb.append(txt);
        sb.append("</pre>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    /**
     * Rendert ein visuell ansprechendes HTML File aus übergebenen
     * BeobachtungsIDs
     *
     * @param obsIds
     * @return
     */
    private String createHtml(ArrayList<Long> obsIds) {

        // Nicht zu rendernde Attribute definieren
        ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<>();
        // The donedate and type attributes are left out of each observation's attribute text.
        ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
        ignoreAtts.add(app.getSettings().getObservationAttribute("type"));

        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<style>");
        sb.append("" +
                "table {\n" +
                "  width: 100%;\n" +
                "  text-align: left;\n" +
                "  border-spacing: 0px;\n" +
                "}\n" +
                "td, th {\n" +
                "  border: 1px solid;\n" +
                "  padding: 4px 8px;\n" +
                "  vertical-align: top;\n" +
                "}");
        sb.append("</style>");
        sb.append("<body>");
        sb.append("Diese E-Mail wurde aus THEMIS erzeugt:<br><br><br>");
        sb.append("<table>");

        // Tabellenkopf
        sb.append("<tr style=\"background-color: lightgrey;\">");
        sb.append("<th>Pos</th>");
        sb.append("<th>Gegenstand/Plan, Beobachtung</th>");
        sb.append("<th>Datum</th>");
        sb.append("<th>Plan</th>");
        sb.append("<th>Status</th>");
        sb.append("</tr>");


        // Daten rendern
        for (Long id : obsIds) {
            // Each observation is expected to have a location as the first element of its
            // "location" relation, and that location a plan as the first element of its "plan"
            // relation.
            CmsObservation o = (CmsObservation) project.loadElement(id, project.getUser());
            CmsLocation l   = (CmsLocation)o.getRelationAttribute("location").getElementByIndex(0).getElement();
            CmsPlan     p   = (CmsPlan)l.getRelationAttribute("plan").getElementByIndex(0).getElement();

            // Beobachtungsdaten (Zeilen)
            sb.append("<tr>");
            sb.append("<td style=\"width: 50px; text-align: center\">");
            // For example, location number 3 and observation number 12 give the position "3.12".
            sb.append(l.getAttributeValue("number") + "." + o.getAttributeValue("number")); // Nummer Bauteil . Nummer Beobachtung
            sb.append("</td>");
            sb.append("<td>");
            sb.append("<b>" + l.getTitle() + " / " + p.getTitle() + ", " + o.getTitle() + "</b>"); // Bauteil / Plan, Beobachtungstitel
            sb.append("<br>");
            sb.append("<br>");
            // Attribute lines are separated by br tags so that they stay on separate lines in the
            // HTML cell.
            sb.append(o.toStringWithIgnore("<br>", "<br>", false, ignoreAtts)); //Attributsbeschreibung
            sb.append("</td>");
            sb.append("<td style=\"width: 200px;\">"); // Datum
            sb.append("</td>");
            sb.append("<td style=\"width: 250px; text-align: center\">"); // Plan Snippet

            // The snippet is looked up as "<locationId>_300.jpg" in the plan-snippet folder, so id
            // 42 gives "42_300.jpg"; if it is missing or unreadable the cell stays empty.
            String sImg = "";
            //Load Plan snipped into Image
            File snipped = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), l.getId() + "_" + 300 + ".jpg");
            if(snipped.exists()){
                try {
                    byte[] bytes = Base64.getEncoder().encode(FileUtils.readFileToByteArray(snipped));
                    // Base64 output is pure ASCII, so converting it to a String with US_ASCII
                    // loses nothing; the data URI places the image inside the mail itself.
                    String b64 = new String(bytes, StandardCharsets.US_ASCII);
                    sImg = "<img width=\"250px\" src=\"data:image/jpg;base64, " + b64 + "\"/>";
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            sb.append(sImg);
            sb.append("</td>");
            sb.append("<td style=\"width: 200px;\">"); // Status
            sb.append("</td>");
            sb.append("</tr>");

            // Anhänge (Bilder)
            String img = "";
            // Files from every history of the observation are collected, not only the latest, and
            // each is embedded as a 200px-high JPEG data URI regardless of its real type.
            for (CmsElementSummary s : o.getRelationAttribute("histories").getElements()) {
                if(s == null)
                    continue;
                CmsHistory h = (CmsHistory) s.getElement();

                for (UploadItem item : h.getUploadAttribute("files").getAllUploadItems()) {
                    if(item == null)
                        continue;
                    File file = item.getFile();
                    // Files that are gone or cannot be read are skipped; read errors are only
                    // printed, so the remaining images are still embedded.
                    if (file.exists()) {
                        //b64 enkodieren
                        try {
                            byte[] bytes = Base64.getEncoder().encode(FileUtils.readFileToByteArray(file));
                            String b64 = new String(bytes, StandardCharsets.US_ASCII);
                            img = img + "<img style=\"padding-right: 10px;\" height=\"200px\" src=\"data:image/jpg;base64, " + b64 + "\"/>";

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            // The image row is added only if at least one file was encoded, so observations
            // without images take a single row.
            if (!img.trim().isEmpty()) {
                sb.append("<tr>");
                sb.append("<td colspan=\"5\">");
                sb.append(img);
                sb.append("</td>");
                sb.append("</tr>");
            }

        }

        // Tabellenfuß
        sb.append("</table>");
        sb.append("<br><br>");
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
    }
}
