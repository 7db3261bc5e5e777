package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dsl.sql.Configuration;
import com.telrito.jsqlparser.expression.UserVariable;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;

/**
 * This is the base visitor. It resolves column text as a field UUID and renames the column to the
 * field's label or name. Subclasses override the lookup and the renaming.
 */
public class SqlVisitor {

	/**
	 * 是否在获取表及字段信息后，替换表及字段名称
	 */
	boolean doReplace = true;

	public boolean isDoReplace() {
		return doReplace;
	}

	public void setDoReplace(boolean doReplace) {
		this.doReplace = doReplace;
	}

	public SqlVar findVar(SqlScanner scn, UserVariable userVar) {
		// With no context or no variable map, no variable is resolved.
		if (scn.getContext() == null||scn.getContext().getVars() ==null) {
			return null;
		}
		
		String varName = userVar.getVaribleName();
		return scn.getContext().getVar(varName);
	}

	/**
	 * 查找Table的详细信息
	 * 
	 * @param cvt
	 * @param tbl
	 * @return
	 * @throws SqlConvertException
	 */
	public SqlTableInfo findTableInfo(SqlScanner cvt, Table tbl) throws SqlConvertException {
		// With no context, every table is unresolved. handleTable then reports it as unknown.
		if (cvt.getContext() == null) {
			return null;
		}

		// An unqualified column resolves to the main table.
		if (tbl == null || ToolUtilities.isStringEmpty(tbl.getName())) {
			// if No table is set into sql, then take the whole main table
			return cvt.getContext().getMainTable();
		}

		// Quoting is removed before comparing, so "[orders]" becomes orders.
		String findTable = getTableName_WithoutQuotation(tbl.getName());
		String findAlias = getTableName_WithoutQuotation(tbl.getAlias() == null ? null : tbl.getAlias().getName());
		if (cvt.getContext().getTables() != null) {
			// The first table that matches wins. Each table is checked in this order: its extended
			// alias against the name, its full name against the name, then the SQL alias against
			// its extended alias.
			for (SqlTableInfo tblInfo : cvt.getContext().getTables()) {
				if (ToolUtilities.isStringEqual(tblInfo.getExtAlias(), findTable, true)) {
					return tblInfo;
				}

				if (ToolUtilities.isStringEqual(tblInfo.getTableFullName(), findTable, true)) {
					return tblInfo;
				}

				if (!ToolUtilities.isStringEmpty(findAlias) && ToolUtilities.isStringEqual(findAlias, tblInfo.getExtAlias(), true)) {
					return tblInfo;
				}
			}
		}

		return null;
	}

	/**
	 * 对UserVariable的处理
	 * 
	 * @param var
	 *            被访问到的UserVariable
	 * @throws SqlConvertException
	 */
	public void handleVar(UserVariable var) throws SqlConvertException {

	}

	/**
	 * 对存在的Table的处理
	 * 
	 * @param scanner
	 * @param tbl
	 * @throws SqlConvertException
	 */
	public SqlTableInfo handleTable(SqlScanner scanner, Table tbl) throws SqlConvertException {
		SqlTableInfo tblInfo = findTableInfo(scanner, tbl);
		if (tblInfo != null) {
			scanner.addRelatedTables(tblInfo);
			return tblInfo;
		} else {
			scanner.addResult_UnknownTable(tbl);
		}

		return null;
	}

	/**
	 * 对存在的Column的处理
	 * 
	 * @param scanner
	 * @param col
	 * @throws SqlConvertException
	 */
	public void handleColumn(SqlScanner scanner, Column col) throws SqlConvertException {
		SqlTableInfo tblInfo;

		Table tbl = col.getTable();
		tblInfo = findTableInfo(scanner, tbl);

		// A named table that can't be resolved is reported once as an unknown table, and the
		// column is not looked up. Without a table name, the column falls through and is reported
		// as an unknown column.
		if (tblInfo == null) {
			String tblName = tbl == null ? null : tbl.getName();
			if (tblName != null) {
				scanner.addResult_UnknownTable(col);
				return;
			}
		} else {
			// An empty table qualifier is filled in with the resolved table's alias or name, but
			// only when main-table replacement is on.
			if(doReplaceMainTable() && tbl != null && ToolUtilities.isStringEmpty(tbl.getName())) {
				tbl.setName(tblInfo.getAliasOrName());
			}
			scanner.addRelatedTables(tblInfo);
		}

		SqlColumnInfo fInfo = null;
		if (tblInfo != null) {
			fInfo = findColumn(tblInfo, col);
		}

		if (fInfo == null) {
			scanner.addResult_UnknownColumn(col);
		} else {
			// This goes through the method so that subclasses returning false turn renaming off.
			if (isDoReplace()) {
				replaceFieldName(col, fInfo);
			}
		}
	}
	
	boolean _replaceMainTable = false;
	/**
	 * whether to change the table name of column as the alias of main table
	 * @return
	 */
	public boolean doReplaceMainTable(){
		return _replaceMainTable;
	}
	
	/**
	 * set whether to replace table name in column name as the main table alias 
	 * @param doReplace
	 */
	public void setReplaceMainTable(boolean doReplace) {
		this._replaceMainTable = doReplace;
	}

	/**
	 * 替换变量
	 * 
	 * @param scn
	 * @param col
	 * @param var
	 */
	public void replaceVar(SqlScanner scn, Column col, SqlVar var) {

	}

	/**
	 * Trims the name, then strips one enclosing pair of "", `` or []. A name whose quote
	 * characters don't match is returned as it is.
	 */
	public static String getTableName_WithoutQuotation(String tblName) {
		if (tblName == null) {
			return tblName;
		}

		tblName = tblName.trim();
		if ((tblName.startsWith("\"") && tblName.endsWith("\"")) || (tblName.startsWith("`") && tblName.endsWith("`")) || (tblName.startsWith("[") && tblName.endsWith("]"))) {
			return tblName.substring(1, tblName.length() - 1);
		}
		return tblName;
	}

	/**
	 * 在表信息中找寻字段详细信息
	 * 
	 * @param col
	 * @return
	 */
	public SqlColumnInfo findColumn(SqlTableInfo tblInfo, Column col) {
		if (tblInfo == null)
			return null;
		// In the base visitor, the column text is taken as a field UUID.
		return tblInfo.findFieldByUUID(col.getColumnName());
	}

	/**
	 * 替换字段名，默认替换为字段标签，标签为空时替换为字段名
	 * 
	 * @param col
	 * @param fInfo
	 */
	public void replaceFieldName(Column col, SqlColumnInfo fInfo) {
		// The label is preferred. An empty label falls back to the field name.
		String lab = fInfo.getFieldLabel();
		if (ToolUtilities.isStringEmpty(lab)) {
			lab = fInfo.getFieldName();
		}

		col.setColumnName(lab);
	}

	/**
	 * 构造SQL deparser，最终会转化为SQL文本
	 * 
	 * @param scnn SqlScanner实例
	 * @param conf configuration
	 * @return SqlDeparser实例
	 */
	public SqlDeparser createDeparser(SqlScanner scnn, Configuration conf) {
		return new SqlDeparser(conf);
	}

	/**
	 * 构造语句，可在此行整理前缀，SQL Server后缀等
	 * 
	 * @param sql
	 * @return
	 */
	public String buildFinalSQL(String sql) {
		return sql;
	}
}
