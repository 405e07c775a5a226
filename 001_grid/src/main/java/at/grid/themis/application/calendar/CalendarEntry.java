package at.grid.themis.application.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * One row of the calendar summary: the ids of open observations falling due in one year and month.
 * Year and month 0 hold observations without a due date.
 */
public class CalendarEntry {
    public static final int COL_YEAR = 0;
    public static final int COL_MONTH = 1;
    public static final int COL_CHECKS = 2;
    public static final int COL_DEFECTS = 3;
    public static final long TYPE_DEFECT = 1;
    public static final long TYPE_CHECK = 2;
    public static final long TYPE_TASK = 3;
    static ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/calendar/Bundle");
    private int year;                   //!<    Jahr
    private int month;                  //!<    Monat
    /**
     * An id is added once per occurrence, so a repeating check can appear several times in one
     * month, and each copy is counted.
     */
    private ArrayList<Long> checks = new ArrayList<Long>();
    private ArrayList<Long> defects = new ArrayList<Long>();

    public CalendarEntry(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public void addRecord(long type, long id) {
        // Tasks go into the defects list as well, so the defects column counts both. Any other
        // type is ignored.
        if (type == TYPE_CHECK) {
            //     Kontrolle
            checks.add(id);
        } else if (type == TYPE_DEFECT) {
            //     El.Fehler
            defects.add(id);
        } else if (type == TYPE_TASK) {
            //     Regieaufwand
            defects.add(id);
        }
    }

    /**
     * Vergleich mit Jahr und Monat
     * @param year      Jahr
     * @param month     Monat
     * @return  true wenn Jahr und Monat übereinstimmen
     */
    public boolean match(int year, int month) {
        return this.year == year && this.month == month;
    }

    /**
     * The index follows the COL_ constants, and an index outside 0 to 3 yields null. Unlike
     * getColumns, zero counts and year 0 appear here as digits.
     */
    public String getColumnAt(int index) {
        switch (index) {
            case COL_YEAR: {
                return Integer.toString(year);
            }
            case COL_MONTH: {
                return bundle.getString("month" + month);
            }
            case COL_CHECKS: {
                return Integer.toString(checks.size());
            }
            case COL_DEFECTS: {
                return Integer.toString(defects.size());
            }
        }
        return null;
    }

    public List<String> getColumns() {
        List<String> cols = new ArrayList<String>();
        // Year 0 is shown as "-" and zero counts as blank cells, not "0".
        cols.add(year == 0 ? "-" : Integer.toString(year));
        // Needs a bundle key "month" + month, for example "month3" for month 3.
        cols.add(bundle.getString("month" + month));
        cols.add(checks.size() == 0 ? "" : Integer.toString(checks.size()));
        cols.add(defects.size() == 0 ? "" : Integer.toString(defects.size()));
        return cols;
    }

    /**
     * Builds the full column list only to count it, so the result is always 4.
     */
    public int numColumns() {
        return getColumns().size();
    }

    /**
     * Gibt Jahr zurück
     * @return Jahr
     */
    public int getYear() {
        return year;
    }

    /**
     * Gibt Monat zurück
     * @return Monat
     */
    public int getMonth() {
        return month;
    }

    /**
     * Gibt die Liste mit den Kontrollen zurück
     * @return Objektliste mit Kontrollen
     */
    public ArrayList<Long> getChecks() {
        // Returns the live list, so changes made by the caller alter this entry's counts.
        return checks;
    }

    /**
     * Get the value of countKontrolle
     *
     * @return the value of countKontrolle
     */
    public int getCountKontrolle() {
        return checks.size();
    }

    /**
     * Gibt die Liste mit den Mängel zurück
     * @return Objektliste mit Mängel
     */
    public ArrayList<Long> getDefects() {
        return defects;
    }

    /**
     * Liefert die Anzahl der El.Fehler
     * @return Anzahl
     */
    public int getCountMangel() {
        return defects.size();
    }

    /**
     * The order must match the COL_ constants and getColumns, because the table model takes its
     * headers from here.
     */
    public static String[] getColumnNames() {
        return new String[]{bundle.getString("column.year.text"),bundle.getString("column.month.text"),bundle.getString("column.check.text"),bundle.getString("column.defect.text")};
    }
}
