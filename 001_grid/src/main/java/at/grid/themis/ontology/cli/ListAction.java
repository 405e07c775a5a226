/*
 * Lists THEMIS project folders when the first argument is "project", compared case-insensitively.
 * Any other action does nothing. The folder option sets the search root and the sub flag includes
 * subfolders. exeListProject prints the searched folder and then one numbered line per project.
 * Exceptions are logged, and execute returns null in every case.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.util.ArrayList;

public class ListAction extends ThemisAbstractAction {

	public ListAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;

		try {
			String action = cmd.getArgument(0);

			if ("project".equalsIgnoreCase(action)) {
				String folder = cmd.getOption("folder", null);
				boolean includeSub = cmd.hasOption("sub");
				exeListProject(cmd, folder, includeSub);

			}

		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) {
				e.printStackTrace();
			}
		}

		return error;
	}

	// --------------------------------------------------------------------------------------------


	private String exeListProject(Command cmd, String folder, boolean includeSub) {
		// Without a folder option the application's current folder is searched.
		File fld = folder==null ? themis.getCurrentFolder() : new File(folder);

		cmd.display("Projekte im Ordner " + fld.getAbsolutePath());
		ArrayList<File> projects = project.getProjects(fld, includeSub);
		int count = 1;
		for ( File f : projects ) {
			// The counter starts at 1 and grows by one per project. Util.expandString pads its
			// text with spaces to width 5, for example "1" in a five-character field, and the
			// field is followed by three spaces and the absolute path.
			cmd.display(Util.expandString(Integer.toString(count++), " ", 5, true)+"   "+f.getAbsolutePath());
		}

		return null;
	}
	// --------------------------------------------------------------------------------------------

	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		// The inherited result is returned first, so the argument check runs only once the base
		// validation has passed.
		if ( result != null ) {
			return result;
		}

		if ( cmd.countArgs()<1 ) {
			return "Es ist keine Aktion definiert";
		}

		return result;
	}

	// --------------------------------------------------------------------------------------------


	@Override
	protected String getUsage() {
		return "LIST project folder=<folder> [/sub]";  
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("F\u00fchrt eine Liste aller Projekte auf");
		return s.toString();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String getCommand() {
		return "list";
	}


	@Override
	protected String getCommandAlt() {
		return "l";
	}

}
