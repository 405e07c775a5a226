/*
 * Builds observation PDF reports and delivers them by email, and reads THEMIS mails back from an
 * IMAP inbox. sendEmail sets up a CmsReport layout and exports the selected observations through a
 * PdfLayoutExporter. It then either writes draft .eml files for the desktop mail program through
 * sendEmailWithMailProgram, or sends one SMTP mail per observation with EmailSendThread; both
 * paths take their HTML body from generateMessageBody. On the reading side, readEmails returns
 * detached copies of unread THEMIS messages, and saveEmail turns one of them into an Email, using
 * getText for the body and decodeName plus saveFile for attachments. All state is reached through
 * the ThemisApplication singleton and its current project; the class holds no fields.
 */
package at.grid.themis.application.communication.email;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.pdf.PdfExportBase;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.themis.ontology.util.EmailSendThread;
import at.grid.util.Util;
import at.grid.themis.ontology.util.Email;
import at.grid.themis.ontology.util.EmailAttachment;

import com.sun.mail.imap.IMAPFolder;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;

import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Function collection around sending and reading IMAP messages.
 */
public class ImapHelper {

    /**
     * Send observation PDF report(s) as email attachment, either via THEMIS email settings,
     * or using the default system mail program.
     */
    public static void sendEmail() {

        // The sync setting picks the bundling on the mail-program path: "yes" writes one draft per
        // observation, while any other value or a missing key (default "no") puts all selected
        // observations into one draft. openMailProgram starts from the same value but is
        // recomputed below from the SMTP settings.
        boolean isSync = ("yes").equals(ThemisApplication.getInstance().getConfiguration("system.email.sync.enabled", "no"));
        boolean allObsInOneEmail = !isSync;
        boolean openMailProgram = !isSync;

        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        final ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/communication/email/Bundle");

        // no project loaded?
        if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())) return;
        // no permission? (viewer license)
        if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) return;

        // no items selected?
        if (!project.getSelectionManager().hasSelectedObservationIds()) {
            // Without a selection there is nothing to export, so the user is warned and no report
            // or mail is built.
            Dialogs.getInstance().showWarningDialog(bundle.getString("SendEmailAction.selectObs.text"));
            return;
        }

        // check email settings
        String smtp = app.getConfiguration("system.email.smtp", null);
        String emailFrom = app.getConfiguration("system.email.from", null);
        String portConf = app.getConfiguration("system.email.port", "-1");
        // An empty or missing value maps to -1, which marks the setting as absent. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException out of sendEmail. Example: port
        // "587" gives 587, port "" gives -1.
        final int port = (portConf != null && !portConf.isEmpty()) ? Integer.parseInt(portConf) : -1;
        String encryptConf = app.getConfiguration("system.email.encrypt", "-1");
        final int encrypt = (encryptConf != null && !encryptConf.isEmpty()) ? Integer.parseInt(encryptConf) : -1;
        // Direct SMTP sending needs all four settings. If any is absent, for example no sender
        // address or encrypt still -1, the mail program is used without asking.
        if ((smtp == null) || (emailFrom == null) || (port == -1) || (encrypt == -1)) {
            openMailProgram = true;
        } else {
            openMailProgram = false;
        }
        if (!openMailProgram) {
            // With complete settings the user still chooses, and the boolean result of the dialog
            // decides whether the mail program is opened instead of sending over SMTP.
            openMailProgram = Dialogs.getInstance().showConfirmDialog(bundle.getString("mail-program.open.msg"), bundle.getString("mail-program.open.title"),
                    new String[]{bundle.getString("mail-program.open.yes"), bundle.getString("mail-program.open.no")});
        }


        // The report is built from scratch: all images are exported, plan icons are drawn at size
        // 30, and the template layout is cleared before the title page, heading and standard table
        // are added, so only these elements make up the mail report.
        CmsReport rep = new CmsReport();
        rep.exportImages = CmsReport.ImageIntegration.ALL;
        rep.planIconSize = 30;
        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(new PdfContentTitlepage());
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontrollen und Feststellungen"));
        rep.templatePdfLayout.add(new PdfContentStandardTable());
        // The signature section, with its fixed German heading and confirmation text, is only
        // appended when the report has a signature.
        if (rep.hasSignature()) {
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
            rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
            rep.templatePdfLayout.add(new PdfContentSignature());
        }
        // SELECTION content limits the report to the observations handed to the exporter below.
        rep.contentType = CmsReport.Content.SELECTION;

        // One exporter instance serves both paths. setSingleObservation later narrows it to one
        // observation at a time, so exports on it run one after another inside the runnables.
        final PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.setObservations(project.getSelectionManager().getSelectedObservationIds());

        // Both the PDF and the .eml files are written into the project's temp file location.
        final File folder = project.getTempfileLocation();

        final CmsProject projectEle = project.getProjectElement();
        final UUID projectUUID = projectEle.getUUID();
        // Kept in a final local so the anonymous runnables below can iterate over the selected
        // ids.
        final List<Long> obsIds = project.getSelectionManager().getSelectedObservationIds();

        if (openMailProgram) {
            // The runnable executes while a NetBeans progress dialog is shown. Exceptions are
            // caught and logged, so a failed export does not escape the dialog.
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (allObsInOneEmail) {
                            sendEmailWithMailProgram(pdf, rep, null, projectUUID, true);
                        } else {
                            // In per-observation mode, each iteration narrows the exporter to one
                            // observation and writes one draft. A failure is logged for that
                            // observation only, so the remaining ones are still processed.
                            for (long obsId : obsIds) {
                                CmsObservation obs = pdf.setSingleObservation(obsId);
                                try {
                                    sendEmailWithMailProgram(pdf, rep, obs, projectUUID, false);
                                } catch (Exception e) {
                                    ThemisLogger.logger.warning("Could not send email for obs " + obs.getId() + ": " + e.getLocalizedMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        ThemisLogger.logger.warning("Could not send email: " + e.getLocalizedMessage());
                    }
                }
            };
            // Runs the runner while showing a progress dialog with the bundle's sending text.
            BaseProgressUtils.showProgressDialogAndRun(runner, bundle.getString("email.sending.text"));
        } else {
            // authenticate user for email usage

            boolean authenticated = MailAuthenticator.getInstance().authenticate();
            // Authentication must succeed before the runnable starts, because every mail takes its
            // credentials from the same MailAuthenticator. A refusal ends the action without any
            // message.
            if (!authenticated) return;

            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {

                        // The recipient is asked for only once, on the first observation. The
                        // dialog is prefilled with the last stored recipient, and the answer is
                        // saved back to the settings; every observation then goes to that same
                        // address.
                        String recipient = null;
                        boolean manual = false;
                        for (long obsId : obsIds) {
                            if (recipient == null) {
                                recipient = Dialogs.getInstance().showInputDialogFilled(bundle.getString("email.recipient.msg"), ThemisApplication.getInstance().getSettings().getEmailRecipient());
                                ThemisApplication.getInstance().getSettings().setEmailRecipient(recipient);
                                manual = true;
                            }
                            // A cancelled input dialog yields null, which leaves the runnable
                            // before anything is exported or sent, so the whole selection is
                            // skipped.
                            if (recipient == null) return;

                            // Each observation is exported into its own PDF named from the current
                            // timestamp and its id, e.g. "<timestamp>_42.pdf", so files created
                            // within the same timestamp still differ by id.
                            CmsObservation obs = pdf.setSingleObservation(obsId);
                            String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone());
                            File pdffile = new File(folder, filename + "_" + obsId + ".pdf");
                            pdf.exportToPdf(pdffile, rep, project.getUser());
                            // The subject puts the location's full number and the observation's
                            // "number" attribute in brackets, followed by the title. For example,
                            // full number "1.2", number "7" and title "Crack" give "THEMIS -
                            // [1.2.7] Crack".
                            String fullnumber = "[" + obs.getLocation().getFullNumber() + "." + obs.getAttributeValue("number") + "]";
                            String obsTitle = fullnumber + " " + obs.getTitle();
                            String subject = "THEMIS - " + obsTitle;

                            // The body is the signature template with the project UUID and
                            // observation id filled in.
                            String body = generateMessageBody(projectUUID.toString(), obsId + "");

                            // One EmailSendThread is built per observation. It gets the SMTP
                            // server, port and encryption, the sender, the entered recipient, the
                            // authenticator's credentials and the PDF attachment.
                            EmailSendThread email = new EmailSendThread(subject, body);
                            email.setServer(smtp, port, encrypt);
                            email.addRecipient(recipient);
                            email.setFrom(emailFrom);
                            email.setAuthentication(MailAuthenticator.getInstance().getPasswordAuthentication());

                            email.addAttachment(pdffile);
                            email.send(false);
                        }
                    } catch (Exception e) {
                        // Any failure stops the remaining observations and is logged. Unlike the
                        // mail-program path, it is also shown to the user in a dialog.
                        ThemisLogger.logger.warning("Could not send email: " + e.getLocalizedMessage());
                        Dialogs.getInstance().showWarningDialog("Could not send email: " + e.getLocalizedMessage());
                    }
                }
            };
            BaseProgressUtils.showProgressDialogAndRun(runner, bundle.getString("email.sending.text"));
        }

    }

    /**
     * Send a single observation PDF report
     * or a list of multiple obs by one by one
     * or all in one single email
     */
    private static void sendEmailWithMailProgram(PdfExportBase pdf, CmsReport rep, CmsObservation obs, UUID projectUUID, boolean allObsInOneEmail) throws MessagingException, IOException {
        // The observations to send are taken from the exporter's state; obs is only used for the
        // subject.
        final ThemisProject project = ThemisApplication.getInstance().getProject();

        final File folder = project.getTempfileLocation();

        // The element list holds whatever the exporter currently holds: all selected ids, or a
        // single id after setSingleObservation. With nothing to export, no draft is written.
        List<Long> elementIds = pdf.getElementList();
        if ((elementIds == null) || elementIds.isEmpty()) {
            return;
        }

        String recipient = null;
        long obsId = -1;
        String obsIdString = "";
        // A mail counts as single when per-observation mode is requested or when only one id is
        // present. For example, allObsInOneEmail true with ids [42] still takes the single branch
        // and names the file "<timestamp>_42".
        boolean isSingle = !allObsInOneEmail || (elementIds.size() == 1);
        if (isSingle) {
            obsId = elementIds.get(0);
            // A single observation's recipient comes from its responsible company. For several
            // observations the company relation of all ids is used instead, and either lookup may
            // yield null.
            recipient = getEmailFromObservation(obsId);
            obsIdString = "_" + obsId;
        } else {
            recipient = getEmailFromObservation(elementIds);
        }
        String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()) + obsIdString;
        File pdffile = new File(folder, filename + ".pdf");
        pdf.exportToPdf(pdffile, rep, project.getUser());
        String subject = "THEMIS - ";
        // The observation title goes into the subject only if obs was passed. sendEmail passes
        // null in bundled mode, so a bundle with one id gets the project title as subject but the
        // single-observation body with its id.
        if (isSingle && (obs != null)) {
            String fullnumber = "[" + obs.getLocation().getFullNumber() + "." + obs.getAttributeValue("number") + "]";
            String obsTitle = fullnumber + " " + obs.getTitle();
            subject = "THEMIS - " + obsTitle;
        } else {
            // multiple obs
            subject += project.getProjectElement().getTitle();
        }

        String body = "";
        if (isSingle) {
            body = generateMessageBody(projectUUID.toString(), obsId + "");
        } else {
            // multiple obs
            body = "Informationen aus THEMIS.";
        }

        // prepare email for the mail program
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        // Session.getDefaultInstance returns the JVM-wide default session. Only the transport
        // protocol is set, because this message is serialized to a file rather than sent.
        Session mailSession = Session.getDefaultInstance(props, null);
        MimeMessage message = new MimeMessage(mailSession);
        message.setSubject(subject);
        message.setHeader("X-Unsent", "1"); // to open as unsent draft
        // Without a known recipient the TO header is left out, and the user fills it in within the
        // mail program. InternetAddress.parse accepts comma-separated lists and throws
        // AddressException on malformed input, which propagates to the caller.
        if (recipient != null) {
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
        }

        // Create the message body part
        MimeBodyPart messageBodyPart = new MimeBodyPart();

        // The first part carries the generated body typed as text/html, since the signature
        // template is HTML.
        messageBodyPart.setContent(body, "text/html");

        // Create a multipart message
        Multipart multipart = new MimeMultipart();

        // Set text and signature message part
        multipart.addBodyPart(messageBodyPart);

        // Part two is attachment
        messageBodyPart = new MimeBodyPart();
        // The PDF is attached from the file just exported and keeps that file's name inside the
        // mail.
        DataSource source = new FileDataSource(pdffile);
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(pdffile.getName());
        multipart.addBodyPart(messageBodyPart);

        // Set the complete message parts
        message.setContent(multipart);

        // The .eml file shares the PDF's base name, e.g. "<timestamp>_42.eml" next to
        // "<timestamp>_42.pdf".
        File emailfile = new File(folder, filename + ".eml");
        FileOutputStream fos = new FileOutputStream(emailfile);
        message.writeTo(fos);
        fos.close();

        // Desktop.open hands the .eml file to the application registered for that file type. It
        // throws if no such application exists or if the desktop is not supported.
        Desktop.getDesktop().open(emailfile);
    }

    /**
     * Get email address from the obs responsible.
     */
    private static String getEmailFromObservation(long obsId) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        // The element is loaded for the current user and cast to CmsObservation.
        CmsObservation obs = (CmsObservation) project.loadElement(obsId, project.getUser());

        RelationAttribute rel = obs.getRelationAttribute("responsible");
        if ((rel != null) && rel.hasValue()) {
            // Only the first related element is used when the responsible relation holds several.
            long contactId = rel.getFirstElementId();
            CmsCompany company = (CmsCompany) project.loadElement(contactId, project.getUser());
            if (company != null) {
                String email = company.getAttributeValue("email");
                // A value counts as an address only if it is non-empty and contains "@". For
                // example, "office" is rejected and the method falls through to null, while "a@b"
                // is returned unchanged.
                if ((email == null) || email.isEmpty() || !email.contains("@")) {

                } else {
                    // valid email address found
                    return email;
                }
            }
        }

        // null means no usable address, which leads the caller to leave the TO header out.
        return null;
    }

    private static String getEmailFromObservation(List<Long> ids) {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        // The datastorage resolves the "observationcompany" relation for all ids in one call.
        ArrayList<Long> companyIds = project.getDatastorage().getRelationIds(ids, "observationcompany", true);
        // A recipient is only taken when the lookup yields exactly one company id; zero or several
        // ids give null. The email attribute is returned without the "@" check that the
        // single-observation variant applies.
        if (companyIds.size() == 1) {
            return project.getDatastorage().getElementAttribute(companyIds.get(0), "email");
        }
        return null;
    }

    /**
     * Generate the standard message body for THEMIS emails.
     */
    public static String generateMessageBody(String projectUUID, String obsId) {
        StringBuilder signature = new StringBuilder("");
        // The template is a classpath resource whose lines are appended without line separators.
        InputStream is = ImapHelper.class.getResourceAsStream("/at/grid/themis/email/media/signature.html");
        try {
            try (Scanner scanner = new Scanner(is, "UTF-8")) {
                while (scanner.hasNextLine()) {
                    signature.append(scanner.nextLine());
                }
                scanner.close();
                is.close();
            }
        } catch (Exception e) {
            // If reading fails, for example when the resource is not found, the error is logged.
            // Whatever was read so far, possibly nothing, then becomes the body.
            ThemisLogger.logger.warning("Could not read THEMIS signature: " + e.getLocalizedMessage());
        }
        String body = signature.toString();
        // Each placeholder is replaced at every occurrence. For example, "#!#observation-id#!#"
        // becomes "42" for obsId "42".
        body = body.replace("#!#project-uuid#!#", projectUUID);
        body = body.replace("#!#observation-id#!#", obsId);
        return body;
    }

    /**
     * Read all unread THEMIS messages from the INBOX of the given IMAP server, newest first.
     * Returns null if the authentication fails.
     */
    public static List<Message> readEmails(String imapServer, final MailAuthenticator authenticator, final int port) throws MessagingException, IOException {

        // Stays null only when authentication fails; otherwise a list is returned, which is empty
        // if nothing matches.
        List<Message> themisMessages = null;

        // get system information
        Properties props = System.getProperties();
        // These settings are written into System.getProperties(), so the IMAPS and SSL socket
        // entries remain in the JVM-wide system properties after the call.
        props.setProperty("mail.store.protocol", "imaps");
        props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.setProperty("mail.imap.socketFactory.fallback", "false");
        props.setProperty("mail.imap.ssl.enable", "true");
        props.setProperty("mail.imap.socketFactory.port", port + "");

        // get a session
        Session session = Session.getInstance(props, authenticator);

        // get the store
        Store store = session.getStore("imaps");

        try {
            // connect to the server
            System.out.println("Connecting to IMAP server: " + imapServer);
            try {
                // Passing null for user and password makes JavaMail ask the session's
                // authenticator for the credentials.
                store.connect(imapServer, port, null, null);
            } catch (AuthenticationFailedException ex) {
                // A failed login clears what the authenticator holds, and returning null tells the
                // caller that the problem was authentication.
                authenticator.resetAuthentication();
                return null;
            }

            // list folders
            Folder[] folders = store.getDefaultFolder().list();
            // The folder names are only printed to standard output; the folder that is read is
            // always INBOX.
            System.out.println("Select a folder");
            for (int i = 0; i < folders.length; i++) {
                System.out.println("\t" + folders[i].getName());
            }
            String folderName = "INBOX";

            // open folder
            IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
            long start = System.nanoTime();
            int totalNumberOfMessages = 0;

            try {
                if (!folder.isOpen()) {
                    // The folder is only opened if needed, and only in read mode, since messages
                    // are copied rather than changed here.
                    folder.open(Folder.READ_ONLY);
                }
                System.out.println("Anzahl Messages: " + folder.getMessageCount());

                // A FlagTerm with SEEN and false matches messages whose SEEN flag is not set, that
                // is, unread mail.
                Flags seen = new Flags(Flags.Flag.SEEN);
                FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
                Message[] unseenMessages = folder.search(unseenFlagTerm);
                themisMessages = new ArrayList<>();
                for (Message msg : unseenMessages) {
                    String subj = msg.getSubject();
                    System.out.println("\t" + folder.getUID(msg) + "\t" + Util.formatDate(msg.getReceivedDate(), Util.DATETIME_READ, TimeZone.getDefault()) + "\t" + msg.getSubject());
                    // Messages without a subject are skipped. A subject qualifies only if it
                    // contains "THEMIS" in upper case: "Re: THEMIS - [1.2.7] Crack" is kept, but
                    // "themis report" is not.
                    if (subj == null) {
                        int i = 1;
                    } else if (subj.contains("THEMIS")) {
                        // a detached copy stays readable after the folder and store are closed
                        themisMessages.add(new MimeMessage((MimeMessage) msg));
                    }
                }

                // sort messages by latest first
                themisMessages.sort(new Comparator<Message>() {
                    // The comparator puts null messages and messages without a sent date last, and
                    // orders the rest by descending sent date, so a later mail comes before an
                    // earlier one. If reading a date throws, the pair counts as equal.
                    @Override
                    public int compare(Message o1, Message o2) {
                        // null values last
                        if (o2 == null) { return -1; }
                        if (o1 == null) { return 1; }
                        // order by decreasing date - newest dates first
                        try {
                            if (o2.getSentDate() == null) return -1;
                            if (o1.getSentDate() == null) return 1;
                            return o2.getSentDate().compareTo(o1.getSentDate());
                        } catch (MessagingException e) {
                            return 0;
                        }
                    }
                });

            } finally {
                // close the inbox folder and expunge deleted messages
                if (folder.isOpen()) {
                    // The folder and the store are closed in finally blocks, so the connection is
                    // released even when search or sort throws.
                    folder.close(true);
                }
            }

        } finally {
            // close the store
            store.close();
        }

        return themisMessages;
    }

    /**
     * Save all parts of a message (attachments and message body).
     */
    public static void saveParts(Object content, String filename) throws IOException, MessagingException {
        // The streams are declared outside the try so the finally block can close the last ones
        // opened if copying throws.
        OutputStream out = null;
        InputStream in = null;
        try {
            // Content that is not a Multipart is ignored, so a plain string body writes nothing.
            if (content instanceof Multipart) {
                Multipart multi = ((Multipart) content);
                int parts = multi.getCount();
                for (int j = 0; j < parts; ++j) {
                    MimeBodyPart part = (MimeBodyPart) multi.getBodyPart(j);
                    // A nested multipart recurses, using the part's file name as the base name for
                    // its own parts.
                    if (part.getContent() instanceof Multipart) {
                        // part-within-a-part, do some recursion...
                        saveParts(part.getContent(), part.getFileName());
                    } else {
                        // The extension is "html" for text/html and "txt" for text/plain;
                        // otherwise it is the data handler's name, which for a MIME part is its
                        // file name. For example, base "mail" with "plan.pdf" gives
                        // "mail.plan.pdf".
                        String extension = "";
                        if (part.isMimeType("text/html")) {
                            extension = "html";
                        } else if (part.isMimeType("text/plain")) {
                            extension = "txt";
                        } else {
                            //Try to get the name of the attachment
                            extension = part.getDataHandler().getName();
                        }
                        // Because filename is reassigned, each further leaf part in the same
                        // multipart builds on the previous result: "mail" becomes "mail.html",
                        // then "mail.html.txt". Spaces are then turned into underscores.
                        filename = filename + "." + extension;
                        // replace white space by underscore
                        filename = filename.replace(" ", "_");
                        System.out.println("... " + filename);
                        // keep only the file name part, so the file stays inside the temp folder
                        File outFile = new File(ThemisApplication.getInstance().getProject().getTempfileLocation(), new File(filename).getName());
                        out = new FileOutputStream(outFile);
                        System.out.println(outFile.getAbsolutePath());
                        in = part.getInputStream();
                        // Copies one byte per read call until the end of the stream, then flushes
                        // and closes both streams for this part.
                        int k;
                        while ((k = in.read()) != -1) {
                            out.write(k);
                        }
                        out.flush();
                        out.close();
                        in.close();
                    }
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Convert a message into an Email and save its attachments to the download directory.
     * Returns null if the message could not be read.
     */
    public static Email saveEmail(Message message, String downloadDir) {
        try {
            Email email = new Email();

            // The sender is the address of the first From entry. A message without a From entry
            // makes this throw, and the method then returns null.
            email.from = ((InternetAddress) message.getFrom()[0]).getAddress();
            // TO and CC recipients are stored in their string form, which may include a personal
            // name. A failure while reading CC is swallowed so the rest of the mail is still
            // converted.
            Address[] toArray = message.getRecipients(Message.RecipientType.TO);
            if (toArray != null) {
                for (Address to : toArray) {
                    email.to.add(to.toString());
                }
            }
            Address[] ccArray = null;
            try {
                ccArray = message.getRecipients(Message.RecipientType.CC);
            } catch (Exception e) {
                // no recipients found
                ccArray = null;
            }
            if (ccArray != null) {
                for (Address c : ccArray) {
                    email.cc.add(c.toString());
                }
            }
            email.subject = message.getSubject();
            // Messages without a received date get the current time instead.
            if (message.getReceivedDate() != null) {
                email.received = message.getReceivedDate();
            } else {
                email.received = new Date();
            }

            email.body = "";

            // String content becomes the body directly. Other content that is not a Multipart
            // leaves the body empty.
            Object content = message.getContent();
            if (content instanceof String) {
                email.body = (String) content;
            } else if (content instanceof Multipart) {

                Multipart mp = (Multipart) content;

                for (int j = 0; j < mp.getCount(); j++) {

                    Part part = mp.getBodyPart(j);

                    // message text?
                    String text = getText(part);
                    // getText is asked for every part, attachments included, so the text of a text
                    // attachment is appended to the body too. Text from several parts is
                    // concatenated in part order.
                    if (text != null) {
                        email.body += text;
                    }

                    // otherwise, probably some kind of attachment
                    String disposition = part.getDisposition();

                    // Only parts marked attachment or inline are saved, and text/plain parts among
                    // them are never written to disk.
                    if (disposition != null && (disposition.equals("attachment") || disposition.equals("inline"))) {
                        MimeBodyPart mbp = (MimeBodyPart) part;

                        if (!mbp.isMimeType("text/plain")) {

                            EmailAttachment attachment = new EmailAttachment();
                            attachment.name = decodeName(part.getFileName());

                            // save attachment to directory
                            File savedir = new File(downloadDir);
                            // mkdirs also creates missing parent directories. Its result is not
                            // checked, so a failure only shows up when the file is written.
                            savedir.mkdirs(); // if not existing, make directory
                            // keep only the file name part, so the attachment stays inside the directory
                            File savefile = new File(downloadDir, new File(attachment.name).getName());
                            attachment.path = savefile.getAbsolutePath();
                            // The size is the number of bytes written, as counted by saveFile.
                            attachment.size = saveFile(savefile, part);

                            email.attachments.add(attachment);

                        }
                    }
                }
            }

            try {
                // Marking the mail as SEEN is attempted after parsing. A failure is logged, and
                // the Email is still returned.
                message.setFlag(Flags.Flag.SEEN, true);
            } catch (Exception e) {
                ThemisLogger.logger.severe("Could not set email SEEN flag: " + e.getLocalizedMessage());
            }

            return email;
        } catch (Exception e) {
            // Any other failure during conversion or saving is logged, and null is returned in
            // place of a partial Email.
            ThemisLogger.logger.severe("Could not save email: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Get text from email message part.
     */
    private static String getText(Part p) throws MessagingException, IOException {
        if (p.isMimeType("text/*")) {
            return (String) p.getContent();
        }

        // Inside multipart/alternative, the first plain text is kept as a fallback and the first
        // html that yields text returns at once. Any other subpart returns its own result
        // immediately, even null. For example, [text/plain, text/html] returns the html, and
        // [text/plain] alone returns the plain text.
        if (p.isMimeType("multipart/alternative")) {
            // prefer html text over plain text
            Multipart mp = (Multipart) p.getContent();
            String text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) {
                    if (text == null) {
                        String s = getText(bp);
                        if (s != null) {
                            text = s;
                        }
                    }
                } else if (bp.isMimeType("text/html")) {
                    String s = getText(bp);
                    if (s != null) {
                        return s;
                    }
                } else {
                    return getText(bp);
                }
            }
            return text;
        } else if (p.isMimeType("multipart/*")) {
            // For other multiparts, the first subpart that yields text wins, searched depth-first.
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = getText(mp.getBodyPart(i));
                if (s != null) {
                    return s;
                }
            }
        }

        // Non-text leaf parts, such as a PDF, yield null.
        return null;
    }

    /**
     * Decode name from file (special characters).
     */
    public static String decodeName(String name) throws Exception {
        // A missing or empty name falls back to "unknown", so every attachment gets a file name.
        if ((name == null) || (name.length() == 0)) {
            return "unknown";
        }
        // URLDecoder turns %XX sequences and "+" into characters. Then the lowercase "=?utf-8?q?"
        // prefix and the "?=" suffix are removed, and "=20" becomes a space, e.g.
        // "=?utf-8?q?Plan=20A.pdf?=" becomes "Plan A.pdf". A malformed % sequence makes URLDecoder
        // throw IllegalArgumentException.
        String ret = URLDecoder.decode(name, "UTF-8");
        ret = ret.replaceAll("=\\?utf-8\\?q\\?", "");
        ret = ret.replaceAll("\\?=", "");
        ret = ret.replaceAll("=20", " ");
        return ret;
    }

    /**
     * Save a file to disk.
     */
    public static int saveFile(File saveFile, Part part) throws Exception {
        // Copies the part in 2048-byte chunks through a buffered stream; the loop ends when read
        // returns 0 or -1. The int total of bytes is returned, e.g. 5000 bytes are read as 2048 +
        // 2048 + 904.
        BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(saveFile));
        byte[] buff = new byte[2048];
        InputStream is = part.getInputStream();
        int ret = 0;
        int count = 0;
        while ((ret = is.read(buff)) > 0) {
            bos.write(buff, 0, ret);
            count += ret;
        }
        bos.close();
        is.close();
        return count;
    }

}
