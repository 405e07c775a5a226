/*
 * Holds one result row as an ordered map from column name to value and turns those values into
 * text, numbers, booleans or dates on request. The map is filled either by the reading
 * constructor, which copies the current row of a JDBC ResultSet column by column, or by add/put.
 * Every typed getter reads through getObject, which lower-cases the requested name. Each getter
 * handles its own missing, NULL and unparsable cases, falling back to a default or to null.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * One row of a search result: column label (lower case) to value. Values keep their JDBC type;
 * get/getString return them as text.
 */
public class DataRecord {

    /**
     * Insertion-ordered, so keys keep the select order of the query; code that wants a row's first
     * column relies on this.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private CmsApplication app;

    /** An empty record, filled with add. */
    public DataRecord(CmsApplication app) {
        this.app = app;
    }

    /** Reads the current row of rs with the columns of the search result. */
    public DataRecord(SearchResult res, ResultSet rs) throws SQLException {
        this.app = res.getApplication();
        int count = res.getColumnCount();
        for (int ii = 0; ii < count; ii++) {
            // JDBC columns are 1-based, while the SearchResult column index starts at 0.
            Object o = rs.getObject(ii + 1);
            if (o instanceof java.sql.Clob) {
                java.sql.Clob c = (java.sql.Clob) o;
                // A Clob is read fully into a String so that the value still works after the
                // result set and connection are closed; the int cast covers lengths up to
                // Integer.MAX_VALUE.
                o = c.getSubString(1, (int) c.length());
            }
            values.put(res.getColumn(ii), o);
        }
    }

    public void add(String column, String value) {
        values.put(column.toLowerCase(), value);
    }

    public void put(String column, String value) {
        add(column, value);
    }

    public void deleteColumn(String column) {
        values.remove(column.toLowerCase());
    }

    public boolean hasColumn(String column) {
        return values.containsKey(column.toLowerCase());
    }

    public Object getObject(String column) {
        return values.get(column.toLowerCase());
    }

    /** The value as text; null for a missing column or SQL NULL. */
    public String get(String column) {
        Object o = getObject(column);
        if (o == null) return null;
        // Byte arrays are decoded with the platform default charset.
        if (o instanceof byte[]) return new String((byte[]) o);
        return o.toString();
    }

    public String getString(String column) {
        return get(column);
    }

    public String getString(String column, String defaultValue) {
        String s = get(column);
        return s == null ? defaultValue : s;
    }

    /** True for a missing column or SQL NULL. */
    public boolean isNull(String column) {
        return getObject(column) == null;
    }

    /** True for a missing column, SQL NULL or an empty text. */
    public boolean isEmpty(String column) {
        String s = get(column);
        return s == null || s.isEmpty();
    }

    /** The value as Long; -1 for a missing column, SQL NULL or a non-number. */
    public Long getLong(String column) {
        return getLong(column, -1L);
    }

    public long getLong(String column, long defaultValue) {
        Object o = getObject(column);
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null) return defaultValue;
        try {
            // Text goes through Long first, then through Double with the fraction cut off, e.g. "
            // 3.9 " gives 3 and "abc" gives defaultValue.
            return Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(o.toString().trim());
            } catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    public int getInt(String column) {
        return getInt(column, -1);
    }

    public int getInt(String column, int defaultValue) {
        return (int) getLong(column, defaultValue);
    }

    public double getDouble(String column, double defaultValue) {
        Object o = getObject(column);
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null) return defaultValue;
        try {
            return Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String column) {
        return (float) getDouble(column, 0);
    }

    public boolean getBoolean(String column) {
        return getBoolean(column, false);
    }

    /** Booleans, numbers (not 0) and the texts true/t/x/yes/ja/1 count as true. */
    public boolean getBoolean(String column, boolean defaultValue) {
        Object o = getObject(column);
        if (o == null) return defaultValue;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).longValue() != 0;
        // Only texts count here: a stored Number 2 is true, but the text "2" is false because it
        // is not in the list; " Ja " becomes "ja" and is true.
        String s = o.toString().trim().toLowerCase();
        if (s.isEmpty()) return defaultValue;
        return s.equals("true") || s.equals("t") || s.equals("x") || s.equals("yes") || s.equals("ja") || s.equals("1");
    }

    public Date getDate(String column, TimeZone tz) {
        return getDate(column, null, tz);
    }

    /** Timestamps are returned as they are; texts are read as yyyy-MM-dd[ HH:mm:ss] in tz. */
    public Date getDate(String column, Date defaultValue, TimeZone tz) {
        Object o = getObject(column);
        if (o == null) return defaultValue;
        // A copy is returned, so callers can change it without touching the stored value; a
        // Timestamp comes back as a plain Date.
        if (o instanceof Date) return new Date(((Date) o).getTime());
        String s = o.toString().trim();
        // The formats are tried in order, and the first that parses wins: "2020-01-05 10:00:00"
        // fails the ".S" pattern and matches the second one.
        String[] formats = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};
        for (String f : formats) {
            try {
                // A new, strict formatter is built on each attempt because SimpleDateFormat keeps
                // parse state; without tz it uses the JVM default zone.
                SimpleDateFormat sdf = new SimpleDateFormat(f);
                sdf.setLenient(false);
                if (tz != null) sdf.setTimeZone(tz);
                return sdf.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return defaultValue;
    }

    /** The date of column formatted with format in tz; "" when the column holds no date. */
    public String getDateAsString(String column, TimeZone tz, String format) {
        Date d = getDate(column, tz);
        return d == null ? "" : at.grid.util.Util.formatDate(d, format, tz);
    }

    /**
     * The live map is returned, not a copy, so changes to it change this record.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
