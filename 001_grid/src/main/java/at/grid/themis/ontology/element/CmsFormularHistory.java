/*
 * Holds a per-event snapshot of a form. The raw XML lives in the "content" attribute, while items
 * holds the parsed FormItems that get edited. The item list is rebuilt from the XML on
 * setFormContent and postLoad, and preSave writes the items back into XML before storage. The
 * event date is cached in memory, set by setEvent or looked up from the project after loading, and
 * it drives the sort order.
 */
package at.grid.themis.ontology.element;

import at.grid.themis.fx.formeditor.FormItem;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.jdom.Element;

public class CmsFormularHistory extends ThemisElement implements Comparable<CmsFormularHistory> {

	/**
	 * Held only in memory; CmsFormular.getFormHistories sets it each time it loads the histories.
	 */
	CmsFormular parent = null;
	ArrayList<FormItem> items = new ArrayList<>();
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
		if (id == null) return null;
		
		for (FormItem item : items) {
			if (id.equals(item.getId())) {
				return item;
			}
		}
		return null;
	}

	public void setFormContent(String xml) {
		setAttributeValue("content", xml);
		// Replaces the item list, so FormItem references taken earlier no longer belong to this
		// history.
		readItemsFromXml();
	}

	public String getFormContent() {
		return getAttributeValue("content");
	}

	public boolean hasFormItems() {
		return !items.isEmpty();
	}

	/**
	 * Returns the id of the first element of the "event" relation; CmsFormular treats values of 0
	 * or less as having no event.
	 */
	public long getEventId() {
		return getRelationAttribute("event").getFirstElementId();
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
		return (id > 0 ? (CmsEvent)app.loadElement(id, getCurrentUser()) : null);
	}

	private void readItemsFromXml() {
		items.clear();
		String xmlString = getFormContent();
		if (Util.hasStringValue(xmlString)) {
			items.addAll(CmsFormular.getItemsFromXml(xmlString, this));
		}
	}

	/**
	 * Copies values from the items in the given XML onto this history's items when both id and
	 * type match. Items here with no match keep their value.
	 */
	public void updateFormContent(String formContent) {
		ArrayList<FormItem> newItems = CmsFormular.getItemsFromXml(formContent, null);
		HashMap<String, FormItem> itemMap = new HashMap<>();
		for (FormItem item : newItems) {
			itemMap.put(item.getId(), item);
		}

		for (FormItem item : getItems()) {
			String id = item.getId();
			FormItem newItem = itemMap.get(id);
			if (	newItem != null 
					&& newItem.getType() != null
					&& newItem.getType().equals(item.getType())) 
				item.setValue(newItem.getValue());
		}
	}
	
	public void updateFormContent(CmsFormularHistory fh) {
		if (fh == null) return;
		
		for (FormItem item : getItems()) {
			String id = item.getId();
			FormItem oldItem = fh.getItemById(id);
			if (	oldItem != null 
					&& oldItem.getType() != null
					&& oldItem.getType().equals(item.getType())) 
				item.setValue(oldItem.getValue());
		}		
	}

	/**
	 * Each item first writes its value into its XML element. That element is then detached so it
	 * can be moved under the new "formular" root.
	 */
	public String getFormContentFromItems() {
		Element root = new Element("formular");
		for (FormItem item : items) {
			item.applyValue();
			root.addContent(item.getXml().detach());
		}

		return Util.toXml(root);
	}

	@Override protected void preSave() {
		String result = getFormContentFromItems();
		// Setting the content again reparses it, so items is rebuilt from the XML being saved.
		setFormContent(result);
	}

	@Override protected void postLoad() {
		readItemsFromXml();
		eventDate = themis.getProject().getEventDate(getEventId());
	}

	/**
	 * Histories without an event date sort before dated ones, and two undated ones compare equal.
	 * A null argument ranks below a dated history.
	 */
	@Override public int compareTo(CmsFormularHistory o) {
		Date dt = getEventDate();

		if (dt == null) 
			return (o != null && o.getEventDate() != null ? -1 : 0);
		return (o != null && o.getEventDate() != null ? dt.compareTo(o.getEventDate()) : 1);
	}

	@Override public String toString() {
		return Util.formatDate(getEventDate(), Util.DATE_READ, TimeZone.getDefault());
	}
}
