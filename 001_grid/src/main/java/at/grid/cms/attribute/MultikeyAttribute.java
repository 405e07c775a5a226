/*
 * Holds any number of keytable entries for one element as a map from id to term. Each id appears
 * once, and the first term added for an id is the one kept. Values come in as comma-separated ids,
 * id arrays, terms, XML entries, or rows of a relation table named after the keytable code. Each
 * incoming id or term is checked against the keytable in a language taken from the current user or
 * the parent element, and entries that fail the check are logged or skipped instead of added. The
 * map's iteration order decides the order of every joined or listed output.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Class for multiple keytables values in one element attribute
 */
public class MultikeyAttribute extends CmsAttribute {

    /**
     * A HashMap gives no fixed order, so getValue, getValues, getIds and getDatabaseValue list
     * their entries in whatever order the map returns.
     */
    private HashMap<Long, String> values;
    private Keytable tbl;

    public MultikeyAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        tbl = app.getKeytable(xml.getAttributeValue("table"));
        this.values = new HashMap<Long, String>();
    }

    public Keytable getKeytable() {
        return tbl;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        // Clears first, so the result matches the source exactly and is not merged with the old
        // values.
        this.clear();
        for (long id : ((MultikeyAttribute) att).values.keySet())
            this.add(id , ((MultikeyAttribute) att).values.get(id));
    }

    @Override
    public String getValue() {
        StringBuffer result = new StringBuffer();
        boolean first = true;
        // For ids 3→"red" and 7→"blue" this joins the terms as "red, blue", in map order.
        for (String s : values.values()) {
            if (!first)
                result.append(", ");
            result.append(s);
            first = false;
        }
        return result.toString();
    }

    public String[] getValues() {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : values.values())
            list.add(s);
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    public Long[] getIds() {
        ArrayList<Long> list = new ArrayList<Long>();
        for (Long k : values.keySet())
            list.add(k);
        Long[] result = new Long[list.size()];
        list.toArray(result);
        return result;
    }
    
    public String getIdsAsString() {
        ArrayList<String> list = new ArrayList<String>();
        Arrays.asList(this.getIds()).forEach(id -> {
            list.add(Long.toString(id));
        });
        return String.join(",", list);
    }
    
    public String[] getKeys(String lang)
    {
        ArrayList<String> keys = new ArrayList<String>();
        HashMap<String, ArrayList<KeytableRecord>> table = tbl.getTable();
        // Lists every term of the table for lang, not only the selected ones. It expects the table
        // to hold an entry for that language.
        for (KeytableRecord k : table.get(lang))
            keys.add(k.term);
        String[] result = new String[keys.size()];
        keys.toArray(result);
        return result;
    }

    @Override
    public String getDatabaseValue() {
        StringBuffer result = new StringBuffer();
        boolean first = true;
        result.append("(");
        for (Long s : values.keySet()) {
            if (!first)
                result.append(",");
            result.append(s);
            first = false;
        }
        // Ids 3 and 7 give "(3,7)". An empty set gives "(-1)", so the parenthesised list is never
        // empty.
        if (first)
            result.append("-1");
        result.append(")");
        return result.toString();
    }

    private void add(long id, String value) {
        // Returns without change if the id is already present, so a later term for the same id
        // never replaces the stored one.
        if (!values.containsKey(new Long(id)))
            values.put(new Long(id), value);
    }

    public void addId(long id) {
        if (!values.containsKey(new Long(id)))
        {
            try
            {
                String term = tbl.getTerm(id, this.parent.getCurrentUser().getCurrentLanguage());
                this.add(id, term);
            } 
            catch (Exception e)
            {
                // The message is logged and nothing is added, so a bad id does not stop the ids
                // that follow it.
                getApplication().getLogger().log(Level.SEVERE, e.getMessage(), "ID not found in keytable : " + id + " -> nothing added...");
            }
        }
    }
    
    public void addTerm(String term) {
        try
        {
            long id = tbl.getIdByTerm(term, this.parent.getCurrentUser().getCurrentLanguage());
            // A term with no id in the current user's language is skipped without a log entry.
            if (id >= 0)
                this.add(id, term);
        } 
        catch (Exception e)
        {
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), "Term not found in keytable : " + term + " -> nothing added...");
        }
    }

    public void removeId(long id) {
        if (values.containsKey(new Long(id)))
            values.remove(id);
    }
    
    public void removeTerm(String term) {
        try 
        {
            long id = tbl.getIdByTerm(term, this.parent.getCurrentUser().getCurrentLanguage());
            // If the term is unknown, the lookup returns a negative id and nothing is removed.
            values.remove(id);
        } 
        catch (Exception e)
        {
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), "Term not found in keytable : " + term + " -> nothing added...");
        }
    }
    
    public HashMap<Long, String> getRelations()
    {
        // Returns the live map, so changes made by the caller change this attribute directly.
        return this.values;
    }

    @Override
    public void setValue(String value) {
        if (value == null) return;
        // Adds to the current values without clearing them first. For example, "3,7" calls
        // addId(3) and addId(7).
        setValue(Arrays.asList(value.split(",")));
    }
    
    public void setValue(List<String> values) {
        if (values == null) return;
        for (String v : values)
        {
            try
            {
                long id = Util.parseLong(v, -1L);
                // Entries that parse to a negative id are skipped.
                if (id >= 0)
                    this.addId(id);
            }
            catch (Exception ex)
            {
                getApplication().getLogger().severe("Cannot add ID " + v);
            }
        }
    }

    /**
     * Adds to the current values without clearing them, unlike setValuesByTerms.
     */
    public void setValuesByIds(long[] ids) {
        for (long id : ids) {
            if (id >= 0) {
                try
                {
                    String value = tbl.getTerm(id, this.parent.getCurrentUser().getCurrentLanguage());
                    this.add(id, value);
                } 
                catch (Exception e)
                {
                    getApplication().getLogger().severe("ID not found in keytable: " + id + "  " + e);
                }
            }
        }
    }

    public void setValuesByTerms(String[] terms) {
        // Replaces the current values instead of merging with them.
        values.clear();
        for (String term : terms)
        {
            try
            {
                long id = tbl.getIdByTerm(term, this.parent.getCurrentUser().getCurrentLanguage());
                if (id >= 0)
                    this.add(id, term);
            } 
            catch (Exception e)
            {
                getApplication().getLogger().log(Level.SEVERE, e.getMessage(), "Term not found in keytable: '" + term + "'  " + e);
            }
        }
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // The record passed in is not read. The ids come from the relation table instead. For
        // keytable code "col" and parent id 12 the query is SELECT tkeycolrel.idcol AS id FROM
        // tkeycolrel WHERE idelement = 12.
        String sql = "SELECT tkey" + tbl.getCode() + "rel.id" + tbl.getCode() + " AS id FROM tkey" + tbl.getCode() + "rel WHERE idelement = " + parent.getId();

        SearchResult result = app.getDatastorage().executeQuery(sql, true);
        // Clears only after the query has run, then refills from its rows.
        this.clear();
        String lang = parent.getLang();
        
        for (Iterator it = result.getResult().iterator(); it.hasNext();)
        {
            DataRecord rec = (DataRecord) it.next();
            long id = rec.getLong("id");
            try
            {
                // Uses the parent element's language. Ids that the table lacks in that language
                // are dropped without a log entry.
                if (tbl.hasId(id, lang))
                    this.add(id, tbl.getTerm(id, lang));
            }
            catch (Exception e)
            {
                getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean checkValue(String value) {
        // Always returns false, whatever value is passed in.
        return false;
    }

    @Override
    public boolean hasValue() {
        return (!values.isEmpty());
    }

    @Override
    public void clear() {
        values.clear();
    }
    
    public String getTableName()
    {
        return tbl.getCode();
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        StringBuffer html = new StringBuffer();
        // The select is built with 5 and true, where the single-key attribute passes 1 and false,
        // and it marks every id in the current set.
        html.append(tbl.toHTMLselect("cms_" + name, name, 5, this.values.keySet(), this.parent.getCurrentUser().getCurrentLanguage(), true, !this.isRequired()));
        return html.toString();
    }

    @Override
    public Element toJDOMElement() {
        // Writes one entry child per id, for example <entry id="3">red</entry>, which
        // setValue(Element) reads back.
        Element jdom = new Element(this.code);
        for (Map.Entry<Long, String> e : values.entrySet())
            jdom.addContent(new Element("entry")
                .setAttribute("id", Long.toString(e.getKey()))
                .setText(e.getValue()));
        return jdom;
    }

    @Override
    public void setValue(Element jdom) {
        // Clears first, so a null element leaves the attribute empty.
        this.clear();
        if (jdom == null) return;
        List<Element> entries = jdom.getChildren("entry");
        for (Element entry : entries)
        {
            try
            {
                // Takes the id and text as given, without checking them against the keytable.
                this.add(entry.getAttribute("id").getLongValue(), entry.getText());
            } 
            catch (DataConversionException ex)
            {
                getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), "Error reading from XML : " + entry.toString() + " -> nothing added...");
            }
        }
        
        if (entries.isEmpty())
        {
            // no entry children: fall back to comma-separated terms in the element text
            String txt = jdom.getText();
            if (txt!=null && !"".equals(txt))
            {
                String[] ts = txt.split(",");
                // Each part is looked up in the current user's language, and unknown terms are
                // dropped.
                for (String t : ts)
                    addTerm(t);
            }
        }
    }

    @Override
    public int getType() {
        return 10;
    }

}
