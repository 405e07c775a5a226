/*
 * A command registered as "test" with the alias "t". Its validate passes the inherited result
 * through unchanged. Its execute does no work and returns a null error, which the sibling actions
 * use to mean success. Usage and description are fixed strings shown by the command-line
 * framework.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class ActionTemplate extends ThemisAbstractAction   {

	public ActionTemplate(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String validate(Command cmd) {
		// In the sibling actions a null from validation counts as passing and any text is the
		// failure message, so returning the base result alone applies only the inherited checks.
		String result = super.validate(cmd);
		
		// TODO Zusaetzliche Checks einbauen
		
		return result;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		// TODO Aufgabe des Befehls einbauen

		
		return error;
	}
	
	// --------------------------------------------------------------------------------------------
	
	@Override
	protected String getUsage() {
		return "BEFEHL <param> - Beschreibung       <param2> - Beschreibung";  
	}

	@Override
	protected String getDescription() {
		return "Beschreibung, was der Befehl eigentlich macht";
	}

	// --------------------------------------------------------------------------------------------
	
	@Override
	protected String getCommand() {
		return "test";
	}


	@Override
	protected String getCommandAlt() {
		return "t";
	}


}
