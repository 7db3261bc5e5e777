/*
 * Collects which tables and columns a SQL statement refers to, without renaming them. Columns are
 * matched by UUID through the base lookup. Unknown tables or columns are not reported. Each match
 * is added to a per-table record of table copies, which getVisitRecord returns as the live list.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.ToolUtilities;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL 表、字段检索
 */
public class SqlVisitor_Search extends SqlVisitor {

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
		return null;
	}

	@Override
	public void handleColumn(SqlScanner wrapper, Column col) throws SqlConvertException {
		SqlTableInfo tblInfo = findTableInfo(wrapper, col.getTable());
		if (tblInfo != null) {
			wrapper.addRelatedTables(tblInfo);
		}

		SqlColumnInfo fInfo = findColumn(tblInfo, col);

		if (fInfo != null) {
			addField(tblInfo, fInfo);
		}
	}
	

	@Override
	public SqlColumnInfo findColumn(SqlTableInfo tblInfo, Column col) {
		// Each match reaches addField both here and in handleColumn; the duplicate check keeps it
		// to one entry.
		SqlColumnInfo field = super.findColumn(tblInfo, col);
		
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
			existTbl = tbl.clone();
			// Clears the copy's fields so it only gathers columns seen in this SQL.
			existTbl.setFields(null);
			lstRecord.add(existTbl);
		}

		// Duplicates are detected by UUID here, whereas the black-box visitor checks by field
		// name.
		if (col != null && existTbl.getFieldByUuid(col.getUuid()) == null) {
			existTbl.addField(col);
		}

	}

	/**
	 * 获取 经过的表
	 * @return
	 */
	public List<SqlTableInfo> getVisitRecord() {
		return lstRecord;
	}
}
