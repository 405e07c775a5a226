package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.OntologyFileAccess;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.swing.CmsBasicElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jdom.Element;

/**
 * Database access of an application: the connection (given by the subclass), SQL helpers and the
 * persistence of elements, relations, uploads, keytables and configuration.
 * <p>
 * Tables: tdtaElement (idelement, uuid, elementtype, deleted, metaowner, metacreator),
 * tdtaElementLng (idelement, lang, title, summary, metacreated, metalastedit, metatranslator),
 * tdtaEle&lt;Type&gt; (idelement + attribute columns), tdtaRelation (elementfrom, elementto,
 * relationcode), tdtaFileUpload, tdtaElementHistory (idelement, savedate, data), config (key,
 * intval, stringval), tdtaSequence (key, val), tdtaUserGroup, tkey&lt;code&gt;,
 * tkey&lt;code&gt;Lng, tkey&lt;code&gt;rel and tkeyTablenames.
 */
public abstract class DataStorage {

    private CmsApplication app;
    private Properties props;
    private PrintWriter trace = null;

    public DataStorage() { }

    public DataStorage(CmsApplication app, Properties props) {
        this.app = app;
        this.props = props;
    }

    public abstract boolean isConnected();
    public abstract Connection getConnection() throws SQLException;
    public abstract void close();
    public abstract void freeConnection(Connection conn) throws SQLException;
    public abstract String verifyProperties();
    public abstract String getFieldType(int atttype, int length);
    public abstract String getByteArrayFieldType();
    public abstract boolean checkAndCreateDatabase(Properties props) throws SQLException;
    protected abstract boolean createDatabase(String uri_base, String template, String dbname, Properties p);
    protected abstract String sqlRenameColumn(String table, String oldcol, String newcol);
    public abstract long updateSequence(String sequence, long val);
    public abstract String sqlSequenceNextval(String sequence);
    public abstract String sqlSequenceSetval(String sequence, long val);
    public abstract String sqlSequenceCreate(String sequence);

    public CmsApplication getApplication() {
        return app;
    }

    public Properties getProperties() {
        return props;
    }

    // ------------------------------------------------------------------ trace

    /** Writes every statement executed with logging on into the file (appending). */
    public synchronized void setTraceFile(File f, OntologyFileAccess fa) throws IOException {
        closeTraceFile();
        if (f.getParentFile() != null) {
            if (fa != null) fa.mkdirs(f.getParentFile());
            else f.getParentFile().mkdirs();
        }
        trace = new PrintWriter(new FileWriter(f, true));
    }

    public synchronized void closeTraceFile() {
        if (trace != null) {
            trace.close();
            trace = null;
        }
    }

    private synchronized void trace(String sql) {
        if (trace != null) {
            trace.println(new Timestamp(System.currentTimeMillis()) + " " + sql);
            trace.flush();
        }
    }

    // ------------------------------------------------------------------ SQL helpers

    /**
     * Runs an SQL statement (also several separated by ';').
     *
     * @param log true to write it to the trace file and to log errors as severe
     * @return the update count, -1 on error
     */
    public int executeUpdate(String sql, boolean log) {
        if (log) trace(sql);
        checkStructureChange(sql);
        Connection conn = null;
        try {
            conn = getConnection();
            try (Statement st = conn.createStatement()) {
                if (st.execute(sql)) return 0;
                try {
                    return Math.max(st.getUpdateCount(), 0);
                } catch (SQLException e) {
                    // e.g. after SHUTDOWN the count cannot be read any more
                    return 0;
                }
            }
        } catch (SQLException e) {
            app.getLogger().log(log ? Level.SEVERE : Level.FINE, "SQL error: " + e.getMessage() + " [" + sql + "]", e);
            return -1;
        } finally {
            free(conn);
        }
    }

    /** Runs a query; on an error the result is empty and hasError() is true. */
    public SearchResult executeQuery(String sql, boolean log) {
        if (log) trace(sql);
        Connection conn = null;
        try {
            conn = getConnection();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                SearchResult res = new SearchResult(rs, app);
                res.setSql(sql);
                return res;
            }
        } catch (SQLException e) {
            app.getLogger().log(log ? Level.SEVERE : Level.FINE, "SQL error: " + e.getMessage() + " [" + sql + "]", e);
            SearchResult res = new SearchResult();
            res.setSql(sql);
            return res;
        } finally {
            free(conn);
        }
    }

    /**
     * Runs a query and returns its open result set, null on an error. The caller closes it with
     * closeResultSet, which also gives its connection back.
     */
    public ResultSet executeQueryForResultSet(String sql, boolean log) {
        if (log) trace(sql);
        Connection conn = null;
        try {
            conn = getConnection();
            return conn.createStatement().executeQuery(sql);
        } catch (SQLException e) {
            app.getLogger().log(Level.SEVERE, "SQL error: " + e.getMessage() + " [" + sql + "]", e);
            free(conn);
            return null;
        }
    }

    /** Closes a result set of executeQueryForResultSet with its statement and frees its connection. */
    public void closeResultSet(ResultSet rs) throws SQLException {
        Connection conn = rs.getStatement().getConnection();
        rs.getStatement().close();
        free(conn);
    }

    /** Runs a query with the values bound as parameters. */
    public SearchResult query(String sql, Object... params) {
        Connection conn = null;
        try {
            conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    SearchResult res = new SearchResult(rs, app);
                    res.setSql(sql);
                    return res;
                }
            }
        } catch (SQLException e) {
            app.getLogger().log(Level.SEVERE, "SQL error: " + e.getMessage() + " [" + sql + "]", e);
            return new SearchResult();
        } finally {
            free(conn);
        }
    }

    /** Runs an update with the values bound as parameters; -1 on error. */
    public int update(String sql, Object... params) {
        try {
            return updateOrFail(sql, params);
        } catch (SQLException e) {
            app.getLogger().log(Level.SEVERE, "SQL error: " + e.getMessage() + " [" + sql + "]", e);
            return -1;
        }
    }

    private int updateOrFail(String sql, Object... params) throws SQLException {
        trace(sql);
        checkStructureChange(sql);
        Connection conn = getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } finally {
            free(conn);
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object o = params[i];
            if (o instanceof Date && !(o instanceof Timestamp)) o = new Timestamp(((Date) o).getTime());
            ps.setObject(i + 1, o);
        }
    }

    private void free(Connection conn) {
        if (conn == null) return;
        try {
            freeConnection(conn);
        } catch (SQLException e) {
            app.getLogger().log(Level.FINE, e.getMessage(), e);
        }
    }

    private long queryLong(String sql, long def, Object... params) {
        DataRecord rec = query(sql, params).firstRow();
        return rec == null ? def : rec.getLong(firstColumn(rec), def);
    }

    private static String firstColumn(DataRecord rec) {
        return rec.getValues().keySet().iterator().next();
    }

    private String queryString(String sql, Object... params) {
        DataRecord rec = query(sql, params).firstRow();
        return rec == null ? null : rec.getString(firstColumn(rec));
    }

    private ArrayList<Long> queryIds(String sql, Object... params) {
        ArrayList<Long> l = new ArrayList<>();
        for (DataRecord rec : query(sql, params).getResult()) {
            long id = rec.getLong(firstColumn(rec), -1);
            if (id >= 0 && !l.contains(id)) l.add(id);
        }
        return l;
    }

    /** Table and column names put into SQL text must be plain identifiers. */
    private static String ident(String s) {
        if (s == null || !s.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("Invalid SQL name: " + s);
        return s;
    }

    private static String idList(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id.longValue());
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    public boolean hasTable(String table) {
        return queryLong("SELECT COUNT(*) AS c FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME)=UPPER(?) AND TABLE_SCHEMA=SCHEMA()", 0, table) > 0;
    }

    private final HashMap<String, HashSet<String>> columnCache = new HashMap<>();

    /** The (upper case) column names of a table, cached until the next CREATE/ALTER/DROP. */
    private synchronized HashSet<String> columns(String table) {
        String key = table.toUpperCase();
        HashSet<String> cols = columnCache.get(key);
        if (cols == null) {
            cols = new HashSet<>();
            for (DataRecord rec : query("SELECT COLUMN_NAME AS c FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)=? AND TABLE_SCHEMA=SCHEMA()", key).getResult())
                cols.add(rec.getString("c").toUpperCase());
            columnCache.put(key, cols);
        }
        return cols;
    }

    private void checkStructureChange(String sql) {
        String u = sql.trim().toUpperCase();
        if (u.contains("CREATE ") || u.contains("ALTER ") || u.contains("DROP "))
            synchronized (this) {
                columnCache.clear();
            }
    }

    public boolean hasTableField(String table, String field) {
        return queryLong("SELECT COUNT(*) AS c FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)=UPPER(?) AND UPPER(COLUMN_NAME)=UPPER(?) AND TABLE_SCHEMA=SCHEMA()", 0, table, field) > 0;
    }

    // ------------------------------------------------------------------ sequences

    /** The next value of the sequence (tdtaSequence); a new sequence starts above the ids in use. */
    public synchronized long createId(String sequence) {
        if (update("UPDATE tdtaSequence SET val=val+1 WHERE key=?", sequence) <= 0) {
            long start = 1;
            if ("idelement".equals(sequence)) start = queryLong("SELECT COALESCE(MAX(idelement),0)+1 AS m FROM tdtaElement", 1);
            else if ("idfileupload".equals(sequence)) start = queryLong("SELECT COALESCE(MAX(idfileupload),0)+1 AS m FROM tdtaFileUpload", 1);
            update("INSERT INTO tdtaSequence (key, val) VALUES (?,?)", sequence, start);
        }
        return queryLong("SELECT val FROM tdtaSequence WHERE key=?", -1, sequence);
    }

    /** Sets the sequence so that following values come after val. */
    public synchronized void setSequenceValue(String sequence, long val) {
        update("MERGE INTO tdtaSequence (key, val) KEY (key) VALUES (?,?)", sequence, val);
    }

    // ------------------------------------------------------------------ tables

    /** The rows of an element follow it when its id changes (sync shifts ids in tdtaElement) or it is deleted. */
    private static final String ELEMENT_REF = " REFERENCES tdtaElement(idelement) ON UPDATE CASCADE ON DELETE CASCADE";

    /** Creates the missing system tables, element type tables and columns. */
    public void createTables() throws SQLException {
        String textarea = getFieldType(CmsAttribute.TEXTAREA, 0);
        String[] system = {
            "CREATE TABLE IF NOT EXISTS tdtaSequence (key VARCHAR(100) PRIMARY KEY, val BIGINT)",
            "CREATE TABLE IF NOT EXISTS config (key VARCHAR(250), intval INT, stringval " + textarea + ")",
            "CREATE TABLE IF NOT EXISTS tdtaElement (idelement BIGINT PRIMARY KEY, uuid VARCHAR(36), elementtype VARCHAR(50), deleted BOOLEAN DEFAULT FALSE, metaowner BIGINT, metacreator BIGINT, idreadaccess INT, idwriteaccess INT)",
            "CREATE TABLE IF NOT EXISTS tdtaElementLng (idelement BIGINT" + ELEMENT_REF + ", lang VARCHAR(10), title " + textarea + ", summary " + textarea + ", metacreated TIMESTAMP, metalastedit TIMESTAMP, metatranslator BIGINT, PRIMARY KEY (idelement, lang))",
            "CREATE TABLE IF NOT EXISTS tdtaRelation (elementfrom BIGINT, elementto BIGINT, relationcode VARCHAR(100))",
            "CREATE INDEX IF NOT EXISTS idxRelationFrom ON tdtaRelation (elementfrom, relationcode)",
            "CREATE INDEX IF NOT EXISTS idxRelationTo ON tdtaRelation (elementto, relationcode)",
            "CREATE TABLE IF NOT EXISTS tdtaFileUpload (idfileupload BIGINT PRIMARY KEY, idelement BIGINT" + ELEMENT_REF + ", elementtype VARCHAR(50), code VARCHAR(100), name " + textarea + ", path " + textarea + ", contenttype VARCHAR(250), filesize BIGINT, created TIMESTAMP, fileinfo " + textarea + ", filecomment " + textarea + ", uploaddetail BIGINT DEFAULT 0, deleted BOOLEAN DEFAULT FALSE)",
            "CREATE TABLE IF NOT EXISTS tdtaElementHistory (idelement BIGINT" + ELEMENT_REF + ", savedate TIMESTAMP, data BLOB)",
            "CREATE TABLE IF NOT EXISTS tdtaUserGroup (iduser BIGINT, idgroup BIGINT, rights BIGINT)",
            "CREATE TABLE IF NOT EXISTS tkeyTablenames (code VARCHAR(100), lang VARCHAR(10), term " + textarea + ", PRIMARY KEY (code, lang))"
        };
        for (String sql : system) updateOrFail(sql);
        for (String type : app.getElementtypes()) {
            CmsElement def = app.getDefaultElement(type);
            if (def != null) createElementTable(def);
        }
    }

    private void createElementTable(CmsElement def) throws SQLException {
        String table = ident(def.getTablename());
        updateOrFail("CREATE TABLE IF NOT EXISTS " + table + " (idelement BIGINT PRIMARY KEY" + ELEMENT_REF + ")");
        for (CmsAttribute att : def.getDataAttributes()) {
            if (att instanceof MultikeyAttribute) {
                String kc = ident(((MultikeyAttribute) att).getTableName());
                updateOrFail("CREATE TABLE IF NOT EXISTS tkey" + kc + "rel (idelement BIGINT" + ELEMENT_REF + ", id" + kc + " BIGINT)");
                continue;
            }
            String relCol = relationColumn(att);
            if (relCol != null && !columns(table).contains(relCol.toUpperCase())) updateOrFail("ALTER TABLE " + table + " ADD " + relCol + " BIGINT");
            if (!CmsElement.isTableAttribute(att)) continue;
            String col = ident(CmsElement.getColumn(att));
            if (columns(table).contains(col.toUpperCase())) continue;
            int length = 255;
            Element xml = findDefinition(def, att.getCode());
            if (xml != null && xml.getAttributeValue("length") != null) {
                try {
                    length = Integer.parseInt(xml.getAttributeValue("length").trim());
                } catch (NumberFormatException e) {
                    length = 255;
                }
            }
            String type;
            try {
                type = getFieldType(att.getType(), length);
            } catch (IllegalArgumentException e) {
                type = null;
            }
            if (type != null) updateOrFail("ALTER TABLE " + table + " ADD " + col + " " + type);
        }
    }

    /** Column "id"+dbreference that mirrors the first related element of a relation with a dbreference (e.g. idgroup), else null. */
    private static String relationColumn(CmsAttribute att) {
        return att instanceof RelationAttribute && att.hasDbreference() && !att.isVirtual() ? ident("id" + att.getDbreference()) : null;
    }

    private static Element findDefinition(CmsElement def, String code) {
        if (def.getDefinition() == null) return null;
        for (Object o : def.getDefinition().getChildren("attribute"))
            if (code.equals(((Element) o).getAttributeValue("code"))) return (Element) o;
        return null;
    }

    // ------------------------------------------------------------------ configuration

    public String getConfig(String key) {
        return queryString("SELECT stringval FROM config WHERE key=? AND stringval IS NOT NULL", key);
    }

    /** All text settings of the config table. */
    public Properties getConfig() {
        Properties p = new Properties();
        for (DataRecord rec : query("SELECT key, stringval FROM config WHERE stringval IS NOT NULL").getResult())
            p.setProperty(rec.getString("key"), rec.getString("stringval"));
        return p;
    }

    public void setConfig(String key, String value) {
        update("DELETE FROM config WHERE key=? AND intval IS NULL", key);
        if (value != null) update("INSERT INTO config (key, stringval) VALUES (?,?)", key, value);
    }

    public void removeConfig(String key) {
        update("DELETE FROM config WHERE key=? AND intval IS NULL", key);
    }

    /** The version of the database structure (config key "ontologyversion"). */
    public int getDatabaseVersion() {
        return getDatabaseApplicationVersion("ontologyversion");
    }

    /** The version of the application data (config key of the project code). */
    public int getDatabaseApplicationVersion() {
        return getDatabaseApplicationVersion(app.getProjectCode());
    }

    /** The highest version stored for the key, -1 if none. */
    public int getDatabaseApplicationVersion(String key) {
        return (int) queryLong("SELECT MAX(intval) AS v FROM config WHERE key=?", -1, key);
    }

    /** Records that the key reached this version. */
    public void setDatabaseApplicationVersion(String key, int version) {
        update("DELETE FROM config WHERE key=? AND intval=?", key, version);
        update("INSERT INTO config (key, intval) VALUES (?,?)", key, version);
    }

    // ------------------------------------------------------------------ users

    /** The table of an element type as given by its definition (tdtaEle + Type by default). */
    private String tableOf(String elementtype) {
        Element def = app.getElementDefinition(elementtype);
        String t = def == null ? null : def.getAttributeValue("table");
        return ident(t != null ? t : "tdtaEle" + Character.toUpperCase(elementtype.charAt(0)) + elementtype.substring(1));
    }

    private String userTable() {
        return tableOf("user");
    }

    /** The id of the (not deleted) user with this name, -1 if unknown. */
    public long checkUser(String username) {
        return queryLong("SELECT u.idelement FROM " + userTable() + " AS u INNER JOIN tdtaElement AS e ON (u.idelement=e.idelement) WHERE u.username=? AND NOT e.deleted ORDER BY u.idelement", -1, username);
    }

    /** The name of the user with this id, null if unknown. */
    public String checkUser(long iduser) {
        if (iduser == 0) return app.getAdminUser().getUsername();
        return queryString("SELECT username FROM " + userTable() + " WHERE idelement=?", iduser);
    }

    public long checkGroup(String groupname) {
        return queryLong("SELECT g.idelement FROM " + tableOf("group") + " AS g INNER JOIN tdtaElement AS e ON (g.idelement=e.idelement) WHERE g.groupname=? AND NOT e.deleted ORDER BY g.idelement", -1, groupname);
    }

    public ArrayList<String> getUsernames() {
        ArrayList<String> l = new ArrayList<>();
        for (DataRecord rec : query("SELECT u.username FROM " + userTable() + " AS u INNER JOIN tdtaElement AS e ON (u.idelement=e.idelement) WHERE NOT e.deleted ORDER BY u.username").getResult())
            l.add(rec.getString("username"));
        return l;
    }

    // ------------------------------------------------------------------ elements

    public boolean hasElement(long id) {
        return queryLong("SELECT COUNT(*) AS c FROM tdtaElement WHERE idelement=?", 0, id) > 0;
    }

    public boolean hasElement(UUID uuid) {
        return uuid != null && getElementId(uuid) >= 0;
    }

    /** The id of the element with this uuid (preferring one not in the trash), -1 if none. */
    public long getElementId(UUID uuid) {
        return queryLong("SELECT idelement FROM tdtaElement WHERE uuid=? ORDER BY deleted, idelement", -1, uuid.toString());
    }

    /** The id of the first element of the type with this title, -1 if none. */
    public long getElementId(String title, String elementtype) {
        return queryLong("SELECT e.idelement FROM tdtaElement AS e INNER JOIN tdtaElementLng AS el ON (e.idelement=el.idelement) WHERE el.title=? AND e.elementtype=? AND NOT e.deleted ORDER BY e.idelement", -1, title, elementtype);
    }

    public String getElementtypeById(long id) {
        return queryString("SELECT elementtype FROM tdtaElement WHERE idelement=?", id);
    }

    /** Number of elements of the type not in the trash. */
    public int getElementtypeCount(String elementtype) {
        return (int) queryLong("SELECT COUNT(*) AS c FROM tdtaElement WHERE elementtype=? AND NOT deleted", 0, elementtype);
    }

    /**
     * Number of elements of the type not in the trash whose row in table meets the condition
     * (SQL of the caller over the columns of that table).
     */
    public int getElementtypeCount(String elementtype, String table, String where) {
        String sql = "SELECT COUNT(*) AS c FROM tdtaElement AS e INNER JOIN " + ident(table) + " AS ele ON (e.idelement=ele.idelement) WHERE e.elementtype=? AND NOT e.deleted"
                + (where == null || where.trim().isEmpty() ? "" : " AND (" + where + ")");
        return (int) queryLong(sql, 0, elementtype);
    }

    public String getElementTitle(long id) {
        return queryString("SELECT title FROM tdtaElementLng WHERE idelement=? ORDER BY lang", id);
    }

    /**
     * The stored value of one attribute column of an element (keytables: the id, dates as
     * timestamp text); the title also from the element's title. Null if there is none.
     */
    public String getElementAttribute(long id, String code) {
        String type = getElementtypeById(id);
        CmsElement def = type == null ? null : app.getDefaultElement(type);
        if (def == null) return null;
        String col = code;
        if (def.hasAttribute(code) && def.getAttribute(code) != null && CmsElement.isTableAttribute(def.getAttribute(code)))
            col = CmsElement.getColumn(def.getAttribute(code));
        if (hasTableField(def.getTablename(), col))
            return queryString("SELECT " + ident(col) + " FROM " + ident(def.getTablename()) + " WHERE idelement=?", id);
        if ("title".equals(code)) return getElementTitle(id);
        return null;
    }

    public boolean isDeleted(long id) {
        return queryLong("SELECT COUNT(*) AS c FROM tdtaElement WHERE idelement=? AND deleted", 0, id) > 0;
    }

    public void setElementTrash(long id, boolean trash) {
        update("UPDATE tdtaElement SET deleted=? WHERE idelement=?", trash, id);
    }

    public void setElementTrash(List<Long> ids, boolean trash) {
        if (ids != null) for (Long id : ids) setElementTrash(id.longValue(), trash);
    }

    /** Stamps the element as edited now by the user. */
    public void setElementLastEdit(long id, CmsUser user) {
        update("UPDATE tdtaElementLng SET metalastedit=?, metatranslator=? WHERE idelement=?", new Date(), user == null ? null : user.getId(), id);
    }

    /** Writes the current title and summary of the element behind the summary. */
    public void updateElementTitle(CmsElementSummary ele) {
        CmsElement e = ele.getElement();
        if (e == null) return;
        String title = e.getTitle();
        update("UPDATE tdtaElementLng SET title=?, summary=? WHERE idelement=?", title, e.getSummary(), e.getId());
        ele.setTitle(title);
    }

    private static final String META_SELECT = "SELECT e.idelement AS meta_id, e.uuid AS meta_uuid, e.elementtype AS meta_elementtype, e.deleted AS meta_trash,"
            + " e.metacreator AS meta_iduser, el.title AS meta_title, el.summary AS meta_summary, el.lang AS meta_lang,"
            + " el.metacreated AS meta_created, el.metalastedit AS meta_lastedit, el.metatranslator AS idmeta_lasteditby";

    /** Summaries of the elements with these ids, in id order. */
    public ArrayList<CmsElementSummary> getElementSummary(List<Long> ids, CmsUser user) {
        ArrayList<CmsElementSummary> l = new ArrayList<>();
        if (ids == null || ids.isEmpty()) return l;
        SearchResult res = query(META_SELECT + " FROM tdtaElement AS e LEFT JOIN tdtaElementLng AS el ON (e.idelement=el.idelement) WHERE e.idelement IN (" + idList(ids) + ") ORDER BY e.idelement");
        res.setUser(user);
        return res.getResultAsElementSummary();
    }

    /**
     * The stored row of the element: meta columns (meta_*, idmeta_lasteditby) and its attribute
     * columns as elementcode+code ("id"+elementcode+code for keytables). Null if not stored.
     */
    public DataRecord loadElementRecord(CmsElement ele, long id) {
        StringBuilder sql = new StringBuilder(META_SELECT);
        String code = ele.getElementcode();
        HashSet<String> cols = columns(ele.getTablename());
        boolean hasTable = !cols.isEmpty();
        if (hasTable) {
            for (CmsAttribute att : ele.getDataAttributes()) {
                if (!CmsElement.isTableAttribute(att)) continue;
                String col = ident(CmsElement.getColumn(att));
                String alias = att.isOfType(CmsAttribute.KEY) ? "id" + code + att.getCode() : code + att.getCode();
                if (cols.contains(col.toUpperCase())) sql.append(", ele.").append(col).append(" AS ").append(ident(alias));
            }
        }
        sql.append(" FROM tdtaElement AS e LEFT JOIN tdtaElementLng AS el ON (e.idelement=el.idelement)");
        if (hasTable) sql.append(" LEFT JOIN ").append(ident(ele.getTablename())).append(" AS ele ON (e.idelement=ele.idelement)");
        sql.append(" WHERE e.idelement=? ORDER BY CASE WHEN el.lang=? THEN 0 ELSE 1 END");
        return query(sql.toString(), id, ele.getLang()).firstRow();
    }

    /** Writes the element's rows in tdtaElement, tdtaElementLng and its type table. */
    public void saveElement(CmsElement ele) throws SQLException {
        long creator = ele.getCreatorId();
        updateOrFail("MERGE INTO tdtaElement (idelement, uuid, elementtype, deleted, metaowner, metacreator) KEY (idelement) VALUES (?,?,?,?,?,?)",
                ele.getId(), ele.getUUIDasString(), ele.getElementcode(), ele.isTrash(), creator, creator);
        RelationAttribute editor = ele.getRelationAttribute("meta_lasteditby");
        updateOrFail("MERGE INTO tdtaElementLng (idelement, lang, title, summary, metacreated, metalastedit, metatranslator) KEY (idelement, lang) VALUES (?,?,?,?,?,?,?)",
                ele.getId(), ele.getLang(), ele.getAttributeValue("meta_title"), ele.getAttributeValue("meta_summary"),
                ele.getDateAttribute("meta_created").getDate(), ele.getDateAttribute("meta_lastedit").getDate(),
                editor.isEmpty() ? null : editor.getFirstElementId());
        if (columns(ele.getTablename()).isEmpty()) createElementTable(ele);
        StringBuilder cols = new StringBuilder("idelement");
        StringBuilder marks = new StringBuilder("?");
        ArrayList<Object> values = new ArrayList<>();
        values.add(ele.getId());
        for (CmsAttribute att : ele.getDataAttributes()) {
            String relCol = relationColumn(att);
            if (relCol != null) {
                long first = ((RelationAttribute) att).getFirstElementId();
                cols.append(", ").append(relCol);
                marks.append(",?");
                values.add(first < 0 ? null : first);
            }
            if (!CmsElement.isTableAttribute(att)) continue;
            cols.append(", ").append(ident(CmsElement.getColumn(att)));
            marks.append(",?");
            values.add(toParameter(att));
        }
        updateOrFail("MERGE INTO " + ident(ele.getTablename()) + " (" + cols + ") KEY (idelement) VALUES (" + marks + ")", values.toArray());
    }

    /** The value of an attribute as statement parameter of its column type (null if empty). */
    private static Object toParameter(CmsAttribute att) {
        if (att instanceof BooleanAttribute) return ((BooleanAttribute) att).isSet();
        if (!att.hasValue()) return null;
        switch (att.getType()) {
            case CmsAttribute.DATE:
                Date d = ((DateAttribute) att).getDate();
                return d == null ? null : new Timestamp(d.getTime());
            case CmsAttribute.KEY:
                long id = ((KeyAttribute) att).getId();
                return id < 0 ? null : id;
            case CmsAttribute.FLOAT:
                try {
                    return Double.parseDouble(att.getValue().trim().replace(',', '.'));
                } catch (NumberFormatException e) {
                    return null;
                }
            case CmsAttribute.INTEGER: case CmsAttribute.LONG: case CmsAttribute.COUNTER:
                try {
                    return Long.parseLong(att.getValue().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            default:
                return att.getValue();
        }
    }

    /** Deletes the element with its rows, relations, uploads (and files) and history. */
    public void removeElement(CmsElement ele) {
        long id = ele.getId();
        for (UploadItem item : getUploadItems(id, null, true)) removeUploadItem(item);
        if (hasTable(ele.getTablename())) update("DELETE FROM " + ident(ele.getTablename()) + " WHERE idelement=?", id);
        update("DELETE FROM tdtaRelation WHERE elementfrom=? OR elementto=?", id, id);
        update("DELETE FROM tdtaElementHistory WHERE idelement=?", id);
        update("DELETE FROM tdtaElementLng WHERE idelement=?", id);
        update("DELETE FROM tdtaElement WHERE idelement=?", id);
    }

    /** Writes the ids of a multikey attribute to its table tkey&lt;code&gt;rel. */
    public void saveMultikey(MultikeyAttribute att, long idelement) throws SQLException {
        String kc = ident(att.getTableName());
        updateOrFail("CREATE TABLE IF NOT EXISTS tkey" + kc + "rel (idelement BIGINT" + ELEMENT_REF + ", id" + kc + " BIGINT)");
        updateOrFail("DELETE FROM tkey" + kc + "rel WHERE idelement=?", idelement);
        for (Long kid : att.getIds())
            updateOrFail("INSERT INTO tkey" + kc + "rel (idelement, id" + kc + ") VALUES (?,?)", idelement, kid);
    }

    /** Records that the element was changed during the event (table trelEventElement). */
    public void addEventReference(long idevent, long idelement) {
        update("MERGE INTO trelEventElement (idevent, idelement) KEY (idevent, idelement) VALUES (?,?)", idevent, idelement);
    }

    // ------------------------------------------------------------------ history

    /** Stores a version of the element (compressed XML). */
    public void insertElementHistory(long id, byte[] data) throws SQLException {
        updateOrFail("INSERT INTO tdtaElementHistory (idelement, savedate, data) VALUES (?,?,?)", id, new Timestamp(System.currentTimeMillis()), data);
    }

    public void insertElementHistory(long id, String xml) throws SQLException {
        insertElementHistory(id, deflate(xml));
    }

    private static byte[] deflate(String s) {
        Deflater d = new Deflater();
        d.setInput(s.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    private static String inflate(byte[] data) {
        if (data == null) return null;
        Inflater inf = new Inflater();
        inf.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            return new String(data, StandardCharsets.UTF_8);
        } finally {
            inf.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The stored versions of the element: save date to XML. */
    public TreeMap<Date, String> getElementHistory(long id) {
        TreeMap<Date, String> m = new TreeMap<>();
        for (DataRecord rec : query("SELECT savedate, data FROM tdtaElementHistory WHERE idelement=? ORDER BY savedate", id).getResult()) {
            Object o = rec.getObject("data");
            byte[] b = null;
            try {
                if (o instanceof byte[]) b = (byte[]) o;
                else if (o instanceof java.sql.Blob) b = ((java.sql.Blob) o).getBytes(1, (int) ((java.sql.Blob) o).length());
            } catch (SQLException e) {
                app.getLogger().log(Level.WARNING, e.getMessage(), e);
            }
            m.put(rec.getDate("savedate", new Date(0), null), inflate(b));
        }
        return m;
    }

    public ArrayList<Date> getElementHistoryDates(long id) {
        ArrayList<Date> l = new ArrayList<>();
        for (DataRecord rec : query("SELECT savedate FROM tdtaElementHistory WHERE idelement=? ORDER BY savedate", id).getResult())
            l.add(rec.getDate("savedate", null, null));
        return l;
    }

    /** Reloads an attribute of the element from the database. */
    public void loadAttribute(CmsAttribute att, long idelement) {
        CmsElement ele = att.getParent();
        if (att instanceof RelationAttribute) {
            att.readFromDatabase(idelement);
            return;
        }
        DataRecord rec = ele == null ? null : loadElementRecord(ele, idelement);
        if (rec != null) att.setValue(rec, true);
    }

    /** Reloads the related elements of a relation attribute of the element. */
    public void loadElementRelation(CmsElement ele, RelationAttribute att) {
        att.readFromDatabase(ele.getId());
    }

    // ------------------------------------------------------------------ relations

    private String relationSql(String select, String where, boolean withTrash) {
        return "SELECT r." + select + " AS id FROM tdtaRelation AS r INNER JOIN tdtaElement AS e ON (e.idelement=r." + select + ")"
                + " WHERE " + where + " AND r.relationcode=?" + (withTrash ? "" : " AND NOT e.deleted") + " ORDER BY r." + select;
    }

    /** Ids related to id: its targets when from is set (id is elementfrom), else its sources. */
    public ArrayList<Long> getRelationIds(long id, String relationcode, boolean from) {
        return getRelationIds(id, relationcode, from, false);
    }

    public ArrayList<Long> getRelationIds(long id, String relationcode, boolean from, boolean withTrash) {
        return from ? queryIds(relationSql("elementto", "r.elementfrom=?", withTrash), id, relationcode)
                : queryIds(relationSql("elementfrom", "r.elementto=?", withTrash), id, relationcode);
    }

    public ArrayList<Long> getRelationIds(List<Long> ids, String relationcode, boolean from) {
        if (ids == null || ids.isEmpty()) return new ArrayList<>();
        return from ? queryIds(relationSql("elementto", "r.elementfrom IN (" + idList(ids) + ")", false), relationcode)
                : queryIds(relationSql("elementfrom", "r.elementto IN (" + idList(ids) + ")", false), relationcode);
    }

    /** The targets of the relation from id. */
    public ArrayList<Long> getRelationIdsTo(long id, String relationcode, boolean withTrash) {
        return getRelationIds(id, relationcode, true, withTrash);
    }

    /** The first source of the relation to id, -1 if none. */
    public long getRelationIdsFromFirst(long id, String relationcode, boolean withTrash) {
        ArrayList<Long> l = getRelationIds(id, relationcode, false, withTrash);
        return l.isEmpty() ? -1 : l.get(0);
    }

    /** The first target of the relation from id, -1 if none. */
    public long getRelationIdsToFirst(long id, String relationcode, boolean withTrash) {
        ArrayList<Long> l = getRelationIdsTo(id, relationcode, withTrash);
        return l.isEmpty() ? -1 : l.get(0);
    }

    public boolean hasRelation(long from, long to, String relationcode) {
        return queryLong("SELECT COUNT(*) AS c FROM tdtaRelation WHERE elementfrom=? AND elementto=? AND relationcode=?", 0, from, to, relationcode) > 0;
    }

    /** The related elements (not in the trash) with id, title and uuid. */
    public ArrayList<CmsBasicElement> getRelationElements(long id, String relationcode, boolean from) {
        ArrayList<CmsBasicElement> l = new ArrayList<>();
        ArrayList<Long> ids = getRelationIds(id, relationcode, from);
        if (ids.isEmpty()) return l;
        for (DataRecord rec : query(META_SELECT + " FROM tdtaElement AS e LEFT JOIN tdtaElementLng AS el ON (e.idelement=el.idelement) WHERE e.idelement IN (" + idList(ids) + ") ORDER BY el.title").getResult())
            l.add(new CmsBasicElement(rec));
        return l;
    }

    // ------------------------------------------------------------------ uploads

    private ArrayList<UploadItem> uploadItems(String where, Object... params) {
        ArrayList<UploadItem> l = new ArrayList<>();
        for (DataRecord rec : query("SELECT * FROM tdtaFileUpload AS f WHERE " + where + " ORDER BY f.idfileupload", params).getResult())
            l.add(new UploadItem(app, rec));
        return l;
    }

    /** The uploads of an attribute (all attributes if code is null) of the element. */
    public ArrayList<UploadItem> getUploadItems(long idelement, String code, boolean withDeleted) {
        String del = withDeleted ? "" : " AND NOT COALESCE(f.deleted,FALSE)";
        return code == null ? uploadItems("f.idelement=?" + del, idelement) : uploadItems("f.idelement=? AND f.code=?" + del, idelement, code);
    }

    public ArrayList<UploadItem> getUploadItems(long idelement, String code) {
        return getUploadItems(idelement, code, false);
    }

    /** The uploads of an attribute of the elements given as id list or sub-select. */
    public ArrayList<UploadItem> getUploadItems(String idelements, String code) {
        if (idelements == null || idelements.trim().isEmpty()) return new ArrayList<>();
        return uploadItems("f.idelement IN (" + idelements + ") AND f.code=? AND NOT COALESCE(f.deleted,FALSE)", code);
    }

    public ArrayList<UploadItem> getAllUploadItems() {
        return uploadItems("TRUE");
    }

    /** The upload stored under this file name (or with this name), null if none. */
    public UploadItem getUploadItem(String filename) {
        ArrayList<UploadItem> l = uploadItems("f.path=? OR f.name=?", filename, filename);
        return l.isEmpty() ? null : l.get(0);
    }

    public DataRecord getUploadRecord(long id) {
        return query("SELECT * FROM tdtaFileUpload WHERE idfileupload=?", id).firstRow();
    }

    /** The files of an observation: the "files" uploads of its histories and its own. */
    public ArrayList<UploadItem> getUploadItemsFileForObservation(long idobservation, boolean withDeleted) {
        String del = withDeleted ? "" : " AND NOT COALESCE(f.deleted,FALSE)";
        return uploadItems("f.code='files'" + del + " AND (f.idelement=? OR f.idelement IN (SELECT elementfrom FROM tdtaRelation WHERE elementto=? AND relationcode='historyobservation'))",
                idobservation, idobservation);
    }

    public boolean hasUpload(long id) {
        return queryLong("SELECT COUNT(*) AS c FROM tdtaFileUpload WHERE idfileupload=?", 0, id) > 0;
    }

    public int updateUploadItemInfos(long id, String comment, long detail) {
        return update("UPDATE tdtaFileUpload SET filecomment=?, uploaddetail=? WHERE idfileupload=?", comment, detail, id);
    }

    /**
     * Writes the upload row; the file of a new item is first copied (or moved) into the upload
     * folder of its element type as "id_name".
     */
    public void saveUploadItem(UploadItem item) throws SQLException {
        if (item.getId() < 0) item.setId(createId("idfileupload"));
        if (item.isNew()) {
            File src = item.getFile();
            String path = item.createFilename();
            try {
                File target = app.getUploadFile(item.getElementtype(), path);
                if (src != null && src.isFile() && !src.equals(target)) {
                    app.getFileAccess().mkdirs(target.getParentFile());
                    boolean ok = item.getStatus() == UploadItem.STATUS_MOVE ? app.getFileAccess().move(src, target) : app.getFileAccess().copy(src, target);
                    if (!ok) throw new SQLException("Cannot store file " + src + " as " + target);
                }
            } catch (IOException e) {
                throw new SQLException("Cannot store upload " + item.getName() + ": " + e.getMessage(), e);
            }
            item.setPath(path);
            item.setFile(null);
            item.setStatus(UploadItem.STATUS_STORED);
        }
        updateOrFail("MERGE INTO tdtaFileUpload (idfileupload, idelement, elementtype, code, name, path, contenttype, filesize, created, fileinfo, filecomment, uploaddetail, deleted)"
                + " KEY (idfileupload) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                item.getId(), item.getIdelement(), item.getElementtype(), item.getAttributecode(), item.getName(), item.getPath(),
                item.getContenttype(), item.getFilesize(), item.getCreated() == null ? new Date() : item.getCreated(),
                item.getFileInfo(), item.getFileComment(), item.getUploadDetail(), item.isDeleted());
    }

    /** Deletes the upload row and its stored file. */
    public void removeUploadItem(UploadItem item) {
        if (item.getId() >= 0) update("DELETE FROM tdtaFileUpload WHERE idfileupload=?", item.getId());
        if (item.getPath() != null) {
            File f = item.getFile();
            if (f != null && f.isFile()) app.getFileAccess().delete(f);
        }
    }

    // ------------------------------------------------------------------ keytables

    /**
     * The rows of a keytable: id&lt;code&gt;, &lt;code&gt;sort, &lt;code&gt;color, lang,
     * &lt;code&gt;term and term (the name of the table in that language).
     */
    public SearchResult getKeytable(String keycode) {
        String c = ident(keycode);
        return query("SELECT k.id" + c + ", k." + c + "sort, k." + c + "color, l.lang, l." + c + "term, n.term AS term FROM tkey" + c + " AS k"
                + " INNER JOIN tkey" + c + "Lng AS l ON (k.id" + c + "=l.id" + c + ") LEFT JOIN tkeyTablenames AS n ON (n.code=? AND n.lang=l.lang)"
                + " ORDER BY k." + c + "sort, k.id" + c, keycode);
    }

    public void createKeytable(Keytable kt) {
        String c = ident(kt.getCode());
        update("CREATE TABLE IF NOT EXISTS tkey" + c + " (id" + c + " BIGINT PRIMARY KEY, " + c + "sort INT, " + c + "color INT)");
        update("CREATE TABLE IF NOT EXISTS tkey" + c + "Lng (id" + c + " BIGINT, lang VARCHAR(10), " + c + "term " + getFieldType(CmsAttribute.TEXTAREA, 0) + ", PRIMARY KEY (id" + c + ", lang))");
    }

    /** Replaces the stored entries by those of the keytable (sort = list position). */
    public void populateKeytable(Keytable kt) {
        String c = ident(kt.getCode());
        update("DELETE FROM tkey" + c + "Lng");
        update("DELETE FROM tkey" + c);
        HashSet<Long> done = new HashSet<>();
        for (Map.Entry<String, ArrayList<KeytableRecord>> e : kt.getTable().entrySet()) {
            int sort = 0;
            for (KeytableRecord rec : e.getValue()) {
                sort++;
                if (done.add(rec.id)) update("INSERT INTO tkey" + c + " (id" + c + ", " + c + "sort, " + c + "color) VALUES (?,?,?)", rec.id, sort, rec.color);
                update("INSERT INTO tkey" + c + "Lng (id" + c + ", lang, " + c + "term) VALUES (?,?,?)", rec.id, e.getKey(), rec.term);
            }
        }
    }

    /** Stores the names of the keytable in the languages of the application. */
    public void setKeytableNames(Keytable kt) {
        for (String lang : app.getLanguages()) {
            if (kt.hasName(lang))
                update("MERGE INTO tkeyTablenames (code, lang, term) KEY (code, lang) VALUES (?,?,?)", kt.getCode(), lang, kt.getName(lang));
        }
    }

    /** Renumbers a keytable entry, also in the attribute columns using the keytable. */
    public void updateKeytableId(String keycode, long oldId, long newId) {
        String c = ident(keycode);
        update("UPDATE tkey" + c + " SET id" + c + "=? WHERE id" + c + "=?", newId, oldId);
        update("UPDATE tkey" + c + "Lng SET id" + c + "=? WHERE id" + c + "=?", newId, oldId);
        if (hasTable("tkey" + c + "rel")) update("UPDATE tkey" + c + "rel SET id" + c + "=? WHERE id" + c + "=?", newId, oldId);
        for (String type : app.getElementtypes()) {
            CmsElement def = app.getDefaultElement(type);
            if (def == null) continue;
            for (KeyAttribute att : def.getKeyAttributes()) {
                if (!keycode.equals(att.getKeytable() == null ? null : att.getKeytable().getCode())) continue;
                String col = ident(CmsElement.getColumn(att));
                if (hasTableField(def.getTablename(), col))
                    update("UPDATE " + ident(def.getTablename()) + " SET " + col + "=? WHERE " + col + "=?", newId, oldId);
            }
        }
    }

    // ------------------------------------------------------------------ numbering (locations, observations)

    private static final String LOC = "tdtaEleLocation AS l INNER JOIN tdtaElement AS e ON (l.idelement=e.idelement AND NOT e.deleted)";

    /** Highest number plus one in the column of the table (elements not in the trash). */
    public long getNextCounter(String table, String column) {
        return queryLong("SELECT COALESCE(MAX(t." + ident(column) + "),0)+1 AS n FROM " + ident(table) + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement AND NOT e.deleted)", 1);
    }

    /** Next number of a location (no building) in the project. */
    public long getNextLocationNumber(long idlocation) {
        return queryLong("SELECT COALESCE(MAX(l.number),0)+1 AS n FROM " + LOC + " WHERE NOT COALESCE(l.building,FALSE) AND l.idelement<>?", 1, idlocation);
    }

    /** Next number of a location on the plan (relation locationplan). */
    public long getNextLocationNumberForPlan(long idlocation, long idplan) {
        return queryLong("SELECT COALESCE(MAX(l.number),0)+1 AS n FROM " + LOC + " INNER JOIN tdtaRelation AS r ON (r.elementfrom=l.idelement AND r.relationcode='locationplan')"
                + " WHERE NOT COALESCE(l.building,FALSE) AND l.idelement<>? AND r.elementto=?", 1, idlocation, idplan);
    }

    /** Next number of a location on the plans of the building (relation planbuilding). */
    public long getNextLocationNumberForBuilding(long idlocation, long idbuilding) {
        return queryLong("SELECT COALESCE(MAX(l.number),0)+1 AS n FROM " + LOC + " INNER JOIN tdtaRelation AS r ON (r.elementfrom=l.idelement AND r.relationcode='locationplan')"
                + " INNER JOIN tdtaRelation AS rb ON (rb.elementfrom=r.elementto AND rb.relationcode='planbuilding')"
                + " WHERE NOT COALESCE(l.building,FALSE) AND l.idelement<>? AND rb.elementto=?", 1, idlocation, idbuilding);
    }

    public long getNextBuildingNumber(long idlocation) {
        return queryLong("SELECT COALESCE(MAX(l.number),0)+1 AS n FROM " + LOC + " WHERE COALESCE(l.building,FALSE) AND l.idelement<>?", 1, idlocation);
    }

    public boolean hasLocationNumber(long number) {
        return queryLong("SELECT COUNT(*) AS c FROM " + LOC + " WHERE NOT COALESCE(l.building,FALSE) AND l.number=?", 0, number) > 0;
    }

    public boolean hasLocationNumberForPlan(long number, long idplan) {
        return queryLong("SELECT COUNT(*) AS c FROM " + LOC + " INNER JOIN tdtaRelation AS r ON (r.elementfrom=l.idelement AND r.relationcode='locationplan')"
                + " WHERE NOT COALESCE(l.building,FALSE) AND l.number=? AND r.elementto=?", 0, number, idplan) > 0;
    }

    public boolean hasLocationNumberForBuilding(long number, long idbuilding) {
        return queryLong("SELECT COUNT(*) AS c FROM " + LOC + " INNER JOIN tdtaRelation AS r ON (r.elementfrom=l.idelement AND r.relationcode='locationplan')"
                + " INNER JOIN tdtaRelation AS rb ON (rb.elementfrom=r.elementto AND rb.relationcode='planbuilding')"
                + " WHERE NOT COALESCE(l.building,FALSE) AND l.number=? AND rb.elementto=?", 0, number, idbuilding) > 0;
    }

    public boolean hasBuildingNumber(long number) {
        return queryLong("SELECT COUNT(*) AS c FROM " + LOC + " WHERE COALESCE(l.building,FALSE) AND l.number=?", 0, number) > 0;
    }

    /** "number title" of a location, e.g. "12 Fenster"; null if unknown. */
    public String getLocationNumberTitle(long idlocation) {
        DataRecord rec = query("SELECT l.number, el.title FROM tdtaEleLocation AS l LEFT JOIN tdtaElementLng AS el ON (l.idelement=el.idelement) WHERE l.idelement=?", idlocation).firstRow();
        if (rec == null) return null;
        return rec.getString("number", "") + " " + rec.getString("title", "");
    }

    /** Location number (with prefix/suffix if used) and observation number, e.g. "G12a.3". */
    public String getObservationFullNumber(long idobservation, boolean usePrefix, boolean useSuffix) {
        DataRecord rec = query("SELECT l.prenumber, l.number AS locnumber, l.postnumber, o.number AS obsnumber FROM tdtaEleObservation AS o"
                + " LEFT JOIN tdtaRelation AS r ON (r.elementto=o.idelement AND r.relationcode='locationobservation')"
                + " LEFT JOIN tdtaEleLocation AS l ON (l.idelement=r.elementfrom) WHERE o.idelement=?", idobservation).firstRow();
        if (rec == null) return "";
        StringBuilder sb = new StringBuilder();
        if (usePrefix) sb.append(rec.getString("prenumber", ""));
        sb.append(rec.getString("locnumber", ""));
        if (useSuffix) sb.append(rec.getString("postnumber", ""));
        sb.append('.').append(rec.getString("obsnumber", ""));
        return sb.toString();
    }

    /** The highest itemsort of the template elements (groups and templates), 0 if none. */
    public int getTemplateItemSortMax() {
        int max = 0;
        for (String t : new String[] {"tdtaEleLocationgroup", "tdtaEleLocationTemplate", "tdtaEleObservationTemplate", "tdtaEleMeasureTemplate"}) {
            if (hasTableField(t, "itemsort")) max = (int) Math.max(max, queryLong("SELECT COALESCE(MAX(itemsort),0) AS m FROM " + t, 0));
        }
        return max;
    }

    /**
     * The observation an e-mail with this message id was stored for (a history or observation
     * with a messageid column), -1 if none.
     */
    public long getObservationForEmail(String messageId) {
        if (messageId == null || messageId.isEmpty()) return -1;
        if (hasTableField("tdtaEleHistory", "messageid")) {
            long idh = queryLong("SELECT h.idelement FROM tdtaEleHistory AS h INNER JOIN tdtaElement AS e ON (h.idelement=e.idelement AND NOT e.deleted) WHERE h.messageid=?", -1, messageId);
            if (idh >= 0) return getRelationIdsToFirst(idh, "historyobservation", false);
        }
        if (hasTableField("tdtaEleObservation", "messageid"))
            return queryLong("SELECT o.idelement FROM tdtaEleObservation AS o INNER JOIN tdtaElement AS e ON (o.idelement=e.idelement AND NOT e.deleted) WHERE o.messageid=?", -1, messageId);
        return -1;
    }

    /** Observation id to the e-mail of its company (relation observationcompany). */
    public HashMap<Long, String> getContactsForObservations(List<Long> ids) {
        HashMap<Long, String> m = new HashMap<>();
        if (ids == null || ids.isEmpty()) return m;
        for (DataRecord rec : query("SELECT r.elementfrom AS idobservation, c.email FROM tdtaRelation AS r INNER JOIN tdtaEleCompany AS c ON (c.idelement=r.elementto)"
                + " WHERE r.relationcode='observationcompany' AND r.elementfrom IN (" + idList(ids) + ")").getResult())
            m.put(rec.getLong("idobservation", -1), rec.getString("email"));
        return m;
    }
}
