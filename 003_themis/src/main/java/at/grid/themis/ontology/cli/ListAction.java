/*
 * Prints listings as the "list" command. Argument 0 picks project, plan or event. Anything else,
 * including a missing argument (read as the empty string), lists nothing. Projects come from a
 * folder on disk and need no open project. Plans and events come from the open project and return
 * an error text when none is open. Each entry is shown as one line through display. Exceptions are
 * logged and null is returned.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.util.ArrayList;

public class ListAction extends ThemisAbstractAction {


    public ListAction (CLIApplication app) {
        super(app);
    }



    @Override
    protected String execute(Command cmd) {
        String error = null;

        try {
            String item = cmd.getArgument(0, "");
            
            switch (item) {
                case "project" :
                    boolean withSub = cmd.hasOption("sub");
                    String folder = cmd.getOption("folder");
                    return exeListProjects(folder, withSub); 

                case "plan" : return exeListPlans();

                case "event" : return exeListEvents();
            }
         
        } catch (Exception e) {
            project.getLogger().severe(e.getMessage());
            if (themis.isDebugMode()) {
                e.printStackTrace();
            }
        }

        return error;
    }

    private String exeListProjects(String folder, boolean includeSub) {
        // Without folder=..., the CLI's current directory is searched. The /sub option is passed
        // on to getProjects as includeSub.
        File fld = folder == null ? app.getCurrentDir() : new File(folder);
        display("Liste der Projekte im Ordner " + fld.getAbsolutePath());
        ArrayList<File> projects = project.getProjects(fld, includeSub);
        int count = 1;
        for (File f : projects) {
            // Entries are numbered from 1, and the number is widened to five characters with
            // spaces before the absolute path.
            display(Util.expandString(Integer.toString(count++), " ", 5, true) + "   " + f.getAbsolutePath());
        }
        return null;
    }

    private String exeListPlans() {
        if (!project.isOpen()) {
            return "Kein Projekt geöffnet";
        }
        display("Liste der Gebäude und Pläne");
        // Plans are grouped under each building by building id. The plans fetched for id -1 then
        // follow under the heading for plans without a building.
        project.getBuildings().forEach(building -> {
            display(building.getTitle());
            project.getPlansForBuilding(building.getId()).forEach(plan -> {
                display("  - " + plan.getTitle() + "  [" + plan.getId() + "]");
            });
        });
        display("Pläne ohne Gebäudezuordnung");
        project.getPlansForBuilding(-1L).forEach(plan -> {
            display("  - " + plan.getTitle() + "  [" + plan.getId() + "]");
        });
        
        return null;
    }
    
    private String exeListEvents() {
        if (!project.isOpen()) {
            return "Kein Projekt geöffnet";
        }
        display("Liste der Ereignisse");
        // Only each event's title is shown, after a dash.
        project.getEvents().forEach(event -> {
            display("- " + event.getTitle());
        });
        return null;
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
    protected String getUsage() {
        return "LIST project \n  ... Listet die Projekte im aktuellen Ordner "
                + "\nLIST plan \n  ... Listet Gebäude und Pläne im offenen Projekt";
    }

    @Override
    protected String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append("Zeigt die liste der angefragten Inhalte");
       
        return s.toString();
    }

 

    @Override
    protected String getCommand() {
        return "list"; 
    }

}
