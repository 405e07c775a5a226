package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the program given as first argument and writes its standard output to the project log,
 * one log entry per line.
 */
public class CallAction extends ThemisAbstractAction {

	public CallAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	protected String getUsage() {
		StringBuilder s = new StringBuilder();
		s.append("RUN < file>]\n");
		return s.toString();
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("\nStartet ein anderes Programm");
		return s.toString();
	}

	// --------------------------------------------------------------------------------------------


	@Override
	protected String getCommand() {
		return "run";
	}

	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		if ( result != null ) {
			return result;
		}
		
		// Parameter pruefen
		if ( cmd.countArgs()<1 ) {
			return "Es fehlt der Aufruf, welches Programm gestartet werden soll.";
		}
		
		return null;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		String action = cmd.getArgument(0);

		try {
			File file = new File(action);
			// The argument is made absolute against the working directory and started as a single
			// program path; its error stream is merged into its standard output.
			Process p = new ProcessBuilder(file.getAbsolutePath()).redirectErrorStream(true).start();
			
			// Die Programmausgabe wird ins Log geschrieben
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String ln;
			// readLine blocks until the program writes a line or closes its output, so the command
			// only returns once the program closes stdout. Its stderr is read here as well.
			while ((ln = in.readLine()) != null) {
				project.getLogger().info(ln);
			}
			project.getLogger().info("Ausf\u00fchrung des externen Programms beendet.");
		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) {
				e.printStackTrace();
			}
		}
		
		return error;
	}

	// --------------------------------------------------------------------------------------------
}
