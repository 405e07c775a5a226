/*
 * Makes master use an element that already exists there in place of the work element, by pointing
 * every relation from the work id to the master id. execute only queues two SqlTask cleanup tasks,
 * so nothing changes in the database until those run.
 */
package at.grid.themis.ontology.sync;

import at.grid.themis.ontology.ThemisProject;

public class ReplaceElementWithMasterElement extends SynchronisationTask {

    private long idWork = -1;
    private long idMaster = -1;
    private SynchronisationFeature feature = null;
    private ThemisProject work = null;
    private ThemisProject master = null;

    public ReplaceElementWithMasterElement(ThemisProject work, ThemisProject master, long idWork, long idMaster, SynchronisationFeature f) {
        super(work.getUser().getCurrentLanguage());
        this.idWork = idWork;
        this.idMaster = idMaster;

        this.work = work;
        this.master = master;
        feature = f;
    }

    @Override
    public void execute() {
        // Verweise auf überholte Elemente werden umgeschrieben:
        addCleanupTask(new SqlTask(master, "UPDATE tdtaRelation SET elementfrom = " + idMaster + " WHERE elementfrom = " + idWork));
        addCleanupTask(new SqlTask(master, "UPDATE tdtaRelation SET elementto = " + idMaster + " WHERE elementto = " + idWork));
    }

    @Override
    public int getCategory() {
        return 2;
    }

    @Override
    public String getCode() {
        return feature.elementtype.toUpperCase();
    }

    @Override
    public String getTitle() {
        return feature.title + (feature.deleted ? " [DELETED]" : "");
    }

    @Override
    public long getIdWork() {
        return idWork;
    }

    @Override
    public long getIdMaster() {
        return idMaster;
    }

    @Override
    public String getAction() {
        return "In MASTER durch bestehendes Element ersetzen";
    }

}
