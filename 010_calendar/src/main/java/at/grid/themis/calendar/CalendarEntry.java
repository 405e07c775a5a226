/*
 * Groups the ids of observations due in one year and month and turns them into one table row.
 * Records are sorted by type into two lists: checks in one, and defects and tasks in the other.
 * The row shows the year, a localized month name and the size of each list, in the order fixed by
 * the COL_ constants.
 */
package at.grid.themis.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class CalendarEntry {

    public static final int COL_YEAR = 0;
    public static final int COL_MONTH = 1;
    public static final int COL_CHECKS = 2;
    public static final int COL_DEFECTS = 3;
    public static final long TYPE_DEFECT = 1;
    public static final long TYPE_CHECK = 2;
    public static final long TYPE_TASK = 3;
    /**
     * Month names are looked up under "month" plus the number, so month 3 reads key month3.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/calendar/Bundle");
    private int year;
    private int month;
    /**
     * Ids are appended without a duplicate check, so an id added twice for the same month counts
     * twice.
     */
    private ArrayList <Long> checks = new  ArrayList <Long> ();
    private ArrayList <Long> defects = new  ArrayList <Long> ();

    public CalendarEntry(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public void addRecord(long type, long id) {
        // A type other than the three constants is dropped without error.
        if (type == TYPE_CHECK)
            checks.add(id);
        else if (type == TYPE_DEFECT) {
            defects.add(id);
        } else if (type == TYPE_TASK) {
            // tasks are counted together with defects
            defects.add(id);
        }
    }

    public boolean match(int year, int month) {
        return ((this.year == year) && (this.month == month));
    }

    public String getColumnAt(int index) {
        switch (index) {
            case COL_YEAR:
                return Integer.toString(year);
            case COL_MONTH:
                return bundle.getString("month" + month);
            case COL_CHECKS:
                return Integer.toString(checks.size());
            case COL_DEFECTS:
                return Integer.toString(defects.size());
            default:
                return null;
        }
    }

    public List<String> getColumns() {
        List<String> cols = new ArrayList<String>();
        // Unlike getColumnAt, year 0 shows as a dash and zero counts as empty cells; March 2024
        // with two checks and no defects gives 2024, the month3 text, 2 and an empty string.
        cols.add(year == 0 ? "-" : Integer.toString(year));
        cols.add(bundle.getString("month" + month));
        cols.add(checks.size() == 0 ? "" : Integer.toString(checks.size()));
        cols.add(defects.size() == 0 ? "" : Integer.toString(defects.size()));
        return cols;
    }

    public int numColumns() {
        return getColumns().size();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /**
     * Returns the live list, so a caller adding to it changes this entry's count.
     */
    public ArrayList <Long> getChecks() {
        return checks;
    }

    public int getCountKontrolle() {
        return checks.size();
    }

    public ArrayList <Long> getDefects() {
        return defects;
    }

    public int getCountMangel() {
        return defects.size();
    }

    public static String[] getColumnNames() {
        return new String[]{
            bundle.getString("column.year.text"),
            bundle.getString("column.month.text"),
            bundle.getString("column.check.text"),
            bundle.getString("column.defect.text")};
    }
}
