/*
 * Adds a keytable term that exists only in the work project to the master keytable. It first picks
 * an id that is free in master, then rewrites every use of the old work id in work to that id.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisProject;

public class CreateKeytableTerm extends SynchronisationTask {

    private long idWork = -1;
    private Keytable tblWork = null;
    private Keytable tblMaster = null;
    private String term = null;

    public CreateKeytableTerm(Keytable tblWork, Keytable tblMaster, long idWork, String term) {
        super(((ThemisProject) tblWork.getApplication()).getUser().getCurrentLanguage());
        this.tblMaster = tblMaster;
        this.tblWork = tblWork;
        this.idWork = idWork;
        this.term = term;
    }

    @Override
    public void execute() {
        long newId = idWork;
        while (tblMaster.hasId(newId, language) || (tblWork.hasId(newId, language)) && (newId != idWork)) newId++;

        // Werden alle Verwendungen des Eintrags umgestellt...
        tblWork.updateId(idWork, newId);

        // ...und der Eintrag selbst hinzugefügt...
        tblMaster.addTerm(newId, language, term);
    }

    @Override
    public int getCategory() {
        return 1;
    }

    @Override
    public String getCode() {
        return tblWork.getCode().toUpperCase();
    }

    @Override
    public String getTitle() {
        return term;
    }

    @Override
    public long getIdWork() {
        return idWork;
    }

    @Override
    public long getIdMaster() {
        // -1, since the master id is only chosen when execute runs.
        return -1;
    }

    @Override
    public String getAction() {
        return "Auswahloption in MASTER hinzufügen";
    }
}
