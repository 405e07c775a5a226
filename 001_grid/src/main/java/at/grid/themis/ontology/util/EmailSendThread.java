/*
 * Builds an HTML email with optional file attachments and sends it over SMTP using Commons Email.
 * A caller creates it with a subject and body, then uses the setters to fill in recipients, bcc,
 * sender, server, credentials and attachments, and finally calls send. send reads all of this
 * stored state to assemble a multipart message. When ignoreError is false, failures are shown in a
 * warning dialog. getBytesFromFile loads a whole file into memory for attachFiles, which attaches
 * upload items as byte arrays.
 */
package at.grid.themis.ontology.util;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.PasswordAuthentication;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.openide.util.Exceptions;

public class EmailSendThread {

    // Parameter
    String message;
    /**
     * send adds each entry as a separate To address, in list order.
     */
    ArrayList<String> recipients = new ArrayList<String>();
    String bcc;
    String smtp = "mail.mailhost.example";
    int port = 587;
    /**
     * This is TLS by default; setServer can replace it with SSL or with any other value.
     */
    int encryption = TLS;
    String from = "info@sender.example";
    String subject = "E-Mail von THEMIS";
    String authpwd = null;
    String authuser = null;
    ArrayList<File> attachments = new ArrayList<File>();
    /**
     * When set, this takes precedence over authuser and authpwd in send.
     */
    PasswordAuthentication authentication;

    /**
     * These are the only values send recognizes; any other encryption value leaves both TLS and
     * SSL switched off.
     */
    public static final int TLS = 1;
    public static final int SSL = 2;

    public EmailSendThread(String betreff, String msg) {
        subject = betreff;
        message = msg;
    }

    public void addRecipient(String to) {
        recipients.add(to);
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setAuthentication(String user, String pwd) {
        authuser = user;
        authpwd = pwd;
    }

    public void setAuthentication(PasswordAuthentication authentication) {
        this.authentication = authentication;
    }
    
    public void setServer(String server, int port, int encryption) {
        smtp = server;
        this.port = port;
        this.encryption = encryption;
    }

    /**
     * Returns true only if email.send completes; every caught exception ends in false. ignoreError
     * suppresses just the dialog and stack trace, and EmailException is still logged.
     */
    public boolean send(boolean ignoreError) {
        try {
            MultiPartEmail email = new MultiPartEmail();
            email.setSmtpPort(port);
            switch(encryption) {
                case TLS:
                    email.setTLS(true);
                    break;
                case SSL:
                    email.setSSL(true);
                    break;
            }
            // The PasswordAuthentication object wins, and authuser is used only when it is null.
            // If neither is set, no authentication is configured.
            if(authentication != null)
                email.setAuthentication(authentication.getUserName(), authentication.getPassword());
            else if (authuser != null)
                email.setAuthenticator(new DefaultAuthenticator(authuser, authpwd));
            email.setDebug(true);
            email.setHostName(smtp);
            email.setFrom(from);
            email.setSubject(subject);
            
            //create the message part 
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            //fill message
            messageBodyPart.setContent(message, "text/html");

            // The HTML text is always the first part, followed by one part per attachment in the
            // order they were added.
            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            
            for(File f : attachments) {
                messageBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(f);
                messageBodyPart.setDataHandler(new DataHandler(source));
                // Only the bare file name is used as the attachment name, so the directory path is
                // not sent.
                messageBodyPart.setFileName(f.getName());
                multipart.addBodyPart(messageBodyPart);
            }
            // The prepared multipart becomes the entire message content: text plus file parts.
            email.setContent(multipart);            
            for(String to : recipients) {
                email.addTo(to);
            }
            // An empty string counts as no bcc, and at most one bcc address is added.
            if (bcc != null && !"".equals(bcc)) {
                email.addBcc(bcc);
            }
            email.send();
            return true;
        } catch (EmailException ex) {
            if(!ignoreError) {
                ThemisApplication.getInstance().getDialog().showWarningDialog("Fehler beim Senden des Emails. Bitte überprüfen " +
                        "Sie Ihre Internetverbindung, sowie Ihre Email Konfiguration in den Systemeinstellungen." +
                        "\nFehler: " + ex.getMessage());
                ex.printStackTrace();
            }
            ThemisLogger.logger.warning("Fehler beim Senden des Emails: "+ ex.getLocalizedMessage());
        } catch (Exception ex) {
            // The stack trace is printed even when ignoreError is true, but this branch writes no
            // log entry.
            Exceptions.printStackTrace(ex);
            if(!ignoreError) {
                ThemisApplication.getInstance().getDialog().showWarningDialog("Es ist ein unbekannter Fehler beim Senden der E-Mail aufgetreten - " + ex.getLocalizedMessage());
            }
        }
        return false;
    }
    
    
    /**
     * Returns the contents of the file in a byte array.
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
        // read may return fewer bytes than requested, so the loop advances offset until the array
        // is full or read returns -1. For example, a 10-byte file read in chunks of 6 and then 4
        // ends with offset 10.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached only if the stream ends before the length reported by file.length().
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
    
    
    /**
     * Each item's file is loaded completely into memory and attached as application/octet-stream
     * under the item's name. The value "attachment" is used as both the description and the
     * disposition.
     */
    private void attachFiles(MultiPartEmail email, List<UploadItem> items) 
            throws FileNotFoundException, IOException, EmailException {
        for(UploadItem item : items) {
            new FileInputStream(item.getFile());
            
            DataSource fileDS = new ByteArrayDataSource(getBytesFromFile(item.getFile()), "application/octet-stream");
            email.attach(fileDS, item.getName(), "attachment", "attachment");
        }
    }
    
    
    public void addAttachment(File file) {
        
        // No duplicate check is done, so a file added twice is attached twice.
        attachments.add(file);
    }
    
}
