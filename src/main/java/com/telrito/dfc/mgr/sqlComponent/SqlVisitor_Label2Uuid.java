/*
 * Rewrites column references written by label into field UUIDs. The lookup tries the label first
 * and then the field name, and the matched column is renamed to its UUID.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.jsqlparser.schema.Column;

public class SqlVisitor_Label2Uuid extends SqlVisitor {

	@Override
	public SqlColumnInfo findColumn(SqlTableInfo tblInfo, Column col) {
		SqlColumnInfo colInfo = tblInfo.findFieldByLabel(col.getColumnName());
		if(colInfo==null){
			colInfo = tblInfo.findFieldByName(col.getColumnName());
		}
		return colInfo;
	}

	@Override
	public void replaceFieldName(Column col, SqlColumnInfo fInfo) {
		col.setColumnName(fInfo.getUuid());
	}

}
