package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.swing.CmsBasicElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * A Result from a search (fetched from database). A search was executed with an
 * SQL statement or other search parameter.
 *
 */
public class SearchResult {

    List<DataRecord> result = new ArrayList<>();

    // current row (start search at 0)
    int rowPointer = 0;

    // Column names for select
    List<String> columns = new ArrayList<>();

    // Column types
    List<Integer> columntypes = new ArrayList<>();

    // colum name for the id (default: "meta_id")
    String idcolumn = "meta_id";

    // SQL executed
    String sql;

    boolean error = false;

    /**
     * Current application
     */
    CmsApplication app;
    
    CmsUser user = null;

    /**
     * CONSTRUCTOR Create an empty search result. Will no execute any SQL
     * statement!
     */
    public SearchResult() {
        // An empty result is marked as an error so callers can tell it apart from a query that
        // returned zero rows.
        error = true;
    }
    
    protected CmsApplication getApplication() { return app; }

    /**
     * CONSTRUCTOR Create a search result from a result set without
     * assigned user (system privileges)
     *
     * @param rs result set of select
     * @param app current application
     * @throws SQLException
     */
    public SearchResult(ResultSet rs, CmsApplication app) throws SQLException {
        this(rs,null,app);
    }
    
    
    /**
     * CONSTRUCTOR Create a search result from a result set. All records
     * of the result set are put into the result.
     * 
     * @param rs  result set of select
     * @param u assigned user or null for system privilege
     * @param app current application
     *
     * @throws SQLException
     */
    public SearchResult(ResultSet rs, CmsUser u, CmsApplication app) throws SQLException {

        // Retrieve data from table
        this.app = app;
        this.user = u;

        // No valid statment
        if (rs == null) {
            // Without a result set there are no columns, and columntypes stays empty.
            error = true;
            return;
        }

        int count = rs.getMetaData().getColumnCount();
        columns = new ArrayList<>();
        columntypes = new ArrayList<>();
        for (int ii = 0; ii < count; ii++) {
            // JDBC column indexes start at 1. Labels are lower-cased with a fixed locale, so
            // "META_ID" always becomes "meta_id" whatever the default locale is.
            columns.add(rs.getMetaData().getColumnLabel(ii + 1).toLowerCase(Locale.ENGLISH));
            columntypes.add(rs.getMetaData().getColumnType(ii + 1));
        }
        
        while (rs.next()) {

            // All rows are read at once while the result set is positioned on each row in turn.
            DataRecord rec = new DataRecord(this, rs);
            result.add(rec);
        }
    }
    
    

    /**
     * Copies only the column names and types. Records, SQL, application and user are not taken
     * over, and idcolumn is back to "meta_id".
     */
    public SearchResult(SearchResult res) {
        columns = new ArrayList<>();
        columntypes = new ArrayList<>();
        int count = res.getColumnCount();
        for (int ii = 0; ii < count; ii++) {
            columns.add(res.getColumn(ii));
            columntypes.add(res.getColumnType(ii));
        }
    }
    
    public void setUser(CmsUser u) { this.user = u; }

    public void addColumn(String col) {
        columns.add(col);
        columntypes.add(Types.OTHER);
        for (DataRecord rec : result) {
            // Existing records get an empty string for the new column so every record holds every
            // column.
            rec.add(col, "");
        }
    }

    public void addRecord(DataRecord rec) {
        result.add(rec);
    }

    public void setIdColumn(String columnname) {
        idcolumn = columnname;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public List<String> getColumns() {
        return columns;
    }

    public boolean hasColumn(String col) {
        return columns.contains(col);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumn(int index) {
        return columns.get(index);
    }

    public void addColumn(String label, int type) {
        columns.add(label);
        columntypes.add(type);
    }

    public int getColumnType(int index) {
        return columntypes.get(index);
    }

    public int getColumnType(String label) {
        int idx = columns.indexOf(label);
        if (idx < 0) {
            // unknown column
            return 1111;
        } else {
            return columntypes.get(idx);
        }
    }

    public int size() {
        return result.size();
    }

    public boolean isEmpty() {
        return result.isEmpty();
    }

    public boolean hasError() {
        return error;
    }

    /**
     * Change current row pointer to firstrow and return first row. Firstrow is
     * first ROW, and not index 0!
     *
     * @return first row or null if empty
     */
    public DataRecord firstRow() {
        if (!isEmpty()) {
            // e.g. with 3 rows: firstRow returns index 0, two nextRow calls return indexes 1 and
            // 2, then hasNextRow is false because 3 < 3 fails.
            rowPointer = 1;
            return result.get(rowPointer - 1);
        }
        return null;
    }

    /**
     * Change current row pointer next and return next row.
     *
     * @return next row or null if there is no next row
     */
    public DataRecord nextRow() {
        // Starting from the initial pointer 0, this returns the first row, so a hasNextRow/nextRow
        // loop works without firstRow.
        if (hasNextRow()) {
            rowPointer++;
            return result.get(rowPointer - 1);
        }
        return null;
    }

    /**
     * Change current row pointer back and return previous row.
     *
     * @return previous row or null if there is no previous row
     */
    public DataRecord previousRow() {
        if (hasPreviousRow()) {
            rowPointer--;
            return result.get(rowPointer - 1);
        }
        return null;
    }

    /**
     * Check if there is a next row available.
     *
     * @return true if there is a next row available.
     */
    public boolean hasNextRow() {
        return rowPointer < size();
    }

    /**
     * Check if there is a previous row available.
     *
     * @return true if there is a previous row available.
     */
    public boolean hasPreviousRow() {
        // previousRow never goes before row 1.
        return rowPointer > 1;
    }

    /**
     * Directly iterate through all elements
     *
     * @return List array (same object!)
     */
    public List<DataRecord> getResult() {
        if (result == null) {
            getApplication().getLogger().log(Level.WARNING, "No result");
        }
        // The live list is returned; changes to it change this result.
        return result;
    }

    /**
     * Get result as list of Longs in column 'idcolumn'
     *
     * @return ArrayList
     */
    public ArrayList<Long> getResultIds() {
        ArrayList<Long> l = new ArrayList<>();
        if (result == null) {
            return l;
        }
        if (!hasColumn(idcolumn)) {
            return l;
        }
        for (DataRecord item : result) {
            // Every id value has to be numeric; otherwise Long.parseLong throws
            // NumberFormatException.
            l.add(Long.parseLong(item.get(idcolumn)));
        }
        return l;
    }

    /**
     * Get distinct list of Ids (tdtaelement) from this search result. The ids
     * are taken from the column "idcolumn" ('meta_id')
     *
     * @return List array
     */
    public ArrayList<Long> getDistinctResultIds() {
        ArrayList<Long> l = new ArrayList<>();
        if (result == null) {
            return l;
        }
        if (!hasColumn(idcolumn)) {
            return l;
        }
        for (DataRecord item : result) {
            Long id = Long.parseLong(item.get(idcolumn));
            // Keeps the order in which ids first appear; the contains check is linear, so large
            // results take quadratic time.
            if (!l.contains(id)) {
                l.add(id);
            }
        }
        return l;
    }

    /**
     * Records of this search result as element summaries
     *
     * @return ArrayList
     */
    public ArrayList<CmsElementSummary> getResultAsElementSummary() {
        ArrayList<CmsElementSummary> resultlist = new ArrayList<CmsElementSummary>();
        for (DataRecord rec : getResult()) {
            resultlist.add(new CmsElementSummary(app,rec,user));
        }
        return resultlist;
    }
    
    public ArrayList<CmsBasicElement> getResultAsBasicElements() {
        // Passes a null array, so no extra attributes are copied.
        return getResultAsBasicElements(null);
    }
    
    public ArrayList<CmsBasicElement> getResultAsBasicElements(String ... attributes) {
        ArrayList<CmsBasicElement> resultlist = new ArrayList<CmsBasicElement>();
        for (DataRecord rec : getResult()) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            if(attributes!=null) {
                for(String att : attributes) {
                    // Each named attribute is copied as a string from the record.
                    ele.setAttribute(att, rec.getString(att));
                }
            }
            resultlist.add(ele);
        }
        return resultlist;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of records : " + size()).append("\n");
        for (DataRecord rec : getResult()) {
            sb.append(rec.toString()).append("\n");
        }
        return sb.toString();
    }   
}
