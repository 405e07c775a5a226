/*
 * Parses a comma- or semicolon-separated number list once, in the constructor, into closed [from,
 * to] long pairs; containsNumber and isSingle then only scan that list. Open ends are stored as
 * Long.MIN_VALUE or Long.MAX_VALUE, and toString returns the text as given, including parts that
 * were skipped.
 */
package at.grid.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of whole numbers written as ranges, e.g. "1,3,5-7": single numbers and ranges separated by
 * ',' or ';', a range "a-b" including both ends, "a-" open to the top and "-b" open to the bottom.
 */
public class NumberRange {

	private final String text;
	private final List<long[]> ranges = new ArrayList<>();

	/** Skips parts that cannot be read. */
	public NumberRange(String text) {
		this(text, true);
	}

	/**
	 * With lenient false a part that cannot be read makes the whole range empty; with true only
	 * that part is skipped.
	 */
	public NumberRange(String text, boolean lenient) {
		this.text = text;
		if (text == null) {
			return;
		}
		for (String part : text.split("[,;]")) {
			String p = part.trim();
			if (p.isEmpty()) {
				continue;
			}
			try {
				ranges.add(parse(p));
			} catch (NumberFormatException ex) {
				if (!lenient) {
					ranges.clear();
					return;
				}
			}
		}
	}

	private static long[] parse(String p) {
		// Searching from index 1 skips a leading minus, so "-5" is open at the bottom while
		// "-3--1" splits at the second dash into -3 to -1.
		int idx = p.indexOf('-', 1);
		if (p.startsWith("-") && idx < 0) {
			return new long[]{Long.MIN_VALUE, Long.parseLong(p.substring(1).trim())};
		}
		if (idx < 0) {
			long n = Long.parseLong(p);
			return new long[]{n, n};
		}
		String from = p.substring(0, idx).trim();
		String until = p.substring(idx + 1).trim();
		long a = Long.parseLong(from);
		long b = until.isEmpty() ? Long.MAX_VALUE : Long.parseLong(until);
		// Reversed ends are swapped, so "7-5" holds 5, 6 and 7; a lone "-" throws and counts as
		// unreadable.
		return new long[]{Math.min(a, b), Math.max(a, b)};
	}

	public boolean containsNumber(long n) {
		for (long[] r : ranges) {
			if (n >= r[0] && n <= r[1]) {
				return true;
			}
		}
		return false;
	}

	/** true when the range holds exactly one number, e.g. "3". */
	public boolean isSingle() {
		if (ranges.isEmpty()) {
			return false;
		}
		// Every pair must equal [n, n] for the first n, so "3,3-3" is single while "3,4" and an
		// empty range are not.
		long n = ranges.get(0)[0];
		for (long[] r : ranges) {
			if (r[0] != n || r[1] != n) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return text;
	}
}
