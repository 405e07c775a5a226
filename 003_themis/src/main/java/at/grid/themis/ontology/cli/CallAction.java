package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class CallAction extends ThemisAbstractAction {


    public CallAction (CLIApplication app) {
        super(app);
    }



    @Override
    protected String getUsage() {
        StringBuilder s = new StringBuilder();
        s.append("CALL < file>]\n");
        return s.toString();
    }


    @Override
    protected String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append("\nStartet ein anderes Programm");
       
        return s.toString();
    }

    
    @Override
    protected String getCommand() {
        return "call";
    }

    @Override
    protected String validate(Command cmd) {
        String result = super.validate(cmd);
        if (result != null) {
            return result;
        }

        // Only the program path is required. execute uses argument 0 alone and ignores any further
        // arguments.
        if (cmd.countArgs() < 1) {
            return "Es fehlt der Aufruf, welches Programm gestartet werden soll.";
        }
        
        return null;
    }

    @Override
    protected String execute(Command cmd) {
        String error = null;
        
        String action = cmd.getArgument(0);
        try {
            File file = new File(action);
            // The path is made absolute against the process working directory and started as a
            // single program path; its error stream is merged into its standard output.
            Process p = new ProcessBuilder(file.getAbsolutePath()).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream() ) );
            String ln;
            // Standard output, merged with standard error, is read line by line until the process
            // closes it. Each line goes to the project log.
            while ((ln = in.readLine()) != null ) {
                project.getLogger().info(ln);
            }   
            project.getLogger().info("Ausführung des externen Programms beendet.");
            
        } catch (Exception e) {
            project.getLogger().severe(e.getMessage());
            if (themis.isDebugMode()) {
                e.printStackTrace();
            }
        }

        return error;
    }


    
}
