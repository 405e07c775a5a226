/*
 * Holds one entry of a keytable as a numeric id plus the term for that id, with -1 and an empty
 * string meaning no value. The table is found through the application using the "table" attribute
 * of the XML definition. Values arrive as numeric strings, ids, terms, XML elements or database
 * records, and are checked against the keytable before they are kept. Setting an unknown term
 * through setValue(String), setTerm with createNew, or setValueByTerm with add creates a new id in
 * the table and saves the table at once.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Attribute holding a single entry of a keytable
 *
 */
public class KeyAttribute extends CmsAttribute {

    private long id;
    private String value;
    private Keytable tbl;

    public KeyAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        String tablename = xml.getAttributeValue("table");
        tbl = app.getKeytable(tablename);
        // Starts empty, so hasValue is false until one of the setters finds a matching id.
        id = -1;
        value = "";
    }

    public Keytable getKeytable() {
        return tbl;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        value = ((KeyAttribute) att).value;
        id = ((KeyAttribute) att).id;
    }

    @Override
    public String getValue() {
        return value;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getDatabaseValue() {
        // A missing value is written as the literal text null, and an id such as 42 as "42".
        if (id < 0)
            return "null";
        else
            return Long.toString(id);
    }

    public String getTableCode() {
        return tbl.getCode();
    }

    @Override
    public void setValue(String value) {
        try
        {
            // Numeric text is taken as an id, so "42" selects id 42 rather than looking up the
            // term "42".
            if (value==null || "".equals(value))
                clear();
            else if (Util.isNumber(value))
                this.setValue(Long.parseLong(value));
            else
            {
                Keytable kt = getKeytable();
                // The term is looked up in the parent element's language, while setValue(long)
                // reads the term back in the current user's language.
                long id = kt.getIdByTerm(value, this.getParent().getLang());
                if (id<0)
                {
                    // id not found for term > create it
                    id = kt.createNewId(); 
                    kt.addTerm(id, this.getParent().getLang(), value);
                    // The table is saved right after the new term is added, so the new id exists
                    // in storage before this attribute points to it.
                    kt.save();
                    this.id = id;
                    this.value = value;
                }
                else
                    this.setValue(id);
            }
        }
        catch (Exception e)
        {
            clear();
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Works like setValue(String) but treats all text as a term. If the term is unknown and
     * createNew is false, id and value are left as they were instead of being cleared.
     */
    public void setTerm(String value, boolean createNew) {
        try
        {
            if (value==null || "".equals(value))
                clear();
            else
            {
                Keytable kt = getKeytable();
                long id = kt.getIdByTerm(value, this.getParent().getLang());
                if (id<0)
                {
                    // id not found for term > create it if requested
                    if (createNew)
                    {
                        id = kt.createNewId(); 
                        kt.addTerm(id, this.getParent().getLang(), value);
                        kt.save();
                        this.id = id;
                        this.value = value;
                    }
                }
                else
                    this.setValue(id);
            }
        }
        catch (Exception e) {
            clear();
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void setValue(Element jdom) {
        if (jdom == null)
            clear();
        else
            setValueByTerm(jdom.getText());
    }

    /**
     * A negative id clears the attribute. An id that the table does not have in the current user's
     * language leaves the old id and term in place.
     */
    public void setValue(long v) {
        try
        {
            if (v < 0)
                clear();
            else if (tbl.hasId(v, this.parent.getCurrentUser().getCurrentLanguage())) {
                this.id = v;
                this.value = tbl.getTerm(this.id, this.parent.getCurrentUser().getCurrentLanguage());
            }
        }
        catch (Exception e)
        {
            clear();
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void setValueByTerm(String term) {
        setValueByTerm(term, this.parent.getCurrentUser().getCurrentLanguage(), false);
    }

    public void setValueByTerm(String term, boolean add) {
        setValueByTerm(term, this.parent.getCurrentUser().getCurrentLanguage(), add);
    }

    public void setValueByTerm(String term, String lang) {
        setValueByTerm(term, lang, false);
    }

    /**
     * The term is stored before the lookup. If nothing matches and add is false, the term is
     * blanked again and id keeps the negative result of the lookup, so hasValue reports false.
     */
    public void setValueByTerm(String term, String lang, boolean add) {
        if (term==null || "".equals(term))
        {
            id = -1;
            value = "";
            return;
        }
        try
        {
            value = term;
            id = tbl.getIdByTerm(value, lang);
            if (id < 0)
            {
                if (add)
                {
                    id = tbl.createNewId();
                    tbl.addTerm(id, lang, term);
                    tbl.save();
                }
                else
                    value = "";
            }
        }
        catch (Exception e)
        {
            this.id = -1;
            this.value = "";
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // The column name joins "id", the element code and the attribute code. For element code
        // "art" and attribute code "cat" it reads "idartcat", and a missing column gives -1.
        id = rs.getLong("id" + parent.getElementcode() + this.code, -1L);

        if (id >= 0)
            this.value = tbl.getTerm(id, this.parent.getCurrentUser().getCurrentLanguage());
        else {
            // Any negative id read from the record is reset to exactly -1.
            id = - 1;
            value = "";
        }
    }

    @Override
    public boolean checkValue(String value) {
        try
        {
            // Text that is not a number, or an id that the table lacks in the current user's
            // language, both give false.
            return tbl.hasId(Long.parseLong(value), this.parent.getCurrentUser().getCurrentLanguage());
        } 
        catch (Exception e) {     
            return false;
        }
    }

    @Override
    public boolean hasValue() {
        return (id >= 0);
    }

    @Override
    public void clear() {
        value = "";
        id = -1;
    }
    
    public ArrayList<KeytableRecord> getTableValues() 
    {
        return tbl.toList(this.parent.getCurrentUser().getCurrentLanguage());
    }
    
    public KeytableRecord[] getTableValuesArray() 
    {
        ArrayList<KeytableRecord> values = tbl.toList(this.parent.getCurrentUser().getCurrentLanguage());
        KeytableRecord[] tags = new KeytableRecord[values.size()];
        // Copies the list one entry at a time. An empty table gives an array of length zero.
        for (int ii = 0; ii <= tags.length-1; ii++)
            tags[ii] = values.get(ii);
        return tags;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        StringBuffer html = new StringBuffer();
        // Passes the current id so it can be marked in the select, and passes !isRequired() to
        // mark whether the field is optional.
        html.append(tbl.toHTMLselect("cms_" + name, name, 1, this.id, this.parent.getCurrentUser().getCurrentLanguage(), false, !this.isRequired()));
        return html.toString();
    }

    @Override
    public org.jdom.Element toJDOMElement() {
        // An empty attribute is written with empty text and the id "-1".
        return new org.jdom.Element(this.code).setText(this.getValue()).setAttribute("id", Long.toString(this.getId()));
    }

}
