/*
 * Supplies IMAP credentials to JavaMail from one shared instance and prompts through a
 * SecureEmailAuthenticationPanel when none are cached. The cached PasswordAuthentication lasts
 * until resetAuthentication clears it, which ImapMessageLoader does after a rejected login, so the
 * next request opens the dialog again.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class MailAuthenticator extends Authenticator {

  private static final MailAuthenticator INSTANCE = new MailAuthenticator();

  public static MailAuthenticator getInstance() {
    return INSTANCE;
  }

  private PasswordAuthentication passwordAuthentication;

  /**
   * Captured once when the singleton is created, so resource texts come from the project that was
   * open at that time.
   */
  ThemisProject project = ThemisApplication.getInstance().getProject();

  private SecureEmailAuthenticationPanel emailAuthPanel;

  private MailAuthenticator() {
    this.emailAuthPanel = new SecureEmailAuthenticationPanel();
    emailAuthPanel.populate();
  }

  public void resetAuthentication() {
    this.passwordAuthentication = null;
  }

  public boolean authenticate() {
    if (!isAuthenticated()) {
      // Replaces the password authentication
      String emailAuthUser = "";
      String emailAuthPwd = "";
      // Only index 0, the OK button, stores credentials. Any other result clears them and returns
      // false.
      if (Dialogs.getInstance().showDialog(emailAuthPanel,
              project.getResourceText("MailAuthenticator.dialog.text"),
              new String[]{
                project.getResourceText("core.text.ok"),
                project.getResourceText("core.text.cancel")
            }) == 0) {
        emailAuthPanel.apply();
        emailAuthUser = emailAuthPanel.getUser();
        emailAuthPwd = emailAuthPanel.getPassword();
        passwordAuthentication = new PasswordAuthentication(emailAuthUser, emailAuthPwd);
        return true;
      } else {
        passwordAuthentication = null;
        return false;
      }
    } else {
      return true;
    }
  }

  public boolean isAuthenticated() {
    return this.passwordAuthentication != null;
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    // After a cancelled dialog this still returns null.
    if (passwordAuthentication == null) {
      authenticate();
    }
    return passwordAuthentication;
  }
}
