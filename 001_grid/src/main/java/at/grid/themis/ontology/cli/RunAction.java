/*
 * Runs a command text against each project found under a folder. exeRun collects the project
 * folders and prints the search root, the number found and the command. It then opens each project
 * in turn on the shared project object and builds a ThemisCommand from the command text and the
 * current command's source. The folder option sets the search root, and the sub flag includes
 * subfolders. Exceptions are logged, and execute returns null.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.util.ArrayList;

public class RunAction extends ThemisAbstractAction {

	public RunAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;

		try {
			String command = cmd.getArgument(0);
			String folder = cmd.getOption("folder", null);
			boolean includeSub = cmd.hasOption("sub");
			exeRun(cmd, command, folder, includeSub);

		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) {
				e.printStackTrace();
			}
		}

		return error;
	}

	// --------------------------------------------------------------------------------------------


	private String exeRun(Command cmd, String command, String folder, boolean includeSub) {
		// Without a folder option the application's current directory is used, whereas ListAction
		// falls back to themis.getCurrentFolder.
		File fld = folder==null ? app.getCurrentDir() : new File(folder);

		cmd.display("Projects in folder " + fld.getAbsolutePath());
		ArrayList<File> projects = project.getProjects(fld, includeSub);

		cmd.display("Found   "+projects.size()+" projects");
		cmd.display("Command "+command);
		
		for ( File f : projects ) {
			// Each found folder is opened on the same project object, one after another, before
			// its command is built.
			project.open(f, null, null, false, false, false, false, false, null);
			new ThemisCommand(command, cmd.getSource());
		}

		return null;
	}
	// --------------------------------------------------------------------------------------------

	@Override
	protected String validate(Command cmd) {
		// Only the inherited checks apply; a missing command argument is not rejected here.
		String result = super.validate(cmd);
		if ( result != null ) {
			return result;
		}

		return result;
	}

	// --------------------------------------------------------------------------------------------


	@Override
	protected String getUsage() {
		return "RUN \"<command>\" folder=<folder> [/sub]";  
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("F\u00fchrt einen Befehl f\u00fcr ein oder mehrere Projekte aus");
		return s.toString();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String getCommand() {
		return "run";
	}


	@Override
	protected String getCommandAlt() {
		return "r";
	}

}
