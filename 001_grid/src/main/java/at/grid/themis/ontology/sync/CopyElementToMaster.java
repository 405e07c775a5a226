/*
 * Copies one element from the work project into the master project as a new element. execute loads
 * the element in work and prepares parts that depend on its type. It then moves the element to
 * master, saves it and copies its history. Finally it queues a SaveWithRelations as
 * post-synchronisation task, so the element is saved a second time together with its relations.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

import java.util.List;

public class CopyElementToMaster extends SynchronisationTask {

    private SynchronisationFeature feature = null;

    public CopyElementToMaster(ThemisProject work, ThemisProject master, SynchronisationFeature f, long idEvent) {
        super(work.getUser().getCurrentLanguage());

        this.work = work;
        this.master = master;
        feature = f;
        this.idEvent = idEvent;
    }

    @Override
    public void execute() {
        // feature.id is the element's id in work; getIdMaster reports the same id for master.
        CmsElement element = work.loadElement(feature.id, work.getUser());
        if ("observation".equals(element.getElementcode())) {
            CmsObservation obs = (CmsObservation) element;
            // Drops the history tied to this synchronisation event before the copy is saved in
            // master.
            obs.removeHistoryForEvent(idEvent);

        } else if ("location".equals(element.getElementcode())) {
            // A location's number is cleared instead of being carried into master.
            element.getAttribute("number").clear();

        } else if ("plan".equals(element.getElementcode())) {
            List<CmsElementSummary> planfiles;
            planfiles = ((CmsPlan) element).getPlanfiles();
            CmsElement pf;
            // Each plan file is saved as a new element in master before the plan itself, with
            // save(true, false) where the plan uses save(true, true).
            for (CmsElementSummary planfile : planfiles) {
                pf = planfile.getElement();
                // Der Upload muss als neu gespeichert werden:
                pf.setNew(true);
                pf.setApplication(master);
                updateUploads(pf);
                pf.save(true, false);
            }
        } else if ("observationtemplate".equals(element.getElementcode())) {
            // Wird übertragen...
            int i = 0;
        } else {
            // Wird generisch übertragen:
            int i = 0;
        }
        // Das neue Element muss im Master App gespeichert werden:
        element.setApplication(master);
        element.setNew(true);

        // Bei den angefügten Dateien muss explizit das Neuspeichern überschrieben werden:
        updateUploads(element);

        // Sonst wird das Element nur dann neu gespeichert, wenn es an sich geändert wurde:
        element.save(true, true);

        // Eventuelle History anfügen
        copyElementHistory(feature.id, element.getId());

        // Wegen möglicher Beziehungen muss das Element nochmals neu gespeichert werden:
        addPostSynchronisationTask(new SaveWithRelations(master, element));
    }

    @Override
    public int getCategory() {
        // Category 2 groups element tasks; keytable terms use 1 and SQL tasks 3.
        return 2;
    }

    @Override
    public String getCode() {
        // The element type in upper case, e.g. observation gives OBSERVATION.
        return feature.elementtype.toUpperCase();
    }

    @Override
    public String getTitle() {
        return feature.title + (feature.deleted ? " [DELETED]" : "");
    }

    @Override
    public long getIdWork() {
        return feature.id;
    }

    @Override
    public long getIdMaster() {
        return feature.id;
    }

    @Override
    public String getAction() {
        return "Nach MASTER kopieren und dort neu erstellen";
    }

}
