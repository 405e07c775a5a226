/*
 * Handles the license actions status, file and activate, passing each on to the application's
 * license object. Status output goes to the command display. A license file name is resolved to an
 * absolute path before it is saved, and a key is required for activation. isLicenseRequired is
 * overridden to return false for this command.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class LicenseAction extends ThemisAbstractAction {

	// --------------------------------------------------------------------------------------------

	public LicenseAction(CLIApplication app) {
		super(app);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		
		if ( cmd.countArgs()<1 ) {
			return "Es ist keine Aktion definiert";
		}
		
		return result;
	}

	@Override
	protected boolean isLicenseRequired() {
		return false;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected String execute(Command cmd) {
		String error = null;
		
		try {
			// getArgument with a default yields "status" when no first argument is present.
			String action = cmd.getArgument(0, "status");

			switch (action) {
				case "status":
					cmd.display( themis.getLicense().displayLicenseStatus() );
					return error;				
				
				case "file":
					String fn = cmd.getArgument(1, null);
					if ( fn!=null ) {
						// The name is resolved with the inherited getFile, and the license object
						// receives the absolute path.
						File licensefile = getFile(fn);
						themis.getLicense().saveL4jLicense(licensefile.getAbsolutePath());
						return error;
					}
					// Only "file" without a file name leaves the switch. It then reaches the
					// message below, while every other branch returns from inside the switch.
					break;
					
				case "activate":
					String key = cmd.getArgument(1, null);
					if ( key==null ) {
						return "Kein Lizenzschl\u00fcssel angegeben";
					}
					themis.getLicense().activateLicense(key);
					return error;
					
				// Unknown actions return null, the same value as success.
				default:
					return error;
			}

			return "Keine Lizenzdatei angegeben";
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
		return "LICENSE activate <key> - Lizenz aktivieren\n        status - Lizenzstatus anzeigen";
	}
	
	@Override
	protected String getDescription() {
		return "Aktivieren der THEMIS Lizenz";
	}

	// --------------------------------------------------------------------------------------------
	
	@Override
	protected String getCommand() {
		return "license";
	}

}
