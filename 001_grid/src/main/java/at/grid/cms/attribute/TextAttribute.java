/*
 * Holds a single line of text for an element. It is read from the record column named by element
 * code plus attribute code and written back as a quoted SQL literal. The value is never null,
 * because null input becomes the empty string. checkValue enforces the length limit, and the HTML
 * output hides the value when the attribute is a password.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Single-line text attribute (VARCHAR(length)). XML: length (default 255), password (the value
 * is never shown).
 */
public class TextAttribute extends CmsAttribute {

    protected String value = "";
    protected int length = 255;
    private boolean password;

    public TextAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        password = checkXmlBoolean(xml, "password");
        try {
            // A length that is not a number falls back to 255, and a missing one keeps the
            // default.
            if (xml.getAttributeValue("length") != null) length = Integer.parseInt(xml.getAttributeValue("length").trim());
        } catch (NumberFormatException e) {
            length = 255;
        }
    }

    public boolean isPassword() {
        return password;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        value = ((TextAttribute) att).value;
    }

    @Override
    public void clear() {
        value = "";
    }

    @Override
    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // The column name is the element code followed by the attribute code, and SQL NULL becomes
        // the empty string.
        String v = rs.getString(parent.getElementcode() + code);
        value = v == null ? "" : v;
    }

    @Override
    public String getValue() {
        return value;
    }

    /** The value as quoted SQL string literal, e.g. 'O''Brien'. */
    @Override
    public String getDatabaseValue() {
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public boolean checkValue(String value) {
        // The length is counted in chars, and null always passes.
        return value == null || value.length() <= length;
    }

    @Override
    public boolean hasValue() {
        return !value.isEmpty();
    }

    @Override
    public int getType() {
        return CmsAttribute.TEXT;
    }

    @Override
    protected String getHTMLview(String js) {
        return password ? "********" : super.getHTMLview(js);
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        // For passwords the stored value is never written into the page, so the field always
        // starts empty.
        return "<input type=\"" + (password ? "password" : "text") + "\" id=\"cms_" + name + "\" name=\"" + name + "\" maxlength=\""
                + length + "\" value=\"" + (password ? "" : escape(value)) + "\" " + (js == null ? "" : js) + "/>";
    }

    static String escape(String s) {
        // & is replaced first so that the entities added afterwards are not escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b". The method is package-private so TextareaAttribute
        // can use it.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
