/*
 * Lazily creates one shared manager that maps datasource names to pools and hands out JDBC
 * connections by name. Each connection should go back through freeConnection under the same name,
 * which puts it on that pool's free list for reuse and lowers its checked-out count.
 */
package poseidon.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import poseidon.config.DataSource;

/* pools of named connections, one for each datasource of spider.cfg.xml whose using is true */
public class DBConnectionManager {

	static Logger logger = Logger.getLogger(DBConnectionManager.class.getName());

	private static DBConnectionManager instance = null;

	private Hashtable<String, DBConnectionPool> pools = new Hashtable<String, DBConnectionPool>();

	/**
	 * Synchronized so concurrent first calls build only one instance; the datasource list is read
	 * once, in the constructor.
	 */
	public static synchronized DBConnectionManager getInstance() {
		if (instance == null) {
			instance = new DBConnectionManager();
		}
		return instance;
	}

	private DBConnectionManager() {
		for (DataSource ds : DBSession.getSpiderConfig().getDataSources()) {
			if ("true".equalsIgnoreCase(ds.getUsing())) {
				pools.put(ds.getName(), new DBConnectionPool(ds));
			}
		}
	}

	/**
	 * Returns null for an unknown name or when the pool cannot supply a connection, so callers
	 * must check.
	 */
	public Connection getConnection(String name) {
		DBConnectionPool pool = pools.get(name);
		if (pool == null) {
			logger.error("no datasource in use named " + name);
			return null;
		}
		return pool.getConnection();
	}

	public void freeConnection(String name, Connection con) {
		DBConnectionPool pool = pools.get(name);
		if (pool != null) {
			pool.freeConnection(con);
		}
	}

	class DBConnectionPool {

		DataSource ds;

		/**
		 * Counts connections handed out and not yet freed; compared with maxconn only when no free
		 * connection is waiting, e.g. maxconn 5 with 5 out and none free gives null.
		 */
		int checkedOut = 0;

		Vector<Connection> freeConnections = new Vector<Connection>();

		DBConnectionPool(DataSource ds) {
			this.ds = ds;
		}

		synchronized Connection getConnection() {
			Connection con = null;
			try {
				if (freeConnections.size() > 0) {
					con = freeConnections.remove(0);
					// ZTStd leaves autocommit off after an update: a select would then hold its transaction open
					con.setAutoCommit(true);
				} else if (checkedOut < Integer.parseInt(ds.getMaxconn())) {
					Class.forName(ds.getDriver());
					con = DriverManager.getConnection(ds.getUrl(), ds.getUsername(), ds.getPassword());
				} else {
					logger.error(ds.getName() + " has " + checkedOut + " connections out, maxconn reached");
					return null;
				}
			} catch (Exception e) {
				logger.error(e);
				return null;
			}
			checkedOut++;
			return con;
		}

		synchronized void freeConnection(Connection con) {
			freeConnections.addElement(con);
			checkedOut--;
		}
	}
}
