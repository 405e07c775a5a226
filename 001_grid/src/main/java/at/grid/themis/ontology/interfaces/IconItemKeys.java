/*
 * Holds 49 string constants for icon keys. Each value is its constant's name in lower case, so
 * KEY_ADD_FOLDER holds "key_add_folder".
 */
package at.grid.themis.ontology.interfaces;

/**
 * Only static finals, so callers compare or pass these strings. Two constants must not share a
 * value, because a key string is all that tells one icon from another. A new key should follow the
 * same lower-case naming pattern.
 */
public class IconItemKeys {
	public final static String KEY_IMPORT = "key_import";
	public final static String KEY_EXPORT = "key_export";
	public final static String KEY_EXPORT_ZIP = "key_export_zip";
	public final static String KEY_DELETE = "key_delete";
	public final static String KEY_DUPLICATE = "key_duplicate";
	public final static String KEY_CHECKOUT = "key_checkout";
	public final static String KEY_ADD = "key_add";
	public final static String KEY_ADD_FOLDER = "key_add_folder";
	public final static String KEY_RENAME = "key_rename";
	public final static String KEY_TIME = "key_time";
	public final static String KEY_DATE = "key_date";
	public final static String KEY_BARCODE = "key_barcode";
	public final static String KEY_TEXT = "key_text";
	public final static String KEY_CHECKBOX = "key_checkbox";
	public final static String KEY_LIST = "key_list";
	public final static String KEY_PERSON = "key_person";
	public final static String KEY_IMAGE = "key_image";
	public final static String KEY_PLAN = "key_plan";
	public final static String KEY_GPS = "key_gps";
	public final static String KEY_NUMBER = "key_number";
	public final static String KEY_MEASURE = "key_measure";
	public final static String KEY_SUM = "key_sum";
	public final static String KEY_ASSESSMENT = "key_assessment";
	public final static String KEY_FILE = "key_file";
	public final static String KEY_ICON = "key_icon";
	public final static String KEY_GROUP = "key_group";
	public final static String KEY_PREFIX_SUFFIX = "key_prefix_suffix";
	public final static String KEY_LOCK = "key_lock";
	public final static String KEY_SEAL = "key_seal";
	public final static String KEY_UNLOCK = "key_unlock";
	public final static String KEY_MERGE = "key_merge";
	public final static String KEY_CAL_ADD = "key_cal_add";
	public final static String KEY_CAL_DEL = "key_cal_del";
	public final static String KEY_ROTATE_RIGHT = "key_rotate_right";
	public final static String KEY_ROTATE_LEFT = "key_rotate_left";
	public final static String KEY_UP = "key_up";
	public final static String KEY_DOWN = "key_down";
	public final static String KEY_PLAN_CHANGE = "key_plan_change";
	public final static String KEY_ADD_LIST = "key_add_list";
	public final static String KEY_CLEAR_LIST = "key_clear_list";
	public final static String KEY_STATS = "key_stats";
	public final static String KEY_REPORT = "key_report";
	public final static String KEY_COPY = "key_copy";
	public final static String KEY_BUILDING = "key_building";
	public final static String KEY_TRASH = "key_trash";
	public final static String KEY_CHECKLIST = "key_checklist";
	public final static String KEY_STATUS_OPEN = "key_status_open";
	public final static String KEY_STATUS_DONE = "key_status_done";
	public final static String KEY_EMPTY = "key_empty";
}
