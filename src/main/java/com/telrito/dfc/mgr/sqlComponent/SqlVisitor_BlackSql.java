/*
 * Scans a SQL statement without renaming anything and records which table columns it touches.
 * Tables are looked up in the scanner context and registered as related. Each matched column is
 * copied into a per-table record keyed by full table name. Columns whose table cannot be resolved
 * are kept as raw database columns. getVisitRecord and getAllDbColumns return the live lists.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.ToolUtilities;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录黑箱中的表字段陈列
 */
public class SqlVisitor_BlackSql extends SqlVisitor {

	/**
	 * 记录产生的表拷贝 <br>
	 * 表的字段信息为该SQL中所出现的字段，而非标准字段
	 */
	List<SqlTableInfo> lstRecord = new ArrayList<SqlTableInfo>();

	@Override
	public boolean isDoReplace() {
		// Returning false keeps every column's original name.
		return false;
	}

	@Override
	public SqlTableInfo handleTable(SqlScanner wrapper, Table tbl) throws SqlConvertException {
		SqlTableInfo tblInfo = findTableInfo(wrapper, tbl);
		if (tblInfo != null) {
			wrapper.addRelatedTables(tblInfo);
			return tblInfo;
		}
		// Unlike the base visitor, an unknown table is not reported to the scanner.
		return null;
	}

	@Override
	public void handleColumn(SqlScanner wrapper, Column col) throws SqlConvertException {
		SqlTableInfo tblInfo = findTableInfo(wrapper, col.getTable());
		if (tblInfo != null) {
			wrapper.addRelatedTables(tblInfo);
		}

		// This findColumn already calls addField, so a match reaches addField twice; the second
		// call adds nothing because of the duplicate check.
		SqlColumnInfo fInfo = findColumn(tblInfo, col);

		if (fInfo != null) {
			addField(tblInfo, fInfo);
		}
		// Since fInfo is always null when tblInfo is null, this runs whenever the table is not
		// found.
		if (tblInfo == null && fInfo == null) {
			addDbColumn(col);
		}
	}

	List<Column> lstColumn = new ArrayList<Column>();

	public void addDbColumn(Column col) {
		lstColumn.add(col);
	}

	public List<Column> getAllDbColumns() {
		return lstColumn;
	}

	@Override
	public SqlColumnInfo findColumn(SqlTableInfo tblInfo, Column col) {
		if (tblInfo == null)
			return null;
		// Matches by plain field name rather than by UUID as the base visitor does.
		SqlColumnInfo field = tblInfo.findFieldByName(col.getColumnName());
		if (field != null) {
			addField(tblInfo, field);
		}

		return field;
	}

	/***
	 * 会在数据源中value处出现，也可能在数据源中condition处出现
	 * 
	 * @param tbl
	 * @param col
	 */
	public void addField(SqlTableInfo tbl, SqlColumnInfo col) {
		if (tbl == null)
			return;

		SqlTableInfo existTbl = null;
		for (SqlTableInfo _tbl : lstRecord) {
			if (ToolUtilities.isStringEqual(_tbl.getTableFullName(), tbl.getTableFullName())) {
				existTbl = _tbl;
			}
		}
		if (existTbl == null) {
			// Clears the copy's fields so it only gathers columns found in this SQL.
			existTbl = tbl.clone();
			existTbl.setFields(null);
			lstRecord.add(existTbl);
		}

		// A column already recorded under the same field name is skipped.
		if (col != null && existTbl.findFieldByName(col.getFieldName()) == null) {
			existTbl.addField(col);
		}

	}

	/**
	 * 获取黑盒过程中经过的表
	 * @return
	 */
	public List<SqlTableInfo> getVisitRecord() {
		return lstRecord;
	}
}
