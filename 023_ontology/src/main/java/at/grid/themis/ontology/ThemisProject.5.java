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
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.util.Util;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Project-level queries and factory methods for observations, events, contacts, forms, report
 * layouts, plans and locations. Most list methods return an empty list, and lookups return null,
 * when the project is not open.
 */
public final class ThemisProject extends CmsApplication {

    ThemisApplication app = ThemisApplication.getInstance();

    //observations
    public void setObservationAsDoneNotDone(CmsObservation obs, boolean done, boolean trigger) {
        // Without a current event, nothing is changed or saved.
        if (getCurrentEvent() == null) {
            return;
        }
        // Only observations of types 1 and 4 can be marked done. Any other type is left unchanged,
        // without a save or an action.
        if (obs.isOfType(1) || obs.isOfType(4)) {
            obs.setDone(done);
            obs.save();
            if (trigger) {
                app.getFilter().resetSearchResult();
                //execute action
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(obs.getId()).from(this, "observation set as " + (done ? "DONE" : "NOT DONE")));
            }
        }
    }

    public void setObservationAsReviewed(long observationId, boolean trigger) {
        setObservationAsReviewed((CmsObservation) loadElement(observationId, getUser()), trigger);
    }

    public void setObservationAsReviewed(CmsObservation obs, boolean trigger) {
        if (getCurrentEvent() == null) {
            return;
        }
        // Only type 2 applies its repeat period, but the observation is saved whatever its type.
        if (obs.isOfType(2)) {
            obs.applyRepeatPeriod();
        }
        obs.save();
        if (trigger) {
            app.getFilter().resetSearchResult();
            //execute action
            app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as reviewd"));
        }
    }

    public boolean setObservationAsNotReviewed(long observationId) {
        return setObservationAsNotReviewed((CmsObservation) loadElement(observationId, getUser()));
    }

    public boolean setObservationAsNotReviewed(long observationId, boolean trigger) {
        return setObservationAsNotReviewed((CmsObservation) loadElement(observationId, getUser()), trigger);
    }

    public boolean setObservationAsNotReviewed(CmsObservation obs) {
        return setObservationAsNotReviewed(obs, true);
    }

    public boolean setObservationAsNotReviewed(CmsObservation obs, boolean trigger) {
        // Returns false, with no change, when there is no current event.
        if (getCurrentEvent() == null) {
            return false;
        }
        CmsHistory hist = getHistoryElement(getSelectionManager().getCurrentEvent(), obs);
        // A history that is still new, or the observation's last remaining history, is never
        // removed. In both cases the method returns false and no action is fired.
        if (!hist.isNew() && obs.getRelationAttribute("histories").size() > 1) {
            obs.removeHistory(hist.getId());
            if (trigger) {
                app.getFilter().resetSearchResult();
                //execute action
                app.getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(obs.getId()).from(this, "observation set as NOT_REVIEWD"));
            }
            return true;
        }
        return false;
    }

    public ArrayList<CmsElementSummary> getEvents() {
        return getEventSearchResult().getResultAsElementSummary();
    }

    public ArrayList<CmsElementSummary> getEventsSigned() {
        return getEventSearchResult(-1, -1, true).getResultAsElementSummary();
    }

    public boolean isObservationInSignedEvent(long observationId) {
        // True if any event linked, through a history, to this observation has a signature upload.
        String sql = "SELECT e.idelement FROM tdtaEleEvent AS e "
                + "INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') "
                + "INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') "
                + "INNER JOIN tdtaFileUpload AS f ON (f.idelement=r1.elementto AND f.code='signature') "
                + "WHERE r2.elementto=" + observationId;

        return !getDatastorage().executeQuery(sql, true).isEmpty();
    }

    public boolean isEventSigned(long idElement) {
        String sql = "SELECT idfileupload FROM tdtaFileUpload WHERE code='signature' AND idelement=" + idElement;
        DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
        return rec != null;
    }

    public boolean isEventStarted(long idElement) {
        String sql = "SELECT idelement FROM tdtaElement AS h INNER JOIN tdtaRelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyevent') "
                + "WHERE NOT h.deleted AND r.elementto=" + idElement;
        // Counts only histories that are not deleted, so an event whose histories are all deleted
        // counts as not started.
        return getDatastorage().executeQuery(sql, true).size() > 0;
    }

    public Date getEventDate(long idElement) {
        String sql = "SELECT date AS dt FROM tdtaEleEvent AS e WHERE e.idelement=" + idElement;
        DataRecord rec = getDatastorage().executeQuery(sql, true).firstRow();
        // Null when no event row has this id.
        return rec == null ? null : rec.getDate("dt", TimeZone.getDefault());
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

    public SearchResult getEventSearchResult(int year, int month, boolean locked) {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("event");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("time"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("place"));
        s.addSelectUploadItem(getDefaultElement("event").getAttribute("signature"));
        // A year or month of zero or less adds no filter. A month without a year matches that
        // month in every year.
        if (year > 0) {
            s.addWhere("year(ele.date)=" + year);
        }
        if (month > 0) {
            s.addWhere("month(ele.date)=" + month);
        }
        // Locked means restricted to events that have a signature upload.
        if (locked) {
            s.addWhere("signaturetbl.idfileupload IS NOT NULL");
        }
        // Newest first. Events on the same date are ordered by hours, then by id.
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
        // Both bounds are inclusive, and a null bound leaves that side open.
        if (fromDate != null) {
            s.addWhere("ele.date >= " + Util.toSqlString(fromDate, app.getTimeZone()));
        }
        if (untilDate != null) {
            s.addWhere("ele.date <= " + Util.toSqlString(untilDate, app.getTimeZone()));
        }
        // Oldest first, the reverse of the year/month search.
        s.setSort("ele.date,ele.timehours,e.idelement");
        SearchResult r = s.search();
        r.getSql();
        return r;
    }

    public ArrayList<CmsBasicElement> getEventsForToday() {
        CmsSqlSearch s = new CmsSqlSearch(this, getUser(), false);
        s.setElementtypes("event");
        s.addSelectMeta();
        s.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
        s.addSelectAttribute(getDefaultElement("event").getAttribute("timehours"));
        // The date part of each event is compared with today's date as formatted in the project
        // time zone.
        s.addWhere("cast(ele.date as date)=" + Util.toSqlString(Util.formatDate(new Date(), Util.DATE_SQL, getTimeZone())));
        s.setSort("ele.timehours desc,e.idelement desc");
        return s.search().getResultAsBasicElements();
    }

    public Pair<Date, Date> getEventDateRange() {
        // Deleted events are excluded. With no events, the record holds nulls, so both dates in
        // the pair are null.
        DataRecord rec = getDatastorage().executeQuery("SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate FROM tdtaEleEvent AS ev INNER JOIN tdtaElement AS e ON (ev.idelement=e.idelement) WHERE NOT e.deleted", true).firstRow();
        Date dt1 = null;
        Date dt2 = null;
        if (rec != null) {
            dt1 = rec.getDate("mindate", getTimeZone());
            dt2 = rec.getDate("maxdate", getTimeZone());
        }
        return new Pair<Date, Date>(dt1, dt2);

    }

    //contacts
    public ArrayList<CmsBasicElement> getContacts() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
        s.addSelectMeta();
        return s.search().getResultAsBasicElements();
    }

    public CmsCompany getContactByName(String name) {
        if (!isOpen()) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "company");
        s.addSelectMeta();
        // The title is matched with ILIKE, so it is case-insensitive. Only the first row is used
        // when several companies match.
        s.addWhere("el.title", "ILIKE", Util.toSqlString(name));
        DataRecord rec = s.search().firstRow();
        if (rec != null) {
            long id = rec.getLong("meta_id");
            if (id > 0) {
                CmsElement e = loadElement(id, getUser());
                // Null is returned if the id does not load as a company.
                if (e instanceof CmsCompany) {
                    return (CmsCompany) e;
                }
            }
        }
        return null;
    }

    //forms (formulars)
    public CmsFormular getFormByAlias(String name) {
        if (name == null) {
            return null;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "form");
        s.addWhereAttribute(getDefaultElement("form").getAttribute("alias"), "=", name);
        // When several forms share an alias, the first id returned wins.
        ArrayList<Long> ids = s.search().getResultIds();
        if (ids.isEmpty()) {
            return null;
        }
        return (CmsFormular) loadElement(ids.get(0).longValue(), getUser());
    }

    public CmsFormular getFormById(long id) {
        CmsElement e = loadElement(id, getUser());
        if (e != null && e instanceof CmsFormular) {
            return (CmsFormular) e;
        } else {
            return null;
        }
    }

    //report layout
    public ArrayList<CmsBasicElement> getReportTemplates() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        ArrayList<CmsBasicElement> layouts = new ArrayList<>();

        // Templates are listed only at exactly the FULL license level. Any other level gets an
        // empty list.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "report");
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            layouts.addAll(s.search().getResultAsBasicElements());

            // The list is never empty at FULL level. If the search finds no template, the default
            // report is loaded by its fixed UUID. It is created from the settings XML if it does
            // not exist. Otherwise the search did not return it, so it is restored from the trash.
            if (layouts.isEmpty()) {
                CmsReport rep = (CmsReport) loadElement(CmsReport.DEFAULT_UUID, getUser());
                if (rep == null) {
                    rep = (CmsReport) createElement("report");
                    rep.setReportFromXml(app.getSettings().getDefaultReportLayout());
                    rep.setLayoutName("Standard-Tabelle");
                    rep.save();

                } else {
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
            // Only the part of each title after its first six characters is compared,
            // case-insensitively, so every template title must have at least six characters.
            usedNames.add(be.getTitle().substring(6).toLowerCase());
        }
        // The counter starts at 1, so the first generated suffix is " (2)". If "Layout" and
        // "layout (2)" are both taken, the result is "Layout (3)".
        int counter = 1;
        String newName = name;
        while (usedNames.contains(newName.toLowerCase())) {
            counter++;
            newName = name + " (" + counter + ")";
        }
        return newName;
    }

    public void clearReportTableLayouts() {
        // Deletes the element rows of every report table layout directly in storage, without going
        // through the element API or the user.
        getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE idElement IN (SELECT idElement FROM tdtaEleReporttable)", true);
    }

    //report table layout
    public ReportTableLayout getReportTableLayout(String name) {
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
        s.addSelectMeta();
        s.setSort("upper(el.title)");
        s.addWhere("el.title", "=", Util.toSqlString(name));
        ArrayList<Long> ids = s.search().getResultIds();
        // The first id in title order is returned when several layouts share a name.
        return ids.isEmpty() ? null : (ReportTableLayout) loadElement(ids.get(0).longValue(), getUser());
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
            return new ArrayList<>();
        }
        ArrayList<ReportTableLayout> layouts = new ArrayList<>();

        // Like report templates, table layouts are only listed at exactly the FULL license level.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            for (long id : s.search().getResultIds()) {
                layouts.add((ReportTableLayout) loadElement(id, getUser()));
            }
        }
        return layouts;
    }

    /**
     * Unlike getReportTableLayouts, this has no license check.
     */
    public ArrayList<Long> getReportTableLayoutIds() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "reporttable");
        return s.search().getResultIds();
    }

    public void addReportTableLayout(ReportTableLayout rtl) {
        // A new element is created from the given layout's XML and name. The passed layout itself
        // is not saved.
        ReportTableLayout rtlNew = (ReportTableLayout) createElement("reporttable");
        rtlNew.fromXML(rtl.getXml());
        rtlNew.setName(rtl.getName());
        rtlNew.save();
    }

    public ArrayList<String> getReportTableNames() {
        ArrayList<String> usedNames = new ArrayList<>();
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
        // Unlike template names, table names are compared case-sensitively, so "Layout" and
        // "layout" count as different names.
        while (usedNames.contains(newName)) {
            counter++;
            newName = name + " (" + counter + ")";
        }
        return newName;
    }

    //documents, plans and locations
    public ArrayList<CmsElementSummary> getDocuments() {
        if (!isOpen()) {
            return new ArrayList<>();
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "info");
        s.addSelectMeta();
        return s.search().getResultAsElementSummary();
    }

    public ArrayList<CmsElementSummary> getPlans() {
        if (!isOpen()) {
            return new ArrayList<>();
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
        ArrayList<CmsBasicElement> result = new ArrayList<>();
        if (!isOpen()) {
            return result;
        }
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
        s.addSelectMeta();
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.addSelect("plan.currentplanfile", "currentplanfile");
        CmsAttribute att = getDefaultElement("plan").getAttribute("building");
        s.addSelectRelationTerm(att);
        // Sorted by building name first, then by the plan's sort value.
        s.setSort("planbuilding,sort");

        ArrayList<DataRecord> rs = s.search().getResult();
        for (DataRecord rec : rs) {
            CmsBasicElement be = new CmsBasicElement(rec);
            String b = rec.getString("planbuilding");
            if (b == null) {
                b = "";
            }
            // A plan with a building gets a title such as "[B1] Ground floor". Without a building,
            // the title is left as it is.
            if (!"".equals(b)) {
                b = "[" + b + "] ";
            }
            be.setTitle(b + be.getTitle());
            result.add(be);
        }
        return result;
    }

    public ArrayList<Long> getBuildingForPlan(long idPlan) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(idPlan);
        return getBuildingForPlan(ids);
    }

    public ArrayList<Long> getBuildingForPlan(ArrayList<Long> idPlans) {
        CmsElement building = getApplication().getDefaultElement("location");
        CmsAttribute attBuilding = building.getAttribute("building");
        CmsAttribute attPlan = building.getAttribute("buildingplans");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(attBuilding);
        // Returns the locations flagged as buildings that reference any of the given plans.
        s.addWhereRelationId(attPlan, "IN", Util.toSqlString(idPlans, false));
        s.addWhereBoolean("ele." + attBuilding.getField(), true);
        return s.search().getResultIds();
    }

    public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
        CmsElement plan = getApplication().getDefaultElement("plan");
        CmsAttribute att = plan.getAttribute("building");
        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
        s.addSelectMeta();
        s.addSelectAttribute(plan.getAttribute("sort"));
        s.addSelectRelationId(att);
        // A negative id selects plans with no building. Zero filters on a building id of 0.
        if (idBuilding >= 0) {
            s.addWhereRelationId(att, "=", Long.toString(idBuilding));
        } else {
            s.addWhereRelationNone(att);
        }
        s.addElementJoin("plan", "plan");
        s.addSelect("plan.sort", "sort");
        s.setSort("plan.sort");
        return s.search().getResultAsElementSummary();
    }

    public CmsPlan createPlan(long idBuilding) {
        // With no license, creation is refused. Below FULL, it is refused once 15 plans exist, so
        // the fifteenth plan is the last one allowed.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)
                || (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) && getPlans().size() >= 15)) {
            return null;
        }

        CmsPlan ele = (CmsPlan) createElement("plan");
        // The new plan is not saved here. A building relation is added only for a positive id.
        if (idBuilding > 0) {
            ele.getRelationAttribute("building").add(idBuilding);
        }
        return ele;
    }

    public CmsLocation createLocation(long templateId) {
        CmsLocation location = (CmsLocation) createElement("location");

        //apply template data
        if (templateId > 0) {
            // The template is applied to the new location, and its id is recorded on the location
            // and as the project's last used template. The location itself is not saved.
            CmsLocationTemplate template = (CmsLocationTemplate) loadElement(templateId, getUser());
            template.applyTo(location);
            location.getLongAttribute("templateid").setValue(template.getId());

            //save as last location template id
            setProjectProperty("lastlocationtemplateid", template.getId() + "");
            updateRecentLocTemplatesList(template.getId(), false);
        }
        return location;
    }

    public CmsObservation createObservation(CmsLocation location) {
        CmsObservation obs = (CmsObservation) createElement("observation");
        obs.setLocation(location);

        // The number comes from the location before its MD5 is updated. Neither the observation
        // nor the location is saved.
        obs.setNumber(location.getNextObservationNumber());
        location.updateMD5();
        return obs;
    }

    public ArrayList<CmsElementSummary> getLocations() {
        CmsElement loc = getApplication().getDefaultElement("location");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.setSort(loc.getAttribute("number"));
        return s.search().getResultAsElementSummary();
    }

    public CmsLocation getLocationForObservation(long obsId) {
        CmsElement loc = getApplication().getDefaultElement("location");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addWhereRelationId(loc.getAttribute("observations"), "=", Long.toString(obsId));
        ArrayList<Long> ids = s.search().getResultIds();
        return ids.isEmpty() ? null : (CmsLocation) loadElement(ids.get(0).longValue(), getUser());
    }

    public ArrayList<CmsElementSummary> getLocationsInPlan(long idPlan) {
        CmsElement loc = getApplication().getDefaultElement("location");
        CmsAttribute att = loc.getAttribute("plan");

        CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.addSelectRelationId(att);

        s.addWhereAttribute(att, "=", Long.toString(idPlan));

        CmsLocation l = new CmsLocation();
        l.getRelationAttribute("observation").getElements();

        s.setSort(loc.getAttribute("number"));
        return s.search().getResultAsElementSummary();
    }
}
