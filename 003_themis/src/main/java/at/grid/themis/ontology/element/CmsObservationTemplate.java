/*
 * Holds a reusable set of task values, bound either to a location (through the "location"
 * relation) or to a location group, and copies those values between itself and a CmsObservation.
 * setAttributes(CmsObservation) captures a task's values, and applyTo writes them back, computing
 * the due date from the repeat unit and count relative to the current event's date. The load and
 * create hooks set field visibility and labels from the application settings. postUpdate reads the
 * interval count from the "duedate" field of the update XML. The trash and remove hooks cascade to
 * measure template rows whose idlocation equals this element's id, and setAttributes(Properties)
 * imports plain string values, resolving company and info names to ids.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * A task template element. The template is bound to a location or a location
 * group, and its values can be applied to a task (observation).
 */
public class CmsObservationTemplate extends ThemisElement {

    /**
     * Returns an empty string, templates have no summary
     *
     * @return an empty string
     */
    @Override
    public String getSummary() {
        return "";
    }

    /**
     * Returns the title, or a shortened description if there is no title
     *
     * @return the title
     */
    @Override
    public String getTitle() {

        // A description longer than 60 characters is cut to 60, then cut again at the first
        // period, or at the last space if there is no period, and "..." is appended. For example,
        // "Check valve. Replace the seal if it leaks and log the pressure reading" becomes "Check
        // valve...". A description of 60 characters or fewer is returned unchanged, with no
        // ellipsis.
        String s = getAttributeValue("title");
        if (s == null || "".equals(s)) {
            s = getAttributeValue("description");
            if (s != null && s.length() > 60) {
                s = s.substring(0, 60);
                int idx = s.indexOf(".");

                if (idx < 0) {
                    idx = s.lastIndexOf(" ");
                }

                if (idx < 0) {
                    idx = s.length();
                }

                s = s.substring(0, idx) + "...";
            }
        }

        // Reached when both title and description are null or empty; the placeholder text is
        // localized with the current locale.
        if (s == null || "".equals(s)) {
            s = app.getResourceText("text.noTitle", themis.getLocale());
        }

        return s;
    }

    /**
     * A null parent clears both relations. A location group sets only the group relation and a
     * location template sets only the location relation. Other element types change nothing.
     * Setting one relation leaves the other as it was.
     */
    public void setParentId(CmsElementSummary parent) {

        if (parent == null) {
            getRelationAttribute("location").clear();
            getRelationAttribute("locationgroup").clear();
            return;
        }

        switch (parent.getElementtype()) {
            case "locationgroup":
                getRelationAttribute("locationgroup").set(parent);
                break;
            case "locationtemplate":
                getRelationAttribute("location").set(parent);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the record id of the related location, or of the related
     * location group if there is no location
     *
     * @return the record id of the related location or location group
     */
    public long getParentId() {

        // A negative id means no location is related, so the group's id is used. The result stays
        // negative when neither is set.
        long id = getRelationAttribute("location").getFirstElementId();
        if (id < 0) {
            id = getRelationAttribute("locationgroup").getFirstElementId();
        }

        return id;
    }

    /**
     * Sets the values for all the necessary attributes using a
     * CmsObservation object
     *
     * @param obs the task that should be copied to the observation-template.
     */
    public void setAttributes(CmsObservation obs) {

        // Key attributes are copied by id, not by term.
        getKeyAttribute("observationtype").setValue(obs.getKeyAttribute("observationtype").getId());
        getKeyAttribute("type").setValue(obs.getKeyAttribute("type").getId());
        getKeyAttribute("priority").setValue(obs.getKeyAttribute("priority").getId());
        getKeyAttribute("topic").setValue(obs.getKeyAttribute("topic").getId());

        // A non-zero repeat count copies the count and its unit, and the unit falls back to 1 when
        // the task has none. Without a count, a set due date is turned into a day count from
        // today. The repeat unit is then left unchanged.
        if (obs.hasAttributeValue("repeatcount") && !obs.getAttributeValue("repeatcount").equals("0")) {
            long idunit = obs.getKeyAttribute("repeat").getId();
            this.setAttributeValue("repeatcount", obs.getAttributeValue("repeatcount"));
            getKeyAttribute("repeat").setValue(idunit < 0 ? 1 : idunit);
        } else if (obs.getAttribute("duedate").hasValue()) {
            // The calendar is reset to today's midnight, so the time of day does not shift the
            // start of the count.
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            int delta = Util.countDays(cal, cal.getTime(), obs.getDateAttribute("duedate").getDate(), false);
            getIntegerAttribute("repeatcount").setValue(delta);
        }

        // Only the first responsible is copied. If the task has none, the template keeps its
        // current responsible.
        if (obs.getRelationAttribute("responsible").size() > 0) {
            getRelationAttribute("responsible").set(obs.getRelationAttribute("responsible").getFirstElement());
        }

        setAttributeValue("title", obs.getAttributeValue("title"));
        setAttributeValue("code", obs.getAttributeValue("code"));
        setAttributeValue("freetext1", obs.getAttributeValue("freetext1"));
        setAttributeValue("freetext2", obs.getAttributeValue("freetext2"));
        setAttributeValue("freetext3", obs.getAttributeValue("freetext3"));
        setAttributeValue("langtext1", obs.getAttributeValue("langtext1"));
        setAttributeValue("langtext2", obs.getAttributeValue("langtext2"));
        setAttributeValue("float1", obs.getAttributeValue("float1"));
        setAttributeValue("float2", obs.getAttributeValue("float2"));
        setAttributeValue("float3", obs.getAttributeValue("float3"));
        setAttributeValue("float4", obs.getAttributeValue("float4"));
        setAttributeValue("quantity", obs.getAttributeValue("quantity"));
        setAttributeValue("description", obs.getAttributeValue("description"));
        setAttributeValue("measure", obs.getAttributeValue("measure"));

        // The ids are read before the template's own list is cleared, so the template ends up with
        // exactly the task's infos.
        List<Long> infoids = obs.getRelationAttribute("infos").getElementIds();
        getRelationAttribute("infos").clear();
        for (long infoid : infoids) {
            getRelationAttribute("infos").add(infoid);
        }

    }

    /**
     * Copies the template's values to the given task. Does nothing if no
     * event is selected.
     *
     * @param obs the task object that should be updated.
     */
    public void applyTo(CmsObservation obs) {

        // The due date below is computed from the current event's date, so nothing is applied
        // while no event is selected.
        if (themis.getProject().getSelectionManager().getCurrentEventId() < 0) {
            return;
        }

        long typeId = getKeyAttribute("type").getId();
        if (typeId < 0) {
            // Same default type as postCreate sets on new templates.
            typeId = 1; // default...
        }

        obs.getKeyAttribute("type").setValue(typeId);
        obs.getKeyAttribute("observationtype").setValue(getKeyAttribute("observationtype").getId());
        obs.getKeyAttribute("priority").setValue(getKeyAttribute("priority").getId());
        obs.getKeyAttribute("topic").setValue(getKeyAttribute("topic").getId());

        obs.setAttributeValue("description", getAttributeValue("description"));
        obs.setAttributeValue("measure", getAttributeValue("measure"));
        obs.setAttributeValue("title", getAttributeValue("title"));
        obs.setAttributeValue("code", getAttributeValue("code"));
        obs.setAttributeValue("freetext1", getAttributeValue("freetext1"));
        obs.setAttributeValue("freetext2", getAttributeValue("freetext2"));
        obs.setAttributeValue("freetext3", getAttributeValue("freetext3"));
        obs.setAttributeValue("langtext1", getAttributeValue("langtext1"));
        obs.setAttributeValue("langtext2", getAttributeValue("langtext2"));
        obs.setAttributeValue("float1", getAttributeValue("float1"));
        obs.setAttributeValue("float2", getAttributeValue("float2"));
        obs.setAttributeValue("float3", getAttributeValue("float3"));
        obs.setAttributeValue("float4", getAttributeValue("float4"));
        obs.setAttributeValue("quantity", getAttributeValue("quantity"));

        // A repeat id of -1 is written to the task as 1.
        obs.getKeyAttribute("repeat").setValue(getKeyAttribute("repeat").getId() == -1 ? 1 : getKeyAttribute("repeat").getId());
        obs.setAttributeValue("repeatcount", getAttributeValue("repeatcount"));

        // With a positive count, the due date is the current event's date shifted by count units
        // of the template's own repeat id. A count of zero or less clears the due date.
        int dateCount = getIntegerAttribute("repeatcount").getIntValue();

        if (dateCount > 0) {
            int idUnit = (int) getKeyAttribute("repeat").getId();

            obs.getDateAttribute("duedate").setDate(
                    ThemisApplication.applyPeriodToDate(obs.getCurrentEvent().getDateAttribute("date").getDate(), idUnit, dateCount));

        } else {
            obs.getDateAttribute("duedate").clear();
        }

        // Unlike setAttributes, an empty responsible here also clears the task's responsible.
        if (getRelationAttribute("responsible").size() > 0) {
            obs.getRelationAttribute("responsible").set(getRelationAttribute("responsible").getFirstElement());
        } else {
            obs.getRelationAttribute("responsible").clear();
        }

        // Records which template was applied to the task.
        obs.getLongAttribute("templateid").setValue(getId());

        List<Long> infoids = getRelationAttribute("infos").getElementIds();
        obs.getRelationAttribute("infos").clear();
        for (long infoid : infoids) {
            obs.getRelationAttribute("infos").add(infoid);
        }

    }

    /**
     * Sets the attribute visibility
     */
    @Override
    protected void postLoad() {
        // Labels and visibility depend on both the settings and the stored location value, so they
        // are set after loading.
        this.setAttributeVisibility();
    }

    @Override
    protected void postCreate() {
        // New templates get visibility first and then the default type 1, which applyTo also falls
        // back to.
        this.setAttributeVisibility();
        this.getKeyAttribute("type").setValue(1);
    }

    /**
     * Moves the measurements into that location to trash, too
     */
    @Override
    protected void postTrash() {
        super.postTrash();

        // The super call runs first. Every measure template whose idlocation is this element's id
        // is then moved to trash under the current user.
        List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelemeasuretemplate where idlocation=" + getId(), true).getResultIds();

        for (long id : ids) {
            CmsElement.moveToTrash(app, id, getCurrentUser());
        }
    }

    /**
     * Removes all measurements from the location, too
     */
    @Override
    protected void postRemove() {
        // Same lookup as postTrash, but each matching measure template is removed permanently.
        super.postRemove();
        List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelemeasuretemplate where idlocation=" + getId(), true).getResultIds();

        for (long id : ids) {
            CmsElement.remove(app, id, getCurrentUser());
        }
    }

    /**
     * Takes the interval count from the duedate field of the update data
     */
    @Override
    protected void postUpdate() {

        Element data;
        String intervalCount;
        int count;

        // The "duedate" child of the update data carries an interval count, not a date. For
        // example, "14" stores 14 in repeatcount. Missing, non-numeric, zero or negative text
        // parses to a value of at most 0 and leaves repeatcount unchanged.
        if (updateElement != null) {
            data = updateElement.getChild("data");
            if (data != null) {
                intervalCount = data.getChildText("duedate");
                count = Util.parseInt(intervalCount, -1);
                if (count > 0) {
                    this.getIntegerAttribute("repeatcount").setValue(count);
                }
            }
        }

    }

    /**
     * Sets the attribute visibility, based on the settings
     */
    public void setAttributeVisibility() {
        ThemisApplication app = ThemisApplication.getInstance();

        // Each observation attribute setting with a non-empty code that exists on this element
        // shows or hides that field by its used flag and takes its label.
        for (ThemisAttribute ta : app.getSettings().getObservationAttributes()) {
            if (ta.getCmsCode() != null && !"".equals(ta.getCmsCode()) && this.hasAttribute(ta.getCmsCode())) {
                this.getAttribute(ta.getCmsCode()).setHidden(!ta.isUsed());
                this.getAttribute(ta.getCmsCode()).setLabel(ta.getLabel());
            }
        }

        // The done flag is always hidden on templates.
        this.getAttribute("done").setHidden(true);

        // The repeat fields are shown only when due dates are used for tasks.
        boolean useDuedate = app.getSettings().getObservationAttribute("duedate").isUsed();
        this.getAttribute("repeat").setHidden(!useDuedate);
        this.getAttribute("repeatcount").setHidden(!useDuedate);

        boolean useGroup = app.getSettings().getLocationAttribute("group").isUsed();
        this.getAttribute("locationgroup").setHidden(!useGroup);

        // This branch decides the final visibility and overrides the line above. The group is
        // shown only when groups are used and no location is set. Otherwise the location is shown
        // and the group is hidden.
        if (!this.hasAttributeValue("location") && useGroup) {
            this.getAttribute("locationgroup").setHidden(false);
            this.getAttribute("location").setHidden(true);
        } else {
            this.getAttribute("locationgroup").setHidden(true);
            this.getAttribute("location").setHidden(false);
        }

    }

    @Override
    public void setAttributes(Properties props) {

        // A null map leaves every attribute unchanged.
        if (props == null) {
            return;
        }

        String key;
        String val;
        CmsAttribute att;
        DataRecord rec;
        CmsCompany c;
        Iterator<Object> it = props.keySet().iterator();

        while (it.hasNext()) {
            key = (String) it.next();
            val = props.getProperty(key);
            att = this.getAttribute(key);

            // Unknown keys and meta_ attributes are skipped. The rest are handled by type:
            // relations resolve names to ids, key attributes are resolved from the term text, and
            // other attributes get the raw string.
            if (att == null || att.getCode().startsWith("meta_")) {
                continue;
            }

            // 14: relation attribute, 8: key attribute
            if (att.isOfType(CmsAttribute.RELATION)) {
                if ("responsible".equals(att.getCode())) {
                    // An empty string clears the responsible. A null value leaves it as it is.
                    if ("".equals(val)) {
                        att.clear();
                    } else if (val != null) {
                        // The company is matched by exact name. When none exists, a new company
                        // with that name is created and saved first, so it has an id to relate to.
                        rec = app.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleCompany WHERE name=" + Util.toSqlString(val), true).firstRow();
                        if (rec == null) {
                            c = (CmsCompany) getProject().createElement("company");
                            c.setAttributeValue("name", val);
                            c.save();

                            ((RelationAttribute) att).set(c.getId());

                        } else {
                            ((RelationAttribute) att).set(rec.getLong("idelement").longValue());
                        }
                    }

                } else if ("infos".equals(att.getCode()) && val != null && !"".equals(val)) {
                    // The info is matched by exact title. An unmatched title leaves the relation
                    // unchanged.
                    rec = app.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleInfo WHERE title=" + Util.toSqlString(val), true).firstRow();
                    if (rec != null) {
                        ((RelationAttribute) att).set(rec.getLong("idelement").longValue());
                    }
                }
            } else if (att.isOfType(CmsAttribute.KEY)) {
                ((KeyAttribute) att).setValueByTerm(val, true);
            } else {
                att.setValue(val);
            }
        }
    }

}
