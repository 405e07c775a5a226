/*
 * Writes project data to a file through ThemisFile. The optional second argument chooses the
 * content: the full project, a project template, or plans, templates and all images together with
 * the location and observation ids that pass the application's current filter. validate requires
 * the target file argument, and the command declares that it needs an open project. Exceptions in
 * execute are logged as severe, and execute returns null in every case.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisFile;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class ExportAction extends ThemisAbstractAction {

	public ExportAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		try {
			String file = cmd.getArgument(0);
			File f = new File(file);
			
			// Without a second argument the full project is exported. The keyword is lower-cased,
			// so "Vorlage" and "FILTER" match as well.
			String content = "projekt";
			if ( cmd.countArgs()>1 ) {
				content = cmd.getArgument(1).toLowerCase();
			}
				
			ThemisFile tf = new ThemisFile();
			switch (content) {
				case "projekt":
					tf.setAsFullProject();
					break;
					
				case "vorlage":
					tf.setAsProjectTemplate();
					break;
					
				case "filter":
					tf.setWithPlans();
					tf.setWithTemplates();
					tf.setWithAllImages();
					tf.addContent(themis.getFilter().getFilteredLocationIds());
					tf.addContent(themis.getFilter().getFilteredObservationIds());
					break;
					
				// An unknown keyword leaves the ThemisFile as constructed, and it is still saved.
				default:
					break;
			}
			
			tf.saveToFile(f, true);
		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) {
				e.printStackTrace();
			}
		}
		
		return error;
	}
	
	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		
		// The argument count is checked before the inherited result is used, so with no arguments
		// this message is returned even if the base check also failed.
		if ( cmd.countArgs()<1 ) {
			return "Es ist keine Datei angegeben";
		}
		
		return result;
	}
	

	// --------------------------------------------------------------------------------------------

	
	@Override
	protected boolean isOpenProjectRequired() {
		return true;
	}

	@Override
	protected String getUsage() {
		return "EXPORT <datei> {vorlage | filter | projekt}";
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("Exportiert Daten aus einem Projekt");
		return s.toString();
	}
	
	// --------------------------------------------------------------------------------------------


	@Override
	protected String getCommand() {
		return "export";
	}

	@Override
	protected String getCommandAlt() {
		return "e";
	}
	
	// --------------------------------------------------------------------------------------------

}
