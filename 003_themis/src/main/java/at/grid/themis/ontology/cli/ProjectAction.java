/*
 * Implements the "project" command, with the alias "p". Its first argument picks open, close,
 * copy, list, updateimage or updateicon, ignoring case. open and copy resolve names under the
 * CLI's current directory and share checkProjectToOpen. close and the image updates work on the
 * open project. copy runs in a fixed order on the shared project state: copy the folder, open the
 * copy, give it a fresh UUID for its close, optionally strip content, cut it from its server, then
 * close it. Exceptions are logged and returned as an error message.
 */
package at.grid.themis.ontology.cli;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class ProjectAction extends ThemisAbstractAction {


    public ProjectAction(CLIApplication app) {
        super(app);
    }



    @Override
    protected String execute(Command cmd) {
        String error = null;

        try {
            String action = cmd.getArgument(0);
            
            // An action matching no case returns null with nothing done.
            switch (action.toLowerCase()) { 
                case "open" : 
                    return exeOpen(cmd);
                    
                case "close" : 
                    return exeClose(cmd);
                    
                case "copy" : 
                    return exeCopy(cmd);
                    
                case "list" : 
                    boolean withSub = cmd.hasOption("sub");
                    String folder = cmd.getOption("folder");
                    return exeList(folder, withSub); 
                
                case "updateimage" : 
                    return exeUpdateImage(cmd, ThemisUtil.ImageType.IMAGE);
                    
                case "updateicon" : 
                    return exeUpdateImage(cmd, ThemisUtil.ImageType.ICON);
                
            }
         
        } catch (Exception e) {
            project.getLogger().severe(e.getMessage());
            if (themis.isDebugMode()) {
                e.printStackTrace();
            }
            // Unlike the sub-steps, which return their own texts, an exception yields a message
            // built from the exception's text.
            error = "Die Aktion ist fehlgeschlagen: " + e.getMessage();
            // copy starts with no project open, so an open project here is the copy.
            if (cmd.getArgument(0).equalsIgnoreCase("copy") && project.isOpen()) {
                project.closeProject(new Closing().withoutAsking().withoutTrigger(), null);
            }
        }

        return error;
    }
    
    private String exeClose(Command cmd) {
        if (!project.isOpen()) {
            return "Es ist kein Projekt geöffnet";
        }
        
        cmd.display("Das Projekt '" + project.getProjectFolder().getAbsolutePath() + "' wird geschlossen ...");
        // The close skips export and triggers. If the project is still open afterwards, that is
        // reported with the project's error text.
        project.closeProject(new Closing().withoutExport().withoutTrigger(), null);
        if (project.isOpen()) {
            return "Das Projekt kann nicht geschlossen werden: " + project.getProjectError();
        } else {
            return null;
        }
    }
    
    
    private String exeOpen(Command cmd) {
        
        if (cmd.countArgs() < 2) {
            return "Kein Projekt zum Öffnen angegeben";
        }

        String fld = cmd.getArgument(1);
        // The folder name is resolved under app.getCurrentDir(), not the process working
        // directory.
        File f = new File(app.getCurrentDir(), fld);
        String error = checkProjectToOpen(fld, f);
        if (error != null) {
            return error;
        }
        
        cmd.display("Das Projekt '" + fld + "' wird geöffnet ...");
        // Success is read from isOpen afterwards rather than from a return value.
        project.openProject(new ThemisFolder(f), true, null);
        if (!project.isOpen()) {
            return "Das Projekt kann nicht geöffnet werden: " + project.getProjectError();
        } else {
            display("Projekt '" + f.getName() + "' erfolgreich geöffnet");
            return null;
        }
    }
    
    /**
     * The checks before the project folder fld, resolved to f, is opened; null if it can be.
     */
    private String checkProjectToOpen(String fld, File f) {
        // An already open project blocks the open and, since copy calls this as well, the copy
        // too.
        if (project.isOpen()) {
            return "Es ist bereits ein Projekt geöffnet: " 
                    + project.getProjectFolder().getAbsolutePath();
        }
        
        // The missing folder is checked before the project-folder test, so a wrong name gets the
        // more specific message.
        if (!f.exists()) {
            return "Keinen Ordner mit dem angegebenen Namen '" + fld + "' im Verzeichnis '" 
                    + app.getCurrentDir().getAbsolutePath() + "' gefunden";
        }
        
        if (!ThemisProject.isProjectFolder(f)) {
            return "Der angegebene Ordner '" + fld + "' ist kein THEMIS Projektordner";
        }
        return null;
    }
    
    private String exeCopy(Command cmd) {
        
        // PROJECT COPY <source-project> <target-folder> {FROM=<date>} {/EMPTY}
        if (cmd.countArgs() < 3) {
            return "Es müssen Quellprojekt und Zielordner angegeben werden";
        }
        // The copy is opened to change its UUID, so the source passes the open's checks.
        String src = cmd.getArgument(1);
        File source = new File(app.getCurrentDir(), src);
        String error = checkProjectToOpen(src, source);
        if (error != null) {
            return error;
        }
        File target = new File(app.getCurrentDir(), cmd.getArgument(2));
        // The target must not exist, so copyDirectory never writes into an existing folder.
        if (target.exists()) {
            return "Der Zielordner '" + cmd.getArgument(2) + "' existiert bereits";
        }
        Date from = Util.parseDate(cmd.getOption("from"), themis.getTimeZone());
        // An absent from option is not an error. A from option that is present but that
        // Util.parseDate turns into null is rejected, for example from=abc.
        if (cmd.hasOption("from") && from == null) {
            return "Kein gültiges Datum: " + cmd.getOption("from");
        }

        cmd.display("Das Projekt '" + src + "' wird nach '" + target.getAbsolutePath() + "' kopiert ...");
        // The steps of the welcome window's copy (ProjectHelper.copyOrRenameProjectNewMethod).
        try {
            FileUtils.copyDirectory(source, target);
        } catch (IOException e) {
            return "Das Projekt kann nicht kopiert werden: " + e.getMessage();
        }
        ThemisUtil.setProjectIcon(target);
        // The database lock files copied along with the source are deleted before the copy is
        // opened.
        Util.delete(new File(target, "db/themis.lock.db"));
        Util.delete(new File(target, "db/themis.lock"));
        project.openProject(new ThemisFolder(target), true, null);
        if (!project.isOpen()) {
            return "Das Projekt kann nicht geöffnet werden: " + project.getProjectError();
        }
        // A random UUID is handed to changeProjectUUIDonClose before the close at the end of this
        // method, so the copy does not share the source's UUID.
        project.changeProjectUUIDonClose(UUID.randomUUID());
        // /empty takes precedence over from. It removes all events (the keep list is empty), every
        // location that is not a building, and all observations. With from, the events that the
        // search returns from that date with no end date are kept, and all others are removed.
        if (cmd.hasOption("empty")) {
            removeEvents(new ArrayList<>());
            for (CmsElementSummary loc : project.getLocations()) {
                // Buildings hold the plans, which the empty copy keeps.
                if (!((CmsLocation) loc.getElement()).isBuilding()) {
                    loc.getElement().remove();
                }
            }
            project.getObservations().forEach(obs -> obs.getElement().remove());
        } else if (from != null) {
            removeEvents(project.getEventSearchResult(from, null).getResultIds());
        }
        if (themis.getSettings().hasThemisServerCode()) {
            // The copy has a new project ID, so its link to the original's server is cut (before
            // the close, which saves the copy's settings).
            themis.getSettings().setThemisServerCode(null);
            project.setThemisServer(null);
        }
        // Closed without asking and without triggers. Unlike exeClose, export is not turned off
        // here.
        project.closeProject(new Closing().withoutAsking().withoutTrigger(), null);
        display("Projekt '" + target.getName() + "' erfolgreich kopiert");
        return null;
    }

    /**
     * Removes the events not kept with their histories; an observation goes with its last history
     * (CmsHistory.postRemove). The histories go first, so CmsEvent.remove asks nothing.
     */
    private void removeEvents(List<Long> keep) {
        for (CmsElementSummary ev : project.getEvents()) {
            // keep holds event ids, so an empty list removes every event.
            if (!keep.contains(ev.getId())) {
                CmsElement event = ev.getElement();
                // Each history is removed by id as the project's user. The relation is then
                // cleared and the event removed.
                for (long id : event.getRelationAttribute("histories").getElementIds()) {
                    CmsElement.remove(project, id, project.getUser());
                }
                event.getRelationAttribute("histories").clear();
                event.remove();
            }
        }
    }

    private String exeUpdateImage(Command cmd, ThemisUtil.ImageType type) {
        if (!project.isOpen()) {
            return "Es ist kein Projekt geöffnet";
        }
        
        // size defaults to 0 and quality to 70. quality must lie in 1..100, so quality=0 or
        // quality=150 is rejected. longside both selects the files and is passed on to
        // updateImage.
        int longside = Util.parseInt(cmd.getOption("size", "0"), 0);
        float quality = Util.parseFloat(cmd.getOption("quality", "70"), 70);
        if (quality < 1 || quality > 100) {
            return "Qualität muss zwischen 1 und 100 liegen";
        }
        ArrayList<File> files = new ArrayList<>();
        File folder = new File(project.getProjectFolder(), "data");
        
        switch (type) {
            case ICON:
                files.addAll(ThemisUtil.getIconFiles(project.getThemisFile(), longside));
                break;
            case IMAGE:
                files.addAll(ThemisUtil.getImageFiles(project.getThemisFile(), longside));
                break;
        }
        
        // Finding no matching files returns an error text rather than reporting success.
        if (files.isEmpty()) {
            return "Es sind keine Dateien im Ordner zu bearbeiten";
        } else {
            ThemisUtil.updateImage(files, longside, quality, null);
            return null;
        }
    }
    
    private String exeList(String folder, boolean includeSub) {
        
        // The same listing as the list command's project listing, with a different heading.
        File fld = folder == null ? app.getCurrentDir() : new File(folder);
        display("Projekte im Ordner " + fld.getAbsolutePath());
        ArrayList<File> projects = project.getProjects(fld, includeSub);
        int count = 1;
        for (File f : projects) {
            display(Util.expandString(Integer.toString(count++), " ", 5, true) + "   " + f.getAbsolutePath());
        }
        return null;
        
                
    }
    
    @Override
    protected String validate(Command cmd) {
        String result = super.validate(cmd);
        if (result != null) {
            return result;
        }
        // Only the presence of an action is checked here. open and copy check their own argument
        // counts.
        if (cmd.countArgs() == 0) {
            return "Es ist keine Aktion definiert";
        }
        if (cmd.getArgument(0).equalsIgnoreCase("open")) {
            if (cmd.countArgs() < 1) {
                return "Es muss ein Projektordner angegeben werden";
            }
            
        }
        return result;
    }




    @Override
    protected String getUsage() {
        return "PROJECT OPEN <project-folder>\n  "
                + "... Projekt wird geöffnet"
                + "\nPROJECT CLOSE\n  "
                + "... Projekt wird geschlossen"
                + "\nPROJECT COPY <source-project> <target-folder> [FROM=<date>] [/EMPTY]\n"
                + "  ... Projekt wird kopiert, mit Ereignissen nach FROM date oder ohne Inhalt "
                + "\nPROJECT DELETE <project-folder>\n"
                + "  ... Projekt wird gelöscht"
                + "\nPROJECT STATUS\n  "
                + "... Zeigt, ob und welches Projekt geöffnet ist"
                + "\nPROJECT LIST [folder=<folder>] [/sub]\n  "
                + "... Die Projekte im aktuellen oder angegebenen Verzeichnis werden aufgelistet"
                + "\nPROJECT UPDATEIMAGE {size=<longside-pixel>} {quality=<quality>}\n"
                + "  ... Die Fotos im aktuell offenen Projekt werden neu gerechnet"
                + "\nPROJECT ZIP <project-folder> <target-folder>  ... Das Projekt wird als ZIP-Datei gespeichert\n";
    }

    @Override
    protected String getDescription() {
        StringBuffer s = new StringBuffer();
        s.append("Funktionen zum Öffnen, Schließen und bearbeiten von Projekten");
       
        return s.toString();
    }

 

    @Override
    protected String getCommand() {
        return "project"; 
    }

    @Override
    protected String getCommandAlt() {
        return "p";
    }
    
}
