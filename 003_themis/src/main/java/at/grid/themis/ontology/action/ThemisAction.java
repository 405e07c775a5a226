/*
 * Defines application events as shared static instances, each pairing an integer code with an
 * element-type string. Each also holds a mutable payload that senders fill before dispatch. Codes
 * are grouped in blocks of hundreds by subject: plans, companies, events, locations, observations,
 * templates, project-wide events, tools and assistant. is() compares only the code, so listeners
 * identify an action by testing it against a constant. Senders chain setters such as from, setId
 * or setReference on a constant and pass it to ActionProvider, which clears part of the payload
 * after notifying listeners.
 */
package at.grid.themis.ontology.action;

public class ThemisAction {

    /**
     * Uses "-" as element type, like most project-wide actions, so dealsWith matches it only with
     * the literal "-".
     */
    public static final int THEMIS_INITIALISATION_DONE_ID = 1;
    public static final ThemisAction THEMIS_INITIALISATION_DONE = new ThemisAction(THEMIS_INITIALISATION_DONE_ID, "-");

    /**
     * Every PLAN_* constant carries element type plan, so dealsWith("plan") is true for all five.
     */
    public static final int PLAN_SAVED_ID = 100;
    public static final ThemisAction PLAN_SAVED = new ThemisAction(PLAN_SAVED_ID, "plan");
    public static final int PLAN_DELETED_ID = 101;
    public static final ThemisAction PLAN_DELETED = new ThemisAction(PLAN_DELETED_ID, "plan");
    public static final int PLAN_SELECTED_ID = 102;
    public static final ThemisAction PLAN_SELECTED = new ThemisAction(PLAN_SELECTED_ID, "plan");
    public static final int PLAN_SORT_CHANGED_ID = 103;
    public static final ThemisAction PLAN_SORT_CHANGED = new ThemisAction(PLAN_SORT_CHANGED_ID, "plan");
    public static final int PLAN_ZOOM_TO_ID = 104;
    public static final ThemisAction PLAN_ZOOM_TO = new ThemisAction(PLAN_ZOOM_TO_ID, "plan");

    public static final int COMPANY_SAVED_ID = 200;
    public static final ThemisAction COMPANY_SAVED = new ThemisAction(COMPANY_SAVED_ID, "company");
    public static final int COMPANY_DELETED_ID = 201;
    public static final ThemisAction COMPANY_DELETED = new ThemisAction(COMPANY_DELETED_ID, "company");

    /**
     * Event codes run from 300 to 304; only the code tells saved, deleted, current, locked and
     * unlocked apart, since all share element type event.
     */
    public static final int EVENT_SAVED_ID = 300;
    public static final ThemisAction EVENT_SAVED = new ThemisAction(EVENT_SAVED_ID, "event");
    public static final int EVENT_DELETED_ID = 301;
    public static final ThemisAction EVENT_DELETED = new ThemisAction(EVENT_DELETED_ID, "event");
    public static final int EVENT_SET_AS_CURRENT_ID = 302;
    public static final ThemisAction EVENT_SET_AS_CURRENT = new ThemisAction(EVENT_SET_AS_CURRENT_ID, "event");
    public static final int EVENT_LOCKED_ID = 303;
    public static final ThemisAction EVENT_LOCKED = new ThemisAction(EVENT_LOCKED_ID, "event");
    public static final int EVENT_UNLOCKED_ID = 304;
    public static final ThemisAction EVENT_UNLOCKED = new ThemisAction(EVENT_UNLOCKED_ID, "event");

    public static final int HISTORY_SAVED_ID = 400;
    public static final ThemisAction HISTORY_SAVED = new ThemisAction(HISTORY_SAVED_ID, "history");
    public static final int HISTORY_DELETED_ID = 401;
    public static final ThemisAction HISTORY_DELETED = new ThemisAction(HISTORY_DELETED_ID, "history");

    // 500 -
    public static final int LOCATION_SAVED_ID = 500;
    /**
     * Location codes skip 504 and 506; gaps are harmless, but two constants sharing a code would
     * be indistinguishable to is().
     */
    public static final ThemisAction LOCATION_SAVED = new ThemisAction(LOCATION_SAVED_ID, "location");
    public static final int LOCATION_DELETED_ID = 501;
    public static final ThemisAction LOCATION_DELETED = new ThemisAction(LOCATION_DELETED_ID, "location");
    public static final int LOCATION_SELECTED_ID = 502;
    public static final ThemisAction LOCATION_SELECTED = new ThemisAction(LOCATION_SELECTED_ID, "location");
    public static final int LOCATION_SELECTED_IN_LIST_ID = 503;
    public static final ThemisAction LOCATION_SELECTED_IN_LIST = new ThemisAction(LOCATION_SELECTED_IN_LIST_ID, "location");

    public static final int LOCATION_CREATED_IN_PLAN_ID = 505;
    public static final ThemisAction LOCATION_CREATED_IN_PLAN = new ThemisAction(LOCATION_CREATED_IN_PLAN_ID, "location");

    public static final int LOCATION_CREATED_WITHOUT_PLAN_ID = 507;
    public static final ThemisAction LOCATION_CREATED_WITHOUT_PLAN = new ThemisAction(LOCATION_CREATED_WITHOUT_PLAN_ID, "location");


    /**
     * Sits at 550 between the location and observation blocks and has its own element type, form.
     */
    public static final int FORM_SAVED_ID = 550;
    public static final ThemisAction FORM_SAVED = new ThemisAction(FORM_SAVED_ID, "form");

    // 600 -
    public static final int OBSERVATION_SAVED_ID = 600;
    /**
     * Observation codes 600 to 605 all carry element type observation, so one dealsWith check
     * covers the whole block.
     */
    public static final ThemisAction OBSERVATION_SAVED = new ThemisAction(OBSERVATION_SAVED_ID, "observation");
    public static final int OBSERVATION_DELETED_ID = 601;
    public static final ThemisAction OBSERVATION_DELETED = new ThemisAction(OBSERVATION_DELETED_ID, "observation");
    public static final int OBSERVATION_SELECTED_ID = 602;
    public static final ThemisAction OBSERVATION_SELECTED = new ThemisAction(OBSERVATION_SELECTED_ID, "observation");

    public static final int OBSERVATION_EXPORT_ID = 603;
    public static final ThemisAction OBSERVATION_EXPORT = new ThemisAction(OBSERVATION_EXPORT_ID, "observation");
    public static final int OBSERVATION_TABLE_SELECTION_CHANGED_ID = 604;
    public static final ThemisAction OBSERVATION_TABLE_SELECTION_CHANGED = new ThemisAction(OBSERVATION_TABLE_SELECTION_CHANGED_ID, "observation");
    public static final int OBSERVATION_SELECT_ALL_ID = 605;
    public static final ThemisAction OBSERVATION_SELECT_ALL = new ThemisAction(OBSERVATION_SELECT_ALL_ID, "observation");

    public static final int SELECTION_CHANGED_ID = 650;
    /**
     * Built with the one-argument constructor, so its element type is the empty string rather than
     * "-"; dealsWith("") matches it.
     */
    public static final ThemisAction SELECTION_CHANGED = new ThemisAction(SELECTION_CHANGED_ID);

    public static final int LOCATION_OBSERVATION_SAVED_ID = 651;
    /**
     * This and BUILDING_SAVED both report element type location, so a listener filtering with
     * dealsWith("location") receives them alongside the 5xx location actions.
     */
    public static final ThemisAction LOCATION_OBSERVATION_SAVED = new ThemisAction(LOCATION_OBSERVATION_SAVED_ID, "location");

    public static final int BUILDING_SAVED_ID = 652;
    public static final ThemisAction BUILDING_SAVED = new ThemisAction(BUILDING_SAVED_ID, "location");

    // 700-
    public static final int LOCATIONTEMPLATE_SAVED_ID = 700;
    public static final ThemisAction LOCATIONTEMPLATE_SAVED = new ThemisAction(LOCATIONTEMPLATE_SAVED_ID, "locationtemplate");
    public static final int OBSERVATIONTEMPLATE_SAVED_ID = 701;
    public static final ThemisAction OBSERVATIONTEMPLATE_SAVED = new ThemisAction(OBSERVATIONTEMPLATE_SAVED_ID, "observationtemplate");
    public static final int OBSERVATIONTEMPLATE_LOADED_ID = 702;
    public static final ThemisAction OBSERVATIONTEMPLATE_LOADED = new ThemisAction(OBSERVATIONTEMPLATE_LOADED_ID, "observationtemplate");

    public static final int TEMPLATES_CHANGED_ID = 704;
    /**
     * Shares element type locationtemplate with LOCATIONTEMPLATE_SAVED; no constant in this block
     * takes code 703.
     */
    public static final ThemisAction TEMPLATES_CHANGED = new ThemisAction(TEMPLATES_CHANGED_ID, "locationtemplate");

    // 800-
    public static final int INFORMATION_SAVED_ID = 800;
    /**
     * Information actions use the short element type info, so dealsWith must be called with that
     * exact string.
     */
    public static final ThemisAction INFORMATION_SAVED = new ThemisAction(INFORMATION_SAVED_ID, "info");
    public static final int INFORMATION_DELETED_ID = 801;
    public static final ThemisAction INFORMATION_DELETED = new ThemisAction(INFORMATION_DELETED_ID, "info");

    // ====================

    public static final int PROJECT_OPENED_ID = 1100;
    /**
     * ThemisProjectCreator fires this once a new project is fully populated and dispatch is active
     * again; this block skips codes 1106 and 1109.
     */
    public static final ThemisAction PROJECT_OPENED = new ThemisAction(PROJECT_OPENED_ID,"-");

    public static final int PROJECT_CLOSED_ID = 1101;
    public static final ThemisAction PROJECT_CLOSED = new ThemisAction(PROJECT_CLOSED_ID, "-");

    public static final int SETTINGS_CHANGED_ID = 1102;
    public static final ThemisAction SETTINGS_CHANGED = new ThemisAction(SETTINGS_CHANGED_ID, "-");

    public static final int SYSTEM_SETTINGS_CHANGED_ID = 1103;
    public static final ThemisAction SYSTEM_SETTINGS_CHANGED = new ThemisAction(SYSTEM_SETTINGS_CHANGED_ID, "-");

    public static final int ROOT_FOLDER_CHANGED_ID = 1104;
    public static final ThemisAction ROOT_FOLDER_CHANGED = new ThemisAction(ROOT_FOLDER_CHANGED_ID, "-");

    public static final int PROJECTS_STATISTICS_ID = 1105;
    public static final ThemisAction PROJECTS_STATISTICS = new ThemisAction(PROJECTS_STATISTICS_ID, "-");

    public static final int PROJECT_DETAILS_CHANGED_ID = 1107;
    public static final ThemisAction PROJECT_DETAILS_CHANGED = new ThemisAction(PROJECT_DETAILS_CHANGED_ID, "-");

    public static final int DEBUG_CHANGED_ID = 1108;
    public static final ThemisAction DEBUG_CHANGED = new ThemisAction(DEBUG_CHANGED_ID, "-");

    public static final int FILTER_CHANGED_ID = 1110;
    public static final ThemisAction FILTER_CHANGED = new ThemisAction(FILTER_CHANGED_ID, "-");

    public static final int FILTER_LOADED_ID = 1111;
    public static final ThemisAction FILTER_LOADED = new ThemisAction(FILTER_LOADED_ID, "-");

    public static final int FILTER_CONTENT_CHANGED_ID = 1112;
    public static final ThemisAction FILTER_CONTENT_CHANGED = new ThemisAction(FILTER_CONTENT_CHANGED_ID, "-");

    public static final int PROJECT_SYNCHRONISED_ID = 1120;
    public static final ThemisAction PROJECT_SYNCHRONISED = new ThemisAction(PROJECT_SYNCHRONISED_ID, "-");

    public static final int PROJECT_WRITTEN_BACK_ID = 1121;
    public static final ThemisAction PROJECT_WRITTEN_BACK = new ThemisAction(PROJECT_WRITTEN_BACK_ID, "-");

    public static final int CREATE_POINT_IN_PLAN_START_ID = 1200;
    /**
     * The create-point pair carries element type location, so location-filtering listeners see
     * both the start and the end of point creation.
     */
    public static final ThemisAction CREATE_POINT_IN_PLAN_START = new ThemisAction(CREATE_POINT_IN_PLAN_START_ID, "location");

    public static final int CREATE_POINT_IN_PLAN_DONE_ID = 1201;
    public static final ThemisAction CREATE_POINT_IN_PLAN_DONE = new ThemisAction(CREATE_POINT_IN_PLAN_DONE_ID, "location");

    public static final int LICENSE_CHANGED_ID = 1300;
    /**
     * Unlike its project-wide neighbours, this uses the empty element type, not "-".
     */
    public static final ThemisAction LICENSE_CHANGED = new ThemisAction(LICENSE_CHANGED_ID, "");

    // 2xxx -
    public static final int FOTOIMPORT_COMPLETE_ID = 2000;
    public static final ThemisAction FOTOIMPORT_COMPLETE = new ThemisAction(FOTOIMPORT_COMPLETE_ID, "-");

    public static final int FOTOIMPORT_SHOW_IMAGE_ID = 2001;
    public static final ThemisAction FOTOIMPORT_SHOW_IMAGE = new ThemisAction(FOTOIMPORT_SHOW_IMAGE_ID, "-");

    // 3xxx -
    public static final int ACTION_CREATE_LOCATION_POINT_ID = 3002;
    /**
     * Tool actions in the 3xxx block use the empty element type, except the two planning actions
     * at 3020 and 3021, which name observation.
     */
    public static final ThemisAction ACTION_CREATE_LOCATION_POINT = new ThemisAction(ACTION_CREATE_LOCATION_POINT_ID, "");

    public static final int ACTION_CREATE_LOCATION_LINE_ID = 3003;
    public static final ThemisAction ACTION_CREATE_LOCATION_LINE = new ThemisAction(ACTION_CREATE_LOCATION_LINE_ID, "");

    public static final int ACTION_CREATE_LOCATION_POLY_ID = 3004;
    public static final ThemisAction ACTION_CREATE_LOCATION_POLY = new ThemisAction(ACTION_CREATE_LOCATION_POLY_ID, "");

    public static final int ACTION_GEOMETRY_EDIT_DONE_ID = 3005;
    public static final ThemisAction ACTION_GEOMETRY_EDIT_DONE = new ThemisAction(ACTION_GEOMETRY_EDIT_DONE_ID, "");

    public static final int ACTION_SET_CALIB_POINT1_ID = 3010;
    public static final ThemisAction ACTION_SET_CALIB_POINT1 = new ThemisAction(ACTION_SET_CALIB_POINT1_ID, "");

    public static final int ACTION_SET_CALIB_POINT2_ID = 3011;
    public static final ThemisAction ACTION_SET_CALIB_POINT2 = new ThemisAction(ACTION_SET_CALIB_POINT2_ID, "");

    public static final int ACTION_SHOW_CALIBPOINT_ID = 3012;
    public static final ThemisAction ACTION_SHOW_CALIBPOINT = new ThemisAction(ACTION_SHOW_CALIBPOINT_ID, "");

    public static final int ACTION_ADD_OBSERVATION_TO_PLANNING_ID = 3020;
    public static final ThemisAction ACTION_ADD_OBSERVATION_TO_PLANNING = new ThemisAction(ACTION_ADD_OBSERVATION_TO_PLANNING_ID, "observation");

    public static final int ACTION_REMOVE_OBSERVATION_FROM_PLANNING_ID = 3021;
    public static final ThemisAction ACTION_REMOVE_OBSERVATION_FROM_PLANNING = new ThemisAction(ACTION_REMOVE_OBSERVATION_FROM_PLANNING_ID, "observation");

    public static final int ACTION_SOMETHING_ID = 3099;
    public static final ThemisAction ACTION_SOMETHING = new ThemisAction(ACTION_SOMETHING_ID, "");

    // 4xxx -
    public static final ThemisAction APP_MENU_BTN_CLICKED = new ThemisAction(4055);

    // 41xx - tutorial assistant; the reference names the window (ViewHelper.TC) of the step
    public static final int ASSISTANT_HIDE_STEP_ID = 4101;
    /**
     * Test with is(ASSISTANT_HIDE_STEP) or compare getAction() with the ID constant; the reference
     * set through setReference is not cleared by reset.
     */
    public static final ThemisAction ASSISTANT_HIDE_STEP = new ThemisAction(ASSISTANT_HIDE_STEP_ID, "-");
    public static final int ASSISTANT_REFRESH_STEP_ID = 4102;
    public static final ThemisAction ASSISTANT_REFRESH_STEP = new ThemisAction(ASSISTANT_REFRESH_STEP_ID, "-");


    /**
     * Numeric code compared by is(); fixed at construction, since no setter changes it.
     */
    private int action;
    /**
     * Settable through setElementtype, which changes it on the shared constant for every later
     * sender and listener.
     */
    private String elementtype;
    /**
     * Starts at -1 and returns to -1 on each reset, so -1 means no id was attached for this
     * dispatch.
     */
    private long id;

    /**
     * Sender of the current dispatch and an optional note; toString prints the sender's simple
     * class name and the note.
     */
    private Object source;
    private String sourceInfo;

    private static long idcounter = 0;
    private Object reference = null;
    /**
     * reference and flag start null and survive reset, so a value set for one dispatch is still
     * present on the shared constant for the next one unless overwritten.
     */
    private Boolean flag = null;

    public ThemisAction(int action) {
        this(action, "");
    }

    /**
     * Both constructors leave id at -1 and source null; reference and flag start null and the wait
     * flag starts false.
     */
    public ThemisAction(int action, String elementType) {
        this.action = action;
        this.elementtype = elementType;
        this.id=-1;
        this.source = null;
    }

    /**
     * Setters return this so a sender can chain them on a constant before handing it to
     * ActionProvider, e.g. PLAN_SAVED.setId(42).from(this).
     */
    public ThemisAction setId(long id) {
        this.id = id;
        return this;
    }

    public ThemisAction setElementtype(String elementType) {
        this.elementtype = elementType;
        return this;
    }

    public ThemisAction setReference(Object reference) {
        this.reference = reference;
        return this;
    }

    public ThemisAction setFlag(Boolean flag) {
        this.flag = flag;
        return this;
    }

    public Boolean getFlag() {
        return this.flag;
    }

    /**
     * Once set, nothing in this class clears it; reset leaves it true.
     */
    private boolean forceWaitForExecution;

    public ThemisAction setWaitForExecution() {
        forceWaitForExecution = true;
        return this;
    }

    public boolean isWaitForExecution() {
        return forceWaitForExecution;
    }

    /**
     * Clears sourceInfo so a note from an earlier dispatch is not shown with the new source.
     */
    public ThemisAction from(Object source) {
        this.source = source;
        this.sourceInfo = null;
        return this;
    }

    public ThemisAction from(Object source, String info) {
        this.source = source;
        this.sourceInfo = info;
        return this;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Unlike from, this leaves sourceInfo as it was.
     */
    public ThemisAction setSource(Object source) {
        this.source = source;
        return this;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    /**
     * Called by ActionProvider after every listener returns normally; reference, flag, element
     * type and the wait flag are kept.
     */
    public void reset() {
        this.source = null;
        this.sourceInfo = null;
        this.id = -1;
    }

    public long getId() {
        return id;
    }

    /**
     * Matches on the integer code alone, so new ThemisAction(100) counts as the same action as
     * PLAN_SAVED whatever its element type.
     */
    public boolean is(ThemisAction other) {
        return this.action==other.action;
    }

    public int getAction() {
        return this.action;
    }

    /**
     * Exact, case-sensitive comparison with this action's element type, e.g.
     * EVENT_LOCKED.dealsWith("event") is true and dealsWith("Event") is false.
     */
    public boolean dealsWith(String elementType) {
        return this.elementtype.equals(elementType);
    }

    public String getElementtype() {
        return this.elementtype;
    }

    public Object getReference() {
        return this.reference;
    }

    /**
     * A fresh PLAN_SAVED prints ThemisAction [plan,-1] 100; after from(obj, "x"), with obj of
     * class Foo, it prints ThemisAction [plan,-1] 100 <- Foo:x.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ThemisAction [").append(this.getElementtype()).append(",").append(this.getId()).append("] ").append(this.action);
        if (source!=null) {
            sb.append(" <- ").append(source.getClass().getSimpleName());
            if (this.sourceInfo!=null) {
                sb.append(":").append(sourceInfo);
            }
        }

        return sb.toString();
    }





}
