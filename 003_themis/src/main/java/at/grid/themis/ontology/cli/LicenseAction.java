/*
 * Manages the application license as the "license" command, which declares that it needs no
 * license itself. The first argument picks a subcommand and defaults to status. activate sends a
 * key to the license server. floating sets a server and port and activates a floating license.
 * file copies a license file over the stored one and rereads the details. status displays the
 * current license state.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class LicenseAction extends ThemisAbstractAction {


    public LicenseAction(CLIApplication app) {
        super(app);
    }



    @Override
    protected String validate(Command cmd) {
        String result = super.validate(cmd);
        // Although execute defaults the action to status, this check still demands at least one
        // argument.
        if (cmd.countArgs() < 1) {
            return "Es ist keine Aktion definiert";
        }
        return result;
    }


    @Override
    protected boolean isLicenseRequired() {
        return false;
    }

    @Override
    protected String execute(Command cmd) {
        String error = null;
        try {
            // A subcommand that matches no case falls out of the switch and returns null with
            // nothing done. The matching is case-sensitive.
            String action = cmd.getArgument(0,"status");
            switch (action) {
                case "activate" :
                    String key = cmd.getArgument(1, null);
                    if (key == null) {
                        return "Kein Lizenzschlüssel angegeben";
                    }

                    themis.getLicense().activateLicenseOnServer(key);
                    return error;
                    
                case "floating" :
                    String server = cmd.getArgument(1, null);
                    if (server == null) {
                        return "Kein Server angegeben";
                    }

                    // The port defaults to 16090, so LICENSE floating srv sets the floating server
                    // to "srv:16090".
                    String port = cmd.getOption("port", "16090");

                    themis.getLicense().setFloatingServer(server + ":" + port);
                    themis.getLicense().activateFloatingLicense();
                    return error;
                
                case "file" : 
                    String fn = cmd.getArgument(1, null);
                    if (fn == null) {
                        return "Keine Lizenzdatei angegeben";
                    }
                    File f = getFile(fn);
                    // The file is copied over the file the license details come from. fromFile
                    // then rereads the details from it.
                    Util.copy(f, themis.getLicense().getLicenseDetails().getFile());
                    themis.getLicense().getLicenseDetails().fromFile();
                    return error;
                    
                case "status" : 
                    cmd.display(themis.getLicense().getLicenseDetails().getLicenseStatusDescription());
                    return error;
            
            }

        } catch (Exception e) {
            // Failures, such as a failed copy, are only logged, and execute returns null.
            project.getLogger().severe(e.getMessage());
            if (themis.isDebugMode()) {
                e.printStackTrace();
            }
        }

        return error;
    }

    @Override
    protected String getUsage() {
        return "LICENSE activate <key> \n  ... Lizenz aktivieren \n\n"
            + "LICENSE floating <server> \n  ... Lizenzstatus anzeigen \n\n"
            + "LICENSE file <filename> \n  ... Lizenz von Datei einlesen \n\n"
            + "LICENSE status \n  ... Lizenzstatus anzeigen ";
    }

    @Override
    protected String getDescription() {
        return "Aktivieren der THEMIS Lizenz";
    }

 

    @Override
    protected String getCommand() {
        return "license"; 
    }

}
