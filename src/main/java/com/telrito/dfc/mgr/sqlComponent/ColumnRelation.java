/*
 * A node in a column lineage tree. It holds a column's name and SqlColumnInfo, plus the
 * ColumnRelation nodes it is derived from, which are added one by one through addSourceColumn.
 */
package com.telrito.dfc.mgr.sqlComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 列的关系
 */
public class ColumnRelation {
	String colName;
	SqlColumnInfo columnInfo;
	/**
	 * Null until a source is added or a list is set, so getLstSrcColumns returns null for a column
	 * with no recorded source.
	 */
	List<ColumnRelation> lstSourceCols;
	
	public ColumnRelation(String name, SqlColumnInfo colInfo){
		colName = name;
		columnInfo = colInfo;
	}
	
	public String getColName() {
		return colName;
	}
	
	public void setColName(String colName) {
		this.colName = colName;
	}
	public SqlColumnInfo getColumnInfo() {
		return columnInfo;
	}
	
	public void setColumnInfo(SqlColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}
	
	public List<ColumnRelation> getLstSrcColumns() {
		return lstSourceCols;
	}
	public void setLstSrcColumns(List<ColumnRelation> lstSrcColumns) {
		this.lstSourceCols = lstSrcColumns;
	}
	
	public void addSourceColumn(ColumnRelation colRel) {
		// The list is created on first add; duplicates are not checked.
		if(lstSourceCols == null)
			lstSourceCols = new ArrayList<ColumnRelation>();
		lstSourceCols.add(colRel);
	}	
	
	
	
	
}
