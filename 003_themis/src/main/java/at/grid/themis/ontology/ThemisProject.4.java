package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.util.Util;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Project-level queries and edits for events, observations, histories, contacts, forms, reports
 * and plans. It also holds transient editing state for location geometry, map references and
 * recent location templates.
 */
public final class ThemisProject extends CmsApplication {

ThemisApplication app = ThemisApplication.getInstance();
private long editLocGeometryId;
private long mapRefToLocId;
private CmsLocation mapRefToLoc;

ArrayList<Long> recentLocTemplates = new ArrayList<Long>();

/**
 * Only positive ids count as set. Clearing stores -1, and a new instance starts at 0, so both read
 * as unset.
 */
public boolean hasEditLocGeometryId () {
	return editLocGeometryId > 0;
}

public void clearEditLocGeometryId () {
	this.editLocGeometryId = -1;
}

public void setAddMapRefToLocId(long id) {
	this.mapRefToLocId = id;
}
public void setAddMapRefToLoc(CmsLocation loc) {
	this.mapRefToLoc = loc;
}
public long getAddMapRefToLocId() {
	return this.mapRefToLocId;
}
public CmsLocation getAddMapRefToLoc() {
	return this.mapRefToLoc;
}
/**
 * Either a stored id or a stored location object counts as a pending map reference.
 */
public boolean hasAddMapRefToLocId() {
	return this.mapRefToLocId > 0 || this.mapRefToLoc!=null;
}
public void clearAddMapRefToLocId() {
	this.mapRefToLocId = -1;
	this.mapRefToLoc = null;
}

public void updateRecentLocTemplatesList(Long metaid, boolean remove) {
	// metaid is a Long, so this calls remove(Object) and removes by value, not by index. Re-adding
	// at the front keeps the list free of duplicates, with the most recent entry first.
	recentLocTemplates.remove(metaid);
	if (!remove) {
		recentLocTemplates.add(0, metaid);
	}
	// keep at most 10 recent templates
	if (recentLocTemplates.size()>10) {
		// Each call adds at most one entry, so dropping the last one is enough to keep the limit
		// of ten.
		recentLocTemplates.remove(recentLocTemplates.size() - 1);
	}
	for (int ii=0; ii<recentLocTemplates.size(); ii++) {
		setProjectProperty("lastlocationtemplateid." + ii, recentLocTemplates.get(ii).toString());
	}
}
public ArrayList<Long> getRecentLocTemplatesList() {
	return this.recentLocTemplates;
}
public void loadRecentLocTemplates() {
	// When the project is not open, the list keeps whatever it held before.
	if (this.isOpen()) {
		recentLocTemplates.clear();
		String metaid;
		// All ten property slots are read and empty slots are skipped, so a gap does not end the
		// list. A non-numeric value makes Long.parseLong throw.
		for (int ii=0; ii<10; ii++) {
			metaid = getProjectProperty("lastlocationtemplateid." + ii, "");
			if (metaid!=null && !"".equals(metaid)) {
				recentLocTemplates.add(Long.parseLong(metaid));
			}
		}
	}
}

public CmsElement createElement(String elementtype) {
	return createElement(elementtype, getUser());
}

public boolean hasHistoryElement(long idEvent, long idObs) {
	// The default element is only used to get the attribute definitions for the relation filters.
	CmsHistory hist = (CmsHistory)getDefaultElement("history");
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("history");
	s.addWhereRelationId(hist.getAttribute("event"), "=", Long.toString(idEvent));
	s.addWhereRelationId(hist.getAttribute("observation"), "=", Long.toString(idObs));	
	SearchResult result = s.search();
	return !result.isEmpty();
}
public CmsHistory getHistoryElement(CmsEvent event, CmsObservation obs) {
	CmsHistory hist = (CmsHistory)getDefaultElement("history");
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("history");
	s.addWhereRelationId(hist.getAttribute("event"), "=", Long.toString(event.getId()));
	s.addWhereRelationId(hist.getAttribute("observation"), "=", Long.toString(obs.getId()));	
	SearchResult result = s.search();
	
	if (!result.isEmpty()) {
		// If several histories match the pair, the first returned id is used.
		return (CmsHistory)loadElement(result.getResultIds().get(0), getUser());
	}
	else {
		// The history returned here is new and not yet saved. Callers can tell it apart by
		// isNew().
		return createHistoryElement(event, obs);
	}
}
public CmsHistory createHistoryElement(CmsEvent event, CmsObservation obs) {
	CmsHistory hist = (CmsHistory)createElement("history");
	hist.setEventAndObservation(event, obs);
	return hist;
}

/**
 * triggers LOCATION_OBSERVATION_SAVED
 * @param observationId
 * @param done
 */
public void setObservationAsDoneNotDone(long observationId, boolean done) {
	setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), done, true);
}
/**
 * triggers LOCATION_OBSERVATION_SAVED
 * @param obs
 * @param done
 */
public void setObservationAsDoneNotDone(CmsObservation obs, boolean done) {
	setObservationAsDoneNotDone(obs, done, true);
}

/**
 * @param observationId
 * @param done
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsDoneNotDone(long observationId, boolean done, boolean trigger) {
	setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), done, trigger);
}
/**
 * @param obs
 * @param done
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsDoneNotDone(CmsObservation obs, boolean done, boolean trigger) {
	CmsEvent ev = getCurrentEvent();
	// Without a current event nothing is changed, saved or triggered.
	if (ev==null) {
		return;
	}
	// Only observations of type 1 or 4 take the done flag. Other types are left untouched and no
	// action fires.
	if (obs.isOfType(1) || obs.isOfType(4)) {
		obs.setDone(done);
		obs.save();
		if (trigger) {
			// The filter result is reset before the action fires, so listeners that re-query see
			// the saved state.
			app.getFilter().resetSearchResult();
			app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(obs.getId()).from(this, "observation set as " + (done ? "DONE" : "NOT DONE")));
		}
	}
}

/**
 * @param observationId
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsReviewed(long observationId, boolean trigger) {
	setObservationAsReviewed((CmsObservation)loadElement(observationId, getUser()), trigger);
}
/**
 * @param obs
 * @param trigger : define if LOCATION_OBSERVATION_SAVED should be triggered
 */
public void setObservationAsReviewed(CmsObservation obs, boolean trigger) {
	CmsEvent ev = getCurrentEvent();
	if (ev==null) {
		return;
	}
	// Only type 2 applies its repeat period, but every type is saved.
	if (obs.isOfType(2)) {
		obs.applyRepeatPeriod();
	}
	obs.save();
	if (trigger) {
		app.getFilter().resetSearchResult();
		app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as reviewd"));
	}
}


public boolean setObservationAsNotReviewed(long observationId) {
	return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()));
}
public boolean setObservationAsNotReviewed(long observationId, boolean trigger) {
	return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()), trigger);
}
public boolean setObservationAsNotReviewed(CmsObservation obs) {
	return setObservationAsNotReviewed(obs, true);
}

public boolean setObservationAsNotReviewed(CmsObservation obs, boolean trigger) {
	CmsEvent ev = getCurrentEvent();
	if (ev==null) {
		return false;
	}
	boolean success = false;
	// The lookup uses the selection manager's current event. If no history exists it yields a new
	// unsaved one, which is never trashed.
	CmsHistory hist = getHistoryElement(getSelectionManager().getCurrentEvent(), obs);
	// The history is trashed only if the observation keeps at least one other history afterwards.
	// Otherwise nothing changes and false is returned.
	if (!hist.isNew() && obs.getRelationAttribute("histories").size()>1) {//there has to be another (old) history!
		//move the history to trash
		CmsElement.moveToTrash(this, hist.getId(), getUser());
		success = true;
		if (trigger) {
			app.getFilter().resetSearchResult();
			app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as NOT_REVIEWD"));
		}
	}
	return success;
}


public ArrayList<CmsElementSummary> getEvents() {
	return getEventSearchResult().getResultAsElementSummary();
}
/**
 * alle Events, die bereits signiert sind
 * @return
 */
public ArrayList<CmsElementSummary> getEventsSigned() {
	return getEventSearchResult(-1, -1, true).getResultAsElementSummary();
}

public boolean isObservationInSignedEvent(long observationId) {
	// An event counts as signed when it has a file upload with code 'signature'. The joins go from
	// the event through history relations to the observation.
	String sql = "SELECT e.idelement " +
			"FROM tdtaEleEvent AS e " +
			"INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') " +
			"INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') " +
			"INNER JOIN tdtaFileUpload AS f ON (f.idelement=r1.elementto AND f.code='signature') " +
			"WHERE r2.elementto=" + observationId;
	return !getDatastorage().executeQuery(sql, true).isEmpty();
}
public boolean isEventSigned(long idElement) {
	String sql = "SELECT idfileupload " +
				 "FROM tdtaFileUpload " +
				 "WHERE code='signature' AND idelement=" + idElement;
	DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
	return rec!=null;
}
/**
 * checks if an event was started. This is the case if there is at least
 * one non-deleted history element in the db that is related to the given event
 * @param idElement
 * @return
 */
public boolean isEventStarted(long idElement) {
	// Deleted history elements are excluded, so trashing the last history makes the event count as
	// not started.
	String sql = "SELECT idelement "+
				 "FROM tdtaElement AS h " +
				 "INNER JOIN tdtaRelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyevent') " +
				 "WHERE NOT h.deleted AND r.elementto=" + idElement;

	return getDatastorage().executeQuery(sql, true).size()>0;
}

public Date getEventDate(long idElement) {
	String sql = "SELECT date AS dt "+
				 "FROM tdtaEleEvent AS e " +
			 	 "WHERE e.idelement=" + idElement;
	DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
	// Uses the JVM default time zone, while getEventDateRange uses the project time zone. Returns
	// null when the event row is missing.
	return rec==null ? null :  rec.getDate("dt", TimeZone.getDefault());
}

public SearchResult getEventSearchResult() {
	return getEventSearchResult(-1, -1, false);
}
public SearchResult getEventSearchResult(int year) {
	return getEventSearchResult(year, false);
}
public SearchResult getEventSearchResult(int year, boolean locked) {
	return getEventSearchResult(year, -1, locked);
}
/**
 * A year or month of 0 or less adds no filter. The month filter does not depend on the year: month
 * 3 alone matches March of every year.
 */
public SearchResult getEventSearchResult(int year, int month, boolean locked) {
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("event");
	s.addSelectMeta();
	s.addSelectAttribute(getDefaultElement("event").getAttribute("title"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("comment"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("time"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("place"));
	
	// The locked filter below refers to signaturetbl, so it needs this upload join on the
	// signature attribute.
	s.addSelectUploadItem(getDefaultElement("event").getAttribute("signature"));
	if (year>0) {
		s.addWhere("year(ele.date)=" + year);
	}
	
	if (month>0) {
		s.addWhere("month(ele.date)=" + month);
	}
	if (locked) {
		s.addWhere("signaturetbl.idfileupload IS NOT NULL");
	}
	// Newest first. The element id breaks ties so that the order is stable.
	s.setSort("ele.date desc,ele.timehours desc,e.idelement desc");

	SearchResult search = s.search();
	return search;
}

public SearchResult getEventSearchResult(Date fromDate, Date untilDate) {
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("event");
	s.addSelectMeta();
	
	s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("time"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("place"));
	
	s.addSelectUploadItem(getDefaultElement("event").getAttribute("signature"));

	// Both bounds are inclusive, and a null bound leaves that side open. Results are sorted oldest
	// first, unlike the other overloads.
	if (fromDate!=null) {
		s.addWhere("ele.date >= " + Util.toSqlString(fromDate, app.getTimeZone()));
	}
	if (untilDate!=null) {
		s.addWhere("ele.date <= " + Util.toSqlString(untilDate, app.getTimeZone()));
	}
	
	s.setSort("ele.date,ele.timehours,e.idelement");
	SearchResult r = s.search();
	r.getSql();
	return r;
}

public ArrayList<CmsBasicElement> getEventsForToday () {
	CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
	s.setElementtypes("event");
	s.addSelectMeta();
	s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
	s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
	// Today is formatted in the project time zone. The cast compares only the date part of
	// ele.date.
	s.addWhere("cast(ele.date as date)=" + Util.toSqlString(Util.formatDate(new Date(), Util.DATE_SQL, getTimeZone())));
	s.setSort("ele.timehours desc,e.idelement desc");
	return s.search().getResultAsBasicElements();
}

public Pair<Date, Date> getEventDateRange() {
	DataRecord rec= getDatastorage().executeQuery( "SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate " +
						  							"FROM tdtaEleEvent AS ev " +
						  							"INNER JOIN tdtaElement AS e ON (ev.idelement=e.idelement) " +
						  							"WHERE NOT e.deleted", true).firstRow();
	Date dt1 = null, dt2 = null;
	if (rec!=null) {
		dt1= rec.getDate("mindate", getTimeZone());
		dt2= rec.getDate("maxdate", getTimeZone());			
	}
	// A pair is always returned. Both dates stay null when no row comes back.
	return new Pair<Date, Date>(dt1, dt2);
}


public ArrayList<CmsBasicElement> getContacts() {
	if (!isOpen()) {
		return new ArrayList<CmsBasicElement>();
	}
	
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
	s.addSelectMeta();
	SearchResult search = s.search();
	ArrayList<CmsBasicElement> result = search.getResultAsBasicElements();
	return result;
}
/**
 * returns the contact with the given title. if none is found returns null
 * @param name
 * @return
 */
public CmsCompany getContactByName(String name) {
	if (!this.isOpen()) {
		return null;
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
	s.addSelectMeta();
	// ILIKE ignores case, and % or _ in name act as wildcards. Only the first matching row is
	// used, and a non-company element yields null.
	s.addWhere("el.title", "ILIKE", Util.toSqlString(name));
	
	DataRecord rec = s.search().firstRow();
	if (rec!=null) {
		long id = rec.getLong("meta_id");
		if (id>0) {
			CmsElement e = loadElement(id, getUser());
			if (e instanceof CmsCompany) {
				return (CmsCompany)e;
			}
		}
	}
	return null;
}

/**
 * returns the form with the given alias. if none is found returns null
 * @param name
 * @return
 */
public CmsFormular getFormByAlias(String name) {
	if (name==null) {
		return null;
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "form");
	s.addWhereAttribute(getDefaultElement("form").getAttribute("alias"), "=", name);
	ArrayList<Long> ids = s.search().getResultIds();
	if (ids.isEmpty()) {
		return null;
	}
	else {
		// If several forms share the alias, the first id found is used.
		return (CmsFormular)(CmsFormular)loadElement(ids.get(0), getUser());
	}
}
public CmsFormular getFormById(long id) {
	CmsElement e = loadElement(id, getUser());
	if (e!=null && (e instanceof CmsFormular)) {
		return (CmsFormular)e;
	}
	else {
		return null;
	}
}


public ArrayList<CmsBasicElement> getReportTemplates() {
	if (!isOpen()) {
		return new ArrayList<CmsBasicElement>();
	}
	ArrayList<CmsBasicElement> layouts = new ArrayList<CmsBasicElement>();
	// Templates are listed only at exactly the FULL license level. At any other level the list is
	// empty.
	if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
		CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "report");
		s.addSelectMeta();
		s.setSort("upper(el.title)");
		layouts.addAll(s.search().getResultAsBasicElements());
		
		// When no report exists, the default report is restored from trash or created and saved.
		// At FULL level the result therefore always has at least one entry, and calling this can
		// write to storage.
		if (layouts.isEmpty()) {
			//there is no element "Standard-Tabelle" anymore
			CmsReport rep = (CmsReport)loadElement(CmsReport.DEFAULT_UUID, getUser());
			if (rep==null) {
				//create new standard-Table
				rep = (CmsReport)createElement("report");
				rep.setReportFromXml(app.getSettings().getDefaultReportLayout());
				rep.setLayoutName("Standard-Tabelle");
				rep.save();
			}
			else {
				//restore element from trash
				rep.restoreFromTrash();
			}
			layouts.add(new CmsBasicElement(rep));
		}
	}
	return layouts;
}

public String getNewReportTemplateName(String name) {
	ArrayList<CmsBasicElement> templates = getReportTemplates();
	ArrayList<String> usedNames = new ArrayList<>();
	for (CmsBasicElement be : templates) {
		// The first six characters of each title are cut off before comparing, ignoring case. A
		// title shorter than six characters makes substring throw.
		usedNames.add(be.getTitle().substring(6).toLowerCase());
	}

	int counter = 1;
	String newName = name;
	while(usedNames.contains(newName.toLowerCase())) {
		// The first suffix is " (2)". With "Plan" and "Plan (2)" taken, the result is "Plan (3)".
		newName = name + " (" + (++counter) + ")";
	}
	return newName;
}

public void clearReportTableLayouts() {
	// Deletes the element rows outright instead of moving them to trash.
	getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE idElement IN (SELECT idElement FROM tdtaEleReporttable)", true);
}

public ReportTableLayout getReportTableLayout(String name) {
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
	s.addSelectMeta();
	s.setSort("upper(el.title)");
	// The exact title match is case-sensitive, and only the first matching id is loaded.
	s.addWhere("el.title", "=", Util.toSqlString(name));
	ArrayList<Long> ids = s.search().getResultIds();	
	return ids.isEmpty() ? null : (ReportTableLayout) loadElement(ids.get(0), getUser());
}

public boolean hasReportTableLayout(String name) {
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
	s.addSelectMeta();
	s.setSort("upper(el.title)");
	s.addWhere("el.title", "=", Util.toSqlString(name));
	ArrayList<Long> ids = s.search().getResultIds();	
	return !ids.isEmpty();
}

public ArrayList<ReportTableLayout> getReportTableLayouts() {
	if (!isOpen()) {
		return new ArrayList<ReportTableLayout>();
	}
	ArrayList<ReportTableLayout> layouts = new ArrayList<ReportTableLayout>();
	// Like report templates, layouts need exactly the FULL license level. getReportTableLayoutIds
	// below has no such check.
	if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
		CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
		s.addSelectMeta();
		s.setSort("upper(el.title)");
		for (long id : s.search().getResultIds()) {
			layouts.add((ReportTableLayout)loadElement(id, getUser()));	
		}
	}
	return layouts;
}
public ArrayList<Long> getReportTableLayoutIds() {
	if (!isOpen()) {
		return new ArrayList<Long>();
	}
	return new CmsBasicSearch(this, getUser(), "reporttable").search().getResultIds();
}

public void addReportTableLayout(ReportTableLayout rtl) {
	ReportTableLayout rtlNew = (ReportTableLayout)createElement("reporttable");
	// The source layout is copied into a new element, so it gets a new id. The source itself is
	// not saved.
	rtlNew.fromXML(rtl.getXml());
	rtlNew.setName(rtl.getName());
	rtlNew.save();
}

public ArrayList<String> getReportTableNames() {
	ArrayList<String> usedNames = new ArrayList<String>();
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
	s.addSelectMeta();
	s.setSort("upper(el.title)");
	for (CmsBasicElement be : s.search().getResultAsBasicElements()) {
		usedNames.add(be.getTitle());
	}
	return usedNames;
}

public String getNewReportTableName(String name) {
	ArrayList<String> usedNames = getReportTableNames();
	int counter = 1;
	String newName = name;
	// Unlike report templates, names are compared with case preserved and without cutting off a
	// prefix.
	while(usedNames.contains(newName)) {
		newName = name + " (" + (++counter) + ")";
	}
	return newName;
}


public ArrayList<CmsElementSummary> getDocuments() {
	if (!isOpen()) {
		return new ArrayList<CmsElementSummary>();
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "info");
	s.addSelectMeta();
	return s.search().getResultAsElementSummary();
}

public ArrayList<CmsElementSummary> getPlans() {
	if (!isOpen()) {
		return new ArrayList<CmsElementSummary>();
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
	s.addSelectMeta();
	s.addElementJoin("plan", "plan");
	s.addSelect("plan.sort", "sort");
	s.setSort("plan.sort");
	s.addSelect("plan.currentplanfile", "currentplanfile");
	return s.search().getResultAsElementSummary();		
}

public ArrayList<CmsBasicElement> getPlansWithBuildings() {
	ArrayList<CmsBasicElement> result = new ArrayList<CmsBasicElement>();
	if (!isOpen()) {
		return result;
	}
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
	s.addSelectMeta();
	s.addElementJoin("plan", "plan");
	s.addSelect("plan.sort", "sort");
	s.addSelect("plan.currentplanfile", "currentplanfile");
	CmsAttribute att = getDefaultElement("plan").getAttribute("building");
	//add title of building element
	s.addSelectRelationTerm(att);
	// planbuilding is the column filled by the relation term selected above. Plans are grouped by
	// building title, then by their sort value.
	s.setSort("planbuilding,sort");
	
	for (DataRecord rec : s.search().getResult()) {
		CmsBasicElement be = new CmsBasicElement(rec);
		String b = rec.getString("planbuilding");
		b = (b == null) ? "" : b; 
		// A plan "Ground" in building "A" becomes "[A] Ground". A plan without a building keeps
		// its plain title.
		b = "".equals(b) ? b : "[" + b + "] ";
		be.setTitle(b + be.getTitle());
		result.add(be);
	}
	return result;
}

public ArrayList<Long> getBuildingForPlan(long idPlan) {
	ArrayList<Long> ids = new ArrayList<>();
	ids.add(idPlan);
	return getBuildingForPlan(ids);
}
public ArrayList<Long> getBuildingForPlan(ArrayList<Long> idPlans) {

	CmsElement building = this.getApplication().getDefaultElement("location");
	CmsAttribute attBuilding = building.getAttribute("building");
	CmsAttribute attPlan = building.getAttribute("buildingplans");

	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
	s.addSelectMeta();
	s.addSelectAttribute(attBuilding);
	// Returns locations whose buildingplans relation contains any of the given plan ids and whose
	// building flag is true.
	s.addWhereRelationId(attPlan, "IN", Util.toSqlString(idPlans, false));
	s.addWhereBoolean("ele." + attBuilding.getField(), true);
	return s.search().getResultIds();		
}

public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
	CmsElement plan = this.getApplication().getDefaultElement("plan");
	CmsAttribute att = plan.getAttribute("building");
	CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
	s.addSelectMeta();
	s.addSelectAttribute(plan.getAttribute("sort"));
	s.addSelectRelationId(att);
	// A negative id lists plans with no building. Id 0 is treated as a real building id.
	if (idBuilding>=0) {
		s.addWhereRelationId(att, "=", Long.toString(idBuilding));
	}
	else {
		s.addWhereRelationNone(att);
	}
	s.addElementJoin("plan", "plan");
	s.addSelect("plan.sort", "sort");
	s.setSort("plan.sort");
	return s.search().getResultAsElementSummary();		
}

}
