package at.grid.themis.ontology.action;

/**
 * stores an info about a change of some themis element
 * 
 *
 */
public class ThemisAction {
	// ROOT
	public final static int THEMIS_INITIALISATION_DONE_ID = 1;
	/**
	 * Each constant is one shared instance, and the setters below change that instance and return
	 * it. A value set on a constant therefore stays on it for every later use until it is
	 * overwritten or reset.
	 */
	public final static ThemisAction THEMIS_INITIALISATION_DONE			= new ThemisAction(THEMIS_INITIALISATION_DONE_ID, "-");

	// PLANNING
	public final static int PLAN_SAVED_ID 		= 100;
	public final static ThemisAction PLAN_SAVED			= new ThemisAction(PLAN_SAVED_ID, "plan");
	public final static int PLAN_DELETED_ID 		= 101;
	public final static ThemisAction PLAN_DELETED		= new ThemisAction(PLAN_DELETED_ID, "plan");
	public final static int PLAN_SELECTED_ID 	= 102;
	public final static ThemisAction PLAN_SELECTED		= new ThemisAction(PLAN_SELECTED_ID, "plan");
	public final static int PLAN_SORT_CHANGED_ID =103;
	public final static ThemisAction PLAN_SORT_CHANGED	= new ThemisAction(PLAN_SORT_CHANGED_ID, "plan");
	public final static int PLAN_ZOOM_TO_ID =104;
	public final static ThemisAction PLAN_ZOOM_TO	= new ThemisAction(PLAN_ZOOM_TO_ID, "plan");

	// FIRMENVERWALTUNG
	public final static int COMPANY_SAVED_ID 		= 200;
	public final static ThemisAction COMPANY_SAVED		= new ThemisAction(COMPANY_SAVED_ID, "company");
	public final static int COMPANY_DELETED_ID 	= 201;
	public final static ThemisAction COMPANY_DELETED	= new ThemisAction(COMPANY_DELETED_ID, "company");
	
	// EVENTS
	public final static int EVENT_SAVED_ID 		= 300;
	public final static ThemisAction EVENT_SAVED		= new ThemisAction(EVENT_SAVED_ID, "event");
	public final static int EVENT_DELETED_ID 		= 301;
	public final static ThemisAction EVENT_DELETED		= new ThemisAction(EVENT_DELETED_ID, "event");
	public final static int EVENT_SET_AS_CURRENT_ID 	= 302;
	public final static ThemisAction EVENT_SET_AS_CURRENT	= new ThemisAction(EVENT_SET_AS_CURRENT_ID, "event");
	public final static int EVENT_LOCKED_ID 	= 303;
	public final static ThemisAction EVENT_LOCKED		= new ThemisAction(EVENT_LOCKED_ID, "event");
	public final static int EVENT_UNLOCKED_ID 	= 304;
	public final static ThemisAction EVENT_UNLOCKED		= new ThemisAction(EVENT_UNLOCKED_ID, "event");

	// HISTORIES
	public final static int HISTORY_SAVED_ID 		= 400;
	public final static ThemisAction HISTORY_SAVED		= new ThemisAction(HISTORY_SAVED_ID, "history");
	public final static int HISTORY_DELETED_ID 		= 401;
	public final static ThemisAction HISTORY_DELETED		= new ThemisAction(HISTORY_DELETED_ID, "history");
		
	// LOCATIONS
	public final static int LOCATION_DELETED_ID 		= 501;
	public final static ThemisAction LOCATION_DELETED		= new ThemisAction(LOCATION_DELETED_ID, "location");
	public final static int LOCATION_CREATED_IN_PLAN_ID 	= 505;
	public final static ThemisAction LOCATION_CREATED_IN_PLAN	= new ThemisAction(LOCATION_CREATED_IN_PLAN_ID, "location");
	public final static int LOCATION_CREATED_WITHOUT_PLAN_ID 	= 507;
	public final static ThemisAction LOCATION_CREATED_WITHOUT_PLAN	= new ThemisAction(LOCATION_CREATED_WITHOUT_PLAN_ID, "location");

	// FORMULAR
	public final static int FORM_SAVED_ID 		= 550;
	public final static ThemisAction FORM_SAVED		= new ThemisAction(FORM_SAVED_ID, "form");
	
	// OBSERVATION
	public final static int OBSERVATION_DELETED_ID 	= 601;
	public final static ThemisAction OBSERVATION_DELETED = new ThemisAction(OBSERVATION_DELETED_ID, "observation");
	public final static int OBSERVATION_EXPORT_ID 	= 603;
	public final static ThemisAction OBSERVATION_EXPORT = new ThemisAction(OBSERVATION_EXPORT_ID, "observation");

	// FORMULAR-BROWSER
	public final static int SELECTION_CHANGED_ID 	= 650;
	/**
	 * The one-argument constructor sets the element type to "", so dealsWith matches this action
	 * only for "".
	 */
	public final static ThemisAction SELECTION_CHANGED = new ThemisAction(SELECTION_CHANGED_ID);
	public final static int LOCATION_OBSERVATION_SAVED_ID = 651;
	public final static ThemisAction LOCATION_OBSERVATION_SAVED	= new ThemisAction(LOCATION_OBSERVATION_SAVED_ID, "location");
	public final static int BUILDING_SAVED_ID = 652;
	/**
	 * Building saves use the "location" element type, so dealsWith("location") is true for this
	 * action as well as for LOCATION_OBSERVATION_SAVED.
	 */
	public final static ThemisAction BUILDING_SAVED	= new ThemisAction(BUILDING_SAVED_ID, "location");


	// TEMPLATES
	public final static int LOCATIONTEMPLATE_SAVED_ID 		= 700;
	public final static ThemisAction LOCATIONTEMPLATE_SAVED	= new ThemisAction(LOCATIONTEMPLATE_SAVED_ID, "locationtemplate");
	public final static int OBSERVATIONTEMPLATE_SAVED_ID 		= 701;
	public final static ThemisAction OBSERVATIONTEMPLATE_SAVED	= new ThemisAction(OBSERVATIONTEMPLATE_SAVED_ID, "observationtemplate");
	public final static int OBSERVATIONTEMPLATE_LOADED_ID 		= 702;
	public final static ThemisAction OBSERVATIONTEMPLATE_LOADED	= new ThemisAction(OBSERVATIONTEMPLATE_LOADED_ID, "observationtemplate");
	public final static int TEMPLATES_CHANGED_ID 	= 704;
	/**
	 * This shares "locationtemplate" with LOCATIONTEMPLATE_SAVED. Code that filters on dealsWith
	 * cannot tell the two apart, so it has to use is() or getAction.
	 */
	public final static ThemisAction TEMPLATES_CHANGED = new ThemisAction(TEMPLATES_CHANGED_ID, "locationtemplate");

	// INFO
	public final static int INFORMATION_SAVED_ID 		= 800;
	public final static ThemisAction INFORMATION_SAVED		= new ThemisAction(INFORMATION_SAVED_ID, "info");
	public final static int INFORMATION_DELETED_ID 		= 801;
	public final static ThemisAction INFORMATION_DELETED	= new ThemisAction(INFORMATION_DELETED_ID, "info");
	

	// PROJECTS
	public final static int PROJECT_OPENED_ID = 1100;
	public final static ThemisAction PROJECT_OPENED	= new ThemisAction(PROJECT_OPENED_ID, "-");	// any project was opened
	public final static int PROJECT_CLOSED_ID = 1101;
	public final static ThemisAction PROJECT_CLOSED	= new ThemisAction(PROJECT_CLOSED_ID, "-");
	public final static int SETTINGS_CHANGED_ID = 1102;
	public final static ThemisAction SETTINGS_CHANGED	= new ThemisAction(SETTINGS_CHANGED_ID, "-");
	public final static int SYSTEM_SETTINGS_CHANGED_ID = 1103;
	public final static ThemisAction SYSTEM_SETTINGS_CHANGED	= new ThemisAction(SYSTEM_SETTINGS_CHANGED_ID, "-");
	public final static int ROOT_FOLDER_CHANGED_ID = 1104;
	public final static ThemisAction ROOT_FOLDER_CHANGED	= new ThemisAction(ROOT_FOLDER_CHANGED_ID, "-");
	public final static int PROJECTS_STATISTICS_ID = 1105;
	public final static ThemisAction PROJECTS_STATISTICS	= new ThemisAction(PROJECTS_STATISTICS_ID, "-");
	public final static int PROJECT_DETAILS_CHANGED_ID = 1107;
	public final static ThemisAction PROJECT_DETAILS_CHANGED	= new ThemisAction(PROJECT_DETAILS_CHANGED_ID, "-");
	public final static int FILTER_CHANGED_ID = 1110;
	public final static ThemisAction FILTER_CHANGED	= new ThemisAction(FILTER_CHANGED_ID, "-");
	public final static int FILTER_LOADED_ID = 1111;
	public final static ThemisAction FILTER_LOADED	= new ThemisAction(FILTER_LOADED_ID, "-");
	public final static int FILTER_CONTENT_CHANGED_ID = 1112;
	public final static ThemisAction FILTER_CONTENT_CHANGED	= new ThemisAction(FILTER_CONTENT_CHANGED_ID, "-");
	
	public final static int PROJECT_SYNCHRONISED_ID = 1120;
	public final static ThemisAction PROJECT_SYNCHRONISED	= new ThemisAction(PROJECT_SYNCHRONISED_ID, "-");
		
	
	// Location Edit
	public final static int CREATE_POINT_IN_PLAN_START_ID = 1200;
	public final static ThemisAction CREATE_POINT_IN_PLAN_START	= new ThemisAction(CREATE_POINT_IN_PLAN_START_ID, "location");
	public final static int CREATE_POINT_IN_PLAN_DONE_ID = 1201;
	public final static ThemisAction CREATE_POINT_IN_PLAN_DONE = new ThemisAction(CREATE_POINT_IN_PLAN_DONE_ID, "location");

	// MISC
	public final static int LICENSE_CHANGED_ID = 1300;
	public final static ThemisAction LICENSE_CHANGED = new ThemisAction(LICENSE_CHANGED_ID,"");

	
	// Foto-Import
	public final static int FOTOIMPORT_COMPLETE_ID = 2000;
	public final static ThemisAction FOTOIMPORT_COMPLETE = new ThemisAction(FOTOIMPORT_COMPLETE_ID,"-");
	public final static int FOTOIMPORT_SHOW_IMAGE_ID = 2001;
	public final static ThemisAction FOTOIMPORT_SHOW_IMAGE = new ThemisAction(FOTOIMPORT_SHOW_IMAGE_ID,"-");


	// ACTIONS

	public final static int ACTION_CREATE_LOCATION_POINT_ID = 3002;
	public final static ThemisAction ACTION_CREATE_LOCATION_POINT = new ThemisAction(ACTION_CREATE_LOCATION_POINT_ID,"");
	public final static int ACTION_CREATE_LOCATION_LINE_ID = 3003;
	public final static ThemisAction ACTION_CREATE_LOCATION_LINE = new ThemisAction(ACTION_CREATE_LOCATION_LINE_ID,"");
	public final static int ACTION_CREATE_LOCATION_POLY_ID = 3004;
	public final static ThemisAction ACTION_CREATE_LOCATION_POLY = new ThemisAction(ACTION_CREATE_LOCATION_POLY_ID,"");
	
	public final static int ACTION_GEOMETRY_EDIT_DONE_ID = 3005;
	public final static ThemisAction ACTION_GEOMETRY_EDIT_DONE = new ThemisAction(ACTION_GEOMETRY_EDIT_DONE_ID,"");


	public final static int ACTION_SET_CALIB_POINT1_ID = 3010;
	public final static ThemisAction ACTION_SET_CALIB_POINT1 = new ThemisAction(ACTION_SET_CALIB_POINT1_ID,"");
	public final static int ACTION_SET_CALIB_POINT2_ID = 3011;
	public final static ThemisAction ACTION_SET_CALIB_POINT2 = new ThemisAction(ACTION_SET_CALIB_POINT2_ID,"");
	public final static int ACTION_SHOW_CALIBPOINT_ID = 3012;
	public final static ThemisAction ACTION_SHOW_CALIBPOINT = new ThemisAction(ACTION_SHOW_CALIBPOINT_ID,"");
	
	public final static int ACTION_SOMETHING_ID = 3099;
	public final static ThemisAction ACTION_SOMETHING = new ThemisAction(ACTION_SOMETHING_ID,"");


	// UI_EVENTS
	public final static ThemisAction APP_MENU_BTN_CLICKED = new ThemisAction(4055);


	/** type of the action */
	private int action;
	
	/** element type (see ElementTypes) */
	private String elementtype;
	
	/** element id (-1 if no id is needed) */
	private long id;
	
	/** object where the action originates from */
	private Object source;
	
	/** just to bring some info about the source e.g. tab of the locationhandler */
	private String sourceInfo;
	
	/** object depending on the action and/or the component to process the action **/
	private Object reference = null;

	/** flag depending on the action */
	private Boolean flag = null;
	
	/** instance counter, currently not incremented */	
	private static long idcounter = 0;

	/**
	 *  marks that the execution of this action is to be waited for
	 */
	private boolean forceWaitForExecution;


	
	/**
	 * creates a Themis action with an empty element type
	 * 
	 * @param action action constant
	 */
	public ThemisAction(int action) {
		// An empty string, not null, keeps dealsWith free of a NullPointerException for actions
		// that have no element type.
		this(action, "");
	}
	
	/**
	 * creates a Themis action
	 * 
	 * @param action action constant
	 * @param elementtype element type of the action
	 */
	public ThemisAction(int action, String elementtype) {
		this.action 		= action;
		this.elementtype 	= elementtype;
		// -1 means no element id. reset restores the same value.
		this.id 			= -1; 
		this.source 		= null; 
	}
	
	/**
	 * adds an element-id to the action
	 * 
	 * @param id the id
	 * @return the action itself
	 */
	public ThemisAction setId(long id) {
		// This returns the same instance so that calls can be chained, for example
		// PLAN_SAVED.setId(5).from(this).
		this.id = id;
		return this;
	}
	
	/**
	 * sets the elementtype of the action. Elementtype depends on the "elementType" constants.
	 * 
	 * @param elementtype the type
	 * @return the action itself
	 */
	public ThemisAction setElementtype(String elementtype) {
		// Any string is accepted without a check against the element type constants. Passing null
		// makes dealsWith throw.
		this.elementtype = elementtype;
		return this;
	}

	/**
	 * for passing special reference object to the action
	 * 
	 * @param reference
	 * @return the action itself
	 */
	public ThemisAction setReference(Object reference) {
		this.reference = reference;
		return this;
	}	

	/**
	 * for passing special BOOLEAN FLAG to the action
	 * 
	 * @param flag
	 * @return the action itself
	 */
	public ThemisAction setFlag(Boolean flag) {
		this.flag = flag;
		return this;
	}

	/**
	 * This returns null until setFlag is called. Unboxing it into a boolean without a null check
	 * throws a NullPointerException.
	 */
	public Boolean getFlag() {
		return flag;
	}

	/**
	 * marks that the execution of this action is to be waited for
	 * @return the action itself
	 */
	public ThemisAction setWaitForExecution() {
		// This is a one-way mark. No method clears it, and reset leaves it set, so on a shared
		// constant it stays for all later uses.
		forceWaitForExecution = true;
		return this;
	}

	public boolean isWaitForExecution() {
		return forceWaitForExecution;
	}

	
	/**
	 * marks the object the action comes from
	 * 
	 * @param source source of the action
	 * @return the action itself
	 */
	public ThemisAction from(Object source) {
		// This also clears any earlier sourceInfo, so an older tab name does not appear next to a
		// new source.
		this.source = source;
		this.sourceInfo = null;
		return this;
	}	

	/**
	 * marks the object the action comes from
	 * 
	 * @param source	 source of the action
	 * @param sourceInfo further info to the source e.g. the tabname of the LocationHandler
	 * @return the action itself
	 */
	public ThemisAction from(Object source, String sourceInfo) {
		// A null sourceInfo is allowed; toString then prints only the class name of the source.
		this.source = source;
		this.sourceInfo = sourceInfo;
		return this;
	}	

	/**
	 * get the source of the action. Source is the instance of the component that does the action if there is one
	 * 
	 * @return
	 */
	public Object getSource() {
		return source;
	}	

	/**
	 * Unlike from, this keeps the current sourceInfo. The old info then stays paired with the new
	 * source.
	 */
	public ThemisAction setSource(Object source) {
		this.source = source;
		return this;
	}

	
	/**
	 * gets an information to the source of the action 
	 * 
	 * @return
	 */
	public String getSourceInfo() {
		return sourceInfo;
	}	
	
	/**
	 * sets action-relevant data to null
	 */
	public void reset() {
		// Only source, sourceInfo and id go back to their constructor values. Reference, flag,
		// element type and the wait mark keep whatever was set before.
		this.source 		= null; 
		this.sourceInfo = null; 
		this.id 			= -1; 
	}
	
	/**
	 * gets the element id that belongs to the action
	 * 
	 * @return element id or -1
	 */
	public long getId() {
		return this.id;
	}
	
	/**
	 * is the action the same your comparing to
	 * 
	 * @param a
	 * @return 
	 */
	public boolean is(ThemisAction a) {
		// Only the action number is compared; element type, id, source and reference are ignored.
		// A new ThemisAction(100) therefore matches PLAN_SAVED, so every *_ID value has to stay
		// unique. A null argument throws a NullPointerException.
		return this.action == a.action;
	}

	/**
	 * 
	 * @return id of the action
	 */
	public int getAction() {
		return this.action;
	}
	
	/** is the action of elementtype 'et'? Elementtype depends on the "elementType" constants ***/
	public boolean dealsWith(String et) {
		// The comparison is exact and case-sensitive. If the element type was set to null through
		// setElementtype, this throws a NullPointerException.
		return this.elementtype.equals(et);
	}
	
	/**
	 * gets type of element that exists if the action works with a concrete type of element
	 * 
	 * @return
	 */
	public String getElementtype() {
		return elementtype;
	}	


	/** gets the special reference object depending on the action **/
	public Object getReference() {
		return this.reference;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ThemisAction [")
		.append(this.getElementtype())
		.append(",").append(this.getId())
		.append("] ").append(action);
		
		// Source info is printed only together with a source. With no source, the text stays like
		// "ThemisAction [plan,-1] 100"; with a String as source, it becomes "ThemisAction
		// [plan,-1] 100 <- String".
		if (source != null) {
			sb.append(" <- ").append(source.getClass().getSimpleName());
			if (sourceInfo != null)
				sb.append(":").append(sourceInfo);
		}
		return sb.toString();
	}

}
