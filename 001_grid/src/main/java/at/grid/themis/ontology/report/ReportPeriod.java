/*
 * Builds report periods (a quarter, a whole year or a month) as a start Date and an end Date. Each
 * is computed with a GregorianCalendar in the application's time zone, and both dates are
 * inclusive days. Because the calendar starts at the current instant and set(year, month, day)
 * leaves the hour fields alone, both dates carry the time of day at which the call was made.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;

import java.util.Date;
import java.util.GregorianCalendar;

public class ReportPeriod {

	Date fromDate;
	Date untilDate;

	/**
	 * Any quarter outside 2 to 4 falls back to the first quarter.
	 */
	public static ReportPeriod getQuarter(int year, int quarter) {
		ReportPeriod p = new ReportPeriod();
		GregorianCalendar cal = new GregorianCalendar(ThemisApplication.getInstance().getTimeZone());
		switch (quarter) {
			case 2: cal.set(year, GregorianCalendar.APRIL, 1); break;
			case 3: cal.set(year, GregorianCalendar.JULY, 1); break;
			case 4: cal.set(year, GregorianCalendar.OCTOBER, 1); break;
			default: cal.set(year, GregorianCalendar.JANUARY, 1); break;
		}

		p.fromDate = new Date(cal.getTimeInMillis());
		// Moving three months ahead and stepping back one day gives the quarter's last day; for
		// quarter 3 that is the first of July, then the first of October, then the last day of
		// September.
		cal.add(GregorianCalendar.MONTH, 3);
		cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		p.untilDate = new Date(cal.getTimeInMillis());
		return p;
	}

	public static ReportPeriod getYear(int year) {
		ReportPeriod p = new ReportPeriod();
		GregorianCalendar cal = new GregorianCalendar(ThemisApplication.getInstance().getTimeZone());
		cal.set(year, GregorianCalendar.JANUARY, 1);

		p.fromDate = new Date(cal.getTimeInMillis());
		cal.set(year, GregorianCalendar.DECEMBER, 31);

		p.untilDate = new Date(cal.getTimeInMillis());
		return p;
	}

	public static ReportPeriod getMonth(int year, int month) {
		ReportPeriod p = new ReportPeriod();
		GregorianCalendar cal = new GregorianCalendar(ThemisApplication.getInstance().getTimeZone());
		// Callers pass a 1-based month, while Calendar months are 0-based, so 2 becomes FEBRUARY.
		cal.set(year, month - 1, 1);

		p.fromDate = new Date(cal.getTimeInMillis());
		// Moving to the first of the next month and stepping back one day handles the different
		// month lengths; in a leap year February ends on the 29th.
		cal.add(GregorianCalendar.MONTH, 1);
		cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		p.untilDate = new Date(cal.getTimeInMillis());
		return p;
	}
}
