package com.telrito.model.mgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.model.ModelMgr;

/**
 * The model database of the process: where it is (JDBC URL), its connections and the allocation
 * of object IDs. {@link MDMgrConn} opens its sessions here.
 */
public class MDMgr {
	private static MDMgr instance = null;

	private String driver;
	private String url;
	private String user;
	private String password;
	private boolean postgres = false;

	/** IDs handed out from the block reserved in the database. */
	private long nextId = 0;
	private long lastId = -1;
	private static final int ID_BLOCK = 100;

	private MDMgr() {
	}

	public static synchronized MDMgr getInstance() {
		if (instance == null) {
			instance = new MDMgr();
		}
		return instance;
	}

	/**
	 * Sets the database; the ID table is created when missing.
	 *
	 * @param driver JDBC driver class (may be null when the driver registers itself)
	 */
	public synchronized void init(String driver, String url, String user, String password) throws McException {
		try {
			if (driver != null && !driver.trim().isEmpty()) {
				Class.forName(driver.trim());
			}
		} catch (ClassNotFoundException e) {
			throw new McException("JDBC driver not found: " + driver, e);
		}
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.postgres = url != null && url.startsWith("jdbc:postgresql:");
		this.nextId = 0;
		this.lastId = -1;
		ModelMgr.resetRegistry();
		try (Connection c = openConnection(); Statement st = c.createStatement()) {
			st.execute("create table if not exists tMDIdGen (c_name varchar(64) primary key, c_nextId bigint)");
		} catch (SQLException e) {
			throw new McException("Failed to open the model database " + url + ": " + e.getMessage(), e);
		}
	}

	public boolean isInitialized() {
		return url != null;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	/** True on PostgreSQL, else the H2 dialect is used for binary columns. */
	public boolean isPostgres() {
		return postgres;
	}

	/** A new JDBC connection (auto commit on). */
	public Connection openConnection() throws SQLException {
		if (url == null) {
			throw new SQLException("The model database is not initialized");
		}
		return DriverManager.getConnection(url, user, password);
	}

	/** A new unique object ID (above 0). */
	public synchronized long allocID() throws McException {
		if (nextId > lastId) {
			try (Connection c = openConnection()) {
				c.setAutoCommit(false);
				long start;
				try (PreparedStatement ps = c.prepareStatement("select c_nextId from tMDIdGen where c_name = ? for update")) {
					ps.setString(1, "MO");
					try (ResultSet rs = ps.executeQuery()) {
						start = rs.next() ? rs.getLong(1) : -1;
					}
				}
				if (start < 0) {
					start = 1;
					try (PreparedStatement ps = c.prepareStatement("insert into tMDIdGen (c_name, c_nextId) values (?, ?)")) {
						ps.setString(1, "MO");
						ps.setLong(2, start + ID_BLOCK);
						ps.executeUpdate();
					}
				} else {
					try (PreparedStatement ps = c.prepareStatement("update tMDIdGen set c_nextId = ? where c_name = ?")) {
						ps.setLong(1, start + ID_BLOCK);
						ps.setString(2, "MO");
						ps.executeUpdate();
					}
				}
				c.commit();
				nextId = start;
				lastId = start + ID_BLOCK - 1;
			} catch (SQLException e) {
				throw new McException("Failed to allocate an object ID: " + e.getMessage(), e);
			}
		}
		return nextId++;
	}

	/** A new object of the model with this class name. */
	public ManagedData newMOInstanceByClassName(String className) throws McValidationException {
		return ModelMgr.newInstance(className);
	}

	/**
	 * Drops the cached objects of these tables. Objects are read from the database on every
	 * request, so only the cached model definitions of the tables are dropped.
	 */
	public void clearMDCache(Set<String> tables) {
		if (tables != null) {
			for (String t : tables) {
				ModelMgr.forgetUserModel(t);
			}
		}
	}
}
