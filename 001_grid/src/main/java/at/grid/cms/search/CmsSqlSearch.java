/*
 * Assembles one parameterized SQL query step by step. Callers register element types, select
 * columns, joins, where conditions, a sort and a trash mode, and getSql renders them into one
 * SELECT over tdtaElement and its language table. Selects and joins are kept in insertion-ordered
 * maps keyed by alias, so asking twice for the same column or join adds it once. Bound values sit
 * in three lists whose order matches the placeholders in the rendered text: join values, then
 * element types, then where values. search prepares that text, binds the values in that order and
 * wraps the rows in a SearchResult.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Builds and runs an SQL search over the elements of one or more element types.
 * <p>
 * Fixed aliases: {@code e} is tdtaElement, {@code el} tdtaElementLng and {@code ele} the table of
 * the (single) element type, tdtaEle&lt;type&gt;. A relation attribute with alias a (its code) is
 * joined as {@code arel} (tdtaRelation), {@code ae} (tdtaElement of the related element) and
 * {@code aele} (tdtaElementLng of the related element); a keytable attribute as {@code codetbl};
 * an upload attribute as {@code codetbl} and {@code elementcodecodetbl} (tdtaFileUpload).
 * Result columns: meta_* for the meta data, elementcode+code (and code, where still free) for
 * attribute values and relation terms, "id"+code for relation ids. Values handed over as values
 * (attribute conditions, free text, booleans) are bound as statement parameters; the String
 * arguments of addWhere, addSelect, addLeftJoin … are SQL fragments of the caller.
 */
public class CmsSqlSearch {

    /**
     * Table names, element definitions, connections and the logger all come from the application.
     */
    protected CmsApplication app;
    protected CmsUser user;

    /**
     * Blank and duplicate entries are removed; the size decides whether the type table is joined
     * as ele, and each entry binds one '?' of the elementtype IN list.
     */
    private final List<String> elementtypes = new ArrayList<>();
    // alias -> expression, in select order
    private final LinkedHashMap<String, String> selects = new LinkedHashMap<>();
    // join alias (or whole clause) -> join clause
    private final LinkedHashMap<String, String> joins = new LinkedHashMap<>();
    /**
     * One value for each join clause that holds a '?', added at the moment that join enters the
     * joins map, so both keep the same order.
     */
    private final List<Object> joinParams = new ArrayList<>();
    /**
     * Each condition is wrapped in parentheses by getSql and combined with AND.
     */
    private final List<String> wheres = new ArrayList<>();
    /**
     * The values for the '?' in wheres, in the order the conditions were added.
     */
    private final List<Object> whereParams = new ArrayList<>();
    private String sort = null;
    /**
     * With ignoreTrash false, searchTrash picks trash only or non-trash only; ignoreTrash true
     * drops the trash condition altogether.
     */
    private boolean ignoreTrash = false;
    private boolean searchTrash = false;

    public CmsSqlSearch(CmsApplication app, CmsUser u) {
        this(app, u, false);
    }

    /**
     * @param selectMeta true to select the meta columns (see addSelectMeta) right away
     */
    public CmsSqlSearch(CmsApplication app, CmsUser u, boolean selectMeta) {
        this.app = app;
        this.user = u;
        if (selectMeta) addSelectMeta();
    }

    public CmsApplication getApplication() {
        return app;
    }

    // ------------------------------------------------------------------ element types

    /** Comma separated list of element types, e.g. "plan" or "location,observation". */
    public void setElementtypes(String types) {
        // The list is cleared first, so each call replaces the earlier types.
        elementtypes.clear();
        if (types == null) return;
        // For example, " plan, ,plan,location" gives the list [plan, location].
        for (String t : types.split(",")) {
            if (!t.trim().isEmpty() && !elementtypes.contains(t.trim())) elementtypes.add(t.trim());
        }
    }

    public void setElementtypes(Collection<String> types) {
        // A null collection clears the list.
        setElementtypes(types == null ? null : String.join(",", types));
    }

    /** The ele table is joined only when exactly one element type is searched. */
    private boolean hasEleTable() {
        return elementtypes.size() == 1;
    }

    // ------------------------------------------------------------------ select

    public void addSelect(String expression, String alias) {
        // Reusing an alias replaces its expression but keeps its place in the select order.
        selects.put(alias, expression);
    }

    /** Removes every select column with this expression or alias. */
    public void removeSelect(String expressionOrAlias) {
        selects.remove(expressionOrAlias);
        // Removes the entry keyed by the argument and every other alias whose expression equals
        // it.
        selects.values().removeIf(v -> v.equals(expressionOrAlias));
    }

    public void addSelectTitle(String alias) {
        addSelect("el.title", alias);
    }

    public void addSelectSummary(String alias) {
        addSelect("el.summary", alias);
    }

    public void addSelectElementtype(String alias) {
        addSelect("e.elementtype", alias);
    }

    public void addSelectMeta() {
        addSelect("e.idelement", "meta_id");
        addSelect("e.uuid", "meta_uuid");
        addSelect("e.elementtype", "meta_elementtype");
        addSelect("e.deleted", "meta_trash");
        addSelect("el.title", "meta_title");
        // Upper-cased title, so callers can sort by title without regard to case.
        addSelect("UPPER(el.title)", "meta_title_upper");
        addSelect("el.summary", "meta_summary");
        addSelect("el.lang", "meta_lang");
        addSelect("el.metacreated", "meta_created");
        addSelect("el.metalastedit", "meta_lastedit");
    }

    /** The alias prefix of the joins made for this attribute: its code. */
    public String getAlias(CmsAttribute att) {
        return att.getCode();
    }

    private static String column(CmsAttribute att) {
        // A dbreference, when set, overrides the code as the column name in the type table.
        return att.hasDbreference() ? att.getDbreference() : att.getCode();
    }

    private static String resultCode(CmsAttribute att) {
        // For example, attribute "name" of element type "plan" gives "planname"; an attribute
        // without a parent gives just its code.
        return att.getParent() == null ? att.getCode() : att.getParent().getElementcode() + att.getCode();
    }

    /**
     * Select the value of an attribute of the searched element type as column elementcode+code
     * and also as code, where that column name is still free.
     * Keytable attributes give "id"+elementcode+code and the term; relations their id and title.
     */
    public void addSelectAttribute(CmsAttribute att) {
        addSelectAttribute(att, resultCode(att));
        addSelectAsCode(att);
    }

    private void addSelectAsCode(CmsAttribute att) {
        String expr = selects.get(resultCode(att));
        // Only added when the elementcode+code column exists and the plain code is still free, so
        // an attribute of another type with the same code does not overwrite the first one.
        if (expr != null && !selects.containsKey(att.getCode())) addSelect(expr, att.getCode());
    }

    private void addSelectAttribute(CmsAttribute att, String alias) {
        if (att == null) return;
        if (att.isOfType(CmsAttribute.RELATION)) {
            addSelectRelationId(att);
            addSelectRelationTerm(att, alias);
        } else if (att.isOfType(CmsAttribute.KEY)) {
            String tbl = ((KeyAttribute) att).getTableCode();
            String a = getAlias(att) + "tbl";
            // Uses alias ele, which getSql joins only when exactly one element type is set. For
            // example, key attribute "status" with table code "state" selects ele.idstatus as
            // "id"+alias, joins tkeystateLng AS statustbl in the element's language, and selects
            // statustbl.stateterm as alias.
            addSelect("ele.id" + column(att), "id" + alias);
            joins.putIfAbsent(a, "LEFT JOIN tkey" + tbl + "Lng AS " + a + " ON (ele.id" + column(att) + "=" + a + ".id" + tbl
                    + " AND " + a + ".lang=el.lang)");
            addSelect(a + "." + tbl + "term", alias);
        } else if (att.isOfType(CmsAttribute.UPLOAD)) {
            addSelectUploadItem(att);
        } else if (!att.isVirtual() && !att.isOfType(CmsAttribute.MULTIKEY) && !att.isOfType(CmsAttribute.BUTTON)
                && !att.isOfType(CmsAttribute.SECTION)) {
            // Virtual, multikey, button and section attributes have no column in the type table
            // and are skipped.
            addSelect("ele." + column(att), alias);
        }
    }

    /**
     * Select every stored data attribute of the element type. Each value is given as
     * elementcode+code and also as code, where that column name is still free.
     */
    public void addSelectAllAttributes(String elementtype) {
        CmsElement def = app.getDefaultElement(elementtype);
        // An unknown element type adds nothing.
        if (def == null) return;
        for (CmsAttribute att : def.getDataAttributes()) {
            if (att.isVirtual()) continue;
            addSelectAttribute(att);
        }
    }

    /**
     * The name of the uploaded file as column code and its stored file name (see
     * CmsApplication.getUploadFile) as code+"path"; joins tdtaFileUpload as codetbl.
     */
    public void addSelectUploadItem(CmsAttribute att) {
        String a = getAlias(att) + "tbl";
        String a2 = resultCode(att) + "tbl";
        addUploadJoin(a, att.getCode());
        // When the attribute has a parent, a2 differs from a and tdtaFileUpload is joined a second
        // time under a2 with its own bound code; only the columns of a are selected.
        if (!a2.equals(a)) addUploadJoin(a2, att.getCode());
        addSelect(a + ".name", att.getCode());
        addSelect(a + ".path", att.getCode() + "path");
    }

    private void addUploadJoin(String alias, String code) {
        // Returning before the value is added keeps a repeated join from adding a second bound
        // value and shifting all later parameters.
        if (joins.containsKey(alias)) return;
        joins.put(alias, "LEFT JOIN tdtaFileUpload AS " + alias + " ON (e.idelement=" + alias + ".idelement AND " + alias + ".code=?)");
        // The attribute code is bound to the '?' in the ON clause.
        joinParams.add(code);
    }

    /** Select the id of the (first) related element as column "id"+code and its UUID as code+"uuid". */
    public void addSelectRelationId(CmsAttribute att) {
        addRelationJoin(att, true);
        // When an element has several related elements, the LEFT JOIN yields one row per relation.
        addSelect(getAlias(att) + "rel." + otherColumn(att), "id" + att.getCode());
        addSelect(getAlias(att) + "e.uuid", att.getCode() + "uuid");
    }

    /** Select the title of the related element as column elementcode+code and also as code, where that is still free. */
    public void addSelectRelationTerm(CmsAttribute att) {
        addSelectRelationTerm(att, resultCode(att));
        addSelectAsCode(att);
    }

    private void addSelectRelationTerm(CmsAttribute att, String alias) {
        addRelationJoin(att, false);
        String a = getAlias(att);
        // The language record of the related element is reached through its id in aliasrel.
        joins.putIfAbsent(a + "ele", "LEFT JOIN tdtaElementLng AS " + a + "ele ON (" + a + "ele.idelement=" + a + "rel."
                + otherColumn(att) + ")");
        addSelect(a + "ele.title", alias);
    }

    // ------------------------------------------------------------------ joins

    public void addLeftJoin(String join) {
        // The clause text is its own key, so the same text is joined only once.
        joins.putIfAbsent(join, "LEFT JOIN " + join);
    }

    public void addInnerJoin(String join) {
        joins.putIfAbsent(join, "INNER JOIN " + join);
    }

    /** Join the element table of another element type (tdtaEle&lt;elementtype&gt;) AS alias. */
    public void addElementJoin(String elementtype, String alias) {
        // Keyed by alias, so a later call with the same alias but another type is ignored.
        joins.putIfAbsent(alias, "LEFT JOIN " + tablename(elementtype) + " AS " + alias + " ON (e.idelement=" + alias + ".idelement)");
    }

    /** The table of the element type as its definition gives it, else tdtaEle&lt;elementtype&gt;. */
    private String tablename(String elementtype) {
        CmsElement def = app.getDefaultElement(elementtype);
        // Falls back to tdtaEle plus the type when the definition is missing or names no table.
        return def != null && def.getTablename() != null ? def.getTablename() : "tdtaEle" + elementtype;
    }

    private static boolean isReverse(CmsAttribute att) {
        return att instanceof RelationAttribute && ((RelationAttribute) att).isReverse();
    }

    private static String ownColumn(CmsAttribute att) {
        // For a reverse relation the searched element is the target (elementTo) and the related
        // element the source, and otherColumn swaps the same way.
        return isReverse(att) ? "elementTo" : "elementFrom";
    }

    private static String otherColumn(CmsAttribute att) {
        return isReverse(att) ? "elementFrom" : "elementTo";
    }

    private static String relationcode(CmsAttribute att) {
        // Attributes that are not RelationAttribute use elementcode+code as the relation code,
        // which needs a parent.
        return att instanceof RelationAttribute ? ((RelationAttribute) att).getRelationcode()
                : att.getParent().getElementcode() + att.getCode();
    }

    /**
     * Join the relation of this attribute as aliasrel; withElement also joins the element record
     * of the related element as aliase.
     */
    public void addRelationJoin(CmsAttribute att, boolean withElement) {
        String a = getAlias(att);
        // The relation code is bound only when the join is first added, in step with the single
        // '?' in its ON clause.
        if (!joins.containsKey(a + "rel")) {
            joins.put(a + "rel", "LEFT JOIN tdtaRelation AS " + a + "rel ON (e.idelement=" + a + "rel." + ownColumn(att) + " AND "
                    + a + "rel.relationcode=?)");
            joinParams.add(relationcode(att));
        }
        if (withElement) {
            joins.putIfAbsent(a + "e", "LEFT JOIN tdtaElement AS " + a + "e ON (" + a + "e.idelement=" + a + "rel." + otherColumn(att) + ")");
        }
    }

    // ------------------------------------------------------------------ where

    public void addWhere(String where) {
        // Null or blank conditions are ignored; no value is bound, so the fragment must hold its
        // values inline.
        if (where != null && !where.trim().isEmpty()) wheres.add(where);
    }

    /** e.g. addWhere("ele.title", "=", "'abc'"); the value is an SQL expression. */
    public void addWhere(String column, String operator, String sqlValue) {
        // sqlValue is put into the SQL text as written, not bound.
        addWhere(column + " " + operator + " " + sqlValue);
    }

    private void addWhereParam(String where, Object... params) {
        wheres.add(where);
        whereParams.addAll(Arrays.asList(params));
    }

    public void clearWhere() {
        wheres.clear();
        whereParams.clear();
    }

    /** Compare the stored value of an attribute with a plain value, which is bound as parameter. */
    public void addWhereAttribute(CmsAttribute att, String operator, String value) {
        if (att.isOfType(CmsAttribute.RELATION)) {
            addRelationJoin(att, false);
            // For example, relation "author" with "=" and "42" gives "authorrel.elementTo = ?"
            // with "42" bound.
            addWhereParam(getAlias(att) + "rel." + otherColumn(att) + " " + operator + " ?", value);
        } else if (att.isOfType(CmsAttribute.KEY)) {
            // Keytable attributes compare the stored key id, column "id"+column.
            addWhereParam("ele.id" + column(att) + " " + operator + " ?", value);
        } else {
            addWhereParam("ele." + column(att) + " " + operator + " ?", value);
        }
    }

    /** e.g. addWhereRelationId(att, "IN", "(1,2,3)"); the value is an SQL expression. */
    public void addWhereRelationId(CmsAttribute att, String operator, String sqlValue) {
        addWhereRelationId(att, operator, sqlValue, false);
    }

    /** withNone also accepts elements without any related element. */
    public void addWhereRelationId(CmsAttribute att, String operator, String sqlValue, boolean withNone) {
        addRelationJoin(att, false);
        String col = getAlias(att) + "rel." + otherColumn(att);
        String where = col + " " + operator.trim() + " " + sqlValue;
        // For example, "authorrel.elementTo IN (1,2)" becomes "(authorrel.elementTo IN (1,2)) OR
        // authorrel.elementTo IS NULL"; getSql adds outer parentheses so the OR stays inside this
        // condition.
        if (withNone) where = "(" + where + ") OR " + col + " IS NULL";
        addWhere(where);
    }

    /** Only elements without a related element in this attribute. */
    public void addWhereRelationNone(CmsAttribute att) {
        addRelationJoin(att, false);
        // The LEFT JOIN leaves the related column NULL when no relation row matches.
        addWhere(getAlias(att) + "rel." + otherColumn(att) + " IS NULL");
    }

    /** Boolean column; false also matches NULL. */
    public void addWhereBoolean(String column, boolean value) {
        if (value) addWhereParam(column + "=?", Boolean.TRUE);
        else addWhereParam(column + " IS NULL OR " + column + "=?", Boolean.FALSE);
    }

    /** Case-insensitive search for the text in title and summary of the element. */
    public void addWhereFreetext(String text) {
        if (text == null || text.trim().isEmpty()) return;
        // For example, "  Foo " becomes "%foo%", which is bound for both the title and the
        // summary.
        String p = "%" + text.trim().toLowerCase() + "%";
        addWhereParam("LOWER(el.title) LIKE ? OR LOWER(el.summary) LIKE ?", p, p);
    }

    // ------------------------------------------------------------------ options

    /** ORDER BY expression (columns or result aliases). */
    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * Sort by the value of an attribute: meta attributes by their meta column, relations by the
     * title of the related element, keytable attributes by the term, others by their column.
     */
    public void setSort(CmsAttribute att) {
        String c = att.getCode();
        // Meta attributes sort by their column in e or el and need no join.
        switch (c) {
            case "meta_id": sort = "e.idelement"; return;
            case "meta_uuid": sort = "e.uuid"; return;
            case "meta_elementtype": sort = "e.elementtype"; return;
            case "meta_title": sort = "el.title"; return;
            case "meta_summary": sort = "el.summary"; return;
            case "meta_created": sort = "el.metacreated"; return;
            case "meta_lastedit": sort = "el.metalastedit"; return;
            default:
        }
        if (att.isOfType(CmsAttribute.RELATION)) {
            // Selecting the term also adds the aliasrel and aliasele joins that the ORDER BY
            // refers to.
            addSelectRelationTerm(att);
            sort = getAlias(att) + "ele.title";
        } else if (att.isOfType(CmsAttribute.KEY)) {
            // Adds the aliastbl keytable join, which also needs the single-type ele alias.
            addSelectAttribute(att);
            sort = getAlias(att) + "tbl." + ((KeyAttribute) att).getTableCode() + "term";
        } else {
            sort = "ele." + column(att);
        }
    }

    /** Search elements whether they are in the trash or not. */
    public void setIgnoreTrash() {
        ignoreTrash = true;
    }

    /** true: search only elements in the trash; false: only elements not in the trash. */
    public void setSearchTrash(boolean trash) {
        // Clears ignoreTrash as well, so the later of setIgnoreTrash and setSearchTrash decides.
        ignoreTrash = false;
        searchTrash = trash;
    }

    // ------------------------------------------------------------------ run

    private List<Object> buildParams() {
        // This order matches the placeholders in getSql: the ON clauses of the joins come before
        // WHERE, the elementtype IN list is the first condition, and the caller's conditions
        // follow.
        List<Object> params = new ArrayList<>(joinParams);
        params.addAll(elementtypes);
        params.addAll(whereParams);
        return params;
    }

    /** The SQL statement of this search ('?' stand for the bound values). */
    public String getSql() {
        // meta_id is always the first column, even without addSelectMeta; a meta_id entry in
        // selects is skipped so the column is not listed twice.
        StringBuilder sb = new StringBuilder("SELECT e.idelement AS meta_id");
        for (Map.Entry<String, String> s : selects.entrySet()) {
            if (s.getKey().equals("meta_id")) continue;
            sb.append(", ").append(s.getValue()).append(" AS ").append(s.getKey());
        }
        sb.append(" FROM tdtaElement AS e LEFT JOIN tdtaElementLng AS el ON (e.idelement=el.idelement)");
        // An inner join, so elements without a row in the type table are left out.
        if (hasEleTable()) sb.append(" INNER JOIN ").append(tablename(elementtypes.get(0))).append(" AS ele ON (e.idelement=ele.idelement)");
        for (String j : joins.values()) sb.append(' ').append(j);
        List<String> w = new ArrayList<>();
        // One '?' per type; for example, two types give "e.elementtype IN (?,?)".
        if (!elementtypes.isEmpty()) w.add("e.elementtype IN (" + String.join(",", Collections.nCopies(elementtypes.size(), "?")) + ")");
        // By default only elements not in the trash are found, with NULL counting as not deleted.
        if (!ignoreTrash) w.add(searchTrash ? "e.deleted" : "(e.deleted IS NULL OR NOT e.deleted)");
        w.addAll(wheres);
        if (!w.isEmpty()) {
            sb.append(" WHERE ");
            for (int i = 0; i < w.size(); i++) {
                if (i > 0) sb.append(" AND ");
                sb.append('(').append(w.get(i)).append(')');
            }
        }
        // A null or blank sort adds no ORDER BY, leaving the row order to the database.
        if (sort != null && !sort.trim().isEmpty()) sb.append(" ORDER BY ").append(sort);
        return sb.toString();
    }

    public SearchResult search() {
        String statement = getSql();
        List<Object> params = buildParams();
        Connection conn = null;
        try {
            // The connection is handed back in the finally block whether the query succeeded or
            // not.
            conn = app.getDatastorage().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(statement)) {
                // JDBC parameter indexes start at 1, hence i + 1.
                for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    SearchResult res = new SearchResult(rs, user, app);
                    res.setSql(statement);
                    return res;
                }
            }
        } catch (SQLException ex) {
            // An SQL error is logged with the statement and an empty result is returned instead of
            // an exception; the statement is still set on that result.
            app.getLogger().log(Level.SEVERE, ex.getMessage() + " SQL: " + statement, ex);
            SearchResult res = new SearchResult();
            res.setSql(statement);
            return res;
        } finally {
            if (conn != null) {
                try {
                    app.getDatastorage().freeConnection(conn);
                } catch (SQLException ex) {
                    // A failure to hand back the connection is only logged as a warning and does
                    // not change the returned result.
                    app.getLogger().log(Level.WARNING, ex.getMessage(), ex);
                }
            }
        }
    }

    public SearchResult runSearch() {
        return search();
    }
}
