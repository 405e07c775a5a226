/*
 * Synchronisation task that adds a history element from the work project to an observation that
 * already exists in the master project, and then saves that observation.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;

public class AddHistoryToObservation extends SynchronisationTask {

    private CmsObservation masterObservation = null;
    private CmsElement workHistory = null;
    private ThemisProject master = null;
    /**
     * Offset between work and master ids: getIdMaster adds it to the history's work id, e.g. work
     * id 40 with delta 1000 reports 1040.
     */
    private long deltaId = 0;

    public AddHistoryToObservation(ThemisProject master, CmsObservation o, CmsElement h, long deltaId) {
        super(master.getUser().getCurrentLanguage());

        this.master = master;
        masterObservation = o;
        workHistory = h;

        this.deltaId = deltaId;
    }


    @Override
    public void execute() {
        // The history is added to the stored histories relation and also to the in-memory history
        // list before save is called.
        masterObservation.getRelationAttribute("histories").add(workHistory);
        masterObservation.getHistories().add(workHistory);
        masterObservation.save();
    }

    @Override
    public int getCategory() {
        return 2;
    }

    @Override
    public String getCode() {
        return "history";
    }

    @Override
    public String getTitle() {
        // Requires a history; the id getters, by contrast, return -1 when it is null.
        return workHistory.getTitle();
    }

    @Override
    public long getIdWork() {
        return (workHistory == null ? -1 : workHistory.getId());
    }

    @Override
    public long getIdMaster() {
        return (workHistory == null ? -1 : workHistory.getId() + deltaId);
    }

    @Override
    public String getAction() {
        return "History neu zur Beobachtung hinzufügen";
    }
}
