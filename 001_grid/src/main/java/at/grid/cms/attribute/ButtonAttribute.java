/*
 * A form button that holds no data: value setters and clear do nothing, getValue is always empty,
 * checkValue always accepts and hasValue is always false, so only the button text and the rendered
 * input matter.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * A button in the element form; it stores no value. XML: text (button text, default the label).
 */
public class ButtonAttribute extends CmsAttribute {

    private String buttonText;

    public ButtonAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        buttonText = xml.getAttributeValue("text");
    }

    public String getButtonText() {
        // Falls back to the label when the XML had no text attribute or setButtonText(null) was
        // called.
        return buttonText != null ? buttonText : getLabel();
    }

    public void setButtonText(String text) {
        buttonText = text;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        // att must be a ButtonAttribute, or the cast throws ClassCastException; only the button
        // text is copied.
        buttonText = ((ButtonAttribute) att).buttonText;
    }

    @Override
    public void clear() {
    }

    @Override
    public void setValue(String value) {
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
    }

    @Override
    public String getValue() {
        return "";
    }

    /** Buttons have no database column. */
    @Override
    public String getDatabaseValue() {
        return null;
    }

    @Override
    public boolean checkValue(String value) {
        return true;
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public int getType() {
        return CmsAttribute.BUTTON;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        // Renders an input of type button whose id is cms_ plus the name; js, when not null, is
        // appended as given inside the tag.
        return "<input type=\"button\" id=\"cms_" + name + "\" name=\"" + name + "\" value=\"" + TextAttribute.escape(getButtonText())
                + "\" " + (js == null ? "" : js) + "/>";
    }
}
