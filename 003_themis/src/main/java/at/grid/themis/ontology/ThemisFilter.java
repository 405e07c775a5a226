/*
 * Holds the search criteria for locations and their observations and turns them into one SQL
 * search in which locations are left-joined to their observations. Each setter stores a criterion,
 * marks the filter non-empty and drops cached results through setFilterChanged, and fires a
 * FILTER_CHANGED action while the trigger flag is on. Bulk operations such as setFilter,
 * addFilter, clearAll, fromXml and the preset filters switch the trigger off while they change
 * state, then fire once at the end. getSearchLocation builds the query; getFilteredLocations
 * collapses its rows to one record per location, and getFilteredObservations returns the rows as
 * they come. Both cache their result under the sort and where they were called with. Filters can
 * be copied, merged, saved into a last-filter snapshot by clearAll, and stored to or loaded from
 * XML kept in a filter element.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.openide.util.Exceptions;

/**
 * Filter for location and observation search
 */
public class ThemisFilter {

    /**
     * Values for status. getSearchLocation adds observation conditions for STATUS_OPEN,
     * STATUS_OPEN_CHECK, STATUS_OPEN_INFO and STATUS_DONE, and none for STATUS_NOTSET, which
     * clearAll sets and isEmpty2 counts as empty.
     */
    public final static int STATUS_NOTSET = 0;
    public final static int STATUS_OPEN = 1;
    public final static int STATUS_OPEN_INFO = 2;
    public final static int STATUS_OPEN_CHECK = 3;
    public final static int STATUS_DONE = 4;

    public final static int LOCATION_VISIBILITY_NOTSET = 0;
    public final static int LOCATION_VISIBILITY_DELETED = 1;
    public final static int LOCATION_VISIBILITY_ALL = 2;

    /**
     * Choices for eventOption, which decides how the event id list restricts observations in
     * getSearchLocation: in the history of the events, not in it, created on an event's date,
     * planned but not yet in the history, or planned. The option has no effect while eventId is
     * empty.
     */
    public final static int EVENT_DATE_CONTROLLED = 0;
    public final static int EVENT_DATE_NOTCONTROLLED = 1;
    public final static int EVENT_DATE_CREATED = 2;
    public final static int EVENT_DATE_TODO = 3;
    public final static int EVENT_DATE_PLANNED = 4;

    /**
     * app supplies settings, the action provider, dialogs and the time zone. project is read once
     * in the constructor and supplies searches, logging, templates, key tables and element
     * storage.
     */
    ThemisApplication app;
    ThemisProject project;

    /**
     * Copied by getCopy and setFilter. setShowDeleted also goes through setFilterChanged, so
     * toggling it invalidates the caches and can fire FILTER_CHANGED.
     */
    protected boolean showdeleted = false;
    protected boolean showAll = false;

    /**
     * Event criteria: eventYear -1 and month or quarter 0 are the cleared values, and isEmpty2
     * treats any value at or below 0 as unset. eventFromDate and eventUntilDate are optional
     * inclusive bounds on the event date.
     */
    ThemisFilterListItem eventId;
    protected int eventOption = EVENT_DATE_CONTROLLED;
    protected int eventYear = -1;
    protected int eventMonth = 0;
    protected int eventQuarter = 0;
    protected Date eventFromDate = null;
    protected Date eventUntilDate = null;

    /**
     * Explicit id restrictions. When both lists are non-empty, getSearchLocation joins them with
     * OR, so a row passes if its observation or its location is listed.
     */
    protected ArrayList<Long> observationIds = new ArrayList<>();
    protected ArrayList<Long> locationIds = new ArrayList<>();

    ThemisFilterListItem companyId;

    /**
     * Observation text criteria. An empty string adds no condition, "~" matches rows where the
     * column is empty or null, and any other value is a case-insensitive substring match. obsRisk
     * follows its own comparison syntax, which getSearchLocation parses.
     */
    protected Date duedate;
    protected String obsTitle;
    protected String obsTextFilter;
    protected String obsCode;
    protected String obsFreetext1;
    protected String obsFreetext2;
    protected String obsFreetext3;
    protected String obsLangtext1;
    protected String obsLangtext2;
    protected String obsAmount;
    protected String obsRisk;
    protected int status;

    ThemisFilterListItem obsRealType;
    ThemisFilterListItem topic;
    ThemisFilterListItem obsType;
    ThemisFilterListItem priority;

    /**
     * Location number ranges as (from, to) pairs, where -1 marks an open end; getSearchLocation
     * joins all pairs with OR. setLocRange may replace this list object, so keep no references to
     * it across calls.
     */
    protected List<Pair<Integer, Integer>> locRanges = new ArrayList<>();

    /**
     * Location text criteria use the same "" and "~" conventions as the observation texts.
     * locTextFilter also searches the description when that attribute is in use.
     */
    protected String locationTitle;
    ThemisFilterListItem locGroup;
    protected String locTextFilter;
    protected ThemisFilterListItem planId;
    /**
     * Set only by setCurrentPlanFilter. It is cleared by clearAll and clearCurrentPlanFilterFlag,
     * and isEmpty2 reports a non-empty filter while it is set, even when no event criterion is
     * set.
     */
    boolean currentPlanFilter = false;
    protected String locText1;
    protected String locText2;
    protected String locText3;
    protected String locText4;
    protected String locLongtext1;
    protected String locLongtext2;
    protected String locLongtext3;
    protected String locLongtext4;
    protected String locBarcode;
    ThemisFilterListItem locList1;
    ThemisFilterListItem locList2;
    ThemisFilterListItem locList3;
    ThemisFilterListItem locList4;
    /**
     * Three-state flag criteria. NOTSET adds no condition, YES requires the column to be true, and
     * NO accepts false or null.
     */
    protected ThemisFilterBoolean locFlag1 = new ThemisFilterBoolean(this,app);
    protected ThemisFilterBoolean locFlag2 = new ThemisFilterBoolean(this,app);
    protected ThemisFilterBoolean locFlag3 = new ThemisFilterBoolean(this,app);
    protected ThemisFilterBoolean locFlag4 = new ThemisFilterBoolean(this,app);
    /**
     * Replaced by real date sub-filters in the constructor before clearAll runs, because clearAll
     * calls clear on each of them.
     */
    protected ThemisFilterDate locDate1 = null;
    protected ThemisFilterDate locDate2 = null;
    protected ThemisFilterDate locDate3 = null;
    protected ThemisFilterDate locDate4 = null;
    protected ThemisFilterListItem locBuildingId;

    protected boolean externalModification = false;
    /**
     * While false, setters change state without firing FILTER_CHANGED. Bulk operations save this
     * value, switch it off, and restore or re-enable it at the end.
     */
    private boolean triggerEnabled = true;

    ArrayList<Long> filteredlocationids = new ArrayList<>();
    /**
     * Result caches. null means the cache is invalid and the next getter rebuilds it.
     * resetSearchResult nulls them on every criterion change.
     */
    ArrayList<DataRecord> filteredLocationRecords = null;
    List<DataRecord> filteredObservationRecords = null;

    /**
     * Keys under which the cached results were built. A getter returns its cache only if the sort
     * and where it is called with equal these, where two nulls count as equal.
     */
    String previousLocationSort = null;
    String previousLocationWhere = null;

    String previousObservationSort = null;
    String previousObservationWhere = null;

    /**
     * Cleared flag read by isEmpty. setFilterChanged and setFilterByText set it to false, clearAll
     * sets it to true, and getCopy and setFilter take it from the other filter. Unlike isEmpty2 it
     * does not look at the criteria themselves.
     */
    private boolean empty = true;
    /**
     * Snapshot of the criteria as they were just before the last clearAll, restored by reapply. It
     * is created without its own snapshot, so the chain stops after one level.
     */
    ThemisFilter lastFilter = null;
    /**
     * While false, getSearchLocation keeps only rows that have a joined observation element, which
     * drops locations without observations.
     */
    private boolean emptyLocations = true;
    /**
     * Attributes shown in the observation table. checkLocationAttributeUsage also selects a
     * location column when its attribute appears here. The list is refreshed by
     * updateObservationListAttributes.
     */
    ArrayList<ThemisAttribute> observationListAttributes = new ArrayList<>();

    /**
     * Filter element from the last loadFilter or saveFilter. saveFilter writes into it again
     * unless it is null or a negative id is passed.
     */
    private CmsFilter filterElement = null;

    /**
     * Every list, flag and date sub-filter must exist before clearAll, which resets them. clearAll
     * runs while lastFilter is still null, so no snapshot is taken, and with trigger true it
     * already fires one FILTER_CHANGED. With createLastFilter the snapshot is built with trigger
     * off and without a snapshot of its own, which prevents endless recursive construction.
     */
    public ThemisFilter(ThemisApplication app,boolean trigger,boolean createLastFilter) {

        this.app=app;
        this.project=app.getProject();
        this.triggerEnabled = trigger;

        this.planId = new ThemisFilterListItem(this,app);
        this.locBuildingId = new ThemisFilterListItem(this,app);
        this.eventId = new ThemisFilterListItem(this,app);
        this.companyId = new ThemisFilterListItem(this,app);
        this.obsRealType = new ThemisFilterListItem(this,app);
        this.obsType = new ThemisFilterListItem(this,app);
        this.priority = new ThemisFilterListItem(this,app);
        this.topic = new ThemisFilterListItem(this,app);
        this.locGroup = new ThemisFilterListItem(this,app);
        this.locList1 = new ThemisFilterListItem(this,app);
        this.locList2 = new ThemisFilterListItem(this,app);
        this.locList3 = new ThemisFilterListItem(this,app);
        this.locList4 = new ThemisFilterListItem(this,app);
        this.locDate1 = new ThemisFilterDate(this);
        this.locDate2 = new ThemisFilterDate(this);
        this.locDate3 = new ThemisFilterDate(this);
        this.locDate4 = new ThemisFilterDate(this);
        clearAll(trigger);
        if (createLastFilter) this.lastFilter=new ThemisFilter(app,false,false); // cache for last filter

    }
    /**
     * Convenience constructor that always creates the last-filter snapshot.
     */
    public ThemisFilter(ThemisApplication app,boolean trigger) {
        this(app,trigger,true);
    }
    public ThemisFilter(ThemisApplication app) {
       this(app,true,true);
    }

    /**
     * Reports the flag kept by the setters and clearAll, not a check of the criteria themselves;
     * isEmpty2 performs that field-by-field check.
     */
    public boolean isEmpty() {
        return empty;
    }
    /**
     * True only when the event, location and observation criteria all hold the values clearAll
     * gives them. Strings must equal "" exactly, so a null string counts as set. observationIds,
     * locationIds, eventOption, showdeleted, showAll and the empty flag are not examined, and
     * currentPlanFilter alone makes the result false.
     */
    public boolean isEmpty2() {
        if (eventId.isEmpty() && eventYear<=0 && eventMonth<=0 && eventQuarter<=0 && this.eventFromDate==null && this.eventUntilDate==null) {
            if (currentPlanFilter) return false;
            if ("".equals(locationTitle) && "".equals(locTextFilter) && locGroup.isEmpty() && planId.isEmpty() && "".equals(locText1) && "".equals(locText2) && "".equals(locText3) && "".equals(locText4) && "".equals(locLongtext1) && "".equals(locLongtext2) && "".equals(locLongtext3) && "".equals(locLongtext4) && locFlag1.isEmpty() && locFlag2.isEmpty() && locFlag3.isEmpty() && locFlag4.isEmpty() && locList1.isEmpty() && locList2.isEmpty() && locList3.isEmpty() && locList4.isEmpty() && locRanges.isEmpty() && locDate1.isEmpty() && locDate2.isEmpty() && locDate3.isEmpty() && locDate4.isEmpty() && "".equals(locBarcode) && locBuildingId.isEmpty()) {
                if ("".equals(this.obsTitle) && "".equals(obsTextFilter) && companyId.isEmpty() && this.duedate==null && "".equals(this.obsCode) && "".equals(this.obsFreetext1) && "".equals(this.obsFreetext2) && "".equals(this.obsFreetext3) && "".equals(this.obsLangtext1) && "".equals(this.obsLangtext2) && "".equals(this.obsAmount) && "".equals(this.obsRisk) && this.status==0 && priority.isEmpty() && obsType.isEmpty() && obsRealType.isEmpty() && topic.isEmpty()) return true;
            }
        }
        return false;
    }
    /**
     * Stores the list returned by the settings. Call it after the observation table columns
     * change, so that getSearchLocation selects the matching location columns.
     */
    public void updateObservationListAttributes() {
        observationListAttributes = app.getSettings().getObservationTableAttributes();
    }
    /**
     * Restores the criteria saved by the last clearAll, but only while this filter reports empty.
     * The snapshot is then cleared without firing; its own clearAll finds no further snapshot.
     * setFilter here fires FILTER_CHANGED if the trigger is on.
     */
    public void reapply() {
        if (this.lastFilter!=null && isEmpty()) {
            setFilter(lastFilter);
            lastFilter.clearAll(false);
        }
    }
    /**
     * Creating the copy through the normal constructor runs its clearAll, which fires once, and
     * gives the copy its own snapshot. Criteria are then assigned directly; dates are cloned, and
     * ids and ranges are added into the copy's own lists, although the Pair objects are shared.
     * Caches, currentPlanFilter and emptyLocations are not carried over, so the copy rebuilds its
     * results.
     */
    public ThemisFilter getCopy() {
        ThemisFilter f = new ThemisFilter(app);

        f.eventId.setList(this.eventId.getList());
        f.companyId.setList(this.companyId.getList());
        f.locGroup.setList(this.locGroup.getList());
        f.locList1.setList(this.locList1.getList());
        f.locList2.setList(this.locList2.getList());
        f.locList3.setList(this.locList3.getList());
        f.locList4.setList(this.locList4.getList());
        // A null source is passed because copying is not a user change.
        f.locFlag1.setValue(this.locFlag1.getValue(),null);
        f.locFlag2.setValue(this.locFlag2.getValue(),null);
        f.locFlag3.setValue(this.locFlag3.getValue(),null);
        f.locFlag4.setValue(this.locFlag4.getValue(),null);

        f.obsRealType.setList(this.obsRealType.getList());
        f.obsType.setList(this.obsType.getList());
        f.priority.setList(this.priority.getList());
        f.topic.setList(this.topic.getList());
        f.locBuildingId.setList(this.locBuildingId.getList());
        f.planId.setList(this.planId.getList());

        f.locBarcode = this.locBarcode;
        f.locLongtext1=this.locLongtext1;
        f.locLongtext2=this.locLongtext2;
        f.locLongtext3=this.locLongtext3;
        f.locLongtext4=this.locLongtext4;
        f.locText1=this.locText1;
        f.locText2=this.locText2;
        f.locText3=this.locText3;
        f.locText4=this.locText4;
        f.locTextFilter=this.locTextFilter;
        f.locationTitle = this.locationTitle;
        f.locDate1.setDates(this.locDate1,null);
        f.locDate2.setDates(this.locDate2,null);
        f.locDate3.setDates(this.locDate3,null);
        f.locDate4.setDates(this.locDate4,null);

        f.obsAmount = this.obsAmount;
        f.obsCode = this.obsCode;
        f.obsFreetext1 = this.obsFreetext1;
        f.obsFreetext2 = this.obsFreetext2;
        f.obsFreetext3 = this.obsFreetext3;
        f.obsLangtext1=this.obsLangtext1;
        f.obsLangtext2=this.obsLangtext2;
        f.obsRisk = this.obsRisk;
        f.obsTextFilter = this.obsTextFilter;
        f.obsTitle = this.obsTitle;

        f.externalModification = this.externalModification;
        f.showAll = this.showAll;
        f.showdeleted = this.showdeleted;

        f.eventMonth = this.eventMonth;
        f.eventOption = this.eventOption;
        f.eventQuarter = this.eventQuarter;
        f.eventYear = this.eventYear;
        f.status = this.status;
        // Date objects are mutable, so each one is cloned; a later setTime on one filter's date
        // cannot then change the other filter.
        f.duedate = (this.duedate==null ? null : new Date(duedate.getTime()));
        f.eventFromDate=(eventFromDate==null ? null : new Date(eventFromDate.getTime()));
        f.eventUntilDate=(eventUntilDate==null ? null : new Date(eventUntilDate.getTime()));

        f.observationIds.clear();
        f.observationIds.addAll(observationIds);

        f.locationIds.clear();
        f.locationIds.addAll(locationIds);

        f.locRanges.clear();
        f.locRanges.addAll(locRanges);

        // Assigned last, so the copy reports the same emptiness as this filter whatever value the
        // earlier steps left in it.
        f.empty = this.empty;
        return f;
    }

    /**
     * Merges flt into this filter. List sub-filters are combined through addListAnd, and each
     * location text field takes flt's value only where that value is non-empty. Observation texts,
     * dates, status, flags, ranges and ids stay as they were. Firing is held back during the
     * merge. Afterwards the old trigger state is restored, and if trigger is true one
     * FILTER_CHANGED fires, which also leaves the trigger switched on.
     */
    public void addFilter(ThemisFilter flt,boolean trigger) {
        boolean oldtrigger = triggerEnabled;
        triggerEnabled = false;
        this.eventId.addListAnd(flt.eventId.getList());
        this.companyId.addListAnd(flt.companyId.getList());
        this.locGroup.addListAnd(flt.locGroup.getList());
        this.locList1.addListAnd(flt.locList1.getList());
        this.locList2.addListAnd(flt.locList2.getList());
        this.locList3.addListAnd(flt.locList3.getList());
        this.locList4.addListAnd(flt.locList4.getList());
        this.obsRealType.addListAnd(flt.obsRealType.getList());
        this.obsType.addListAnd(flt.obsType.getList());
        this.priority.addListAnd(flt.priority.getList());
        this.topic.addListAnd(flt.topic.getList());
        this.locBuildingId.addListAnd(flt.locBuildingId.getList());
        this.planId.addListAnd(flt.planId.getList());

        this.locBarcode = addFilter(this.locBarcode,flt.locBarcode);
        this.locLongtext1=addFilter(this.locLongtext1,flt.locLongtext1);
        this.locLongtext2=addFilter(this.locLongtext2,flt.locLongtext2);
        this.locLongtext3=addFilter(this.locLongtext3,flt.locLongtext3);
        this.locLongtext4=addFilter(this.locLongtext4,flt.locLongtext4);
        this.locText1=addFilter(this.locText1,flt.locText1);
        this.locText2=addFilter(this.locText2,flt.locText2);
        this.locText3=addFilter(this.locText3,flt.locText3);
        this.locText4=addFilter(this.locText4,flt.locText4);
        // The text fields were assigned directly and bypassed setFilterChanged, so the caches are
        // dropped explicitly here.
        resetSearchResult();
        triggerEnabled = oldtrigger;
        if (trigger) setTriggerEnabled(true);
    }

    /**
     * An empty or null newValue keeps the current value, and any other value replaces it. For
     * example, ("abc", "") gives "abc", and ("abc", "x") gives "x"; the two values are never
     * combined.
     */
    public String addFilter(String thisValue,String newValue) {
        if (newValue==null || "".equals(newValue)) return thisValue;
        return newValue;
    }

    /**
     * Fires afterwards only if the trigger is currently on.
     */
    public void setFilter(ThemisFilter flt) {
        setFilter(flt,isTriggerEnabled());
    }
    /**
     * Makes this filter an exact criteria copy of flt. The trigger is forced off first so that no
     * sub-filter setter fires midway. The caches are dropped once, and then the old trigger state
     * is restored; with trigger true one FILTER_CHANGED fires and the trigger stays on.
     * lastFilter, currentPlanFilter and emptyLocations of this filter are left as they are.
     */
    public void setFilter(ThemisFilter flt,boolean trigger) {
        boolean oldtrigger = triggerEnabled;
        triggerEnabled = false;
        this.eventId.setList(flt.eventId.getList());
        this.companyId.setList(flt.companyId.getList());
        this.locGroup.setList(flt.locGroup.getList());
        this.locList1.setList(flt.locList1.getList());
        this.locList2.setList(flt.locList2.getList());
        this.locList3.setList(flt.locList3.getList());
        this.locList4.setList(flt.locList4.getList());
        this.obsRealType.setList(flt.obsRealType.getList());
        this.obsType.setList(flt.obsType.getList());
        this.priority.setList(flt.priority.getList());
        this.topic.setList(flt.topic.getList());
        this.locBuildingId.setList(flt.locBuildingId.getList());
        this.planId.setList(flt.planId.getList());

        locBarcode = flt.locBarcode;
        locLongtext1=flt.locLongtext1;
        locLongtext2=flt.locLongtext2;
        locLongtext3=flt.locLongtext3;
        locLongtext4=flt.locLongtext4;
        locText1=flt.locText1;
        locText2=flt.locText2;
        locText3=flt.locText3;
        locText4=flt.locText4;
        locFlag1.setValue(flt.getLocFlag1().getValue(), null);
        locFlag2.setValue(flt.getLocFlag2().getValue(), null);
        locFlag3.setValue(flt.getLocFlag3().getValue(), null);
        locFlag4.setValue(flt.getLocFlag4().getValue(), null);
        this.locTextFilter = flt.locTextFilter;
        this.locationTitle = flt.locationTitle;
        locDate1.setDates(flt.locDate1,null);
        locDate2.setDates(flt.locDate2,null);
        locDate3.setDates(flt.locDate3,null);
        locDate4.setDates(flt.locDate4,null);

        this.obsAmount = flt.obsAmount;
        this.obsCode = flt.obsCode;
        this.obsFreetext1 = flt.obsFreetext1;
        this.obsFreetext2 = flt.obsFreetext2;
        this.obsFreetext3 = flt.obsFreetext3;
        this.obsLangtext1=flt.obsLangtext1;
        this.obsLangtext2=flt.obsLangtext2;
        this.obsRisk = flt.obsRisk;
        this.obsTextFilter = flt.obsTextFilter;
        this.obsTitle = flt.obsTitle;

        this.externalModification = flt.externalModification;
        this.showAll = flt.showAll;
        this.showdeleted = flt.showdeleted;

        this.eventMonth = flt.eventMonth;
        this.eventOption = flt.eventOption;
        this.eventQuarter = flt.eventQuarter;
        this.eventYear = flt.eventYear;
        this.status = flt.status;
        // Cloned so that this filter and flt do not share a mutable Date.
        this.duedate = (flt.duedate==null ? null : new Date(flt.duedate.getTime()));
        this.eventFromDate = (flt.eventFromDate==null ? null : new Date(flt.eventFromDate.getTime()));
        this.eventUntilDate = (flt.eventUntilDate==null ? null : new Date(flt.eventUntilDate.getTime()));

        this.observationIds.clear();
        this.observationIds.addAll(flt.observationIds);

        this.locationIds.clear();
        this.locationIds.addAll(flt.locationIds);

        this.locRanges.clear();
        this.locRanges.addAll(flt.locRanges);
        // Taken from flt, so copying a cleared filter makes this one report empty again.
        this.empty=flt.empty;
        resetSearchResult();
        triggerEnabled = oldtrigger;
        if (trigger) setTriggerEnabled(true);
    }

    /**
     * Adds one criterion from a key and value pair. Keys are compared case-insensitively, and
     * unknown keys are ignored without touching the empty flag. Ids are parsed with -1 as the
     * fallback, so an unparsable id is added as -1. List criteria gain items through addItem, so
     * repeated keys build up a list, while location texts are replaced. Each branch's setter fires
     * if the trigger is on.
     */
    public void setFilterByText(String key,String value,Object source) {
        switch (key.toLowerCase()) {
            case "event.id":    empty=false;getEventId().addItem(Util.parseLong(value,-1),source);break;
            case "company.id":  empty=false;getCompanyId().addItem(Util.parseLong(value,-1),source);break;
            case "group.term":  
                                empty=false;
                                // A group term may resolve to several group ids, and each one is
                                // added. A term that matches nothing adds no item, but the filter
                                // is still marked non-empty.
                                List<Long> ids = project.getTemplateManager().getLocationGroupId(value);
                                for (long id : ids) {
                                    getLocGroupId().addItem(id,source);
                                }
                                break;
                               
            case "location.number": empty=false;setLocRangeAsString(value,source);break;
            case "location.text1": empty=false;setLocText1(value,source);break;
            case "location.text2": empty=false;setLocText2(value,source);break;
            case "location.text3": empty=false;setLocText3(value,source);break;
            case "location.list1": empty=false;
                                   // The value is first looked up as a term in the list1 key
                                   // table. Only a negative id from that lookup makes the value be
                                   // parsed as a numeric id. For example, a term found with id 7
                                   // adds 7, and "12" that is not found as a term adds 12.
                                   long id = this.project.getKeytable("list1").getId(value);
                                   getLocList1().addItem(id<0 ? Util.parseLong(value,-1l) : id,source);break;
            case "location.list2": empty=false;getLocList2().addItem(Util.parseLong(value,-1),source);break;
            case "location.list3": empty=false;getLocList3().addItem(Util.parseLong(value,-1),source);break;
            case "location.list4": empty=false;getLocList4().addItem(Util.parseLong(value,-1),source);break;
            case "building.id": empty=false;getLocBuildingId().addItem(Util.parseLong(value,-1l),source);break;
            case "plan.id":empty=false;getPlanId().addItem(Util.parseLong(value,-1),source);break;
                           
            // observation.type feeds obsRealType, and observation.list1, list2 and list3 feed
            // topic, obsType and priority. getFilterAsXml writes its observation list1 to list3
            // elements with the same mapping.
            case "observation.type":empty=false;getObsRealType().addItem(Util.parseLong(value,-1),source);break;
            case "observation.list1":empty=false;getTopic().addItem(Util.parseLong(value,-1),source);break;
            case "observation.list2": empty=false;getObsType().addItem(Util.parseLong(value,-1),source);break;
            case "observation.list3":empty=false;getPriority().addItem(Util.parseLong(value,-1),source);break;
        }
    }

    public boolean isExternalModification() {
        return externalModification;
    }

    public void setExternalModification(boolean externalModification) {
        this.externalModification = externalModification;
    }

    /**
     * Enabling through this overload fires FILTER_CHANGED at once with no source.
     */
    public void setTriggerEnabled(boolean enabled) {
        setTriggerEnabled(enabled,null,true);
    }
    /**
     * Disabling never fires. Enabling with invoke true fires FILTER_CHANGED even if nothing
     * changed, which is how bulk operations publish the changes they made while firing was held
     * back.
     */
    public void setTriggerEnabled(boolean enabled,Object source,boolean invoke) {
        triggerEnabled = enabled;
        if (triggerEnabled && invoke) {
            app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source, "trigger enabled"));
        }
    }

    public boolean isTriggerEnabled() {
        return triggerEnabled;
    }

    public void clearAll() {
        clearAll(true);
    }
    /**
     * Saves the current criteria into lastFilter without firing, so reapply can bring them back.
     * Then every criterion returns to its cleared value: strings become "" rather than null, which
     * is what isEmpty2 and getSearchLocation treat as unset. With withTrigger the trigger is
     * switched off during the reset and on again with one FILTER_CHANGED, so it ends enabled even
     * if it was off before. Without it, the trigger state is left alone. The method is
     * synchronized like the cache getters.
     */
    public synchronized void clearAll(boolean withTrigger) {
        if (this.lastFilter!=null) this.lastFilter.setFilter(this, false);
        if (withTrigger) setTriggerEnabled(false);
        eventId.clear(null);
        // -1 and 0 are the unset values that isEmpty2 checks for.
        eventYear=-1;
        eventMonth=0;
        eventQuarter=0;
        this.eventFromDate=null;
        this.eventUntilDate=null;
        this.currentPlanFilter=false;

        locationTitle="";
        locTextFilter="";
        locGroup.clear(null);
        planId.clear(null);
        locText1="";locText2="";locText3="";locText4="";
        locLongtext1="";locLongtext2="";locLongtext3="";locLongtext4="";
        locFlag1.clear(null);locFlag2.clear(null);locFlag3.clear(null);locFlag4.clear(null);
        locList1.clear(null);locList2.clear(null);locList3.clear(null);locList4.clear(null);
        locRanges.clear();
        locDate1.clear();locDate2.clear();locDate3.clear();locDate4.clear();
        locBarcode="";
        locBuildingId.clear(null);

        obsTitle = "";
        obsTextFilter = "";
        companyId.clear(null);
        duedate=null;
        obsCode="";
        obsFreetext1="";obsFreetext2="";obsFreetext3="";obsLangtext1="";obsLangtext2="";
        obsAmount="";
        obsRisk = "";
        status=STATUS_NOTSET;
        priority.clear(null);
        obsType.clear(null);
        obsRealType.clear(null);
        topic.clear(null);
        // The caches and their keys are cleared here, and again through resetSearchResult below.
        filteredLocationRecords=null;
        filteredObservationRecords=null;
        previousLocationSort=null;
        previousObservationSort=null;
        previousObservationWhere=null;
        observationIds.clear();
        locationIds.clear();
        // Setting emptyLocations back to true means locations without observations are listed
        // again after a clear.
        empty=true;
        emptyLocations = true;
        resetSearchResult();
        if (withTrigger) setTriggerEnabled(true,null,true);
    }

    public String getObsTextFilter() {
        return obsTextFilter;
    }

    /**
     * obsTextFilter matches the observation title or description, while obsTitle matches the title
     * only.
     */
    public void setObsFreeText(String obsFreeText,Object source) {
        this.obsTextFilter = obsFreeText;
        setFilterChanged(source);
    }


    public boolean isShowDeleted() {
        return showdeleted;
    }

    public void setShowDeleted(boolean showDeleted) {
        this.showdeleted = showDeleted;
        setFilterChanged(null);
    }

    public ThemisFilterListItem getEventId() {
        return eventId;
    }


    /**
     * Takes one of the EVENT_DATE_* values. It is stored and announced even while no event is
     * selected, although it only affects the query once eventId has items.
     */
    public void setEventOption(int idx,Object source) {
        eventOption = idx;
        setFilterChanged(source);

    }

    @Deprecated
    public int getEventYear() {
        return eventYear;
    }

    @Deprecated
    public void setEventYear(int eventYear,Object source) {
        this.eventYear = eventYear;
        setFilterChanged(source);
    }

    @Deprecated
    public int getEventMonth() {
        return this.eventMonth;
    }

    @Deprecated
    public void setEventMonth(int eventMonth, Object source) {
        this.eventMonth = eventMonth;
        setFilterChanged(source);
    }

    @Deprecated
    public int getEventQuarter() {
        return eventQuarter;
    }

    @Deprecated
    public void setEventQuarter(int eventQuarter, Object source) {
        this.eventQuarter = eventQuarter;
        setFilterChanged(source);
    }
    /**
     * Either bound may be null to leave that side open. getSearchLocation compares the event dates
     * inclusively against both bounds, formatted in the project's time zone.
     */
    public void setEventRange(Date eventFromDate,Date eventUntilDate,Object source) {
        this.eventFromDate=eventFromDate;
        this.eventUntilDate=eventUntilDate;
        setFilterChanged(source);
    }
    
    public Date getEventFromDate() { return eventFromDate; }
    public Date getEventUntilDate() { return eventUntilDate; }

    /**
     * Replaces any previous ids with this single one. getSearchLocation uses an equality test for
     * one id and IN for several.
     */
    public void setObservationId(long id,Object source) {
        this.observationIds.clear();
        this.observationIds.add(id);
        setFilterChanged(source);
    }
    /**
     * The ids are added into the filter's own list, so later changes to the caller's list have no
     * effect.
     */
    public void setObservationIds(ArrayList<Long> ids,Object source) {
        this.observationIds.clear();
        this.observationIds.addAll(ids);
        setFilterChanged(source);
    }
    /**
     * Returns the filter's own list. Changes made through it take effect in the next query but
     * bypass setFilterChanged, so cached results stay in place.
     */
    public ArrayList<Long> getObservationIds() {
        return observationIds;
    }
    
    public void setLocationId(long id,Object source) {
        this.locationIds.clear();
        this.locationIds.add(id);
        setFilterChanged(source);
    }
    public void setLocationIds(ArrayList<Long> ids,Object source) {
        this.locationIds.clear();
        this.locationIds.addAll(ids);
        setFilterChanged(source);
    }
    public ArrayList<Long> getLocationIds() {
        return locationIds;
    }

    public ThemisFilterListItem getCompanyId() {
        return companyId;
    }

    public ThemisFilterListItem getLocGroupId() {
        return locGroup;
    }

    public String getObsTitle() {
        return obsTitle;
    }

    public void setObsTitle(String title,Object source) {
        obsTitle = title;
        setFilterChanged(source);
    }

    public String getLocationTitle() {
        return this.locationTitle;
    }

    /**
     * "~" selects locations with an empty or missing title. Any other non-empty text is matched as
     * a case-insensitive substring.
     */
    public void setLocationTitle(String title,Object source) {
        this.locationTitle = title;
        setFilterChanged(source);
    }

    public String getLocTextFilter() {
        return this.locTextFilter;
    }

    /**
     * The text is matched against the location title, and also against the description when that
     * location attribute is in use.
     */
    public void setLocFreeText(String freetext,Object source) {
        this.locTextFilter = freetext;
        setFilterChanged(source);
    }


    public String getObsCode() {
        return obsCode;
    }

    public void setObsCode(String obsCode,Object source) {
        this.obsCode = obsCode;
        setFilterChanged(source);
    }

    public String getObsFreetext1() {
        return obsFreetext1;
    }

    public void setObsFreetext1(String obsFreetext1,Object source) {
        this.obsFreetext1 = obsFreetext1;
        setFilterChanged(source);
    }

    public String getObsFreetext2() {
        return obsFreetext2;
    }

    public void setObsFreetext2(String obsFreetext2,Object source) {
        this.obsFreetext2 = obsFreetext2;
        setFilterChanged(source);
    }

    public String getObsFreetext3() {
        return obsFreetext3;
    }

    public void setObsFreetext3(String obsFreetext3,Object source) {
        this.obsFreetext3 = obsFreetext3;
        setFilterChanged(source);
    }

    /**
     * Maps null to "" so that the "" and "~" checks in getSearchLocation see a missing value as
     * unset. fromXml can leave the field null when the element is absent.
     */
    public String getObsLangtext1() { return obsLangtext1==null?"":obsLangtext1; }
    public void setObsLangtext1(String txt,Object source) {
        this.obsLangtext1 = txt;
        setFilterChanged(source);
    }

    public String getObsLangtext2() { return obsLangtext2==null?"":obsLangtext2; }

    public void setObsLangtext2(String txt,Object source) {
        this.obsLangtext2 = txt;
        setFilterChanged(source);
    }
    
    public String getObsAmount() {
        return obsAmount;
    }

    public void setObsAmount(String obsAmount,Object source) {
        this.obsAmount = obsAmount;
        setFilterChanged(source);
    }

    public String getObsRisk() {
        return obsRisk;
    }

    public void setObsRisk(String risk,Object source) {
        obsRisk = risk;
        setFilterChanged(source);
    }

    public String getLocText1() {
        return locText1;
    }

    public void setLocText1(String locCode1,Object source) {
        this.locText1 = locCode1;
         setFilterChanged(source);
    }

    public String getLocText2() {
        return locText2;
    }

    public void setLocText2(String locCode2,Object source) {
        this.locText2 = locCode2;
        setFilterChanged(source);
    }

    public String getLocText3() {
        return locText3;
    }

    public void setLocText3(String locCode1,Object source) {
        this.locText3 = locCode1;
        setFilterChanged(source);
    }

    public String getLocText4() {
        return locText4;
    }

    public void setLocText4(String locCode1,Object source) {
        this.locText4 = locCode1;
        setFilterChanged(source);
    }
    public String getLocLongtext1() { return locLongtext1; }
    public void setLocLongtext1(String txt,Object source) {
        this.locLongtext1 = txt;
        setFilterChanged(source);
    }

    public String getLocLongtext2() { return locLongtext2; }
    public void setLocLongtext2(String txt,Object source) {
        this.locLongtext2 = txt;
        setFilterChanged(source);
    }

    public String getLocLongtext3() { return locLongtext3; }
    public void setLocLongtext3(String txt,Object source) {
        this.locLongtext3 = txt;
        setFilterChanged(source);
    }

    public String getLocLongtext4() {
        return locLongtext4;
    }

    public void setLocLongtext4(String txt,Object source) {
        this.locLongtext4 = txt;
        setFilterChanged(source);
    }

    /**
     * Translates the user's * wildcard into SQL %. For example, "AB*" becomes "AB%", and a lone
     * "*" becomes "%", which getSearchLocation reads as "has any barcode". The field itself keeps
     * the asterisk, so getFilterAsXml saves what the user typed.
     */
    public String getLocBarcode() {
        return locBarcode.replaceAll("\\*", "\\%");
    }
    public void setLocBarcode(String locBarcode,Object source) {
        this.locBarcode = locBarcode;
        setFilterChanged(source);
    }

    public ThemisFilterListItem getLocList1() {
        return locList1;
    }

    public ThemisFilterListItem getLocList2() {
        return locList2;
    }

    public ThemisFilterListItem getLocList3() {
        return locList3;
    }

    public ThemisFilterListItem getLocList4() {
        return locList4;
    }

    public ThemisFilterDate getLocDate1() { return locDate1; }

    public ThemisFilterDate getLocDate2() { return locDate2; }

    public ThemisFilterDate getLocDate3() { return locDate3; }

    public ThemisFilterDate getLocDate4() { return locDate4; }

    /**
     * Returns the live list, which setLocRange may later replace with a different object.
     */
    public List<Pair<Integer,Integer>> getLocRange() {
        return locRanges;
    }
    /**
     * Turns the ranges back into the text form read by setLocRangeAsString. Pairs with both ends
     * negative are skipped, equal ends print as one number, and open ends keep a dash. For
     * example, (5,5) and (3,8) give "5,3 - 8"; a single (4,-1) gives "4 -" after trimming, and
     * (-1,9) gives "- 9".
     */
    public String getLocRangeAsString() {
        if (getLocRange().isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Pair<Integer,Integer> range : locRanges) {
            if (range.value1<0 && range.value2<0) continue;
            if (sb.length()>0) sb.append(",");
            if (range.value1.equals(range.value2)) {
                sb.append(range.value1);
            } else {
                if (range.value1>=0) sb.append(range.value1).append(" - ");
                if (range.value2>=0) {
                    if (range.value1<0) sb.append("- ");
                    sb.append(range.value2);
                }
            }
        }
        return sb.toString().trim();
    }
    /**
     * Parses comma-separated items, each split at "-". For example, "20-10,5,30-" gives (10,20)
     * after the swap, then (5,5), then (30,-1), because a trailing dash leaves the upper end open.
     * For "-7", the left side is parsed with -1 as its default and the right side gives 7,
     * yielding an upper bound only. Items that fail to parse are skipped, and pairs with no end
     * set are dropped.
     */
    public void setLocRangeAsString(String rangeAsString,Object source) {
        List<Pair<Integer,Integer>> ranges = new ArrayList<>();
        try {
            String[] rangeStrings = rangeAsString.split(",");
            for (String rangeString : rangeStrings) {
                int locRangeFrom = -1;
                int locRangeTo = -1;
                try {
                    String[] range = rangeString.split("-");
                    locRangeFrom = Util.parseInt(range[0], -1);
                    if (range.length > 1) locRangeTo = Util.parseInt(range[1], -1); else if (!rangeString.endsWith("-")) locRangeTo = locRangeFrom;
                } catch (Exception ex) {
                    continue;
                }
                // A reversed pair is swapped, so the query's BETWEEN always gets the lower number
                // first. Open upper ends, marked -1, are not swapped.
                if (locRangeTo >= 0 && locRangeTo < locRangeFrom) {
                    int temp = locRangeTo;
                    locRangeTo = locRangeFrom;
                    locRangeFrom = temp;
                }
                if (locRangeFrom >= 0 || locRangeTo >= 0) {
                    ranges.add(new Pair<>(locRangeFrom, locRangeTo));
                }
            }
        } catch (Exception e) {
            ThemisLogger.logger.warning("Failed to parser number filter range string: "+e.getLocalizedMessage());
        }
        setLocRange(ranges,source);
    }

    /**
     * A non-empty list replaces the field by reference. A null or empty list clears the current
     * list in place. Both cases count as a filter change and can fire.
     */
    public void setLocRange(List<Pair<Integer,Integer>> ranges,Object source) {
        if (ranges!=null && !ranges.isEmpty()) {
            this.locRanges = ranges;
        } else {
            this.locRanges.clear();
        }
        setFilterChanged(source);
    }

    public ThemisFilterListItem getLocBuildingId() {
        return locBuildingId;
    }

    public ThemisFilterListItem getPlanId() {
        return planId;
    }

    public ThemisFilterBoolean getLocFlag1() {
        return locFlag1;
    }

    public ThemisFilterBoolean getLocFlag2() {
        return locFlag2;
    }

    public ThemisFilterBoolean getLocFlag3() {
        return locFlag3;
    }

    public ThemisFilterBoolean getLocFlag4() {
        return locFlag4;
    }

    public Date getDuedate() {
        return this.duedate;
    }

    public void setDuedate(Date duedate,Object source) {
        this.duedate=duedate;
        setFilterChanged(source);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status,Object source) {
        this.status = status;
        setFilterChanged(source);
    }

    public ThemisFilterListItem getObsType() {
        return obsType;
    }

    public ThemisFilterListItem getObsRealType() {
        return obsRealType;
    }

    public ThemisFilterListItem getPriority() {
        return priority;
    }

    public ThemisFilterListItem getTopic() {
        return topic;
    }

    /**
     * Common step of every setter: mark the filter non-empty and drop the caches even while the
     * trigger is off. Firing happens only while the trigger is on, so batched changes still force
     * a rebuild later.
     */
    protected void setFilterChanged(Object source) {
        empty=false;
        resetSearchResult();
        if (triggerEnabled) app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source, "filter changed"));
    }

    /**
     * Preset with open status and observation type id 1 only. The trigger goes off before
     * clearAll(false), so neither the clear nor the two setters fire. One FILTER_CHANGED follows
     * at the end only if the trigger was on before; otherwise it stays off.
     */
    public void setMangelFilter() {
        boolean resetTrigger = this.triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false);
        setStatus(STATUS_OPEN,this);
        getObsRealType().setItem(1,this);
        if (resetTrigger) setTriggerEnabled(true);
    }
    /**
     * Preset with observation type id 2 only. Status stays at STATUS_NOTSET from the clear. The
     * trigger is handled as in setMangelFilter.
     */
    public void setControlFilter() {
        boolean resetTrigger = this.triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false);
        getObsRealType().setItem(2,this);
        if (resetTrigger) setTriggerEnabled(true);
    }
    /**
     * Preset for observations due on or before the application's appointment info date, with
     * status STATUS_OPEN_CHECK. The date is read before the filter is cleared.
     */
    public void setDuedateFilter() {
        boolean resetTrigger = this.triggerEnabled;
        Date dt = app.getAppointmentInfoDate();
        setTriggerEnabled(false);
        clearAll(false);
        setDuedate(dt,this);
        setStatus(STATUS_OPEN_CHECK,this);
        if (resetTrigger) setTriggerEnabled(true);
    }

    /**
     * Preset for observations planned for the current event but not yet in its history. A negative
     * current event id leaves the filter unchanged and shows a warning. An id of 0 is accepted
     * here.
     */
    public void setTodoFilter() {
        boolean resetTrigger = this.triggerEnabled;
        long eventId = app.getProject().getCurrentEventId();
        if (eventId>=0) {
            setTriggerEnabled(false);
            clearAll(false);
            getEventId().setItem(eventId,this);
            setEventOption(EVENT_DATE_TODO, this);
            if (resetTrigger) setTriggerEnabled(true);
        } else {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
        }
    }
    
    /**
     * Preset for observations in the current event's history. Unlike setTodoFilter it requires an
     * id above 0, and otherwise it does nothing and shows no message.
     */
    public void setCurrentEventFilter() {
        long id = app.getProject().getCurrentEventId();
        if (id>0) {
            boolean resetTrigger = this.triggerEnabled;
            setTriggerEnabled(false);
            clearAll(false);
            getEventId().setItem(id, null);
            setEventOption(EVENT_DATE_CONTROLLED, null);
            if (resetTrigger) setTriggerEnabled(true);
        }
    }

    /**
     * The flag is set after clearAll, which resets it; set earlier, it would be lost. The plan id
     * comes from the application singleton's project.
     */
    public void setCurrentPlanFilter() {
        boolean resetTrigger = this.triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false);
        getPlanId().setItem(ThemisApplication.getInstance().getProject().getCurrentPlanId(),this);
        this.currentPlanFilter=true;
        if (resetTrigger) setTriggerEnabled(true);
    }
    public boolean hasCurrentPlanFilter() {
        return this.currentPlanFilter;
    }
    public void clearCurrentPlanFilterFlag() {
        this.currentPlanFilter=false;
    }
    /**
     * this checks an observation (and its location) whether it is within the current filter
     * @param idObservation
     * @return true, if the observation is inside the filter
     */
    public boolean checkObservation(long idObservation) {
        // Runs a fresh search with every criterion plus this id, bypassing the caches. Any
        // returned row means the observation and its location pass the filter.
        CmsSqlSearch s = getSearchLocation(true);
        s.addWhere("observation.idelement = " + idObservation);
        return !s.search().isEmpty();
    }
    
    /**
     * this checks a set of observations whether all of them are within the filter
     * @param ids
     * @return true, if all observation ids are within the filter
     */
    public boolean checkObservations(List<Long> ids) {
        // Compares the number of rows returned with the number of ids given. For example, 3 ids
        // that come back as 3 rows give true.
        CmsSqlSearch s = getSearchLocation(true);
        s.addWhere("observation.idelement IN "+Util.toSqlString(ids));
        return s.search().size()==ids.size();
    }
    
    /**
     * Decides whether an optional location column is selected. The attribute must exist in the
     * settings and be either marked used or listed in observationListAttributes. An attribute code
     * unknown to the settings gives false.
     */
    private boolean checkLocationAttributeUsage(String attcode) {
        ThemisAttribute ta = app.getSettings().getLocationAttribute(attcode);
        if (ta==null) return false;
        if (ta.isUsed()) return true;
        for (ThemisAttribute taList : observationListAttributes) {
            if (taList!=null && taList.equals(ta)) return true;
        }
        return false;

    }

    // plain numbers are used as they are, anything else is quoted
    private static String toSqlNumber(String value) {
        String v = value.trim();
        // The value is trimmed first, so " 12.5 " passes as 12.5. Values such as "1e3" or "12," do
        // not match the pattern and are quoted through Util.toSqlString instead.
        return v.matches("-?\\d+(\\.\\d+)?") ? v : Util.toSqlString(v);
    }

    /**
     * Builds the search without running it. Each location row is left-joined to its observations,
     * so a location can appear once per observation or once with null observation columns;
     * getFilteredLocations later collapses such rows. Location criteria test ele and el columns.
     * Observation criteria set withObservationCondition, which adds the exclusion of deleted
     * observations. Optional columns are selected only when the attribute is in use or a criterion
     * needs them. Callers may add conditions and replace the sort.
     */
    public CmsSqlSearch getSearchLocation(boolean searchForObservations) {
        boolean withObservationCondition = false;
        // When this setting is off, the last conditions added remove building locations from the
        // result.
        boolean withBuildings = app.getSettings().getShowBuildingsInLocList();
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        CmsElement loc = project.getDefaultElement("location");
        CmsElement obs = project.getDefaultElement("observation");

        s.setElementtypes("location");

        // META
        s.addSelectMeta();
        s.addSelectAttribute(loc.getAttribute("number"));
        s.addSelect("ele.templateid", "templateid");

        // LOCATION NUMBER
        s.addSelect("ele.templateid", "templateid");
        // locnumber concatenates an optional prefix, the number and an optional suffix. For
        // example, prefix "A", number 12 and suffix "b" give "A12b", and with neither option used
        // the result is just the number. A missing number becomes 0 through IFNULL.
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        if (usePrefix) {
            s.addSelectAttribute(loc.getAttribute("prenumber"));
        }
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        s.addSelectAttribute(loc.getAttribute("postnumber"));
        s.addSelect((usePrefix?"IFNULL(ele.prenumber,'') || ":"")+"IFNULL(ele.number,0)"+(useSuffix?" || IFNULL(ele.postnumber,'') ":""),"locnumber");

        // LOCATION GROUP
        s.addSelectRelationTerm(loc.getAttribute("locationgroup"));
        s.addSelectRelationId(loc.getAttribute("locationgroup"));
        // The group table supplies locationgroupsort, so results can be ordered by group position
        // as well as by term.
        s.addLeftJoin("tdtaEleLocationgroup AS grp ON locationgroupele.idElement=grp.idElement ");
        s.addSelect("grp.itemsort", "locationgroupsort");

        // BASIC LOCATION ATTRIBUTES
        s.addSelect("ele.titel", "location");
        if ("~".equals(locationTitle)) {
            s.addWhere("el.title='' OR el.title IS NULL");
        } else {
            // Both sides are lowercased and the text is wrapped in %. For example, "Hall" becomes
            // lower(el.title) LIKE '%hall%' and matches "Main hall".
            if (!"".equals(locationTitle)) s.addWhere("lower(el.title) LIKE "+Util.toSqlString("%"+getLocationTitle().toLowerCase()+"%"));
        }

        s.addSelect("ele.description", "description");

        // The barcode is read through getLocBarcode, so "~" means empty, "%" (typed as "*") means
        // any non-empty barcode, and any other value is used as a LIKE pattern without added %
        // wildcards, unlike the text fields.
        String barcode = getLocBarcode();
        if (checkLocationAttributeUsage("barcode") || !"".equals(barcode)) {
            s.addSelect("ele.barcode", "barcode");
            if ("~".equals(barcode)) {
                s.addWhere("ele.barcode='' OR ele.barcode IS NULL");
            } else if ("%".equals(barcode)) {
                s.addWhere("ele.barcode!='' AND ele.barcode IS NOT NULL");
            } else if (!"".equals(barcode)) {
                s.addWhere("ele.barcode LIKE "+Util.toSqlString(barcode));
            }
        }

        s.addSelect("ele.quantity", "locquantity");

        // A non-empty criterion always enters this block, so the condition is applied even when
        // the text1 attribute is not in use; text1 maps to the ele.code column.
        if (checkLocationAttributeUsage("text1") || !"".equals(locText1)) {
            s.addSelect("ele.code", "loccode");
            if ("~".equals(locText1)) {
                s.addWhere("ele.code='' OR ele.code IS NULL");
            } else {
                if (!"".equals(locText1)) s.addWhere("lower(ele.code) LIKE "+Util.toSqlString("%"+getLocText1().toLowerCase()+"%"));
            }
        }

        if (checkLocationAttributeUsage("text2") || !"".equals(locText2)) {
            s.addSelect("ele.code2", "code2");
            if ("~".equals(locText2)) {
                s.addWhere("ele.code2='' OR ele.code2 IS NULL");
            } else {
                if (!"".equals(locText2)) s.addWhere("lower(ele.code2) LIKE "+Util.toSqlString("%"+getLocText2().toLowerCase()+"%"));
            }
        }

        if (checkLocationAttributeUsage("text3") || !"".equals(locText3)) {
            s.addSelect("ele.text3", "loctext3");
            if ("~".equals(getLocText3())) {
                s.addWhere("ele.text3='' OR ele.text3 IS NULL");
            } else {
                if (!"".equals(locText3)) s.addWhere("lower(ele.text3) LIKE "+Util.toSqlString("%"+getLocText3().toLowerCase()+"%"));
            }
        }

        if (checkLocationAttributeUsage("text4") || !"".equals(locText4)) {
            s.addSelect("ele.text4", "loctext4");
            if ("~".equals(getLocText4())) {
                s.addWhere("ele.text4='' OR ele.text4 IS NULL");
            } else {
                if (!"".equals(locText4)) s.addWhere("lower(ele.text4) LIKE "+Util.toSqlString("%"+getLocText4().toLowerCase()+"%"));
            }
        }

        if (checkLocationAttributeUsage("longtext1") || !"".equals(locLongtext1)) {
            s.addSelect("ele.longtext1", "loclongtext1");
            if ("~".equals(getLocLongtext1())) {
                s.addWhere("ele.longtext1='' OR ele.longtext1 IS NULL");
            } else {
                if (!"".equals(locLongtext1)) s.addWhere("lower(ele.longtext1) LIKE "+Util.toSqlString("%"+getLocLongtext1().toLowerCase()+"%"));
            }
        }
        if (checkLocationAttributeUsage("longtext2") || !"".equals(locLongtext2)) {
            s.addSelect("ele.longtext2", "loclongtext2");
            if ("~".equals(getLocLongtext2())) {
                s.addWhere("ele.longtext2='' OR ele.longtext2 IS NULL");
            } else {
                if (!"".equals(locLongtext2)) s.addWhere("lower(ele.longtext2) LIKE "+Util.toSqlString("%"+getLocLongtext2().toLowerCase()+"%"));
            }
        }
        if (checkLocationAttributeUsage("longtext3") || !"".equals(locLongtext3)) {
            s.addSelect("ele.longtext3", "loclongtext3");
            if ("~".equals(getLocLongtext3())) {
                s.addWhere("ele.longtext3='' OR ele.longtext3 IS NULL");
            } else {
                if (!"".equals(locLongtext3)) s.addWhere("lower(ele.longtext3) LIKE "+Util.toSqlString("%"+getLocLongtext3().toLowerCase()+"%"));
            }
        }
        if (checkLocationAttributeUsage("longtext4") || !"".equals(locLongtext4)) {
            s.addSelect("ele.longtext4", "loclongtext4");
            if ("~".equals(getLocLongtext4())) {
                s.addWhere("ele.longtext4='' OR ele.longtext4 IS NULL");
            } else {
                if (!"".equals(locLongtext4)) s.addWhere("lower(ele.longtext4) LIKE "+Util.toSqlString("%"+getLocLongtext4().toLowerCase()+"%"));
            }
        }

        // NO also accepts null, so locations that never had the flag set count as "no". NOTSET
        // only selects the column when the attribute is in use.
        if (checkLocationAttributeUsage("boolean1") || locFlag1.getValue()!=ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean1", "locboolean1");
            switch (locFlag1.getValue()) {
                case NO: s.addWhere("ele.boolean1 IS NULL OR NOT ele.boolean1");break;
                case YES: s.addWhere("ele.boolean1");break;
                default:
                    break;
            }
        }
        if (checkLocationAttributeUsage("boolean2") || locFlag2.getValue()!=ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean2", "locboolean2");
            switch (locFlag2.getValue()) {
                case NO: s.addWhere("ele.boolean2 IS NULL OR NOT ele.boolean2");break;
                case YES: s.addWhere("ele.boolean2");break;
                default:
                    break;
            }
        }
        if (checkLocationAttributeUsage("boolean3") || locFlag3.getValue()!=ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean3", "locboolean3");
            switch (getLocFlag3().getValue()) {
                case NO: s.addWhere("ele.boolean3 IS NULL OR NOT ele.boolean3");break;
                case YES: s.addWhere("ele.boolean3");break;
                default:
                    break;
            }
        }
        if (checkLocationAttributeUsage("boolean4") || locFlag4.getValue()!=ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean4", "locboolean4");
            switch (getLocFlag4().getValue()) {
                case NO: s.addWhere("ele.boolean4 IS NULL OR NOT ele.boolean4");break;
                case YES: s.addWhere("ele.boolean4");break;
                default:
                    break;
            }
        }

        // Each list column is shown with its id, a sort key from the base key table and a term
        // from the language table that matches the element's language. The LEFT JOINs keep
        // locations whose list value is empty.
        if (checkLocationAttributeUsage("list1") || !this.locList1.isEmpty()) {
            s.addSelect("ele.idlist1", "list1id");
            s.addLeftJoin("tkeylist1 AS list1tbl0 ON ele.idlist1=list1tbl0.idlist1 ");
            s.addSelect("list1tbl0.list1Sort", "list1sort");
            s.addLeftJoin("tkeylist1Lng AS list1tbl ON ele.idlist1=list1tbl.idlist1 AND list1tbl.lang=el.lang");
            s.addSelect("list1tbl.list1Term", "list1");
            if (!locList1.isEmpty()) {
                // An id of -9 in the list also admits rows whose column is null. For example,
                // items {3, -9} add the ids through IN and then " OR ele.idlist1 IS NULL".
                s.addWhere("ele.idlist1 IN " + Util.toSqlString(locList1.getList()) + (locList1.list.contains(Long.valueOf(-9)) ? " OR ele.idlist1 IS NULL" : ""));
            }
        }
        if (checkLocationAttributeUsage("list2") || !this.locList2.isEmpty()) {
            s.addSelect("ele.idlist2", "list2id");
            s.addLeftJoin("tkeylist2 AS list2tbl0 ON ele.idlist2=list2tbl0.idlist2");
            s.addSelect("list2tbl0.list2Sort", "list2sort");
            s.addLeftJoin("tkeylist2Lng AS list2tbl ON ele.idlist2=list2tbl.idlist2 AND list2tbl.lang=el.lang");
            s.addSelect("list2tbl.list2Term", "list2");
            if (!getLocList2().isEmpty()) {
                s.addWhere("ele.idlist2 IN " + Util.toSqlString(locList2.getList()) + (locList2.list.contains(Long.valueOf(-9)) ? " OR ele.idlist2 IS NULL" : ""));
            }
        }
        if (checkLocationAttributeUsage("list3") || !this.locList3.isEmpty()) {
            s.addSelect("ele.idlist3", "loclist3id");
            s.addLeftJoin("tkeylist3 AS list3tbl0 ON ele.idlist3=list3tbl0.idlist3");
            s.addSelect("list3tbl0.list3Sort", "loclist3sort");
            s.addLeftJoin("tkeylist3Lng AS list3tbl ON ele.idlist3=list3tbl.idlist3 AND list3tbl.lang=el.lang");
            s.addSelect("list3tbl.list3Term", "loclist3");
            if (!getLocList3().isEmpty()) {
                s.addWhere("ele.idlist3 IN " + Util.toSqlString(locList3.getList()) + (locList3.list.contains(Long.valueOf(-9)) ? " OR ele.idlist3 IS NULL" : ""));
            }
        }
        if (checkLocationAttributeUsage("list4") || !this.locList4.isEmpty()) {
            s.addSelect("ele.idlist4", "loclist4id");
            s.addLeftJoin("tkeylist4 AS list4tbl0 ON ele.idlist4=list4tbl0.idlist4");
            s.addSelect("list4tbl0.list4Sort", "loclist4sort");
            s.addLeftJoin("tkeylist4Lng AS list4tbl ON ele.idlist4=list4tbl.idlist4 AND list4tbl.lang=el.lang");
            s.addSelect("list4tbl.list4Term", "loclist4");
            if (!getLocList4().isEmpty()) {
              s.addWhere("ele.idlist4 IN " + Util.toSqlString(locList4.getList()) + (locList4.list.contains(Long.valueOf(-9)) ? " OR ele.idlist4 IS NULL" : ""));
            }
        }

        // Date criteria are applied only when the date attribute is in use. Each date sub-filter
        // adds its own condition to the search for the given column.
        if (checkLocationAttributeUsage("date1")) {
            s.addSelect("ele.date1", "locdate1");
            locDate1.addWhere(s, "ele.date1");
        }
        if (checkLocationAttributeUsage("date2")) {
            s.addSelect("ele.date2", "locdate2");
            locDate2.addWhere(s, "ele.date2");
        }
        if (checkLocationAttributeUsage("date3")) {
            s.addSelect("ele.date3", "locdate3");
            locDate3.addWhere(s, "ele.date3");
        }
        if (checkLocationAttributeUsage("date4")) {
            s.addSelect("ele.date4", "locdate4");
            locDate4.addWhere(s, "ele.date4");
        }

        // RELATION TO PLAN
        s.addSelectRelationTerm(loc.getAttribute("plan"));
        // The plan join supplies sort, id and title. The building title is reached from the plan
        // through its planbuilding relation.
        s.addLeftJoin("tdtaeleplan AS plan ON (planele.idelement=plan.idelement) ");
        s.addSelect("plan.sort", "plansort");
        s.addSelect("plan.idelement", "planid");
        s.addSelect("plan.title", "plantitle");
        s.addSelect("ele.position", "position");
        s.addSelect("ele.labelposition", "labelposition");
        s.addSelect("ele.building", "building");
        s.addLeftJoin("tdtarelation AS buildingrel ON (planele.idelement=buildingrel.elementfrom AND buildingrel.relationcode='planbuilding') ");
        s.addLeftJoin("tdtaelementlng AS building ON (buildingrel.elementto=building.idelement) ");
        s.addSelect("building.title", "planbuilding");
        s.addSelect("ele.iconfile", "iconfile");
        s.addSelectRelationId(loc.getAttribute("icon"));

        if (checkLocationAttributeUsage("gps")) {
            s.addSelect("ele.gps", "locgps");
        }

        // withNone lets the relation condition also include locations that have no plan when -9 is
        // among the ids.
        if (!getPlanId().isEmpty()) {
            boolean withNone = getPlanId().getList().contains(Long.valueOf(-9));
            s.addWhereRelationId(loc.getAttribute("plan"), "IN", Util.toSqlString(getPlanId().getList()), withNone);
        }

        // A location passes if its plan belongs to one of the listed buildings through a
        // planbuilding relation, or if the location element itself has one of the listed ids.
        if (!getLocBuildingId().isEmpty()) {
            CmsAttribute planatt = loc.getAttribute("plan");
            String code = s.getAlias(planatt);
            s.addRelationJoin(planatt, false);
            s.addWhere(code+"rel.elementTo IN "
                            + "(SELECT elementfrom FROM tdtaRelation WHERE elementto IN " + Util.toSqlString(getLocBuildingId().getList()) + " AND relationcode='planbuilding')"
                            + " OR e.idelement IN " + Util.toSqlString(getLocBuildingId().getList()));
        }

        // Each pair becomes one clause, and the clauses are joined with OR. For example, [(10,20),
        // (30,-1), (-1,5)] gives "(ele.number BETWEEN 10 AND 20) OR (ele.number >= 30) OR
        // (ele.number <= 5)". A pair with both ends -1 adds nothing.
        if (getLocRange()!=null && !getLocRange().isEmpty()) {
            StringBuilder sbWhere = new StringBuilder();
            for (Pair<Integer,Integer> range : getLocRange()) {
                if (range.value1==-1 || range.value2==-1) {
                    if (range.value1!=-1) {
                        if (sbWhere.length()>0) sbWhere.append(" OR ");
                        sbWhere.append("(ele.number >= ").append(range.value1).append(")");
                    } else if (range.value2!=-1) {
                        if (sbWhere.length()>0) sbWhere.append(" OR ");
                        sbWhere.append("(ele.number <= ").append(range.value2).append(")");
                    }
                } else {
                    if (sbWhere.length()>0) sbWhere.append(" OR ");
                    sbWhere.append("(ele.number BETWEEN ").append(range.value1).append(" AND ").append(range.value2).append(")");
                }
            }
            if (sbWhere.length()>0) {
                s.addWhere(sbWhere.toString());
            }
        }

        // "~" checks only the title. A normal text also searches the description when that
        // attribute is in use, joined with OR.
        if ("~".equals(locTextFilter)) {
            s.addWhere("el.title='' OR el.title IS NULL");
        } else {
            if (!"".equals(locTextFilter)) {
                String sqlLocFreeText = "lower(el.title) LIKE "+Util.toSqlString("%"+getLocTextFilter().toLowerCase()+"%"); // search in title
                // append search in description if enabled
                if (app.getSettings().getLocationAttribute("description").isUsed()) {
                    sqlLocFreeText += " OR lower(ele.description) LIKE "+Util.toSqlString("%"+getLocTextFilter().toLowerCase()+"%");
                }
                s.addWhere(sqlLocFreeText);
            }
        }

        // CONNECTED OBSERVATION BASIC ATTRIBUTES
        s.addSelectRelationId(loc.getAttribute("observations"));
        // observationsrel is the relation alias created by addSelectRelationId above. The two
        // joins add the observation's own data and its element row, whose deleted flag is tested
        // further down.
        s.addLeftJoin("tdtaEleObservation AS observation ON observation.idelement=observationsrel.elementTo");
        s.addLeftJoin("tdtaElement AS observationelement ON observationelement.idelement=observationsrel.elementTo");

        // The key tables follow one pattern: the base table gives id and sort, and the Lng table
        // gives the term in the location element's language.
        s.addLeftJoin("tkeyObstype AS obstypetbl0 ON observation.idType=obstypetbl0.idObstype");
        s.addLeftJoin("tkeyObstypeLng AS obstypetbl ON observation.idType=obstypetbl.idObstype AND obstypetbl.lang=el.lang");
        s.addSelect("observation.idtype", "idtype");
        s.addSelect("obstypetbl0.obstypesort", "typesort");
        s.addSelect("obstypetbl.obstypeterm", "type");

        s.addSelectRelationTerm(obs.getAttribute("responsible"));
        s.addSelect("observation.idelement", "observationid");
        s.addSelect("observation.number", "observationnumber");
        s.addSelect("observation.title", "observationtitle");
        s.addSelect("observation.editor", "editor");
        s.addSelect("observation.duedate", "duedate");
        s.addSelect("observation.donedate", "donedate");
        s.addSelect("observation.done", "done");
        s.addSelect("observation.repeatcount", "repeatcount");
        s.addSelect("observation.idrepeat", "idrepeat");
        s.addSelect("observation.referencedate", "referencedate");
        s.addSelect("observation.description", "observationdescription");
        s.addSelect("observation.hasimage", "hasimage");
        s.addSelect("observation.hasaudio", "hasaudio");
        s.addSelect("observation.code", "code");
        s.addSelect("observation.freetext1", "freetext1");
        s.addSelect("observation.freetext2", "freetext2");
        s.addSelect("observation.freetext3", "freetext3");
        s.addSelect("observation.langtext1", "langtext1");
        s.addSelect("observation.langtext2", "langtext2");
        s.addSelect("observation.float1", "float1");
        s.addSelect("observation.float2", "float2");
        s.addSelect("observation.float3", "float3");
        s.addSelect("observation.float4", "float4");
        s.addSelect("observation.measure", "measure");
        s.addSelect("observation.rpz", "risk");
        s.addSelect("observation.quantity", "quantity");

        s.addLeftJoin("tkeyObservationtype AS observationtypetbl0 ON observation.idObservationtype=observationtypetbl0.idObservationtype");
        s.addSelect("observationtypetbl0.observationtypeSort", "observationtypesort");
        s.addSelect("observationtypetbl0.idobservationtype", "observationtypeid");
        s.addLeftJoin("tkeyObservationtypeLng AS observationtypetbl ON observation.idObservationtype=observationtypetbl.idObservationtype AND observationtypetbl.lang=el.lang");
        s.addSelect("observationtypetbl.observationtypeTerm", "observationtype");

        s.addLeftJoin("tkeypriority AS prioritytbl0 ON observation.idpriority=prioritytbl0.idpriority");
        s.addSelect("prioritytbl0.prioritySort", "prioritysort");
        s.addSelect("prioritytbl0.idpriority", "priorityid");
        s.addLeftJoin("tkeypriorityLng AS prioritytbl ON observation.idpriority=prioritytbl.idpriority AND prioritytbl.lang=el.lang");
        s.addSelect("prioritytbl.priorityTerm", "priority");

        s.addLeftJoin("tkeytopic AS topictbl0 ON observation.idtopic=topictbl0.idtopic");
        s.addSelect("topictbl0.topicSort", "topicsort");
        s.addSelect("topictbl0.idtopic", "topicid");
        s.addLeftJoin("tkeytopicLng AS topictbl ON observation.idtopic=topictbl.idtopic AND topictbl.lang=el.lang");
        s.addSelect("topictbl.topicTerm", "topic");


        // fullnumber is the location number as in locnumber, plus "." and the observation number.
        // For example, location "A12b" with observation 3 gives "A12b.3", and a location without
        // observations ends in ".0".
        s.addSelect((usePrefix?"IFNULL(ele.prenumber,'') || ":"")+"IFNULL(ele.number,0)"+(useSuffix?"|| IFNULL(ele.postnumber,'') ":"")+" || '.' || IFNULL(observation.number,0)","fullnumber");

        
        // Joins the company related through observationcompany, so companyId can filter on
        // contact.idelement.
        s.addLeftJoin("tdtaRelation AS contactrel ON (observation.idelement=contactrel.elementFrom AND contactrel.relationcode='observationcompany') ");
        s.addLeftJoin("tdtaEleCompany AS contact ON contactrel.elementTo=contact.idelement");
        s.addSelect("contact.name", "contactname");
        s.addSelect("contact.email", "contactemail");
        s.addSelect("contact.tel", "contacttel");

        if (!getEventId().isEmpty()) {
            String eventWhere = null;
            String eventIds = Util.toSqlString(getEventId().getList());

            switch (this.eventOption) {
                case EVENT_DATE_CONTROLLED:
                    s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    eventWhere = "(historyrel.elementFrom IN " + "(SELECT elementFrom FROM tdtaRelation WHERE elementTo IN "+eventIds+" AND relationcode='historyevent') "+ ")";
                    break;
                case EVENT_DATE_NOTCONTROLLED:
                    // select all observations that are not controlled by the event
                    eventWhere = "observation.idelement NOT IN (SELECT r2.elementto FROM tdtaRelation AS r1"
                            + " INNER JOIN tdtaRelation AS r2 ON (r1.elementFrom=r2.elementFrom)"
                            + " WHERE r1.elementTo IN "+eventIds+" AND r1.relationcode='historyevent' AND r2.relationcode='historyobservation')";
                    break;
                case EVENT_DATE_CREATED:
                    StringBuilder eventsql = new StringBuilder();
                    boolean eventsqlfirst = true;
                    for (long eventid : getEventId().getList()) {
                        String dtStr = project.getDatastorage().getElementAttribute(eventid, "date");
                        if (!eventsqlfirst) eventsql.append(" OR ");
                        eventsql.append("observation.creationdate = "+Util.toSqlString(dtStr)+" ");
                        eventsqlfirst=false;
                    }
                    // The OR chain is wrapped in brackets, so it stays one condition next to the
                    // other conditions added with addWhere.
                    if (!eventsqlfirst) eventWhere = "("+eventsql.toString()+") ";
                    break;
                case EVENT_DATE_TODO:
                    s.addLeftJoin("tdtaRelation AS plannedforrel ON (observation.idelement=plannedforrel.elementTo AND plannedforrel.relationcode='plannedobservations') ");
                    eventWhere = "(observation.idelement NOT IN (SELECT r2.elementto FROM tdtaRelation AS r1"
                            + " INNER JOIN tdtaRelation AS r2 ON (r1.elementFrom=r2.elementFrom)"
                            + " WHERE r1.elementTo IN "+eventIds+" AND r1.relationcode='historyevent' AND r2.relationcode='historyobservation') ";
                    eventWhere+=" AND plannedforrel.elementFrom IN "+eventIds+")";
                    break;
                case EVENT_DATE_PLANNED:
                    s.addLeftJoin("tdtaRelation AS plannedforrel ON (observation.idelement=plannedforrel.elementTo AND plannedforrel.relationcode='plannedobservations') ");
                    eventWhere = "plannedforrel.elementFrom IN "+eventIds+" ";
                    break;
            }

            s.addWhere(eventWhere);
            withObservationCondition = true;
        }
        // Each bound is inclusive and formatted as an SQL date in the project's time zone. The
        // observation must be in the history of some event whose date lies in the range,
        // regardless of eventId.
        if (this.eventFromDate!=null || this.eventUntilDate!=null) {
            String subSql = "SELECT idelement FROM tdtaEleEvent WHERE ";
            if (eventFromDate!=null) {
                subSql+= "date >= '"+Util.formatDate(eventFromDate, Util.DATE_SQL, project.getTimeZone())+"'";
            }
            if (eventUntilDate!=null) {
                if (eventFromDate!=null) subSql+= " AND ";
                subSql+= "date <= '"+Util.formatDate(eventUntilDate, Util.DATE_SQL, project.getTimeZone())+"'";
            }
            s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
            s.addWhere("historyrel.elementFrom IN "+"("+"SELECT elementFrom FROM tdtaRelation WHERE elementTo IN ("+subSql+") AND relationcode='historyevent'"+")");
            withObservationCondition = true;
        }
        
        String obsIdsWhere = null;
        String locIdsWhere = null;
        // A single id uses an equality test and several ids use IN. An empty list adds no
        // condition.
        if (getObservationIds().size()==1) {
            obsIdsWhere = "observation.idelement = " + getObservationIds().get(0);
            withObservationCondition = true;
        } else if (getObservationIds().size()>1) {
            obsIdsWhere = "observation.idelement IN " + Util.toSqlString(getObservationIds());
            withObservationCondition = true;
        }
        if (getLocationIds().size()==1) {
            locIdsWhere = "e.idelement = " + getLocationIds().get(0);
        } else if (getLocationIds().size()>1) {
            locIdsWhere = "e.idelement IN " + Util.toSqlString(getLocationIds());
        }
        if (obsIdsWhere!=null && locIdsWhere!=null) {
            s.addWhere("("+obsIdsWhere+" OR "+locIdsWhere+")");
        } else {
            if (obsIdsWhere!=null) s.addWhere(obsIdsWhere);
            if (locIdsWhere!=null) s.addWhere(locIdsWhere);
        }

        if ("~".equals(getObsTitle())) {
            s.addWhere("observation.title='' OR observation.title IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsTitle())) {
                s.addWhere("lower(observation.title) LIKE "+Util.toSqlString("%"+getObsTitle().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }

        // A normal text searches the title or the description, but "~" checks only that the title
        // is empty.
        if ("~".equals(getObsTextFilter())) {
            s.addWhere("observation.title='' OR observation.title IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsTextFilter())) {
                s.addWhere("lower(observation.title) LIKE "+Util.toSqlString("%"+getObsTextFilter().toLowerCase()+"%")+" OR lower(observation.description) LIKE "+Util.toSqlString("%"+getObsTextFilter().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }

        if ("~".equals(getObsCode())) {
            s.addWhere("observation.code='' OR observation.code IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsCode())) {
                s.addWhere("lower(observation.code) LIKE "+Util.toSqlString("%"+getObsCode().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }
        if ("~".equals(getObsFreetext1())) {
            s.addWhere("observation.freetext1='' OR observation.freetext1 IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsFreetext1())) {
                s.addWhere("lower(observation.freetext1) LIKE "+Util.toSqlString("%"+getObsFreetext1().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }
        if ("~".equals(getObsFreetext2())) {
            s.addWhere("observation.freetext2='' OR observation.freetext2 IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsFreetext2())) {
                s.addWhere("lower(observation.freetext2) LIKE "+Util.toSqlString("%"+getObsFreetext2().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }
        if ("~".equals(getObsFreetext3())) {
            s.addWhere("observation.freetext3='' OR observation.freetext3 IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsFreetext3())) {
                s.addWhere("lower(observation.freetext3) LIKE "+Util.toSqlString("%"+getObsFreetext3().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }

        if ("~".equals(getObsLangtext1())) {
            s.addWhere("observation.langtext1='' OR observation.langtext1 IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsLangtext1())) {
                s.addWhere("lower(observation.langtext1) LIKE "+Util.toSqlString("%"+getObsLangtext1().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }

        if ("~".equals(getObsLangtext2())) {
            s.addWhere("observation.langtext2='' OR observation.langtext2 IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsLangtext2())) {
                s.addWhere("lower(observation.langtext2) LIKE "+Util.toSqlString("%"+getObsLangtext2().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }

        // The quantity is compared as lowercased text with a substring pattern, not as a number.
        if ("~".equals(getObsAmount())) {
            s.addWhere("observation.quantity='' OR observation.quantity IS NULL");
            withObservationCondition = true;
        } else {
            if (!"".equals(getObsAmount())) {
                s.addWhere("lower(observation.quantity) LIKE "+Util.toSqlString("%"+getObsAmount().toLowerCase()+"%"));
                withObservationCondition = true;
            }
        }

        // An id of -9 among the companies also admits observations without a related company.
        if (!getCompanyId().isEmpty()) {
            s.addWhere("contact.idelement IN "+Util.toSqlString(getCompanyId().getList())+(getCompanyId().list.contains(Long.valueOf(-9)) ? " OR contact.idelement IS NULL" : ""));
            withObservationCondition = true;
        }

        // An inclusive upper bound: observations due on or before the date, formatted in the
        // project's time zone.
        if (getDuedate()!=null) {
            s.addWhere("observation.duedate <= '"+Util.formatDate(getDuedate(), Util.DATE_SQL, project.getTimeZone())+"'");
            withObservationCondition = true;
        }
        // Risk syntax: ">=5" gives rpz >= 5, "<3" gives rpz < 3, "-7" gives rpz <= 7, "4-" gives
        // rpz >= 4, "2-6" gives an inclusive 2..6, and "5" gives rpz = 5. ">=" and "<=" are tested
        // before ">" and "<" so they are not misread. A value containing ";" adds no condition.
        if ("~".equals(getObsRisk())) {
            s.addWhere("observation.rpz='' OR observation.rpz IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsRisk())) {
            String r = getObsRisk();
            if (r.indexOf(";")<0) {
                if (r.startsWith(">=")) {
                    s.addWhere("observation.rpz >= "+toSqlNumber(r.substring(2)));
                } else if (r.startsWith(">")) {
                    s.addWhere("observation.rpz > "+toSqlNumber(r.substring(1)));
                } else if (r.startsWith("<=")) {
                    s.addWhere("observation.rpz <= "+toSqlNumber(r.substring(2)));
                } else if (r.startsWith("<")) {
                    s.addWhere("observation.rpz < "+toSqlNumber(r.substring(1)));
                } else if (r.startsWith("-")) {
                    s.addWhere("observation.rpz <= "+toSqlNumber(r.substring(1)));
                } else if (r.endsWith("-")) {
                    s.addWhere("observation.rpz >= "+toSqlNumber(r.substring(0,r.indexOf("-"))));
                } else if (r.indexOf("-")>0) {
                    String[] rs = r.split("-");
                    s.addWhere("observation.rpz >= "+toSqlNumber(rs[0])+" AND observation.rpz <= "+toSqlNumber(rs[1]));
                } else {
                    s.addWhere("observation.rpz = "+toSqlNumber(r));
                }
                withObservationCondition = true;
            }
        }

        // STATUS_OPEN keeps undone observations of type 1 or 4. STATUS_OPEN_CHECK adds type 2
        // regardless of done, and STATUS_OPEN_INFO adds type 3 regardless of done. STATUS_DONE
        // keeps done observations of type 1 or 4. The comparison with 'false' also catches a done
        // value stored as text.
        if (getStatus()==STATUS_OPEN) {
            s.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done");
            s.addWhere("observation.idtype=1 OR observation.idtype=4");
            withObservationCondition = true;
        } else if (getStatus()==STATUS_OPEN_CHECK) {
            s.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done OR observation.idtype=2");
            s.addWhere("observation.idtype=1 OR observation.idtype=4 OR observation.idtype=2");
            withObservationCondition = true;
        } else if (getStatus()==STATUS_OPEN_INFO) {
            s.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done OR observation.idtype=3");
            s.addWhere("observation.idtype=1 OR observation.idtype=4 OR observation.idtype=3");
            withObservationCondition = true;
        } else if (getStatus()==STATUS_DONE) {
            s.addWhere("observation.done");
            s.addWhere("observation.idtype=1 OR observation.idtype=4");
            withObservationCondition = true;
        }

        // hide done tasks from location list
        int hideDoneTaskOption = app.getSettings().getDisplayHideDoneTask();
        // Skipped for STATUS_OPEN and STATUS_DONE, whose own conditions already decide on done.
        // Otherwise done observations are dropped unless the location has showalways set or the
        // observation type is 2 or 3. Option 2 also keeps observations in the current event's
        // history when there is a current event.
        if (hideDoneTaskOption>0 && getStatus()!=STATUS_OPEN && getStatus()!=STATUS_DONE) {
            String whereHideDone = "ele.showalways OR observation.done IS NULL OR NOT observation.done OR observation.idtype IN (3,2) ";
            if (hideDoneTaskOption==2) {
                // keep tasks that belong to the history of the current event
                long currentEventId = project.getCurrentEventId();
                if (currentEventId>=0) {
                    s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    whereHideDone+=" OR (historyrel.elementFrom IN "+"(SELECT elementFrom FROM tdtaRelation WHERE elementTo = "+currentEventId+" AND relationcode='historyevent')"+")";
                }
            }
            s.addWhere(whereHideDone);
        }

        // An id of -9 also admits observations with no value in that column. The observation type
        // list in obsRealType has no such null option.
        if (!getObsType().isEmpty()) {
            s.addWhere("observation.idobservationtype IN "+Util.toSqlString(getObsType().getList())+(getObsType().list.contains(Long.valueOf(-9)) ? " OR observation.idobservationtype IS NULL" : ""));
            withObservationCondition = true;
        }
        if (!getObsRealType().isEmpty()) {
            s.addWhere("observation.idtype IN "+Util.toSqlString(getObsRealType().getList()));
            withObservationCondition = true;
        }
        if (!getPriority().isEmpty()) {
            s.addWhere("observation.idpriority IN "+Util.toSqlString(getPriority().getList())+(getPriority().list.contains(Long.valueOf(-9)) ? " OR observation.idpriority IS NULL" : ""));
            withObservationCondition = true;
        }
        if (!getTopic().isEmpty()) {
            s.addWhere("observation.idtopic IN "+Util.toSqlString(getTopic().getList())+(getTopic().list.contains(Long.valueOf(-9)) ? " OR observation.idtopic IS NULL" : ""));
            withObservationCondition = true;
        }
        if (!getLocGroupId().isEmpty()) {
            // withNone lets the relation condition include locations without a group when -9 is
            // listed.
            boolean withNone = getLocGroupId().getList().contains(-9l);
            s.addWhereRelationId(loc.getAttribute("locationgroup"), "IN", Util.toSqlString(getLocGroupId().getList()), withNone);
        }

        // A false emptyLocations requires a joined observation element, so locations without
        // observations disappear.
        if (!emptyLocations) {
            s.addWhere("observationelement.idelement IS NOT NULL");
        }
        // Deleted observations are excluded as soon as observations matter. Location-only rows,
        // whose deleted value is null, still pass this condition.
        if (searchForObservations || withObservationCondition) {
            // do not return observations that are in the recycle bin
            s.addWhere("observationelement.deleted IS NULL or NOT observationelement.deleted");
        }

        if (!withBuildings) {
            s.addWhere("NOT ele.building");
        }

        // Default order: prefix, number and suffix where used, then the observation number, which
        // keeps each location's observation rows together.
        s.setSort((app.getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "") + "ele.number," + (app.getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "") + "observation.number");
        return s;
    }

    public List<DataRecord> getFilteredLocations() {
        // Reuses the remembered sort, uses no extra where clause and remembers the result.
        return getFilteredLocations(previousLocationSort,null,true);
    }

    /**
     * Returns the cached list when sort and where equal the remembered pair; any filter change
     * drops the cache through resetSearchResult. Only remember=true updates the remembered pair,
     * and only then is the rebuilt list kept as the cache.
     */
    public synchronized List<DataRecord> getFilteredLocations(String sort, String where, boolean remember) {
        // With no open project the caller gets a new empty list, and the cache is left untouched.
        if (!project.isOpen()) return new ArrayList<>();
        if (filteredLocationRecords!=null) {
            boolean sortEqual = (sort==null && previousLocationSort==null) || (sort!=null && sort.equals(previousLocationSort));
            boolean whereEqual = (where==null && previousLocationWhere==null) || (where!=null && where.equals(previousLocationWhere));
            if (sortEqual && whereEqual) {
                project.getLogger().fine("Using previously generated list for filtered locations");
                return filteredLocationRecords;
            }
        }

        if (remember) {
            previousLocationSort = sort;
            previousLocationWhere = where;
        }

        // The old cache is set aside because the rebuild writes into the same field. A call with
        // remember false puts it back afterwards and leaves the cache unchanged.
        ArrayList<DataRecord> keptLocationRecords = filteredLocationRecords;
        long performanceMillis = new Date().getTime();
        CmsSqlSearch s = getSearchLocation(false);
        if (sort!=null) {
            // "locnumber" is replaced by the component columns, so numbers sort by number. With
            // neither prefix nor suffix it becomes "ele.number,observation.number".
            if ("locnumber".equalsIgnoreCase(sort)) {
                sort = (app.getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "") + "ele.number," + (app.getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "") + "observation.number";
            }
            s.setSort(sort);
        }
        if (where!=null) s.addWhere(where);
        SearchResult search = s.search();
        List<DataRecord> recs = search.getResult();
        s.getSql();
        project.getLogger().fine("PERFORMANCE: "+(new Date().getTime()-performanceMillis)+" ms,  getFilteredLocation("+sort+")");
        // The first row of each location becomes its record. Later rows of the same location only
        // raise its observation count and may raise its colour. eleIndex maps a location id to its
        // position in the list.
        filteredLocationRecords = new ArrayList<>();
        ArrayList<Long> ids = new ArrayList<>();
        Map<Long,Integer> eleIndex = new HashMap<>();
        Map<Long,Integer> obsCount = new HashMap<>();
        long idObs = -1;

        // prepare color management for faster evaluation
        Date refDate = ThemisApplication.getInstance().getAppointmentInfoDate();
        ColorOption co = app.getSettings().getDisplayColorOption();

        for (DataRecord rec : recs) {
            long idLoc = rec.getLong("meta_id");
            idObs = rec.getLong("observationid", -1l);
            if (!ids.contains(idLoc)) {
                filteredLocationRecords.add(rec);
                eleIndex.put(idLoc, ids.size());
                ids.add(idLoc);
                obsCount.put(idLoc, 0);
            }
            // For rows with an observation: URGGENCY uses the type, done, due and overdue state; a
            // missing due date counts as due and not overdue, and isControlled is always false
            // here. STATUS gives 1 for done and 2 otherwise. ATTRIBUTE takes the sort value of the
            // configured attribute. Any other method leaves -1.
            Integer colorlevel = -1;
            if (idObs>=0) {
                obsCount.put(idLoc, obsCount.get(idLoc)+1);
                filteredLocationRecords.get(eleIndex.get(idLoc)).add("hasObservation", "true");

                switch (co.getMethod()) {
                    case URGGENCY: {
                        boolean isControlled = false;
                        boolean isDone = rec.getBoolean("done",false);
                        Date dt = rec.getDate("duedate", null, project.getTimeZone());
                        boolean isDue = dt==null ? true : dt.before(refDate);
                        boolean isOverdue = dt==null ? false : dt.before(new Date());
                        int type = rec.getInt("idtype", 1);
                        colorlevel = ThemisColors.getObservationColorLevel(type, isControlled, isDone, isDue, isOverdue);
                        break;
                    }
                    case STATUS: {
                        boolean isDone = rec.getBoolean("done",false);
                        colorlevel = isDone ? 1 : 2;
                        break;
                    }
                    case ATTRIBUTE: {
                        String sqlselect = co.ta.getSqlCode();
                        colorlevel = rec.getInt(sqlselect+"sort");
                        break;
                    }
                    default:
                        break;
                }
                // Only a level higher than the one stored, which counts as 0 when absent, replaces
                // it, and the colours come from the row that set it. For example, levels 2, 1, 3
                // end at 3 with the third row's colours, and a level of 0 or less never sets a
                // colour.
                if (colorlevel!=null && filteredLocationRecords.get(eleIndex.get(idLoc)).getInt("colorlevel", 0)<colorlevel) {
                    filteredLocationRecords.get(eleIndex.get(idLoc)).add("colorlevel",Integer.toString(colorlevel));
                    Integer bgcolor = co.getColor(rec);
                    if (bgcolor!=null) {
                        filteredLocationRecords.get(eleIndex.get(idLoc)).add("colorbackground",Integer.toString(bgcolor));
                        filteredLocationRecords.get(eleIndex.get(idLoc)).add("colorforeground",Integer.toString(ColorOption.getForegroundColor(bgcolor)));
                    }
                }
            }
        }
        // Every collected location has an entry, so each record gets numObservations, which is "0"
        // when no observation rows were joined.
        for (Map.Entry<Long,Integer> e : obsCount.entrySet()) {
            filteredLocationRecords.get(eleIndex.get(e.getKey())).add("numObservations",e.getValue()+"");
        }

        ArrayList<DataRecord> result = filteredLocationRecords;
        if (!remember) filteredLocationRecords = keptLocationRecords;
        return result;
    }


    public List<DataRecord> getFilteredObservations() {
        // Reuses both remembered keys, so a where clause set by an earlier remembered call keeps
        // applying.
        return getFilteredObservations(previousObservationSort,previousObservationWhere,true);
    }

    public synchronized List<DataRecord> getFilteredObservations(String sort, String where) {
        // Always remembers, so the result replaces the observation cache and its keys.
        return getFilteredObservations(sort,where,true);
    }
    /**
     * Returns the query rows as they come: one per location and observation pair, including
     * location-only rows unless emptyLocations is false. With remember, the rows are cached and
     * FILTER_CHANGED fires if the trigger is on, so each rebuilt remembered result is announced.
     * Without remember, a fresh search runs and the cache is untouched.
     */
    public synchronized List<DataRecord> getFilteredObservations(String sort, String where,boolean remember) {
        if (!project.isOpen()) return new ArrayList<>();
        if (filteredObservationRecords!=null) {
            boolean sortEqual = (sort==null && previousObservationSort==null) || (sort!=null && sort.equals(previousObservationSort));
            boolean whereEqual = (where==null && previousObservationWhere==null) || (where!=null && where.equals(previousObservationWhere));
            if (sortEqual && whereEqual) {
                project.getLogger().fine("Using previously generated list for filtered observations");
                return filteredObservationRecords;

            }
        }
        
        if (remember) {
            previousObservationSort = sort;
            previousObservationWhere = where;
        }
        
        CmsSqlSearch s2 = getSearchLocation(true);
        if (sort!=null) s2.setSort(sort);
        if (where!=null) s2.addWhere(where);
        if (remember) {
            filteredObservationRecords = s2.search().getResult();
            // Listeners that call back with the same keys now hit the cache instead of searching
            // again.
            if (isTriggerEnabled()) app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(this,"get filtered observations with 'remember'"));
            return filteredObservationRecords;
        } else {
            return s2.search().getResult();
        }
    }
    

    
    public List<DataRecord> getSelectedObservations() {
        // Restricts the filtered rows to the selection and remembers them, so the observation
        // cache and keys now belong to this selection query.
        String wherestring = "observationelement.idelement in "+Util.toSqlString(app.getProject().getSelectionManager().getSelectedObservationIds());
        return getFilteredObservations(null,wherestring);
    }
    
    public ArrayList<Long> getSelectedObservationIds(String sort) {
         String wherestring = "observationelement.idelement in "+Util.toSqlString(app.getProject().getSelectionManager().getSelectedObservationIds());
         return getFilteredObservationIds(sort,wherestring);
    }

    public ArrayList<Long> getFilteredObservationIds() {
        // Uses the remembered sort and where, so the ids follow whatever observation query was
        // last remembered.
        return getFilteredObservationIds(previousObservationSort,previousObservationWhere);
    }
    
    public ArrayList<Long> getFilteredObservationIds(String where) {
        return getFilteredObservationIds(previousObservationSort,where);
    }
    
    /**
     * Skips rows without a positive observation id, such as location-only rows, and keeps the
     * query order. It goes through the remembering variant, so the observation cache is replaced.
     */
    public ArrayList<Long> getFilteredObservationIds(String sort,String where) {
        ArrayList<Long> result = new ArrayList<>();
        List<DataRecord> recs = getFilteredObservations(sort,where);
        for (DataRecord rec : recs) {
            if (rec.getLong("observationid")>0) result.add(rec.getLong("observationid"));
        }
        return result;
    }

    public ArrayList<Long> getFilteredLocationIds() {
        // Uses the remembered location sort and remembers the result, so the ids match the cached
        // location list.
        return getFilteredLocationIds(previousLocationSort,null,true);
    }

    public ArrayList<Long> getFilteredLocationIds(String sort, String where,boolean remember) {
        ArrayList<Long> result = new ArrayList<>();
        List<DataRecord> recs = getFilteredLocations(sort,where,remember);
        for (DataRecord rec : recs) {
            result.add(rec.getLong("meta_id"));
        }
        return result;
    }

    public long getNextFilteredObservationId(long currentId) {
        return getNextFilteredObservationId(currentId,1);
    }
    
    public long getPreviousFilteredObservationId(long currentId) {
        return getNextFilteredObservationId(currentId,-1);
    }
    
    /**
     * Finds currentId in the rows, then steps in the given direction, wrapping past either end,
     * and returns the first positive observation id. For example, rows [5, location-only, 8] give
     * 8 to 5 forward and 5 to 8 backward. An id not found in the rows gives -1.
     */
    private long getNextFilteredObservationId(long currentId,int step) {
        List<DataRecord> recs = getFilteredObservations();
        for (int ii=0;ii<recs.size();ii++) {
            long recId = recs.get(ii).getLong("observationid");
            if (recId==currentId) {
                // try to find the next valid observation id
                int idx = ii + step;
                while (idx != ii) {
                    if (idx==recs.size()) {
                        idx=0;
                    } else if (idx<0) {
                        idx=recs.size()-1;
                    }
                    long newId = recs.get(idx).getLong("observationid");
                    if (newId>0) return newId;
                    idx+=step;
                }
            }
        }
        return -1;
    }

    public long getNextFilteredLocationId(long currentId) {
        // This call also fills filteredLocationRecords through the remembering getter, which the
        // loop then walks. The last record wraps to the first. For example, ids [4,7,9] give 7 to
        // 9 and 9 to 4, an unknown id gives 4, and an empty list gives -1.
        List<Long> ids = getFilteredLocationIds();
        for (int ii=0;ii<filteredLocationRecords.size();ii++) {
            long recId = filteredLocationRecords.get(ii).getLong("meta_id");
            if (recId==currentId) {
                int idx = ii+1;
                if (idx==filteredLocationRecords.size()) idx=0;
                return filteredLocationRecords.get(idx).getLong("meta_id");
            }
        }

        if (ids.isEmpty()) return -1;
        int idx = ids.indexOf(currentId);
        if (idx<0) return ids.get(0);
        if (idx==ids.size()-1) return ids.get(0);
        return ids.get(idx+1);
    }

    /**
     * Each row contributes its observation id or, for location-only rows, the location id, without
     * duplicates and in first-seen order. For example, rows (10,21), (10,22), (11,none) give
     * [21,22,11]. The call remembers, so the observation cache is replaced.
     */
    public ArrayList<Long> getFilteredElementIds(String sort,String where) {
        ArrayList<Long> elementIds = new ArrayList<>();
        List<DataRecord> recs = getFilteredObservations(sort,where);
        for (DataRecord rec : recs) {
            long idobs = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");
            long id = idobs>0 ? idobs : idloc;
            if (!elementIds.contains(id)) elementIds.add(id);
        }
        return elementIds;
    }
    
    /**
     * With both caches null, the next getter rebuilds whatever keys it is called with. It shares
     * the object lock with the cache getters and clearAll.
     */
    public synchronized void resetSearchResult() {
        filteredLocationRecords = null;
        filteredObservationRecords = null;
        previousLocationSort = null;
        previousObservationSort = null;
        previousObservationWhere = null;
    }

    /**
     * Changes no cache and fires nothing, so results already cached keep the previous setting
     * until the next reset.
     */
    public void setEmptyLocation(boolean b) {
        this.emptyLocations = b;
    }

    public boolean getEmptyLocation(){
        return this.emptyLocations;
    }

    /**
     * Writes event, location and observation sections. List, flag and date sub-filters are written
     * through toString for their fromString to read back. The observation text1 to text4 elements
     * hold obsCode and obsFreetext1..3, and list1 to list3 hold topic, obsType and priority. The
     * barcode keeps its asterisks, and dates are ISO in the application's time zone. Explicit ids,
     * year, month, quarter, showdeleted and currentPlanFilter are not written.
     */
    public String getFilterAsXml() {
        Element root = new Element("filter");
        Element eve = new Element("event");

        eve.addContent(new Element("ids").setText(eventId.toString()));
        eve.addContent(new Element("option").setText(Integer.toString(eventOption)));
        eve.addContent(new Element("fromdate").setText(Util.formatDate(eventFromDate,Util.DATE_ISO,app.getTimeZone())));
        eve.addContent(new Element("untildate").setText(Util.formatDate(eventUntilDate,Util.DATE_ISO,app.getTimeZone())));

        root.addContent(eve);

        Element loc = new Element("location");
        loc.addContent(new Element("range").setText(getLocRangeAsString()));
        loc.addContent(new Element("title").setText(this.locationTitle));
        loc.addContent(new Element("textsearch").setText(locTextFilter));
        loc.addContent(new Element("group").setText(locGroup.toString()));
        loc.addContent(new Element("plan").setText(this.planId.toString()));
        loc.addContent(new Element("building").setText(this.locBuildingId.toString()));
        loc.addContent(new Element("text1").setText(this.locText1));
        loc.addContent(new Element("text2").setText(this.locText2));
        loc.addContent(new Element("text3").setText(this.locText3));
        loc.addContent(new Element("text4").setText(this.locText4));
        loc.addContent(new Element("longtext1").setText(this.locLongtext1));
        loc.addContent(new Element("longtext2").setText(this.locLongtext2));
        loc.addContent(new Element("longtext3").setText(this.locLongtext3));
        loc.addContent(new Element("longtext4").setText(this.locLongtext4));
        loc.addContent(new Element("barcode").setText(this.locBarcode));
        loc.addContent(new Element("list1").setText(locList1.toString()));
        loc.addContent(new Element("list2").setText(locList2.toString()));
        loc.addContent(new Element("list3").setText(locList3.toString()));
        loc.addContent(new Element("list4").setText(locList4.toString()));
        loc.addContent(new Element("checkbox1").setText(this.locFlag1.toString()));
        loc.addContent(new Element("checkbox2").setText(this.locFlag2.toString()));
        loc.addContent(new Element("checkbox3").setText(this.locFlag3.toString()));
        loc.addContent(new Element("checkbox4").setText(this.locFlag4.toString()));
        loc.addContent(new Element("date1").setText(locDate1.toString()));
        loc.addContent(new Element("date2").setText(locDate2.toString()));
        loc.addContent(new Element("date3").setText(locDate3.toString()));
        loc.addContent(new Element("date4").setText(locDate4.toString()));

        root.addContent(loc);

        Element obs = new Element("observation");
        obs.addContent(new Element("company").setText(this.companyId.toString()));
        obs.addContent(new Element("duedate").setText(Util.formatDate(this.duedate,Util.DATE_ISO,app.getTimeZone())));
        obs.addContent(new Element("title").setText(obsTitle));
        obs.addContent(new Element("textsearch").setText(obsTextFilter));
        obs.addContent(new Element("text1").setText(this.obsCode));
        obs.addContent(new Element("text2").setText(this.obsFreetext1));
        obs.addContent(new Element("text3").setText(this.obsFreetext2));
        obs.addContent(new Element("text4").setText(this.obsFreetext3));
        obs.addContent(new Element("langtext1").setText(this.obsLangtext1));
        obs.addContent(new Element("langtext2").setText(this.obsLangtext2));
        obs.addContent(new Element("list1").setText(this.topic.toString()));
        obs.addContent(new Element("list2").setText(this.obsType.toString()));
        obs.addContent(new Element("list3").setText(this.priority.toString()));
        obs.addContent(new Element("amount").setText(this.obsAmount.toString()));
        obs.addContent(new Element("risk").setText(this.obsRisk.toString()));
        obs.addContent(new Element("status").setText(Integer.toString(this.status)));
        obs.addContent(new Element("observationtype").setText(obsRealType.toString()));

        root.addContent(obs);

        // Pretty-printed, and the returned string holds only the root element, with no XML
        // declaration.
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
        return output.outputString(root);
   }
    /**
     * Clears first without firing, which still stores a snapshot in lastFilter, then disables the
     * trigger and reads each section that is present. setLocRangeAsString and setDuedate mark the
     * filter non-empty and drop caches without firing. At the end one FILTER_CHANGED fires and the
     * trigger stays on, even if it was off. A document that fails to parse leaves the cleared
     * filter.
     */
    public void fromXml(String xml) {
        clearAll(false);
        setTriggerEnabled(false);
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Document doc = builder.build(new StringReader(xml));
            Element eve = doc.getRootElement().getChild("event");
            if (eve!=null) {
              eventId.fromString(eve.getChildText("ids"));
              // A missing or unreadable option falls back to 0, EVENT_DATE_CONTROLLED.
              eventOption = Util.parseInt(eve.getChildText("option"),0);
              eventFromDate = Util.parseDate(eve.getChildText("fromdate"),Util.DATE_ISO,app.getTimeZone(),null);
              eventUntilDate = Util.parseDate(eve.getChildText("untildate"),Util.DATE_ISO,app.getTimeZone(),null);
            } 
            Element loc = doc.getRootElement().getChild("location");
            if (loc!=null) {
              // getChildText gives null for a missing child. setLocRangeAsString then logs the
              // failure and clears the ranges, and the plain string fields below stay null rather
              // than "".
              setLocRangeAsString(loc.getChildText("range"), this);
              this.locationTitle = loc.getChildText("title");
              this.locTextFilter = loc.getChildText("textsearch");
              this.locGroup.fromString(loc.getChildText("group"));
              this.planId.fromString(loc.getChildText("plan"));
              this.locBuildingId.fromString(loc.getChildText("building"));
              this.locText1 = loc.getChildText("text1");
              this.locText2 = loc.getChildText("text2");
              this.locText3 = loc.getChildText("text3");
              this.locText4 = loc.getChildText("text4");
              this.locLongtext1 = loc.getChildText("longtext1");
              this.locLongtext2 = loc.getChildText("longtext2");
              this.locLongtext3 = loc.getChildText("longtext3");
              this.locLongtext4 = loc.getChildText("longtext4");
              this.locBarcode = loc.getChildText("barcode");
              this.locList1.fromString(loc.getChildText("list1"));
              this.locList2.fromString(loc.getChildText("list2"));
              this.locList3.fromString(loc.getChildText("list3"));
              this.locList4.fromString(loc.getChildText("list4"));
              this.locFlag1.fromString(loc.getChildText("checkbox1"));
              this.locFlag2.fromString(loc.getChildText("checkbox2"));
              this.locFlag3.fromString(loc.getChildText("checkbox3"));
              this.locFlag4.fromString(loc.getChildText("checkbox4"));
              this.locDate1.fromString(loc.getChildText("date1"));
              this.locDate2.fromString(loc.getChildText("date2"));
              this.locDate3.fromString(loc.getChildText("date3"));
              this.locDate4.fromString(loc.getChildText("date4"));
            }
            Element obs = doc.getRootElement().getChild("observation");
            if (obs!=null) {
              // Goes through the setter, which marks the filter non-empty; the trigger is off, so
              // it does not fire.
              this.setDuedate(Util.parseDate(obs.getChildText("duedate"),Util.DATE_ISO,app.getTimeZone(),null),this);
              this.companyId.fromString(obs.getChildText("company"));
              this.obsTitle = obs.getChildText("title");
              this.obsTextFilter = obs.getChildText("textsearch");
              this.obsCode = obs.getChildText("text1");
              this.obsFreetext1 = obs.getChildText("text2");
              this.obsFreetext2 = obs.getChildText("text3");
              this.obsFreetext3 = obs.getChildText("text4");
              this.obsLangtext1 = obs.getChildText("langtext1");
              this.obsLangtext2 = obs.getChildText("langtext2");
              this.topic.fromString(obs.getChildText("list1"));
              this.obsType.fromString(obs.getChildText("list2"));
              this.priority.fromString(obs.getChildText("list3"));
              this.obsAmount = obs.getChildText("amount");
              this.obsRisk = obs.getChildText("risk");
              // A missing status falls back to 0, STATUS_NOTSET.
              this.status = Util.parseInt(obs.getChildText("status"),0);
              this.obsRealType.fromString(obs.getChildText("observationtype"));
            }
      } catch (JDOMException ex) {
            // Parse and read failures are only printed through the platform's exception handler,
            // and the method still continues to the final trigger.
            Exceptions.printStackTrace(ex);
      } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
      }
      setTriggerEnabled(true);
    }
    
    public void loadFilter(long id) {
        // Ignored while no project is open or for a negative id. The loaded element is cast to
        // CmsFilter.
        if (!project.isOpen() || id<0) {
            return;
        }        
        CmsFilter flt = (CmsFilter)project.loadElement(id,project.getUser());
        loadFilter(flt);
    }
    /**
     * Remembers the element so that saveFilter later writes back into it. A null element clears
     * the filter and forgets the previous element. fromXml clears a second time and fires once at
     * the end.
     */
    public void loadFilter(CmsFilter flt) {
        if (!project.isOpen()) {
            return;
        }
        filterElement=flt;
        clearAll(false);
        if (filterElement!=null) fromXml(filterElement.getAttributeValue("xml"));
    }
    /**
     * Writes into the loaded element, or creates a new filter element when none is loaded or id is
     * negative. A non-negative id is assigned to the element before saving. Returns null while no
     * project is open, and otherwise a basic wrapper around the saved element.
     */
    public CmsBasicElement saveFilter(long id,String title) {
        if (!project.isOpen()) {
            return null;
        }
        if (filterElement==null || id<0) {
            filterElement=(CmsFilter)project.createElement("filter");
        } 
        filterElement.setAttributeValue("name",title);
        filterElement.setAttributeValue("xml", getFilterAsXml());
        if (id>=0) filterElement.setId(id);
        filterElement.save();
        return new CmsBasicElement(filterElement);
    }

}
