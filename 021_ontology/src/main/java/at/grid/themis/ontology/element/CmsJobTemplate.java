package at.grid.themis.ontology.element;

import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisJob;

/**
 * A stored job definition holding a name, a username, a responsible company, a filter as XML and
 * an auto-execute flag.
 */
public class CmsJobTemplate extends ThemisElement {
    @Override
    public String getTitle() {
        return getAttributeValue("name");
    }

    /**
     * Return the job name (title of job)
     * @return Job name
     */
    public String getJobName() {
        return getAttributeValue("name");
    }

    /**
     * Set the job name (title of job)
     * @param fn Job name
     */
    public void setJobName(String fn) {
        setAttributeValue("name", fn);
    }

    /**
     * Set the username of the job.
     * @param u Username
     */
    public void setUsername(String u) {
        setAttributeValue("username", u);
    }

    /**
     * Returns the username of the job
     * @return Username
     */
    public String getUsername() {
        return getAttributeValue("username");
    }

    /**
     * Set the responsible for job execution
     * @param id Responsible id
     */
    public void setResponsible(long id) {
        getRelationAttribute("responsible").set(id);
    }

    /**
     * Get the responsible for job execution
     * @return Responsible company
     */
    public CmsCompany getResponsible() {
        long id = getRelationAttribute("responsible").getFirstElementId();
        // Any id of zero or more is loaded, using the project user rather than the current user.
        return id >= 0 ? (CmsCompany) app.loadElement(id, themis.getProject().getUser()) : null;
    }

    /**
     * Returns the title of the responsible
     * @return Title
     */
    public String getResponsibleTitle() {
        CmsCompany c = getResponsible();
        // Without a responsible the title is empty rather than null.
        return c == null ? "" : c.getTitle();
    }

    /**
     * Returns the id of the responsible
     * @return Id
     */
    public long getResponsibleId() {
        return getRelationAttribute("responsible").getFirstElementId();
    }

    /**
     * Set the filter
     * @param f Filter
     */
    public void setFilter(ThemisFilter f) {
        // A null filter clears the stored XML, so getFilter then returns an empty filter.
        if (f == null) {
            getAttribute("filterxml").clear();
        } else {
            setAttributeValue("filterxml", f.toXml());
        }
    }

    /**
     * Returns the filter
     * @return Filter
     */
    public ThemisFilter getFilter() {
        // A new filter is built on each call and stays empty when no XML is stored.
        ThemisFilter filter = new ThemisFilter(themis, false);
        if (hasAttributeValue("filterxml")) {
            String xml = getAttributeValue("filterxml");
            filter.fromXml(xml);
        }
        return filter;
    }

    /**
     * Indicates whether the job is executed automatically.
     * @return True, if auto execute
     */
    public boolean isAutoExecute() {
        return getBooleanAttribute("autoexecute").isSet();
    }

    /**
     * Set the flag, whether to execute the job automatically
     * @param flg True, if auto execute
     */
    public void setAutoExecute(boolean flg) {
        getBooleanAttribute("autoexecute").setValue(flg);
    }

    /**
     * Creates a job description
     * @return Job description
     */
    public ThemisJob getJobDescription() {
        ThemisJob themisjob = new ThemisJob();
        themisjob.setContent(ThemisJob.Content.Filter);
        themisjob.setTitle(getTitle());
        themisjob.setUsername(getUsername());
        themisjob.setResponsible(getResponsibleTitle(), getResponsibleId());
        // The new job gets one history entry for the project user with status open.
        themisjob.addHistoryUpload(themis.getProject().getUser().getUsername(), ThemisJob.Status.open.toString());
        return themisjob;
    }

    /**
     * Creates a file description with the filtered observation ids of the job
     * @return File description
     */
    public ThemisFile getThemisFile() {
        ThemisFile tf = new ThemisFile();
        // The filter is run at call time, so the ids reflect the current observations.
        tf.addContent(getFilter().getFilteredObservationIds());
        return tf;
    }
}
