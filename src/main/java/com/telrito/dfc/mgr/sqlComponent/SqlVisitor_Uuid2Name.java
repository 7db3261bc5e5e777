/*
 * Turns column UUIDs back into plain field names after the base UUID lookup.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.jsqlparser.schema.Column;

/**
 * 将字段的UUID替换为字段名
 */
public class SqlVisitor_Uuid2Name extends SqlVisitor {

	@Override
	public void replaceFieldName(Column col, SqlColumnInfo fInfo) {

		col.setColumnName(fInfo.getFieldName());
	}
}
