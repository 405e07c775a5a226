/*
 * Implements the command-line "filter" command on the open project's filter. execute reads the
 * first argument: "reset" clears the filter, "status" prints it, and anything else treats each
 * option as an item and value handed to exeSetFilterItem, which dispatches to the setters for
 * type, status and due date. After each branch that does not return early, the number of filtered
 * locations and observations is shown. Exceptions are logged instead of returned, so execute
 * returns null except when no options are given.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.util.Date;

public class FilterAction extends ThemisAbstractAction {
	
	/**
	 * Assigned at the start of execute and read by the helper methods, which return early while it
	 * is still null.
	 */
	ThemisFilter filter;

	public FilterAction(CLIApplication app) {
		super(app);

	}

	@Override
	protected String validate(Command cmd) {
		return super.validate(cmd);
	}

	@Override
	protected boolean isOpenProjectRequired() {
		return true;
	}

	@Override
	protected String execute(Command cmd) {
		String error = null;

		try {

			filter = themis.getFilter();

			// Defaults to the empty string, so a missing argument reaches the default branch
			// instead of failing on toLowerCase.
			String action = cmd.getArgument(0, "");

			switch (action.toLowerCase()) {
			case "reset": 
				filter.clearAll(false, this);
				display("Filter zurückgesetzt");
				break;
			case "status":
				display("Filterstatus");
				display(filter.toString());
				break;
			// Any other first argument, including none, applies the options; with no options the
			// error text is returned before any counts are shown.
			default: if(cmd.getOptions().isEmpty()) return "Keine Filteroptionen angegeben";
				// each option is a separate item and value
				cmd.getOptions().keySet().forEach((item) -> exeSetFilterItem(item, cmd.getOption(item)));
				break;
			}

			/*
			 * Show results
			 */
			int countLoc = themis.getFilter().getFilteredLocationIds().size();
			int countObs = themis.getFilter().getFilteredObservationIds().size();
			
			display("Filter Ergebnis: " + countLoc + " Gegenstände, " + countObs + " Beobachtungen");
			
		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if(themis.isDebugMode())
			e.printStackTrace();
		}

		return error;
	}
	
	private String exeSetFilterItem(String item, String val) {
		
		if(item == null) return "no filter item set";
		if(filter == null) return "no filter defined";
		/*
		 * Anwenden der Filteroption
		 */
		switch (item.toLowerCase()) {
		case "contact":
			break;
		case "duedate": 
			setFilterDuedate(val); 
			break;
		case "status": 
			setFilterStatus(val); 
			break;
		case "type": 
			setFilterType(val); 
			break;
		}

		return null; 
	}


	/** 
	 * Setzt den Filter auf den Typ laut Wert
	 * @param val
	 */
	private void setFilterType(String val) {
		if(filter == null) return;
		
		// A null or empty value clears the observation-type selection instead of setting one,
		// while an unrecognised value leaves it unchanged.
		if(val == null || "".equals(val)) {
			filter.getObsType().clear(this);
			return;
		}
			
		switch(val.toLowerCase()) {
			case "mangel": filter.getObsType().setItem(1L, this); display("Filter 'Typ Mangel' angewendet"); break;
			case "kontrolle": filter.getObsType().setItem(2L, this); display("Filter 'Typ Kontrolle' angewendet"); break;
			case "information": filter.getObsType().setItem(3L, this); display("Filter 'Typ Information' angewendet"); break;
			case "aufgabe": filter.getObsType().setItem(4L, this); display("Filter 'Typ Aufgabe' angewendet"); break;
		}
		
	}

	/**
	 * Filterung auf den Status anwenden 
	 * @param status
	 */
	private void setFilterStatus(String status) {
		if(filter == null) return;
		// Unlike the type filter, a missing status leaves the filter unchanged rather than
		// clearing it; unknown values are ignored as well.
		if(status == null) return;
		
		switch (status.toLowerCase()) {
			case "open": filter.setStatus(ThemisFilter.STATUS_OPEN, this); display("Filter 'Status offen' angewendet"); break;
			case "done": filter.setStatus(ThemisFilter.STATUS_DONE, this); display("Filter 'Status erledigt' angewendet"); break;
			case "todo": filter.setStatus(ThemisFilter.STATUS_OPEN_CHECK, this); display("Filter 'Status offen oder Kontrolle' angewendet"); break;
			case "openinfo": filter.setStatus(ThemisFilter.STATUS_OPEN_INFO, this); display("Filter 'Status offen oder Information' angewendet"); break;
		}
		
	}

	private void setFilterDuedate(String val) {
		if(filter == null) return;
		if(val == null) return;
		
		switch (val.toLowerCase()) {
			case "due": filter.setDuedateFilter(); display("Filter 'demnächst fällig' angewendet"); break;
			// "overdue" passes the current time as the due-date limit, while "due" uses the
			// filter's own due-date rule without a date.
			case "overdue": filter.setDuedate(new Date(), this); display("Filter 'überfällig' angewendet"); break;
		}
	}

	@Override
	protected String getUsage() {
		return "FILTER reset\n  ... Filter zurücksetzen\n" + 
				"FILTER status \n  ... Zeigt Filter-Status an" +
			    "FILTER <item>=<value> [<param>=<value> [...]] "
			   + "  ... Filter-Parameter setzen  Items sind z.B. 'contact', 'type', 'status' oder 'duedate'\n";
	}

	@Override
	protected String getDescription() {

		return "Setzt den Filter, um die relevanten Gegenstände und Beobachtungen einzuschränken.";
	}

	@Override
	protected String getCommand() {
		return "filter";
	}

}
