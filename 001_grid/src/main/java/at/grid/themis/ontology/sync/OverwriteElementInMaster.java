package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.List;

public class OverwriteElementInMaster extends SynchronisationTask {

    private SynchronisationFeature feature = null;

    public OverwriteElementInMaster(ThemisProject work, ThemisProject master, SynchronisationFeature f, long idEvent) {
        super(work.getUser().getCurrentLanguage());

        this.work = work;
        this.master = master;
        feature = f;
        this.idEvent = idEvent;
    }

    public OverwriteElementInMaster(SynchronisationConflict conflict) {
        this(conflict.getWorkProject(), conflict.getMasterProject(), conflict.getSynchronisationFeature(), conflict.idEvent);
    }

    @Override
    public void execute() {
        CmsElement element = work.loadElement(feature.id, work.getUser());
        CmsHistory history = null;
        if ("observation".equals(element.getElementcode())) {
            history = ((CmsObservation) element).getHistory(idEvent);

            // Verwendete Dateien müssen als neu gespeichert werden:
            UploadAttribute historyUploads = history.getUploadAttribute("files");
            for (UploadItem item : historyUploads.getAllUploadItems()) {
                item.createId();
                item.setNew(true);
                item.setStatus(2);
            }

            // Element wird nun erst in Master geladen:
            CmsElement elementMaster = master.loadElement(feature.id, master.getUser());
            elementMaster.setAttributeValue("title", element.getAttributeValue("title"));
            List<Long> ids = element.getRelationAttribute("infos").getElementIds();
            for (long id : ids) {
                elementMaster.getRelationAttribute("infos").add(id);
            }

            //... und dadurch werden die Daten des Master Elements ersetzt:
            ((CmsObservation) elementMaster).applyHistory(history);

            // Weiter wird das Master Element verarbeitet:
            element = elementMaster;

        } else if ("plan".equals(element.getElementcode())) {
            CmsElement masterPlan = master.loadElement(feature.id, master.getUser());
            List<Long> masterPlanfileIds = masterPlan.getRelationAttribute("planfiles").getElementIds();
            if (!masterPlanfileIds.contains(element.getLongAttribute("calibplanfile").getLong())) {
                element.getLongAttribute("calibplanfile").setValue(element.getLongAttribute("calibplanfile").getLong());
            }
            if (!masterPlanfileIds.contains(element.getLongAttribute("currentplanfile").getLong())) {
                element.getLongAttribute("currentplanfile").setValue(element.getLongAttribute("currentplanfile").getLong());
            }
            List<Long> idsPlanfilesWork = element.getRelationAttribute("planfiles").getElementIds();
            for (long idPlanfile : idsPlanfilesWork) {
                if (!masterPlanfileIds.contains(idPlanfile)) {
                    addPostSynchronisationTask(new CopyElementToMaster(work, master, new SynchronisationFeature(idPlanfile, work, 0), idEvent));
                }
            }


        }

        // Das neue Element muss im Master App gespeichert werden:
        element.setApplication(master);
        element.setNew(false);

        // Bei den historischen Dateien muss standardmäßig ein Neuspeichern verhindert werden
        // daher muss in diesem Fall Neuspeichern explizit auf TRUE gesetzt werden...
        if (!"observation".equals(element.getElementcode())) {
            // Uploads müssen zwingend abgearbeitet werden:
            updateUploads(element);
        }

        // Sonst wird das Element nur dann neu gespeichert, wenn es an sich geändert wurde:
        element.save(true, true);

        // Eventuelle History anfügen
        copyElementHistory(feature.id, element.getId());

        // Wegen möglicher Beziehungen muss das Element zuletzt nochmals neu gespeichert werden:
        addPostSynchronisationTask(new SaveWithRelations(master, element));
    }

    @Override
    public int getCategory() {
        return 2;
    }

    @Override
    public String getCode() {
        return feature.elementtype;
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
        return "In MASTER überschreiben";
    }

}
