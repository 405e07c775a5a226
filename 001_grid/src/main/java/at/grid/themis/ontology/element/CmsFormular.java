/*
 * Stores a form definition as attributes (name, alias, XML) and manages one history record per
 * event, each holding the filled-in values. getFormHistories loads the "histories" relation, links
 * each record back to this form and sorts the records by event date. The other lookups build on
 * that list. getCurrentFormHistory returns the record for the project's selected event, or creates
 * one from the form XML and seeds it with the values of the latest earlier record. Before saving,
 * the alias is made unique in the formular table by appending a counter.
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


	@Override public String getTitle() {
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

	/**
	 * Only histories with a positive event id are included, in ascending event-date order, because
	 * the list comes from getFormHistories.
	 */
	public ArrayList<Long> getEventIds() {
		ArrayList<Long> ids = new ArrayList<>();
		for (CmsFormularHistory fh : getFormHistories()) {
			ids.add(fh.getEventId());
		}
		return ids;
	}

	/**
	 * Returns null when no event is selected. Otherwise it returns the existing history for that
	 * event, or a new one that is added to the "histories" relation but not saved here.
	 */
	public CmsFormularHistory getCurrentFormHistory() {
		CmsEvent ev = themis.getProject().getSelectionManager().getCurrentEvent();
		if (ev == null) {
			return null;
		}

		// gibt es schon eine vorhanden?
		ArrayList<CmsFormularHistory> formHistories = getFormHistories();
		CmsFormularHistory lastFormHistory = null;
		for (CmsFormularHistory fh : formHistories) {
			if (fh.getEventId() == ev.getId()) {
				return fh;
			}

			// The held candidate is replaced when none is held yet, when it has no date, or when
			// fh is later. With the ascending sort this ends on the last-dated history and keeps
			// the first of equal dates.
			if (lastFormHistory == null || 
					lastFormHistory.getEventDate() == null || 
					lastFormHistory.getEventDate().before(fh.getEventDate())) 
				lastFormHistory = fh;
		}

		// dann erzeuge neu
		CmsFormularHistory fh = (CmsFormularHistory)getProject().createElement("formhistory");
		fh.setParent(this);
		fh.setEvent(ev);
		// Setting the content parses the form XML into fresh items, so the values copied next land
		// on those items.
		fh.setFormContent(getFormXml());

		// inhalte von der letzten Vorgängerversion übernehmen
		if (lastFormHistory != null) {
			fh.updateFormContent(lastFormHistory);
		}

		getRelationAttribute("histories").add(fh);
		return fh;
	}

	public ArrayList<CmsFormularHistory> getFormHistories() {
		ArrayList<CmsFormularHistory> result = new ArrayList<>();
		// The parent link is held only in memory, so each loaded element gets this form as its
		// parent. Histories with an event id of 0 or less are dropped.
		for (CmsElement e : getRelationAttribute("histories").getFullElements()) {
			((CmsFormularHistory)e).setParent(this);
			if (((CmsFormularHistory)e).getEventId() > 0) {
				result.add((CmsFormularHistory)e);
			}
		}
		// Sorting uses CmsFormularHistory.compareTo, so histories without an event date come
		// first.
		Collections.sort(result);
		return result;
	}

	public void removeHistories() {
		getRelationAttribute("histories").clear();
	}

	public CmsFormularHistory getFormHistory(CmsEvent event) {
		for (CmsFormularHistory fh : getFormHistories()) {
			if (fh.getEventId() == event.getId()) {
				return fh;
			}
		}
		return null;
	}

	public CmsFormularHistory getLatestFormHistory() {
		ArrayList<CmsFormularHistory> fhs = getFormHistories();
		if (fhs.isEmpty()) {
			return null;
		}
		// After sorting, the last entry has the latest event date.
		return fhs.get(fhs.size() - 1);
	}

	/**
	 * Collects the filter names required by the items of the form definition XML, in first-seen
	 * order and without duplicates.
	 */
	public ArrayList<String> getFilterNames() {
		ArrayList<String> result = new ArrayList<>();
		for (FormItem item : getItemsFromXml(getFormXml(), null)) {
			for (String filtername : item.getRequiredFilternames()) {
				if (!result.contains(filtername)) {
					result.add(filtername);
				}
			}
		}
		return result;
	}

	public ArrayList<Long> getFilterIds() {
		ArrayList<String> filterNames = getFilterNames();
		ArrayList<Long> result = new ArrayList<>();
		for (String fn : filterNames) {
			// Each name is resolved through the project, so the ids follow the order of
			// getFilterNames.
			result.add(themis.getProject().getFilterByName(fn).getId());
		}
		return result;
	}

	/**
	 * A parse failure prints the stack trace and yields an empty list. Child elements for which
	 * FormItem.createItem returns null are skipped. Each item gets the given parent, which may be
	 * null.
	 */
	public static ArrayList<FormItem> getItemsFromXml(String xmlString, CmsFormularHistory parent) {
		ArrayList<FormItem> items = new ArrayList<>();

		Element xml;
		try {
			xml = Util.fromXml(xmlString);
		} catch (JDOMException | IOException ex) {
			ex.printStackTrace();
			return items;
		}

		@SuppressWarnings("unchecked") List<Element> elements = xml.getChildren();
		for (Element element : elements) {
			FormItem item = FormItem.createItem(element);

			if (item != null) {
				item.setParent(parent);
				items.add(item);
			}
		}
		return items;
	}

	@Override protected void preSave() {
		super.preSave();

		// eindeutigen Alias ermitteln (bei Bedarf mit Nummer ergänzen)
		String alias = getFormAlias();
		boolean exists = true;
		String aliasNr = "";
		int nr = 1;
		String sql;
		while (exists) {
			sql = "SELECT idelement FROM tdtaEleFormular"
					+ " WHERE aliasname=" + Util.toSqlString(alias + aliasNr)
					+ " AND idelement != " + getId();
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
