/*
 * Exports project content to a file as the "export" command, with the alias "e". It declares that
 * it needs an open project. validate requires a content keyword and a target path. execute takes
 * the format option, which defaults to themis. For that format it configures a ThemisFile by the
 * content keyword and saves it to the path. Any other format returns an error text and writes
 * nothing.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisFile;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.io.IOException;

public class ExportAction extends ThemisAbstractAction {


    public ExportAction(CLIApplication app) {
        super(app);
    }

    @Override
    protected String execute(Command cmd) {
        String error = null;

        String content = cmd.getArgument(0);
        String file = cmd.getArgument(1);
        File f = new File(file);
        String format = cmd.getOption("format");
        if (format == null) {
            format = "themis";
        }
        
        // The format is lower-cased, so format=THEMIS also matches. Every other value takes the
        // default branch.
        switch (format.toLowerCase()) {
            case "themis": exportAsThemis(content, f);
                break;
            default: return "Format '" + format + "' noch nicht unterstützt";
        }
        
        return error;
    }

    
    private void exportAsThemis(String content, File f) {
        ThemisFile tf = new ThemisFile();
        // The content keyword is matched case-sensitively, and each kind has an English and a
        // German keyword. For "filter", plans, templates and images are included, plus the ids of
        // the locations and observations the filter currently passes. An unmatched keyword leaves
        // the ThemisFile as constructed, and that file is still saved.
        switch (content) {
            case "project" :
            case "projekt" : tf.setAsFullProject();
                break;
            
            case "template" :
            case "vorlagen" : tf.setAsProjectTemplate();
                break;
                
            case "filter" : 
                tf.setWithPlans();
                tf.setWithTemplates();
                tf.setWithImages();
                tf.addContent(themis.getFilter().getFilteredLocationIds());
                tf.addContent(themis.getFilter().getFilteredObservationIds());
                break;
        }
        
        // A failed save is only logged, with a stack trace in debug mode. execute still returns
        // null.
        try {
            tf.saveToFile(f, true);
        } catch (IOException ex) {
            project.getLogger().severe(ex.getMessage());
            if (themis.isDebugMode()) {
                ex.printStackTrace();
            }
        }
    
    }
    
    @Override
    protected String validate(Command cmd) {
        String result = super.validate(cmd);

        // Argument 0 is the content keyword and argument 1 the target file. The format comes as an
        // option.
        if (cmd.countArgs() < 2) {
            return "Syntax prüfen, es müssen mindestens 2 Argumente übergeben werden";
            
        }
        
        return result;
    }


    @Override
    protected boolean isOpenProjectRequired() {
        return true;
    }

    @Override
    protected String getUsage() {
        return "EXPORT {template | filter | project} [format={themis | csv | xlsx}] < file> \n  "
                + "... exportiert den angegebenen Inhalt in dem definierten Format in eine Datei";
    }

    @Override
    protected String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append("Exportiert Daten aus einem Projekt");
       
        return s.toString();
    }

    
    @Override
    protected String getCommand() {
        return "export"; 
    }

    @Override
    protected String getCommandAlt() {
        return "e";
    }
    
}
