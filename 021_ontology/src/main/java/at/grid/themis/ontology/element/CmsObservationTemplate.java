/*
 * Holds an observation template. setAttributes(CmsObservation) captures an existing observation
 * and turns its due date into either a repeat count or a day offset from today. applyTo writes the
 * template onto an observation and computes the absolute due date from the current event's date.
 * Values imported from Properties resolve list terms, company names and info titles; missing terms
 * and companies are created on the way. Visibility and labels come from the observation settings.
 * Trash and remove cascade to measure templates whose idlocation equals this id.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CmsObservationTemplate extends ThemisElement {

	public String getSummary() {
		return "";
	}

	/**
	 * Falls back from title to description. A description longer than 60 characters is cut to 60,
	 * then at the first '.', else at the last space, else kept at 60, and "..." is appended. For
	 * example, a period at index 25 keeps 25 characters plus "...". If the result is still empty,
	 * a localized placeholder text is used.
	 */
	@Override
	public String getTitle() {
		String s = getAttributeValue("title");
		if (s==null || "".equals(s)) {
			s = getAttributeValue("description");
			if (s!=null && s.length()>60) {
				s = s.substring(0,60);
				int idx = s.indexOf(".");
				if (idx<0) idx = s.lastIndexOf(" ");
				if (idx<0) idx = s.length();
				s = s.substring(0, idx)+"...";
			}
		}
		if (s==null || "".equals(s)) {
			s = app.getResourceText("text.observationtemplateWithoutTitle", themis.getLocale());
		}
		return s;
	}

	public void setAttributes(CmsObservation obs) {
		getKeyAttribute("observationtype").setValue(obs.getKeyAttribute("observationtype").getId());
		getKeyAttribute("type").setValue(obs.getKeyAttribute("type").getId());
		getKeyAttribute("priority").setValue(obs.getKeyAttribute("priority").getId());
		getKeyAttribute("topic").setValue(obs.getKeyAttribute("topic").getId());
		// A non-zero repeatcount is stored in the integer duedate as the count, with the repeat
		// unit defaulting to id 1 when the observation has none. Otherwise an absolute due date
		// becomes days from today at midnight, so a due date ten days ahead stores 10.
		if (obs.hasAttributeValue("repeatcount") && !(obs.getAttributeValue("repeatcount").equals("0"))) {
			long idunit = obs.getKeyAttribute("repeat").getId();
			setAttributeValue("duedate", obs.getAttributeValue("repeatcount"));
			getKeyAttribute("repeat").setValue(idunit<0?1:idunit);
		} else {
			if (obs.getAttribute("duedate").hasValue()) {
				Calendar cal = new GregorianCalendar();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				int delta = Util.countDays(cal, cal.getTime(), obs.getDateAttribute("duedate").getDate(), false);
				getIntegerAttribute("duedate").setValue(delta);
			}
		}
		// The responsible party is copied only when present, so an empty source leaves the
		// template's previous value. Infos are replaced as a whole.
		if (obs.getRelationAttribute("responsible").size()>0) getRelationAttribute("responsible").set(obs.getRelationAttribute("responsible").getFirstElement()); 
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
		
		// info attributes
		List<Long> infoids = obs.getRelationAttribute("infos").getElementIds();
		this.getRelationAttribute("infos").clear();
		for (long infoid : infoids) {
			this.getRelationAttribute("infos").add(infoid);
		}
	}
	
	/**
	 * Without a selected event (id < 0) nothing is copied, because the due date is derived from
	 * the event's date.
	 */
	public void applyTo(CmsObservation obs) {
		if (themis.getProject().getSelectionManager().getCurrentEventId()<0) return;
		long typeId = getKeyAttribute("type").getId();
		if (typeId<0) typeId = 1; // default type id 1 if none is set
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
		// An unset repeat unit (-1) becomes 1. The template's duedate count is passed to the
		// observation as its repeatcount string.
		obs.getKeyAttribute("repeat").setValue(getKeyAttribute("repeat").getId()==-1?1:getKeyAttribute("repeat").getId());
		obs.setAttributeValue("repeatcount", getAttributeValue("duedate"));
		int dateCount = getIntegerAttribute("duedate").getIntValue();
		// A positive count sets the due date to the event date advanced by that many repeat units.
		// For example, a count of 3 gives the event date plus 3 units of the chosen repeat period.
		if (dateCount>0) {
			int idUnit = (int)(long)getKeyAttribute("repeat").getId();
			obs.getDateAttribute("duedate").setDate(ThemisApplication.applyPeriodToDate(obs.getCurrentEvent().getDateAttribute("date").getDate(), idUnit, dateCount));
		} else {
			obs.getDateAttribute("duedate").clear(); // without a date count there is no due date in the observation
		}
		// Unlike setAttributes, an empty template relation here clears the observation's
		// responsible party.
		if (getRelationAttribute("responsible").size()>0) obs.getRelationAttribute("responsible").set(getRelationAttribute("responsible").getFirstElement());
		else obs.getRelationAttribute("responsible").clear();
		obs.getLongAttribute("templateid").setValue(getId()); // mark the observation with the id of its template
				
		// info attributes
		List<Long> infoids = getRelationAttribute("infos").getElementIds();
		obs.getRelationAttribute("infos").clear();
		for (long infoid : infoids) {
			obs.getRelationAttribute("infos").add(infoid);
		}

	}

	@Override
	protected void postLoad() {
		setAttributeVisibility();
	}

	@Override
	protected void postCreate() {
		setAttributeVisibility();
		getKeyAttribute("type").setValue(1L);
	}
	
	@Override
	protected void postTrash() {
		super.postTrash();
		List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelemeasuretemplate where idlocation="+getId(), true).getResultIds();
		for (long id : ids) {
			CmsElement.moveToTrash(app, id, getCurrentUser());
		}
	}

	@Override
	protected void postRemove() {
		super.postRemove();
		List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelemeasuretemplate where idlocation="+getId(), true).getResultIds();
		for (long id : ids) {
			CmsElement.remove(app, id, getCurrentUser());
		}
	}

	public void setAttributeVisibility() {
		// The settings loop works as for location templates. Afterwards s5 follows infos when
		// infos is hidden, done is always hidden, and the duedate setting controls both repeat and
		// duedate.
		ThemisApplication app = ThemisApplication.getInstance();
		for (ThemisAttribute ta : app.getSettings().getObservationAttributes()) {
			if (ta.getCmsCode()==null || "".equals(ta.getCmsCode())) continue; // only process attributes which have really an attribute behind them
			if (hasAttribute(ta.getCmsCode())) {
				getAttribute(ta.getCmsCode()).setHidden(!ta.isUsed());
				getAttribute(ta.getCmsCode()).setLabel(ta.getLabel());
			}
		}	
		if (getAttribute("infos").isHidden()) getAttribute("s5").setHidden(true);
		getAttribute("done").setHidden(true);	

		boolean useDuedate = app.getSettings().getObservationAttribute("duedate").isUsed();
		getAttribute("repeat").setHidden(!useDuedate);
		getAttribute("duedate").setHidden(!useDuedate);
		
		boolean useGroup = app.getSettings().getLocationAttribute("group").isUsed();
		getAttribute("locationgroup").setHidden(!useGroup);
		
		// show the group field instead of the location field when no location is set and groups are used
		if (!this.hasAttributeValue("location") && useGroup) {
			getAttribute("locationgroup").setHidden(false);
			getAttribute("location").setHidden(true);
		} else {
			// In every other case, including when groups are unused, the location field is shown
			// and the group field is hidden.
			getAttribute("locationgroup").setHidden(true);
			getAttribute("location").setHidden(false);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setAttributes(Properties props) {
		Iterator<Object> it = props.keySet().iterator();
		while ( it.hasNext() ) {
			String key = (String)it.next();
			String val = props.getProperty(key);
			CmsAttribute att = getAttribute(key);
			if (att==null) continue; // attribute not present in this element
			if (att.getCode().startsWith("meta_")) continue; // ignore attributes meta_id, meta_changeby etc.
			if (att.isOfType(8)) {
				Keytable keytable = ((KeyAttribute)att).getKeytable();
				long id = -1;
				// For the repeat keytable the value is a numeric id. An empty value yields -1, and
				// the id is set only if the keytable has it in the current language.
				// Long.parseLong throws NumberFormatException for non-numeric text.
				if ("repeat".equals(keytable.getCode())) {
					if (val!=null && !"".equals(val)) id = Long.parseLong(val);
					if (keytable.hasId(id, getLang())) ((KeyAttribute)att).setValue(id);
				} else {
					// Other keytables take the value as a term in the current language. An unknown
					// term gets a new id, and the keytable is saved before the key is set. An
					// empty value leaves the attribute unchanged.
					if (val!=null && !"".equals(val)) {
						id = keytable.getIdByTerm(val, getLang());
						if (id<0) {
							// term not found, so add the Term
							id = keytable.createNewId();
							keytable.addTerm(id, getLang(), val);
							keytable.save();
							((KeyAttribute)att).setValue(id);
						} else {
							((KeyAttribute)att).setValue(id);							
						}
					}
				}
				
			} 
			else if (att.isOfType(14)) {
				if ("responsible".equals(att.getCode())) {
					// An empty string clears the responsible party. Otherwise a company is looked
					// up by exact name; if none exists, a new company is created and saved first
					// so that its id can be set.
					if ("".equals(val)) {
						att.clear();
					} else if (val!=null) {
						DataRecord rec = app.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleCompany WHERE name="+Util.toSqlString(val), true).firstRow();
						if (rec==null) {
							// company not found, so create it
							CmsCompany c = (CmsCompany) getProject().createElement("company");
							c.setAttributeValue("name", val);
							c.save();
							((RelationAttribute)att).set(c.getId());
						} else {
							((RelationAttribute)att).set(rec.getLong("idelement"));
						}
					}
				} else if ("infos".equals(att.getCode())) {
					// Infos are only linked to existing titles, and an unknown title leaves the
					// relation unchanged.
					if (val!=null && !"".equals(val)) {
						DataRecord rec = app.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleInfo WHERE title="+Util.toSqlString(val), true).firstRow();
						if (rec!=null) ((RelationAttribute)att).set(rec.getLong("idelement"));
					}
				}
			}
			else {
				att.setValue(val);
			}
		}
	}
	
}
