/*
 * Entry point of the Themis command line that registers every action and then starts either an
 * interactive console or a single batch command. The constructors chain, so registration always
 * happens before any command is executed. Given a null command, a console is opened; otherwise the
 * command is parsed and executed at once with the optional terminal. main passes its first
 * argument as that command. Before exit, an open project is closed.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;
import at.grid.util.cli.Console;
import at.grid.util.cli.Terminal;

public class ThemisCommand extends CLIApplication
{
	ThemisApplication themis = ThemisApplication.getInstance();
	ThemisProject project = themis.getProject();
	
	/**
	 * Stays null unless a terminal is passed in, and it is then handed to any batch command.
	 */
	Terminal term = null;
	
	public ThemisCommand()
	{
		project.getLogger().info("THEMIS Version " + ThemisProject.VERSION + " [" + 2219 + "]");
		project.getLogger().info("Befehle werden registriert ...");
		
		// Actions must be registered to have them available
		registerAction(new ExportAction(this));
		registerAction(new ImportAction(this));
		registerAction(new CallAction(this));
		registerAction(new ProjectAction(this));
		registerAction(new PrintAction(this));
		registerAction(new RunAction(this));
		registerAction(new ServerAction(this));
		registerAction(new ToolAction(this));
		registerAction(new LicenseAction(this));
		registerAction(new ReportAction(this));
		registerAction(new FilterAction(this));
		registerAction(new SaveAction(this));
		registerAction(new ListAction(this));
		registerAction(new SetAction(this));
		registerAction(new TestAction(this));
		
		// Init license
		ThemisLicense lic = themis.getLicense();
		// A license object is created only when the application does not have one yet.
		if (lic == null) lic = new ThemisLicense(ThemisApplication.getInstance());
	}

	public ThemisCommand(Terminal term)
	{
		this();
		this.term = term;
	}
	
	public ThemisCommand(String command)
	{
		this(command, null);
	}
	
	public ThemisCommand(String command, Terminal term)
	{
		// Chaining through this(term) ensures that all actions are registered before the command
		// or console uses them.
		this(term);
		if (command == null)
		{
			project.getLogger().info("Starte die Befehlskonsole ...");
			new Console(this, "THEMIS " + ThemisProject.VERSION, true);
		}
		else
		{
			// Execute the command ("batch mode")
			execute(new Command(term, command, true));
		}
	}
	
	
	@Override
	protected void preExit()
	{
		// Close open project 
		if (ThemisApplication.getInstance().getProject().isOpen())
		{
			// Closing the open project here also runs when the console or a batch command ends.
			ThemisApplication.getInstance().getProject().closeProject(new Closing(), null);
		}
	}
	
	public static void main(String[] args)
	{
		String batch = null;
		// Only the first argument is used, so a batch command with options has to arrive as a
		// single argument.
		if (args.length > 0) batch = args[0];
		
		new ThemisCommand( batch);
	}
	
}
