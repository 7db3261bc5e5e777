/*
 * Keeps log-on users and sessions in a JDBC database, and each call opens its own connection
 * through connect. The constructor loads the named driver class and then runs init, which creates
 * the SM_USER and SM_SESSION tables if they are absent and inserts the default administrator with
 * a fresh salt. A password is stored as the hex SHA-256 digest of its salt followed by the
 * password, so a login check recomputes hash with the stored salt. Session rows hold login and
 * last-access times in epoch milliseconds, which the session manager compares against its idle
 * limit.
 */
package com.telrito.sm_lm.common.sm.impl;

import com.telrito.sm_lm.common.sm.inf.SMException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Users and sessions in the server's database (tables SM_USER and SM_SESSION, made on first use
 * together with the default user).
 */
public class SMStore {
	/** The user the log-on dialogs propose, with its first password. */
	public static final String DEFAULT_USER = "root";
	/**
	 * Hashed only once, when init first inserts the default user row; that row starts with
	 * PWD_CHANGED 0.
	 */
	public static final String DEFAULT_PASSWORD = "public";

	private final String url;
	private final String user;
	private final String password;

	public SMStore(String driver, String url, String user, String password) throws SMException {
		this.url = url;
		this.user = user;
		this.password = password;
		try {
			// A null or blank driver name skips Class.forName, so DriverManager must find a driver
			// for the URL by itself.
			if (driver != null && !driver.trim().isEmpty())
				Class.forName(driver);
		} catch (ClassNotFoundException exp) {
			throw new SMException("JDBC driver not found : " + driver, exp);
		}
		// Because init runs here, any store that constructs without an exception has both tables
		// and a default user row.
		init();
	}

	/**
	 * Every call returns a new connection, and each caller in this class closes it with
	 * try-with-resources.
	 */
	Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	private static boolean hasTable(Connection conn, String table) throws SQLException {
		// Metadata lookups match names exactly and some databases keep unquoted names in lower
		// case, so "SM_USER" is tried and then "sm_user".
		for (String name : new String[] { table, table.toLowerCase() }) {
			try (ResultSet rs = conn.getMetaData().getTables(null, null, name, null)) {
				if (rs.next())
					return true;
			}
		}
		return false;
	}

	private void init() throws SMException {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			if (!hasTable(conn, "SM_USER"))
				st.executeUpdate("CREATE TABLE SM_USER (USER_NAME VARCHAR(64) NOT NULL PRIMARY KEY, FULL_NAME VARCHAR(256),"
						+ " PWD_HASH VARCHAR(128), SALT VARCHAR(64), IS_ADMIN NUMERIC(1), PWD_CHANGED NUMERIC(1), PRIVILEGES VARCHAR(4000))");
			if (!hasTable(conn, "SM_SESSION"))
				st.executeUpdate("CREATE TABLE SM_SESSION (SESSION_ID VARCHAR(64) NOT NULL PRIMARY KEY, USER_NAME VARCHAR(64),"
						+ " CLIENT_IP VARCHAR(128), LOGIN_TIME NUMERIC(19), LAST_ACCESS NUMERIC(19))");
			// Looks the default user up by name only, so an existing row is never reset, even
			// after its password has changed.
			if (readUser(conn, DEFAULT_USER) == null) {
				String salt = newSalt();
				try (PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO SM_USER (USER_NAME, FULL_NAME, PWD_HASH, SALT, IS_ADMIN, PWD_CHANGED, PRIVILEGES) VALUES (?,?,?,?,1,0,'')")) {
					ps.setString(1, DEFAULT_USER);
					ps.setString(2, "Administrator");
					ps.setString(3, hash(salt, DEFAULT_PASSWORD));
					ps.setString(4, salt);
					ps.executeUpdate();
				}
			}
		} catch (SQLException exp) {
			throw new SMException("Failed to prepare user tables", exp);
		}
	}

	/**
	 * 16 random bytes become a 32-character hex salt, which fits SALT VARCHAR(64).
	 */
	static String newSalt() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		return toHex(b);
	}

	/**
	 * Digests the UTF-8 salt and then the UTF-8 password, and a null password hashes as the empty
	 * string. The 64 hex characters fit PWD_HASH, and a failure to get the digest is rethrown
	 * unchecked.
	 */
	static String hash(String salt, String pwd) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt.getBytes(StandardCharsets.UTF_8));
			return toHex(md.digest((pwd == null ? "" : pwd).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception exp) {
			throw new IllegalStateException(exp);
		}
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** One row of SM_USER. */
	static class UserRow {
		String name, fullName, pwdHash, salt;
		boolean admin, pwdChanged;
		/**
		 * A TreeSet keeps the privilege names sorted and without duplicates.
		 */
		TreeSet<String> privileges = new TreeSet<String>();
	}

	/**
	 * Returns null when no row matches the name exactly.
	 */
	static UserRow readUser(Connection conn, String name) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT USER_NAME, FULL_NAME, PWD_HASH, SALT, IS_ADMIN, PWD_CHANGED, PRIVILEGES FROM SM_USER WHERE USER_NAME=?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				UserRow u = new UserRow();
				u.name = rs.getString(1);
				u.fullName = rs.getString(2);
				u.pwdHash = rs.getString(3);
				u.salt = rs.getString(4);
				u.admin = rs.getInt(5) != 0;
				u.pwdChanged = rs.getInt(6) != 0;
				String prv = rs.getString(7);
				// Splits on commas and trims the whitespace around them, so " a , b,a" gives the
				// set {a, b}. A null or blank column leaves the set empty.
				if (prv != null && !prv.trim().isEmpty())
					u.privileges.addAll(Arrays.asList(prv.trim().split("\\s*,\\s*")));
				return u;
			}
		}
	}

	UserRow readUser(String name) throws SMException {
		try (Connection conn = connect()) {
			return readUser(conn, name);
		} catch (SQLException exp) {
			throw new SMException("Failed to read user : " + name, exp);
		}
	}

	/**
	 * Each change gets a new salt and sets PWD_CHANGED to 1. An unknown name updates no rows and
	 * raises no error.
	 */
	void updatePassword(String name, String newPwd) throws SMException {
		String salt = newSalt();
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement("UPDATE SM_USER SET PWD_HASH=?, SALT=?, PWD_CHANGED=1 WHERE USER_NAME=?")) {
			ps.setString(1, hash(salt, newPwd));
			ps.setString(2, salt);
			ps.setString(3, name);
			ps.executeUpdate();
		} catch (SQLException exp) {
			throw new SMException("Failed to change password of : " + name, exp);
		}
	}

	/**
	 * A new session starts with its last access equal to its login time.
	 */
	void insertSession(String id, String userName, String ip, long time) throws SMException {
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO SM_SESSION (SESSION_ID, USER_NAME, CLIENT_IP, LOGIN_TIME, LAST_ACCESS) VALUES (?,?,?,?,?)")) {
			ps.setString(1, id);
			ps.setString(2, userName);
			ps.setString(3, ip);
			ps.setLong(4, time);
			ps.setLong(5, time);
			ps.executeUpdate();
		} catch (SQLException exp) {
			throw new SMException("Failed to save session", exp);
		}
	}

	/** USER_NAME, CLIENT_IP, LOGIN_TIME, LAST_ACCESS of a session, or null. */
	Map<String, Object> readSession(String id) throws SMException {
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement(
						"SELECT USER_NAME, CLIENT_IP, LOGIN_TIME, LAST_ACCESS FROM SM_SESSION WHERE SESSION_ID=?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("USER_NAME", rs.getString(1));
				m.put("CLIENT_IP", rs.getString(2));
				// Times go into the map as Long, and callers cast them back to Long. A NULL column
				// reads as 0 through getLong.
				m.put("LOGIN_TIME", rs.getLong(3));
				m.put("LAST_ACCESS", rs.getLong(4));
				return m;
			}
		} catch (SQLException exp) {
			throw new SMException("Failed to read session", exp);
		}
	}

	void touchSession(String id, long time) throws SMException {
		execSession("UPDATE SM_SESSION SET LAST_ACCESS=? WHERE SESSION_ID=?", time, id);
	}

	void deleteSession(String id) throws SMException {
		execSession("DELETE FROM SM_SESSION WHERE SESSION_ID=?", null, id);
	}

	/**
	 * A null time binds no LAST_ACCESS parameter, so the id is parameter 1 for the delete and
	 * parameter 2 for the update.
	 */
	private void execSession(String sql, Long time, String id) throws SMException {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			int i = 1;
			if (time != null)
				ps.setLong(i++, time);
			ps.setString(i, id);
			ps.executeUpdate();
		} catch (SQLException exp) {
			throw new SMException("Failed to update session", exp);
		}
	}
}
