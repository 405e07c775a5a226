/*
 * A command with the name "test" and the alias "t". Its validate only passes on the inherited
 * check's result. Its execute does nothing and returns null, which in these commands means no
 * error message.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class ActionTemplate extends ThemisAbstractAction {


    public ActionTemplate(CLIApplication app) {
        super(app);
    }



    @Override
    protected String validate(Command cmd) {
        String result = super.validate(cmd);
        if (result != null) {
            return result;
        }
        
        return result;
    }


    @Override
    protected String execute(Command cmd) {
        String error = null;

        return error;
    }

    @Override
    protected String getUsage() {
        return "BEFEHL <param> - Beschreibung       <param2> - Beschreibung";
    }

    @Override
    protected String getDescription() {
        return "Beschreibung, was der Befehl eigentlich macht";
    }

 

    @Override
    protected String getCommand() {
        return "test"; 
    }

    @Override
    protected String getCommandAlt() {
        return "t";
    }
    
}
