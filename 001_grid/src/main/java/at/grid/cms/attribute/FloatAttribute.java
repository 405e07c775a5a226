/*
 * Holds an optional Double; text from forms and from the database column goes through parse, where
 * a decimal comma becomes a point, and failures clear the value instead of throwing. Output text
 * drops the fraction of whole numbers.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

/** Decimal number attribute (FLOAT); a decimal comma is accepted on input. */
public class FloatAttribute extends CmsAttribute {

    private Double value = null;

    public FloatAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
    }

    private static Double parse(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        // Only commas are replaced: 3,5 becomes 3.5, but 1.234,5 becomes 1.234.5 and throws
        // NumberFormatException, which setValue turns into no value and checkValue into false.
        return Double.parseDouble(v.trim().replace(',', '.'));
    }

    /** The value, 0 when empty. */
    public double getFloatValue() {
        return value == null ? 0 : value;
    }

    public void setValue(double v) {
        value = v;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        value = ((FloatAttribute) att).value;
    }

    @Override
    public void clear() {
        value = null;
    }

    /** Empty or unparseable text clears the value. */
    @Override
    public void setValue(String v) {
        try {
            value = parse(v);
        } catch (NumberFormatException e) {
            value = null;
        }
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // The column is read as text and parsed like form input, so an empty or unreadable column
        // leaves no value.
        setValue(rs.getString(parent.getElementcode() + code));
    }

    /** e.g. "12.5"; whole numbers without fraction, e.g. "3". */
    @Override
    public String getValue() {
        if (value == null) return "";
        // Whole values below 1e15 print as a long: 12345678.0 gives 12345678, where
        // Double.toString would give 1.2345678E7. Below that bound the long conversion is exact;
        // larger or fractional values keep Double.toString.
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) return Long.toString(value.longValue());
        return Double.toString(value);
    }

    @Override
    public String getDatabaseValue() {
        // Uses Double.toString, so the database text keeps a fraction or exponent form such as 3.0
        // or 1.0E16, and an empty value is the unquoted null.
        return value == null ? "null" : Double.toString(value);
    }

    @Override
    public boolean checkValue(String v) {
        try {
            parse(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public int getType() {
        return CmsAttribute.FLOAT;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        return "<input type=\"text\" id=\"cms_" + name + "\" name=\"" + name + "\" value=\"" + getValue() + "\" " + (js == null ? "" : js) + "/>";
    }
}
