/*
 * Integer option codes for how labels are displayed and how exports are sorted. The two groups
 * reuse the same numbers (0–3 and 0–10), so a value only has meaning together with its group.
 */
package at.grid.themis.application.api;

public class Config {

    /**
     * Label display choices: number with text, number only, text only, or none.
     */
    public static final int DISPLAY_LABEL_NUMMER_TEXT = 0;
    public static final int DISPLAY_LABEL_NUMMER = 1;
    public static final int DISPLAY_LABEL_TEXT = 2;
    public static final int DISPLAY_LABEL_NONE = 3;
    // Export sort orders
    public static final int EXPORT_SORT_PLAN_NUMMER = 0;
    public static final int EXPORT_SORT_THEMA_PLAN = 1;
    public static final int EXPORT_SORT_THEMA_NUMMER = 2;
    public static final int EXPORT_SORT_NUMMER = 3;
    public static final int EXPORT_SORT_TERMIN_NUMMER = 4;
    public static final int EXPORT_SORT_LOCATION = 5;
    public static final int EXPORT_SORT_PRIORITY = 6;
    public static final int EXPORT_SORT_CONTACT = 7;
    public static final int EXPORT_SORT_LOC_CODE1 = 8;
    public static final int EXPORT_SORT_LOC_CODE2 = 9;
    public static final int EXPORT_SORT_LOC_GROUP = 10;

}
