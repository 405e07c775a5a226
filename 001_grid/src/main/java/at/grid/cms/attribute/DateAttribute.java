/*
 * Keeps one Date and converts it between form text, database columns and XML, all in the
 * application's time zone. Text input goes through parse, which tries a fixed list of patterns.
 * Output uses dd.MM.yyyy for getValue, the configured pattern for display and the edit field, and
 * SQL and XML patterns of their own.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Date (and time) attribute stored as TIMESTAMP. The value text is dd.MM.yyyy; the formatted text uses the pattern
 * of the XML attribute format (default dd.MM.yyyy); in XML the value is dd.MM.yyyy HH:mm:ss.
 */
public class DateAttribute extends CmsAttribute {

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Longer patterns precede shorter ones with the same prefix, because SimpleDateFormat.parse
     * stops at the end of a pattern and ignores trailing text: with yyyy-MM-dd first, 2024-03-01
     * 14:30:00 would become midnight.
     */
    private static final String[] INPUT = {ISO, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss",
        "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

    private Date value = null;
    private final String format;

    public DateAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        String f = xml.getAttributeValue("format");
        // A blank format attribute counts as missing.
        format = (f == null || f.trim().isEmpty()) ? "dd.MM.yyyy" : f;
    }

    /** SimpleDateFormat pattern used to show the value. */
    public String getFormatString() {
        return format;
    }

    public Date getDate() {
        return value;
    }

    public void setDate(Date d) {
        value = d;
    }

    private TimeZone zone() {
        TimeZone tz = app.getTimeZone();
        // Formatting, parsing and reading the column all use this zone; the JVM default applies
        // only if getTimeZone returns null.
        return tz == null ? TimeZone.getDefault() : tz;
    }

    private String format(String pattern) {
        // A new formatter per call, so no formatter state is shared; value must be non-null, which
        // every caller checks first.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone());
        return f.format(value);
    }

    private Date parse(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        String t = v.trim();
        for (String p : INPUT) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            // Strict parsing rejects impossible dates such as 31.02.2024 instead of rolling them
            // into March, so checkValue returns false for them.
            f.setLenient(false);
            f.setTimeZone(zone());
            try {
                return f.parse(t);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // Reached only when no pattern matched; empty text returned null above, so checkValue
        // accepts it and setValue clears.
        throw new IllegalArgumentException("Unknown date: " + v);
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        value = ((DateAttribute) att).value;
    }

    @Override
    public void clear() {
        value = null;
    }

    /** Accepts ISO, SQL and German date texts; unknown text clears the value. */
    @Override
    public void setValue(String v) {
        try {
            value = parse(v);
        } catch (IllegalArgumentException e) {
            value = null;
        }
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // The column name is the element code directly followed by the attribute code, and the
        // same zone that getDatabaseValue formats with is handed to the read.
        value = rs.getDate(parent.getElementcode() + code, zone());
    }

    /** The shown text (callers print and parse it as dd.MM.yyyy); XML keeps the time too, see toJDOMElement. */
    @Override
    public String getValue() {
        return value == null ? "" : format("dd.MM.yyyy");
    }

    /** dd.MM.yyyy HH:mm:ss: readers of .themis files take the date part as dd.MM.yyyy (ThemisFile), the time survives. */
    @Override
    public Element toJDOMElement() {
        return new Element(code).setText(value == null ? "" : format("dd.MM.yyyy HH:mm:ss"));
    }

    @Override
    public String getFormattedValue() {
        return value == null ? "" : format(format);
    }

    /** e.g. '2024-03-01 14:30:00', or null. */
    @Override
    public String getDatabaseValue() {
        // An empty value gives the unquoted SQL word null; otherwise the quoted text is formatted
        // in the application zone.
        return value == null ? "null" : "'" + format("yyyy-MM-dd HH:mm:ss") + "'";
    }

    @Override
    public boolean checkValue(String v) {
        try {
            parse(v);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public int getType() {
        return CmsAttribute.DATE;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        // Shows getFormattedValue, so the field uses the configured pattern.
        return "<input type=\"text\" id=\"cms_" + name + "\" name=\"" + name + "\" value=\"" + getFormattedValue() + "\" "
                + (js == null ? "" : js) + "/>";
    }
}
