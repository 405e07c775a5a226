/*
 * Form definition element holding a name, an alias kept unique on save, a description and the form
 * XML, with one form history per event that stores filled-in values. getCurrentFormHistory finds
 * or creates the history for the selected event, seeding a new one from the form XML and copying
 * values from the latest earlier history. The XML is parsed into form items, which also supply the
 * filter names and ids the form needs. Saving appends a number to the alias until no other form
 * uses it.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.fx.formeditor.FormItem;
import at.grid.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class CmsFormular extends ThemisElement {

    @Override
    public String getTitle() {
        return getAttributeValue("name");
    }

    public String getDescription() {
        return getAttributeValue("description");
    }

    public String getFormName() {
        return getAttributeValue("name");
    }

    public void setFormName(String fn) {
        setAttributeValue("name", fn);
    }

    public void setFormAlias(String fa) {
        setAttributeValue("alias", fa);
    }

    public String getFormAlias() {
        return getAttributeValue("alias");
    }

    public void setFormXml(String xml) {
        setAttributeValue("xml", xml);
    }

    public String getFormXml() {
        return getAttributeValue("xml");
    }

    public ArrayList<Long> getEventIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Event ids come in the order of the histories' event dates.
        for (CmsFormularHistory fh : getFormHistories()) {
            ids.add(fh.getEventId());
        }
        return ids;
    }

    /**
     * Returns the formularhistory of the current event or initializes a new one.
     * If no event is selected, null is returned.
     */
    public CmsFormularHistory getCurrentFormHistory() {
        // Without a selected event, no history is returned or created.
        CmsEvent ev = themis.getProject().getSelectionManager().getCurrentEvent();
        if (ev == null) {
            return null;
        }
        ArrayList<CmsFormularHistory> formHistories = getFormHistories();
        CmsFormularHistory lastFormHistory = null;
        // Returns the existing history for the event; otherwise it remembers the history with the
        // latest event date, replacing any candidate that has no date.
        for (CmsFormularHistory fh : formHistories) {
            if (fh.getEventId() == ev.getId()) {
                return fh;
            } else if (lastFormHistory == null || lastFormHistory.getEventDate() == null || lastFormHistory.getEventDate().before(fh.getEventDate())) {
                lastFormHistory = fh;
            }
        }
        // The new history gets this form as parent, the selected event and the form XML as
        // content, so its items start from the form's defaults before values from the latest
        // earlier history are copied in.
        CmsFormularHistory fh = (CmsFormularHistory) getProject().createElement("formhistory");
        fh.setParent(this);
        fh.setEvent(ev);
        fh.setFormContent(getFormXml()); //Creates values for form items
        if (lastFormHistory != null) {
            fh.updateFormContent(lastFormHistory);
        }
        // The new history is linked to the form here but not saved.
        getRelationAttribute("histories").add(fh);
        return fh;
    }

    /**
     * Returns a list of all formhistories of the form.
     */
    public ArrayList<CmsFormularHistory> getFormHistories() {
        ArrayList<CmsFormularHistory> result = new ArrayList<CmsFormularHistory>();
        // Sets the parent on each loaded history, drops those whose event id is not above 0, then
        // sorts the rest by event date with undated ones first.
        for (CmsElement e : getRelationAttribute("histories").getFullElements()) {
            ((CmsFormularHistory) e).setParent(this);
            if (((CmsFormularHistory) e).getEventId() > 0) {
                result.add((CmsFormularHistory) e);
            }
        }
        Collections.sort(result);
        return result;
    }

    public void removeHistories() {
        getRelationAttribute("histories").clear();
    }

    /**
     * Returns the FormHistory for the given event.
     */
    public CmsFormularHistory getFormHistory(CmsEvent event) {
        for (CmsFormularHistory fh : getFormHistories()) {
            if (fh.getEventId() == event.getId()) {
                return fh;
            }
        }
        return null;
    }

    /**
     * Returns the formhistory with the maximum eventdate. If no history
     * exists,null is returned.
     */
    public CmsFormularHistory getLatestFormHistory() {
        ArrayList<CmsFormularHistory> fhs = getFormHistories();
        if (fhs.isEmpty()) {
            return null;
        }
        // The list is sorted by event date, so its last entry is the latest.
        return fhs.get(fhs.size() - 1);
    }

    /**
     * Returns the filters required for the Formular.
     */
    public ArrayList<String> getFilterNames() {
        ArrayList<String> result = new ArrayList<String>();
        // Filter names are gathered from every item, each name once and in first-seen order.
        for (FormItem item : getItemsFromXml(getFormXml(), null)) {
            for (String filtername : item.getRequiredFilternames()) {
                if (!result.contains(filtername)) {
                    result.add(filtername);
                }
            }
        }
        return result;
    }

    /**
     * Gets the filters (Ids) required for the Formular.
     */
    public ArrayList<Long> getFilterIds() {
        ArrayList<String> filterNames = getFilterNames();
        ArrayList<Long> result = new ArrayList<Long>();
        for (String fn : filterNames) {
            // Resolves each name through the project's filter lookup by name.
            result.add(themis.getProject().getFilterByName(fn).getId());
        }
        return result;
    }

    public static ArrayList<FormItem> getItemsFromXml(String xmlString, CmsFormularHistory parent) {
        ArrayList<FormItem> items = new ArrayList<FormItem>();
        Element xml;
        try {
            // A parse failure prints the stack trace and returns an empty list.
            xml = Util.fromXml(xmlString);
        } catch (JDOMException | IOException ex) {
            ex.printStackTrace();
            return items;
        }
        List<Element> elements = xml.getChildren();
        for (Element element : elements) {
            // Children that createItem cannot map are skipped; each item gets the given history as
            // parent, which may be null.
            FormItem item = FormItem.createItem(element);
            if (item != null) {
                item.setParent(parent);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void preSave() {
        super.preSave();
        // Tries the alias, then alias1, alias2 and so on until no other form has it; for example,
        // if "visit" and "visit1" exist, this form gets "visit2". Its own id is excluded, so an
        // unchanged alias is kept.
        String alias = getFormAlias();
        boolean exists = true;
        String aliasNr = "";
        int nr = 1;
        while (exists) {
            String sql = "SELECT idelement FROM tdtaEleFormular WHERE aliasname=" + Util.toSqlString(alias + aliasNr) + " AND idelement != " + getId();
            DataRecord rec = getApplication().getDatastorage().executeQuery(sql, true).firstRow();
            if (rec != null) {
                aliasNr = Integer.toString(nr++);
            } else {
                exists = false;
            }
        }
        setFormAlias(alias + aliasNr);
    }
}
