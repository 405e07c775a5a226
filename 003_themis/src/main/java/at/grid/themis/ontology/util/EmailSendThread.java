/*
 * Collects the pieces of one email in mutable fields (recipients, cc, a single bcc string, server,
 * port, encryption mode, credentials, headers, body and its MIME type, attached files) through
 * setters that return the same instance so calls chain. applyObservation and
 * applyObservationsAsStandardEmail fill body, attachments and headers from project observations,
 * substituting placeholders in a subject and body that must already be set. Two builders turn the
 * fields into a message: createMail builds a commons-email MultiPartEmail that send delivers, and
 * createEmail2 builds a JavaMail MimeMessage used by send2 and saveToFile. Failures are logged,
 * shown in a dialog unless suppressed, and on some paths kept as text in error.
 */
package at.grid.themis.ontology.util;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

/**
 * Extends nothing, so every send runs synchronously on the calling thread; an instance is meant to
 * be filled, then built or sent.
 */
public class EmailSendThread {

    //Vars
    ArrayList<String> recipients = new ArrayList<>();
    ArrayList<String> cc = new ArrayList<>();
    /**
     * Held as one string: createMail adds it whole, while createEmail2 parses it and keeps only
     * the first address.
     */
    String bcc;
    String smtp;
    int port;
    /**
     * Compared against TLS and SSL; any other value, including the default 0, leaves the
     * connection unencrypted in both builders.
     */
    int encryption;
    String from;
    String subject;
    String message;
    String messageType = "text/plain";
    ArrayList<File> attachments = new ArrayList<>();
    /**
     * Second credential form; createMail uses it only when authentication is null, and
     * createEmail2 never reads it.
     */
    String  authpwd     = null;
    String  authuser    = null;
    /**
     * Takes precedence over authuser/authpwd in createMail and is the only credential createEmail2
     * turns into a session authenticator.
     */
    PasswordAuthentication authentication;
    /**
     * Every string property becomes a message header in both builders; a later entry with the same
     * key replaces an earlier one.
     */
    Properties mailHeader = new Properties();
    /**
     * Only createEmail2 reads this; createMail attaches every file as a named attachment
     * regardless.
     */
    boolean inlineImage = false;
    boolean directDelivery = false;
    /**
     * Stays null until createMail or the instance send fails; no method resets it.
     */
    String error = null;

    //Encryption
    public final static int TLS = 1;
    public final static int SSL = 2;

    //-------------------------------------- API -------------------------------------------------
    public EmailSendThread(){}
    public EmailSendThread(String betreff, String msg){
        this.subject    = betreff;
        this.message    = msg;
    }

    //Setters
    public EmailSendThread setSubject(String subj){
        this.subject = subj;
        return this;
    }
    public EmailSendThread setMessage(String msg){
        this.message = msg;
        return this;
    }
    public EmailSendThread addRecipient(String to){
        this.recipients.add(to);
        return this;
    }
    public EmailSendThread addRecipientCC(String to){
        this.cc.add(to);
        return this;
    }
    public EmailSendThread setBcc(String bcc){
        this.bcc = bcc;
        return this;
    }
    public EmailSendThread setFrom(String from){
        this.from = from;
        return this;
    }
    public EmailSendThread setAuthentication(String user, String pwd){
        this.authuser = user;
        this.authpwd  = pwd;
        return this;
    }
    public EmailSendThread setAuthentication(PasswordAuthentication authentication){
        this.authentication = authentication;
        return this;
    }
    public EmailSendThread setServer(String server, int port, int encryption){
        this.smtp = server;
        this.port = port;
        this.encryption = encryption;
        return this;
    }
    public EmailSendThread setMessageTypePlain(){
        return setMessageType("text/plain");
    }
    public EmailSendThread setMessageTypeHtml(){
        return setMessageType("text/html");
    }
    public EmailSendThread setMessageType(String t){
        this.messageType = t;
        return this;
    }
    //getter
    public String getBcc(){
        return this.bcc;
    }
    public String getSmtp(){
        return this.smtp;
    }
    public int getPort(){
        return this.port;
    }

    public int getEncryption(){
        return this.encryption;
    }

    public String getFrom(){
        return this.from;
    }

    public String getSubject(){
        return this.subject;
    }

    //attachements:
    public EmailSendThread addAttachment(File file)
    {
        this.attachments.add(file);
        return this;
    }

    //Mail-Header:
    /**
     * adds mail headers. null values will not be added to the email
     */
    public EmailSendThread addMailHeader(Properties props){
        if (props != null){
            // putAll overwrites headers already stored under the same keys.
            this.mailHeader.putAll(props);
        }
        return this;
    }
    public EmailSendThread addMailHeader(String key, String val){
        // Properties rejects a null key or value with a NullPointerException; repeating a key
        // replaces the earlier value.
        mailHeader.setProperty(key, val);
        return this;
    }
    public EmailSendThread setImagesInline(){
        return setImagesInline(true);
    }
    public EmailSendThread setImagesInline(boolean flg){
        this.inlineImage = flg;
        return this;
    }
    public EmailSendThread setAsHtml()
    {
        return setAsHtml(true);
    }
    public EmailSendThread setAsHtml(boolean flg)
    {
        // Same effect as setMessageTypeHtml or setMessageTypePlain, overwriting any type set
        // before.
        return setMessageType(flg ? "text/html" : "text/plain");
    }
    public EmailSendThread setDirectDelivery()
    {
        return setDirectDelivery(true);
    }
    public EmailSendThread setDirectDelivery(boolean flg)
    {
        this.directDelivery = flg;
        return this;
    }

    //-------------------------------------- Actions ---------------------------------------------
    /**
     * applies a project observation to the email contents
     * - replaces placeholders in subject and body
     * - attaches files
     * - sets mail headers
     */
    public EmailSendThread applyObservation(long id)
    {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Returns null instead of this when no project is open, so a chained call on the result
        // fails.
        if (!project.isOpen()){
            return null;
        }
        Placeholder placeholder = new Placeholder(null);

        // The loaded element is cast unchecked; an id of another element type throws
        // ClassCastException.
        CmsObservation o = (CmsObservation) project.loadElement(id, project.getUser());
        // Placeholders are replaced in the current subject and body, so setSubject and setMessage
        // must be called before this.
        this.subject    = placeholder.apply(subject, o.getLocation(), o, null, null);
        this.message    = placeholder.apply(message, o.getLocation(), o, null, null);
        ArrayList<File> list = new ArrayList<>();
        File fld = project.getTempfileLocation();

        //Plan-Ausschnitt:
        File planOrig   = o.getLocation().createPlanSnippetFile();
        // The snippet is copied to a fixed name in the project's temp folder, so repeated calls
        // overwrite the same file and the attachment is always named planausschnitt.jpg.
        File plan       = new File(fld, "planausschnitt.jpg");
        try {
            Util.copy(planOrig, plan);
            addAttachment(plan);
        } catch (IOException ex) {
            // A failed copy only prints the stack trace; the email continues without the plan
            // image.
            ex.printStackTrace();
        }

        //History:
        for (UploadItem item : o.getLatestUploads(true)){
            addAttachment(item.getFile());
        }

        //mail header:
        addMailHeader("Summary", o.getSummary());
        addMailHeader("Component", o.getLocation().getTitle());
        addMailHeader("Observation-UUID", o.getUUIDasString());
        return this;
    }

    /**
     * creates a standard html email layout listing the given observations.
     */
    public EmailSendThread applyObservationsAsStandardEmail(ArrayList<Long> obsIds)
    {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Same guard as applyObservation: null is returned when the project is closed.
        if (!project.isOpen()){
            return null;
        }
        Placeholder placeholder = new Placeholder(null);

        //Attributes to ignore:
        ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<>();
        // Attributes in this list are left out of the per-observation listing written by
        // toStringWithIgnore.
        ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
        ignoreAtts.add(app.getSettings().getObservationAttribute("type"));

        //start writing the layout:
        StringBuilder sb = new StringBuilder();
        // Builds one self-contained HTML page with a five-column table, all images embedded as
        // data URIs so no attachment is needed.
        sb.append("<html>");
        sb.append("<style>");
        sb.append("table {\n" +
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

        //table header:
        sb.append("<tr style=\"background-color: lightgrey;\">");
        sb.append("<th>").append("Pos").append("</th>");
        sb.append("<th>").append("Gegenstand/Plan, Beobachtung").append("</th>");
        sb.append("<th>").append("Datum").append("</th>");
        sb.append("<th>").append("Plan").append("</th>");
        sb.append("<th>").append("Status").append("</th>");
        sb.append("</tr>");

        for (Long id : obsIds){
            // Location and plan are each taken as the first element of their relation attribute.
            CmsObservation o = (CmsObservation) app.getProject().loadElement(id, app.getProject().getUser());
            CmsLocation l = (CmsLocation) o.getRelationAttribute("location").getElementByIndex(0).getElement();
            CmsPlan p = (CmsPlan) l.getRelationAttribute("plan").getElementByIndex(0).getElement();
            sb.append("<tr>");
            //pos
            sb.append("<td style=\"width: 50px; text-align: center\">");
            sb.append(o.getFullNumber());
            sb.append("</td>");
            //Objekt
            sb.append("<td>");
            sb.append("<b>").append(l.getTitle()).append(" / ").append(p.getTitle()).append(", ").append(o.getTitle()).append("</b>");
            sb.append("<br>");
            sb.append("<br>");
            // Attribute lines are written as name, ": ", value, separated by HTML line breaks.
            sb.append(o.toStringWithIgnore(": ", "<br>", true, ignoreAtts));
            sb.append("</td>");
            //Datum
            sb.append("<td style=\"width: 200px;\">");

            sb.append("</td>");
            //Plan
            sb.append("<td style=\"width: 250px; text-align: center\">");
            // The cell stays empty when the 250-pixel snippet is missing or cannot be read.
            String sImg = "";
            File snipped = l.getPlanSnippetFile(250);
            if (snipped != null && snipped.exists()){
                try {
                    // Base64 output is plain ASCII, so decoding it with US_ASCII is exact; every 3
                    // bytes become 4 characters, so a 30,000-byte image adds 40,000 characters to
                    // the HTML.
                    byte[] bytes = Base64.getEncoder().encode(FileUtils.readFileToByteArray(snipped));
                    String b64 = new String(bytes, StandardCharsets.US_ASCII);
                    sImg = "<img width=\"250px\" src=\"data:image/jpg;base64, " + b64 + "\"/>";
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }    
            sb.append(sImg);
            sb.append("</td>");
            //Status
            sb.append("<td style=\"width: 200px;\">");

            sb.append("</td>");
            sb.append("</tr>");

            //embed the history images in an extra row:
            String img = "";
            // Every readable upload of every history is appended to one string of 200-pixel-high
            // images; null summaries and null upload items are skipped.
            for (CmsElementSummary s : o.getRelationAttribute("histories").getElements()){
                if (s == null){
                    continue;
                }
                CmsHistory h = (CmsHistory) s.getElement();
                for (UploadItem item : h.getUploadAttribute("files").getAllUploadItems()){
                    if (item == null){continue;}
                    File file = item.getFile();
                    if (file.exists()){
                        try {
                            byte[] bytes = Base64.getEncoder().encode(FileUtils.readFileToByteArray(file));
                            String b64 = new String(bytes, StandardCharsets.US_ASCII);
                            img += "<img style=\"padding-right: 10px;\" height=\"200px\" src=\"data:image/jpg;base64, " + b64 + "\"/>";
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // The extra row spanning all five columns is written only when at least one image was
            // encoded.
            if (!img.trim().isEmpty()){
                sb.append("<tr>");
                sb.append("<td colspan=\"5\">");
                sb.append(img);
                sb.append("</td>");
                sb.append("</tr>");
            }

        }
        sb.append("</table>");
        sb.append("<br><br>");
        sb.append("</body>");
        sb.append("</html>");

        String html = sb.toString();
        //apply placeholders (mostly for the subject)
        this.subject    = placeholder.apply(subject);
        this.message    = html;

        return this;
    }

    /**
     * Writes the createEmail2 message in MIME format to f and returns f even when building or
     * writing failed, so the return value tells nothing about success.
     */
    public File saveToFile(File f){

        // Null when building the message fails; nothing is written then.
        MimeMessage email = createEmail2();

        if (email != null){
            try (FileOutputStream fos = new FileOutputStream(f)){
                email.writeTo(fos);
            } catch (IOException | MessagingException ex) {
                ex.printStackTrace();
                // This path always shows the error dialog; there is no flag to suppress it.
                ThemisApplication.getInstance().getDialog().showErrorDialog("E-Mail kann nicht erstellt werden: " + ex.getMessage());
            }
        }
        return f;
    }

    /**
     * Returns true only when commons-email accepted the message; ignoreError suppresses only the
     * dialog and stack trace, while the log warning is always written.
     */
    public boolean send(boolean ignoreError){

        // Sending email
        MultiPartEmail email = createMail(ignoreError);
        try {
            // createMail has already recorded the error and warned when it returns null, so
            // nothing more is reported here.
            if (email == null) {
                return false;
            }
            email.send();
            return true;
        }catch (EmailException ex){
            // Kept so callers that suppressed the dialog can still read the cause through
            // getError.
            error = "Fehler beim Senden des Email: " + ex.getMessage();
            if (!ignoreError){
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Senden der Email. Bitte \u00fcberpr\u00fcfen Sie Ihre Internetverbindung, sowie Ihre Email Konfiguration in den Systemeinstellungen.\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Fehler beim Senden des Emails: " + ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Sends the JavaMail message of createEmail2 instead of the commons-email mail (API of 021).
     */
    public boolean send2(boolean ignoreError){
        // Overload resolution picks the static send(MimeMessage), so the JavaMail path is used and
        // the error field is not updated on failure.
        return send(createEmail2(), ignoreError);
    }

    /**
     * Same reporting as the instance send, but static, so it cannot record the failure in error.
     */
    public static boolean send(MultiPartEmail email, boolean ignoreError){

        try {
            if (email == null){
                return false;
            }
            email.send();
            return true;
        }catch (EmailException ex){
            if (!ignoreError){
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Senden des Emails. Bitte \u00fcberpr\u00fcfen Sie Ihre Internetverbindung, sowie Ihre Email Konfiguration in den Systemeinstellungen.\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Fehler beim Senden des Emails: " + ex.getLocalizedMessage());
            return false;
        }
    }

    public static boolean send(MimeMessage email, boolean ignoreError){
        if (email != null){
            try {
                // Transport.send connects with the session stored in the message, including the
                // authenticator set up by createEmail2.
                Transport.send(email);
                return true;
            }catch (MessagingException ex){
                if (!ignoreError){
                    ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Senden des Emails. Bitte \u00fcberpr\u00fcfen Sie Ihre Internetverbindung, sowie Ihre Email Konfiguration in den Systemeinstellungen.\nFehler: " + ex.getMessage());
                    ex.printStackTrace();
                }
                ThemisLogger.logger.warning("Fehler beim Senden des Emails: " + ex.getLocalizedMessage());
            }
            return false;
        }
        return false;
    }

    /**
     * creates a mail. returns null on error
     */
    public MultiPartEmail createMail(boolean ignoreError){
        // Any exception while building, such as an invalid address or unreadable setting, lands in
        // the catch below and yields null.
        try {
            MultiPartEmail email = new MultiPartEmail();

            //Encryption
            email.setSmtpPort(port);
            // No default branch: only 1 or 2 change the transport, anything else sends over plain
            // SMTP on the given port.
            switch (encryption){
                case TLS:
                    email.setTLS(true);
                    break;
                case SSL:
                    email.setSSL(true);
                    break;
            }

            //user name & pwd:
            if (authentication != null){
                email.setAuthentication(authentication.getUserName(), authentication.getPassword());
            }else if (authuser != null){
                email.setAuthenticator(new DefaultAuthenticator(authuser, authpwd));
            }

            //if Debug
            if (ThemisApplication.getInstance().isDebugMode()){
                email.setDebug(true);
            }

            //generelle Werte +Mailheaders
            email.setHostName(smtp);
            email.setFrom(from);
            email.setSubject(subject);
            // Headers are added after the subject; their order follows the Properties key set, not
            // insertion.
            for (String headerKey : mailHeader.stringPropertyNames()) email.addHeader(headerKey, mailHeader.getProperty(headerKey));

            //Dateianhängen
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The body is the first part and each file follows as its own part named after the
            // file, so recipients see the files as attachments.
            messageBodyPart.setContent(message, messageType);
            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            for (File f : attachments){
                messageBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(f);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(f.getName());
                multipart.addBodyPart(messageBodyPart);
            }
            // The multipart built here replaces whatever content commons-email would otherwise
            // create for the message.
            email.setContent(multipart);

            //Empfänger
            for(String to : recipients){
                email.addTo(to);
            }
            for(String to : cc){
                email.addCc(to);
            }
            // Only a non-empty bcc is added, as a single address string.
            if (Util.hasStringValue(getBcc())){
                email.addBcc(getBcc());
            }
            return email;
        }catch (Exception ex){
            error = "Fehler beim Erstellen der E-Mail: " + ex.getMessage();
            if (!ignoreError){
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Erstellen der E-Mails.\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Error while creating an e-mail: " + ex.getLocalizedMessage());
            return null;
        }

    }

    public MimeMessage createEmail2()
    {
        MimeMessage message = null;

        try {
            Properties props = new Properties();

            props.setProperty("mail.transport.protocol", "smtp");
            // Authentication is requested in every case, but credentials only exist when the
            // PasswordAuthentication field was set.
            props.put("mail.smtp.auth", true);
            if (encryption == EmailSendThread.TLS) {
                props.put("mail.smtp.starttls.enable", "true");
            } else if (encryption == EmailSendThread.SSL) {
                props.put("mail.smtp.ssl.enable", "true");
            }

            props.put("mail.smtp.host", smtp);
            props.put("mail.smtp.port", port);

            //auth:
            Authenticator auth = null;
            // Without the authentication field the session gets no authenticator, even if
            // setAuthentication(String, String) was called.
            if (authentication != null){
                auth = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(authentication.getUserName(), authentication.getPassword());
                    }
                };
            }

            // getInstance creates a fresh session per call from these properties rather than
            // sharing the default session.
            javax.mail.Session mailSession = javax.mail.Session.getInstance(props, auth);

            //create the message
            message = new MimeMessage(mailSession);

            //body and attachments
            Multipart multipart = new MimeMultipart();

            // mark the message as unsent
            message.setHeader("X-Unsent", "1");

            //add mail headers
            if (mailHeader != null) {
                for (String headerKey : this.mailHeader.stringPropertyNames()) {
                    // setHeader replaces an existing header of the same name, so a configured
                    // X-Unsent entry overrides the value set above.
                    message.setHeader(headerKey, mailHeader.getProperty(headerKey));
                }
            }

            //set the basic message parameters
            message.setSubject(subject);
            if (recipients != null) {
                // The list is joined with commas and parsed back, so two entries become one string
                // that parses to two addresses; a malformed entry throws AddressException and the
                // whole message becomes null.
                message.setRecipients(Message.RecipientType.TO, javax.mail.internet.InternetAddress.parse(String.join(",", recipients)));
            }

            if (cc != null){
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", cc)));
            }

            //if the bcc is set, add it.
            if (Util.hasStringValue(getBcc())){
                // Only the first parsed address is kept; a bcc holding two comma-separated
                // addresses sends to the first one only.
                InternetAddress[] addresses = InternetAddress.parse(getBcc());
                if (addresses.length > 0){
                    message.setRecipient(Message.RecipientType.BCC, addresses[0]);
                }
            }

            //message:
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(this.message, messageType);
            multipart.addBodyPart(messageBodyPart);

            {

                //add attachments, jpg images inline if requested
                for(File f : attachments) {
                    // The extension check matches only jpg, case-insensitively, so a .jpeg file is
                    // always attached as a regular named attachment; inline parts carry no file
                    // name.
                    if (inlineImage && "jpg".equalsIgnoreCase(Util.getFileExtension(f))) {
                        messageBodyPart = new MimeBodyPart();
                        DataSource fds = new FileDataSource(f);
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        messageBodyPart.setHeader("Content-ID", "<image>");//hardcoded here - so only one image would be added to the mail body.
                        multipart.addBodyPart(messageBodyPart);
                    } else {
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(f);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(f.getName());
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            }
            message.setContent(multipart);
        } catch (MessagingException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            message = null;
        }
        return message;
    }

    /**
     * Reads the whole file into an array sized from file.length() taken before reading.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        FileInputStream is	= new FileInputStream(file);

        // Get the size of the file
        long length	= file.length();

        // Create the byte array to hold the data
        byte[] bytes	= new byte[(int)length];

        // Read in the bytes
        int offset		= 0;
        int numRead		= 0;
        // A single read may return fewer bytes than asked, so the loop repeats until the array is
        // full or read returns -1 at end of stream.
        while (offset < bytes.length	&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)
        {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length)
        {
            // Reached when the stream ended early, for example when the file shrank after its
            // length was taken.
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();

        return bytes;
    }

    /**
     * Returns the text of the last failure in createMail or the instance send; it is never
     * cleared, so a later success leaves it in place.
     */
    public String getError() {
        return error;
    }

    /**
     * Stays true after any recorded failure for the rest of the instance's life.
     */
    public boolean hasError() {
        return this.error != null;
    }
}
