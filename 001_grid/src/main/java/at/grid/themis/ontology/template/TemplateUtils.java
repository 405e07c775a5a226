package at.grid.themis.ontology.template;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.util.ProgressHandler;

import java.util.ArrayList;
import java.util.List;

public class TemplateUtils
{
    /**
     * mass assign locations to templates
     * takes a list of location element ids, searches whether there exists a template with the same name
     * if yes, location is linked to template
     *
     * @param ids
     * @param withIcon
     * @param ph
     */
    public static void assignLocationToTemplate(ArrayList<Long> ids, boolean withIcon, ProgressHandler ph)
    {
        // A null list returns before the progress handler is touched; otherwise ph must be
        // non-null.
        if (ids == null) return;

        ph.switchToDeterminate(ids.size());

        ThemisProject project = ThemisApplication.getInstance().getProject();

        // iterate over elements
        for (long id : ids) {
            // Progress is counted before the cancel check and the load, so skipped non-location
            // elements still advance the bar.
            ph.increaseProgress(1);
            if (ph.isCancelled()) break;
            CmsElement loc = project.loadElement(id, project.getUser());
            if (!(loc instanceof CmsLocation)) continue;
            String title = loc.getAttributeValue("title");
            // look up templates whose name matches the location title
            List<DataRecord> recs = project.getTemplateManager().getLocationTemplates(title, -99L);
            if (recs != null && recs.size() > 0) {
                // When several templates share the title, only the first record returned is
                // applied.
                DataRecord rec = recs.get(0);
                long idTemplate = rec.getLong("meta_id");
                CmsLocationTemplate template = (CmsLocationTemplate)project.loadElement(idTemplate, project.getUser());
                template.applyLinkTo((CmsLocation)loc, withIcon);
                // The location is saved only when a template was linked.
                loc.save();
            }
        }
    }


}
