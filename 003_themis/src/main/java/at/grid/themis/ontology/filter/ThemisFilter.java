package at.grid.themis.ontology.filter;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * clearAll, resetSearchResult and the methods that build or return cached result lists are
 * synchronized on the instance; the plain criterion setters and getters are not.
 */
public class ThemisFilter {

    /**
     * Values for status. getSearchLocation turns each non-zero value into conditions on
     * observation.done and observation.idtype, while STATUS_NOTSET adds no status condition at all
     * and leaves the hide-done setting in charge.
     */
    public final static int STATUS_NOTSET = 0;
    public final static int STATUS_OPEN = 1;
    public final static int STATUS_OPEN_INFO = 2;
    public final static int STATUS_OPEN_CHECK = 3;
    public final static int STATUS_DONE = 4;

    public static final int LOCATION_VISIBILITY_NOTSET = 0;
    public static final int LOCATION_VISIBILITY_DELETED = 1;
    public static final int LOCATION_VISIBILITY_ALL = 2;

    /**
     * Values for eventOption. The switch in getSearchLocation tests the plain numbers 0 to 4
     * rather than these names, so the numbering here must stay in the same order as the cases
     * there.
     */
    public static final int EVENT_DATE_CONTROLLED = 0;
    public static final int EVENT_DATE_NOTCONTROLLED = 1;
    public static final int EVENT_DATE_CREATED = 2;
    public static final int EVENT_DATE_TODO = 3;
    public static final int EVENT_DATE_PLANNED = 4;

    /**
     * project is taken from app once in the constructor; setTodoFilter and setCurrentPlanFilter
     * ask the application for its project again each time instead of using this field.
     */
    ThemisApplication app;

    ThemisProject project;

    // wird derzeit nicht verwendet...
    protected boolean showdeleted = false;

    protected boolean showAll = false;

    /**
     * When true, getSearchLocation adds the id of the event selected at search time to the event
     * ids, provided one is selected (id >= 0), so the result follows later selection changes
     * without touching the filter.
     */
    protected boolean currentEvent = false;
    ThemisFilterListItem eventId;
    /**
     * Read only by the hide-done rule with option 2: when set, the current event is not used to
     * show done observations from its history, so a report depends on the explicitly chosen events
     * alone.
     */
    protected boolean filterForReport = false;

    // Art der Beobachtungen anzeigen:
    //   0     Beobachtungen des Events
    //   1     Beobachtungen die NICHT dem Event zugeordnet sind
    //   2     Beobachtungen vom selben Datum wie das Event
    //   3     Vom Event geplante Beobachtungen, die nicht in dessen Historie stehen
    //   4     Vom Event geplante Beobachtungen
    protected int eventOption = EVENT_DATE_CONTROLLED;
    // @Deprecated : the following 3
    protected int eventYear = -1;          // year (the event should be within)
    protected int eventMonth = 0;         // month (the event should be within)
    protected int eventQuarter = 0;       // quarter (the event should be within)
    // The new way:
    protected Date eventFromDate = null;
    /**
     * Either bound may be null to leave that side open. When at least one is set,
     * getSearchLocation keeps only observations in the history of an event whose date lies inside
     * the range, and the hide-done rule is not applied.
     */
    protected Date eventUntilDate = null;
    /**
     * Explicit element ids. In getSearchLocation the observation list and the location list are
     * OR-ed, so a row passes when its observation is listed or its location is listed; a list
     * holding one id is compared with '=', longer ones with IN.
     */
    protected ArrayList<Long> observationIds = new ArrayList();
    protected ArrayList<Long> locationIds = new ArrayList();

    ThemisFilterListItem companyId;

    protected Date duedate; // mit Fälligkeitsdatum bis inkl..

    protected String obsTitle;
    protected String obsTextFilter;
    protected String obsCode;
    protected String obsFreetext1;
    protected String obsFreetext2;
    protected String obsFreetext3;
    protected String obsLangtext1;
    protected String obsLangtext2;
    protected String obsAmount;
    /**
     * Text with no ';' is read as a number condition on observation.rpz: ">=5" gives rpz >= 5,
     * "<3" gives rpz < 3, "-7" gives rpz <= 7, "7-" gives rpz >= 7, "3-7" gives 3 <= rpz <= 7 and
     * "5" gives rpz = 5; "~" asks for rpz IS NULL, and text that is not a number adds no
     * condition.
     */
    protected String obsRisk;
    protected int status;            // STATUS_OPEN=1; STATUS_DONE=4; STATUS_NOTSET=0
    /**
     * Filters observation.idtype; setMangelFilter selects type 1 and setControlFilter type 2, and
     * the status conditions in getSearchLocation test the same column.
     */
    ThemisFilterListItem obsRealType;
    ThemisFilterListItem topic;
    ThemisFilterListItem obsType;
    ThemisFilterListItem priority;

    /*
     * Location number ranges as (from, to) pairs;
     * a value of -1 leaves that side of the range open.
     * */
    protected List<Pair<Long, Long>> locRanges = new ArrayList<Pair<Long, Long>>();
    /**
     * The location and observation text fields share one convention in getSearchLocation: "" adds
     * no condition, "~" asks for an empty or NULL column, and any other text is a case-insensitive
     * substring match through LIKE '%text%'.
     */
    protected String locationTitle;
    ThemisFilterListItem locGroup;
    /**
     * Strict mode matches the location's group relation id exactly; otherwise a group id also
     * matches any group whose groupfullid names it as a dot-separated segment. clearAll resets it
     * to false, and getCopy and setFilter leave it out.
     */
    boolean useStrictGroupFilter = false;
    protected String locTextFilter;
    protected ThemisFilterListItem planId;
    /**
     * Set by setCurrentPlanFilter and cleared by clearAll or clearCurrentPlanFilterFlag; getCopy
     * and setFilter do not carry it over to the other filter.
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
    /**
     * Stored as typed; getLocBarcode turns every '*' into '%' for SQL LIKE, so "*" alone becomes
     * the "any non-empty barcode" case in getSearchLocation.
     */
    protected String locBarcode;
    ThemisFilterListItem locList1;
    ThemisFilterListItem locList2;
    ThemisFilterListItem locList3;
    ThemisFilterListItem locList4;
    /**
     * Three-state flag filters: NOTSET adds no condition, YES requires the boolean column to be
     * true, and NO accepts false as well as NULL.
     */
    protected ThemisFilterBoolean locFlag1 = new ThemisFilterBoolean(this, this.app);
    protected ThemisFilterBoolean locFlag2 = new ThemisFilterBoolean(this, this.app);
    protected ThemisFilterBoolean locFlag3 = new ThemisFilterBoolean(this, this.app);
    protected ThemisFilterBoolean locFlag4 = new ThemisFilterBoolean(this, this.app);
    /**
     * Replaced by real date filters in the constructor; each adds its own condition through
     * addWhere, but only while the matching date attribute counts as used.
     */
    protected ThemisFilterDate locDate1 = null;
    protected ThemisFilterDate locDate2 = null;
    protected ThemisFilterDate locDate3 = null;
    protected ThemisFilterDate locDate4 = null;
    protected ThemisFilterListItem locBuildingId;

    protected boolean externalModification = false;

    /**
     * While false, setters still store values and clear the cache but no FILTER_CHANGED action is
     * fired; bulk operations save this value, switch it off and restore it when done.
     */
    private boolean triggerEnabled = true;

    ArrayList<Long> filteredlocationids = new ArrayList<>();
    /**
     * Cached result of getFilteredLocations for the remembered sort and where; null means the
     * cache is stale, which resetSearchResult and clearAll set.
     */
    ArrayList<DataRecord> filteredLocationRecords = null;
    List<DataRecord> filteredObservationRecords = null;
    /**
     * Sort and where of the last remembered call; a cached list is returned only when a new
     * request passes exactly the same pair, null matching null.
     */
    String previousLocationSort = null;
    String previousLocationWhere = null;

    String previousObservationSort = null;
    String previousObservationWhere = null;

    /**
     * Flag rather than a check of the values: clearAll sets it true and setFilterChanged sets it
     * false, so storing an empty value through a setter still marks the filter as non-empty.
     * reapply relies on it.
     */
    private boolean empty = true;

    /**
     * Companion filter that clearAll fills with the state it is about to clear; it is created
     * without a companion of its own.
     */
    ThemisFilter lastFilter = null;

    /**
     * When false, getSearchLocation keeps only rows that have an observation, which drops
     * locations without observations; clearAll resets it to true.
     */
    private boolean emptyLocations = true;

    /**
     * Columns shown in the observation table; checkLocationAttributeUsage counts a location
     * attribute listed here as used even when the attribute itself is switched off.
     */
    ArrayList<ThemisAttribute> observationListAttributes = new ArrayList<>();

    /**
     * Stored filter element last loaded or created; saveFilter writes into it unless there is none
     * or a negative id asks for a new one.
     */
    private CmsFilter filterElement = null;

    /**
     * trigger decides whether this filter fires FILTER_CHANGED; createLastFilter decides whether a
     * companion lastFilter is built to remember state across clearAll.
     */
    public ThemisFilter(ThemisApplication app, boolean trigger, boolean createLastFilter) {
        this.app = app;
        this.project = app.getProject();

        this.triggerEnabled = trigger;

        this.planId = new ThemisFilterListItem(this, app);
        this.locBuildingId = new ThemisFilterListItem(this, app);
        this.eventId = new ThemisFilterListItem(this, app);
        this.companyId = new ThemisFilterListItem(this, app);

        this.obsRealType = new ThemisFilterListItem(this, app);
        this.obsType = new ThemisFilterListItem(this, app);
        this.priority = new ThemisFilterListItem(this, app);
        this.topic = new ThemisFilterListItem(this, app);
        this.locGroup = new ThemisFilterListItem(this, app);
        this.locList1 = new ThemisFilterListItem(this, app);
        this.locList2 = new ThemisFilterListItem(this, app);
        this.locList3 = new ThemisFilterListItem(this, app);
        this.locList4 = new ThemisFilterListItem(this, app);

        this.locDate1 = new ThemisFilterDate(this);
        this.locDate2 = new ThemisFilterDate(this);
        this.locDate3 = new ThemisFilterDate(this);
        this.locDate4 = new ThemisFilterDate(this);

        // lastFilter is still null here, so this first clear copies nothing into a companion; with
        // withTrigger false it restores the trigger state without firing.
        clearAll(false, null);

        if (createLastFilter) {
            // The companion gets triggering off and no companion of its own, so building it stops
            // after one level instead of recursing.
            lastFilter = new ThemisFilter(app, false, false);
        }

        if (trigger) {
            // A triggering filter announces itself with one FILTER_CHANGED whose source is null as
            // soon as it is built.
            setTriggerEnabled(true, null, true);
        }
    }

    /**
     * Builds a filter with a companion lastFilter; when trigger is true, construction fires one
     * FILTER_CHANGED.
     */
    public ThemisFilter(ThemisApplication app, boolean trigger) {
        this(app, trigger, true);
    }

    /**
     * Triggering on and companion created, so the new filter fires one FILTER_CHANGED during
     * construction.
     */
    public ThemisFilter(ThemisApplication app) {
        this(app, true, true);
    }

    /**
     * Fluent setter; the flag only affects the hide-done rule in getSearchLocation and is not
     * copied by getCopy or setFilter.
     */
    public ThemisFilter setFilterForReport() {
        this.filterForReport = true;
        return this;
    }

    /**
     * Reports the flag, not the values: true after clearAll until any setter passes through
     * setFilterChanged, whatever value it stored.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Checks the values themselves instead of the flag. A string field counts as set when it is
     * not exactly "", so a null field counts as set; eventOption, showdeleted and
     * useStrictGroupFilter only modify other criteria and are not checked.
     */
    public boolean isEmpty2() { // use checks for specific filter variables here!

        // The deprecated year, month and quarter count as set when above their cleared values of
        // -1, 0 and 0.
        if (currentEvent || !eventId.isEmpty() || eventYear > 0 || eventMonth > 0 || eventQuarter > 0
                || eventFromDate != null || eventUntilDate != null) {
            return false;
        }

        if (currentPlanFilter) {
            return false;
        }

        if (!"".equals(locationTitle) || !"".equals(locTextFilter)) {
            return false;
        }

        if (!locGroup.isEmpty()) {
            return false;
        }

        if (!planId.isEmpty()) {
            return false;
        }

        if (!"".equals(locText1) || !"".equals(locText2) || !"".equals(locText3) || !"".equals(locText4)) {
            return false;
        }

        if (!"".equals(locLongtext1) || !"".equals(locLongtext2) || !"".equals(locLongtext3) || !"".equals(locLongtext4)) {
            return false;
        }

        if (!locFlag1.isEmpty() || !locFlag2.isEmpty() || !locFlag3.isEmpty() || !locFlag4.isEmpty()) {
            return false;
        }

        if (!locList1.isEmpty() || !locList2.isEmpty() || !locList3.isEmpty() || !locList4.isEmpty()) {
            return false;
        }

        if (!locRanges.isEmpty()) {
            return false;
        }

        if (!locDate1.isEmpty() || !locDate2.isEmpty() || !locDate3.isEmpty() || !locDate4.isEmpty()) {
            return false;
        }

        if (!"".equals(locBarcode)) {
            return false;
        }

        if (!locBuildingId.isEmpty()) {
            return false;
        }

        if (!"".equals(obsTitle) || !"".equals(obsTextFilter)) {
            return false;
        }

        if (!companyId.isEmpty()) {
            return false;
        }

        if (duedate != null) {
            return false;
        }

        if (!"".equals(obsCode) || !"".equals(obsFreetext1) || !"".equals(obsFreetext1) || !"".equals(obsFreetext2)) {
            return false;
        }

        if (!"".equals(obsFreetext3) || !"".equals(obsLangtext1) || !"".equals(obsLangtext2) || !"".equals(obsAmount)) {
            return false;
        }

        if (!"".equals(obsRisk)) {
            return false;
        }

        if (status != STATUS_NOTSET) {
            return false;
        }

        if (!priority.isEmpty() || !obsType.isEmpty() || !obsRealType.isEmpty() || !topic.isEmpty()) {
            return false;
        }

        if (!observationIds.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Call after the observation table columns change; until then checkLocationAttributeUsage
     * works with the earlier list, which decides which location columns getSearchLocation selects
     * and filters.
     */
    public void updateObservationListAttributes() {
        observationListAttributes = app.getSettings().getObservationTableAttributes();
    }

    /**
     * Restores the state saved by the last clearAll, but only while nothing has been set since, as
     * judged by the empty flag.
     */
    public void reapply() {
        // reapply last filter if this is empty
        if (lastFilter != null) {
            if (isEmpty()) {
                // Goes through setFilter with the current trigger state, so a triggering filter
                // fires one FILTER_CHANGED after the copy.
                setFilter(lastFilter);
                // The companion is cleared after use, so the saved state can be reapplied once; a
                // second reapply would copy the cleared state.
                lastFilter.clearAll(false, null);
            }
        }
    }

    /**
     * Builds an independent copy of the criteria; the copy has triggering off but its own
     * companion, since the two-argument constructor creates one.
     */
    public ThemisFilter getCopy() {

        // useStrictGroupFilter, currentPlanFilter, filterForReport, emptyLocations and the table
        // attribute list are not copied below and keep their defaults in the copy.
        ThemisFilter f = new ThemisFilter(app, false);

        f.currentEvent = this.currentEvent;

        f.eventId.setList(eventId.getList());
        f.companyId.setList(companyId.getList());
        f.locGroup.setList(locGroup.getList());
        f.locList1.setList(locList1.getList());
        f.locList2.setList(locList2.getList());
        f.locList3.setList(locList3.getList());
        f.locList4.setList(locList4.getList());
        f.locFlag1.setValue(locFlag1.getValue(), null);
        f.locFlag2.setValue(locFlag2.getValue(), null);
        f.locFlag3.setValue(locFlag3.getValue(), null);
        f.locFlag4.setValue(locFlag4.getValue(), null);
        f.obsRealType.setList(obsRealType.getList());
        f.obsType.setList(obsType.getList());
        f.priority.setList(priority.getList());
        f.topic.setList(topic.getList());
        f.locBuildingId.setList(locBuildingId.getList());
        f.planId.setList(planId.getList());

        f.locBarcode = this.locBarcode;
        f.locLongtext1 = this.locLongtext1;
        f.locLongtext2 = this.locLongtext2;
        f.locLongtext3 = this.locLongtext3;
        f.locLongtext4 = this.locLongtext4;
        f.locText1 = this.locText1;
        f.locText2 = this.locText2;
        f.locText3 = this.locText3;
        f.locText4 = this.locText4;
        f.locTextFilter = this.locTextFilter;
        f.locationTitle = this.locationTitle;
        // Each date filter of the copy takes over the bounds of the matching date filter of this
        // one; the null source is passed on to setDates.
        f.locDate1.setDates(locDate1, null);
        f.locDate2.setDates(locDate2, null);
        f.locDate3.setDates(locDate3, null);
        f.locDate4.setDates(locDate4, null);

        f.obsAmount = this.obsAmount;
        f.obsCode = this.obsCode;
        f.obsFreetext1 = this.obsFreetext1;
        f.obsFreetext2 = this.obsFreetext2;
        f.obsFreetext3 = this.obsFreetext3;
        f.obsLangtext1 = this.obsLangtext1;
        f.obsLangtext2 = this.obsLangtext2;
        f.obsRisk = this.obsRisk;
        f.obsTextFilter = this.obsTextFilter;
        f.obsTitle = this.obsTitle;

        f.externalModification = this.externalModification;

        f.showAll = this.showAll;
        f.showdeleted = this.showdeleted;
        f.eventMonth = this.eventMonth;
        f.eventOption = this.eventOption;
        f.eventQuarter = this.eventQuarter;
        f.eventYear = eventYear;
        f.status = this.status;
        // Dates are cloned so that later changes to a Date object held by one filter do not move
        // the other.
        f.duedate = (this.duedate == null ? null : new Date(duedate.getTime()));
        f.eventFromDate = (this.eventFromDate == null ? null : new Date(eventFromDate.getTime()));
        f.eventUntilDate = (this.eventUntilDate == null ? null : new Date(eventUntilDate.getTime()));

        f.observationIds.clear();
        f.observationIds.addAll(observationIds);
        f.locationIds.clear();
        f.locationIds.addAll(locationIds);

        f.locRanges.clear();
        // The list is new, but its Pair entries are the same objects as in this filter.
        f.locRanges.addAll(locRanges);

        // The empty flag is copied rather than recomputed, so isEmpty on the copy answers as it
        // does on this filter.
        f.empty = this.empty;

        return f;
    }

    /**
     * Returns newValue unless it is null or "", in which case thisValue is kept; for example
     * addFilter("a", "") gives "a" and addFilter("a", "b") gives "b".
     */
    public String addFilter(String thisValue, String newValue) {
        if (newValue == null || "".equals(newValue)) {
            return thisValue;
        }
        return newValue;
    }

    /**
     * Uses the current trigger state as the trigger argument, so a triggering filter fires one
     * FILTER_CHANGED after taking over flt.
     */
    public void setFilter(ThemisFilter flt) {
        setFilter(flt, isTriggerEnabled());
    }

    /**
     * Copies every criterion of flt into this filter. When trigger is true, triggering ends up
     * enabled and FILTER_CHANGED fires once, even if triggering was off before the call.
     */
    public void setFilter(ThemisFilter flt, boolean trigger) {
        boolean triggerState = triggerEnabled;
        // Triggering stays off while the fields are copied, so nothing set here fires
        // FILTER_CHANGED through this filter midway.
        triggerEnabled = false;
        if (flt == null) {
            // A null filter clears everything instead; clearAll also saves the current state into
            // lastFilter first.
            clearAll(false, this);
        } else {
            currentEvent = flt.currentEvent;
            eventId.setList(flt.eventId.getList());
            companyId.setList(flt.companyId.getList());
            locGroup.setList(flt.locGroup.getList());
            locList1.setList(flt.locList1.getList());
            locList2.setList(flt.locList2.getList());
            locList3.setList(flt.locList3.getList());
            locList4.setList(flt.locList4.getList());
            obsRealType.setList(flt.obsRealType.getList());
            obsType.setList(flt.obsType.getList());
            priority.setList(flt.priority.getList());
            topic.setList(flt.topic.getList());
            locBuildingId.setList(flt.locBuildingId.getList());
            planId.setList(flt.planId.getList());

            locBarcode = flt.locBarcode;
            locLongtext1 = flt.locLongtext1;
            locLongtext2 = flt.locLongtext2;
            locLongtext3 = flt.locLongtext3;
            locLongtext4 = flt.locLongtext4;
            locText1 = flt.locText1;
            locText2 = flt.locText2;
            locText3 = flt.locText3;
            locText4 = flt.locText4;
            locFlag1.setValue(flt.getLocFlag1().getValue(), null);
            locFlag2.setValue(flt.getLocFlag2().getValue(), null);
            locFlag3.setValue(flt.getLocFlag3().getValue(), null);
            locFlag4.setValue(flt.getLocFlag4().getValue(), null);
            locTextFilter = flt.locTextFilter;
            locationTitle = flt.locationTitle;
            locDate1.setDates(flt.locDate1, null);
            locDate2.setDates(flt.locDate2, null);
            locDate3.setDates(flt.locDate3, null);
            locDate4.setDates(flt.locDate4, null);

            obsAmount = flt.obsAmount;
            obsCode = flt.obsCode;
            obsFreetext1 = flt.obsFreetext1;
            obsFreetext2 = flt.obsFreetext2;
            obsFreetext3 = flt.obsFreetext3;
            obsLangtext1 = flt.obsLangtext1;
            obsLangtext2 = flt.obsLangtext2;
            obsRisk = flt.obsRisk;
            obsTextFilter = flt.obsTextFilter;
            obsTitle = flt.obsTitle;

            externalModification = flt.externalModification;

            showAll = flt.showAll;
            showdeleted = flt.showdeleted;
            eventMonth = flt.eventMonth;
            eventOption = flt.eventOption;
            eventQuarter = flt.eventQuarter;
            eventYear = flt.eventYear;
            status = flt.status;

            duedate = (flt.duedate == null ? null : new Date(flt.duedate.getTime()));
            eventFromDate = (flt.eventFromDate == null ? null : new Date(flt.eventFromDate.getTime()));
            eventUntilDate = (flt.eventUntilDate == null ? null : new Date(flt.eventUntilDate.getTime()));

            observationIds.clear();
            observationIds.addAll(flt.observationIds);
            locationIds.clear();
            locationIds.addAll(flt.locationIds);

            locRanges.clear();
            locRanges.addAll(flt.locRanges);

            empty = flt.empty;
        }

        // The copied criteria make any cached lists stale. The empty flag was taken from flt above
        // instead of being cleared by setFilterChanged.
        resetSearchResult();
        triggerEnabled = triggerState;
        // Enabling through the one-argument overload invokes the action, which is where the single
        // notification comes from.
        if (trigger) {
            setTriggerEnabled(true);
        }
    }

    /**
     * Keys are compared in lower case and unknown keys are ignored. List keys add to the items
     * already set rather than replacing them, and an id that does not parse is added as -1; for
     * example ("event.id", "12") adds event 12.
     */
    public void setFilterByText(String key, String value, Object source) {
        switch (key.toLowerCase()) {
            case "event.current":
                // Only "x", "true", "yes" and "ja" in any case switch the current event on; any
                // other value switches it off.
                boolean isset = "x".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)
                        || "yes".equalsIgnoreCase(value) || "ja".equalsIgnoreCase(value);
                empty = empty && isset;
                setCurrentEvent(isset);
                break;
            case "event.id":
                empty = false;
                getEventId().addItem(Util.parseLong(value, -1L), source);
                break;
            case "contact.id":
            case "company.id":
                empty = false;
                getCompanyId().addItem(Util.parseLong(value, -1L), source);
                break;
            case "contact.name":
            case "company.name":
                empty = false;
                // An unknown contact name adds no item, although the filter has already been
                // marked non-empty above.
                CmsCompany c = project.getContactByName(value);
                if (c != null) {
                    getCompanyId().addItem(c.getId(), source);
                }
                break;

            case "group.term":
                empty = false;
                // A group term can map to several group ids; all of them are added, so locations
                // in any of those groups pass.
                List<Long> ids = project.getTemplateManager().getLocationGroupId(value);
                for (long id : ids) {
                    getLocGroupId().addItem(id, source);
                }
                break;
            case "location.number":
                empty = false;
                // Uses the range syntax of setLocRangeAsString and replaces the ranges already set
                // instead of adding to them.
                setLocRangeAsString(value, source);
                break;
            case "location.text1":
                empty = false;
                setLocText1(value, source);
                break;
            case "location.text2":
                empty = false;
                setLocText2(value, source);
                break;
            case "location.text3":
                empty = false;
                setLocText3(value, source);
                break;

            case "location.list1":
                empty = false;
                // The value is first looked up as a term in the list1 key table; if no id is found
                // (negative), it is read as a numeric id, falling back to -1.
                long id = project.getKeytable("list1").getId(value);
                getLocList1().addItem(id < 0 ? Util.parseLong(value, -1L) : id, source);
                break;
            case "location.list2":
                empty = false;
                getLocList2().addItem(Util.parseLong(value, -1L), source);
                break;
            case "location.list3":
                empty = false;
                getLocList3().addItem(Util.parseLong(value, -1L), source);
                break;
            case "location.list4":
                empty = false;
                getLocList4().addItem(Util.parseLong(value, -1L), source);
                break;
            case "building.id":
                empty = false;
                getLocBuildingId().addItem(Util.parseLong(value, -1L), source);
                break;
            case "plan.id":
                empty = false;
                getPlanId().addItem(Util.parseLong(value, -1L), source);
                break;

            // The observation keys follow the element names of getFilterAsXml: observation.type
            // sets the observation type (idtype), and list1, list2 and list3 set topic, obsType
            // and priority.
            case "observation.type":
                empty = false;
                getObsRealType().addItem(Util.parseLong(value, -1L), source);
                break;
            case "observation.list1":
                empty = false;
                getTopic().addItem(Util.parseLong(value, -1L), source);
                break;
            case "observation.list2":
                empty = false;
                getObsType().addItem(Util.parseLong(value, -1L), source);
                break;
            case "observation.list3":
                empty = false;
                getPriority().addItem(Util.parseLong(value, -1L), source);
                break;
        }
    }

    public boolean isExternalModification() {
        return externalModification;
    }

    public void setExternalModification(boolean externalModification) {
        this.externalModification = externalModification;
    }

    /**
     * Enabling through this overload always fires FILTER_CHANGED at once; disabling fires nothing.
     */
    public void setTriggerEnabled(boolean enabled) {
        setTriggerEnabled(enabled, null, true);
    }

    /**
     * With invoke false the state changes silently, which clearAll and the constructor use to
     * switch triggering on or off without a notification.
     */
    public void setTriggerEnabled(boolean enabled, Object source, boolean invoke) {
        triggerEnabled = enabled;
        if (triggerEnabled && invoke) {
            app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source, "trigger enabled"));
        }
    }

    public boolean isTriggerEnabled() {
        return this.triggerEnabled;
    }

    /**
     * Saves the current state into lastFilter, then resets every criterion to its cleared value:
     * strings to "", item lists empty, eventYear to -1, eventOption to EVENT_DATE_CONTROLLED and
     * status to STATUS_NOTSET. It also drops the cached lists and sets both empty flags to true.
     */
    public synchronized void clearAll(boolean withTrigger, Object source) {
        if (lastFilter != null) {
            // lastFilter receives this state with trigger false, so saving it notifies no one.
            lastFilter.setFilter(this, false);
        }
        boolean currentTrigger = triggerEnabled;
        // Switched off without invoking, so the many resets below stay silent; the saved state is
        // restored at the end.
        setTriggerEnabled(false, null, false);

        currentEvent = false;
        eventId.clear(null);
        eventYear = -1;
        eventMonth = 0;
        eventQuarter = 0;
        eventFromDate = null;
        eventUntilDate = null;
        eventOption = EVENT_DATE_CONTROLLED;

        this.currentPlanFilter = false;

        locationTitle = "";
        locTextFilter = "";
        locGroup.clear(null);
        useStrictGroupFilter = false;
        planId.clear(null);
        locText1 = "";
        locText2 = "";
        locText3 = "";
        locText4 = "";
        locLongtext1 = "";
        locLongtext2 = "";
        locLongtext3 = "";
        locLongtext4 = "";
        locFlag1.clear(null);
        locFlag2.clear(null);
        locFlag3.clear(null);
        locFlag4.clear(null);
        locList1.clear(null);
        locList2.clear(null);
        locList3.clear(null);
        locList4.clear(null);
        locRanges.clear();

        locDate1.clear();
        locDate2.clear();
        locDate3.clear();
        locDate4.clear();

        locBarcode = "";
        locBuildingId.clear(null);

        obsTitle = "";
        obsTextFilter = ""; 

        companyId.clear(null);
        duedate = null;
        obsCode = "";
        obsFreetext1 = "";
        obsFreetext2 = "";
        obsFreetext3 = "";
        obsLangtext1 = "";
        obsLangtext2 = "";
        obsAmount = "";
        obsRisk = "";
        status = STATUS_NOTSET;

        priority.clear(null);
        obsType.clear(null);
        obsRealType.clear(null);
        topic.clear(null);

        // Forgets the cached lists and the remembered observation sort and where, so the next
        // request runs a fresh search.
        filteredLocationRecords = null;
        filteredObservationRecords = null;
        previousLocationSort = null;
        previousObservationSort = null;
        previousObservationWhere = null;

        observationIds.clear();
        locationIds.clear();

        // Set after all resets, because the steps above do not pass through setFilterChanged and
        // would not change the flag anyway.
        empty = true;
        emptyLocations = true;
        
        resetSearchResult();
        // Restores the earlier trigger state and fires FILTER_CHANGED only when withTrigger is
        // true and triggering was on.
        setTriggerEnabled(currentTrigger, source, withTrigger);
    }

    public String getObsTextFilter() {
        return obsTextFilter;
    }

    /**
     * Stores the observation free text, which getSearchLocation matches against both title and
     * description.
     */
    public void setObsFreeText(String obsFreeText, Object source) {
        this.obsTextFilter = obsFreeText;
        setFilterChanged(source);
    }

    public boolean isShowDeleted() {
        return showdeleted;
    }

    public void setShowDeleted(boolean showdeleted) { 
        this.showdeleted = showdeleted;
        setFilterChanged(null);
    }

    /**
     * Switching the current event on empties the explicit event ids, so only the selected event is
     * used; switching it off leaves eventId as it is.
     */
    public void setCurrentEvent(boolean flg) {
        boolean oldVal = currentEvent;
        currentEvent = flg;

        if (flg) {
            getEventId().clear(null);
        }
        setFilterChanged(null);
    }

    public boolean isCurrentEvent() {
        return currentEvent;
    }

    public ThemisFilterListItem getEventId() {
        return eventId;
    }

    /**
     * idx should be one of the EVENT_DATE_* values; it only takes effect while event ids are
     * selected, because getSearchLocation reads it inside that branch only.
     */
    public void setEventOption(int idx, Object source) {
        this.eventOption = idx;
        setFilterChanged(source);
    }

    public int getEventOption() {
        return eventOption;
    }

    @Deprecated
    public int getEventYear() {
        return eventYear;
    }

    /**
     * Still stored, copied and checked by isEmpty2, but getSearchLocation builds no condition from
     * eventYear, eventMonth or eventQuarter; eventFromDate and eventUntilDate carry the period
     * instead.
     */
    @Deprecated
    public void setEventYear(int eventYear, Object source) {
        this.eventYear = eventYear;
        setFilterChanged(source);
    }

    @Deprecated
    public int getEventMonth() {
        return eventMonth;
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
     * Either date may be null for an open side; both are kept as given, without copying the Date
     * objects.
     */
    public void setEventRange(Date eventFromDate, Date eventUntilDate, Object source) {
        this.eventFromDate = eventFromDate;
        this.eventUntilDate = eventUntilDate;
        setFilterChanged(source);
    }

    public Date getEventFromDate() {
        return eventFromDate;
    }

    public Date getEventUntilDate() {
        return eventUntilDate;
    }

    /**
     * Tests a date against the event range with inclusive bounds; a null date, or a range with no
     * bounds set, counts as inside.
     */
    public boolean isInEventRange(Date dt) {
        if (dt == null) {
            return true;
        }
        boolean result = true;
        if (eventFromDate != null) {
            // !after keeps a date equal to the lower bound inside the range.
            result = result && (!eventFromDate.after(dt));
        }
        if (eventUntilDate != null) {
            // !before likewise keeps a date equal to the upper bound inside the range.
            result = result && (!eventUntilDate.before(dt));
        }
        return result;
    }

    /**
     * Replaces the observation id list with this single id instead of adding to it.
     */
    public void setObservationId(long id, Object source) {
        this.observationIds.clear();
        this.observationIds.add(id);
        setFilterChanged(source);
    }

    public void setObservationIds(ArrayList<Long> ids, Object source) {
        this.observationIds.clear();
        this.observationIds.addAll(ids);
        setFilterChanged(source);
    }

    /**
     * Returns the live list; changes made through it bypass setFilterChanged, so neither the cache
     * nor the listeners hear about them.
     */
    public ArrayList<Long> getObservationIds() {
        return observationIds;
    }

    public void setLocationId(long id, Object source) {
        this.locationIds.clear();
        this.locationIds.add(id);
        setFilterChanged(source);
    }

    public void setLocationIds(ArrayList<Long> ids, Object source) {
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

    /**
     * Unlike the criterion setters, this neither clears the cached lists nor fires FILTER_CHANGED.
     */
    public void setUseStrictGroupFilter(boolean flg) {
        useStrictGroupFilter = flg;
    }

    public String getObsTitle() {
        return obsTitle;
    }

    public void setObsTitle(String title, Object source) {
        this.obsTitle = title;
        setFilterChanged(source);
    }

    public String getLocationTitle() {
        return locationTitle;
    }

    /**
     * "~" asks for locations without a title, as described for the text fields.
     */
    public void setLocationTitle(String title, Object source) {
        this.locationTitle = title;
        setFilterChanged(source);
    }

    public String getLocTextFilter() {
        return locTextFilter;
    }

    public void setLocFreeText(String freetext, Object source) {
        this.locTextFilter = freetext;
        setFilterChanged(source);
    }

    public String getObsCode() {
        return obsCode;
    }

    public void setObsCode(String obsCode, Object source) {
        this.obsCode = obsCode;
        setFilterChanged(source);
    }

    public String getObsFreetext1() {
        return obsFreetext1;
    }

    public void setObsFreetext1(String obsFreetext1, Object source) {
        this.obsFreetext1 = obsFreetext1;
        setFilterChanged(source);
    }

    public String getObsFreetext2() {
        return obsFreetext2;
    }

    public void setObsFreetext2(String obsFreetext2, Object source) {
        this.obsFreetext2 = obsFreetext2;
        setFilterChanged(source);
    }

    public String getObsFreetext3() {
        return obsFreetext3;
    }

    public void setObsFreetext3(String obsFreetext3, Object source) {
        this.obsFreetext3 = obsFreetext3;
        setFilterChanged(source);
    }

    public String getObsLangtext1() {
        return (obsLangtext1 == null ? "" : obsLangtext1);
    }

    public void setObsLangtext1(String txt, Object source) {
        this.obsLangtext1 = txt;
        setFilterChanged(source);
    }

    public String getObsLangtext2() {
        return (obsLangtext2 == null ? "" : obsLangtext2);
    }

    public void setObsLangtext2(String txt, Object source) {
        this.obsLangtext2 = txt;
        setFilterChanged(source);
    }

    public String getObsAmount() {
        return obsAmount;
    }

    public void setObsAmount(String obsAmount, Object source) {
        this.obsAmount = obsAmount;
        setFilterChanged(source);
    }

    public String getObsRisk() {
        return obsRisk;
    }

    public void setObsRisk(String risk, Object source) {
        this.obsRisk = risk;
        setFilterChanged(source);
    }

    public String getLocText1() {
        return locText1;
    }

    public void setLocText1(String locCode1, Object source) {
        this.locText1 = locCode1;
        setFilterChanged(source);
    }

    public String getLocText2() {
        return locText2;
    }

    public void setLocText2(String locCode2, Object source) {
        this.locText2 = locCode2;
        setFilterChanged(source);
    }

    public String getLocText3() {
        return locText3;
    }

    public void setLocText3(String locCode1, Object source) {
        this.locText3 = locCode1;
        setFilterChanged(source);
    }

    public String getLocText4() {
        return locText4;
    }

    public void setLocText4(String locCode1, Object source) {
        this.locText4 = locCode1;
        setFilterChanged(source);
    }

    public String getLocLongtext1() {
        return locLongtext1;
    }

    public void setLocLongtext1(String txt, Object source) {
        this.locLongtext1 = txt;
        setFilterChanged(source);
    }

    public String getLocLongtext2() {
        return locLongtext2;
    }

    public void setLocLongtext2(String txt, Object source) {
        this.locLongtext2 = txt;
        setFilterChanged(source);
    }

    public String getLocLongtext3() {
        return locLongtext3;
    }

    public void setLocLongtext3(String txt, Object source) {
        this.locLongtext3 = txt;
        setFilterChanged(source);
    }

    public String getLocLongtext4() {
        return locLongtext4;
    }

    public void setLocLongtext4(String txt, Object source) {
        this.locLongtext4 = txt;
        setFilterChanged(source);
    }

    /**
     * Turns the user's '*' wildcard into SQL's '%', for example "A*7" becomes "A%7"; the field
     * itself keeps the '*'.
     */
    public String getLocBarcode() {
        return locBarcode.replaceAll("\\*", "\\%");
    }

    public void setLocBarcode(String locBarcode, Object source) {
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

    public ThemisFilterDate getLocDate1() {
        return locDate1;
    }

    public ThemisFilterDate getLocDate2() {
        return locDate2;
    }

    public ThemisFilterDate getLocDate3() {
        return locDate3;
    }

    public ThemisFilterDate getLocDate4() {
        return locDate4;
    }

    public List<Pair<Long, Long>> getLocRange() {
        return locRanges;
    }

    /**
     * Writes the ranges back in a readable form: pairs (3,999), (5,5), (10,-1) and (-1,20) give "3
     * - 999,5,10 - ,- 20".
     */
    public String getLocRangeAsString() {
        if (getLocRange().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Pair<Long, Long> range : locRanges) {
            // A pair with both sides unset adds nothing, not even a separating comma.
            if ((range.value1 < 0) && (range.value2 < 0)) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(",");
            }

            // A single number is stored as a pair with equal sides and written without a dash.
            if (range.value1.equals(range.value2)) {
                sb.append(range.value1);
                continue;
            }

            if (range.value1 >= 0) {
                sb.append(range.value1).append(" - ");
            }
            if (range.value2 >= 0) {
                if (range.value1 < 0) {
                    sb.append("- ");
                }
                sb.append(range.value2);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Parses comma separated number ranges (eg. 3-999). If only a number
     * <tt>a</tt> is given, then the range <tt>a-a</tt> will be searched for
     */
    public void setLocRangeAsString(String rangeAsString, Object source) {
        // Parses comma-separated ranges: "3-999,7,20-,9-4" gives (3,999), (7,7), (20,-1) and
        // (4,9), where -1 marks an open side.
        List<Pair<Long, Long>> ranges = new ArrayList<>();
        try {
            String[] rangeStrings = rangeAsString.split(",");
            for (String rangeString : rangeStrings) {
                long locRangeFrom = -1;
                long locRangeTo = -1;
                try {
                    String[] range = rangeString.split("-");

                    // A part that throws while being split or parsed is skipped by the inner catch
                    // and does not affect the other parts.
                    locRangeFrom = Util.parseLong(range[0], -1);
                    if (range.length > 1) {
                        locRangeTo = Util.parseLong(range[1], -1);
                    } else {
                        // "20-" splits into just ["20"], so only the trailing dash tells the open
                        // upper end apart from a single number.
                        if (!rangeString.endsWith("-")) {
                            locRangeTo = locRangeFrom;
                        }
                    }

                } catch (Exception ex) {
                    continue;
                }
                // Sides given in reverse are swapped, so "9-4" is stored as (4,9).
                if ((locRangeTo >= 0) && (locRangeTo < locRangeFrom)) {
                    long temp = locRangeTo;
                    locRangeTo = locRangeFrom;
                    locRangeFrom = temp;
                }
                // A pair is kept when at least one side is set; a part with no usable number adds
                // nothing.
                if ((locRangeFrom >= 0) || (locRangeTo >= 0)) {
                    ranges.add(new Pair<>(locRangeFrom, locRangeTo));
                }
            }
        } catch (Exception e) {
            // A null string fails here in the outer catch; the list then stays empty, so the call
            // below clears the ranges.
            ThemisLogger.logger.warning("Failed to parser number filter range string: " + e.getLocalizedMessage());
        }
        // Runs even after a parse failure, so the ranges are replaced and FILTER_CHANGED can fire
        // in every case.
        setLocRange(ranges, source);

    }

    /**
     * A non-empty list is adopted as the filter's own list, not copied; null or an empty list
     * clears the current list in place.
     */
    public void setLocRange(List<Pair<Long, Long>> ranges, Object source) {
        if (ranges == null || ranges.isEmpty()) {
            locRanges.clear();
        } else {
            this.locRanges = ranges;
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
        return this.locFlag3;
    }

    public ThemisFilterBoolean getLocFlag4() {
        return this.locFlag4;
    }

    public Date getDuedate() {
        return duedate;
    }

    public void setDuedate(Date duedate, Object source) {
        this.duedate = duedate;
        setFilterChanged(source);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status, Object source) {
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
     * All criterion setters funnel through here: the filter becomes non-empty, the cached lists
     * are dropped and, while triggering is on, FILTER_CHANGED fires with the given source.
     */
    protected void setFilterChanged(Object source) {
        this.empty = false;
        resetSearchResult();
        if (triggerEnabled) {
            app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source, "filter changed"));
        }
    }

    /**
     * Preset: clears everything, then asks for open observations of type 1. Triggering stays off
     * during the setters, so the previous state (if triggering was on) produces one FILTER_CHANGED
     * at the end.
     */
    public void setMangelFilter() {
        final boolean resetTrigger = triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false, this);
        setStatus(STATUS_OPEN, this);
        getObsRealType().setItem(1, this);
        if (resetTrigger) {
            setTriggerEnabled(true);
        }
    }

    /**
     * Preset for observations of type 2 with no status condition, using the same trigger handling
     * as the other presets.
     */
    public void setControlFilter() {
        final boolean resetTrigger = triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false, this);
        getObsRealType().setItem(2, this);
        if (resetTrigger) {
            setTriggerEnabled(true);
        }
    }

    /**
     * The appointment info date is read before the clear; STATUS_OPEN_CHECK then keeps open
     * observations of types 1 and 4 due by that date, plus type 2 observations whether done or
     * not.
     */
    public void setDuedateFilter() {
        final boolean resetTrigger = triggerEnabled;
        Date dt = app.getAppointmentInfoDate();
        setTriggerEnabled(false);
        clearAll(false, this);
        setDuedate(dt, this);
        setStatus(STATUS_OPEN_CHECK, this);
        if (resetTrigger) {
            setTriggerEnabled(true);
        }
    }

    /**
     * Preset for the current event's planned observations that are not yet in its history;
     * triggering is restored inside the branch.
     */
    public void setTodoFilter() {
        final boolean resetTrigger = triggerEnabled;
        long eventId = app.getProject().getCurrentEventId();
        // Without a selected event (id -1) the filter is left unchanged and a warning dialog is
        // shown instead.
        if (eventId >= 0) {
            setTriggerEnabled(false);
            clearAll(false, this);
            getEventId().setItem(eventId, this);
            setEventOption(EVENT_DATE_TODO, this);
            if (resetTrigger) {
                setTriggerEnabled(true);
            }
        } else {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
        }
    }

    /**
     * Preset for the observations in the history of whichever event is selected at search time,
     * since currentEvent resolves the event id in getSearchLocation.
     */
    public void setCurrentEventFilter() {
        final boolean resetTrigger = triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false, this);
        setCurrentEvent(true);
        // Option 0 is EVENT_DATE_CONTROLLED; a null source is passed, and no action fires because
        // triggering is still off.
        setEventOption(0, null);
        if (resetTrigger) {
            setTriggerEnabled(true);
        }
    }

    /**
     * Preset for the plan that is current right now; unlike the current-event preset, the plan id
     * is captured at this moment and does not follow later selection changes.
     */
    public void setCurrentPlanFilter() {
        final boolean resetTrigger = triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false, this);
        getPlanId().setItem(ThemisApplication.getInstance().getProject().getCurrentPlanId(), this);
        this.currentPlanFilter = true;
        if (resetTrigger) {
            setTriggerEnabled(true);
        }
    }

    public boolean hasCurrentPlanFilter() {
        return this.currentPlanFilter;
    }

    public void clearCurrentPlanFilterFlag() {
        this.currentPlanFilter = false;
    }

    /**
     * Tells whether one observation passes the current filter, by running the observation search
     * restricted to its id.
     */
    public boolean checkObservation(long idObservation) {
        CmsSqlSearch s = getSearchLocation(true);
        s.addWhere("observation.idelement = " + idObservation);
        return !s.search().isEmpty();
    }

    /**
     * True only when the number of rows equals the number of ids: three ids need exactly three
     * rows, so a duplicated id in the list makes the check fail.
     */
    public boolean checkObservations(List<Long> ids) {
        CmsSqlSearch s = getSearchLocation(true);
        s.addWhere("observation.idelement IN " + Util.toSqlString(ids));
        return (s.search().size() == ids.size());
    }

    /**
     * An unknown attribute code counts as unused; a known one counts as used when switched on or
     * when it appears among the observation table columns.
     */
    private boolean checkLocationAttributeUsage(String attcode) {
        ThemisAttribute ta = app.getSettings().getLocationAttribute(attcode);
        if (ta == null) {
            return false;
        }
        if (ta.isUsed()) {
            return true;
        }

        for (ThemisAttribute taList : observationListAttributes) {
            if (taList != null && taList.equals(ta)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the search for locations joined with their observations,
     * restricted by the current filter settings.
     */
    public CmsSqlSearch getSearchLocation(boolean searchForObservations) {

        // Becomes true as criteria restrict observations, but its value matters only where the
        // deleted-observation condition is added below.
        boolean withObservationCondition = false;

        // When buildings are not shown in the location list, building elements are excluded from
        // every result of this search.
        final boolean withBuildings = app.getSettings().getShowBuildingsInLocList();

        // Combines the explicit event ids with the selected event, read now, so a currentEvent
        // filter follows the selection on each search.
        ArrayList<Long> eventIds = new ArrayList<>();
        eventIds.addAll(getEventId().getList());
        long currentEventId = project.getSelectionManager().getCurrentEventId();
        if (isCurrentEvent() && (currentEventId >= 0)) {
            eventIds.add(currentEventId);
        }

        // A set event period switches off the hide-done rule, so done observations within the
        // period remain visible.
        boolean applyEventPeriod = false;
        if (this.eventFromDate != null || this.eventUntilDate != null) {
            applyEventPeriod = true;
        }

        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        CmsElement loc = project.getDefaultElement("location");
        project.getDefaultElement("observation");

        // The search runs over location elements, and the observations relation is joined further
        // down with a left join, so rows pair a location with one of its observations and a
        // location without observations still yields a row whose observation columns are empty.
        s.setElementtypes("location");
        s.addSelectMeta();

        s.addSelect("ele.templateid", "templateid");
        s.addSelect("ele.showalways", "locshowalways");
        s.addSelect("e.uuid", "locuuid");

        //== Location ========================================================================
        s.addSelectAttribute(loc.getAttribute("number"));
        // Prefix and suffix columns are selected only when their attributes are used, and the same
        // settings shape locnumber, fullnumber and the default sort.
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        if (usePrefix) {
            s.addSelectAttribute(loc.getAttribute("prenumber"));
        }
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        if (useSuffix) {
            s.addSelectAttribute(loc.getAttribute("postnumber"));
        }
        // Builds the shown number by concatenation: prefix "A", number 12 and suffix "b" give
        // "A12b", while a missing number becomes "0".
        s.addSelect(
                (usePrefix ? "IFNULL(ele.prenumber,'') || " : "") + "IFNULL(ele.number,0)" + (useSuffix ? " || IFNULL(ele.postnumber,'') " : ""),
                "locnumber");

        // Ranges apply to ele.number alone, ignoring prefix and suffix, and are OR-ed into one
        // condition: (3,999) and (20,-1) give "(ele.number BETWEEN 3 AND 999) OR (ele.number >=
        // 20)".
        if (getLocRange() != null && !getLocRange().isEmpty()) {
            StringBuilder sbWhere = new StringBuilder();
            for (Pair<Long, Long> range : getLocRange()) {
                // -1 marks an open side, so a pair with one side at -1 becomes a single >= or <=
                // comparison.
                if ((range.value1 == -1) || (range.value2 == -1)) {
                    // single range: either only from- or to-value has been set
                    if (range.value1 != -1) {
                        // only from
                        if (sbWhere.length() > 0) {
                            sbWhere.append(" OR ");
                        }
                        sbWhere.append("(ele.number >= ").append(range.value1).append(")");
                    } else if (range.value2 != -1) {
                        // only to
                        if (sbWhere.length() > 0) {
                            sbWhere.append(" OR ");
                        }
                        sbWhere.append("(ele.number <= ").append(range.value2).append(")");
                    }
                    // else: neither from nor to has been set, nothing to do
                } else {
                    // range itself is existing
                    if (sbWhere.length() > 0) {
                        sbWhere.append(" OR ");
                    }
                    // BETWEEN includes both ends, so the range (5,5) matches number 5 only.
                    sbWhere.append("(ele.number BETWEEN ").append(range.value1).append(" AND ").append(range.value2).append(")");
                }
            }
            if (sbWhere.length() > 0) {
                s.addWhere(sbWhere.toString());
            }
        }

        //== Location Group ========================================================================
        s.addSelectRelationTerm(loc.getAttribute("locationgroup"));
        s.addSelectRelationId(loc.getAttribute("locationgroup"));
        s.addLeftJoin("tdtaEleLocationgroup AS grp ON locationgroupele.idElement=grp.idElement ");
        s.addSelect("grp.itemsort", "locationgroupsort");

        s.addSelect("ele.groupfullid", "groupfullid");
        if (!getLocGroupId().isEmpty()) {
            // The id -9 in a list stands for "none": rows without such a relation are included as
            // well as the listed ids.
            boolean withNone = this.getLocGroupId().getList().contains((long) -9);
            // The strict match passes the list to addWhereRelationId together with the "none"
            // flag.
            if (useStrictGroupFilter) {
                s.addWhereRelationId(loc.getAttribute("locationgroup"), "IN",
                        Util.toSqlString(getLocGroupId().getList()), withNone);
            } else {
                // With id 7 the non-strict match keeps groups whose groupfullid starts with "7."
                // or contains ".7.", so the group is matched wherever it appears among the
                // dot-separated segments.
                StringBuilder whereGroup = new StringBuilder();
                whereGroup.append("(");
                // The leading "false" lets every id add its alternatives with "OR" and no check
                // for the first one.
                whereGroup.append("false ");
                for (long groupId : getLocGroupId().getList()) {
                    whereGroup.append("OR grp.groupfullid LIKE '" + groupId + ".%' ")
                              .append("OR grp.groupfullid LIKE '%." + groupId + ".%' ");
                }
                if (withNone) {
                    // if group "none" is selected additionally
                    whereGroup.append("OR locationgroupe.idelement IS NULL ");
                }
                whereGroup.append(")");
                s.addWhere(whereGroup.toString());
            }
        }

        //== Location ========================================================================
        s.addSelect("ele.titel", "location");
        s.addSelect("ele.description", "description");
        // "~" asks for locations without a title; otherwise a non-empty title is matched as a
        // case-insensitive substring.
        if ("~".equals(locationTitle)) {
            s.addWhere("el.title='' OR el.title IS NULL");
        } else {
            if (!"".equals(locationTitle)) {
                s.addWhere("lower(el.title) LIKE " + Util.toSqlString("%" + getLocationTitle().toLowerCase() + "%"));
            }
        }

        //== Location Free Text ==============
        if ("~".equals(locTextFilter)) {
            s.addWhere("el.title='' OR el.title IS NULL");
        } else if (!"".equals(locTextFilter)) {
            // The location free text searches the title and, when the description attribute is
            // used, the description as well.
            String sqlLocFreeText = "lower(el.title) LIKE " + Util.toSqlString("%" + getLocTextFilter().toLowerCase() + "%");
            if (app.getSettings().getLocationAttribute("description").isUsed()) {
                sqlLocFreeText += " OR lower(ele.description) LIKE " + Util.toSqlString("%" + getLocTextFilter().toLowerCase() + "%");
            }
            s.addWhere(sqlLocFreeText);
        }

        //== Plan ========================================================================
        s.addSelectRelationTerm(loc.getAttribute("plan"));
        s.addSelectRelationId(loc.getAttribute("plan"));
        // An empty plan list adds no condition; -9 in the list also admits locations without a
        // plan.
        if (!getPlanId().isEmpty()) {
            boolean withNone = this.getPlanId().getList().contains((long) -9);
            s.addWhereRelationId(loc.getAttribute("plan"), "IN", Util.toSqlString(getPlanId().getList()), withNone);
        }
        s.addLeftJoin("tdtaeleplan AS plan ON (planele.idelement=plan.idelement) ");
        s.addSelect("plan.sort", "plansort");
        s.addSelect("plan.idelement", "planid");
        s.addSelect("plan.title", "plantitle");
        s.addSelect("ele.position", "position");
        s.addSelect("ele.labelposition", "labelposition");

        //== Plan Building ========================================================================
        s.addLeftJoin("tdtarelation AS buildingrel ON (planele.idelement=buildingrel.elementfrom AND buildingrel.relationcode='planbuilding') ");
        s.addLeftJoin("tdtaelementlng AS building ON (buildingrel.elementto=building.idelement) ");
        s.addSelect("building.title", "planbuilding");
        s.addSelect("building.idelement", "idbuilding");
        if (!getLocBuildingId().isEmpty()) {
            // buildings are reached through the relation of the location's plan
            CmsAttribute planatt = loc.getAttribute("plan");
            // A selected building admits locations whose plan belongs to that building, and also
            // the building element itself, through the e.idelement test.
            String code = s.getAlias(planatt);
            s.addRelationJoin(planatt, false);
            s.addWhere(code + "rel.elementTo IN " + "(SELECT elementfrom FROM tdtaRelation WHERE elementto IN " + Util.toSqlString(getLocBuildingId().getList()) + " AND relationcode='planbuilding') "
                    + "OR e.idelement IN " + Util.toSqlString(getLocBuildingId().getList()));
        }

        s.addSelect("ele.building", "building");
        // Matches the setting read at the start of the method.
        if (!withBuildings) {
            s.addWhere("NOT ele.building");
        }

        //== Location Icon ========================================================================
        s.addSelect("ele.iconfile", "iconfile");
        s.addSelectRelationId(loc.getAttribute("icon"));
        s.addSelectRelationTerm(loc.getAttribute("icon"));

        //== Location Barcode ========================================================================
        String barcode = getLocBarcode();
        if (checkLocationAttributeUsage("barcode")) {
            s.addSelect("ele.barcode", "barcode");
            // "~" asks for no barcode, "%" (typed as "*") for any non-empty barcode.
            if ("~".equals(barcode)) {
                s.addWhere("ele.barcode='' OR ele.barcode IS NULL");
            } else if ("%".equals(barcode)) {
                s.addWhere("ele.barcode!='' AND ele.barcode IS NOT NULL");
            } else if (!"".equals(barcode)) {
                // Unlike the text fields, the barcode is not wrapped in '%', so "A%" is a prefix
                // match and "A7" must match exactly.
                s.addWhere("ele.barcode LIKE " + Util.toSqlString(barcode));
            }
        }

        //== Location: Dimensions, Quantity ========================================================================
        s.addSelect("ele.quantity", "locquantity");
        s.addSelect("ele.dimwidth", "locdimwidth");
        s.addSelect("ele.dimheight", "locdimheight");
        s.addSelect("ele.dimdiameter", "locdimdiameter");
        s.addSelect("ele.dimarea", "locdimarea");

        //== Location: Text 1 ========================================================================
        if (checkLocationAttributeUsage("text1") || !"".equals(locText1)) {
            s.addSelect("ele.code", "loccode");
            if ("~".equals(locText1)) {
                s.addWhere("ele.code='' OR ele.code IS NULL");
            } else if (!"".equals(locText1)) {
                s.addWhere("lower(ele.code) LIKE " + Util.toSqlString("%" + getLocText1().toLowerCase() + "%"));
            }
        }

        //== Location: Text 2 ========================================================================
        if (checkLocationAttributeUsage("text2") || !"".equals(locText2)) {
            s.addSelect("ele.code2", "code2");
            if ("~".equals(locText2)) {
                s.addWhere("ele.code2='' OR ele.code2 IS NULL");
            } else if (!"".equals(locText2)) {
                s.addWhere("lower(ele.code2) LIKE " + Util.toSqlString("%" + getLocText2().toLowerCase() + "%"));
            }
        }

        //== Location: Text 3 ========================================================================
        if (checkLocationAttributeUsage("text3") || !"".equals(locText3)) {
            s.addSelect("ele.text3", "loctext3");
            if ("~".equals(getLocText3())) {
                s.addWhere("ele.text3='' OR ele.text3 IS NULL");
            } else if (!"".equals(locText3)) {
                s.addWhere("lower(ele.text3) LIKE " + Util.toSqlString("%" + getLocText3().toLowerCase() + "%"));
            }
        }

        //== Location: Text 4 ========================================================================
        if (checkLocationAttributeUsage("text4") || !"".equals(locText4)) {
            s.addSelect("ele.text4", "loctext4");
            if ("~".equals(getLocText4())) {
                s.addWhere("ele.text4='' OR ele.text4 IS NULL");
            } else if (!"".equals(locText4)) {
                s.addWhere("lower(ele.text4) LIKE " + Util.toSqlString("%" + getLocText4().toLowerCase() + "%"));
            }
        }

        //== Location: Long Text 1 ========================================================================
        if (checkLocationAttributeUsage("longtext1") || !"".equals(locLongtext1)) {
            s.addSelect("ele.longtext1", "loclongtext1");
            if ("~".equals(getLocLongtext1())) {
                s.addWhere("ele.longtext1='' OR ele.longtext1 IS NULL");
            } else if (!"".equals(locLongtext1)) {
                s.addWhere("lower(ele.longtext1) LIKE " + Util.toSqlString("%" + getLocLongtext1().toLowerCase() + "%"));
            }
        }

        //== Location: Long Text 2 ========================================================================
        if (checkLocationAttributeUsage("longtext2") || !"".equals(locLongtext2)) {
            s.addSelect("ele.longtext2", "loclongtext2");
            if ("~".equals(getLocLongtext2())) {
                s.addWhere("ele.longtext2='' OR ele.longtext2 IS NULL");
            } else if (!"".equals(locLongtext2)) {
                s.addWhere("lower(ele.longtext2) LIKE " + Util.toSqlString("%" + getLocLongtext2().toLowerCase() + "%"));
            }
        }

        //== Location: Long Text 3 ========================================================================
        if (checkLocationAttributeUsage("longtext3") || !"".equals(locLongtext3)) {
            s.addSelect("ele.longtext3", "loclongtext3");
            if ("~".equals(getLocLongtext3())) {
                s.addWhere("ele.longtext3='' OR ele.longtext3 IS NULL");
            } else if (!"".equals(locLongtext3)) {
                s.addWhere("lower(ele.longtext3) LIKE " + Util.toSqlString("%" + getLocLongtext3().toLowerCase() + "%"));
            }
        }

        //== Location: Long Text 4 ========================================================================
        if (checkLocationAttributeUsage("longtext4") || !"".equals(locLongtext4)) {
            s.addSelect("ele.longtext4", "loclongtext4");
            if ("~".equals(getLocLongtext4())) {
                s.addWhere("ele.longtext4='' OR ele.longtext4 IS NULL");
            } else if (!"".equals(locLongtext4)) {
                s.addWhere("lower(ele.longtext4) LIKE " + Util.toSqlString("%" + getLocLongtext4().toLowerCase() + "%"));
            }
        }

        //== Location: Boolean 1 ========================================================================
        if (checkLocationAttributeUsage("boolean1") || this.locFlag1.getValue() != ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            // The flag column is read when the attribute is used or a flag value is set; NOTSET
            // falls through the switch and adds no condition.
            s.addSelect("ele.boolean1", "locboolean1");
            switch (this.locFlag1.getValue()) {
                case NO:
                    // NO accepts NULL as well as false, so locations that never had the flag set
                    // count as "no".
                    s.addWhere("ele.boolean1 IS NULL OR NOT ele.boolean1");
                    break;
                case YES:
                    s.addWhere("ele.boolean1");
                    break;
            }
        }

        //== Location: Boolean 2 ========================================================================
        if (checkLocationAttributeUsage("boolean2") || this.locFlag2.getValue() != ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean2", "locboolean2");
            switch (this.locFlag2.getValue()) {
                case NO:
                    s.addWhere("ele.boolean2 IS NULL OR NOT ele.boolean2");
                    break;
                case YES:
                    s.addWhere("ele.boolean2");
                    break;
            }
        }

        //== Location: Boolean 3 ========================================================================
        if (checkLocationAttributeUsage("boolean3") || this.locFlag3.getValue() != ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean3", "locboolean3");
            switch (this.locFlag3.getValue()) {
                case NO:
                    s.addWhere("ele.boolean3 IS NULL OR NOT ele.boolean3");
                    break;
                case YES:
                    s.addWhere("ele.boolean3");
                    break;
            }
        }

        //== Location: Boolean 4 ========================================================================
        if (checkLocationAttributeUsage("boolean4") || this.locFlag4.getValue() != ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET) {
            s.addSelect("ele.boolean4", "locboolean4");
            switch (this.getLocFlag4().getValue()) {
                case NO:
                    s.addWhere("ele.boolean4 IS NULL OR NOT ele.boolean4");
                    break;
                case YES:
                    s.addWhere("ele.boolean4");
                    break;
            }
        }

        //== Location: List 1 ========================================================================
        if (checkLocationAttributeUsage("list1") || !locList1.isEmpty()) {
            // The sort table gives the item order and the language table the term in the element's
            // language, joined on el.lang.
            s.addSelect("ele.idlist1", "list1id");
            s.addLeftJoin("tkeylist1 AS list1tbl0 ON ele.idlist1=list1tbl0.idlist1 ");
            s.addSelect("list1tbl0.list1Sort", "list1sort");
            s.addLeftJoin("tkeylist1Lng AS list1tbl ON ele.idlist1=list1tbl.idlist1 AND list1tbl.lang=el.lang");
            s.addSelect("list1tbl.list1Term", "list1");
            if (!locList1.isEmpty()) {
                // -9 in the list also admits locations without a list item.
                s.addWhere("ele.idlist1 IN " + Util.toSqlString(locList1.getList()) + (locList1.list.contains((long) -9) ? " OR ele.idlist1 IS NULL" : ""));
            }
        }

        //== Location: List 2 ========================================================================
        if (checkLocationAttributeUsage("list2") || !locList2.isEmpty()) {
            s.addSelect("ele.idlist2", "list2id");
            s.addLeftJoin("tkeylist2 AS list2tbl0 ON ele.idlist2=list2tbl0.idlist2");
            s.addSelect("list2tbl0.list2Sort", "list2sort");
            s.addLeftJoin("tkeylist2Lng AS list2tbl ON ele.idlist2=list2tbl.idlist2 AND list2tbl.lang=el.lang");
            s.addSelect("list2tbl.list2Term", "list2");
            if (!getLocList2().isEmpty()) {
                s.addWhere("ele.idlist2 IN " + Util.toSqlString(locList2.getList()) + (locList2.list.contains((long) -9) ? " OR ele.idlist2 IS NULL" : ""));
            }
        }

        //== Location: List 3 ========================================================================
        if (checkLocationAttributeUsage("list3") || !locList3.isEmpty()) {
            s.addSelect("ele.idlist3", "loclist3id");
            s.addLeftJoin("tkeylist3 AS list3tbl0 ON ele.idlist3=list3tbl0.idlist3");
            s.addSelect("list3tbl0.list3Sort", "loclist3sort");
            s.addLeftJoin("tkeylist3Lng AS list3tbl ON ele.idlist3=list3tbl.idlist3 AND list3tbl.lang=el.lang");
            s.addSelect("list3tbl.list3Term", "loclist3");
            if (!getLocList3().isEmpty()) {
                s.addWhere("ele.idlist3 IN " + Util.toSqlString(locList3.getList()) + (locList3.list.contains((long) -9) ? " OR ele.idlist3 IS NULL" : ""));
            }
        }

        //== Location: List 4 ========================================================================
        if (checkLocationAttributeUsage("list4") || !locList4.isEmpty()) {
            s.addSelect("ele.idlist4", "loclist4id");
            s.addLeftJoin("tkeylist4 AS list4tbl0 ON ele.idlist4=list4tbl0.idlist4");
            s.addSelect("list4tbl0.list4Sort", "loclist4sort");
            s.addLeftJoin("tkeylist4Lng AS list4tbl ON ele.idlist4=list4tbl.idlist4 AND list4tbl.lang=el.lang");
            s.addSelect("list4tbl.list4Term", "loclist4");
            if (!getLocList4().isEmpty()) {
                s.addWhere("ele.idlist4 IN " + Util.toSqlString(locList4.getList()) + (locList4.list.contains((long) -9) ? " OR ele.idlist4 IS NULL" : ""));
            }
        }

        //== Location: Date 1 ========================================================================
        if (checkLocationAttributeUsage("date1")) {
            s.addSelect("ele.date1", "locdate1");
            locDate1.addWhere(s, "ele.date1");
        }

        //== Location: Date 2 ========================================================================
        if (checkLocationAttributeUsage("date2")) {
            s.addSelect("ele.date2", "locdate2");
            locDate2.addWhere(s, "ele.date2");
        }

        //== Location: Date 3 ========================================================================
        if (checkLocationAttributeUsage("date3")) {
            s.addSelect("ele.date3", "locdate3");
            locDate3.addWhere(s, "ele.date3");
        }

        //== Location: Date 4 ========================================================================
        if (checkLocationAttributeUsage("date4")) {
            s.addSelect("ele.date4", "locdate4");
            locDate4.addWhere(s, "ele.date4");
        }

        //== Location: gps ========================================================================
        if (checkLocationAttributeUsage("gps")) {
            s.addSelect("ele.gps", "locgps");
        }

        //== Observations ==================
        s.addSelectRelationId(loc.getAttribute("observations"));
        s.addLeftJoin("tdtaEleObservation AS observation ON observation.idelement=observationsrel.elementTo");
        s.addLeftJoin("tdtaElement AS observationelement ON observationelement.idelement=observationsrel.elementTo");
        s.addSelect("observation.templateid", "observationtemplateid");
        s.addSelect("observation.idelement", "observationid");

        String obsIdsWhere = null;
        String locIdsWhere = null;
        // One id is compared with "=" and several with IN; an empty list adds no condition.
        if (getObservationIds().size() == 1) {
            obsIdsWhere = "observation.idelement = " + getObservationIds().get(0);
            withObservationCondition = true;
        } else if (getObservationIds().size() > 1) {
            obsIdsWhere = "observation.idelement IN " + Util.toSqlString(getObservationIds());
            withObservationCondition = true;
        }
        if (getLocationIds().size() == 1) {
            locIdsWhere = "e.idelement = " + getLocationIds().get(0);
        } else if (getLocationIds().size() > 1) {
            locIdsWhere = "e.idelement IN " + Util.toSqlString(getLocationIds());
        }

        // With both lists set, a row passes when its observation or its location is listed: listed
        // observations plus every row of the listed locations.
        if (obsIdsWhere != null && locIdsWhere != null) {
            s.addWhere("(" + obsIdsWhere + " OR " + locIdsWhere + ")");
        } else if (obsIdsWhere != null) {
            s.addWhere(obsIdsWhere);
        } else if (locIdsWhere != null) {
            s.addWhere(locIdsWhere);
        }

        // getFilteredLocations and getFilteredElements read this column to tell deleted
        // observations apart.
        s.addSelect("observationelement.deleted", "observationdeleted");
    
        // With emptyLocations false, rows without an observation drop out, so locations without
        // observations vanish.
        if (!emptyLocations) {
            s.addWhere("observationelement.idelement IS NOT NULL");
        }
    
        // Observation searches, and searches restricted to explicit observation ids, exclude
        // deleted observations; otherwise their rows stay so the location list can still show the
        // location and skip the observation itself.
        if (searchForObservations || withObservationCondition) {
            s.addWhere("observationelement.deleted IS NULL or NOT observationelement.deleted");
        }

        //== Observation Type ==================
        s.addLeftJoin("tkeyObstype AS obstypetbl0 ON observation.idType=obstypetbl0.idObstype");
        s.addLeftJoin("tkeyObstypeLng AS obstypetbl ON observation.idType=obstypetbl.idObstype AND obstypetbl.lang=el.lang");
        s.addSelect("observation.idtype", "idtype");
        s.addSelect("observation.idtype", "typeid");
        s.addSelect("obstypetbl0.obstypesort", "typesort");
        s.addSelect("obstypetbl.obstypeterm", "type");
        // This list has no -9 "none" handling, unlike the other list filters.
        if (!getObsRealType().isEmpty()) {
            s.addWhere("observation.idtype IN " + Util.toSqlString(getObsRealType().getList()));
            withObservationCondition = true;
        }

        s.addSelect("observation.number", "observationnumber");
        // Appends the observation number to the location number, for example "A12b.3"; a missing
        // observation number becomes 0.
        s.addSelect(
                (usePrefix ? "IFNULL(ele.prenumber,'') || " : "") + "IFNULL(ele.number,0)" + (useSuffix ? "|| IFNULL(ele.postnumber,'') " : "") + " || '.' || IFNULL(observation.number,0)",
                "fullnumber"); // e / o number
        s.addSelect("observation.title", "observationtitle");
        s.addSelect("observation.description", "observationdescription");
        s.addSelect("observation.measure", "measure");
        if ("~".equals(getObsTitle())) {
            s.addWhere("observation.title='' OR observation.title IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsTitle())) {
            s.addWhere("lower(observation.title) LIKE " + Util.toSqlString("%" + getObsTitle().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        // The free text searches title and description, while the title filter above looks at the
        // title only; both can be set at once.
        if ("~".equals(getObsTextFilter())) {
            s.addWhere("observation.title='' OR observation.title IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsTextFilter())) {
            s.addWhere("lower(observation.title) LIKE " + Util.toSqlString("%" + getObsTextFilter().toLowerCase() + "%")
                    + " OR lower(observation.description) LIKE " + Util.toSqlString("%" + getObsTextFilter().toLowerCase() + "%"));
            withObservationCondition = true;
        }

        s.addSelect("observation.duedate", "duedate");
        s.addSelect("observation.repeatcount", "repeatcount");
        s.addSelect("observation.idrepeat", "idrepeat");
        s.addSelect("observation.referencedate", "referencedate");
        s.addSelect("observation.creationdate", "creationdate");
        // Due date is inclusive and compared as an SQL date string formatted in the project's time
        // zone.
        if (getDuedate() != null) {
            s.addWhere("observation.duedate <= '" + Util.formatDate(getDuedate(), Util.DATE_SQL, project.getTimeZone()) + "'");
            withObservationCondition = true;
        }
        s.addSelect("observation.donedate", "donedate");
        s.addSelect("observation.done", "done");

        // Wenn kein Status gesetzt ist: Beobachtungen bleiben unbeeinflusst
        if (getStatus() == STATUS_OPEN) {
            s.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done");
            s.addWhere("observation.idtype=1 OR observation.idtype=4");
            withObservationCondition = true;
        } else {
            // STATUS_OPEN_CHECK also admits type 2 rows whether done or not, and STATUS_OPEN_INFO
            // does the same for type 3; STATUS_DONE keeps done observations of types 1 and 4.
            if (getStatus() == STATUS_OPEN_CHECK) {
                s.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done OR observation.idtype=2");
                s.addWhere("observation.idtype=1 OR observation.idtype=4 OR observation.idtype=2");
                withObservationCondition = true;
            } else {
                if (getStatus() == STATUS_OPEN_INFO) {
                    s.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done OR observation.idtype=3");
                    s.addWhere("observation.idtype=1 OR observation.idtype=4 OR observation.idtype=3");
                    withObservationCondition = true;
                } else {
                    if (getStatus() == STATUS_DONE) {
                        s.addWhere("observation.done");
                        s.addWhere("observation.idtype=1 OR observation.idtype=4");
                        withObservationCondition = true;
                    }
                }
            }
        }

        int hideDoneTaskOption = app.getSettings().getDisplayHideDoneTask();
        // The hide-done setting applies only without an event period and with a status other than
        // open or done, since those two already decide on done. Done observations of types 2 and 3
        // stay; in the location list, locations marked showalways pass as well.
        if (hideDoneTaskOption > 0 && !applyEventPeriod && getStatus() != STATUS_OPEN && getStatus() != STATUS_DONE) {
            // hide done observations
            String whereHideDone = (searchForObservations ? "" : "ele.showalways OR ")
                    + "observation.done IS NULL OR NOT observation.done OR observation.idtype IN (" + 3 + "," + 2 + ") ";

            // Option 2 also shows done observations from the history of the chosen events, or of
            // the selected event when none is chosen and the filter is not for a report.
            if (hideDoneTaskOption == 2) {
                // additionally show done observations that are in the history of the filtered or current event
                if (!eventId.isEmpty()) {
                    s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    whereHideDone += " OR (historyrel.elementFrom IN (SELECT elementFrom FROM tdtaRelation WHERE elementTo IN " + Util.toSqlString(eventId.list) + " AND relationcode='historyevent'))";
                } else if (!filterForReport && currentEventId >= 0) {
                    s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    whereHideDone += " OR (historyrel.elementFrom IN (SELECT elementFrom FROM tdtaRelation WHERE elementTo = " + currentEventId + " AND relationcode='historyevent'))";
                }

            }
            s.addWhere(whereHideDone);
        }

        s.addSelect("observation.editor", "editor");
        s.addSelect("observation.quantity", "quantity");
        // The amount is matched as text, so "5" also matches "15" and "50".
        if ("~".equals(getObsAmount())) {
            s.addWhere("observation.quantity='' OR observation.quantity IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsAmount())) {
            s.addWhere("lower(observation.quantity) LIKE " + Util.toSqlString("%" + getObsAmount().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.hasimage", "hasimage");
        s.addSelect("observation.hasaudio", "hasaudio");
        s.addSelect("observation.rpz", "risk");
        // "~" asks for observations without a risk value; other text is parsed below.
        if ("~".equals(getObsRisk())) {
            s.addWhere("observation.rpz IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsRisk())) {
            String r = getObsRisk();
            // Text containing ';' adds no risk condition.
            if (r.indexOf(";") < 0) { // This is a number.. but with >,<,- operator
                String riskWhere = null;
                if (r.startsWith(">=")) {
                    String v = toSqlNumber(r.substring(2));
                    riskWhere = (v == null ? null : "observation.rpz >= " + v);
                } else if (r.startsWith(">")) {
                    String v = toSqlNumber(r.substring(1));
                    riskWhere = (v == null ? null : "observation.rpz > " + v);
                } else if (r.startsWith("<=")) {
                    String v = toSqlNumber(r.substring(2));
                    riskWhere = (v == null ? null : "observation.rpz <= " + v);
                } else if (r.startsWith("<")) {
                    String v = toSqlNumber(r.substring(1));
                    riskWhere = (v == null ? null : "observation.rpz < " + v);
                } else if (r.startsWith("-")) {
                    // A leading dash is an upper bound, so "-7" means rpz <= 7 and a negative risk
                    // value cannot be entered.
                    String v = toSqlNumber(r.substring(1));
                    riskWhere = (v == null ? null : "observation.rpz <= " + v);
                } else if (r.endsWith("-")) {
                    // The text before the trailing dash is the lower bound: "7-" gives rpz >= 7.
                    String v = toSqlNumber(r.substring(0, r.indexOf("-")));
                    riskWhere = (v == null ? null : "observation.rpz >= " + v);
                } else if (r.indexOf("-") > 0) {
                    // "3-7" gives rpz >= 3 AND rpz <= 7; if either side is not a number, no
                    // condition is added.
                    String rs[] = r.split("-");
                    String v0 = toSqlNumber(rs[0]);
                    String v1 = (rs.length > 1 ? toSqlNumber(rs[1]) : null);
                    riskWhere = (v0 == null || v1 == null ? null : "observation.rpz >= " + v0 + " AND observation.rpz <= " + v1);
                } else {
                    String v = toSqlNumber(r);
                    riskWhere = (v == null ? null : "observation.rpz = " + v);
                }
                if (riskWhere != null) {
                    s.addWhere(riskWhere);
                }
                // Marked even when the value did not parse and no condition was added.
                withObservationCondition = true;
            }
        }

        //== Company ========================================================================
        s.addLeftJoin("tdtaRelation AS contactrel ON (observation.idelement=contactrel.elementFrom AND contactrel.relationcode='observationcompany') ");
        s.addLeftJoin("tdtaElement AS contacte ON contactrel.elementTo=contacte.idelement");
        s.addLeftJoin("tdtaEleCompany AS contact ON contactrel.elementTo=contact.idelement");
        s.addSelect("contact.idelement", "idcontact");
        s.addSelect("contact.name", "contact");
        s.addSelect("contacte.uuid", "contactuuid");
        s.addSelect("contact.name", "contactname");
        s.addSelect("contact.email", "contactemail");
        s.addSelect("contact.tel", "contacttel");
        // -9 also admits observations with no company.
        if (!companyId.isEmpty()) {
            s.addWhere("contact.idelement IN " + Util.toSqlString(companyId.getList()) + (companyId.list.contains((long) -9) ? " OR contact.idelement IS NULL" : ""));
            withObservationCondition = true;
        }

        // The observation text fields code, freetext1 to 3 and langtext1 to 2 all follow the "~",
        // empty and substring rules.
        s.addSelect("observation.code", "code");
        if ("~".equals(getObsCode())) {
            s.addWhere("observation.code='' OR observation.code IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsCode())) {
            s.addWhere("lower(observation.code) LIKE " + Util.toSqlString("%" + getObsCode().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.freetext1", "freetext1");
        if ("~".equals(getObsFreetext1())) {
            s.addWhere("observation.freetext1='' OR observation.freetext1 IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsFreetext1())) {
            s.addWhere("lower(observation.freetext1) LIKE " + Util.toSqlString("%" + getObsFreetext1().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.freetext2", "freetext2");
        if ("~".equals(getObsFreetext2())) {
            s.addWhere("observation.freetext2='' OR observation.freetext2 IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsFreetext2())) {
            s.addWhere("lower(observation.freetext2) LIKE " + Util.toSqlString("%" + getObsFreetext2().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.freetext3", "freetext3");
        if ("~".equals(getObsFreetext3())) {
            s.addWhere("observation.freetext3='' OR observation.freetext3 IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsFreetext3())) {
            s.addWhere("lower(observation.freetext3) LIKE " + Util.toSqlString("%" + getObsFreetext3().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.langtext1", "langtext1");
        if ("~".equals(getObsLangtext1())) {
            s.addWhere("observation.langtext1='' OR observation.langtext1 IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsLangtext1())) {
            s.addWhere("lower(observation.langtext1) LIKE " + Util.toSqlString("%" + getObsLangtext1().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.langtext2", "langtext2");
        if ("~".equals(getObsLangtext2())) {
            s.addWhere("observation.langtext2='' OR observation.langtext2 IS NULL");
            withObservationCondition = true;
        } else if (!"".equals(getObsLangtext2())) {
            s.addWhere("lower(observation.langtext2) LIKE " + Util.toSqlString("%" + getObsLangtext2().toLowerCase() + "%"));
            withObservationCondition = true;
        }
        s.addSelect("observation.float1", "float1");
        s.addSelect("observation.float2", "float2");
        s.addSelect("observation.float3", "float3");
        s.addSelect("observation.float4", "float4");

        //== Observation Type ==================
        s.addLeftJoin("tkeyObservationtype AS observationtypetbl0 ON observation.idObservationtype=observationtypetbl0.idObservationtype");
        s.addSelect("observationtypetbl0.observationtypeSort", "observationtypesort");
        s.addSelect("observationtypetbl0.idobservationtype", "observationtypeid");
        s.addLeftJoin("tkeyObservationtypeLng AS observationtypetbl ON observation.idObservationtype=observationtypetbl.idObservationtype AND observationtypetbl.lang=el.lang");
        s.addSelect("observationtypetbl.observationtypeTerm", "observationtype");
        if (!getObsType().isEmpty()) {
            s.addWhere("observation.idobservationtype IN " + Util.toSqlString(getObsType().getList()) + (getObsType().list.contains((long) -9) ? " OR observation.idobservationtype IS NULL" : ""));
            withObservationCondition = true;
        }

        //== Priority ==================
        s.addLeftJoin("tkeypriority AS prioritytbl0 ON observation.idpriority=prioritytbl0.idpriority");
        s.addSelect("prioritytbl0.prioritySort", "prioritysort");
        s.addSelect("prioritytbl0.idpriority", "priorityid");
        s.addLeftJoin("tkeypriorityLng AS prioritytbl ON observation.idpriority=prioritytbl.idpriority AND prioritytbl.lang=el.lang");
        s.addSelect("prioritytbl.priorityTerm", "priority");
        if (!getPriority().isEmpty()) {
            s.addWhere("observation.idpriority IN " + Util.toSqlString(getPriority().getList()) + (getPriority().list.contains((long) -9) ? " OR observation.idpriority IS NULL" : ""));
            withObservationCondition = true;
        }

        //== Topic ==================
        s.addLeftJoin("tkeytopic AS topictbl0 ON observation.idtopic=topictbl0.idtopic");
        s.addSelect("topictbl0.topicSort", "topicsort");
        s.addSelect("topictbl0.idtopic", "topicid");
        s.addLeftJoin("tkeytopicLng AS topictbl ON observation.idtopic=topictbl.idtopic AND topictbl.lang=el.lang");
        s.addSelect("topictbl.topicTerm", "topic");
        if (!getTopic().isEmpty()) {
            s.addWhere("observation.idtopic IN " + Util.toSqlString(getTopic().getList()) + (getTopic().list.contains((long) -9) ? " OR observation.idtopic IS NULL" : ""));
            withObservationCondition = true;
        }

        // The chosen eventOption decides how observations relate to the selected events; all of
        // them restrict observations.
        if (!eventIds.isEmpty()) {
            String eventWhere = null;
            String ids = Util.toSqlString(eventIds);

            switch (eventOption) {
                // die Beobachtungen, die in der Historie des Termins stehen
                case 0: {
                    // Option 0: observations with a history entry whose history element is linked
                    // to one of the events.
                    s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    eventWhere = "(historyrel.elementFrom IN (SELECT elementFrom FROM tdtaRelation WHERE elementTo IN " + ids + " AND relationcode='historyevent') )";
                    break;
                }
                // alle, ausgenommen jene, die in der Historie des Termins stehen
                case 1: {
                    // Option 1: every observation not found in the history of any of the events.
                    eventWhere = "observation.idelement NOT IN (SELECT r2.elementto FROM tdtaRelation AS r1 INNER JOIN tdtaRelation AS r2 ON (r1.elementFrom=r2.elementFrom) WHERE r1.elementTo IN " + ids + " AND r1.relationcode='historyevent' AND r2.relationcode='historyobservation')";
                    break;
                }
                // nur die, die am selben Tag des Termins erstellt wurden
                case 2: {
                    // Option 2: observations created on the date of any selected event, one OR-ed
                    // comparison per event.
                    StringBuilder eventsql = new StringBuilder();
                    boolean eventsqlfirst = true;
                    for (long eventid : eventIds) {
                        // The event date is read as the stored string and compared with
                        // creationdate as text.
                        String dtStr = project.getDatastorage().getElementAttribute(eventid, "date");
                        if (!eventsqlfirst) {
                            eventsql.append(" OR ");
                        }
                        eventsql.append("observation.creationdate = " + Util.toSqlString(dtStr) + " ");
                        eventsqlfirst = false;
                    }
                    if (!eventsqlfirst) {
                        eventWhere = "(" + eventsql.toString() + ") ";
                    }
                    break;
                }
                // vom Termin geplante Beobachtungen, ausgenommen jene, die in der Historie des Termins stehen
                case 3: {
                    // Option 3: observations the events planned that are not yet in their history.
                    s.addLeftJoin("tdtaRelation AS plannedforrel ON (observation.idelement=plannedforrel.elementTo AND plannedforrel.relationcode='plannedobservations') ");

                    eventWhere = "(observation.idelement NOT IN (SELECT r2.elementto FROM tdtaRelation AS r1 INNER JOIN tdtaRelation AS r2 ON (r1.elementFrom=r2.elementFrom) WHERE r1.elementTo IN " + ids + " AND r1.relationcode='historyevent' AND r2.relationcode='historyobservation') ";
                    eventWhere += " AND plannedforrel.elementFrom IN " + ids + ")";
                    break;
                }
                // alle vom Termin für die Zukunft geplanten Beobachtungen
                case 4: {
                    // Option 4: every observation the events planned, whether or not it is in
                    // their history.
                    s.addLeftJoin("tdtaRelation AS plannedforrel ON (observation.idelement=plannedforrel.elementTo AND plannedforrel.relationcode='plannedobservations') ");
                    eventWhere = "plannedforrel.elementFrom IN " + ids + " ";
                    break;
                }
            }
            // Added as one condition for the chosen option.
            s.addWhere(eventWhere);
            withObservationCondition = true;
        }

        // filter by "historyelement" between specific date range:
        String eventSubSql = null;
        // Period filter: keeps observations whose history entry belongs to an event dated within
        // the range, both bounds inclusive, formatted in the project's time zone.
        if (eventFromDate != null || eventUntilDate != null) {
            eventSubSql = "SELECT idelement FROM tdtaEleEvent WHERE ";
            if (eventFromDate != null) {
                eventSubSql += "date >= '" + Util.formatDate(eventFromDate, Util.DATE_SQL, project.getTimeZone()) + "'";
            }
            if (eventUntilDate != null) {
                if (eventFromDate != null) {
                    eventSubSql += " AND ";
                }
                eventSubSql += "date <= '" + Util.formatDate(eventUntilDate, Util.DATE_SQL, project.getTimeZone()) + "'";
            }
            // The same historyrel alias is also used by the hide-done rule and event option 0.
            s.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
            s.addWhere("historyrel.elementFrom IN ("
                    + "SELECT elementFrom FROM tdtaRelation "
                    + "WHERE elementTo IN (" + eventSubSql + ") "
                    + "AND relationcode='historyevent')");
            withObservationCondition = true;
        }

        // Default order is prefix, number, suffix, then observation number; callers may replace it
        // through setSort.
        s.setSort((app.getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "")
                + "ele.number,"
                + (app.getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "")
                + "observation.number");

        return s;
    }

    /**
     * Returns the plain decimal form of a number, or null when the text is not a number: " 1.50 "
     * gives "1.50" and "1e3" gives "1000".
     */
    private static String toSqlNumber(String value) {
        try {
            // trim allows spaces around the operator, as in ">= 5"; null input is not caught here.
            return new BigDecimal(value.trim()).toPlainString();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Runs the location search without caching and returns every row, including rows of deleted
     * observations, with observationid removed from them.
     */
    public synchronized List<DataRecord> getFilteredElements(String sort, String where) {
        if (!project.isOpen()) {
            return new ArrayList<DataRecord>();
        }
        long performanceMillis = (new Date()).getTime();
        CmsSqlSearch s = getSearchLocation(false);
        if (sort != null) {
            // "locnumber" is expanded to the real sort columns, since the concatenated number
            // would sort as text.
            if ("locnumber".equalsIgnoreCase(sort)) {
                sort = (app.getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "")
                        + "ele.number,"
                        + (app.getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "")
                        + "observation.number";
            }
            s.setSort(sort);
        }
        if (where != null) {
            s.addWhere(where);
        }
        SearchResult search = s.search();
        List<DataRecord> recs = search.getResult();

        ArrayList<DataRecord> result = new ArrayList<DataRecord>();

        for (DataRecord rec : recs) {
            // Removing observationid makes a row of a deleted observation look like a
            // location-only row to callers.
            if (rec.getBoolean("observationdeleted")) {
                rec.deleteColumn("observationid");
            }
            result.add(rec);
        }

        s.getSql();

        project.getLogger().finer("PERFORMANCE: " + ((new Date()).getTime() - performanceMillis) + " ms,  getFilteredLocation(" + sort + ")");
        return result;
    }

    /**
     * Reuses the remembered sort with no where, so it hits the cache only when the remembered
     * where is also null.
     */
    public List<DataRecord> getFilteredLocations() {
        return getFilteredLocations(previousLocationSort, null, true);
    }

    /**
     * Returns one record per location, in search order, with observation count and colour level
     * added. remember decides whether the sort, the where and the list become the cache.
     */
    public synchronized List<DataRecord> getFilteredLocations(String sort, String where, boolean remember) {
        if (!project.isOpen()) {
            return new ArrayList<DataRecord>();
        }

        // A cache hit needs the same sort and where as the remembered pair; a call with remember
        // false can also be served from that cache.
        if (filteredLocationRecords != null) {
            boolean sortEqual = ((sort == null && previousLocationSort == null)
                    || ((sort != null) && sort.equals(previousLocationSort)));
            boolean whereEqual = ((where == null && previousLocationWhere == null)
                    || ((where != null) && where.equals(previousLocationWhere)));
            if (sortEqual && whereEqual) { // just use the previously generated filtered data set
                project.getLogger().finer("Using previously generated list for filtered locations");
                return filteredLocationRecords;
            }
        }

        // The keys are updated before the search, so the list built below is cached under them.
        if (remember) {
            previousLocationSort = sort;
            previousLocationWhere = where;
        }

        long performanceMillis = (new Date()).getTime();
        CmsSqlSearch s = getSearchLocation(false);
        if (sort != null) {
            if ("locnumber".equalsIgnoreCase(sort)) {
                sort = (app.getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "")
                        + "ele.number,"
                        + (app.getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "")
                        + "observation.number";
            }
            s.setSort(sort);
        }
        if (where != null) {
            s.addWhere(where);
        }
        SearchResult search = s.search();
        List<DataRecord> recs = search.getResult();

        s.getSql();

        project.getLogger().finer("PERFORMANCE: " + ((new Date()).getTime() - performanceMillis) + " ms,  getFilteredLocation(" + sort + ")");

        // A call that is not remembered must leave the cache of the remembered pair in place.
        ArrayList<DataRecord> keptRecords = (remember ? null : filteredLocationRecords);
        // A fresh list is built even when remember is false; the old one is restored at the end in
        // that case.
        filteredLocationRecords = new ArrayList<DataRecord>();
        ArrayList<Long> ids = new ArrayList<>();

        // eleIndex maps a location id to its record's position in the result; obsCount counts the
        // observations found for it.
        Map<Long, Integer> eleIndex = new HashMap<>();
        Map<Long, Integer> obsCount = new HashMap<>();

        long idObs = -1;

        // Due is judged against the appointment info date, overdue against the selected event's
        // date.
        Date refDateDue = ThemisApplication.getInstance().getAppointmentInfoDate();
        CmsEvent ev = ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEvent();
        // Without a selected event, overdue is judged against the current time.
        Date refdateOverdue = (ev == null ? new Date() : ev.getDateAttribute("date").getDate());

        // The colour option is read once per call and decides how each observation is scored
        // below.
        ColorOption co = app.getSettings().getDisplayColorOption();

        for (DataRecord rec : recs) {

            long idLoc = rec.getLong("meta_id");
            idObs = rec.getLong("observationid", -1L);
            // The first row of a location becomes its record; later rows of the same location only
            // add to that record.
            if (!ids.contains(idLoc)) {
                filteredLocationRecords.add(rec);
                eleIndex.put(idLoc, ids.size());
                ids.add(idLoc);
                obsCount.put(idLoc, 0);
            }
            // Deleted observations are neither counted nor coloured, but their location has
            // already been listed above.
            if (rec.getBoolean("observationdeleted")) {
                continue;
            }

            Integer colorlevel = -1;

            // A row without an observation (id -1) leaves the count and colour untouched.
            if (idObs >= 0) {
                obsCount.put(idLoc, obsCount.get(idLoc) + 1);
                filteredLocationRecords.get(eleIndex.get(idLoc)).add("hasObservation", "true");

                // Farbe generieren
                // --------------------------------------------------------------
                switch (co.getMethod()) {
                    // In URGENCY mode an observation without a due date counts as due but not
                    // overdue, and isControlled is passed as false.
                    case URGGENCY:
                        boolean isControlled = false;
                        boolean isDone = rec.getBoolean("done", false);
                        Date dt = rec.getDate("duedate", null, project.getTimeZone());
                        // A due date before the reference date is due; for example, due the day
                        // before the appointment info date gives isDue true.
                        boolean isDue = ((dt == null) ? true : dt.before(refDateDue));
                        boolean isOverdue = (dt == null) ? false : !dt.after(refdateOverdue);
                        int type = rec.getInt("idtype", 1);

                        colorlevel = ThemisColors.getObservationColorLevel(type, isControlled, isDone, isDue, isOverdue);
                        break;

                    case STATUS:
                        isDone = rec.getBoolean("done", false);
                        // Not done scores 2 and done 1, so one open observation is enough to give
                        // the location the open colour.
                        colorlevel = (isDone ? 1 : 2);  // DONE : less value, NOT DONE : higher value
                        break;

                    case ATTRIBUTE:
                        // The attribute's sort column is read: an attribute whose SQL code is
                        // "priority" reads the "prioritysort" column that getSearchLocation
                        // selects.
                        String sqlselect = co.getAttribute().getSqlCode();
                        colorlevel = rec.getInt(sqlselect + "sort");
                        break;
                }

                // Keeps the highest level found for a location: levels 1 then 2 store 2, taking
                // colours from the second row, and -1 is never stored because the default is 0.
                if ((colorlevel != null)
                        && (filteredLocationRecords.get(eleIndex.get(idLoc)).getInt("colorlevel", 0) < colorlevel)) {
                    filteredLocationRecords.get(eleIndex.get(idLoc)).add("colorlevel", Integer.toString(colorlevel));
                    // Setze gleich ganze Zeile auf eingestellte Farben
                    Integer bgcolor = co.getColor(rec);
                    // A null background colour leaves the earlier colours of the record in place.
                    if (bgcolor != null) {
                        filteredLocationRecords.get(eleIndex.get(idLoc)).add("colorbackground", Integer.toString(bgcolor));
                        filteredLocationRecords.get(eleIndex.get(idLoc)).add("colorforeground", Integer.toString(ColorOption.getForegroundColor(bgcolor)));
                    }
                }
                // --------------------------------------------------------------
            }

        }

        // Every listed location gets a count, "0" when no non-deleted observation was found.
        for (Map.Entry<Long, Integer> e : obsCount.entrySet()) {
            filteredLocationRecords.get(eleIndex.get(e.getKey())).add("numObservations", e.getValue() + "");
        }

        // A non-remembered call returns its own list and puts the remembered list back in the
        // cache.
        if (!remember) {
            ArrayList<DataRecord> result = filteredLocationRecords;
            filteredLocationRecords = keptRecords;
            return result;
        }
        return filteredLocationRecords;
    }

    /**
     * Reuses the remembered sort and where, so it returns the cached list when there is one.
     */
    public List<DataRecord> getFilteredObservations() {
        return getFilteredObservations(previousObservationSort, previousObservationWhere);
    }

    public synchronized List<DataRecord> getFilteredObservations(String sort, String where) {
        return getFilteredObservations(sort, where, true);
    }

    /**
     * Same caching scheme as the location list, but the rows are kept one per observation.
     */
    public synchronized List<DataRecord> getFilteredObservations(String sort, String where, boolean remember) {
        if (!project.isOpen()) {
            return new ArrayList<DataRecord>();
        }

        // As with locations, a call with remember false can be answered from the cache of the
        // remembered pair.
        if (filteredObservationRecords != null) {
            boolean sortEqual = ((sort == null && previousObservationSort == null)
                    || ((sort != null) && sort.equals(previousObservationSort)));
            boolean whereEqual = ((where == null && previousObservationWhere == null)
                    || ((where != null) && where.equals(previousObservationWhere)));
            if (sortEqual && whereEqual) { // just use the previously generated filtered data set
                project.getLogger().finer("Using previously generated list for filtered observations");
                return filteredObservationRecords;
            }
        }

        // The keys are set before the search, so a call with remember false leaves them as they
        // were.
        if (remember) {
            previousObservationSort = sort;
            previousObservationWhere = where;
        }

        CmsSqlSearch s2 = getSearchLocation(true);
        if (sort != null) {
            s2.setSort(sort);
        }

        if (where != null) {
            s2.addWhere(where);
        }

        List<DataRecord> resultTotal = s2.search().getResult();

        s2.getSql();

        ArrayList<DataRecord> result = new ArrayList<DataRecord>();
        // Rows without an observation, such as empty locations, are dropped.
        resultTotal.stream().filter((rec) -> (!rec.isEmpty("observationid")))
                .forEach((rec) -> {
                    result.add(rec);
                });
        
        // The list is cached only when remembered; otherwise the earlier cache stays as it was.
        if (remember) {
            filteredObservationRecords = result;
        }
        return result;
    }

    public List<DataRecord> getSelectedObservations() {
        return getSelectedObservations(null);
    }

    /**
     * Restricts to the observations selected in the selection manager. The where is remembered, so
     * later calls without arguments keep returning this restricted list until another where is
     * passed.
     */
    public List<DataRecord> getSelectedObservations(String sort) {
        // WHERE
        String wherestring = "observationelement.idelement in "
                + Util.toSqlString(app.getProject().getSelectionManager().getSelectedObservationIds());
        return getFilteredObservations(sort, wherestring);
    }

    /**
     * Creates a list of filtered observation IDs specifically for selected
     * observation elements
     */
    public ArrayList<Long> getSelectedObservationIds(String sort) {
        // WHERE
        String wherestring = "observationelement.idelement in "
                + Util.toSqlString(app.getProject().getSelectionManager().getSelectedObservationIds());
        // Remembers the selection where just like getSelectedObservations, since it calls
        // getFilteredObservations with remember on.
        return getFilteredObservationIds(sort, wherestring);
    }

    /**
     * Uses the remembered sort and where, so it matches the ids of the cached list.
     */
    public ArrayList<Long> getFilteredObservationIds() {
        return getFilteredObservationIds(previousObservationSort, previousObservationWhere);
    }

    /**
     * Keeps the remembered sort but replaces the where, which then becomes the remembered one.
     */
    public ArrayList<Long> getFilteredObservationIds(String where) {
        return getFilteredObservationIds(previousObservationSort, where);
    }

    /**
     * Ids come from getFilteredObservations and keep its order; only ids above 0 are taken.
     */
    public ArrayList<Long> getFilteredObservationIds(String sort, String where) {
        ArrayList<Long> result = new ArrayList<>();
        List<DataRecord> recs = getFilteredObservations(sort, where);
        for (DataRecord rec : recs) {
            // Rows whose id is not above 0 are left out.
            if (rec.getLong("observationid") > 0) {
                result.add(rec.getLong("observationid"));
            }
        }
        return result;
    }

    /**
     * Uses the remembered location sort and where and remembers the result.
     */
    public ArrayList<Long> getFilteredLocationIds() {
        return this.getFilteredLocationIds(previousLocationSort, previousLocationWhere, true);
    }

    /**
     * One id per location, in the order of getFilteredLocations.
     */
    public ArrayList<Long> getFilteredLocationIds(String sort, String where, boolean remember) {
        ArrayList<Long> result = new ArrayList<>();
        List<DataRecord> recs = getFilteredLocations(sort, where, remember);
        for (DataRecord rec : recs) {
            result.add(rec.getLong("meta_id"));
        }
        return result;
    }

    public long getNextFilteredObservationId(long currentId) {
        return this.getNextFilteredObservationId(currentId, 1);
    }

    public long getPreviousFilteredObservationId(long currentId) {
        return this.getNextFilteredObservationId(currentId, -1);
    }

    /**
     * Walks the filtered observations from the current one in the given
     * direction, wrapping around, and returns the next valid id or -1.
     */
    private long getNextFilteredObservationId(long currentId, int step) {
        // Walks the list for the remembered sort and where; an id missing from it returns -1.
        List<DataRecord> recs = getFilteredObservations();
        // Ist die Beobachtung drinnen?
        for (int ii = 0; ii < recs.size(); ii++) {
            long recId = recs.get(ii).getLong("observationid");
            if (recId == currentId) {
                // Wraps at either end: with four records and the current one at index 3, step 1
                // goes on to index 0, and at index 0 step -1 goes on to index 3.
                int idx = ii + step;
                // With a single record the wrap lands on the current one, and its own id is
                // returned.
                while (idx != ii) {
                    if (idx == recs.size()) {
                        idx = 0;
                    } else if (idx < 0) {
                        idx = recs.size() - 1;
                    }

                    long newId = recs.get(idx).getLong("observationid");
                    // Records with an id not above 0 are stepped over.
                    if (newId > 0) {
                        return newId;
                    }

                    idx += step;
                }
            }
        }
        // Reached when the current id is not in the list, or when the walk came back round without
        // finding another valid id.
        return -1;
    }

    /**
     * Refreshes the remembered location list first, then steps one forward from the current
     * location, wrapping to the first after the last.
     */
    public long getNextFilteredLocationId(long currentId) {
        // get current list of filtered locations
        List<Long> ids = getFilteredLocationIds();

        // Walks filteredLocationRecords, which the call above has just filled for the remembered
        // sort and where.
        for (int ii = 0; ii < filteredLocationRecords.size(); ii++) {
            long recId = filteredLocationRecords.get(ii).getLong("meta_id");
            if (recId == currentId) {
                int idx = ii + 1;
                // The last location wraps to the first.
                if (idx == filteredLocationRecords.size()) {
                    idx = 0;
                }
                return filteredLocationRecords.get(idx).getLong("meta_id");
            }
        }

        // if not even the current id has been found: start from beginning on list
        // of filtered ids
        if (ids.isEmpty()) {
            // With no filtered locations at all, -1 is returned.
            return -1;
        }
        // An id not in the list falls back to the first location.
        int idx = ids.indexOf(currentId);
        if (idx < 0) {
            return ids.get(0);
        }
        if (idx == (ids.size() - 1)) {
            return ids.get(0);
        } else {
            return ids.get(idx + 1);
        }
    }

    /**
     * Uses the remembered observation sort and where, but runs the uncached element search.
     */
    public ArrayList<Long> getFilteredElementIds() {
        return getFilteredElementIds(previousObservationSort, previousObservationWhere);
    }

    /**
     * Combines observation and location ids: a location with observations 21 and 22 and an empty
     * location 11 give [21, 22, 11]. A location that has observations contributes their ids rather
     * than its own.
     */
    public ArrayList<Long> getFilteredElementIds(String sort, String where) {
        ArrayList<Long> elementIds = new ArrayList<>();
        List<DataRecord> recs = getFilteredElements(sort, where);
        for (DataRecord rec : recs) {
            long idobs = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");
            // A row of a deleted observation lost its observationid in getFilteredElements and
            // contributes the location id.
            long id = (idobs > 0 ? idobs : idloc);
            if (!elementIds.contains(id)) {
                elementIds.add(id);
            }
        }
        return elementIds;
    }

    /**
     * Since the search result is buffered for performance optimizations, it
     * must be reset manually if the related search conditions change.
     */
    public synchronized void resetSearchResult() {
        // The remembered sort and where keys are kept, so the next request with the same keys
        // searches again and fills the cache anew.
        this.filteredLocationRecords = null;
        this.filteredObservationRecords = null;
    }

    /**
     * true keeps locations without observations in the results. Unlike the criterion setters, this
     * neither clears the cached lists nor fires FILTER_CHANGED.
     */
    public void setEmptyLocation(boolean b) {
        emptyLocations = b;
    }

    public boolean getEmptyLocation() {
        return emptyLocations;
    }

    /**
     * Alias of getFilterAsXml.
     */
    public String toXml() {
        return getFilterAsXml();
    }

    /**
     * Writes the criteria as XML under "filter" with sections event, location and observation. The
     * explicit observation and location ids, showdeleted, useStrictGroupFilter and the deprecated
     * year, month and quarter are not written.
     */
    public String getFilterAsXml() {
        Element root = new Element("filter");

        Element eve = new Element("event");
        eve.addContent(new Element("current").setText(currentEvent ? "true" : "false"));
        // The item lists write their own text form, which fromXml reads back with fromString.
        eve.addContent(new Element("ids").setText(eventId.toString()));
        eve.addContent(new Element("option").setText(Integer.toString(eventOption)));
        eve.addContent(new Element("fromdate").setText(Util.formatDate(eventFromDate, Util.DATE_ISO, app.getTimeZone())));
        eve.addContent(new Element("untildate").setText(Util.formatDate(eventUntilDate, Util.DATE_ISO, app.getTimeZone())));
        root.addContent(eve);

        Element loc = new Element("location");
        // Ranges are saved in the text form of getLocRangeAsString and parsed back by
        // setLocRangeAsString.
        loc.addContent(new Element("range").setText(getLocRangeAsString()));
        loc.addContent(new Element("title").setText(locationTitle));
        loc.addContent(new Element("textsearch").setText(locTextFilter));
        loc.addContent(new Element("group").setText(locGroup.toString()));
        loc.addContent(new Element("plan").setText(planId.toString()));
        loc.addContent(new Element("building").setText(locBuildingId.toString()));
        loc.addContent(new Element("text1").setText(locText1));
        loc.addContent(new Element("text2").setText(locText2));
        loc.addContent(new Element("text3").setText(locText3));
        loc.addContent(new Element("text4").setText(locText4));
        loc.addContent(new Element("longtext1").setText(locLongtext1));
        loc.addContent(new Element("longtext2").setText(locLongtext2));
        loc.addContent(new Element("longtext3").setText(locLongtext3));
        loc.addContent(new Element("longtext4").setText(locLongtext4));
        loc.addContent(new Element("barcode").setText(locBarcode));
        loc.addContent(new Element("list1").setText(locList1.toString()));
        loc.addContent(new Element("list2").setText(locList2.toString()));
        loc.addContent(new Element("list3").setText(locList3.toString()));
        loc.addContent(new Element("list4").setText(locList4.toString()));
        loc.addContent(new Element("checkbox1").setText(locFlag1.toString()));
        loc.addContent(new Element("checkbox2").setText(locFlag2.toString()));
        loc.addContent(new Element("checkbox3").setText(locFlag3.toString()));
        loc.addContent(new Element("checkbox4").setText(locFlag4.toString()));
        loc.addContent(new Element("date1").setText(locDate1.toString()));
        loc.addContent(new Element("date2").setText(locDate2.toString()));
        loc.addContent(new Element("date3").setText(locDate3.toString()));
        loc.addContent(new Element("date4").setText(locDate4.toString()));
        root.addContent(loc);

        Element obs = new Element("observation");
        obs.addContent(new Element("company").setText(companyId.toString()));
        obs.addContent(new Element("duedate").setText(Util.formatDate(duedate, Util.DATE_ISO, app.getTimeZone())));
        obs.addContent(new Element("title").setText(obsTitle));
        obs.addContent(new Element("textsearch").setText(obsTextFilter));
        // The observation texts are numbered from 1: text1 holds obsCode and text2 to text4 hold
        // obsFreetext1 to obsFreetext3.
        obs.addContent(new Element("text1").setText(obsCode));
        obs.addContent(new Element("text2").setText(obsFreetext1));
        obs.addContent(new Element("text3").setText(obsFreetext2));
        obs.addContent(new Element("text4").setText(obsFreetext3));
        obs.addContent(new Element("langtext1").setText(obsLangtext1));
        obs.addContent(new Element("langtext2").setText(obsLangtext2));
        // list1, list2 and list3 hold topic, obsType and priority, the same mapping
        // setFilterByText uses.
        obs.addContent(new Element("list1").setText(topic.toString()));
        obs.addContent(new Element("list2").setText(obsType.toString()));
        obs.addContent(new Element("list3").setText(priority.toString()));
        obs.addContent(new Element("amount").setText(obsAmount.toString()));
        obs.addContent(new Element("risk").setText(obsRisk.toString()));
        obs.addContent(new Element("status").setText(Integer.toString(status)));
        obs.addContent(new Element("observationtype").setText(obsRealType.toString()));
        root.addContent(obs);

        return Util.toXml(root);
    }

    /**
     * Replaces the criteria with those read from XML. A missing section leaves its cleared values,
     * while a missing element within a section sets its text field to null, since JDOM's
     * getChildText returns null for a missing child.
     */
    public void fromXml(String xml) {
        // Clears first, which also saves the previous state into lastFilter, with no notification.
        clearAll(false, this);

        boolean triggerState = isTriggerEnabled();
        // Triggering stays off while reading, so the setters used below fire nothing.
        setTriggerEnabled(false);

        SAXBuilder builder = new SAXBuilder();
        // no document type declarations, so no external entities are resolved
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            // A parse error is logged below and leaves the filter cleared, or partly filled if the
            // error came later.
            Document doc = builder.build(new StringReader(xml));
            Element eve = doc.getRootElement().getChild("event");
            if (eve != null) {
                // Only the exact text "true" turns the current event on.
                currentEvent = "true".equals(eve.getChildText("current"));
                eventId.fromString(eve.getChildText("ids"));
                eventOption = Util.parseInt(eve.getChildText("option"), 0);
                eventFromDate = Util.parseDate(eve.getChildText("fromdate"), Util.DATE_ISO, app.getTimeZone(), null);
                eventUntilDate = Util.parseDate(eve.getChildText("untildate"), Util.DATE_ISO, app.getTimeZone(), null);
            }

            Element loc = doc.getRootElement().getChild("location");
            if (loc != null) {
                // Goes through setFilterChanged, so the empty flag turns false whenever a location
                // section exists, even when every value in it is blank.
                setLocRangeAsString(loc.getChildText("range"), this);
                locationTitle = loc.getChildText("title");
                locTextFilter = loc.getChildText("textsearch");
                locGroup.fromString(loc.getChildText("group"));
                planId.fromString(loc.getChildText("plan"));
                locBuildingId.fromString(loc.getChildText("building"));
                locText1 = loc.getChildText("text1");
                locText2 = loc.getChildText("text2");
                locText3 = loc.getChildText("text3");
                locText4 = loc.getChildText("text4");
                locLongtext1 = loc.getChildText("longtext1");
                locLongtext2 = loc.getChildText("longtext2");
                locLongtext3 = loc.getChildText("longtext3");
                locLongtext4 = loc.getChildText("longtext4");
                locBarcode = loc.getChildText("barcode");
                locList1.fromString(loc.getChildText("list1"));
                locList2.fromString(loc.getChildText("list2"));
                locList3.fromString(loc.getChildText("list3"));
                locList4.fromString(loc.getChildText("list4"));
                locFlag1.fromString(loc.getChildText("checkbox1"));
                locFlag2.fromString(loc.getChildText("checkbox2"));
                locFlag3.fromString(loc.getChildText("checkbox3"));
                locFlag4.fromString(loc.getChildText("checkbox4"));
                locDate1.fromString(loc.getChildText("date1"));
                locDate2.fromString(loc.getChildText("date2"));
                locDate3.fromString(loc.getChildText("date3"));
                locDate4.fromString(loc.getChildText("date4"));
            }

            Element obs = doc.getRootElement().getChild("observation");
            if (obs != null) {
                // Also goes through setFilterChanged, so an observation section clears the empty
                // flag too.
                setDuedate(Util.parseDate(obs.getChildText("duedate"), Util.DATE_ISO, app.getTimeZone(), null), this);
                companyId.fromString(obs.getChildText("company"));
                obsTitle = obs.getChildText("title");
                obsTextFilter = obs.getChildText("textsearch");
                obsCode = obs.getChildText("text1");
                obsFreetext1 = obs.getChildText("text2");
                obsFreetext2 = obs.getChildText("text3");
                obsFreetext3 = obs.getChildText("text4");
                obsLangtext1 = obs.getChildText("langtext1");
                obsLangtext2 = obs.getChildText("langtext2");
                topic.fromString(obs.getChildText("list1"));
                obsType.fromString(obs.getChildText("list2"));
                priority.fromString(obs.getChildText("list3"));
                obsAmount = obs.getChildText("amount");
                obsRisk = obs.getChildText("risk");
                // A missing or non-numeric status falls back to 0, which is STATUS_NOTSET.
                status = Util.parseInt(obs.getChildText("status"), 0);
                obsRealType.fromString(obs.getChildText("observationtype"));
            }

        } catch (JDOMException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
        // Fires one FILTER_CHANGED for the whole load if triggering was on before.
        if (triggerState) {
            setTriggerEnabled(true);
        }
    }

    /**
     * The set filter items, one "part.item=value" a line with the names of getFilterAsXml (e.g.
     * "observation.status=4"); unset items (empty, 0, false, notset, "-") are left out.
     */
    @Override
    public String toString() {
        // Reads back the XML written by getFilterAsXml, so the names follow that format.
        StringBuilder sb = new StringBuilder();
        try {
            // The sections are the event, location and observation elements; their children are
            // the single items.
            for (Object part : new SAXBuilder().build(new StringReader(getFilterAsXml())).getRootElement().getChildren()) {
                for (Object item : ((Element) part).getChildren()) {
                    String v = ((Element) item).getTextTrim();
                    // "0" is skipped for every item, so eventOption 0 and status NOTSET do not
                    // appear, while status 4 shows as "observation.status=4".
                    if (!v.isEmpty() && !"0".equals(v) && !"false".equals(v) && !"notset".equals(v) && !"-".equals(v)) {
                        sb.append(((Element) part).getName()).append('.').append(((Element) item).getName()).append('=').append(v).append('\n');
                    }
                }
            }
        } catch (JDOMException | IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
        // When nothing is set, a fixed message is returned instead of an empty string.
        return sb.length() == 0 ? "Kein Filter gesetzt" : sb.toString().trim();
    }

    /**
     * Does nothing when the project is closed or the id is negative; otherwise loads the element
     * and reads its stored XML.
     */
    public void loadFilter(long id) {
        if (!project.isOpen() || id < 0) {
            return;
        }

        // The loaded element is cast to a filter element and passed on.
        loadFilter((CmsFilter) project.loadElement(id, project.getUser()));
    }

    /**
     * Keeps the element so a later saveFilter writes back into it; a null element clears the
     * filter and leaves it cleared.
     */
    public void loadFilter(CmsFilter flt) {
        if (!project.isOpen()) {
            return;
        }

        // Set before clearing, so a null argument also forgets any earlier element.
        filterElement = flt;
        clearAll(false, this);
        if (filterElement != null) {
            fromXml(filterElement.getAttributeValue("xml"));
        }
    }

    /**
     * Writes the title and the current XML into the filter element, saves it and returns it
     * wrapped for display; returns null when the project is closed.
     */
    public CmsBasicElement saveFilter(long id, String title) {
        if (!project.isOpen()) {
            return null;
        }

        // A new element is created when none is loaded or when id is negative; saveFilter(-1,
        // title) therefore always stores a new filter.
        if ((filterElement == null) || (id < 0)) {
            filterElement = (CmsFilter) project.createElement("filter");
        }

        filterElement.setAttributeValue("name", title);
        filterElement.setAttributeValue("xml", getFilterAsXml());

        // A non-negative id is set before saving, so a filter loaded as 42 and saved with 42
        // updates that same element.
        if (id >= 0L) {
            filterElement.setId(id);
        }
        filterElement.save();
        // The wrapper is built on the element just saved, which this filter keeps in
        // filterElement.
        return new CmsBasicElement(filterElement);
    }

}
