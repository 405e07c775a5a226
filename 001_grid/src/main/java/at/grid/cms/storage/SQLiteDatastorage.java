/*
 * Storage backend that connects through the H2 JDBC driver, holding one lazily opened connection
 * shared by all callers and never pooling or releasing it per use. It reads db.uri, db.user and an
 * optional db.password from the storage properties, maps attribute types to column types, and
 * builds sequences from rows of a tdtaSequence table updated by plain SQL instead of native
 * sequences.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identical with H2 Database
 *
 */
public class SQLiteDatastorage extends DataStorage
{

	/**
	 * Keep one connection
	 */
	private Connection conn;

	public SQLiteDatastorage() {}

        public SQLiteDatastorage(CmsApplication app, Properties props) {
            super(app,props);
        }


	public String getDriver() { return "org.h2.Driver"; }

	@Override
	public boolean isConnected() {
		// Reports only whether a connection has been opened and not yet closed here; it does not
		// test the connection.
		if (conn == null) return false;
		return true;
	}

	@Override
	public synchronized Connection getConnection() throws SQLException
        {
	    // Opened on first use and then reused; the method is synchronized so concurrent first
	    // calls cannot open two connections.
	    if (conn == null)
            {
                Properties connectionProperties = new Properties();
                // db.user must be present: Properties rejects a null value with a
                // NullPointerException, which verifyProperties guards against.
                connectionProperties.setProperty("user", getProperties().getProperty("db.user"));
                String pwd = getProperties().getProperty("db.password");
                if(pwd!=null) connectionProperties.setProperty("password", pwd);
                conn = DriverManager.getConnection(getProperties().getProperty("db.uri"), connectionProperties);
	    }
	    return conn;
        }

	@Override
	public void close()
        {
            if (conn != null) {
                try {
                    // SHUTDOWN is sent before closing; if either step throws, the error is logged
                    // and conn keeps its reference.
                    executeUpdate("SHUTDOWN", true);
                    conn.close();
                    conn = null;
                } catch (SQLException ex) {
                    Logger.getLogger(SQLiteDatastorage.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
	}

	@Override
	public synchronized void freeConnection(Connection conn) throws SQLException { /* NOP */ }

	@Override
	public String verifyProperties()
        {
            Properties p = getProperties();
            // Returns a message for the first missing required property, or null when both are
            // set; db.password is optional.
            if (p.getProperty("db.user") == null) return "Missing database user [db.user]";
            if (p.getProperty("db.uri") == null) return "Missing database URI [db.uri]";
            return null;
	}

	@Override
	public String getFieldType(int atttype, int length) {

		// Maps attribute types to column types. MULTIKEY, UPLOAD, IMAGE, SECTION and BUTTON return
		// null; any type not listed throws.
		switch (atttype)
		{
		    case CmsAttribute.BOOLEAN:
			    return "BOOLEAN";

		    case CmsAttribute.DATE:
			    return "TIMESTAMP";

		    case CmsAttribute.FLOAT:
			    return "FLOAT";

		    case CmsAttribute.INTEGER:
			    return "INT";

		    case CmsAttribute.KEY:
			    return "BIGINT";

		    case CmsAttribute.LONG:
			    return "BIGINT";

		    case CmsAttribute.MULTIKEY:
			    return null;

		    case CmsAttribute.TEXT:
			    // e.g. length 40 gives "VARCHAR(40)"; TEXTAREA gives VARCHAR without a length.
			    return "VARCHAR("+length+")";

		    case CmsAttribute.TEXTAREA:
			    return "VARCHAR";

		    case CmsAttribute.RELATION:
			    return "BIGINT";

			case CmsAttribute.UPLOAD:
                return null;
		    case CmsAttribute.IMAGE:
			    return null;

		    case CmsAttribute.SECTION:
			    return null;

		    case CmsAttribute.BUTTON:
			    return null;

		    case CmsAttribute.COUNTER:
			    return "BIGINT";

		    default:
			throw new IllegalArgumentException("Unknown attribute type: "+atttype);
		}
	}



	@Override
	public String getByteArrayFieldType()
        {
		return "binary";
	}



	@Override
	public boolean checkAndCreateDatabase(Properties props) throws SQLException
        {
		String user = props.getProperty("db.user");
		String uri 	= props.getProperty("db.uri");
		String password = props.getProperty("db.password");

		getApplication().getLogger().info("Checking database '"+uri+"' ... ");

		Properties p = new Properties();
		if(user!=null) p.setProperty("user", user);
		if(password!=null) p.setProperty("password", password);

		try {
			// The test connection is opened with its own properties and is not stored in conn; any
			// successful open returns true.
			Connection c = DriverManager.getConnection(uri, p);
			if (c!=null) getApplication().getLogger().info("Ok, database is available");
			return true;
		}catch (SQLException ex) {
			getApplication().getLogger().severe("Database connection problem: "+ex.getMessage());
			return false;
		}
	}

	@Override
	protected boolean createDatabase(String uri_base, String template, String dbname, Properties p) {
		return false;
	}

	@Override
	protected String sqlRenameColumn(String table, String oldcol, String newcol) {
		// For example, table t with columns a and b gives "ALTER TABLE t ALTER a RENAME TO b".
		return "ALTER TABLE "+table+" ALTER "+oldcol+" RENAME TO " +newcol;
	}

	/* (non-Javadoc)
	 * @see at.grid.cms.storage.DataStorage#updateSequence(java.lang.String, long)
	 */
	@Override
	public long updateSequence(String sequence, long val)
        {
		// Returns the requested value when the update reports a non-negative count, otherwise -1.
		int count = executeUpdate(sqlSequenceSetval(sequence,val),true);
		if( count >= 0) return val;
		else return -1;
	}

	/* (non-Javadoc)
	 * @see at.grid.cms.storage.DataStorage#sqlSequenceNextval(java.lang.String)
	 */
	@Override
	public String sqlSequenceNextval(String sequence) {
		// Two statements in one string: first the row for this key is set to its value plus one,
		// then the new value is read back as setval, e.g. 5 becomes 6 and 6 is returned.
		return "UPDATE tdtaSequence SET val = (SELECT val+1 FROM tdtaSequence WHERE key='"+sequence+"') WHERE key='"+sequence+"'; " +
		"SELECT val AS setval FROM tdtaSequence WHERE key = '"+sequence+"'";
	}
	/* (non-Javadoc)
	 * @see at.grid.cms.storage.DataStorage#sqlSequenceSetval(java.lang.String, long)
	 */
	@Override
	public String sqlSequenceSetval(String sequence, long val) {
		return "UPDATE tdtaSequence SET val = "+val+" WHERE key='"+sequence+"' ";
	}

	/* (non-Javadoc)
	 * @see at.grid.cms.storage.DataStorage#sqlSequenceCreate(java.lang.String)
	 */
	@Override
	public String sqlSequenceCreate(String sequence) {
		// Creates the table if absent and inserts the key with value 1, so the first nextval on it
		// yields 2.
		return "CREATE TABLE IF NOT EXISTS tdtaSequence (key TEXT, val INTEGER); INSERT INTO tdtaSequence (key, val) VALUES ('"+sequence+"', 1)";
	}


}
