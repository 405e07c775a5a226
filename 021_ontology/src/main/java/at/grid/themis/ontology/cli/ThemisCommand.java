/*
 * Command-line entry point that registers the THEMIS actions on a CLIApplication, then either runs
 * one command or opens an interactive console. The constructor reads the application singleton and
 * its project, logs the version and registers the ten actions before dispatching, so every action
 * is known before the first command runs.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;
import at.grid.util.cli.Console;
import at.grid.util.cli.Terminal;

public class ThemisCommand extends CLIApplication {

  ThemisApplication themis;
  ThemisProject project;

  public ThemisCommand(String command) {
    this(command, null);
  }

  public ThemisCommand(String command, Terminal term) {
    // The project must already exist, because its logger is used straight away.
    themis = ThemisApplication.getInstance();
    project = themis.getProject();
    
    project.getLogger()
      .info("THEMIS Version " + ThemisProject.VERSION + " [" + 2146 + "]");
    project.getLogger().info("Befehle werden registriert ...");
    
    registerAction(new ExportAction(this));
    registerAction(new ImportAction(this));
    registerAction(new CallAction(this));
    registerAction(new ProjectAction(this));
    registerAction(new ListAction(this));
    registerAction(new RunAction(this));
    registerAction(new ServerAction(this));
    registerAction(new ToolAction(this));
    registerAction(new LicenseAction(this));
    registerAction(new ReportAction(this));
    
    
    ThemisLicense lic = themis.getLicense();
    if (lic == null) {
      lic = new ThemisLicense(ThemisApplication.getInstance());
    }
    
    // A null command starts the console. Otherwise the string becomes a single Command built with
    // the given terminal, which is null when called from main.
    if (command == null) {
      project.getLogger().info("Starte die Befehlskonsole ...");
      
      new Console(this, "THEMIS " + ThemisProject.VERSION, true);
      
    } else {
      Command cmd = new Command(term, command, true);
      execute(cmd);
    }
    
  }
  
  /**
   * Only the first program argument is used, as one whole command string. With no arguments the
   * console opens.
   */
  public static void main(String[] args) {
    String batch = null;
    if (args.length > 0) {
      batch = args[0];
    }
    new ThemisCommand(batch);
  }

}
