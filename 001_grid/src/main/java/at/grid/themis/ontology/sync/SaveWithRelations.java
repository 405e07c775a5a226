/*
 * Saves an element in master once more after other tasks have stored it, so that its relations are
 * written too; the copy and overwrite tasks queue it as post-synchronisation task.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;

public class SaveWithRelations extends SynchronisationTask {

    private CmsElement e = null;
    private ThemisProject master = null;

    public SaveWithRelations(ThemisProject master, CmsElement e) {
        super(master.getUser().getCurrentLanguage());

        this.master = master;
        this.e = e;
    }

    @Override
    public void execute() {
        // Setting master again makes the save go to master, whatever application the element held
        // when the task was queued.
        e.setApplication(master);
        e.save();
    }

    @Override
    public int getCategory() {
        return 2;
    }

    @Override
    public String getCode() {
        return e.getElementcode().toUpperCase();
    }

    @Override
    public String getTitle() {
        return e.getTitle() + (e.isTrash() ? " [DELETED]" : "");
    }

    @Override
    public long getIdWork() {
        // -1, because this task only knows the master element.
        return -1;
    }

    @Override
    public long getIdMaster() {
        return e.getId();
    }

    @Override
    public String getAction() {
        return "Das Element wird neu mit Verknüpfungen gespeichert";
    }
}
