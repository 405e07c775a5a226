/*
 * Loads a file into the open project through a ThemisFile set to CONTENT mode. A load error is
 * logged as severe rather than returned, so execute returns null in every case. With the archive
 * option the file is afterwards copied to a destination, and the source is removed only after the
 * copy checks out. The file name is resolved with the inherited getFile.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisFile;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class ImportAction extends ThemisAbstractAction {

	public ImportAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		try {
			String fn = cmd.getArgument(0);
			File f = getFile(fn);
			
			boolean moveToArchive = cmd.hasOption("archive");
				
			ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.CONTENT);
			
			// The result's getError is null on success. A message is only logged, so the archive
			// step below still runs after a failed load.
			String importresult = tf.loadFromFile2(f, true).getError();
			if ( importresult != null ) {
				project.getLogger().severe(importresult);
			}
			
			if ( moveToArchive ) {
				File fDest = new File(""); 
				Util.copy(f, fDest);
				// The source is deleted only when both paths are regular files and their lengths
				// are equal, so a failed or short copy leaves the original where it was.
				if ( fDest.isFile() && fDest.length() == f.length() && f.isFile() ) {
					f.delete();
				}
			}
			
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
		
		if ( cmd.countArgs()<1 ) {
			return "Es muss eine Datei angegeben werden";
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
		return "IMPORT <datei> -archive - Importiert die Datei in das geladene Projekt\n"
				+"  -arcive - Die Importdatei wird in das Projektarchiv verschoben";
	}
	
	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("Importiert Daten in ein Projekt");
		return s.toString();
	}

	
	// --------------------------------------------------------------------------------------------

	
	@Override
	protected String getCommand() {
		return "import";
	}
	
	@Override
	protected String getCommandAlt() {
		return "i";
	}

}
