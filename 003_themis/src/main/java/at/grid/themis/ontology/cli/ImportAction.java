/*
 * Imports a file into the open project as the "import" command, with the alias "i". validate
 * resolves the first argument to an existing file, first as given and then under the CLI's current
 * directory. It accepts only themis, xlsx, csv and txt, and gives its own message for xls. execute
 * resolves the file the same way and dispatches on the lower-cased extension. A .themis file is
 * loaded as content through a ThemisFile, and the table formats go through exeImportTable.
 * Exceptions are logged and leave the returned error null.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.application.io.importer.LocationObservationImportTarget;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.importer.ThemisReaderCsv;
import at.grid.themis.ontology.importer.ThemisReaderXlsx;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.io.IOException;

public class ImportAction extends ThemisAbstractAction {


    public ImportAction(CLIApplication app) {
        super(app);
    }



    @Override
    protected String execute(Command cmd) {
        String error = null;
        try {
            String fn = cmd.getArgument(0);
            File f = getFileFromArgument(fn);
            
            boolean asArchive = cmd.hasOption("archive"); 
            
            // The switch has no default, so an extension outside its cases falls through to return
            // null.
            String ext = Util.getFileExtension(f).toLowerCase();
                
            switch (ext) {
                case "themis" : 
                    ThemisFile tf = new ThemisFile().setAsContentOnly();
                    // A non-null error text from the load is logged as severe but not returned, so
                    // execute still yields null.
                    String importresult = tf.loadFromFile(f, true).getError();
                    if (importresult != null) {
                        project.getLogger().severe(importresult);
                    }

                    break;
                    
                case "xlsx" :
                case "csv" :
                case "txt" :
                    return exeImportTable(f, ext);
                    
            }
     

        } catch (Exception e) {
            project.getLogger().severe(e.getMessage());
            if (themis.isDebugMode()) {
                e.printStackTrace();
            }
        }

        return error;
    }

    /**
     * The GUI's table import (ImportCsvAction, ImportWizard2) without its screens: a current event,
     * the reader by extension with the stored rows, the columns mapped by their titles (autoMap).
     */
    private String exeImportTable(File f, String ext) throws IOException {
        // The table import needs a current event. When checkAndCreateEvent yields false, the
        // resource text is returned and nothing is read.
        if (!project.checkAndCreateEvent()) {
            return project.getResourceText("app.core.text.noevent");
        }
        LocationObservationImportTarget target = new LocationObservationImportTarget();
        // xlsx gets the Excel reader with the header row and the first data row from the settings,
        // passing 1 and 2 to Util.parseInt as fallbacks. csv and txt share the CSV reader.
        target.setReader("xlsx".equals(ext)
                ? new ThemisReaderXlsx(Util.parseInt(themis.getSettings().getImportRowHeader(), 1), Util.parseInt(themis.getSettings().getImportRowData(), 2))
                : new ThemisReaderCsv());
        target.getReader().readFile(f);
        // autoMap pairs columns with target fields by title. An empty mapping means no title
        // matched, so the import stops with the resource text.
        target.autoMap();
        if (target.getMapping().isEmpty()) {
            return project.getResourceText("csvimort.nomapping");
        }
        // The number returned by runImport is shown as the count of imported rows.
        display(target.runImport(null) + " Zeilen importiert");
        return null;
    }

    // Wird die Datei nicht direkt gefunden, gilt der Name relativ zum aktuellen Verzeichnis
    private File getFileFromArgument(String fn) {
        // The second File is returned even if it is not a file either. validate reports that case,
        // because it calls this same method.
        File f = new File(fn);
        if (!f.isFile()) {
            f = new File(app.getCurrentDir(), fn);
        }
        return f;
    }
    
    @Override
    protected String validate(Command cmd) {
        String result = super.validate(cmd);
        
        // These file checks run whatever the inherited result is, and their messages come first.
        // The inherited result is returned only when all of them pass.
        if (cmd.countArgs() < 1) {
            return "Es muss eine Datei angegeben werden";
        }

        // Datei exisziert
        String fn = cmd.getArgument(0);
        File f = getFileFromArgument(fn);
        if (!f.isFile()) {
            return "Die Datei kann nicht gefunden werden";
        }
        
        String ext = Util.getFileExtension(f);
        // The comparison ignores case. themis, xlsx, csv and txt pass, which are the same
        // extensions execute dispatches on.
        switch (ext.toLowerCase()) {
            case "xls" : return "Es können keine XLS Dateien gelesen werden, bitte in XLSX umwandeln";
            case "themis" :
            case "xlsx" : 
            case "csv" :
            case "txt" : break;
            default: return "Eine Datei vom Typ '" + ext.toUpperCase() + "' kann nicht importiert werden";
                
        }
        
        return result;
    }


    @Override
    protected boolean isOpenProjectRequired() {
        return true;
    }

    @Override
    protected String getUsage() {
        return "IMPORT <datei> -archive"
                + " - Importiert die Datei in das geladene Projekt\n"
                + "  -arcive - Die Importdatei wird in das Projektarchiv verschoben";
    }

    @Override
    protected String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append("Importiert Daten in ein Projekt");
       
        return s.toString();
    }

    
    @Override
    protected String getCommand() {
        return "import"; 
    }

    @Override
    protected String getCommandAlt() {
        return "i";
    }
    
}
