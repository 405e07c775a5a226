/*
 * Collects stateless static helpers that the rest of the program calls directly; no method keeps
 * state between calls. The parse, format and SQL-literal methods for dates all build a fresh,
 * non-lenient SimpleDateFormat through createFormat. File helpers lean on Apache Commons IO and
 * report failure by return value or IOException. The image helpers scale through Java2D and read
 * sizes through ImageInfo, and the XML helpers work on JDOM 1 elements with XPath.
 */
package at.grid.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

/**
 * Static helpers of the framework: files and folders, dates, strings and numbers, SQL literals,
 * images, XML (JDOM 1), compression and simple network access.
 */
public class Util {

	/** Date for display, e.g. 31.01.2024 */
	public static final String DATE_READ = "dd.MM.yyyy";
	/** Date and time for display, e.g. 31.01.2024 14:05:09 */
	public static final String DATETIME_READ = "dd.MM.yyyy HH:mm:ss";
	/** ISO date, e.g. 2024-01-31 */
	public static final String DATE_ISO = "yyyy-MM-dd";
	/** ISO date and time as the database returns it, e.g. 2024-01-31 14:05:09 */
	public static final String DATETIME_ISO = "yyyy-MM-dd HH:mm:ss";
	/** ISO 8601 basic date and time without milliseconds, usable in file names, e.g. 20240131T140509 */
	public static final String DATETIME_ISO_NO_MILI = "yyyyMMdd'T'HHmmss";
	/** Date for XML, e.g. 2024-01-31 */
	public static final String DATE_XML = "yyyy-MM-dd";
	/** Date and time for XML, e.g. 2024-01-31T14:05:09.123 */
	public static final String DATETIME_XML = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	/** Date for SQL literals, e.g. 2024-01-31 */
	public static final String DATE_SQL = "yyyy-MM-dd";
	/** Date for file names, e.g. 20240131 */
	public static final String DATE_FILE = "yyyyMMdd";
	/** Date and time for file names, e.g. 20240131_140509 */
	public static final String DATETIME_FILE = "yyyyMMdd_HHmmss";
	/** Date and time with milliseconds for file names, e.g. 20240131_140509123 */
	public static final String DATETIME_FILE_MILI = "yyyyMMdd_HHmmssSSS";

	/**
	 * Pattern of timestamp SQL literals, also tried by parseDate(String, TimeZone).
	 */
	private static final String DATETIME_SQL = "yyyy-MM-dd HH:mm:ss.SSS";
	/** Formats tried by parseDate(String, TimeZone), most specific first. */
	private static final String[] DATE_FORMATS = {DATETIME_READ, "dd.MM.yyyy HH:mm", DATE_READ,
		DATETIME_XML, "yyyy-MM-dd'T'HH:mm:ss", DATETIME_SQL, DATETIME_ISO, DATE_ISO};
	/**
	 * Lower-case extensions checked by isImageFile; the name's extension is lowered before the
	 * lookup, so "Plan.JPG" matches.
	 */
	private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(java.util.Arrays.asList(
			"jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "wbmp"));
	/**
	 * Together with control characters below 32 these make up the test in toValidFilename and
	 * isValidFilename.
	 */
	private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

	private Util() {
	}

	// ------------------------------------------------------------------ dates

	public static String formatDate(Date dt, String format, TimeZone tz) {
		// A null date gives an empty string.
		return formatDate(dt, format, tz, "");
	}

	/** Returns defaultValue when dt is null. */
	public static String formatDate(Date dt, String format, TimeZone tz, String defaultValue) {
		if (dt == null) {
			return defaultValue;
		}
		return createFormat(format, tz).format(dt);
	}

	public static Date parseDate(String s, String format, TimeZone tz) throws ParseException {
		if (s == null) {
			// A null text fails like unparseable text, so callers catch only ParseException.
			throw new ParseException("no date given", 0);
		}
		// Unlike parseDate(String, TimeZone), trailing text after a match is accepted here, e.g.
		// "31.01.2024 14:05" with DATE_READ gives midnight of that day.
		return createFormat(format, tz).parse(s.trim());
	}

	/** Returns defaultValue when s is null or does not match format. */
	public static Date parseDate(String s, String format, TimeZone tz, Date defaultValue) {
		try {
			// Any ParseException, including the one for null, yields defaultValue.
			return parseDate(s, format, tz);
		} catch (ParseException ex) {
			return defaultValue;
		}
	}

	/** Tries the known date formats; null when none matches the whole text. */
	public static Date parseDate(String s, TimeZone tz) {
		if (!hasStringValue(s)) {
			return null;
		}
		String v = s.trim();
		for (String f : DATE_FORMATS) {
			// Each format gets a new ParsePosition, and only a parse that consumes the whole
			// trimmed text counts, so "31.01.2024 14:05" fails the first format and matches
			// "dd.MM.yyyy HH:mm".
			ParsePosition pos = new ParsePosition(0);
			Date dt = createFormat(f, tz).parse(v, pos);
			if (dt != null && pos.getIndex() == v.length()) {
				return dt;
			}
		}
		return null;
	}

	public static boolean isDate(String s) {
		return parseDate(s, TimeZone.getDefault()) != null;
	}

	/** The same day at 00:00:00.000 in the default time zone. */
	public static Date toDateOnly(Date dt) {
		if (dt == null) {
			return null;
		}
		// Uses the default zone, so the result is local midnight of that zone, whatever zone the
		// caller used elsewhere.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Number of calendar days from 'from' to 'to', counted in the time zone of cal; negative when
	 * 'to' lies before 'from'. With inclusive both days are counted.
	 */
	public static int countDays(Calendar cal, Date from, Date to, boolean inclusive) {
		if (from == null || to == null) {
			return 0;
		}
		// Clones keep the caller's calendar unchanged while using its time zone.
		Calendar c1 = (Calendar) cal.clone();
		Calendar c2 = (Calendar) cal.clone();
		c1.setTime(from);
		c2.setTime(to);
		long d1 = dayNumber(c1);
		long d2 = dayNumber(c2);
		// E.g. 23:00 on one day to 01:00 on the next gives 1 although only two hours pass;
		// inclusive adds one away from zero, so 0 becomes 1 and -2 becomes -3.
		int days = (int) (d2 - d1);
		if (inclusive) {
			days += (days >= 0 ? 1 : -1);
		}
		return days;
	}

	private static long dayNumber(Calendar c) {
		// Shifts UTC milliseconds by the zone and daylight offsets to local time before dividing
		// by a day, so the count follows local dates; floorDiv keeps times before 1970 on the
		// right day.
		long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return Math.floorDiv(local, 24L * 60 * 60 * 1000);
	}

	private static SimpleDateFormat createFormat(String format, TimeZone tz) {
		// A new instance per call, since SimpleDateFormat keeps parse state and must not be shared
		// between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Non-lenient, so impossible dates such as the 31st of February are rejected instead of
		// rolling over into March.
		sdf.setLenient(false);
		// With tz null the format keeps the default time zone.
		if (tz != null) {
			sdf.setTimeZone(tz);
		}
		return sdf;
	}

	// ------------------------------------------------------------------ strings and numbers

	public static boolean hasStringValue(String s) {
		// Whitespace-only text counts as no value.
		return s != null && !s.trim().isEmpty();
	}

	/** true for "true", "1", "yes", "ja", "y", "j", "on" (any case). */
	public static boolean isStringTrue(String s) {
		if (s == null) {
			return false;
		}
		// Trimmed and lower-cased first, so " JA " counts as true; anything else, including
		// "false", is false.
		switch (s.trim().toLowerCase()) {
			case "true":
			case "1":
			case "yes":
			case "ja":
			case "y":
			case "j":
			case "on":
				return true;
			default:
				return false;
		}
	}

	public static int parseInt(String s, int defaultValue) {
		try {
			// A null s throws NullPointerException at trim, which is caught like a format error;
			// values beyond the int range also give defaultValue.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	public static long parseLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	/** Accepts a decimal comma as well, e.g. "2,5". */
	public static float parseFloat(String s, float defaultValue) {
		try {
			// See decimal for how commas are handled; null and unreadable text give defaultValue.
			return Float.parseFloat(decimal(s));
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	/** Accepts a decimal comma as well, e.g. "2,5". */
	public static double parseDouble(String s, double defaultValue) {
		try {
			return Double.parseDouble(decimal(s));
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	private static String decimal(String s) {
		String v = s.trim();
		// Commas become dots only when the text has no dot: "2,5" becomes "2.5", while "1.234,5"
		// stays as it is, fails to parse and gives the caller's default.
		return v.indexOf('.') < 0 ? v.replace(',', '.') : v;
	}

	/** Integer or decimal number with an optional sign, e.g. "12", "-2.5". */
	public static boolean isNumber(String s) {
		// Plain decimal notation only: "12", "+3", "3." and ".5" match, exponents such as "1e3" do
		// not, unlike isDouble.
		return s != null && s.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	public static boolean isInteger(String s) {
		try {
			// A null s is caught as NullPointerException and counts as no integer.
			Integer.parseInt(s.trim());
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/** true when Double.parseDouble accepts s. */
	public static boolean isDouble(String s) {
		try {
			// Also accepts forms that isNumber rejects, such as "1e3", "NaN" or "Infinity".
			Double.parseDouble(s);
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/** Rounds half up to the given number of decimal places. */
	public static double round(double value, int decimals) {
		// NaN and infinities have no decimal form and BigDecimal would throw, so they are returned
		// as they are.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// Going through Double.toString uses the shortest decimal form, so 2.675 rounds to 2.68 at
		// two places rather than following the binary value just below it.
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** Pads s with fill up to length on the right, e.g. labels in a column. */
	public static String expandString(String s, String fill, int length) {
		return expandString(s, fill, length, false);
	}

	/** Pads s with fill up to length; left puts the padding in front, e.g. "7" to "007". */
	public static String expandString(String s, String fill, int length, boolean left) {
		// null becomes empty text; an empty fill could never grow the text, so the method returns
		// at once.
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		if (fill == null || fill.isEmpty()) {
			return sb.toString();
		}
		// Whole copies of fill are added, so a longer fill can pass the length: "7" with "ab" and
		// 4 gives "7abab".
		while (sb.length() < length) {
			if (left) {
				sb.insert(0, fill);
			} else {
				sb.append(fill);
			}
		}
		return sb.toString();
	}

	/** Joins the values with the separator. */
	public static String toString(Collection<?> values, String separator) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (Object o : values) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				// A null value appears as the word null, through StringBuilder.append(Object).
				sb.append(o);
			}
		}
		return sb.toString();
	}

	/** "r,g,b" as written by getStringFromColor. */
	public static Color getColorFromString(String s) {
		// Expects at least three comma-separated integers from 0 to 255; fewer parts or other text
		// throw, and further parts are ignored.
		String[] p = s.split(",");
		return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
	}

	public static String getStringFromColor(Color c) {
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
	}

	public static String getJSONString(JSONObject o, String key, String defaultValue) {
		// A missing key or JSON null gives defaultValue; other values are turned into text by
		// optString, e.g. 5 becomes "5".
		if (o == null || !o.has(key) || o.isNull(key)) {
			return defaultValue;
		}
		return o.optString(key, defaultValue);
	}

	/** Percent-encodes a path for a hyperlink address; separators stay, backslashes become '/'. */
	public static String uriEncode(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Limit -1 keeps empty parts, so leading, doubled and trailing slashes survive the split
		// and the rejoin.
		String[] parts = s.replace('\\', '/').split("/", -1);
		try {
			for (int ii = 0; ii < parts.length; ii++) {
				if (ii > 0) {
					sb.append('/');
				}
				String p = parts[ii];
				// A leading drive such as "C:" is kept as is, and every other part is encoded with
				// the '+' for spaces turned into %20, e.g. "C:\My Docs\a+b.pdf" gives
				// "C:/My%20Docs/a%2Bb.pdf".
				if (ii == 0 && p.matches("[A-Za-z]:")) {
					sb.append(p);
				} else {
					sb.append(URLEncoder.encode(p, "UTF-8").replace("+", "%20"));
				}
			}
		} catch (UnsupportedEncodingException ex) {
			return s;
		}
		return sb.toString();
	}

	public static String md5(String s) {
		if (s == null) {
			return null;
		}
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 of the file content as hex, null when the file cannot be read. */
	public static String md5(File f) {
		try {
			// Reads the whole file into memory first; a missing or unreadable file gives null.
			return md5(Files.readAllBytes(f.toPath()));
		} catch (IOException ex) {
			return null;
		}
	}

	private static String md5(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Two lower-case hex digits per byte, so the result always has 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(ex);
		}
	}

	/** Compresses the text (UTF-8) with java.util.zip.Deflater. */
	public static byte[] deflate(String s) {
		Deflater deflater = new Deflater();
		deflater.setInput(s.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			// deflate fills at most the buffer per call, so the loop repeats until finish has been
			// consumed and input of any size comes out whole.
			bos.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return bos.toByteArray();
	}

	/** Reverse of deflate; null when data is null or not valid compressed data. */
	public static String inflate(byte[] data) {
		if (data == null) {
			return null;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Stops instead of looping forever when the data ends early or needs a preset
				// dictionary; the text inflated so far is then returned.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				bos.write(buf, 0, n);
			}
		} catch (DataFormatException ex) {
			return null;
		} finally {
			// end frees the native memory of the Inflater on every path.
			inflater.end();
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ SQL literals

	/** Quoted SQL string literal, NULL for null. */
	public static String toSqlString(String s) {
		if (s == null) {
			return "NULL";
		}
		// Single quotes are doubled, e.g. it's gives 'it''s'.
		return "'" + s.replace("'", "''") + "'";
	}

	/** Timestamp literal in the given time zone, NULL for null. */
	public static String toSqlString(Date dt, TimeZone tz) {
		if (dt == null) {
			return "NULL";
		}
		// Uses DATETIME_SQL with milliseconds, formatted in tz so the literal shows the wall-clock
		// time of that zone.
		return "'" + formatDate(dt, DATETIME_SQL, tz) + "'";
	}

	/** List for IN, e.g. "(1,2,3)"; an empty list gives "(NULL)". */
	public static String toSqlString(Collection<?> values) {
		return toSqlString(values, false);
	}

	/** List for IN; with quote each value becomes a string literal, e.g. "('a','b')". */
	public static String toSqlString(Collection<?> values, boolean quote) {
		StringBuilder sb = new StringBuilder("(");
		if (values != null) {
			for (Object o : values) {
				// Length 1 means only "(" so far, so no comma goes before the first value.
				if (sb.length() > 1) {
					sb.append(',');
				}
				// A null value becomes an unquoted NULL even with quote; other values use toString
				// and, with quote, the escaping of toSqlString(String).
				sb.append(o == null ? "NULL" : (quote ? toSqlString(o.toString()) : o.toString()));
			}
		}
		// An empty or null list gets NULL inside, giving "(NULL)", which IN matches against no
		// row.
		if (sb.length() == 1) {
			sb.append("NULL");
		}
		return sb.append(')').toString();
	}

	// ------------------------------------------------------------------ files

	/** Extension without the dot, "" when there is none. */
	public static String getFileExtension(File f) {
		// Only the last name part counts, e.g. "a.tar.gz" gives "gz"; f must not be null.
		return FilenameUtils.getExtension(f.getName());
	}

	public static String getFileNameWithoutExtension(File f) {
		// Strips only the last extension, e.g. "a.tar.gz" gives "a.tar".
		return FilenameUtils.getBaseName(f.getName());
	}

	public static boolean isImageFile(String filename) {
		return filename != null && IMAGE_EXTENSIONS.contains(FilenameUtils.getExtension(filename).toLowerCase());
	}

	/** Replaces characters not allowed in file names with '_'. */
	public static String toValidFilename(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Control characters below 32 are replaced too and the result is trimmed, e.g. "a/b:c
			// " gives "a_b_c".
			sb.append(INVALID_FILENAME_CHARS.indexOf(c) >= 0 || c < 32 ? '_' : c);
		}
		return sb.toString().trim();
	}

	public static boolean isValidFilename(String s) {
		// Blank names and names ending in a dot or space are refused, in addition to the
		// characters of INVALID_FILENAME_CHARS and control characters.
		if (!hasStringValue(s) || s.endsWith(".") || s.endsWith(" ")) {
			return false;
		}
		for (char c : s.toCharArray()) {
			if (INVALID_FILENAME_CHARS.indexOf(c) >= 0 || c < 32) {
				return false;
			}
		}
		return true;
	}

	/** Whether files can be created in the folder f. */
	public static boolean canWrite(File f) {
		// Checks the folder itself, not any file in it; a plain file or a missing path gives
		// false.
		return f != null && f.isDirectory() && Files.isWritable(f.toPath());
	}

	/**
	 * Copies a file or a folder with its content. A file copied onto an existing folder goes into
	 * that folder.
	 */
	public static void copy(File from, File to) throws IOException {
		copy(from, to, true);
	}

	public static void copy(File from, File to, boolean overwrite) throws IOException {
		if (from.isDirectory()) {
			if (to.isFile()) {
				throw new IOException("cannot copy folder " + from + " onto file " + to);
			}
			if (overwrite) {
				// With overwrite, Commons IO copies the whole tree and replaces existing files.
				FileUtils.copyDirectory(from, to);
				return;
			}
			// Without overwrite the tree is walked by hand: subfolders recurse into a subfolder of
			// the same name, files are passed the folder 'to' and land in it under their own name,
			// and existing files are skipped.
			to.mkdirs();
			File[] files = from.listFiles();
			if (files != null) {
				for (File f : files) {
					copy(f, f.isDirectory() ? new File(to, f.getName()) : to, false);
				}
			}
			return;
		}
		// A target that is an existing folder receives the file under its own name; otherwise 'to'
		// is the file path.
		File target = to.isDirectory() ? new File(to, from.getName()) : to;
		if (target.exists() && !overwrite) {
			return;
		}
		FileUtils.copyFile(from, target);
	}

	/** Copies the stream and closes both streams. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		if (in == null) {
			// out is closed even when there is no input, so both streams always end closed.
			closeStream(out);
			throw new IOException("no input stream");
		}
		try {
			IOUtils.copy(in, out);
		} finally {
			closeStream(in);
			closeStream(out);
		}
	}

	public static void copy(URL url, File to) throws IOException {
		copy(url, to, null);
	}

	/** Downloads url into the file; ph, if given, shows the progress in kB. */
	public static void copy(URL url, File to, ProgressHandler ph) throws IOException {
		// Local file URLs without a handler are copied directly; with a handler they go through
		// the loop below so that progress can be reported.
		if ("file".equalsIgnoreCase(url.getProtocol()) && ph == null) {
			FileUtils.copyURLToFile(url, to);
			return;
		}
		URLConnection con = url.openConnection();
		long size = con.getContentLengthLong();
		// Sizes are reported in kB; when no length is known (-1) the handler gets no determinate
		// range and no progress steps.
		if (ph != null && size > 0) {
			ph.switchToDeterminate((int) (size / 1024));
		}
		if (to.getParentFile() != null) {
			// Missing parent folders are created before the output stream opens.
			to.getParentFile().mkdirs();
		}
		try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[64 * 1024];
			long total = 0;
			int n;
			while ((n = in.read(buf)) >= 0) {
				// Checked before each block is written, so cancelling stops within one 64 kB read.
				if (ph != null && ph.isCancelled()) {
					throw new IOException("download cancelled");
				}
				out.write(buf, 0, n);
				total += n;
				if (ph != null && size > 0) {
					ph.progress((int) (total / 1024));
				}
			}
		}
	}

	/** Copies only when 'to' is missing or older than 'from'. */
	public static void copyFileIfNewer(File from, File to, ProgressHandler ph) throws IOException {
		if (!from.isFile()) {
			return;
		}
		// A newer 'from' is copied, and the final true keeps the source's modification time, so
		// the next comparison sees both files as equal.
		if (!to.isFile() || from.lastModified() > to.lastModified()) {
			if (ph != null) {
				ph.progress(from.getName());
			}
			FileUtils.copyFile(from, to, true);
		}
	}

	/**
	 * Copies the files of a folder (with subfolders) that are missing or older in 'to'; ph counts
	 * one step per file. Returns false when a file could not be copied.
	 */
	public static boolean copyFilesIfNewer(File from, File to, ProgressHandler ph) {
		File[] files = from.listFiles();
		// An unreadable or missing folder counts as nothing to copy, so the result is true.
		if (files == null) {
			return true;
		}
		to.mkdirs();
		boolean ok = true;
		for (File f : files) {
			if (ph != null && ph.isCancelled()) {
				// Cancelling returns the result so far without copying the rest.
				return ok;
			}
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				// &= keeps false once any file in any subfolder failed, while still visiting the
				// rest.
				ok &= copyFilesIfNewer(f, target, ph);
			} else {
				try {
					// A null handler is passed here, so progress advances by count only, one step
					// per file, without file names.
					copyFileIfNewer(f, target, null);
				} catch (IOException ex) {
					ok = false;
				}
				if (ph != null) {
					ph.increaseProgress(1);
				}
			}
		}
		return ok;
	}

	/** Moves a file or folder, replacing an existing target file; false when that fails. */
	public static boolean move(File from, File to) {
		try {
			if (to.getParentFile() != null) {
				to.getParentFile().mkdirs();
			}
			if (from.isDirectory()) {
				// Folders move through Commons IO, which fails if the target folder exists; files
				// replace an existing target.
				FileUtils.moveDirectory(from, to);
			} else {
				Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/** Deletes a file or a folder with its content; true when nothing is left. */
	public static boolean delete(File f) {
		if (f == null) {
			// No file counts as deleted.
			return true;
		}
		FileUtils.deleteQuietly(f);
		// Success is judged by what remains, since deleteQuietly reports no errors.
		return !f.exists();
	}

	/** Deletes everything inside the folder, keeping the folder. */
	public static void deleteContent(File folder) {
		// A null or unreadable folder is left alone.
		File[] files = folder == null ? null : folder.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}

	/** Creates an empty file or updates its modification time. */
	public static void touch(File f) {
		try {
			FileUtils.touch(f);
		} catch (IOException ex) {
			// Fallback when Commons IO fails: only the timestamp of an existing file can change
			// this way.
			f.setLastModified(System.currentTimeMillis());
		}
	}

	/** Shows or hides the file (DOS hidden attribute); does nothing where that is not supported. */
	public static void setFileVisibility(File f, boolean visible) {
		try {
			Files.setAttribute(f.toPath(), "dos:hidden", !visible);
		} catch (IOException | RuntimeException ex) {
			// no DOS attributes on this file system
		}
	}

	/** Names of the files and folders directly in the folder. */
	public static ArrayList<String> getFileNames(File folder) {
		ArrayList<String> names = new ArrayList<>();
		// A null or unreadable folder gives an empty list.
		String[] list = folder == null ? null : folder.list();
		if (list != null) {
			java.util.Collections.addAll(names, list);
		}
		return names;
	}

	/** Files in the folder, optionally only with the extension, optionally with subfolders. */
	public static ArrayList<File> getFiles(File folder, String extension, boolean recursive) {
		ArrayList<File> result = new ArrayList<>();
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Subfolders are never listed themselves, only their files, and only with
				// recursive.
				if (recursive) {
					result.addAll(getFiles(f, extension, true));
				}
			} else if (extension == null || getFileExtension(f).equalsIgnoreCase(extension)) {
				result.add(f);
			}
		}
		return result;
	}

	/** Number of files directly in the folder. */
	public static int countFiles(File folder) {
		File[] files = folder == null ? null : folder.listFiles();
		int count = 0;
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					count++;
				}
			}
		}
		return count;
	}

	/** Number of files in the folder and all subfolders. */
	public static int countFilesInSubdirectories(File folder) {
		// Builds the full file list just to count it.
		return getFiles(folder, null, true).size();
	}

	/** Size in bytes of all files in the folder and its subfolders. */
	public static long getFolderSize(File folder) {
		if (folder == null || !folder.exists()) {
			return 0L;
		}
		// A plain file gives its own length.
		return folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) : folder.length();
	}

	/** Bytes as megabytes with one decimal place. */
	public static double bytesToMB(long bytes) {
		// E.g. 1,572,864 bytes give 1.5.
		return round(bytes / (1024.0 * 1024.0), 1);
	}

	/**
	 * The file itself when it does not exist yet, otherwise the first free name with a counter,
	 * e.g. "plan_2.jpg".
	 */
	public static File getUniqueFile(File f) {
		if (!f.exists()) {
			return f;
		}
		// The counter goes between base name and extension, starting at 2: "plan.jpg" gives
		// "plan_2.jpg", then "plan_3.jpg"; a name without extension gets no dot.
		String ext = FilenameUtils.getExtension(f.getName());
		return getUniqueFile(f.getParentFile(), FilenameUtils.getBaseName(f.getName()), ext.isEmpty() ? null : ext);
	}

	public static File getUniqueFile(File folder, String filename) {
		return getUniqueFile(new File(folder, filename));
	}

	public static File getUniqueFile(File folder, String basename, String extension) {
		String ext = extension == null || extension.isEmpty() ? "" : "." + extension;
		File f = new File(folder, basename + ext);
		int counter = 2;
		// Tries numbers upward until a name is free.
		while (f.exists()) {
			f = new File(folder, basename + "_" + counter + ext);
			counter++;
		}
		return f;
	}

	/** Content of the file (UTF-8), null when it is not a file. */
	public static String fileToString(File f) throws IOException {
		if (f == null || !f.isFile()) {
			return null;
		}
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/** Writes the text (UTF-8), creating missing folders. */
	public static void stringToFile(String s, File f) throws IOException {
		// null writes an empty file, and Commons IO creates the parent folders.
		FileUtils.writeStringToFile(f, s == null ? "" : s, StandardCharsets.UTF_8);
	}

	public static void stringToFileIgnoreException(String s, File f) {
		try {
			stringToFile(s, f);
		} catch (IOException ex) {
			// the caller checks whether the file exists
		}
	}

	public static void closeStream(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				// nothing to do
			}
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so the calling thread can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** Unpacks the zip file into the folder. */
	public static void unzip(File zip, File folder) throws IOException {
		// The trailing separator makes the prefix test exact, so a sibling folder such as out2
		// does not pass for out.
		String root = folder.getCanonicalPath() + File.separator;
		try (ZipFile zf = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				File target = new File(folder, e.getName());
				// Entries whose canonical path leaves the target folder, e.g. "../x", abort the
				// whole unpacking with an IOException; entries written before stay in place.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("zip entry outside target folder: " + e.getName());
				}
				if (e.isDirectory()) {
					target.mkdirs();
				} else {
					// Parents are created because entries may come without their folder entries.
					target.getParentFile().mkdirs();
					try (InputStream in = zf.getInputStream(e)) {
						FileUtils.copyInputStreamToFile(in, target);
					}
				}
			}
		}
	}

	/**
	 * Packs the files into a zip. With flat the entries carry only the file name (a repeated name
	 * gets a counter), otherwise the path without drive or leading separator. Returns false on error.
	 */
	public static boolean createZip(List<File> files, File zip, boolean flat) {
		Set<String> names = new HashSet<>();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : files) {
				// Folders and missing files are skipped without error.
				if (!f.isFile()) {
					continue;
				}
				String name = flat ? f.getName()
						: FilenameUtils.separatorsToUnix(FilenameUtils.getPath(f.getAbsolutePath())) + f.getName();
				String base = name;
				int counter = 2;
				// A name already used gets a counter before the extension, counting from 2, so a
				// second "a.txt" becomes "a_2.txt".
				while (!names.add(name)) {
					name = FilenameUtils.removeExtension(base) + "_" + counter++
							+ (FilenameUtils.getExtension(base).isEmpty() ? "" : "." + FilenameUtils.getExtension(base));
				}
				zos.putNextEntry(new ZipEntry(name));
				Files.copy(f.toPath(), zos);
				zos.closeEntry();
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	// ------------------------------------------------------------------ network

	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException ex) {
			// When the local host cannot be resolved, the COMPUTERNAME and HOSTNAME environment
			// variables are tried, then "unknown".
			String n = System.getenv("COMPUTERNAME");
			if (n == null) {
				n = System.getenv("HOSTNAME");
			}
			return n == null ? "unknown" : n;
		}
	}

	public static boolean checkUrlConnection(String url) {
		return checkUrlConnection(url, 5000);
	}

	/** true when the address answers with a status below 400 within the timeout (ms). */
	public static boolean checkUrlConnection(String url, int timeout) {
		try {
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			if (con instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) con;
				// HEAD asks for the status without the body.
				http.setRequestMethod("HEAD");
				int code = http.getResponseCode();
				http.disconnect();
				// getResponseCode returns -1 for a reply that is not valid HTTP, which counts as
				// unreachable.
				return code > 0 && code < 400;
			}
			// Other protocols, e.g. file, count as reachable when a stream can be opened.
			con.connect();
			closeStream(con.getInputStream());
			return true;
		} catch (IOException | RuntimeException ex) {
			return false;
		}
	}

	public static InputStream getInputStream(URL url) throws IOException {
		return getInputStream(url, 0);
	}

	/** Opens the address with connect and read timeout in ms (0 = none). */
	public static InputStream getInputStream(URL url, int timeout) throws IOException {
		URLConnection con = url.openConnection();
		// 0 means waiting without limit, which getInputStream(URL) uses.
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		return con.getInputStream();
	}

	public static String urlToString(URL url) throws IOException {
		return urlToString(url, 0);
	}

	/** Content of the address as text (UTF-8). */
	public static String urlToString(URL url, int timeout) throws IOException {
		try (InputStream in = getInputStream(url, timeout)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	// ------------------------------------------------------------------ images

	/** Scales to the width, keeping the aspect ratio; a width of 0 or less returns the image. */
	public static BufferedImage resizeImage(BufferedImage img, int width) {
		return resizeImage(img, width, 0);
	}

	public static BufferedImage resizeImage(BufferedImage img, int width, int height) {
		if (img == null) {
			return null;
		}
		// Opaque images scale into RGB, others into ARGB so that transparency survives.
		return resizeImage(img, width, height, img.getColorModel().getTransparency() == Transparency.OPAQUE
				? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Scales to width x height as an image of the given BufferedImage type. A width or height of 0
	 * or less follows from the other by the aspect ratio; with both unset the size stays.
	 */
	public static BufferedImage resizeImage(BufferedImage img, int width, int height, int type) {
		if (img == null) {
			return null;
		}
		int w = width;
		int h = height;
		if (w <= 0 && h <= 0) {
			w = img.getWidth();
			h = img.getHeight();
		} else if (w <= 0) {
			// The missing side follows the ratio, rounded and at least 1, e.g. 800 x 600 with
			// width 400 gives height 300.
			w = Math.max(1, Math.round((float) img.getWidth() * h / img.getHeight()));
		} else if (h <= 0) {
			h = Math.max(1, Math.round((float) img.getHeight() * w / img.getWidth()));
		}
		BufferedImage result = new BufferedImage(w, h, type);
		Graphics2D g = result.createGraphics();
		// Types without alpha get a white background first, so transparent source pixels turn
		// white rather than black.
		if (type != BufferedImage.TYPE_INT_ARGB && type != BufferedImage.TYPE_4BYTE_ABGR) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Scales the whole source into the target size; with both sides given, the aspect ratio
		// may change.
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return result;
	}

	/** Loads the image and scales it; null when it cannot be read. */
	public static BufferedImage resizeImage(URL url, int width, int height, int type) {
		try {
			// ImageIO.read gives null for an unknown format and resizeImage passes that null on,
			// so read errors and unknown formats both end in null.
			return resizeImage(ImageIO.read(url), width, height, type);
		} catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	/** Scales so that the longer side gets the given length. */
	public static BufferedImage resizeImageOnLongSide(BufferedImage img, int longSide) {
		if (img == null) {
			return null;
		}
		// E.g. 600 x 800 with 400 becomes 300 x 400, the height being the long side.
		return img.getWidth() >= img.getHeight() ? resizeImage(img, longSide, 0) : resizeImage(img, 0, longSide);
	}

	/** Pixel size read from the image header, null when the file is no readable image. */
	public static Dimension getImageSize(File f) {
		ImageInfo info = new ImageInfo(f);
		// ImageInfo marks an unreadable file only by a null MIME type, so that value decides
		// between null and a size.
		return info.getMimeType() == null ? null : new Dimension(info.getWidth(), info.getHeight());
	}

	/** Pixel size of a JPEG (or other image) file, null when it cannot be read. */
	public static Dimension getJPEGDimension(File f) {
		return getImageSize(f);
	}

	// ------------------------------------------------------------------ XML (JDOM 1)

	/** XML text of the element, content kept as it is (no re-indenting or trimming); "" for no element. */
	public static String toXml(Element e) {
		if (e == null) {
			return "";
		}
		return new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).outputString(e);
	}

	public static String toXml(Document doc) {
		// For a whole document the output starts with an XML declaration naming UTF-8, although
		// the result is a Java string.
		return new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).outputString(doc);
	}

	/** Parses the text; the root element stays in its document, so absolute XPaths work. */
	public static Element fromXml(String xml) throws JDOMException, IOException {
		// Non-validating, so no DTD check takes place.
		return new SAXBuilder(false).build(new StringReader(xml)).getRootElement();
	}

	/** Value of an attribute found by an XPath such as "/a/b/@c", or defaultValue. */
	public static String getXmlAttribute(Element root, String path, String defaultValue) throws JDOMException {
		// XPath here is the JDOM 1 class; a path that hits an element or text rather than an
		// attribute gives defaultValue.
		Object o = org.jdom.xpath.XPath.selectSingleNode(root, path);
		if (o instanceof org.jdom.Attribute) {
			return ((org.jdom.Attribute) o).getValue();
		}
		return defaultValue;
	}

	/**
	 * Element at a simple path such as "/themis/system/email"; with create the missing elements
	 * are added.
	 */
	public static Element getXmlElement(Element root, String path, boolean create) throws JDOMException {
		Object o = org.jdom.xpath.XPath.selectSingleNode(root, path);
		// Without create, or when the path already exists, no element is added.
		if (o instanceof Element || !create) {
			return o instanceof Element ? (Element) o : null;
		}
		// Creation only handles plain name steps: leading slashes are dropped and a first step
		// equal to the root's name is skipped, so "/themis/system/email" under root themis adds
		// system and then email.
		String[] parts = path.replaceFirst("^/+", "").split("/");
		Element current = root;
		int start = parts.length > 0 && parts[0].equals(root.getName()) ? 1 : 0;
		for (int ii = start; ii < parts.length; ii++) {
			if (parts[ii].isEmpty()) {
				continue;
			}
			// getChild takes the first child of that name, so an existing branch is reused.
			Element child = current.getChild(parts[ii]);
			if (child == null) {
				child = new Element(parts[ii]);
				current.addContent(child);
			}
			current = child;
		}
		return current;
	}

	/** Removes text nodes that hold only whitespace, in the whole tree. */
	public static void removeWhitespaceOnlyNodes(Element e) {
		Iterator<?> it = e.getContent().iterator();
		List<Element> children = new ArrayList<>();
		while (it.hasNext()) {
			Content c = (Content) it.next();
			// CDATA extends Text in JDOM, so it is excluded explicitly to keep blank CDATA
			// sections.
			if (c instanceof Text && !(c instanceof org.jdom.CDATA) && ((Text) c).getText().trim().isEmpty()) {
				// Removing through the iterator changes the element's content during the loop
				// without breaking the iteration.
				it.remove();
			} else if (c instanceof Element) {
				children.add((Element) c);
			}
		}
		// Children are recursed after the loop, once this element's content list is done.
		for (Element child : children) {
			removeWhitespaceOnlyNodes(child);
		}
	}
}
