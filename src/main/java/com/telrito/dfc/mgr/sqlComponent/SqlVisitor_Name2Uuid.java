/*
 * Rewrites column references written by field name into field UUIDs, keeping the base visitor's
 * table lookup and reporting.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.jsqlparser.schema.Column;

public class SqlVisitor_Name2Uuid extends SqlVisitor {

	@Override
	public SqlColumnInfo findColumn(SqlTableInfo tblInfo, Column col) {
		return tblInfo.findFieldByName(col.getColumnName());
	}

	@Override
	public void replaceFieldName(Column col, SqlColumnInfo fInfo) {
		col.setColumnName(fInfo.getUuid());
	}

}
