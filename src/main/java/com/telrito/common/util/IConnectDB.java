package com.telrito.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.project.gui.common.DBDataSourceIntf;

/**
 * One JDBC connection with helpers to query and update. commit() commits when auto-commit was
 * turned off. release() closes a connection it opened itself; a connection it was given (from a
 * pool) is closed only by release(true).
 */
public class IConnectDB {
	private Connection _conn;
	private String _driver, _url, _user, _pwd;

	public IConnectDB() {
	}

	public IConnectDB(Connection conn) {
		_conn = conn;
	}

	public IConnectDB(String driver, String url, String user, String pwd) throws SQLException {
		connectDB(driver, url, user, pwd);
	}

	/** Connects to the data source on first use. */
	public IConnectDB(DBDataSourceIntf ds) {
		_driver = ds.getDriverClass();
		_url = ds.getUrl();
		_user = ds.getUserName();
		_pwd = ds.getPassword();
	}

	/** A new connection to the data source. */
	public static IConnectDB connectDB(DBDataSourceIntf ds) throws SQLException {
		IConnectDB c = new IConnectDB(ds);
		c.getValidConn();
		return c;
	}

	/** Opens the connection. */
	public void connectDB(String driver, String url, String user, String pwd) throws SQLException {
		_driver = driver;
		_url = url;
		_user = user;
		_pwd = pwd;
		try {
			_conn = ToolUtilities.connectDB(driver, url, user, pwd);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException("Failed to connect " + url + " : " + e, e);
		}
	}

	public Connection getPrivateConn() {
		return _conn;
	}

	/** The connection, opened again when it was closed and this object opened it. */
	public Connection getValidConn() throws SQLException {
		if ((_conn == null || _conn.isClosed()) && _url != null)
			connectDB(_driver, _url, _user, _pwd);
		if (_conn == null)
			throw new SQLException("Not connected");
		return _conn;
	}

	/** Runs the query; close the result when done. */
	public IResultset query(String sql) throws SQLException {
		Statement st = getValidConn().createStatement();
		try {
			return IResultset.wrap(st.executeQuery(sql), st);
		} catch (SQLException e) {
			ToolUtilities.close(st);
			throw e;
		}
	}

	/** The first column of the first row, null when there is no row. */
	public Object queryValue(String sql) throws SQLException {
		try (Statement st = getValidConn().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** The first column of the first row as a number, lDefault when there is no row or value. */
	public long queryLong(String sql, long lDefault) throws SQLException {
		return ToolUtilities.getLong(queryValue(sql), lDefault);
	}

	/** Runs an update; returns the count of rows changed. */
	public int executeSQL(String sql) throws SQLException {
		try (Statement st = getValidConn().createStatement()) {
			st.execute(sql);
			return Math.max(0, st.getUpdateCount());
		}
	}

	/** @param blCommit commit right after */
	public int executeSQL(String sql, boolean blCommit) throws SQLException {
		int n = executeSQL(sql);
		if (blCommit)
			commit();
		return n;
	}

	public void commit() throws SQLException {
		if (_conn != null && !_conn.getAutoCommit())
			_conn.commit();
	}

	public void release() {
		release(_url != null);
	}

	/** @param blClose close the connection (false: leave it open for its pool) */
	public void release(boolean blClose) {
		if (_conn == null)
			return;
		try {
			if (!_conn.isClosed() && !_conn.getAutoCommit())
				_conn.rollback();
		} catch (SQLException e) {
			// ignore
		}
		if (blClose) {
			try {
				_conn.close();
			} catch (SQLException e) {
				// ignore
			}
			_conn = null;
		}
	}

	/** Closes the connection and forgets how to open it again. */
	public void releaseAndDestroy() {
		release(true);
		_url = null;
	}

	public static void release(IConnectDB conn) {
		if (conn != null)
			conn.release();
	}
}
