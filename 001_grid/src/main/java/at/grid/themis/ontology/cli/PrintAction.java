package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class PrintAction extends ThemisAbstractAction {

	public PrintAction(CLIApplication app) {
		super(app);

	}

	@Override
	protected String execute(Command cmd) {
		
		String error = null;

		try {
			// validate rejects commands with no argument, so index 0 exists here.
			String action = cmd.getArgument(0);

			if ("project".equalsIgnoreCase(action)) {
				String projectfolder = cmd.getOption("folder", null);
				boolean xml = cmd.hasOption("sub");
			}

		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode())
				e.printStackTrace();
		}

		return error;
	}

	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);

		// An error from the base class takes precedence over the argument check.
		if (result != null)
			return result;

		if (cmd.countArgs() < 1)
			return "Es ist keine Aktion definiert";

		return result;
	}

	@Override
	protected String getUsage() {
		return "PRINT status \n  ... Zeigt aktuellen Status an \n"
			 + "PRINT obs \n  ... Listet die Gegenstände und Beobachtungen auf \n"
			 + "PRINT filter \n  ... Zeit den aktuellen Filter und die Anzahl der resultierenden Beobachtungen";
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();

		s.append("Ausgabe von Projektinformation auf dem Bildschirm");

		return s.toString();
	}

	@Override
	protected String getCommand() {
		return "print";
	}

	@Override
	protected String getCommandAlt() {
		// Lets "p" stand for the print command.
		return "p";
	}

}
