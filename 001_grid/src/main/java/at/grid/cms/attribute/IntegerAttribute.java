/*
 * Holds an optional Integer; text that is empty or not a valid int leaves it without a value, and
 * an empty value is written as the SQL word null.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

/** Whole number attribute (INT). */
public class IntegerAttribute extends CmsAttribute {

    private Integer value = null;

    public IntegerAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
    }

    /** The value, 0 when empty. */
    public int getIntValue() {
        return value == null ? 0 : value;
    }

    public void setValue(int v) {
        value = v;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        value = ((IntegerAttribute) att).value;
    }

    @Override
    public void clear() {
        value = null;
    }

    /** Empty or unparseable text clears the value. */
    @Override
    public void setValue(String v) {
        try {
            // Surrounding blanks are trimmed; out-of-range text such as 2147483648 throws
            // NumberFormatException and clears the value.
            value = (v == null || v.trim().isEmpty()) ? null : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            value = null;
        }
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        String col = parent.getElementcode() + code;
        // isEmpty is consulted first, so an empty column gives no value; getInt is read only
        // otherwise.
        value = rs.isEmpty(col) ? null : rs.getInt(col, 0);
    }

    @Override
    public String getValue() {
        return value == null ? "" : Integer.toString(value);
    }

    @Override
    public String getDatabaseValue() {
        return value == null ? "null" : Integer.toString(value);
    }

    @Override
    public boolean checkValue(String v) {
        // Empty text is valid because it means no value; otherwise the text must parse as an int,
        // so 12.5 or 3000000000 fail.
        if (v == null || v.trim().isEmpty()) return true;
        try {
            Integer.parseInt(v.trim());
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
        return CmsAttribute.INTEGER;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        return "<input type=\"text\" id=\"cms_" + name + "\" name=\"" + name + "\" value=\"" + getValue() + "\" " + (js == null ? "" : js) + "/>";
    }
}
