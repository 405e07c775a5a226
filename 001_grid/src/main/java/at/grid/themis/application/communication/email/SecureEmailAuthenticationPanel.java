/*
 * Keeps the email user name in the project property emailtemplate.emailauthuser and never stores
 * the password. populate loads the name and empties the password field, and apply saves only the
 * name. getPassword clears the field after each read, so a second read right after the first gets
 * no password from it.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.application.EmailAuthenticationPanel;
import at.grid.themis.ontology.ThemisApplication;

public class SecureEmailAuthenticationPanel extends EmailAuthenticationPanel {
  @Override
  public void populate() {
    this.setUsername(ThemisApplication.getInstance().getProject().getProjectProperty("emailtemplate.emailauthuser", ""));
    this.clearPassword();
  }
  
  @Override
  public void apply() {
    ThemisApplication.getInstance().getProject().setProjectProperty("emailtemplate.emailauthuser", getUser());
    
  }
  
  @Override
  public String getPassword() {
    String pwd = super.getPassword();
    this.clearPassword();
    return pwd;
  }
}
