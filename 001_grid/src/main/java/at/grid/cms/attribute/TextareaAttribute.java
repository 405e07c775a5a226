/*
 * Text attribute with no length limit, shown with line breaks and edited in a five-row textarea.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;

import org.jdom.DataConversionException;
import org.jdom.Element;

/** Multi-line text attribute (VARCHAR without length). */
public class TextareaAttribute extends TextAttribute {

    public TextareaAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        // Set after the parent constructor has read the XML, so an XML length is overridden and
        // checkValue accepts any length.
        length = Integer.MAX_VALUE;
    }

    @Override
    public int getType() {
        return CmsAttribute.TEXTAREA;
    }

    @Override
    protected String getHTMLview(String js) {
        return super.getHTMLview(js).replace("\n", "<br/>");
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        return "<textarea id=\"cms_" + name + "\" name=\"" + name + "\" rows=\"5\" " + (js == null ? "" : js) + ">" + escape(getValue())
                + "</textarea>";
    }
}
