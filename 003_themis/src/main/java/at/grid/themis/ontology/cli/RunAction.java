/*
 * Runs one Themis command against every project found in a folder. The folder comes from the
 * "folder" option, or the current directory when that option is absent, and the /sub flag extends
 * the search to subfolders. Each project found is opened in turn, and the command is then executed
 * by a new ThemisCommand, whose constructor runs a non-null command immediately in batch mode.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisFolder;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.util.ArrayList;

public class RunAction extends ThemisAbstractAction
{
	public RunAction(CLIApplication app)
	{
		super(app);
	}
	
	@Override
	protected String execute(Command cmd)
	{
		String error = null;
		try
		{
			// Themis Befehl ("INFO")
			String command = cmd.getArgument(0);
			
			// Weitere Optionen
			String folder = cmd.getOption("folder", null);
			boolean includeSub = cmd.hasOption("sub");
			
			// The first argument is the command text to run in each project.
			exeRun(cmd, command, folder, includeSub);
		}
		catch (Exception e)
		{
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) e.printStackTrace();
		}
		return error;
	}
	
	private String exeRun(Command cmd, String command, String folder, boolean includeSub)
	{
		// A folder given as an option is used exactly as given, without falling back to the
		// current directory.
		File fld = (folder == null ? app.getCurrentDir() : new File(folder));
		cmd.display("Projects in folder " + fld.getAbsolutePath());
		
		ArrayList<File> projects = project.getProjects(fld, includeSub); 
		cmd.display("Found   " + projects.size() + " projects");
		cmd.display("Command " + command);
		
		// Projects are handled one after another, so each opened project replaces the previous one
		// before the command runs.
		for (File f : projects)
		{
			// Open the project
			project.openProject(new ThemisFolder(f), true, null);
			
			// Execute command
			new ThemisCommand(command, cmd.getSource());
		}
		return null;
	}
	
	@Override
	protected String validate(Command cmd)
	{
		String result = super.validate(cmd);
		if (result != null) return result;
		
		
		return result;
	}
	
	@Override
	protected String getUsage()
	{
		return "RUN \"<command>\" folder=<folder> [/sub]";
	}
	
	@Override
	protected String getDescription()
	{
		StringBuffer s = new StringBuffer();
		s.append("F\u00fchrt einen Befehl f\u00fcr ein oder mehrere Projekte aus");
		
		return s.toString();
	}
	
	@Override
	protected String getCommand()
	{
		return "run";
	}
	
	@Override
	protected String getCommandAlt()
	{
		return "r";
	}
}
