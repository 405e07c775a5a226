/*
 * Opens and closes a project and recalculates its images or icons from the command line. execute
 * lower-cases the first argument and dispatches to exeOpen, exeClose or exeUpdateImage. Each of
 * these returns null on success or a message on failure. An unknown action falls out of the switch
 * and returns null. Unlike the sibling actions, an exception here is both logged and returned as
 * an error message. Open and close do not report success directly: afterwards the project's isOpen
 * state is checked, and getProjectError supplies the reason.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.util.ArrayList;

public class ProjectAction extends ThemisAbstractAction {

	public ProjectAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		try {
			String action = cmd.getArgument(0);

			switch (action.toLowerCase()) {
				case "open":
					return exeOpen(cmd);

				case "close":
					return exeClose(cmd);

				case "updateimage":
					return exeUpdateImage(cmd,  ThemisUtil.ImageType.IMAGE);

				case "updateicon":
					return exeUpdateImage(cmd,  ThemisUtil.ImageType.ICON);
			}

		} catch (Exception e) {
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode()) {
				e.printStackTrace();
			}
			error = "Die Aktion ist fehlgeschlagen: " + e.getMessage();
		}
		
		return error;
	}

	// --------------------------------------------------------------------------------------------

	private String exeClose(Command cmd) {
		if ( !project.isOpen() ) {
			return "Es ist kein Projekt ge\u00f6ffnet";
		}
		
		cmd.display("Das Projekt '"+project.getProjectFolder().getAbsolutePath()+"' wird geschlossen ...");
		// Closing is configured without export and without triggers. Whether it worked is read
		// back from isOpen rather than from a return value.
		project.close(new Closing().withoutExport().withoutTrigger(), null);

		if ( project.isOpen() ) {
			return "Das Projekt kann nicht geschlossen werden: "+project.getProjectError();
		}
		
		return null;
	}
	
	// --------------------------------------------------------------------------------------------

	private String exeOpen(Command cmd) {
		// open needs a second argument with the folder. validate checks this too, but the check
		// here keeps the method correct on its own.
		if ( cmd.countArgs()<2 ) {
			return "Kein Projekt zum \u00d6ffnen angegeben";
		}
		
		if ( project.isOpen() ) {
			return "Es ist bereits ein Projekt ge\u00f6ffnet: "+project.getProjectFolder().getAbsolutePath();
		}
		
		String fld = cmd.getArgument(1); 
		File f = new File(fld);
		// The name is tried as given first, which for a relative path means against the process
		// working directory. It is then tried relative to the application's current folder.
		if ( !f.exists() ) {
			f = new File(themis.getCurrentFolder(), fld);
		}
		
		if ( !f.exists() ) {
			return "Keinen Ordner mit dem angegebenen Namen '"+fld+"' gefunden"; 
		}
		
		// An existing folder is not enough; ThemisProject.isProjectFolder must also accept it.
		if ( !ThemisProject.isProjectFolder(f) ) {
			return "Der angegebene Ordner '"+fld+"' ist kein THEMIS Projektordner";
		}
		
		cmd.display("Das Projekt '"+fld+"' wird ge\u00f6ffnet ...");
		// The folder is opened with all boolean flags false and the remaining optional arguments
		// null.
		project.open(f, null, null, false, false, false, false, false, null);
		
		if ( !project.isOpen() ) {
			return "Das Projekt kann nicht ge\u00f6ffnet werden: "+project.getProjectError();
		}
		
		return null;
	}

	// --------------------------------------------------------------------------------------------

	private String exeUpdateImage(Command cmd, ThemisUtil.ImageType type) {
		if ( !project.isOpen() ) {
			return "Es ist kein Projekt ge\u00f6ffnet";
		}
		
		// size defaults to 0, and text that does not parse also yields 0. quality defaults to 70,
		// so quality=85 passes while quality=0 or quality=150 is rejected by the range check.
		int longside = Util.parseInt(cmd.getOption("size","0"), 0);
		float quality = Util.parseFloat(cmd.getOption("quality", "70"), 70F);
		if ( quality<1 || quality>100 ) {
			return "Qualit\u00e4t muss zwischen 1 und 100 liegen";
		}
		
		ArrayList<File> files = new ArrayList<File>();
		File folder = new File(project.getProjectFolder(), "data");
		
		switch (type) {
			case IMAGE:
				// The same longside value is passed to the file lookup and later to updateImage.
				files.addAll(ThemisUtil.getImageFiles(project.getThemisFile(), longside));
				break;
				
			case ICON:
				files.addAll(ThemisUtil.getIconFiles(project.getThemisFile(), longside));
				break;
		}
		
		// An empty selection is reported as an error, and updateImage is not called.
		if ( files.isEmpty() ) {
			return "Es sind keine Dateien im Ordner zu bearbeiten";  
		}
		
		ThemisUtil.updateImage(files, longside, quality, null);
		return null;
	}
	
	// --------------------------------------------------------------------------------------------
	
	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		if ( result != null ) {
			return result;
		}

		if ( cmd.countArgs()==0 ) {
			return "Es ist keine Aktion definiert";
		}
		
		// Only open needs a second argument here; close and the image actions are accepted with
		// the action alone.
		if ( cmd.getArgument(0).equalsIgnoreCase("open") && cmd.countArgs()<2 ) {
			return "Es muss ein Projektordner angegeben werden";
		}
		
		return result;
	}

	// --------------------------------------------------------------------------------------------

	
	@Override
	protected String getUsage() {
		return "PROJECT OPEN <project-folder>\n"
				+"  ... Projekt wird ge\u00f6ffnet\n"
				+"PROJECT CLOSE\n"
				+"  ... Projekt wird geschlossen\n"
				+"PROJECT UPDATEIMAGE {size=<longside-pixel>} {quality=<quality>}\n"
				+"  ... Die Fotos im aktuell offenen Projekt werden neu gerechnet\n";
	}

	// --------------------------------------------------------------------------------------------


	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("Funktionen zum \u00d6ffnen, Schlie\u00dfen und bearbeiten von Projekten");
		return s.toString();
	}

	// --------------------------------------------------------------------------------------------
	
	@Override
	protected String getCommand() {
		return "project";
	}


	@Override
	protected String getCommandAlt() {
		return "p";
	}

	

}
