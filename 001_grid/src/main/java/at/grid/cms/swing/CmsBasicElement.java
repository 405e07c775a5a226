/*
 * Builds one display entry from any of several sources (a search record, the current JDBC result
 * row, a full or summary element, or a bare id and title) so that lists can hold entries of mixed
 * origin. Extra string attributes sit in a per-instance map next to these fields.
 */
package at.grid.cms.swing;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Light-weight element for lists and combo boxes: id, title and uuid plus any
 * extra string attributes. toString gives the title.
 */
public class CmsBasicElement {

    private long id;
    private String title;
    private String uuid;
    /**
     * No constructor fills this map; only setAttribute does, and setting a code again replaces its
     * earlier value.
     */
    private final Map<String, String> attributes = new HashMap<>();

    /** From a search row with the meta columns meta_id, meta_title, meta_uuid. */
    public CmsBasicElement(DataRecord rec) {
        // The -1L is passed to getLong as the fallback id for this record.
        id = rec.getLong("meta_id", -1L);
        title = rec.getString("meta_title");
        uuid = rec.getString("meta_uuid");
    }

    /** From the current row of a result set; meta_id is required, the other meta columns optional. */
    public CmsBasicElement(ResultSet rs) throws SQLException {
        // An SQLException from this call, such as for a missing column, propagates. JDBC also
        // returns 0 for an SQL NULL id.
        id = rs.getLong("meta_id");
        title = optional(rs, "meta_title");
        uuid = optional(rs, "meta_uuid");
    }

    /**
     * The uuid stays null for entries built this way.
     */
    public CmsBasicElement(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public CmsBasicElement(CmsElementSummary e) {
        id = e.getId();
        title = e.getTitle();
        uuid = e.getUUIDstring();
    }

    public CmsBasicElement(CmsElement e) {
        id = e.getId();
        title = e.getTitle();
        uuid = e.getUUIDasString();
    }

    /**
     * Any SQLException becomes null, so a column missing from the query reads the same as a NULL
     * value.
     */
    private static String optional(ResultSet rs, String column) {
        try {
            return rs.getString(column);
        } catch (SQLException e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    /** An extra attribute, or null if it was not set. */
    public String getAttribute(String code) {
        return attributes.get(code);
    }

    public void setAttribute(String code, String value) {
        attributes.put(code, value);
    }

    @Override
    public String toString() {
        // A null title shows as an empty cell in lists and combo boxes instead of the text "null".
        return title == null ? "" : title;
    }
}
