package at.grid.themis.ontology;

import at.grid.cms.search.CmsSqlSearch;
import at.grid.util.Util;

import java.util.Date;

/**
 * This class is used for the ontology filters, handling dates.
 */
public class ThemisFilterDate {
	
	Date fromDate;
	Date untilDate;
	
	ThemisFilter filter;
	ThemisProject project;

	public ThemisFilterDate(ThemisFilter f) {
		filter = f;
		// The project is read from the singleton once. Its time zone is used for every SQL string,
		// format and parse below.
		project = ThemisApplication.getInstance().getProject();
	}

	/**
	 * Empty the dates
	 */
	public void clear() {
		setDates(null, null, null);
	}

	/**
	 * Set the dates taken from another data set
	 * @param tfd
    * @param source the source from which this method was invoked
	 */
	public void setDates(ThemisFilterDate tfd, Object source) {
		// Copies only the two dates from tfd. The filter is notified only if one of them differs.
		setDates(tfd.fromDate, tfd.untilDate, source);
	}	

	/**
	 * Set the dates to new values
	 * @param from
	 * @param until
    * @param source the source from which this method was invoked
	 */
	public void setDates(Date from, Date until, Object source) {
		// check if the dates have changed
		boolean changed = (from == null ? fromDate != null : !from.equals(fromDate));
		// Each date is compared with null-safe equality. Setting the same dates again leaves the
		// filter untouched, and clearing already empty dates fires nothing.
		changed = changed || (until == null ? untilDate != null : !until.equals(untilDate));
		fromDate = from;
		untilDate = until;
		if (changed) {
			filter.setFilterChanged(source);
		}
	}

	/**
	 * @return the fromDate
	 */
	public Date getFromDate() {
		return fromDate;
	}

	/**
	 * @return the untilDate
	 */
	public Date getUntilDate() {
		return untilDate;
	}

	/**
	 * Add the dates to the given SQL
	 * @param s
	 * @param fld
	 */
	public void addWhere(CmsSqlSearch s, String fld) {
		// Both bounds are inclusive, and an unset bound adds no condition.
		if (fromDate != null) {
			s.addWhere(fld + " >= " + Util.toSqlString(fromDate, project.getTimeZone()));
		}
		if (untilDate != null) {
			s.addWhere(fld + " <= " + Util.toSqlString(untilDate, project.getTimeZone()));
		}

	}

	@Override
	public String toString() {
		String d1 = fromDate == null ? "" : Util.formatDate(fromDate, Util.DATE_ISO, project.getTimeZone());
		String d2 = untilDate == null ? "" : Util.formatDate(untilDate, Util.DATE_ISO, project.getTimeZone());
		// Produces "from-until" with an empty side for an unset date, so no dates at all gives
		// "-".
		return  d1 + "-" + d2;
	}

	public void fromString(String s) {
		// Restores the dates without notifying the filter.
		if (s == null || "".equals(s) || "-".equals(s)) {
			fromDate = null;
			untilDate = null;
			return;
		}
		// "from-" yields one piece and sets only the from date. A leading "-" yields an empty
		// first piece, so only the until date is set.
		String[] split = splitRange(s);
		if (split.length == 1) {
			fromDate = Util.parseDate(split[0], Util.DATE_ISO, project.getTimeZone(), null);
			untilDate = null;
		}
		else {
			if ("".equals(split[0])) {
				fromDate = null;
				untilDate = Util.parseDate(split[1], Util.DATE_ISO, project.getTimeZone(), null);
			}
			else {
				fromDate = Util.parseDate(split[0], Util.DATE_ISO, project.getTimeZone(), null);
				untilDate = Util.parseDate(split[1], Util.DATE_ISO, project.getTimeZone(), null);				
			}
		}

	}

	/**
	 * Indicates if no value is set
	 * @return true if neither date is set
	 */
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
		for (int n = 0; n <= count / 2; n++) pos = s.indexOf('-', pos + 1);
		if (pos < 0) return new String[] { s };
		return new String[] { s.substring(0, pos), s.substring(pos + 1) };
	}



}
