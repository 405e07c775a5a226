package at.grid.themis;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SQLiteDatastorage;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The application's storage as a pooled backend sees it: the connections are the application's own, but every
 * getConnection counts as taken and every freeConnection as given back; open is the difference.
 * Usage: {@code CountingStorage s = CountingStorage.install(project); ...; assertEquals(0, s.open);}
 */
public class CountingStorage extends SQLiteDatastorage {

    private final DataStorage real;
    public int open;

    private CountingStorage(CmsApplication app) {
        super(app, app.getProperties());
        real = app.getDatastorage();
    }

    /** Puts a counting storage in place of the application's; closing it closes the real one. */
    public static CountingStorage install(CmsApplication app) throws ReflectiveOperationException {
        CountingStorage s = new CountingStorage(app);
        Field f = CmsApplication.class.getDeclaredField("datastorage");
        f.setAccessible(true);
        f.set(app, s);
        return s;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        open++;
        return real.getConnection();
    }

    @Override
    public synchronized void freeConnection(Connection conn) throws SQLException {
        open--;
        real.freeConnection(conn);
    }

    @Override
    public boolean isConnected() {
        return real.isConnected();
    }

    @Override
    public void close() {
        real.close();
    }
}
