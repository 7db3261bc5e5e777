/*
 * Writes rows into a database table through one prepared INSERT on a connection with auto-commit
 * off. The constructor first prepares the table and commits that step: it drops an existing table
 * when the parameter is not appended, and creates the table when it is missing. It then builds the
 * INSERT over the given columns in their order. Callers set cells by 1-based column number, call
 * addBatch for each row, executeBatch to send the rows and commit to end the transaction; close
 * releases the statement and the connection.
 */
package com.telrito.common.dataprocess.impl;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.dataprocess.meta.MetaColumn;
import com.telrito.common.dataprocess.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows inserted into a DB table in batches, in one transaction until commit. A non-appended
 * output rebuilds the table empty; a missing table is created from the columns.
 */
public class DBOutputDataSet implements DPOutputDataSet {
	private final DBParam param;
	private final List<MetaColumn> columns;
	private Connection conn;
	private PreparedStatement ps;

	public DBOutputDataSet(DBParam param, List<MetaColumn> columns) throws DataProcessException {
		this.param = param;
		// The list is copied so that the column numbers used by setObject keep matching the INSERT
		// built below.
		this.columns = new ArrayList<MetaColumn>(columns);
		try {
			conn = param.openConnection();
			// With auto-commit off, the inserted rows stay in one transaction that commit ends.
			conn.setAutoCommit(false);
			String table = param.getTableNameWithSchemal();
			boolean exists = DBUtils.isTableExist(conn, param.getSchemal(), param.getTableName());
			try (Statement st = conn.createStatement()) {
				if (exists && !param.isAppened()) {
					st.executeUpdate("DROP TABLE " + table);
					exists = false;
				}
				if (!exists)
					st.executeUpdate(createTableSql(table, param.isDbTempTable(), columns));
			}
			// Ends the table-setup work as its own transaction before any row is inserted.
			conn.commit();
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (MetaColumn c : columns) {
				names.append(names.length() > 0 ? ", " : "").append(c.getColumnName());
				// For columns A, B and C this yields names "A, B, C" and marks "?, ?, ?", so
				// parameter i binds column i.
				marks.append(marks.length() > 0 ? ", ?" : "?");
			}
			ps = conn.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
		} catch (SQLException exp) {
			closeQuietly();
			throw new DataProcessException("Failed to open output table : " + param, exp);
		}
	}

	/**
	 * Each column contributes its name and its SQL type definition, a DEFAULT clause only when the
	 * default is non-blank, and NOT NULL when the column may not be empty. A temp-table parameter
	 * switches the statement to CREATE GLOBAL TEMPORARY TABLE.
	 */
	static String createTableSql(String table, boolean dbTemp, List<MetaColumn> columns) {
		StringBuilder sb = new StringBuilder(dbTemp ? "CREATE GLOBAL TEMPORARY TABLE " : "CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < columns.size(); i++) {
			MetaColumn c = columns.get(i);
			sb.append(i > 0 ? ", " : "").append(c.getColumnName()).append(' ').append(c.getType().getSqlDefine());
			if (c.getDefaultValue() != null && !c.getDefaultValue().trim().isEmpty())
				sb.append(" DEFAULT ").append(c.getDefaultValue());
			if (!c.isCanBeEmpty())
				sb.append(" NOT NULL");
		}
		return sb.append(")").toString();
	}

	public DBParam getParam() {
		return param;
	}

	/** The connection the rows are written on (its transaction ends with commit). */
	public Connection getDBConnection() {
		return conn;
	}

	public List<MetaColumn> getMetaData() {
		return columns;
	}

	public void setObject(int columnNo, Object value) throws DataProcessException {
		try {
			// A null is bound with setNull and the column's SQL type, looked up by 1-based number,
			// so column 1 reads columns.get(0).
			if (value == null)
				ps.setNull(columnNo, columns.get(columnNo - 1).getType().getSqlType());
			else
				ps.setObject(columnNo, value);
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to set column " + columnNo, exp);
		}
	}

	public void setBytes(int columnNo, byte[] value) throws DataProcessException {
		try {
			ps.setBytes(columnNo, value);
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to set column " + columnNo, exp);
		}
	}

	public void addBatch() throws DataProcessException {
		try {
			ps.addBatch();
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to add row", exp);
		}
	}

	public void executeBatch() throws DataProcessException {
		try {
			ps.executeBatch();
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to write rows into " + param.getTableNameWithSchemal(), exp);
		}
	}

	public void commit() throws DataProcessException {
		try {
			conn.commit();
		} catch (SQLException exp) {
			throw new DataProcessException("Failed to commit rows into " + param.getTableNameWithSchemal(), exp);
		}
	}

	public void close() throws DataProcessException {
		closeQuietly();
	}

	/**
	 * The statement is closed before the connection, and each failure is ignored; nulling the
	 * fields makes a repeated close do nothing.
	 */
	private void closeQuietly() {
		try {
			if (ps != null)
				ps.close();
		} catch (SQLException exp) {
			// closing anyway
		}
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException exp) {
			// closing anyway
		}
		ps = null;
		conn = null;
	}
}
