/*
 * Implements the command-line "test" command. Its only action, "email", reads messages through
 * ThemisImapReader and prints either the reader's collected errors or one line per message with
 * sender and subject. Other actions do nothing, and exceptions are logged rather than returned.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.email.ThemisImapReader;
import at.grid.themis.ontology.util.Email;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.util.ArrayList;

public class TestAction extends ThemisAbstractAction {

  public TestAction(CLIApplication app) {
    super(app);

  }

  @Override
  protected String execute(Command cmd) {

    String error = null;

    try {

      String action = cmd.getArgument(0);

      // The email branch returns the helper's result directly, which is always null.
      switch (action.toLowerCase()) {
        case "email":
          return exeTestEmail(cmd);
        default: break;
      }

    } catch (Exception e) {
      project.getLogger().severe(e.getMessage());
      if (themis.isDebugMode())
        e.printStackTrace();
    }

    return error;
  }

  private String exeTestEmail(Command cmd) {

    cmd.getOptions();

    ThemisImapReader imap = new ThemisImapReader();
    ArrayList<Email> emails = imap.readEmails();
    
    // Errors take precedence: if any were recorded, no message list is printed, even when some
    // messages were read.
    if(imap.getErrorHandler().hasError()) {
      cmd.display(imap.getErrorHandler().toString());
    } else {
      for(Email e: emails) {
        cmd.display("- " + e.from + ": " + e.subject);
      }
    }
    
    return null;
  }

  @Override
  protected String validate(Command cmd) {
    String result = super.validate(cmd);

    if (result != null)
      return result;

    return result;
  }

  @Override
  protected String getUsage() {
    return "TEST EMAIL \n  ... Testet die E-Mail Einstellungen \n";
  }

  @Override
  protected String getDescription() {
    StringBuffer s = new StringBuffer();

    s.append("Führt einen Test aus");

    return s.toString();
  }

  @Override
  protected String getCommand() {
    return "test";
  }

}
