/*
 * Holds an optional inclusive date range for a filter and turns it into SQL conditions and a text
 * form. setDates and clear store a new range and tell the owning ThemisFilter only when a bound
 * really changed. fromString restores a range from the text that toString writes, without
 * notifying anyone. All formatting and parsing uses the time zone of the project fetched once in
 * the constructor.
 */
package at.grid.themis.ontology.filter;

import at.grid.cms.search.CmsSqlSearch;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.util.Date;

public class ThemisFilterDate {

    Date fromDate;
    Date untilDate;
    ThemisFilter filter;
    ThemisProject project;

    public ThemisFilterDate(ThemisFilter f) {
        filter = f;
        this.project = ThemisApplication.getInstance().getProject();
    }

    public void clear() {
        setDates(null, null, null);
    }

    public void setDates(ThemisFilterDate tfd, Object source) {
        setDates(tfd.fromDate, tfd.untilDate, source);
    }

    /**
     * Compares each new bound with the stored one, with two nulls counting as equal, so repeated
     * calls with the same range fire setFilterChanged only once; clear comes through here too and
     * notifies only if a bound was set.
     */
    public void setDates(Date from, Date until, Object source) {
        boolean changed = (from == null) ? fromDate != null : !from.equals(fromDate);
        changed = changed || ((until == null) ? untilDate != null : !until.equals(untilDate));
        fromDate = from;
        untilDate = until;
        if (changed) {
            filter.setFilterChanged(source);
        }
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getUntilDate() {
        return untilDate;
    }

    /**
     * Adds one condition for each bound that is set, with both ends inclusive; an empty range adds
     * nothing.
     */
    public void addWhere(CmsSqlSearch s, String fld) {
        if (fromDate != null) {
            s.addWhere(fld + " >= " + Util.toSqlString(fromDate, project.getTimeZone()));
        }
        if (untilDate != null) {
            s.addWhere(fld + " <= " + Util.toSqlString(untilDate, project.getTimeZone()));
        }
    }

    @Override
    public String toString() {
        // The text is "from-until" with an empty side for a missing bound, so an open start gives
        // a leading hyphen, an open end a trailing one, and no bounds just "-"; these are the
        // forms fromString and splitRange read back.
        String d1 = (fromDate == null) ? "" : Util.formatDate(fromDate, Util.DATE_ISO, project.getTimeZone());
        String d2 = (untilDate == null) ? "" : Util.formatDate(untilDate, Util.DATE_ISO, project.getTimeZone());
        return d1 + "-" + d2;
    }

    public void fromString(String s) {
        if (s == null || "".equals(s) || "-".equals(s)) {
            fromDate = null;
            untilDate = null;
        } else {
            String[] split = splitRange(s);
            // A single part means the text ended with a hyphen, so only the start bound is read.
            if (split.length == 1) {
                fromDate = Util.parseDate(split[0], Util.DATE_ISO, project.getTimeZone(), null);
                untilDate = null;
            } else {
                if ("".equals(split[0])) {
                    fromDate = null;
                    untilDate = Util.parseDate(split[1], Util.DATE_ISO, project.getTimeZone(), null);
                } else {
                    fromDate = Util.parseDate(split[0], Util.DATE_ISO, project.getTimeZone(), null);
                    untilDate = Util.parseDate(split[1], Util.DATE_ISO, project.getTimeZone(), null);
                }
            }
        }
    }

    public boolean isEmpty() {
        return fromDate == null && untilDate == null;
    }

    private static String[] splitRange(String s) {
        // Both dates hold the same number of hyphens, so the separator is the middle one.
        if (s.endsWith("-")) return new String[] { s.substring(0, s.length() - 1) };
        if (s.startsWith("-")) return new String[] { "", s.substring(1) };
        int count = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '-') count++;
        int pos = -1;
        // Example for a text with five hyphens: count / 2 is 2, so the loop calls indexOf three
        // times and stops on the third hyphen. With no hyphen the single pass leaves pos at -1 and
        // the whole text is returned.
        for (int n = 0; n <= count / 2; n++) pos = s.indexOf('-', pos + 1);
        if (pos < 0) return new String[] { s };
        return new String[] { s.substring(0, pos), s.substring(pos + 1) };
    }

}
