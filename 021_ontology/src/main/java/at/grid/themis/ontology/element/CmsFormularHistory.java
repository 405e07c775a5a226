/*
 * Per-event record of a form's values: the content attribute holds XML that is parsed into an item
 * list, edited through those items and written back into content on save. The event date is cached
 * by setEvent or, after load, looked up through the project, and it orders histories with undated
 * ones first. Values can be copied in from another history or from an XML string by matching item
 * id and type.
 */
package at.grid.themis.ontology.element;

import at.grid.themis.ontology.javafx.formeditor.FormItem;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.jdom.Element;

public class CmsFormularHistory extends ThemisElement implements Comparable<CmsFormularHistory> {

    /**
     * Kept in memory only; CmsFormular sets it when it lists or creates histories.
     */
    CmsFormular parent = null;
    /**
     * Items parsed from the content XML, rebuilt by setFormContent and postLoad.
     */
    ArrayList<FormItem> items = new ArrayList<FormItem>();
    /**
     * Cached event date used by compareTo and toString.
     */
    Date eventDate = null;

    public void setParent(CmsFormular f) {
        parent = f;
    }

    public CmsFormular getParent() {
        return parent;
    }

    public ArrayList<FormItem> getItems() {
        return items;
    }

    public FormItem getItemById(String id) {
        if (id == null) {
            return null;
        }
        for (FormItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public void setFormContent(String xml) {
        setAttributeValue("content", xml);
        // Setting the content always reparses it, replacing the previous item objects.
        readItemsFromXml();
    }

    public String getFormContent() {
        return getAttributeValue("content");
    }

    public long getEventId() {
        long eventId = getRelationAttribute("event").getFirstElementId();
        return eventId;
    }

    public void setEvent(CmsEvent ev) {
        getRelationAttribute("event").set(ev);
        eventDate = (ev == null ? null : ev.getEventDate());
    }

    public Date getEventDate() {
        return eventDate;
    }

    public CmsEvent getEvent() {
        long id = getEventId();
        return (id > 0 ? (CmsEvent) app.loadElement(id, getCurrentUser()) : null);
    }

    private void readItemsFromXml() {
        items.clear();
        // With no content, the item list stays empty.
        String xmlString = getFormContent();
        if (xmlString == null) {
            return;
        }
        items.addAll(CmsFormular.getItemsFromXml(xmlString, this));
    }

    public void updateFormContent(String formContent) {
        // Copies a value only onto items whose id appears in the given XML with the same non-null
        // type; all other items keep their values.
        ArrayList<FormItem> newItems = CmsFormular.getItemsFromXml(formContent, null);
        HashMap<String, FormItem> itemMap = new HashMap<String, FormItem>();
        for (FormItem item : newItems) {
            itemMap.put(item.getId(), item);
        }
        for (FormItem item : getItems()) {
            String id = item.getId();
            FormItem newItem = itemMap.get(id);
            if (newItem != null && newItem.getType() != null && newItem.getType().equals(item.getType())) {
                item.setValue(newItem.getValue());
            }
        }
    }

    public void updateFormContent(CmsFormularHistory fh) {
        if (fh == null) {
            return;
        }
        for (FormItem item : getItems()) {
            String id = item.getId();
            FormItem oldItem = fh.getItemById(id);
            // Uses the same matching against another history's items; a null history changes
            // nothing.
            if (oldItem != null && oldItem.getType() != null && oldItem.getType().equals(item.getType())) {
                item.setValue(oldItem.getValue());
            }
        }
    }

    public String getFormContentFromItems() {
        Element root = new Element("formular");
        for (FormItem item : items) {
            // applyValue runs before each item's XML is detached and appended, so the current
            // values end up under the formular root.
            item.applyValue();
            root.addContent(item.getXml().detach());
        }
        return Util.toXml(root);
    }

    /**
     * Automatically stores the xml from the items values to the db.
     */
    @Override
    protected void preSave() {
        // Serializes the items into content and then reparses it, so the items match exactly what
        // is stored.
        String result = getFormContentFromItems();
        setFormContent(result);
    }

    @Override
    protected void postLoad() {
        readItemsFromXml();
        // The event date is looked up through the project rather than by loading the event.
        eventDate = themis.getProject().getEventDate(getEventId());
    }

    @Override
    public int compareTo(CmsFormularHistory o) {
        Date dt = getEventDate();
        // Undated histories sort before dated ones and equal to each other; a null argument counts
        // as undated.
        if (dt == null) {
            if (o == null || o.getEventDate() == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (o == null || o.getEventDate() == null) {
            return 1;
        } else {
            return dt.compareTo(o.getEventDate());
        }
    }

    @Override
    public String toString() {
        return Util.formatDate(getEventDate(), Util.DATE_READ, TimeZone.getDefault());
    }
}
