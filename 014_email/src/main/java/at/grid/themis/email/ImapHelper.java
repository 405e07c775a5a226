package at.grid.themis.email;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.export.pdf.PdfObservationExporter;
import at.grid.themis.ontology.util.EmailSendThread;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;
import at.grid.themis.application.communication.email.MailAuthenticator;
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

public class ImapHelper {

	public static void sendEmail() {
                                
                // Only the value "yes" turns sync on; a missing or different value counts as off.
                boolean emailSyncEnabled = "yes".equals(ThemisApplication.getInstance().getConfiguration("system.email.sync.enabled", "no"));
                boolean sendSingleMail = !emailSyncEnabled;
                boolean openMailProgram = !emailSyncEnabled;
                
                ThemisApplication app = ThemisApplication.getInstance();
                ThemisProject project = app.getProject();     
                ResourceBundle bundle = ResourceBundle.getBundle("/at/grid/themis/email/Bundle");
        
                if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
                        || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
                        return;
                }
      
                if (!project.getSelectionManager().hasSelectedObservationIds()) {
                        Dialogs.getInstance().showWarningDialog(bundle.getString("SendEmailAction.selectObs.text"));
                        return;
                }
                
                String smtp = app.getConfiguration("system.email.smtp", null);
                String emailFrom = app.getConfiguration("system.email.from", null);
                String portConf = app.getConfiguration("system.email.port", "-1");
                // An empty port setting counts as unset (-1). A non-numeric value makes
                // Integer.parseInt throw, and that aborts the whole action.
                int port = (portConf != null && !portConf.isEmpty()) ? Integer.parseInt(portConf) : -1;
                String encryptConf = app.getConfiguration("system.email.encrypt", "-1");
                int encrypt = (encryptConf != null && !encryptConf.isEmpty()) ? Integer.parseInt(encryptConf) : -1;
                // If any of server, sender, port or encryption is missing, the mail program is
                // used and the user is not asked.
                if (smtp == null || emailFrom == null || port == -1 || encrypt == -1) openMailProgram = true;
                else openMailProgram = false;
                
                // decide on how to send the email
                if (!openMailProgram) { // manual config server details?
                        // Only reached with a complete server setup. The user's answer replaces
                        // the computed choice.
                        openMailProgram = Dialogs.getInstance().showConfirmDialog(bundle.getString("mail-program.open.msg"), 
                                bundle.getString("mail-program.open.title"), 
                                new String[] { 
                                        bundle.getString("mail-program.open.yes"), 
                                        bundle.getString("mail-program.open.no") 
                                });
                }

                // configure report
                ReportSpecification rep = new ReportSpecification();
                rep.exportImages = ReportSpecification.ImageIntegration.ALL;
                rep.planIconSize = 30;
                // One exporter is shared by every iteration. Each setSingleObservation call
                // re-targets it before the next export.
                final PdfObservationExporter pdf = new PdfObservationExporter(rep, false);                
                final File folder = project.getTempfileLocation();    
                CmsProject projectEle = project.getProjectElement();
                final UUID projectUUID = projectEle.getUUID();
                final List<Long> obsIds = project.getSelectionManager().getSelectedObservationIds();
                
                if (openMailProgram) {
                        
                        // Runs inside the progress dialog. Every value it uses is final or never
                        // reassigned, as the anonymous class requires.
                        Runnable runner = new Runnable() {							
                                @Override
                                public void run() {                         
                                        try {
                                                // True gives one PDF and one draft for the whole
                                                // selection. False gives one draft per observation.
                                                if (sendSingleMail) {
                                                        pdf.setObservationsFromSelection();
                                                        sendEmailWithMailProgram(pdf, rep, null, projectUUID, true);
                                                } else {
                                                        for (long obsId : obsIds) {
                                                                CmsObservation obs = pdf.setSingleObservation(obsId); 
                                                                // A failure for one observation is logged and the
                                                                // loop goes on with the next one.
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
                        BaseProgressUtils.showProgressDialogAndRun(runner, bundle.getString("email.sending.text"));
                        
                } else if (MailAuthenticator.getInstance().authenticate()) {

                        // SMTP path: one mail per selected observation, all going to the same
                        // recipient.
                        Runnable runner = new Runnable() {							
                                @Override
                                public void run() {                         
                                        try {
                                                String recipient = null;
                                                boolean manual = false;
                                                for (long obsId : obsIds) {
                                                        
                                                        // ask for recipient for first email
                                                        if (recipient == null) {
                                                                // The recipient is asked only once, pre-filled with
                                                                // the saved value, and then reused for the rest of
                                                                // the loop.
                                                                recipient = Dialogs.getInstance().showInputDialogFilled(bundle.getString("email.recipient.msg"), 
                                                                        ThemisApplication.getInstance().getSettings().getEmailRecipient());
                                                                ThemisApplication.getInstance().getSettings().setEmailRecipient(recipient); // save for next time
                                                                manual = true;
                                                        }
                                                        // A cancelled input dialog gives null and stops
                                                        // sending for all remaining observations.
                                                        if (recipient == null) break;

                                                        // export        
                                                        CmsObservation obs = pdf.setSingleObservation(obsId); 
                                                        String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone());
                                                        // The observation id keeps the file names distinct
                                                        // when several exports fall within the same
                                                        // timestamp, e.g. "<timestamp>_42.pdf".
                                                        File pdffile = new File(folder, filename + "_" + obsId + ".pdf");
                                                        pdf.exportToPdf(pdffile, rep, project.getUser());

                                                        // subject
                                                        String fullnumber = "[" + obs.getLocation().getFullNumber() + "." + obs.getAttributeValue("number") + "]";
                                                        String obsTitle = (fullnumber + " " + obs.getTitle());
                                                        String subject = "THEMIS - " + obsTitle;
                                                        
                                                        // content
                                                        String body = generateMessageBody(projectUUID.toString(), obsId + "");

                                                        // email
                                                        EmailSendThread email = new EmailSendThread(subject, body);
                                                        email.setServer(smtp, port, encrypt);
                                                        email.addRecipient(recipient);
                                                        email.setFrom(emailFrom);                                                        
                                                        email.setAuthentication(MailAuthenticator.getInstance().getPasswordAuthentication());
                                                        email.addAttachment(pdffile);
                                                        email.send(false);
                                                }
                                        } catch (Exception e) {
                                                ThemisLogger.logger.warning("Could not send email: " + e.getLocalizedMessage());
                                                Dialogs.getInstance().showWarningDialog("Could not send email: " + e.getLocalizedMessage());
                                        }
                                }
                        };						
                        BaseProgressUtils.showProgressDialogAndRun(runner, bundle.getString("email.sending.text"));
                }
        }       
                              
        /**
         * Exports the exporter's current content to a PDF and wraps it in an .eml draft with the
         * PDF attached. The draft is then opened with the desktop's default handler so the user
         * can edit and send it.
         */
        private static void sendEmailWithMailProgram(PdfObservationExporter pdf, ReportSpecification rep, CmsObservation obs, UUID projectUUID, boolean sendSingleMail) throws MessagingException, IOException {
                ThemisProject project = ThemisApplication.getInstance().getProject();
                File folder = project.getTempfileLocation();
                // The flag is inverted here: the caller passes false for the per-observation mode.
                boolean isSingle = !sendSingleMail; 
                List<Long> elementIds = pdf.getElementList();
                // If there is nothing to export, no file is written and no mail program opens.
                if (elementIds == null || elementIds.isEmpty()) return;
                String recipient = null;
                long obsId = -1;
                String obsIdString = "";
                if (isSingle) {
                        // In per-observation mode the first exported element is taken as the
                        // observation for recipient, file name and body.
                        obsId = (long)elementIds.get(0);
                        // May be null. The draft then has no To header and the user fills it in.
                        recipient = getEmailFromObservation(obsId); 
                        obsIdString = "_" + obsId;
                }
                // The combined mode has no id suffix; the per-observation mode gives e.g.
                // "<timestamp>_42". The PDF and the .eml share this base name.
                String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()) + obsIdString; 
                File pdffile = new File(folder, filename + ".pdf");
                pdf.exportToPdf(pdffile, rep, project.getUser());
                String subject = "THEMIS - ";
                // A null observation also falls back to the project title, even in per-observation
                // mode.
                if (!isSingle || obs == null) {
                        subject += project.getProjectElement().getTitle();
                } else {
                        String fullnumber = "[" + obs.getLocation().getFullNumber() + "." + obs.getAttributeValue("number") + "]";
                        String obsTitle = (fullnumber + " " + obs.getTitle());
                        subject = "THEMIS - " + obsTitle;
                }
                String body = "";
                if (isSingle) {
                        body = generateMessageBody(projectUUID.toString(), obsId + "");
                } else {
                        // The combined mode uses this fixed text instead of the signature
                        // template.
                        body = "Informationen aus THEMIS.";
                }
                Properties props = new Properties();
                props.setProperty("mail.transport.protocol", "smtp");
                // The session only builds the message. Nothing is sent from here.
                Session mailSession = Session.getDefaultInstance(props, null);
                MimeMessage message = new MimeMessage(mailSession);
                message.setSubject(subject);
                // Mail clients that honour X-Unsent open the file as an editable draft rather than
                // as a received message.
                message.setHeader("X-Unsent", "1");
                if (recipient != null) {
                        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
                }
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(body, "text/html");
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                messageBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(pdffile);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(pdffile.getName());
                multipart.addBodyPart(messageBodyPart);
                message.setContent(multipart);
                File emailfile = new File(folder, filename + ".eml");
                FileOutputStream fos = new FileOutputStream(emailfile);
                // The attachment is written into the .eml file, so it is still shown when the mail
                // program opens the file.
                message.writeTo(fos);
                fos.close();	
                Desktop dt = Desktop.getDesktop();
                dt.open(emailfile);
        }
        
        /**
         * Follows the first "responsible" relation to a company and returns its "email" attribute.
         * Returns null if there is no relation, no company, or a value without "@".
         */
        private static String getEmailFromObservation(long obsId) {
                ThemisProject project = ThemisApplication.getInstance().getProject();
                CmsObservation obs = (CmsObservation)project.loadElement(obsId, project.getUser());
                RelationAttribute rel = obs.getRelationAttribute("responsible");
                if (rel != null && rel.hasValue()) {
                        long contactId = rel.getFirstElementId();
                        CmsCompany company = (CmsCompany)project.loadElement(contactId, project.getUser());
                        if (company != null) {
                                String email = company.getAttributeValue("email");
                                if (email != null && !email.isEmpty() && email.contains("@")) return email;
                        }
                }
                return null;
        }

        /**
         * Loads the HTML signature template from the classpath and fills in the project UUID and
         * observation id placeholders.
         */
        public static String generateMessageBody(String projectUUID, String obsId) {
                StringBuilder signature = new StringBuilder("");
                InputStream is = ImapHelper.class.getResourceAsStream("/at/grid/themis/email/media/signature.html");
                try(Scanner scanner = new Scanner(is, "UTF-8")) {
                        while (scanner.hasNextLine()) signature.append(scanner.nextLine());
                        scanner.close();
                        is.close();
                } catch (Exception e) {
                        ThemisLogger.logger.warning("Could not read THEMIS signature: " + e.getLocalizedMessage());
                }
                String body = signature.toString(); 
                body = body.replace("#!#project-uuid#!#", projectUUID);     
                body = body.replace("#!#observation-id#!#", obsId);
                return body;
        }
        
        /**
         * Returns unread INBOX messages whose subject contains "THEMIS", newest sent first.
         * Returns null when authentication fails, so callers can tell that apart from an empty
         * list.
         */
        public static List<Message> readEmails(String imapServer, final MailAuthenticator authenticator, int port) throws MessagingException, IOException {

                List<Message> themisMessages = null;
                
                // These settings go into the JVM-wide system properties.
                // Session.getDefaultInstance builds the shared session only on its first call;
                // later calls return that session with its first properties and authenticator.
                Properties props = System.getProperties();
                props.setProperty("mail.store.protocol", "imaps");
                props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.setProperty("mail.imap.socketFactory.fallback", "false");
                props.setProperty("mail.imap.ssl.enable", "true");
                props.setProperty("mail.imap.socketFactory.port", port + "");

                Session session = Session.getInstance(props, authenticator);
                Store store = session.getStore("imaps");

                try {
                        System.out.println("Connecting to IMAP server: " + imapServer);
                        try {
                                // With null user and password, the credentials come from the
                                // session's authenticator.
                                store.connect(imapServer, port, null, null); // credentials come from the authenticator
                        } catch (AuthenticationFailedException ex) { // could not authenticate
                                // Clears the stored credentials so the next attempt asks again.
                                authenticator.resetAuthentication();
                                return null;
                        }
                        final Folder root = store.getDefaultFolder();
                        // The folder list is only printed. Reading always uses INBOX.
                        final Folder[] folders = root.list();
                        System.out.println("Select a folder");
                        for (int i = 0; i < folders.length; i++) {
                                System.out.println("\t" + folders[i].getName());
                        }
                        final String folderName = "INBOX";
                        IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
                        final long nanoStart = System.nanoTime();

                        int totalNumberOfMessages = 0;
                        try {
                                if (!folder.isOpen()) {
                                        folder.open(Folder.READ_ONLY);
                                }
                                totalNumberOfMessages = folder.getMessageCount();
                                System.out.println("Anzahl Messages: " + totalNumberOfMessages);

                                // find unread messages
                                Flags seen = new Flags(Flags.Flag.SEEN);
                                // A false value for SEEN selects the unread messages only.
                                FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
                                Message[] unseenMessages = folder.search(unseenFlagTerm);
                                themisMessages = new ArrayList<>();
                                
                                for (Message msg : unseenMessages) {
                                        String subj = msg.getSubject();
                                        System.out.println("\t"
                                                + folder.getUID(msg) + "\t"
                                                + Util.formatDate(msg.getReceivedDate(), Util.DATETIME_READ, TimeZone.getDefault()) + "\t"
                                                + msg.getSubject()
                                        );
                                        // Messages without a subject are skipped. The match is
                                        // case-sensitive and covers the "THEMIS - " subjects built
                                        // above.
                                        if (subj == null) {
                                        } else if (subj.contains("THEMIS")) {
                                                // a detached copy stays readable after the folder and store are closed
                                                themisMessages.add(new MimeMessage((MimeMessage) msg));
                                        }                                        
                                }
                                
                                // sort messages
                                themisMessages.sort(new Comparator<Message>() {
                                        
                                        @Override
                                        public int compare(Message o1, Message o2) {
                                                if (o2 == null) return -1;
                                                if (o1 == null) return 1;
                                                try {                                                   
                                                        if (o2.getSentDate() == null) return -1;
                                                        if (o1.getSentDate() == null) return 1;
                                                        return o2.getSentDate().compareTo(o1.getSentDate());
                                                } catch (MessagingException e) {}
                                                return 0;
                                        }       
                                });
                                                                                                
                        } finally {
                                if (folder.isOpen()) { // folder close(true) will delete deleted messages
                                        folder.close(true);
                                }
                        }
                } finally {
                        store.close();
                }
                return themisMessages;
        }

	/**
	 * Writes each non-multipart part of a possibly nested multipart into the project temp folder.
	 * Nested multiparts recurse with the part's file name as base.
	 */
	public static void saveParts(Object content, String filename)
	    throws IOException, MessagingException {
	  OutputStream out = null;
	  InputStream in = null;
	  try {
	    if (content instanceof Multipart) {
	      Multipart multi = ((Multipart) content);
	      int parts = multi.getCount();
	      for (int j = 0; j < parts; ++j) {
		MimeBodyPart part = (MimeBodyPart) multi.getBodyPart(j);
		if (part.getContent() instanceof Multipart) {
		  // Recursive call.
		  saveParts(part.getContent(), part.getFileName());
		} else {
		  String extension = "";
		  // text/html becomes .html and text/plain becomes .txt. Anything else takes the data
		  // handler's name as extension.
		  if (part.isMimeType("text/html")) {
		    extension = "html";
		  } else if (part.isMimeType("text/plain")) {
		      extension = "txt";
		  } else {
		      // Try to get the name of the attachment.
		      extension = part.getDataHandler().getName();
		  }
		    filename = filename + "." + extension;
                    // For example "report 1" with an HTML part becomes "report_1.html".
                    filename = filename.replace(" ", "_");
		    // keep only the file name part so the output stays inside the temp folder
		    filename = new File(filename).getName();
		    System.out.println("... " + filename);
		    File outFile = new File(ThemisApplication.getInstance().getProject().getTempfileLocation(), filename);
		    out = new FileOutputStream(outFile);
		    System.out.println(outFile.getAbsolutePath());
		    in = part.getInputStream();
		    int k;
		    // The copy runs one byte at a time.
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
         * Turns a message into an Email and saves its attachments to downloadDir. Returns null if
         * any step before the SEEN flag fails, including a message without a From address.
         */
        public static Email saveEmail(Message message, String downloadDir) {

                try {

                        Email email = new Email();

                        email.from = ((InternetAddress)message.getFrom()[0]).getAddress();                        
                        Address[] toArray = message.getRecipients(Message.RecipientType.TO);
                        if (toArray != null) {
                                for (Address to : toArray) {
                                        email.to.add(to.toString());
                                }
                        }
                        Address[] ccArray = null;
                        try {
                                // A failure to read CC is treated as no CC.
                                ccArray = message.getRecipients(Message.RecipientType.CC);
                        } catch (Exception e){ ccArray = null; }
                        if (ccArray != null) {
                                for (Address c : ccArray) {
                                        email.cc.add(c.toString());
                                }
                        }

                        email.subject = message.getSubject();
                        if (message.getReceivedDate() != null) {
                                email.received = message.getReceivedDate();
                        } else {
                                // Without a received date, the time of saving is used.
                                email.received = new Date();
                        }

                        email.body = "";
                        Object content = message.getContent();
                        // A plain string body is taken as is. For a multipart, the text of each
                        // top-level part is appended in order.
                        if (content instanceof String) {
                                email.body = (String)content;
                        } else if (content instanceof Multipart) {

                                Multipart mp = (Multipart)content;
                                for (int j = 0; j < mp.getCount(); j++) {
                                        Part part = mp.getBodyPart(j);
                                        String text = getText(part);
                                        if (text != null) {
                                                email.body += text;
                                        }
                                        String disposition = part.getDisposition();
                                        if (disposition == null) {
                                        } else if (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE)) {

                                                MimeBodyPart mbp = (MimeBodyPart) part;
                                                if (! mbp.isMimeType("text/plain")) {
                                                        
                                                        EmailAttachment attachment = new EmailAttachment();
                                                        // keep only the file name part so the attachment stays inside downloadDir
                                                        attachment.name = new File(decodeName(part.getFileName())).getName();

                                                        // save attachment
                                                        File savedir = new File(downloadDir);
                                                        savedir.mkdirs();
                                                        // A later attachment with the same name overwrites
                                                        // the earlier file in downloadDir.
                                                        File savefile = new File(downloadDir, attachment.name);
                                                        attachment.path = savefile.getAbsolutePath();
                                                        attachment.size = saveFile(savefile, part);
                                                        email.attachments.add(attachment);
                                                }
                                        }
                                }
                        }
                        
                        try {
                                
                                // Marks the message as read so the unread search in readEmails
                                // does not return it again. A failure here is only logged, and the
                                // email is still returned.
                                message.setFlag(Flags.Flag.SEEN, true);
                                
                        } catch (Exception e) {
                                ThemisLogger.logger.severe("Could not set email SEEN flag: " + e.getLocalizedMessage());
                        }                        

                        return email;
                        
                } catch (Exception e) {
                        ThemisLogger.logger.severe("Could not save email: " + e.getLocalizedMessage());
                        return null;
                }
        }
        
        /**
         * Returns the displayable text of a part, or null if it holds none.
         */
        private static String getText(Part p) throws
                        MessagingException, IOException {                
                        if (p.isMimeType("text/*")) {
                                return (String)p.getContent();
                        }

                        // In alternative parts HTML wins. The first plain-text part is kept only
                        // as a fallback, and any other kind of subpart is returned at once.
                        if (p.isMimeType("multipart/alternative")) {
                                Multipart mp = (Multipart)p.getContent();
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
                                                continue;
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
                                Multipart mp = (Multipart)p.getContent();
                                for (int i = 0; i < mp.getCount(); i++) {
                                        String s = getText(mp.getBodyPart(i));
                                        if (s != null) {
                                                return s;
                                        }
                                }
                        }

                        return null;
        }

        /**
         * Null or empty names become "unknown". For example "=?utf-8?q?Plan=20A?=" becomes "Plan
         * A". Only the lower-case marker is stripped, and a "%" not followed by two hex digits
         * makes URLDecoder throw.
         */
        public static String decodeName(String name) throws Exception {
                if (name == null) return "unknown";
                if (name.length() == 0) return "unknown";
                String ret = URLDecoder.decode(name, "UTF-8");
                ret = ret.replaceAll("=\\?utf-8\\?q\\?", ""); // remove those ugly =?utf-8?q? tags
                ret = ret.replaceAll("\\?=", "");
                ret = ret.replaceAll("=20", " ");
                return ret;
        }

        /**
         * Copies the part's data into saveFile, replacing any existing file, and returns the
         * number of bytes written.
         */
        public static int saveFile(File saveFile, Part part) throws Exception {
                
                BufferedOutputStream bos =  new BufferedOutputStream(new FileOutputStream(saveFile));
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
