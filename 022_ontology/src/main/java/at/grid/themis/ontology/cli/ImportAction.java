/*
 * Command-line command that imports the file named by its first argument into the open project.
 * With the archive option it also copies the file to a destination and deletes the source once the
 * copy matches it in length. The command requires an open project.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class ImportAction extends ThemisAbstractAction {
	public ImportAction(CLIApplication app) {
		super(app);
	}
	
	protected String execute(Command cmd) {
		String error = null;
		try {
			String fn =cmd.getArgument(0);
			File f = getFile(fn);
			
			boolean moveToArchive = cmd.hasOption("archive");
			
			project.importZip(f, false, true, true, false, false, null, false, null, false);
			
			if (moveToArchive) {
				// no archive location is configured; the empty path leaves the source file in place
				File fDest = new File("");
				Util.copy(f, fDest);
				// The source is removed only if both are regular files of equal length, so a
				// failed or short copy keeps it.
				if (fDest.isFile() && fDest.length() == f.length() && f.isFile()) f.delete();
			}
		}
		catch (Exception e) {
			// Failures are only logged with their message, not returned as the error string; the
			// stack trace is printed only in debug mode.
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) e.printStackTrace();
		}
		return error;
	}
	
	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		// The missing-file message takes precedence over whatever the inherited check returned.
		if (cmd.countArgs() < 1) return "Es muss eine Datei angegeben werden";
		return result;
	}
	
	@Override
	protected boolean isOpenProjectRequired() {
		return true;
	}
	
	protected String getUsage() {
		return "IMPORT <datei> -archive - Importiert die Datei in das geladene Projekt\n"
				+ "  -arcive - Die Importdatei wird in das Projektarchiv verschoben";
	}
	
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("Importiert Daten in ein Projekt");
		return s.toString();
	}
	
	protected String getCommand() {
		return "import";
	}
	
	protected String getCommandAlt() {
		return "i";
	}
}
