/*
 * Reads a table row by row: the constructor opens a connection, a statement and a result set for
 * one SELECT, next moves the cursor, and getObject and getString read cells of the current row by
 * column name. SQL failures are rethrown as DataProcessException, and close frees all three
 * resources.
 */
package com.telrito.common.dataprocess.impl;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.meta.DBParam;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The rows of a DB table (the given columns, all when none are given).
 */
public class DBInputDataSet implements DPInputDataSet {
	private Connection conn;
	private Statement st;
	private ResultSet rs;

	public DBInputDataSet(List<String> columns, DBParam param) throws DataProcessException {
		// When no columns are given the query selects "*"; ["A","B"] gives "SELECT A, B FROM"
		// followed by the schema-qualified table name.
		String cols = columns == null || columns.isEmpty() ? "*" : String.join(", ", columns);
		try {
			conn = param.openConnection();
			st = conn.createStatement();
			rs = st.executeQuery("SELECT " + cols + " FROM " + param.getTableNameWithSchemal());
		} catch (SQLException exp) {
			// Frees whatever was opened before the failure, because the caller never gets an
			// object it could close.
			close();
			throw new DataProcessException("Failed to read table : " + param, exp);
		}
	}

	public boolean next() throws DataProcessException {
		try {
			return rs.next();
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to read row", exp);
		}
	}

	public Object getObject(String columnName) throws DataProcessException {
		try {
			return rs.getObject(columnName);
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to read column " + columnName, exp);
		}
	}

	public String getString(String columnName) throws DataProcessException {
		try {
			return rs.getString(columnName);
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to read column " + columnName, exp);
		}
	}

	public void close() {
		// Closes the result set, then the statement, then the connection; nulls are skipped, and a
		// failing close does not stop the rest.
		for (AutoCloseable c : new AutoCloseable[] { rs, st, conn }) {
			try {
				if (c != null)
					c.close();
			} catch (Exception exp) {
				// closing anyway
			}
		}
		rs = null;
		st = null;
		conn = null;
	}
}
