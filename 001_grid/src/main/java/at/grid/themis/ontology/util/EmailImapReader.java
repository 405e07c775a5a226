/*
 * Opens one IMAP session per instance. The constructor builds mail properties from system
 * properties and the system settings, connects, and records success or a rejected login in flags
 * the caller can check. readEmails works once per successful connection: it reads up to twenty of
 * the newest INBOX messages, converts each to an Email and always closes the store, so later calls
 * return an empty list.
 */
package at.grid.themis.ontology.util;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reads the newest mails of the INBOX from the IMAP server of the system settings with the given
 * credentials; connects in the constructor.
 */
public class EmailImapReader {

	private static final int NUM_MESSAGES = 20;

	private Store store;
	private boolean connected = false;
	private boolean authenticationError = false;

	public EmailImapReader(String username, String password) {
		ThemisSettings settings = ThemisApplication.getInstance().getSystemSettings();
		String server = settings.getEmailImap();
		int port = settings.getEmailImapPort();

		Properties props = new Properties();
		// The mail.* system properties (e.g. -Dmail.imaps.ssl.trust=localhost), as the other mail code reads them.
		for (String key : System.getProperties().stringPropertyNames()) {
			// Only keys with the mail. prefix are copied; all other system properties stay out of
			// the session.
			if (key.startsWith("mail.")) {
				props.setProperty(key, System.getProperty(key));
			}
		}
		// An encrypt level above 1 selects imaps, so the port key becomes mail.imaps.port; levels
		// 0 and 1 use plain imap and mail.imap.port.
		String protocol = settings.getEmailImapEncrypt() > 1 ? "imaps" : "imap";
		// These keys are set after the copied system properties, so they override any copied key
		// with the same name.
		props.setProperty("mail.store.protocol", protocol);
		props.setProperty("mail." + protocol + ".port", port + "");
		// 0 = keine, 1 = StartTLS, sonst SSL (as in the system settings)
		if (settings.getEmailImapEncrypt() == 1) {
			props.setProperty("mail.imap.starttls.enable", "true");
		} else if (settings.getEmailImapEncrypt() > 1) {
			props.setProperty("mail.imaps.ssl.enable", "true");
		}
		try {
			// If getStore or connect fails, connected stays false and readEmails returns an empty
			// list at once.
			store = Session.getInstance(props).getStore(protocol);
			store.connect(server, port, username, password);
			connected = true;
		} catch (AuthenticationFailedException ex) {
			// A rejected login is only flagged, not logged, so callers can tell wrong credentials
			// apart from other failures through hasAuthenticationError.
			authenticationError = true;
		} catch (MessagingException ex) {
			ThemisApplication.getLogger().warning("IMAP: " + ex.getLocalizedMessage());
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasAuthenticationError() {
		return authenticationError;
	}

	/**
	 * The newest mails of the INBOX, newest first; text parts only, attachments are not loaded.
	 * Closes the connection afterwards.
	 */
	public List<Email> readEmails() {
		List<Email> emails = new ArrayList<>();
		if (!connected) {
			return emails;
		}
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			int end = inbox.getMessageCount();
			if (end > 0) {
				// Message numbers start at 1: with 50 messages this fetches 31 to 50, and with 5
				// messages it fetches 1 to 5.
				Message[] messages = inbox.getMessages(Math.max(1, end - NUM_MESSAGES + 1), end);
				// Walks the array backwards so the newest message comes first in the list.
				for (int i = messages.length - 1; i >= 0; i--) {
					emails.add(toEmail(messages[i]));
				}
			}
			// Passing false expunges nothing, matching the read-only open.
			inbox.close(false);
		} catch (MessagingException | IOException ex) {
			ThemisApplication.getLogger().warning("IMAP: " + ex.getLocalizedMessage());
		} finally {
			try {
				store.close();
			} catch (MessagingException ex) {
				// connection already gone
			}
			// Cleared even when closing fails, so this reader never reads a second time.
			connected = false;
		}
		return emails;
	}

	private Email toEmail(Message msg) throws MessagingException, IOException {
		Email email = new Email();
		// Only the first value of each header is kept; a missing header leaves its field unset.
		String[] ids = msg.getHeader("Message-ID");
		if (ids != null && ids.length > 0) email.messageId = ids[0];
		String[] reply = msg.getHeader("In-Reply-To");
		if (reply != null && reply.length > 0) email.inReplyTo = reply[0];
		email.sent = msg.getSentDate();
		email.received = msg.getReceivedDate();
		if (msg.getFrom() != null) email.setFrom(msg.getFrom());
		email.subject = msg.getSubject();
		email.body = text(msg);
		return email;
	}

	/** The first text part of the message, or null. */
	private String text(Part part) throws MessagingException, IOException {
		// Depth-first search: a multipart returns the first body part, at any nesting depth, that
		// yields text, and parts of any other type give null.
		if (part.isMimeType("text/*")) {
			return part.getContent().toString();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = text(mp.getBodyPart(i));
				if (s != null) return s;
			}
		}
		return null;
	}
}
