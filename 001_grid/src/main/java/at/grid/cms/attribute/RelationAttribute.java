/*
 * Keeps the elements an element is linked to under one relation code, and moves that list between
 * memory, tdtaRelation, XML and form text. The list is filled by readFromDatabase or the setValue
 * methods and changed by add, set, delete and clear. Each unlink is noted in removed, so
 * saveToDatabase can drop the matching rows and, for subelements, trash the unlinked elements.
 * Most read accessors return a copy without trashed elements, while the duplicate checks see every
 * entry. A read that fails leaves the attribute marked unread, and saveToDatabase then refuses to
 * write.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Attribute linking its element to other elements. Each link is a row of tdtaRelation
 * (elementfrom, elementto, relationcode); a reverse relation reads the rows where its element is
 * elementto. XML: relation (target element types, comma separated), relationcode (default
 * elementcode+code), reverse, single, subelement, autosort, size (maximum number of links).
 */
public class RelationAttribute extends CmsAttribute {

    /**
     * Value of tdtaRelation.relationcode for every row this attribute reads or writes; it is set
     * once in the constructor.
     */
    private String relationcode;
    /**
     * Target element types in XML order, with duplicates collapsed; the first one names XML items
     * of elements that have no element code.
     */
    private final Set<String> elementtypes = new LinkedHashSet<>();
    private boolean reverse;
    private boolean single;
    private boolean subelement;
    private String autosort;
    /**
     * Maximum number of links from the size attribute, with 0 as the fallback passed to
     * Util.parseInt; here only isSizeOne reads it.
     */
    private int size;
    private boolean deleteRemoved = true;

    /**
     * Linked elements, trashed ones included; the public getters filter trashed entries out, while
     * containsAny, clear and saveToDatabase do not.
     */
    private final List<CmsElementSummary> elements = new ArrayList<>();
    // ids of elements unlinked since loading, deleted on save when deleteRemoved is set for subelements
    private final List<Long> removed = new ArrayList<>();
    /**
     * Ids from setValue(Element) that were not found in the database; they are never linked here,
     * and clear empties the list.
     */
    private final ArrayList<Long> temporary = new ArrayList<>();
    // the stored links could not be read: saving would delete them
    private boolean unread = false;

    public RelationAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        // Splits on commas, trims each piece and drops empty ones, so "a, b,,a" gives [a, b].
        String types = xml.getAttributeValue("relation");
        if (types != null) {
            for (String t : types.split(",")) {
                if (!t.trim().isEmpty()) elementtypes.add(t.trim());
            }
        }
        relationcode = xml.getAttributeValue("relationcode");
        // The default code is the parent's element code directly followed by this attribute's
        // code, e.g. "project" and "members" give "projectmembers"; without a parent only the code
        // is used.
        if (relationcode == null) relationcode = (parent == null ? "" : parent.getElementcode()) + code;
        reverse = checkXmlBoolean(xml, "reverse");
        single = checkXmlBoolean(xml, "single");
        subelement = checkXmlBoolean(xml, "subelement");
        autosort = xml.getAttributeValue("autosort");
        size = Util.parseInt(xml.getAttributeValue("size"), 0);
    }

    public String getRelationcode() {
        return relationcode;
    }

    public Set<String> getElementtypes() {
        return elementtypes;
    }

    /** The target element types, comma separated. */
    public String getElementtype() {
        return String.join(",", elementtypes);
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isSingle() {
        return single;
    }

    public boolean isSizeOne() {
        return size == 1;
    }

    public boolean isSubelement() {
        return subelement;
    }

    /** Sort expression for searches over the target elements, or null. */
    public String getAutosort() {
        return autosort;
    }

    /** Whether unlinked subelements are deleted when the element is saved. */
    public void setDeleteRemoved(boolean deleteRemoved) {
        this.deleteRemoved = deleteRemoved;
    }

    // ------------------------------------------------------------------ list access

    public List<CmsElementSummary> getElements() {
        return getElements(false);
    }

    /** @param withTrash true to include related elements that are in the trash */
    public List<CmsElementSummary> getElements(boolean withTrash) {
        // Returns a new list, so callers can change it without touching the links; trashed
        // elements are left out unless withTrash is set.
        List<CmsElementSummary> l = new ArrayList<>();
        for (CmsElementSummary s : elements) {
            if (withTrash || !s.isTrash()) l.add(s);
        }
        return l;
    }

    public ArrayList<Long> getElementIds() {
        return getElementIds(false);
    }

    /** @param withTrash true to include related elements that are in the trash */
    public ArrayList<Long> getElementIds(boolean withTrash) {
        ArrayList<Long> l = new ArrayList<>();
        for (CmsElementSummary s : getElements(withTrash)) l.add(s.getId());
        return l;
    }

    public int size() {
        // Counts only elements not in the trash.
        return getElements().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(long id) {
        // Trashed elements count as not contained, so getFullElement returns null for them.
        return getElementIds().contains(id);
    }

    public CmsElementSummary getElementByIndex(int index) {
        // The index refers to the trash-filtered list and throws IndexOutOfBoundsException outside
        // 0..size()-1.
        return getElements().get(index);
    }

    public CmsElementSummary getFirstElement() {
        List<CmsElementSummary> l = getElements();
        return l.isEmpty() ? null : l.get(0);
    }

    public CmsElementSummary getLastElement() {
        List<CmsElementSummary> l = getElements();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Id of the first related element, -1 if there is none. */
    public long getFirstElementId() {
        CmsElementSummary s = getFirstElement();
        return s == null ? -1 : s.getId();
    }

    public String getFirstElementTitle() {
        CmsElementSummary s = getFirstElement();
        // Empty string, not null, when nothing is linked.
        return s == null ? "" : s.getTitle();
    }

    /** The related element with this id, loaded in full, or null if it is not related. */
    public CmsElement getFullElement(long id) {
        if (!contains(id)) return null;
        return app.loadElement(id, parent.getCurrentUser());
    }

    public List<CmsElement> getFullElements() {
        List<CmsElement> l = new ArrayList<>();
        for (CmsElementSummary s : getElements()) {
            // Elements that loadElement returns as null are skipped, so the result can be shorter
            // than size().
            CmsElement e = app.loadElement(s.getId(), parent.getCurrentUser());
            if (e != null) l.add(e);
        }
        return l;
    }

    // ------------------------------------------------------------------ changes

    /**
     * Link the element with this id; ids already linked and negative ids are ignored. An id not
     * yet stored (element created but not saved) is linked without title.
     */
    public void add(long id) {
        // containsAny also sees trashed entries, so an id that is linked but in the trash is not
        // added twice.
        if (id < 0 || containsAny(id)) return;
        // A database hit adds the summaries the query returns; otherwise a placeholder summary
        // with an empty title is added in the parent's language.
        if (!addFromDatabase(id)) elements.add(new CmsElementSummary(id, "", parent.getLang(), app, parent.getCurrentUser()));
        // Re-linking an id cancels its earlier unlink, so saving neither deletes its row nor
        // trashes it.
        removed.remove(Long.valueOf(id));
    }

    private boolean addFromDatabase(long id) {
        // Looks the id up in tdtaElement and reports false when no row matches.
        SearchResult res = query("e.idelement=?", id);
        if (res.isEmpty()) return false;
        elements.addAll(res.getResultAsElementSummary());
        return true;
    }

    /**
     * Ids read from XML (setValue(Element)) whose elements do not exist in this database (yet),
     * e.g. elements of an import that get new ids; the caller links them after mapping.
     */
    public ArrayList<Long> getTemporaryElementIds() {
        // Returns the live list, so changes the caller makes affect this attribute; clear empties
        // it.
        return temporary;
    }

    public void add(CmsElement e) {
        // Unlike add(long), this accepts a negative id; for subelements saveToDatabase stores such
        // elements before it writes links.
        if (e == null || containsAny(e.getId())) return;
        elements.add(new CmsElementSummary(e));
        removed.remove(Long.valueOf(e.getId()));
    }

    public void add(CmsElementSummary e) {
        if (e == null || containsAny(e.getId())) return;
        elements.add(e);
        removed.remove(Long.valueOf(e.getId()));
    }

    /** Replace all links by a link to this id (a negative id just clears). */
    public void set(long id) {
        // clear first puts every linked id into removed, and add takes the new id back out. With 4
        // linked, set(4) leaves 4 linked and removed empty, while set(9) leaves 4 in removed.
        clear();
        add(id);
    }

    public void set(CmsElement e) {
        clear();
        add(e);
    }

    public void set(CmsElementSummary e) {
        clear();
        add(e);
    }

    /** Unlink the element with this id. */
    public void delete(long id) {
        // removeIf reports whether anything was unlinked, and only then is the id noted in
        // removed, once; an id that is not linked is ignored.
        if (elements.removeIf(s -> s.getId() == id) && !removed.contains(id)) removed.add(id);
    }

    public void remove(long id) {
        delete(id);
    }

    /**
     * Checks every entry, trashed ones included.
     */
    private boolean containsAny(long id) {
        for (CmsElementSummary s : elements) {
            if (s.getId() == id) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ database

    private String ownColumn() {
        // A forward relation owns the elementfrom side of its rows and a reverse one the elementto
        // side; otherColumn always returns the opposite column.
        return reverse ? "elementto" : "elementfrom";
    }

    private String otherColumn() {
        return reverse ? "elementfrom" : "elementto";
    }

    private SearchResult query(String where, Object... params) {
        // Only the where clause varies; its ? marks are filled from params in order, the first at
        // index 1.
        String sql = "SELECT e.idelement AS meta_id, e.uuid AS meta_uuid, e.elementtype AS meta_elementtype, e.deleted AS meta_trash,"
                + " el.title AS meta_title, el.summary AS meta_summary, el.lang AS meta_lang,"
                + " el.metacreated AS meta_created, el.metalastedit AS meta_lastedit"
                + " FROM tdtaElement AS e LEFT JOIN tdtaElementLng AS el ON (e.idelement=el.idelement) WHERE " + where;
        Connection conn = null;
        try {
            conn = app.getDatastorage().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    // SearchResult is built while the result set is still open; afterwards the
                    // statement and result set close, and the finally block returns the
                    // connection.
                    return new SearchResult(rs, parent.getCurrentUser(), app);
                }
            }
        } catch (SQLException ex) {
            app.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            // SQL errors are logged and rethrown unchecked, so add, setValue(Element) and
            // readFromDatabase fail with IllegalStateException.
            throw new IllegalStateException(ex);
        } finally {
            free(conn);
        }
    }

    private void rollback(Connection conn) {
        if (conn == null) return;
        try {
            // A failing rollback is only logged, so the caller's own exception is still the one
            // thrown.
            conn.rollback();
        } catch (SQLException ex) {
            app.getLogger().log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    private void free(Connection conn) {
        if (conn == null) return;
        try {
            // Errors while returning the connection are logged, not thrown.
            app.getDatastorage().freeConnection(conn);
        } catch (SQLException ex) {
            app.getLogger().log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    /** Load the related elements of the element with this id. */
    @Override
    public void readFromDatabase(long idelement) {
        // Both lists are emptied first, so a failed query leaves no stale links behind.
        elements.clear();
        removed.clear();
        // unread is raised before the query and lowered only after it succeeds, so a query that
        // throws blocks saveToDatabase. A negative id, meaning the element is not stored, has no
        // rows and leaves unread false.
        unread = idelement >= 0;
        if (idelement < 0) return;
        // Selects the elements on the other side of rows where this element is on its own side.
        // For element 7, a forward relation finds the elementto of rows with elementfrom 7, and a
        // reverse one finds the elementfrom of rows with elementto 7.
        SearchResult res = query("e.idelement IN (SELECT r." + otherColumn() + " FROM tdtaRelation AS r WHERE r." + ownColumn()
                + "=? AND r.relationcode=?) ORDER BY e.idelement", idelement, relationcode);
        unread = false;
        elements.addAll(res.getResultAsElementSummary());
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // The record is not read: links always come from tdtaRelation for the parent's id, and
        // loadfull is not used.
        readFromDatabase(parent.getId());
    }

    /**
     * Write the links of this attribute for the element with this id to tdtaRelation. Unlinked
     * subelements are moved to the trash when deleteRemoved is set; new ones are stored first.
     */
    public void saveToDatabase(long idelement) {
        // Refuses to write after a failed read, because the rewrite below would drop the stored
        // rows.
        if (unread) throw new IllegalStateException("Links " + relationcode + " of element " + idelement + " were not read");
        // subelements linked before they were stored are stored with their parent, so the links get their ids
        if (subelement) for (CmsElementSummary s : elements) if (s.getId() < 0) s.save();
        Connection conn = null;
        boolean autoCommit = true;
        try {
            conn = app.getDatastorage().getConnection();
            // The connection's auto-commit mode is saved here and restored in finally, so the
            // connection goes back as it came, while the deletes and inserts run as one
            // transaction.
            autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            // a reverse relation shares its rows with the elements on the other side: rewrite only its own links
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM tdtaRelation WHERE " + ownColumn() + "=? AND relationcode=?"
                    + (reverse ? " AND " + otherColumn() + "=?" : ""))) {
                del.setLong(1, idelement);
                del.setString(2, relationcode);
                // A forward relation deletes all its rows for this element. A reverse one deletes
                // only rows that pair it with a linked or unlinked id: element 7, linked from 3
                // and 5 and with 4 unlinked, deletes (3,7), (5,7) and (4,7), and keeps a row (9,7)
                // not known here.
                if (!reverse) {
                    del.executeUpdate();
                } else {
                    List<Long> touched = new ArrayList<>(removed);
                    // Trashed links are included so that their rows are deleted before the insert
                    // below writes them again.
                    touched.addAll(getElementIds(true));
                    for (long id : touched) {
                        del.setLong(3, id);
                        del.executeUpdate();
                    }
                }
            }
            try (PreparedStatement ins = conn.prepareStatement("INSERT INTO tdtaRelation (" + ownColumn() + ", " + otherColumn()
                    + ", relationcode) VALUES (?,?,?)")) {
                // Every entry is written, trashed ones included, so moving a linked element to the
                // trash does not unlink it.
                for (CmsElementSummary s : elements) {
                    ins.setLong(1, idelement);
                    ins.setLong(2, s.getId());
                    ins.setString(3, relationcode);
                    ins.executeUpdate();
                }
            }
            conn.commit();
        } catch (SQLException ex) {
            app.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            // The whole rewrite is undone, and because the exception skips the clearing below,
            // removed stays filled for a later save.
            rollback(conn);
            throw new IllegalStateException(ex);
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(autoCommit);
                } catch (SQLException ex) {
                    app.getLogger().log(Level.WARNING, ex.getMessage(), ex);
                }
            }
            free(conn);
        }
        // Unlinked subelements go to the trash only after the commit, outside the transaction;
        // elements that are already trashed or cannot be loaded are skipped.
        if (subelement && deleteRemoved) {
            for (long id : removed) {
                CmsElement e = app.loadElement(id, parent.getCurrentUser());
                if (e != null && !e.isTrash()) e.moveToTrash();
            }
        }
        // Emptying removed makes the saved state the starting point for the next save.
        removed.clear();
    }

    // ------------------------------------------------------------------ CmsAttribute

    @Override
    public void copyFrom(CmsAttribute att) {
        // The cast is unchecked, so another attribute type throws ClassCastException. Only the
        // link list is copied: removed and temporary keep their values, and the summary objects
        // are shared with r.
        RelationAttribute r = (RelationAttribute) att;
        elements.clear();
        elements.addAll(r.elements);
    }

    @Override
    public void clear() {
        // Every current link, trashed ones too, is noted once in removed, so the next save deletes
        // its rows.
        for (CmsElementSummary s : elements) {
            if (!removed.contains(s.getId())) removed.add(s.getId());
        }
        elements.clear();
        temporary.clear();
        // Clearing counts as a deliberate new value, so it lifts the block left by a failed read.
        unread = false;
    }

    /** Comma separated ids, e.g. "12,15"; also accepts a single id. */
    @Override
    public void setValue(String value) {
        // Replaces the links: "12, x,15" links 12 and 15, because pieces that do not give an id of
        // 0 or more are skipped; null only clears.
        clear();
        if (value == null) return;
        for (String v : value.split(",")) {
            long id = Util.parseLong(v.trim(), -1);
            if (id >= 0) add(id);
        }
    }

    /**
     * Reads the ids of the child elements: &lt;code&gt;&lt;type id=".." uuid=".."&gt;…&lt;/code&gt;; ids
     * not in the database are kept as temporary ids.
     */
    @Override
    public void setValue(Element jdom) {
        clear();
        if (jdom == null) return;
        for (Object o : jdom.getChildren()) {
            // Children without an id attribute read as -1 and are skipped, as are ids that are
            // already linked.
            long id = Util.parseLong(((Element) o).getAttributeValue("id", "-1"), -1);
            if (id < 0 || containsAny(id)) continue;
            // Ids that are found are linked and cancel an earlier unlink; unknown ids go into
            // temporary, once each, and are not linked.
            if (addFromDatabase(id)) removed.remove(Long.valueOf(id));
            else if (!temporary.contains(id)) temporary.add(id);
        }
    }

    @Override
    public String getValue() {
        // Ids of elements not in the trash, in list order, e.g. "12,15"; empty string when there
        // are none.
        List<String> ids = new ArrayList<>();
        for (Long id : getElementIds()) ids.add(Long.toString(id));
        return String.join(",", ids);
    }

    /** Titles of the related elements, comma separated. */
    @Override
    public String getFormattedValue() {
        List<String> titles = new ArrayList<>();
        // Missing titles give empty entries, e.g. "A, , C".
        for (CmsElementSummary s : getElements()) titles.add(s.getTitle() == null ? "" : s.getTitle());
        return String.join(", ", titles);
    }

    /** The id of the first related element, or null; relations are stored in tdtaRelation. */
    @Override
    public String getDatabaseValue() {
        // With 12 and 15 linked the result is "12"; with no links it is the text null, for use in
        // SQL.
        long id = getFirstElementId();
        return id < 0 ? "null" : Long.toString(id);
    }

    @Override
    public boolean checkValue(String value) {
        // Empty or null input is valid and means no links; any piece that parses below zero fails
        // the whole value, whereas setValue(String) would just skip it.
        if (value == null || value.isEmpty()) return true;
        for (String v : value.split(",")) {
            if (Util.parseLong(v.trim(), -1) < 0) return false;
        }
        return true;
    }

    @Override
    public boolean hasValue() {
        return !isEmpty();
    }

    @Override
    public int getType() {
        return CmsAttribute.RELATION;
    }

    @Override
    public Element toJDOMElement() {
        // Trashed elements are left out, and titles, summaries and uuids that are null are written
        // as empty strings.
        Element xml = new Element(code);
        for (CmsElementSummary s : getElements()) {
            // an element linked before it is stored has no type yet: name it by the target type
            Element item = new Element(s.getElementcode() != null ? s.getElementcode() : elementtypes.isEmpty() ? "element" : elementtypes.iterator().next());
            item.setAttribute("id", Long.toString(s.getId()));
            item.setAttribute("uuid", s.getUUIDstring() == null ? "" : s.getUUIDstring());
            item.addContent(new Element("title").setText(s.getTitle() == null ? "" : s.getTitle()));
            item.addContent(new Element("summary").setText(s.getSummary() == null ? "" : s.getSummary()));
            xml.addContent(item);
        }
        return xml;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        StringBuilder html = new StringBuilder();
        // The hidden field carries the comma separated ids from getValue, so the form posts them
        // back; the visible part is the view HTML.
        html.append("<input type=\"hidden\" id=\"cms_").append(name).append("\" name=\"").append(name).append("\" value=\"")
                .append(getValue()).append("\"/>");
        html.append(getHTMLview(js));
        return html.toString();
    }
}
