/*
 * Implements the command-line "print" command: validate requires one argument, and execute prints
 * the project status, the list of locations with their observations, or the filter with its result
 * counts. Exceptions are logged, with a stack trace in debug mode. An error text is returned only
 * when "obs" or "filter" is used without an open project.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.element.CmsEvent;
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
			String action = cmd.getArgument(0);

			// The action is lower-cased, so "STATUS" also matches; an unknown action matches no
			// case and prints nothing.
			switch (action.toLowerCase()) {
			case "status":
				// Status is the only action that reports a closed project as normal output instead
				// of returning an error text.
				if (!project.isOpen()) {
					display("Kein Projekt geöffnet");
					break;
				}
				display("Projekt: " + project.getProjectFolder().getAbsolutePath());
				CmsEvent event = project.getSelectionManager().getCurrentEvent();
				display("Aktuelles Ereignis: " + (event == null ? "-" : event.getTitle()));
				display("Filter:");
				display(themis.getFilter().toString());
				break;
			case "obs":
				if (!project.isOpen()) return "Kein Projekt geöffnet";
				display("Liste der Gegenstände und Beobachtungen");
				// Each location is printed with its id, followed by the observations from its
				// "observations" relation, indented one level.
				project.getLocations().forEach(loc -> {
					display(loc.getTitle() + "  [" + loc.getId() + "]");
					loc.getElement().getRelationAttribute("observations").getElements().forEach(obs -> {
						display("  - " + obs.getTitle() + "  [" + obs.getId() + "]");
					});
				});
				break;
			case "filter":
				if (!project.isOpen()) return "Kein Projekt geöffnet";
				display("Filterstatus");
				display(themis.getFilter().toString());
				display("Filter Ergebnis: " + themis.getFilter().getFilteredLocationIds().size() + " Gegenstände, "
						+ themis.getFilter().getFilteredObservationIds().size() + " Beobachtungen");
				break;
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
		// A failure from the base check is returned first, so the argument count is checked only
		// once the base accepts the command.
		String result = super.validate(cmd);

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
		// "p" is the alias of the project command, so print has none.
		return null;
	}

}
