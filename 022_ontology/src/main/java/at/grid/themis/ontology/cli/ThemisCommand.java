/*
 * Entry point of the command-line interface. It takes the project from the application singleton,
 * logs start-up and registers the command actions. It then either hands itself to a new Console
 * when no command is given or executes the single command at once. Registration has to come first,
 * because the command is dispatched against the registered actions.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.license.ThemisLicenseWindows;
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
	
	/**
	 * The one-argument constructor passes a null terminal here.
	 */
	public ThemisCommand(String command, Terminal term) {
		themis = ThemisApplication.getInstance();
		this.project = themis.getProject();
		
		project.getLogger().info("THEMIS Version " + ThemisProject.VERSION + " [" + 2012 + "]");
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
			lic = new ThemisLicenseWindows(ThemisApplication.getInstance());
		}
		if (command == null) {
			project.getLogger().info("Starte die Befehlskonsole ...");
			
			new Console(this, "THEMIS " + ThemisProject.VERSION, true);
		}
		else {
			execute(new Command(term, command, true));
		}
	}
	
	public static void main(String[] args) {
		String batch = null;
		// Only the first argument is used, as one whole command; with no arguments the Console
		// branch is taken.
		if (args.length > 0) batch = args[0];
		
		new ThemisCommand(batch);
	}
}
