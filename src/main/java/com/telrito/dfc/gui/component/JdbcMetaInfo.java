/*
 * setData reads one column of a ResultSetMetaData into a name and a multi-line detail text. The
 * getters and toString only return those two strings, and toString gives the name so a header can
 * display the object directly. Both strings are null until setData has been called.
 */
package com.telrito.dfc.gui.component;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A result column's metadata: its label as the header and the details shown on a header click.
 */
public class JdbcMetaInfo implements java.io.Serializable {
	protected String _name;
	protected String _detail;

	/** Reads column col (1-based) of the metadata. */
	public void setData(ResultSetMetaData meta, int col) throws SQLException {
		// The label (the alias given in the query, if any) is used rather than the underlying
		// column name.
		_name = meta.getColumnLabel(col);
		StringBuilder sb = new StringBuilder();
		sb.append("Label : ").append(_name).append('\n');
		sb.append("Name : ").append(meta.getColumnName(col)).append('\n');
		sb.append("Table : ").append(meta.getTableName(col)).append('\n');
		sb.append("Schema : ").append(meta.getSchemaName(col)).append('\n');
		// Shows the database type name followed by the java.sql.Types code. For example, a VARCHAR
		// column gives "VARCHAR (12)".
		sb.append("Type : ").append(meta.getColumnTypeName(col)).append(" (").append(meta.getColumnType(col)).append(")\n");
		sb.append("Class : ").append(meta.getColumnClassName(col)).append('\n');
		sb.append("Precision : ").append(meta.getPrecision(col)).append('\n');
		sb.append("Scale : ").append(meta.getScale(col)).append('\n');
		sb.append("Display Size : ").append(meta.getColumnDisplaySize(col)).append('\n');
		// Only columnNoNulls gives "NO". A column whose nullability is unknown is shown as "YES".
		sb.append("Nullable : ").append(meta.isNullable(col) == ResultSetMetaData.columnNoNulls ? "NO" : "YES").append('\n');
		// The last line has no trailing newline.
		sb.append("Auto Increment : ").append(meta.isAutoIncrement(col));
		_detail = sb.toString();
	}

	public String getName() {
		return _name;
	}

	public String getDetail() {
		return _detail;
	}

	@Override
	public String toString() {
		return _name;
	}
}
