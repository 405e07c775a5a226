/*
 * Holds a template for location elements and copies a fixed set of attribute values between the
 * template and a CmsLocation in either direction. setAttributes(CmsLocation) copies a location
 * into the template, and applyTo or applyLinkTo copies the template onto a location and stamps it
 * with templateid. Values can also be imported from Properties, where info titles are resolved
 * against tdtaEleInfo. After load or create, visibility and labels are taken from the
 * application's location settings. Trashing or removing the template does the same to the
 * observation templates whose idlocation equals its id.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CmsLocationTemplate extends ThemisElement{
	/**
	 * Observation templates attached in memory through addObservationTemplate.
	 */
	ArrayList<CmsObservationTemplate> observationtemplates = new ArrayList<>();
	
	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		return getAttributeValue("title");
	}

	public void addObservationTemplate(CmsObservationTemplate t) {
		this.observationtemplates.add(t);
	}
	
	/**
	 * Each property key is matched to the attribute with the same code, and unknown keys and meta_
	 * codes are skipped. Type-14 attributes never receive the raw string: for "infos" the value is
	 * taken as an info title and the first matching element id is set; when no row matches, the
	 * relation keeps its value. Every other attribute gets the string through setValue.
	 */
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
			if (att.isOfType(14)) {
				switch (att.getCode()) {
					case "infos":
						DataRecord rec = app.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleInfo WHERE title="+Util.toSqlString(val), true).firstRow();
						if (rec!=null) ((RelationAttribute)att).set(rec.getLong("idelement"));
						break;
					case "icon":
						break;
				}
				continue;
			}
			att.setValue(val);
		}
	}
	
	/**
	 * Mirror of applyTo: it reads the same attribute lists from the location into this template.
	 * It copies list keys by id, dates as Date and booleans as flags, but not templateid.
	 */
	public void setAttributes(CmsLocation loc) {
		for (String code : new String[]{"title", "description", "prenumber", "postnumber", "quantity", "code", "code2", "text3", "text4", "longtext1", "longtext2", "longtext3", "longtext4", "dimwidth", "dimheight", "dimdiameter" ,"dimarea" }) {
			setAttributeValue(code, loc.getAttributeValue(code));
		}
		for (String code : new String[]{"list1", "list2", "list3", "list4"}) {
			getKeyAttribute(code).setValue(loc.getKeyAttribute(code).getId());
		}
		for (String code : new String[]{"date1", "date2", "date3", "date4"}) {
			getDateAttribute(code).setDate(loc.getDateAttribute(code).getDate());
		}
		for (String code : new String[]{"boolean1", "boolean2", "boolean3", "boolean4"}) {
			getBooleanAttribute(code).setValue(loc.getBooleanAttribute(code).isSet());
		}

		// relation attribute
		long groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
		// A negative first id means the source relation is empty, so clearing first and setting
		// only for id >= 0 leaves the target empty as well.
		this.getRelationAttribute("locationgroup").clear();
		if (groupid>=0) this.getRelationAttribute("locationgroup").set(groupid);

		// relation attribute
		long iconid = loc.getRelationAttribute("icon").getFirstElementId();
		this.getRelationAttribute("icon").clear();
		if (iconid>=0) this.getRelationAttribute("icon").set(iconid);

		// info attributes
		List<Long> infoids = loc.getRelationAttribute("infos").getElementIds();
		// Clearing before adding makes the target hold exactly the source's info ids, in the
		// source's order, rather than a merge.
		this.getRelationAttribute("infos").clear();
		for (long infoid : infoids) {
			this.getRelationAttribute("infos").add(infoid);
		}
		
		getBooleanAttribute("showalways").setValue(loc.getBooleanAttribute("showalways").isSet());
	}
	
	// apply the values to CmsLocations which are based on this template
	public void applyTo(CmsLocation loc) {
		for (String code : new String[]{"title", "description", "prenumber", "postnumber", "quantity", "code", "code2", "text3", "text4", "longtext1", "longtext2", "longtext3", "longtext4", "dimwidth", "dimheight", "dimdiameter" ,"dimarea" }) {
			loc.setAttributeValue(code, getAttributeValue(code));
		}
		for (String code : new String[]{"list1", "list2", "list3", "list4"}) {
			loc.getKeyAttribute(code).setValue(getKeyAttribute(code).getId());
		}
		for (String code : new String[]{"date1", "date2", "date3", "date4"}) {
			loc.getDateAttribute(code).setDate(getDateAttribute(code).getDate());
		}
		for (String code : new String[]{"boolean1", "boolean2", "boolean3", "boolean4"}) {
			loc.getBooleanAttribute(code).setValue(getBooleanAttribute(code).isSet());
		}

		// relation attribute
		long groupid = this.getRelationAttribute("locationgroup").getFirstElementId();
		loc.getRelationAttribute("locationgroup").clear();
		if (groupid>=0) loc.getRelationAttribute("locationgroup").set(groupid);

		// relation attribute
		long iconid = getRelationAttribute("icon").getFirstElementId();
		loc.getRelationAttribute("icon").clear();
		if (iconid>=0) loc.getRelationAttribute("icon").set(iconid);

		// info attributes
		List<Long> infoids = getRelationAttribute("infos").getElementIds();
		loc.getRelationAttribute("infos").clear();
		for (long infoid : infoids) {
			loc.getRelationAttribute("infos").add(infoid);
		}

		loc.getLongAttribute("templateid").setValue(this.getId()); // mark the location with the id of its template
		
		loc.getBooleanAttribute("showalways").setValue(getBooleanAttribute("showalways").isSet());
	}
	
	/**
	 * Copies only the group and icon relations and templateid. The location's own text, list,
	 * date, boolean, info and showalways values stay untouched.
	 */
	public void applyLinkTo(CmsLocation loc) {
		// relation attribute
		long groupid = this.getRelationAttribute("locationgroup").getFirstElementId();
		loc.getRelationAttribute("locationgroup").clear();
		if (groupid>=0) loc.getRelationAttribute("locationgroup").set(groupid);

		// relation attribute
		long iconid = getRelationAttribute("icon").getFirstElementId();
		loc.getRelationAttribute("icon").clear();
		if (iconid>=0) loc.getRelationAttribute("icon").set(iconid);

		loc.getLongAttribute("templateid").setValue(this.getId()); // mark the location with the id of its template
	}
	
	/**
	 * iconfile is rebuilt on every save. It is cleared first, so removing the icon relation
	 * empties it. The related element is cast to CmsIcon, and only the bare name of its first
	 * upload file is kept, so /data/up/pump.png becomes pump.png.
	 */
	@Override
	protected void preSave() {
		CmsElementSummary ele = getRelationAttribute("icon").getFirstElement();
		getAttribute("iconfile").clear();
		if (ele!=null) {
			CmsIcon icon = (CmsIcon) ele.getElement();
			File f = icon.getUploadAttribute("file").getFirstUploadItemFile();
			if (f!=null) setAttributeValue("iconfile", f.getName());
		}
	} 
	
	@Override
	protected void postLoad() {
		setAttributeVisibility();		
	}

	/**
	 * Running the same visibility pass as postLoad means new templates already show the
	 * settings-driven labels and hidden fields.
	 */
	@Override
	protected void postCreate() {
		setAttributeVisibility();
	}
	
	/**
	 * After the base trash, the observation templates are found by their idlocation column and
	 * trashed one by one. postRemove follows the same pattern with permanent removal.
	 */
	@Override
	protected void postTrash() {
		super.postTrash();
		List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocation="+getId(), true).getResultIds();
		for (long id : ids) {
			CmsElement.moveToTrash(app, id, getCurrentUser());
		}
	}

	@Override
	protected void postRemove() {
		super.postRemove();
		List<Long> ids = app.getDatastorage().executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocation="+getId(), true).getResultIds();
		for (long id : ids) {
			CmsElement.remove(app, id, getCurrentUser());
		}
	}
	
	/**
	 * For every location setting with a non-empty CMS code that this element has, the field is
	 * hidden when the setting is not used, and it takes the setting's label. The size,
	 * prefixsuffix and suffix settings are applied afterwards, so for the dimension and number
	 * fields they decide visibility over the loop.
	 */
	private void setAttributeVisibility() {
		ThemisApplication app = ThemisApplication.getInstance();
		for (ThemisAttribute ta : app.getSettings().getLocationAttributes()) {
			if (ta.getCmsCode()==null || "".equals(ta.getCmsCode())) continue; // only process attributes which have really an attribute behind them
			if (hasAttribute(ta.getCmsCode())) {
				getAttribute(ta.getCmsCode()).setHidden(!ta.isUsed());
				getAttribute(ta.getCmsCode()).setLabel(ta.getLabel());
			}
		}	
		boolean useSize = app.getSettings().getLocationAttribute("size").isUsed();
		getAttribute("dimwidth").setHidden(!useSize); 
		getAttribute("dimheight").setHidden(!useSize);
		getAttribute("dimdiameter").setHidden(!useSize);
		getAttribute("dimarea").setHidden(!useSize);
		
		boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
		getAttribute("prenumber").setHidden(!usePrefix);
		getAttribute("postnumber").setHidden(!useSuffix);
	}

}
