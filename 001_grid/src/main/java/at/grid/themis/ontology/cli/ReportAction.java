/*
 * Sets up a report run in the open project. With -filtertermin the application's filter is
 * switched to the due-date filter; otherwise every filter setting is cleared. A CmsReport is then
 * configured to include all images and to use a plan icon size of 30. Exceptions are logged, and
 * execute returns null in every case.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class ReportAction extends ThemisAbstractAction {

	public ReportAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String validate(Command cmd) {
		// Only the inherited checks apply, so no arguments are required.
		String result = super.validate(cmd);
		if ( result != null ) {
			return result;
		}
		
		// TODO Zusaetzliche Checks einbauen
		
		return result;
	}

	@Override
	protected boolean isOpenProjectRequired() {
		return true;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		try {
			// Filter aufbereiten
			ThemisFilter filter = themis.getFilter();
			// The filter object obtained from the application is changed in place rather than
			// copied here.
			if ( cmd.hasOption("filtertermin")) {
				filter.setDuedateFilter();
			} else {
				filter.clearAll();
			}
			
			// Einstellungen
			CmsReport rep = new CmsReport();
			rep.exportImages = CmsReport.ImageIntegration.ALL;
			rep.planIconSize = 30;

		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) {
				e.printStackTrace();
			}
		}
		
		return error;
	}
	
	// --------------------------------------------------------------------------------------------
	

	@Override
	protected String getUsage() {
		return "REPORT [-filtertermin] {email=<E-Mail-adresse> | file=<datei>}";
	}
	
	@Override
	protected String getDescription() {
		return "Es wird ein Standardbericht erstellt und als Datei gespeichert oder per E-Mail verschickt";
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String getCommand() {
		return "report";
	}
	

}
