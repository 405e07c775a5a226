package at.grid.themis.ontology.util;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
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
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.openide.util.Exceptions;

/**
 * Klasse zum Erstellen und Senden von Emails.
 *
 */
public class EmailSendThread {

    /**
     * Nothing here starts a thread; send, send2 and saveToFile all run on the caller's thread.
     */
    ArrayList<String> recipients = new ArrayList<>();
    String bcc;
    String smtp;
    int port;
    /**
     * TLS (1) or SSL (2); any other value, including the default 0, makes createMail enable
     * neither.
     */
    int encryption;
    String from;
    String subject;
    String message;
    String messageType = "text/plain";
    ArrayList<File> attachments = new ArrayList<File>();
    /**
     * Used by createMail only when authentication is null.
     */
    String authpwd = null;
    String authuser = null;
    PasswordAuthentication authentication;
    Properties mailHeader = new Properties();
    /**
     * Honoured only by createEmail2, so only send2 and saveToFile use it.
     */
    boolean inlineImage = false;

    public static final int TLS = 1;
    public static final int SSL = 2;

    public EmailSendThread() {

    }

    /**
     * Sets only subject and message; server, sender and recipients must still be set before
     * sending.
     */
    public EmailSendThread(String betreff, String msg) {
        subject = betreff;
        message = msg;
    }

    /**
     * Setzt die Betreffzeile.
     *
     * @param subj
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setSubject(String subj) {
        subject = subj;
        return this;
    }

    /**
     * Setzt den Text des Nachrichteninhaltes.
     *
     * @param msg
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setMessage(String msg) {
        message = msg;
        return this;
    }

    /**
     * Fügt einen Empfänger hinzu.
     *
     * @param to
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread addRecipient(String to) {
        recipients.add(to);
        return this;
    }

    /**
     * Setzt einen Bcc.
     *
     * @param bcc
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setBcc(String bcc) {
        this.bcc = bcc;
        return this;
    }

    /**
     * Setzt eine "Von"-Adresse.
     *
     * @param from Die Emailadresse.
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setFrom(String from) {
        this.from = from;
        return this;
    }

    public EmailSendThread setAuthentication(String user, String pwd) {
        authuser = user;
        authpwd = pwd;
        return this;
    }

    /**
     * Setzt die Authentifizierung für die E-Mails.
     *
     * @param authentication Passwort Authentifizierung
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setAuthentication(PasswordAuthentication authentication) {
        this.authentication = authentication;
        return this;
    }

    /**
     * Setzt einen Server zu dem die E-Mails gesendet werden sollen.
     *
     * @param server SMTP Server
     * @param port Port
     * @param encryption Verschlüsselung: TLS (Transport Layer Security) oder SSL
     * (Secure Sockets Layer), sonst keine.
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setServer(String server, int port, int encryption) {
        smtp = server;
        this.port = port;
        this.encryption = encryption;

        return this;
    }

    /**
     * Setzt die Message Type. Default ist text/plain. Um HTML zu senden muss
     * 'text/html' gesetzt werden.
     *
     * @param t Message type.
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread setMessageType(String t) {
        messageType = t;
        return this;
    }

    /**
     * Liefert den Blindcopy Empfänger.
     *
     * @return Blindcopy Empfänger.
     */
    public String getBcc() {
        return bcc;
    }

    /**
     * Liefert SMTP Host.
     *
     * @return SMTP Host.
     */
    public String getSmtp() {
        return smtp;
    }

    /**
     * SMTP Port.
     *
     * @return SMTP Port
     */
    public int getPort() {
        return port;
    }

    /**
     * Liefert den Typ der Verschlüsselung.
     *
     * @return SSL oder TLS.
     */
    public int getEncryption() {
        return encryption;
    }

    /**
     * Liefert die Absender E-Mailadresse.
     *
     * @return Absender E-Mailadresse.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Liefert den Betreff.
     *
     * @return Betreff
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Fügt ein Attachment hinzu.
     *
     * @param file
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread addAttachment(File file) {
        attachments.add(file);
        return this;
    }

    /**
     * Fügt Header an das E-Mail an.
     *
     * @param props
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread addMailHeader(Properties props) {
        if (props != null) {
            // Later keys overwrite earlier ones with the same name.
            mailHeader.putAll(props);
        }
        return this;
    }

    /**
     * Fügt Header an das E-Mail an.
     *
     * @param key
     * @param val
     * @return Dieser EmailSendThread (für Chains).
     */
    public EmailSendThread addMailHeader(String key, String val) {
        mailHeader.setProperty(key, val);
        return this;
    }

    public EmailSendThread setImagesInline() {
        inlineImage = true;
        return this;
    }

    /**
     * Sendet die E-Mail.
     *
     * @return Wenn beim Senden ein Fehler aufgetreten ist, dann false.
     */
    public boolean send(boolean ignoreError) {
        // createMail reports its own errors and returns null, so no second dialog is shown here.
        MultiPartEmail email = createMail(ignoreError);
        try {
            if (email == null) {
                return false;
            }
            email.send();
            return true;
        } catch (EmailException ex) {

            // ignoreError only suppresses the dialog and stack trace; the warning is always
            // logged.
            if (!ignoreError) {
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Senden des Emails. "
                        + "Bitte überprüfen Sie Ihre Internetverbindung, sowie Ihre Email Konfiguration in den "
                        + "Systemeinstellungen.\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Fehler beim Senden des Emails: " + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Sends the createEmail2 result through Transport.send; smtp, port, encryption, from and both
     * authentication forms are never applied on this path.
     */
    public boolean send2(boolean ignoreError) {
        MimeMessage email = createEmail2();
        // createEmail2 returns null when any step of building the message fails.
        if (email == null) {
            return false;
        }
        try {
            Transport.send(email);
            return true;
        } catch (MessagingException ex) {

            if (!ignoreError) {
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Senden des Emails. "
                        + "Bitte überprüfen Sie Ihre Internetverbindung, sowie Ihre Email Konfiguration in den "
                        + "Systemeinstellungen.\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Fehler beim Senden des Emails: " + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Erstellt eine neue E-Mail, welche dann verschickt werden kann.
     *
     * @return E-Mail der auf das Senden wartet.
     */
    public MultiPartEmail createMail(boolean ignoreError) {
        try {
            MultiPartEmail email = new MultiPartEmail();
            // Commons Email rejects a port below 1, and the catch below turns that into a null
            // return.
            email.setSmtpPort(port);

            // No default branch, so other values leave the connection unencrypted.
            switch (encryption) {
                case TLS:
                    email.setTLS(true);
                    break;
                case SSL:
                    email.setSSL(true);
                    break;
            }

            // The PasswordAuthentication wins when both forms are set.
            if (authentication != null) {
                email.setAuthentication(authentication.getUserName(), authentication.getPassword());
            } else if (authuser != null) {
                email.setAuthenticator(new DefaultAuthenticator(authuser, authpwd));
            }
            if (ThemisApplication.getInstance().isDebugMode()) {
                email.setDebug(true);
            }
            email.setHostName(smtp);
            email.setFrom(from);
            email.setSubject(subject);

            email.setHeaders(mailHeader);

            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The text is always the first part; attachments follow in the order they were added.
            messageBodyPart.setContent(message, messageType);

            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            for (File f : attachments) {
                messageBodyPart = new MimeBodyPart();
                // FileDataSource reads the file only when the message is written, so the file must
                // still exist at send or save time.
                DataSource source = new FileDataSource(f);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(f.getName());
                multipart.addBodyPart(messageBodyPart);
            }
            email.setContent(multipart);

            // With no recipients Commons Email refuses to send, and send returns false.
            for (String to : recipients) {
                email.addTo(to);
            }
            if (bcc != null && !"".equals(bcc)) {
                email.addBcc(bcc);
            }
            return email;
        } catch (Exception ex) {
            if (!ignoreError) {
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Erstellen der E-Mails.\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Error while creating an e-mail: " + ex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Erstellt eine neue E-Mail, welche dann verschickt werden kann.
     *
     * @return E-Mail der auf das Senden wartet.
     */
    public MimeMessage createEmail2() {
        MimeMessage message = null;
        try {
            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "smtp");

            // The default session is shared across the JVM, so these properties only take effect
            // if this call creates it.
            Session mailSession = Session.getDefaultInstance(props, null);
            message = new MimeMessage(mailSession);

            Multipart multipart = new MimeMultipart();

            // Mail clients that honour this header open the saved file as an unsent draft.
            message.setHeader("X-Unsent", "1");

            // Set after X-Unsent, so a mailHeader entry with that key overrides it.
            if (mailHeader != null) {
                for (String headerKey : mailHeader.stringPropertyNames()) {
                    message.setHeader(headerKey, mailHeader.getProperty(headerKey));
                }
            }
            message.setSubject(subject);
            if (recipients != null) {
                // Entries are joined with commas and parsed again, so an entry containing a comma
                // becomes several addresses; an empty list leaves no To addresses.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", recipients)));
            }
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(this.message, messageType);

            multipart.addBodyPart(messageBodyPart);

            for (File f : attachments) {
                // Only the extension "jpg" counts, in any case; "jpeg" files stay ordinary
                // attachments.
                if (inlineImage && "jpg".equalsIgnoreCase(Util.getFileExtension(f))) {
                    messageBodyPart = new MimeBodyPart();
                    DataSource fds = new FileDataSource(f);
                    messageBodyPart.setDataHandler(new DataHandler(fds));
                    // Every inline image gets the same id "<image>", which an HTML body can
                    // reference as cid:image.
                    messageBodyPart.setHeader("Content-ID", "<image>");

                    multipart.addBodyPart(messageBodyPart);
                } else {
                    messageBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(f);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(f.getName());
                    multipart.addBodyPart(messageBodyPart);
                }
            }

            message.setContent(multipart);

        } catch (MessagingException ex) {
            // Printed, and null is returned instead of the message built so far.
            Exceptions.printStackTrace(ex);
            return null;
        }
        return message;
    }

    /**
     * Reads the whole file into one array sized from file.length(), so the file must fit in memory
     * and in an int length.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;

        // read may return fewer bytes than asked, so it loops until the array is full or read
        // returns -1.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    private void attachFiles(MultiPartEmail email, List<UploadItem> items) throws FileNotFoundException, IOException, EmailException {
        for (UploadItem item : items) {
            new FileInputStream(item.getFile());
            // Each item is copied into memory and attached as application/octet-stream under the
            // item's name.
            DataSource source = new ByteArrayDataSource(getBytesFromFile(item.getFile()), "application/octet-stream");
            email.attach(source, item.getName(), "attachment", "attachment");
        }
    }

    /**
     * Speichert diese E-Mail in einem File.
     */
    public void saveToFile(File f) {
        // Writes the message as MIME text, replacing an existing file; errors are only printed, so
        // the caller cannot tell whether it succeeded.
        MimeMessage email = createEmail2();
        if (email == null) {
            return;
        }
        try {
            // Closes the stream even when writeTo fails.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                email.writeTo(fos);
            }
        } catch (IOException | MessagingException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
}
