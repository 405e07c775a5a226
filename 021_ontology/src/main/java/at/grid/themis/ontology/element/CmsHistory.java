package at.grid.themis.ontology.element;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A history entry links one event and one observation, and holds a copy of the observation's
 * fields as they were for that event.
 */
public class CmsHistory extends ThemisElement {

    /**
     * Returns the summary of this history.
     * @return Summary
     */
    public String getSummary() {
        return getAttributeValue("description");
    }

    /**
     * {@inheritDoc ThemisElement}
     */
    @Override
    public String getTitle() {
        String t = getAttributeValue("title");
        // With a linked event the event title is appended in brackets, and the "-" fallback for an
        // empty title applies only when no event is linked.
        if (!getRelationAttribute("event").isEmpty())
            return t+" ["+getRelationAttribute("event").getFirstElementTitle()+"]";
        return ("".equals(t) ? "-" : t);
    }

    /**
     * Returns the key of an history element. This is the event id and the id of the associated observation.
     * @return Composition event id, observation id
     */
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        // Event id 12 and observation id 34 give the key "12.34".
        sb.append(getEventId()).append(".").append(getObservationId());
        return sb.toString();
    }

    /**
     * Returns the id of the associated event
     * @return Event id
     */
    public long getEventId() {
        return getRelationAttribute("event").getFirstElementId();
    }

    /**
     * Get associated event
     * @return Event
     */
    public CmsEvent getEvent() {
        long idEvent = getRelationAttribute("event").getFirstElementId();
        // Only a positive id is loaded; otherwise null is returned.
        if (idEvent>0)
            return (CmsEvent) app.loadElement(idEvent, getCurrentUser());
        return null;
    }

    /**
     * Returns the id of the associated observation
     * @return Observation id
     */
    public long getObservationId() {
        return getRelationAttribute("observation").getFirstElementId();
    }

    /**
     * Sets event and observation
     * @param ev Event
     * @param obs Observation
     */
    public void setEventAndObservation(CmsEvent ev, CmsObservation obs) {
        // Each relation is cleared before adding, so it holds exactly the given element. The
        // remaining fields are copied at call time, so later edits to the observation or event do
        // not show up here.
        getRelationAttribute("event").clear();
        getRelationAttribute("event").add(ev);
        getRelationAttribute("observation").clear();
        getRelationAttribute("observation").add(obs);
        setAttributeValue("description", obs.getAttributeValue("description"));
        getRelationAttribute("responsible").clear();
        getRelationAttribute("responsible").add(obs.getRelationAttribute("responsible").getFirstElement());
        getDateAttribute("duedate").setDate(((DateAttribute) obs.getAttribute("duedate")).getDate());
        getBooleanAttribute("done").setValue(obs.getBooleanAttribute("done").isSet());
        getDateAttribute("eventdate").setDate(ev.getDateAttribute("date").getDate());
        getIntegerAttribute("timehours").setValue(ev.getIntegerAttribute("timehours").getIntValue());
    }

    /**
     * Returns a list of all upload items for images
     * @return List of image upload items
     */
    public ArrayList<UploadItem> getImageUploadItems() {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        for (UploadItem item:getUploadAttribute("files").getUploadItems())
            if (item.isImage())
                items.add(item);
        return items;
    }

    /**
     * Are there any uploaded images
     * @return True, if there is an uploaded image
     */
    public boolean hasImages() {
        return !getImageUploadItems().isEmpty();
    }

    /**
     * {@inheritDoc ThemisElement}
     */
    @Override
    protected void preSave() {
        // The responsible title is stored as text, and every upload item gets the full title,
        // including any bracketed event title.
        setAttributeValue("responsibletxt", getRelationAttribute("responsible").getFirstElementTitle());
        for (UploadItem item:getUploadAttribute("files").getAllUploadItems())
            item.setFileInfo(getTitle());
    }

    /**
     * {@inheritDoc ThemisElement}
     */
    @Override
    protected void postRemove() {
        super.postRemove();
        CmsElementSummary obs = getRelationAttribute("observation").getFirstElement();
        if (obs != null) {
            CmsObservation ele = (CmsObservation) obs.getElement();
            if (ele != null) {
                // The observation is removed when this history was its only one or none remain;
                // otherwise it is saved.
                if (ele.getHistories().size() == 1 && ((CmsElement) ele.getHistories().get(0)).getId() == getId()) {
                    ele.remove();
                } else if (ele.getHistories().isEmpty()) {
                    ele.remove();
                } else {
                    ele.save();
                }
            }
        }
    }

    /**
     * {@inheritDoc ThemisElement}
     */
    @Override
    protected void postTrash() {
        super.postTrash();
        CmsElementSummary ele = getRelationAttribute("observation").getFirstElement();
        if (ele != null) {
            CmsObservation obs = (CmsObservation) ele.getElement();
            if (obs != null) {
                List<Long> historyIds = obs.getRelationAttribute("histories").getElementIds(false);
                // The observation is moved to the trash when it has no histories or this is its
                // only one.
                if (historyIds.isEmpty() || (historyIds.contains(getId()) && historyIds.size() == 1)) {
                    obs.moveToTrash();
                } else {
                    ele.save();
                }
            }
        }
    }

    /**
     * Is this history later than another history element?
     * @param h History
     * @return True, if this history is later (in time) than other
     */
    public boolean isLaterThan(CmsHistory h) {
        int later = isLaterThan(h.getDateAttribute("eventdate").getDate(), h.getIntegerAttribute("timehours").getIntValue());
        // When the dates and hours are equal, or a date is missing, the higher event id counts as
        // later.
        return later == 0 ? getEventId() > h.getEventId() : later > 0;
    }

    /**
     * Is this history later than an event?
     * @param e Event
     * @return True, if this history is later (in time) than the event
     */
    public boolean isLaterThan(CmsEvent e) {
        int later = isLaterThan(e.getDateAttribute("date").getDate(), e.getIntegerAttribute("timehours").getIntValue());
        // This history's event id is compared with the event's own id.
        return later == 0 ? getEventId() > e.getId() : later > 0;
    }

    /**
     * Compares the event date and hour of this history with the given ones.
     * @return 1 if later, -1 if earlier, 0 if equal or no date is known
     */
    private int isLaterThan(Date dt, int hour) {
        // A missing date on either side gives 0, so callers fall back to comparing ids.
        if (dt == null || !hasAttributeValue("eventdate"))
            return 0;
        Date dtThis = getDateAttribute("eventdate").getDate();
        // The hour matters only on the same date. For example, 14 against 9 gives 1, and 9 against
        // 14 gives -1.
        if (dtThis.equals(dt)) {
            if (getIntegerAttribute("timehours").getIntValue() == hour)
                return 0;
            return getIntegerAttribute("timehours").getIntValue() > hour ? 1 : -1;
        }
        return dtThis.after(dt) ? 1 : -1;
    }

    /**
     * Composes a string from the used observation fields (except
     * title and repeat settings), without comparison.
     * @param lb1 Line break 1
     * @param lb2 Line break 2
     * @return Combined string
     */
    public String toString(String lb1, String lb2) {
        return toString(lb1, lb2, null);
    }

    /**
     * Composes a string from the used observation fields (except
     * title and repeat settings).
     * @param lb1 Line break 1
     * @param lb2 Line break 2
     * @param compare Compares the attribute values in this history with the given one (if null all attribute values are taken)
     * @return Combined string
     */
    public String toString(String lb1, String lb2, CmsHistory compare) {
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ArrayList<ThemisAttribute> atts = new ArrayList<ThemisAttribute>();
        for (ThemisAttribute ta : settings.getObservationAttributes()) {
            // Title and repeat settings are skipped. Without a comparison every used attribute is
            // taken, since v1 stays null. An attribute with a null value of its own is always
            // taken.
            if (ta.isUsed() && !"title".equals(ta.getId()) && !"repeat".equals(ta.getId()) && !"repeatunit".equals(ta.getId())) {
                String v0 = getAttributeValue(ta.getCmsCode());
                String v1 = null;
                if (compare != null)
                    v1 = compare.getAttributeValue(ta.getCmsCode());
                if (v0 == null || !v0.equals(v1))
                    atts.add(ta);
            }
            // The editor attribute is checked whether or not it is marked as used.
            if ("editor".equals(ta.getId()))
                if (compare == null || !compare.getAttributeValue(ta.getCmsCode()).equals(getAttributeValue(ta.getCmsCode())))
                    atts.add(ta);
        }
        String result = ThemisUtil.toString(this, lb1, lb2, true, atts, true);
        if (settings.getImageForObservation()) {
            String fileinfo = "<b>"+app.getResourceText("text.files", getCurrentUser().getCurrentLocale())+":</b>";
            for (UploadItem item:getUploadAttribute("files").getUploadItems())
                fileinfo += "  "+item.getName();
            // The file list is appended only when images are enabled for observations, and in a
            // comparison only when this history has files.
            if (compare == null || getUploadAttribute("files").hasValue())
                result += fileinfo;
        }
        return result;
    }
}
