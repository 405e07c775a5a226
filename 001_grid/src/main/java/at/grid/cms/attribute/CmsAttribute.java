package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Base class for typed element attributes. Subclasses supply the value handling, the database
 * literal and the edit HTML; getType must return one of the constants below.
 */
public abstract class CmsAttribute {
    
     protected CmsApplication app;
   
     protected CmsElement parent;
    protected String code;
    protected boolean multilingual;
    protected String field; // the name of the HTML edit field
    protected boolean virtual;
    protected boolean readonly;
    protected boolean hidden;
    protected boolean showedit;
    protected boolean showview;
    protected boolean required;
    protected String attributegroup;     // defaults to "main"
    protected HashMap<String,String> customproperties;
    protected boolean metadata = false;
    protected String label = null;
    protected String link = null;
    protected String dbreference = null;   // name of a database column that stores the value of this attribute

    /**
     * Type codes are compared by value through isOfType and must stay distinct; 11, 20 and 21 are
     * not assigned here.
     */
    public final static int BOOLEAN = 1;
    public final static int DATE = 2;
    public final static int FLOAT = 3;
    public final static int GEOLINE = 4;
    public final static int GEOPOINT = 5;
    public final static int GEOPOLY = 6;
    public final static int INTEGER = 7;
    public final static int KEY = 8;
    public final static int LONG = 9;
    public final static int MULTIKEY = 10;
    public final static int TEXT = 12;
    public final static int TEXTAREA = 13;
    public final static int RELATION = 14;
    public final static int UPLOAD = 15;
    public final static int IMAGE = 16;  
    public final static int SECTION = 17;  
    public final static int BUTTON = 18;  
    public final static int GEOPOINTTEXT = 19;  
    public final static int COUNTER = 22;
    
    public CmsAttribute() {
        throw new UnsupportedOperationException("Empty constructor not supported");
    }
    
    public CmsAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        this.parent = parent;
        this.app = app;
        // Defaults are set before initialiseAttribute, so a "group" or "_" attribute in the XML
        // overrides them.
        customproperties = new HashMap<>();        
        setAttributegroup("main");
        initialiseAttribute(xml);
    }
     
    public CmsApplication getApplication() {
        return app;
    }
    
    public void initialiseAttribute(Element xml) {
        code = xml.getAttributeValue("code");
        field = xml.getAttributeValue("field");
        dbreference = xml.getAttributeValue("dbreference");
        multilingual = checkXmlBoolean(xml, "multilingual");
        virtual = checkXmlBoolean(xml, "virtual");
        hidden = checkXmlBoolean(xml, "hidden");
        required = checkXmlBoolean(xml, "required");
        readonly = checkXmlBoolean(xml, "readonly");
        
        String show = xml.getAttributeValue("show");
        if ("edit".equalsIgnoreCase(show)) {
            showedit = true;
            showview = false;
         } else if ("view".equalsIgnoreCase(show)) {
            showedit = false;
            showview = true;
         } else if ("none".equalsIgnoreCase(show)) {
            showedit = false;
            showview = false;
            // show="none" also forces hidden, whatever the hidden attribute said. A missing or
            // unknown show value enables both view and edit.
            hidden = true;
         } else {
            showedit = true;
            showview = true;
        }
        
        if (xml.getAttributeValue("group")!=null) setAttributegroup(xml.getAttributeValue("group"));
        // XML attributes starting with '_' become custom properties (without the prefix)
        List<Attribute> atts = xml.getAttributes();
        for (Attribute att : atts) {
         // Example: _width="20" is stored as custom property "width" with value "20".
         if (att.getName().startsWith("_")) {
             customproperties.put(att.getName().substring(1), att.getValue());
         }
        }
    }
    
    public abstract void copyFrom(CmsAttribute att);
    
    /**
     * reset this attribute to its empty value
     */
    public abstract void clear();
    
    
    public abstract void setValue(String value);
    
    /**
     * A missing XML element clears the value instead of setting an empty string.
     */
    public void setValue(Element jdom) {
        if (jdom==null) clear();
        else setValue(jdom.getText());
    }
    
    public abstract void setValue(DataRecord rs, boolean loadfull);
    
    public void readFromDatabase(long idelement) {
        app.getDatastorage().loadAttribute(this, idelement);
    }
    
    /**
     * set this attribute to metadata. 
     * The label of a metadata attribute is read from the resource key "core.attribute.meta." followed by the attribute code
     */
    public void setMetadata() {
        metadata = true;
    }
    
    /**
     * Change the parent element of this attribute
     * @param p 
     */
    public void setParent(CmsElement p) {
        parent = p;
    }
    
    // replaces the default generated attribute label text
    public void setLabel(String lbl) {
        label = lbl;
    }
    
    public abstract String getValue();
    
    /**
     * Numbers are formatted with the user's locale. Float values use the general number format, so
     * "1234.56" is shown as "1,234.56" in an English locale. Parse errors fall back to the raw value.
     */
    public String getFormattedValue() {
        try {
            if (isNumber()) {
                if (!"".equals(getValue()) && getValue()!=null) 
                    if (isOfType(CmsAttribute.FLOAT))
                        return NumberFormat.getNumberInstance(parent.getCurrentUser().getCurrentLocale()).format(Double.parseDouble(getValue()));
                    else
                        return NumberFormat.getIntegerInstance(parent.getCurrentUser().getCurrentLocale()).format(Long.parseLong(getValue()));
                else
                    return "";
            } else
                return getValue();
        } catch (Exception e) {
            return getValue();
        }        
    }


    public abstract String getDatabaseValue();
    
    /**
     * Return true, if the given input is accepted as value for this attribute
     * @param value
     * @return 
     */
    public abstract boolean checkValue(String value);  
    
        /**
     * Get the name of the database column that is assigned to act as store for the value of this attribute.
     * @return given column name
     */
    public  String getDbreference() {
        return dbreference;
    }
    
    public boolean hasDbreference() {
        return (dbreference!=null);
    }
    
    

    public CmsElement getParent() {
        return parent;
    }
    
       
    public String getCode() {
        return code;
    }
    
        /**
     * Set a hypertext link for this attribute value.
     * @param link
     */
    public void setLink(String link) {
     this.link = link;
    }
    
    public boolean hasLink() {
        return (link!=null);
    }
    
    public String getLink() {
     return link;
    }
    
    public CmsAttribute forceMultilingual() {
        multilingual = true;
        return this;
    }
    
    /**
     * An explicit label wins, then a metadata key, then the "core." keys for user and group
     * elements, then "app.". Example: element "person", code "name" gives
     * "app.attribute.person.name".
     */
    public String getLabel() {
        if (label!=null) return label;
        if (metadata) 
            return app.getResourceText("core.attribute.meta."+getCode(),parent.getCurrentUser().getCurrentLocale());
        if (getParent().getElementcode().equals("user")||getParent().getElementcode().equals("group"))
            return app.getResourceText("core.attribute."+parent.getElementcode()+"."+getCode(),parent.getCurrentUser().getCurrentLocale());            
        else            
            return app.getResourceText("app.attribute."+parent.getElementcode()+"."+getCode(),parent.getCurrentUser().getCurrentLocale());
    }

    public boolean isVirtual() {
        return virtual;
    }

    public CmsAttribute setVirtual(boolean virtual) {
        this.virtual = virtual;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public CmsAttribute setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
    
    public boolean isRequired() {
        return required;
    }
    
    public void setRequired(boolean required) {
        this.required = required;
    }
    
    /**
     * Check if this attribute is set to any value that is different from the default / no value
     * @return 
     */
     public abstract boolean hasValue();

     
    public boolean isShowEdit() {
        return showedit;
    }

    public void setShowEdit(boolean showedit) {
        this.showedit = showedit;
    }

    public boolean isShowView() {
        return showview;
    }

    public void setShowView(boolean showview) {
        this.showview = showview;
    }
    

    public boolean isReadonly() {
        return readonly;
    }

    public CmsAttribute setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }
    
   /**
    * Is this a geometry attribute?
    * @return boolean
    */
    public boolean isGeoAttribute() {
        return false;
    }

    public boolean isSqlQuoted() {
        if (isOfType(CmsAttribute.DATE)) return true;      
        if (isOfType(CmsAttribute.TEXT)) return true;      
        if (isOfType(CmsAttribute.TEXTAREA)) return true;          
        if (isOfType(CmsAttribute.BOOLEAN)) return true;
         return false;
    }

    public String getAttributegroup() {
        return attributegroup;
    }

    public CmsAttribute setAttributegroup(String attributegroup) {
        this.attributegroup = attributegroup;
        return this;
    }
    
    public String getCustomProperty(String key)  {
        return customproperties.get(key);
    }
    
     public boolean isMultilingual() {
        return multilingual;
    }
   /**
    * @return the name of the Form input HTML field, the value of this attribute is stored in
    */
    public String getField() {
        return field;
    }
    
    public Element toJDOMElement() {
       return new Element(code).setText(getValue());
    }
    
    public String toXML() {
        return Util.toXml(toJDOMElement());
    }

    public abstract int getType();
    
    public String getTypeAsString() {
        // Example: BooleanAttribute gives "Boolean". Every occurrence of "Attribute" in the name
        // is removed.
        return this.getClass().getSimpleName().replace("Attribute", "");
    }
    
    public boolean isOfType(int type) {
        return getType()==type;
    }
    
    public boolean isNumber() {
        return (isOfType(CmsAttribute.FLOAT)||isOfType(CmsAttribute.LONG)||isOfType(CmsAttribute.COUNTER)||isOfType(CmsAttribute.INTEGER));
    }
    
    /**
     * Return whether this attribute can be represented as a 'simple' attribute in programming language; to make a list of all these attributes for an element. 
     * An single-element attribute is a simple attribute. Non simple attributes are geometries, lists, multi-values, file contents
     */
    public boolean isStandardAttribute() {
        return (isOfType(BOOLEAN)||isOfType(DATE)||isOfType(FLOAT)||isOfType(INTEGER)||isOfType(CmsAttribute.KEY)||isOfType(CmsAttribute.LONG)||isOfType(TEXT)||isOfType(TEXTAREA)||isOfType(CmsAttribute.COUNTER)
       || (isOfType(RELATION) && (((RelationAttribute)this).isSingle()||((RelationAttribute)this).isSizeOne())));
        
    }
    
    public boolean isGeometry() {
        return (isOfType(GEOLINE)||isOfType(GEOPOINT)||isOfType(GEOPOLY)||isOfType(GEOPOINTTEXT));
    }
    
    protected boolean checkXmlBoolean(Element xml, String code) {
        try {
            // A missing attribute, or one that cannot be read as a boolean, gives false.
            if (xml.getAttribute(code)==null) return false;            
            return xml.getAttribute(code).getBooleanValue();
        } catch (DataConversionException e) {
            return false;
        }    
    }
    
    public String toString() {
        return getIdentifier()+" = "+getValue();
    }
    
    /**
     * Return true, if the XML representation of att2, including its value, equals the one of this attribute.
     * @param att2
     * @return 
     */
    public boolean equals(CmsAttribute att2) {
        return toXML().equals(att2.toXML());
    }
    
    public String getIdentifier() {
        // "element.code" when attached to an element, otherwise the code alone.
        if (parent==null)
            return code;
        else
            return parent.getElementcode()+"."+code;
    }
    //***********************************************************
    // HTML generator methods
    
    /**
     * Create the HTML code for this attribute, that contains everything in between the <tr></tr> tags (including) (<td> labels etc)
     * @param style
     * @param js
     * @return 
     */
                
    public String toHTMLview(String style, String js) {
        if (!this.isHidden() && this.isShowView()) 
            return toHTML(getHTMLview(js));
        else
            return "";
    }
    
    /**
     * A read-only attribute is rendered as its view inside edit forms. Hidden attributes, or those
     * not shown in edit mode, produce an empty string.
     */
    public String toHTMLedit(String style, String js) {
        if (!this.isHidden() && this.isShowEdit()) {
            if (isReadonly()) 
                return toHTML(getHTMLview(js));
            else
                return toHTML(getHTMLedit(getCode(),js));
        }
        else
            return "";
    }
    
     private String toHTML(String component) {
        StringBuffer html = new StringBuffer();
        String labelclass = "grid_ele_label";
        // Required attributes get the class "grid_ele_label_required".
        if (this.isRequired()) labelclass = labelclass+"_required";
        html.append("<tr><td class=\""+labelclass+"\" valign=\"top\">");
        html.append(getLabel());
        html.append("</td><td class=\"grid_ele_value\" valign=\"top\">");
        html.append(component);
        html.append("</td></tr>");
            
        return html.toString();
    }
     
    /**
     * Override this methods to create the HTML string for a plain text view on this attribute
     * @param js
     * @return 
     */
    protected String getHTMLview(String js) {
        return escapeHtml(getFormattedValue());
    }

    /**
     * Returns null for null. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Override this methods to create the HTML input string for this attribute. 
     * @param name the name of the input field, i.e. the attribute code
     * @param js  
     * @return 
     */
    protected abstract String getHTMLedit(String name, String js);

}
