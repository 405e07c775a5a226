/*
 * Reads mail from the IMAP server configured in the system settings, using credentials from the
 * shared MailAuthenticator. Problems are collected in err rather than thrown, and err keeps them
 * across calls until reset is called.
 */
package at.grid.themis.ontology.email;

import at.grid.themis.application.communication.email.MailAuthenticator;
import at.grid.themis.ontology.ErrorHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.util.Email;
import at.grid.themis.ontology.util.EmailImapReader;
import at.grid.util.Util;

import java.util.ArrayList;

public class ThemisImapReader {

	ErrorHandler err = new ErrorHandler();
	
	public void reset() {
		err.clear();
	}
	
	public ErrorHandler getErrorHandler() {
		return err;
	}
	
	public ArrayList<Email> readEmails() {
		ThemisApplication app = ThemisApplication.getInstance();
		ArrayList<Email> emails = new ArrayList<>();
		
		if (!Util.hasStringValue(app.getSystemSettings().getEmailImap())) {
			err.add("Es ist kein IMAP Server in den Systemeinstellungen definiert!");
		}
		if (app.getSystemSettings().getEmailImapPort() <= 0) {
			err.add("Es ist kein IMAP Port in den Systemeinstellungen definiert!");
		}
		// Both settings are checked before returning, so a caller can see both messages at once.
		if (err.hasError()) {
			return emails;
		}
		
		// If authentication is not granted, an empty list is returned with no error recorded.
		if (MailAuthenticator.getInstance().authenticate()) {
			String username = MailAuthenticator.getInstance().getPasswordAuthentication().getUserName();
			String password = MailAuthenticator.getInstance().getPasswordAuthentication().getPassword();
			EmailImapReader imap = new EmailImapReader(username, password);

			// Username oder Passwort nicht akzeptiert
			if (imap.hasAuthenticationError()) {
				MailAuthenticator.getInstance().resetAuthentication();
				MailAuthenticator.getInstance().authenticate();
			}
			
			if (imap.isConnected()) {
				emails.addAll(imap.readEmails());
			} else {
				err.add("Keine Verbindung zum IMAP Server möglich");
			}
		}
		return emails;
	}
}
