/*
 * A location element placed on a plan: it carries a number, a position geometry, a plan relation
 * and a list of observations, and it drives their upkeep through the element lifecycle hooks.
 * Numbers are drawn by createNewNumber from postCreate, postCopy and setAsBuilding, and checked by
 * checkIfNumberExists in the same scope. The plan id snapshot taken in postLoad is compared in
 * postSave; when the plan changed, every observation is moved to the new plan and this location's
 * plan snippet files are deleted. Observations added in memory through addObservation during copy
 * or duplicate are saved in preSave if new, and saved again in postSave. Remove, trash and untrash
 * cascade to the related observations.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.report.PlanSnippetGenerator;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CmsLocation extends ThemisElement {

	/**
	 * Id of the first plan relation as of the last load or plan change; it stays -1 until postLoad
	 * runs, and postSave compares it with the current plan to detect a move.
	 */
	private long previousPlanId = -1;
	/**
	 * In-memory observations, separate from the "observations" relation attribute; the copy paths
	 * fill both, and the save hooks persist the entries held here.
	 */
	private ArrayList<CmsElement> observations = new ArrayList<CmsElement>();

	/**
	 * Attribute codes, matching what getText1 and getText2 read.
	 */
	public static String TEXT1 = "code";
	public static String TEXT2 = "code2";

	/**
	 * For a building, the resource key is made plural for any count other than one, so 0 or 3
	 * plans give "text.location.buildingplans" and 1 plan gives "text.location.buildingplan".
	 * Otherwise it returns the first plan's title, or the "noplan" text.
	 */
	public String getSummary() {
		if (isBuilding()) {
			int countplans = getRelationAttribute("buildingplans").size();
			String res = "text.location.buildingplan" + (countplans==1?"":"s");
			return app.getResourceText(res, themis.getLocale());
		} else {
			return hasAttributeValue("plan")?getRelationAttribute("plan").getFirstElementTitle():app.getResourceText("text.location.noplan", themis.getLocale()) ;
		}
	}

	@Override
	public String getTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append(getAttributeValue("title"));
		return sb.toString();
	}

	/**
	 * Joins the prefix, number and suffix, using each affix only when its setting is in use; for
	 * example, with the prefix used, prenumber "G", number 12 and the suffix unused, the result is
	 * "G12".
	 */
	public String getFullNumber() {
		boolean usePrefix = themis.getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useSuffix = themis.getSettings().getLocationAttribute("suffix").isUsed();

		return (usePrefix?getAttributeValue("prenumber"):"")+getAttributeValue("number")+(useSuffix?getAttributeValue("postnumber"):"");
	}

	/**
	 * Finds the building in two hops: the first plan, then the first "planbuilding" relation of
	 * that plan. It returns "-" when either is missing, and loads the building as the admin user.
	 */
	public String getBuildingTitle() {
		long idplan = getRelationAttribute("plan").getFirstElementId();
		
		if (idplan<0) return "-";
		ArrayList<Long> ids = getProject().getDatastorage().getRelationIds(idplan, "planbuilding", true);
		long idbuilding = ids.isEmpty()?-1:ids.get(0);
		if (idbuilding<0) return "-";
		
		return getProject().loadElement(idbuilding, getProject().getAdminUser()).getAttributeValue("title");
	}

	public String getText1() {
		return getAttributeValue("code");
	}

	public String getText2() {
		return getAttributeValue("code2");
	}

	/**
	 * Unlike getPosition, the geometry is tagged with this element and its id, so a caller can map
	 * a shape back to its location.
	 */
	public SimpleGeometry getGeometry() {
		SimpleGeometry g = SimpleGeometry.fromWKT(getAttributeValue("position"));
		g.setReference(this);
		g.setId(getId());
		return g;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	public void addObservation(CmsObservation o) {
		observations.add(o);
	}

	public ArrayList<CmsElement> getObservations() {
		return observations;
	}

	/**
	 * Removes the id from the relation and from the in-memory list; only the first matching
	 * in-memory entry is removed.
	 */
	public void deleteObservation(long id) {
		getRelationAttribute("observations").delete(id);
		int idx = -1;
		for (int ii=0; ii<observations.size(); ii++) if (observations.get(ii).getId()==id) {
			idx = ii;
			break;
		}
		if (idx>=0) observations.remove(idx);
	}

	/**
	 * Intersects this location's related observation ids with the global filter result, keeping
	 * the relation's order.
	 */
	public ArrayList<Long> getFilteredObservationIds() {
		ArrayList<Long> filteredObsIds = ThemisApplication.getInstance().getFilter().getFilteredObservationIds();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (long obsid:getRelationAttribute("observations").getElementIds()) {
			if (filteredObsIds.contains(obsid)) {
				ids.add(obsid);
			}
		}
		return ids;
	}

	/**
	 * Continues from the stored number of the last related observation: with 3 related and the
	 * last one numbered 7, it returns 8. If that observation has no row, it falls back to count+1
	 * (4), and with no observations it returns 1.
	 */
	public long getNextObservationNumber() {
		int countObs = getRelationAttribute("observations").getElementIds(true).size();
		if (countObs>0) {
			long lastId = getRelationAttribute("observations").getElementByIndex(countObs-1).getId();
			DataRecord rec = app.getDatastorage().executeQuery("SELECT number FROM tdtaEleObservation WHERE idElement="+lastId, true).firstRow();
			if (rec!=null) {
				return rec.getLong("number")+1;
			} else {
				return countObs+1;
			}
		} else {
			return 1;
		}
	}

	public long createNewNumber() {
		// Integer.parseInt throws NumberFormatException if the project property is not numeric.
		int scheme = Integer.parseInt(getProject().getProjectProperty("attribute.locnumber.scheme", "0"));
		long number = 0;
		long idplan = -1;
		long idbuilding = -1;

		// Buildings always use the building counter, whatever the scheme; for others, scheme 0
		// numbers across the project, scheme 1 per building reached through the plan, and scheme 2
		// per plan.
		if (getBooleanAttribute("building").isSet()) {
			number = getProject().getDatastorage().getNextBuildingNumber(getId());
		} else {
			switch(scheme) {
				case 0:
					number = getProject().getDatastorage().getNextLocationNumber(getId());
					break;
				case 1:
					idplan = getRelationAttribute("plan").getFirstElementId();
					ArrayList<Long> ids = getProject().getDatastorage().getRelationIds(idplan, "planbuilding", true);
					// When the plan has no "planbuilding" relation, -1 is passed as the building
					// id.
					idbuilding = ids.isEmpty()?-1:ids.get(0);
					number = getProject().getDatastorage().getNextLocationNumberForBuilding(getId(), idbuilding);
					break;
				case 2:
					idplan = getRelationAttribute("plan").getFirstElementId();
					number = getProject().getDatastorage().getNextLocationNumberForPlan(getId(), idplan);
					break;
			}
		}
		
		// An unknown scheme leaves number at 0, and a zero from storage is also turned into 1
		// before it is stored.
		if (number==0) number=1;
		getLongAttribute("number").setValue(number);
		return number;
	}

	/**
	 * Uses the same scope rules as createNewNumber, so uniqueness is tested where the number was
	 * drawn from; an unknown scheme falls back to the project-wide check.
	 */
	public boolean checkIfNumberExists() {
		int scheme = Integer.parseInt(getProject().getProjectProperty("attribute.locnumber.scheme", "0"));
		long number = getLongAttribute("number").getLong();
		long idplan = -1;
		long idbuilding = -1;

		if (getBooleanAttribute("building").isSet()) {
			return getProject().getDatastorage().hasBuildingNumber(number);
		}

		switch(scheme) {
			case 0: return getProject().getDatastorage().hasLocationNumber(number);
			case 1:
				idplan = getRelationAttribute("plan").getFirstElementId();
				ArrayList<Long> ids = getProject().getDatastorage().getRelationIds(idplan, "planbuilding", true);
				idbuilding = ids.isEmpty()?-1:ids.get(0);
				return getProject().getDatastorage().hasLocationNumberForBuilding(number, idbuilding);
			case 2:
				idplan = getRelationAttribute("plan").getFirstElementId();
				return getProject().getDatastorage().hasLocationNumberForPlan(number, idplan);
		}
		return getProject().getDatastorage().hasLocationNumber(number);
	}

	/**
	 * Runs only on the first switch; the building flag is set before createNewNumber, so the
	 * number comes from the building counter, and the prefix becomes "G".
	 */
	public void setAsBuilding() {
		if (!getBooleanAttribute("building").isSet()) {
			getBooleanAttribute("building").setValue(true);
			setAttributeValue("prenumber", "G");
			createNewNumber();
		}
	}

	/**
	 * Rewrites whichever of the three id attributes equals oldId; these are the same three that
	 * getElementReferenceAttributes adds.
	 */
	public void applyIdMappingForElementtype(long oldId, long newId) {
		if (getLongAttribute("idplan").getLong() == oldId) getLongAttribute("idplan").setValue(newId);
		if (getLongAttribute("idbuilding").getLong() == oldId) getLongAttribute("idbuilding").setValue(newId);
		if (getLongAttribute("templateid").getLong() == oldId) getLongAttribute("templateid").setValue(newId);
	}

	@Override
	public ArrayList<CmsAttribute> getElementReferenceAttributes() {
		// Extends the parent's list, so id mapping and reference handling also cover idplan,
		// idbuilding and templateid.
		ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
		atts.add(getAttribute("idplan"));
		atts.add(getAttribute("idbuilding"));
		atts.add(getAttribute("templateid"));
		return atts;
	}

	public ArrayList<UploadItem> getUploads() {
		// Builds a new list, so a caller changing it does not change the upload attribute's own
		// list.
		ArrayList<UploadItem> items = new ArrayList<UploadItem>();

		for (UploadItem item:getUploadAttribute("files").getUploadItems()) {
			items.add(item);
		}
		return items;
	}

	public ArrayList<UploadItem> getImageUploadItems() {
		ArrayList<UploadItem> items = new ArrayList<UploadItem>();

		for (UploadItem item:getUploadAttribute("files").getUploadItems()) {
			if (item.isImage()) items.add(item);
		}

		return items;
	}

	public ArrayList<UploadItem> getAudioUploadItems() {
		ArrayList<UploadItem> items = new ArrayList<UploadItem>();

		for (UploadItem item:getUploadAttribute("files").getUploadItems()) {
			if (item.isAudio()) items.add(item);
		}

		return items;
	}

	/* ************************************************************************ *
	 * Event methods
	 * ************************************************************************ */

	@Override
	protected void postCreate() {
		createNewNumber();
	}

	/**
	 * Removes each related observation as the current user, and fires OBSERVATION_DELETED once
	 * only if at least one was removed.
	 */
	@Override
	protected void preRemove() {
		super.preRemove();

		boolean obsDeleted = false;
		for (long obsId:getRelationAttribute("observations").getElementIds()) {
			CmsElement.remove(getProject(), obsId, getProject().getUser());
			obsDeleted = true;
		}

		if (obsDeleted) {
			ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
		}
	}

	/**
	 * Moves each related observation to the trash as the current user; the action fires only when
	 * at least one was moved.
	 */
	@Override
	protected void preTrash() {
		super.preTrash();

		boolean obsDeleted = false;
		for (long obsId:getRelationAttribute("observations").getElementIds(false)) {
			CmsElement.moveToTrash(getProject(), obsId, getProject().getUser());
			obsDeleted = true;
		}

		if (obsDeleted) {
			ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
		}
	}

	@Override
	protected void postTrash() {
		super.postTrash();
		// Resets the filter's search result so the trashed location no longer shows in it.
		ThemisApplication.getInstance().getFilter().resetSearchResult();
	}

	/**
	 * Restores each observation that getElements(true) returns, and fires the same
	 * OBSERVATION_DELETED action with the same label when any was restored.
	 */
	protected void postUntrash() {
		super.postUntrash();

		boolean obsRestored = false;
		for (CmsElementSummary ele:getRelationAttribute("observations").getElements(true)) {
			CmsElement.restoreFromTrash(ele);
			obsRestored = true;
		}

		if (obsRestored) {
			ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
		}
	}

	@Override
	protected void postLoad() {
		super.postLoad();
		// Snapshot that postSave compares against to decide whether observations must follow a
		// plan change.
		previousPlanId = getRelationAttribute("plan").getFirstElementId();
	}

	@Override
	protected void preSave() {
		super.preSave();
		// A building's title is written into the buildingtitle column of each plan it is related
		// to, quoted through Util.toSqlString.
		if (isBuilding()) {
			for (long planid:getRelationAttribute("plan").getElementIds()) {
				app.getDatastorage().executeUpdate("UPDATE tdtaElePlan SET buildingtitle = "+Util.toSqlString(getTitle())+" WHERE idelement = "+planid, true);
			}
		}

		CmsElementSummary ele = getRelationAttribute("icon").getFirstElement();
		// Cleared first, so a location whose icon was removed ends up with an empty iconfile.
		getAttribute("iconfile").clear();
		if (ele!=null) {
			CmsIcon icon = (CmsIcon)ele.getElement();
			File f = icon.getUploadAttribute("file").getFirstUploadItemFile();
			if (f!=null) setAttributeValue("iconfile", f.getName());
		}

		// A missing or zero number is filled from the tdtaelelocation number counter, regardless
		// of the location numbering scheme.
		if (!hasAttributeValue("number") || getLongAttribute("number").getLong()==0) {
			getLongAttribute("number").setValue(getProject().getDatastorage().getNextCounter("tdtaelelocation", "number"));
		}

		// New in-memory observations are saved before their titles are updated and before the
		// relation is persisted.
		for (CmsElement o:observations) {
			if (o.isNew()) {
				o.save(true, true);
			}
		}

		if (!observations.isEmpty()) {
			for (CmsElementSummary obs:getRelationAttribute("observations").getElements()) {
				if (!obs.isNew()) {
					app.getDatastorage().updateElementTitle(obs);
				}
			}
		}
		
		// While an event is current, the location is linked to it and the event records this
		// location as modified.
		CmsEvent currentEvent = themis.getProject().getCurrentEvent();
		if (currentEvent!=null) {
			getRelationAttribute("event").add(currentEvent);
			currentEvent.addModifiedElement(this);
		}
		
		// groupfullid mirrors the location group's value; it is null when there is no group or the
		// group element cannot be loaded.
		CmsElementSummary locgroup = getRelationAttribute("locationgroup").getFirstElement();
		if (locgroup==null) {
			setAttributeValue("groupfullid", null);
		} else {
			CmsElement locgroupele = locgroup.getElement();
			setAttributeValue("groupfullid", locgroupele==null?null:locgroupele.getAttributeValue("groupfullid"));
		}
		
	}

	protected void preCopy() {
	}

	/**
	 * The copy gets a fresh number and loses its barcode and files.
	 */
	@Override
	protected void postCopy() {
		createNewNumber();

		getAttribute("barcode").clear();
		
		getUploadAttribute("files").clear();

		// Only with a current event are the observations copied, without location, files, donedate
		// and histories; otherwise the copy keeps none.
		if (themis.getProject().checkForCurrentEvent(false)) {
			List<Long> obsIds = getRelationAttribute("observations").getElementIds();
			getRelationAttribute("observations").clear();
			for (long obsId:obsIds) {
				CmsObservation obsOrig = (CmsObservation)app.loadElement(obsId, getCurrentUser());
				CmsObservation obs = (CmsObservation)obsOrig.copy("location,files,donedate,histories");
				obs.setLocation(this);
				// The relation was cleared before the loop, so the first copy is numbered 1 and
				// each later copy builds on the entries added earlier in this loop.
				obs.setNumber(getNextObservationNumber());
				getRelationAttribute("observations").add(obs);
				addObservation(obs);
			}
		} else {
			getRelationAttribute("observations").clear();
		}
		
	}

	@Override
	protected void postSave() {
		super.postSave();

		// Skipped when relations are ignored during save; otherwise a plan change moves every
		// "observation" element to the new first plan, or clears its plan, and saves it.
		if (!ignoreRelationsDuringSave) {
			if (getRelationAttribute("plan").getFirstElementId()!=previousPlanId) {
				for (CmsElementSummary ele:getRelationAttribute("observations").getElements()) {
					if ("observation".equals(ele.getElementcode())) {
						CmsObservation obs = (CmsObservation)ele.getElement();
						if (obs!=null) {
							if (getRelationAttribute("plan").isEmpty()) {
								obs.getRelationAttribute("plan").clear();
							} else {
								obs.getRelationAttribute("plan").set(getRelationAttribute("plan").getFirstElement());
							}
							obs.save();
						}
					}
				}

				// The snapshot is refreshed so the next save does not repeat the cascade, and the
				// snippet files named after this id are removed.
				previousPlanId = getRelationAttribute("plan").getFirstElementId();

				deletePlanSnippetFiles();
			}
		}

		// Every in-memory observation is saved on each save, whether it changed or not.
		for (CmsElement obs:observations) obs.save();

		ThemisApplication.getInstance().getFilter().resetSearchResult();
	}

	public boolean hasPlan() {
		return !getRelationAttribute("plan").isEmpty();
	}

	public long getPlanId() {
		CmsElementSummary planEle = getRelationAttribute("plan").getFirstElement();
		return planEle==null?-1:planEle.getId();
	}

	/**
	 * Returns null when there is no plan; the element is cast to CmsPlan.
	 */
	public CmsPlan getPlan() {
		CmsElementSummary planEle = getRelationAttribute("plan").getFirstElement();

		if (planEle!=null) {
			return (CmsPlan)planEle.getElement();
		} else {
			return null;
		}
	}

	public boolean isBuilding() {
		return getBooleanAttribute("building").isSet();
	}

	/**
	 * Copies descriptive attributes, both key lists and the group, info and icon relations. It
	 * clears each relation first and skips negative ids, and it leaves number, position, plan and
	 * observations untouched.
	 */
	public void copyLocation(CmsLocation loc) {
		setAttributeValue("title", loc.getAttributeValue("title"));
		setAttributeValue("description", loc.getAttributeValue("description"));
		setAttributeValue("code", loc.getAttributeValue("code"));
		setAttributeValue("quantity", loc.getAttributeValue("quantity"));
		setAttributeValue("dimwidth", loc.getAttributeValue("dimwidth"));
		setAttributeValue("dimheight", loc.getAttributeValue("dimheight"));
		setAttributeValue("dimdiameter", loc.getAttributeValue("dimdiameter"));
		setAttributeValue("dimarea", loc.getAttributeValue("dimarea"));
		getKeyAttribute("list1").setValue(loc.getKeyAttribute("list1").getId());
		getKeyAttribute("list2").setValue(loc.getKeyAttribute("list2").getId());

		long groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
		getRelationAttribute("locationgroup").clear();
		if (groupid>=0) getRelationAttribute("locationgroup").set(groupid);

		getRelationAttribute("infos").clear();
		for (Long infoId:loc.getRelationAttribute("infos").getElementIds()) {
			if (infoId>=0) getRelationAttribute("infos").add(infoId);
		}
		
		long iconid = loc.getRelationAttribute("icon").getFirstElementId();
		getRelationAttribute("icon").clear();
		if (iconid>=0) getRelationAttribute("icon").set(iconid);
	}

	/**
	 * Numbers the non-trashed observations 1..n in relation order and gives trashed ones -1; for
	 * example [a, trashed b, c] becomes a=1, b=-1, c=2. Each is saved with its current history
	 * ignored, and its summary is refreshed.
	 */
	public void updateObservationNumbers() {
		List<CmsElementSummary> elements = getRelationAttribute("observations").getElements();
		int obsnumber = 1;
		for (CmsElementSummary oo:elements) {
			CmsObservation obs = (CmsObservation)oo.getElement();
			obs.setCurrentHistoryToBeIgnored();
			if (!oo.isTrash()) {
				obs.setNumber(obsnumber);
				obsnumber++;
			} else {
				obs.setNumber(-1);
			}
			obs.save();
			oo.update(obs);
		}
	}

	/**
	 * Same as the four-argument form, without saving.
	 */
	public static CmsLocation duplicate(long locationId, CmsPlan plan, BasicGeometry geo) {
		return duplicate(locationId, plan, geo, false);
	}

	/**
	 * Returns null when no project is open. The copy excludes files and observations; with a
	 * current event, only non-trashed observations are copied and numbered in turn. Position comes
	 * from geo or is empty, labelposition and barcode are cleared, the plan is set or cleared, and
	 * the result is saved only when save is true.
	 */
	public static CmsLocation duplicate(long locationId, CmsPlan plan, BasicGeometry geo, boolean save) {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (project==null || !project.isOpen()) return null;
		
		CmsLocation locationOrig = (CmsLocation)project.loadElement(locationId, project.getUser());
		CmsLocation location = (CmsLocation)locationOrig.copy("files,observations");

		if (project.checkForCurrentEvent(false)) {
			List<Long> obsIds = locationOrig.getRelationAttribute("observations").getElementIds();
			for (long obsId:obsIds) {
				CmsObservation obsOrig = (CmsObservation)project.loadElement(obsId, project.getUser());
				
				if (!obsOrig.isTrash()) {
					CmsObservation obs = (CmsObservation)obsOrig.copy("location,files,donedate,histories");
					obs.setLocation(location);
					obs.setNumber(location.getNextObservationNumber());
					location.getRelationAttribute("observations").add(obs);
					location.addObservation(obs);
				}
			}
		}
		
		if (geo!=null) {
			location.setAttributeValue("position", geo.toWKT());
		} else {
			location.setAttributeValue("position", "");
		}
		location.getAttribute("labelposition").clear();
		
		if (plan!=null) {
			location.getRelationAttribute("plan").set(plan);
		} else {
			location.getRelationAttribute("plan").clear();
		}
		location.getAttribute("barcode").clear();
		
		if (save) location.save();
		return location;
	}

	public SimpleGeometry getPosition() {
		return SimpleGeometry.fromWKT(getAttributeValue("position"));
	}

	/**
	 * Deletes the files whose names start with "<id>_", matching getPlanSnippetFile's
	 * "<id>_<size>.jpg"; the underscore keeps id 12 from matching "123_200.jpg".
	 */
	public void deletePlanSnippetFiles() {
		File fld = themis.getProject().getPlansnippetLocation();

		if (fld!=null && fld.isDirectory()) {
			File[] fs = fld.listFiles();
			if (fs!=null) for (File f:fs) {
				if (f.getName().startsWith(getId()+"_")) f.delete();
			}
		}
	}

	public File createPlanSnippetFile() {
		CmsReport rep = new CmsReport();
		return PlanSnippetGenerator.generate(rep, getId());
	}

	/**
	 * For id 42 and size 200 it looks for "42_200.jpg". It returns null when there is no plan or
	 * the file is absent, and never creates the file; createPlanSnippetFile does that.
	 */
	public File getPlanSnippetFile(int size) {
		if (!hasPlan()) return null;
		File snippetfile = new File(themis.getProject().getPlansnippetLocation(), getId()+"_"+size+".jpg");
		if (snippetfile.isFile()) return snippetfile;
		return null;
	}

	/**
	 * Maps each code to its location attribute from the settings before delegating.
	 */
	public String toStringWithIgnoreString(String lb1, String lb2, boolean showStatus, List<String> ignoreAttCodes) {
		ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
		for (String att:ignoreAttCodes) {
			ignoreAtts.add(themis.getSettings().getLocationAttribute(att));
		}
		return toStringWithIgnore(lb1, lb2, showStatus, ignoreAtts);
	}

	/**
	 * Keeps the used location attributes that are not ignored, always leaving out "icon"; a null
	 * ignore list ignores nothing.
	 */
	public String toStringWithIgnore(String lb1, String lb2, boolean showStatus, ArrayList<ThemisAttribute> ignoreAtts)	{
		ThemisSettings settings = ThemisApplication.getInstance().getSettings();
		ArrayList<ThemisAttribute> atts = new ArrayList<ThemisAttribute>();
		ArrayList<ThemisAttribute> allatts = settings.getLocationAttributes();
		for (ThemisAttribute ta:allatts) {
			if (ta.isUsed() && (ignoreAtts==null || !ignoreAtts.contains(ta)) && !"icon".equals(ta.getId())) {
				atts.add(ta);
			}
		}
		return ThemisUtil.toString(this, lb1, lb2, showStatus, atts, false);
	}

	/**
	 * Writes a heading of the full number and title, then one labelled paragraph per used
	 * attribute with a non-empty value, leaving out title, number, group and icon.
	 */
	public String toHtml() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<h1>").append(getFullNumber()).append(" ").append(getTitle()).append("</h1>");

		List<String> ignoreAtts = Arrays.asList(new String[]{"title", "number", "group", "icon"});
		
		for (ThemisAttribute ta:themis.getSettings().getLocationAttributes()) {
			if (ta.isUsed() && !ignoreAtts.contains(ta.getId())) {
				String val = getAttributeValue(ta.getCmsCode());
				if (val!=null && !val.isEmpty()) {
					sb.append("<p><b>").append(ta.getLabel()).append(": </b>").append(val).append("</p>"); 
				}
			}
		}
		
		return sb.toString();
	}
}
