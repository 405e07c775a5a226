/*
 * Connects to an IMAP server when constructed and lists the newest INBOX messages, returning those
 * whose subject contains "themis" in any letter case. It then downloads single messages by UID
 * into Email objects. connect reads the server, port and encryption mode from the application
 * configuration and sets the mail properties. It authenticates through the shared
 * MailAuthenticator, and isConnected records whether this succeeded. getMessages opens INBOX
 * read-only and assigns the folder field, which saveMessage needs. saveMessage caches each Email
 * by UID and reconnects or reopens the folder when needed.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.util.Email;

import com.sun.mail.imap.IMAPFolder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.openide.util.Exceptions;

public class ImapMessageLoader {

  /**
   * Sets the window of newest messages. Because the fetched range is inclusive, a large INBOX
   * yields 21 messages.
   */
  private static final int NUM_MESSAGES = 20;
  private IMAPFolder folder;
  private Store store;
  private boolean isConnected = false;
  /**
   * Emails already saved, keyed by IMAP UID, so that repeated saveMessage calls for one UID return
   * the cached object without fetching again.
   */
  private Map<Long, Email> loadedMails = new HashMap<>();
  /**
   * Every message from the latest getMessages call, keyed by UID, whether or not it mentions
   * themis. It is cleared at the start of each call.
   */
  private Map<Long, Message> unloadedMails = new HashMap<>();
  private ThemisApplication app = ThemisApplication.getInstance();

  public ImapMessageLoader() {
    this.connect();
  }

  private void connect() {
    String imapServer = app.getConfiguration("system.email.imap");
    // Port defaults to 993 and encryption mode to 0 when unset. A non-numeric value throws
    // NumberFormatException out of the constructor.
    int port = Integer.parseInt(app.getConfiguration("system.email.imap.port", "993"));
    int encrypt = Integer.parseInt(app.getConfiguration("system.email.imap.encrypt", "0"));

    // These are the JVM-wide System properties, so the settings below stay in place for the whole
    // process.
    Properties props = System.getProperties();
    props.setProperty("mail.store.protocol", "imaps");

    props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
    props.setProperty("mail.imap.socketFactory.fallback", "false");
    // Mode 1 enables STARTTLS, and any value other than 0 or 1 enables SSL. Mode 0 adds nothing
    // beyond the imaps store and the SSL socket factory set above.
    switch (encrypt) {
      case 0: // Kein
        break;
      case 1: // StartTLS
        props.setProperty("mail.imaps.starttls.enable", "true");
        break;
      default: // SSL
        props.setProperty("mail.imaps.ssl.enable", "true");
        break;
    }
    props.setProperty("mail.imap.socketFactory.port", port + "");

    // The store connects below with a null user and password, so the credentials are requested
    // from MailAuthenticator, which may open its login dialog.
    Session session = Session.getInstance(props, MailAuthenticator.getInstance());

    try {
      store = session.getStore("imaps");
      System.out.println("Connecting to IMAP server: " + imapServer);
      store.connect(imapServer, port, null, null);
      isConnected = true;
    } catch (AuthenticationFailedException ex) {
      // A rejected login clears the cached credentials so that the next connect prompts again.
      // isConnected stays false on this failure and on any other MessagingException.
      MailAuthenticator.getInstance().resetAuthentication();
    } catch (MessagingException e) {

    }
  }

  public void disconnect() {
    try {
      if (folder != null && folder.isOpen()) {
        folder.close(true);
      }
      if (store != null) {
        store.close();
      }
    } catch (MessagingException ex) {
      Exceptions.printStackTrace(ex);
    }
  }

  public Map<Long, Message> getMessages() {
    return getMessages(true);
  }

  public Map<Long, Message> getMessages(boolean seen) {
    if (!isConnected) {
      // Returns null, not an empty map, when the connection failed, so callers must check for it.
      return null;
    }

    unloadedMails.clear();
    Map<Long, Message> themisMessages = new HashMap<>();

    try {
      store.getDefaultFolder().list();
      folder = (IMAPFolder) store.getFolder("INBOX");
      long start = System.nanoTime();
      int totalNumberOfMessages = 0;
      if (!folder.isOpen()) {
        folder.open(Folder.READ_ONLY);
      }
      int end = folder.getMessageCount();

      // Only the most recent messages are fetched
      int start0 = Math.max(1, end-ImapMessageLoader.NUM_MESSAGES);
      // Example: with 100 messages, 80 to 100 are fetched. With 5 messages, 1 to 5 are fetched.
      Message[] messages = folder.getMessages(start0, end );

      themisMessages = new HashMap<>();
      for (Message msg : messages) {
        long uid = folder.getUID(msg);
        unloadedMails.put(uid, msg);
        String subj = msg.getSubject();
        // Messages without a subject are kept in unloadedMails but are never returned.
        if (subj == null) {
          int i=1;
        } else if (subj.toLowerCase().contains("themis")) {
          themisMessages.put(uid, msg);
        }
      }
    } catch (MessagingException ex) {
      ThemisLogger.logger.severe("Could not save email: " + ex.getLocalizedMessage());
    }

    return themisMessages;
  }

  /**
   * Sorts by newest sent date first and places null messages and messages without a sent date
   * after the others. A MessagingException while reading the dates counts the pair as equal.
   */
  public Comparator<Message> msgComparator() {
    return new Comparator<Message>() {
      @Override
      public int compare(Message o1, Message o2) {
        if (o2 == null) {
          return -1;
        }
        if (o1 == null) {
          return 1;
        }
        try {
          if (o2.getSentDate() == null) {
            return -1;
          }
          if (o1.getSentDate() == null) {
            return 1;
          }
          return o2.getSentDate().compareTo(o1.getSentDate());
        } catch (MessagingException e) {
          return 0;
        }
      }
    };
  }

  public Email saveMessage(long msgUID) {
    try {
      if (loadedMails.containsKey(msgUID)) {
        return loadedMails.get(msgUID);
      }
      // Reconnects when the first attempt failed or the server has dropped the connection.
      if (!isConnected || !store.isConnected()) {
        connect();
      }

      // Requires getMessages to have run, since only it assigns folder. A null folder ends in the
      // catch below and the method returns null.
      if (!folder.isOpen()) {
        folder = (IMAPFolder) store.getFolder("INBOX");
        folder.open(Folder.READ_ONLY);
      }

      Message message = folder.getMessageByUID(msgUID);

      // The message is written under the project's temp folder. A null result is not cached, so a
      // later call tries again.
      Email email = ImapHelper.saveEmail(message, ThemisApplication.getInstance().getProject().getTempfileLocation().getAbsolutePath());
      if (email != null) {
        loadedMails.put(msgUID, email);
      }
      return email;

    } catch (Exception e) {
      ThemisLogger.logger.severe("Could not save email: " + e.getLocalizedMessage());
    }
    return null;
  }

  public boolean isConnected() {
    return isConnected;
  }
}
